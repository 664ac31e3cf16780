/*
 * Restricts an XML set of Area elements to three fixed protective-area strings. isValidValue
 * rejects every other string.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class ProtectiveAreas extends XMLEnumSet<ProtectiveAreas> {

    public static final String TAG_NAME = "ProtectiveAreas";
    public static final String ELEM_TAG_NAME = "Area";


    @Override
    protected String getElementTagName() {
        return "Area";
    }

    @Override
    protected boolean isValidValue(String value) {
        // The string switch matches exactly and is case-sensitive, so 'cleanroom suitable' is
        // rejected.
        switch (value) {
            case "Cleanroom suitable":
            case "Ball-impact proof":
            case "Drive/Roll-over proof":
                return true;
        }
        return false;
    }

}
