package egr.eai.impl.product.oam;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.oam.OAMDatabaseManagerFactory;
import egr.eai.product.oam.OamDatabaseOpenException;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.DispRef;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

import java.nio.file.Files;
import java.util.HashMap;

///////////////////////////////////////////////////////////////////////
/// Implements the factory for product/oam database objects.
///////////////////////////////////////////////////////////////////////

final class OAMDatabaseManager
    implements IOAMDatabaseManager
{
    public static final class Factory
        extends OAMDatabaseManagerFactory
    {
        @Override
        protected DispRef<IOAMDatabaseManager> _newInstance(IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng)
        {
            // Call the 'OAMDatabaseManager' constructor and bind its disposal to the appropriate
            // method.
            return DispRef.wrap(new OAMDatabaseManager(app, pkgMng, ofmlDbMng), OAMDatabaseManager::dispose);
        }
    }

    @Override
    public IOAMDatabase acquireDatabase(CatalogId catalogId, PackageId pkgId) throws PackageNotFoundException, OamDatabaseOpenException, OfmlDatabaseOpenException
    {
        if (m_disposed)
            throw new ObjectDisposedException(this);

        // Try to locate the material package of the parent OFML database. This
        // operation also ensures that the material package of the product is cached.
        fetchDefaultMaterialPackage(catalogId, pkgId);

        // Attempt to acquire the database from the database cache.
        try
        {
            return m_dbCache.acquire(new Pair<>(catalogId, pkgId));
        }

        // The cache factory will forward checked exceptions in a wrapper structure internally.
        // A wrapper exception must be caught and rethrown as the actual exception thrown by the
        // factory.
        catch (CheckedExceptionWrapper e)
        {
            // 'rethrow' always throws, so the following return only satisfies the compiler.
            e.rethrow();

            // Can't happen, because rethrow() will always throw an exception.
            return null;
        }
    }

    IApplication getApp()
    {
        return m_app;
    }

    IPackageManager getPackageManager()
    {
        return m_pkgMng;
    }

    /**
     * Only databases handed out by this manager's cache may be passed, because of the cast to
     * 'OAMDatabase'. Null is ignored.
     */
    void releaseDatabase(IOAMDatabase db)
    {
        if (db != null)
            m_dbCache.release((OAMDatabase)db);
    }

    ///////////////////////////////////////////////////////////////////////
    /// Private implementation aspects.
    ///////////////////////////////////////////////////////////////////////

    private final IApplication m_app;
    private final IPackageManager m_pkgMng;
    private final IOFMLDatabaseManager m_ofmlDbMng;
    private final LRUCache<Pair<CatalogId, PackageId>, OAMDatabase> m_dbCache;
    /**
     * Maps each catalog/package pair to its default material package ID. The key's presence
     * records that a lookup was done, and a null value means nothing was found.
     */
    private final HashMap<Pair<CatalogId, PackageId>, PackageId> m_defMatPkgIds = new HashMap<>();
    private boolean m_disposed;

    private OAMDatabaseManager(IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng)
    {
        if (app == null)
            throw new NullArgumentException("app");
        if (pkgMng == null)
            throw new NullArgumentException("pkgMng");
        if (ofmlDbMng == null)
            throw new NullArgumentException("ofmlDbMng");

        // Store the references to the application, the package manager and
        // the OFML database manager in local members.
        m_app = app;
        m_pkgMng = pkgMng;
        m_ofmlDbMng = ofmlDbMng;

        // Initialize the database cache with a capacity of 16 entries.
        m_dbCache = new LRUCache<>(16, true)
        {
            @Override
            protected OAMDatabase create(Pair<CatalogId, PackageId> key)
            {
                // Split the key pair into its individual IDs to improve readability.
                var catalogId = key.getFirst();
                var pkgId = key.getSecond();

                // Attempt to load the package of the product. If no package with the
                // given ID can be located, an exception will be thrown here.
                try
                {
                    var pkg = m_pkgMng.resolvePartialPackageId(pkgId, catalogId);

                    // Determine the type of the package. Only product packages, which
                    // can have an associated catalog, or product packages without
                    // associated catalogs are supported.
                    OAMDatabase db;
                    switch (pkg.getPackageType())
                    {
                    case ProductWithCatalog:
                    case ProductWithoutCatalog:
                    {
                        // If the package doesn't have a "oam" folder, it does not contain
                        // an OAM database. Return 'null' in this case.
                        if (!Files.isDirectory(pkg.getProductDataPath().resolve("oam")))
                            return null;

                        // Attempt to open the OAM database of the product package.
                        // If the database cannot be opened, an exception will be thrown
                        // here.
                        var defMatPkgId = m_defMatPkgIds.get(new Pair<>(catalogId, pkgId));
                        db = new OAMDatabase(OAMDatabaseManager.this, catalogId, pkg, defMatPkgId);
                        break;
                    }

                    // Not a valid product package.
                    default:
                        return null;
                    }

                    // Successfully imported database from the product package.
                    return db;
                }

                // Wrap the checked exceptions thrown above into an unchecked one,
                // because 'create' cannot throw checked exceptions.
                catch (PackageNotFoundException | OamDatabaseOpenException error)
                {
                    throw new CheckedExceptionWrapper(error);
                }
            }

            // Lets the database react when it leaves the cache.
            @Override
            protected void entryRemoved(EvictReason reason, Pair<CatalogId, PackageId> key, OAMDatabase value)
            {
                value.evictedFromCache();
            }
        };
    }

    /**
     * Calling this more than once has no further effect. 'm_disposed' is set in 'finally', so even
     * if clearing the cache throws, later 'acquireDatabase' calls fail with
     * ObjectDisposedException.
     */
    private synchronized void dispose()
    {
        if (!m_disposed)
        {
            try
            {
                m_dbCache.clear();
            }
            finally
            {
                m_disposed = true;
            }
        }
    }

    private void fetchDefaultMaterialPackage(CatalogId catalogId, PackageId pkgId) throws PackageNotFoundException, OfmlDatabaseOpenException
    {
        var key = new Pair<>(catalogId, pkgId);

        if (m_defMatPkgIds.containsKey(key))
            return;

        // Mark the key as looked up, even if the lookup below fails.
        m_defMatPkgIds.put(key, null);
        // The OFML database is only needed to read its material package, so try-with-resources
        // releases it straight away. A null database leaves the placeholder as the value.
        try (var ofmlDb = m_ofmlDbMng.acquireDatabase(catalogId, pkgId))
        {
            if (ofmlDb != null)
                m_defMatPkgIds.put(key, ofmlDb.getMaterialPackage());
        }
    }

    ///////////////////////////////////////////////////////////////////////
    /// Embedded helper classes.
    ///////////////////////////////////////////////////////////////////////

    // This class serves to make 'PackageNotFoundException' and 'OamDatabaseOpenException'
    // usable with the 'LRUCache'.

    private static final class CheckedExceptionWrapper extends RuntimeException
    {
        private static final long serialVersionUID = -234220138507361512L;

        CheckedExceptionWrapper(Exception cause)
        {
            super(cause);
        }

        /**
         * Only the two exception types wrapped in 'create' are expected here. Any other cause
         * signals a broken invariant and becomes an AssertionError.
         */
        void rethrow() throws PackageNotFoundException, OamDatabaseOpenException
        {
            // Unwrap the cause of the exception and rethrow it.
            var cause = getCause();

            if (cause instanceof PackageNotFoundException error)
                throw error;
            if (cause instanceof OamDatabaseOpenException error)
                throw error;

            // Oops, never expected this to happen.
            throw new AssertionError("unexpected exception", cause);
        }
    }
}
