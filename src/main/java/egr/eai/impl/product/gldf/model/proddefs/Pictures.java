/*
 * A picture collection element that takes all of its behaviour from Images under the tag name
 * "Pictures".
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.Images;

public final class Pictures extends Images<Pictures> {
  
  public static final String TAG_NAME = "Pictures";
  
  
}
