/*
 * A set of interface names, each written as an "Interface" child element. isValidValue decides
 * which strings the set accepts.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

/**
 * Interfaces.
 */
public final class Interfaces extends XMLEnumSet<Interfaces> {

   /** Tag name. */
   public static final String TAG_NAME = "Interfaces";
   public static final String ELEM_TAG_NAME = "Interface";

   @Override
   protected String getElementTagName() {
      return ELEM_TAG_NAME;
   }

   @Override
   protected boolean isValidValue(String value) {

      // Matching is exact and case-sensitive against twelve names. For example, "DMX/RDM" is
      // accepted, while "dmx" or "DALI" on its own is rejected.
      switch (value) {

         case "DALI Broadcast":
         case "DALI Addressable":
         case "KNX":
         case "0-10V":
         case "1-10V":
         case "230V":
         case "RF":
         case "WiFi":
         case "Bluetooth":
         case "Inter-Connection":
         case "DMX":
         case "DMX/RDM":
            return true;

         default:
            return false;
      }
   }
}
