/*
 * A list of JiegMaintenanceFactor entries; the DecodableXMLList base gets the element tag
 * LuminaireMaintenanceFactor and a constructor for each entry.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class JiegMaintenanceFactors extends DecodableXMLList<JiegMaintenanceFactors, JiegMaintenanceFactor> {
public static final String TAG_NAME = "JiegMaintenanceFactors";

@Override
protected String getElementTagName() {
   return JiegMaintenanceFactor.TAG_NAME;
}

@Override
protected Supplier<JiegMaintenanceFactor> getElementConstructor() {
   return JiegMaintenanceFactor::new;
}
}
