package egr.epr.unicode;

import static egr.epr.unicode.UCDConstants.*;

import java.io.Serializable;

/**
 * Java representation of data to identify Unicode combining classes.
 * Represents data in a sparse indirect map.
 */
final class CombClassData implements Serializable {
  /** Indirectly mapped combining class map configurations. */
  final short[][] indirect;
  /** Index to identify indirect map. */
  final short[] index;


  /**
   * Prepare data.
   * 
   * @param indirect  indirectly mapped combining class maps
   * @param index     index to <code>indirect</code> table
   */
  CombClassData(short[][] indirect, short[] index) {
    this.indirect = indirect;
    this.index = index;
  }


  /**
   * Retrieve a code point's combining class.
   * 
   * @param codePoint  code point to use
   * @return  combining class; 0 for code points outside the table
   */
  int getCombiningClass(int codePoint) {
    // Negative code points shift to a negative page and are caught by the first check.
    int page = codePoint >> COMB_CLASS_PAGE_SHIFT;
    if (page < 0 || page >= index.length) {
      return Character.UNASSIGNED;
    }
    // -1 marks a page whose classes are all zero. Character.UNASSIGNED is 0, which is combining
    // class 0.
    int pageIndex = index[page];
    if (pageIndex < 0) {
      return Character.UNASSIGNED;
    }
    return indirect[pageIndex][codePoint & COMB_CLASS_PAGE_MASK];
  }
}
