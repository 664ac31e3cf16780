/*
 * Localized catalog text identified by text purpose and language. A shared comparator and the
 * nested Key class both order texts by purpose first, then by language.
 */
package egr.eai.product.catalog;

import egr.epr.LanguageTag;
import egr.generic.NullArgumentException;

import java.util.Comparator;

public interface ICatalogText {
  /**
   * One stateless comparator shared by all users. Example: two texts of the same purpose are
   * ordered by language alone. A null purpose or language throws NullPointerException.
   */
  public static final Comparator<ICatalogText> COMPARATOR = new Comparator<ICatalogText>() {
    @Override
    public int compare(final ICatalogText o1, final ICatalogText o2) {
      int result = o1.getPurpose().compareTo(o2.getPurpose());
      if (result == 0) {
        result = o1.getLanguage().compareTo(o2.getLanguage());
      }
      return result;
    }
  };

  TextPurpose getPurpose();

  LanguageTag getLanguage();

  Key getKey();

  String getText();

  /**
   * Map key for the text maps of ICatalogItem and ICatalogNode. Purpose and language are both
   * required, so the methods below never meet a null field.
   */
  public final class Key implements Comparable<Key> {
    private final TextPurpose m_purpose;
    private final LanguageTag m_language;

    public Key(final TextPurpose purpose, final LanguageTag language) {
      if (purpose == null) {
        throw new NullArgumentException("purpose");
      }
      if (language == null) {
        throw new NullArgumentException("language");
      }
      m_purpose = purpose;
      m_language = language;
    }

    @Override
    public boolean equals(final Object other) {
      // instanceof is false for null, so equals(null) returns false.
      if (!(other instanceof Key)) {
        return false;
      }
      final Key key = (Key) other;
      return m_purpose.equals(key.m_purpose) && m_language.equals(key.m_language);
    }

    @Override
    public int hashCode() {
      // XOR of the two hashes keeps equal keys hashing equally, as equals requires.
      return m_purpose.hashCode() ^ m_language.hashCode();
    }

    @Override
    public int compareTo(final Key other) {
      // Same order as COMPARATOR, so sorted maps and sorted lists of texts agree.
      int result = m_purpose.compareTo(other.m_purpose);
      if (result == 0) {
        result = m_language.compareTo(other.m_language);
      }
      return result;
    }
  }
}
