/*
 * Represents a basket article item that is backed by OFML article data and may be a composite: it
 * owns an ordered list of sub-article item IDs that are resolved through the basket on each use.
 * Aggregates also carry add state codes, a property variant code and a sales-only flag of their
 * own, which are kept apart from the item's own values and merged when they are read. Items come
 * either from live OFML data or from a basket XML reader: readElement and the store/read hooks
 * fill the fields while loading, and the save methods write them back in a layout those hooks
 * accept. storeNewData and replaceData swap in fresh article data and notify, which also drops the
 * cached merge digest. Geometry checksums for the item and its sub-articles are computed through
 * the OFML XBase interface and cached until they are invalidated.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.gf.IGFContext;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.ofml.xoi.XBase;
import egr.eai.product.oap.ArticleKey;
import egr.eai.product.oap.IOFMLArticleProxy;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract base for the item types accepted by ItemType.isBasketArticle. Subclasses supply the
 * main-article lookup, the geometry update from an object path and the pre-configuration hooks
 * that the OAP proxy forwards to.
 */
abstract class BasketArticleItem extends OFMLArticleItem implements IBasketArticleItem {
    /**
     * Not final because storeNewData may switch the type, for example turning an aggregate or
     * partial planning back into a plain BasketArticle.
     */
    private ItemType m_itemType;
    /**
     * Starts as CatalogInfo.NULL rather than null, so getCatalogPackageId and saveArticleData can
     * use it without a null check; readCatalogInfo and setCatalogInfo replace it.
     */
    private CatalogInfo m_catInfo = CatalogInfo.NULL;
    /**
     * Holds IDs only, and each use resolves them through Basket._getItem. Insertion order is kept
     * and is the order written to XML. Only partial plannings and aggregates add entries, and
     * addSubArtItemId rejects duplicates.
     */
    private final ArrayList<BItemId> m_subArtItemIds = new ArrayList<>(1);
    /**
     * Add state codes of the aggregate as a whole. When read from XML each domain may appear only
     * once. getAddStateCodes merges them with the item's own codes.
     */
    private final ArrayList<AddStateCode> m_aggrAddStateCodes = new ArrayList<>(1);
    /**
     * A null value means there is no aggregate property variant code; an empty string is a code
     * that is present but empty.
     */
    private String m_aggrPropVarCode;
    /**
     * Three states: null while no aggregate sales-only information is known, otherwise the
     * aggregate's flag.
     */
    private Boolean m_aggrSalesOnly;
    /**
     * Gates the two snapshot fields below; their public getters return empty values while it is
     * false.
     */
    private boolean m_hasPreMigrData;
    private String m_preMigrArtNr = "";
    private ImmutableList<ArticleFeature> m_preMigrFeatures = Immutable.emptyList();
    /**
     * Pairs of (stored sub-article ID, current sub-article ID). Both mapping methods search the
     * list linearly and use the first match.
     */
    private ImmutableList<Pair<String, String>> m_storedToCurrSubArtIds;

    /**
     * Checksum of this article's own geometry. A null value means unknown, and getGeometryChecksum
     * then recomputes it.
     */
    private Digest m_geoCksum;
    /**
     * Checksum that includes the sub-articles. It is set only for aggregates that have
     * sub-articles, and it is only ever present alongside m_geoCksum.
     */
    private Digest m_aggrGeoCksum;

    /**
     * Lazily filled by getMergeDigest and cleared in notifyUpdateItem, so any change to the item
     * forces the digest to be computed again.
     */
    private Digest m_mergeDigest;

    /**
     * Type names returned by getObjectTypes, most specific first.
     */
    private static final ImmutableList<String> s_objectTypes =
        Immutable.asList("BasketArticleItem", "OFMLArticleItem", "ArticleItem", "BasketItem");

    /**
     * OFML class name that setXArticleSpec uses to recognise GO meta type objects, on which an
     * empty variant code is not set.
     */
    private static final Name GO_MetaType = new Name("::ofml::go::GoMetaType");

    /**
     * Builds the item from live article data. The stored-to-current sub-article ID mapping starts
     * empty.
     */
    protected BasketArticleItem(Basket basket, ItemType itemType, OFMLArticleData data)
    {
        super(basket);
        assert itemType.isBasketArticle();
        m_itemType = itemType;
        setData(data, true);
        m_storedToCurrSubArtIds = Immutable.emptyList();
    }

    /**
     * Reading constructor. It starts with empty article data bound to the reader's basket. The
     * content arrives afterwards as the reader calls readElement and the store hooks.
     */
    protected BasketArticleItem(BasketXMLReader reader, ItemType itemType)
        throws XMLSchemaException
    {
        super(reader);
        assert itemType.isBasketArticle();
        m_itemType = itemType;
        setData(new OFMLArticleData(reader.getBasket()), false);
        m_storedToCurrSubArtIds = Immutable.emptyList();
    }

    @Override public final ItemType getItemType() {
        return m_itemType;
    }

    /**
     * Partial plannings take their label from the article data's own translations and return it as
     * plain text. Every other type uses the inherited label.
     */
    @Override public PMLText getLabel(LanguageList languages) {
        if (getItemType() != ItemType.BasketPartialPlanning)
            return super.getLabel(languages);
        return PlainText.of(getData().getLabel(languages));
    }

    /**
     * Same split as the language-based overload, but the whole translation map is returned.
     */
    @Override public PMLTextMap getLabel() {
        if (getItemType() != ItemType.BasketPartialPlanning)
            return super.getLabel();
        return PMLTextMap.fromTranslationMap(getData().getLabel());
    }

    @Override public List<String> getObjectTypes() {
        return Immutable.wrap(s_objectTypes);
    }

    /**
     * The price date may change only while the known update state is UpToDate or Updatable. Every
     * other state, including unknown ones, gives false.
     */
    @Override public boolean isPriceDateEditable() throws InconsistentStateException {
        switch (getKnownUpdateState()) {
        case UpToDate:
        case Updatable:
            return true;
        default:
            return false;
        }
    }

    /**
     * Validates the date, then finds the Article interface. If that interface names a separate
     * article object, the date is set on that object instead. The data cache is then refilled from
     * that same path and replaces the current data through replaceData with notification, so
     * aggregate data is carried over and the merge digest is dropped.
     */
    @Override
    public void setPriceDate(LocalDate date) throws DataRegistrationException, DatabaseException,
            OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
            ArticleInstantiationException, InconsistentStateException {
        Global.checkPriceDate(date, "date");
        Basket basket = getBasket();
        ObjectPath objPath = getObjectPath(Flags.empty());
        IOFMLContext context = basket.getOFMLManager().getContext(objPath);
        Article article = context.getInterface(Article.class, objPath);
        ObjectPath artObjPath = article.getArticleObj();
        // A non-null article object means the item's object delegates article behaviour. Both the
        // price date and the data refill must target that object.
        if (artObjPath != null) {
            objPath = artObjPath;
            article = context.getInterface(Article.class, objPath);
        }
        article.setPriceDate(date);
        // Fresh data is filled after the date change so that cached prices and texts reflect the
        // new date.
        OFMLArticleData data = new OFMLArticleData(basket);
        data.fillCache(objPath);
        replaceData(data, true);
    }

    @Override
    public CatalogInfo getCatalogInfo() {
        return m_catInfo;
    }

    @Override public boolean hasBeenMigrated() {
        return m_hasPreMigrData;
    }

    /**
     * Returns an empty string rather than a stale value when no snapshot is held.
     */
    @Override public String getPreMigrationArticleNumber() {
        return m_hasPreMigrData ? m_preMigrArtNr : "";
    }

    @Override public List<ArticleFeature> getPreMigrationFeatures() {
        return m_hasPreMigrData ? m_preMigrFeatures : Immutable.emptyList();
    }

    /**
     * Notifies only when something was actually cleared, so repeated calls raise no further update
     * events.
     */
    @Override public void resetPreMigrationData() {
        if (m_hasPreMigrData) {
            m_hasPreMigrData = false;
            m_preMigrArtNr = "";
            m_preMigrFeatures = Immutable.emptyList();
            notifyUpdateItem(Flags.empty());
        }
    }

    /**
     * Builds the OAP key from manufacturer, series and base article number. A partial planning
     * whose metatype ID is set but whose three IDs are all empty borrows the IDs from its main
     * child, the sub-article with ID "". For example, "" / "" / "" with metatype "M" becomes the
     * child's manufacturer, series and article combined with "M". The method returns null when
     * that child is missing or cannot be resolved.
     */
    @Override
    public ArticleKey getArticleKey() {
        String manuId = getManufacturerId();
        String seriesId = getSeriesId();
        String articleId = getBaseArtNr();
        String metaTypeId = getData().getMetaTypeId();
        if (!metaTypeId.isEmpty() && getItemType() == ItemType.BasketPartialPlanning
            && manuId.isEmpty() && seriesId.isEmpty() && articleId.isEmpty())
        {
            try {
                // The empty sub-article ID addresses the main child; getSubArticle returns null
                // when no sub-article has it.
                BasketSubArticleItem mainChild = getSubArticle("");
                if (mainChild == null) {
                    log().info("%s: no OAP article key due to missing main child", getItemId());
                    return null;
                }
                manuId = mainChild.getManufacturerId();
                seriesId = mainChild.getSeriesId();
                articleId = mainChild.getBaseArtNr();
            }
            catch (InconsistentStateException ex) {
                log().errp(ex, "failed to fetch main child to get manuId, seriesId and "
                    + "articleId for OAP article key");
                return null;
            }
        }
        return makeArticleKey(manuId, seriesId, articleId, metaTypeId);
    }

    /**
     * Without sub-articles the WithSubArticles flag is dropped before delegating, so the inherited
     * code never tries to include any.
     */
    @Override public URI getGeneratedImage(Flags<GetImageFlag> flags)
        throws InconsistentStateException
    {
        if (m_subArtItemIds.isEmpty())
            flags = flags.reset(GetImageFlag.WithSubArticles);
        return super.getGeneratedImage(flags);
    }

    /**
     * Computes the checksums lazily through the subclass updateGeometryData. The method returns
     * null when OnlyIfKnown is set and nothing is cached, or when no object path is obtained.
     * DontInstantiateOFMLObject becomes GetObjectPathFlag.DontInstantiate, so with that flag a
     * missing OFML object yields null instead of being created.
     */
    @Override
    public Digest getGeometryChecksum(Flags<GeometryChecksumFlag> flags)
        throws DataRegistrationException, DatabaseException, OFMLException,
            ArticleDataNotFoundException, ArticleMigrationRequiredException,
            ArticleInstantiationException, InconsistentStateException
    {
        if (m_geoCksum == null) {
            if (flags.isSet(GeometryChecksumFlag.OnlyIfKnown))
                return null;
            Flags<GetObjectPathFlag> goobFlags = Flags.empty();
            if (flags.isSet(GeometryChecksumFlag.DontInstantiateOFMLObject))
                goobFlags = goobFlags.set(GetObjectPathFlag.DontInstantiate);
            ObjectPath objPath = getObjectPath(goobFlags);
            if (objPath == null)
                return null;
            updateGeometryData(objPath);
        }

        // Without an aggregate checksum the own checksum is returned, even if IncludeSubArticles
        // was requested.
        if (m_aggrGeoCksum == null)
            return m_geoCksum;
        return flags.isSet(GeometryChecksumFlag.IncludeSubArticles)
            ? m_aggrGeoCksum
            : m_geoCksum;
    }

    /**
     * Computes a fresh hash on demand and leaves the cached checksum fields untouched.
     * WithTransformation is rejected because the transformation is passed in as its own argument.
     * The sub-article path set works the opposite way to the flag: it is empty when
     * IncludeSubArticles is set and otherwise holds every sub-article's object path. Only
     * Include2DSymbols is forwarded to computeGeoHash.
     */
    public Digest computeGeometryChecksum(Flags<GeometryChecksumFlag> flags, String transformation)
        throws DataRegistrationException, DatabaseException, OFMLException,
            ArticleDataNotFoundException, ArticleMigrationRequiredException,
            ArticleInstantiationException, InconsistentStateException
    {
        if (flags.isSet(GeometryChecksumFlag.WithTransformation)) {
            throw new IllegalArgumentException(
                "flags: 'WithTransformation' is not allowed here");
        }
        Flags<GetObjectPathFlag> goobFlags = Flags.empty();
        if (flags.isSet(GeometryChecksumFlag.DontInstantiateOFMLObject))
            goobFlags = goobFlags.set(GetObjectPathFlag.DontInstantiate);
        ObjectPath articlePath = getObjectPath(goobFlags);
        if (articlePath == null)
            return null;
        Basket basket = getBasket();
        Set<ObjectPath> subArticlePaths;
        if (flags.isSet(GeometryChecksumFlag.IncludeSubArticles))
            subArticlePaths = Collections.emptySet();
        else {
            List<BasketSubArticleItem> subArtItems = getSubArticleItems();
            if (subArtItems.isEmpty())
                subArticlePaths = Collections.emptySet();
            else {
                subArticlePaths = new HashSet<>(subArtItems.size());
                // The interface is requested as MetaType so that subArtIdToPath can resolve the
                // empty main-child ID as well as named sub-articles.
                CompositeArticle caItf = basket.getCompositeArticleInterface(
                    MetaType.class, articlePath);
                for (BasketSubArticleItem subArtItem: subArtItems) {
                    String subArtId = subArtItem.getSubArticleId();
                    ObjectPath subArtPath = subArtIdToPath(
                        getSession(), caItf, subArtId);
                    // A sub-article item with no OFML counterpart means the basket and the OFML
                    // model disagree, so the computation aborts instead of hashing an incomplete
                    // path set.
                    if (subArtPath == null) {
                        throw new InconsistentStateException(
                            "object '%s' has no sub-article with ID '%s'",
                            articlePath, subArtId);
                    }
                    subArticlePaths.add(subArtPath);
                }
            }
        }
        XBase itf = basket.getOFMLManager().getInterface(XBase.class, articlePath);
        Flags<GeoHashFlag> oflags = flags.test(GeometryChecksumFlag.Include2DSymbols)
            ? GeoHashFlag.Include2DSymbols.flags()
            : Flags.empty();
        return itf.computeGeoHash(
            "", subArticlePaths, oflags, transformation);
    }

    /**
     * Boxed result: null while no aggregate data has been stored or read.
     */
    public final Boolean isSalesOnlyAggregate() {
        return m_aggrSalesOnly;
    }

    /**
     * Read-only view that reflects later additions and removals; it is not a snapshot.
     */
    public List<BItemId> getSubArticleItemIds() {
        return Collections.unmodifiableList(m_subArtItemIds);
    }

    @Override public abstract BasketMainArticleItem getMainArticleItem()
        throws InconsistentStateException;

    /**
     * Resolves each stored ID through the basket in list order. An InconsistentStateException from
     * _getItem propagates, so one bad ID fails the whole call.
     */
    @Override
    public List<BasketSubArticleItem> getSubArticleItems()
        throws InconsistentStateException
    {
        int count = m_subArtItemIds.size();
        if (count == 0)
            return Immutable.emptyList();
        BasketSubArticleItem[] subArts = new BasketSubArticleItem[count];
        int index = 0;
        Basket basket = getBasket();
        for (BItemId subArtItemId: m_subArtItemIds)
            subArts[index++] = basket._getItem(BasketSubArticleItem.class, subArtItemId);
        assert index == count;
        return Immutable.wrap(subArts);
    }

    /**
     * Computed on first use with MERGE_DIGEST_FLAGS and kept until notifyUpdateItem clears it.
     */
    public final Digest getMergeDigest() throws InconsistentStateException {
        Digest digest = m_mergeDigest;
        if (digest == null) {
            digest = getMD5Digest(MERGE_DIGEST_FLAGS);
            m_mergeDigest = digest;
        }
        return digest;
    }

    /**
     * Aggregates fall back to their aggregate codes only when the item's own code for that domain
     * is empty; the first aggregate code with a matching domain wins.
     */
    @Override
    public String getAddStateCode(String addStateType) {
        String code = super.getAddStateCode(addStateType);
        if (code.isEmpty() && getItemType() == ItemType.BasketAggregate) {
            for (AddStateCode asc: m_aggrAddStateCodes) {
                if (asc.getDomain().equals(addStateType)) {
                    code = asc.getCode();
                    break;
                }
            }
        }
        return code;
    }

    /**
     * For aggregates, returns the item's own codes followed by the aggregate codes whose domain
     * has no own code. The array is sized for both lists, and codeCount counts the filled slots so
     * only those are wrapped. Example: own [A:1, B:2] and aggregate [B:9, C:3] give [A:1, B:2,
     * C:3].
     */
    @Override
    public List<AddStateCode> getAddStateCodes() {
        List<AddStateCode> codes = _getAddStateCodes();
        if (getItemType() == ItemType.BasketAggregate && !m_aggrAddStateCodes.isEmpty()) {
            int codeCount = codes.size();
            AddStateCode[] mappedCodes;
            // With no own codes the aggregate list is returned as a copy, so callers never see the
            // live field.
            if (codeCount == 0)
                return Immutable.copy(m_aggrAddStateCodes);
            mappedCodes = codes.toArray(
                new AddStateCode[codeCount + m_aggrAddStateCodes.size()]);
            for (AddStateCode asc: m_aggrAddStateCodes) {
                String type = asc.getDomain();
                boolean notInList = true;
                for (AddStateCode code: codes) {
                    if (code.getDomain().equals(type)) {
                        notInList = false;
                        break;
                    }
                }
                if (notInList)
                    mappedCodes[codeCount++] = asc;
            }
            return Immutable.wrap(mappedCodes, codeCount);
        }
        return codes;
    }

    /**
     * Adapts this item for the OAP layer. mustExist=false maps to
     * GetObjectPathFlag.DontInstantiate, and the pre-configuration calls go to the subclass hooks.
     * Each call creates a new proxy bound to this item.
     */
    @Override public IOFMLArticleProxy getOFMLArticleProxy() {
        return new IOFMLArticleProxy() {
            public String getSymbolicArticleDescription() {
                return Strings.gFormatString("prog='%s' ban='%s'",
                    getProgId(), getBaseArtNr());
            }

            @Override
            public ObjectPath getObjectPath(boolean mustExist) throws DataRegistrationException,
                    DatabaseException, OFMLException,
                    BasketException {
                Flags<GetObjectPathFlag> flags = Flags.empty();
                if (!mustExist)
                    flags = flags.set(GetObjectPathFlag.DontInstantiate);
                return BasketArticleItem.this.getObjectPath(flags);
            }

            public boolean startPreConfiguration(String artDesc) {
                return BasketArticleItem.this.startPreConfiguration(artDesc);
            }

            public void finishPreConfiguration(boolean success)
                throws egr.eai.ofml.oap.OAPException {
                BasketArticleItem.this.finishPreConfiguration(success);
            }
        };
    }

    /**
     * A present aggregate property variant code shadows the item's own code, even when the
     * aggregate code is empty.
     */
    @Override public String getPropVarCode() {
        return hasAggrPropVarCode() ? getAggrPropVarCode() : super.getPropVarCode();
    }


    /**** package ****************************************************************************/

    @Override void dispose() {
        // Disposes every sub-article before the item itself. A failing sub-article is only logged
        // at debug level, so the rest are still disposed. Any IDs left over are then cleared, and
        // the finally block makes sure super.dispose runs even when an unexpected error escapes.
        if (!isDisposed()) {
            Basket basket = getBasket();
            try {
                // Iterates over a copy because disposing a sub-article may change m_subArtItemIds
                // while the loop runs.
                for (BItemId subArtItemId: Immutable.copy(m_subArtItemIds)) {
                    try {
                        BasketSubArticleItem subArt =
                            basket._getItem(BasketSubArticleItem.class, subArtItemId);
                        subArt.dispose();
                    }
                    catch (InconsistentStateException | RuntimeException | AssertionError dont) {
                        log().debug(dont);
                    }
                }
                // Sub-article disposal is expected to have emptied the list. Leftover IDs are
                // logged and dropped so that no stale references survive the item.
                if (!m_subArtItemIds.isEmpty()) {
                    log().debug(
                        "list of sub-article item IDs not empty after dispose of sub-article items");
                    m_subArtItemIds.clear();
                }
            }
            finally {
                super.dispose();
            }
        }
    }

    /**
     * Planning and undefined display modes show the generic children. Sorted mode shows the
     * sub-article items instead.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    List<? extends BasketItem> getDescendants(IBasketViewConfig config)
        throws InconsistentStateException
    {
        switch (DisplayMode.get(config)) {
        case Undefined:
        case Planning:
            return _getChildren();
        case Sorted:
            return getSubArticleItems();
        }
        throw new MatchException(null, null);
    }

    /**
     * Lists the child item types this item may hold in the basket tree; every other type is
     * refused.
     */
    @Override
    boolean isPermittedChildType(ItemType childType) {
        switch (childType) {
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

    @Override
    PackageId getCatalogPackageId() {
        return m_catInfo.getCatalogPackage();
    }

    /**
     * Precondition: not null. Use CatalogInfo.NULL for "no info" so the save and lookup code needs
     * no null checks.
     */
    void setCatalogInfo(CatalogInfo catalogInfo) {
        assert catalogInfo != null;
        m_catInfo = catalogInfo;
    }

    /**
     * Writes a bskArticle element with the attributes, then the article data (which includes the
     * subArticle and catalogInfo elements written here), then the children selected in the map.
     */
    @Override
    void save(BasketSaveContext ctx, Map<BItemId, List<BItemId>> itemChildrenIdsToBeSaved)
        throws IOException
    {
        ctx.startElement("bskArticle", ElementFormat.MultiLine);
        saveAttributes(ctx);
        saveArticleData(ctx);
        saveChildren(ctx, itemChildrenIdsToBeSaved);
        ctx.endElement();
    }

    /**
     * Drops the cached merge digest before the superclass notifies, so anyone reacting to the
     * update gets a recomputed digest from getMergeDigest.
     */
    @Override
    void notifyUpdateItem(Flags<UpdateFlag> flags) {
        m_mergeDigest = null;
        super.notifyUpdateItem(flags);
    }

    /**
     * Only partial plannings and aggregates accept sub-articles. A repeated ID is refused so the
     * list stays free of duplicates.
     */
    final void addSubArtItemId(BItemId subArtItemId) throws InconsistentStateException {
        ItemType itemType = getItemType();
        if (itemType != ItemType.BasketPartialPlanning && itemType != ItemType.BasketAggregate) {
            throw new InconsistentStateException(
                "item of type %s can't have sub-article", itemType);
        }
        if (m_subArtItemIds.contains(subArtItemId)) {
            throw new InconsistentStateException(
                "duplicate sub-article item ID");
        }
        m_subArtItemIds.add(subArtItemId);
    }

    /**
     * Removing an ID that is not in the list is treated as a structural inconsistency rather than
     * ignored.
     */
    final void removeSubArtItemId(BItemId subArtItemId) throws InconsistentStateException {
        if (!m_subArtItemIds.remove(subArtItemId)) {
            throw new InconsistentStateException(
                "sub-article item ID not found in composite article");
        }
    }

    /**
     * Sets a new item type and data together. Deprecated types are not accepted, and aggregate
     * data is allowed only for BasketAggregate. Turning an item into a plain BasketArticle
     * disposes its sub-articles first. The type is stored before delegating because the overload
     * checks it when aggregate data is given.
     */
    final void storeNewData(ItemType itemType,
        OFMLArticleData data, OFMLArticleData aggrData, boolean notifyItem)
        throws InconsistentStateException
    {
        assert itemType.isBasketArticle() && !itemType.isDeprecated();
        assert data != null;
        assert aggrData == null || itemType == ItemType.BasketAggregate;
        if (itemType == ItemType.BasketArticle && !m_subArtItemIds.isEmpty()) {
            // ok, reset an aggregate or partial planning item
            for (BasketSubArticleItem subArt: getSubArticleItems())
                subArt.dispose();
        }
        m_itemType = itemType;
        storeNewData(data, aggrData, notifyItem);
    }

    /**
     * Without aggregate data, all aggregate fields are cleared. Otherwise they are copied from
     * aggrData, and that data is merged into the new article data. When notifying, the old
     * manufacturer, series and base article IDs are compared with the new ones; any difference
     * resets the manual price conditions of every calculation before notifyUpdateItem runs with
     * the flags that setData returned.
     */
    void storeNewData(OFMLArticleData data, OFMLArticleData aggrData, boolean notifyItem) {
        if (aggrData == null) {
            m_aggrAddStateCodes.clear();
            m_aggrPropVarCode = null;
            m_aggrSalesOnly = null;
        }
        else {
            assert getItemType() == ItemType.BasketAggregate;
            Algorithm.gCopy(m_aggrAddStateCodes, aggrData.getAddStateCodes());
            m_aggrPropVarCode = aggrData.hasPropVarCode()
                ? aggrData.getPropVarCode()
                : null;
            m_aggrSalesOnly = aggrData.isSalesOnlyArticle();
            data.copyAggregateData(aggrData);
        }
        // Old IDs must be read before setData replaces the data. Without notification they are not
        // needed and stay empty.
        String oldManuId, oldSeriesId, oldArtId;
        if (!notifyItem)
            oldManuId = oldSeriesId = oldArtId = "";
        else {
            oldManuId = getManufacturerId();
            oldSeriesId = getSeriesId();
            oldArtId = getArticleSpec(ArtSpecType.Base);
        }

        Flags<UpdateFlag> updFlags = setData(data, true);
        // Image information is derived from the article data, so it is reset whenever the data is
        // replaced.
        resetImageInfo();
        if (notifyItem) {
            if (   !getManufacturerId().equals(oldManuId)
                || !getSeriesId().equals(oldSeriesId)
                || !getArticleSpec(ArtSpecType.Base).equals(oldArtId))
            { // reset manual price conditions whenever manu-/series-/article id has changed
                for (IItemCalculation calc: getCalculations())
                    calc.resetManualConditionData(EnumSet.of(ConditionClass.Price));
            }
            notifyUpdateItem(updFlags);
        }
    }

    /**
     * For non-aggregates this logs the call, clears any stored aggregate codes as a side effect
     * and returns an empty view.
     */
    final List<AddStateCode> getAggrAddStateCodes() {
        if (getItemType() != ItemType.BasketAggregate) {
            log().debug("getAggrAddStateCodes() called for item of type %s", getItemType());
            if (!m_aggrAddStateCodes.isEmpty()) {
                log().debug("even worse, there are stored aggregate add state codes "
                    + "(will be cleared)");
                m_aggrAddStateCodes.clear();
            }
        }
        return Collections.unmodifiableList(m_aggrAddStateCodes);
    }

    final boolean hasAggrPropVarCode() {
        return m_aggrPropVarCode != null;
    }

    /**
     * Returns an empty string when no aggregate code exists; use hasAggrPropVarCode to tell the
     * two cases apart.
     */
    final String getAggrPropVarCode() {
        return Strings.gEnsureNonNull(m_aggrPropVarCode);
    }

    /**
     * Clears both cached checksums recursively through all sub-articles, so the next
     * getGeometryChecksum recomputes them from the OFML objects.
     */
    void invalidateGeometryData() throws InconsistentStateException {
        m_geoCksum = null;
        m_aggrGeoCksum = null;
        for (BasketSubArticleItem subArtItem: getSubArticleItems())
            subArtItem.invalidateGeometryData();
    }

    abstract void updateGeometryData(ObjectPath articleObj)
        throws OFMLException, InconsistentStateException;

    /**
     * Looks up a current (not stored) sub-article ID; the empty ID addresses the main child.
     */
    final BasketSubArticleItem getSubArticle(String subArtId)
        throws InconsistentStateException
    {
        return getSubArticle(subArtId, false);
    }

    /**
     * Linear search over the resolved sub-article items. A stored ID is first translated through
     * the mapping. The method returns null when no item has the ID.
     */
    final BasketSubArticleItem getSubArticle(String subArtId, boolean isStoredId)
        throws InconsistentStateException
    {
        Basket basket = getBasket();
        if (isStoredId)
            subArtId = mapToCurrentSubArticleId(subArtId);
        for (BItemId subArtItemId: m_subArtItemIds) {
            BasketSubArticleItem subArt =
                basket._getItem(BasketSubArticleItem.class, subArtItemId);
            if (subArt.getSubArticleId().equals(subArtId))
                return subArt;
        }
        return null;
    }

    /**
     * Sub-articles take their snapshots first. The flag is cleared before this item's base article
     * number and non-internal features are read in the project's effective languages. It is set
     * again only on success; if reading fails, the finally block empties the snapshot, so
     * hasBeenMigrated reports false. No update notification is sent.
     */
    final void preservePreMigrationFeatures() throws InconsistentStateException {
        Basket basket = getBasket();
        for (BItemId subArtItemId: m_subArtItemIds) {
            BasketSubArticleItem subArt =
                basket._getItem(BasketSubArticleItem.class, subArtItemId);
            subArt.preservePreMigrationFeatures();
        }
        m_hasPreMigrData = false;
        boolean done = false;
        try {
            OFMLArticleData data = getData();
            m_preMigrArtNr = data.getBaseArtNr();
            LanguageList languages = basket.getProject().getEffectiveLanguages();
            m_preMigrFeatures = Immutable.copy(
                data.getArticleFeatures(languages, GetArticleFeaturesFlag.NoInternal.flags()));
            m_hasPreMigrData = true;
            done = true;
        }
        finally {
            if (!done) { // nothing could be preserved
                m_preMigrArtNr = "";
                m_preMigrFeatures = Immutable.emptyList();
            }
        }
    }

    /**
     * Converts a stored sub-article ID to its current sub-article ID that may be used as
     * argument to various methods that expect a valid sub-article ID. If the specified stored
     * sub-article ID has no mapping it will be returned unchanged.
     */
    final String mapToCurrentSubArticleId(String subArtId) {
        // Example: with the mapping [("a", "b")], "a" maps to "b", and an unmapped "c" is returned
        // as "c".
        for (Pair<String, String> ids: m_storedToCurrSubArtIds) {
            if (ids.getFirst().equals(subArtId))
                return ids.getSecond();
        }
        return subArtId;
    }

    /**
     * Converts the current sub-article ID to its stored sub-article ID. If the specified
     * current sub-article ID has no mapping it will be returned unchanged.
     */
    final String mapToStoredSubArticleId(String subArtId) {
        // Reverse of mapToCurrentSubArticleId: with the mapping [("a", "b")], "b" maps back to
        // "a".
        for (Pair<String, String> ids: m_storedToCurrSubArtIds) {
            if (ids.getSecond().equals(subArtId))
                return ids.getFirst();
        }
        return subArtId;
    }

    final void resetStoredToCurrentSubArticleIdMapping() {
        m_storedToCurrSubArtIds = Immutable.emptyList();
    }

    /**
     * Stores the given immutable list as it is; later lookups use it until it is reset.
     */
    final void setStoredToCurrentSubArticleIdMapping(
        ImmutableList<Pair<String, String>> storedToCurrArtIds)
    {
        m_storedToCurrSubArtIds = storedToCurrArtIds;
    }

    /**
     * Works only with an object path that is already known and never instantiates one, returning
     * null when there is none. An empty ID resolves to the MetaType main child, and any other ID
     * goes through CompositeArticle. A missing sub-article object is logged as a warning and
     * returned as null.
     */
    final ObjectPath getKnownSubArticlePath(String subArtId)
        throws OFMLException, InconsistentStateException
    {
        ObjectPath subArtPath;
        Basket basket = getBasket();
        ObjectPath articlePath = getKnownObjectPath();
        if (articlePath == null)
            return null;
        IOFMLContext context = basket.getOFMLManager().getContext(articlePath);
        if (subArtId.isEmpty()) {
            MetaType c = context.getInterface(MetaType.class, articlePath);
            subArtPath = c.getMainChild();
        }
        else {
            CompositeArticle c = context.getInterface(CompositeArticle.class, articlePath);
            subArtPath = c.getSubArticle(subArtId);
        }
        if (subArtPath == null) {
            ofmlLog().warnp("no OFML sub article for sub article id '%s'",
                subArtId);
        }
        return subArtPath;
    }

    /**
     * Handles the two element names this class writes in saveArticleData and passes every other
     * element to the superclass.
     */
    @Override
    void readElement(BasketXMLReader reader, String elemName)
        throws XMLStreamException, XMLSchemaException
    {
        switch (elemName) {
        case "subArticle":
            reader.readSubArticle(this);
            return;
        case "catalogInfo":
            readCatalogInfo(reader);
            return;
        default:
            super.readElement(reader, elemName);
            return;
        }
    }

    /**
     * Each sub-article must name this item as its meta item and share this item's main article
     * item ID. The inherited checks run only after every sub-article has passed.
     */
    @Override void checkStructuralConsistency() throws InconsistentStateException {
        Basket basket = getBasket();
        for (BItemId subArtItemId: m_subArtItemIds) {
            BasketSubArticleItem subArt =
                basket._getItem(BasketSubArticleItem.class, subArtItemId);
            if (!subArt.getMetaItemId().equals(getItemId()))
                throw new InconsistentStateException("sub-article references different meta item");
            if (!subArt.getMainArticleItemId().equals(getMainArticleItemId()))
                throw new InconsistentStateException("sub-article references different main article");
        }
        super.checkStructuralConsistency();
    }

    /**
     * Static helper shared by the geometry code. An empty ID means the main child, which can only
     * be resolved when the interface is a MetaType. A missing object gives a warning and null; an
     * OFMLException is logged and also gives null, so callers only need to check for null.
     */
    static ObjectPath subArtIdToPath(ISession session,
        CompositeArticle itf, String subArtId)
    {
        try {
            ObjectPath subArtPath;
            if (!subArtId.isEmpty())
                subArtPath = itf.getSubArticle(subArtId);
            else if (itf instanceof MetaType)
                subArtPath = ((MetaType) itf).getMainChild();
            else
                subArtPath = null;
            if (subArtPath == null) {
                ((ILogger) Logger.get(session, LogFacility.OFML)).warnp(
                    "no sub article object for id '%s'", subArtId);
            }
            return subArtPath;
        }
        catch (OFMLException ex) {
            ((ILogger) Logger.get(session, LogFacility.OFML)).errp(ex,
                "failed to get name of sub article object with id %s", subArtId);
            return null;
        }
    }


    /**** protected **************************************************************************/

    @Override
    protected HashSet<BItemId> getItemsAffectedByNonArticleVisibilityChange() {
        HashSet<BItemId> affectedItems = super.getItemsAffectedByNonArticleVisibilityChange();
        if (!m_subArtItemIds.isEmpty()) { // add all sub-article items that are affected
            Basket basket = getBasket();
            ArrayDeque<BItemId> q = new ArrayDeque<>(m_subArtItemIds);
            for (BItemId id; (id = q.poll()) != null; ) {
                affectedItems.add(id);
                try {
                    BasketSubArticleItem subArt = basket._getItem(BasketSubArticleItem.class, id);
                    q.addAll(subArt.getSubArticleItemIds());
                }
                catch (InconsistentStateException dont) {
                    log().debug(dont);
                }
            }
        }
        return affectedItems;
    }

    /**
     * The default is no catalog ID. With null, saveArticleData writes no catalogId attribute.
     */
    protected CatalogId _getCatalogId() {
        return null;
    }

    protected abstract boolean startPreConfiguration(String artDescription);

    protected abstract void finishPreConfiguration(boolean success)
        throws egr.eai.ofml.oap.OAPException;

    /**
     * For aggregates, the aggregate data held now is copied into the incoming data before it
     * replaces it, so a refresh such as setPriceDate does not lose the aggregate information.
     */
    protected void replaceData(OFMLArticleData data, boolean notifyItem)
        throws InconsistentStateException
    {
        if (getItemType() == ItemType.BasketAggregate) {
            OFMLArticleData aggrData = getData();
            if (aggrData != null)
                data.copyAggregateData(aggrData);
        }
        Flags<UpdateFlag> updFlags = setData(data, true);
        if (notifyItem)
            notifyUpdateItem(updFlags);
    }

    /**
     * An empty variant code is skipped on objects that are GO meta types. When no GF context
     * exists, the check is skipped and the code is set. A failed type test is logged and treated
     * as "not a meta type", so the code is still set.
     */
    protected final void setXArticleSpec(ObjectPath objectPath,
        ArticleCodeType type, String spec) throws ObjectNotFoundException,
            NoSuchInterfaceException, OFMLException
    {
        IOFMLContext context = getBasket().getOFMLManager().getContext(objectPath);
        if (spec.isEmpty() && type == ArticleCodeType.VarCode) {
            // an empty variant code is not set on GO meta types
            IGFContext gfctx = context._getGFContext();
            if (gfctx != null) {
                boolean isMetaType;
                try {
                    isMetaType = gfctx.isInstanceOf(objectPath, GO_MetaType);
                }
                catch (OFMLException ex) {
                    ofmlLog().errp(ex,
                        "failed to test whether %s is a %s", objectPath, GO_MetaType);
                    isMetaType = false;
                }
                if (isMetaType)
                    return;
            }
        }
        Article article = context.getInterface(Article.class, objectPath);
        article.setXArticleSpec(type, spec);
    }

    /**
     * Clears both cached checksums first, so a failure leaves them unknown rather than stale.
     * Aggregates with sub-articles ask computeGeoHashes for hashes with and without the
     * sub-article paths: index 0 becomes the aggregate checksum and index 1 the own one. All other
     * cases store index 0 as the own checksum. Each sub-article then updates its geometry from its
     * resolved path.
     */
    protected List<Digest> updateGeometryData(ObjectPath articleObj,
        ObjectPath geoHashFunctor)
            throws OFMLException, InconsistentStateException
    {
        List<Digest> checksums;
        m_geoCksum = null;
        m_aggrGeoCksum = null;
        Basket basket = getBasket();
        Map<BasketSubArticleItem, ObjectPath> subArticlePaths;
        List<BasketSubArticleItem> subArticleItems = getSubArticleItems();
        if (subArticleItems.isEmpty())
            subArticlePaths = Collections.emptyMap();
        else {
            CompositeArticle caItf = basket.getCompositeArticleInterface(
                MetaType.class, articleObj);
            // Keys are compared by reference. Each item object from getSubArticleItems appears
            // once, so each one gets its own path entry.
            subArticlePaths = new IdentityHashMap<>(subArticleItems.size());
            for (BasketSubArticleItem subArticleItem: subArticleItems) {
                String subArticleId = subArticleItem.getSubArticleId();
                ObjectPath subArticlePath = subArtIdToPath(getSession(),
                    caItf, subArticleId);
                if (subArticlePath == null) {
                    throw new InconsistentStateException(
                        "object '%s' has no sub-article with ID '%s'",
                        articleObj, subArticleId);
                }
                subArticlePaths.put(subArticleItem, subArticlePath);
            }
        }
        XBase itf = basket.getOFMLManager().getInterface(XBase.class, articleObj);
        // Unlike computeGeometryChecksum, the cached checksums always include 2D symbols and layer
        // visibility.
        Flags<GeoHashFlag> oflags = new Flags<>(
            GeoHashFlag.Include2DSymbols, GeoHashFlag.LayerVisibility);
        if (getItemType() == ItemType.BasketAggregate && !subArticlePaths.isEmpty()) {
            checksums = itf.computeGeoHashes("", subArticlePaths.values(),
                geoHashFunctor, oflags, "");
            m_geoCksum = checksums.get(1);
            m_aggrGeoCksum = checksums.get(0);
        }
        else {
            checksums = itf.computeGeoHashes("", Collections.emptyList(),
                geoHashFunctor, oflags, "");
            m_geoCksum = checksums.get(0);
        }
        for (Map.Entry<BasketSubArticleItem, ObjectPath> entry: subArticlePaths.entrySet())
            entry.getKey().updateGeometryData(entry.getValue());
        return checksums;
    }

    @Override
    protected void saveAttributes(BasketSaveContext ctx) throws IOException {
        super.saveAttributes(ctx);
    }

    /**
     * Writes one subArticle element per ID, in list order. catalogInfo is written with full
     * details when the catalog info is specified or a catalog ID that is not a compatibility ID
     * exists; a NULL version is written as an empty string. Otherwise only the ignoreCatalog
     * marker is written, when it is set.
     */
    @Override
    protected void saveArticleData(BasketSaveContext ctx) throws IOException {
        super.saveArticleData(ctx);
        for (BItemId subArtItemId: m_subArtItemIds) {
            ctx.startElement("subArticle", ElementFormat.SingleLine);
            ctx.attribute("id", subArtItemId.toString());
            ctx.endElement();
        }
        CatalogId catalogId = _getCatalogId();
        CatalogInfo catInfo = m_catInfo;
        // The && binds tighter than ||, so this reads: specified info, or a non-null catalog ID
        // that is not a compatibility ID.
        if (catInfo.isSpecified() || catalogId != null && !catalogId.isCompatibilityId()) {
            PackageId catPkgId = catInfo.getCatalogPackage();
            Version catPkgVer = catInfo.getCatalogPackageVersion();
            ctx.startElement("catalogInfo", ElementFormat.SingleLine);
            if (catalogId != null && !catalogId.isCompatibilityId())
                ctx.attribute("catalogId", catalogId.toString());
            ctx.attribute("id", PackageId.toString(
                catPkgId, PackageId.VersionDetail.ProgId));
            ctx.attribute("version", !catPkgVer.isNull() ? catPkgVer.toString() : "");
            ctx.attribute("artNr", catInfo.getBaseArticleNumber());
            ctx.attribute("varCode", catInfo.getVariantCode());
            ctx.endElement();
        }
        else if (catInfo.getIgnoreCatalog()) {
            ctx.startElement("catalogInfo", ElementFormat.SingleLine);
            ctx.attribute("ignoreCatalog", true);
            ctx.endElement();
        }
    }

    /**
     * Aggregate codes follow the item's own codes and are marked aggr="1", so storeAddStateCode
     * can tell them apart when loading.
     */
    @Override
    protected void saveAddStateCodes(BasketSaveContext ctx) throws IOException {
        super.saveAddStateCodes(ctx);
        for (AddStateCode asc: m_aggrAddStateCodes) {
            ctx.startElement("addStateCode", ElementFormat.SingleLine);
            ctx.attribute("type", asc.getDomain());
            ctx.attribute("aggr", 1);
            ctx.characters(asc.getCode());
            ctx.endElement();
        }
    }

    @Override
    protected void savePropVarCode(BasketSaveContext ctx) throws IOException {
        super.savePropVarCode(ctx);
        if (hasAggrPropVarCode()) {
            ctx.startElement("propVarCode", ElementFormat.SingleLine);
            ctx.attribute("aggr", 1);
            ctx.characters(getAggrPropVarCode());
            ctx.endElement();
        }
    }

    @Override
    protected void saveSalesOnlyState(BasketSaveContext ctx) throws IOException {
        super.saveSalesOnlyState(ctx);
        if (m_aggrSalesOnly != null)
            ctx.attribute("aggrSalesOnly", m_aggrSalesOnly.booleanValue());
    }

    /**
     * Writes the own checksum first and then the aggregate checksum marked aggr="1". It stops at
     * the first null, so an aggregate checksum is never saved without the own one, matching the
     * order storeGeometryChecksum requires.
     */
    @Override
    protected void saveGeometryChecksums(BasketSaveContext ctx) throws IOException {
        for (int i = 0; i < 2; i++) {
            Digest checksum = i == 0 ? m_geoCksum : m_aggrGeoCksum;
            if (checksum == null)
                break;
            ctx.startElement("geometryChecksum", ElementFormat.SingleLine);
            if (i == 1)
                ctx.attribute("aggr", 1);
            ctx.attribute("value", checksum.toBase64());
            ctx.endElement();
        }
    }

    /**
     * Routes a loaded code to the own or aggregate list. Example: an aggregate in basket.xml 1.5.2
     * with an unmarked ChildProps code stores it as an aggregate code, while the same code from
     * 1.5.3 or later stays an own code. aggr on a non-aggregate is reported through XML.error, and
     * so is a second aggregate code in the same domain.
     */
    @Override
    protected void storeAddStateCode(BasketXMLReader reader, AddStateCode addStateCode, boolean aggr)
        throws XMLSchemaException
    {
        String type = addStateCode.getDomain();
        ItemType itemType = getItemType();
        if (!aggr && itemType == ItemType.BasketAggregate && type.equals("ChildProps")) {
            // basket.xml before version 1.5.3: ChildProps of aggregates count as aggregate codes
            aggr = reader.getVersionInfo().getBasketXmlVersion().compare(1, 5, 3) < 0;
        }
        if (!aggr)
            super.storeAddStateCode(reader, addStateCode, false);
        else if (itemType != ItemType.BasketAggregate) {
            XML.error(reader.getStreamReader(),
                "attribute 'aggr' may be true for items of type BasketAggregate only");
        }
        else {
            for (AddStateCode pasc: m_aggrAddStateCodes) {
                if (pasc.getDomain().equals(type)) {
                    XML.error(reader.getStreamReader(),
                        "duplicate add state code with type %s", type);
                    return;
                }
            }
            m_aggrAddStateCodes.add(addStateCode);
        }
    }

    /**
     * The aggr mark only takes effect on aggregates; for other item types the call is passed to
     * the superclass with the flag unchanged.
     */
    @Override
    protected void storePropVarCode(BasketXMLReader reader, boolean aggr, String propVarCode)
        throws XMLSchemaException {
        if (aggr && getItemType() == ItemType.BasketAggregate)
            m_aggrPropVarCode = propVarCode;
        else
            super.storePropVarCode(reader, aggr, propVarCode);
    }

    /**
     * Only aggregates read aggrSalesOnly; a missing attribute leaves the value null.
     */
    @Override
    protected void readSalesOnlyState(BasketXMLReader reader)
        throws XMLSchemaException
    {
        super.readSalesOnlyState(reader);
        if (getItemType() == ItemType.BasketAggregate) {
            m_aggrSalesOnly = XML.getBooleanAttribute(reader.getStreamReader(),
                "aggrSalesOnly", null);
        }
    }

    /**
     * Rejects an empty checksum, a second checksum of the same kind, aggr on a non-aggregate, and
     * an aggregate checksum read before the own one. This mirrors the write order of
     * saveGeometryChecksums.
     */
    @Override
    protected void storeGeometryChecksum(BasketXMLReader reader, boolean aggr, Digest checksum)
        throws XMLSchemaException
    {
        if (checksum.length() == 0) {
            XML.error(reader.getStreamReader(), "empty geometry checksum not allowed");
            return;
        }
        if ((aggr ? m_aggrGeoCksum : m_geoCksum) != null) {
            XML.error(reader.getStreamReader(),
                "duplicate geometry checksum with aggr='%s'", aggr);
            return;
        }
        if (!aggr)
            m_geoCksum = checksum;
        else if (getItemType() != ItemType.BasketAggregate) {
            XML.error(reader.getStreamReader(),
                "attribute 'aggr' may be true for items of type BasketAggregate only");
            return;
        }
        else if (m_geoCksum == null) {
            XML.error(reader.getStreamReader(),
                "geometry checksum with 'aggr' attribute value true requires prior checksum with 'aggr' value false");
            return;
        }
        else
            m_aggrGeoCksum = checksum;
    }

    /**
     * Only partial plannings have a main child: the sub-article whose ID is empty. Every other
     * type, or a planning without such a sub-article, gives null.
     */
    protected final BasketSubArticleItem getMainChild() throws InconsistentStateException {
        BasketSubArticleItem mainChild = null;
        if (getItemType() == ItemType.BasketPartialPlanning) {
            Basket basket = getBasket();
            for (BItemId subArtItemId: m_subArtItemIds) {
                BasketSubArticleItem subArt =
                    basket._getItem(BasketSubArticleItem.class, subArtItemId);
                if (subArt.getSubArticleId().isEmpty()) {
                    mainChild = subArt;
                    break;
                }
            }
        }
        return mainChild;
    }

    /**
     * Extends the inherited digest. For aggregates it adds the aggregate add state codes, sorted
     * so that their stored order does not matter; without InclAddStateCodes only ChildProps codes
     * are hashed. Unless flags.test matches ExclSubArticles or InclSubArticleSet, each
     * sub-article's digest is computed through the cache with Recursive reset and combined by
     * mdSubArticleUpdate.
     */
    protected final void mdUpdate(IItemDigestCache cache, Flags<DigestFlag> flags,
        MessageDigest digest)
            throws DigestMismatchException, InconsistentStateException
    {
        Basket basket = getBasket();
        super.mdUpdate(flags, digest);
        if (getItemType() == ItemType.BasketAggregate && flags.test(
                DigestFlag.InclAddStateCodes, DigestFlag.InclChildProps))
        {
            boolean hasChildPropsOnly;
            if (!flags.isSet(DigestFlag.InclAddStateCodes))
                hasChildPropsOnly = true;
            else
                hasChildPropsOnly = false;
            ArrayList<AddStateCode> codes = new ArrayList<>(m_aggrAddStateCodes);
            Collections.sort(codes);
            for (AddStateCode code: codes) {
                String domain = code.getDomain();
                if (hasChildPropsOnly && !domain.equals("ChildProps"))
                    continue;
                // A zero byte follows domain and code, so "ab"+"c" and "a"+"bc" hash differently.
                digest.update(domain.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(code.getCode().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
        }
        if (flags.test(DigestFlag.ExclSubArticles, DigestFlag.InclSubArticleSet))
            return;
        Flags<DigestFlag> subArtFlags = flags.reset(DigestFlag.Recursive);
        ArrayList<ItemDigest> subArticleDigests = new ArrayList<>(m_subArtItemIds.size());
        for (BItemId subArtItemId: m_subArtItemIds) {
            BasketSubArticleItem subArt =
                basket._getItem(BasketSubArticleItem.class, subArtItemId);
            subArticleDigests.add(
                new ItemDigest(subArt.getMD5Digest(cache, subArtFlags), subArt));
        }
        mdSubArticleUpdate(subArticleDigests, digest);
    }

    /**
     * Sorts the digests so that equal ones are adjacent and the sub-article order cannot change
     * the result. Runs of equal digests are merged by summing their quantities. Example: [X q2, Y
     * q1, X q3] sorts to [X2, X3, Y1] and merges to [X5, Y1]. The digest then receives the count
     * 2, followed by each quantity and its digest.
     */
    protected final void mdSubArticleUpdate(ArrayList<ItemDigest> subArticleDigests,
        MessageDigest digest)
    {
        Collections.sort(subArticleDigests);
        // * check for equal digests and aggregate their item quantities
        // * use Decimal64 to compute sum of item quantities
        // * possible overflows or inaccuracies are not handled
        Iterator<ItemDigest> iter = subArticleDigests.iterator();
        // The inner loop absorbs and removes every following entry with an equal digest. The first
        // unequal entry, or null at the end, becomes the next run head.
        for (ItemDigest lastItemDigest = iter.hasNext() ? iter.next() : null;
            lastItemDigest != null; )
        {
            ItemDigest itemDigest;
            while ((itemDigest = iter.hasNext() ? iter.next() : null) != null
                && itemDigest.digest.equals(lastItemDigest.digest))
            {
                lastItemDigest.quantity = lastItemDigest.quantity.add(itemDigest.quantity);
                iter.remove();
            }
            lastItemDigest = itemDigest;
        }
        Util.gMDUpdate(digest, subArticleDigests.size());
        for (ItemDigest itemDigest: subArticleDigests) {
            itemDigest.quantity.update(digest);
            itemDigest.digest.updateMessageDigest(digest);
        }
    }

    /**
     * ignoreCatalog=true selects CatalogInfo.IGNORE_CATALOG. Otherwise a new CatalogInfo is built
     * only if some attribute has a non-empty value; an element with only empty attributes leaves
     * m_catInfo unchanged. The package ID is parsed with ProgId detail, matching the format
     * saveArticleData writes, and the rest of the element is skipped.
     */
    protected void readCatalogInfo(BasketXMLReader reader)
        throws XMLStreamException, XMLSchemaException
    {
        XMLStreamReader xsr = reader.getStreamReader();
        boolean ignoreCatalog = XML.getBooleanAttribute(xsr, "ignoreCatalog", false);
        if (ignoreCatalog)
            m_catInfo = CatalogInfo.IGNORE_CATALOG;
        else if (hasNonEmptyAttribute(xsr)) {
            AttributeParser<PackageId> pkgIdParser = PackageId.parser(
                PackageId.VersionDetail.ProgId);
            AttributeParser<Version> versionParser = Version.parser();
            PackageId catalogPackageId = XML.getAttribute(xsr, "id", pkgIdParser);
            Version catalogPackageVersion = XML.getAttribute(xsr, "version", versionParser,
                Version.NULL);
            String baseArticleNumber = XML.getAttribute(xsr, "artNr");
            String variantCode = XML.getAttribute(xsr, "varCode", "");
            m_catInfo = new CatalogInfo(
                catalogPackageId, catalogPackageVersion, baseArticleNumber, variantCode);
        }
        XML.skipElement(xsr);
    }


    /**** private ****************************************************************************/

    private boolean hasNonEmptyAttribute(XMLStreamReader xsr) {
        // Returns true as soon as any attribute value is non-empty, so a catalogInfo element with
        // only empty attributes counts as absent.
        int attrCount = xsr.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            if (!xsr.getAttributeValue(i).isEmpty())
                return true;
        }
        return false;
    }


    /****  protected inner classes *************************************************************/

    protected static final class ItemDigest implements Comparable<ItemDigest> {
        Digest digest;
        Decimal64 quantity;

        ItemDigest(Digest digest, IBasketArticleItem item) {
            this.digest = digest;
            // The quantity is captured once, when the entry is built; later changes to the item
            // are not reflected.
            this.quantity = item.getItemQuantity();
        }

        @Override public int compareTo(ItemDigest other) {
            return digest.compareTo(other.digest);
        }
    }
}
