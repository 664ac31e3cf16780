/*
 * Keeps a bounded LRU cache of OFML scene objects instantiated for basket articles, indexed both
 * by object path and by basket item ID. Callers register an object with addObject and bind it to
 * an item with setItemId, which also trims the cache. getObjectPath looks an item up by ID and
 * falls back to instantiating it through the Basket. Items carry lock counters, and
 * deleteSomeItems never evicts a locked item. Set articles get one composite geometry object built
 * from their parts' geometry files, reused while a CRC128 over the parts' checksums is unchanged.
 * New objects sit on a per-context grid of 10-unit cells whose positions are freed on deletion.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IArticleCacheItem;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.ICompositeCacheItem;
import egr.eai.basket.ICompositeGeometryPart;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleFlag;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.PartCompositionException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiCreate;
import egr.eai.fapi.IFApiScene;
import egr.eai.fw.IEventListener;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.gf.IGFContext;
import egr.eai.gf.UnexpectedGFContextDisposalEvent;
import egr.eai.gf.afml.Primitive;
import egr.eai.ofml.CreateObjectArguments;
import egr.eai.ofml.CreateObjectFlag;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.types.VectorXZ;
import egr.eai.types.Versor;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.epr.CRC128;
import egr.epr.Checksum;
import egr.generic.BiMap;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.HashBiMap;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The three indexes must stay consistent: m_lruList and m_objNameMap hold every item, while
 * m_itemIdMap holds only items whose item ID has been bound; removal of an item from all of them
 * goes through removeMapEntries.
 */
final class ArticleObjCache {

    /**
     * Soft limit: deleteSomeItems starts evicting once the LRU list grows past this, but locked
     * items can keep the cache larger.
     */
    private static final int TARGET_CACHE_SIZE = 32;

    private final Basket m_basket;
    /**
     * Iteration order runs from least to most recently used; markUsed moves an item to the end by
     * removing and re-adding it.
     */
    private final LinkedHashSet<CacheItem> m_lruList;
    /**
     * Items added with addObject appear here only after setItemId, so until then they are
     * reachable by path alone.
     */
    private final HashMap<BItemId, CacheItem> m_itemIdMap;
    private final HashMap<ObjectPath, CacheItem> m_objNameMap;
    /**
     * Position-grid state per OFML context ID, created lazily by getContextData.
     */
    private final HashMap<String, ContextData> m_contextMap;
    /**
     * Held in a field so that dispose removes the very listener instance that initialize
     * registered.
     */
    private final IEventListener<UnexpectedGFContextDisposalEvent> m_gfCtxDispL;

    ArticleObjCache(Basket basket) {
        assert basket != null;
        m_basket = basket;
        m_lruList = new LinkedHashSet<>(TARGET_CACHE_SIZE);
        m_itemIdMap = new HashMap<>(TARGET_CACHE_SIZE);
        m_objNameMap = new HashMap<>(TARGET_CACHE_SIZE);
        m_contextMap = new HashMap<>();
        m_gfCtxDispL = e -> handleEvent(e);
    }

    void initialize() {
        getSession().getEventDispatcher().addEventListener(
            UnexpectedGFContextDisposalEvent.class, m_gfCtxDispL);
    }

    void dispose() {
        getSession().getEventDispatcher().removeEventListener(
            UnexpectedGFContextDisposalEvent.class, m_gfCtxDispL);
    }

    void clear() {
        clear(false);
    }

    /**
     * With checkLocks, items are deleted from the scene in LRU order until a locked one is met;
     * the exception then leaves the earlier items already deleted and the rest still cached.
     * Without checkLocks only the indexes are emptied, and no scene object is deleted or position
     * released.
     */
    void clear(boolean checkLocks) throws IllegalStateException {
        if (checkLocks) {
            for (var it = m_lruList.iterator(); it.hasNext(); ) {
                var item = it.next();
                if (item.isLocked()) {
                    throw new IllegalStateException("item locked");
                }
                // Removal goes through the iterator so the ongoing iteration over m_lruList stays
                // valid.
                deleteItem(it, item);
            }
        }
        m_objNameMap.clear();
        m_itemIdMap.clear();
        m_lruList.clear();
        // Dropping the context data forgets allocated rows and free positions, so the next
        // allocPosition starts each grid again from row 0.
        m_contextMap.clear();
    }

    void addObject(ObjectPath objPath, CatalogId catId, Vector3 pos) {
        // Compatibility catalog IDs are stored as null, which CacheItem's constructor asserts.
        if (catId != null && catId.isCompatibilityId()) {
            catId = null;
        }
        // Only the path is checked for duplicates here; item IDs are checked later in setItemId.
        if (m_objNameMap.containsKey(objPath)) {
            throw new IllegalStateException("object already registered");
        }
        var newItem = new CacheItem(objPath, catId, pos);
        m_lruList.add(newItem);
        m_objNameMap.put(objPath, newItem);
    }

    /**
     * The object must already be registered by addObject and must not yet have an item ID; each
     * item ID may belong to one object only.
     */
    void setItemId(ObjectPath objPath, BItemId itemId) {
        var item = m_objNameMap.get(objPath);
        if (item == null) {
            throw new IllegalArgumentException("obj: not found in cache");
        }
        if (!item.getItemId().isNull()) {
            throw new IllegalStateException(
                "object already has an item ID registered");
        }
        if (m_itemIdMap.containsKey(itemId)) {
            throw new IllegalStateException("item ID already registered");
        }
        item.setItemId(itemId);
        m_itemIdMap.put(itemId, item);
        // The freshly bound item is locked while trimming so deleteSomeItems cannot evict it, then
        // the temporary lock is dropped again.
        item.lock();
        deleteSomeItems();
        item.unlock();
    }

    void addSubArticleItem(
        BasketMainArticleItem mainItem,
        ObjectPath subArticleObjPath,
        BasketSubArticleItem subItem)
        throws InconsistentStateException
    {
        // Sub-article mappings live in the main article's cache item, which must already be bound
        // to the main item's ID.
        var item = m_itemIdMap.get(mainItem.getItemId());
        if (item == null) {
            throw new InconsistentStateException(
                "main article of '%s' not found", subArticleObjPath);
        }
        item.addSubArticleItem(subArticleObjPath, subItem.getItemId());
    }

    void clearSubArticleItems(ObjectPath objPath, BItemId itemId)
        throws InconsistentStateException
    {
        var item = m_objNameMap.get(objPath);
        if (item == null) {
            throw new InconsistentStateException(
                "no entry for '%s' in article object cache", objPath);
        }
        // Guards against clearing the sub-articles of a different item that happens to occupy the
        // same path.
        if (!item.getItemId().equals(itemId)) {
            throw new InconsistentStateException(
                "item ID mismatch for '%s'", objPath);
        }
        item.clearSubArticleItems();
    }

    void deleteObject(ObjectPath objPath) {
        var item = m_objNameMap.get(objPath);
        if (item == null) {
            // A missing entry is only debug-logged, so deleting an object that was already evicted
            // is not an error.
            log().debug("supposedly cached object not found");
        } else {
            deleteItem(null, item);
        }
    }

    void deleteObject(BItemId itemId) {
        var item = m_itemIdMap.get(itemId);
        if (item == null) {
            log().debug("supposedly cached item not found");
        } else {
            deleteItem(null, item);
        }
    }

    /**
     * Resolves a main article's own ID directly; for any other path it walks ancestors from the
     * nearest upward, and the first cached ancestor decides. Example: for a/b/c with a/b cached,
     * a/b's sub-article map is asked for a/b/c, and an unmapped path yields NULL even if a higher
     * ancestor is also cached.
     */
    BItemId getItemId(ObjectPath objPath) {
        var item = m_objNameMap.get(objPath);
        if (item != null) {
            return item.getItemId();
        }
        for (var parent = objPath.getParent();
             parent != null;
             parent = parent.getParent()) {
            if ((item = m_objNameMap.get(parent)) != null) {
                return item.getSubArticleItemId(objPath);
            }
        }
        return BItemId.NULL;
    }

    CatalogId getCatalogId(ObjectPath objPath) {
        var item = m_objNameMap.get(objPath);
        if (item == null) {
            throw new IllegalArgumentException(
                "obj: not found in OFML article object cache");
        }
        return item.getCatalogId();
    }

    ObjectPath getObjectPath(BasketMainArticleItem mainItem)
        throws DataRegistrationException,
               DatabaseException,
               OFMLException,
               ArticleDataNotFoundException,
               ArticleInstantiationException,
               ArticleMigrationRequiredException,
               InconsistentStateException
    {
        return getObjectPath(mainItem, Flags.empty());
    }

    /**
     * A cache hit marks the item most recently used and optionally adds a lock; a miss returns
     * null under DontInstantiate, otherwise builds a MainArticleSetup and instantiates. Unlike the
     * overload taking a MainArticleSetup, this one calls storeStoredToCurrentSubArticleIdMapping
     * after instantiation.
     */
    ObjectPath getObjectPath(
        BasketMainArticleItem mainItem,
        Flags<GetObjectPathFlag> flags)
        throws DataRegistrationException,
               DatabaseException,
               OFMLException,
               ArticleDataNotFoundException,
               ArticleInstantiationException,
               ArticleMigrationRequiredException,
               InconsistentStateException
    {
        var itemId = mainItem.getItemId();
        var item = m_itemIdMap.get(itemId);
        if (item != null) {
            markUsed(item);
            if (flags.isSet(GetObjectPathFlag.Lock)) {
                item.lock();
            }
            return item.getObjectPath();
        }
        if (flags.isSet(GetObjectPathFlag.DontInstantiate)) {
            return null;
        }
        var setup = new MainArticleSetup(mainItem);
        var objPath = instantiateObject(setup, flags);
        setup.storeStoredToCurrentSubArticleIdMapping();
        return objPath;
    }

    /**
     * Neither locks nor instantiates; only a cache hit is reported and touched in the LRU order.
     */
    ObjectPath getKnownObjectPath(BasketMainArticleItem mainItem) {
        var itemId = mainItem.getItemId();
        var item = m_itemIdMap.get(itemId);
        if (item != null) {
            markUsed(item);
            return item.getObjectPath();
        }
        return null;
    }

    ObjectPath getObjectPath(MainArticleSetup setup)
        throws DataRegistrationException,
               DatabaseException,
               OFMLException,
               ArticleDataNotFoundException,
               ArticleInstantiationException,
               ArticleMigrationRequiredException,
               InconsistentStateException
    {
        return getObjectPath(setup, Flags.empty());
    }

    /**
     * Same hit, DontInstantiate and Lock handling as the overload taking a BasketMainArticleItem,
     * with the setup supplying the item ID.
     */
    ObjectPath getObjectPath(
        MainArticleSetup setup, Flags<GetObjectPathFlag> flags)
        throws DataRegistrationException,
               DatabaseException,
               OFMLException,
               ArticleDataNotFoundException,
               ArticleInstantiationException,
               ArticleMigrationRequiredException,
               InconsistentStateException
    {
        var itemId = setup.getItemId();
        var item = m_itemIdMap.get(itemId);
        if (item != null) {
            markUsed(item);
            if (flags.isSet(GetObjectPathFlag.Lock)) {
                item.lock();
            }
            return item.getObjectPath();
        }
        if (flags.isSet(GetObjectPathFlag.DontInstantiate)) {
            return null;
        }
        return instantiateObject(setup, flags);
    }

    ObjectPath getSubArticleObjectPath(
        ObjectPath mainArticleObj, BItemId itemId)
    {
        var item = m_objNameMap.get(mainArticleObj);
        if (item == null) {
            throw new IllegalArgumentException("mainArtObj: not found");
        }
        // Returns null when no sub-article object is mapped to itemId.
        return item.getSubArticleObject(itemId);
    }

    /**
     * Collects the composable parts of the set, or returns null when none contribute geometry.
     * Parts are sorted so the checksum does not depend on part order in the set. An existing
     * composite item with an equal checksum is reused; any other cached item for the set is
     * deleted and a new composite object is built, registered and bound to the set's item ID.
     */
    ICompositeCacheItem getComposedObject(
        SetArticleItem setArticleItem, Flags<GetObjectPathFlag> flags)
        throws ServiceNotSupportedException,
               PartCompositionException,
               DataRegistrationException,
               OFMLException,
               ArticleInstantiationException,
               InconsistentStateException
    {
        var geoParts = new ArrayList<CompositeGeometryPart>();
        var ofmlContext =
            getCompositeGeometryParts(setArticleItem, geoParts);
        if (geoParts.isEmpty()) {
            return null;
        }

        // Orders by geometry checksum, then matrix checksum, then item ID; the item ID only breaks
        // ties between parts whose digests are equal, and those digests feed the CRC identically.
        Collections.sort(geoParts,
            (a, b) -> {
                int res;
                if ((res = a.getGeometryChecksum().compareTo(
                            b.getGeometryChecksum())) == 0) {
                    if ((res = a.getMatrixChecksum().compareTo(
                                b.getMatrixChecksum())) == 0) {
                        res = a.getItemId().compareTo(b.getItemId());
                    }
                }
                return res;
            });

        var cksum = new CRC128();
        for (var part : geoParts) {
            part.update(cksum);
        }
        // These bits become the 16-byte checksum that CompositeCacheItem asserts and compares
        // against.
        var cksumBits = cksum.getValueBits();

        CompositeCacheItem newItem = null;
        var mainItemId = setArticleItem.getItemId();
        var oldItem = m_itemIdMap.get(mainItemId);
        if (oldItem != null) {
            if (oldItem instanceof CompositeCacheItem) {
                newItem = (CompositeCacheItem)oldItem;
                if (newItem.equalCompositeGeometryChecksum(cksumBits)) {
                    markUsed(newItem);
                } else {
                    newItem = null;
                }
            }
            // Also taken when the old item is a plain CacheItem; its scene object is deleted and
            // its position freed before the replacement is created.
            if (newItem == null) {
                deleteItem(null, oldItem);
            }
        }
        if (newItem == null) {
            newItem = instantiateCompositeGeometry(
                ofmlContext, cksumBits, geoParts);
            var newObj = newItem.getObjectPath();
            // The item goes into the LRU list and path map first because setItemId requires
            // finding it by path with no item ID yet; setItemId then binds the ID and trims the
            // cache.
            m_lruList.add(newItem);
            m_objNameMap.put(newObj, newItem);
            setItemId(newObj, mainItemId);
        }
        // Applies to a reused item as well as a newly built one.
        if (flags.isSet(GetObjectPathFlag.Lock)) {
            newItem.lock();
        }
        return newItem;
    }

    /**
     * Looks up the article, skipping the catalog lookup when the setup ignores the catalog, picks
     * the OFML context from the insert info's catalog and runtime, and instantiates through the
     * Basket. A failed lookup is reported as missing article data.
     */
    private ObjectPath instantiateObject(
        MainArticleSetup mainArtSetup, Flags<GetObjectPathFlag> flags)
        throws DataRegistrationException,
               DatabaseException,
               OFMLException,
               ArticleDataNotFoundException,
               ArticleInstantiationException,
               ArticleMigrationRequiredException,
               InconsistentStateException
    {
        var param = mainArtSetup.createParams();
        var insertInfo = param.insertInfo();
        try {
            m_basket.lookupArticle(insertInfo,
                mainArtSetup.getCatalogInfo().getIgnoreCatalog() ?
                    Basket.LookupArticleMode.SkipLookup :
                    Basket.LookupArticleMode.NodeRequired);
        } catch (ArgumentException ex) {
            throw new ArticleDataNotFoundException(ex, "article lookup failed");
        }
        var ofmlContext = m_basket.getOFMLManager().getContext(
            insertInfo.getCatalogId(), insertInfo.getOFMLRuntime());
        var insertFlags = Flags.<InsertArticleFlag>empty();
        if (flags.isSet(GetObjectPathFlag.Migrate)) {
            insertFlags = insertFlags.set(InsertArticleFlag.Migrate);
        }
        var objPath = m_basket._instantiateBasketArticle(
            mainArtSetup, param, ofmlContext, insertFlags);
        // Locking by item ID needs the instantiation to have bound the new object in m_itemIdMap;
        // otherwise lock throws IllegalArgumentException.
        if (flags.isSet(GetObjectPathFlag.Lock)) {
            lock(mainArtSetup.getItemId());
        }
        return objPath;
    }

    /**
     * A grid position is allocated first; on any failure it is handed back before the throwable is
     * rethrown, so the grid cell is not lost.
     */
    private CompositeCacheItem instantiateCompositeGeometry(
        IOFMLContext ofmlContext,
        byte[] geoCksum,
        List<CompositeGeometryPart> geoParts)
        throws DataRegistrationException,
               OFMLException,
               ArticleInstantiationException
    {
        var pos = allocPosition(ofmlContext);
        try {
            ObjectPath newObj;
            try {
                newObj = createCompositeGeometry(
                    ofmlContext, pos, geoParts);
            } catch (ArgumentException ex) {
                // Rethrown as an AssertionError, which the outer catch still handles by releasing
                // the position.
                throw new AssertionError(ex);
            }
            assert !m_objNameMap.containsKey(newObj);
            return new CompositeCacheItem(newObj, pos, geoCksum, geoParts);
        } catch (Throwable t) {
            Util.gCatchAll(t, () -> releasePosition(ofmlContext, pos));
            throw t;
        }
    }

    /**
     * Creates an xOiPlElement container at pos with zero rotation, no collision check and no
     * history, then creates one child geometry object per part under the container's local path.
     * The importer is chosen by lowercased file suffix, so "PART.OBJ" matches "obj". Parts without
     * a suffix, with an unknown suffix or yielding no object are skipped and keep a null object
     * path.
     */
    private ObjectPath createCompositeGeometry(
        IOFMLContext ofmlContext,
        Vector3 pos,
        List<CompositeGeometryPart> geoParts)
        throws ArgumentException,
               DataRegistrationException,
               OFMLException
    {
        var createArgs = new CreateObjectArguments();
        createArgs.setPackageId(PackageId.of("ofml", "xoi"));
        createArgs.setType(new Name("::ofml::xoi::xOiPlElement"));
        createArgs.setPosition(pos);
        createArgs.setYRotation(0.0);
        createArgs.setFlags(
            new Flags<>(
                CreateObjectFlag.PositionValid,
                CreateObjectFlag.RotationValid,
                CreateObjectFlag.CheckAddAlwaysUsePosition,
                CreateObjectFlag.CheckAddNoCollisionCheck,
                CreateObjectFlag.NoHistory));
        var newObj = ofmlContext.createObject(createArgs);
        try {
            var fAPI = ofmlContext._getGFContext().getFApi();
            var fApiCreate = (IFApiCreate)fAPI;
            var fApiScene = (IFApiScene)fAPI;
            var objectPathString = newObj.toLocalPath().toString();
            for (var geoPart : geoParts) {
                var filePath =
                    geoPart.getGeometryPath();
                var fileName =
                    filePath.getFileName().toString();
                var suffixIdx = fileName.lastIndexOf('.');
                if (suffixIdx == -1) {
                    continue;
                }
                var fileSuffix = Strings.gToLower(fileName.substring(suffixIdx + 1));
                // The file path is turned into a C string literal to serve as the creation
                // parameter string.
                String geoParamStr =
                    Strings.gConvertToCString(filePath.toString());
                String geoType;
                switch (fileSuffix) {
                case "3ds":
                case "geo":
                case "obj":
                    geoType = "::OffPolygon";
                    break;
                case "dwg":
                case "dxf":
                    geoType = "::DwgImport";
                    // DWG and DXF imports take an extra empty-string argument after the file path.
                    geoParamStr += ", \"\"";
                    break;
                case "eox": case "gfx": geoType = "::EoxImport"; break;
                // EGM files are read directly through readEGM, which returns created object names
                // plus an ID map.
                case "egm": geoType = null; break;
                default: continue;
                }
                String objectName;
                Map<String, String> idMap;
                if (geoType != null) {
                    objectName =
                        fApiCreate.createObject2(
                            geoType, objectPathString, false,
                            Vector3.ZERO, "", geoParamStr, 0);
                    idMap = Collections.emptyMap();
                } else {
                    var result =
                        fApiScene.readEGM(
                            filePath, objectPathString);
                    var objects = result.getFirst();
                    // Exactly one top-level object is accepted; zero or several give an empty name
                    // and the part is skipped.
                    objectName = objects.size() == 1 ? objects.get(0) : "";
                    idMap = result.getSecond();
                }
                if (objectName.isEmpty()) {
                    continue;
                }
                // The returned name is resolved in the container's context so the primitive can
                // receive the part's local transform.
                var objectPath = new ObjectPath(newObj.getContext(), objectName);
                var primitive =
                    ofmlContext.getInterface(Primitive.class, objectPath);
                primitive._setMatrix(geoPart.getLocalMatrix());
                geoPart.setObjectPath(objectPath);
                // Must follow setObjectPath, since setIdMap resolves names in the context of
                // m_objPath.
                geoPart.setIdMap(idMap);
            }
        } catch (Throwable t) {
            // Any failure destroys the container, including children already created, before
            // rethrowing.
            Util.gCatchAll(t, () -> ofmlContext.destroyObject(newObj));
            throw t;
        }
        return newObj;
    }

    boolean isCached(BItemId mainArticleId) {
        return m_itemIdMap.get(mainArticleId) != null;
    }

    /**
     * Item IDs in LRU order, least recently used first; items not yet bound contribute
     * BItemId.NULL.
     */
    ArrayList<BItemId> getCachedObjects() {
        var list = new ArrayList<BItemId>();
        for (var item : m_lruList) {
            list.add(item.getItemId());
        }
        return list;
    }

    boolean isLocked(BItemId mainArticleId) {
        var item = m_itemIdMap.get(mainArticleId);
        return item != null && item.isLocked();
    }

    boolean hasLockedObjects() {
        for (var item : m_lruList) {
            if (item.isLocked()) {
                return true;
            }
        }
        return false;
    }

    Collection<BItemId> getLockedObjects() {
        var list = new ArrayList<BItemId>();
        for (var item : m_lruList) {
            if (item.isLocked()) {
                list.add(item.getItemId());
            }
        }
        return list;
    }

    /**
     * Locks nest: each lock needs a matching unlock before the item can be evicted again.
     */
    void lock(BItemId mainArticleId) {
        var item = m_itemIdMap.get(mainArticleId);
        if (item == null) {
            throw new IllegalArgumentException(
                "itemId: item to lock doesn't exist");
        }
        item.lock();
    }

    void unlock(BItemId mainArticleId) {
        var item = m_itemIdMap.get(mainArticleId);
        if (item == null) {
            throw new IllegalArgumentException(
                "itemId: item to unlock doesn't exist");
        }
        // An unlock without a lock throws instead of letting the counter go negative.
        if (!item.unlock()) {
            throw new IllegalStateException("item to unlock wasn't locked");
        }
    }

    /**
     * Each locked item loses only one lock level, so an item locked twice stays locked; trimming
     * afterwards performs the evictions that locks had held back.
     */
    void unlockAll() {
        for (var item : m_lruList) {
            if (item.isLocked()) {
                item.unlock();
            }
        }

        deleteSomeItems();
    }

    /**
     * Hands out grid positions, refilling the free list one row at a time only when it is empty.
     * Example with the default 100 x 100 bounds: cols = floor(90 / 10) = 9, row 0 adds x = 85, 75,
     * ..., 5 at z = 5, and removeLast returns x = 5 first; rows are added while allocedRows * 10 +
     * 10 <= 100, so rows 0 through 9 fit.
     */
    Vector3 allocPosition(IOFMLContext ofmlContext)
        throws ArticleInstantiationException
    {
        var contextData = getContextData(ofmlContext);
        if (contextData.unusedPos.isEmpty()) {
            // Bounds are fetched lazily; fetchBounds leaves them at 100 x 100 on failure.
            if (!boundsValid(contextData)) {
                fetchBounds(contextData);
            }
            if (contextData.allocedRows * 10 + 10 <= contextData.maxDepth) {
                // A width below 20 gives no columns, yet the row counter still advances, so such a
                // context runs into the exception below.
                int cols = (int)Math.floor((contextData.maxWidth - 10.0) / 10.0);
                double z = (contextData.allocedRows++) * 10 + 5;
                while (cols-- > 0) {
                    double x = cols * 10 + 5;
                    contextData.unusedPos.addLast(new VectorXZ(x, z));
                }
            }
            if (contextData.unusedPos.isEmpty()) {
                throw new ArticleInstantiationException(
                    "not enough space in configuration (%f x %f) of context %s "
                        + "to allocate position for new article",
                    contextData.maxWidth,
                    contextData.maxDepth,
                    ofmlContext.getContextId());
            }
        }
        // Takes from the end of the deque, so the most recently released position is reused first.
        return new Vector3(contextData.unusedPos.removeLast());
    }

    void releasePosition(IOFMLContext ofmlContext, Vector3 pos) {
        _releasePosition(ofmlContext.getContextId(), pos);
    }

    void releasePosition(ObjectPath objPath, Vector3 pos) {
        _releasePosition(objPath.getContext(), pos);
    }

    private ISession getSession() {
        return m_basket.getSession();
    }

    private ILogger log() {
        return m_basket.log();
    }

    private ILogger ofmlLog() {
        return m_basket.ofmlLog();
    }

    /**
     * Forgets the disposed context's grid and every cached item whose object lives in it, without
     * deleting objects or releasing positions.
     */
    private void handleEvent(UnexpectedGFContextDisposalEvent e) {
        var contextId = e.getContextId();
        m_contextMap.remove(contextId);
        for (var it = m_lruList.iterator(); it.hasNext(); ) {
            var item = it.next();
            var objPath = item.getObjectPath();
            if (objPath.getContext().equals(contextId)) {
                removeMapEntries(it, item, objPath);
            }
        }
    }

    /**
     * Unknown contexts, such as after clear or a context disposal, are only debug-logged and the
     * position is dropped.
     */
    private void _releasePosition(String contextId, Vector3 pos) {
        var contextData = m_contextMap.get(contextId);
        if (contextData == null) {
            log().debug("attempt to release position in unknown context %s",
                contextId);
            return;
        }
        contextData.unusedPos.addLast(new VectorXZ(pos));
    }

    private void markUsed(CacheItem item) {
        // Relies on CacheItem's identity equality to find the exact item in the set.
        if (!m_lruList.remove(item)) {
            log().debug("attempt to mark an unknown cache item as used");
            return;
        }
        m_lruList.add(item);
    }

    /**
     * Evicts least recently used unlocked items when the cache exceeds its target, shrinking
     * gradually. With excess e > 1 the count is 32 minus numberOfLeadingZeros(e), which equals the
     * bit length of e only because TARGET_CACHE_SIZE is 32: e = 5 (binary 101) evicts 3, e = 100
     * evicts 7, e = 1 evicts 1. Fewer are evicted if too few items are unlocked.
     */
    private void deleteSomeItems() {
        int numObjToDelete = m_lruList.size() - TARGET_CACHE_SIZE;
        if (numObjToDelete <= 0) {
            return;
        }
        if (numObjToDelete > 1) {
            numObjToDelete =
                TARGET_CACHE_SIZE - Integer.numberOfLeadingZeros(
                    numObjToDelete);
        }
        for (var it = m_lruList.iterator(); it.hasNext(); ) {
            var item = it.next();
            if (item.isLocked()) {
                continue;
            }
            deleteItem(it, item);
            if (--numObjToDelete == 0) {
                break;
            }
        }
    }

    /**
     * A failed scene deletion is only logged, and the position and cache entries are released
     * either way, so no item stays cached after a failed delete.
     */
    private void deleteItem(Iterator<CacheItem> it, CacheItem item) {
        var objPath = item.getObjectPath();
        try {
            m_basket._deleteObject(objPath);
        } catch (OFMLException ex) {
            ofmlLog().warnp(ex, "failed to delete object %s", objPath);
        } catch (RuntimeException | AssertionError ex) {
            log().debug(ex);
        }
        releasePosition(objPath, item.getPosition());
        removeMapEntries(it, item, objPath);
    }

    /**
     * Unbound items have a NULL item ID and are not looked for in m_itemIdMap. Callers iterating
     * m_lruList pass their iterator so removal goes through it; others pass null.
     */
    private void removeMapEntries(
        Iterator<CacheItem> it, CacheItem item, ObjectPath objPath)
    {
        var itemId = item.getItemId();
        if (!itemId.isNull() && m_itemIdMap.remove(itemId) == null) {
            log().debug("deleted cache item not found by item ID");
        }
        if (m_objNameMap.remove(objPath) == null) {
            log().debug("deleted cache item not found by object path");
        }
        if (it != null) {
            it.remove();
        } else if (!m_lruList.remove(item)) {
            log().debug("deleted cache item not found in LRU list");
        }
    }

    /**
     * Visits every part ID of the set, skipping items that are not composable, have composition
     * disabled or have no geometry. Per-part failures are collected in visiting order and thrown
     * together only after every part was tried. One OFML context covering all contributing
     * catalogs is chosen, and each contributing package library is loaded into its GF context
     * before geometry is created.
     */
    private IOFMLContext getCompositeGeometryParts(
        SetArticleItem basketSetArticle,
        ArrayList<CompositeGeometryPart> partsOut)
        throws ServiceNotSupportedException,
               PartCompositionException,
               DataRegistrationException,
               OFMLException,
               InconsistentStateException
    {
        assert partsOut.isEmpty();

        var partItemIds = basketSetArticle.getSetArticlePartIds();
        LinkedHashMap<BItemId, EAIException> failedParts = null;
        HashSet<CatalogId> contributingCatalogs = new HashSet<>();
        HashSet<PackageId> packageIds = new HashSet<>();

        for (var itemId : partItemIds) {
            var partItem = m_basket._getItem(BasketItem.class, itemId);
            if (!(partItem instanceof IComposableGeometryItem)) {
                continue;
            }
            var geoPartItem = (IComposableGeometryItem)partItem;
            if (!geoPartItem.isComposeEnabled()) {
                continue;
            }
            try {
                var partGeometry = geoPartItem.getPartGeometry();
                if (partGeometry == null) { // no geometry attached
                    continue;
                }
                partsOut.add(new CompositeGeometryPart(geoPartItem, partGeometry));
                for (var pkgInfo : partGeometry.getPackageInformation()) {
                    contributingCatalogs.add(pkgInfo.getCatalogId());
                    packageIds.addAll(pkgInfo.getPackageIds());
                }
            } catch (
                    DataRegistrationException
                    | DatabaseException
                    | OFMLException
                    | ArticleDataNotFoundException
                    | ArticleMigrationRequiredException
                    | ArticleInstantiationException ex)
            {
                if (failedParts == null) {
                    failedParts = new LinkedHashMap<>();
                }
                failedParts.put(itemId, ex);
            }
        }
        // Throws even when some parts succeeded, leaving partsOut partly filled for the caller to
        // discard.
        if (failedParts != null && !failedParts.isEmpty()) {
            throw new PartCompositionException(failedParts);
        }
        if (partsOut.isEmpty()) {
            return null;
        }
        var ofmlContext =
            m_basket.getOFMLManager().getContext(contributingCatalogs);
        var gfContext = ofmlContext._getGFContext();
        for (var packageId : packageIds) {
            gfContext.loadLibrary(packageId, true);
        }
        return ofmlContext;
    }

    /**
     * Zero, the initial value, means the bounds were never fetched; non-positive fetched bounds
     * cause a refetch on the next allocation.
     */
    private boolean boundsValid(ContextData contextData) {
        return contextData.maxWidth > 0.0 && contextData.maxDepth > 0.0;
    }

    /**
     * Defaults are set before the attempt so a failed fetch still leaves usable bounds. The second
     * element of the configuration border supplies width from x and depth from z.
     */
    private void fetchBounds(ContextData contextData) {
        contextData.maxWidth = 100.0;
        contextData.maxDepth = 100.0;
        var ofmlManager = m_basket.getOFMLManager();
        try {
            var ofmlContext = ofmlManager.getContext(contextData.contextId);
            var config = ofmlContext.getConfiguration();
            var border = config.getBorder();
            var maxDim = border.getSecond();
            contextData.maxWidth = maxDim.x;
            contextData.maxDepth = maxDim.z;
        } catch (OFMLException ex) {
            ofmlLog().errp(ex, "failed to fetch border of OFML context %s",
                contextData.contextId);
        } catch (RuntimeException | AssertionError ex) {
            log().debug(ex);
        }
    }

    private ContextData getContextData(IOFMLContext ofmlContext) {
        return m_contextMap.computeIfAbsent(ofmlContext.getContextId(),
            ContextData::new);
    }

    /**
     * Identity equality and hashing keep items with equal paths distinct in the LRU set and the
     * maps. The sub-article bimap keeps a one-to-one relation between sub-object paths and
     * sub-article item IDs.
     */
    private static class CacheItem implements IArticleCacheItem {

        private final ObjectPath m_obj;
        private final CatalogId m_catId;
        private final VectorXZ m_pos;
        private BItemId m_itemId;
        private int m_lockCnt;
        private final BiMap<ObjectPath, BItemId> m_subArtItemIds =
            new HashBiMap<>();

        CacheItem(ObjectPath obj, CatalogId catId, Vector3 pos) {
            assert obj != null;
            assert catId == null || !catId.isCompatibilityId();
            m_obj = obj;
            m_catId = catId;
            m_pos = new VectorXZ(pos);
            m_itemId = BItemId.NULL;
        }

        @Override public boolean equals(Object other) { return this == other; }
        @Override public int hashCode() { return System.identityHashCode(this); }
        @Override public ObjectPath getObjectPath() { return m_obj; }

        @Override
        public void unlockObject() {
            if (!unlock()) {
                throw new IllegalStateException("cache item not locked");
            }
        }

        CatalogId getCatalogId() { return m_catId; }
        /**
         * Returns a new Vector3 built from the stored XZ position on each call.
         */
        Vector3 getPosition() { return new Vector3(m_pos); }
        BItemId getItemId() { return m_itemId; }

        /**
         * The item ID may be set once, from NULL to a non-null value, and before any sub-article
         * is mapped.
         */
        void setItemId(BItemId newItemId) {
            assert m_itemId.isNull() && !newItemId.isNull();
            assert m_subArtItemIds.isEmpty();
            m_itemId = newItemId;
        }

        void addSubArticleItem(ObjectPath objPath, BItemId itemId)
            throws InconsistentStateException
        {
            // The path must be a strict descendant: main a/b accepts a/b/c but rejects a/b itself
            // and any path outside a/b.
            if (!objPath.startsWith(m_obj)
                    || objPath.getNameCount() == m_obj.getNameCount())
            {
                throw new InconsistentStateException(
                    "sub-article object '%s' is not a child of '%s'",
                    objPath, m_obj);
            }
            // A non-null previous value means the path is taken; an IllegalArgumentException from
            // the bimap is reported as the item ID already belonging to another path.
            try {
                if (m_subArtItemIds.putIfAbsent(objPath, itemId) != null) {
                    throw new InconsistentStateException(
                        "'%s' already mapped to a sub-article item", objPath);
                }
            } catch (IllegalArgumentException ex) {
                throw new InconsistentStateException(
                    "sub-article '%s' cannot be mapped to sub-article item "
                        + "as the same sub-article item is already mapped "
                        + "to sub-article '%s'",
                    objPath, m_subArtItemIds.inverse().get(itemId));
            }
        }

        void clearSubArticleItems() { m_subArtItemIds.clear(); }

        BItemId getSubArticleItemId(ObjectPath objPath) {
            return m_subArtItemIds.getOrDefault(objPath, BItemId.NULL);
        }

        ObjectPath getSubArticleObject(BItemId itemId) {
            return m_subArtItemIds.inverse().get(itemId);
        }

        void lock() { ++m_lockCnt; }

        /**
         * Returns false instead of letting the counter go negative, leaving the caller to decide
         * whether that is an error.
         */
        boolean unlock() {
            if (m_lockCnt == 0) {
                return false;
            }
            --m_lockCnt;
            return true;
        }

        boolean isLocked() { return m_lockCnt != 0; }
    }

    /**
     * Carries no catalog ID and keeps the composite checksum plus an immutable copy of the parts
     * for reuse checks and geometry lookups.
     */
    private static class CompositeCacheItem
        extends CacheItem
        implements ICompositeCacheItem
    {
        private final byte[] m_geoCksum;
        private final ImmutableList<CompositeGeometryPart> m_geoParts;

        CompositeCacheItem(
            ObjectPath obj,
            Vector3 pos,
            byte[] geoCksum,
            List<CompositeGeometryPart> geoParts)
        {
            super(obj, null, pos);
            // 16 bytes is the width of a CRC128 value.
            assert geoCksum.length == 16;
            m_geoCksum = geoCksum;
            m_geoParts = Immutable.copy(geoParts);
        }

        @Override
        public List<CompositeGeometryPart> getGeometryParts() {
            return m_geoParts;
        }

        boolean equalCompositeGeometryChecksum(byte[] rhsChecksum) {
            return Arrays.equals(m_geoCksum, rhsChecksum);
        }
    }

    /**
     * Inner, non-static class so setIdMap can reach the cache's logger. It holds one part's
     * transform and digests, plus the child object and ID map that createCompositeGeometry fills
     * in.
     */
    private final class CompositeGeometryPart
        implements ICompositeGeometryPart
    {
        private final BItemId m_itemId;
        private final Matrix4 m_matrix;
        private final Path m_geoPath;
        private final Digest m_geoCksum;
        private final Digest m_matrixCksum;
        private ObjectPath m_objPath;
        private Map<Digest, ObjectPath> m_idMap;

        CompositeGeometryPart(
            IComposableGeometryItem item,
            IComposableGeometryItem.PartGeometry partGeometry)
        {
            var pos = item.getPosition();
            var rot = item.getRotation();
            var scale = item.getScale();
            // Steps are applied in the order translate, rotate, scale, and each identity step is
            // skipped.
            var matrix = Matrix4.IDENTITY;
            if (!pos.isNull()) {
                matrix = matrix.translate(pos);
            }
            if (!rot.isIdentity()) {
                matrix = matrix.rotate(rot);
            }
            if (!scale.equals(Vector3.ONE)) {
                matrix = matrix.scale(scale);
            }

            m_itemId = item.getItemId();
            m_matrix = matrix;
            m_geoPath = partGeometry.getGeometryPath();
            m_geoCksum = partGeometry.getGeometryChecksum();
            m_matrixCksum = computeMatrixChecksum(matrix);
        }

        @Override public BItemId getItemId() { return m_itemId; }
        Matrix4 getLocalMatrix() { return m_matrix; }
        @Override public Path getGeometryPath() { return m_geoPath; }
        @Override public Digest getGeometryChecksum() { return m_geoCksum; }
        Digest getMatrixChecksum() { return m_matrixCksum; }
        @Override public ObjectPath getObjectPath() { return m_objPath; }
        @Override public ObjectPath getObjectPath(Digest geoId) { return m_idMap.get(geoId); }
        Map<Digest, ObjectPath> getIdMap() { return m_idMap; }

        /**
         * Only the geometry and matrix digests enter the composite checksum, so item IDs and
         * object paths do not affect reuse decisions.
         */
        void update(Checksum cksum) {
            m_geoCksum.updateChecksum(cksum);
            m_matrixCksum.updateChecksum(cksum);
        }

        void setObjectPath(ObjectPath objectPath) {
            m_objPath = objectPath;
        }

        /**
         * Keys are object names resolved in this part's context, values are Base64 digests;
         * malformed entries are debug-logged and skipped.
         */
        void setIdMap(Map<String, String> strIdMap) {
            m_idMap = new HashMap<>(strIdMap.size());
            for (var e : strIdMap.entrySet()) {
                try {
                    var objPath = new ObjectPath(m_objPath.getContext(), e.getKey());
                    var id = Digest.fromBase64(e.getValue());
                    m_idMap.put(id, objPath);
                } catch (IllegalArgumentException ex) {
                    log().debug(ex);
                }
            }
        }

        /**
         * All 16 entries are narrowed to float before hashing, so differences below float
         * precision do not change the digest.
         */
        private Digest computeMatrixChecksum(Matrix4 matrix) {
            var cksum = new CRC128();
            for (int r = 0; r < 4; ++r) {
                for (int c = 0; c < 4; ++c) {
                    cksum.updateInt32(Float.floatToIntBits((float)matrix.get(r, c)));
                }
            }
            return new Digest(cksum);
        }
    }

    /**
     * Per-context grid state: allocedRows counts rows already expanded into unusedPos, and
     * unusedPos serves as a stack of free positions.
     */
    private final static class ContextData {

        final String contextId;
        double maxWidth;
        double maxDepth;
        int allocedRows;
        final ArrayDeque<VectorXZ> unusedPos;

        ContextData(String contextId) {
            this.contextId = contextId;
            maxWidth = 0.0;
            maxDepth = 0.0;
            allocedRows = 0;
            unusedPos = new ArrayDeque<>();
        }
    }
}
