/*
 * Wraps a non-null string as an immutable symbol value. Equality and hash code depend only on that
 * string, and the CharSequence methods read straight from it, so a symbol acts like its text.
 */
package egr.eai.ofml;

import egr.generic.NullArgumentException;

/** Represents symbol (identifier prefixed with '@').
*/
public final class Symbol implements CharSequence {

	public Symbol(String value) {
		if (value == null)
			throw new NullArgumentException("value");
		m_value = value;
	}

	@Override
	public String toString() {
		return m_value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Symbol))
			return false;
		return m_value.equals(((Symbol)other).m_value);
	}

	/**
	 * This overload is picked only when the argument's static type is String. Called through
	 * Object, equals gets false for any String.
	 */
	public boolean equals(String other) {
		return m_value.equals(other);
	}
	
	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	@Override
	public int length() {
		return m_value.length();
	}
	
	@Override
	public char charAt(int idx) {
		return m_value.charAt(idx);
	}
	
	@Override
	public CharSequence subSequence(int start, int end) {
		return m_value.subSequence(start,end);
	}

	private final String m_value;
}
