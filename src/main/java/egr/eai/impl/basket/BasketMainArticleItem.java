/*
 * Models a top-level article position in a basket. It holds the quantity, the inactive-position
 * state, the OFML update state, the set-article link, the catalog ID and the composable-geometry
 * placement, and pushes changes down to its sub-article items. The factories construct an item and
 * then call initialize with an insert position. The update state is refined as the item is used:
 * getObjectPath and getKnownObjectPath promote it to Updatable after a successful lookup, and
 * failed instantiation records Migratable or Invalid. getUpdateState walks the whole sub-article
 * tree to find the weakest state. Changes to quantity, inactive state or update state reach the
 * item and every sub-article through notifyUpdateAll, and the save/read methods persist the
 * subclass-specific XML elements.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IItemGeometryDatabase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.ItemType;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.PreConfigurationData;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.events.StoreItemGeometryEvent;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oi.Article;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.eai.util.CatalogId;
import egr.eai.util.Events;
import egr.eai.util.Funcs;
import egr.eai.util.PackageId;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.IdentityHashSet;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Main-article variant of a basket article item, which also serves as a composable geometry part
 * with position and rotation but fixed scale.
 */
final class BasketMainArticleItem extends BasketArticleItem implements IComposableGeometryItem
{
    /**
     * Catalog ID of the article, or null; setCatalogId rejects compatibility IDs and reading uses
     * null when the "catalogId" attribute is absent.
     */
    private CatalogId m_catId;
    private final OFMLRuntime m_ofmlRuntime;
    /**
     * Both constructors replace the ZERO default with ONE, so a fresh item has quantity one.
     */
    private Decimal64 m_quantity = Decimal64.ZERO;	// (finite)
    /**
     * Exposed only through the read-only BasicInactivePositionState type, but changed here through
     * update, copyFrom, cleanup and the XML readers.
     */
    private final InactivePositionState m_inactiveState;	// (non-null)
    /**
     * Ranked by getUpdateStateOrder from Invalid (lowest) to UpToDate (highest); the ranking
     * drives setLowerUpdateState and the aggregation in getUpdateState.
     */
    private OFMLUpdateState m_updateState = OFMLUpdateState.Unknown;	// (non-null)
    /**
     * Written into the MD5 digest only when DigestFlag.InclSetArticleId is requested.
     */
    private BItemId m_setArtId = BItemId.NULL; // set article ID (NULL if none)

    /**
     * Saved as the "enabled" attribute only when true; reading defaults it to false.
     */
    private boolean m_composeEnabled = false;	/* IComposableGeometryItem */
    private Vector3 m_position = Vector3.ZERO;	/* IComposableGeometryItem */
    private Versor m_rotation = Versor.IDENTITY;	// (normalized)
    /**
     * Action ID of a running pre-configuration; set only after startPreConfiguration succeeds and
     * cleared in finishPreConfiguration's finally block.
     */
    private String m_preConfigAction = "";	// (empty => no pre-config data	)
    
    // Create new instance (main article item).
    private BasketMainArticleItem(Basket basket, ItemType type, OFMLRuntime ofmlRuntime, OFMLArticleData ofmlArticleData, OFMLUpdateState state)
    {
        // The base class takes the article data; this subclass only adds runtime, quantity one, a
        // fresh inactive state bound to the basket, and the initial update state.
        super(basket,type,ofmlArticleData);
        assert(ofmlRuntime != null);
        assert(state != null);
        m_ofmlRuntime = ofmlRuntime;
        m_quantity = Decimal64.ONE;
        m_inactiveState = new InactivePositionState(basket);
        m_updateState = state;
    }    

    // Create new instance for insertion from XML.
    private BasketMainArticleItem(BasketXMLReader reader, ItemType type, OFMLRuntime ofmlRuntime, OFMLUpdateState state)
            throws XMLSchemaException
    {
        // Same setup as the data constructor, but the base class is built from the XML reader and
        // the basket comes from the reader.
        super(reader,type);
        assert(ofmlRuntime != null);
        assert(state != null);
        m_ofmlRuntime = ofmlRuntime;
        m_quantity = Decimal64.ONE;
        m_inactiveState = new InactivePositionState(reader.getBasket());
        m_updateState = state;
    }

    /**
     * Construction and initialize are split, so the item is usable only after initialize has
     * placed it at the insert position; initialize can fail with InconsistentStateException.
     */
    static BasketMainArticleItem newInstance(Basket basket,
        InsertPosition pos, ItemType type, OFMLRuntime ofmlRuntime, OFMLArticleData ofmlArticleData, OFMLUpdateState state)
            throws InconsistentStateException
    {
        var item = new BasketMainArticleItem(basket,type,ofmlRuntime,ofmlArticleData,state);
        item.initialize(pos);
        return item;
    }
    
    /**
     * XML counterpart of the factory above; schema errors come from the constructor and
     * consistency errors from initialize.
     */
    static BasketMainArticleItem newInstance(BasketXMLReader reader,
        InsertPosition pos, ItemType type, OFMLRuntime ofmlRuntime, OFMLUpdateState state)
            throws XMLSchemaException, InconsistentStateException
    {
        var item = new BasketMainArticleItem(reader,type,ofmlRuntime,state);
        item.initialize(pos);
        return item;
    }
    
    /* IBasketItem */
    
    @Override
    public boolean isVisibleItem(IBasketViewConfig config)
            throws InconsistentStateException
    {
        // A null config means no view filtering, so the item is shown.
        if (config == null)
            return true;

        // Handle hiding of set articles and ..
        var rv = isHiddenSetArticlePart(config);
        if (rv)
            return false;

        // .. hiding of non-article items:
        rv = isHiddenNonArticle(config);
        if (rv)
            return false;

        // In Sorted mode plain articles and aggregates are always shown, while a partial planning
        // is shown only when partial plannings are not expanded; for example
        // testExpandPartialPlannings() true makes this return false.
        switch (config.getDisplayMode())
        {
        case Planning:
            // Main articles must always be visible in Planning mode.
            return true;

        case Sorted:
            switch (getItemType())
        	{
            case BasketArticle:
                return true;

            case BasketPartialPlanning:
        		rv = config.testExpandPartialPlannings();
        		return (!rv);

            case BasketAggregate:
        		return true;

            default:
                throw new AssertionError(getItemType());
        	}
            
        default:
            throw new AssertionError(config.getDisplayMode());
        }
    }

    /**
     * Mirrors isVisibleItem: an item hidden as a set-article part or as a non-article counts as
     * expanded, and a null config means not expanded.
     */
    @Override
    public boolean isExpandedItem(IBasketViewConfig config)
            throws InconsistentStateException
    {
        if (config == null)
            return false;

        // Handle hiding of set articles and ..
        var rv = isHiddenSetArticlePart(config);
        if (rv)
            return true;

        // .. hiding of non-article items:
        rv = isHiddenNonArticle(config);
        if (rv)
            return true;

        // In Sorted mode plain articles are always expanded, while aggregates and partial
        // plannings follow their own expand switches in the config.
        switch (config.getDisplayMode())
        {
        case Planning:
            return false;

        case Sorted:
            switch (getItemType())
            {
            case BasketAggregate:
                return config.testExpandAggregates();

            case BasketPartialPlanning:
                return config.testExpandPartialPlannings();

            case BasketArticle:
                return true;

            default:
                throw new AssertionError(getItemType());
            }
            
        default:
            throw new AssertionError(config.getDisplayMode());
        }
    }
    
    /* IOFMLArticleItem */
    
    @Override
    public CatalogId getCatalogId() throws InconsistentStateException
    {
        // Returns the stored ID directly; it may be null when none was set or read.
        return m_catId;
    }

    @Override
    public OFMLRuntime getOFMLRuntime()
    {
        return m_ofmlRuntime;
    }

    @Override
    public Decimal64 getQuantity()
    {
        // getQuantity and getItemQuantity both return the same stored value.
        return m_quantity;
    }
    
    @Override
    public Decimal64 getItemQuantity()
    {
        return m_quantity;
    }
    
    @Override
    public void setQuantity(Decimal64 quantity, boolean notify)
    {
        // A null quantity fails here with a NullPointerException before any other check.
        if (!quantity.isFinite())
            throw new IllegalArgumentException("quantity: must be finite");
        // The cancel hook is consulted only when notification is requested and the value really
        // changes; it receives the old and the new quantity.
        if (notify && m_quantity.isNotEqual(quantity))
        {
            boolean cancel = Funcs.eActionCanceled(
                getSession(),
                this,
                "basket::BasketArticleItem::SetQuantity",
                null,
                m_quantity,
                quantity);
            // When cancelled, the quantity stays unchanged, but a price update is still broadcast
            // so listeners can refresh to the old value.
            if (cancel)
            {
                notifyUpdateAll(UpdateFlag.UpdatePrice.flags());
                return;
            }
        }
        // The price update covers this item and all of its sub-articles, since sub-article prices
        // can depend on the main quantity.
        m_quantity = quantity;
        notifyUpdateAll(UpdateFlag.UpdatePrice.flags());
    }

    @Override
    public BasicInactivePositionState getInactivePositionState()
    {
        // Convert to read-only interface:
        return m_inactiveState;
    }

    @Override
    public void updateInactivePositionState(
        String pricingProcedure,
        boolean active,
        Optional<Boolean> calculation,
        boolean emitEvent) throws ArgumentException
    {
        // update reports whether anything changed, so unchanged calls cause no notification.
        boolean changed = m_inactiveState.update(
            pricingProcedure,
            active,
            calculation,
            emitEvent);
        if (changed)
        {
            // Price and alt-state flags are sent together, because the inactive state affects both
            // pricing and the alternative state display.
            Flags<UpdateFlag> flags = new Flags<>(
                    UpdateFlag.UpdatePrice, UpdateFlag.AltStateChange);
            notifyUpdateAll(flags);
        }
    }

    @Override
    public void cleanupInactivePositionSet()
    {
        m_inactiveState.cleanup();
    }

    /**
     * Digests are cached per item ID and flag set, so a cached digest is returned only for the
     * same flag combination.
     */
    @Override
    public Digest getMD5Digest(IItemDigestCache digestCache, Flags<DigestFlag> flags)
            throws DigestMismatchException, InconsistentStateException
    {
        // Recursive and InclSubArticleSet select different child sections; the else-if below only
        // ever includes one of them.
        assert(!flags.isSet(DigestFlag.InclSubArticleSet, DigestFlag.Recursive));

        var itemId = getItemId();

        if (digestCache != null)
        {
            var digest = digestCache.lookupBItemEntry(itemId,flags);
            if (digest != null)
                return digest;
        }

        var md5 = Util.gNewMD5MessageDigest();
        // A fixed "MAI" prefix and a zero separator byte go in first, so the digest input differs
        // from other item kinds that hash the same item data.
        final byte mai[] = "MAI".getBytes(StandardCharsets.UTF_8);
        md5.update(mai);
        md5.update((byte)0);
        // Order matters for a stable digest: base item data, then inactive state, then the child
        // section, then the optional set-article ID.
        mdUpdate(digestCache,flags,md5);
        mdUpdateInactiveState(flags, md5);
        if (flags.isSet(DigestFlag.Recursive))
            mdUpdateChildren(digestCache,flags,md5);
        else if (flags.isSet(DigestFlag.InclSubArticleSet))
            mdUpdateSubArticleSet(digestCache,flags,md5);
        if (flags.isSet(DigestFlag.InclSetArticleId))
            m_setArtId.mdUpdate(md5);

        // The finished digest is stored in the cache under the same item ID and flags that were
        // used for the lookup.
        var rv = new Digest(md5);
        if (digestCache != null)
            digestCache.addBItemEntry(itemId,flags,rv);
        return rv;
    }

    /**
     * Resolves the instantiated OFML object for this article through the basket's article object
     * cache. With DontInstantiate, every blocking state yields null instead of an exception.
     */
    @Override
    public ObjectPath getObjectPath(Flags<GetObjectPathFlag> flags)
            throws DataRegistrationException, DatabaseException, OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException
    {
        // If 'updateState' is not known, it will be updated after a successful
        // instantiation, or after explicit update checks.

        var basket = getBasket();
        boolean dontInstantiate = flags.isSet(GetObjectPathFlag.DontInstantiate);

        // An Invalid state is never retried through the cache; it fails at once.
        if (m_updateState == OFMLUpdateState.Invalid)
        {
            // Not loadable.
            if (dontInstantiate)
                return null;    // ignore error
            throw new ArticleDataNotFoundException(
                "article %s,%s,%s: update state is %s",
                getManufacturerId(),getSeriesId(),getBaseArtNr(),m_updateState);
        }

        // A Migratable article instantiates only when the caller passes the Migrate flag.
        boolean isMigratable = (m_updateState == OFMLUpdateState.Migratable);
        if (isMigratable  && !flags.isSet(GetObjectPathFlag.Migrate))
        {
            // Migration is not allowed.
            if (dontInstantiate)
                return null;    // ignore error
            throw new ArticleMigrationRequiredException(
                "article %s,%s,%s: requires migration",
                getManufacturerId(),getSeriesId(),getBaseArtNr());
        }

        ObjectPath objpath;
        try
        {
            objpath = basket.getArticleObjCache().getObjectPath(this,flags);
        }
        catch (ArticleMigrationRequiredException e)
        {
            // The failure is recorded only for a still Unknown state and only when the item has no
            // sub-articles; otherwise the state is left for getUpdateState to determine.
            if (m_updateState == OFMLUpdateState.Unknown && getSubArticleItemIds().isEmpty())
                setUpdateState(OFMLUpdateState.Migratable);
            throw e;
        }
        catch (DataRegistrationException | ArticleDataNotFoundException e)
        {
            // Missing registration or article data marks an Unknown leaf item as Invalid, so later
            // calls fail fast through the Invalid check above.
            if (m_updateState == OFMLUpdateState.Unknown && getSubArticleItemIds().isEmpty())
                setUpdateState(OFMLUpdateState.Invalid);
            throw e;
        }
        // The cache returns null only when asked not to instantiate; any other null is treated as
        // an internal error.
        if (objpath == null)
        {
            // Requested to not instantiate missing article.
            if (!dontInstantiate)
                throw new AssertionError();
        }
        else if (m_updateState != OFMLUpdateState.UpToDate &&
                m_updateState != OFMLUpdateState.Updatable)
        {
            // Instantiated by us so we know it's updatable.
            setUpdateState(OFMLUpdateState.Updatable);
        }
        return objpath;
    }

    @Override
    public ObjectPath getKnownObjectPath()
    {
        var basket = getBasket();

        // Does not instantiate: Invalid and Migratable articles cannot have a known object, so the
        // cache is not consulted.
        if (m_updateState == OFMLUpdateState.Invalid || m_updateState == OFMLUpdateState.Migratable)
            return null;

        var objpath = basket.getArticleObjCache().getKnownObjectPath(this);
        // As in getObjectPath, a found object promotes any other state to Updatable.
        if (objpath != null && m_updateState != OFMLUpdateState.UpToDate && m_updateState != OFMLUpdateState.Updatable)
            setUpdateState(OFMLUpdateState.Updatable);

        return objpath;
    }

    @Override
    public void unlockObject()
    {
        var basket = getBasket();

        // Unlock failures, for example for an item that is not cached or not locked, are only
        // logged at debug level.
        try
        {
            basket.getArticleObjCache().unlock(getItemId());
        }
        catch (IllegalArgumentException | IllegalStateException _x)
        {
            log().debug(_x);
        }
    }

    /**
     * Computes the update state for this article and all sub-articles. compatCatIds must be
     * non-null; when it is non-empty the result also carries the chosen catalog ID and is not
     * stored on the item.
     */
    @Override
    public Pair<OFMLUpdateState,CatalogId> getUpdateState(Collection<CatalogId> compatCatIds)
            throws InconsistentStateException
    {
        var basket = getBasket();

        // Reuse known state.
        if (m_updateState != OFMLUpdateState.Unknown && compatCatIds.isEmpty())
            return new Pair<>(m_updateState,null);

        var pkgmgr = basket.getPackageManager();
        // Collects the catalog IDs of every profile registered for this article's package.
        var profiles = pkgmgr.getCatalogProfiles(getProgId());
        var packageCatIds = new HashSet<CatalogId>(profiles.size());
        for (ICatalogProfile profile : profiles)
            packageCatIds.add(profile.getCatalogId());

        // Intersect package catalog IDs with compatibility catalog IDs.
        Set<CatalogId> catIds;
        if (!compatCatIds.isEmpty())
        {
            catIds = packageCatIds;
            // retainAll narrows packageCatIds in place; catIds refers to the same set.
            catIds.retainAll(compatCatIds);
        }
        else
            catIds = packageCatIds;

        var catCount = catIds.size();
        // NoCatalog and MultipleCatalogs are returned without being stored in m_updateState.
        if (catCount == 0)
        {
            // No matching catalog.
            return new Pair<>(OFMLUpdateState.NoCatalog,null);
        }

        // If there is just one matching catalog then all is good. Otherwise
        // we may still be able to proceed in case one of the matching catalog
        // IDs is the expected catalog.
        CatalogId expectedCatId;
        if (catCount == 1)
            expectedCatId = catIds.iterator().next();
        else
        {
            expectedCatId = getCatalogId();
            // With several candidates, the item's own catalog ID decides; a null catalog ID or one
            // outside the set gives MultipleCatalogs.
            if (expectedCatId == null || !catIds.contains(expectedCatId))
                return new Pair<>(OFMLUpdateState.MultipleCatalogs,null);
        }

        // Breadth-first walk over this item and all nested sub-articles. The aggregate keeps the
        // lowest ranked state seen, and because it starts at Updatable the result is never
        // UpToDate.
        var aggregateState = OFMLUpdateState.Updatable;
        var itemIds = new ArrayDeque<BItemId>();
        itemIds.add(getItemId());
        do
        {
            var itemId = itemIds.remove();
            var item = basket._getItem(BasketArticleItem.class,itemId);
            if (item == null)
            {
                // Should not happen, but we must observe robustness.
                aggregateState = OFMLUpdateState.Invalid;
                break;
            }

            // Partial plannings are not checked themselves, but their sub-articles are still
            // queued and checked.
            if (item.getItemType() != ItemType.BasketPartialPlanning)
            {
                var res = item.checkUpdatability(expectedCatId,m_ofmlRuntime);
                var state = OFMLUpdateState.convert(res);
                // compareUpdateStates(a, b) > 0 means b ranks lower; for example Updatable (5)
                // against Migratable (4) gives 1, so the aggregate drops to Migratable, and a
                // later UpToDate (6) leaves it there.
                if (compareUpdateStates(aggregateState,state) > 0)
                    aggregateState = state;
            }

            itemIds.addAll(item.getSubArticleItemIds());
        }
        while (!itemIds.isEmpty() && aggregateState != OFMLUpdateState.Invalid);

        if (!compatCatIds.isEmpty())
            return new Pair<>(aggregateState,expectedCatId);

        // setUpdateState notifies the whole tree, so it is called only when the state really
        // changes.
        if (m_updateState != aggregateState)
            setUpdateState(aggregateState);
        return new Pair<>(aggregateState,null);
    }

    @Override
    public OFMLUpdateState getKnownUpdateState()
    {
        return m_updateState;
    }
    
    /* IUpdatableArticle */
    
    public void updateToCurrentPD()	throws ArticleMigrationRequiredException, ArticleDataNotFoundException, DataRegistrationException, DatabaseException, OFMLException, ArticleInstantiationException, InconsistentStateException
    {
        // Delegates the update to the basket by item ID; lookup errors for this item mean the
        // basket and item disagree, so they become InconsistentStateException.
        var basket = getBasket();

        try
        {
            basket.updateBasketArticle(getItemId(),null);
        }
        catch(UnknownItemIdException | InvalidItemTypeException e)
        {
            throw new InconsistentStateException(e,"item not found in basket");
        }
    }
    
    public void migrateToCurrentPD() {
            throw new UnsupportedOperationException("IOFMLArticleItem.migrateToCurrentPD() not implemented");
    }
    
    /* IArticleItem */
    
    @Override
    public BItemId getMainArticleItemId()
    {
        // A main article is its own main article, so the ID is its own while getMainArticleItem
        // returns null rather than this.
        return getItemId();
    }

    @Override
    public BasketMainArticleItem getMainArticleItem()
    {
        return null;
    }

    @Override
    public boolean isMainArticleItem()
    {
        return true;
    }

    @Override
    public boolean isSubArticleItem()
    {
        return false;
    }
    
    /* IPreConfigurable */
    
    public PreConfigurationData getPreConfigurationData()
    {
        // PreConfigurationData exists only while a pre-configuration action is running.
        var action = m_preConfigAction;
        return action.isEmpty() ? null : new PreConfigurationData(action);
    }
    
    public boolean isInPreConfiguration()
    {
        return !m_preConfigAction.isEmpty();
    }

    /* IComposableGeometryItem */

    @Override
    public boolean isComposeEnabled()
    {
        // The compose flag, position and rotation are plain stored values; only the setters below
        // validate them.
        return m_composeEnabled;
    }

    public void setComposeEnabled(boolean value)
    {
        m_composeEnabled = value;
    }

    @Override
    public Vector3 getPosition()
    {
        return m_position;
    }

    public void setPosition(Vector3 pos)
    {
        // Rejects null and non-finite positions, matching the finiteness check applied when
        // reading from XML.
        if (pos == null)
            throw new NullArgumentException("pos");
        if (!pos.isFinite())
            throw new IllegalArgumentException("pos: not finite");
        m_position = pos;
    }

    @Override
    public Versor getRotation()
    {
        return m_rotation;
    }

    public void setRotation(Versor rot)
    {
        // Only null is checked here; the Versor itself is taken as given.
        if (rot == null)
            throw new NullArgumentException("rot");
        m_rotation = rot;
    }
    
    /**
     * Scale is fixed: isScalable is false, getScale returns ONE, setScale throws, and neither
     * reads nor writes any stored state.
     */
    public boolean isScalable()
    {
        // Main articles cannot be scaled.
        return false;
    }
    
    @Override
    public Vector3 getScale()
    {
        // Cannot be scaled.
        return Vector3.ONE;
    }

    public void setScale(Vector3 scale)
            throws OperationNotSupportedException
    {
        throw new OperationNotSupportedException(IComposableGeometryItem.class,"setScale");
    }

    /**
     * No geometry URI is held; geometry comes from the session geometry database in
     * getPartGeometry instead.
     */
    public URI getGeometry()
    {
        return null;
    }

    public void setGeometry(URI geometry)
            throws OperationNotSupportedException
    {
        throw new OperationNotSupportedException(IComposableGeometryItem.class,"setGeometry");
    }

    public boolean isSetGeometrySupported()
    {
        return false;
    }

    /* IComposableGeometry */
    @Override
    public PartGeometry getPartGeometry()
            throws ServiceNotSupportedException, DataRegistrationException, DatabaseException, OFMLException,
                ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException
    {
        // Looks up cached geometry in the session's item geometry database; without a cached entry
        // there is no part geometry and null is returned.
        IItemGeometryDatabase itemGeometryDatabase = getSession().getSessionService(IItemGeometryDatabase.class);
        var cachedGeometry = itemGeometryDatabase.getItemGeometry(this);
        if (cachedGeometry == null)
            return null;

        // The cached pair holds the geometry file path first and its digest second.
        Path filePath = cachedGeometry.getFirst();
        Digest geometryDigest = cachedGeometry.getSecond();
        var catalogId = getCatalog().getCatalogId();
        PackageId productPackageId = getArticlePackage().getPackageId();
        // The part is tagged with exactly one package information entry: this article's catalog ID
        // together with its single article package ID.
        var packageInformation = new PackageInformation(catalogId,Immutable.singletonList(productPackageId));
        var packageInformationList = Immutable.singletonList(packageInformation);
        return new PartGeometry(filePath, geometryDigest, packageInformationList);
    }

    /* BasketArticleItem [protected] */
    
    @Override
    protected BItemId _getSetArticleId()
    {
        // Backing storage for the base class's set-article accessors; BItemId.NULL means the item
        // is not part of a set article.
        return m_setArtId;
    }

    @Override
    protected void _setSetArticleId(BItemId itemId)
    {
        m_setArtId = itemId;
    }
    
    @Override
    protected CatalogId _getCatalogId()
    {
        // Same stored value as getCatalogId, exposed for the base class.
        return m_catId;
    }
    
    @Override
	protected boolean isHiddenNonArticle(IBasketViewConfig config) {
		// Narrows the base rule: in compact merge mode only plain articles are hidden as
		// non-articles, so an aggregate or partial planning that the base would hide stays visible
		// there.
		return ( 
				super.isHiddenNonArticle(config) && 
				(!config.getMergeMode().isCompact() || getItemType() == ItemType.BasketArticle)
				);
	}
	
    /**
     * Starts an OFML pre-configuration for this article and reloads its data. The action ID is
     * stored only when both steps succeed; any EAIException is logged and reported as false.
     */
    @Override
    protected boolean startPreConfiguration(String actionId)
    {
        if (actionId.isEmpty())
            throw new IllegalArgumentException("actionId: must not be empty");
        try
        {
            var basket = getBasket();
            // Empty flags allow instantiation but not migration, so a Migratable article fails
            // here and the method returns false.
            var objpath = getObjectPath(Flags.empty());
            var context = basket.getOFMLManager().getContext(objpath);
            var OAPWrapper = context.getInterface(Article.class,objpath);
            boolean started = OAPWrapper.startPreConfiguration(actionId);
            if (!started)
                return false;

            try
            {
                // Reloads the basket article data from the object, which is now in its
                // pre-configuration state.
                basket.fetchBasketArticleData(objpath,this);
            }
            catch (EAIException e)
            {
                // Leave pre-configuration again before passing on the error.
                Util.gCatchAll(e, OAPWrapper::finishPreConfiguration);
                // The rethrown error reaches the outer catch below, so the caller still sees false
                // instead of an exception.
                throw e;
            }
        }
        catch (EAIException _x)
        {
            log().debug(_x);
            return false;
        }

        m_preConfigAction = actionId;
        return true;
    }

    /**
     * Ends a running pre-configuration. Cancelling deletes this item from the basket; otherwise
     * the OFML side is finished and the article data refetched. EAIException failures are logged,
     * not thrown.
     */
    @SuppressWarnings("resource")
	@Override
    protected void finishPreConfiguration(boolean cancel)
            throws OAPException
    {
        // Only calling this without an active pre-configuration raises an OAPException.
        if (!isInPreConfiguration())
            throw new OAPException("finishPreConfiguration() called for item not in pre-configuration state");

        try
        {
            var basket = getBasket();
            if (cancel)
                basket.deleteItems(Immutable.singletonList(getItemId()),Flags.empty());
            else
            {
                var objpath = getObjectPath(Flags.empty());
                var context = basket.getOFMLManager().getContext(objpath);
                var OAPWrapper = context.getInterface(Article.class,objpath);
                OAPWrapper.finishPreConfiguration();
                basket.fetchBasketArticleData(objpath,this);
            }
        }
        catch (EAIException _x)
        {
            log().debug(_x);
        }
        finally
        {
            // Cleared in every case, so a failed finish still leaves the item out of
            // pre-configuration.
            m_preConfigAction = "";
        }
    }

    /**
     * Update-state attributes are written only when the save context asks for them.
     */
    @Override
    protected void saveAttributes(BasketSaveContext context)
            throws IOException
    {
        super.saveAttributes(context);

        if (context.getSaveUpdateState())
        {
            var stateName = m_updateState.toOBXString();
            // Readers that only know the older states read Invalid from "updateState", while newer
            // readers find the real state in "updateState2".
            if (m_updateState == OFMLUpdateState.NoCatalog ||
                    m_updateState == OFMLUpdateState.MultipleCatalogs)
            {
                // Save update state in backward compatible way.
                context.attribute("updateState2",stateName);
                stateName = OFMLUpdateState.Invalid.toOBXString();  
            }
            context.attribute("updateState",stateName);
            // The runtime attribute is omitted for GF and written for any other runtime.
            if (m_ofmlRuntime != OFMLRuntime.GF)
                context.attribute("ofml_runtime",m_ofmlRuntime.toOBXString());
        }
    }

    @Override
    protected void saveArticleData(BasketSaveContext context)
            throws IOException
    {
        // Write order: base article data, then the inactive state, then composable geometry, then
        // pre-configuration data.
        super.saveArticleData(context);
        m_inactiveState.save(context);

        saveComposableGeometry(context);    /* IComposableGeometry */
        savePreConfigurationData(context);
    }
    
    /**
     * Writes nothing, since a main article has no sub-article ID.
     */
    @Override
    protected void saveSubArticleId(BasketSaveContext context)
    {
    }
    
    /**
     * Any sub-article ID found in the XML is reported as a schema error.
     */
    @Override
    protected void storeSubArticleId(BasketXMLReader reader, String pathText)
            throws XMLSchemaException
    {
        // Main article must not have sub-article ID.
        XML.error(
            reader.getStreamReader(),
            "main article item must not have sub-article ID");
    }

    @Override
    protected void readCatalogInfo(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        // The catalog ID is optional, defaults to null, and is read before the base class reads
        // its own catalog information.
        m_catId = XML.getAttribute(
            readerStream,
            "catalogId",
            CatalogId.parser(),
            null);
        super.readCatalogInfo(reader);
    }
    
    /* private */
    
    private void notifyUpdateAll(Flags<UpdateFlag> flags)
    {
        // Breadth-first notification of this item and every nested sub-article with the same
        // flags. An item that cannot be resolved is logged and skipped, and its sub-articles are
        // not visited.
        var basket = getBasket();

        var itemId = getItemId();
        var itemIds = new ArrayDeque<BItemId>();
        do
        {
            try
            {
                var item = basket._getItem(BasketArticleItem.class,itemId);
                item.notifyUpdateItem(flags);
                itemIds.addAll(item.getSubArticleItemIds());
            }
            catch (InconsistentStateException _x)
            {
                log().debug(_x);
            }
        } while ((itemId = itemIds.poll()) != null);
    }
    
    /**
     * Collects the digest of each sub-article and of all of their descendants, computed with the
     * same cache and flags, in breadth-first order. mdSubArticleUpdate then folds the list into
     * md5; an empty list is passed through as well.
     */
    private void mdUpdateSubArticleSet(IItemDigestCache digestCache, Flags<DigestFlag> flags, MessageDigest md5)
            throws DigestMismatchException, InconsistentStateException
    {
        var subartDigests = new ArrayList<BasketArticleItem.ItemDigest>();

        var subartItems = getSubArticleItems();
        if (!subartItems.isEmpty())
        {
            // Collect sub-articles and their children (recursively).
            var sortedItems = new ArrayDeque<BasketSubArticleItem>(subartItems);
            BasketSubArticleItem subartItem;
            while ((subartItem = sortedItems.poll()) != null)
            {
                var summand = new ItemDigest(subartItem.getMD5Digest(digestCache,flags),subartItem);
                subartDigests.add(summand);
                sortedItems.addAll(subartItem.getSubArticleItems());
            }
        }

        // Use helper function to finish computations.
        mdSubArticleUpdate(subartDigests,md5);
    }

    private void saveComposableGeometry(BasketSaveContext context) throws IOException {
        // The context offset is added before the defaults test; for example position (1,0,0) with
        // offset (-1,0,0) saves as zero, so no position element is written.
        final Vector3 position = m_position.add(context.getComposableGeometryOffset());
        boolean positionIsZero = position.isZero();
        boolean rotationIsIdentity = m_rotation.isIdentity();

        // Omit the "composableGeometry" element when all values are defaults.
        if (!m_composeEnabled && positionIsZero && rotationIsIdentity)
            return;

        context.startElement("composableGeometry", ElementFormat.MultiLine);
        // "enabled" is written only when true, which matches the false default used when reading.
        if (m_composeEnabled)
            context.attribute("enabled", m_composeEnabled);
        if (!positionIsZero) {
            context.startElement("position", ElementFormat.SingleLine);
            context.attribute("x", position.x);
            context.attribute("y", position.y);
            context.attribute("z", position.z);
            context.endElement();
        }
        if (!rotationIsIdentity) {
            context.startElement("rotation", ElementFormat.SingleLine);
            context.attribute("x", m_rotation.x);
            context.attribute("y", m_rotation.y);
            context.attribute("z", m_rotation.z);
            context.attribute("w", m_rotation.w);
            context.endElement();
        }
        context.endElement();
    }

    private void savePreConfigurationData(BasketSaveContext context)
            throws IOException
    {
        // Written only while a pre-configuration is running and the context asks for
        // pre-configuration data.
        if (!m_preConfigAction.isEmpty() &&
                context.getSavePreConfigData())
        {
            context.startElement("preConfiguration",ElementFormat.SingleLine);
            context.attribute("actionId",m_preConfigAction);
            context.endElement();
        }
    }

    private void readQuantity(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        // The quantity comes from the "count" attribute; the rest of the element is skipped.
        m_quantity = XML.getDecimal64Attribute(readerStream,"count");
        XML.skipElement(readerStream);
    }

    /**
     * Reads the compose flag plus optional position and rotation children. Unknown children are
     * skipped, and when reading is disabled the whole element is skipped and the defaults stay in
     * place.
     */
    private void readComposableGeometry(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        if (!reader.isReadingOfComposableGeometriesEnabled())
        {
            // Ignore element when reading of this information was disabled.
            XML.skipElement(readerStream);
            return;
        }

        m_composeEnabled = XML.getBooleanAttribute(readerStream, "enabled", false);
        String localName;
        while ((localName = XML.readNextStartElementTag(readerStream)) != null) {
            switch (localName) {
                case "position":
                    readPosition(reader);
                    break;
                case "rotation":
                    readRotation(reader);
                    break;
                default:
                    XML.skipElement(readerStream);
                    break;
            }
        }
    }

    private void readPreConfigurationData(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        // The actionId attribute is required here; a non-empty value puts the item back into
        // pre-configuration state.
        m_preConfigAction = XML.getAttribute(readerStream,"actionId");
        XML.skipElement(readerStream);
    }

    private void readPosition(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        // All three coordinates are required, and a non-finite result is reported as a schema
        // error, matching the check in setPosition.
        final double x = XML.getDoubleAttribute(readerStream, "x");
        final double y = XML.getDoubleAttribute(readerStream, "y");
        final double z = XML.getDoubleAttribute(readerStream, "z");
        var position = new Vector3(x, y, z);
        if (!position.isFinite())
            throw XML.newSchemaException(readerStream, "x/y/z not finite");
        m_position = position;
        XML.skipElement(readerStream);
    }

    private void readRotation(BasketXMLReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        var readerStream = reader.getStreamReader();
        // All four components are required before the Versor is built.
        final double x = XML.getDoubleAttribute(readerStream, "x");
        final double y = XML.getDoubleAttribute(readerStream, "y");
        final double z = XML.getDoubleAttribute(readerStream, "z");
        final double w = XML.getDoubleAttribute(readerStream, "w");
        try {
            m_rotation = new Versor(x, y, z, w);
        }
        catch (IllegalArgumentException _x)
        {
            // The versor constructor rejects invalid components.
            throw XML.newSchemaException(readerStream,_x.getMessage());
        }
        XML.skipElement(readerStream);
    }

    /* Helpers */
    
    private static int getUpdateStateOrder(OFMLUpdateState state)
    {
        // Fixed rank per update state, from Invalid (0) to UpToDate (6); a state outside this list
        // trips the AssertionError.
        final int Invalid           = 0;
        final int NoCatalog         = 1;
        final int MultipleCatalogs  = 2;
        final int Unknown           = 3;
        final int Migratable        = 4;
        final int Updatable         = 5;
        final int UpToDate          = 6;
        
        switch (state)
        {
        case Invalid: return Invalid;
        case NoCatalog: return NoCatalog;
        case MultipleCatalogs: return MultipleCatalogs;
        case Unknown: return Unknown;
        case Migratable: return Migratable;
        case Updatable: return Updatable;
        case UpToDate: return UpToDate;
        default:
            throw new AssertionError("unknown update state: "+state);
        }
    }

    /**
     * Positive when state1 ranks higher than state2, zero when equal; for example Updatable minus
     * Unknown gives 5 − 3 = 2.
     */
    private static int compareUpdateStates(OFMLUpdateState state1, OFMLUpdateState state2)
    {
        return (getUpdateStateOrder(state1) - getUpdateStateOrder(state2));
    }

    ///////////////////////////////////////////////////////////////////////////

    record CreateParams(InsertInfo insertInfo, boolean tryMetaType) {
    }

    /**
     * Builds the InsertInfo needed to recreate this article. tryMetaType is true only for
     * non-article item types.
     */
    CreateParams getCreateParams()
            throws InconsistentStateException
    {
        // Non-article items use their main child (or themselves) as source.

        boolean tryMetaType;
        BasketArticleItem item;
        if (getItemType() == ItemType.BasketArticle)
        {
            item = this;
            tryMetaType = false;
        }
        else
        {
            if ((item = getMainChild()) == null)
                item = this;
            tryMetaType = true;
        }

        String specText;
        ArtSpecType specType;
        // The OFML variant code is preferred; only when it is empty is the plain variant code used
        // as the article spec. For example, an empty OFML code with variant code "A1" gives spec
        // type VarCode and text "A1".
        specText = item.getOFMLVarCode();
        if (! specText.isEmpty())
            specType = ArtSpecType.OFMLVarCode;
        else
        {
            specText = item.getVarCode();
            specType = ArtSpecType.VarCode;
        }

        var info = new InsertInfo();
        info.setCatalogId(item.getCatalogId());
        // Every field comes from the chosen source item except the runtime, which is always this
        // main item's runtime.
        info.setOFMLRuntime(m_ofmlRuntime);
        info.setManufacturerId(item.getManufacturerId());
        info.setSeriesId(item.getSeriesId());
        info.setArticleNumber(item.getBaseArtNr());
        info.setArticleSpec(specType,specText);
        info.setCatalogVarCodes(new VariantCodes(item.getVarCode(),item.getOFMLVarCode()));
        info.setArticlePackageId(item.getProgId());
        info.setCatalogPackageId(item.getCatalogPackageId());
        info.setPriceDate(item.getPriceDate());

        return new CreateParams(info,tryMetaType);
    }
    
    ///////////////////////////////////////////////////////////////////////////

    void setCatalogId(CatalogId catId)
    {
        // Null clears the catalog ID; a compatibility ID is rejected with an
        // IllegalArgumentException.
        if (catId != null && catId.isCompatibilityId())
            throw new IllegalArgumentException("catId: must not be a compatibility ID");
        m_catId = catId;
    }

    /**
     * Only lowers the state and sends no notification. For example, Updatable given Migratable
     * becomes Migratable, while Updatable given UpToDate stays unchanged.
     */
    void setLowerUpdateState(OFMLUpdateState state)
    {
        if (compareUpdateStates(m_updateState,state) > 0)
            m_updateState = state;
    }

    /**
     * Always assigns and notifies the whole item tree, even when the state is unchanged.
     */
    void setUpdateState(OFMLUpdateState state)
    {
        assert(state != null);
        m_updateState = state;
        notifyUpdateAll(UpdateFlag.OFMLUpdateState.flags());
    }

    /* BasketArticleItem [override] */

    @Override
    boolean mayBePartOfSetArticle()
    {
        // Main articles can always be grouped into set articles.
        return true;
    }

    @Override
    void updateGeometryData(ObjectPath path)
            throws OFMLException, InconsistentStateException
    {
        // The same path is passed as both arguments, then a StoreItemGeometryEvent for the owning
        // project is posted so the geometry can be stored.
        updateGeometryData(path,path);
        ObjectKey projectKey = getBasket().getProject().getProjectKey();
        Events.post(getSession(),new StoreItemGeometryEvent(projectKey,this));
    }

    @Override
    void updateCurrency(Currency oldCurr, Currency newCurr)
    {
        super.updateCurrency(oldCurr,newCurr);

        // A currency change means the article is no longer up to date.
        if (m_updateState == OFMLUpdateState.UpToDate && oldCurr != newCurr)
            setUpdateState(OFMLUpdateState.Updatable);
    }

    @Override
    void invalidateTaxInfo()
    {
        super.invalidateTaxInfo();

        // Make local OFML update check necessary in order to replace the
        // no-longer-applicable tax info.
        if (m_updateState == OFMLUpdateState.UpToDate && getData().getTaxInfo() == null)
            setUpdateState(OFMLUpdateState.Updatable);
    }
    
    /* Initialization/disposal [override] */

    @Override
    void dispose()
    {
        // Safe to call more than once. The cached OFML object is removed if present, runtime and
        // assertion failures are only logged, and the base disposal always runs.
        if (isDisposed())
            return;
        try
        {
            var itemId = getItemId();
            var objCache = getBasket().getArticleObjCache();
            if (objCache.isCached(itemId))
                objCache.deleteObject(itemId);
        }
        catch (RuntimeException | AssertionError _x)
        {
            log().debug(_x);
        }
        finally
        {
            super.dispose();
        }
    }
    
    /* BasketItem [override] */
    
    @Override
    BasketItem getAncestor(IBasketViewConfig config)
            throws InconsistentStateException
    {
        // Main articles use the default ancestor lookup for the given view config.
        return defaultGetAncestorImpl(config);
    }
    
    @Override
    Set<BasketItem> getItemsOfWholeComposite()
            throws InconsistentStateException
    {
        // Without sub-articles the base result is used. Otherwise this item and every nested
        // sub-article are gathered breadth-first into an identity set, and meeting an item twice
        // is reported as a cycle.
        var basket = getBasket();
        var childIds = getSubArticleItemIds();
        if (childIds.isEmpty())
            return super.getItemsOfWholeComposite();
        var allItems = new IdentityHashSet<BasketItem>(8);
        allItems.add(this);
        var childIdsP = new ArrayDeque<BItemId>(childIds);
        BItemId childId;
        while ((childId = childIdsP.poll()) != null)
        {
            var child = basket._getItem(BasketSubArticleItem.class,childId);
            if (! allItems.add(child))
            {
                // Cycle in item tree.
                throw new InconsistentStateException("cycle in composite article data");
            }
            childIdsP.addAll(child.getSubArticleItemIds());
        }
        // The returned set cannot be modified by callers.
        return Collections.unmodifiableSet(allItems);
    }
    
    /* ArticleItem [override] */

    Flags<UpdateFlag> initFromBasketArticle(BasketArticleItem srcItem, Flags<UpdateFlag> _updFlags)
            throws InconsistentStateException
    {
        // A null _updFlags means notify this item at the end and return null; non-null flags are
        // added to, returned, and the caller is left to notify. The finally block notifies even
        // when an exception escapes, using the flags gathered so far.
        var updFlags = (_updFlags != null) ? _updFlags : Flags.<UpdateFlag>empty();
        try
        {
            updFlags = updFlags.or(initFromArticle(srcItem,updFlags));

            var inactiveState = srcItem.getInactivePositionState();
            // The inactive state is copied only when it differs, and only then is AltStateChange
            // added.
            boolean stateChanged = (! inactiveState.isSameState(m_inactiveState));
            if (stateChanged)
            {
                m_inactiveState.copyFrom(inactiveState);
                updFlags = updFlags.set(UpdateFlag.AltStateChange);
            }

            return (_updFlags != null) ? updFlags : null;
        }
        finally
        {
            if (_updFlags == null)
                notifyUpdateItem(updFlags);
        }
    }

    @Override
    Flags<UpdateFlag> initFromArticle(ArticleItem srcItem, Flags<UpdateFlag> _updFlags)
            throws InconsistentStateException
    {
        // Uses the same null-flags convention as initFromBasketArticle. The quantity is copied
        // first and always marks a price update, then the base class copies its part.
        var updFlags = (_updFlags != null) ? _updFlags : Flags.<UpdateFlag>empty();
        try
        {
            m_quantity = srcItem.getQuantity();
            updFlags = updFlags.set(UpdateFlag.UpdatePrice);

            updFlags = super.initFromArticle(srcItem,updFlags);

            return (_updFlags != null) ? updFlags : null;
        }
        finally
        {
            if (_updFlags == null)
                notifyUpdateItem(updFlags);
        }
    }

    @Override
    void removeItemCalculation(String pricingProcedure)
    {
        // The inactive state must drop the procedure as well, or its exclusions would point at a
        // calculation that is gone.
        super.removeItemCalculation(pricingProcedure);

        // Remove "alt" meta state that refers to the now non-existent calculation.
    	m_inactiveState.removePricingProcedure(pricingProcedure);
    }
    
    /* Persistence [override] */
    
    @Override
    void readElement(BasketXMLReader reader, String localName)
            throws XMLStreamException, XMLSchemaException
    {
    	// Handles the subclass elements and passes every other element name to the base reader.
    	switch (localName) {
		case "quantity":
            readQuantity(reader);
            break;
		case "composableGeometry":
	        readComposableGeometry(reader);
	        break;
		case "preConfiguration":
	        readPreConfigurationData(reader);
	        break;
		case "exclOffers":
            m_inactiveState.readExclOffers(reader);
            break;
		case "exclCalculations":
            m_inactiveState.readExclCalculations(reader);
            break;
		default:
            super.readElement(reader,localName);
            break;
    	}
    }
}
