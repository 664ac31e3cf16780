/*
 * Holds a database lock from construction until commit or abort, making the transaction's span
 * exclusive or shared as Database.getLock decides for its read-only flag. Commit flushes the H2
 * data store only for writing transactions, and both ends release the lock.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.Database;

import java.util.concurrent.locks.Lock;

final class H2Transaction extends DSTransaction {

    private final Lock m_lock;

    H2Transaction(Database db, SyncPolicy durability, IsolationLevel isolation) {
        super(db, durability, isolation);

        // The lock is taken in the constructor, so a transaction object exists only once it holds
        // the lock.
        Lock lock = db.getLock(isReadOnly());
        m_lock = lock;
        lock.lock();
    }

    @Override
    protected void commitImpl() throws DataStoreAccessException {
        try {
            if ( ! isReadOnly() ) {
                ((H2DataStore)getDataStore()).commit();
            }
        }
        finally {
            // The lock is released even when the store commit throws.
            m_lock.unlock();
        }
    }

    @Override
    protected void abortImpl() {
        m_lock.unlock();
    }
}
