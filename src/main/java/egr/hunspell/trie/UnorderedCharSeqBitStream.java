package egr.hunspell.trie;

/**
 * Packs each char of a character sequence using huffman-alike encoding, followed by a terminator.
 */
public final class UnorderedCharSeqBitStream extends UnorderedCharsBitStream {

  /**
   * @param csq Stream content.
   */
  public UnorderedCharSeqBitStream(CharSequence csq) {
    super(csq.length());
    m_csq = egr.generic.Util.gCheckNonNullArg(csq, "csq");
    // Called after m_csq is set, since charAt reads it.
    init();
  }

  @Override
  protected char charAt(int i) {
    return m_csq.charAt(i);
  }

  private final CharSequence m_csq;

}
