/*
 * A set of detector type strings that supplies DetectorType as the per-entry tag name to its base
 * set and accepts only four exact values: "Motion Detector", "Presence Detector", "Daylight
 * Detector" and "Other".
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class DetectorTypes extends XMLEnumSet<DetectorTypes> {
    public static final String TAG_NAME = "DetectorTypes";
    public static final String ELEM_TAG_NAME = "DetectorType";

    @Override
    protected String getElementTagName() {
        return (ELEM_TAG_NAME);
    }

    @Override
    protected boolean isValidValue(final String value) {
        return (switch (value) {
            case "Motion Detector", "Presence Detector",
                "Daylight Detector", "Other"
                -> (true);
            default -> (false);
        });
    }
}
