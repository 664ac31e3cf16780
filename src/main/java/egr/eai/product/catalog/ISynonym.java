package egr.eai.product.catalog;

import egr.epr.LanguageTag;

/**
 * A synonym carries a language, a name and a flag telling whether it is standard.
 */
public interface ISynonym {
  /**
   * Returns the language associated with this synonym.
   * @return the language of this synonym
   */
  LanguageTag getLanguage();

  /**
   * Returns the name of this synonym.
   * @return the name of this synonym
   */
  String getName();

  /**
   * Tells whether this synonym is standard.
   * @return true if this synonym is a standard synonym, otherwise false
   */
  boolean isStandard();
}
