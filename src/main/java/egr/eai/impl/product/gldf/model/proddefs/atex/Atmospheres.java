/*
 * An "Atmospheres" enum set whose "Atmosphere" entries pass isValidValue only for "G" or "D",
 * matched exactly and case-sensitively.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Atmospheres extends XMLEnumSet<Atmospheres> {

    public static final String TAG_NAME = "Atmospheres";

    public static final String ELEM_TAG_NAME = "Atmosphere";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        // Any other string, including lowercase "g", is rejected.
        switch (value) {
        case "G":
        case "D":
            return true;
        default:
            return false;
        }
    }
}
