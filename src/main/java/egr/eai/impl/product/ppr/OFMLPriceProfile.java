/*
 * Manages one price profile database directory and applies its adjustments to article prices. open
 * tries each known database format, opens the database and then its profile, formula and rounding
 * tables, assigning the three table fields only after all have opened. applyPriceProfiles
 * validates its arguments, builds a PriceConfig and an ArticlePriceBuilder, selects one adjustment
 * and applies it. Once evictedFromCache closes an instance, it refuses further use and cannot be
 * reopened.
 */
package egr.eai.impl.product.ppr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.product.ppr.IOFMLPriceProfile;
import egr.eai.product.ppr.InvalidArticlePriceDataException;
import egr.eai.product.ppr.OfmlPPrDataAccessException;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.product.ppr.OfmlPPrDatabaseOpenException;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.db.GDbDatabase;
import egr.generic.db.GDbException;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Currency;
import java.util.List;

/**
 * Implements the processing and storage of an OFML price profile (PPr) database.
 **/
final class OFMLPriceProfile
    implements IOFMLPriceProfile {
  // Static constants //
  private static final List<String> s_dbFormats;
  
  static {
    // The only format tried by open.
    s_dbFormats = Immutable.asList("ebase");
  }
  
  // Instance variables //
  private final IApplication m_app;
  private final Path m_dbPath;
  /**
   * Null before a successful open and after close.
   */
  private GDbDatabase m_db;
  /**
   * One-way flag: once set, open and applyPriceProfiles reject this instance.
   */
  private boolean m_closed;
  // IMPORTANT: These tables MUST be assigned within open().
  ProfileTable m_profileTable;
  FormulaTable m_formulaTable;
  RoundingTable m_roundingTable;
  
  /**
   * CTOR
   **/
  OFMLPriceProfile(final IApplication app, final Path dbPath) {
    assert app != null;
    assert dbPath != null;
    
    m_app = app;
    m_dbPath = dbPath;
  }
  
  // IOFMLPriceProfile implementation //
  
  @Override
  public ArticlePrice applyPriceProfiles(
      final String manuId, final String seriesId, final String article,
      final String varCode, final String country, final Currency primaryCy,
      final ArticlePrice base)
      throws InvalidArticlePriceDataException, OfmlPPrDatabaseException {
    // varCode may be empty, unlike the other identifiers, but not null.
    if (Strings.gIsNullOrEmpty(manuId)) {
      throw new IllegalArgumentException("manuId: " + "null or empty");
    }
    if (Strings.gIsNullOrEmpty(seriesId)) {
      throw new IllegalArgumentException("seriesId: " + "null or empty");
    }
    if (Strings.gIsNullOrEmpty(article)) {
      throw new IllegalArgumentException("article: " + "null or empty");
    }
    if (varCode == null) {
      throw new NullArgumentException("varCode");
    }
    if (Strings.gIsNullOrEmpty(country)) {
      throw new IllegalArgumentException("country: " + "null or empty");
    }
    if (primaryCy == null) {
      throw new NullArgumentException("primaryCy");
    }
    if (base == null) {
      throw new NullArgumentException("price");
    }
    // A closed instance throws ObjectDisposedException; one never opened successfully throws
    // IllegalStateException below.
    checkState();
    if (m_db == null) {
      throw new IllegalStateException("database not open");
    }
    
    final PriceConfig config = new PriceConfig(
      this, manuId, seriesId, article, varCode, country, primaryCy);
    // The builder checks the base price before an adjustment is selected, so invalid base data
    // throws even when no configuration matches.
    final ArticlePriceBuilder builder = new ArticlePriceBuilder(config, base);
    final PriceData priceData = config.selectAdjustment();
    if (priceData == null) {
      log().info(
        "no matching price configuration found for article %s/%s/%s/%s/%s",
        manuId, seriesId, article, varCode, country);
      // Null rather than the unchanged base price tells the caller that no profile applies.
      return null;
    }
    builder.apply(priceData);
    return builder.toArticlePrice();
  }
  
  // Package operations //
  // No preconditions.
  
  IApplication getApp() {
    return m_app;
  }
  
  GDbDatabase getDatabase() {
    return m_db;
  }
  
  ProfileTable getProfileTable() {
    return m_profileTable;
  }
  
  FormulaTable getFormulaTable() {
    return m_formulaTable;
  }
  
  RoundingTable getRoundingTable() {
    return m_roundingTable;
  }
  
  /**
   * Try to open the database.
   * @return {@code true} if the database has been opened, {@code false} if it does
   *     not exist or is in a format which cannot be interpreted by this library.
   **/
  boolean open()
      throws OfmlPPrDatabaseException {
    // Because m_closed never resets, a closed instance cannot be opened again, and a second open
    // is refused too.
    if (m_db != null || m_closed) {
      throw new IllegalStateException("already opened or closed");
    }
    
    OfmlPPrDatabaseException lastErr = null;
    
    // A format whose files are missing yields false and the next one is tried; if none opened, the
    // last error seen is thrown, otherwise false is returned.
    for (final String dbFormat: s_dbFormats) {
      try {
        if (openDatabase(dbFormat)) {
          return true;
        }
      } catch (final OfmlPPrDatabaseException e) {
        lastErr = e;
      }
    }
    
    if (lastErr != null) {
      throw lastErr;
    }
    return false;
  }
  
  GDbTable openTable(final String name, final GDbStructure fields)
      throws OfmlPPrDataAccessException {
    try {
      // FormulaTable.open calls this while openDatabase runs, when m_db is already set.
      return m_db.openTable(name, fields);
    } catch (final GDbException e) {
      throw new OfmlPPrDataAccessException(
        e, "failed to open table '%s' in database %s: %s", name, m_dbPath,
        e.getStatus().getErrorMessage());
    }
  }
  
  /**
   * Called when this instance has been evicted from the cache.
   **/
  void evictedFromCache() {
    // Closing here is permanent; a later applyPriceProfiles call throws ObjectDisposedException.
    close();
  }
  
  // Private operations //
  // No preconditions.
  
  private ILogger log() {
    return Logger.get(m_app, LOG_FACILITY.get());
  }
  
  private void close() {
    if (!m_closed) {
      m_closed = true;
      closeDatabase();
    }
  }
  
  private boolean openDatabase(final String dbFormat)
      throws OfmlPPrDatabaseException {
    // For example the format ebase gives the file profile.ebase inside m_dbPath.
    final String dbFileName = (
        dbFormat.equals("ebase")
        ? "profile.ebase"
        : "profile");
    URI dbUri = Paths.gPathToURI(m_dbPath.resolve(dbFileName));
    try {
      // Keeps the host and path of the file URI but replaces its scheme with the format name; any
      // query is dropped.
      dbUri = new URI(dbFormat, dbUri.getHost(), dbUri.getPath(), null);
      m_db = GDbDatabase.openDatabase(dbUri);
    } catch (final URISyntaxException e) { // Should not happen.
      throw new AssertionError(e);
    } catch (final GDbException e) {
      switch (e.getStatus()) {
      // A missing file or directory is not an error: it only means this format is absent.
      case ErrCantOpenFile:
      case ErrCantOpenDirectory:
        return false;
      default: {
        throw new OfmlPPrDatabaseOpenException(
          e, "failed to open database %s", dbUri);
      }
      }
    }
    
    // If we get here we need to assign ALL table instances atomically
    ProfileTable profileTable;
    FormulaTable formulaTable;
    RoundingTable roundingTable;
    // The tables are opened into locals so a failure on any of them leaves all three fields
    // unassigned; the database is then closed and m_db reset, so no half-open instance remains.
    try {
      profileTable = ProfileTable.open(this);
      formulaTable = FormulaTable.open(this);
      roundingTable = RoundingTable.open(this);
    } catch (final Throwable e) {
      final GDbDatabase db = m_db;
      m_db = null;
      Util.gCatchAll(e, db::closeDatabase);
      // Rethrowing the Throwable compiles because the try block can only throw
      // OfmlPPrDatabaseException or unchecked exceptions.
      throw e;
    }
    // CAUTION: No checked exceptions or other potential failure from here on
    m_profileTable = profileTable;
    m_formulaTable = formulaTable;
    m_roundingTable = roundingTable;
    return true;
  }
  
  private void closeDatabase() {
    final GDbDatabase db = m_db;
    if (db != null) {
      // The fields are cleared before closing, so even a failed close leaves the instance without
      // a database.
      m_db = null;
      m_profileTable = null;
      m_formulaTable = null;
      m_roundingTable = null;
      try {
        db.closeDatabase();
      } catch (final GDbException e) {
        // Close errors are logged, not thrown, so close always completes.
        log().errp(e, "failed to close %s", db.getName());
      }
    }
  }
  
  /**
   * @throws ObjectDisposedException If this object has been closed.
   **/
  private void checkState()
      throws ObjectDisposedException {
    if (m_closed) {
      throw new ObjectDisposedException(this);
    }
  }
}
