/*
 * Shares opened OFML databases through an LRU cache keyed by catalog and package ID.
 * acquireDatabase fetches or creates an entry, and OFMLDatabase.close() gives it back through
 * releaseDatabase. The cache's create callback resolves the package and opens a database only for
 * foundation and product packages. Checked exceptions leave the callback wrapped in an unchecked
 * exception and are unwrapped again in acquireDatabase. When an entry is removed, the cache closes
 * its databases. The factory wraps each manager so that disposal clears the cache.
 */
package egr.eai.impl.product.ofml;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ofml.OFMLDatabaseManagerFactory;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.DispRef;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

final class OFMLDatabaseManager implements IOFMLDatabaseManager
{
    private final IApplication                      m_app;
    private final IPackageManager                   m_pkgMng;
    /**
     * Keys pair the catalog with the possibly partial package ID as the caller passed it, so
     * different partial IDs for the same package get separate entries.
     */
    private final LRUCache<Pair<CatalogId,PackageId>,OFMLDatabase> m_dbCache;
    private boolean                                 m_disposed;
    
    private OFMLDatabaseManager(final IApplication app,final IPackageManager pkgMng)
    {
        if(app == null)
            throw new NullArgumentException("app");
        if(pkgMng == null)
            throw new NullArgumentException("pkgMng");
        m_app = app;
        m_pkgMng = pkgMng;
        // Runs inside the cache, which lets only unchecked exceptions through; the two checked
        // exceptions are therefore wrapped in CheckedExceptionWrapper.
        m_dbCache = new LRUCache<Pair<CatalogId,PackageId>,OFMLDatabase>(16,true) {
            @Override protected OFMLDatabase create(Pair<CatalogId, PackageId> id)
            {
                final CatalogId catId = id.getFirst();
                final PackageId pkgId = id.getSecond();
                try
                {
                    final IPackage pkg = OFMLDatabaseManager.this.m_pkgMng.resolvePartialPackageId(pkgId,catId);
                    switch(pkg.getPackageType())
                    {
                        case Foundation:
                        case ProductWithCatalog:
                        case ProductWithoutCatalog:
                            return new OFMLDatabase(OFMLDatabaseManager.this,catId,pkg);
                    }
                }
                catch(PackageNotFoundException|OfmlDatabaseOpenException e) { throw new CheckedExceptionWrapper(e); }
                // Reached for any other package type, so such packages get no database.
                return null;
            }
            
            @Override
            protected void entryRemoved(LRUCache.EvictReason reason,Pair<CatalogId,PackageId> id,OFMLDatabase db)
            {
                // Closes the databases of an entry whenever the cache drops it, whatever the
                // reason.
                db.evictedFromCache();
            }
        };
    }
    
    /*
     * IOFMLDatabaseManager implementation
     */
    
    @Override public IOFMLDatabase acquireDatabase(CatalogId catId,PackageId pkgId)
    throws PackageNotFoundException,OfmlDatabaseOpenException
    {
        // After dispose() the cache has been cleared, so new acquisitions are refused.
        if(m_disposed)
            throw new ObjectDisposedException(this);
        try { return m_dbCache.acquire(new Pair<>(catId,pkgId)); }
        catch(CheckedExceptionWrapper e) { e.rethrow(); }
        // Never reached, because rethrow() always throws, but Java requires a return statement
        // after the catch.
        return null;
    }
    
    /*
     * internal interface
     */
    
    IApplication getApp() { return m_app; }
    
    IPackageManager getPackageManager() { return m_pkgMng; }
    
    /**
     * A null argument is ignored. Any other argument must be an OFMLDatabase from this manager's
     * cache, since it is cast.
     */
    void releaseDatabase(IOFMLDatabase oDb) { if(oDb != null) m_dbCache.release((OFMLDatabase)oDb); }
    
    /*
     * private members
     */
    
    private synchronized void dispose()
    {
        // m_disposed is set in finally, so the manager counts as disposed even if clearing the
        // cache throws.
        if(!m_disposed)
        {
            try { m_dbCache.clear(); }
            finally { m_disposed = true; }
        }
    }
    
    private static final class CheckedExceptionWrapper extends RuntimeException
    {
        private static final long serialVersionUID = -8749072029560081449L;
        
        CheckedExceptionWrapper(Exception e) { super(e); }
        
        /**
         * Only the two exception types that create() wraps are expected here; any other cause
         * signals a broken invariant.
         */
        void rethrow() throws PackageNotFoundException,OfmlDatabaseOpenException
        {
            final Throwable e = getCause();
            if(e instanceof PackageNotFoundException)
                throw (PackageNotFoundException)e;
            else if(e instanceof OfmlDatabaseOpenException)
                throw (OfmlDatabaseOpenException)e;
            throw new AssertionError("unexpected exception",e);
        }
    }
    
    public static final class Factory extends OFMLDatabaseManagerFactory
    {
        protected DispRef<IOFMLDatabaseManager> _newInstance(IApplication app,IPackageManager pkgMng)
        {
            // The returned reference runs dispose() when released, which closes all cached
            // databases.
            return DispRef.wrap(new OFMLDatabaseManager(app,pkgMng),OFMLDatabaseManager::dispose);
        }
    }
}
