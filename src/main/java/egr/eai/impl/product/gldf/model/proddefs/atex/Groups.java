/*
 * A "Groups" enum set of "Group" entries. isValidValue accepts exactly nine case-sensitive
 * strings: "I", "II", "III" and their A, B and C subdivisions of II and III. "IIIa" fails.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Groups extends XMLEnumSet<Groups> {

    public static final String TAG_NAME = "Groups";

    public static final String ELEM_TAG_NAME = "Group";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "I":
        case "II":
        case "IIA":
        case "IIB":
        case "IIC":
        case "III":
        case "IIIA":
        case "IIIB":
        case "IIIC":
            return true;
        default:
            return false;
        }
    }
}
