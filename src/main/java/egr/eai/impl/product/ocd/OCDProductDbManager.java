/*
 * Creates and keeps one OCD product database per catalog and package pair. It also owns the LRU
 * caches those databases share for articles, property classes, relation objects, property maps,
 * code schemes and value set look-up results. getProductDatabase checks the package type and
 * product data format before building an OCDGDbProductDb, which receives this manager and so
 * reaches the caches and the package and OFML managers through the package-private getters. Only
 * the database map is locked, by synchronizing on the map itself; the cache methods here take no
 * lock. The constructor is private, so instances come from the nested Factory.
 */
package egr.eai.impl.product.ocd;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.product.ocd.OCDProductDbManagerFactory;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.HashMap;

/**
 * OCD product database manager.
 */
final class OCDProductDbManager implements IOCDProductDbManager {
    /** Application. */
    private final IApplication m_app;

    /** Package manager. */
    private final IPackageManager m_pkgMng;

    /** OFML database manager. */
    private final IOFMLDatabaseManager m_ofmlDbMng;

    /** Product databases. */
    private final HashMap<Pair<CatalogId, PackageId>, OCDProductDb> m_prodDbs =
            new HashMap<Pair<CatalogId, PackageId>, OCDProductDb>();

    /** Cache for articles. */
    private final LRUCache<OCDArticle.CacheKey, OCDArticle> m_artCache =
            new LRUCache<OCDArticle.CacheKey, OCDArticle>(8);

    /** Cache for property classes. */
    private final LRUCache<OCDPropertyClass.CacheKey, OCDPropertyClass> m_propsCache =
            new LRUCache<OCDPropertyClass.CacheKey, OCDPropertyClass>(16);

    /** Cache for relation objects. */
    private final LRUCache<OCDRelationObj.CacheKey, OCDRelationObj> m_relObjCache =
            new LRUCache<OCDRelationObj.CacheKey, OCDRelationObj>(512);

    /** Cache for property maps. */
    private final LRUCache<PropertyMap.CacheKey, PropertyMap> m_propMapCache =
            new LRUCache<PropertyMap.CacheKey, PropertyMap>(64);

    /** Cache for retrieved code schemes. */
    private final LRUCache<CodeScheme.CacheKey, CodeScheme> m_codeSchemeCache =
            new LRUCache<CodeScheme.CacheKey, CodeScheme>(16);

    /** Cache for value set look-ups by value. */
    private final VSByValueCache m_vsLookupByValueCache =
            new VSByValueCache(256 * 1024);

    /** Cache for value set look-ups by line. */
    private final VSByLineCache m_vsLookupByLineCache =
            new VSByLineCache(256 * 1024);

    /** Cache for value set look-ups by value, weighted by result cost. */
    private final static class VSByValueCache extends LRUCache<VSLookupByValueResult.CacheKey, VSLookupByValueResult> {
        /**
         * The limit passed in is 256 * 1024 cost units, and costOf weighs each entry by the
         * result's own getCacheCost. A large look-up result therefore uses more of the limit than
         * a small one.
         */
        VSByValueCache(final int maxCost) {
            super(maxCost);
        }

        @Override
        protected int costOf(final VSLookupByValueResult.CacheKey key, final VSLookupByValueResult value) {
            return value.getCacheCost();
        }
    }

    /** Cache for value set look-ups by line, weighted by result cost. */
    private final static class VSByLineCache extends LRUCache<VSLookupByLineResult.CacheKey, VSLookupByLineResult> {
        /**
         * Same cost weighting as VSByValueCache, applied to results looked up by line.
         */
        VSByLineCache(final int maxCost) {
            super(maxCost);
        }

        @Override
        protected int costOf(final VSLookupByLineResult.CacheKey key, final VSLookupByLineResult value) {
            return value.getCacheCost();
        }
    }

    /** Initialize. */
    private OCDProductDbManager(final IApplication app,
                        final IPackageManager pkgMng,
                        final IOFMLDatabaseManager ofmlDbMng)
    {
        // ofmlDbMng is not checked, so it may be null and getOFMLDatabaseManager then returns
        // null.
        if (app == null) {
            throw new NullArgumentException("app");
        }
        if (pkgMng == null) {
            throw new NullArgumentException("pkgMng");
        }

        m_app = app;
        m_pkgMng = pkgMng;
        m_ofmlDbMng = ofmlDbMng;
    }

    //--------------------------------------------------------------------
    // API: IOCDProductDbManager
    //--------------------------------------------------------------------

    public IOCDProductDb getProductDatabase(final CatalogId catId, final PackageId pkgId)
        throws PackageNotFoundException, NoDatabaseException, DataAccessException
    {
        // catId is not checked and goes into the key as given.
        if (pkgId == null) {
            throw new NullArgumentException("pkgId");
        }

        // The whole look-up-or-create runs under the map's lock, so concurrent callers asking for
        // the same pair get the same instance and the database is built once. Callers asking for
        // other pairs also wait while a database is being built.
        synchronized (m_prodDbs) {
            // The key pairs catalog with package, so one package used under two catalogs gets two
            // separate database objects.
            final Pair<CatalogId, PackageId> fullPkgId = new Pair<CatalogId, PackageId>(catId, pkgId);
            OCDProductDb prodDb = m_prodDbs.get(fullPkgId);
            if (prodDb != null)
                return prodDb;

            // PackageNotFoundException from the package manager passes to the caller. Nothing is
            // stored on any failure path, so a later call tries again.
            final IPackage pkg = m_pkgMng.getPackage(pkgId);
            switch (pkg.getPackageType()) {
            case ProductWithCatalog:
            case ProductWithoutCatalog:
                break;

            default:
                throw new NoDatabaseException("package %s has wrong type", pkgId);
            }

            final String pkgFmt = pkg.getProductDataFormat();

            // The format string must start with "OCD_", e.g. "OCD_4.1" passes this check while a
            // non-OCD format is rejected here.
            if (!pkgFmt.startsWith("OCD_")) {
                throw new NoDatabaseException("package %s has no OCD product data", pkgId);
            }
            // Only major versions 2 and 4 are built, both by the same OCDGDbProductDb class. For
            // "OCD_3.0" the message reports substring(4), i.e. "3.0".
            if (pkgFmt.startsWith("OCD_2.") || pkgFmt.startsWith("OCD_4.")) {
                prodDb = new OCDGDbProductDb(this, catId, pkg);
                // The entry is stored only after the constructor returns, so a DataAccessException
                // from it leaves the map unchanged.
                m_prodDbs.put(fullPkgId, prodDb);
            } else {
                throw new NoDatabaseException("OCD version %s of package %s not supported",
                        pkgFmt.substring(4), pkgId);
            }

            return prodDb;
        }
    }

    //--------------------------------------------------------------------
    // PACKAGE IMPLEMENTATION
    //--------------------------------------------------------------------

    /** Get application. */
    IApplication getApp() {
        return m_app;
    }

    /** Get package manager. */
    IPackageManager getPackageManager() {
        return m_pkgMng;
    }

    /** Get OFML database manager. */
    IOFMLDatabaseManager getOFMLDatabaseManager() {
        return m_ofmlDbMng;
    }

    /** Get cached article or null. */
    OCDArticle getCachedArticle(final OCDArticle.CacheKey key) {
        return m_artCache.get(key);
    }

    /** Cache article. */
    OCDArticle cacheArticle(final OCDArticle.CacheKey key, final OCDArticle article) {
        return m_artCache.insert(key, article);
    }

    /** Get cached property class or null. */
    OCDPropertyClass getCachedPropertyClass(final OCDPropertyClass.CacheKey key) {
        return m_propsCache.get(key);
    }

    /** Cache property class. */
    OCDPropertyClass cachePropertyClass(final OCDPropertyClass.CacheKey key, final OCDPropertyClass pc) {
        return m_propsCache.insert(key, pc);
    }

    /** Get cached relation object or null. */
    OCDRelationObj getCachedRelationObj(final OCDRelationObj.CacheKey key) {
        return m_relObjCache.get(key);
    }

    /** Cache relation object. */
    OCDRelationObj cacheRelationObj(final OCDRelationObj.CacheKey key, final OCDRelationObj relObj) {
        return m_relObjCache.insert(key, relObj);
    }

    /** Get cached property map or null. */
    PropertyMap getCachedPropertyMap(final PropertyMap.CacheKey key) {
        return m_propMapCache.get(key);
    }

    /** Cache property map. */
    PropertyMap cachePropertyMap(final PropertyMap.CacheKey key, final PropertyMap pmap) {
        return m_propMapCache.insert(key, pmap);
    }

    /** Get cached code scheme or null. */
    CodeScheme getCachedCodeScheme(final CodeScheme.CacheKey key) {
        return m_codeSchemeCache.get(key);
    }

    /** Cache code scheme. */
    CodeScheme cacheCodeScheme(final CodeScheme.CacheKey key, final CodeScheme scheme) {
        return m_codeSchemeCache.insert(key, scheme);
    }

    /** Get cached value set look-up result by value or null. */
    VSLookupByValueResult getCachedVSLookupByValueResult(final VSLookupByValueResult.CacheKey key) {
        return m_vsLookupByValueCache.get(key);
    }

    /** Cache value set look-up result by value. */
    VSLookupByValueResult cacheVSLookupByValueResult(final VSLookupByValueResult result) {
        // The key comes from the result itself via getKeyForResultMap, not from the caller. A
        // later getCachedVSLookupByValueResult finds it only with an equal key.
        return m_vsLookupByValueCache.insert(result.getKeyForResultMap(), result);
    }

    /** Get cached value set look-up result by line or null. */
    VSLookupByLineResult getCachedVSLookupByLineResult(final VSLookupByLineResult.CacheKey key) {
        return m_vsLookupByLineCache.get(key);
    }

    /** Cache value set look-up result by line. */
    VSLookupByLineResult cacheVSLookupByLineResult(final VSLookupByLineResult result) {
        // Same as by-value caching: the result supplies its own key.
        return m_vsLookupByLineCache.insert(result.getKeyForResultMap(), result);
    }

    /** Dump statistics for all caches (not supported). */
    void dumpCacheStatistics() {
        // Any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    //--------------------------------------------------------------------
    // FACTORY
    //--------------------------------------------------------------------

    public static final class Factory extends OCDProductDbManagerFactory {
        /**
         * A null app or pkgMng surfaces here as NullArgumentException from the private
         * constructor.
         */
        protected IOCDProductDbManager _newInstance(final IApplication app,
                                                    final IPackageManager pkgMng,
                                                    final IOFMLDatabaseManager ofmlDbMng)
        {
            return new OCDProductDbManager(app, pkgMng, ofmlDbMng);
        }
    }
}
