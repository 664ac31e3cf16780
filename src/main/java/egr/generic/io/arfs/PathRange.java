package egr.generic.io.arfs;

/**
 * Range of characters in a path string, from {@code begin} (inclusive) to {@code end}
 * (exclusive).
 */
record PathRange(int begin, int end) {}
