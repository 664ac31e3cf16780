/*
 * Records each completed change to an H2 map, so a partly finished table or index operation can be
 * reversed. Every add method appends an action holding the map, the key and, where needed, the
 * earlier value. undo walks the actions from newest to oldest, so later changes are reversed
 * before earlier ones. Each kind of action asserts the map state its reversal expects.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.generic.Util;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;

import java.util.ArrayList;

/**
 * The {@code UndoLog} records actions of {@link H2Table} and {@link H2Index}
 * API methods that modify the state of underlying H2 maps. In case a modification fails,
 * the log may be used to undo all previously completed modifications by invoking {@link #undo}.
 */
final class UndoLog {

   <K, V> void addInsert(final MVMap<K, V> map, final K key) {
      // An insert is reversed by removing the key, so no earlier value is needed.
      m_log.add(new InsertAction<K, V>(map, key));
   }

   <K, V> void addUpdate(final MVMap<K, V> map, final K key, final V oldValue) {
      m_log.add(new UpdateAction<K, V>(map, key, oldValue));
   }

   <K, V> void addDelete(final MVMap<K, V> map, final K key, final V oldValue) {
      m_log.add(new DeleteAction<K, V>(map, key, oldValue));
   }

   void undo() throws DataStoreAccessException {
      try {
         // Reverse order matters: for example, a delete followed by an insert on the same map is
         // reversed by first removing the new key and then restoring the old one.
         for (final Action<?, ?> action : Util.gNewReverseIterable(m_log)) {
            action.undo();
         }
      } catch (final MVStoreException ex) {
         throw new DataStoreAccessException(ex, "undo failed");
      }
   }

   private static abstract class Action<K, V> {

      Action(final MVMap<K, V> map, final K key) {
         assert map != null;
         assert key != null;

         m_map = map;
         m_key = key;
      }

      abstract void undo();

      protected final MVMap<K, V> m_map;
      protected final K m_key;
   }

   private static final class InsertAction<K, V> extends Action<K, V> {

      InsertAction(final MVMap<K, V> map, final K key) {
         super(map, key);
      }

      @Override
      void undo() {
         // The key must still be present, since it was inserted by the action being reversed.
         final V value = m_map.remove(m_key);
         assert value != null;
      }
   }

   private static final class UpdateAction<K, V> extends Action<K, V> {

      UpdateAction(final MVMap<K, V> map, final K key, final V oldValue) {
         super(map, key);

         assert oldValue != null;
         m_oldValue = oldValue;
      }

      @Override
      void undo() {
         // The key must still hold a value, since the recorded update left one there.
         final V value = m_map.put(m_key, m_oldValue);
         assert value != null;
      }

      private final V m_oldValue;
   }

   private static final class DeleteAction<K, V> extends Action<K, V> {

      DeleteAction(final MVMap<K, V> map, final K key, final V oldValue) {
         super(map, key);

         assert oldValue != null;
         m_oldValue = oldValue;
      }

      @Override
      void undo() {
         final V value = m_map.put(m_key, m_oldValue);
         // The key must be absent, since it was removed by the action being reversed.
         assert value == null;
      }

      private final V m_oldValue;
   }

   private final ArrayList<Action<?, ?>> m_log = new ArrayList<Action<?, ?>>();
}
