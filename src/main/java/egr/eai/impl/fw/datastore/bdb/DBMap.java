/*
 * Wraps one opened JE Database with a key binding and a value binding, turning typed keys and
 * values into DatabaseEntry bytes on each call and back again on reads. The open methods resolve
 * the bindings and options, then call Environment.openDatabase, and the map holds the returned
 * handle until close. Iteration goes through a cursor held by an Iterator that reads one entry
 * ahead and must itself be closed.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import egr.generic.Pair;

import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Berkeley DB JE database seen as a map: keys and values pass through a binding each. The
 * transaction handle of each operation may be null for a non-transactional database.
 */
final class DBMap<K, V> {
	/**
	 * Opens the named database with bindings for the given classes; {@code Object.class} takes
	 * the self-describing {@link ObjectBinding}.
	 */
	static <K, V> DBMap<K, V> open(Environment env, Transaction trx, String name,
								   Class<K> keyType, Class<V> valueType, DBOption... options) {
		// Bindings come from getBinding, which throws IllegalArgumentException for a class without
		// one before any database is opened.
		return open(env, trx, name, getBinding(keyType), getBinding(valueType), options);
	}
	
	static <K, V> DBMap<K, V> open(Environment env, Transaction trx, String name,
								   Binding<K> keyBinding, Binding<V> valueBinding, Set<DBOption> options) {
		// The option set becomes an array so both non-private forms share one private open.
		return open(env, trx, name, keyBinding, valueBinding, options.toArray(new DBOption[options.size()]));
	}
	
	private static <K, V> DBMap<K, V> open(Environment env, Transaction trx, String name,
										   Binding<K> keyBinding, Binding<V> valueBinding, DBOption[] options) {
		// DBOption.getConfig builds the database configuration from the options; JE exceptions
		// from openDatabase are not caught here.
		Database db = env.openDatabase(trx, name, DBOption.getConfig(options));
		return new DBMap<>(db, keyBinding, valueBinding);
	}
	
	private DBMap(Database db, Binding<K> keyBinding, Binding<V> valueBinding) {
		m_db = db;
		m_keyBinding = keyBinding;
		m_valueBinding = valueBinding;
	}
	
	Database getHandle() {
		return m_db;
	}
	
	/**
	 * Returns the value stored under the key, or null if there is none.
	 */
	V get(Transaction trx, K key) {
		DatabaseEntry data = new DatabaseEntry();
		OperationStatus status = m_db.get(trx, keyEntry(key), data, LockMode.DEFAULT);
		// Any status but SUCCESS yields null without decoding the empty data entry.
		return ( status == OperationStatus.SUCCESS ) ? m_valueBinding.entryToObject(data) : null;
	}
	
	void put(Transaction trx, K key, V value) {
		// Overwrites any existing value under the key; the returned status is ignored.
		m_db.put(trx, keyEntry(key), valueEntry(value));
	}
	
	/**
	 * Stores the value only if the key is absent; returns whether it was stored.
	 */
	boolean putNoOverwrite(Transaction trx, K key, V value) {
		return m_db.putNoOverwrite(trx, keyEntry(key), valueEntry(value)) == OperationStatus.SUCCESS;
	}
	
	/**
	 * Returns whether there was an entry to delete.
	 */
	boolean delete(Transaction trx, K key) {
		return m_db.delete(trx, keyEntry(key)) == OperationStatus.SUCCESS;
	}
	
	/**
	 * Iterates over all entries in key order; the iterator must be closed.
	 */
	Iterator<K, V> iterator(Transaction trx) {
		return new Iterator<>(this, m_db.openCursor(trx, CursorConfig.DEFAULT));
	}
	
	void close() {
		m_db.close();
	}
	
	private DatabaseEntry keyEntry(K key) {
		DatabaseEntry entry = new DatabaseEntry();
		m_keyBinding.objectToEntry(key, entry);
		return entry;
	}
	
	private DatabaseEntry valueEntry(V value) {
		DatabaseEntry entry = new DatabaseEntry();
		m_valueBinding.objectToEntry(value, entry);
		return entry;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> Binding<T> getBinding(Class<T> type) {
		// Object.class takes ObjectBinding; every other class is looked up in Bindings, where a
		// null result means the type has none.
		Binding<?> binding = ( type == Object.class ) ? ObjectBinding.INSTANCE : Bindings.getInstance(type);
		if ( binding == null )
			throw new IllegalArgumentException("no binding for " + type);
		// Unchecked: relies on Bindings.getInstance(type) returning a binding for exactly that
		// type.
		return (Binding<T>)binding;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	static final class Iterator<K, V> implements java.util.Iterator<Pair<K, V>>, AutoCloseable {
		private Iterator(DBMap<K, V> map, Cursor cursor) {
			m_map = map;
			m_cursor = cursor;
		}
		
		@Override
		public boolean hasNext() {
			// Reads one entry ahead into m_next; m_done stops further cursor reads once getNext
			// has reported the end, so repeated hasNext calls neither skip nor re-read entries.
			if ( m_next == null && !m_done ) {
				DatabaseEntry key = new DatabaseEntry();
				DatabaseEntry data = new DatabaseEntry();
				if ( m_cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS ) {
					m_next = new Pair<>(m_map.m_keyBinding.entryToObject(key),
										m_map.m_valueBinding.entryToObject(data));
				}
				else {
					m_done = true;
				}
			}
			return m_next != null;
		}
		
		@Override
		public Pair<K, V> next() {
			if ( !hasNext() )
				throw new NoSuchElementException();
			Pair<K, V> next = m_next;
			// Clearing m_next makes the following hasNext advance the cursor.
			m_next = null;
			return next;
		}
		
		@Override
		public void close() {
			// Closes only the cursor; the map stays open.
			m_cursor.close();
		}
		
		private final DBMap<K, V> m_map;
		private final Cursor m_cursor;
		private Pair<K, V> m_next;
		private boolean m_done;
	}
	
	private final Database m_db;
	private final Binding<K> m_keyBinding;
	private final Binding<V> m_valueBinding;
}
