package egr.eai.impl.product.ocd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A wrapper for the result of a VS lookup given one or more values.
 */
final class VSLookupByValueResult {

	/**
	 * The key to access the results map.
	 */
	static final class CacheKey {

		private final OCDProductDb m_prodDb;

		private final String m_tableName;

		private final String m_colName;

		/**
		 * Held by reference, not copied. The list must not change while the key is in a map, or
		 * its hash no longer matches.
		 */
		private final List<PropValue> m_keys;

		/**
		 * Creates a new CacheKey.
		 *
		 * All arguments must be different from {@code null}.
		 *
		 * @param prodDb    DB being used.
		 * @param tableName The name of the table.
		 * @param colName   The name of the searched column.
		 * @param keys      The searched values.
		 */
		CacheKey(OCDProductDb prodDb, String tableName, String colName, List<PropValue> keys) {
			assert prodDb != null;
			assert tableName != null;
			assert colName != null;
			assert keys != null;

			m_prodDb = prodDb;
			m_tableName = tableName;
			m_colName = colName;
			m_keys = keys;
		}

		/**
		 * Tests this key against another object.
		 * 
		 * @param o
		 *            The object being tested for equality. If this is
		 *            {@code null} then comparison is {@code false}.
		 * @return Whether this key and the tested object are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CacheKey)) {
				return false;
			}

			CacheKey tmp = (CacheKey) o;
			// Keys compare element by element in order, so the same values in another order make a
			// different key.
			return m_prodDb == tmp.m_prodDb && m_colName.equals(tmp.m_colName) && m_tableName.equals(tmp.m_tableName) && m_keys.equals(tmp.m_keys);
		}

		/**
		 * Computes the hash code of this key.
		 * 
		 * @return The hash code of this key.
		 */
		@Override
		public int hashCode() {
			int hash = 3;
			hash = 19 * hash + m_prodDb.hashCode();
			hash = 19 * hash + m_tableName.hashCode();
			hash = 19 * hash + m_colName.hashCode();
			// Includes the list hash, which List defines from its elements in order.
			return 19 * hash + m_keys.hashCode();
		}
	}

	private final OCDProductDb m_prodDb;

	private final String m_tableName;

	private final String m_colName;

	/**
	 * The tested keys.
	 */
	private final ArrayList<PropValue> m_keys;

	/**
	 * The line numbers in the database that match the values searched.
	 */
	private final int[] m_lineNumbers;

	private final int m_cacheCost;

	/**
	 * Creates a lookup result object.
	 *
	 * @param prodDb    The DB of the lookup search.
	 * @param tableName The name of the table.
	 * @param colName   The name of the searched column.
	 * @param keys      The searched values.
	 * @param lineNums  The matching line numbers.
	 */
	VSLookupByValueResult(OCDProductDb prodDb, String tableName, String colName, List<PropValue> keys, int[] lineNums) {
		assert prodDb != null;
		assert tableName != null;
		assert colName != null;
		assert keys != null;
		assert lineNums != null;

		m_prodDb = prodDb;
		m_tableName = tableName;
		m_colName = colName;
		// Copied, and only exposed read-only afterwards, so keys made by getKeyForResultMap stay
		// stable.
		m_keys = new ArrayList<PropValue>(keys);
		// Copied so the caller cannot alter the cached line numbers later.
		m_lineNumbers = lineNums.clone();

		int keysCost = 32 * m_keys.size();
		// Example: table "T1" with 2 keys and 3 lines costs 64 + 4 + 64 + 12 = 144.
		m_cacheCost = 64 + 2 * m_tableName.length() + keysCost + 4 * m_lineNumbers.length;
	}

	/**
	 * Retrieves the DB of the lookup search.
	 * 
	 * @return The DB of the lookup search.
	 */
	OCDProductDb getProductDb() {
		return m_prodDb;
	}

	/**
	 * Retrieves the name of the table used from the lookup search.
	 *
	 * @return The name of the table.
	 */
	String getTableName() {
		return m_tableName;
	}

	/**
	 * Retrieves the name of the column (key or value) used for the lookup
	 * search.
	 *
	 * @return The name of the column.
	 */
	String getColumnName() {
		return m_colName;
	}

	/**
	 * Retrieves the values used for the lookup search.
	 *
	 * @return The searched values.
	 */
	List<PropValue> getKeys() {
		return Collections.unmodifiableList(m_keys);
	}

	/**
	 * Retrieves the key used to access the results map.
	 *
	 * @return The key for the results map.
	 */
	CacheKey getKeyForResultMap() {
		return new CacheKey(m_prodDb, m_tableName, m_colName, m_keys);
	}

	/**
	 * Retrieves the values of the lookup search.
	 *
	 * @return The table lines that match the keys.
	 */
	int[] getLineNumbers() {
		// Returns a copy so callers cannot alter the cached line numbers.
		return m_lineNumbers.clone();
	}

	/**
	 * Estimates the memory usage needed to cache this results object.
	 * 
	 * @return The estimated size of this object in bytes.
	 */
	int getCacheCost() {
		return m_cacheCost;
	}
}
