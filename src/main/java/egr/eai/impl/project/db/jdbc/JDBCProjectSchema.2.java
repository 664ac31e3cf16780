package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.ProjectSettingsData;
import egr.eai.impl.project.db.SearchExpression;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.store.ProjectURI;
import egr.eai.impl.project.store.UserPermissions;
import egr.eai.project.addr.AddressType;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

/////////////////////////////////////////////////////////////////////
/// Implementation-side representation of the project store schema //
////////////////////////////////////////////////////////////////////

final class JDBCProjectSchema extends Schema implements ProjectSchema
{
	/**
	 * Maps each ProjectAttribute to the column FilterBuilder uses when filtering on it.
	 */
	private static final Map<ProjectAttribute, String> s_attrColumnMap = buildAttributeColumnMap();

///////////////
// Overrides //
//////////////

	@Override
	public Collection<SettingsData> lookupAllSettings(final int proj_dbid) throws ProjectDatabaseException
	{
		final String sql =
			"SELECT id, proj_name, proj_number, description, ext_ref_number, " +
			"      ext_ref_text, cust_number, ext_cust_id, cust_remarks, company, " +
			"      gen_agrmt_no, keywords, proj_date, valid_to " +
		    " FROM project_store.settings " +
			"WHERE proj_dbid = ?;";

		try(final PreparedStatement stmt = m_conn.prepareStatement(sql))
		{
			stmt.setInt(1, proj_dbid);

			final ResultSet rs = stmt.executeQuery();
			final ArrayList<SettingsData> list = new ArrayList<>();

			while(rs.next())
			{
				// Columns are read by 1-based position through ++col, so the order here must match
				// the SELECT list.
				int col = 0;
				final SettingsData data = new SettingsData();

				// Parse failures in a row surface as IllegalArgumentException and are reported as
				// invalid stored data rather than SQL errors.
				try
				{
					data.id             = rs.getInt(++col);
					data.proj_dbid      = proj_dbid;
					data.proj_name      = getOptionalString(rs, ++col);
					data.proj_number    = getOptionalString(rs, ++col);
					data.description    = getOptionalString(rs, ++col);
					data.ext_ref_number = getOptionalString(rs, ++col);
					data.ext_ref_text   = getOptionalString(rs, ++col);
					data.cust_number    = getOptionalString(rs, ++col);
					data.ext_cust_id    = getOptionalString(rs, ++col);
					data.cust_remarks   = getOptionalString(rs, ++col);
					data.company        = getOptionalString(rs, ++col);
					data.gen_agrmt_no   = getOptionalString(rs, ++col);
					data.keywords       = parseKeywords(rs, ++col);
					// getObject returns null for a NULL date instead of failing.
					data.proj_date      = rs.getObject(++col, LocalDate.class);
					data.valid_to       = rs.getObject(++col, LocalDate.class);
				}
				catch(IllegalArgumentException e)
				{
					throw new PRDBDataException("invalid settings: %s",
					                            e.getMessage());
				}

				list.add(data);
			}

			return list;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup project settings");
		}
	}

////////////////////////////////////////

	@Override
	public List<ProjectSettingsData> lookupAllProjectSettings(ListProjectsOptions options,
	                                                          short ddomId, UserPermissions perms)
		throws ArgumentException, ProjectDatabaseException
	{
		final FilterBuilder fbuilder = new FilterBuilder(m_projDb, options, ddomId,
		                                                 s_attrColumnMap);
		final FilterBuilder.IndexNode indexNode = fbuilder.getIndex();

		var searchExpr = new SearchExpression(options.getSearchExpression());
		if(searchExpr.isEmpty())
			searchExpr = null;

		final StmtBuilder query = newStmtBuilder();

		// This select list is repeated in the other lookupAllProjectSettings. Both result sets go
		// through decodeProjectSettingsData, so column order must stay the same in both.
		query.append(
			"SELECT p.dbid, p.ddom_id, p.proj_group, p.proj_id, p.ctime, p.curr_version,\n" +
			"       p.created_by, p.lock_id, p.lock_user, p.lock_time,\n" +
			"       p.lock_exp_time > CURRENT_TIMESTAMP,\n" +
			"       v.version, v.proj_state, v.mtime, v.settings_id, v.addr_set_id,\n" +
			"       v.obk_file_id, v.plst_dbid, v.modified_by, v.auto_delete,\n" +
			"       s.id, s.proj_name, s.proj_number, s.description, s.ext_ref_number,\n" +
			"       s.ext_ref_text, s.cust_number, s.ext_cust_id, s.cust_remarks,\n" +
			"       s.company, s.gen_agrmt_no, s.keywords, s.proj_date, s.valid_to,\n" +
			"       g.pns_dbid\n"
		);

		// With neither a search expression nor an index filter, project is read directly.
		// Otherwise the candidate dbids come from a subquery aliased r(dbid) and are joined back
		// to project.
		if(searchExpr == null && indexNode == null)
		{
			query.append(
				"  FROM project_store.project  AS p\n"
			);
		}
		else
		{
			query.append("" +
				"  FROM (\n"
			);

			if(indexNode == null)
			{
				appendSearchExpr(query, ddomId, options.getAddressType(), searchExpr);
			}
			else if(searchExpr == null)
			{
				// The numeric argument is the indentation of the generated SQL text.
				indexNode.build(query, 4);
				query.append("\n");
			}
			else
			{
				// When both are given, INTERSECT keeps only dbids produced by both the search
				// expression and the index filter.
				query.append("" +
					"    (\n"
				);

				appendSearchExpr(query, ddomId, options.getAddressType(), searchExpr);

				query.append("" +
					"    ) INTERSECT (\n"
				);

				indexNode.build(query, 6);

				query.append("" +
					"    )\n"
				);
			}

			query.append("" +
				"  ) AS r (dbid)\n" +
				"  JOIN project_store.project    AS p ON (r.dbid = p.dbid)\n"
			);
		}

		query.append("" +
			"  JOIN project_store.version       AS v ON (p.dbid = v.proj_dbid AND\n" +
			"                                            p.curr_version = v.version)\n" +
			"  JOIN project_store.settings      AS s ON (v.settings_id = s.id)\n" +
			"  JOIN project_store.project_group AS g ON (p.ddom_id = g.ddom_id AND\n" +
			"                                            p.proj_group = g.pgrp_id)\n"
		);

		appendAddressContactJoins(query, fbuilder);

		// WHERE TRUE lets every following condition start with AND, whether or not the ddom_id
		// condition below is added.
		query.append("  WHERE TRUE");

		// ddom_id is only restricted here when no subquery is used. In the other branches ddomId
		// is handed to the search and index builders instead.
		if(searchExpr == null && indexNode == null)
		{
			query.append(" AND p.ddom_id = ?");
			query.addArg(ddomId);
		}

		appendProjectGroupPatternComparison(
			query,
			options.getProjectGroupPattern()
		);

		query.append("\n");

		appendListPermissionCheck(query, ddomId, perms);
		appendFilter(query, fbuilder);

		appendOrderBy(query, options.getOrderBy(), "p.dbid");
		appendLimit(query, options);

		query.append(";");

		try(final PreparedStatement stmt = query.prepare(m_conn))
		{
			final ResultSet rs = stmt.executeQuery();
			final ArrayList<ProjectSettingsData> list = new ArrayList<>();

			while(rs.next())
				list.add(decodeProjectSettingsData(rs));

			return list;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup project data");
		}
	}

////////////////////////////////////////

	@Override
	public List<ProjectSettingsData> lookupAllProjectSettings(ListProjectsOptions options,
	                                                          ProjectURI uri, short ddomId,
	                                                          UserPermissions perms)
		throws ArgumentException, ProjectDatabaseException
	{
		// A URI always carries a project group, while its version may be absent. Rows are never
		// locked on this path.
		final Optional<String> projGroup = Optional.of(uri.proj_group);
		final OptionalInt version = Util.gOfNullable(uri.version);

		return lookupAllProjectSettings(options, ddomId, uri.proj_id, projGroup, version, perms, false);
	}

////////////////////////////////////////

	@Override
	public List<ProjectSettingsData> lookupAllProjectSettings(ListProjectsOptions options, short ddomId,
	                                                          UUID proj_id, Optional<String> projGroup,
	                                                          OptionalInt version, UserPermissions perms,
	                                                          boolean lockRows)
		throws ArgumentException, ProjectDatabaseException
	{
		final FilterBuilder fbuilder = new FilterBuilder(m_projDb, options, ddomId,
		                                                 s_attrColumnMap);

		final StmtBuilder query = newStmtBuilder();

		// Unlike the list query, the version join does not restrict to curr_version. Without a
		// version argument, every version of the project is returned, ordered by v.version by
		// default.
		query.append(
			"SELECT p.dbid, p.ddom_id, p.proj_group, p.proj_id, p.ctime, p.curr_version,\n" +
			"       p.created_by, p.lock_id, p.lock_user, p.lock_time,\n" +
			"       p.lock_exp_time > CURRENT_TIMESTAMP,\n" +
			"       v.version, v.proj_state, v.mtime, v.settings_id, v.addr_set_id,\n" +
			"       v.obk_file_id, v.plst_dbid, v.modified_by, v.auto_delete,\n" +
			"       s.id, s.proj_name, s.proj_number, s.description, s.ext_ref_number,\n" +
			"       s.ext_ref_text, s.cust_number, s.ext_cust_id, s.cust_remarks,\n" +
			"       s.company, s.gen_agrmt_no, s.keywords, s.proj_date, s.valid_to,\n" +
			"       g.pns_dbid\n" +
			"  FROM project_store.project       AS p\n" +
			"  JOIN project_store.version       AS v ON (p.dbid = v.proj_dbid)\n" +
			"  JOIN project_store.settings      AS s ON (v.settings_id = s.id)\n" +
			"  JOIN project_store.project_group AS g ON (p.ddom_id = g.ddom_id AND\n" +
			"                                            p.proj_group = g.pgrp_id)\n"
		);

		appendAddressContactJoins(query, fbuilder);

		query.append("  WHERE p.ddom_id = ? AND p.proj_id = ?");
		query.addArg(ddomId).addArg(proj_id);

		if(projGroup.isPresent())
		{
			query.append(" AND p.proj_group = ?");
			query.addArg(projGroup.get());
		}

		if(version.isPresent())
		{
			query.append(" AND v.version = ?");
			query.addArg(version.getAsInt());
		}

		query.append("\n");

		appendListPermissionCheck(query, ddomId, perms);
		appendFilter(query, fbuilder);
		appendOrderBy(query, options.getOrderBy(), "v.version");
		appendLimit(query, options);

		// Rows are locked only on request and only for MVCC databases. OF p, where supported,
		// limits the lock to project rows.
		if(lockRows && isMultiVersionConcurrencyControl())
		{
			query.append(" FOR ").append(is_SELECT_FOR_SHARE_supported() ? "SHARE" : "UPDATE");
			if(is_SELECT_FOR_UPDATE_OF_supported())
				query.append(" OF p");
		}

		query.append(";");

		try(final PreparedStatement stmt = query.prepare(m_conn))
		{
			final ResultSet rs = stmt.executeQuery();
			final ArrayList<ProjectSettingsData> list = new ArrayList<>();

			while(rs.next())
				list.add(decodeProjectSettingsData(rs));

			return list;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup project data");
		}
	}

////////////////////////////////////////

	@Override
	public int insertAddress(final AddressData data) throws ProjectDatabaseException
	{
		final String sql =
			"INSERT INTO project_store.address " +
			" (proj_dbid, addr_type, addr_number, addr_id, title, name1, name2, name3, name4, " +
			"  street, street2, country_code, postal_code, location, district, region_code, " +
			"  po_box, tax_code, tax_code_eu, tax_code_usa, comm_addrs, contact_set_id) " +
			" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

		final String[] keyColumns = { "id" };
		try(final PreparedStatement stmt = m_conn.prepareStatement(sql, keyColumns))
		{
			int col = 0;

			stmt.setInt   (++col, data.proj_dbid);
			stmt.setShort (++col, data.addr_type.getDBValue());
			// Empty strings are stored as NULL.
			stmt.setString(++col, emptyToNull(data.addr_number));
			stmt.setString(++col, data.addr_id != null ? data.addr_id.toString() : null);
			stmt.setString(++col, emptyToNull(data.title));
			stmt.setString(++col, emptyToNull(data.name1));
			stmt.setString(++col, emptyToNull(data.name2));
			stmt.setString(++col, emptyToNull(data.name3));
			stmt.setString(++col, emptyToNull(data.name4));
			stmt.setString(++col, emptyToNull(data.street));
			stmt.setString(++col, emptyToNull(data.street2));
			stmt.setString(++col, emptyToNull(data.country_code));
			stmt.setString(++col, emptyToNull(data.postal_code));
			stmt.setString(++col, emptyToNull(data.location));
			stmt.setString(++col, emptyToNull(data.district));
			stmt.setString(++col, emptyToNull(data.region_code));
			stmt.setString(++col, emptyToNull(data.po_box));
			stmt.setString(++col, emptyToNull(data.tax_code));
			stmt.setString(++col, emptyToNull(data.tax_code_eu));
			stmt.setString(++col, emptyToNull(data.tax_code_usa));
			stmt.setString(++col, formatArray(data.comm_addrs, address -> address.toString()));
			// setObject with an explicit type lets a null contact_set_id be written as SQL NULL.
			stmt.setObject(++col, data.contact_set_id, Types.INTEGER);

			// Exactly one row must be inserted, or the generated key below would not belong to
			// this address.
			if(stmt.executeUpdate() != 1)
				throw new AssertionError();

			final int id = getGeneratedKey(Integer.class, stmt);
			// The generated id is also written back into data.
			data.id = id;
			return id;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new address data");
		}
	}

////////////////////////////////////////

	@Override
	public Collection<AddressData> lookupAddresses(final int proj_dbid) throws ProjectDatabaseException
	{
		final String sql =
			"SELECT id, addr_type, addr_number, addr_id, title, name1, name2, name3, name4," +
			"       street, street2, country_code, postal_code, location, district," +
			"       region_code, po_box, tax_code, tax_code_eu, tax_code_usa, comm_addrs," +
			"       contact_set_id" +
			"  FROM project_store.address" +
			"  WHERE proj_dbid = ?;";

		try(final PreparedStatement stmt = m_conn.prepareStatement(sql))
		{
			stmt.setInt(1, proj_dbid);
			final ResultSet rs = stmt.executeQuery();
			final ArrayList<AddressData> list = new ArrayList<>();

			while(rs.next())
			{
				final AddressData data = new AddressData();
				try
				{
					int col = 0;
					data.id              = rs.getInt(++col);
					data.proj_dbid       = proj_dbid;
					data.addr_type       = AddressType.fromDBValue(rs.getShort(++col));
					data.addr_number     = getOptionalString(rs, ++col);
					data.addr_id         = addressIdFromString(rs.getString(++col));
					data.title           = getOptionalString(rs, ++col);
					data.name1           = getOptionalString(rs, ++col);
					data.name2           = getOptionalString(rs, ++col);
					data.name3           = getOptionalString(rs, ++col);
					data.name4           = getOptionalString(rs, ++col);
					data.street          = getOptionalString(rs, ++col);
					data.street2         = getOptionalString(rs, ++col);
					data.country_code    = getOptionalString(rs, ++col);
					data.postal_code     = getOptionalString(rs, ++col);
					data.location        = getOptionalString(rs, ++col);
					data.district        = getOptionalString(rs, ++col);
					data.region_code     = getOptionalString(rs, ++col);
					data.po_box          = getOptionalString(rs, ++col);
					data.tax_code        = getOptionalString(rs, ++col);
					data.tax_code_eu     = getOptionalString(rs, ++col);
					data.tax_code_usa    = getOptionalString(rs, ++col);
					data.comm_addrs      = parseCommunicationAddresses(rs, ++col);
					// Read as Integer so that NULL stays null instead of turning into 0.
					data.contact_set_id  = rs.getObject(++col, Integer.class);
				}
				catch(IllegalArgumentException e)
				{
					throw new PRDBDataException("invalid address data: " + e.getMessage());
				}

				list.add(data);
			}

			return list;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup address data");
		}
	}

////////////////////////////////////////

	@Override
	public Integer insertAddressSet(final int projDbid,
	                                final Map<Integer, AddressType> addrSet)
		throws ProjectDatabaseException
	{
		final int size = addrSet.size();
		// An empty set is stored as null, and no rows are inserted.
		if(size == 0)
			return null;

		final Integer[] ids = addrSet.keySet().toArray(new Integer[size]);
		Arrays.sort(ids);

		// The hash is computed over the IDs sorted ascending, so equal key sets give equal hashes
		// whatever the map's iteration order. Int arithmetic wraps silently on overflow. Example:
		// IDs 3 and 7 give (0 * 31 + 3) * 31 + 7 = 100.
		int idHash = 0;
		for(final int id : ids)
			idHash = (idHash * 31) + id;

		final String idSetInsertSQL = "" +
			"INSERT INTO project_store.addr_set_id (proj_dbid, addr_id_hash) VALUES (?, ?);";

		/*** insert into addr_set_id table ***/

		final String[] keyColumns = { "id" };
		// The addr_set_id row is inserted first, because its generated id becomes the id shared by
		// every addr_set row of this set.
		final int addrSetId;
		try(final PreparedStatement stmt = m_conn.prepareStatement(idSetInsertSQL, keyColumns))
		{
			int col = 0;
			stmt.setInt(++col, projDbid);
			stmt.setInt(++col, idHash);

			if(stmt.executeUpdate() != 1)
				throw new AssertionError();

			addrSetId = getGeneratedKey(Integer.class, stmt);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert address set ID");
		}

		final String setInsertSQL = "" +
			"INSERT INTO project_store.addr_set (id, addr_id, addr_type) VALUES (?, ?, ?);";

		/*** insert into addr_set ***/

		try(final PreparedStatement stmt = m_conn.prepareStatement(setInsertSQL))
		{
			for(final Map.Entry<Integer, AddressType> entry : addrSet.entrySet())
			{
				final int addrId     = entry.getKey();
				final AddressType at = entry.getValue();

				int col = 0;
				stmt.setInt(++col, addrSetId);
				stmt.setInt(++col, addrId);
				stmt.setShort(++col, at.getDBValue());
				stmt.addBatch();
			}

			// The batch holds one row per map entry, so size is the number of rows it should
			// insert.
			executeInsertBatch(stmt, size);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert address set");
		}

		return addrSetId;
	}

////////////////////////////////////////

	@Override
	public Integer lookupAddressSet(final int projDbid, final Set<Integer> addrIds)
		throws ProjectDatabaseException
	{
		// An empty set never has a stored id, which matches insertAddressSet returning null for
		// it.
		final int size = addrIds.size();
		if(size == 0)
			return null;

		final Integer[] ids = addrIds.toArray(new Integer[size]);
		Arrays.sort(ids);

		// Same order-sensitive hash as in insertAddressSet, over the same sorted IDs. It must stay
		// identical there, or stored sets are never found. Example: {7, 3} sorts to [3, 7], giving
		// 3 * 31 + 7 = 100.
		int idHash = 0;
		for(final int id : ids)
			idHash = (idHash * 31) + id;

		// Different sets can share a hash, so the query only narrows the candidates and the loop
		// below compares the actual IDs.
		final String sql =
			"SELECT s.id, s.addr_id" +
			"  FROM project_store.addr_set_id AS i" +
			"  JOIN project_store.addr_set    AS s ON (i.id = s.id)" +
			"  WHERE i.proj_dbid = ? AND i.addr_id_hash = ?" +
			"  ORDER BY s.id, s.addr_id;"; // important to allow streaming of the matching

		try(final PreparedStatement stmt = m_conn.prepareStatement(sql))
		{
			int col = 0;
			stmt.setInt(++col, projDbid);
			stmt.setInt(++col, idHash);

			final ResultSet rs = stmt.executeQuery();

			Integer matchingId = null;
			int state = -1; // index of the next expected address ID, -1 on mismatch

			// Note: we have previously sorted the ID list. Since we require the match result
			// to be sorted as well, we can use a reasonably efficient streaming approach.

			while(rs.next())
			{
				col = 0;
				final int id     = rs.getInt(++col);
				final int addrId = rs.getInt(++col);

				// Rows arrive ordered by set id, so a change of id closes the previous group. If
				// that group consumed every sorted ID, it is the answer and the scan stops here.
				if(matchingId == null || matchingId != id) // start of a new address set
				{
					if(state == size)
						break;

					matchingId = id;
					state = 0;
				}

				// A group that has already mismatched (-1) or consumed all IDs (size) is skipped
				// row by row until the next group starts.
				if(state < 0 || state >= size)
					continue; // just wait for the next group

				// Both sides are ascending, so each row only needs comparing with the next
				// expected ID. The first differing row marks the whole group as a mismatch.
				if(ids[state] == addrId)
				{
					++state;
					continue;
				}

				state = -1;
			}

			// The result is decided only after the last row, because the final group is never
			// closed by a change of id.
			return state == size ? matchingId : null;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup address set");
		}
	}
}
