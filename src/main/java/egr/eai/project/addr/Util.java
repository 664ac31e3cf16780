package egr.eai.project.addr;

import egr.epr.unicode.UCD;

import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Utility methods.
 */
final class Util {
	/**
	 * Not instantiable.
	 */
	private Util() {	
	}
	
	/**
	 * Quotes a string if it contains characters that are not letters or
	 * numbers according to {@link UCD#isLetterOrNumber(char)}.
	 * 
	 * @param result
	 * 		String builder that receives the result.
	 * @param input
	 * 		Input.
	 */
	static void quoteSpecial(StringBuilder result, String input) {
		int n = input.length();
		
		// Empty strings are represented by two single quotes.
		if (n == 0) {
			result.append("''");
			return;
		}
		
		// Finds the first character that is not a letter or number. If there is none, the input is
		// written unquoted.
		int x;
		for (x = 0; x < n; ++x) {
			if (!UCD.isLetterOrNumber(input.charAt(x)))
				break;
		}
		if (x == n) {
			result.append(input);
			return;
		}
		
		// Escape the whole string. Single quotes are escaped by two single
		// quotes.
		result.append('\'');
		// The prefix before x is known to be plain and is copied without checks. For example, it's
		// becomes 'it''s'.
		result.append(input, 0,x);
		for (; x < n; ++x) {
			final char c = input.charAt(x);
			if (c == '\'')
				result.append(c);
			result.append(c);
		}
		result.append('\'');
	}

	/**
	 * Parses a string and returns the string. Stops at the first special
	 * character.
	 * 
	 * @param input
	 * 		Input iterator. The index of the iterator points to the first
	 * 		character to parse. After the method the index is the unparsed
	 * 		character.
	 */
	static String parseUnquoted(CharacterIterator input) {
		StringBuilder result = new StringBuilder();
		char c = input.current();
		// Returns an empty string when the current character is already special. The iterator is
		// left on the first special character.
		while (UCD.isLetterOrNumber(c)) {
			result.append(c);
			c = input.next();
		}
		return result.toString();
	}
	
	/**
	 * Parses a quoted string.
	 * 
	 * @param input
	 * 		Input iterator. The index of the iterator points to the first
	 * 		character to parse. After the method the index is the unparsed
	 * 		character.
	 * @throws ParseException
	 * 		The parser encountered a parse exception.
	 */
	static String parseQuoted(CharacterIterator input)
			throws ParseException {
		assert input.current() == '\''; // at opening quote.
		
		StringBuilder result = new StringBuilder();
		// The flag records a quote that may either close the string or start a doubled quote. For
		// example, 'a''b'x yields a'b and leaves the iterator on x.
		boolean quote = false;
		for (;;) {
			char c = input.next();
			if (c == '\'') {
				if (quote) {
					quote = false;
				}
				else {
					quote = true;
					continue;
				}
			}
			else if (quote) {
				return result.toString();
			}
			else {
				// Input ending inside the quotes is an error. Input ending right after the closing
				// quote returns normally.
				if (c == CharacterIterator.DONE)
					throw new ParseException("unexpected end of address ID", input.getIndex());
			}
			result.append(c);
		}
	}
}
