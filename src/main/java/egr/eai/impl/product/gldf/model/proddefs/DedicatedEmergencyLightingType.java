package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

/**
 * A single enumerated value restricted to the six emergency lighting types accepted by
 * isValidValue.
 */
public final class DedicatedEmergencyLightingType extends XMLEnumElement {

	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "DedicatedEmergencyLightingType";
	
	/**
	 * Tells whether or not a value is an acceptable value for an enumeration set.
	 *
	 * @param value The value to check.
	 * @return Whether or not the value is an acceptable value for an enumeration set.
	 */
	protected boolean isValidValue(String value) {
		// Matching is exact and case-sensitive. A null value throws NullPointerException from the
		// switch.
		switch (value) {
		case "Exit Light":
		case "Guide Light":
		case "Evacuation Light":
		case "Reference Light":
		case "For Signage":
		case "For Lighting":
			return true;
		default:
			return false;
		}
	}
}
