/*
 * A list of HousingColor elements: the generic DecodableXMLList base is given the HousingColor tag
 * name and a constructor for new entries.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class HousingColors extends DecodableXMLList<HousingColors, HousingColor> {
public static final String TAG_NAME = "HousingColors";

@Override
protected String getElementTagName() {
   return HousingColor.TAG_NAME;
}

@Override
protected Supplier<HousingColor> getElementConstructor() {
   return HousingColor::new;
}
}
