package egr.eai.product.catalog;

import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

/**
 * SearchFlags are flags that control what is returned in response to
 * a search query. The flags can be aggregated into a bitwise composite
 * of type Flags&lt;SearchFlag&gt;.
 */
@XmlType(name="SearchFlag")
public enum SearchFlag implements Flag<SearchFlag> {
  ViewItems,          // (deliver matching view entries)
  CatalogItems,       // (deliver matching catalog-item entries)
  WildcardsInFilter,  // (? for one character, * for many characters)
  FolderText,
  RemoveDuplicates;

  private final int m_value;
  private final Flags<SearchFlag> m_flags;

  @Override public int value() {
    return m_value;
  }

  @Override public Flags<SearchFlag> flags() {
    return m_flags;
  }

  private SearchFlag() {
    m_value = 1 << ordinal();
    m_flags = new Flags<SearchFlag>(this);
  }
}
