package egr.generic;

/**
 * Generic data object to represent symbol values.
 * <p>
 * If null or the empty string are used as a value for the symbol, an 
 * <code>IllegalArgumentException</code> exception is thrown.
 */
public final class GSymbolObj extends GObject {
	/**
	 * Holds the value of the generic symbol.
	 */
	private String m_value;
	
	/**
	 * Constructs a generic symbol, an instance of the <code>GSymbolObj</code> class.
	 * <p>
	 * @param value symbol as a string representation
	 * @exception IllegalArgumentException string is null or empty
	 */
	public GSymbolObj(String value) {
		super();
		// The non-empty rule lets toString read the first character without a length check.
		if (Strings.gIsNullOrEmpty(value)) {
			throw new IllegalArgumentException("null or empty symbol value\u007c");
		}
		m_value = value;
	}
	
	/**
	 * Returns a reference to the symbol object with the same value as the current object.
	 * <p>
	 * @return reference to a generic symbol object
	 */
	@Override
	public GSymbolObj clone() {
		return new GSymbolObj(m_value);
	}
	
	/**
	 * Provides an override for the <code>Object.toString()</code> method.
	 * <p>
	 * @return textual representation of the generic symbol object
	 */
	@Override
	public String toString() {
		String value = m_value;
		int valueLength = value.length();
		int valueIndex = 0;
		// Index 0 always exists because the constructor and setValue reject empty values.
		char ch = value.charAt(valueIndex);
		
		// The short "@name" form is used only for identifiers: a letter or '_' followed by
		// letters, digits or '_'.
		boolean notDirectValue = (CType.isAsciiAlpha(ch) || (ch == '_')) ? false : true;
		while ((notDirectValue == false) && (++valueIndex < valueLength)) {
			ch = value.charAt(valueIndex);
			if (CType.isAsciiAlNum(ch) || (ch == '_')) {
				notDirectValue = false;
			} else {
				notDirectValue = true;
			}
		}
		// For example "abc_1" prints as "@abc_1", while "a.b" or "1x" prints as Symbol(...) with
		// the value C-style quoted.
		if (notDirectValue == false) {
			return ('@' + value);
		}
		StringBuilder b = new StringBuilder();
		b.append("Symbol");
		b.append('(');
		value = Strings.gConvertToCString(m_value);
		b.append(value);
		b.append(')');
		return b.toString();
	}
	
	/**
	 * Provides an override for the <code>Object.equals(Object)</code> method.
	 * <p>
	 * @param obj the object to compare with the current instance
	 * @return <code>true</code> if and only if this object and the argument <code>obj</code>
	 * contain the same value
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GSymbolObj) {
			// Values are compared exactly and case-sensitively.
			return m_value.equals(((GSymbolObj)obj).m_value);
		}
		return false;
	}
	
	/**
	 * Provides an override for the <code>Object.hashCode()</code> method.
	 * <p>
	 * @return the hash code value for this object
	 */
	@Override
	public int hashCode() {
		return 553 + m_value.hashCode();
	}
	
	/**
	 * Sets the generic data object to a symbol value.
	 * <p>
	 * @param value symbol, representation of a generic symbol
	 * @exception IllegalArgumentException symbol is null or empty
	 */
	public void setValue(String value) {
		if (Strings.gIsNullOrEmpty(value)) {
			throw new IllegalArgumentException("null or empty symbol value\u007c");
		}
		m_value = value;
	}
	
	/**
	 * Returns the symbol value of the generic data object.
	 * <p>
	 * @return symbol, representation of a generic symbol
	 */
	public String getValue() {
		return m_value;
	}
}
