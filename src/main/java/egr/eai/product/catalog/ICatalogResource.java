/*
 * Localized catalog resource value identified by resource type and language. A shared comparator
 * and the nested Key class both order resources by type first, then by language.
 */
package egr.eai.product.catalog;

import egr.epr.LanguageTag;
import egr.generic.NullArgumentException;

import java.util.Comparator;

public interface ICatalogResource {
  /**
   * Interface fields are implicitly public static final, so this one stateless comparator is
   * shared by all users. Example: two resources of the same type are ordered by language alone. A
   * null type or language throws NullPointerException.
   */
  public static Comparator<ICatalogResource> COMPARATOR = new Comparator<ICatalogResource>() {
    @Override
    public int compare(final ICatalogResource o1, final ICatalogResource o2) {
      int result = o1.getType().compareTo(o2.getType());
      if (result == 0) {
        result = o1.getLanguage().compareTo(o2.getLanguage());
      }
      return result;
    }
  };

  LanguageTag getLanguage();

  ResourceType getType();

  Key getKey();

  String getValue();

  /**
   * Map key for the resource maps of ICatalogItem and ICatalogNode. Both parts are required, so
   * equals, hashCode and compareTo never meet a null field.
   */
  public final class Key implements Comparable<Key> {
    private final ResourceType m_type;
    private final LanguageTag m_language;

    public Key(final ResourceType type, final LanguageTag language) {
      if (type == null) {
        throw new NullArgumentException("type");
      }
      if (language == null) {
        throw new NullArgumentException("language");
      }
      m_type = type;
      m_language = language;
    }

    @Override
    public boolean equals(final Object other) {
      // instanceof is false for null, so equals(null) returns false.
      if (!(other instanceof Key)) {
        return false;
      }
      final Key key = (Key) other;
      return m_type.equals(key.m_type) && m_language.equals(key.m_language);
    }

    @Override
    public int hashCode() {
      // XOR of the two hashes keeps equal keys hashing equally, as equals requires.
      return m_type.hashCode() ^ m_language.hashCode();
    }

    @Override
    public int compareTo(final Key other) {
      // Same order as COMPARATOR, so a map sorted by Key lists resources in the order COMPARATOR
      // gives.
      int result = m_type.compareTo(other.m_type);
      if (result == 0) {
        result = m_language.compareTo(other.m_language);
      }
      return result;
    }
  }
}
