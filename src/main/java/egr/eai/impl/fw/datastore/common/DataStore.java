/*
 * Shared core of a data store that keeps a meta database describing user and import databases,
 * caches the opened database objects, and leaves table and transaction creation to subclasses.
 * Named databases are looked up in or registered with the meta database and cached by name under a
 * read-write lock, so creation excludes concurrent opens. Import databases are keyed by origin: a
 * stored version is reused when its schema UUID and source map match the request, otherwise a new
 * version is recorded under an exclusive lock and then filled by the importer in its own
 * transaction. Subclasses provide importDone, newTableImpl and newTransaction.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.DatabaseAlreadyExistsException;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.fw.datastore.SyntaxException;
import egr.eai.fw.datastore.TransactionRunner;
import egr.eai.util.Logger;
import egr.generic.CodePointIterator;
import egr.generic.Util;
import egr.generic.io.StreamCharacterIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DataStore implements IDataStore {

  private final IApplication m_app;
  private final MetaDatabase m_metaDb;

  /**
   * Import databases keyed by database id; computeIfAbsent keeps concurrent lookups from building
   * two objects for the same stored version.
   */
  private final ConcurrentMap<Integer,ImportDatabase> m_importDbMap = new ConcurrentHashMap<>();
  /**
   * Held only while checking for and creating a new import version, so two callers with the same
   * origin cannot both insert one.
   */
  private final Lock m_importDbLock = new ReentrantLock();

  /**
   * Named databases by name; openDatabase(String) fills it under the read lock and createDatabase
   * adds to it under the write lock.
   */
  private final Map<String,GenericDatabase> m_dbMap = new ConcurrentHashMap<>();
  private final ReadWriteLock m_openDbLock = new ReentrantReadWriteLock();

  protected static final String IMPL_VERSION_KEY = "impl_version";
  protected static final Integer CURRENT_IMPL_VERSION = Integer.valueOf(2);
  protected static final String METADB_SCHEMA_UUID_KEY = "metadb_schema_uuid";

  protected DataStore(Initializer init) throws DataStoreException {
    m_app = init.getApp();
    // The meta database is built from the schema the initializer parsed from the metadb.schema
    // resource.
    m_metaDb = new MetaDatabase(this, init.getMetaSchema());
  }

  @Override
  public IDatabase openDatabase(IDatabaseImporter importer) throws DataStoreException {
    // The origin is the key for finding earlier versions; the schema text is parsed before any
    // locking, so a SyntaxException leaves no state behind.
    URI origin = Objects.requireNonNull(importer.getOrigin(), "origin");
    SchemaData schemaData = getSchema(importer);
    Map<URI, ImportSourceAttributes> importSources = importer.getSources();

    Lock lock = null;
    ImportDatabase db;
    try {
      // look up without the import lock first, then once more while holding it
      while (true) {
        ImportDatabase existingDb = openDatabaseNoImport(origin, schemaData, importSources);
        if (existingDb != null) {
          // A reused version is returned only after awaitImportFinished has been called for this
          // origin.
          existingDb.awaitImportFinished(origin);
          return existingDb;
        }
        // Second pass: still no match while holding the lock, so a new version row is inserted and
        // the object registered in m_importDbMap before the lock is released, where later callers
        // find it.
        if (lock != null) {
          assert lock != null;
          int schemaId = m_metaDb.lookupOrInsertSchema(schemaData);
          DatabaseData dbData = m_metaDb.insertNewDatabaseVersion(origin, schemaId, importSources);
          db = ImportDatabase.newInstance(this, dbData, schemaData);
          m_importDbMap.put(db.getDatabaseId(), db);
          break;
        } else {
          (lock = m_importDbLock).lock();
        }
      }
    } finally {
      if (lock != null) {
        lock.unlock();
      }
    }

    log().info("importing database %s (version=%d)", db.getOrigin(), db.getVersion());

    try {
      // The import runs outside the lock in a WriteNoFlush, ReadUncommitted transaction; the close
      // after commit does nothing because the transaction is already finished.
      try (DSTransaction tx =
          newTransaction(db, SyncPolicy.WriteNoFlush, IsolationLevel.ReadUncommitted)) {
        // A false result from the importer clears all maps but still commits, so the version is
        // kept empty.
        if (!importer.importDatabase(db.getSchema(), tx)) {
          db.removeAllMaps(tx);
        }
        tx.commit();
      }
      importDone(db);
      // The state becomes ReadOnly only after importDone succeeds; any earlier failure goes to the
      // catch.
      db.setState(Database.State.ReadOnly);
    } catch (Throwable t) {
      // The partial data is removed in a fresh transaction run through Util.gCatchAll, then
      // importFailed receives t and db is returned; the catch does not rethrow t itself.
      Util.gCatchAll(t, db, failedDb -> {
        TransactionRunner.run(() -> failedDb.beginTransaction(false),
            tx -> {
              failedDb.removeAllMaps(tx);
              return null;
            });
      });
      db.importFailed(t);
      db.awaitImportFinished(origin);
    }

    return db;
  }

  @Override
  public Database openDatabase(String name) throws ArgumentException, DataStoreException {
    // validateIdentifier yields null for an invalid name, and a null name throws
    // NullPointerException there.
    String dbName = validateIdentifier(name);
    if (dbName == null) {
      throw new ArgumentException("name", "not a valid database identifier");
    }

    Lock lock = m_openDbLock.readLock();
    lock.lock();
    try {
      Database db = m_dbMap.get(dbName);
      if (db != null) {
        return db;
      }

      MetaDatabase metaDb = m_metaDb;

      // Returns null when the meta database has no such name; computeIfAbsent makes concurrent
      // readers under the read lock share one GenericDatabase.
      return (Database) TransactionRunner.run(() -> metaDb.beginTransaction(),
          tx -> {
            DatabaseData dbData = metaDb.lookupDatabase(tx, dbName);
            if (dbData == null) {
              return null;
            }
            SchemaData schemaData = metaDb.lookupSchema(dbData.getSchemaId());
            if (schemaData == null) {
              throw new InconsistentDataStoreException("schema referenced by database not found");
            }
            return m_dbMap.computeIfAbsent(dbName, d -> new GenericDatabase(this, dbName, schemaData));
          });
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Database createDatabase(String name, String schema) throws ArgumentException, DataStoreException {
    String dbName = validateIdentifier(name);
    if (dbName == null) {
      throw new ArgumentException("name", "not a valid database identifier");
    }
    // Parsing and construction happen before the write lock is taken, so a syntax error never
    // blocks other opens.
    SchemaData schemaData = SchemaData.parse(new StringCharacterIterator(schema), false);
    GenericDatabase db = new GenericDatabase(this, dbName, schemaData);

    Lock lock = m_openDbLock.writeLock();
    lock.lock();
    try {
      MetaDatabase metaDb = m_metaDb;
      return (Database) TransactionRunner.run(() -> metaDb.beginTransaction(false),
          tx -> {
            if (metaDb.lookupDatabase(tx, dbName) != null) {
              throw new DatabaseAlreadyExistsException("database '%s' already exists", dbName);
            }

            assert !m_dbMap.containsKey(dbName);

            int schemaId = metaDb.lookupOrInsertSchema(tx, schemaData);
            // The id assigned by the meta database is stored on the object before it becomes
            // visible in the cache.
            db.setDatabaseId(metaDb.insertDatabase(tx, db, schemaId));
            m_dbMap.put(dbName, db);

            return db;
          });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Encloses the identifier in double quotes and doubles each double quote in it, the form the
   * schema tokenizer reads back as a quoted identifier.
   */
  @Override
  public String quoteIdentifier(String id) {
    return '"' + id.replace("\"", "\"\"") + '"';
  }

  public final IApplication getApp() {
    return m_app;
  }

  public final MetaDatabase getMetaDatabase() {
    return m_metaDb;
  }

  public abstract DBTable<?> newTableImpl(Database db, TableData<?> tableData);

  public abstract DSTransaction newTransaction(Database db, SyncPolicy sync, IsolationLevel isolation)
      throws DataStoreAccessException;

  /**
   * Accepts only import records: a non-null origin, an empty name and state Import or ReadOnly;
   * anything else trips the assertion or, with assertions off, yields null.
   */
  final ImportDatabase openImportDatabase(DatabaseData data) throws DataStoreException {
    URI origin = data.getOrigin();
    String name = data.getName();
    Database.State state = data.getState();
    if ((origin == null) || !name.isEmpty()
        || ((state != Database.State.Import) && (state != Database.State.ReadOnly))) {
      assert false;
      return null;
    }
    Integer dbId = data.getDatabaseId();
    // Cache hit skips the schema lookup; computeIfAbsent below still keeps an object another
    // thread registered meanwhile.
    ImportDatabase db = m_importDbMap.get(dbId);
    if (db == null) {
      SchemaData schemaData = m_metaDb.lookupSchema(data.getSchemaId());
      if (schemaData == null) {
        throw new InconsistentDataStoreException("schema referenced by database not found");
      }
      db = m_importDbMap.computeIfAbsent(dbId, d -> ImportDatabase.newInstance(this, data, schemaData));
    }
    return db;
  }

  protected final void bootstrapMetaDatabase(boolean immutable) throws DataStoreException {
    m_metaDb.bootstrap(immutable);
  }

  protected abstract void importDone(Database db) throws DataStoreAccessException;

  private ILogger log() {
    return Logger.get(m_app, LOG_FACILITY.get());
  }

  /**
   * Reuses the newest stored version for the origin only when both the schema UUID and the whole
   * source map equal the request; a matching schema with one extra source URI returns null, so the
   * caller creates a new version.
   */
  private ImportDatabase openDatabaseNoImport(URI origin, SchemaData schemaData,
      Map<URI, ImportSourceAttributes> importSources) throws DataStoreException {
    return TransactionRunner.run(() -> m_metaDb.beginTransaction(),
        tx -> {
          DatabaseData dbData = m_metaDb.lookupMostRecentDatabase(tx, origin);
          if (dbData == null) {
            return null;
          }
          int dbId = dbData.getDatabaseId();

          SchemaData schemaDataX = m_metaDb.lookupSchema(dbData.getSchemaId());
          if (schemaDataX == null) {
            throw new InconsistentDataStoreException("schema referenced by database not found");
          }
          if (!schemaDataX.getUUID().equals(schemaData.getUUID())) {
            return null;
          }
          if (!importSources.equals(m_metaDb.lookupSources(tx, dbId))) {
            return null;
          }
          return m_importDbMap.computeIfAbsent(dbId, dbIdX -> ImportDatabase.newInstance(this, dbData, schemaDataX));
        });
  }

  private static SchemaData buildMetaSchema() {
    // The meta schema is a resource beside this class; I/O and syntax failures while reading it
    // are raised as AssertionError.
    try (InputStream is = DataStore.class.getResourceAsStream("metadb.schema")) {
      InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8);
      StreamCharacterIterator src = new StreamCharacterIterator(r);
      try {
        // true is passed only for the meta schema; user schemas are parsed with false.
        return SchemaData.parse(src, true);
      } catch (SyntaxException e) {
        throw new AssertionError(e);
      }
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private static SchemaData getSchema(IDatabaseImporter importer) throws SyntaxException {
    return SchemaData.parse(new StringCharacterIterator(importer.getSchema()), false);
  }

  /**
   * Returns the identifier when its first code point is an ID start and every following one up to
   * the end is an ID part, otherwise null; walking by code point keeps supplementary characters
   * whole.
   */
  private static String validateIdentifier(String ident) {
    StringBuilder sb = new StringBuilder(ident.length());
    CodePointIterator it = new CodePointIterator(new StringCharacterIterator(ident));
    int c = it.current();
    if (!Tokenizer.isIDStart(c)) {
      return null;
    }
    sb.appendCodePoint(c);
    while (Tokenizer.isIDPart(c = it.next())) {
      sb.appendCodePoint(c);
    }
    // The loop stops at the first code point that is not an ID part; only reaching the iterator
    // end counts as success.
    if (c != CharacterIterator.DONE) {
      return null;
    }
    return sb.toString();
  }

  /**
   * Carries the application and the parsed meta schema into the DataStore constructor; each
   * Initializer parses the metadb.schema resource once when constructed.
   */
  protected abstract static class Initializer {

    protected final IApplication m_app;
    protected final SchemaData m_metaSchema;

    protected Initializer(IApplication app) {
      assert app != null;
      m_app = app;
      m_metaSchema = buildMetaSchema();
    }

    protected final IApplication getApp() {
      return m_app;
    }

    protected final SchemaData getMetaSchema() {
      return m_metaSchema;
    }

  }

}
