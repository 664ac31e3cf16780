/*
 * A set of detector characteristic strings that supplies DetectorCharacteristic as the per-entry
 * tag name to its base set and accepts only the exact values Round, Square and Other.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class DetectorCharacteristics extends XMLEnumSet<DetectorCharacteristics> {
    public static final String TAG_NAME = "DetectorCharacteristics";
    public static final String ELEM_TAG_NAME = "DetectorCharacteristic";

    @Override
    protected String getElementTagName() {
        return (ELEM_TAG_NAME);
    }

    @Override
    protected boolean isValidValue(final String value) {
        return (switch (value) {
            case "Round", "Square", "Other" -> (true);
            default -> (false);
        });
    }
}
