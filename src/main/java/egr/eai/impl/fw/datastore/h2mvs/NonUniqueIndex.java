/*
 * Maintains a non-unique index as an H2 map used as a sorted set: each map key pairs an index key
 * with a row id, and each value put here is FALSE. Insert, update and delete derive the key
 * through the abstract getKey, change the map, and log each completed change in the caller's
 * UndoLog so a failed operation can be reversed. EntryType orders entries by index key and then by
 * row id, so all rows sharing a key sit next to each other. That ordering is what subclasses rely
 * on to look up every row id for a key with one forward scan.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.impl.fw.datastore.common.IndexData;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;
import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

/**
 * H2 implementation of a non-unique index.
 */
abstract class NonUniqueIndex<RID extends Number & Comparable<RID>, KeyT> extends H2Index<RID, NonUniqueIndex.Entry<RID, KeyT>, Boolean> {

   /**
    * An index map key: the indexed value together with the row it belongs to, which keeps equal
    * index values distinct.
    */
   static final class Entry<RID extends Number & Comparable<RID>, KeyT> {

      Entry(final KeyT key, final RID rowId) {
         // The row id is required because it is the tie-breaker in EntryType.compare and is always
         // serialized.
         assert rowId != null;

         m_key = key;
         m_rowId = rowId;
      }

      KeyT getKey() {
         return m_key;
      }

      RID getRowId() {
         return m_rowId;
      }

      private final KeyT m_key;
      private final RID m_rowId;
   }

   /**
    * One shared value type is enough, since every value is the same Boolean placeholder.
    */
   private static final DataType<Boolean> s_valueType = DataTypes.getInstance(Boolean.class);

   protected NonUniqueIndex(final H2Table<RID> table, final IndexData data, final DataType<KeyT> keyType) {
      super(table, data);

      assert keyType != null;

      m_keyDataType = keyType;
      // Built once from the table's row id type and the given key type, and returned as the map
      // key type by getMapKeyDataType.
      m_entryType = new EntryType<RID, KeyT>(table, m_keyDataType);
   }

   @Override
   final void insert(final RID rowId, final Object[] values, final UndoLog undoLog) throws DataStoreAccessException {

      // The entry is (key, rowId), so a new row with an existing key value still gets its own map
      // key.
      final KeyT key = getKey(rowId, values);
      final Entry<RID, KeyT> entry = new Entry<RID, KeyT>(key, rowId);
      try {
         final MVMap<Entry<RID, KeyT>, Boolean> map = openMap();

         // Do the insert.
         final Boolean priorValue = map.put(entry, Boolean.FALSE);
         // put has already overwritten the earlier value, so the update is logged before throwing;
         // undo then puts the earlier value back.
         if (priorValue != null) {
            undoLog.addUpdate(map, entry, priorValue);
            throw new InconsistentDataStoreException("index entry already there");
         }
         // Logged only after a successful put, so undo removes exactly this entry.
         undoLog.addInsert(map, entry);
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "failed to insert into %s", getMapName());
      }
   }

   @Override
   final void update(final RID rowId, final Object[] values, final Object[] newValues, final UndoLog undoLog) throws ConstraintViolationException, DataStoreAccessException {

      // If the key has changed delete the old entry (or throw exception if not found).
      // Then insert a new entry (or throw exception if there's an entry already there).
      // Undo of a delete is to put the entry back in (or throw exception if there's already an entry there).
      final KeyT oldKey = getKey(rowId, values);
      final KeyT newKey = getKey(rowId, newValues);

      final DataType<KeyT> keyType = getKeyDataType();
      // With an equal key the entry (key, rowId) is unchanged, so the map is left as it is.
      if (keyType.compare(oldKey, newKey) != 0) {
         final Entry<RID, KeyT> oldEntry = new Entry<RID, KeyT>(oldKey, rowId);
         final Entry<RID, KeyT> newEntry = new Entry<RID, KeyT>(newKey, rowId);
         try {
            final MVMap<Entry<RID, KeyT>, Boolean> map = openMap();

            // Remove the old entry.
            final Boolean priorValue = map.remove(oldEntry);
            if (priorValue == null) {
               throw new InconsistentDataStoreException("index entry missing");
            }
            // Logged before the put, so undo, which runs in reverse, first removes the new entry
            // and then restores the old one.
            undoLog.addDelete(map, oldEntry, priorValue);

            // Insert the new entry.
            final Boolean priorNewValue = map.put(newEntry, Boolean.FALSE);
            // A prior value means an entry with this key and row id already existed; it is logged
            // as an update for the same reason as in insert.
            if (priorNewValue != null) {
               undoLog.addUpdate(map, newEntry, priorNewValue);
               throw new InconsistentDataStoreException("index entry already there");
            }
            undoLog.addInsert(map, newEntry);
         } catch (final MVStoreException ex) {
            throw new DataStoreAccessException(ex, "failed to update %s", getMapName());
         }
      }
   }

   @Override
   final void delete(final RID rowId, final Object[] values, final UndoLog undoLog) throws DataStoreAccessException {

      final KeyT key = getKey(rowId, values);
      final Entry<RID, KeyT> entry = new Entry<RID, KeyT>(key, rowId);
      try {
         final MVMap<Entry<RID, KeyT>, Boolean> map = openMap();

         // Remove the entry, or throw an exception if not found.
         final Boolean priorValue = map.remove(entry);
         // A missing entry means the index and the table disagree; nothing was removed, so nothing
         // is logged.
         if (priorValue == null) {
            throw new InconsistentDataStoreException("index entry missing");
         }
         undoLog.addDelete(map, entry, priorValue);
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "failed to remove from %s", getMapName());
      }
   }

   @Override
   protected final EntryType<RID, KeyT> getMapKeyDataType() {
      return m_entryType;
   }

   @Override
   protected DataType<Boolean> getMapValueDataType() {
      return s_valueType;
   }

   protected final DataType<KeyT> getKeyDataType() {
      return m_keyDataType;
   }

   /**
    * Get the index key for the row.
    *
    * @param rowId row Id of the row.
    * @param values values of the row.
    * @return index key.
    */
   protected abstract KeyT getKey(RID rowId, Object[] values);

   /**
    * Map key type for Entry: every operation combines the key's data type with the table's row id
    * type.
    */
   static final class EntryType<RID extends Number & Comparable<RID>, KeyT> implements DataType<Entry<RID, KeyT>> {

      EntryType(final H2Table<RID> table, final DataType<KeyT> keyType) {
         assert table != null;
         assert keyType != null;

         m_keyDataType = keyType;
         m_rowIdDataType = table.getRowIdDataType();
      }

      @Override
      public boolean equals(final Object obj) {
         if (!(obj instanceof EntryType<?, ?>)) {
            return false;
         }

         final EntryType<?, ?> other = (EntryType<?, ?>)obj;
         // Equal when both component types are equal, so two indexes with the same key and row id
         // types give equal entry types.
         return m_keyDataType.equals(other.m_keyDataType)
             && m_rowIdDataType.equals(other.m_rowIdDataType);
      }

      @Override
      public int hashCode() {
         return ((getClass().hashCode() * 31 + m_keyDataType.hashCode()) * 31 + m_rowIdDataType.hashCode());
      }

      @Override
      public Entry<RID, KeyT> as(final Object obj) {
         // Returns null unless the object is an Entry whose key and row id are each accepted by
         // their own types.
         if (!(obj instanceof Entry<?, ?>)) {
            return null;
         }

         // The generic cast is unchecked because of erasure; the two as calls below do the real
         // type check.
         @SuppressWarnings("unchecked")
         final Entry<RID, KeyT> entry = (Entry<RID, KeyT>)obj;
         if (m_keyDataType.as(entry.getKey()) == null) {
            return null;
         }
         if (m_rowIdDataType.as(entry.getRowId()) == null) {
            return null;
         }
         return entry;
      }

      @Override
      public Entry<RID, KeyT> cast(final Object obj) {
         @SuppressWarnings("unchecked")
         final Entry<RID, KeyT> entry = (Entry<RID, KeyT>)obj;
         m_keyDataType.cast(entry.getKey());
         m_rowIdDataType.as(entry.getRowId());
         return entry;
      }

      @Override
      public Entry<RID, KeyT>[] newArray(final int length) {
         // A generic array cannot be created directly, so a raw Entry array is cast.
         @SuppressWarnings("unchecked")
         final Entry<RID, KeyT>[] array = new Entry[length];
         return array;
      }

      @Override
      public int compare(final Entry<RID, KeyT> left, final Entry<RID, KeyT> right) {
         int result = m_keyDataType.compare(left.getKey(), right.getKey());
         if (result == 0) {
            // Equal keys are ordered by row id as a long. For example, (5, 9) sorts after (5, 3)
            // and before (7, 1), so a scan from (5, minimum) meets row 3, then row 9, and stops at
            // key 7.
            result = Long.compare(left.getRowId().longValue(), right.getRowId().longValue());
         }
         return result;
      }

      @Override
      public int estimateSize(final Entry<RID, KeyT> entry) {
         // Size is the sum of the two parts, matching the layout write produces.
         return m_keyDataType.estimateSize(entry.getKey())
            + m_rowIdDataType.estimateSize(entry.getRowId());
      }

      @Override
      public void write(final WriteBuffer buffer, final Entry<RID, KeyT> entry) {
         // Key first, then row id; read must consume the fields in the same order.
         m_keyDataType.write(buffer, entry.getKey());
         m_rowIdDataType.write(buffer, entry.getRowId());
      }

      @Override
      public Entry<RID, KeyT> read(final ByteBuffer buffer) {
         final KeyT key = m_keyDataType.read(buffer);
         final RID rowId = m_rowIdDataType.read(buffer);
         return new Entry<RID, KeyT>(key, rowId);
      }

      @Override
      public Entry<RID, KeyT> copy(final Entry<RID, KeyT> entry) {
         final KeyT key = entry.getKey();
         final KeyT copiedKey = m_keyDataType.copy(key);
         // When the key type hands back the same key object, the original entry is reused and no
         // new one is allocated; the row id is reused as is in both cases.
         if (copiedKey == key) {
            return entry;
         } else {
            return new Entry<RID, KeyT>(copiedKey, entry.getRowId());
         }
      }

      private final DataType<KeyT> m_keyDataType;
      private final RowIdType<RID> m_rowIdDataType;
   }

   private final DataType<KeyT> m_keyDataType;
   private final EntryType<RID, KeyT> m_entryType;
}
