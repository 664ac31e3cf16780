/*
 * Enumerated light-distribution text.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public final class LightDistribution extends XMLEnumElement {
public static final String TAG_NAME = "LightDistribution";

@Override
protected boolean isValidValue(String value) {
   // Only these fifteen phrases pass, matched exactly including case and spacing, so "direct" or
   // "Direct  indirect" with two spaces fail.
   switch (value) {
   case "Laterally symmetrical narrow":
   case "Laterally symmetrical medium":
   case "Laterally symmetrical wide":
   case "Symmetrical in each quadrant":
   case "Symmetric about 0-180 plane":
   case "Symmetric about 90-270 plane":
   case "Asymmetrical":
   case "Asymmetrical flood":
   case "Asymmetrical wide flood":
   case "Diffuse half spherical":
   case "Diffuse full spherical":
   case "Direct":
   case "Indirect":
   case "Direct indirect":
   case "Other":
      return true;
   default:
      return false;
   }
}
}
