/*
 * Enumerated ingress-protection code text, validated against a fixed set of 47 codes.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public final class IngressProtectionIPCode extends XMLEnumElement {
public static final String TAG_NAME = "IngressProtectionIPCode";

@Override
protected boolean isValidValue(String value) {
   // Accepted codes have a first digit from 2 to 6 and a second digit from 0 to 8, plus IP69 and
   // IP69K for first digit 6; so IP65 passes while IP19, IP49 and lowercase ip65 fail.
   switch (value) {
   case "IP20":
   case "IP21":
   case "IP22":
   case "IP23":
   case "IP24":
   case "IP25":
   case "IP26":
   case "IP27":
   case "IP28":
   case "IP30":
   case "IP31":
   case "IP32":
   case "IP33":
   case "IP34":
   case "IP35":
   case "IP36":
   case "IP37":
   case "IP38":
   case "IP40":
   case "IP41":
   case "IP42":
   case "IP43":
   case "IP44":
   case "IP45":
   case "IP46":
   case "IP47":
   case "IP48":
   case "IP50":
   case "IP51":
   case "IP52":
   case "IP53":
   case "IP54":
   case "IP55":
   case "IP56":
   case "IP57":
   case "IP58":
   case "IP60":
   case "IP61":
   case "IP62":
   case "IP63":
   case "IP64":
   case "IP65":
   case "IP66":
   case "IP67":
   case "IP68":
   case "IP69":
   case "IP69K":
      return true;
   default:
      return false;
   }
}
}
