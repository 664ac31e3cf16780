package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

/**
 * A set of Adjustability entries, each limited to the names accepted by isValidValue. Duplicate
 * handling is left to XMLEnumSet.
 */
public final class Adjustabilities extends XMLEnumSet<Adjustabilities> {
	
	/* The name of the XML tag that corresponds with this element. */
	public static final String TAG_NAME = "Adjustabilities";
	public static final String ELEM_TAG_NAME = "Adjustability";
	
	/**
	 * Returns the XML tag name of the elements in this set.
	 *
	 * @return The XML tag name of the elements in this set.
	 */
	protected String getElementTagName() { return ELEM_TAG_NAME; }

	/**
	 * It tells whether or not a value is a valid value for an enumerated set.
	 *
	 * @param value The value to check.
	 * @return Whether or not the value is a valid one.
	 */
	protected boolean isValidValue(String value) {
		// Matching is exact, case-sensitive and space-sensitive. A null value throws
		// NullPointerException from the switch.
		switch (value) {
		case "Fixed":
		case "Orientation":
		case "Turn":
		case "Tilt":
		case "Cardanic":
		case "Height adjustable":
		case "User defined":
			return true;
		default:
			return false;
		}
	}
}
