/*
 * Serves secondary index lookups and deletes where each key identifies at most one row, using
 * single-key operations on the Berkeley DB secondary database rather than cursors. A lookup
 * returns either an empty result set or one decoded row, and delete reports 1 or 0 for whether an
 * entry was removed. Lock conflicts and other database errors are wrapped with the index name.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.Transaction;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.eai.impl.fw.datastore.common.ResultSet;

import java.util.List;

final class UniqueIndex<RID extends Number & Comparable<RID>> extends BDBIndex<RID>
{
    UniqueIndex(BDBTable<RID> table, IndexData idata, List<BDBColumn<?>> columns)
    {
        super(table, idata, columns);
    }

    @Override
    <T> ResultSet<RID> lookup(Transaction txn, BDBColumn<T> column,
        T key) throws TransientDataStoreException, DataStoreAccessException
    {
        final DatabaseEntry skey = createSecondaryKey(column, key);
        return lookup(txn, skey);
    }

    @Override
    ResultSet<RID> lookup(Transaction txn, FieldSet keyFieldSet) throws
        TransientDataStoreException, DataStoreAccessException
    {
        final DatabaseEntry skey = createSecondaryKey(getIndexValues(
            keyFieldSet));
        return lookup(txn, skey);
    }

    @Override
    int delete(Transaction txn, FieldSet keyFieldSet) throws
        TransientDataStoreException, DataStoreAccessException
    {
        final DatabaseEntry skey = createSecondaryKey(getIndexValues(
            keyFieldSet));
        SecondaryDatabase db = getSecondaryDatabase();

        try
        {
            // Deleting through a secondary database removes the primary record the key refers to,
            // along with that record's other secondary entries.
            final OperationStatus status = db.delete(txn, skey);

            if (status == OperationStatus.SUCCESS)
            {
                return 1;
            }

            // Any status other than SUCCESS, such as a missing key, counts as nothing deleted.
            return 0;
        }
        catch (LockConflictException e)
        {
            throw BDB.wrapLockConflictException(e,
                "delete in index '%s' failed", getName());
        }
        catch (DatabaseException e)
        {
            throw BDB.wrapDatabaseException(e,
                "delete in index '%s' failed", getName());
        }
    }

    @Override
    protected boolean sortedDuplicates()
    {
        // No duplicate keys are kept, so a secondary key maps to a single primary record.
        return false;
    }

    private ResultSet<RID> lookup(Transaction txn, DatabaseEntry skey) throws
        TransientDataStoreException, DataStoreAccessException
    {
        SecondaryDatabase db = getSecondaryDatabase();

        try
        {
            DatabaseEntry pkey = new DatabaseEntry();
            DatabaseEntry data = new DatabaseEntry();

            // An exact match on the full secondary key; the secondary get fills pkey and data from
            // the primary record it points to.
            final OperationStatus status = db.get(txn, skey, pkey, data,
                LockMode.DEFAULT);

            if (status != OperationStatus.SUCCESS)
            {
                return ResultSet.empty();
            }

            // The single row is wrapped as a one-element result set.
            return ResultSet.wrap(getTable().decodeRow(pkey, data));
        }
        catch (LockConflictException e)
        {
            throw BDB.wrapLockConflictException(e,
                "lookup in index '%s' failed", getName());
        }
        catch (DatabaseException e)
        {
            throw BDB.wrapDatabaseException(e,
                "lookup in index '%s' failed", getName());
        }
    }
}
