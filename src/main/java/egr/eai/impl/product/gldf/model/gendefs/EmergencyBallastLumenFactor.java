/*
 * A double element whose value must lie between 0.0 and 1.0 inclusive, so 0.7 passes and 1.5
 * fails.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;

public final class EmergencyBallastLumenFactor extends XMLDoubleElement {
    public static final String TAG_NAME = "EmergencyBallastLumenFactor";

    @Override
    protected boolean isValidValue(double value) {
        return ((value >= 0.0) && (value <= 1.0));
    }
}
