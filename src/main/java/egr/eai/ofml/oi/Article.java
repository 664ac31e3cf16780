package egr.eai.ofml.oi;

import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.util.PackageId;
import egr.generic.LanguageList;

import java.time.LocalDate;
import java.util.List;

/**
 * An {@code Article} defines a logical place holder for all data and
 * manipulations done on a single article. It can only be accessed using
 * {@link ObjectPath}s.
 */
public interface Article extends MObject {
  
  /**
   * Returns the {@link PackageId} of the program that declares the 
   * specification of the article.
   * 
   * @return a package identifier
   * 
   * @throws OFMLException if an error occurs
   */
  PackageId getProgram() throws OFMLException;

  /**
   * Sets the order ID to the passed string.
   * 
   * @param orderId the order ID to set
   * 
   * @throws OFMLException if an error occurs or if the operation is unsupported
   */
  void setOrderID(String orderId) throws OFMLException;
  
  /**
   * Returns the order ID.
   * 
   * @return a string with the order ID
   * 
   * @throws OFMLException if an error occurs or if the operation is unsupported
   */
  String getOrderID() throws OFMLException;
  
  /**
   * Returns the base variant code.
   * 
   * @return a string with the base variant code
   * 
   * @throws OFMLException if an error occurs
   */
  String getArticleSpec() throws OFMLException;
  
  /**
   * Returns the variant code as specified by the given {@link ArticleCodeType}.
   * 
   * @param codeType the type of code to obtain
   * 
   * @return a code as a string
   * 
   * @throws OFMLException if the specified code type is not allowed or if an 
   * error occurs
   */
  String getXArticleSpec(ArticleCodeType codeType) throws OFMLException;
  
  /**
   * Sets the article specification to the given string.
   * 
   * @param variant the variant code to set
   * 
   * @throws OFMLException if an error occurs
   */
  void setArticleSpec(String variant) throws OFMLException;

  /**
   * Sets the article specification of the given code type to the given string.
   * 
   * @param codeType the type of code to set
   * @param code a variant code to use as the specification
   * 
   * @throws OFMLException if an error occurs
   */
  void setXArticleSpec(ArticleCodeType codeType, String code) throws OFMLException;
  
  /**
   * Sets up the configuration of the article.
   * 
   * @param baseArticle the base article number
   * @param code the variant code
   * @param codeType the type of the given code
   * @param flag an additional setup flag
   * 
   * @return the result of the setup
   * 
   * @throws OFMLException if an error occurs
   */
  boolean setupConfiguration(String baseArticle, String code, ArticleCodeType codeType, boolean flag)
    throws OFMLException;
  
  /**
   * Starts a pre-configuration of the article.
   * 
   * @param parameters configuration parameters
   * 
   * @return the result of the operation
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #finishPreConfiguration
   */
  boolean startPreConfiguration(String parameters) throws OFMLException;
  
  /**
   * Closes a pre-configuration started using {@link #startPreConfiguration 
   * startPreConfiguration()}.
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #startPreConfiguration
   */
  void finishPreConfiguration() throws OFMLException;
  
  /**
   * Returns all parameters of the current configuration.
   * 
   * @return an object containing the result
   * 
   * @throws OFMLException if an error occurs
   */
  Object getArticleParams() throws OFMLException;
  
  /**
   * Returns the configuration-specific price date.
   * 
   * @return the price date
   * 
   * @throws OFMLException if an error occurs
   */
  LocalDate getPriceDate() throws OFMLException;
  
  /**
   * Sets the configuration-specific price date to the specified date.
   * 
   * @param date the price date
   * 
   * @throws OFMLException if an error occurs
   */
  void setPriceDate(LocalDate date) throws OFMLException;
  
  /**
   * Returns the pricing information of the article for the specified key.
   * 
   * @param pricingKey the required pricing key
   * 
   * @return the article price
   * 
   * @throws OFMLException if an error occurs
   */
  ArticlePrice getArticlePrice(String pricingKey) throws OFMLException;
  
  /**
   * Returns the long or short article description.
   * 
   * @param language the code of the language to be used
   * @param textType the type of text to retrieve
   * 
   * @return a list - one string per line
   * 
   * @throws OFMLException if an error occurs
   */
  List<String> getArticleText(String language, ArticleTextType textType) throws OFMLException;
  
  /**
   * Returns the features of the configuration as lines.
   * 
   * @param language the code of the language to be used
   * 
   * @return a list containing one entry per line
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getAllArticleFeatures
   */
  List<ArticleFeatureLine> getArticleFeatures(String language) throws OFMLException;
  
  /**
   * Returns all features of the current configuration.
   * 
   * @param language the code of the language to be used
   * 
   * @return a list containing one entry per feature
   * 
   * @throws OFMLException if the operation is unsupported or an error occurs
   * 
   * @see #getArticleFeatures
   */
  List<ArticleFeature> getAllArticleFeatures(String language) throws OFMLException;
  
  /**
   * Returns the descriptions of the features of the configuration.
   * 
   * @param language the code of the language to be used
   * 
   * @return a list of feature descriptions
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getArticleFeatures
   */
  List<ArticleFeatureDescr> getArticleFeaturesDescr(String language) throws OFMLException;
  
  /**
   * Causes a consistency check for the configuration.
   * 
   * @return value signalling consistency or inconsistency
   * 
   * @throws OFMLException if an error occurs
   */
  int checkConsistency() throws OFMLException;
  
  /**
   * Sets the update state.
   * 
   * @param updateState the update state for this {@code Article}
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getUpdateState
   */
  void setUpdateState(UpdateState updateState) throws OFMLException;
  
  /**
   * Returns the update state.
   * 
   * @return the update state for this {@code Article}
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #setUpdateState
   */
  UpdateState getUpdateState() throws OFMLException;
  
  /**
   * Returns the add state code for the specified domain.
   * 
   * @param domain a domain name
   * 
   * @return the add state code for the given domain name
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #setAddStateCode
   * @see #getAddStateCodes
   */
  String getAddStateCode(String domain) throws OFMLException;
  
  /**
   * Sets the add state code for the specified domain.
   * 
   * @param domain a domain name 
   * @param code the add state code to set
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getAddStateCode
   * @see #setAddStateCodes
   */
  void setAddStateCode(String domain, String code) throws OFMLException;
  
  /**
   * Returns all currently stored add state codes.
   * 
   * @return all currently stored add state codes
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #setAddStateCodes
   */
  List<AddStateCode> getAddStateCodes() throws OFMLException;
  
  /**
   * Sets a list of add state codes.
   * 
   * @param codes add state codes to set
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getAddStateCodes
   */
  void setAddStateCodes(List<AddStateCode> codes) throws OFMLException;
  
  /**
   * Returns the current catalog information.
   * 
   * @return the catalog information
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #setCatalogInfo
   */
  CatalogInfo getCatalogInfo() throws OFMLException;
  
  /**
   * Sets the catalog information.
   * 
   * @param catalogInfo the catalog information
   * 
   * @throws OFMLException if an error occurs
   * 
   * @see #getCatalogInfo
   */
  void setCatalogInfo(CatalogInfo catalogInfo) throws OFMLException;
  
  /**
   * Returns the object path of the article object.
   * 
   * @return the article object as an {@link ObjectPath}
   * 
   * @throws OFMLException if an error occurs
   */
  ObjectPath getArticleObj() throws OFMLException;
  
  /**
   * Returns whether the article is a sales-only article.
   * 
   * @return true if the article is a sales-only article or false otherwise
   * 
   * @throws OFMLException if an error occurs
   */
  boolean isSalesOnlyArticle() throws OFMLException;
  
  /**
   * Returns whether the article is a pseudo article.
   * 
   * @return true if the article is a pseudo article or false otherwise
   * 
   * @throws OFMLException if an error occurs
   */
  boolean isPseudoArticle() throws OFMLException;
  
  /**
   * Returns whether the article is a non-offer article.
   * 
   * @return true if the article is a non-offer article or false otherwise
   * 
   * @throws OFMLException if an error occurs
   */
  boolean isNonOfferArticle() throws OFMLException;
  
  /**
   * Returns whether the article is a non-order article.
   * 
   * @return true if the article is a non-order article or false otherwise
   * 
   * @throws OFMLException if an error occurs
   */
  boolean isNonOrderArticle() throws OFMLException;
  
  /**
   * Returns the article attribute with the specified name.
   * 
   * @param name the name of the attribute
   * 
   * @return the attribute value
   * 
   * @throws OFMLException if an error occurs
   */
  Object getArticleAttribute(String name) throws OFMLException;
  
  /**
   * Returns the property variant code at the specified index.
   * 
   * @param index the index of the requested property variant code
   * 
   * @return the property variant code
   * 
   * @throws OFMLException if an error occurs
   */
  String getPropVarCode(int index) throws OFMLException;
  
  /**
   * Returns the current classifications of the article.
   * 
   * @return a collection of classifications
   * 
   * @throws OFMLException if an error occurs
   */
  List<ArticleClassification> getArticleClassifications() throws OFMLException;
  
  /**
   * Returns the current classifications of the article with descriptions
   * in the given languages.
   * 
   * @param languages the languages for which the data has to be provided
   * 
   * @return a collection of classifications
   * 
   * @throws OFMLException if an error occurs
   */
  List<ArticleClassification> getArticleClassifications(LanguageList languages) throws OFMLException;
  
  /**
   * Returns the configuration specific GLDF information.
   * 
   * @return the GLDF information
   * 
   * @throws OFMLException if an error occurs
   */
  GLDFInfo getGLDFInfo() throws OFMLException;
  
}
