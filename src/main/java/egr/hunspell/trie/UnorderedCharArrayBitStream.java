package egr.hunspell.trie;

/**
 * Packs each char of a char array range using huffman-alike encoding, followed by a terminator.
 */
public final class UnorderedCharArrayBitStream extends UnorderedCharsBitStream {

  /**
   * @param data Character array.
   * @param offs Offset of the first character.
   * @param length Number of characters.
   */
  public UnorderedCharArrayBitStream(char[] data, int offs, int length) {
    super(length);
    assert (offs >= 0) && (length >= 0) && (offs <= data.length - length);
    m_data = data;
    m_offs = offs;
    // Runs last because fetching reads m_data and m_offs through charAt.
    init();
  }

  @Override
  protected char charAt(int i) {
    return m_data[m_offs + i];
  }

  private final char[] m_data;
  private final int m_offs;

}
