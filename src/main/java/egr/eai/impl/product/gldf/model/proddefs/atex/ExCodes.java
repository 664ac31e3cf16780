/*
 * An "ExCodes" enum set of "ExCode" entries checked against a fixed list of case-sensitive
 * strings.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class ExCodes extends XMLEnumSet<ExCodes> {

    public static final String TAG_NAME = "ExCodes";

    public static final String ELEM_TAG_NAME = "ExCode";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        // Matching is exact. Three accepted values contain a single space, such as "op is", so "op
        // is" or "opis" fail. "nC" and "nR" need the uppercase second letter.
        switch (value) {
        case "da":
        case "db":
        case "dc":
        case "eb":
        case "ec":
        case "ia":
        case "ib":
        case "ic":
        case "ma":
        case "mb":
        case "mc":
        case "nC":
        case "nR":
        case "ob":
        case "oc":
        case "op is":
        case "op pr":
        case "op sh":
        case "pxb":
        case "pyb":
        case "pyc":
        case "pzc":
        case "q":
        case "ta":
        case "tb":
        case "tc":
            return true;
        default:
            return false;
        }
    }
}
