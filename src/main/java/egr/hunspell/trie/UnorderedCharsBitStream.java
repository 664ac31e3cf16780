package egr.hunspell.trie;

/**
 * Packs each char using huffman-alike encoding, followed by a terminator.
 */
public abstract class UnorderedCharsBitStream extends BitStream {

  /**
   * @param length Character stream length.
   */
  protected UnorderedCharsBitStream(int length) {
    m_length = length;
  }

  /**
   * Decodes UTF-16 unit from the specified stream or returns -1 if end of the stream is reached. The stream is expected
   * to use huffman-alike packing used for packing characters in UnorderedCharsBitStream.
   */
  public static int decodeCodeUnit(BitStream stream) {
    // Codes are read low bit first: 0+7 bits, 10+12 bits, 110+16 bits, or 111 as terminator.
    int cu;
    if (!stream.next()) {
      cu = (int)stream.next(7);
      assert (cu >= 0) && (cu < 128);
    } else if (!stream.next()) {
      cu = (int)stream.next(12) + 128;
      assert (cu >= 128) && (cu < 128 + 4096);
    } else {
      if (stream.next()) {
        cu = -1;
      } else {
        cu = (int)stream.next(16) + 128 + 4096;
        assert (cu >= 128 + 4096) && (cu <= 65536);
      }
    }
    return cu;
  }

  @Override
  protected final int remainingImpl() {
    // A negative index means the terminator has already been emitted.
    int i = m_idx;
    if (i < 0) {
      return 0;
    }
    // 3 terminator bits; each char adds 8, 14 or 19, e.g. "a" plus U+00E9 is 3+8+14 = 25.
    int bitLength = 3;
    final int length = m_length;
    while (i < length) {
      char ch = charAt(i++);
      bitLength += ch < 128 ? 8 : ch < 128 + 4096 ? 14 : 19;
    }
    return bitLength;
  }

  @Override
  protected final long fetchImpl() {
    int i = m_idx;
    if (i < 0) {
      return 0;
    }
    long data = 0;
    int bitLength = 0;
    final int length = m_length;
    // The checks cap a chunk at 58 bits, since init reads the bit count from bits 58 and up.
    while (bitLength <= 50) {
      if (i == length) {
        data |= 7L << bitLength;
        bitLength += 3;
        i = -1;
        break;
      }
      char ch = charAt(i);
      if (ch < 128) {
        data |= (long)ch << bitLength + 1;
        bitLength += 8;
      } else if (ch < 128 + 4096) {
        if (bitLength > 44) {
          break;
        }
        data |= (long)((ch - 128 << 2) | 1) << bitLength;
        bitLength += 14;
      } else {
        if (bitLength > 39) {
          break;
        }
        data |= (long)((ch - (128 + 4096) << 3) | 3) << bitLength;
        bitLength += 19;
      }
      ++i;
    }
    m_idx = i;
    return makeFetchResult(data, bitLength);
  }

  /**
   * Subclasses must call this after their own fields are set; it loads the first chunk.
   */
  protected final void init() {
    long key = fetchImpl();
    setBits(key, (int)(key >>> 58));
  }

  protected abstract char charAt(int i);

  private final int m_length;
  private int m_idx;

}
