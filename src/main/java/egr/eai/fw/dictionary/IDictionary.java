package egr.eai.fw.dictionary;

/**
 * This interface contains methods to query the content of a dictionary.
 */
public interface IDictionary
{
	/**
	 * Query whether the dictionary contains a word.
	 *
	 * @param word	word characters
	 * @param off	word start offset
	 * @param len	word length
	 *
	 * @return	{@code true} when the word was found in the dictionary, {@code false} otherwise.
	 */
	boolean contains(char[] word, int off, int len)
	;
}
