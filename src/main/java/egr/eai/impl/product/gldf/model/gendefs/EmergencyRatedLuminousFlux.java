/*
 * An integer element that accepts any value of 0 or more: 0 passes and -1 fails.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLIntElement;

public final class EmergencyRatedLuminousFlux extends XMLIntElement {
    public static final String TAG_NAME = "EmergencyRatedLuminousFlux";

    @Override
    protected boolean isValidValue(final int value) {
        return (value >= 0);
    }
}
