/*
 * Accepts a lamp type value only when its text is one of nine fixed strings. Matching is exact and
 * case-sensitive, so spelling, spaces and the wattage notes in parentheses must appear exactly as
 * written here.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public final class Cie97LampType extends XMLEnumElement {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "Cie97LampType";

    @Override
    protected boolean isValidValue(String value) {
        // Any other text, including an empty string, reaches default and is rejected.
        switch (value) {
            case "Incandescent":
                return true;
            case "Halogen":
                return true;
            case "Flourescent Triphosphor":
                return true;
            case "Flourescent Halophosphate":
                return true;
            case "Compact Fluorescent":
                return true;
            case "Mercury":
                return true;
            case "Metal Halide (250/400W)":
                return true;
            case "Ceramic Metal Halide (50/150W)":
                return true;
            case "High Pressure Sodium (250/400W)":
                return true;
            default:
                return false;
        }
    }

}
