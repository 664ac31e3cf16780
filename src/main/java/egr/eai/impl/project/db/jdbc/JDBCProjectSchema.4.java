package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.db.IndexStatData;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchExpression;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.SortedArraySet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class JDBCProjectSchema extends Schema implements ProjectSchema {
	@Override public List<String> listFilterCompletions(short ddomId, ListCompletionsOptions options)
			throws ArgumentException, ProjectDatabaseException {
		ProjectAttribute attrType = options.getFilterAttribute();
		String prefix = options.getPrefix();
		String projectGroupPattern = options.getProjectGroupPattern();
		Integer limit = options.getLimit();

		if (attrType == null)
			throw new ArgumentException("options", "specification of filter attribute missing");
		// Shorter prefixes are rejected here. listSearchCompletions instead returns an empty list.
		if (prefix.length() < 2)
			throw new ArgumentException("options", "prefix must be at least two characters long");

		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append(
			"SELECT i.field_value, COUNT(*) AS cnt\n" +
			"  FROM project_store.filter_index_txt AS i\n");

		// The project table is joined only when the pattern restricts groups. "*" matches every
		// group, so the join is skipped.
		if (!projectGroupPattern.equals("*"))
		/*=MODULE=postgres*/
			stmt.append(
				"  JOIN project_store.project          AS p ON (i.proj_dbid = p.dbid)\n");

		/*=MODULE=postgres*/
		stmt.append("  WHERE i.ddom_id = ? AND i.attr_type = ?");
		stmt.addArg(ddomId).addArg(attrType);

		// Rows of plain attributes carry no address type, so only NULL addr_type rows may match.
		if (!attrType.isAddressOrContactAttribute()) {
			/*=MODULE=postgres*/
			stmt.append(" AND i.addr_type IS NULL");
		} else {
			AddressType addrType = options.getAddressType();
			if (addrType == null)
				throw new ArgumentException("options",
						"address or contact attribute requires specification of address type");

			/*=MODULE=postgres*/
			stmt.append(" AND i.addr_type = ?");
			stmt.addArg(addrType);
		}
		// A contact attribute needs both the address type checked above and a contact type.
		if (!attrType.isContactAttribute()) {
			/*=MODULE=postgres*/
			stmt.append(" AND i.contact_type IS NULL");
		} else {
			ContactType contactType = options.getContactType();
			if (contactType == null)
				throw new ArgumentException("options",
						"contact attribute requires specification of address and contact types");

			/*=MODULE=postgres*/
			stmt.append(" AND i.contact_type = ?");
			stmt.addArg(contactType);
		}

		// Case-insensitive matching uses the lowercased column with a prefix normalized the same
		// way.
		if (!options.getIgnoreCase()) {
			appendPrefixMatch(stmt, "i.field_value", prefix);
		} else {
			/*=MODULE=postgres*/
			appendPrefixMatch(stmt, "i.field_value_lc", normalizeCase(prefix));
		}

		appendProjectGroupPatternComparison(stmt, projectGroupPattern);
		stmt.append(/*=MODULE=postgres*/"\n");

		/*=MODULE=postgres*/
		stmt.append(
			"  GROUP BY i.field_value\n" +
			"  ORDER BY cnt DESC\n" +
			"  LIMIT ?");
		// Without a limit, at most 10 completions are returned, most frequent first.
		stmt.addArg(limit != null ? limit.intValue() : 10);
		/*=MODULE=postgres*/
		stmt.append(";");

		try (PreparedStatement pstmt = stmt.prepare(m_conn)) {
			ResultSet rs = pstmt.executeQuery();

			ArrayList<String> completions = new ArrayList<>();
			while (rs.next()) {
				String completion = rs.getString(1);
				completions.add(completion);
			}

			return completions;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to lookup filter completions");
		}
	}

	@Override public List<String> listSearchCompletions(short ddomId, ListCompletionsOptions options)
			throws ProjectDatabaseException {
		SearchExpression expr = new SearchExpression(options.getPrefix());
		// Only the last term is completed. The remaining terms restrict the result to matching
		// projects through a subquery.
		SearchExpression.Term lastTerm = expr.getAndRemoveLastTerm();
		if (lastTerm == null)
			return Immutable.emptyList();
		String prefix = lastTerm.term.getIndexValue();
		if (prefix.length() < 2)
			return Immutable.emptyList();

		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append(
			"SELECT i.term, COUNT(*) AS cnt\n");
		// With no other terms, the whole search index of the domain is searched.
		if (expr.isEmpty()) {
			/*=MODULE=postgres*/
			stmt.append(
				"  FROM project_store.search_index AS i\n");
		} else {
			/*=MODULE=postgres*/
			stmt.append(
				"  FROM (\n");

			AddressType addrType = options.getAddressType();
			appendSearchExpr(stmt, ddomId, addrType, expr);

			/*=MODULE=postgres*/
			stmt.append(
				"  ) AS r (dbid)\n" +
				"  JOIN project_store.search_index AS i ON (r.dbid = i.proj_dbid)\n");
		}

		String projectGroupPattern = options.getProjectGroupPattern();
		if (!projectGroupPattern.equals("*"))
		/*=MODULE=postgres*/
			stmt.append(
				"  JOIN project_store.project      AS p ON (i.proj_dbid = p.dbid)\n");

		/*=MODULE=postgres*/
		stmt.append(" WHERE i.ddom_id = ?");
		stmt.addArg(ddomId);

		appendPrefixMatch(stmt, "i.term", prefix);

		AddressType addrType = options.getAddressType();
		if (addrType == null) {
			/*=MODULE=postgres*/
			stmt.append(" AND i.addr_type IS NULL");
		} else {
			/*=MODULE=postgres*/
			stmt.append(" AND i.addr_type = ? IS NOT FALSE");
			stmt.addArg(addrType);
		}

		appendProjectGroupPatternComparison(stmt, projectGroupPattern);
		stmt.append(/*=MODULE=postgres*/"\n");

		/*=MODULE=postgres*/
		stmt.append(
			"  GROUP BY i.term\n" +
			"  ORDER BY cnt DESC\n" +
			"  LIMIT ?");
		Integer limit = options.getLimit();
		stmt.addArg(limit != null ? limit.intValue() : 10);
		/*=MODULE=postgres*/
		stmt.append(";");

		try (PreparedStatement pstmt = stmt.prepare(m_conn)) {
			ResultSet rs = pstmt.executeQuery();

			ArrayList<String> completions = new ArrayList<>();
			while (rs.next()) {
				// Each matched term is formatted with expr and the removed last term instead of
				// being returned bare.
				String completion = expr.format(lastTerm, rs.getString(1));
				completions.add(completion);
			}

			return completions;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to lookup search completions");
		}
	}

	@Override public void insertIndexStats(short ddomId, List<IndexStatData> data)
			throws ProjectDatabaseException {
		try {
			// The domain's statistics are replaced wholesale by deleting first. An empty list just
			// clears them.
			try (PreparedStatement pstmt = m_conn.prepareStatement(/*=MODULE=postgres*/"DELETE FROM project_store.index_stat WHERE ddom_id = ?;")) {
				pstmt.setShort(1, ddomId);
				pstmt.executeUpdate();
			}

			if (!data.isEmpty()) {
				try (PreparedStatement pstmt = m_conn.prepareStatement(
						/*=MODULE=postgres*/"INSERT INTO project_store.index_stat (ddom_id, attr_type, addr_type, contact_type, ignore_case, tstamp, total_entries, distinct_entries, min_value, max_value) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
					for (IndexStatData dit : data) {
						Short addrTypeVal = (dit.addr_type != null)
								? Short.valueOf(dit.addr_type.getDBValue()) : null;
						Short contactTypeVal = (dit.contact_type != null)
								? Short.valueOf(dit.contact_type.getDBValue()) : null;

						int invc = 0;
						// The ++invc order must match the column list of the INSERT.
						pstmt.setShort(++invc, ddomId);
						pstmt.setShort(++invc, dit.attr_type.getDBValue());
						// SMALLINT is given explicitly because addrTypeVal and contactTypeVal may
						// be null.
						pstmt.setObject(++invc, addrTypeVal, Types.SMALLINT);
						pstmt.setObject(++invc, contactTypeVal, Types.SMALLINT);
						pstmt.setBoolean(++invc, dit.ignore_case);
						// The timestamp is stored as epoch milliseconds, so sub-millisecond
						// precision is lost. 12:00:00.123456789 is read back at 272 as
						// 12:00:00.123.
						pstmt.setLong(++invc, dit.tstamp.toEpochMilli());
						pstmt.setLong(++invc, dit.total_entries);
						pstmt.setLong(++invc, dit.distinct_entries);
						pstmt.setString(++invc, dit.min_value);
						pstmt.setString(++invc, dit.max_value);

						pstmt.addBatch();
					}

					executeInsertBatch(pstmt, data.size());
				}
			}
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to insert index statistics");
		}
	}

	@Override public List<IndexStatData> lookupIndexStats(short ddomId)
			throws ProjectDatabaseException {
		try {
			try (PreparedStatement pstmt = m_conn.prepareStatement(
					/*=MODULE=postgres*/"SELECT attr_type, addr_type, contact_type, ignore_case, tstamp,\n" +
					/*=MODULE=postgres*/"       total_entries, distinct_entries, min_value, max_value\n" +
					/*=MODULE=postgres*/"  FROM project_store.index_stat\n" +
					/*=MODULE=postgres*/" WHERE ddom_id = ?;")) {
				pstmt.setShort(1, ddomId);

				ResultSet rs = pstmt.executeQuery();
				// No rows yields an immutable empty list, while rows yield a mutable ArrayList.
				if (!rs.next())
					return Immutable.emptyList();

				ArrayList<IndexStatData> result = new ArrayList<>();
				do {
					IndexStatData data = new IndexStatData();

					try {
						int outc = 0;
						data.attr_type = getProjectAttribute(rs, ++outc);
						data.addr_type = getAddressTypeOrNull(rs, ++outc);
						data.contact_type = getContactTypeOrNull(rs, ++outc);
						data.ignore_case = rs.getBoolean(++outc);
						data.tstamp = Instant.ofEpochMilli(rs.getLong(++outc));
						data.total_entries = rs.getLong(++outc);
						data.distinct_entries = rs.getLong(++outc);
						data.min_value = rs.getString(++outc);
						data.max_value = rs.getString(++outc);
					} catch (IllegalArgumentException | DateTimeException ex) {
						throw new PRDBDataException("invalid index statistics data: %s",
														ex.getMessage());
					}

					result.add(data);
				} while (rs.next());

				return result;
			}
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to lookup index statistics");
		}
	}

	@Override public IndexStatData analyzeIndex(short ddomId, ProjectAttribute attrType,
							AddressType addrType, ContactType contactType, boolean ignoreCase)
			throws ProjectDatabaseException {
		try {
			IndexStatData result = new IndexStatData();
			result.attr_type = attrType;
			result.addr_type = addrType;
			result.contact_type = contactType;
			result.ignore_case = ignoreCase;
			result.tstamp = Instant.now();

			String tableName;
			String fieldName;
			if (attrType.getType() == String.class) {
				tableName = "filter_index_txt";
				fieldName = (ignoreCase ? "field_value_lc" : "field_value");
			} else {
				tableName = "filter_index_num";
				fieldName = "field_value";
			}

			StmtBuilder sql = newStmtBuilder();

			/*=MODULE=postgres*/
			sql.append(
				"SELECT COUNT(").append(fieldName).append("),\n" +
				"       MIN(").append(fieldName).append("),\n" +
				"       MAX(").append(fieldName).append(")\n" +
				"  FROM project_store.").append(tableName).append("\n" +
				" WHERE ddom_id = ? AND attr_type = ?");
			sql.addArg(ddomId).addArg(attrType);

			// Address and contact filters apply only to the text index. IS NOT DISTINCT FROM lets
			// a null argument match NULL columns.
			if (attrType.getType() == String.class) {
				/*=MODULE=postgres*/
				sql.append(
					"\n" +
					"       AND addr_type IS NOT DISTINCT FROM ?\n");
				sql.addArg(addrType);

				/*=MODULE=postgres*/
				sql.append(
					"       AND contact_type IS NOT DISTINCT FROM ?");
				sql.addArg(contactType);
			}
			/*=MODULE=postgres*/
			sql.append(";");

			try (PreparedStatement pstmt = sql.prepare(m_conn)) {
				ResultSet rs = pstmt.executeQuery();
				// An aggregate without GROUP BY always returns exactly one row, even when nothing
				// matches. So a missing or extra row is impossible.
				if (!rs.next())
					throw new AssertionError();

				int outc = 0;
				result.total_entries = rs.getLong(++outc);

				if (attrType.getType() == String.class) {
					result.min_value = rs.getString(++outc);
					result.max_value = rs.getString(++outc);
				} else {
					// Numeric bounds are read as Long so that an empty match gives null instead of
					// 0. They are stored as strings like the text bounds.
					Long nvmin = rs.getObject(++outc, Long.class);
					Long nvmax = rs.getObject(++outc, Long.class);
					result.min_value = (nvmin != null) ? nvmin.toString() : null;
					result.max_value = (nvmax != null) ? nvmax.toString() : null;
				}

				if (rs.next())
					throw new AssertionError();
			}

			sql.clear();

			/*=MODULE=postgres*/
			sql.append(
				"SELECT COUNT(*) FROM\n" +
				"  (\n" +
				"    SELECT DISTINCT ").append(fieldName).append("\n" +
				"      FROM project_store.").append(tableName).append("\n" +
				"     WHERE ddom_id = ? AND attr_type = ?\n");
			sql.addArg(ddomId).addArg(attrType);

			if (attrType.getType() == String.class) {
				/*=MODULE=postgres*/
				sql.append(
					"           AND addr_type IS NOT DISTINCT FROM ?\n");
				sql.addArg(addrType);

				/*=MODULE=postgres*/
				sql.append(
					"           AND contact_type IS NOT DISTINCT FROM ?\n");
				sql.addArg(contactType);
			}
			/*=MODULE=postgres*/
			sql.append(
				"  ) AS sq;");

			try (PreparedStatement pstmt = sql.prepare(m_conn)) {
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
					throw new AssertionError();

				int outc = 0;
				result.distinct_entries = rs.getLong(++outc);

				if (rs.next())
					throw new AssertionError();
			}

			return result;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to analyze index");
		}
	}

	@Override public List<IndexStatData> analyzeIndex(short ddomId) throws ProjectDatabaseException {
		try {
			// All entries from both index tables share one timestamp.
			Instant tstamp = Instant.now();

			HashMap<IndexStats.Key, IndexStatBuilder<?>> map = new HashMap<>();
			// Both fetches fill one map keyed by IndexStats.Key.
			fetchFilterIndexNum(ddomId, map);
			fetchFilterIndexTxt(ddomId, map);

			return Immutable.map(map.values(), value -> value.toData(tstamp));
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to analyze index");
		}
	}

	@Override public int addPriceList(short ddomId, String plstId, String startup,
										String displayName) throws ProjectDatabaseException {
		// This names the column whose generated value getGeneratedKey returns.
		String[] key = { "dbid" };

		try {
			int dbid;

			try (PreparedStatement pstmtI = m_conn.prepareStatement(
					/*=MODULE=postgres*/"INSERT INTO project_store.price_list (ddom_id, plst_id, startup) VALUES (?, ?, ?);",
					key)) {
				pstmtI.setShort(1, ddomId);
				pstmtI.setString(2, plstId);
				pstmtI.setString(3, startup);

				if (pstmtI.executeUpdate() != 1)
					throw new AssertionError();

				dbid = getGeneratedKey(Integer.class, pstmtI).intValue();
			}

			try (PreparedStatement pstmtI = m_conn.prepareStatement(
					/*=MODULE=postgres*/"INSERT INTO project_store.plst_name (plst_dbid, lang, display_name) VALUES (?, ?, ?);")) {
				pstmtI.setInt(1, dbid);
				// The initial display name is stored under "und", the BCP 47 tag for an
				// undetermined language.
				pstmtI.setString(2, "und");
				pstmtI.setString(3, displayName);

				if (pstmtI.executeUpdate() != 1)
					throw new AssertionError();
			}

			return dbid;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to insert price list");
		}
	}

	@Override public boolean removePriceList(short ddomId, String plstId)
			throws ProjectDatabaseException {
		try {
			try (PreparedStatement pstmt = m_conn.prepareStatement(
					/*=MODULE=postgres*/"DELETE FROM project_store.price_list WHERE ddom_id = ? AND plst_id = ?;")) {
				pstmt.setShort(1, ddomId);
				pstmt.setString(2, plstId);

				// This returns true when at least one row was deleted.
				return pstmt.executeUpdate() != 0;
			}
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to remove price list");
		}
	}

	@Override public PriceListData lookupPriceList(short ddomId, String plstId)
			throws ProjectDatabaseException {
		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append("SELECT dbid, ddom_id, plst_id, startup"
				+ " FROM project_store.price_list"
				+ " WHERE ddom_id = ? AND plst_id = ?;");
		stmt.addArg(ddomId).addArg(plstId);

		return lookupPriceList(stmt);
	}

	@Override
	public PriceListData lookupPriceList(int dbid) throws ProjectDatabaseException {
		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append("SELECT dbid, ddom_id, plst_id, startup"
				+ " FROM project_store.price_list"
				+ " WHERE dbid = ?;");
		stmt.addArg(dbid);

		PriceListData data = lookupPriceList(stmt);
		// A lookup by dbid treats a missing row as a data error, unlike the lookup by plstId.
		if (data == null)
			throw new PRDBDataException("price list %d not found", dbid);
		return data;
	}

	@Override
	public String lookupPriceListId(int dbid) throws ProjectDatabaseException {
		try {
			try (PreparedStatement pstmt = m_conn.prepareStatement(
					/*=MODULE=postgres*/"SELECT plst_id"
						+ " FROM project_store.price_list"
						+ " WHERE dbid = ?;")) {
				pstmt.setInt(1, dbid);

				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
					throw new PRDBDataException("price list %d not found", dbid);

				String plstId = rs.getString(1);

				expectNoMoreRows(rs);
				return plstId;
			}
		} catch (SQLException ex){
			throw m_projDb.newPRDBException(ex, "failed to lookup price list ID");
		}
	}

	@Override public List<PriceListData> lookupPriceLists(short ddomId,
											String plstIdPattern) throws ProjectDatabaseException {
		plstIdPattern = ProjectDatabase.normalizePattern(plstIdPattern);
		// "*" means no LIKE filter. The same sqlPattern is used in all three queries so their row
		// sets stay aligned.
		String sqlPattern = (plstIdPattern.equals("*"))
				? "" : rewriteAsSQLPattern(plstIdPattern);

		try {
			// The three SELECTs must see the same rows. Otherwise a price list added between them
			// could yield permission or name rows with no entry in result.
			assert m_conn.getTransactionIsolation() >= Connection.TRANSACTION_SERIALIZABLE;

			StmtBuilder stmt = newStmtBuilder();

			/*=MODULE=postgres*/
			stmt.append(
				"SELECT dbid, plst_id, startup" +
				" FROM project_store.price_list" +
				" WHERE ddom_id = ?");
			stmt.addArg(ddomId);
			if (!sqlPattern.isEmpty()) {
				/*=MODULE=postgres*/
				stmt.append(" AND plst_id LIKE ?");
				stmt.addArg(sqlPattern);
			}
			/*=MODULE=postgres*/
			stmt.append(
				" ORDER BY dbid;");

			ArrayList<PriceListData> result = new ArrayList<>();
			try (PreparedStatement pstmt = stmt.prepare(m_conn)) {
				ResultSet rs = pstmt.executeQuery();

				while (rs.next()) {
					PriceListData data = new PriceListData();

					int outc = 0;
					data.dbid = Integer.valueOf(rs.getInt(++outc));
					// ddom_id comes from the argument and is not selected. Roles and names start
					// empty and are filled by the later queries.
					data.ddom_id = ddomId;
					data.plst_id = rs.getString(++outc);
					data.startup = rs.getString(++outc);
					data.user_roles = new SortedArraySet<>();
					data.display_names = new LanguageMap<>();

					result.add(data);
				}
			}

			// This return is needed, not just a shortcut: with an empty list, it.next() below
			// would throw before any row is read.
			if (result.isEmpty())
				return result;
			// we're sorting by 'dbid' now, which incidentally is how 'result' is already sorted

			stmt.clear();

			/*=MODULE=postgres*/
			stmt.append(
				"SELECT p.plst_dbid, p.user_role"
					+ "  FROM project_store.price_list      AS l"
					+ "  JOIN project_store.plst_permission AS p ON (l.dbid = p.plst_dbid)"
					+ " WHERE l.ddom_id = ?");
			stmt.addArg(ddomId);
			if (!sqlPattern.isEmpty()) {
				/*=MODULE=postgres*/
				stmt.append(" AND l.plst_id LIKE ?");
				stmt.addArg(sqlPattern);
			}
			/*=MODULE=postgres*/
			stmt.append(" ORDER BY p.plst_dbid;");

			try (PreparedStatement pstmt = stmt.prepare(m_conn)) {
				Iterator<PriceListData> it = result.iterator();
				PriceListData data = it.next();

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					int dbid = rs.getInt(1);
					// Both this query and the first one sort by dbid and filter on the same
					// ddom_id and pattern, so the cursor only moves forward. A plst_dbid not in
					// result would make it.next() throw NoSuchElementException.
					while (data.dbid.intValue() != dbid) {
						data = it.next();
					}

					data.user_roles.add(rs.getString(2));
				}
			}

			stmt.clear();

			/*=MODULE=postgres*/
			stmt.append(
				"SELECT n.plst_dbid, n.lang, n.display_name"
					+ "  FROM project_store.price_list AS l"
					+ "  JOIN project_store.plst_name  AS n ON (l.dbid = n.plst_dbid)"
					+ " WHERE l.ddom_id = ?");
			stmt.addArg(ddomId);
			if (!sqlPattern.isEmpty()) {
				/*=MODULE=postgres*/
				stmt.append(" AND l.plst_id LIKE ?");
				stmt.addArg(sqlPattern);
			}
			/*=MODULE=postgres*/
			stmt.append(" ORDER BY n.plst_dbid;");

			try (PreparedStatement pstmt = stmt.prepare(m_conn)) {
				Iterator<PriceListData> it = result.iterator();
				PriceListData data = it.next();

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					int dbid = rs.getInt(1);
					// This uses the same forward-only merge as the permission rows. It relies on
					// ORDER BY n.plst_dbid and on the same filter as the price_list query.
					while (data.dbid.intValue() != dbid) {
						data = it.next();
					}

					LanguageTag lang = getLanguageTag(rs, 2);
					String display = rs.getString(3);
					data.display_names.put(lang, display);
				}
			}

			return result;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to lookup price lists");
		}
	}

	@Override public void updatePriceList(short ddomId, String plstId, Optional<String> startup,
								Optional<Set<String>> userRoles,
								Optional<LanguageMap<String>> displayNames)
			throws ArgumentException, ProjectDatabaseException {
		Integer dbid;
		try {
			// Only the dbid lookup runs here. The delegated update at 656 handles its own SQL
			// errors.
			dbid = fetchPriceListDBID(ddomId, plstId);
			if (dbid == null)
				throw new ArgumentException("plstId", "unknown price list");
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to update price list");
		}

		updatePriceList(ddomId, dbid.intValue(), startup, userRoles, displayNames);
	}
}
