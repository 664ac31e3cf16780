package egr.epr.unicode;

/**
 * Range of code points.
 */
final class CodePointRange {
  /** Start value, inclusive lower bound. */
  final int from;
  /** End value, inclusive upper bound. */
  final int to;


  /**
   * Prepare a range of code points.
   * 
   * @param from  start value, inclusive lower bound
   * @param to    end value, inclusive upper bound
   */
  CodePointRange(int from, int to) {
    // Both bounds are inclusive. from <= to is not checked; a reversed range makes the readers'
    // fill loops do nothing.
    this.from = from;
    this.to = to;
  }
}
