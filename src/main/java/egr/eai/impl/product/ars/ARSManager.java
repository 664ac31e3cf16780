/*
 * Implements IRenderingSetupManager by keeping one ARSDatabase per catalog ID. It is created on
 * first lookup from the catalog's profile through ARSImporter and reused afterwards. A catalog
 * without a profile gets an ARSDatabase with no database, so its lookups return null without
 * asking the package manager again. The Factory wraps each instance with dispose, which removes
 * and closes every cached database; lookups after that throw ObjectDisposedException.
 */
package egr.eai.impl.product.ars;

import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.ars.RenderingSetupManagerFactory;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

final class ARSManager implements IRenderingSetupManager
{
  private final IApplication                    m_app;
  private final IPackageManager                 m_pkgMng;
  private final IOFMLDataCache                  m_ofmlDataCache;
  private final IDataStore                      m_dataStore;
  /**
   * Holds one ARSDatabase per catalog. Entries are added only by getDatabase and removed only by
   * dispose.
   */
  private final ConcurrentHashMap<CatalogId, ARSDatabase> m_arsDbs       = new ConcurrentHashMap<>();
  private boolean                               m_disposed;

  private ARSManager(IApplication app, IPackageManager pkgMng)
  {
    if (app==null)
      throw new NullArgumentException("app");
    if (pkgMng==null)
      throw new NullArgumentException("pkgMng");
    m_app = app;
    m_pkgMng = pkgMng;
    IDataStore dataStore;
    IOFMLDataCache ofmlDataCache;
    // Without an OFML data cache service, the data store stays null and the manager is still
    // built. getDatabase passes that null store on to ARSImporter.
    try
    {
      ofmlDataCache = app.getAppService(IOFMLDataCache.class);
      dataStore = ofmlDataCache.getDataStore();
    }
    catch (ServiceNotSupportedException e)
    {
      ofmlDataCache = null;
      dataStore = null;
      log().info("OFML data cache not supported - article-specific rendering setups will not be available");
    }
    m_ofmlDataCache = ofmlDataCache;
    m_dataStore = dataStore;
  }

  @Override
  public RenderingSetup lookup(
    CatalogId catalogId, String manufacturer, String series, String articleNo,
    String variant, String cameraSetup)
  {
    if (m_disposed)
      throw new ObjectDisposedException(this);
    return getDatabase(catalogId).lookup(manufacturer, series, articleNo, variant, cameraSetup);
  }

  private synchronized void dispose()
  {
    if (!m_disposed)
    {
      try
      {
        // Each entry is removed before it is closed. The finally block sets m_disposed even if a
        // close throws, so a second dispose call does nothing.
        for (Iterator<ARSDatabase> i= m_arsDbs.values().iterator(); i.hasNext(); )
        {
          ARSDatabase db = i.next();
          i.remove();
          db.close();
        }
      }
      finally
      {
        m_disposed = true;
      }
    }
  }

  private ILogger log() { return Logger.get(m_app, LOG_FACILITY.get()); }

  private ARSDatabase getDatabase(CatalogId catalogId)
  {
    ARSDatabase db = m_arsDbs.get(catalogId);
    if (db!=null)
      return db;

    try
    {
      ICatalogProfile profile = m_pkgMng.getCatalogProfile(catalogId);
      IDatabase eaiDataDb =
        new ARSImporter(m_app, m_dataStore, profile).openOrImportDatabase();
      // computeIfAbsent keeps whichever ARSDatabase is stored first for the catalog, so all later
      // lookups for it share that instance.
      return m_arsDbs.computeIfAbsent(catalogId, id-> new ARSDatabase(m_app, eaiDataDb));
    }
    catch (CatalogProfileNotFoundException e)
    {
      log().info("ARS manager: no profile found for catalog %s", catalogId);
      // The database-less entry is cached too, so later calls skip the profile lookup and the
      // import.
      return m_arsDbs.computeIfAbsent(catalogId, id-> new ARSDatabase(m_app, null));
    }
  }


// Factory class ======================================================================================


  public final static class Factory extends RenderingSetupManagerFactory
  {
    protected DispRef<IRenderingSetupManager> _newInstance(IApplication app, IPackageManager pkgMng)
    {
      // dispose is private; the method reference lets DispRef call it when the reference is
      // released.
      return DispRef.wrap(new ARSManager(app, pkgMng), ARSManager::dispose);
    }
  }

}
