/*
 * A list of LuminaireDirtDepreciation elements under the IesLuminaireLightLossFactors tag; the
 * DecodableXMLList base receives the element tag name and a constructor for each new entry.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class IesLuminaireLightLossFactors extends DecodableXMLList<IesLuminaireLightLossFactors, LuminaireDirtDepreciation> {
public static final String TAG_NAME = "IesLuminaireLightLossFactors";

@Override
protected String getElementTagName() {
   return LuminaireDirtDepreciation.TAG_NAME;
}

@Override
protected Supplier<LuminaireDirtDepreciation> getElementConstructor() {
   return LuminaireDirtDepreciation::new;
}
}
