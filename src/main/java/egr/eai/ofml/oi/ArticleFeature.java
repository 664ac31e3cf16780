/*
 * Immutable feature entry pairing a name key and display text with a value key and display text,
 * plus visibility flags. All four strings must be non-null, though empty strings are accepted.
 */
package egr.eai.ofml.oi;

import egr.generic.Flags;
import egr.generic.NullArgumentException;

public final class ArticleFeature {
  /**
   * Short form for visible features; the flags default to Visible.
   */
  public ArticleFeature(String nameKey, String nameText, String valueKey, String valueText) {
    if (nameKey == null)
      throw new NullArgumentException("nameKey");
    if (nameText == null)
      throw new NullArgumentException("nameText");
    if (valueKey == null)
      throw new NullArgumentException("valueKey");
    if (valueText == null)
      throw new NullArgumentException("valueText");
    m_nameKey = nameKey;
    m_nameText = nameText;
    m_valueKey = valueKey;
    m_valueText = valueText;
    // Every feature built this way shares the single Flags object held by the Visible constant,
    // not a new one per instance.
    m_flags = ArticleFeatureFlag.Visible.flags();
  }
  
  /**
   * Takes explicit flags, e.g. Flags.empty() for a feature without the Visible flag; null flags
   * are rejected rather than defaulted.
   */
  public ArticleFeature(String nameKey, String nameText, String valueKey, String valueText,
      Flags<ArticleFeatureFlag> flags)
  {
    if (nameKey == null)
      throw new NullArgumentException("nameKey");
    if (nameText == null)
      throw new NullArgumentException("nameText");
    if (valueKey == null)
      throw new NullArgumentException("valueKey");
    if (valueText == null)
      throw new NullArgumentException("valueText");
    if (flags == null)
      throw new NullArgumentException("flags");
    m_nameKey = nameKey;
    m_nameText = nameText;
    m_valueKey = valueKey;
    m_valueText = valueText;
    m_flags = flags;
  }
  
  public String getNameKey() { return m_nameKey; }
  
  public String getNameText() { return m_nameText; }
  
  public String getValueKey() { return m_valueKey; }
  
  public String getValueText() { return m_valueText; }
  
  public Flags<ArticleFeatureFlag> getFlags() { return m_flags; }
  
  private final String m_nameKey;
  private final String m_nameText;
  private final String m_valueKey;
  private final String m_valueText;
  private final Flags<ArticleFeatureFlag> m_flags;
}
