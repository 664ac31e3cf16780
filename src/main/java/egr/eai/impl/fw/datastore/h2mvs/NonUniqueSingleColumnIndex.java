/*
 * Provides a non-unique index over one column, with the key data type derived from the index data
 * and that column. Lookup casts the searched value to the key type and scans the entry map from
 * (key, smallest row id), stopping at the first different key. When building keys for rows, a
 * column with no slot in the row's value array takes the row id as its key.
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
 * H2 implementation of a non-unique single-column index.
 */
final class NonUniqueSingleColumnIndex<RID extends Number & Comparable<RID>, KeyT> extends NonUniqueIndex<RID, KeyT> {

   NonUniqueSingleColumnIndex(final H2Table<RID> table, final IndexData data, final H2Column<KeyT> column) {
      super(table, data, getSingleColumnIndexKeyDataType(data, column));

      m_column = column;
   }

   @Override
   <T> Set<RID> lookup(final H2Column<T> column, final T value) throws DataStoreAccessException {
      // Each instance serves one column, so a lookup for any other column is a caller error.
      assert column == m_column;

      final DataType<KeyT> keyDataType = getKeyDataType();
      // The value is cast to the key type, so compare below works on the same type as the stored
      // keys.
      final KeyT key = keyDataType.cast(value);
      final RowIdType<RID> rowIdDataType = getTable().getRowIdDataType();
      try {
         final MVMap<Entry<RID, KeyT>, Boolean> map = openMap();

         // Start at the smallest possible entry for the key; entries with an equal key
         // follow in order until the first entry with a different key.
         final SortedArraySet<RID> rowIds = new SortedArraySet<RID>();
         // The minimum row id places the iterator on the first entry with this key; an absent key
         // stops the loop at once and returns an empty set.
         final Iterator<Entry<RID, KeyT>> iter = map.keyIterator(new Entry<RID, KeyT>(key, rowIdDataType.minValue()));
         while (iter.hasNext()) {
            final Entry<RID, KeyT> entry = iter.next();
            if (keyDataType.compare(entry.getKey(), key) != 0) {
               break;
            }
            rowIds.add(entry.getRowId());
         }

         return rowIds;
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "lookup in %s failed", getMapName());
      }
   }

   @Override
   Set<RID> lookup(final FieldSet fields) throws DataStoreAccessException {
      assert fields.size() == 1;

      // A one-field set reduces to a lookup on that field alone.
      return lookup(fields.get(0));
   }

   @Override
   protected KeyT getKey(final RID rowId, final Object[] values) {

      final int index = getTable().getValueIndex(m_column);
      // An index of -1 means the table keeps no value slot for this column, and the row id itself
      // is cast and used as the key.
      return getKeyDataType().cast(index != -1 ? values[index] : rowId);
   }

   private final H2Column<KeyT> m_column;
}
