/*
 * A localized-text element holding a product number. It can be built empty for reading, or from
 * language tags and text.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.LocalizedText;
import egr.generic.LanguageTags;

public final class ProductNumber extends LocalizedText {

	public static final String TAG_NAME = "ProductNumber";

  public ProductNumber() {
    // void
  }

  /**
   * Hands the language tags and text to LocalizedText unchanged.
   */
  public ProductNumber(LanguageTags lang, String text) {
    super(lang, text);
  }
}
