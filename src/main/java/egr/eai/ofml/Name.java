package egr.eai.ofml;

import egr.eai.util.IDCheck;
import egr.generic.CType;
import egr.generic.NullArgumentException;

import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Immutable OFML name: simple, dotted hierarchical, or "::"-qualified. Equality and hash use the
 * exact, case-sensitive text.
 */
public final class Name {
	private final String m_value;

	public Name(String value) throws IllegalArgumentException {
		checkName(value, "value");
		m_value = value;
	}

	/**
	 * Skips checkName, because parse has already enforced the same grammar while building sb.
	 */
	private Name(StringBuilder sb) {
		m_value = sb.toString();
	}

	@Override
	public String toString() {
		return m_value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Name)) return false;
		return m_value.equals(((Name)other).m_value);
	}

	public boolean equals(String other) {
		return m_value.equals(other);
	}

	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	/**
	 * Parses a name from the given CharacterIterator
	 * This method also consumes the name, e.g. after this
	 * method returns the CharacterIterator will be after the name
	 * (or it is <code>DONE</code>)
	 * @param iter the CharacterIterator to parse the name from
	 * @return the parsed name
	 * @throws ParseException a name could not be parsed from the given
	 * CharacterIterator
	 */
	public static Name parse(CharacterIterator iter) throws ParseException {
		// Only leading ASCII spaces are skipped. After the name, the iterator stays on the first
		// character that does not belong to it.
		char curChar = iter.current();
		while (CType.isAsciiSpace(curChar)) {
			curChar = iter.next();
		}
		StringBuilder sb = new StringBuilder();
		if (curChar == ':') {
			// qualified name: one or more "::identifier" segments
			do {
				// Every segment needs both colons. ":a" fails here, at the index of the second
				// character.
				if (iter.next() != ':') {
					throw new ParseException("'::' followed by ASCII letter or '_' expected", iter.getIndex());
				}
				curChar = iter.next();
				if (!(CType.isAsciiAlpha(curChar) || curChar == '_')) {
					throw new ParseException("'::' followed by ASCII letter or '_' expected", iter.getIndex());
				}
				sb.append("::").append(curChar);
				while (CType.isAsciiAlNum(curChar = iter.next()) || curChar == '_') {
					sb.append(curChar);
				}
			} while (curChar == ':');
		} else {
			// simple or hierarchical name: identifiers separated by '.'
			while (true) {
				if (!(CType.isAsciiAlpha(curChar) || curChar == '_')) {
					throw new ParseException("ASCII letter or '_' expected", iter.getIndex());
				}
				sb.append(curChar);
				while (CType.isAsciiAlNum(curChar = iter.next()) || curChar == '_') {
					sb.append(curChar);
				}
				// A '.' must be followed by another identifier. "a." fails on the next pass with
				// "ASCII letter or '_' expected".
				if (curChar != '.') {
					break;
				}
				sb.append(curChar);
				curChar = iter.next();
			}
		}
		return new Name(sb);
	}
	
	/**
	 * Same grammar as parse for dotted names. Qualified names are checked by IDCheck instead.
	 */
	private static void checkName(String value, String parName) throws IllegalArgumentException {
		if (value == null) throw new NullArgumentException(parName);
		int len = value.length();
		if (len == 0) {
			throw new IllegalArgumentException(parName + ": neither a simple name, a hierarchical object name, or a qualified name: " + value);
		}
		char curChar = value.charAt(0);
		if (curChar == ':') {
			if(!IDCheck.isValidCobraQualifiedName(value)) {
				throw new IllegalArgumentException(parName + ": neither a simple name, a hierarchical object name, or a qualified name: " + value);
			}
		} else {
			// identifiers separated by '.', each starting with a letter or '_'
			int idx = 0;
			while (true) {
				if (!(CType.isAsciiAlpha(curChar) || curChar == '_')) {
					throw new IllegalArgumentException(parName + ": neither a simple name, a hierarchical object name, or a qualified name: " + value);
				}
				do {
					// Reaching the end inside an identifier is the only way to succeed. For
					// example, "_x.y1" passes.
					if (++idx == len) return;
					curChar = value.charAt(idx);
				} while (CType.isAsciiAlNum(curChar) || curChar == '_');
				// A trailing '.' or any other character ends validation with an error, so "a." and
				// "a..b" are both rejected.
				if (curChar != '.' || ++idx == len) {
					throw new IllegalArgumentException(parName + ": neither a simple name, a hierarchical object name, or a qualified name: " + value);
				}
				curChar = value.charAt(idx);
			}
		}
	}
}
