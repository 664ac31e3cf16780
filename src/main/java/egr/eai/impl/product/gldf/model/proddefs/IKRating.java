/*
 * Enumerated IK rating text; isValidValue accepts exactly twelve strings, IK00 through IK10 plus
 * IK10+, compared case-sensitively, so "ik05" or "IK11" are rejected.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public final class IKRating extends XMLEnumElement {
public static final String TAG_NAME = "IKRating";

@Override
protected boolean isValidValue(String value) {
   switch (value) {
   case "IK00":
   case "IK01":
   case "IK02":
   case "IK03":
   case "IK04":
   case "IK05":
   case "IK06":
   case "IK07":
   case "IK08":
   case "IK09":
   case "IK10":
   case "IK10+":
      return true;
   default:
      return false;
   }
}
}
