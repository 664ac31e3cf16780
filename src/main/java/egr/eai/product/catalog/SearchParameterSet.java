package egr.eai.product.catalog;

import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.List;

/**
 * SearchParameterSet stores the parameter values of a search request.
 */
public final class SearchParameterSet extends BasicSearchParameterSet {
  private final ImmutableList<LanguageTag> m_languages; // never null nor elements null
  private final Flags<CatalogItemType> m_itemTypes; // never null
  private final String m_query;  // never null
  private final String m_filter; // never null

  /**
   * Constructs a SearchParameterSet.
   * @param displMode
   * @param flags
   * @param views
   * @param languages
   * @param itemTypes
   * @param query
   * @param filter
   */
  public SearchParameterSet(
    DisplayMode displMode, Flags<SearchFlag> flags, Collection<String> views,
    List<LanguageTag> languages, Flags<CatalogItemType> itemTypes,
    String query, String filter)
  {
    super(displMode, flags, views);
    // An empty language list is allowed. A null list or a null entry throws NullArgumentException
    // naming "languages".
    if (languages == null) {
      throw new NullArgumentException("languages");
    }
    // null elements are rejected as well
    if (languages.stream().anyMatch(lang -> lang == null)) {
      throw new NullArgumentException("languages");
    }

    // The item types, query and filter must not be null, but the query and filter may be empty
    // strings.
    if (itemTypes == null)
      throw new NullArgumentException("itemTypes");

    if (query == null)
      throw new NullArgumentException("query");

    if (filter == null)
      throw new NullArgumentException("filter");

    m_languages = Immutable.copy(languages);
    m_itemTypes = itemTypes;
    m_query  = query;
    m_filter = filter;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SearchParameterSet))
      return false;

    SearchParameterSet oth = (SearchParameterSet) other;
    // Compares the same fields that computeHashCode combines, so equal sets always hash alike.
    return super.equals(oth) &&
           m_languages.equals(oth.m_languages) &&
           m_itemTypes.equals(oth.m_itemTypes) &&
           m_query.equals(oth.m_query) &&
           m_filter.equals(oth.m_filter);
  }

  /**
   * Returns the languages in which the search is to be conducted.
   * @return a list of languages
   */
  public List<LanguageTag> getLanguages() {
    return m_languages;
  }

  /**
   * Returns the catalog-item types to be included in the search result.
   * @return catalog-item types
   */
  public Flags<CatalogItemType> getItemTypes() {
    return m_itemTypes;
  }

  /**
   * Returns the query string.
   * @return the query string
   */
  public String getQuery() {
    return m_query;
  }

  /**
   * Returns the filter string.
   * @return the filter string
   */
  public String getFilter() {
    return m_filter;
  }

  @Override
  protected int computeHashCode() {
    // Each step is code * 79 plus the next field's hash, with int overflow wrapping around.
    int code = 79 * super.computeHashCode() + m_languages.hashCode();
    code = 79 * code + m_itemTypes.hashCode();
    code = 79 * code + m_query.hashCode();
    code = 79 * code + m_filter.hashCode();
    return code;
  }
}
