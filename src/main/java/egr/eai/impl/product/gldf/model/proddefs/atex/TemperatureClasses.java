/*
 * A "TemperatureClasses" enum set of "TemperatureClass" entries; isValidValue checks values
 * against a fixed case-sensitive list.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class TemperatureClasses
        extends XMLEnumSet<TemperatureClasses> {

    public static final String TAG_NAME = "TemperatureClasses";

    public static final String ELEM_TAG_NAME = "TemperatureClass";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        // Fourteen values are accepted. Only T2, T3 and T4 have lettered variants, and T4 has
        // "T4A" alone, so "T4B" or "t4" are rejected.
        switch (value) {
        case "T1":
        case "T2":
        case "T2A":
        case "T2B":
        case "T2C":
        case "T2D":
        case "T3":
        case "T3A":
        case "T3B":
        case "T3C":
        case "T4":
        case "T4A":
        case "T5":
        case "T6":
            return true;
        default:
            return false;
        }
    }
}
