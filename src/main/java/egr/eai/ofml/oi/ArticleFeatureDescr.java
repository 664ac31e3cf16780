/*
 * Pairs a feature's name and value keys with its description lines, all non-null; a null list or
 * any null line fails with the argument name descr.
 */
package egr.eai.ofml.oi;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public final class ArticleFeatureDescr {
  public ArticleFeatureDescr(String nameKey, String valueKey, List<ArticleFeatureLine> descr) {
    if (nameKey == null)
      throw new NullArgumentException("nameKey");
    if (valueKey == null)
      throw new NullArgumentException("valueKey");
    if (descr == null || descr.stream().anyMatch(line -> line == null))
      throw new NullArgumentException("descr");
    m_nameKey = nameKey;
    m_valueKey = valueKey;
    // Stored via Immutable.copy, and getDescription returns Immutable.wrap of it rather than the
    // field itself.
    m_descr = Immutable.copy(descr);
  }
  
  public String getNameKey() { return m_nameKey; }
  public String getValueKey() { return m_valueKey; }
  
  public List<ArticleFeatureLine> getDescription() { return Immutable.wrap(m_descr); }
  
  private final String m_nameKey;
  private final String m_valueKey;
  private final ImmutableList<ArticleFeatureLine> m_descr;
}
