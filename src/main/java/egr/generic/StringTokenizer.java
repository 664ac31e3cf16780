package egr.generic;

import java.text.CharacterIterator;

/**
 * Tokenizes a character sequence into substrings without copying.
 */
public final class StringTokenizer {
	/**
	 * Shared cursor that every next call advances, so successive calls consume the input in order
	 * and each call resumes where the previous token ended.
	 */
	private final CharIterator m_iter;

	/**
	 * Instantiates a tokenizer that will produce substrings from the specified
	 * string object.
	 * 
	 * @param str
	 *            The string to be tokenized
	 */
	public StringTokenizer(String str) {
		if (str == null) {
			throw new NullArgumentException("str");
		}
		m_iter = new StringCharIterator(str);
	}

	/**
	 * Instantiates a tokenizer that will produce substrings from the specified
	 * string's valid region.
	 * 
	 * @param str
	 *            The string to tokenized
	 * @param beginIndex
	 *            The inclusive minimum index of the character sequence to
	 *            tokenize. The value must be within the bounds of the string
	 *            object.
	 * @param endIndex
	 *            The exclusive maximum index of the character sequence to
	 *            tokenize, in addition to <code>beginIndex</code>. The value
	 *            must be within the bounds of the string object, and be greater
	 *            than or equal to <code>beginIndex</code>.
	 */
	public StringTokenizer(String str, int beginIndex, int endIndex) {
		if (str == null) {
			throw new NullArgumentException("str");
		}
		// The initial position is beginIndex, so tokenizing starts at the start of the region
		// rather than at index 0 of the string.
		m_iter = new StringCharIterator(str, beginIndex, endIndex, beginIndex);
	}

	/**
	 * Instantiates a tokenizer that will produce substrings from the specified
	 * character iterator.
	 * 
	 * @param iter
	 *            The iterator to tokenize. This tokenizer will call the
	 *            iterator's <code>next()</code> method, and take ownership of
	 *            the iterator. Calling any methods of the iterator after
	 *            passing it to this method results in undefined behavior.
	 */
	public StringTokenizer(CharIterator iter) {
		if (iter == null) {
			throw new NullArgumentException("iter");
		}
		m_iter = iter;
	}

	/**
	 * Extracts the next substring. This method skips any leading instances of
	 * <code>delim</code> prior to extracting the next substring.
	 * 
	 * @param delim
	 *            The delimiter
	 * @return The extracted substring or <code>null</code> if no substring was
	 *         found.
	 */
	public CharIterator next(char delim) {
		// The skip loop below tests only for delim. A DONE delimiter would keep matching the DONE
		// returned at the end of input and never leave that loop.
		if (delim == CharacterIterator.DONE) {
			throw new IllegalArgumentException("delim: must not be DONE");
		}

		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		// No DONE check is needed here because delim has been proven not to be DONE.
		while (ch == delim) {
			ch = itr.next();
		}
		// Only delimiters remained, or the input was empty. The cursor now stays at the end, so
		// every later call also returns null.
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		// The scan stops on the delimiter after the token or at the end. The next call's skip loop
		// then starts on that delimiter.
		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) && ch != delim) {
			continue;
		}
		return itr.headIterator(start);
	}

	/**
	 * Extracts the next substring. This method skips any leading delimiters
	 * prior to extracting the next substring.
	 * 
	 * @param delim
	 *            A string whose characters are considered delimiters
	 * @return The extracted substring or <code>null</code> if no substring was
	 *         found.
	 */
	public CharIterator next(String delim) {
		if (delim == null) {
			throw new NullArgumentException("delim");
		}

		// Optimize for the common cases:
		switch (delim.length()) {
			case 1:
				return next(delim.charAt(0));
			case 2:
				return next(delim.charAt(0), delim.charAt(1));
			case 3:
				return next(delim.charAt(0), delim.charAt(1), delim.charAt(2));
			case 4:
				return next(delim.charAt(0), delim.charAt(1), delim.charAt(2), delim.charAt(3));
			default:
				// continue
		}

		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		// Here the DONE test is needed because the delimiter string itself may contain the DONE
		// character.
		while ((ch != CharacterIterator.DONE) && (delim.indexOf(ch) != -1)) {
			ch = itr.next();
		}
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) && (delim.indexOf(ch) == -1)) {
			continue;
		}
		return itr.headIterator(start);
	}

	/**
	 * Extracts the next substring. This method skips any leading delimiters
	 * prior to extracting the next substring.
	 * 
	 * @param delim
	 *            A predicate that determines whether a character is a delimiter
	 * @return The extracted substring or <code>null</code> if no substring was
	 *         found.
	 */
	public CharIterator next(CharPredicate delim) {
		if (delim == null) {
			throw new NullArgumentException("delim");
		}

		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		// DONE is tested before the predicate, so the predicate is never asked about the end
		// marker even if it would accept it.
		while ((ch != CharacterIterator.DONE) && delim.test(ch)) {
			ch = itr.next();
		}
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) && !delim.test(ch)) {
			continue;
		}
		return itr.headIterator(start);
	}

	/**
	 * Unlike next(char), these overloads test for DONE explicitly, so a delimiter equal to DONE
	 * cannot trap them in a loop.
	 */
	private CharIterator next(char d1, char d2) {
		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		while ((ch != CharacterIterator.DONE) && ((ch == d1) || (ch == d2))) {
			ch = itr.next();
		}
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) && ch != d1 && ch != d2) {
			continue;
		}
		return itr.headIterator(start);
	}

	private CharIterator next(char d1, char d2, char d3) {
		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		while ((ch != CharacterIterator.DONE) && ((ch == d1) || (ch == d2) || (ch == d3))) {
			ch = itr.next();
		}
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) &&
		       ((ch != d1) && (ch != d2) && (ch != d3))) {
			continue;
		}
		return itr.headIterator(start);
	}

	private CharIterator next(char d1, char d2, char d3, char d4) {
		final CharIterator itr = m_iter;
		char ch = itr.current();
		
		while ((ch != CharacterIterator.DONE) && ((ch == d1) || (ch == d2) || (ch == d3) || (ch == d4))) {
			ch = itr.next();
		}
		if (ch == CharacterIterator.DONE) {
			return null;
		}

		int start = itr.getIndex();
		while (((ch = itr.next()) != CharacterIterator.DONE) &&
		       ((ch != d1) && (ch != d2) && (ch != d3) && (ch != d4))) {
			continue;
		}
		return itr.headIterator(start);
	}
}
