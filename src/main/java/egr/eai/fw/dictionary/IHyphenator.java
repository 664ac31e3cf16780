package egr.eai.fw.dictionary;

/**
 * This interface contains methods to hyphenate words.
 */
public interface IHyphenator
{
	/**
	 * Hyphenate a word.
	 *
	 * <p>
	 * A word is split into parts by the method. The {@code leftMin} and {@code rightMin} parameters instruct the hyphenator to discard the first parts of the word which are shorther than these limits.
	 *
	 * @param word		word character
	 * @param off		word start offset
	 * @param len		word length
	 * @param leftMin	number of characters of word start to discard
	 * @param rightMin	number of characters of right end to discard
	 *
	 * @return	array of hyphenation points
	 */
	int[] hyphenate(char[] word, int off, int len, int leftMin, int rightMin)
	;
}
