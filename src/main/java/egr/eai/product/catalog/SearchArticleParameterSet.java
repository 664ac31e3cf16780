package egr.eai.product.catalog;

import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.Collection;

/**
 * SearchArticleParameterSet stores the parameter values of a search-
 * for-article request.
 */
public final class SearchArticleParameterSet extends BasicSearchParameterSet {
  private final String m_brandId;
  private final String m_manuId;
  private final String m_seriesId;
  private final String m_baseArtNr;
  private final VarCodeType m_varCodeType; // never null
  private final String m_varCode;          // never null

  /**
   * Constructs a SearchArticleParameterSet.
   * @param displMode
   * @param flags
   * @param views
   * @param brandId
   * @param manuId
   * @param seriesId
   * @param baseArtNr
   * @param varCodeType
   * @param varCode
   */
  public SearchArticleParameterSet(
    DisplayMode displMode, Flags<SearchFlag> flags, Collection<String> views,
    String brandId, String manuId, String seriesId, String baseArtNr,
    VarCodeType varCodeType, String varCode)
  {
    super(displMode, flags, views);
    // Every ID, the code type and the code are required. Only null is rejected; empty strings are
    // accepted.
    if (brandId == null)
      throw new NullArgumentException("brandId");

    if (manuId == null)
      throw new NullArgumentException("manuId");

    if (seriesId == null)
      throw new NullArgumentException("seriesId");

    if (baseArtNr == null)
      throw new NullArgumentException("baseArtNr");

    if (varCodeType == null)
      throw new NullArgumentException("varCodeType");

    if (varCode == null)
      throw new NullArgumentException("varCode");

    m_brandId     = brandId;
    m_manuId      = manuId;
    m_seriesId    = seriesId;
    m_baseArtNr   = baseArtNr;
    m_varCodeType = varCodeType;
    m_varCode     = varCode;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SearchArticleParameterSet))
      return false;

    SearchArticleParameterSet oth = (SearchArticleParameterSet) other;
    // Variant code types are compared by identity and the strings by content. The class is final,
    // so the instanceof test keeps equals symmetric.
    return super.equals(oth) &&
           m_brandId.equals(oth.m_brandId) &&
           m_manuId.equals(oth.m_manuId) &&
           m_seriesId.equals(oth.m_seriesId) &&
           m_baseArtNr.equals(oth.m_baseArtNr) &&
           (m_varCodeType == oth.m_varCodeType) &&
           m_varCode.equals(oth.m_varCode);
  }

  /**
   * Returns the code of the brand to which the article should belong.
   * @return the brand code
   */
  public String getBrandId() {
    return m_brandId;
  }

  /**
   * Returns the ID of the manufacturer whose corresponding article should be
   * found.
   * @return the manufacturer ID
   */
  public String getManufacturerId() {
    return m_manuId;
  }

  /**
   * Returns the series ID of the manufacturer whose corresponding article
   * should be found.
   * @return the manufacturer series ID
   */
  public String getSeriesId() {
    return m_seriesId;
  }

  /**
   * Returns the base number of the article without the variant code.
   * @return the base article number
   */
  public String getBaseArticleNumber() {
    return m_baseArtNr;
  }

  /**
   * Returns the variant code type, specifying the namespace of the variant
   * code.
   * @return the variant code type
   */
  public VarCodeType getVariantCodeType() {
    return m_varCodeType;
  }

  /**
   * Returns the variant code.
   * @return the variant code
   */
  public String getVariantCode() {
    return m_varCode;
  }

  @Override
  protected int computeHashCode() {
    // Combines exactly the fields that equals compares, so equal sets get equal hash codes. Each
    // step is code * 79 plus the next field's hash, with int overflow wrapping around.
    int code = 79 * super.computeHashCode() + m_brandId.hashCode();
    code = 79 * code + m_manuId.hashCode();
    code = 79 * code + m_seriesId.hashCode();
    code = 79 * code + m_baseArtNr.hashCode();
    code = 79 * code + m_varCodeType.hashCode();
    code = 79 * code + m_varCode.hashCode();
    return code;
  }
}
