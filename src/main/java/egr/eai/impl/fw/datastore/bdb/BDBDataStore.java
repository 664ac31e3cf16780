/*
 * Opens or creates a Berkeley DB JE environment in a directory and builds the data store on it.
 * open() checks whether the directory is new, configures and creates the transactional
 * environment, then a BDBInitializer begins one transaction, opens the "$metadata" map and drops
 * every database if the stored implementation version differs. The constructor writes the version
 * and meta schema UUID when the store is new or was purged, commits that same transaction, and
 * only afterwards bootstraps the meta database. On failure the environment is closed and a newly
 * created directory is deleted.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.ExceptionEvent;
import com.sleepycat.je.ExceptionListener;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import egr.eai.fw.DeleteDirectoryVisitor;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.app.LoggingHandler;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.impl.fw.datastore.common.DBTable;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.DataStore;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.TableData;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class BDBDataStore extends DataStore {
	private final Environment m_env;
	
	private BDBDataStore(BDBInitializer init) throws DataStoreException {
		super(init);
		
		m_env = init.getEnvironment();
		
		// The transaction stays owned by the initializer: once it is committed here, the
		// initializer's close() in open() finds it no longer open and does not abort it.
		Transaction trx = init.getTransaction();
		boolean initializeStore = init.getInitializeStore();
		
		try {
			// True for a new store or after a purge; an existing store with the current version
			// keeps its metadata unchanged.
			if (initializeStore) {
				// Initialize meta data store.
			
				DBMap<String,Object> dbMap = init.getMDMap();
			
				dbMap.put(trx, "impl_version", CURRENT_IMPL_VERSION);
				dbMap.put(trx, "metadb_schema_uuid",  this.getMetaDatabase().getSchema().getUUID());
			}

			// Successful. Commit transaction.
		
			trx.commit();
		}
		catch (DatabaseException e) {
			// A failed put or commit leaves the transaction open; the initializer's close() in
			// open() then aborts it.
			throw BDB.wrapDatabaseException(e, "failed to initialize data store");
		}
		
		// Bootstrap meta database. After the transaction has been committed.
		
		this.bootstrapMetaDatabase(initializeStore);
	}
	
	public static String getFileNameSuffix() {
		return ".bdb";
	}
	
	/**
	 * Opens (or creates) a BDB data store.
	 * @param app the owning application.
	 * @param path the store path.
	 * @return the new BDB data store.
	 * @throws NullArgumentException if {@code app == null} or {@code path == null}.
	 * @throws DataStoreAccessException if an I/O error occurred.
	 */
	public static BDBDataStore open(IApplication app, Path path) throws DataStoreException {
		if (app == null)
			throw new NullArgumentException("app");
		
		if (path == null)
			throw new NullArgumentException("path");
		
		ILogger log = log(app);
		
		// Computed before any directory is created, so it drives setAllowCreate and the cleanup; a
		// path that exists but is an empty directory also counts as new and is likewise deleted if
		// opening fails.
		boolean isNewStore = isNewStore(path);
		
		// Open BDB.
		
		boolean ok = false;
		
		try {
			Environment      env;
			
			
			try {
				// Create directory if needed.
				
				if (isNewStore)
					Files.createDirectories(path);
			
				// Initialize BDB.
				
				ExceptionListener listener = new ExceptionListener() {
					@Override
					public void exceptionThrown(@SuppressWarnings("null") ExceptionEvent evt) {
						MsgStr msg = i18n("Uncaught exception in background thread of MV store %1.");
						
						Notification.error(log, evt.getException(), msg.arg(path));
					}
				};
				
				EnvironmentConfig ecfg = new EnvironmentConfig();
				// For an existing non-empty directory JE is not allowed to create an environment,
				// so a directory without one makes the open fail.
				ecfg.setAllowCreate(isNewStore);
				ecfg.setCachePercent(10);
				// With a shared cache, the 10 percent share of JVM memory is pooled with other
				// environments that also use a shared cache.
				ecfg.setSharedCache(true);
				ecfg.setTransactional(true);
				ecfg.setLoggingHandler(new LoggingHandler(log(app)));
				ecfg.setExceptionListener(listener);
				// Limits each JE log file to 100,000,000 bytes.
				ecfg.setConfigParam(EnvironmentConfig.LOG_FILE_MAX, "100000000");

				log.info("BDB: creating env. %s", path);
				
				long t = System.currentTimeMillis();
				
				env = new Environment(path.toFile(), ecfg);
				
				log.info("BDB: done creating env. %s in %.3f seconds", path, ((double) (System.currentTimeMillis() - t) / 1000.0));
			}

			catch (IOException | DatabaseException e) {
				// No environment exists yet here, so nothing needs closing; the finally block
				// still removes a new directory.
				throw new DataStoreAccessException(e, "failed to initialize environment");
			}
			
			// The initializer is closed on every exit from this block, which aborts its
			// transaction if it is still open.
			try (BDBInitializer init = new BDBInitializer(app, env, isNewStore)) {
				BDBDataStore ds = new BDBDataStore(init);
				
				// Set only after the constructor has committed, so any earlier exception leaves ok
				// false and triggers the directory cleanup.
				ok = true;
				return ds;
			}
			catch (Throwable e) {
				// Close the environment so its files are released before any cleanup.
				Util.gCatchAll(e, env::close);
				// The environment has been closed first so that the cleanup in the finally block
				// can delete its files.
				throw e;
			}
		}
		finally {
			// Delete data store if an error occured.
		
			if (isNewStore && !ok)
				deleteDirectory(log, path);
		}
	}
	
	@Override
	@SuppressWarnings("null")
	public DBTable<?> newTableImpl(Database database, TableData<?> tableData) {
		return BDBTable.newInstance(database, tableData);
	}

	@SuppressWarnings("null")
    @Override
	public DSTransaction newTransaction(Database database, SyncPolicy syncPolicy, IsolationLevel isolationLevel) throws DataStoreAccessException {
		return new BDBTransaction(database, syncPolicy, isolationLevel);
	}
	
	Environment getEnvironment() {
		return m_env;
	}
	
	@Override
    protected void importDone(@SuppressWarnings("null") Database target) throws DataStoreAccessException {
        try {
            // Data written to a transactional database is made durable by its commits; for a
            // non-transactional target the log is written out explicitly, without fsync since the
            // argument is false.
            if (!target.isTransactional())
                m_env.flushLog(false);
        }
        catch (DatabaseException e) {
            throw BDB.wrapDatabaseException(e, "failed to flush log after database import");
        }
    }

	// Private methods.

	private static ILogger log(IApplication app) {
		return Logger.get(app, LOG_FACILITY.get());
	}

	private static DBMap<String, Object> openMetaDataMap(Environment env, Transaction trx) {
		// Opened inside the caller's transaction, so creating the map is undone if that
		// transaction aborts.
		return DBMap.open(env, trx, "$metadata", String.class, Object.class, DBOption.AllowCreate, DBOption.Transactional);
	}
	
	private static boolean isNewStore(Path path) throws DataStoreAccessException {
		if (!Files.exists(path))
			return true;
		
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
			try {
				return !entries.iterator().hasNext();
			}
			catch (DirectoryIteratorException dix) {
				// Unwraps iteration errors to their IOException so they get the same wrapping as a
				// failed open of the directory stream, including a path that is not a directory.
				throw dix.getCause();
			}
		}
		catch (IOException e) {
			throw new DataStoreAccessException(e, "failed list content of '%s'", path);
		}
	}

	private static void deleteDirectory(ILogger log, Path dir) {
		try {
			Files.walkFileTree(dir, new DeleteDirectoryVisitor(log));
		}
		catch (IOException e) {
			// Only logged, so a cleanup failure never replaces the exception that caused it.
			log.warnp(e, "delete of directory '%s' failed", dir);
		}
	}
	
	private static MsgStr i18n(String msg) {
		return Translator.i18n(BDBDataStore.class, msg);
	}
	
	// Private classes.
	
	private static final class BDBInitializer extends Initializer implements AutoCloseable {
		private final Environment m_env;
		private final Transaction m_trx;
		private final DBMap<String,Object> m_mdMap;
		private final boolean m_initializeStore;

		BDBInitializer(IApplication app, Environment env, boolean isNewStore)
				throws DataStoreAccessException {
			
			super(app);
			
			assert env != null;
			
			m_env = env;
			
			try {
				// Begin transaction to open the store.
				
				Transaction trx = env.beginTransaction(null, TransactionConfig.DEFAULT);
				m_trx = trx;
				
				try {
					// Open meta data database.
					
					DBMap<String,Object> mdMap = openMetaDataMap(env, trx);
					
					// If the implementation version does not match, purge the store.
					
					boolean implVersionMismatch = false;
					
					if (!isNewStore) {
						// A missing entry yields null, which never equals the current version and
						// so also triggers a purge.
						Integer iv = (Integer) mdMap.get(trx, "impl_version");
		
						if (!CURRENT_IMPL_VERSION.equals(iv)) {
							implVersionMismatch = true;
							
						    log().info("BDB: implementation version %s, store will be purged", iv == null ? "not found" : "mismatch");
						}
					}
					
					if (implVersionMismatch) {
						// Purge outdated store.

					    mdMap.close();  // before calling remove methods on the environment.
						
						// Every database in the environment, including "$metadata", is removed
						// within the same transaction, so an abort restores the old store; the map
						// is then recreated empty.
						List<String> dbNames = env.getDatabaseNames();

						log().info("BDB: removing %d tables/indices, this may take some time", dbNames.size());

						for (String dbName : dbNames)
							env.removeDatabase(trx, dbName);

						// Creates the meta database.
						
						mdMap = openMetaDataMap(env, trx);
					}
					
					// Success, transfer ownership.
					
					m_mdMap          = mdMap;
					// Tells the data store constructor whether it must write fresh metadata.
					m_initializeStore = isNewStore || implVersionMismatch;
				}
				catch (Throwable e) {
					// Aborts so that neither a purge nor a newly created map persists, then
					// rethrows; the object is never completed.
					Util.gCatchAll(e, trx::abort);
					throw e;
				}
			}
			catch (DatabaseException e) {
				throw BDB.wrapDatabaseException(e, "failed to initialize data store");
			}
		}
		

		@Override
		public void close() throws DataStoreAccessException {
			try {
			    Transaction trx = m_trx;
			    
			    // After a successful commit the transaction is no longer valid, so this aborts
			    // only on the failure path.
			    if (trx.isValid())
			        trx.abort();
			}
			catch (DatabaseException e) {
				throw BDB.wrapDatabaseException(e, "failed to commit store-open transaction");
			}
		}
		
		Environment getEnvironment() {
			return m_env;
		}
		
		Transaction getTransaction() {
			return m_trx;
		}
		
		DBMap<String,Object> getMDMap() {
			return m_mdMap;
		}
		
		boolean getInitializeStore() {
			return m_initializeStore;
		}
		
		private ILogger log() {
			return Logger.get(m_app, LOG_FACILITY.get());
		}


	}
	
	
}
