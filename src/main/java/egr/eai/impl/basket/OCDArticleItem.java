/*
 * Wraps an OCD product configuration as an article item in a basket. Identity, descriptions,
 * property access and prices are read from the configuration. Language choice matches the caller's
 * list against the languages of the product package. The item itself holds the quantity,
 * inactive-position state, packaging info, a lazily looked-up catalog image pair and a cached
 * merge digest; the digest is dropped whenever notifyUpdateItem runs. New instances come only from
 * newInstance, which builds the item and then places it at an insert position. Property writes
 * clear the catalog image cache, and digest and checksum updates add configuration identity and
 * prices to the inherited scheme.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetPropDefFlag;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.IUserArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PreConfigurationData;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IPriceItem;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.SetPropValueFlag;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.EvalException;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ocd.OCDException;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.IPropDef;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.epr.Checksum;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.LanguageTags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Util;
import egr.generic.gdr.GDRValue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Basket item for one configured OCD article: it is always its own main article, has no
 * sub-articles, and accepts only the child item types listed in isPermittedChildType.
 */
final class OCDArticleItem
extends ArticleItem implements IOCDArticleItem, IPropertySupport
{
    /**
     * Never null and set once in the constructor; every article identity, text, property and price
     * value is read through it on each call rather than cached.
     */
    private final IOCDConfiguration m_cfg;
    /**
     * True once getCatalogImageAndIcon has run its lookup. It is needed because m_catImg may
     * legitimately stay null after a lookup, so null alone cannot mean "not looked up yet".
     */
    private boolean m_catImgValid;
    /**
     * Result of the catalog image lookup, or null; only meaningful while m_catImgValid is true.
     */
    private Pair<Path,Path> m_catImg;
    /**
     * Starts at one; setQuantity only ever stores non-null, finite values.
     */
    private Decimal64 m_quantity = Decimal64.ONE;
    /**
     * Per-position inactive state. It feeds the digest, is cleaned and updated by the methods
     * below, and loses a pricing procedure whenever removeItemCalculation removes one.
     */
    private final InactivePositionState m_inactiveState;
    /**
     * The OCD data have no packaging, so it holds only what is set on the item.
     */
    private final PackagingInfo m_packInfo;
    /**
     * Lazily computed merge digest; null means it must be recomputed. notifyUpdateItem resets it
     * so it never outlives a change reported through that method.
     */
    private Digest m_mergeDigest;

    /**
     * Private so that construction always goes through newInstance. super(e) must run first, so
     * the null check on cfg follows it.
     */
    private OCDArticleItem(Basket e, IOCDConfiguration cfg)
    {
        super(e);

        if (cfg == null)
            throw new NullArgumentException("cfg");
        m_cfg = cfg;

        m_inactiveState = new InactivePositionState(e);
        // Packaging info is bound to this item; the field comment explains why it carries only
        // values set on the item.
        m_packInfo = new PackagingInfo(this);
    }

    /**
     * Keeps construction and initialize(pos) together so callers only receive an item already
     * placed at pos; an InconsistentStateException from initialize propagates and the half-built
     * item is discarded.
     */
    static OCDArticleItem newInstance(
        Basket e, InsertPosition pos, IOCDConfiguration cfg)
        throws InconsistentStateException
    {
        OCDArticleItem newInst = new OCDArticleItem(e, cfg);
        newInst.initialize(pos);
        return newInst;
    }

// region overrides of ArticleItem

    @Override
    public ItemType getItemType()
    {
        return ItemType.OCDArticle;
    }

    @Override public BasicInactivePositionState getInactivePositionState()
    {
        return m_inactiveState;
    }

    public void updateInactivePositionState(
        String posId, boolean inactive, Optional<Boolean> withAltState,
        boolean updPrice)
        throws ArgumentException
    {
        // update returns true only when something actually changed. Only then is a price and
        // alternative-state update reported, which also clears the merge digest through the
        // notifyUpdateItem override.
        if (m_inactiveState.update(posId, inactive, withAltState, updPrice))
        {
            notifyUpdateItem(new Flags<>(UpdateFlag.UpdatePrice,
                UpdateFlag.AltStateChange));
        }
    }

    public void cleanupInactivePositionSet()
    {
        m_inactiveState.cleanup();
    }

    @Override public boolean isVisibleItem(IBasketViewConfig viewCfg)
        throws InconsistentStateException
    {
        // The view configuration is ignored; this item is shown in every view.
        return true;
    }

    @Override public boolean isExpandedItem(IBasketViewConfig viewCfg)
        throws InconsistentStateException
    {
        return true;
    }

// #endregion

// region overrides of BasketArticleItem

    @Override
    public CatalogId getCatalogId()
    {
        // Read from the product database on each call.
        CatalogId catId = m_cfg.getProductDatabase().getCatalogId();
        // compatibility ids are not reported as catalog ids
        return catId.isCompatibilityId() ? null : catId;
    }

    @Override
    public String getManufacturerId()
    {
        return m_cfg.getManufacturerId();
    }

    @Override
    public String getSeriesId()
    {
        return m_cfg.getSeriesId();
    }

    @Override
    public String getArticleSpec(ArtSpecType type)
        throws DatabaseException, DataProcessingException
    {
        // Maps each specification type to its configuration getter. Default is rejected
        // explicitly, and any other value throws IllegalArgumentException.
        switch (type)
        {
            case Base:
                return m_cfg.getArticleId();

            case Final:
                return m_cfg.getFinalArticleSpec();

            case VarCode:
                return m_cfg.getVariantCode();

            case OFMLVarCode:
                return m_cfg.getOFMLVariantCode();

            case Default:
                throw new UnsupportedOperationException(
                    "argument value not supported");

            default:
                throw new IllegalArgumentException("type");
        }
    }

    public boolean getUseFinalArtNr()
    {
        return false;
    }

// #endregion

// region Implementation of IBasketArticleItem

    @Override
    public PMLText getDescription(
        DescrType type, LanguageList langs)
    {
        // A single language is resolved first: the first requested language the package supports,
        // or a fallback (see getFirstSupportedLanguage). A null list throws NullArgumentException.
        final String lang = getFirstSupportedLanguage(langs);
        final String str;
        switch (type)
        {
            case Short:
                str = m_cfg.getShortText(lang);
                break;

            case Long:
                str = m_cfg.getLongText(lang);
                break;

            case Features:
                str = m_cfg.getFeatureDescription(lang);
                break;

            case Default:
                // default to long description; must be consistent with
                // setting of 'DEFAULT' in  ArticleDescriptionMode
                assert ArticleDescriptionMode.DEFAULT
                    == ArticleDescriptionMode.Long;
                str = m_cfg.getLongText(lang);
                break;

            default:
                throw new IllegalArgumentException(
                    "type: invalid description type: " + type);
        }

        // The configuration returns plain strings, so the result is always wrapped as plain text
        // with no markup.
        return PlainText.of(str);
    }

    @Override
    public PMLTextMap getDescription(DescrType type)
    {
        // Unlike the overload above, this one ignores caller preferences and produces one entry
        // per package language, using the same type-to-text mapping.
        LanguageList langs = m_cfg.getProductDatabase()
            .getPackage().getLanguages();
        PMLTextMap dest = new PMLTextMap(langs.size());
        for (String lang : langs)
        {
            final String str;
            switch (type)
            {
                case Short:
                    str = m_cfg.getShortText(lang);
                    break;

                case Long:
                    str = m_cfg.getLongText(lang);
                    break;

                case Features:
                    str = m_cfg.getFeatureDescription(lang);
                    break;

                case Default:
                    // see above
                    assert ArticleDescriptionMode.DEFAULT
                        == ArticleDescriptionMode.Long;
                    str = m_cfg.getLongText(lang);
                    break;

                default:
                    throw new IllegalArgumentException(
                        "invalid description type " + type);
            }

            // Empty texts are left out, and a language string that LanguageTag rejects is silently
            // dropped. For example, three package languages with one empty long text give a map
            // with two entries.
            if (!str.isEmpty())
            try
            {
                dest.put(LanguageTag.getInstance(lang), PlainText.of(str));
            }
            catch (IllegalArgumentException ignored) {}
        }
        return dest;
    }

    @Override
    public ArticleDescriptionMode getDescriptionMode()
    {
        return ArticleDescriptionMode.DEFAULT;
    }

// #endregion

// region Implementation of IPropertySupport

    public String getPropertyTitle()
    {
        return "";
    }

    public IPropDef getPropertyDefinition(PropId id,
        LanguageList langs, Flags<GetPropDefFlag> flags)
        throws UnknownPropertyException, DatabaseException, OCDException
    {
        // The language is resolved from the caller's list and the currency is taken from the
        // basket; both are passed to the configuration together with 0 for the option limit.
        final String lang = getFirstSupportedLanguage(langs);
        final Currency cur = getBasket().getCurrency();
        return m_cfg.getPropertyDefinition(id, lang, cur, 0);
    }

    public List<? extends IPropDef> getPropertyDefinitions(
        LanguageList langs, Flags<GetPropDefFlag> flags)
        throws DataAccessException, EvalException
    {
        final String lang = getFirstSupportedLanguage(langs);
        final Currency cur = getBasket().getCurrency();
        // Same resolution as getPropertyDefinition, but returns the definitions of all properties
        // of the configuration.
        return m_cfg.getPropertyDefinitions(lang, cur, 0);
    }

    public String getPropInfo(PropId propId,
        GDRValue ofmlValue, String lang)
        throws DataRegistrationException, DatabaseException,
            DataProcessingException, PropertyValueException
    {
        // All three arguments are required. Checking them here happens before any database is
        // opened.
        if (propId == null)
            throw new NullArgumentException("propId");
        if (ofmlValue == null)
            throw new NullArgumentException("ofmlValue");
        if (lang == null)
            throw new NullArgumentException("category");

        IOCDProductDb productDatabase = m_cfg.getProductDatabase();

        final CatalogId catalogId = productDatabase.getCatalogId();
        final PackageId packageId = productDatabase.getPackageId();
        // OAM and ODB lookups are keyed by the base article number, not the final specification.
        final String baseArtSpec = getArticleSpec(ArtSpecType.Base);

        String propInfo = "";

        // Attention: first check property info of OAM
        // and if no value there get property info of ODB

        final IOFMLManager ofmlManager = getBasket().getOFMLManager();
        // The OAM database for the same catalog and package is closed by try-with-resources. If
        // openOAMDatabase returns null, the OAM step is skipped and propInfo stays empty.
        try (IOAMDatabase oamDatabase = ofmlManager.openOAMDatabase(
            catalogId, packageId))
        {
            if (oamDatabase != null)
            {
                // OAM expects the product-data form of the value, so the OFML value is first
                // converted by the product database for this article and property.
                GDRValue prodDataValue = productDatabase.getProdDataValue(
                    baseArtSpec, propId, ofmlValue);

                propInfo = oamDatabase.getPropInfo(
                    propId, prodDataValue, lang);
            }
        }

        // The ODB is consulted only when OAM was absent or returned an empty string, so a
        // non-empty OAM text always wins.
        if (propInfo.isEmpty())
            propInfo = productDatabase.getPropInfo(
                baseArtSpec, propId, ofmlValue, lang);

        return propInfo;
    }

    public Flags<PropChangeFlag> setPropertyValue(PropId propId,
        GDRValue ofmlValue, Flags<SetPropValueFlag> flags)
        throws UnknownPropertyException, ReadOnlyPropertyException,
            PropertyValueException, DataAccessException, EvalException
    {
        // The cache is cleared before the configuration is changed, so even if setPropertyValue
        // throws, the next getCatalogImageAndIcon call repeats the lookup.
        m_catImgValid = false;
        m_catImg = null;

        return m_cfg.setPropertyValue(propId, ofmlValue, flags);
    }

    public List<Pair<String, String>> getPropertyGroups(LanguageList langs)
        throws DataAccessException
    {
        final String lang = getFirstSupportedLanguage(langs);
        // Returns property classes for the resolved language, as string pairs produced by the
        // configuration.
        return m_cfg.getPropertyClasses(lang);
    }

// #endregion

// region Implementation of IBasketArticleItem

    @Override
    public List<ArticleFeature> getArticleFeatures(
        LanguageList langs, Flags<GetArticleFeaturesFlag> flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

// #endregion

// region Implementation PricingSupport

    @Override
    public Money getPDPurchasePrice() throws DatabaseException, OCDException
    {
        // getArticlePrice returns a top price item plus its component items, or null when no price
        // exists. In that case Money.INVALID is returned instead of throwing.
        final Currency curr = getBasket().getCurrency();
        Pair<IPriceItem,List<? extends IPriceItem>> price =
            m_cfg.getArticlePrice(curr);
        if (price == null)
            return Money.INVALID;
        IPriceItem item = price.getFirst();
        // The purchase price is taken from the top item only; components are handled separately in
        // getPDPurchasePriceComponents.
        return item.getPurchasePrice();
    }

    @Override
    public List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs)
        throws DatabaseException, OCDException
    {
        // A missing price gives an empty list, not an error.
        final Currency curr = getBasket().getCurrency();
        Pair<IPriceItem,List<? extends IPriceItem>> price =
            m_cfg.getArticlePrice(curr);
        if (price == null)
            return Collections.emptyList();

        final LanguageTags supportedLangs = getSupportedLanguages();
        final String lang = getFirstSupportedLanguage(langs);

        // Component items come from the second half of the price pair. Items whose purchase price
        // is null are skipped, so the list can be shorter than priceItems.
        List<? extends IPriceItem> priceItems = price.getSecond();
        ArrayList<PriceComponent> destComponents =
            new ArrayList<>(priceItems.size());
        for (IPriceItem i : priceItems)
        {
            Money p = i.getPurchasePrice();
            if (!p.isNull())
            {
                // Texts are requested for the package's language tags, and the caller's resolved
                // language is also stored as undetermined (see makeTranslationMap).
                TranslationMap texts = makeTranslationMap(i, supportedLangs, lang);
                destComponents.add(new PriceComponent(texts, p));
            }
        }

        return destComponents;
    }

    @Override
    public Money getPDSalesPrice()
        throws DatabaseException, OCDException
    {
        // Falls back from sales to net to gross price. For example, a null sales price with a net
        // price of 100 returns 100; if both are null, the gross price is returned even when it is
        // null as well.
        final Currency curr = getBasket().getCurrency();
        Pair<IPriceItem,List<? extends IPriceItem>> price =
            m_cfg.getArticlePrice(curr);
        if (price == null)
            return Money.INVALID;

        IPriceItem topItem = price.getFirst();
        Money f1 = topItem.getSalesPrice();
        if (!f1.isNull())
            return f1;

        Money f2 = topItem.getNetSalesPrice();
        return f2.isNull() ? topItem.getGrossSalesPrice() : f2;
    }

    @Override
    public List<PriceComponent> getPDSalesPriceComponents(LanguageList langs)
        throws DatabaseException, OCDException
    {
        final Currency curr = getBasket().getCurrency();
        Pair<IPriceItem,List<? extends IPriceItem>> price =
            m_cfg.getArticlePrice(curr);
        if (price == null)
            return Collections.emptyList();

        IPriceItem topItem = price.getFirst();
        // The price type is chosen from the top item with the same fallback order as
        // getPDSalesPrice and then applied to every component. This keeps the components on the
        // same basis as the total; if the top item has no price of any type, the list is empty.
        final int whichPriceType; // 0 sales, 1 net, 2 gross
        if (!topItem.getSalesPrice().isNull())
            whichPriceType = 0;
        else if (!topItem.getNetSalesPrice().isNull())
            whichPriceType = 1;
        else if (!topItem.getGrossSalesPrice().isNull())
            whichPriceType = 2;
        else
            return Collections.emptyList();

        final LanguageTags supportedLangs = getSupportedLanguages();
        final String lang = getFirstSupportedLanguage(langs);

        List<? extends IPriceItem> priceItems = price.getSecond();

        ArrayList<PriceComponent> destComponents =
            new ArrayList<>(priceItems.size());
        for (IPriceItem i : priceItems)
        {
            final Money p;
            switch (whichPriceType)
            {
                case 0:
                    p = i.getSalesPrice();
                    break;

                case 1:
                    p = i.getNetSalesPrice();
                    break;

                case 2:
                    p = i.getGrossSalesPrice();
                    break;

                default:
                    assert false;
                    p = Money.INVALID;
                    break;
            }
            // Components without a price of the chosen type are skipped, even if another type is
            // set on them.
            if (!p.isNull())
            {
                TranslationMap texts = makeTranslationMap(i, supportedLangs, lang);
                destComponents.add(new PriceComponent(texts, p));
            }
        }

        return destComponents;
    }

    @Override
    public Decimal64 getQuantity()
    {
        // Same stored value as getItemQuantity; no scaling by a parent quantity happens here.
        return m_quantity;
    }

    public Decimal64 getItemQuantity()
    {
        return m_quantity;
    }

//#endregion

// region Implementation IOCDArticleItem

    @Override
    public Pair<java.nio.file.Path, java.nio.file.Path> getCatalogImageAndIcon()
    {
        // The lookup runs at most once until setPropertyValue resets the flag. The flag is set
        // first, so a missing catalog manager or catalog id still counts as looked up and null is
        // returned from then on.
        if (!m_catImgValid)
        {
            m_catImgValid = true;
            ICatalogManager catMan = getBasket().getCatalogManager();
            if (catMan != null)
            {
                // Uses the database's catalog id directly rather than getCatalogId(), so
                // compatibility ids are also used for the image lookup.
                CatalogId catId = m_cfg.getProductDatabase().getCatalogId();
                if (catId != null)
                {
                    m_catImg = lookupCatalogImage(catMan.getCatalog(catId));
                }
            }
        }
        return m_catImg;
    }

    @Override
    public URI getGeneratedImage(IImageExportSetup imgSetup, String poseId)
        throws ArgumentException
    {
        // Rejected once the item is disposed. poseId is replaced by its validated form before it
        // is used as the image key.
        checkDisposed();

        if (imgSetup == null)
            throw new NullArgumentException("setup");
        poseId = IDCheck.validateUnicodeIdentifier("tag", poseId);

        // The image is stored under the pose only when generation returned a URI; a null result
        // leaves the stored images unchanged and is returned as is.
        URI uri = getBasket().generateArticleImage(this, imgSetup, true);
        if (uri != null)
            setImage(poseId, uri);
        return uri;
    }

    @Override
    public URI getExportedGeometry(IGeometryExportSetup geoSetup)
    {
        // Delegates fully to the basket with this item as the source.
        return getBasket().getExportedGeometry(this, geoSetup);
    }

    @Override
    public ConfigDependentMediaInfo getConfigDependentMedia(
        String tag, String code, String preference)
        throws ArgumentException,
            DatabaseException, DataProcessingException,
            PackageNotFoundException
    {
        // All three filter strings are required.
        if (tag == null)
            throw new NullArgumentException("mediaType");
        if (code == null)
            throw new NullArgumentException("filter");
        if (preference == null)
            throw new NullArgumentException("preferences");

        IOCDProductDb pdb = m_cfg.getProductDatabase();
        CatalogId catId = pdb.getCatalogId();
        PackageId pkgId = pdb.getPackageId();
        String artNr = getArticleSpec(ArtSpecType.Base);
        // Media are matched on the base article number together with the OFML variant code, not
        // the plain variant code.
        String variantCode = getArticleSpec(ArtSpecType.OFMLVarCode);

        IOFMLManager ofmlMan = getBasket().getOFMLManager();

        // The OFML database for this catalog and package is closed on every exit path, including
        // the return inside the block.
        try (IOFMLDatabase ofmlDb = ofmlMan.openOFMLDatabase(catId, pkgId))
        {
            List<ConfigDependentMediaInfo> mediaList =
                ofmlDb.getConfigDependentMediaData().fetchMediaInfo(
                    artNr, variantCode, tag, code, preference);

            final int max = mediaList.size();
            ConfigDependentMediaInfo destMediaInfo = null;
            int i = 0;
            // Walks the list, which is assumed to be sorted by decreasing weight, and keeps the
            // first entry. A kept entry without a file path may be replaced by a later entry of
            // equal weight, and the walk stops at the first file path or at a lighter weight. For
            // example, weights [5 without path, 5 with path, 3] select the second entry, while [5
            // without path, 3 with path] stop at 3 and give null.
            while (i < max)
            {
                ConfigDependentMediaInfo m = mediaList.get(i++);

                // NOTE -- List sorted by weight; decreasing
                if (destMediaInfo != null)
                {
                    int w1 = destMediaInfo.getWeight();
                    int w2 = m.getWeight();
                    if (w1 > w2)
                        break;
                }

                if (destMediaInfo == null ||
                    destMediaInfo.getFilePath() == null)
                    destMediaInfo = m;

                if (destMediaInfo.getFilePath() != null)
                    break; // stop after first use media found
            }

            // An entry without a file path is never returned; an empty list or no usable entry
            // gives null.
            if (destMediaInfo == null ||
                destMediaInfo.getFilePath() == null)
            {
                destMediaInfo = null;
            }

            return destMediaInfo;
        }
    }

    @Override
    public List<ConfigDependentMediaInfo> getAllConfigDependentMedia()
        throws DatabaseException, DataProcessingException,
            PackageNotFoundException
    {
        IOCDProductDb pdb = m_cfg.getProductDatabase();
        CatalogId catalogId = pdb.getCatalogId();
        PackageId packageId = pdb.getPackageId();
        String artNr = getArticleSpec(ArtSpecType.Base);
        String variantCode = getArticleSpec(ArtSpecType.OFMLVarCode);

        IOFMLManager ofmlMan = getBasket().getOFMLManager();
        try (IOFMLDatabase ofmlDb = ofmlMan.openOFMLDatabase(catalogId, packageId))
        {
            // Returns every media entry for the article and OFML variant code, without tag, code
            // or preference filtering.
            return ofmlDb.getConfigDependentMediaData().fetchMediaInfo(artNr, variantCode);
        }
    }

// #endregion

// region Implementation of IBasketItem

    @Override
    public Digest getMD5Digest(
        IItemDigestCache dbc,
        Flags<DigestFlag> flags)
        throws DigestMismatchException, InconsistentStateException
    {
        final BItemId itemId = getItemId();
        final Digest dg1;
        // A cache hit for this item id and flag set returns at once without recomputing; dbc may
        // be null, in which case nothing is cached.
        if (dbc != null && (dg1 = dbc.lookupBItemEntry(itemId, flags)) != null)
        {
            return dg1;
        }

        MessageDigest md = Util.gNewMD5MessageDigest();
        // The fixed type tag comes first, so an OCD article's digest differs from other item types
        // with equal field values. The order of the following updates is part of the digest value.
        mdUpdate(md, "OCDAI");
        mdUpdate(flags, md);
        mdUpdateInactiveState(flags, md);
        // Child digests are included only when Recursive is set and reuse the same cache.
        if (flags.isSet(DigestFlag.Recursive))
            mdUpdateChildren(dbc, flags, md);

        Digest destDg = new Digest(md);

        // Stored under the same id and flags used for the lookup above.
        if (dbc != null)
            dbc.addBItemEntry(itemId, flags, destDg);

        return destDg;
    }

// #endregion

    @Override
    public boolean hasInconsistency(boolean checkOdb)
    {
        return super.hasInconsistency(checkOdb);
    }

    @Override
    public List<String> getInconsistencyReason(boolean checkOdb)
    {
        return super.getInconsistencyReason();
    }

    @Override
    public List<ArticleClassification> getArticleClassifications()
    {
        throw new UnsupportedOperationException("getArticleClassifications");
    }

    public void setTaxCategory(String taxType, Optional<String> taxCategory)
        throws OperationNotSupportedException
    {
        throw new OperationNotSupportedException(
            IUserArticleItem.class, "setTaxCategory");
    }

    public String getTaxCategory(String taxType)
        throws OperationNotSupportedException
    {
        throw new OperationNotSupportedException(
            IUserArticleItem.class, "getTaxCategory");
    }

    /**
     * Rejected on a disposed item; null or non-finite quantities throw before any state changes.
     */
    public void setQuantity(Decimal64 item_quantity, boolean notifyEvent)
    {
        checkDisposed();

        if (item_quantity == null)
            throw new NullArgumentException("quantity");
        if (!item_quantity.isFinite())
            throw new IllegalArgumentException("quantity: must be finite");

        // The cancelable event is raised only when asked and only when the value actually changes.
        // A canceled change keeps the old quantity but still reports a price update.
        if (notifyEvent && !m_quantity.equals(item_quantity))
        {
            if (Funcs.eActionCanceled(
                getSession(), this, "basket::BasketArticleItem::SetQuantity",
                null, m_quantity, item_quantity))
            {
                notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
                return;
            }
        }

        // Without notification, or with an unchanged value, the quantity is assigned directly. In
        // every path the price update clears the merge digest.
        m_quantity = item_quantity;

        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
    }

//  region miscellaneous additional methods

    @Override
    public BItemId getMainArticleItemId()
    {
        // The item is its own main article, consistent with isMainArticleItem returning true.
        return getItemId();
    }

    public List<BItemId> getSubArticleItemIds()
    {
        return Immutable.<BItemId>emptyList();
    }

    @Override
    public IBasketArticleItem getMainArticleItem()
    {
        return null;
    }

    public List<? extends IBasketArticleItem> getSubArticleItems()
    {
        return Immutable.<IBasketArticleItem>emptyList();
    }

    public boolean isMainArticleItem()
    {
        return true;
    }

    @Override
    public boolean isSubArticleItem()
    {
        return false;
    }

    public Digest getMergeDigest() throws InconsistentStateException
    {
        // Computed with MERGE_DIGEST_FLAGS on first use and cached until notifyUpdateItem clears
        // m_mergeDigest.
        Digest destDg = m_mergeDigest;
        if (destDg == null)
        {
            destDg = getMD5Digest(MERGE_DIGEST_FLAGS);
            m_mergeDigest = destDg;
        }
        return destDg;
    }

    public PreConfigurationData getPreConfigurationData()
    {
        return null;
    }

    public boolean isInPreConfiguration()
    {
        return false;
    }

    public IOCDConfiguration getConfiguration()
    {
        // A new forwarding view is returned on each call. Reads pass straight through to m_cfg,
        // but property writes are refused, so property changes must go through this item's
        // setPropertyValue, which also clears the catalog image cache.
        return new IOCDConfiguration()
        {
            @Override
            public IOCDProductDb getProductDatabase()
            {
                return m_cfg.getProductDatabase();
            }

            @Override
            public String getManufacturerId()
            {
                return m_cfg.getManufacturerId();
            }

            @Override
            public String getSeriesId()
            {
                return m_cfg.getSeriesId();
            }

            @Override
            public String getArticleId()
            {
                return m_cfg.getArticleId();
            }

            @Override
            public String getFinalArticleSpec()
                throws DatabaseException, DataProcessingException
            {
                return m_cfg.getFinalArticleSpec();
            }

            @Override
            public String getVariantCode()
                throws DatabaseException, DataProcessingException
            {
                return m_cfg.getVariantCode();
            }

            @Override
            public String getOFMLVariantCode()
                throws DatabaseException, DataProcessingException
            {
                return m_cfg.getOFMLVariantCode();
            }

            @Override
            public String getShortText(String locale)
            {
                return m_cfg.getShortText(locale);
        }

            @Override
            public String getLongText(String locale)
            {
                return m_cfg.getLongText(locale);
    }

            @Override
            public String getFeatureDescription(String locale)
            {
                return m_cfg.getFeatureDescription(locale);
            }

            @Override
            public Pair<IPriceItem, List<? extends IPriceItem>> getArticlePrice(Currency quoteCurrency)
                throws DatabaseException, OCDException
            {
                return m_cfg.getArticlePrice(quoteCurrency);
            }

            @Override
            public List<Pair<String, String>> getPropertyClasses(String locale)
                throws DataAccessException
            {
                return m_cfg.getPropertyClasses(locale);
            }

            @Override
            public IPropDef getPropertyDefinition(
                PropId propId,
                String locale,
                Currency quoteCurrency,
                int maxOptions)
                throws UnknownPropertyException, DatabaseException, OCDException
            {
                return m_cfg.getPropertyDefinition(propId, locale, quoteCurrency, maxOptions);
            }

            @Override
            public List<? extends IPropDef> getPropertyDefinitions(
                String locale,
                Currency quoteCurrency,
                int maxOptions)
                throws DataAccessException, EvalException
            {
                return m_cfg.getPropertyDefinitions(locale, quoteCurrency, maxOptions);
            }

            @Override
            public Flags<PropChangeFlag> setPropertyValue(
                PropId propId,
                GDRValue newValue,
                Flags<SetPropValueFlag> flags)
                throws ReadOnlyPropertyException
            {
                // Always throws, whatever the flags or value.
                throw new ReadOnlyPropertyException(propId, "article configuration can't be modified through this interface");
            }

            @Override
            public List<Pair<String, ?>> updateODBParameters(Map<String, GDRValue> newValues)
                throws DatabaseException
            {
                // ODB parameter updates are forwarded unchanged to the underlying configuration.
                return m_cfg.updateODBParameters(newValues);
            }
        };
    }

// #endregion

// region overrides of BasketItem

    @Override
    BasketItem getAncestor(IBasketViewConfig visCfg)
        throws InconsistentStateException
    {
        // Uses the shared default ancestor lookup for the given view configuration.
        return defaultGetAncestorImpl(visCfg);
    }

    @Override
    List<? extends BasketItem> getDescendants(IBasketViewConfig visCfg)
    {
        return defaultGetDescendantsImpl(visCfg);
    }

    @Override
    boolean isPermittedChildType(ItemType childType)
    {
        // Listed types may be children of this item; every other type, including any new enum
        // value, falls through to false.
        switch (childType)
        {
            case AddText:
            case PriceSum:
            case BasketArticle:
            case BasketPartialPlanning:
            case BasketAggregate:
            case UserArticle:
            case OCDArticle:
                return true;
        }

        return false;
    }

    @Override
    void notifyUpdateItem(Flags<UpdateFlag> flags)
    {
        // Cleared before the base notification, so any getMergeDigest call made during or after it
        // recomputes from the new state.
        m_mergeDigest = null;
        super.notifyUpdateItem(flags);
    }

    @Override
    List<TaxInfo> getTaxInfo()
    {
        throw new UnsupportedOperationException("XXX");
    }

    @Override
    void setTaxInfo(List<TaxInfo> taxInfos)
    {
        throw new UnsupportedOperationException("XXX");
    }

    @Override
    void invalidateTaxInfo()
    {
        throw  new UnsupportedOperationException("XXX");
    }

    @Override
    PackagingInfo getPackagingInfo()
    {
        return m_packInfo;
    }

    @Override
    void removeItemCalculation(String pricingProc)
    {
        // The base calculation is removed first, then the same procedure is dropped from the
        // inactive-position state so both stay in step.
        super.removeItemCalculation(pricingProc);
        m_inactiveState.removePricingProcedure(pricingProc);
    }

// #endregion

// region overrides of BasketArticleItem

    @Override
    protected int getArtNrDisplIndex()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void saveArticleData(BasketSaveContext saveCtx)
        throws IOException
    {
        // Manufacturer and series are registered with empty translation maps; only their ids come
        // from the configuration.
        final String mfrId = getManufacturerId();
        final String serId = getSeriesId();
        // write manufacturer and series before the article data
        saveCtx.saveManufacturer(mfrId, TranslationMap.EMPTY);
        saveCtx.saveSeries(mfrId, serId, TranslationMap.EMPTY);
        super.saveArticleData(saveCtx);
    }

    @Override
    protected void saveDescr(BasketSaveContext saveCtx)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void saveFeatures(BasketSaveContext saveCtx)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void saveExtraState(BasketSaveContext saveCtx)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> getObjectTypes()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

// #endregion

// region digest updates

    @Override
    protected void mdUpdate(Flags<DigestFlag> flags, MessageDigest md)
        throws InconsistentStateException
    {
        // Adds identity fields after the inherited ones, in a fixed order: catalog id (empty when
        // getCatalogId gives null, which includes compatibility ids), manufacturer, series, base
        // article and OFML variant code.
        super.mdUpdate(flags, md);
        try
        {
            CatalogId catId = getCatalogId();
            mdUpdate(md, catId != null ? catId.toString() : "");
            mdUpdate(md, getManufacturerId());
            mdUpdate(md, getSeriesId());
            mdUpdate(md, getArticleSpec(ArtSpecType.Base));
            mdUpdate(md, getArticleSpec(ArtSpecType.OFMLVarCode));
        }
        catch (DatabaseException | DataProcessingException ex)
        {
            // Fields already written before the failure remain in the digest; the random UUID then
            // keeps it from equalling any other.
            log().errp(ex, "message digest update failed");
            // make the digest unique so that it never matches another item
            UUID randomUUID = UUID.randomUUID();
            mdUpdate(md, randomUUID.toString());
        }
    }

    @Override
    protected void mdUpdatePrice(
        Flags<DigestFlag> flags,
        Checksum csum)
    {
        // Purchase and then sales price are always added in this order. A database or OCD failure
        // in either is folded in as Money.INVALID rather than aborting the checksum.
        Money s1;
        try {
            s1 = getPDPurchasePrice();
        }
        catch (DatabaseException | OCDException ignored) {
            s1 = Money.INVALID;
        }
        Money s2;
        try {
            s2 = getPDSalesPrice();
        }
        catch (DatabaseException | OCDException ignored) {
            s2 = Money.INVALID;
        }
        s1.update(csum);
        s2.update(csum);
    }

    @Override
    void save(BasketSaveContext saveCtx,
        Map<BItemId, List<BItemId>> childIdMap)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

// #endregion

    private LanguageTags getSupportedLanguages()
    {
        // Language tags of the product package, used to request price texts.
        IOCDProductDb productDatabase = m_cfg.getProductDatabase();
        return productDatabase.getPackage().getLanguageTags();
    }

    /**
     * Order of choice: the first caller language the package supports; if the list is empty, the
     * project's effective languages are used instead. Then the package's first language, and ""
     * when the package lists none. For example, [fr, de] against package [en, de] gives de, and
     * [fr] gives en.
     */
    private String getFirstSupportedLanguage(LanguageList langs)
    {
        if (langs == null)
            throw new NullArgumentException("langs");
        if (langs.isEmpty())
            langs = getBasket().getProject().getEffectiveLanguages();

        List<String> packageLangs = m_cfg.getProductDatabase().getPackage().getLanguages();

        for (String lang1 : langs)
        {
            if (packageLangs.contains(lang1))
                return lang1;
        }

        return packageLangs.isEmpty() ? "" : packageLangs.get(0);
    }

    /**
     * Copies every text of the price item. The entry whose tag string equals userLang is also
     * stored under UNDETERMINED; for userLang "de" the map holds the same text under de and under
     * undetermined.
     */
    private static TranslationMap makeTranslationMap(
        IPriceItem p, LanguageTags supportedLangs,
        String userLang)
    {
        TranslationMap dest = new TranslationMap();
        Map<LanguageTag, String> texts = p.getTexts(supportedLangs);
        Set<Map.Entry<LanguageTag, String>> entries = texts.entrySet();
        for (Map.Entry<LanguageTag, String> entry : entries)
        {
            LanguageTag key = entry.getKey();
            String value = entry.getValue();
            dest.put(key, value);
            if (key.toString().equals(userLang))
            {
                // hack in 'user displ lang' as 'undetermined'
                dest.put(LanguageTag.UNDETERMINED, value);
            }
        }
        return dest;
    }

    private static void mdUpdate(MessageDigest md, String str)
    {
        // Encodes as UTF-8 and ends each string with a zero byte, so consecutive fields cannot run
        // together: "ab" followed by "c" hashes differently from "a" followed by "bc".
        md.update(str.getBytes(StandardCharsets.UTF_8));
        md.update((byte)0x00);
    }

} // class OCDArticleItem
