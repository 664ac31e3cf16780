/*
 * Adapts a BDB cursor to a forward-only result set: next() asks the subclass's advance() for the
 * following row and caches it, and getRow()/getValue() read that cached row until the next call.
 * The first call passes first=true so the subclass can position the cursor at its start. Once
 * advance() returns null the set stays exhausted, and close() marks the set closed even if closing
 * the cursor fails.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.DatabaseException;

import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;

abstract class AbstractCursorResultSet<RID extends Number & Comparable<RID>> extends ResultSet<RID> {

	private final Cursor m_cursor;
	
	private boolean   m_first;
	private Row<RID> m_currentRow;

	
	protected AbstractCursorResultSet(Cursor cursor) {
		m_cursor = cursor;
		m_first  = true;
	}
	
	@Override
	public void close() throws TransientDataStoreException, DataStoreAccessException {
		try {
			if (!this.isClosed())
				m_cursor.close();
		}
		catch(DatabaseException e) {
			throw BDB.wrapDatabaseException(e, "failed to close cursor");
		}
		finally {
			super.close();
		}
	}
	
	@Override
	public final boolean next() throws ClosedResultSetException, TransientDataStoreException, DataStoreAccessException {
		checkClosed();

		boolean first = m_first;
		
		// After a call has produced no row, later calls return false without touching the cursor
		// again.
		if (m_currentRow == null && !first)
			return false;
		
		// Cleared before advance() runs, so if the first advance throws, a later call is not made
		// as a first call again.
		m_first = false;
		
		m_currentRow = advance(m_cursor, first);
		
		return m_currentRow != null;
	}
	
	@Override
	public Row<RID> getRow() throws ClosedResultSetException, NoCurrentRowException {
		checkClosed();
		
		Row<RID> row = m_currentRow;
		
		if (row == null)
			throw new NoCurrentRowException();
		
		return row;
	}
	
	@Override
	public <T> T getValue(Column<T> column) throws ClosedResultSetException, NoCurrentRowException {
		checkClosed();
		
		Row<RID> row = m_currentRow;
		
		if (row == null)
			throw new NoCurrentRowException();

		return row.getValue(column);
	}
	
	@Override
	public final boolean isHoldable() {
		return false;
	}
	
	protected abstract Row<RID> advance(Cursor cursor, boolean first) throws TransientDataStoreException, DataStoreAccessException;

}
