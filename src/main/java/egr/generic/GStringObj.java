package egr.generic;

/**
 * Generic data object to represent string values.
 * <p>
 * If the value for the string is not set, it is treated as the <em>empty string</em>.
 */
public final class GStringObj extends GObject {
	/**
	 * Holds the value of the generic string.
	 */
	private String m_value;
	
	/**
	 * Constructs a generic string, an instance of the <code>GStringObj</code> class.
	 */
	public GStringObj() {
		super();
	}
	
	/**
	 * Constructs a generic string, an instance of the <code>GStringObj</code> class.
	 * <p>
	 * @param value generic string representation
	 */
	public GStringObj(String value) {
		super();
		m_value = value;
	}
	
	/**
	 * Returns a reference to the string object with the same value as the current object.
	 * <p>
	 * @return reference to a generic string object
	 */
	@Override
	public GStringObj clone() {
		return new GStringObj(m_value);
	}
	
	/**
	 * Provides an override for the <code>Object.toString()</code> method.
	 * <p>
	 * @return textual representation of the generic string object
	 */
	@Override
	public String toString() {
		// Null and empty values both print as an empty quoted string.
		return Strings.gIsNullOrEmpty(m_value) ? "\"\"" : Strings.gConvertToCString(m_value);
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
		if (obj instanceof GStringObj) {
			String value = ((GStringObj)obj).getValue();
			
			// getValue maps null to "", so an unset string equals an empty one.
			return getValue().equals(value);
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
		// Hashes through getValue, so null and "" hash alike, matching equals.
		return 355 + getValue().hashCode();
	}
	
	/**
	 * Sets the generic data object to a string value.
	 * <p>
	 * @param value string, representation of a generic string
	 */
	public void setValue(String value) {
		m_value = value;
	}
	
	/**
	 * Returns the string value of the generic data object.
	 * <p>
	 * @return string, representation of a generic string
	 */
	public String getValue() {
		// This getter never returns null.
		return (m_value == null) ? "" : m_value;
	}
}
