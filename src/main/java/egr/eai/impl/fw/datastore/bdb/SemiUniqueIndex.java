/*
 * Maintains a Berkeley DB secondary index whose keys are the indexed column values followed by a
 * row id suffix, so lookups and deletes match stored keys by prefix. The key creator appends zero
 * when every nullable column holds data, and the row's own id when one does not, so several such
 * rows can share column values. Lookups open a secondary cursor at the first key not below the
 * search key and hand it to a result set that stops at the first key not starting with the search
 * key; delete walks the same range and removes each entry.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Get;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.OperationResult;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.Transaction;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;

import java.util.Arrays;
import java.util.List;

final class SemiUniqueIndex<RID extends Number & Comparable<RID>> extends BDBIndex<RID>
{
    /**
     * One flag per indexed column, in the order of the columns list; createSecondaryKey reads flag
     * i against columnData[i], so both must share that order.
     */
    private final boolean[] m_nullableColumns;

    SemiUniqueIndex(BDBTable<RID> table, IndexData idata, List<BDBColumn<?>> columns)
    {
        super(table, idata, columns);
        m_nullableColumns = findNullableColumns(columns);
    }

    @Override
    <T> ResultSet<RID> lookup(Transaction txn, BDBColumn<T> column,
        T key) throws DataStoreAccessException
    {
        // The cursor result set matches this key as a strict prefix of stored keys, so it must not
        // include the row id suffix the key creator appends.
        final DatabaseEntry skey = createSecondaryKey(column, key);
        return lookup(txn, skey);
    }

    @Override
    ResultSet<RID> lookup(Transaction txn, FieldSet keyFieldSet)
        throws DataStoreAccessException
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

        try (SecondaryCursor cursor = openCursor(txn))
        {
            // Working copy for the cursor to overwrite with each found key; skey itself stays
            // unchanged as the prefix to compare against.
            final DatabaseEntry skeyTmp = duplicate(skey);
            final DatabaseEntry pkey = new DatabaseEntry();
            final DatabaseEntry data = null;
            int deleted = 0;

            // The first get positions at the smallest key at or above the search key; later passes
            // step forward one entry.
            Get nextOpt = Get.SEARCH_GTE;

            while (cursor.get(skeyTmp, pkey, data, nextOpt, null) != null)
            {
                // The first key that does not start with the search key ends the scan.
                if (isValidPrefix(skey, skeyTmp) == false)
                {
                    break;
                }

                final OperationStatus status = cursor.delete();

                // A status other than SUCCESS leaves the entry uncounted, but the scan continues.
                if (status == OperationStatus.SUCCESS)
                {
                    ++deleted;
                }

                nextOpt = Get.NEXT;
            }

            return deleted;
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
        // Duplicates are off: rows whose nullable columns all hold data get the same zero suffix,
        // so equal column values produce the same secondary key.
        return false;
    }

    @Override
    protected boolean createSecondaryKey(SecondaryDatabase db, DatabaseEntry key,
        DatabaseEntry pdata, DatabaseEntry result)
    {
        // Returning true gives every primary record an index entry.
        final ByteArray[] columnData = locatePrimaryColumnData(key, pdata);
        TupleOutput skey = createSecondaryKey(columnData);

        boolean nulled = false;

        for (int i = 0; i < columnData.length; ++i)
        {
            final ByteArray col = columnData[i];

            // A nullable column whose stored data is exactly one byte long marks the key as
            // nulled; one such column is enough, so the loop stops there.
            if (m_nullableColumns[i] && col.length == 1)
            {
                nulled = true;
                break;
            }
        }

        // Keys containing a null column are made distinct by the row id.
        final RowIdBinding binding = this.getTable().getRowIdBinding();
        // For a nulled key the row id is decoded from the primary key bytes; otherwise boxed zero
        // is used. Example: rows 7 and 9 with a null column get suffixes 7 and 9, while rows with
        // every column set both get 0.
        final Number rid = nulled ?
            (Number)binding.readData(new TupleInput(
                    key.getData(), key.getOffset(), key.getSize())) : binding.box(0L);

        binding.writeData(skey, rid);

        // Only the bytes written so far, from offset zero up to the buffer length, become the key.
        result.setData(skey.getBufferBytes(), 0, skey.getBufferLength());

        return true;
    }

    private static boolean[] findNullableColumns(List<BDBColumn<?>> columns)
    {
        final int cols = columns.size();
        final boolean[] nullable = new boolean[cols];

        for (int i = 0; i < cols; ++i)
        {
            nullable[i] = columns.get(i).isNullable();
        }

        return nullable;
    }

    private ResultSet<RID> lookup(Transaction txn, DatabaseEntry skey) throws
        DataStoreAccessException
    {
        // The cursor is handed to the result set, which keeps it for later advance calls instead
        // of closing it here.
        return new CursorResultSet(openCursor(txn), skey);
    }

    private final class CursorResultSet extends AbstractCursorResultSet<RID>
    {
        /**
         * m_key is the unchanged search key used as the prefix; m_skey is a private copy the
         * cursor overwrites on every get, and m_pkey and m_data are reused across calls.
         */
        private final DatabaseEntry m_key;
        private final DatabaseEntry m_skey;
        private final DatabaseEntry m_pkey;
        private final DatabaseEntry m_data;

        CursorResultSet(SecondaryCursor cursor, DatabaseEntry skey)
        {
            super(cursor);
            m_key = skey;
            m_skey = duplicate(skey);
            m_pkey = new DatabaseEntry();
            m_data = new DatabaseEntry();
        }

        @Override
        protected Row<RID> advance(Cursor cursor, boolean first_tp)
            throws TransientDataStoreException, DataStoreAccessException
        {
            final SecondaryCursor scursor = (SecondaryCursor)cursor;

            try
            {
                final DatabaseEntry skey = m_skey;
                final DatabaseEntry pkey = m_pkey;
                final DatabaseEntry data = m_data;
                // The first call searches from m_skey, still a copy of the search key; later calls
                // step forward from the current cursor position.
                final OperationResult status = scursor.get(skey,
                    pkey, data, first_tp ? Get.SEARCH_GTE : Get.NEXT, null);

                if (status == null)
                {
                    return null;
                }

                if (isValidPrefix(m_key, skey) == false)
                {
                    return null;
                }

                return SemiUniqueIndex.this.getTable().decodeRow(pkey, data);
            }
            catch (LockConflictException e)
            {
                throw BDB.wrapLockConflictException(e,
                    "failed to fetch %s record using index '%s'",
                    first_tp ? "initial" : "next", SemiUniqueIndex.this.getName());
            }
            catch (DatabaseException e)
            {
                throw BDB.wrapDatabaseException(e,
                    "failed to fetch %s record using index '%s'",
                    first_tp ? "initial" : "next", SemiUniqueIndex.this.getName());
            }
        }
    }

    private static DatabaseEntry duplicate(DatabaseEntry entry)
    {
        // Copies only the entry's window of bytes, so the new entry starts at offset zero in its
        // own array.
        final byte[] data = entry.getData();
        final int offset = entry.getOffset();
        final int size = entry.getSize();

        return new DatabaseEntry(Arrays.copyOfRange(data, offset,
            offset + size));
    }

    private static boolean isValidPrefix(final DatabaseEntry prefix,
        final DatabaseEntry whole)
    {
        // The whole key must be strictly longer, so a key equal to the prefix is rejected.
        // Example: prefix {1,2} matches {1,2,0} but not {1,2} or {1,3,0}.
        final int size = prefix.getSize();

        if (size >= whole.getSize())
        {
            return false;
        }

        final byte[] prefixData = prefix.getData();
        final byte[] entryData = whole.getData();
        final int prefixOffset = prefix.getOffset();
        final int entryOffset = whole.getOffset();

        for (int i = 0; i < size; ++i)
        {
            byte left = prefixData[prefixOffset + i];
            byte right = entryData[entryOffset + i];

            if (left != right)
            {
                return false;
            }
        }

        return true;
    }
}
