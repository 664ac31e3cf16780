/*
 * Base class for a named database bound to a DataStore, with a DBSchema built from SchemaData.
 * Every lookup opens a read-only, repeatable-read transaction through beginTransaction, which
 * hands off to DataStore.newTransaction. A result set that is not holdable is wrapped in
 * HoldableResultSet, which keeps its transaction open until the result set is closed. setState
 * persists a new state through the meta database under m_stateLock, then publishes it and wakes
 * waiters such as ImportDatabase. getLock gives out the read or write view of one fair lock, and
 * subclasses supply the map name prefix.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.IApplication;
import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.fw.datastore.Table;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.net.URI;
import java.time.Instant;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class Database implements IDatabase
{
    // datastore:
    private final DataStore m_dataStore;

    // intrinsic properties:
    private final URI m_origin;     // NO_ORIGIN if no origin
    private final String m_name;

    // schema:
    private final DBSchema m_schema;

    // etc.:
    private final int m_version;    // 0, first version
    private final Instant m_imported;

    // concurrency:
    protected final Object m_stateLock; // guards state changes
    private final ReentrantReadWriteLock m_lock;
    private final Lock m_readLock;
    private final Lock m_writeLock;

    // database resident:
    private volatile Integer m_id;
    /**
     * Volatile so getState can read it without m_stateLock; setState only writes it while holding
     * that lock.
     */
    private volatile State m_state;


    // constants:
    protected static final URI NO_ORIGIN = URI.create("");


    ////////////////
    // protected: //
    ////////////////

    protected Database(DataStore dataStore, String name, SchemaData schemaData, State state)
    {
        assert dataStore != null;
        assert !Strings.gIsNullOrEmpty(name);
        assert schemaData != null;
        assert state != null;

        // Fair mode grants the lock to the longest-waiting thread, so a stream of readers cannot
        // starve a writer.
        m_lock = new ReentrantReadWriteLock(true);
        m_readLock = m_lock.readLock();
        m_writeLock = m_lock.writeLock();
        m_stateLock = new Object();

        m_dataStore = dataStore;

        // Databases built this way have no origin, start at version 0 and take their creation time
        // as their time of import; m_id stays null until setDatabaseId.
        m_origin = NO_ORIGIN;
        m_name = name;

        m_schema = new DBSchema(this, schemaData);

        m_version = 0;
        m_imported = Instant.now();

        m_state = state;
    }


    ///////////////
    // package: //
    //////////////

    Database(DataStore dataStore, DatabaseData dbData, SchemaData schemaData)
    {
        assert dataStore != null;

        m_lock = new ReentrantReadWriteLock(true);
        m_readLock = m_lock.readLock();
        m_writeLock = m_lock.writeLock();
        m_stateLock = new Object();

        m_dataStore = dataStore;

        // Every intrinsic property is copied from stored metadata, including the id, which must be
        // present before getDatabaseId is called.
        m_origin = dbData.getOrigin();
        m_name = dbData.getName();

        m_schema = new DBSchema(this, schemaData);

        m_version = dbData.getVersion();
        m_imported = dbData.getTimeOfImport();

        m_id = dbData.getDatabaseId();
        m_state = dbData.getState();
    }


    //////////////
    // public: //
    /////////////

    public final URI getOrigin()
    {
        return m_origin;
    }

    @Override
    public final DBSchema getSchema()
    {
        return m_schema;
    }


    @Override
    public final Row<?> lookup(Table table, long rid)
        throws TransientDataStoreException, DataStoreAccessException
    {
        // The transaction is closed by try-with-resources before the row reaches the caller.
        try (DSTransaction tr = beginTransaction()) {
            return tr.lookup(table, rid);
        }
    }

    @Override
    public final <T> ResultSet<?> lookup(Table table, Column<T> column, T value)
        throws NoIndexException, TransientDataStoreException, DataStoreAccessException
    {
        DSTransaction tr = beginTransaction();
        try {
            ResultSet<?> rs = tr.lookup(table, column, value);
            // A non-holdable set cannot outlive its transaction, so the wrapper takes both.
            // Setting tr to null passes the duty to close it to the wrapper and keeps the finally
            // block from closing it.
            if (!rs.isHoldable()) {
                rs = new HoldableResultSet<>(tr, rs);
                tr = null; // the holdable result set now closes the transaction
            }
            return rs;
        }
        finally {
            // tr is still set if the result was already holdable or if lookup threw, and in both
            // cases the transaction ends here.
            if (tr != null) {
                tr.close();
            }
        }
    }

    @Override
    public final ResultSet<?> lookup(Table table, FieldSet fields)
        throws NoIndexException, TransientDataStoreException, DataStoreAccessException
    {
        DSTransaction tr = beginTransaction();
        try {
            ResultSet<?> rs = tr.lookup(table, fields);
            if (!rs.isHoldable()) {
                rs = new HoldableResultSet<>(tr, rs);
                tr = null; // the holdable result set now closes the transaction
            }
            return rs;
        }
        finally {
            if (tr != null) {
                tr.close();
            }
        }
    }

    @Override
    public final DSTransaction beginTransaction()
        throws DataStoreAccessException
    {
        // The default transaction is read-only with repeatable-read isolation.
        return m_dataStore.newTransaction(this, SyncPolicy.ReadOnly, IsolationLevel.RepeatableRead);
    }

    @Override
    public final DSTransaction beginTransaction(boolean readOnly)
        throws DataStoreAccessException
    {
        // Writable transactions use WriteNoFlush; isolation stays repeatable read in both cases.
        SyncPolicy sync = readOnly ? SyncPolicy.ReadOnly : SyncPolicy.WriteNoFlush;
        IsolationLevel isolation = IsolationLevel.RepeatableRead;
        return m_dataStore.newTransaction(this, sync, isolation);
    }

    @Override
    public final DSTransaction beginTransaction(SyncPolicy sync, IsolationLevel isolation)
        throws DataStoreAccessException
    {
        // Null arguments are rejected with NullArgumentException before any transaction is
        // requested.
        if (sync == null) throw new NullArgumentException("sync");
        if (isolation == null) throw new NullArgumentException("isolation");
        return m_dataStore.newTransaction(this, sync, isolation);
    }

    public final DataStore getDataStore()
    {
        return m_dataStore;
    }

    public final IApplication getApp()
    {
        return m_dataStore.getApp();
    }

    public final String getName()
    {
        return m_name;
    }

    public final State getState()
    {
        return m_state;
    }

    /**
     * Overridable; ImportDatabase returns false.
     */
    public boolean isTransactional()
    {
        return true;
    }


    // (raw) map name related:

    public abstract String getMapNamePrefix();


    public final Lock getLock(boolean read)
    {
        // true gives the shared read lock and false the exclusive write lock, both views of
        // m_lock.
        return read ? m_readLock : m_writeLock;
    }


    // precedes each '\\' and '$' with a backslash:
    public static String quoteMapNameElement(String name)
    {
        // Example: for "a$b", j is 1; "a", a backslash and "$" are appended and i becomes 2; no
        // further match, so "b" is appended and the result is "a\$b". If nothing matches, the same
        // string is returned.
        int i = 0;
        int j = Strings.gFindFirstOf(name, i, "\\$");
        if (j == -1) return name; // nothing to quote

        final int len = name.length();
        StringBuilder sb = new StringBuilder(len + 2);

        do {
            sb.append(name, i, j);
            sb.append('\\');
            sb.append(name.charAt(j));
            i = ++j;
        } while ((j = Strings.gFindFirstOf(name, i, "\\$")) != -1);
        sb.append(name, i, len);
        return sb.toString();
    }


    final int getVersion()
    {
        return m_version;
    }

    final Instant getTimeOfImport()
    {
        return m_imported;
    }

    // meta:


    // the id may be set late via setDatabaseId():

    final Integer getDatabaseId()
    {
        // Null for a database made with the protected constructor until setDatabaseId has run.
        assert m_id != null;
        return m_id;
    }

    final void setDatabaseId(Integer id)
    {
        assert id != null;
        m_id = id;
    }


    final void setState(State state)
        throws DataStoreException
    {
        // Only ReadOnly and Writable are accepted here.
        assert state == State.ReadOnly || state == State.Writable;

        synchronized (m_stateLock) {
            // persist first, then publish:
            m_dataStore.getMetaDatabase().updateState(this, state);

            m_state = state;

            // Wakes threads waiting on m_stateLock, e.g. ImportDatabase.awaitImportFinished, which
            // keeps waiting while the state is Import.
            m_stateLock.notifyAll();
        }
    }


    /**
     * Both steps run in the caller's transaction tr, maps first and then metadata keyed by m_id,
     * so the id must be set.
     */
    final void drop(DSTransaction tr)
        throws DataStoreException
    {
        // get rid of map space ...
        removeAllMaps(tr);

        // remove meta data ...
        m_dataStore.getMetaDatabase().deleteDatabase(tr, m_id);
    }


    final void removeAllMaps(DSTransaction tr)
        throws TransientDataStoreException, DataStoreAccessException
    {
        // Each table of the schema removes its own map within tr.
        for (DBTable table: m_schema.getTables()) {
            table.remove(tr);
        }
    }


    //////////
    // enum State //
    //////////

    public enum State
    {
        /**
         * setState accepts only ReadOnly and Writable, so Bootstrap and Import can be set only
         * through a constructor.
         */
        Bootstrap,
        Import,     // the database is presently being imported
        ReadOnly,
        Writable,
    }


    ////////////
    // nested: //
    ////////////

    private final class HoldableResultSet<RID extends Number & Comparable<RID>> extends ResultSet<RID>
    {
        /**
         * The wrapper owns this transaction and closes it together with the wrapped set.
         */
        private final DSTransaction m_tr;
        private final ResultSet<RID> m_resultSet;

        HoldableResultSet(DSTransaction tr, ResultSet<RID> resultSet)
        {
            assert tr != null;
            assert resultSet != null;

            m_tr = tr;
            m_resultSet = resultSet;
        }

        @Override
        public void close()
            throws TransientDataStoreException, DataStoreAccessException
        {
            try {
                // A second close skips the inner block. try-with-resources closes the transaction
                // even if rs.close throws, and the finally block marks this set closed in every
                // case.
                if (!isClosed()) {
                    // close the wrapped result set, then its transaction:
                    try (DSTransaction tr = m_tr) {
                        ResultSet<RID> rs = m_resultSet;
                        if (rs != null) {
                            rs.close();
                        }
                    }
                }
            }
            finally {
                super.close();
            }
        }

        @Override
        public boolean next()
            throws ClosedResultSetException, TransientDataStoreException,
                DataStoreAccessException
        {
            // Checks the wrapper's own closed flag, so calls after close throw
            // ClosedResultSetException without reaching the wrapped set.
            checkClosed();
            return m_resultSet.next();
        }

        @Override
        public Row<RID> getRow()
            throws ClosedResultSetException, NoCurrentRowException,
                DataStoreAccessException
        {
            checkClosed();
            return m_resultSet.getRow();
        }

        @Override
        public <T> T getValue(Column<T> column)
            throws ClosedResultSetException, NoCurrentRowException,
                DataStoreAccessException
        {
            checkClosed();
            return m_resultSet.getValue(column);
        }

        @Override
        public boolean isHoldable()
        {
            // Holdable because the wrapper keeps its transaction open until it is closed.
            return true;
        }
    }
}
