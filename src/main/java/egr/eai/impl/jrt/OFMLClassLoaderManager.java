/*
 * Hands out class loaders for package base libraries and package profile catalogs, and shares one
 * loader among requesters whose class path is the same. A request maps its package manager or
 * profile to a UUID hashed from a tag and the class path. It then looks that UUID up in a weak
 * cache of loaders and creates a loader under this object's lock when none is present. Catalog IDs
 * also hash the base-library loader's ID, so equal catalog paths over different base libraries get
 * separate loaders. Only Factory makes instances, pairing each with dispose.
 */
package egr.eai.impl.jrt;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IOFMLClassLoaderManager;
import egr.eai.jrt.OFMLClassLoaderManagerFactory;
import egr.eai.util.Logger;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Util;
import egr.generic.WeakReferenceCache;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

final class OFMLClassLoaderManager implements IOFMLClassLoaderManager
{
    private final IApplication m_app;
    /**
     * Set once by dispose; both getters check it first and throw ObjectDisposedException once it
     * is set.
     */
    private boolean m_disposed;
    /**
     * Weak keys let an entry go once its package manager is otherwise unreachable. The map is
     * synchronized because getBaseClassLoader reads and writes it without holding the lock.
     */
    private final Map<IPackageManager, UUID> m_baseLibLoaderIds;
    private final Map<IPackageProfile, UUID> m_catalogLoaderIds;
    /**
     * Keyed by derived ID rather than by requester, so two requesters with equal class paths
     * receive the same loader.
     */
    private final WeakReferenceCache<UUID, OFMLClassLoader> m_loaders;


    private OFMLClassLoaderManager(IApplication app)
    {
        if (app == null)
            throw new NullArgumentException("app");
        m_app = app;
        m_baseLibLoaderIds = Collections.synchronizedMap(new WeakHashMap<>());
        m_catalogLoaderIds = Collections.synchronizedMap(new WeakHashMap<>());
        m_loaders = new WeakReferenceCache<>();
    }


    /**
     * Repeated calls do nothing. A failure to close one loader is logged at debug level and
     * swallowed, so the remaining loaders are still closed.
     */
    private synchronized void dispose()
    {
        if (m_disposed)
            return;
        m_disposed = true;

        m_loaders.forEachValue(classLoader ->
        {
            try
            {
                classLoader.close();
            }
            catch (Throwable e)
            {
                log().debug(e);
            }
        });

        m_baseLibLoaderIds.clear();
        m_catalogLoaderIds.clear();
        m_loaders.clear();
    }


    /*
     * IOFMLClassLoaderManager
     */

    @SuppressWarnings("resource")
    @Override
    public BaseLibClassLoader getBaseClassLoader(IPackageManager pkgMgr) throws ClassNotFoundException
    {
        // check state
        if (m_disposed)
            throw new ObjectDisposedException(this);

        // initialization
        UUID id = m_baseLibLoaderIds.get(pkgMgr);
        if (id == null)
        {
            id = computeBaseLibLoaderId(pkgMgr);
            // If another thread stored an ID first, its value is used, so all callers agree on one
            // ID per package manager.
            UUID id1 = m_baseLibLoaderIds.putIfAbsent(pkgMgr, id);
            if (id1 != null)
                id = id1;
        }

        // create class loader if required
        OFMLClassLoader cl = m_loaders.get(id);
        if (cl == null)
        {
            List<Path> classPath = pkgMgr.getBaseLibClassPath();
            // The class path is read outside the lock, and the re-check inside it ensures that at
            // most one loader is created per ID.
            synchronized (this)
            {
                // somebody else may have done the work in the meantime...
                cl = m_loaders.get(id);

                // create class loader
                if (cl == null)
                {
                    BaseLibClassLoader cl1 = new BaseLibClassLoader(classPath, id);
                    cl = m_loaders.insert(id, cl1);
                    assert cl == cl1;
                }
            }
        }

        // complete method
        return (BaseLibClassLoader)cl;
    }


    /*
     * IOFMLClassLoaderManager
     */

    @SuppressWarnings("resource")
    @Override
    public synchronized CatalogClassLoader getCatalogClassLoader(IPackageProfile profile)
    {
        // check state
        if (m_disposed)
            throw new ObjectDisposedException(this);

        // initialization
        UUID id = m_catalogLoaderIds.get(profile);
        if (id == null)
        {
            id = computeCatalogLoaderId(profile);
            UUID id1 = m_catalogLoaderIds.putIfAbsent(profile, id);
            if (id1 != null)
                id = id1;
        }

        // create class loader if required
        OFMLClassLoader cl = m_loaders.get(id);
        if (cl == null)
        {
            List<Path> classPath = profile.getCatalogClassPath();
            IBaseLibClassLoader parentClassLoader = profile.getPackageManager().getBaseLibClassLoader();
            // The whole method already holds this lock, so this block re-enters it.
            synchronized (this)
            {
                // somebody else may have done the work in the meantime...
                cl = m_loaders.get(id);

                // create class loader
                if (cl == null)
                {
                    CatalogClassLoader cl1 = new CatalogClassLoader(classPath, parentClassLoader, id);
                    cl = m_loaders.insert(id, cl1);
                    assert cl == cl1;
                }
            }
        }

        // The cast holds because catalog IDs hash the tag catalog and base-library IDs hash the
        // tag baselib, which keeps the two kinds under different IDs.
        return (CatalogClassLoader)cl;
    }


    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }


    private static UUID computeBaseLibLoaderId(IPackageManager pkgMgr)
    {
        // MD5 runs over the tag and each path string in list order, and nameUUIDFromBytes hashes
        // those bits again into a UUID. The same paths in the same order always give the same ID,
        // while reordered paths give another.
        Checksum checksum = new MDChecksum(Util.gNewMD5MessageDigest());
        checksum.updateUTF8("baselib");
        for (Path path: pkgMgr.getBaseLibClassPath())
            checksum.updateUTF8(path.toString());
        return UUID.nameUUIDFromBytes(checksum.getValueBits());
    }


    private static UUID computeCatalogLoaderId(IPackageProfile pkgProfile)
    {
        UUID baseLibLoaderId = pkgProfile.getPackageManager().getBaseLibClassLoader().getId();
        Checksum checksum = new MDChecksum(Util.gNewMD5MessageDigest());
        checksum.updateUTF8("catalog");
        // The base-library loader's 128-bit ID goes in as two 64-bit halves, tying the catalog ID
        // to its parent loader.
        checksum.updateInt64(baseLibLoaderId.getMostSignificantBits());
        checksum.updateInt64(baseLibLoaderId.getLeastSignificantBits());
        for (Path path: pkgProfile.getCatalogClassPath())
            checksum.updateUTF8(path.toString());
        return UUID.nameUUIDFromBytes(checksum.getValueBits());
    }


    public static final class Factory extends OFMLClassLoaderManagerFactory
    {
        /*
         * OFMLClassLoaderManagerFactory
         */

        protected DispRef<IOFMLClassLoaderManager> _newInstance(IApplication app)
        {
            // Registers the private dispose as the disposal action of the returned reference.
            return DispRef.wrap(new OFMLClassLoaderManager(app), OFMLClassLoaderManager::dispose);
        }
    }
}
