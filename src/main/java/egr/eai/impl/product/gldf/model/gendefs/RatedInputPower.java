/*
 * Rated input power as a double that must be non-negative: 0 passes, -0.5 is rejected.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;

/**
 * Input power.
 */
public final class RatedInputPower extends XMLDoubleElement {

    public static final String TAG_NAME = "RatedInputPower";


    @Override
    protected boolean isValidValue(double value) {
        return value >= 0;
    }
}
