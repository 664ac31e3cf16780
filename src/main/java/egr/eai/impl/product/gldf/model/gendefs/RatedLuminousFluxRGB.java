/*
 * Rated luminous flux of the RGB light component as a non-negative integer; 0 passes and any
 * negative count is rejected.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLIntElement;

/**
 * Rated luminous flux for RGB light component.
 */
public final class RatedLuminousFluxRGB extends XMLIntElement {

    public static final String TAG_NAME = "RatedLuminousFluxRGB";


    @Override
    protected boolean isValidValue(int value) {
        return value >= 0;
    }
}
