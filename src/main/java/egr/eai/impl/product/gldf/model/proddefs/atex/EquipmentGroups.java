/*
 * An "EquipmentGroups" enum set of "EquipmentGroup" entries; isValidValue accepts only "I" and
 * "II", unlike Classes, which also allows "III".
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class EquipmentGroups extends XMLEnumSet<EquipmentGroups> {

    public static final String TAG_NAME = "EquipmentGroups";

    public static final String ELEM_TAG_NAME = "EquipmentGroup";

    @Override
    protected String getElementTagName() {
        return ELEM_TAG_NAME;
    }

    @Override
    protected boolean isValidValue(String value) {
        switch (value) {
        case "I":
        case "II":
            return true;
        default:
            return false;
        }
    }
}
