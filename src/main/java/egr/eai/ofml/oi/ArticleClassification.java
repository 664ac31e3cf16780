/*
 * Immutable record of one classification: system, qualifier and class id, all required non-null,
 * plus an optional translated description.
 */
package egr.eai.ofml.oi;

import egr.eai.util.TranslationMap;
import egr.generic.NullArgumentException;

/**
 * Represents a particular classification for some OFML object. An entity
 * can be associated with any number of classifications.
 */
public final class ArticleClassification {
  public ArticleClassification(String system, String qualifier, String classId,
      TranslationMap description)
  {
    if (system == null)
      throw new NullArgumentException("system");
    if (qualifier == null)
      throw new NullArgumentException("qualifier");
    if (classId == null)
      throw new NullArgumentException("classId");
    m_system = system;
    m_qualifier = qualifier;
    m_classId = classId;
    // A null description becomes TranslationMap.EMPTY, so getDescription never returns null;
    // otherwise the result of asImmutableMap() is stored, keeping the field in the immutable form
    // the getter asserts.
    m_description = (description == null) ? TranslationMap.EMPTY
                                          : description.asImmutableMap();
  }
  
  public String getClassificationSystem() { return m_system; }
  
  public String getSystemQualifier() { return m_qualifier; }
  
  public String getClassId() { return m_classId; }
  
  public TranslationMap getDescription() {
    final TranslationMap m = m_description;
    // Checked only when assertions are enabled; it relies on the constructor having stored an
    // immutable map.
    assert m.isImmutable();
    return m;
  }
  
  private final String m_system;
  private final String m_qualifier;
  private final String m_classId;
  private final TranslationMap m_description;
}
