package egr.eai.basket;

import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Quantity;
import egr.eai.util.CatalogId;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Article item in the basket. Getters mostly return null when the item has no such information, so
 * callers must handle null rather than expect an empty value. The price-date methods,
 * getCatalogImage, the flag-only getMD5Digest and the no-argument inconsistency methods have
 * default bodies. The other methods must be implemented. Methods that accept Flags take a set of
 * enum bits, such as GetImageFlag or DigestFlag, where an empty set is a valid argument. The text
 * setters with verifyCompatiblity take a map or a single language. The map variants declare
 * ArgumentException for a null map, while the single-language variants declare no checked
 * exception.
 */
public interface IArticleItem extends IBasketItem {
    // ========== Static fields ==========

    /** This tag is used as the name of the default image. */
    public static final String DEFAULT_IMAGE_TAG = "default";

    // ========== Object methods ==========

    /**
     * Get the catalog ID.
     * @return Catalog ID.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public CatalogId getCatalogId() throws InconsistentStateException;

    /**
     * Get the article brand.
     * @return Article brand, <code>null</code> if the article has no such information.
     */
    public String getManufacturerId();

    /**
     * Get the a name (short name, name or brand name) of the article brand. 
     * @param langs List of languages.
     * @return Manufacturer name, <code>null</code> if the article has no such information.
     */
    public String getManufacturerName(LanguageList langs);

    /**
     * Get a translation map for the article brand.
     * @return Translation map of names, <code>null</code> if the article has no such information.
     */
    public TranslationMap getManufacturerName();

    /**
     * Get the Id (short name) of the article series.
     * @return Series id, <code>null</code> if the article has no such information.
     */
    public String getSeriesId();

    /**
     * Get the name of the article series. 
     * @param langs List of languages.
     * @return Series name, <code>null</code> if the article has no such information.
     */
    public String getSeriesName(LanguageList langs);

    /**
     * Get a translation map for the article series.
     * @return Translation map of names, <code>null</code> if the article has no such information.
     */
    public TranslationMap getSeriesName();

    /**
     * Get the specified article id from the object.
     * @param specFlag Specifies which article id to return.
     * @return Article id determined according to the input parameter.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException A data processing error occurred.
     */
    public String getArticleSpec(ArtSpecType specFlag) throws DatabaseException, DataProcessingException;

    /**
     * Check whether the final article number is used.
     * @return <code>true</code> if the final article number is used,
     * <code>false</code> if it is not.
     */
    public boolean getUseFinalArtNr();

    /**
     * Get the description of the article.
     * @param type Type of description to get.
     * @param langs Language list in order of precedence.
     * @return PML text object for the specified description. Return <code>null</code> if none found.
     */
    public PMLText getDescription(DescrType type, LanguageList langs);

    /**
     * Get the descriptions of the article as text maps.
     * @param type Type of descriptions to get.
     * @return Text map, or <code>null</code> if article has no such information.
     */
    public PMLTextMap getDescription(DescrType type);

    /**
     * Get the description mode of the article, as specified in the ArtML.
     * @return Description mode of the article.
     */
    public ArticleDescriptionMode getDescriptionMode();

    /**
     * Get a description for the unit according to the given description type flags.
     * @param flags Description type flags.
     * @param langs Language list in order of precedence.
     * @return PML text object for the specified description. Return <code>null</code> if none found.
     */
    public PMLText getDescription(Flags<DescrType> flags, LanguageList langs);

    /**
     * Get the article features.
     * @param langs Language list.
     * @param flags Flags controlling what type of information to include in the result.
     * @return List of article features.
     */
    public List<ArticleFeature> getArticleFeatures(LanguageList langs, Flags<GetArticleFeaturesFlag> flags);

    /**
     * Get the purchase price for price department.
     * @return Purchase price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data processing error occurred.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public Money getPDPurchasePrice() throws DatabaseException, DataProcessingException,
            InconsistentStateException;

    /**
     * Get the components for the purchase price for price department.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     */
    public List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException;

    /**
     * Get the sales price for price department.
     * @return Sales price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data handling problem.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public Money getPDSalesPrice() throws DatabaseException, DataProcessingException,
            InconsistentStateException;

    /**
     * Get the components for the sales price for price department.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     */
    public List<PriceComponent> getPDSalesPriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException;

    /**
     * Get the purchase price for the item.
     * @return Purchase price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data processing error occurred.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public Money getPurchasePrice() throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the components for the purchase price for the article.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public List<PriceComponent> getPurchasePriceComponents(LanguageList langs)
            throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the sales price for the item.
     * @return Sales price, a valid object or <code>null</code>.
     * @throws DatabaseException A database error occurred.
     * @throws DataProcessingException Data handling problem.
     * @throws InconsistentStateException The BE is in an inconsistent state.
     */
    public Money getSalesPrice() throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Get the components for the sales price for the article.
     * @param langs Backend languages.
     * @return List of price components or <code>null</code> if no components are available.
     * @throws DatabaseException A database error has occurred.
     * @throws DataProcessingException A data handling problem has occurred.
     * @throws InconsistentStateException The BE is in an inconsistent state.
     */
    public List<PriceComponent> getSalesPriceComponents(LanguageList langs) 
        throws DatabaseException, DataProcessingException, InconsistentStateException;

    /**
     * Check if the price date is supported for the implementation of this item.
     * @return <code>true</code> if the price date is supported, <code>false</code> otherwise
     * (default: <code>false</code>).
     */
    public default boolean isPriceDateSupported() {
        // The four price-date defaults form one consistent state: not supported, not editable, no
        // date, and setting throws. An implementation that supports price dates has to override
        // all four, or callers will see a supported feature that cannot be read or set.
        return false;
    }

    /**
     * Check if the price date is editable for the item.
     * @return <code>true</code> if the price date is editable, <code>false</code> otherwise
     * (default: <code>false</code>).
     * @throws InconsistentStateException One or more pre-conditions for this operation are currently not fulfilled.
     */
    public default boolean isPriceDateEditable() throws InconsistentStateException {
        // The default returns false whatever the item's state, so the declared
        // InconsistentStateException is never thrown by this body. Overrides may throw it.
        return false;
    }

    /**
     * Get the price date for the item.
     * @return Price date for the item, may be <code>null</code> (default: <code>null</code>).
     */
    public default LocalDate getPriceDate() {
        // Null is allowed even when price dates are supported. The value alone therefore does not
        // tell "unsupported" apart from "supported but unset"; isPriceDateSupported does.
        return null;
    }

    /**
     * Set the price date for the item.
     * The default implementation throws an <code>OperationNotSupportedException</code>.
     * @param priceDate Price date to be set.
     * @throws OperationNotSupportedException Operation not supported.
     * @throws DataRegistrationException Item data cannot be registered.
     * @throws DatabaseException Database error has occurred.
     * @throws OFMLException A configuration or generation error has occurred.
     * @throws ArticleDataNotFoundException The item cannot be created in PE.
     * @throws ArticleMigrationRequiredException The item has to be migrated.
     * @throws ArticleInstantiationException The item cannot be instantiated in PE.
     * @throws InconsistentStateException The BE is in an inconsistent state.
     */
    public default void setPriceDate(LocalDate priceDate) throws OperationNotSupportedException,
        DataRegistrationException, DatabaseException, OFMLException, ArticleDataNotFoundException,
        ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException {
        // Throwing instead of ignoring the call makes sure a caller that skipped
        // isPriceDateSupported learns that the date was not applied. The exception names the
        // interface and method, not the implementing class.
        throw new OperationNotSupportedException(IArticleItem.class, "setPriceDate");
    }

    /**
     * Get the quantity of the CPS or article.
     * @return Quantity.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public Decimal64 getQuantity() throws InconsistentStateException;

    /**
     * Get the quantity of the item.
     * @return Quantity.
     */
    public Decimal64 getItemQuantity();

    /**
     * Get the sales unit size.
     * @return Sales unit size, <code>null</code> if it has no such information.
     */
    public Quantity getSalesUnitSize();

    /**
     * Get the sales unit gross weight.
     * @return Gross weight, <code>null</code> if it has no such information.
     */
    public Quantity getSalesUnitGrossWeight();

    /**
     * Get the sales unit net weight.
     * @return Net weight, <code>null</code> if it has no such information.
     */
    public Quantity getSalesUnitNetWeight();

    /**
     * Get the sales unit volume.
     * @return Volume, <code>null</code> if it has no such information.
     */
    public Quantity getSalesUnitVolume();

    /**
     * Get the catalog info.
     * @return Catalog information, a valid object or <code>null</code> 
     * if it has no such information.
     */
    public CatalogInfo getCatalogInfo();

    /**
     * Get the product info.
     * @return Product information, a valid object or <code>null</code> 
     * if it has no such information.
     */
    public IProductInfo getProductInfo();

    /**
     * Get the path to the catalog image and icon in the backend.
     * @return Pair of paths for image and icon.
     * The path for the image is under key <code>First</code> and the path for the icon
     * under key <code>Second</code>.
     */
    Pair<Path, Path> getCatalogImageAndIcon();

    /**
     * Get the path to the catalog image in the backend.
     * It's a shortcut to:
     * 
     * <pre>
     * <code>
     * Pair&lt;Path, Path&gt; catalogImage = <i>item</i>.getCatalogImageAndIcon();
     * Path imagePath = (catalogImage != null ? catalogImage.getFirst() : null);
     * </code>
     * </pre>
     * 
     * @return Path to the catalog image, <code>null</code> if there is no pair of image and icon.
     */
    public default Path getCatalogImage() {
        // getCatalogImageAndIcon may return null when there is no image and icon pair. That case
        // has to be guarded before reading from the pair.
        var catalogImage = getCatalogImageAndIcon();
        // Only First, the image path, is used, and the icon in Second is ignored. A pair whose
        // First is null also yields null, so a null result does not prove the pair was missing.
        return (catalogImage != null ? catalogImage.getFirst() : null);
    }

    /**
     * Get the default article image for the item generated by the backend.
     * @return URI of the image in the backend, <code>null</code> if 
     * the item has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public URI getGeneratedImage() throws InconsistentStateException;

    /**
     * Get a generated article image. Generated images for parts of a structure can be
     * assembled to produce a single image (if <code>WithSubArticles</code> is set).
     * @param flags Flags indicating the type of image to get.
     * @return URI of the image, <code>null</code> if it has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public URI getGeneratedImage(Flags<GetImageFlag> flags) throws InconsistentStateException;

    /**
     * Get the article image generated by the backend using the given export setup.
     * @param exportSetup Export setup to be used to generate the image.
     * @return URI of the image, <code>null</code> if the item has no such information.
     * @throws PartCompositionException A configuration or generation error has occurred.
     */
    public URI getGeneratedImage(IImageExportSetup exportSetup) throws PartCompositionException;

    /**
     * Get the (generic) article image generated by the backend using the given export setup.
     * @param exportSetup The export setup to be used.
     * @param variant Optional image variant. Can be <code>null</code>.
     * @return URI pointing to the generated image, <code>null</code> if it has no such information.
     * @throws ArgumentException An invalid argument has been specified.
     * @throws PartCompositionException A configuration or generation error has occurred.
     */
    public URI getGeneratedImage(IImageExportSetup exportSetup, String variant) 
        throws ArgumentException, PartCompositionException;

    /**
     * Get the image from ArtBase.
     * @return URI of the article image, <code>null</code> if it has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public URI getArticleImage() throws InconsistentStateException;

    /**
     * Get an article image according to the given flags.
     * @param flags Image type flags.
     * @return URI of the image, <code>null</code> if it has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public URI getArticleImage(Flags<GetImageFlag> flags) throws InconsistentStateException;

    /**
     * Get the geometry of the article using the given export setup.
     * @param exportSetup Export setup to be used to export the geometry.
     * @return URI of the 3D model for the article, or <code>null</code> if it has no such information.
     * @throws PartCompositionException A configuration or generation error has occurred.
     */
    public URI getExportedGeometry(IGeometryExportSetup exportSetup) throws PartCompositionException;

    /**
     * Get a config-dependent media info object.
     * @param mediaType Type of the media (image, document, sound, movie).
     * @param usageFlag Usage flag, identifies the use of the media.
     * @param language Language of the media.
     * @return Config-dependent media matching the parameters, or <code>null</code> if none are found.
     * @throws ArgumentException An invalid argument has been specified.
     * @throws DatabaseException Problem getting a database connection.
     * @throws DataProcessingException Problem getting or converting data to a local representation.
     * @throws PackageNotFoundException A package has been referenced that does not exist.
     */
    public ConfigDependentMediaInfo getConfigDependentMedia(String mediaType, String usageFlag, String language) 
        throws ArgumentException, DatabaseException, DataProcessingException, PackageNotFoundException;

    /**
     * Get the list of all config-dependent media.
     * @return List of all config-dependent media associated to the article.
     * @throws DatabaseException Problem getting a database connection.
     * @throws DataProcessingException Problem getting or converting data to a local representation.
     * @throws PackageNotFoundException A package has been referenced that does not exist.
     */
    public List<ConfigDependentMediaInfo> getAllConfigDependentMedia() 
        throws DatabaseException, DataProcessingException, PackageNotFoundException;

    /**
     * Check whether the article is a pseudo article.
     * @return <code>true</code> if the article is a pseudo article, 
     * <code>false</code> otherwise.
     */
    public boolean isPseudoArticle();

    /**
     * Check whether the unit may not be offered as a quotation item.
     * @return <code>true</code> if the unit may not be offered, 
     * <code>false</code> otherwise.
     */
    public boolean isNonOfferArticle();

    /**
     * Check whether the unit may not be ordered as an order item.
     * @return <code>true</code> if the unit may not be ordered, 
     * <code>false</code> otherwise.
     */
    public boolean isNonOrderArticle();

    /**
     * Verify whether the article is an inactive position in the document
     * specified by the position id.
     * @param positionId Document position id.
     * @return <code>true</code> if the article is an inactive position, 
     * <code>false</code> otherwise.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public boolean isInactivePosition(String positionId) throws InconsistentStateException;

    /**
     * Get the inactive position state of the article. 
     * @return Inactive position state, or <code>null</code> if it has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public IInactivePositionState getInactivePositionState() throws InconsistentStateException;

    /**
     * Get the effective inactive position state.
     * This is like the method {@linkplain #getInactivePositionState()},
     * but also considers the item properties.
     * @return Inactive position state, or <code>null</code> if it has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public IInactivePositionState getEffectiveInactivePositionState() throws InconsistentStateException;

    /**
     * Get the MD5 digest for this item, without passing a digest cache.
     * @param flags Bitmask to control the digest computation.
     * @return MD5 digest for this item, <code>null</code> otherwise.
     * @throws OperationNotSupportedException No such information is available for this object.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public default Digest getMD5Digest(Flags<DigestFlag> flags) 
        throws OperationNotSupportedException, InconsistentStateException {
        // Overriding the two-argument getMD5Digest is enough, because this default passes no cache
        // and the same flags through to it.
        try {
            // The mismatch exception reports a conflict with digests from a passed cache. With
            // null there is nothing to compare against, so this method does not declare
            // DigestMismatchException.
            return getMD5Digest(null, flags);
        }
        catch (DigestMismatchException exc) {
            // AssertionError is unchecked, which keeps DigestMismatchException out of this
            // signature. If an implementation still throws it for a null cache, the original
            // exception is kept as the cause.
            throw new AssertionError(exc); // Not expected if null passed as cache
        }
    }

    /**
     * Get the MD5 digest for this item.
     * @param cacheOrNull Digest cache for this item, or <code>null</code>.
     * @param flags Bitmask to control the digest computation.
     * @return MD5 digest for this item, if there is one recorded, <code>null</code> otherwise.
     * @throws OperationNotSupportedException No such information is available for this object.
     * @throws DigestMismatchException The adjusted digest computation of subobjects does not match the passed digest.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public Digest getMD5Digest(IItemDigestCache cacheOrNull, Flags<DigestFlag> flags) 
        throws OperationNotSupportedException, DigestMismatchException, InconsistentStateException;

    /**
     * This method will return true if the article has any inconsistency -
     * errors or warnings.
     * @return <code>true</code> if the article has inconsistency - error or warning.
     * <code>false</code> otherwise.
     */
    public default boolean hasInconsistency() {
        // The default counts warnings as well as errors. Pass false to check errors only.
        return hasInconsistency(true);
    }

    /**
     * This method will return true if the article has any errors or, additionally, warnings if required.
     * @param considerWarnings <code>true</code> to consider also warnings,
     * <code>false</code> to consider only errors.
     * @return <code>true</code> if the article has error, false otherwise.
     */
    public boolean hasInconsistency(boolean considerWarnings);

    /**
     * Get the reasons for the inconsistency - error or warning.
     * @return List of reasons for having an inconsistency.
     */
    public default List<String> getInconsistencyReason() {
        // This passes the same true as hasInconsistency(), so both no-argument defaults consider
        // warnings. An item that reports an inconsistency there will list the matching reasons
        // here, including warnings.
        return getInconsistencyReason(true);
    }

    /**
     * Get the reasons for the inconsistency - error or warning if required.
     * @param considerWarnings <code>true</code> to consider also warnings, 
     * <code>false</code> to consider only errors.
     * @return List of reasons for having an inconsistency.
     */
    public List<String> getInconsistencyReason(boolean considerWarnings);

    /**
     * Get the article tax information.
     * @return List of tax information elements.
     * @throws NoValidTaxInformationException No valid tax information found. 
     * @throws OperationNotSupportedException Operation not supported.
     */
    public List<TaxInfo> getArticleTaxInfo() throws NoValidTaxInformationException, OperationNotSupportedException;

    /**
     * Get the article packaging data associated with it.
     * @return Article packaging data.
     * @throws OperationNotSupportedException Operation not supported.
     */
    public IArticlePackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException;

    /**
     * Get the article classifications.
     * @return List of article classifications.
     * @throws OperationNotSupportedException Operation not supported.
     */
    public List<ArticleClassification> getArticleClassifications() throws OperationNotSupportedException;
    
    /**
     * Get the calculation by using calculation variable name. Same as {@linkplain #getCalculations()}, 
     * but returning only one calculation for the given calculation variable name.
     * @param name Calculation variable name.
     * @return Calculation, <code>null</code> if it has no such information.
     * @throws InvalidUnicodeIdentifierException Invalid UNICODE identifier is specified.
     * @throws NameNotFoundException Calculation is not found within the item.
     */
    public ICalculation getCalculation(String name) 
        throws InvalidUnicodeIdentifierException, NameNotFoundException;

    /**
     * Get the calculations of the item.
     * @return List of calculations, <code>null</code> if it has no such information.
     */
    public List<? extends ICalculation> getCalculations();

    /**
     * Set the tax category for a specified tax type.
     * @param taxType Tax type.
     * @param taxCategory Tax category to be set. An empty value is treated as a reset to default.
     * @throws ArgumentException An invalid argument has been specified.
     * @throws UnknownTaxTypeException Unknown tax type specified.
     * @throws UnknownTaxCategoryException Unknown tax category specified.
     * @throws NoValidTaxInformationException No valid tax information found. 
     * @throws OperationNotSupportedException Operation not supported.
     */
    public void setTaxCategory(String taxType, Optional<String> taxCategory) 
        throws ArgumentException, UnknownTaxTypeException, 
               UnknownTaxCategoryException, NoValidTaxInformationException, OperationNotSupportedException;

    /**
     * Get the tax category for the given tax type.
     * @param taxType Tax type.
     * @return Tax category or <code>null</code>.
     * @throws NoValidTaxInformationException No valid tax information found. 
     * @throws OperationNotSupportedException Operation not supported.
     */
    public String getTaxCategory(String taxType) throws NoValidTaxInformationException, OperationNotSupportedException;

    /**
     * Get the user-entered descriptions of the item.
     * @param type Type of descriptions to get.
     * @param langs Language list in order of precedence.
     * @return PML text object for the specified description. Return <code>null</code> if none found.
     */
    public PMLText getUserDescription(DescrType type, LanguageList langs);

    /**
     * Get the user-entered descriptions of the item as text maps.
     * @param type Type of descriptions to get.
     * @return Text map, or <code>null</code> if the item has no such information.
     */
    public PMLTextMap getUserDescription(DescrType type);

    /**
     * Set a user-entered (short) text of the item to the given locale.
     * @param type Type of description to set.
     * @param language Language code.
     * @param text Text to be set.
     * @param verifyCompatiblity <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     */
    public void setUserDescription(DescrType type, LanguageTag language, PMLText text, boolean verifyCompatiblity);

    /**
     * Set user-entered (short) texts of the item to the languages of the given text map.
     * @param type Type of description to set.
     * @param texts Text to be set.
     * @param verifyCompatiblity <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     * @throws ArgumentException The text map is <code>null</code>.
     */
    public void setUserDescription(DescrType type, PMLTextMap texts, boolean verifyCompatiblity) throws ArgumentException;

}
