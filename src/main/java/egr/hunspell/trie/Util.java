package egr.hunspell.trie;

final class Util {
  private Util() {}

  /** Reverses the order of the low 8 bits. */
  static int bswap8(int value) {
    int x;
    // Example: 0x01 becomes 0x80; bits above the low 8 are dropped.
    x = (value & 0x55) << 1 |  value >> 1 & 0x55;
    x = (x & 0x33) << 2 |  x >> 2 & 0x33;
    x = (x &  0xf) << 4 |  x >> 4 &  0xf;
    return x;
  }

  /** Reverses the order of the low 12 bits. */
  static int bswap12(int value) {
    int x;
    x = (value &  0x555) << 1 |  value >> 1 &  0x555;
    x = (x &  0x333) << 2 |  x >> 2 &  0x333;
    // After the pair swaps, the middle nibble stays in place and the outer nibbles trade places.
    x = (x &    0xf) << 8 |  x & 0xf0 |  x >> 8 &  0xf;
    return x;
  }

  /** Reverses the order of the low 16 bits. */
  static int bswap16(int value) {
    int x;
    x = (value & 0x5555) << 1 |  value >> 1 & 0x5555;
    x = (x & 0x3333) << 2 |  x >> 2 & 0x3333;
    x = (x & 0x0f0f) << 4 |  x >> 4 & 0x0f0f;
    x = (x & 0x00ff) << 8 |  x >> 8 & 0x00ff;
    return x;
  }
}
