/*
 * An "EquipmentCategories" enum set of "EquipmentCategory" entries. isValidValue accepts exactly
 * eight case-sensitive codes, so "1g" is rejected while "1G" passes.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class EquipmentCategories extends XMLEnumSet<EquipmentCategories> {

    public static final String TAG_NAME = "EquipmentCategories";

    public static final String ELEM_TAG_NAME = "EquipmentCategory";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "M1":
        case "M2":
        case "1G":
        case "2G":
        case "3G":
        case "1D":
        case "2D":
        case "3D":
            return true;
        default:
            return false;
        }
    }
}
