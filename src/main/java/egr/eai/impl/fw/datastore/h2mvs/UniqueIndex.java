package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.IndexData;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;

/**
 * H2 implementation of a unique index.
 */
abstract class UniqueIndex<RID extends Number & Comparable<RID>, KeyT> extends H2Index<RID, KeyT, RID> {

   UniqueIndex(final H2Table<RID> table, final IndexData data, final DataType<KeyT> keyType) {
      super(table, data);

      assert keyType != null;
      m_keyDataType = keyType;
   }

   @Override
   final void insert(final RID rowId, final Object[] values, final UndoLog undoLog) throws ConstraintViolationException, DataStoreAccessException {

      final KeyT key = getKey(rowId, values);

      try {
         final MVMap<KeyT, RID> map = openMap();

         // Do the insert.
         final RID priorValue = map.put(key, rowId);
         // put has already replaced the row id of the key's previous holder. Logging an update
         // lets undo restore that row id after the constraint violation is reported.
         if (priorValue != null) {
            undoLog.addUpdate(map, key, priorValue);
            final H2Table<RID> table = getTable();
            final Database database = table.getDatabase();
            throw new ConstraintViolationException(
               "violation of 'UNIQUE' constraint of index '%s' of table '%s' in database '%s'",
               getName(), table.getName(), database.getName());
         }
         undoLog.addInsert(map, key);
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "failed to insert into %s", getMapName());
      }
   }

   @Override
   final void update(final RID rowId, final Object[] values, final Object[] newValues, final UndoLog undoLog) throws ConstraintViolationException, DataStoreAccessException {

      // If the key has changed delete the old key (or throw exception if not found).
      // Then insert the new key (or throw exception if there's an entry already there).
      // Undo of a delete is to put the old key back in (or throw exception if there's already a key there).
      final KeyT oldKey = getKey(rowId, values);
      final KeyT newKey = getKey(rowId, newValues);

      final DataType<KeyT> keyType = m_keyDataType;
      // An unchanged key leaves the index untouched and adds nothing to the undo log.
      if (keyType.compare(oldKey, newKey) != 0) {
         try {
            final MVMap<KeyT, RID> map = openMap();

            // Remove the old key.
            final RID priorValue = map.remove(oldKey);
            // Nothing was removed, so there is nothing to log before failing.
            if (priorValue == null) {
               throw new InconsistentDataStoreException("index entry missing");
            }
            // The delete is logged before the row id check, so undo puts the entry back even when
            // it referenced another row.
            undoLog.addDelete(map, oldKey, priorValue);
            if (!priorValue.equals(rowId)) {
               throw new InconsistentDataStoreException("unexpected row referenced by index");
            }

            // Insert the new key.
            final RID priorNewValue = map.put(newKey, rowId);
            // As in insert, the overwritten row id is logged as an update. The old key's logged
            // delete lets undo restore it as well.
            if (priorNewValue != null) {
               undoLog.addUpdate(map, newKey, priorNewValue);
               final H2Table<RID> table = getTable();
               final Database database = table.getDatabase();
               throw new ConstraintViolationException(
                  "violation of 'UNIQUE' constraint of index '%s' of table '%s' in database '%s'",
                  getName(), table.getName(), database.getName());
            }
            undoLog.addInsert(map, newKey);
         } catch (final MVStoreException ex) {
            throw new DataStoreAccessException(ex, "failed to update %s", getMapName());
         }
      }
   }

   @Override
   final void delete(final RID rowId, final Object[] values, final UndoLog undoLog) throws DataStoreAccessException {

      // Delete the key (or throw an exception if not found).
      final KeyT key = getKey(rowId, values);
      try {
         final MVMap<KeyT, RID> map = openMap();

         // Remove the key, or throw an exception if not found.
         final RID priorValue = map.remove(key);
         if (priorValue == null) {
            throw new InconsistentDataStoreException("index entry missing");
         }
         undoLog.addDelete(map, key, priorValue);
         // Logged before the check for the same reason as in update: undo must restore the entry
         // already removed from the map.
         if (!priorValue.equals(rowId)) {
            throw new InconsistentDataStoreException("unexpected row referenced by index");
         }
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "failed to remove from %s", getMapName());
      }
   }

   @Override
   protected final DataType<KeyT> getMapKeyDataType() {
      // The map key is the index key itself, so the map holds at most one row id per key.
      return m_keyDataType;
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

   private final DataType<KeyT> m_keyDataType;
}
