/*
 * Walks every entry of an H2 MVStore map in key order as a result set, turning each entry into a
 * Row built from the table and that entry's values as passed through the table's copyValues. A
 * cursor is opened on the first next() call and kept after that. Each advance replaces the current
 * row, and the row is cleared once the cursor runs out, so getRow and getValue throw before the
 * first next() and after the end. Store errors raised while advancing are rethrown as data-store
 * access exceptions.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;
import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;

final class AllRowsResultSet<RID extends Number & Comparable<RID>> extends ResultSet<RID> {
    private final H2Table<RID>      m_table;
    private final MVMap<RID,Object[]> m_map;
    /**
     * Stays null until the first next(), which opens the cursor and keeps it.
     */
    private Cursor<RID,Object[]> m_cursor;
    private Row<RID>        m_currentRow;

    AllRowsResultSet(final H2Table<RID> table, final MVMap<RID,Object[]> map) {
        assert table != null;
        assert map != null;

        m_table = table;
        m_map = map;
    }

    @Override
    public boolean next() throws ClosedResultSetException, DataStoreAccessException {
        checkClosed();

        try {
            Cursor<RID,Object[]> cursor = m_cursor;
            if (cursor == null) {
                RID firstKey = m_map.firstKey();
                // The cursor starts at the map's first key, so the walk covers every entry in
                // ascending key order.
                cursor = m_map.cursor(firstKey);
                m_cursor = cursor;
            }

            if (!cursor.hasNext()) {
                // Clearing the row means reads after the end throw instead of returning the last
                // row.
                m_currentRow = null;
                return false;
            }

            RID rid = cursor.next();
            // getValue() must come after next(), because it reads the entry the cursor has just
            // moved to.
            Object[] rawValues = cursor.getValue();
            m_currentRow = new Row<RID>(m_table, rid, m_table.copyValues(rawValues));

            return true;
        }
        catch (final MVStoreException error) {
            throw new DataStoreAccessException(error, "failed to advance cursor");
        }
    }

    @Override
    public Row<RID> getRow() throws ClosedResultSetException, NoCurrentRowException {
        checkClosed();

        Row<RID> row = m_currentRow;
        if (row == null) {
            throw new NoCurrentRowException();
        }
        return row;
    }

    @Override
    public <T> T getValue(Column<T> column) throws ClosedResultSetException, NoCurrentRowException {
        checkClosed();

        Row<RID> row = m_currentRow;
        if (row == null) {
            throw new NoCurrentRowException();
        }
        return row.getValue(column);
    }

    @Override
    public boolean isHoldable() {
        return true;
    }
}
