/*
 * Converts String keys, rebuilding them from a bit stream by reading UTF-16 code units with
 * nextChar until it returns a negative value.
 */
package egr.hunspell.trie;

import java.util.Arrays;

/**
 * Converts unicode string to/from packed binary representation.
 */
public final class StringKeyConverter extends AbstractCharSeqKeyConverter<String> {

  public StringKeyConverter() {
    super(String.class);
  }

  /**
   * @param fillSpaceForUnknownChar See {@link AbstractCharSeqKeyConverter}.
   */
  public StringKeyConverter(boolean fillSpaceForUnknownChar) {
    super(String.class, fillSpaceForUnknownChar);
  }

  @Override
  public String deserialize(BitStream in) {
    char[] buf = m_buf;
    int bufLen = 0;
    for (int cu; (cu = nextChar(in)) >= 0;) {
      if (bufLen == buf.length) {
        // Doubling (256, 512, ...) makes a local copy, so m_buf stays at 256 chars for later
        // calls.
        buf = Arrays.copyOf(buf, bufLen + bufLen);
      }
      buf[bufLen++] = (char)cu;
    }
    return new String(buf, 0, bufLen);
  }

  private final char[] m_buf = new char[256];

}
