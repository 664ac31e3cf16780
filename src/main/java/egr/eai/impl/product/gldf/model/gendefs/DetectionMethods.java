/*
 * A set of detection method strings that supplies DetectionMethod as the per-entry tag name to its
 * base set and accepts only six exact values.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class DetectionMethods extends XMLEnumSet<DetectionMethods> {
    public static final String TAG_NAME = "DetectionMethods";
    public static final String ELEM_TAG_NAME = "DetectionMethod";

    @Override
    protected String getElementTagName() {
        return (ELEM_TAG_NAME);
    }

    @Override
    protected boolean isValidValue(final String value) {
        // Matching is exact and case-sensitive: "passive infrared" or a value with a trailing
        // space fails, and a null value would make the string switch throw NullPointerException.
        return (switch (value) {
            case "Passive Infrared",
                "High Frequency", "Microwave", "Ultrasonic",
                "Camera", "Other"
                -> (true);
            default -> (false);
        });
    }
}
