package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

/**
 * The luminaire's electrical safety class; one of 0, I, 0I, II or III.
 */
public final class ElectricalSafetyClass extends XMLEnumElement
{
    public static final String TAG_NAME = "ElectricalSafetyClass";

    /**
     * The match is exact and case-sensitive: "i", "1" or "IV" are rejected. "0I" is its own value,
     * not a mix of "0" and "I".
     */
    @Override
    protected boolean isValidValue(String value)
    {
        switch (value) {
        case "0":
        case "I":
        case "0I":
        case "II":
        case "III":
            return true; // valid
        default:
            return false; // invalid
        }
    }
}
