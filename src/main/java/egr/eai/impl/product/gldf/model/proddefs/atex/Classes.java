/*
 * A "Classes" enum set of "Class" entries; isValidValue accepts only "I", "II" and "III", matched
 * exactly and case-sensitively.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Classes extends XMLEnumSet<Classes> {

    public static final String TAG_NAME = "Classes";

    public static final String ELEM_TAG_NAME = "Class";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "I":
        case "II":
        case "III":
            return true;
        default:
            return false;
        }
    }
}
