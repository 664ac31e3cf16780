/*
 * Secondary index whose keys may repeat, as sortedDuplicates returning true declares. A lookup
 * builds a secondary key from one column value or from the key fields of a FieldSet, opens a
 * secondary cursor and returns a result set that walks the matching records lazily. Each record's
 * primary key and data are decoded into a row by the owning table. delete walks the same
 * duplicates with its own cursor and removes them one by one. Lock conflicts and other database
 * errors are rewrapped with the index name.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Get;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.OperationResult;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.ReadOptions;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.Transaction;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;

import java.util.List;


final class NonUniqueIndex<RID extends Number & Comparable<RID>> extends BDBIndex<RID> {
	NonUniqueIndex(BDBTable<RID> table, IndexData index, List<BDBColumn<?>> columns) {
		super(table, index, columns);
	}
	
	@Override
	<T> ResultSet<RID> lookup(Transaction txn, BDBColumn<T> field, T dval)
						throws DataStoreAccessException {
		DatabaseEntry skey = createSecondaryKey(field, dval);
		return lookup(txn, skey);
	}
	
	@Override
	ResultSet<RID> lookup(Transaction txn, FieldSet keys)
						throws DataStoreAccessException {
		DatabaseEntry skey = createSecondaryKey(getIndexValues(keys));
		
		return lookup(txn, skey);
	}
	
	@Override
	int delete(Transaction txn, FieldSet keys)
		throws TransientDataStoreException, DataStoreAccessException {
		DatabaseEntry skey = createSecondaryKey(getIndexValues(keys));
		try {
			try ( SecondaryCursor cursor = openCursor(txn) ) {
				DatabaseEntry pkey = new DatabaseEntry();
				int nrows = 0;
				// The first get uses SEARCH to land on the first record with this key and later
				// ones use NEXT_DUP, so the loop ends when get returns null after that key's last
				// duplicate.
				for ( Get option = Get.SEARCH;
						cursor.get(skey, pkey, (DatabaseEntry)null, option, (ReadOptions)null) != null;
						option = Get.NEXT_DUP ) {
					// Only deletes that report SUCCESS add to the returned count.
					if ( cursor.delete() == OperationStatus.SUCCESS ) {
						++nrows;
					}
				}
				
				return nrows;
			}
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "delete in index '%s' failed", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "delete in index '%s' failed", getName());
		}
	}
	
	@Override
	protected boolean sortedDuplicates() {
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private ResultSet<RID> lookup(Transaction txn, DatabaseEntry skey)
						throws DataStoreAccessException {
		// The cursor is not closed here; it is handed to the result set, which reads from it as
		// rows are requested.
		SecondaryCursor cursor = openCursor(txn);
		return new CursorResultSet(cursor, skey);
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private final class CursorResultSet extends AbstractCursorResultSet<RID> {
		CursorResultSet(SecondaryCursor cursor, DatabaseEntry skey) {
			super(cursor);
			m_skey = skey;
			m_pkey = new DatabaseEntry();
			m_data = new DatabaseEntry();
		}

		@Override
		protected Row<RID> advance(Cursor cursor, boolean first)
					throws TransientDataStoreException, DataStoreAccessException {
			SecondaryCursor cursor2 = (SecondaryCursor)cursor;
			
			try {
				// The same primary key and data entries are refilled on every call instead of
				// being allocated per row.
				DatabaseEntry pkey = m_pkey;
				DatabaseEntry data = m_data;
				// first picks SEARCH for the initial row and NEXT_DUP after it; a null result is
				// returned as a null row, which ends the set.
				Get option = first ? Get.SEARCH : Get.NEXT_DUP;
				OperationResult result = cursor2.get(m_skey, pkey, data, option, (ReadOptions)null);
				return (result == null) ? null : NonUniqueIndex.this.getTable().decodeRow(pkey, data);
			}
			catch ( LockConflictException e ) {
				throw BDB.wrapLockConflictException(e, "failed to fetch %s record using index '%s'",
												first ? "initial" : "next", NonUniqueIndex.this.getName());
			}
			catch ( DatabaseException e ) {
				throw BDB.wrapDatabaseException(e, "failed to fetch %s record using index '%s'",
												first ? "initial" : "next", NonUniqueIndex.this.getName());
			}
		}
		
		private final DatabaseEntry		m_skey;
		private final DatabaseEntry		m_pkey;
		private final DatabaseEntry		m_data;
	}
}
