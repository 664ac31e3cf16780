package egr.eai.impl.product.ppr;

import egr.eai.fw.IApplication;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.product.ppr.IOFMLPriceProfileCache;
import egr.eai.product.ppr.InvalidArticlePriceDataException;
import egr.eai.product.ppr.OFMLPriceProfileCacheFactory;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.generic.DispRef;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Currency;

/**
 * Global cache of open {@link OFMLPriceProfile} instances.
 **/
final class OFMLPriceProfileCache
    implements IOFMLPriceProfileCache {
  // Instance variables //
  private final IApplication m_app;
  private final LRUCache<Path, OFMLPriceProfile> m_dbCache;
  
  /**
   * CTOR
   **/
  private OFMLPriceProfileCache(final IApplication app) {
    if (app == null) {
      throw new NullArgumentException("app");
    }
    m_app = app;
    // Entries are profiles keyed by database path.
    m_dbCache = new LRUCache<Path, OFMLPriceProfile>(10, true) {
      @Override
      protected OFMLPriceProfile create(final Path dbPath) {
        final OFMLPriceProfile profile = new OFMLPriceProfile(
          OFMLPriceProfileCache.this.m_app, dbPath);
        try {
          // Null is returned when no database exists at the path. The checked exception is
          // tunneled in a wrapper because create() cannot declare it.
          return (
              (profile.open())
              ? profile
              : null);
        } catch (final OfmlPPrDatabaseException e) {
          throw new CheckedExceptionWrapper(e);
        }
      }
      
      @Override
      protected void entryRemoved(
          final EvictReason reason, final Path key,
          final OFMLPriceProfile value) {
        // Removing a profile from the cache closes its database.
        value.evictedFromCache();
      }
    };
  }
  
  private void initialize() {}
  
  private void dispose() {}
  
  // IOFMLPriceProfileCache implementation //
  
  @Override
  public ArticlePrice applyPriceProfiles(
      final Path dbPath, final String manuId, final String seriesId,
      final String article, final String varCode, final String country,
      final Currency primaryCy, final ArticlePrice base)
      throws InvalidArticlePriceDataException, OfmlPPrDatabaseException {
    // No database at the path means no adjustment.
    final OFMLPriceProfile profile = acquirePriceProfile(dbPath);
    if (profile == null) {
      return null;
    }
    try {
      return profile.applyPriceProfiles(
        manuId, seriesId, article, varCode, country, primaryCy, base);
    } finally {
      // Released in finally, so every acquire is paired with a release even when applying throws.
      m_dbCache.release(profile);
    }
  }
  
  @Override
  public void closePriceProfileDatabases(final Collection<Path> dbPaths) {
    for (final Path dbPath: dbPaths) {
      m_dbCache.remove(dbPath);
    }
  }
  
  // Private operations //
  
  /**
   * Retrieve the profile database instance associated with the specified path
   * from the global cache.
   * @param dbPath The file path that defines which database to retrieve.
   * @return The profile database or {@code null} if no profile database could
   *     be opened for this path.
   * @throws OfmlPPrDatabaseException If a database could be opened from
   *     <code>dbPath</code> but failed to be properly initialized.
   **/
  private OFMLPriceProfile acquirePriceProfile(final Path dbPath)
      throws OfmlPPrDatabaseException {
    try {
      return m_dbCache.acquire(dbPath);
    } catch (final CheckedExceptionWrapper e) {
      // The original checked exception is rethrown to the caller.
      throw e.getCause();
    }
  }
  
  // Nested types //
  
  private static final class CheckedExceptionWrapper
      extends RuntimeException {
    private static final long serialVersionUID = 370956216084998042L;
    
    CheckedExceptionWrapper(final OfmlPPrDatabaseException cause) {
      super(cause);
    }
    
    @Override
    public OfmlPPrDatabaseException getCause() {
      return (OfmlPPrDatabaseException)super.getCause();
    }
  }
  
  public final static class Factory
      extends OFMLPriceProfileCacheFactory {
    @Override
    protected DispRef<IOFMLPriceProfileCache> _newInstance(
        final IApplication app) {
      final OFMLPriceProfileCache cache = new OFMLPriceProfileCache(app);
      cache.initialize();
      return DispRef.wrap(cache, OFMLPriceProfileCache::dispose);
    }
  }
}
