package egr.eai.impl.product.ocd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A wrapper for the result of a VS lookup given a line number.
 */
final class VSLookupByLineResult {

	/**
	 * The key to access the results map.
	 */
	static final class CacheKey {

		/**
		 * Compared by identity in equals, not by equals().
		 */
		private final OCDProductDb m_prodDb;

		private final String m_tableName;

		private final String m_colName;

		private final int m_lineNo;

		/**
		 * Part of the key so that value results and string-set results for the same table, column
		 * and line are cached apart.
		 */
		private final Class<?> m_valueType;

		/**
		 * Creates a new CacheKey.
		 *
		 * All arguments must be different from {@code null}.
		 *
		 * @param prodDb    DB being used.
		 * @param tableName The name of the table.
		 * @param colName   The name of the searched column.
		 * @param lineNo    The line number.
		 * @param fwdType   The type of the result values.
		 */
		CacheKey(OCDProductDb prodDb, String tableName, String colName, int lineNo, Class<?> fwdType) {
			assert prodDb != null;
			assert tableName != null;
			assert colName != null;
			assert fwdType != null;

			m_prodDb = prodDb;
			m_tableName = tableName;
			m_colName = colName;
			m_lineNo = lineNo;
			m_valueType = fwdType;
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
			// Equal databases are the same object, so they also give the same hash code.
			return m_prodDb == tmp.m_prodDb && m_lineNo == tmp.m_lineNo && m_colName.equals(tmp.m_colName) && m_valueType == tmp.m_valueType && m_tableName.equals(tmp.m_tableName);
		}

		/**
		 * Computes the hash code of this key.
		 * 
		 * @return The hash code of this key.
		 */
		@Override
		public int hashCode() {
			// Multiply-and-add over every field used by equals; int overflow simply wraps.
			int hash = 7;

			hash = 59 * hash + m_prodDb.hashCode();
			hash = 59 * hash + m_tableName.hashCode();
			hash = 59 * hash + m_colName.hashCode();
			hash = 59 * hash + m_lineNo;
			return 59 * hash + m_valueType.hashCode();
		}
	}

	/**
	 * The matching column values, or {@code null} if the results are a set of
	 * strings.
	 */
	private final ArrayList<PropValue> m_values;

	/**
	 * Same as {@code m_values}, but for results given as a set of strings.
	 */
	private final ArrayList<String> m_strSet;

	private final OCDProductDb m_prodDb;

	private final String m_tableName;

	private final String m_colName;

	/**
	 * Line number key.
	 */
	private final int m_lineNo;

	/**
	 * Estimated bytes, fixed at construction because the lists never change afterwards.
	 */
	private final int m_cacheCost;

	/**
	 * Creates a lookup result object.
	 *
	 * @param prodDb    The DB of the lookup search.
	 * @param tableName The name of the table.
	 * @param colName   The name of the searched column.
	 * @param lineNo    The line number.
	 * @param values    The matching column values.
	 */
	VSLookupByLineResult(OCDProductDb prodDb, String tableName, String colName, int lineNo, List<PropValue> values) {
		assert prodDb != null;
		assert tableName != null;
		assert colName != null;
		assert values != null;

		m_prodDb = prodDb;
		m_tableName = tableName;
		m_colName = colName;
		m_lineNo = lineNo;
		// Copied so later changes by the caller do not alter the cached result.
		m_values = new ArrayList<PropValue>(values);
		// Exactly one of m_values and m_strSet is non-null; getKeyForResultMap and the getters
		// rely on that.
		m_strSet = null;
		// The column name is not counted. Example: table "ABC" with 2 values costs 64 + 6 + 64 =
		// 134.
		m_cacheCost = 64 + 2 * m_tableName.length() + 32 * m_values.size();
	}

	/**
	 * Same as the constructor taking a list of values, but in this case the
	 * results are a set of strings.
	 */
	VSLookupByLineResult(OCDProductDb prodDb, String tableName, String colName, int lineNo, StringHashSet strSet) {
		assert prodDb != null;
		assert tableName != null;
		assert colName != null;
		assert strSet != null;

		m_prodDb = prodDb;
		m_tableName = tableName;
		m_colName = colName;
		m_lineNo = lineNo;
		m_values = null;
		m_strSet = new ArrayList<String>(strSet.size());
		strSet.copyTo(m_strSet);
		// Strings count 8 each: table "ABC" with 5 strings costs 64 + 6 + 40 = 110.
		m_cacheCost = 64 + 2 * m_tableName.length() + 8 * m_strSet.size();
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
	 * Retrieves the name of the table of the lookup search.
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
	 * Retrieves the line number being searched.
	 *
	 * @return The line number being searched.
	 */
	int getLineNumber() {
		return m_lineNo;
	}

	/**
	 * Retrieves the key used to access the results map.
	 *
	 * @return The key for the results map.
	 */
	CacheKey getKeyForResultMap() {
		// The type comes from whichever list is set. A key rebuilt from this result therefore
		// equals one built with PropValue.class or String.class for the same lookup.
		Class<?> rt = (m_values != null) ? PropValue.class : String.class;
		return new CacheKey(m_prodDb, m_tableName, m_colName, m_lineNo, rt);
	}

	/**
	 * Returns the search results given as values.
	 *
	 * @throws NullPointerException
	 *             The results are a set of strings.
	 * @return The search results given as values.
	 */
	List<PropValue> getValues() {
		// The unmodifiable view keeps the cached list read-only for callers.
		return Collections.unmodifiableList(m_values);
	}

	/**
	 * Returns the search results given as a set of strings.
	 *
	 * @throws NullPointerException
	 *             The results are given as values.
	 * @return The search results given as a set of strings.
	 */
	List<String> getStringSet() {
		return Collections.unmodifiableList(m_strSet);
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
