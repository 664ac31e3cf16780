package egr.eai.basket;

import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Quantity;
import egr.eai.util.CatalogId;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

/**
 * View item for basket article data.
 */
public interface IArticleViewItem extends IBasketViewItem {
    // ========== Methods ==========

    /**
     * Get the catalog id of the article.
     * @return Catalog id.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public CatalogId getCatalogId() throws InconsistentStateException;

    /**
     * Get the article brand.
     * @return Article brand, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public String getManufacturerId() throws InconsistentStateException;

    /**
     * Get the a name (short name, name or brand name) of the article brand. 
     * @param langs List of languages.
     * @return Manufacturer name, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public String getManufacturerName(LanguageList langs) throws InconsistentStateException;

    /**
     * Get a translation map for the article brand.
     * @return Translation map of names, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public TranslationMap getManufacturerName() throws InconsistentStateException;

    /**
     * Get the Id (short name) of the article series.
     * @return Series id, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public String getSeriesId() throws InconsistentStateException;

    /**
     * Get the name of the article series. 
     * @param langs List of languages.
     * @return Series name, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public String getSeriesName(LanguageList langs) throws InconsistentStateException;

    /**
     * Get a translation map for the article series.
     * @return Translation map of names, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public TranslationMap getSeriesName() throws InconsistentStateException;

    /**
     * Get the specified article id from the object.
     * See the corresponding method in {@linkplain IArticleItem}.
     * @param specFlag Specifies which article id to return.
     * @return Article id determined according to the input parameter.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException A data processing error occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public String getArticleSpec(ArtSpecType specFlag) throws DatabaseException, 
        DataProcessingException, InconsistentStateException;

    /**
     * Get a description of the wanted type.
     * @param type Type of description to get.
     * @param langs Language list in order of precedence.
     * @return PML text object for the specified description. Return <code>null</code> if none found.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLText getDescription(DescrType type, LanguageList langs) throws InconsistentStateException;

    /**
     * Get descriptions of the given type.
     * @param type Type of description to get.
     * @return Text map, <code>null</code> if the article has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLTextMap getDescription(DescrType type) throws InconsistentStateException;

    /**
     * Get the description mode of the item, as specified in the ArtML.
     * @return Description mode of the item.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public ArticleDescriptionMode getDescriptionMode() throws InconsistentStateException;

    /**
     * Get a description for the unit according to the given description type flags.
     * @param type Type of description to be retrieved.
     * @param langs Language list in order of precedence.
     * @return A PML text object for the specified flags. Return <code>null</code> if none found.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLText getDescription(Flags<DescrType> type, LanguageList langs) throws InconsistentStateException;

    /**
     * Get the article features.
     * @param langs Language list.
     * @param flags Flags controlling what type of information to include in the result.
     * @return List of article features.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<ArticleFeature> getArticleFeatures(LanguageList langs, Flags<GetArticleFeaturesFlag> flags)
            throws InconsistentStateException;

    /**
     * Get the purchase price for price department.
     * @return Purchase price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data processing error occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Money getPDPurchasePrice() throws DatabaseException, DataProcessingException,
            InconsistentStateException;

    /**
     * Get the components for the purchase price for price department.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the purchase price for the item.
     * @return Purchase price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data processing error occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Money getPurchasePrice() throws DatabaseException, DataProcessingException,
            InconsistentStateException;

    /**
     * Get the components for the purchase price for the item.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<PriceComponent> getPurchasePriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the sales price for price department.
     * @return Sales price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data handling problem.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Money getPDSalesPrice() throws DatabaseException, DataProcessingException,
            InconsistentStateException;

    /**
     * Get the components for the sales price for price department.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<PriceComponent> getPDSalesPriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the sales price for the item.
     * @return Sales price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data handling problem.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Money getSalesPrice() throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the components for the sales price.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<PriceComponent> getSalesPriceComponents(LanguageList langs) 
        throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Check if the price date is supported for the implementation of this object.
     * @return <code>true</code> if the price date is supported, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    boolean isPriceDateSupported() throws InconsistentStateException;

    /**
     * Check if the price date is editable for this object.
     * @return <code>true</code> if the price date is editable, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    boolean isPriceDateEditable() throws InconsistentStateException;

    /**
     * Get the price date for this object.
     * @return Price date for this object.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    LocalDate getPriceDate() throws InconsistentStateException;

    /**
     * Set the price date for this object.
     * @param priceDate Price date to be set.
     * @throws OperationNotSupportedException Operation not supported.
     * @throws DataRegistrationException Item data cannot be registered.
     * @throws DatabaseException Database error has occurred.
     * @throws OFMLException A configuration or generation error has occurred.
     * @throws ArticleDataNotFoundException The item cannot be created in PE.
     * @throws ArticleMigrationRequiredException The item has to be migrated.
     * @throws ArticleInstantiationException The item cannot be instantiated in PE.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    void setPriceDate(LocalDate priceDate) throws OperationNotSupportedException,
        DataRegistrationException, DatabaseException, OFMLException, ArticleDataNotFoundException,
        ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException;

    /**
     * Get the quantity of the item on the position in the document.
     * @return Quantity.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Decimal64 getQuantity() throws InconsistentStateException;

    /**
     * Get the size of the sales unit of this object.
     * @return Sales unit size, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Quantity getSalesUnitSize() throws InconsistentStateException;

    /**
     * Returns <code>CatalogInfo</code> containing catalog name and version if available
     * for the object.
     * @return CatalogInfo with catalog name and version or <code>null</code> if these are not available.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    CatalogInfo getCatalogInfo() throws InconsistentStateException;

    /**
     * Returns the <code>IProductInfo</code> object if available for the article.
     * @return IProductInfo object or <code>null</code> if not available.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    IProductInfo getProductInfo() throws InconsistentStateException;

    /**
     * Get the path to the catalog image and icon in the backend.
     * @return Pair of paths for image and icon.
     * The path for the image is under key <code>First</code> and the path for the icon
     * under key <code>Second</code>.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Pair<Path, Path> getCatalogImageAndIcon() throws InconsistentStateException;

    /**
     * Get the generated article image in the backend.
     * @return URI of the image, <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public URI getGeneratedImage() throws InconsistentStateException;

    /**
     * Get the image from ArtBase.
     * @return URI of the article image, null if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public URI getArticleImage() throws InconsistentStateException;

    /**
     * Check whether the item is a pseudo article.
     * @return <code>true</code> if it is a pseudo article, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean isPseudoArticle() throws InconsistentStateException;

    /**
     * Check whether the item may not be offered as a quotation item.
     * @return <code>true</code> if the item may not be offered, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean isNonOfferArticle() throws InconsistentStateException;

    /**
     * Check whether the item may not be ordered as an order item.
     * @return <code>true</code> if the item may not be ordered, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean isNonOrderArticle() throws InconsistentStateException;

    /**
     * Verify whether the article is an inactive position in the document
     * specified by the position id.
     * @param positionId Document position id.
     * @return <code>true</code> if the article is an inactive position, 
     * <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean isInactivePosition(String positionId) throws InconsistentStateException;

    /**
     * Get the inactive position state of the article. 
     * @return Inactive position state, or <code>null</code> if it has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public IInactivePositionState getInactivePositionState() throws InconsistentStateException;

    /**
     * Get the MD5 digest for this object.
     * @param cacheOrNull Digest cache for this item, or <code>null</code>.
     * @param flags Bitmask to control the digest computation.
     * @return MD5 digest for this object, <code>null</code> otherwise.
     * @throws OperationNotSupportedException No such information is available for this object.
     * @throws DigestMismatchException The adjusted digest computation of subobjects does not match the passed digest.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public Digest getMD5Digest(IItemDigestCache cacheOrNull, Flags<DigestFlag> flags)
        throws OperationNotSupportedException, DigestMismatchException, InconsistentStateException;

    /**
     * Verify if the item has any inconsistency present as error or warning.
     * @return <code>true</code> if there is any inconsistency present as error or warning.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean hasInconsistency() throws InconsistentStateException;

    /**
     * Verifies if the item has any inconsistency as an error, or, with an argument,
     * additionally has an inconsistency as a warning.
     * @param considerWarnings <code>true</code> if warnings should be considered,
     *              error condition otherwise.
     * @return <code>true</code> if there is an inconsistency present, <code>false</code> otherwise.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public boolean hasInconsistency(boolean considerWarnings) throws InconsistentStateException;

    /**
     * Get the reason for the inconsistency present in the item. It may return error 
     * or warning present in the item.
     * @return List of reasons for having an inconsistency.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<String> getInconsistencyReason() throws InconsistentStateException;

    /**
     * Get the reason for the inconsistency present in the item. It may return error,
     * or, with an argument, additionally the warning if requested.
     * @param considerWarnings <code>true</code> if warnings are to be considered,
     *              error condition otherwise.
     * @return List of reasons for having inconsistency.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<String> getInconsistencyReason(boolean considerWarnings) throws InconsistentStateException;

    /**
     * Get the article tax information.
     * @return List of tax information elements.
     * @throws NoValidTaxInformationException No valid tax information found. 
     * @throws OperationNotSupportedException Operation not supported.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<TaxInfo> getArticleTaxInfo() throws NoValidTaxInformationException, OperationNotSupportedException,
        InconsistentStateException;

    /**
     * Get the article packaging data associated with it.
     * @return Article packaging data.
     * @throws OperationNotSupportedException Operation not supported.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public IArticlePackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException,
        InconsistentStateException;

    /**
     * Get the article classifications.
     * @return List of article classifications.
     * @throws OperationNotSupportedException Operation not supported.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public List<ArticleClassification> getArticleClassifications() throws OperationNotSupportedException,
        InconsistentStateException;
    
    /**
     * Get the calculation for the given calculation variable name.
     * @param name Calculation variable name.
     * @return Calculation, <code>null</code> if it has no such information.
     * @throws InvalidUnicodeIdentifierException Invalid UNICODE identifier is specified.
     * @throws NameNotFoundException Calculation is not found within the item.
     * @throws FeatureNotEnabledException Related options for getting calculations are not enabled.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public DispRef<? extends ICalculation> getCalculation(String name) 
        throws InvalidUnicodeIdentifierException, NameNotFoundException, FeatureNotEnabledException,
            InconsistentStateException;

    /**
     * Get the user-entered descriptions of the type.
     * @param type Type of descriptions to get.
     * @param langs Language list in order of precedence.
     * @return PML text object for the specified description. Return <code>null</code> if none found.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLText getUserDescription(DescrType type, LanguageList langs) throws InconsistentStateException;

    /**
     * Get the user-entered descriptions of the type as text maps.
     * @param type Type of descriptions to get.
     * @return Text map, or <code>null</code> if the item has no such information.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLTextMap getUserDescription(DescrType type) throws InconsistentStateException;

}
