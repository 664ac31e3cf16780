/*
 * Holds one synonym name of a catalog in one language together with a standard flag. Language and
 * name must be non-null, and all three values are fixed at construction.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ISynonym;
import egr.epr.LanguageTag;

final class Synonym extends CatalogData implements ISynonym {
  private final LanguageTag m_language;
  private final String m_name;
  private final boolean m_isStandard;

  Synonym(OASCatalog cat, LanguageTag lang, String name, boolean isStandard) {
    super(cat);
    assert lang != null;
    assert name != null;
    m_language = lang;
    m_name = name;
    m_isStandard = isStandard;
  }

  public LanguageTag getLanguage() {
    return m_language;
  }

  public String getName() {
    return m_name;
  }

  public boolean isStandard() {
    return m_isStandard;
  }
}
