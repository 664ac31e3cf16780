/*
 * Serves ODB databases keyed by package id from a bounded LRU cache and creates 3D processors that
 * read them. A database is built and opened the first time its package is acquired. The cache
 * notifies it through evictedFromCache when the entry is removed. Callers pair acquireDatabase
 * with releaseDatabase, and checked failures from building a database reach them with their
 * original type.
 */
package egr.eai.impl.product.odb;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.gf.sg.ITop;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.odb.ODBException;
import egr.eai.product.odb.ODBManagerFactory;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRValue;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

final class OdbManager implements IODBManager
{
  private final IApplication m_app;
  private final IPackageManager m_pkgMng;

  private final LRUCache<PackageId, Odb> m_dbs;


  /**
   * Rejects a null app or package manager before any field is assigned; cacheSize goes straight to
   * the cache.
   */
  private OdbManager(IApplication app, IPackageManager pkgMng, int cacheSize)
  {
    if(app == null)
    {
      throw new NullArgumentException("app");
    }

    if(pkgMng == null)
    {
      throw new NullArgumentException("pkgMng");
    }

    m_app = app;
    m_pkgMng = pkgMng;

    // create cannot throw checked exceptions, so failures are wrapped here and unwrapped in
    // acquireDatabase. The cache doesn't block: a processor of a referenced ODB block acquires its
    // database while the referring one still holds its own.
    m_dbs = new LRUCache<PackageId, Odb>(cacheSize, false) {

      @Override
      protected Odb create(PackageId pkgId)
      {
        try
        {
          final IPackage ip = m_pkgMng.getPackage(pkgId);

          final Odb db = new Odb(m_app, ip);
          db.open();

          return db;
        }
        catch(PackageNotFoundException | ODBException ex)
        {
          throw new UndeclaredThrowableException(ex);
        }
      }

      // Lets the evicted database react to leaving the cache, whatever the eviction reason.
      @Override
      protected void entryRemoved(EvictReason reason, PackageId pkgId, Odb db)
      {
        db.evictedFromCache();
      }

    };
  }

  /**
   * Builds a fresh processor for each call, so separate calls share no processor state.
   */
  public void processOdb3D(
    ITop odb,
    boolean visible,
    CatalogId catId,
    Map<String, GDRValue> rpnMap
  )
    throws ODBException, PackageNotFoundException
  {
    final Odb3DProcessor processor = new Odb3DProcessor(m_app, this);
    processor.process(odb, visible, catId, rpnMap);
  }

  @Override
  public Odb3DProcessor newOdb3DProcessor()
  {
    return new Odb3DProcessor(m_app, this);
  }

  IPackageManager getPackageManager()
  {
    return m_pkgMng;
  }

  /**
   * PackageNotFoundException and ODBException are rethrown as themselves. Any other wrapped cause
   * becomes a RuntimeException that keeps the wrapper as its cause.
   */
  Odb acquireDatabase(PackageId pkgId)
    throws ODBException, PackageNotFoundException
  {
    try
    {
      return m_dbs.acquire(pkgId);
    }
    catch(UndeclaredThrowableException ex)
    {
      final Throwable cause = ex.getCause();

      if(cause instanceof PackageNotFoundException)
      {
        throw (PackageNotFoundException)cause;
      }
      else if(cause instanceof ODBException)
      {
        throw (ODBException)cause;
      }
      else
      {
        throw new RuntimeException("unknown exception thrown by ODB factory", ex);
      }
    }
  }

  /**
   * Hands a database obtained from acquireDatabase back to the cache; each acquire needs a
   * matching release.
   */
  void releaseDatabase(Odb db)
  {
    m_dbs.release(db);
  }



  public static final class Factory extends ODBManagerFactory
  {

    @Override
    protected IODBManager _newInstance(IApplication app, IPackageManager pkgMng)
    {
      // Every manager made by this factory caches at most 16 databases.
      return new OdbManager(app, pkgMng, 16);
    }

  }

}
