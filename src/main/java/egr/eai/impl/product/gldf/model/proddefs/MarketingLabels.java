/*
 * Represents the labels set, written as a "Labels" element whose entries are "Label" children, and
 * limits entries to a fixed list of label codes through isValidValue.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class MarketingLabels
    extends XMLEnumSet< MarketingLabels >
{
    public static final String TAG_NAME = "Labels";

    public static final String ELEM_TAG_NAME = "Label";



    /** {@inheritDoc} */
    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isValidValue(final String value) {
        // Matching is exact and case-sensitive, so "ce" is rejected while "IFS Food" needs its
        // inner space.
        switch (value) {
            case "CE":
            case "GS":
            case "ENEC":
            case "CCC":
            case "VDE":
            case "EAC":
            case "D":
            case "M":
            case "MM":
            case "F":
            case "FF":
            case "UL":
            case "Handwarm":
            case "IFS Food":
                return true;
            default:
                return false;
        }
    }
}
