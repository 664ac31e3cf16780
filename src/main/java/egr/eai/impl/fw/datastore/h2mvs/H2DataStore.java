package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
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
import org.h2.mvstore.DataUtils;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.h2.mvstore.type.ObjectDataType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * DataStore kept in one MVStore file. A map named "$metadata" records the implementation version
 * and the meta-database schema UUID. On open, a store whose stamps do not match is rolled back to
 * its freshly created state and initialized again.
 */
final public class H2DataStore extends DataStore {

    /**
     * Return the suffix of a file name for an MVStore h2mvs DataStore.
     * @return ".h2mvs".
     */

    public static String getFileNameSuffix() {
        return ".h2mvs";
    }

    /**
     * Open a DataStore implemented by this class.
     * @param app The application.
     * @param path The path of the file to open.
     * @return A DataStore object serving the data store in the file indicated.
     * @throws DataStoreException The indicated DataStore is not a valid DataStore
     * implemented by this class.
     */

    public static H2DataStore open(IApplication app, Path path) throws DataStoreException {
        if (app == null)
            throw new NullArgumentException("app");

        if (path == null)
            throw new NullArgumentException("path");

        // A missing file counts as a new store. CREATE_NEW then asks for a fresh file rather than
        // reusing one that appeared meanwhile.
        boolean p_new = !Files.exists(path);
        // Errors on the store's background thread reach no caller, so this handler is their only
        // report, logged against the store path.
        Thread.UncaughtExceptionHandler handler = (thread, ex) -> {
            ILogger log = Logger.get(app, LOG_FACILITY.get());
            Notification.error(log, ex, i18n("Uncaught exception in background thread of MV store %1.").arg(path));
        };
        EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE);
        if (p_new)
            options.add(StandardOpenOption.CREATE_NEW);

        // The file is opened read-write even for an existing store, because a stamp mismatch rolls
        // it back and rewrites it.
        MVStore store = openMVStore(path, options, handler);
        return new H2DataStore(app, store, p_new);
    }

    @Override
    public DBTable<?> newTableImpl(Database db, TableData<?> tableData) {
        return H2Table.newInstance(db, tableData);
    }

    @Override
    public DSTransaction newTransaction(Database db, SyncPolicy syncPolicy, IsolationLevel level) {
        return new H2Transaction(db, syncPolicy, level);
    }

    @Override
    protected void importDone(Database db) {
        // nothing to do for MVStore
    }

    /**
     * Open an MVMap in the database.
     * <p>
     * The map is created if it does not exist yet.
     * @param <K> The type of the key of the map.
     * @param <V> The type of the value carried by the map.
     * @param name The name of the map.
     * @param keyType A DataType object for the map key.
     * @param valueType A DataType object for the map value.
     * @return An MVMap object of the map named.
     */

    <K, V> MVMap<K, V> openMap(String name, DataType<K> keyType, DataType<V> valueType) {
        return openMap(m_store, name, new H2DataTypeAdapter<>(keyType), new H2DataTypeAdapter<>(valueType));
    }

    void commit() throws DataStoreAccessException {
        try {
            MVStore store = m_store;
            // openMVStore sets the delay to 0, so for stores opened here this always commits
            // explicitly.
            if (store.getAutoCommitDelay() == 0)
                store.commit();
        }
        catch (MVStoreException ex) {
            throw new DataStoreAccessException(ex, "commit failed");
        }
    }

    // Return true if a map named NAME exists in data store.
    boolean hasMap(String name) {
        return m_store.hasMap(name);
    }

    // Remove MAP from data store.
    void removeMap(MVMap<?, ?> map) {
        m_store.removeMap(map);
    }

    /**
     * Order matters. The meta database is bootstrapped and committed before the stamps are written
     * and committed. If this fails between the two commits, the file is left without stamps, and
     * the next open finds the version missing and purges it.
     */
    private H2DataStore(H2Initializer init) throws DataStoreException {
        super(init);
        m_store = init.getStore();
        boolean initializeStore = init.getInitializeStore();
        bootstrapMetaDatabase(initializeStore);
        if (initializeStore) {
            try {
                m_store.commit();
                MVMap<String, Object> mdMap = init.getMDMap();
                mdMap.put("impl_version", CURRENT_IMPL_VERSION);
                mdMap.put("metadb_schema_uuid", getMetaDatabase().getSchema().getUUID());
                m_store.commit();
            }
            catch (MVStoreException ex) {
                throw new DataStoreAccessException(ex, "failed to initialize data store");
            }
        }
    }

    @SuppressWarnings("resource")
    private H2DataStore(IApplication app, MVStore store, boolean isNew) throws DataStoreException {
        this(new H2Initializer(app, store, isNew));
    }

    private static MVStore openMVStore(Path path, Set<StandardOpenOption> optionSet, Thread.UncaughtExceptionHandler handler) {
        MVStore.Builder builder = new MVStore.Builder();
        builder.backgroundExceptionHandler(handler);
        // The store opens the file for reading and writing. With CREATE_NEW the file is created
        // first, which fails if it appeared meanwhile; the store takes an empty file as new.
        if (optionSet.contains(StandardOpenOption.CREATE_NEW)) {
            try {
                Files.createFile(path);
            }
            catch (IOException ex) {
                throw DataUtils.newMVStoreException(DataUtils.ERROR_WRITING_FAILED, "cannot create {0}", path, ex);
            }
        }
        builder.fileName(path.toString());
        MVStore store = builder.open();

        // Background auto commit is disabled; commits are done explicitly via commit().
        store.setAutoCommitDelay(0);
        return store;
    }

    private static MVMap<String, Object> openMetaDataMap(MVStore store) {
        // Keys are strings. Values are stored with ObjectDataType, so the Integer version and the
        // UUID share one map.
        return openMap(store, "$metadata", new H2DataTypeAdapter<>(DataTypes.getInstance(String.class)), new ObjectDataType());
    }

    private static <K, V> MVMap<K, V> openMap(MVStore store, String name,
                                             org.h2.mvstore.type.DataType<K> keyType,
                                             org.h2.mvstore.type.DataType<V> valueType) {
        return store.openMap(name, new MVMap.Builder<K, V>().keyType(keyType).valueType(valueType));
    }

    private static final class H2Initializer extends DataStore.Initializer {

        /**
         * Decides whether the store must be initialized: it is new, or one of its stamps is
         * missing or differs. The schema stamp is only checked when the version stamp already
         * matched.
         */
        H2Initializer(IApplication app, MVStore store, boolean p_new) throws DataStoreAccessException {
            super(app);
            assert store != null;
            m_store = store;
            try {
                // Check the implementation version and meta-database schema stamped in the store.
                MVMap<String, Object> mdMap = openMetaDataMap(store);
                boolean prune = false;
                if (!p_new) {
                    // A missing key gives null, which never equals CURRENT_IMPL_VERSION, so an
                    // unstamped store is purged.
                    Integer version = (Integer)mdMap.get("impl_version");
                    if (!CURRENT_IMPL_VERSION.equals(version)) {
                        log().info("implementation version %s, store will be purged", version == null ? "not found" : "mismatch");
                        prune = true;
                    }
                }
                if (!p_new && !prune) {
                    UUID mdbDigest = (UUID)mdMap.get("metadb_schema_uuid");
                    if (!m_metaSchema.getUUID().equals(mdbDigest)) {
                        log().info("meta-database schema digest %s, store will be purged", mdbDigest == null ? "not found" : "mismatch");
                        prune = true;
                    }
                }
                if (prune) {
                    // Roll back to version 0, the state of a freshly created store.
                    m_store.rollbackTo(0);
                    // The map opened before the rollback is reopened here, and the reopened map
                    // becomes m_mdMap, so the constructor writes the new stamps through the handle
                    // obtained after the rollback.
                    mdMap = openMetaDataMap(store);
                }
                m_mdMap = mdMap;
                // True makes the constructor bootstrap the meta database and write fresh stamps.
                m_initializeStore = p_new || prune;
            }
            catch (MVStoreException ex) {
                throw new DataStoreAccessException(ex, "failed to initialize data store");
            }
        }

        MVStore getStore() {
            return m_store;
        }

        MVMap<String, Object> getMDMap() {
            return m_mdMap;
        }

        boolean getInitializeStore() {
            return m_initializeStore;
        }

        private ILogger log() {
            return Logger.get(m_app, LOG_FACILITY.get());
        }

        private final MVStore m_store;

        private final MVMap<String, Object> m_mdMap;

        private final boolean m_initializeStore;

    }

    private static MsgStr i18n(String msg) {
        return Translator.i18n(H2DataStore.class, msg);
    }

    private final MVStore m_store;

}
