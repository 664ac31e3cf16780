/*
 * Rated luminous flux as a non-negative integer: 0 and 1200 pass, -1 is rejected by isValidValue.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLIntElement;

/**
 * Rated luminous flux.
 */
public final class RatedLuminousFlux extends XMLIntElement {

    public static final String TAG_NAME = "RatedLuminousFlux";


    @Override
    protected boolean isValidValue(int value) {
        return value >= 0;
    }
}
