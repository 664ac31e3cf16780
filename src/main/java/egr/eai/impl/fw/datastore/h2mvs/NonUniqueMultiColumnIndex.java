/*
 * Provides a non-unique index over several columns whose key is an Object[] of column values,
 * ordered by MultiColumnKeyType. Lookup builds the key from a FieldSet and scans the entry map
 * forward from (key, smallest row id), collecting row ids until the key changes. Rows are indexed
 * by building the same kind of array from a row's id and values.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.generic.SortedArraySet;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;

import java.util.Iterator;
import java.util.Set;

/**
 * H2 implementation of a non-unique multi-column index.
 */
final class NonUniqueMultiColumnIndex<RID extends Number & Comparable<RID>> extends NonUniqueIndex<RID, Object[]> {

   NonUniqueMultiColumnIndex(final H2Table<RID> table, final IndexData data) {
      super(table, data, new MultiColumnKeyType<RID>(table, data));
   }

   @Override
   <T> Set<RID> lookup(final H2Column<T> column, final T value) {
      // This index is searched only through a FieldSet, so a lookup by a single column is
      // rejected.
      throw new AssertionError();
   }

   @Override
   Set<RID> lookup(final FieldSet fields) throws DataStoreAccessException {

      // These values are the whole key array and are compared against each entry's key below.
      final Object[] values = getMultiColumnIndexValues(fields);

      final DataType<Object[]> keyDataType = getKeyDataType();
      final Object[] key = values;
      final RowIdType<RID> rowIdDataType = getTable().getRowIdDataType();
      try {
         final MVMap<Entry<RID, Object[]>, Boolean> map = openMap();

         // Start at the smallest possible entry for the key; entries with an equal key
         // follow in order until the first entry with a different key.
         final SortedArraySet<RID> rowIds = new SortedArraySet<RID>();
         // Starting at the row id type's minimum puts the iterator on the first entry for this
         // key, because entries sort by key and then by row id.
         final Iterator<Entry<RID, Object[]>> iter = map.keyIterator(new Entry<RID, Object[]>(key, rowIdDataType.minValue()));
         while (iter.hasNext()) {
            final Entry<RID, Object[]> entry = iter.next();
            if (keyDataType.compare(entry.getKey(), key) != 0) {
               break;
            }
            // Row ids arrive in ascending order for an equal key, so they go into a sorted set.
            rowIds.add(entry.getRowId());
         }
         return rowIds;
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "lookup in %s failed", getMapName());
      }
   }

   @Override
   protected Object[] getKey(final RID rowId, final Object[] values) {
      // The key is built by the inherited multi-column helper, so indexing and lookup use the same
      // key shape.
      return getMultiColumnIndexValues(rowId, values);
   }
}
