/*
 * A "Directives" enum set of "Directive" entries. isValidValue accepts exactly four case-sensitive
 * strings, so "IECEX" with a capital X would be rejected.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Directives extends XMLEnumSet<Directives> {

    public static final String TAG_NAME = "Directives";

    public static final String ELEM_TAG_NAME = "Directive";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "ATEX":
        case "IECEx":
        case "CEC":
        case "NEC":
            return true;
        default:
            return false;
        }
    }
}
