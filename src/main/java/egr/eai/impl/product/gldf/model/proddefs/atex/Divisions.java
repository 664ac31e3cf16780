/*
 * A "Divisions" enum set of "Division" entries. isValidValue accepts only the strings "1" and "2",
 * so " 1" or "01" fail.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Divisions extends XMLEnumSet<Divisions> {

    public static final String TAG_NAME = "Divisions";

    public static final String ELEM_TAG_NAME = "Division";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "1":
        case "2":
            return true;
        default:
            return false;
        }
    }
}
