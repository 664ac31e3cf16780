package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

/**
 * A single enumerated value that must be one of the seven luminaire types accepted by
 * isValidValue.
 */
public final class Cie97LuminaireType extends XMLEnumElement {

	public static final String TAG_NAME = "Cie97LuminaireType";
	
	/**
	 * It tells whether or not a value is a valid value for an enumerated element.
	 *
	 * @param value The value to check.
	 * @return Whether or not the value is a valid one.
	 */
	protected boolean isValidValue(String value) {
		// The comparison is exact and case-sensitive, so punctuation such as the comma must match.
		// A null value throws NullPointerException.
		switch (value) {
		case "Bare Batten":
		case "Open Top Housing (Natural Ventilated)":
		case "Closed Top Housing (Unventilated)":
		case "Enclosed IP2X":
		case "Dust Proof IP5X":
		case "Enclosed Indirect (Uplight)":
		case "Airhandling, Forced Ventilated":
			return true;
		default:
			return false;
		}
	}
}
