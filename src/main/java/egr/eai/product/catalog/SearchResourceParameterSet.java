package egr.eai.product.catalog;

import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.Optional;

/**
 * SearchResourceParameterSet stores the parameter values for the search-
 * for-resource request.
 */
public final class SearchResourceParameterSet extends BasicSearchParameterSet {
  private final Optional<PackageId> m_catPkgId;
  private final Flags<CatalogItemType> m_itemTypes; // never null
  private final LanguageTag m_language;
  private final Optional<ResourceType> m_resType;
  private final String m_resValue; // never null

  /**
   * Constructs a SearchResourceParameterSet.
   * @param displMode
   * @param flags
   * @param views
   * @param catPkgId
   * @param itemTypes
   * @param language
   * @param resType
   * @param resValue
   */
  public SearchResourceParameterSet(
    DisplayMode displMode, Flags<SearchFlag> flags, Collection<String> views,
    Optional<PackageId> catPkgId, Flags<CatalogItemType> itemTypes,
    LanguageTag language,
    Optional<ResourceType> resType, String resValue)
  {
    super(displMode, flags, views);
    // Absent package or resource type must be passed as Optional.empty(), not null. The language
    // and resource value are always required.
    if (catPkgId == null)
      throw new NullArgumentException("catPkgId");

    if (itemTypes == null)
      throw new NullArgumentException("itemTypes");

    if (language == null)
      throw new NullArgumentException("language");

    if (resType == null)
      throw new NullArgumentException("resType");

    if (resValue == null)
      throw new NullArgumentException("resValue");

    m_catPkgId  = catPkgId;
    m_itemTypes = itemTypes;
    m_language  = language;
    m_resType   = resType;
    m_resValue  = resValue;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SearchResourceParameterSet))
      return false;

    SearchResourceParameterSet oth = (SearchResourceParameterSet) other;
    return super.equals(oth) &&
           m_catPkgId.equals(oth.m_catPkgId) &&
           m_itemTypes.equals(oth.m_itemTypes) &&
           (m_language == oth.m_language) &&
           m_resType.equals(oth.m_resType) &&
           m_resValue.equals(oth.m_resValue);
  }

  /**
   * Returns the optional catalog-package ID to which the search should
   * be limited.
   * @return optional package ID
   */
  public Optional<PackageId> getCatalogPackageId() {
    return m_catPkgId;
  }

  /**
   * Returns the catalog-item types to be included in the search.
   * @return catalog-item types
   */
  public Flags<CatalogItemType> getItemTypes() {
    return m_itemTypes;
  }

  /**
   * Returns the language for the search.
   * @return the language
   */
  public LanguageTag getLanguage() {
    return m_language;
  }

  /**
   * Returns the optional resource-type filter for the search.
   * @return the optional resource type
   */
  public Optional<ResourceType> getResourceType() {
    return m_resType;
  }

  /**
   * Returns the value of the resource object to search for.
   * @return the resource value
   */
  public String getResourceValue() {
    return m_resValue;
  }

  @Override
  protected int computeHashCode() {
    // Combines the same fields as equals, each folded in as code * 79 plus the field's hash,
    // wrapping on int overflow.
    int code = 79 * super.computeHashCode() + m_catPkgId.hashCode();
    code = 79 * code + m_itemTypes.hashCode();
    code = 79 * code + m_language.hashCode();
    code = 79 * code + m_resType.hashCode();
    code = 79 * code + m_resValue.hashCode();
    return code;
  }
}
