package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IUserArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PreConfigurationData;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.Checksum;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class UserArticleItem extends ArticleItem implements IBasketArticleItem, IUserArticleItem, IComposableGeometryItem {

    /**
     * Manufacturer ID of the article (if available, empty otherwise).
     */
    private String m_manuId = "";

    /**
     * Series ID of the article (if available, empty otherwise).
     */
    private String m_seriesId = "";

    /**
     * Manufacturer name (may be empty).
     */
    private TranslationMap m_manuName = TranslationMap.EMPTY;

    /**
     * Series name (may be empty).
     */
    private TranslationMap m_seriesName = TranslationMap.EMPTY;

    /**
     * Base article number.
     */
    private String m_baseArtNr = "";

    /**
     * Final article number. Empty if not set.
     */
    private String m_finalArtNr = "";

    /**
     * Variant code of the article. Must not be {@code null}.
     */
    private String m_varCode = "";

    /**
     * Purchase price. Must not be {@code null} but may be {@link Money#NULL}.
     */
    private Money m_pdPurchasePrice = Money.NULL;

    /**
     * Sales price. Must not be {@code null} but may be {@link Money#NULL}.
     */
    private Money m_pdSalesPrice = Money.NULL;

    /**
     * Quantity. Must not be {@code null} and must be finite when set via {@link #setQuantity}.
     */
    private Decimal64 m_quantity = Decimal64.ONE;

    /**
     * State for inactive position support. Always allocated, never {@code null}.
     */
    private final InactivePositionState m_inactiveState;

    /**
     * Item ID of the set article this item belongs to ({@link BItemId#NULL} if not set).
     */
    private BItemId m_setArtId = BItemId.NULL;

    /**
     * <strong>Important:</strong> The field {@link #m_genImgURI} may <em>only</em> be used if this field is
     * {@code true}.
     */
    private boolean m_genImgValid;

    /**
     * Cached URI for generated image. May only be used if {@link #m_genImgValid} is {@code true}.
     */
    private URI m_genImgURI;

    /**
     * Tax information. Always available (but may be empty).
     */
    private ImmutableList<TaxInfo> m_taxInfo = Immutable.emptyList();

    /**
     * Packaging information. Must not be {@code null}.
     */
    private final PackagingInfo m_packInfo;

    /**
     * Price date.
     */
    private LocalDate m_priceDate;

    /**
     * Whether composing of the geometry is enabled for this item.
     */
    private boolean m_composeEnabled = false;

    /**
     * Item position (translation).
     */
    private Vector3 m_position = Vector3.ZERO;

    /**
     * Item rotation.
     */
    private Versor m_rotation = Versor.IDENTITY;

    /**
     * Item scale.
     */
    private Vector3 m_scale = Vector3.ONE;

    /**
     * Geometry URI (optional). If set via {@link #setGeometry(URI)}, the URI is absolute and uses the scheme
     * {@code "gen"} or {@code "imp"}.
     */
    private URI m_geometry = null;

    /**
     * Cached part geometry information for {@link #m_geometry}; {@code null} if not yet determined,
     * {@link PartGeometry#INVALID} if it could not be determined.
     */
    private PartGeometry m_partGeometry = null;

    /**
     * Cached merge digest for this item. Reset to {@code null} whenever {@link #notifyUpdateItem(Flags)} is invoked.
     */
    private Digest m_mergeDigest;

    // /////////////////////// //
    // === STATIC OBJECTS === //
    // /////////////////////// //

    /**
     * Immutable list of object types used by {@link #getObjectTypes()}.
     */
    private static final ImmutableList<String> s_objectTypes = Immutable.wrap(new String[]{"UserArticleItem",
            "ArticleItem", "BasketItem"});

    /**
     * Package ID that is not resolved when collecting the packages required by a geometry.
     */
    private static final PackageId s_egrAfmlId = PackageId.of("egr", "afml");

    // //////////////////// //
    // === CONSTRUCTORS === //
    // //////////////////// //

    /**
     * Constructs an uninitialized article item. The method {@link #initialize(InsertPosition)} must be called
     * immediately after construction.
     *
     * @param basket Basket to which this instance belongs.
     */
    private UserArticleItem(Basket basket) {
        super(basket);
        // Always created here, because readElement and the save methods use m_inactiveState
        // without a null check.
        m_inactiveState = new InactivePositionState(basket);
        m_packInfo = new PackagingInfo(this);
        m_priceDate = basket.getDefaultPriceDate();
    }

    /**
     * Constructs an article item that is read from a saved basket XML format file. The method
     * {@link #initialize(InsertPosition)} must be called immediately after construction.
     *
     * @param reader Reader to use for reading the item from the stream.
     * @throws XMLSchemaException One of the subclass elements is incorrect.
     */
    private UserArticleItem(BasketXMLReader reader) throws XMLSchemaException {
        super(reader);
        m_inactiveState = new InactivePositionState(reader.getBasket());
        m_packInfo = new PackagingInfo(this);
        m_priceDate = reader.getBasket().getDefaultPriceDate();
    }

    // ///////////////////////// //
    // === SPECIAL INSTANCE === //
    // ///////////////////////// //

    /**
     * Creates and initializes an article item with the basket and insert position specified.
     *
     * @param basket Basket to which this item will be added.
     * @param pos    The desired insert position.
     * @return The new article item.
     * @throws InconsistentStateException If the item can not be initialized at the given position.
     */
    static UserArticleItem newInstance(Basket basket, InsertPosition pos) throws InconsistentStateException {
        UserArticleItem itm = new UserArticleItem(basket);
        itm.initialize(pos);
        return itm;
    }

    /**
     * Creates and initializes an article item that is read from a saved basket XML format file.
     *
     * @param reader Reader to use for reading the item from the stream.
     * @param pos    The desired insert position.
     * @return The new article item.
     * @throws XMLSchemaException         If the XML stream does not conform to the expected XML schema.
     * @throws InconsistentStateException If the item can not be initialized at the given position.
     */
    static UserArticleItem newInstance(BasketXMLReader reader, InsertPosition pos)
            throws XMLSchemaException, InconsistentStateException {
        UserArticleItem itm = new UserArticleItem(reader);
        itm.initialize(pos);
        return itm;
    }

    // ///////////////////////////////////////// //
    // === BasketItem INTERFACE IMPLEMENTOR === //
    // ///////////////////////////////////////// //

    @Override
    public ItemType getItemType() {
        return ItemType.UserArticle;
    }

    @Override
    public PMLText getLabel(LanguageList langs) {
        return getUserDescription(DescrType.Short, langs);
    }

    @Override
    public PMLTextMap getLabel() {
        return getUserDescription(DescrType.Short);
    }

    @Override
    public boolean isVisibleItem(IBasketViewConfig cfg) throws InconsistentStateException {
        // Hidden set-article parts and hidden non-article items are never visible.
        return !isHiddenSetArticlePart(cfg) && !isHiddenNonArticle(cfg);
    }

    @Override
    public boolean isExpandedItem(IBasketViewConfig cfg) throws InconsistentStateException {
        // With no view configuration no item counts as expanded. Hidden items always count as
        // expanded, whatever the display mode.
        if (cfg == null) {
            return false;
        }
        if (isHiddenSetArticlePart(cfg) || isHiddenNonArticle(cfg)) {
            return true;
        }

        switch (cfg.getDisplayMode()) {
            case Planning:
                return false;
            case Sorted:
                return true;
            default:
                // Only Planning and Sorted are handled; any other display mode fails fast.
                throw new AssertionError(cfg.getDisplayMode());
        }
    }

    // //////////////////////////////////////// //
    // === IBasketArticleItem INTERFACE === //
    // //////////////////////////////////////// //

    @Override
    public List<String> getObjectTypes() {
        // Most specific type first.
        return Immutable.wrap(s_objectTypes);
    }

    @Override
    public CatalogId getCatalogId() {
        return null;
    }

    @Override
    public String getManufacturerId() {
        return m_manuId;
    }

    public void setManufacturerId(String manuId, boolean bConfirm) throws ArgumentException {
        checkDisposed();
        if (manuId == null) {
            throw new NullArgumentException("manuId");
        }
        if (!manuId.isEmpty() && !IDCheck.isValidManufacturerId(manuId)) {
            throw new ArgumentException("manuId", "invalid manufacturer ID");
        }
        // Confirmation is asked only when the value really changes. A canceled change keeps the
        // old ID but still sends an update notification.
        if (bConfirm && !m_manuId.equals(manuId)) {
            if (Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetManufacturerId", null,
                    m_manuId, manuId)) {
                notifyUpdateItem(Flags.empty());
                return;
            }
        }
        m_manuId = manuId;
        // A new ID drops the item's own name, so getManufacturerName falls back to the base-class
        // name for the ID.
        m_manuName = TranslationMap.EMPTY;
        notifyUpdateItem(Flags.empty());
    }

    @Override
    public String getManufacturerName(LanguageList langs) {
        // The item's own name wins over the name known for the IDs.
        TranslationMap name = m_manuName;
        if (!name.isEmpty()) {
            return TranslatedText.lookup(name, langs);
        }
        return super.getManufacturerName(langs);
    }

    @Override
    public TranslationMap getManufacturerName() {
        TranslationMap name = m_manuName;
        if (name.isEmpty()) {
            name = super.getManufacturerName();
        } else {
            // A mutable map is frozen once and stored, so later calls return the same immutable
            // map.
            if (name.isMutable()) {
                name = name.asImmutableMap();
                m_manuName = name;
            }
        }
        return name;
    }

    public void setManufacturerName(LanguageTag language, String name, boolean keep) {
        // A name typed for this item detaches it from any IDs. The callback clears both the
        // manufacturer and the series ID, because a series ID needs a manufacturer ID.
        TranslatedText.set(this, language, name, keep, m_manuName, map -> m_manuName = map,
                "basket::UserArticleItem::SetManufacturerName", () -> {
                    m_manuId = "";
                    m_seriesId = "";
                });
    }

    public void setManufacturerName(TranslationMap names, boolean keep) throws ArgumentException {
        TranslatedText.set(this, names, keep, m_manuName, map -> m_manuName = map,
                "basket::UserArticleItem::SetManufacturerName", () -> {
                    m_manuId = "";
                    m_seriesId = "";
                });
    }

    @Override
    public String getSeriesId() {
        return m_seriesId;
    }

    public void setSeriesId(String manuId, String seriesId, boolean bConfirm) throws ArgumentException {
        checkDisposed();
        if (manuId == null) {
            throw new NullArgumentException("manuId");
        }
        if (seriesId == null) {
            throw new NullArgumentException("seriesId");
        }

        // An empty manufacturer ID means "keep the current one". If none is set, the call fails.
        // An empty series ID is allowed.
        if (manuId.isEmpty()) {
            manuId = m_manuId;
            if (manuId.isEmpty()) {
                throw new ArgumentException("manuId", "must be specified onless already set");
            }
        } else if (!IDCheck.isValidManufacturerId(manuId)) {
            throw new ArgumentException("manuId", "invalid manufacturer ID");
        }
        if (!seriesId.isEmpty() && !IDCheck.isValidSeriesId(seriesId)) {
            throw new ArgumentException("seriesId", "invalid series ID");
        }
        if (bConfirm && !m_seriesId.equals(seriesId)) {
            if (Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetSeriesId", null, m_seriesId,
                    seriesId)) {
                notifyUpdateItem(Flags.empty());
                return;
            }
        }
        m_manuId = manuId;
        m_seriesId = seriesId;
        // Both own names are cleared, so the names follow the new IDs.
        m_seriesName = m_manuName = TranslationMap.EMPTY;
        notifyUpdateItem(Flags.empty());
    }

    @Override
    public String getSeriesName(LanguageList langs) {
        TranslationMap name = m_seriesName;
        if (!name.isEmpty()) {
            return TranslatedText.lookup(name, langs);
        }
        return super.getSeriesName(langs);
    }

    @Override
    public TranslationMap getSeriesName() {
        TranslationMap name = m_seriesName;
        if (name.isEmpty()) {
            name = super.getSeriesName();
        } else {
            if (name.isMutable()) {
                name = name.asImmutableMap();
                m_seriesName = name;
            }
        }
        return name;
    }

    public void setSeriesName(LanguageTag language, String name, boolean keep) {
        // Setting an own series name clears only the series ID; the manufacturer ID stays.
        TranslatedText
                .set(this, language, name, keep, m_seriesName, map -> m_seriesName = map,
                        "basket::UserArticleItem::SetSeriesName",
                        () -> m_seriesId = "");
    }

    public void setSeriesName(TranslationMap names, boolean keep) throws ArgumentException {
        TranslatedText.set(this, names, keep, m_seriesName, map -> m_seriesName = map,
                "basket::UserArticleItem::SetSeriesName",
                () -> m_seriesId = "");
    }

    @Override
    public String getArticleSpec(ArtSpecType type) {
        String artNr;
        switch (type) {
            case Default:
                // Default prefers the final number and falls back to the base number when the
                // final number is empty. User articles have no OFML variant code, so OFMLVarCode
                // is always empty.
                artNr = m_finalArtNr.isEmpty() ? m_baseArtNr : m_finalArtNr;
                break;
            case Base:
                artNr = m_baseArtNr;
                break;
            case Final:
                artNr = m_finalArtNr;
                break;
            case VarCode:
                artNr = m_varCode;
                break;
            case OFMLVarCode:
                artNr = "";
                break;
            default:
                throw new IllegalArgumentException("type: invalid article number type: " + type);
        }
        return artNr;
    }

    public boolean getUseFinalArtNr() {
        return !m_finalArtNr.isEmpty();
    }

    /**
     * Sets the article number of the given type. Only the base/final/varCode values may be set.
     *
     * @param nrType   The type of the article number. Must be {@link ArtSpecType#Base}, {@link ArtSpecType#Final} or
     *                 {@link ArtSpecType#VarCode}.
     * @param artNr    The new value.
     * @param bConfirm A flag indicating if the change may be canceled through a confirmation.
     */
    public void setArticleSpec(ArtSpecType nrType, String artNr, boolean bConfirm) {
        checkDisposed();
        if (nrType == null) {
            throw new NullArgumentException("type");
        }
        // Default and OFMLVarCode are derived values and are rejected, so the switch below only
        // ever meets the three settable types.
        if (nrType != ArtSpecType.Base && nrType != ArtSpecType.Final && nrType != ArtSpecType.VarCode) {
            throw new IllegalArgumentException("type: invalid article number type: " + nrType);
        }
        if (artNr == null) {
            throw new NullArgumentException("artNr");
        }
        if (bConfirm) {
            String oldArtNr = getArticleSpec(nrType);
            if (!oldArtNr.equals(artNr)) {
                if (Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetArtNr", nrType, oldArtNr,
                        artNr)) {
                    notifyUpdateItem(Flags.empty());
                    return;
                }
            }
        }
        switch (nrType) {
            case Base:
                m_baseArtNr = artNr;
                break;
            case Final:
                m_finalArtNr = artNr;
                break;
            case VarCode:
                m_varCode = artNr;
                break;
            default:
                break;
        }
        notifyUpdateItem(Flags.empty());
    }

    @Override
    public PMLText getDescription(DescrType which, LanguageList langs) {
        DescrType descrType = which;
        if (descrType == DescrType.Default) {
            // Default resolves to Long only when a long user description exists, otherwise to
            // Short.
            descrType = hasLongUserDescription() ? DescrType.Long : DescrType.Short;
        }
        return getUserDescription(descrType, langs);
    }

    @Override
    public PMLTextMap getDescription(DescrType which) {
        DescrType descrType = which;
        if (descrType == DescrType.Default) {
            descrType = hasLongUserDescription() ? DescrType.Long : DescrType.Short;
        }
        return getUserDescription(descrType);
    }

    @Override
    public ArticleDescriptionMode getDescriptionMode() {
        return hasLongUserDescription() ? ArticleDescriptionMode.Long : ArticleDescriptionMode.Short;
    }

    @Override
    public List<ArticleFeature> getArticleFeatures(LanguageList langs, Flags<GetArticleFeaturesFlag> flags) {
        return Immutable.emptyList();
    }

    @Override
    public Money getPDPurchasePrice() {
        return m_pdPurchasePrice;
    }

    public void setPDPurchasePrice(Money price, boolean bConfirm) {
        checkDisposed();
        if (price == null) {
            throw new NullArgumentException("pdPurchasePrice");
        }
        if (bConfirm && !m_pdPurchasePrice.equals(price)) {
            if (Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetPDPurchasePrice", null,
                    m_pdPurchasePrice, price)) {
                // A canceled change still sends a price update notification but leaves the stored
                // price unchanged.
                notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
                return;
            }
        }

        // The sales price is filled in only while confirming, only when it is still Money.NULL,
        // and only when the new purchase price is not NULL. A second confirmation can decline
        // this, and then the purchase price is still set. Without bConfirm the sales price is
        // never touched.
        boolean updateSales = false;
        if (bConfirm && m_pdSalesPrice.isNull() && !price.isNull()) {
            if (!Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetPDSalesPrice", null,
                    m_pdSalesPrice, price)) {
                updateSales = true;
            }
        }

        m_pdPurchasePrice = price;
        if (updateSales) {
            m_pdSalesPrice = price;
        }
        applyPriceProfile();
        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
    }

    @Override
    public Money getPDSalesPrice() {
        return m_pdSalesPrice;
    }

    public void setPDSalesPrice(Money price, boolean bConfirm) {
        checkDisposed();
        if (price == null) {
            throw new NullArgumentException("pdSalesPrice");
        }
        if (bConfirm && !m_pdSalesPrice.equals(price)) {
            if (Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetPDSalesPrice", null,
                    m_pdSalesPrice, price)) {
                notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
                return;
            }
        }

        // Mirror of setPDPurchasePrice: an unset purchase price is filled from the sales price
        // only through an accepted second confirmation.
        boolean updatePurchase = false;
        if (bConfirm && m_pdPurchasePrice.isNull() && !price.isNull()) {
            if (!Funcs.eActionCanceled(getSession(), this, "basket::UserArticleItem::SetPDPurchasePrice", null,
                    m_pdPurchasePrice, price)) {
                updatePurchase = true;
            }
        }

        m_pdSalesPrice = price;
        if (updatePurchase) {
            m_pdPurchasePrice = price;
        }
        applyPriceProfile();
        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
    }

    public void setTaxCategory(String tax, Optional<String> category)
            throws ArgumentException, UnknownTaxTypeException, UnknownTaxCategoryException {
        try {
            // getTaxInfo here only returns the stored list, so the NoValidTaxInformationException
            // path is treated as impossible.
            setTaxCategory(tax, category, this::getTaxInfo, this::setTaxInfo);
        } catch (NoValidTaxInformationException ex) {
            throw new AssertionError(ex); // should not occur
        }
    }

    public String getTaxCategory(String tax) {
        return getTaxCategory(m_taxInfo, tax);
    }

    // //////////////////////////////////// //
    // === IOFMLArticleItem INTERFACE === //
    // //////////////////////////////////// //

    @Override
    public boolean isPriceDateSupported() {
        return true;
    }

    @Override
    public boolean isPriceDateEditable() {
        return true;
    }

    @Override
    public LocalDate getPriceDate() {
        return m_priceDate;
    }

    @Override
    public void setPriceDate(LocalDate date) {
        Global.checkPriceDate(date, "date");
        m_priceDate = date;
        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
    }

    @Override
    public Decimal64 getQuantity() {
        return m_quantity;
    }

    @Override
    public Decimal64 getItemQuantity() {
        return m_quantity;
    }

    @Override
    public URI getGeneratedImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
        checkDisposed();

        // m_genImgURI is passed to the basket even while the cache is invalid; it is null until a
        // first result is stored. The cache is marked valid only when a URI came back or Generate
        // was requested. So a null result without Generate is asked for again on the next call,
        // while a null result with Generate is cached.
        URI uri = m_genImgURI;           // cached result
        if (!m_genImgValid) {
            uri = getBasket().getGeneratedImageURI(this, uri, flags);
            if (uri != null || flags.test(GetImageFlag.Generate)) {
                m_genImgURI = uri;
                m_genImgValid = true;
            }
        }

        return uri;
    }

    @Override
    public URI getGeneratedImage(IImageExportSetup setup, String tag) throws ArgumentException {
        checkDisposed();
        if (setup == null) {
            throw new NullArgumentException("setup");
        }

        tag = IDCheck.validateUnicodeIdentifier("tag", tag);

        Basket basket = getBasket();
        // The image is generated again on every call and is not cached in m_genImgURI. The tag is
        // stored only when a URI was produced.
        URI uri = basket.generateArticleImage(this, setup, true);
        if (uri != null) {
            setImage(tag, uri);
        }

        return uri;
    }

    @Override
    public BasicInactivePositionState getInactivePositionState() {
        return m_inactiveState;
    }

    @Override
    public void updateInactivePositionState(String code, boolean compat, Optional<Boolean> newActiveState,
            boolean updateTree) throws ArgumentException {

        // A notification is sent only when the state actually changed.
        if (m_inactiveState.update(code, compat, newActiveState, updateTree)) {
            notifyUpdateItem(new Flags<>(UpdateFlag.UpdatePrice, UpdateFlag.AltStateChange));
        }
    }

    @Override
    public void cleanupInactivePositionSet() {
        m_inactiveState.cleanup();
    }

    // /////////////////////////////////////// //
    // === IBasketItem INTERFACE (partly) === //
    // /////////////////////////////////////// //

    @Override
    public Digest getMD5Digest(IItemDigestCache cache, Flags<DigestFlag> flags) throws DigestMismatchException,
            InconsistentStateException {
        // Cache entries are keyed by item ID and flags, so a cached digest for other flags is not
        // reused.
        BItemId itemId = getItemId();
        if (cache != null) {
            Digest hash = cache.lookupBItemEntry(itemId, flags);
            if (hash != null) {
                return hash;                     // MD5 hash already in cache
            }
        }

        MessageDigest md = Util.gNewMD5MessageDigest();
        // The "UAI" tag and the order of the fields below are part of the digest value. Changing
        // either changes every digest this method computes.
        mdUpdate(md, "UAI");
        super.mdUpdate(flags, md);
        mdUpdate(md, m_manuId);
        mdUpdate(md, m_seriesId);
        mdUpdate(md, m_baseArtNr);
        mdUpdate(md, m_finalArtNr);
        mdUpdate(md, m_varCode);
        mdUpdateInactiveState(flags, md);
        if (flags.isSet(DigestFlag.Recursive)) {
            mdUpdateChildren(cache, flags, md);
        }
        // The set article ID enters the digest only on request, and m_setArtId must never be null
        // here.
        if (flags.isSet(DigestFlag.InclSetArticleId)) {
            m_setArtId.mdUpdate(md);
        }
        Digest hash = new Digest(md);

        if (cache != null) {
            cache.addBItemEntry(itemId, flags, hash);
        }
        return hash;
    }

    // //////////////////////////////////////////////////// //
    // === IBasketArticleItem INTERFACE (partly) === //
    // //////////////////////////////////////////////////// //

    @Override
    public List<ArticleClassification> getArticleClassifications() {
        return Immutable.emptyList();
    }

    @Override
    public void setQuantity(Decimal64 quantity, boolean bConfirm) {
        checkDisposed();
        if (quantity == null) {
            throw new NullArgumentException("quantity");
        }
        // NaN and infinite quantities are rejected; zero and negative values are accepted.
        if (!quantity.isFinite()) {
            throw new IllegalArgumentException("quantity: must be finite");
        }
        if (bConfirm && !m_quantity.equals(quantity)) {
            if (Funcs.eActionCanceled(getSession(), this, "basket::BasketArticleItem::SetQuantity", null, m_quantity,
                    quantity)) {
                notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
                return;
            }
        }
        m_quantity = quantity;
        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
    }

    @Override
    public BItemId getMainArticleItemId() {
        return getItemId();
    }

    public List<BItemId> getSubArticleItemIds() {
        return Immutable.emptyList();
    }

    @Override
    public IBasketArticleItem getMainArticleItem() {
        return null;
    }

    @Override
    public List<? extends IBasketArticleItem> getSubArticleItems() {
        return Immutable.emptyList();
    }

    @Override
    public boolean isMainArticleItem() {
        return true;
    }

    @Override
    public boolean isSubArticleItem() {
        return false;
    }

    /**
     * Cached until the next notifyUpdateItem call. Changes that send no notification leave the
     * cached value in place.
     */
    public Digest getMergeDigest() throws InconsistentStateException {
        Digest mergeDigest = m_mergeDigest;
        if (mergeDigest == null) {
            mergeDigest = getMD5Digest(MERGE_DIGEST_FLAGS);
            m_mergeDigest = mergeDigest;
        }
        return mergeDigest;
    }

    public PreConfigurationData getPreConfigurationData() {
        return null;
    }

    public boolean isInPreConfiguration() {
        return false;
    }

    // ////////////////////////////////////////////////////// //
    // === IComposableGeometryItem INTERFACE (partly) === //
    // ////////////////////////////////////////////////////// //

    @Override
    public boolean isComposeEnabled() {
        return m_composeEnabled;
    }

    public void setComposeEnabled(boolean on) {
        m_composeEnabled = on;
    }

    @Override
    public Vector3 getPosition() {
        return m_position;
    }

    public void setPosition(Vector3 pos) {
        if (pos == null) {
            throw new NullArgumentException("pos");
        }
        // Position and scale must be finite; zero scale components are accepted. Rotation checks
        // are left to Versor.
        if (!pos.isFinite()) {
            throw new IllegalArgumentException("pos: not finite");
        }
        m_position = pos;
    }

    @Override
    public Versor getRotation() {
        return m_rotation;
    }

    public void setRotation(Versor rotation) {
        if (rotation == null) {
            throw new NullArgumentException("rot");
        }
        m_rotation = rotation;
    }

    public boolean isScalable() {
        return true;
    }

    @Override
    public Vector3 getScale() {
        return m_scale;
    }

    public void setScale(Vector3 s) {
        if (s == null) {
            throw new NullArgumentException("scale");
        }
        if (!s.isFinite()) {
            throw new IllegalArgumentException("scale: not finite");
        }
        m_scale = s;
    }

    public URI getGeometry() {
        return m_geometry;
    }

    public void setGeometry(URI uri) throws ArgumentException {
        // null clears the geometry. isAbsolute is tested first, so getScheme() is non-null when
        // compared.
        if (uri != null) {
            if (!uri.isAbsolute()) {
                throw new ArgumentException("uri", "URI is not absolute");
            }
            String scheme = uri.getScheme();
            if (!scheme.equals("gen") && !scheme.equals("imp")) {
                throw new ArgumentException("uri", "scheme must be 'gen' or 'imp'");
            }
            if (!getSession().isKnownObjectURI(uri)) {
                throw new ArgumentException("uri", "unknown (geometry) URI");
            }
        }
        m_geometry = uri;
        // Forces getPartGeometry to resolve the new URI again.
        m_partGeometry = null;
    }

    public boolean isSetGeometrySupported() {
        return true;
    }

    @Override
    public PartGeometry getPartGeometry() {
        // PartGeometry.INVALID caches a failed lookup, so a bad or missing geometry is not
        // resolved again on every call. Only setGeometry resets the cache to null. Callers never
        // see INVALID, only null.
        PartGeometry partGeom = m_partGeometry;
        if (partGeom == null) {
            URI geomURI = m_geometry;
            if (geomURI != null) {
                partGeom = getPartGeometry(geomURI);
            }
            if (partGeom == null) {
                partGeom = PartGeometry.INVALID;
            }
            m_partGeometry = partGeom;
        }
        return partGeom != PartGeometry.INVALID ? partGeom : null;
    }

    // //////////////////////////////////////// //
    // === ArticleItem INTERFACE (partly) === //
    // //////////////////////////////////////// //

    @Override
    BasketItem getAncestor(IBasketViewConfig cfg) throws InconsistentStateException {
        return defaultGetAncestorImpl(cfg);
    }

    @Override
    List<? extends BasketItem> getDescendants(IBasketViewConfig cfg) {
        return defaultGetDescendantsImpl(cfg);
    }

    @Override
    boolean isPermittedChildType(ItemType type) {
        switch (type) {
            case AddText:
            case PriceSum:
            case BasketArticle:
            case BasketPartialPlanning:
            case BasketAggregate:
            case UserArticle:
            case OCDArticle:
                return true;
            default:
                return false;
        }
    }

    // //////////////////////////////////// //
    // === SPECIAL METHODS (INTERNAL) === //
    // //////////////////////////////////// //

    /**
     * Copies the OFML related fields and the inactive position state from the specified basket article item.
     *
     * @param src   Basket article item from which the data is to be copied.
     * @param flags The required initialization flags (out parameter); if null, the parameter is ignored, and
     *              {@link #notifyUpdateItem(Flags)} is invoked using the notify update flags applicable for the method.
     * @return The flags indicating updated data; if {@code flags} is {@code null}, null is returned.
     * @throws InconsistentStateException If the underlying Basket has an inconsistent state and prevents the execution
     *                                    of the method.
     */
    Flags<UpdateFlag> initFromBasketArticle(BasketArticleItem src, Flags<UpdateFlag> flags)
            throws InconsistentStateException {

        // With flags == null this call owns the notification and sends it once in the finally
        // block, even when an exception leaves the copy half done. With non-null flags the caller
        // collects the flags and must notify itself.
        Flags<UpdateFlag> outFlags = flags == null ? Flags.empty() : flags;
        try {
            // A non-null flags object is always passed on, so initFromOFMLArticle never notifies
            // by itself here; only one notification per copy is sent.
            outFlags = initFromOFMLArticle(src, outFlags);

            // copy inactive position state only if it would change this user article's state
            BasicInactivePositionState srcState = src.getInactivePositionState();
            // AltStateChange is raised only when the copied state really differs, so copying an
            // equal state adds no extra update flag.
            if (!srcState.isSameState(m_inactiveState)) {
                m_inactiveState.copyFrom(srcState);
                outFlags = outFlags.set(UpdateFlag.AltStateChange);
            }

            return flags == null ? null : outFlags;
        } finally {
            if (flags == null) {
                notifyUpdateItem(outFlags);
            }
        }
    }

    /**
     * Copies the OFML related fields (IDs, article numbers, descriptions, prices, quantity) from the specified OFML
     * article item and then calls {@link #initFromArticle} to copy the article information.
     *
     * @param src   Article item from which the OFML related fields are to be copied.
     * @param flags The required initialization flags (out parameter); if null, the parameter is ignored, and
     *              {@link #notifyUpdateItem(Flags)} is invoked using the notify update flags applicable for the method.
     * @return The flags indicating updated data; if {@code flags} is {@code null}, null is returned.
     * @throws InconsistentStateException If the underlying Basket has an inconsistent state and prevents the execution
     *                                    of the method.
     */
    Flags<UpdateFlag> initFromOFMLArticle(OFMLArticleItem src, Flags<UpdateFlag> flags)
            throws InconsistentStateException {
        // Same ownership rule as initFromBasketArticle: with flags == null the notification is
        // sent once in finally, including after a failure, and null is returned.
        Flags<UpdateFlag> outFlags = flags == null ? Flags.empty() : flags;
        try {
            // IDs are taken without the IDCheck validation the setters apply. The item's own
            // manufacturer and series names are not touched here.
            m_manuId = src.getManufacturerId();
            m_seriesId = src.getSeriesId();

            String baseArtNr = src.getArticleSpec(ArtSpecType.Base);
            String finalArtNr = src.getArticleSpec(ArtSpecType.Final);

            LanguageList langs = getBasket().getProject().getEffectiveLanguages();

            // prefix from the session property; otherwise the package's special scheme or a "special" prefix
            String prefix = getArtNrPrefix();
            // Precedence: a non-empty session prefix always wins, and the package scheme is then
            // never looked up. Without a session prefix, a package scheme replaces the numbers
            // completely, with no prefix (prefix becomes null). Only when neither exists is the
            // translated "special" word plus a blank used. Example: with the word "SPECIAL", base
            // number "A1" becomes "SPECIAL A1". The prefix is also prepended to an empty source
            // number, so m_finalArtNr is then non-empty and getUseFinalArtNr() returns true.
            if (prefix.isEmpty()) {
                String s = getCodeScheme(src);
                if (s.isEmpty()) {
                    prefix = Special.INSTANCE.get(langs.withDefault()) + " ";
                } else {
                    m_baseArtNr = encodeSpecialArticleSpec(s, baseArtNr);
                    m_finalArtNr = encodeSpecialArticleSpec(s, finalArtNr);
                    prefix = null;
                }
            }
            if (prefix != null) {
                m_baseArtNr = prefix + baseArtNr;
                m_finalArtNr = prefix + finalArtNr;
            }

            m_varCode = src.getArticleSpec(ArtSpecType.VarCode);

            initDescription(src, DescrType.Short, langs);
            initDescription(src, DescrType.Long, langs);
            initDescription(src, DescrType.Features, langs);

            m_pdPurchasePrice = src.getPDPurchasePrice();
            m_pdSalesPrice = src.getPDSalesPrice();
            outFlags = outFlags.set(UpdateFlag.UpdatePrice);

            m_quantity = src.getQuantity();

            // Runs last, so the base-class copy sees the article numbers, descriptions, prices and
            // quantity already set above.
            outFlags = initFromArticle(src, outFlags);

            return flags == null ? null : outFlags;
        } finally {
            if (flags == null) {
                notifyUpdateItem(outFlags);
            }
        }
    }

    // ///////////////////////////////////// //
    // === ArticleItem INTERFACE (part) === //
    // ///////////////////////////////////// //

    @Override
    void save(BasketSaveContext ctx, Map<BItemId, List<BItemId>> itemIdMap) throws IOException {
        ctx.startElement("usrArticle", ElementFormat.MultiLine);
        saveAttributes(ctx);
        saveArticleData(ctx);
        saveChildren(ctx, itemIdMap);
        ctx.endElement();     // usrArticle
    }

    @Override
    boolean mayBePartOfSetArticle() {
        return true;
    }

    @Override
    void addCachedObjectURIs(Set<URI> target, boolean recursively) {
        super.addCachedObjectURIs(target, recursively);
        URI uri = m_geometry;
        // m_geometry read from a saved basket bypasses the checks in setGeometry, so the scheme
        // and absoluteness are tested again before the URI is reported.
        if (uri != null && uri.isAbsolute()) {
            String scheme = uri.getScheme();
            if (scheme.equals("gen") || scheme.equals("imp")) {
                target.add(uri);
            }
        }
    }

    @Override
    void notifyUpdateItem(Flags<UpdateFlag> updateFlags) {
        // The digest is cleared before the base notification, so any getMergeDigest call reached
        // during that notification computes a new value.
        m_mergeDigest = null;       // invalidate
        m_genImgValid = false;
        super.notifyUpdateItem(updateFlags);
    }

    @Override
    List<TaxInfo> getTaxInfo() {
        return m_taxInfo;
    }

    @Override
    void setTaxInfo(List<TaxInfo> taxInfo) {
        // Stored as an immutable list, so m_taxInfo is never null and cannot be changed through
        // this field.
        m_taxInfo = Immutable.copy(taxInfo);
    }

    @Override
    void invalidateTaxInfo() {
        // Invalidating leaves an empty list, never null.
        m_taxInfo = Immutable.emptyList();
    }

    @Override
    PackagingInfo getPackagingInfo() {
        return m_packInfo;
    }

    @Override
    void removeItemCalculation(String procCode) {
        super.removeItemCalculation(procCode);
        m_inactiveState.removePricingProcedure(procCode);
    }

    @Override
    void readElement(BasketXMLReader reader, String tag) throws XMLStreamException, XMLSchemaException {
        switch (tag) {
            case "manufacturer":
                readManufacturer(reader, 1);
                break;
            case "manufacturer.2":
                readManufacturer(reader, 2);
                break;
            case "series":
                readSeries(reader, 1);
                break;
            case "series.2":
                readSeries(reader, 2);
                break;
            case "artNr":
                readArtNr(reader);
                break;
            case "description":
                readUserDescription(reader);
                break;
            case "featureText":
            case "featureText.iml":
                readUserFeatureText(reader);
                break;
            case "quantity":
                readQuantity(reader);
                break;
            case "itemPrice":
                readItemPrice(reader);
                break;
            case "composableGeometry":
                readComposableGeometry(reader);
                break;
            case "exclOffers":
                m_inactiveState.readExclOffers(reader);
                break;
            case "exclCalculations":
                m_inactiveState.readExclCalculations(reader);
                break;
            default:
                super.readElement(reader, tag);
                break;
        }
    }

    @Override
    void doneReadingItem(BasketXMLReader reader) throws XMLSchemaException {
        super.doneReadingItem(reader);
        // Runs after the base class has finished reading, so all description elements are read
        // before the legacy maps are fixed.
        fixUserDescriptionLegacySingleEntryMaps();
    }

    @Override
    protected BItemId _getSetArticleId() {
        return m_setArtId;
    }

    @Override
    protected void _setSetArticleId(BItemId itemId) {
        // The assert runs only with assertions enabled. Callers must pass BItemId.NULL instead of
        // null, because getMD5Digest calls mdUpdate on this value.
        assert (itemId != null);
        m_setArtId = itemId;
    }

    @Override
    protected int getArtNrDisplIndex() {
        return -1;
    }

    @Override
    protected void saveArticleData(BasketSaveContext ctx) throws IOException {
        // write manufacturer information
        String manuId = m_manuId;
        // Manufacturer must be written before series, because readManufacturer rejects a
        // manufacturer that follows a series.
        ctx.saveManufacturer(manuId, m_manuName);

        // write series information
        ctx.saveSeries(manuId, m_seriesId, m_seriesName);

        // write the article numbers that are set, under the types readArtNr accepts
        saveArtNr(ctx, "base", m_baseArtNr);
        saveArtNr(ctx, "final", m_finalArtNr);
        saveArtNr(ctx, "varcode", m_varCode);

        super.saveArticleData(ctx);

        // save inactive state of position
        m_inactiveState.save(ctx);

        saveComposableGeometry(ctx);
    }

    @Override
    protected void savePrice(BasketSaveContext ctx, String pricingAuthority, boolean priceIsValid,
            boolean addCalculations) throws IOException {
        // Calculations are never written for user articles. With price data (addCalculations)
        // the product data prices follow as itemPrice elements, which readItemPrice keeps only
        // with pd set.
        super.savePrice(ctx, pricingAuthority, priceIsValid, false);
        if (addCalculations) {
            saveItemPrice(ctx, "purchase", m_pdPurchasePrice);
            saveItemPrice(ctx, "sale", m_pdSalesPrice);
        }
    }

    @Override
    protected void saveDescr(BasketSaveContext ctx) throws IOException {
        saveUserDescr(ctx, "description", true);
    }

    @Override
    protected void saveFeatures(BasketSaveContext ctx) {
        // nothing to do for user articles
    }

    @Override
    protected void saveExtraState(BasketSaveContext ctx) {
        // nothing to do for user articles
    }

    @Override
    protected void storePriceDate(BasketXMLReader reader, LocalDate priceDate) {
        // the read price date is only kept if the reader preserves price dates
        if (reader.isPreservePriceDateEnabled()) {
            m_priceDate = priceDate;
        }
    }

    @Override
    protected void mdUpdatePrice(Flags<DigestFlag> flags, Checksum md) {
        // Both stored prices enter the digest in this order; the flags are not consulted.
        m_pdPurchasePrice.update(md);
        m_pdSalesPrice.update(md);
    }

    // ////////////////////////////////////////
    // === HELPER FUNCTIONS FOR SAVING ====== //
    // ////////////////////////////////////////

    private static void saveArtNr(BasketSaveContext ctx, String type, String artNr) throws IOException {
        if (!artNr.isEmpty()) {
            ctx.startElement("artNr", ElementFormat.SingleLine);
            ctx.attribute("type", type);
            ctx.characters(artNr);
            ctx.endElement();
        }
    }

    private static void saveItemPrice(BasketSaveContext ctx, String type, Money price) throws IOException {
        ctx.startElement("itemPrice", ElementFormat.SingleLine);
        ctx.attribute("type", type);
        ctx.attribute("pd", true);
        price.writeAttributes(ctx);
        ctx.endElement();
    }

    /**
     * Saves the current geometry data (if any), or does nothing if there's no geometry data.
     *
     * @param ctx Save context to which the data is written.
     * @throws IOException Thrown if writing to the underlying stream fails.
     */
    private void saveComposableGeometry(BasketSaveContext ctx) throws IOException {
        // The context offset is added before the zero test. Example: position (1,0,0) with offset
        // (-1,0,0) writes no position element.
        Vector3 p = m_position.add(ctx.getComposableGeometryOffset());
        boolean hasP = !p.isZero();
        boolean hasR = !m_rotation.isIdentity();
        boolean hasS = !m_scale.equals(Vector3.ONE);

        // When everything has its default value no element is written. The reader then keeps the
        // field defaults: disabled, ZERO, IDENTITY, ONE and no geometry.
        if (!m_composeEnabled && !hasP && !hasR && !hasS && m_geometry == null) {
            return;
        }

        ctx.startElement("composableGeometry", ElementFormat.MultiLine);
        if (m_composeEnabled) {
            // Written only when true, since the reader defaults "enabled" to false.
            ctx.attribute("enabled", m_composeEnabled);
        }
        if (m_geometry != null) {
            ctx.attribute("geometry", m_geometry.toString());
        }
        if (hasP) {
            ctx.startElement("position", ElementFormat.SingleLine);
            ctx.attribute("x", p.x);
            ctx.attribute("y", p.y);
            ctx.attribute("z", p.z);
            ctx.endElement();
        }
        if (hasR) {
            ctx.startElement("rotation", ElementFormat.SingleLine);
            ctx.attribute("x", m_rotation.x);
            ctx.attribute("y", m_rotation.y);
            ctx.attribute("z", m_rotation.z);
            ctx.attribute("w", m_rotation.w);
            ctx.endElement();
        }
        if (hasS) {
            ctx.startElement("scale", ElementFormat.SingleLine);
            ctx.attribute("x", m_scale.x);
            ctx.attribute("y", m_scale.y);
            ctx.attribute("z", m_scale.z);
            ctx.endElement();
        }
        ctx.endElement();       // composableGeometry
    }

    // //////////////////////////////////////// //
    // === HELPER METHODS FOR READING XML === //
    // //////////////////////////////////////// //

    /**
     * Reads a manufacturer element. See also {@link #readName(BasketXMLReader)}.
     *
     * @param reader The XML reader instance.
     * @param format The element format: 1 - {@code <manufacturer>}, 2 - {@code <manufacturer.2>}.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readManufacturer(BasketXMLReader reader, int format)
            throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        // Manufacturer data must come before series data in the file. readSeries checks a series
        // ID against m_manuId, which must already be read.
        if (!m_seriesId.isEmpty() || !m_seriesName.isEmpty()) {
            XML.error(sr, "<manufacturer> must not follow <series>");
        }
        String id;
        // Format 1 requires the id attribute; format 2 allows it to be missing, which reads as an
        // empty ID.
        if (format == 1) {
            id = XML.getAttribute(sr, "id");
        } else {
            id = XML.getAttribute(sr, "id", "");
        }
        if (!id.isEmpty() && !IDCheck.isValidManufacturerId(id)) {
            XML.invalidAttributeValue(sr, "id", id);
        }
        // Without an ID the names belong to this item alone and are kept in m_manuName. With an ID
        // they are registered on the basket under that ID, and the item's own name is emptied.
        TranslationMap hiddenName = id.isEmpty() ? new TranslationMap() : null;

        String tag;
        while ((tag = XML.readNextStartElementTag(sr)) != null) {
            switch (tag) {
                case "name":
                case "name.2":
                    if (hiddenName != null) {
                        hiddenName.readElement(sr);
                        continue;
                    }
                    Pair<LanguageTag, String> name = readName(reader);
                    String s = name.getSecond();
                    if (s.isEmpty()) {
                        // A named manufacturer must not have an empty name text.
                        XML.error(sr, "empty manufacturer name");
                    }
                    getBasket().addManufacturerName(id, name.getFirst(), s);
                    break;
                default:
                    XML.skipElement(sr);
                    continue;
            }
        }

        m_manuId = id;
        m_manuName = hiddenName != null ? hiddenName.asImmutableMap() : TranslationMap.EMPTY;
    }

    /**
     * Reads a series element. See also {@link #readName(BasketXMLReader)}.
     *
     * @param reader The XML reader instance.
     * @param format The element format: 1 - {@code <series>}, 2 - {@code <series.2>}.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readSeries(BasketXMLReader reader, int format)
            throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        String id;
        if (format == 1) {
            id = XML.getAttribute(sr, "id");
        } else {
            id = XML.getAttribute(sr, "id", "");
        }
        if (!id.isEmpty()) {
            if (!IDCheck.isValidSeriesId(id)) {
                XML.invalidAttributeValue(sr, "id", id);
            }
            // A series ID is accepted only after a manufacturer ID has been read.
            if (m_manuId.isEmpty()) {
                XML.error(sr, "series ID without manufacturer ID");
            }
        }
        // Same rule as for the manufacturer: names without an ID stay on the item, and names with
        // an ID go to the basket under (manufacturer ID, series ID).
        TranslationMap hiddenName = id.isEmpty() ? new TranslationMap() : null;

        String tag;
        while ((tag = XML.readNextStartElementTag(sr)) != null) {
            switch (tag) {
                case "name":
                case "name.2":
                    if (hiddenName != null) {
                        hiddenName.readElement(sr);
                        continue;
                    }
                    Pair<LanguageTag, String> name = readName(reader);
                    String s = name.getSecond();
                    if (s.isEmpty()) {
                        XML.error(sr, "empty series name");
                    }
                    getBasket().addSeriesName(m_manuId, id, name.getFirst(), s);
                    break;
                default:
                    XML.skipElement(sr);
                    continue;
            }
        }

        m_seriesId = id;
        m_seriesName = hiddenName != null ? hiddenName.asImmutableMap() : TranslationMap.EMPTY;
    }

    /**
     * Reads an artNr element. The type is indicated through the "type" attribute ("base", "final", "varcode"; others
     * are invalid).
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readArtNr(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        String type = XML.getAttribute(sr, "type");

        ArtSpecType nrType;
        switch (type) {
            case "base":
                nrType = ArtSpecType.Base;
                break;
            case "final":
                nrType = ArtSpecType.Final;
                break;
            case "varcode":
                nrType = ArtSpecType.VarCode;
                break;
            default:
                XML.invalidAttributeValue(sr, "type", type);
                // Ends the method for an unknown type, so nrType below always holds one of the
                // three accepted types.
                return;
        }

        String artNr = XML.readElementText(sr);
        switch (nrType) {
            case Base:
                m_baseArtNr = artNr;
                break;
            case Final:
                m_finalArtNr = artNr;
                break;
            case VarCode:
                m_varCode = artNr;
                break;
            default:
                break;
        }
    }

    /**
     * Reads a quantity element.
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readQuantity(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        m_quantity = XML.getDecimal64Attribute(sr, "count");
        XML.skipElement(sr);
    }

    /**
     * Reads an {@code <itemPrice>} element.
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readItemPrice(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        // Price data is read only when the reader allows it; otherwise the element is skipped and
        // the prices keep their current values.
        if (reader.isReadingOfPriceDataEnabled()) {
            String type = XML.getAttribute(sr, "type");
            boolean pd = XML.getBooleanAttribute(sr, "pd", false);
            Money price = Money.read(sr, false);
            switch (type) {
                case "purchase":
                    // Prices without pd="true" are read but not stored.
                    if (pd) { // only use pd prices
                        m_pdPurchasePrice = price;
                    }
                    break;
                case "sale":
                    if (pd) { // only use pd prices
                        m_pdSalesPrice = price;
                    }
                    break;
                default:
                    XML.invalidAttributeValue(sr, "type", type);
                    return;
            }
        }
        XML.skipElement(sr);
    }

    /**
     * Reads an element that contains a {@code "lang"} attribute and a (plain) text content. The method is used by
     * {@link #readManufacturer} and {@link #readSeries}.
     *
     * @param reader The XML reader instance.
     * @return The element's language attribute value (as {@link LanguageTag}, possibly
     *         {@link LanguageTag#UNDETERMINED}) and its text value.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private Pair<LanguageTag, String> readName(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        // A missing "lang" attribute gives LanguageTag.UNDETERMINED rather than an error.
        LanguageTag lang = XML.getAttribute(sr, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
        String text = XML.readElementText(sr);
        return new Pair<>(lang, text);
    }

    /**
     * Reads a {@code composableGeometry} element. If no composable geometry data is to be read, the element is just
     * skipped (without any data checks).
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readComposableGeometry(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        // When composable geometries are disabled the element is skipped unchecked, and the
        // geometry fields keep their defaults.
        if (!reader.isReadingOfComposableGeometriesEnabled()) {
            XML.skipElement(sr);
            return;
        }

        m_composeEnabled = XML.getBooleanAttribute(sr, "enabled", false);
        // The URI is taken as written, without the scheme and known-object checks of setGeometry.
        m_geometry = XML.getAttribute(sr, "geometry", XML.uriParser(), null);
        String tag;
        while ((tag = XML.readNextStartElementTag(sr)) != null) {
            switch (tag) {
                case "position":
                    readPosition(reader);
                    break;
                case "rotation":
                    readRotation(reader);
                    break;
                case "scale":
                    readScale(reader);
                    break;
                default:
                    XML.skipElement(sr);
                    continue;
            }
        }
    }

    /**
     * Reads a {@code position} element. The element's attributes (x/y/z) must be specified and must be finite.
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readPosition(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        double x = XML.getDoubleAttribute(sr, "x");
        double y = XML.getDoubleAttribute(sr, "y");
        double z = XML.getDoubleAttribute(sr, "z");
        Vector3 pos = new Vector3(x, y, z);
        if (!pos.isFinite()) {
            throw XML.newSchemaException(sr, "x/y/z not finite");
        }
        m_position = pos;
        XML.skipElement(sr);
    }

    /**
     * Reads a {@code rotation} element. The element's attributes (x/y/z/w) must be specified.
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readRotation(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        double x = XML.getDoubleAttribute(sr, "x");
        double y = XML.getDoubleAttribute(sr, "y");
        double z = XML.getDoubleAttribute(sr, "z");
        double w = XML.getDoubleAttribute(sr, "w");
        // Checking x/y/z/w is left to the Versor constructor. Its IllegalArgumentException is
        // turned into a schema error that carries the stream position.
        try {
            m_rotation = new Versor(x, y, z, w);
        } catch (IllegalArgumentException ex) {
            throw XML.newSchemaException(sr, ex.getMessage());
        }
        XML.skipElement(sr);
    }

    /**
     * Reads a {@code scale} element. The element's attributes (x/y/z) must be specified and must be finite.
     *
     * @param reader The XML reader instance.
     * @throws XMLStreamException Thrown if a stream processing error occurred.
     * @throws XMLSchemaException The XML data is syntactically wrong.
     */
    private void readScale(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
        XMLStreamReader sr = reader.getStreamReader();
        double x = XML.getDoubleAttribute(sr, "x");
        double y = XML.getDoubleAttribute(sr, "y");
        double z = XML.getDoubleAttribute(sr, "z");
        Vector3 scale = new Vector3(x, y, z);
        if (!scale.isFinite()) {
            throw XML.newSchemaException(sr, "x/y/z not finite");
        }
        m_scale = scale;
        XML.skipElement(sr);
    }

    // /////////////////////// //
    // === MISCELLANEOUS === //
    // /////////////////////// //

    /**
     * Updates a MD5 message digest with the string specified via {@code s}. The updating is equivalent to:
     * {@code md.update(s.getBytes(StandardCharsets.UTF_8))} followed by {@code md.update((byte)0)}. The zero-byte
     * separates consecutive strings (so that "a" + "b" differs from "ab").
     *
     * @param md The target message digest instance.
     * @param s  The string to be used as input for the digest.
     */
    private void mdUpdate(MessageDigest md, String s) {
        md.update(s.getBytes(StandardCharsets.UTF_8));
        // An empty string still adds its zero byte, so an empty field also moves the bytes of the
        // fields after it.
        md.update((byte) 0);      // avoid ambiguities
    }

    /**
     * Applies the price profile to this item; currently does nothing.
     */
    private void applyPriceProfile() {
    }

    // //////////////////////////// //
    // === PRIVATE SUPPORT (3) === //
    // //////////////////////////// //

    /**
     * Returns the article number prefix for user articles, as specified through the session property
     * {@code egr.eai.basket.UserArticleNumberPrefix}. The default value is the empty string.
     *
     * @return The article number prefix.
     */
    private String getArtNrPrefix() {
        // Read on every call, so a changed session property takes effect on the next copy.
        return Funcs.getProperty(getSession(), "egr.eai.basket.UserArticleNumberPrefix", "");
    }

    /**
     * Retrieves the special article scheme of the package of the specified OFML article item. If the article data or
     * the package can not be found, an empty string is returned.
     *
     * @param src   The OFML article item.
     * @return The special code scheme; the returned value is guaranteed to be non-{@code null}.
     * @throws InconsistentStateException If the underlying Basket has an inconsistent state.
     */
    private String getCodeScheme(OFMLArticleItem src) throws InconsistentStateException {
        try {
            PackageId progId = src.getProgId();
            CatalogId catalogId = src.getCatalog().getCatalogId();
            IPackage pkg = getBasket().getPackageManager().resolvePartialPackageId(progId, catalogId);
            // A package without a special scheme gives "", just like a package that is not found.
            // Other exceptions are passed on.
            return Strings.gEnsureNonNull(pkg.getSpecialArticleScheme());
        } catch (ArticleDataNotFoundException | PackageNotFoundException ex) {
            return "";
        }
    }

    /**
     * Encodes the specified article spec using the specified special code scheme. Letters, digits, '_' and ' ' are
     * copied, '*' inserts the whole spec, '?' inserts the next character of the spec.
     *
     * @param scheme The special code scheme; must not be {@code null}.
     * @param spec   The article spec; must not be {@code null}. An empty string is acceptable.
     * @return The encoded string; guaranteed to be not {@code null}.
     */
    private String encodeSpecialArticleSpec(String scheme, String spec) {
        // Builds the number from the scheme one character at a time. ASCII letters, digits, '_'
        // and ' ' are copied as they are. '*' appends the whole spec and does not move the '?'
        // cursor. Each '?' appends the next unused spec character, or nothing once the spec is
        // used up. Every other character is dropped. Example: scheme "X?-?*" with spec "AB12"
        // gives "X" + "A" + "B" + "AB12" = "XABAB12"; the '-' is lost. The capacity len + keysLen
        // is only a starting size, because several '*' can make the result longer.
        int len = scheme.length();
        int keysLen = spec.length();
        StringBuilder str = new StringBuilder(len + keysLen);
        int splIndex = 0, splKeyIndex = 0;
        for (; splIndex < len; splIndex++) {
            char ch = scheme.charAt(splIndex);

            if (CType.isAsciiAlNum(ch) || ch == '_' || ch == ' ') {
                str.append(ch);
            } else if (ch == '*') {
                str.append(spec);
            } else if (ch == '?') {
                if (splKeyIndex < keysLen) {
                    str.append(spec.charAt(splKeyIndex++));
                }
            }

            // ignore any other character
        }

        return str.toString();
    }

    /**
     * Initializes a user description of this item from the OFML source item.
     * <p>
     * The user description of the source (merged with its description) is used if present, otherwise its description.
     * Missing parent translation entries are added.
     *
     * @param src  The source article item.
     * @param type The type of description to process.
     * @param languages The language list used for adding missing translations.
     */
    private void initDescription(IOFMLArticleItem src, DescrType type, LanguageList languages) {
        PMLTextMap userTranslations = src.getUserDescription(type);
        PMLTextMap origTranslations = src.getDescription(type);

        // A non-empty user description is merged with the original description; otherwise the
        // original is used alone.
        origTranslations = userTranslations.isEmpty() ? origTranslations
                : TranslatedText.merge(userTranslations, origTranslations);

        // Adds parent language entries for the given languages before the map is stored.
        origTranslations = TranslatedText.addMissingParentEntries(origTranslations, languages);

        getUserDescriptionMapSetter(type).accept(origTranslations);
    }

    /**
     * Every failure gives null. The caller turns null into PartGeometry.INVALID, so the failure is
     * remembered until setGeometry is called again.
     */
    private PartGeometry getPartGeometry(URI geomURI) {
        URI objURL = getSession().getCachedObjectURL(geomURI, null);
        if (objURL == null) {
            log().debug("no cached object found for URI %s", geomURI);
            return null;
        }

        // Only local file URLs can be hashed and parsed; any other cached URL makes the geometry
        // unusable.
        if (!objURL.isAbsolute() || !objURL.getScheme().equals("file")) {
            // not a file URL
            log().debug("URL for object %s does not have scheme 'file'", geomURI);
            return null;
        }

        Path path = Paths.gURItoPath(objURL);
        try {
            Digest md5 = computeGeometryChecksum(geomURI, path);
            List<PackageInformation> pkgs = collectRequiredPackages(path);
            return new PartGeometry(path, md5, pkgs);
        } catch (IOException | SAXException ex) {
            log().errp("geometry '%s' can not be used (%s)", path, ex.getMessage());
            return null;
        }
    }

    /**
     * Only ".gfx" files are parsed; every other geometry has no package requirements and gives an
     * empty list.
     */
    private List<PackageInformation> collectRequiredPackages(Path path) throws IOException, SAXException {
        String fileName = path.getFileName().toString();
        if (!fileName.endsWith(".gfx")) {
            return Immutable.emptyList();
        }

        // A set, so a package referenced many times in the file is resolved once.
        HashSet<PackageId> packages = new HashSet<>();
        try (InputStream strm = Files.newInputStream(path)) {
            Document doc = XML.newDOMDocument(strm);
            NodeList nodes = doc.getElementsByTagName("geometry");
            int n = nodes.getLength();
            for (int i = 0; i < n; ++i) {
                checkGeometryElement((Element) nodes.item(i), packages);
            }

            nodes = doc.getElementsByTagName("omatsMaterial");
            n = nodes.getLength();
            for (int i = 0; i < n; ++i) {
                checkOMatsMaterialElement((Element) nodes.item(i), packages);
            }
        }

        IPackageManager packageManager = getBasket().getPackageManager();
        HashMap<CatalogId, ArrayList<PackageId>> updatePackages = new HashMap<>();
        for (PackageId pkgId : packages) {
            // Packages that partially match egr/afml are never resolved and never appear in the
            // result.
            if (!pkgId.isPartialMatch(s_egrAfmlId)) {
                try {
                    IPackage pkg = packageManager.resolvePartialPackageId(pkgId, null);
                    // The partial ID from the file is replaced by the fully resolved ID before it
                    // is grouped.
                    pkgId = pkg.getPackageId();
                    // A package is listed under every catalog of every profile it has. Example: a
                    // package with profiles for catalogs C1 and C2 appears in both entries.
                    for (IPackageProfile pp : pkg.getPackageProfiles()) {
                        for (ICatalogProfile cp : pp.getCatalogProfiles()) {
                            CatalogId catalogId = cp.getCatalogId();
                            ArrayList<PackageId> toUpdate = updatePackages.get(catalogId);
                            if (toUpdate == null) {
                                toUpdate = new ArrayList<>();
                                updatePackages.put(catalogId, toUpdate);
                            }
                            toUpdate.add(pkgId);
                        }
                    }
                } catch (PackageNotFoundException e) {
                    // An unresolved reference rejects the whole geometry file instead of being
                    // skipped.
                    throw new FileFormatException(String.format(Locale.ROOT, "reference to unknown package %s",
                            pkgId));
                }
            }
        }
        // The order of the result follows HashMap iteration and is not specified; idx always ends
        // equal to the map size.
        PackageInformation[] result = new PackageInformation[updatePackages.size()];
        int idx = 0;
        for (Map.Entry<CatalogId, ArrayList<PackageId>> e : updatePackages.entrySet()) {
            result[idx++] = new PackageInformation(e.getKey(), e.getValue());
        }
        return Immutable.wrap(result, idx);
    }

    private void checkGeometryElement(Element elem, HashSet<PackageId> packages) throws FileFormatException {
        String path = elem.getAttribute("path");
        if (Strings.gIsNullOrEmpty(path)) {
            throw new FileFormatException("'path' attribute of <geometry> element missing or empty");
        }
        PackageId pkgId = getOFMLNamePackage(path);
        if (pkgId == null) {
            throw new FileFormatException(String
                    .format(Locale.ROOT, "'path' attribute value of <geometry> element is not a valid OFML resource name: %s", path));
        }
        packages.add(pkgId);
    }

    private void checkOMatsMaterialElement(Element elem, HashSet<PackageId> packages) throws FileFormatException {
        String params = elem.getAttribute("parameters");
        if (Strings.gIsNullOrEmpty(params)) {
            throw new FileFormatException("'parameters' attribute of <omatsMaterial> element missing or empty");
        }
        // The attribute must start with '$'; the rest is a list of commands separated by ';'. Only
        // "tex image", "bumps" and "cube" commands name a resource. All others, including empty
        // commands from a trailing ';', are ignored.
        if (params.charAt(0) != '$') {
            throw new FileFormatException("'parameters' attribute value of <omatsMaterial> element does not start with '$'");
        }

        String[] commands = Strings.gSplit(params.substring(1), ';');
        for (String cmd : commands) {
            cmd = Strings.gTrim(cmd);
            String path = null;
            if (cmd.startsWith("tex ")) {
                cmd = Strings.gTrim(cmd.substring(4));
                // Under "tex", only the "image" sub-command carries a resource; other "tex" forms
                // add no package.
                if (cmd.startsWith("image ")) {
                    path = cmd.substring(6);
                }
            } else if (cmd.startsWith("bumps ")) {
                path = cmd.substring(6);
            } else if (cmd.startsWith("cube ")) {
                path = cmd.substring(5);
            }
            if (path != null) {
                path = Strings.gTrim(path);

                // skip the first token; the rest is the resource name
                int idx = 0;
                final int len = path.length();
                while (idx < len && !CType.isAsciiSpace(path.charAt(idx))) {
                    ++idx;
                }
                path = Strings.gTrim(path.substring(idx));

                PackageId pkgId = getOFMLNamePackage(path);
                if (pkgId == null) {
                    throw new FileFormatException(String.format(Locale.ROOT,
                            "image reference in 'parameters' attribute of <omatsMaterial> element is not a valid OFML resource name: %s", path));
                }
                packages.add(pkgId);
            }
        }
    }

    private PackageId getOFMLNamePackage(String path) {
        try {
            ORI ori = ORI.parse(path);
            // Only absolute names in the OFML scheme count. A name whose package ID has a version,
            // or that does not parse, gives null, and the callers then reject the file.
            if (ori.getScheme() == ORI.Scheme.OFML && !ori.isRelative()) {
                PackageId pkgId = ori.getPackageId();
                return pkgId.hasVersion() ? null : pkgId;
            }
        } catch (ParseException ex) {
            // ignore
        }
        return null;
    }

    private Digest computeGeometryChecksum(URI geomURI, Path path) {
        // An "imp" URI whose scheme-specific part has 32 characters is taken as the hex form of
        // the 16-byte MD5, so the file is not read. A part that does not parse falls through to
        // hashing the file contents.
        if (geomURI.getScheme().equals("imp")) {
            String spec = geomURI.getSchemeSpecificPart();
            if (spec != null && spec.length() == 32) {
                try {
                    return Digest.fromHexString(spec);
                } catch (IllegalArgumentException ex) {
                    // ignore
                }
            }
            // fall back to actual file checksum
        }

        try {
            MessageDigest md = Util.gNewMD5MessageDigest();
            try (FileChannel cha = FileChannel.open(path)) {
                // The file is streamed through a 16 KiB buffer. flip() before update and clear()
                // after are both needed, or bytes are skipped or hashed twice. An I/O failure
                // gives null, which getPartGeometry still stores in the PartGeometry.
                ByteBuffer buf = ByteBuffer.allocateDirect(16384);
                while (cha.read(buf) != -1) {
                    buf.flip();
                    md.update(buf);
                    buf.clear();
                }
            }
            return new Digest(md);
        } catch (IOException ex) {
            log().errp(ex, "failed to compute message digest of %s", path);
            // A null checksum is not an error for the caller; the geometry is still built with it.
            return null;
        } catch (IllegalArgumentException | FileSystemNotFoundException ex) {
            log().debug(ex);
            return null;
        }
    }

    // ////////////////////////// //
    // === STATIC HELPERS === //
    // ////////////////////////// //

    /**
     * Static class wrapping the translations of "special".
     */
    private static final class Special {

        /**
         * Translations of "special".
         * <ul>
         * <li>cs ATYP</li>
         * <li>da SPECIAL</li>
         * <li>de SONDER</li>
         * <li>en SPECIAL</li>
         * <li>es ESPECIAL</li>
         * <li>fr SPECIFIQUE</li>
         * <li>it SPECIALE</li>
         * <li>nl SPECIAAL</li>
         * <li>pl Dodatkowo</li>
         * <li>pt SPECIAL</li>
         * <li>ro SPECIAL</li>
         * <li>ru Специальный</li>
         * <li>sv SPECIAL</li>
         * <li>tr SPECIAL</li>
         * </ul>
         */
        static final TrStrSet INSTANCE;

        static {
            TrStrSet translations = new TrStrSet();
            final String SPECIAL = "SPECIAL";
            translations.set("cs", "ATYP");
            translations.set("da", SPECIAL);
            translations.set("de", "SONDER");
            translations.set("en", SPECIAL);
            translations.set("es", "ESPECIAL");
            translations.set("fr", "SPECIFIQUE");
            translations.set("it", "SPECIALE");
            translations.set("nl", "SPECIAAL");
            translations.set("pl", "Dodatkowo");
            translations.set("pt", SPECIAL);
            translations.set("ro", SPECIAL);
            translations.set("ru", "Специальный");
            translations.set("sv", SPECIAL);
            translations.set("tr", SPECIAL);
            translations.set("", SPECIAL);  // fallback entry
            INSTANCE = translations;
        }
    }
}
