/*
 * An enumerated element for the product's shape. It accepts exactly ten fixed values and rejects
 * all others.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumElement;

public final class ProductForm extends XMLEnumElement {
  public static final String TAG_NAME = "ProductForm";

  @Override
  protected boolean isValidValue(final String value) {
    // The match is exact and case-sensitive, so "round" is rejected while "Round" is accepted. A
    // null value throws NullPointerException because the switch is on a String.
    switch (value) {
      case "Round":
      case "Rounded":
      case "Square":
      case "Linear":
      case "Areal":
      case "Sphere":
      case "Cuboid":
      case "Cylinder":
      case "Cone":
      case "Special":
        return true;
    }
    
    return false;
  }
}
