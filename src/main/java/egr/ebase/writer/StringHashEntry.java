package egr.ebase.writer;

/**
 * An entry in a string hash table.
 */
final class StringHashEntry {
  /**
   * Slot in the string table's entry array. hval is kept so rehashing never recomputes hashes.
   */
  final int idx;
  final int hval;

  StringHashEntry(int i, int h) {
    idx = i;
    hval = h;
  }
}
