/*
 * Holds one catalog text for a purpose and a language, all three non-null and fixed at
 * construction. getKey builds a new Key from purpose and language on each call, so the key always
 * reflects exactly those two values.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.TextPurpose;
import egr.epr.LanguageTag;

final class TextItem extends CatalogData implements ICatalogText {
  private final TextPurpose m_purpose;
  private final LanguageTag m_language;
  private final String m_text;

  TextItem(OASCatalog cat, TextPurpose purpose, LanguageTag language,
           String text) {
    super(cat);
    assert (purpose != null);
    assert (language != null);
    assert (text != null);
    m_purpose = purpose;
    m_language = language;
    m_text = text;
  }

  public TextPurpose getPurpose() {
    return m_purpose;
  }

  public LanguageTag getLanguage() {
    return m_language;
  }

  public Key getKey() {
    return new Key(m_purpose, m_language);
  }

  public String getText() {
    return m_text;
  }
}
