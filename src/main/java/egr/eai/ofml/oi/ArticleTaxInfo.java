package egr.eai.ofml.oi;

import egr.generic.NullArgumentException;

/**
 * Represents the result of a particular tax inquiry.
 */
public final class ArticleTaxInfo {
  /**
   * @param taxType the tax type
   * @param taxCategory the tax category
   */
  public ArticleTaxInfo(String taxType, String taxCategory) {
    // Both values must be non-null; empty strings are accepted.
    if (taxType == null)
      throw new NullArgumentException("taxType");
    if (taxCategory == null)
      throw new NullArgumentException("taxCategory");
    m_taxType = taxType;
    m_taxCategory = taxCategory;
  }
  
  /**
   * @return the tax type
   */
  public String getTaxType() { return m_taxType; }
  
  /**
   * @return the tax category
   */
  public String getTaxCategory() { return m_taxCategory; }

  private final String m_taxType;
  private final String m_taxCategory;
}
