/*
 * An "EquipmentProtectionLevels" enum set of "EquipmentProtectionLevel" entries. isValidValue
 * accepts eight two-letter codes with an uppercase first and lowercase second letter; "GA" is
 * rejected.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class EquipmentProtectionLevels
        extends XMLEnumSet<EquipmentProtectionLevels> {

    public static final String TAG_NAME = "EquipmentProtectionLevels";

    public static final String ELEM_TAG_NAME = "EquipmentProtectionLevel";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "Ga":
        case "Gb":
        case "Gc":
        case "Da":
        case "Db":
        case "Dc":
        case "Ma":
        case "Mb":
            return true;
        default:
            return false;
        }
    }
}
