/*
 * Presents a fixed set of row ids as a forward-only result set that looks each row up in the table
 * as it is reached. The iterator is created on the first call to next, and each step fetches the
 * row with a null transaction. Ids whose row is not found are skipped. The current row is held
 * until the next step, and getRow and getValue read from it.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;

import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of a result set defined by a set of row ids.
 *
 * @param <RID> type of the unique row identity value.
 */
final class RowIdResultSet<RID extends Number & Comparable<RID>> extends ResultSet<RID> {

   RowIdResultSet(final H2Table<RID> table, final Set<RID> rowIds) {
      assert table != null;
      assert rowIds != null;

      m_table = table;
      m_rowIds = rowIds;
   }

   @Override
   public boolean next() throws ClosedResultSetException, DataStoreAccessException {
      checkClosed();

      // The iterator starts lazily, so the first call to next positions the set on the first row.
      Iterator<RID> iter = m_rowIdIter;
      if (iter == null) {
         iter = m_rowIds.iterator();
         m_rowIdIter = iter;
      }

      while (true) {
         if (!iter.hasNext()) {
            // No more rows; clear the current row.
            m_currentRow = null;
            return false;
         } else {
            final RID rowId = iter.next();
            final Row<RID> row = m_table.lookup((DSTransaction)null, rowId);
            // A missing row is skipped when more ids remain; on the last id a missing row ends the
            // set with false and clears the current row.
            if (row != null || !iter.hasNext()) {
               m_currentRow = row;
               return row != null;
            }
         }
      }
   }

   @Override
   public Row<RID> getRow() throws ClosedResultSetException, NoCurrentRowException {
      checkClosed();
      final Row<RID> currentRow = m_currentRow;
      // No current row exists before the first next or after next has returned false.
      if (currentRow == null) {
         throw new NoCurrentRowException();
      } else {
         return currentRow;
      }
   }

   @Override
   public <T> T getValue(final Column<T> column) throws ClosedResultSetException, NoCurrentRowException {
      checkClosed();

      final Row<RID> currentRow = m_currentRow;
      if (currentRow == null) {
         throw new NoCurrentRowException();
      } else {
         return currentRow.getValue(column);
      }
   }

   @Override
   public boolean isHoldable() {
      // Reports true: rows are fetched by id from the table, with no transaction passed to the
      // lookup.
      return true;
   }

   private final H2Table<RID> m_table;
   private final Set<RID> m_rowIds;
   private Iterator<RID> m_rowIdIter;
   private Row<RID> m_currentRow;
}
