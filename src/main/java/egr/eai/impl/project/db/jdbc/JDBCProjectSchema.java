package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.Keyword;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.ContactData;
import egr.eai.impl.project.db.FilterTerm;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.IndexStatData;
import egr.eai.impl.project.db.NumberSchemeData;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBUnspecifiedException;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.ProjectSettingsData;
import egr.eai.impl.project.db.SearchExpression;
import egr.eai.impl.project.db.SearchTerm;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.UserInfoData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.impl.project.store.ProjectURI;
import egr.eai.impl.project.store.UserPermissions;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectSortSpec;
import egr.epr.LanguageTag;
import egr.epr.MurmurHash2A_64;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.LongSet;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Keeps no state of its own beyond the static column map; the connection m_conn and the project
 * database m_projDb come from Schema, so all statements issued by one instance share whatever
 * transaction that connection is in.
 */
final class JDBCProjectSchema extends Schema implements ProjectSchema
{

	/**
	 * Built once at class load; the qualified names only resolve inside queries that define the
	 * aliases p, v, s, a and c, which lookupAllProjectSettings and appendAddressContactJoins do.
	 */
	private static final Map<ProjectAttribute, String> s_attrColumnMap =
			buildAttributeColumnMap();

	/**
	 * Zero-length template passed to toArray when the user's roles are turned into an array
	 * argument for the "= ANY(?)" permission checks.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[] {};


	/**
	 * The Transaction is handed straight to Schema, which supplies m_conn and m_projDb used by
	 * every query below.
	 */
	JDBCProjectSchema(Transaction tx) {
		super(tx);
	}

	@Override
	public String getSchemaName() {
		// Matches the "project_store." prefix written into the SQL strings of this class.
		return "project_store";
	}

	@Override
	public long getNewFileId() throws ProjectDatabaseException {
		// formatNextVal supplies the dialect's next-value expression for the file_id sequence, so
		// the SELECT yields exactly one row holding a fresh ID.
		final String q = "SELECT " + formatNextVal("file_id") + ";";
		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {
			ResultSet result = stmt.executeQuery();
			// A sequence select always returns a row; getting none means the driver or database
			// broke its contract.
			if(!result.next()) {
				throw new AssertionError();
			}
			long ret = result.getLong(1);
			// Guards against a second row; the ID taken from the first row would otherwise
			// silently win.
			expectNoMoreRows(result);
			return ret;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to get next file ID");
		}
	}

	/// Data Domain Management ///

	@Override
	public Short getDataDomainId(String ddom, boolean create) throws ProjectDatabaseException {

		// Looks the domain name up first and inserts it only when absent and create is true; a
		// missing domain with create false returns null rather than throwing.
		final String select_q =
				"SELECT id FROM project_store.data_domain"
				+ " WHERE data_domain = ?;";

		try (PreparedStatement select_stmt = m_conn.prepareStatement(select_q)) {
			select_stmt.setString(1, ddom);
			ResultSet result = select_stmt.executeQuery();
			if(result.next()) {
				Short ret = result.getShort(1);
				expectNoMoreRows(result);
				return ret;
			}
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup data domain ID");
		}

		// Reached only when the SELECT found no row, so the insert below runs for a name that did
		// not exist at lookup time.
		if(!create) {
			return null;
		}

		final String insert_q =
				"INSERT INTO project_store.data_domain"
				+ " (data_domain) VALUES (?);";

		// Naming the key column makes the driver return the generated id through getGeneratedKeys,
		// which getGeneratedKey reads.
		final String[] returnedColumns = new String[] { "id" };

		try (PreparedStatement insert_stmt =
				m_conn.prepareStatement(insert_q, returnedColumns)) {

			insert_stmt.setString(1, ddom);
			int nrows = insert_stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}
			// getGeneratedKey fails unless exactly one non-null key came back, so the returned
			// Short is never null here.
			return getGeneratedKey(Short.class, insert_stmt);

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to insert new data domain");
		}
	}

	@Override
	public List<String> listDataDomains() throws ProjectDatabaseException {
		// No ORDER BY, so the list order is whatever the database returns.
		final String q = "SELECT data_domain"
						 + " FROM project_store.data_domain;";
		try (Statement stmt = m_conn.createStatement()) {
			ResultSet result = stmt.executeQuery(q);
			List<String> list = new ArrayList<>();
			while(result.next()) {
				list.add(result.getString(1));
			}
			return list;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup data domains");
		}
	}

	@Override
	public String getDataDomain(short ddom_id) throws ProjectDatabaseException {
		final String select_q =
				"SELECT data_domain FROM project_store.data_domain"
				+ " WHERE id = ?;";
		try (PreparedStatement select_stmt = m_conn.prepareStatement(select_q)) {
			select_stmt.setShort(1, ddom_id);
			ResultSet result = select_stmt.executeQuery();
			if(result.next()) {
				String ret = result.getString(1);
				expectNoMoreRows(result);
				return ret;
			}
			// An unknown id yields null instead of an exception.
			return null;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup data domain");
		}
	}

	/// Project Management ///

	@Override
	public int insertProject(ProjectData row) throws ProjectDatabaseException {

		// dbid is generated by the database and written back into row.dbid so the caller can use
		// it for version and settings rows right away.
		final String q =
				"INSERT INTO project_store.project "
				+ " (ddom_id, "
				+ "proj_group, "
				+ "proj_id, "
				+ "ctime, "
				+ "curr_version, "
				+ "created_by) "
				+ " VALUES (?, ?, ?, ?, ?, ?);";

		final String[] generatedColumns = new String[] { "dbid" };

		try (PreparedStatement stmt = m_conn.prepareStatement(q, generatedColumns)) {

			int pi = 0;
			stmt.setShort(++pi, row.ddom_id);
			stmt.setString(++pi, row.proj_group);
			// The UUID is bound with setObject, leaving its mapping to the driver.
			stmt.setObject(++pi, row.proj_id);
			// Creation time is stored as epoch milliseconds; lookupProject turns it back with
			// Instant.ofEpochMilli.
			stmt.setLong(++pi, row.ctime.toEpochMilli());
			stmt.setInt(++pi, row.curr_version);
			stmt.setString(++pi, row.created_by);

			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}

			int dbid = getGeneratedKey(Integer.class, stmt).intValue();
			row.dbid = dbid;
			return dbid;

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to insert new project");
		}
	}

	@Override
	public ProjectData lookupProject(short ddom_id, UUID proj_id, Optional<String> group)
			throws ProjectDatabaseException
	{
		StmtBuilder q = newStmtBuilder();
		// The last column evaluates lock validity with the database clock; with no lock
		// lock_exp_time is NULL, the comparison is NULL and getBoolean reads it as false.
		q.append("SELECT dbid, proj_group, ctime, curr_version, created_by, "
				+ "      lock_id, lock_user, lock_time, lock_exp_time > CURRENT_TIMESTAMP "
				+ " FROM project_store.project "
				+ " WHERE ddom_id = ? AND proj_id = ?");
		q.addArg(ddom_id).addArg(proj_id);

		// The group filter is optional; without it any group in the domain matches, and the UUID
		// alone identifies the project.
		if(group.isPresent()) {
			q.append(" AND proj_group = ?").addArg(group.get());
		}
		q.append(";");

		try (PreparedStatement stmt = q.prepare(m_conn)) {
			ResultSet result = stmt.executeQuery();
			if(!result.next()) {
				// No matching project gives null, not an exception.
				return null;
			}

			ProjectData proj = new ProjectData();
			try {
				int i = 0;
				proj.dbid = result.getInt(++i);
				proj.ddom_id = ddom_id;
				proj.proj_group = result.getString(++i);
				proj.proj_id = proj_id;
				proj.ctime = Instant.ofEpochMilli(result.getLong(++i));
				proj.curr_version = result.getInt(++i);
				proj.created_by = result.getString(++i);
				proj.lock_id = result.getObject(++i, UUID.class);
				proj.lock_user = result.getString(++i);
				proj.lock_time = result.getObject(++i, OffsetDateTime.class);
				proj.lock_valid = result.getBoolean(++i);
			} catch (DateTimeException de) {
				throw new PRDBDataException("invalid project data: " + de.getMessage());
			}
			expectNoMoreRows(result);
			return proj;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup project");
		}
	}

	@Override
	public Pair<List<UUID>, Optional<Instant>> lookupProjectIds(short ddom_id,
			Optional<Instant> lowerCtime, Optional<Instant> upperCtime, int limit)
			throws ProjectDatabaseException
	{
		// Pages project UUIDs of a domain by creation time; the returned Instant is the ctime of
		// the last row, which a caller can pass as the next lowerCtime.
		StmtBuilder q = newStmtBuilder();
		q.append("SELECT proj_id, ctime FROM project_store.project");

		// WHERE
		q.append(" WHERE ddom_id = ?").addArg(ddom_id); {

			if(lowerCtime.isPresent() && upperCtime.isPresent()) {
				// BETWEEN is inclusive on both ends, so a project whose ctime equals a bound is
				// included.
				q.append(" AND ctime BETWEEN ? AND ?")
				 .addArg(lowerCtime.get())
				 .addArg(upperCtime.get());

			} else if(lowerCtime.isPresent()) {
				q.append(" AND ctime >= ?")
				 .addArg(lowerCtime.get());

			} else if(upperCtime.isPresent()) {
				q.append(" AND ctime <= ?")
				 .addArg(upperCtime.get());
			}
		}

		// ORDER BY, LIMIT
		q.append(" ORDER BY ctime, dbid LIMIT ?;").addArg(limit);

		try (PreparedStatement stmt = q.prepare(m_conn)) {

			ResultSet result = stmt.executeQuery();

			List<UUID> list = new ArrayList<>();
			// Stays null when no row comes back, which yields an empty Optional in the result.
			Instant ctime = null;
			while(result.next()) {
				try {
					list.add(result.getObject(1, UUID.class));
					// Overwritten each row, so after the loop it holds the ctime of the last
					// (latest) project of the page.
					ctime = Instant.ofEpochMilli(result.getLong(2));
				} catch (DateTimeException de) {
					throw new PRDBDataException("invalid project data: " + de.getMessage());
				}
			}
			return new Pair<>(list, Optional.ofNullable(ctime));

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup project data");
		}
	}

	@Override
	public void deleteProject(int proj_dbid) throws ProjectDatabaseException {
		// Deletes by database id and expects exactly one row, so deleting an unknown dbid raises
		// AssertionError.
		final String q = "DELETE FROM project_store.project"
				+ " WHERE dbid = ?";
		try(PreparedStatement stmt = m_conn.prepareStatement(q)) {
			stmt.setInt(1, proj_dbid);
			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}
		} catch(SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to delete project");
		}
	}

	@Override
	public void updateProject(int dbid, Optional<String> group, Optional<Instant> ctime,
			OptionalInt currVersion, Optional<String> userId) throws ProjectDatabaseException
	{
		// first tracks whether a SET assignment was already written, so each later assignment is
		// prefixed with ", ".
		boolean first = true;

		StmtBuilder q = newStmtBuilder();
		q.append("UPDATE project_store.project SET ");
		if(group.isPresent()) {
			if(!first) {
				q.append(", ");
			}
			first = false;
			q.append("proj_group = ?");
			q.addArg(group.get());
		}
		if(ctime.isPresent()) {
			if(!first) {
				q.append(", ");
			}
			first = false;
			q.append("ctime = ?");
			// ctime is stored as epoch milliseconds, the same form insertProject writes.
			q.addArg(ctime.get().toEpochMilli());
		}
		if(currVersion.isPresent()) {
			if(!first) {
				q.append(", ");
			}
			first = false;
			q.append("curr_version = ?");
			q.addArg(currVersion.getAsInt());
		}
		if(userId.isPresent()) {
			if(!first) {
				q.append(", ");
			}
			first = false;
			q.append("created_by = ?");
			q.addArg(userId.get());
		}
		q.append(" WHERE dbid = ?;");
		q.addArg(dbid);

		// With all four options empty the statement would have an empty SET list, so nothing is
		// executed and the call is a no-op.
		if(!first) { // at least one column to update
			try (PreparedStatement stmt = q.prepare(m_conn)) {
				int nrows = stmt.executeUpdate();
				if(nrows != 1) {
					throw new AssertionError();
				}
			} catch (SQLException sqle) {
				throw m_projDb.newPRDBException(sqle, "failed to update project");
			}
		}
	}

	@Override
	public void updateCurrentVersion(int dbid, int currVersion) throws ProjectDatabaseException {

		// Updates only curr_version, which selects the version row the listing query joins as the
		// current one.
		final String q =
				"UPDATE project_store.project"
				+ " SET curr_version = ?"
				+ " WHERE dbid = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, currVersion);
			stmt.setInt(2, dbid);

			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed update update current project version");
		}
	}


	/// Version Management ///

	@Override
	public void insertVersion(VersionData row) throws ProjectDatabaseException {

		// The version row is keyed by the owning project's dbid and the version number; it points
		// to its settings row, optional address set and price list, and the stored file.
		final String q =
				"INSERT INTO project_store.version "
						+ " (proj_dbid, version, proj_state, mtime, settings_id, addr_set_id, "
						+ "  obk_file_id, plst_dbid, modified_by, auto_delete) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			int pi = 0;
			stmt.setInt(++pi, row.proj_dbid);
			stmt.setInt(++pi, row.version);
			// ProjectState is stored as its short DB value; lookupVersion maps it back with
			// ProjectState.fromDBValue.
			stmt.setShort(++pi, row.proj_state.getDBValue());
			stmt.setLong(++pi, row.mtime.toEpochMilli());
			stmt.setInt(++pi, row.settings_id);
			// addr_set_id may be null; binding with an explicit INTEGER type lets setObject write
			// SQL NULL.
			stmt.setObject(++pi, row.addr_set_id, Types.INTEGER);
			stmt.setLong(++pi, row.obk_file_id);
			// plst_dbid is nullable for the same reason, and a NULL price list passes the
			// permission check in appendListPermissionCheck.
			stmt.setObject(++pi, row.plst_dbid, Types.INTEGER);
			stmt.setString(++pi, row.modified_by);
			stmt.setBoolean(++pi, row.auto_delete);

			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to insert new project version");
		}
	}

	@Override
	public VersionData lookupVersion(int proj_dbid, int version)
			throws ProjectDatabaseException
	{
		// Returns null when the project has no such version; proj_dbid and version are copied from
		// the arguments rather than read back.
		final String q =
				"SELECT proj_state, mtime, settings_id, addr_set_id, obk_file_id, plst_dbid, "
						+ "      modified_by, auto_delete "
						+ " FROM project_store.version "
						+ " WHERE proj_dbid = ? AND version = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, proj_dbid);
			stmt.setInt(2, version);

			ResultSet result = stmt.executeQuery();
			if(!result.next()) {
				return null;
			}

			VersionData vers = new VersionData();
			try {
				int i = 0;
				vers.proj_dbid = proj_dbid;
				vers.version = version;
				// fromDBValue throws IllegalArgumentException for an unknown state code, caught
				// below and reported as invalid data.
				vers.proj_state = ProjectState.fromDBValue(result.getShort(++i));
				vers.mtime = Instant.ofEpochMilli(result.getLong(++i));
				vers.settings_id = result.getInt(++i);
				// getObject with Integer keeps SQL NULL as null instead of getInt's 0.
				vers.addr_set_id = result.getObject(++i, Integer.class);
				vers.obk_file_id = result.getLong(++i);
				vers.plst_dbid = result.getObject(++i, Integer.class);
				vers.modified_by = result.getString(++i);
				vers.auto_delete = result.getBoolean(++i);
			} catch(IllegalArgumentException | DateTimeException e) {
				throw new PRDBDataException("invalid version data: " + e.getMessage());
			}
			expectNoMoreRows(result);
			return vers;

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup project version");
		}
	}

	@Override
	public Collection<VersionData> lookupAllVersions(int proj_dbid)
			throws ProjectDatabaseException
	{
		// No ORDER BY, so versions come back in database order, not sorted by version number.
		final String q =
				"SELECT version, proj_state, mtime, settings_id, addr_set_id, obk_file_id, "
						+ "      plst_dbid, modified_by, auto_delete "
						+ " FROM project_store.version "
						+ " WHERE proj_dbid = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, proj_dbid);

			ResultSet result = stmt.executeQuery();
			if(!result.next()) {
				// Returns an empty list when the project has no versions.
				return Collections.emptyList();
			}

			List<VersionData> list = new ArrayList<>();
			do {
				VersionData vers = new VersionData();
				try {
					int i = 0;
					vers.proj_dbid = proj_dbid;
					vers.version = result.getInt(++i);
					vers.proj_state = ProjectState.fromDBValue(result.getShort(++i));
					vers.mtime = Instant.ofEpochMilli(result.getLong(++i));
					vers.settings_id = result.getInt(++i);
					vers.addr_set_id = result.getObject(++i, Integer.class);
					vers.obk_file_id = result.getLong(++i);
					vers.plst_dbid = result.getObject(++i, Integer.class);
					vers.modified_by = result.getString(++i);
					vers.auto_delete = result.getBoolean(++i);
				} catch(IllegalArgumentException | DateTimeException e) {
					throw new PRDBDataException("invalid version data: " + e.getMessage());
				}
				list.add(vers);
			} while(result.next());

			return list;

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup project version");
		}
	}

	@Override
	public void deleteVersion(int proj_dbid, int version) throws ProjectDatabaseException {

		// Expects exactly one deleted row; an unknown version raises AssertionError.
		final String q = "DELETE FROM project_store.version"
						 + " WHERE proj_dbid = ? AND "
						             + "version = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {
			stmt.setInt(1, proj_dbid);
			stmt.setInt(2, version);
			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to delete project version");
		}
	}


	/// Settings Management ///

	@Override
	public int insertSettings(SettingsData settings) throws ProjectDatabaseException {

		// Inserts a settings row and writes the generated id back into settings.id, which
		// insertVersion then references through settings_id.
		final String q =
				"INSERT INTO project_store.settings "
				+ " (proj_dbid, proj_name, proj_number, description, ext_ref_number, ext_ref_text, "
				+ "  cust_number, ext_cust_id, cust_remarks, company, gen_agrmt_no, keywords, "
				+ "  proj_date, valid_to) "
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

		final String[] generatedColumns = new String[] { "id" };

		try (PreparedStatement stmt = m_conn.prepareStatement(q, generatedColumns)) {

			int pi = 0;
			stmt.setInt(++pi, settings.proj_dbid);
			// Empty strings are stored as SQL NULL, so each text field must be non-null on input.
			stmt.setString(++pi, emptyToNull(settings.proj_name));
			stmt.setString(++pi, emptyToNull(settings.proj_number));
			stmt.setString(++pi, emptyToNull(settings.description));
			stmt.setString(++pi, emptyToNull(settings.ext_ref_number));
			stmt.setString(++pi, emptyToNull(settings.ext_ref_text));
			stmt.setString(++pi, emptyToNull(settings.cust_number));
			stmt.setString(++pi, emptyToNull(settings.ext_cust_id));
			stmt.setString(++pi, emptyToNull(settings.cust_remarks));
			stmt.setString(++pi, emptyToNull(settings.company));
			stmt.setString(++pi, emptyToNull(settings.gen_agrmt_no));
			// Keywords are stored as one ", "-separated string; an empty list becomes NULL.
			stmt.setString(++pi, formatArray(settings.keywords, Keyword::format));
			// LocalDate values are bound as DATE; a null date becomes SQL NULL.
			stmt.setObject(++pi, settings.proj_date, Types.DATE);
			stmt.setObject(++pi, settings.valid_to, Types.DATE);

			int nrows = stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}

			int settingsId = getGeneratedKey(Integer.class, stmt).intValue();
			settings.id = settingsId;
			return settingsId;

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to insert new project settings");
		}
	}

	@Override
	public SettingsData lookupSettings(int id) throws ProjectDatabaseException {
		// Loads one settings row by id; callers pass an id taken from a version row.
		final String q =
				"SELECT proj_dbid, proj_name, proj_number, description, ext_ref_number, "
						+ "      ext_ref_text, cust_number, ext_cust_id, cust_remarks, company, "
						+ "      gen_agrmt_no, keywords, proj_date, valid_to "
						+ " FROM project_store.settings"
						+ " WHERE id = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, id);

			ResultSet result = stmt.executeQuery();
			// A settings id comes from an existing version row, so a missing row is treated as a
			// broken invariant, not as "not found".
			if(!result.next()) {
				// the id must exist in the table
				throw new AssertionError();
			}

			int i = 0;
			SettingsData settings = new SettingsData();
			try {
				settings.id = id;
				settings.proj_dbid = result.getInt(++i);
				settings.proj_name = getOptionalString(result, ++i);
				settings.proj_number = getOptionalString(result, ++i);
				settings.description = getOptionalString(result, ++i);
				settings.ext_ref_number = getOptionalString(result, ++i);
				settings.ext_ref_text = getOptionalString(result, ++i);
				settings.cust_number = getOptionalString(result, ++i);
				settings.ext_cust_id = getOptionalString(result, ++i);
				settings.cust_remarks = getOptionalString(result, ++i);
				settings.company = getOptionalString(result, ++i);
				settings.gen_agrmt_no = getOptionalString(result, ++i);
				// parseKeywords throws IllegalArgumentException on malformed text, which the catch
				// turns into a data exception.
				settings.keywords = parseKeywords(result, ++i);
				settings.proj_date = result.getObject(++i, LocalDate.class);
				settings.valid_to = result.getObject(++i, LocalDate.class);
			} catch (IllegalArgumentException e) {
				throw new PRDBDataException("invalid settings: %s", e.getMessage());
			}
			expectNoMoreRows(result);
			return settings;

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup project settings");
		}
	}

///////////////
// Overrides //
//////////////

	@Override
	public Collection<SettingsData> lookupAllSettings(final int proj_dbid) throws ProjectDatabaseException
	{
		// Loads every settings row of a project, in database order; proj_dbid is copied from the
		// argument.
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
				int col = 0;
				final SettingsData data = new SettingsData();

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
		// FilterBuilder turns the list options into an optional index node (a subquery of matching
		// project dbids) and an optional filter condition on the joined columns.
		final FilterBuilder fbuilder = new FilterBuilder(m_projDb, options, ddomId,
		                                                 s_attrColumnMap);
		final FilterBuilder.IndexNode indexNode = fbuilder.getIndex();

		// An empty search expression is replaced by null so the branches below only test for null.
		var searchExpr = new SearchExpression(options.getSearchExpression());
		if(searchExpr.isEmpty())
			searchExpr = null;

		final StmtBuilder query = newStmtBuilder();

		// The 35 selected columns must stay in exactly this order, since decodeProjectSettingsData
		// reads them by position.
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

		// Without a search expression or index node the project table is scanned directly;
		// otherwise a subquery yields the candidate dbids as r(dbid).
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

			// Three shapes: search expression only, index node only, or both combined with
			// INTERSECT so a project must satisfy each.
			if(indexNode == null)
			{
				appendSearchExpr(query, ddomId, options.getAddressType(), searchExpr);
			}
			else if(searchExpr == null)
			{
				indexNode.build(query, 4);
				query.append("\n");
			}
			else
			{
				query.append("" +
					"    (\n"
				);

				// Searching projects and the index node are each wrapped in parentheses so
				// INTERSECT applies to the two complete result sets.
				appendSearchExpr(query, ddomId, options.getAddressType(), searchExpr);

				query.append("" +
					"    ) INTERSECT (\n"
				);

				indexNode.build(query, 6);

				query.append("" +
					"    )\n"
				);
			}

			// The derived table is named r with one column dbid, which is joined back to the
			// project row.
			query.append("" +
				"  ) AS r (dbid)\n" +
				"  JOIN project_store.project    AS p ON (r.dbid = p.dbid)\n"
			);
		}

		// Only the current version is joined (v.version = p.curr_version), so each project yields
		// one row before any address or contact joins.
		query.append("" +
			"  JOIN project_store.version       AS v ON (p.dbid = v.proj_dbid AND\n" +
			"                                            p.curr_version = v.version)\n" +
			"  JOIN project_store.settings      AS s ON (v.settings_id = s.id)\n" +
			"  JOIN project_store.project_group AS g ON (p.ddom_id = g.ddom_id AND\n" +
			"                                            p.proj_group = g.pgrp_id)\n"
		);

		// Adds LEFT JOINs to addresses and contacts only when the filter or sort order refers to
		// such attributes.
		appendAddressContactJoins(query, fbuilder);

		// WHERE TRUE lets every later condition be appended as " AND ..." without tracking whether
		// it is the first.
		query.append("  WHERE TRUE");

		if(searchExpr == null && indexNode == null)
		{
			// Only here is the domain restricted on p directly; in the subquery case this
			// condition is not added here.
			query.append(" AND p.ddom_id = ?");
			query.addArg(ddomId);
		}

		// Adds a project group condition unless the pattern is "*".
		appendProjectGroupPatternComparison(
			query,
			options.getProjectGroupPattern()
		);

		query.append("\n");

		// Admin users get no restriction; others only see projects in groups and with price lists
		// their roles may list.
		appendListPermissionCheck(query, ddomId, perms);
		appendFilter(query, fbuilder);

		// p.dbid is appended after the requested sort keys as a final tie-break so paging with
		// LIMIT and OFFSET is deterministic.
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
		// The URI's group always restricts the lookup, while its version does so only when
		// present.
		final Optional<String> projGroup = Optional.of(uri.proj_group);
		// A null uri.version becomes an empty OptionalInt, which means "all versions".
		final OptionalInt version = Util.gOfNullable(uri.version);

		// Rows are not locked on this path.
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
		// Unlike the domain-wide listing, this joins every version of the one project, optionally
		// narrowed to a single version.
		final FilterBuilder fbuilder = new FilterBuilder(m_projDb, options, ddomId,
		                                                 s_attrColumnMap);

		final StmtBuilder query = newStmtBuilder();

		// The column list matches the domain-wide query so decodeProjectSettingsData can decode
		// both result sets.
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

		// The project is identified by domain and UUID.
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
		// Versions are ordered after any requested sort keys by version number.
		appendOrderBy(query, options.getOrderBy(), "v.version");
		appendLimit(query, options);

		// Row locks are only requested when the database uses multi-version concurrency control;
		// FOR SHARE is used where supported, otherwise FOR UPDATE.
		if(lockRows && isMultiVersionConcurrencyControl())
		{
			query.append(" FOR ").append(is_SELECT_FOR_SHARE_supported() ? "SHARE" : "UPDATE");
			// OF p limits the lock to project rows, leaving the joined version, settings and group
			// rows unlocked.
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
		// Inserts one address row and returns its generated id, also written to data.id.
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
			stmt.setString(++col, emptyToNull(data.addr_number));
			// The address id is stored in its string form and read back with addressIdFromString.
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
			// Communication addresses are stored as one ", "-separated string built from each
			// element's toString; an empty list becomes NULL.
			stmt.setString(++col, formatArray(data.comm_addrs, address -> address.toString()));
			// contact_set_id may be null when the address has no contacts.
			stmt.setObject(++col, data.contact_set_id, Types.INTEGER);

			if(stmt.executeUpdate() != 1)
				throw new AssertionError();

			final int id = getGeneratedKey(Integer.class, stmt);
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
		// Loads every address of a project in database order.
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
					// A NULL addr_id column yields null; a malformed one throws
					// IllegalArgumentException, reported as invalid data.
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
		// An empty set gets no row at all; callers receive null and can store it as a NULL
		// addr_set_id.
		final int size = addrSet.size();
		if(size == 0)
			return null;

		// Sorting makes the hash independent of map iteration order, so equal sets hash alike in
		// insertAddressSet and lookupAddressSet.
		final Integer[] ids = addrSet.keySet().toArray(new Integer[size]);
		Arrays.sort(ids);

		// Polynomial hash over the sorted ids, wrapping on int overflow; for ids {3, 7}: 0*31+3 =
		// 3, then 3*31+7 = 100.
		int idHash = 0;
		for(final int id : ids)
			idHash = (idHash * 31) + id;

		final String idSetInsertSQL = "" +
			"INSERT INTO project_store.addr_set_id (proj_dbid, addr_id_hash) VALUES (?, ?);";

		/*** insert into addr_set_id table ***/

		final String[] keyColumns = { "id" };
		final int addrSetId;
		// The header row carries the project and the hash; its generated id becomes the set id
		// shared by all member rows.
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
			// One member row per address, each tagged with the address type it plays in this set.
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

			// Runs the batch and checks it against the number of rows added.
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
		// Searches for a stored set with the same members for reuse; an empty set returns null,
		// matching insertAddressSet.
		final int size = addrIds.size();
		if(size == 0)
			return null;

		final Integer[] ids = addrIds.toArray(new Integer[size]);
		Arrays.sort(ids);

		int idHash = 0;
		for(final int id : ids)
			idHash = (idHash * 31) + id;

		// Candidates are narrowed by project and hash, then checked member by member because
		// different sets can share a hash.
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
			// state counts how many sorted ids of the requested set matched the current group in
			// order, or is -1 once the group diverged.
			int state = -1; // index of the next expected address ID, -1 on mismatch

			// Note: we have previously sorted the ID list. Since we require the match result
			// to be sorted as well, we can use a reasonably efficient streaming approach.

			while(rs.next())
			{
				col = 0;
				final int id     = rs.getInt(++col);
				final int addrId = rs.getInt(++col);

				// Rows come grouped by set id, so a change of id means the previous group ended.
				if(matchingId == null || matchingId != id) // start of a new address set
				{
					// The previous group matched all requested ids, so it is the answer and
					// reading stops.
					if(state == size)
						break;

					matchingId = id;
					state = 0;
				}

				// A diverged group (-1) or one that already matched all ids has its remaining rows
				// skipped until the next group starts.
				if(state < 0 || state >= size)
					continue; // just wait for the next group

				// Both lists are sorted, so the next row must equal ids[state]; any other id makes
				// the group diverge.
				if(ids[state] == addrId)
				{
					++state;
					continue;
				}

				state = -1;
			}

			// Example with ids [3, 7]: rows (10,3),(10,7),(12,3) move state 0→1→2, then the switch
			// to set 12 finds state == 2 and returns 10; with (10,3),(10,9) state drops to -1 and
			// 10 is not returned.
			return state == size ? matchingId : null;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup address set");
		}
	}
	/**
	 * Loads the addresses belonging to an address set, optionally limited to the given address
	 * types.
	 */
	@Override
	public Collection<AddressData> lookupSetOfAddresses(int addrSetId,
		Set<AddressType> addrTypes) throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		stmtBuilder.append(
			"SELECT a.id, a.proj_dbid, a.addr_type, a.addr_number, a.addr_id,"
			+ " a.title,"
			+ "       a.name1, a.name2, a.name3, a.name4, a.street, a.street2,"
			+ "       a.country_code, a.postal_code, a.location, a.district, a.region_code,"
			+ "       a.po_box, a.tax_code, a.tax_code_eu, a.tax_code_usa, a.comm_addrs,"
			+ "       a.contact_set_id "
			+ " FROM project_store.addr_set AS xs "
			+ " JOIN project_store.address  AS a "
			+ " ON (xs.addr_id = a.id) "
			+ " WHERE xs.id = ?");
		stmtBuilder.addArg(addrSetId);
		
		// An empty type set adds no condition, so all members of the set are returned.
		appendAddrTypeSelection(stmtBuilder, addrTypes);
		stmtBuilder.append(";");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			
			List<AddressData> addrDataList = new ArrayList<>();
			
			while(rs.next())
			{
				AddressData addrData = new AddressData();
				try
				{
					int i = 0;
					addrData.id                 = rs.getInt(++i);
					addrData.proj_dbid          = rs.getInt(++i);
					addrData.addr_type          = AddressType.fromDBValue(rs.getShort(++i));
					addrData.addr_number        = getOptionalString(rs, ++i);
					addrData.addr_id            = addressIdFromString(rs.getString(++i));
					addrData.title              = getOptionalString(rs, ++i);
					addrData.name1              = getOptionalString(rs, ++i);
					addrData.name2              = getOptionalString(rs, ++i);
					addrData.name3              = getOptionalString(rs, ++i);
					addrData.name4              = getOptionalString(rs, ++i);
					addrData.street             = getOptionalString(rs, ++i);
					addrData.street2            = getOptionalString(rs, ++i);
					addrData.country_code       = getOptionalString(rs, ++i);
					addrData.postal_code        = getOptionalString(rs, ++i);
					addrData.location           = getOptionalString(rs, ++i);
					addrData.district           = getOptionalString(rs, ++i);
					addrData.region_code        = getOptionalString(rs, ++i);
					addrData.po_box             = getOptionalString(rs, ++i);
					addrData.tax_code           = getOptionalString(rs, ++i);
					addrData.tax_code_eu        = getOptionalString(rs, ++i);
					addrData.tax_code_usa       = getOptionalString(rs, ++i);
					addrData.comm_addrs         = parseCommunicationAddresses(rs, ++i);
					addrData.contact_set_id     = rs.getObject(++i, Integer.class);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid address data: " + x.getMessage());
				}
				
				addrDataList.add(addrData);
			}
			
			return addrDataList;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup address data");
		}
	}
	
	@Override
	public int insertContact(ContactData contactData)
		throws ProjectDatabaseException
	{
		// Inserts a contact and returns its generated id, also written to contactData.id.
		final String sql =
			"INSERT INTO project_store.contact "
			+ " (proj_dbid, contact_type, contact_number, title, first_name, last_name, "
			+ "  comm_addrs) "
			+ " VALUES (?, ?, ?, ?, ?, ?, ?);";
		String[] keyColumns = {"id"};
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql, keyColumns))
		{
			int i = 0;
			ps.setInt(++i, contactData.proj_dbid);
			ps.setShort(++i, contactData.contact_type.getDBValue());
			ps.setString(++i, emptyToNull(contactData.contact_number));
			ps.setString(++i, emptyToNull(contactData.title));
			ps.setString(++i, emptyToNull(contactData.first_name));
			ps.setString(++i, emptyToNull(contactData.last_name));
			ps.setString(++i, formatArray(contactData.comm_addrs, (addr) -> addr.toString()));
			
			if(ps.executeUpdate() != 1)
				throw new AssertionError();
			
			int contact_id = getGeneratedKey(Integer.class, ps);
			contactData.id = contact_id;
			return contact_id;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new contact data");
		}
	}
	
	@Override
	public Collection<ContactData> lookupContacts(int projDbId)
		throws ProjectDatabaseException
	{
		// Loads every contact of a project in database order.
		final String sql =
			"SELECT id, contact_type, contact_number, title, first_name, last_name, comm_addrs "
			+ " FROM project_store.contact "
			+ " WHERE proj_dbid = ?;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			ps.setInt(1, projDbId);
			ResultSet rs = ps.executeQuery();
			
			List<ContactData> contactDataList = new ArrayList<>();
			while(rs.next())
			{
				ContactData contactData = new ContactData();
				try
				{
					int i = 0;
					contactData.id              = rs.getInt(++i);
					contactData.proj_dbid       = projDbId;
					contactData.contact_type    = ContactType.fromDBValue(rs.getShort(++i));
					contactData.contact_number  = getOptionalString(rs, ++i);
					contactData.title           = getOptionalString(rs, ++i);
					contactData.first_name      = getOptionalString(rs, ++i);
					contactData.last_name       = getOptionalString(rs, ++i);
					contactData.comm_addrs      = parseCommunicationAddresses(rs, ++i);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid contact data: " + x.getMessage());
				}
				
				contactDataList.add(contactData);
			}
			return contactDataList;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contact data");
		}
	}
	
	@Override
	public Integer insertContactSet(int proj_dbid, Map<Integer, ContactType> contacts)
		throws ProjectDatabaseException
	{
		// Same layout as address sets: a header row with the member-id hash, then one row per
		// contact with its type.
		int size = contacts.size();
		if(size == 0)
			return null; // empty contact set
		
		// sort contacts for consistent hashing
		Integer[] contactIdArray = contacts.keySet().toArray(new Integer[size]);
		Arrays.sort(contactIdArray);
		
		// compute hash
		int contact_id_hash = 0;
		// Same wrapping hash as for address sets; contacts {5, 2} sort to [2, 5] and hash to
		// 2*31+5 = 67.
		for(int c_id : contactIdArray)
			contact_id_hash = contact_id_hash * 31 + c_id;
		
		final String hashInsertSql =
			"INSERT INTO project_store.contact_set_id "
			+ " (proj_dbid, contact_id_hash) "
			+ " VALUES (?, ?);";
		String[] keyColumns = {"id"};
		final int setId;
		try(PreparedStatement ps = m_conn.prepareStatement(hashInsertSql, keyColumns))
		{
			int i = 0;
			ps.setInt(++i, proj_dbid);
			ps.setInt(++i, contact_id_hash);
			
			if(ps.executeUpdate() != 1)
				throw new AssertionError();
			
			setId = getGeneratedKey(Integer.class, ps);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert contact set ID");
		}
		
		final String contactSetSql =
			"INSERT INTO project_store.contact_set "
			+ " (id, contact_id, contact_type) "
			+ " VALUES (?, ?, ?);";
		
		try(PreparedStatement ps = m_conn.prepareStatement(contactSetSql))
		{
			for(Entry<Integer, ContactType> contactEntry : contacts.entrySet())
			{
				int contact_id = contactEntry.getKey();
				ContactType contact_type = contactEntry.getValue();
				
				int j = 0;
				ps.setInt(++j, setId);
				ps.setInt(++j, contact_id);
				ps.setShort(++j, contact_type.getDBValue());
				ps.addBatch();
			}
			
			executeInsertBatch(ps, size);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert contact set");
		}
		
		return setId;
	}
	
	@Override
	public Integer lookupContactSet(int proj_dbid, Set<Integer> contacts)
		throws ProjectDatabaseException
	{
		// Finds a stored contact set with the same members, using the streaming match also used by
		// lookupAddressSet.
		int size = contacts.size();
		if(size == 0)
			return null; // empty contact set
		
		// sort contacts for consistent hashing
		Integer[] contactIdArray = contacts.toArray(new Integer[size]);
		Arrays.sort(contactIdArray);
		
		// compute hash
		int contact_id_hash = 0;
		for(int c_id : contactIdArray)
			contact_id_hash = contact_id_hash * 31 + c_id;
		
		final String sql =
			"SELECT s.id, s.contact_id "
			+ " FROM project_store.contact_set_id AS i "
			+ " JOIN project_store.contact_set    AS s ON (i.id = s.id) "
			+ " WHERE i.proj_dbid = ? AND i.contact_id_hash = ? "
			+ " ORDER BY s.id, s.contact_id;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			{
				int i = 0;
				ps.setInt(++i, proj_dbid);
				ps.setInt(++i, contact_id_hash);
			}
			
			ResultSet rs = ps.executeQuery();
			
			Integer lastContactSetId = null;
			int matchingContactCount = -1;
			
			while(rs.next())
			{
				int i = 0;
				int contactSetId = rs.getInt(++i);
				int contactId = rs.getInt(++i);
				
				// A new set id starts a fresh comparison unless the previous set already matched
				// every requested id.
				if((lastContactSetId == null) || (lastContactSetId.intValue() != contactSetId))
				{
					if(matchingContactCount == size)
						break; // matching contact set found
					
					// start of new contact set
					lastContactSetId = contactSetId;
					matchingContactCount = 0;
				}
				
				// check whether contactId matches (the next contact id of the set-to-find)
				if(matchingContactCount >= 0 && matchingContactCount < size)
				{
					// The next contact id of the group must equal the next sorted requested id;
					// any mismatch marks the whole group -1.
					if(contactIdArray[matchingContactCount] == contactId)
						++matchingContactCount;
					else
						// contact IDs don't match, reject whole set
						matchingContactCount = -1;
				}
			}
			
			// Only a group whose comparison reached the full count is returned; ending on a
			// diverged group gives null.
			return (matchingContactCount == size) ? lastContactSetId : null;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contact set");
		}
	}
	
	@Override
	public Map<Integer, Collection<ContactData>> lookupAddressSetContacts(int addrSetId,
		Set<AddressType> addrTypes) throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		// The inner query collects the distinct contact sets referenced by the chosen addresses;
		// the outer one loads their members.
		stmtBuilder.append(
			"SELECT cs.id, c.id, c.proj_dbid, c.contact_type, c.contact_number, c.title,\n"
			+ "       c.first_name, c.last_name, c.comm_addrs\n"
			+ "  FROM (SELECT DISTINCT a.contact_set_id AS contact_set_id\n"
			+ "          FROM project_store.addr_set    AS xs\n"
			+ "          JOIN project_store.address     AS a  ON (xs.addr_id = a.id)\n"
			+ "          WHERE xs.id = ?"
		);
		stmtBuilder.addArg(addrSetId);
		
		// The type selection refers to xs, so it must be appended inside the subquery where xs is
		// defined.
		appendAddrTypeSelection(stmtBuilder, addrTypes);
		// Ordering by contact set id keeps each set's rows together, which the grouping loop below
		// relies on.
		stmtBuilder.append(
			") AS a\n"
			+ "  JOIN project_store.contact_set AS cs ON (a.contact_set_id = cs.id)\n"
			+ "  JOIN project_store.contact     AS c  ON (cs.contact_id = c.id)\n"
			+ "  ORDER BY cs.id;"
		);
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			
			Map<Integer, Collection<ContactData>> result = new HashMap<>();
			
			Integer prevContactSetId = null;
			Collection<ContactData> contacts = null;
			
			while(rs.next())
			{
				int colIdx = 0;
				int contactSetId = rs.getInt(++colIdx);
				
				// A new set id starts a new list registered in the result map; later rows with the
				// same id append to it.
				if(prevContactSetId == null || prevContactSetId.intValue() != contactSetId)
				{
					prevContactSetId = contactSetId;
					contacts = new ArrayList<>();
					result.put(prevContactSetId, contacts);
				}
				else
					assert contacts != null;
				
				ContactData contactData = new ContactData();
				try
				{
					contactData.id                = rs.getInt(++colIdx);
					contactData.proj_dbid         = rs.getInt(++colIdx);
					contactData.contact_type      = ContactType.fromDBValue(rs.getShort(++colIdx));
					contactData.contact_number    = getOptionalString(rs, ++colIdx);
					contactData.title             = getOptionalString(rs, ++colIdx);
					contactData.first_name        = getOptionalString(rs, ++colIdx);
					contactData.last_name         = getOptionalString(rs, ++colIdx);
					contactData.comm_addrs        = parseCommunicationAddresses(rs, ++colIdx);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid contact data: " + x.getMessage());
				}
				
				assert contacts != null;
				contacts.add(contactData);
			}
			
			return result;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contacts of address set");
		}
	}
	
	@Override
	public UUID acquireProjectLock(int projDbId, String lockUser, Duration expirationTime,
		UUID oldLockId, boolean force)
		throws ProjectDatabaseException
	{
		// The new lock id is generated up front and returned only if the UPDATE actually changed
		// the row.
		UUID newId = UUID.randomUUID();
		
		StmtBuilder stmtBuilder = newStmtBuilder();
		// Lock start and expiry come from the database clock, the same clock the lock checks
		// compare against.
		stmtBuilder.append(
				"UPDATE project_store.project\n"
				+ "   SET lock_id       = ?,\n"
				+ "       lock_user     = ?,\n"
				+ "       lock_time     = CURRENT_TIMESTAMP,\n"
				+ "       lock_exp_time = CURRENT_TIMESTAMP + CAST(? AS INTERVAL SECOND)\n")
			.addArg(newId).addArg(lockUser).addArg(expirationTime);
		stmtBuilder.append(" WHERE dbid = ?").addArg(projDbId);
		
		// force replaces any existing lock; otherwise the lock is taken only if it has lapsed or
		// the caller holds it.
		if(!force)
		{
			// require old lock or no lock set
			stmtBuilder.append(" AND (");
			// True when lock_exp_time is NULL (no lock) or already past, since NULL > now is not
			// TRUE.
			stmtBuilder.append("lock_exp_time > CURRENT_TIMESTAMP IS NOT TRUE");
			// A nil oldLockId means the caller claims no previous lock, so only a free or expired
			// lock can be taken.
			if(!Util.gIsNilUUID(oldLockId))
				stmtBuilder.append(" OR lock_id = ? IS TRUE").addArg(oldLockId);
			
			stmtBuilder.append(")");
		}
		stmtBuilder.append(";");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			// Zero updated rows (project missing or held by someone else) yields the nil UUID,
			// never an exception.
			return (ps.executeUpdate() == 1) ? newId : Util.NIL_UUID;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to acquire project lock");
		}
	}
	
	@Override
	public boolean refreshProjectLock(int projDbId, UUID lockId, Duration expirationTime)
		throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		// Extends the expiry only while the caller's lock is still valid; an expired lock cannot
		// be revived here and returns false.
		stmtBuilder.append(
			"UPDATE project_store.project "
			+ "  SET lock_exp_time = CURRENT_TIMESTAMP + CAST(? AS INTERVAL SECOND)"
			+ " WHERE dbid = ? AND lock_id = ? AND lock_exp_time > CURRENT_TIMESTAMP;");
		stmtBuilder.addArg(expirationTime).addArg(projDbId).addArg(lockId);
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			return (ps.executeUpdate() == 1);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to check project lock");
		}
	}
	
	@Override
	public boolean releaseProjectLock(int projDbId, UUID lockId)
		throws ProjectDatabaseException
	{
		// Clears the lock if the id matches, even when it has already expired; returns false when
		// the id does not match.
		final String sql =
			"UPDATE project_store.project "
			+ "  SET lock_id       = NULL,"
			+ "       lock_user     = NULL,"
			+ "       lock_time     = NULL,"
			+ "       lock_exp_time = NULL"
			+ " WHERE dbid = ? AND lock_id = ?;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			ps.setInt(1, projDbId);
			ps.setObject(2, lockId);
			return (ps.executeUpdate() == 1);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to release project lock");
		}
	}
	
	@Override
	public boolean isProjectLocked(short ddomId, UUID projId, Optional<String> projGroup)
		throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		// True only if the project exists and holds a lock whose expiry lies in the future by the
		// database clock.
		stmtBuilder.append("SELECT TRUE FROM project_store.project WHERE ddom_id = ? AND proj_id = ?");
		stmtBuilder.addArg(ddomId).addArg(projId);
		if(projGroup.isPresent())
			stmtBuilder.append(" AND proj_group = ?").addArg(projGroup.get());
		stmtBuilder.append(" AND lock_exp_time > CURRENT_TIMESTAMP;");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			if(!rs.next())
				return false; // project not found or not locked
			
			expectNoMoreRows(rs);
			return true;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to check lock status");
		}
	}
	
	@Override
	public void updateFilterIndex(ProjectData projData, FilterTermSet filterTerms)
		throws ProjectDatabaseException
	{
		// Old terms of the project are removed from both tables first, so the index always
		// reflects exactly the given term set.
		deleteFromIndex("filter_index_txt", projData.dbid);
		deleteFromIndex("filter_index_num", projData.dbid);
		
		try
		{
			Iterator<FilterTerm<?>> stringTermIter = filterTerms.stringTermIterator();
			// The text insert is prepared only when there is at least one text term.
			if(stringTermIter.hasNext())
			{
				final String sql =
					"INSERT INTO project_store.filter_index_txt "
					+ " (ddom_id, attr_type, addr_type, contact_type, field_value, "
					+ "  field_value_lc, proj_dbid) "
					+ " VALUES (?, ?, ?, ?, ?, ?, ?);";
				
				try(PreparedStatement ps = m_conn.prepareStatement(sql))
				{
					int size = 0;
					do
					{
						FilterTerm term = stringTermIter.next();
						
						AddressType addrType = term.getAddressType();
						ContactType contactType = term.getContactType();
						String fieldValue = term.getStringValue();
						
						int i = 0;
						ps.setShort(++i, projData.ddom_id);
						ps.setShort(++i, term.getAttribute().getDBValue());
						// Address and contact types are optional per term; null ones are bound as
						// SMALLINT NULL.
						ps.setObject(++i, (addrType != null) ? addrType.getDBValue() : null, Types.SMALLINT);
						ps.setObject(++i, (contactType != null) ? contactType.getDBValue() : null, Types.SMALLINT);
						ps.setString(++i, fieldValue);
						// A case-folded copy is stored alongside the value so ignore-case
						// completions and statistics can compare field_value_lc.
						ps.setString(++i, normalizeCase(fieldValue));
						ps.setInt(++i, projData.dbid);
						ps.addBatch();
						
						++size;
					} while(stringTermIter.hasNext());
					
					executeInsertBatch(ps, size);
				}
			}
			
			Iterator<FilterTerm<?>> intTermIter = filterTerms.numericTermIterator();
			if(intTermIter.hasNext())
			{
				final String sql =
					"INSERT INTO project_store.filter_index_num "
					+ " (ddom_id, attr_type, field_value, proj_dbid) "
					+ " VALUES (?, ?, ?, ?);";
				
				try(PreparedStatement ps = m_conn.prepareStatement(sql))
				{
					int size = 0;
					do
					{
						FilterTerm term = intTermIter.next();
						
						// Numeric terms carry no address or contact type, as the numeric table has
						// no such columns.
						assert term.getAddressType() == null;
						assert term.getContactType() == null;
						
						int i = 0;
						ps.setShort(++i, projData.ddom_id);
						ps.setShort(++i, term.getAttribute().getDBValue());
						ps.setLong(++i, term.getNumericValue());
						ps.setInt(++i, projData.dbid);
						ps.addBatch();
						
						++size;
					} while(intTermIter.hasNext());
					
					executeInsertBatch(ps, size);
				}
			}
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new filter terms");
		}
	}
	
	@Override
	public void updateSearchIndex(ProjectData projData, SearchTermSet terms)
		throws ProjectDatabaseException
	{
		// Search terms are fully replaced: old ones are deleted even when the new set is empty.
		deleteFromIndex("search_index", projData.dbid);
		
		if(terms.isEmpty())
			return;
		
		final String sql = 
			"INSERT INTO project_store.search_index "
			+ " (ddom_id, term, addr_type, proj_dbid) "
			+ " VALUES (?, ?, ?, ?);";
		
		try(PreparedStatement stmt = m_conn.prepareStatement(sql))
		{
			for(SearchTerm term : terms)
			{
				AddressType addrType = term.getAddressType();
				
				int i = 0;
				stmt.setShort(++i, projData.ddom_id);
				stmt.setString(++i, term.getIndexValue());
				// A null address type marks a term not tied to an address; searches with
				// "addr_type = ? IS NOT FALSE" also match those.
				stmt.setObject(++i, (addrType != null) ? addrType.getDBValue() : null, Types.SMALLINT);
				stmt.setInt(++i, projData.dbid);
				stmt.addBatch();
			}
			
			executeInsertBatch(stmt, terms.size());
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new search terms");
		}
	}
	@Override public List<String> listFilterCompletions(short ddomId, ListCompletionsOptions options)
			throws ArgumentException, ProjectDatabaseException {
		// Suggests existing values of one filter attribute that start with a prefix, ordered by
		// how many index rows carry each value.
		ProjectAttribute attrType = options.getFilterAttribute();
		String prefix = options.getPrefix();
		String projectGroupPattern = options.getProjectGroupPattern();
		Integer limit = options.getLimit();

		if (attrType == null)
			throw new ArgumentException("options", "specification of filter attribute missing");
		// Prefixes shorter than two characters are rejected with ArgumentException.
		if (prefix.length() < 2)
			throw new ArgumentException("options", "prefix must be at least two characters long");

		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append(
			"SELECT i.field_value, COUNT(*) AS cnt\n" +
			"  FROM project_store.filter_index_txt AS i\n");

		// The project table is joined only when a group pattern restricts the result, since only
		// that condition needs p.
		if (!projectGroupPattern.equals("*"))
		/*=MODULE=postgres*/
			stmt.append(
				"  JOIN project_store.project          AS p ON (i.proj_dbid = p.dbid)\n");

		/*=MODULE=postgres*/
		stmt.append("  WHERE i.ddom_id = ? AND i.attr_type = ?");
		stmt.addArg(ddomId).addArg(attrType);

		// Plain attributes are stored with NULL address type; address or contact attributes
		// require the caller to name the address type.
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
		// Only contact attributes have a contact type; for the rest only rows with NULL contact
		// type match.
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

		// With ignoreCase the folded prefix is compared to the folded column, so "AB" finds "abc"
		// and "Abc".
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
		// Without a limit at most 10 completions are returned.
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
		// Only the last term of the typed search text is completed; the remaining terms, if any,
		// restrict which projects supply candidates.
		SearchExpression expr = new SearchExpression(options.getPrefix());
		SearchExpression.Term lastTerm = expr.getAndRemoveLastTerm();
		if (lastTerm == null)
			return Immutable.emptyList();
		String prefix = lastTerm.term.getIndexValue();
		// No last term, or one shorter than two characters, returns an empty list without
		// querying.
		if (prefix.length() < 2)
			return Immutable.emptyList();

		StmtBuilder stmt = newStmtBuilder();

		/*=MODULE=postgres*/
		stmt.append(
			"SELECT i.term, COUNT(*) AS cnt\n");
		// With no earlier terms the whole index of the domain is used; otherwise only terms of
		// projects matching the earlier terms.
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
		// Without an address type only terms not tied to an address match; with one, "= ? IS NOT
		// FALSE" also admits NULL address types because the comparison is then NULL.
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
				// Each found term is put back into the expression in place of the last term, so
				// the caller gets full search strings.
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
			// Replaces all stored statistics of the domain; an empty list just clears them.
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
						pstmt.setShort(++invc, ddomId);
						pstmt.setShort(++invc, dit.attr_type.getDBValue());
						pstmt.setObject(++invc, addrTypeVal, Types.SMALLINT);
						pstmt.setObject(++invc, contactTypeVal, Types.SMALLINT);
						pstmt.setBoolean(++invc, dit.ignore_case);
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

	/**
	 * Returns the statistics stored by insertIndexStats, or an empty list when none exist.
	 */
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
				if (!rs.next())
					return Immutable.emptyList();

				ArrayList<IndexStatData> result = new ArrayList<>();
				do {
					IndexStatData data = new IndexStatData();

					try {
						int outc = 0;
						// Unknown attribute, address or contact codes are reported as
						// PRDBDataException by the helpers.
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
		// Computes statistics for one index slice with two aggregate queries; nothing is stored.
		try {
			IndexStatData result = new IndexStatData();
			result.attr_type = attrType;
			result.addr_type = addrType;
			result.contact_type = contactType;
			result.ignore_case = ignoreCase;
			result.tstamp = Instant.now();

			String tableName;
			String fieldName;
			// String attributes live in filter_index_txt, where ignoreCase picks the folded
			// column; all others use filter_index_num.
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
			// Domain and attribute always restrict the aggregate.
			sql.addArg(ddomId).addArg(attrType);

			// IS NOT DISTINCT FROM treats NULL as equal to NULL, so a null address or contact type
			// selects rows where that column is NULL.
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
				if (!rs.next())
					throw new AssertionError();

				int outc = 0;
				// COUNT over the column counts non-NULL values; MIN and MAX are NULL when no row
				// matched.
				result.total_entries = rs.getLong(++outc);

				if (attrType.getType() == String.class) {
					result.min_value = rs.getString(++outc);
					result.max_value = rs.getString(++outc);
				} else {
					// Numeric minimum and maximum are read as nullable Longs and stored as decimal
					// strings, or null for an empty slice.
					Long nvmin = rs.getObject(++outc, Long.class);
					Long nvmax = rs.getObject(++outc, Long.class);
					result.min_value = (nvmin != null) ? nvmin.toString() : null;
					result.max_value = (nvmax != null) ? nvmax.toString() : null;
				}

				if (rs.next())
					throw new AssertionError();
			}

			// The builder is reused, so both text and arguments must be cleared before the
			// distinct-count query.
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
				// Number of distinct values in the slice, counted exactly by the database.
				result.distinct_entries = rs.getLong(++outc);

				if (rs.next())
					throw new AssertionError();
			}

			return result;
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to analyze index");
		}
	}

	/**
	 * Scans both index tables of the domain once and builds statistics for every slice in memory;
	 * all results share one timestamp.
	 */
	@Override public List<IndexStatData> analyzeIndex(short ddomId) throws ProjectDatabaseException {
		try {
			Instant tstamp = Instant.now();

			HashMap<IndexStats.Key, IndexStatBuilder<?>> map = new HashMap<>();
			fetchFilterIndexNum(ddomId, map);
			fetchFilterIndexTxt(ddomId, map);

			// One IndexStatData per key; distinct counts come from 64-bit hashes in the builders.
			return Immutable.map(map.values(), value -> value.toData(tstamp));
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to analyze index");
		}
	}

	@Override public int addPriceList(short ddomId, String plstId, String startup,
										String displayName) throws ProjectDatabaseException {
		// Inserts the price list and a single display name under the language tag "und"; returns
		// the generated dbid.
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

				// True when at least one row was deleted.
				return pstmt.executeUpdate() != 0;
			}
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to remove price list");
		}
	}

	@Override public PriceListData lookupPriceList(short ddomId, String plstId)
			throws ProjectDatabaseException {
		// Returns null when the price list does not exist; the helper also loads roles and display
		// names.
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
		// Unlike the lookup by id string, a missing dbid is treated as a data error.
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
		// "*" means no restriction; other glob patterns are rewritten into a LIKE pattern.
		plstIdPattern = ProjectDatabase.normalizePattern(plstIdPattern);
		String sqlPattern = (plstIdPattern.equals("*"))
				? "" : rewriteAsSQLPattern(plstIdPattern);

		try {
			// Serializable isolation keeps the three queries below consistent, so every role and
			// name row refers to a price list found by the first query.
			assert m_conn.getTransactionIsolation() >= Connection.TRANSACTION_SERIALIZABLE;

			StmtBuilder stmt = newStmtBuilder();

			/*=MODULE=postgres*/
			stmt.append(
				"SELECT dbid, plst_id, startup" +
				" FROM project_store.price_list" +
				" WHERE ddom_id = ?");
			stmt.addArg(ddomId);
			// The same LIKE condition is repeated in all three queries so they cover the same
			// price lists.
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
					data.ddom_id = ddomId;
					data.plst_id = rs.getString(++outc);
					data.startup = rs.getString(++outc);
					data.user_roles = new SortedArraySet<>();
					data.display_names = new LanguageMap<>();

					result.add(data);
				}
			}

			// With no price lists the role and name queries are skipped; the merges below need a
			// non-empty list.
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
				// result is ordered by dbid and role rows by plst_dbid, so one forward iterator
				// can attach each row to its list.
				PriceListData data = it.next();

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					int dbid = rs.getInt(1);
					// Skips price lists without roles until the row's dbid is reached; it never
					// moves backwards.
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
					while (data.dbid.intValue() != dbid) {
						data = it.next();
					}

					// getLanguageTag reads the stored tag, which may be "und" as written by
					// addPriceList.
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
			// Resolves the textual id first; an unknown price list raises ArgumentException
			// instead of updating nothing.
			dbid = fetchPriceListDBID(ddomId, plstId);
			if (dbid == null)
				throw new ArgumentException("plstId", "unknown price list");
		} catch (SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to update price list");
		}

		updatePriceList(ddomId, dbid.intValue(), startup, userRoles, displayNames);
	}

	@Override
	public void updatePriceList(final short ddom_id, final int dbid, Optional<String> startup, Optional<Set<String>> permissions, Optional<LanguageMap<String>> display_name) throws ProjectDatabaseException {
		// Each part is optional; role and name sets are replaced wholesale when present.
		try {
			if (startup.isPresent()) {
				try (PreparedStatement pstmt = m_conn.prepareStatement("UPDATE project_store.price_list SET startup = ? WHERE dbid = ?;")) {
					pstmt.setString(1, startup.get());
					pstmt.setInt(2, dbid);
					if (pstmt.executeUpdate() != 1)
						throw new AssertionError();
				}
			}
			if (permissions.isPresent())
				updatePriceListPermissions(dbid, permissions.get());
			if (display_name.isPresent())
				updatePriceListDisplayNames(dbid, display_name.get());
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to update price list");
		}
	}

	@Override
	public int addNumberScheme(final short ddom_id, final String pns_id, final String pattern, final long min_value, final long max_value) throws ProjectDatabaseException {
		// A new scheme starts numbering at min_value, so next_value is bound to min_value.
		final String sql = "INSERT INTO project_store.project_number_scheme (ddom_id, pns_id, pattern, min_value, max_value, next_value) VALUES (?, ?, ?, ?, ?, ?);";
		final String[] rcol = new String[] {"dbid"};
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql, rcol)) {
			int k = 0;
			pstmt.setShort(++k, ddom_id);
			pstmt.setString(++k, pns_id);
			pstmt.setString(++k, pattern);
			pstmt.setLong(++k, min_value);
			pstmt.setLong(++k, max_value);
			pstmt.setLong(++k, min_value);
			if (pstmt.executeUpdate() != 1)
				throw new AssertionError();
			return getGeneratedKey(Integer.class, pstmt).intValue();
		} catch (final SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to add number scheme");
		}
	}

	@Override
	public int addNumberScheme(final short ddom_id, final NumberSchemeData nsd) throws ProjectDatabaseException {
		// Stores the scheme as given, including its current counter, year and zone; a null year or
		// zone becomes NULL.
		final String sql = "INSERT INTO project_store.project_number_scheme (ddom_id, pns_id, pattern, min_value, max_value, next_value, curr_year, zone_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
		final String[] rcol = new String[] {"dbid"};
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql, rcol)) {
			int k = 0;
			pstmt.setShort(++k, ddom_id);
			pstmt.setString(++k, nsd.pns_id);
			pstmt.setString(++k, nsd.pattern);
			pstmt.setLong(++k, nsd.min_value);
			pstmt.setLong(++k, nsd.max_value);
			pstmt.setLong(++k, nsd.next_value);
			pstmt.setObject(++k, nsd.curr_year, Types.SMALLINT);
			pstmt.setString(++k, nsd.zone_id != null? nsd.zone_id.toString() : null);
			if (pstmt.executeUpdate() != 1)
				throw new AssertionError();
			return getGeneratedKey(Integer.class, pstmt).intValue();
		} catch (final SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to add number scheme");
		}
	}

	@Override
	public boolean removeNumberScheme(final short ddom_id, final String pns_id) throws ProjectDatabaseException {
		final String sql = "DELETE FROM project_store.project_number_scheme WHERE ddom_id = ? AND pns_id = ?;";
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql)) {
			pstmt.setShort(1, ddom_id);
			pstmt.setString(2, pns_id);
			// One deleted row gives true, none gives false, anything else breaks the (domain, id)
			// uniqueness the code assumes.
			switch (pstmt.executeUpdate()) {
			case 1: return true;
			case 0: return false;
			}
			throw new AssertionError();
		} catch (final SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to remove number scheme");
		}
	}

	@Override
	public NumberSchemeData lookupNumberScheme(final short ddom_id, final String pns_id) throws ProjectDatabaseException {
		// Returns null for an unknown scheme; zone_id is parsed by getZoneIdOrNull.
		final String sql = "SELECT dbid, pattern, min_value, max_value, next_value, curr_year, zone_id  FROM project_store.project_number_scheme WHERE ddom_id = ? AND pns_id = ?;";
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql)) {
			int k = 0;
			pstmt.setShort(++k, ddom_id);
			pstmt.setString(++k, pns_id);
			try (final ResultSet rsult = pstmt.executeQuery()) {
				if (!rsult.next())
					return null;
				NumberSchemeData nsd = new NumberSchemeData();
				k = 0;
				nsd.dbid = rsult.getInt(++k);
				nsd.ddom_id = ddom_id;
				nsd.pns_id = pns_id;
				nsd.pattern = rsult.getString(++k);
				nsd.min_value = rsult.getLong(++k);
				nsd.max_value = rsult.getLong(++k);
				nsd.next_value = rsult.getLong(++k);
				nsd.curr_year = rsult.getObject(++k, Short.class);
				nsd.zone_id = getZoneIdOrNull(rsult, ++k);
				expectNoMoreRows(rsult);
				return nsd;
			}
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to lookup number scheme");
		}
	}

	@Override
	public List<NumberSchemeData> lookupNumberSchemes(final short ddom_id, final String pns_glob) throws ProjectDatabaseException {
		// "*" lists all schemes of the domain; any other glob becomes a LIKE pattern.
		final String glob = ProjectDatabase.normalizePattern(pns_glob);
		final StmtBuilder stb = newStmtBuilder();
		stb.append("SELECT dbid, pns_id, pattern, min_value, max_value, next_value,       curr_year, zone_id  FROM project_store.project_number_scheme WHERE ddom_id = ?");
		stb.addArg(ddom_id);
		if (!glob.equals("*")) {
			stb.append(" AND pns_id LIKE ?");
			stb.addArg(rewriteAsSQLPattern(glob));
		}
		stb.append(";");
		try (PreparedStatement pstmt = stb.prepare(m_conn)) {
			try (final ResultSet rsult = pstmt.executeQuery()) {
				if (!rsult.next())
					return Immutable.emptyList();
				ArrayList<NumberSchemeData> nsds = new ArrayList<>();
				do {
					NumberSchemeData nsd = new NumberSchemeData();
					int k = 0;
					nsd.dbid = rsult.getInt(++k);
					nsd.ddom_id = ddom_id;
					nsd.pns_id = rsult.getString(++k);
					nsd.pattern = rsult.getString(++k);
					nsd.min_value = rsult.getLong(++k);
					nsd.max_value = rsult.getLong(++k);
					nsd.next_value = rsult.getLong(++k);
					nsd.curr_year = rsult.getObject(++k, Short.class);
					nsd.zone_id = getZoneIdOrNull(rsult, ++k);
					nsds.add(nsd);
				} while (rsult.next());
				return nsds;
			}
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to lookup number schemes");
		}
	}

	@Override
	public void updateNumberScheme(
			final short ddom_id, final String pns_id,
			Optional<String> pattern, OptionalLong min_value,
			OptionalLong max_value, OptionalLong next_value, Optional<ZoneId> zone_id)
			throws ArgumentException, ProjectDatabaseException {
		// some tracks whether a column was already set, so later assignments get a leading comma.
		boolean some = false;
		final StmtBuilder stb = newStmtBuilder();
		stb.append("UPDATE project_store.project_number_scheme SET");
		if (pattern.isPresent()) {
			if (some)
				stb.append(",");
			stb.append(" pattern = ?");
			stb.addArg(pattern.get());
			some = true;
		}
		if (min_value.isPresent()) {
			if (some)
				stb.append(",");
			stb.append(" min_value = ?");
			stb.addArg(min_value.getAsLong());
			some = true;
		}
		if (max_value.isPresent()) {
			if (some)
				stb.append(",");
			stb.append(" max_value = ?");
			stb.addArg(max_value.getAsLong());
			some = true;
		}
		if (next_value.isPresent()) {
			if (some)
				stb.append(",");
			stb.append(" next_value = ?");
			stb.addArg(next_value.getAsLong());
			some = true;
		}
		if (zone_id.isPresent()) {
			if (some)
				stb.append(",");
			stb.append(" zone_id = ?");
			stb.addArg(zone_id.get().getId());
			some = true;
		}
		stb.append(" WHERE ddom_id = ? AND pns_id = ?;");
		stb.addArg(ddom_id); stb.addArg(pns_id);
		// With no optional value present nothing is executed; an unknown scheme raises
		// AssertionError from the row count.
		if (some) {
			try (PreparedStatement pstmt = stb.prepare(m_conn)) {
				if (pstmt.executeUpdate() != 1)
					throw new AssertionError();
			} catch (SQLException e) {
				throw m_projDb.newPRDBException(e, "failed to update number scheme");
			}
		}
	}

	@Override
	public void updateNumberScheme(
			final short ddom_id, int dbid, final NumberSchemeData nsd, boolean something_changed)
			throws ProjectDatabaseException {
		final StmtBuilder stb = newStmtBuilder();
		stb.append("UPDATE project_store.project_number_scheme SET");
		// When something_changed is true the id is rewritten and the row is matched by dbid and
		// domain alone.
		if (something_changed) {
			stb.append(" pns_id = ?,");
			stb.addArg(nsd.pns_id);
		}
		stb.append(" pattern = ?, min_value = ?, max_value = ?, next_value = ?, curr_year = ?, zone_id = ?");
		stb.addArg(nsd.pattern).addArg(nsd.min_value).addArg(nsd.max_value).addArg(nsd.next_value)
			.addArg(nsd.curr_year).addArg(nsd.zone_id != null? nsd.zone_id.getId() : null);
		stb.append(" WHERE dbid = ? AND ddom_id = ?"); stb.addArg(dbid).addArg(ddom_id);
		// Otherwise the stored pns_id must still equal nsd.pns_id, so the update fails if the id
		// no longer matches.
		if (!something_changed) {
			stb.append(" AND pns_id = ?");
			stb.addArg(nsd.pns_id);
		}
		stb.append(";");
		try (PreparedStatement pstmt = stb.prepare(m_conn)) {
			if (pstmt.executeUpdate() != 1)
				throw new AssertionError();
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to update number scheme");
		}
	}

	@Override
	public String getNextProjectNumber(NumberSchemeData nsd) throws ProjectDatabaseException {
		try {
			// Takes the counter from nsd, stores the incremented counter, then expands the pattern
			// with the value used.
			long next_value = nsd.next_value;
			Short curr_year = nsd.curr_year;
			ZoneId zone_id  = nsd.zone_id;
			final StmtBuilder stb = newStmtBuilder();
			stb.append("UPDATE project_store.project_number_scheme SET");
			// The year is tracked only when the pattern contains a %y placeholder.
			boolean year_required = numberSchemeRequiresYear(nsd.pattern);
			if (!year_required) {
				curr_year = null;
			} else {
				// Without a stored zone the current year is taken in UTC.
				if (zone_id == null)
					zone_id = ZoneOffset.UTC;
				int this_year = ZonedDateTime.now(zone_id).getYear();
				// The year must fit in a short, as curr_year is stored as SMALLINT.
				if (this_year < 0 || this_year > Short.MAX_VALUE)
					throw new AssertionError();
				// a new year restarts the numbering at the minimum value
				if (curr_year == null || curr_year.shortValue() < this_year) {
					// Example: min 1, stored year 2023, now 2024: the counter restarts at 1 and
					// curr_year becomes 2024.
					next_value  = nsd.min_value;
					curr_year = (short) this_year;
					stb.append(" curr_year = ?, ");
					stb.addArg(curr_year);
				}
			}
			// Running past max_value refuses to issue a number instead of wrapping.
			if (next_value > nsd.max_value)
				throw new PRDBUnspecifiedException("project number generator exhausted");
			final long using_value = next_value;
			// Stores the successor; the number formatted below uses the value from before the
			// increment.
			stb.append(" next_value = ?"); stb.addArg(next_value + 1);
			stb.append(" WHERE dbid = ?;"); stb.addArg(nsd.dbid);
			try (PreparedStatement pstmt = stb.prepare(m_conn)) {
				if (pstmt.executeUpdate() != 1)
					throw new AssertionError();
			}
			// expand "%<width>n" and "%<width>y" placeholders, "%%" yields a literal '%'
			StringBuilder outs = new StringBuilder();
			final CharacterIterator ci = new StringCharacterIterator(nsd.pattern);
			// Walks the pattern; plain characters are copied, '%' starts a placeholder.
			for (char c = ci.current(); c != CharacterIterator.DONE; c = ci.next()) {
				// For "%%" the condition fails with c already holding the second '%', so the else
				// branch writes one literal '%'.
				if (c == '%' && (c = ci.next()) != '%') {
					if (!CType.isAsciiDigit(c))
						throw new PRDBDataException("decimal digit expected after '%'");
					int width = 0;
					for (;;) {
						width = width * 10 + (c - '0');
						// Width is read as decimal digits and must stay below 100, so at most two
						// digits are accepted.
						if (width >= 100)
							throw new PRDBDataException("maximum width exceeded");
						if (!CType.isAsciiDigit(c = ci.next()))
							break;
					}
					String  osub;
					switch (c) {
					// A number wider than the placeholder is rejected instead of being cut, so
					// "%3n" fails for 1000.
					case 'n':
						osub = Long.toString(using_value);
						int nsub = osub.length();
						if (nsub > width)
							throw new PRDBUnspecifiedException("project number out of range");
						break;
					// A year longer than the width keeps its last digits: 2024 with "%2y" gives
					// "24".
					case 'y':
						assert (curr_year != null);
						osub = curr_year.toString();
						nsub = osub.length();
						if (nsub > width)
							osub = osub.substring(nsub - width);
						break;
					default:
						throw new PRDBDataException("invalid placeholder '%c'", c);
					}
					// Shorter values are padded with leading zeros up to the width.
					int lead = width - osub.length();
					for ( ; lead > 0; --lead)
						outs.append('0');
					outs.append(osub);
				} else
					outs.append(c);
			}
			// Example: pattern "P%2y-%4n", year 2024, value 17 gives "P24-0017".
			return outs.toString();
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to get next project number");
		}
	}

	@Override
	public short addProjectGroup(final short ddom_id, final String pgrp_id, boolean folder, final Short pgrp_dbid, final String display_name, String sgroup_title) throws ProjectDatabaseException {
		try {
			short rtz;
			{
				// Creates the group row; pgrp_dbid is the parent group's dbid and may be null.
				final String sqls = "INSERT INTO project_store.project_group (ddom_id, pgrp_id, folder, parent_dbid) VALUES (?, ?, ?, ?);";
				final String[] keys = new String[] {"dbid"};
				try (PreparedStatement pstmt = m_conn.prepareStatement(sqls, keys)) {
					int k = 0;
					pstmt.setShort(++k, ddom_id);
					pstmt.setString(++k, pgrp_id);
					pstmt.setBoolean(++k, folder);
					pstmt.setObject(++k, pgrp_dbid, Types.SMALLINT);
					if (pstmt.executeUpdate() != 1)
						throw new AssertionError();
					rtz = getGeneratedKey(Short.class, pstmt).shortValue();
				}
			}
			// Every group gets a simple name under "und"; folders also get a subgroup title below.
			try (PreparedStatement pstmt = m_conn.prepareStatement("INSERT INTO project_store.pgrp_simple_name (pgrp_dbid, lang, display_name) VALUES (?, ?, ?);")) {
				int k = 0;
				pstmt.setShort(++k, rtz);
				pstmt.setString(++k, "und");
				pstmt.setString(++k, display_name);
				if (pstmt.executeUpdate() != 1)
					throw new AssertionError();
			}
			if (folder) {
				try (PreparedStatement pstmt = m_conn.prepareStatement("INSERT INTO project_store.pgrp_subgroup_title (pgrp_dbid, lang, display_name) VALUES (?, ?, ?);")) {
					int k = 0;
					pstmt.setShort(++k, rtz);
					pstmt.setString(++k, "und");
					pstmt.setString(++k, sgroup_title);
					if (pstmt.executeUpdate() != 1)
						throw new AssertionError();
				}
			}
			return rtz;
		} catch (final SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to add project group");
		}
	}
	@Override
	public boolean removeProjectGroup(final short ddom_id, String pgrp_id)
			throws ProjectDatabaseException {
		// Returns whether a group row was deleted; more than one deleted row raises
		// AssertionError.
		final String sql = "DELETE FROM project_store.project_group WHERE ddom_id = ? AND pgrp_id = ?;";
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql)) {
			pstmt.setShort(1, ddom_id);
			pstmt.setString(2, pgrp_id);
			switch (pstmt.executeUpdate()) {
			case 1: return true;
			case 0: return false;
			}
			throw new AssertionError();
		} catch (final SQLException ex) {
			throw m_projDb.newPRDBException(ex, "failed to remove project group");
		}
	}
	@Override
	public ProjectGroupData lookupProjectGroup(final short ddom_id, final String pgrp_id) throws ProjectDatabaseException {
		// The LEFT JOIN keeps groups without a number scheme; the scheme columns are then NULL.
		final String sql = "SELECT pg.dbid, pg.folder, ns.dbid, ns.pns_id, ns.pattern,"+
				"       ns.min_value, ns.max_value, ns.next_value, ns.curr_year, ns.zone_id"+
				"  FROM"+
				"      project_store.project_group         AS pg"+
				"  LEFT JOIN project_store.project_number_scheme AS ns"+ /* NULL when none assigned */
				"            ON (pg.pns_dbid = ns.dbid)"+
				" WHERE pg.ddom_id = ? AND pg.pgrp_id = ?;";
		try {
			ProjectGroupData pgd;
			try (PreparedStatement pstmt = m_conn.prepareStatement(sql)) {
				int k = 0;
				pstmt.setShort(++k, ddom_id);
				pstmt.setString(++k, pgrp_id);
				try (final ResultSet rsult = pstmt.executeQuery()) {
					if (!rsult.next())
						return null;
					pgd = new ProjectGroupData();
					k = 0;
					pgd.dbid = rsult.getShort(++k);
					pgd.ddom_id = ddom_id;
					pgd.pgrp_id = pgrp_id;
					pgd.folder = rsult.getBoolean(++k);
					{
						// The scheme is built only when its dbid is non-NULL; otherwise
						// number_scheme stays unset.
						Integer pns_dbid = rsult.getObject(++k, Integer.class);
						if (pns_dbid != null) {
							final NumberSchemeData nsd = new NumberSchemeData();
							nsd.dbid = pns_dbid;
							nsd.ddom_id = ddom_id;
							nsd.pns_id = rsult.getString(++k);
							nsd.pattern = rsult.getString(++k);
							nsd.min_value = rsult.getLong(++k);
							nsd.max_value = rsult.getLong(++k);
							nsd.next_value = rsult.getLong(++k);
							nsd.curr_year = rsult.getObject(++k, Short.class);
							nsd.zone_id = getZoneIdOrNull(rsult, ++k);
							pgd.number_scheme = nsd;
						}
					}
				}
			}
			// Price lists, permissions and texts are loaded with separate queries keyed by the
			// group dbid.
			pgd.price_lists = fetchProjectGroupPriceLists(pgd.dbid);
			pgd.permissions = fetchProjectGroupPermissions(pgd.dbid);
			// Subgroup titles are only fetched for folders; other groups get an empty map.
			Triple<LanguageMap<String>, LanguageMap<String>, LanguageMap<String>> texts = fetchProjectGroupTexts(pgd.dbid.shortValue(), pgd.folder);
			pgd.simple_names = texts.getFirst(); pgd.full_names = texts.getSecond(); pgd.subgroup_titles = texts.getThird();
			return pgd;
		} catch (final SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to lookup project group");
		}
	}
	@Override
	public List<ProjectGroupData> lookupProjectGroups(final short ddom_id, String pgrp_glob) throws ProjectDatabaseException {
		// Collects matching group ids first, then loads each group with lookupProjectGroup,
		// costing several queries per group.
		final String glob = ProjectDatabase.normalizePattern(pgrp_glob);
		final StmtBuilder stb = newStmtBuilder();
		stb.append("SELECT pgrp_id FROM project_store.project_group WHERE ddom_id = ?");
		stb.addArg(ddom_id);
		if (!glob.equals("*")) {
			stb.append(" AND pgrp_id LIKE ?");
			stb.addArg(rewriteAsSQLPattern(glob));
		}
		stb.append(";");
		ArrayList<String> pgrp_ids = new ArrayList<>();
		try (PreparedStatement pstmt = stb.prepare(m_conn)) {
			try (ResultSet rsult = pstmt.executeQuery()) {
				while (rsult.next())
					pgrp_ids.add(rsult.getString(1));
			}
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to list project groups");
		}
		ArrayList<ProjectGroupData> rtz = new ArrayList<ProjectGroupData>(pgrp_ids.size());
		for (final String pgrp_id : pgrp_ids) {
			ProjectGroupData pgd = lookupProjectGroup(ddom_id, pgrp_id);
			// A group found in the list query must still exist for its full lookup.
			if (pgd == null)
				throw new AssertionError();
			rtz.add(pgd);
		}
		return rtz;
	}

    static String getColumnName(ProjectAttribute attribute) {
        // Returns null for an attribute missing from the map.
        return s_attrColumnMap.get(attribute);
    }

    /**
     * Folds case independently of the default locale; upper-casing first turns "Straße" into
     * "STRASSE", which then lowers to "strasse".
     */
    static String normalizeCase(String text) {
        // Case-folds by going through upper case first, then lower case
        return text
            .toUpperCase(Locale.ROOT)
            .toLowerCase(Locale.ROOT)
            ;
    }

    //----------------------------------------------------------------
    // Project group management
    //----------------------------------------------------------------

    @Override
    public void updateProjectGroup(
        short ddomId, short groupDbid,
        Optional<Boolean> optFolder,
        Optional<String> optNumberScheme,
        Optional<Set<String>> optPriceLists,
        Optional<Map<String, Flags<Permission>>> optPermissions,
        Optional<LanguageMap<String>> optSimpleName,
        Optional<LanguageMap<String>> optFullName,
        Optional<LanguageMap<String>> optSubgroupTitle
    ) throws ArgumentException, ProjectDatabaseException {

        try {

            // Folder flag and number scheme share one UPDATE, issued only if at least one of them
            // is present.
            if (optFolder.isPresent() || optNumberScheme.isPresent()) {
                StmtBuilder b = newStmtBuilder();
                b.append("UPDATE project_store.project_group SET");
                if (optFolder.isPresent()) {
                    b.append(" folder = ?")
                        .addArg(optFolder.get().booleanValue())
                        ;
                }
                if (optNumberScheme.isPresent()) {
                    // Check number scheme name if there is one given
                    Integer pnsDbid = null;
                    // An empty scheme name clears the assignment (NULL pns_dbid); a non-empty
                    // unknown name raises ArgumentException.
                    if (!optNumberScheme.get().isEmpty()) {
                        pnsDbid = fetchProjectNumberSchemeDBID(ddomId, optNumberScheme.get());
                        if (pnsDbid == null) {
                            throw new ArgumentException("numberScheme", "unknown project number scheme");
                        }
                    }
                    // A comma is needed only when the folder assignment was written first.
                    if (optFolder.isPresent()) {
                        b.append(",");
                    }
                    b.append(" pns_dbid = ?")
                        .addArg(pnsDbid)
                        ;
                }
                b.append(" WHERE dbid = ?;")
                    .addArg(groupDbid)
                    ;
                try (PreparedStatement ps = b.prepare(m_conn)) {
                    if (ps.executeUpdate() != 1) {
                        throw new AssertionError();
                    }
                }
            }

            // Each remaining part is replaced as a whole when present and left untouched when
            // absent.
            if (optPriceLists.isPresent()) {
                updateProjectGroupPriceLists(ddomId, groupDbid, optPriceLists.get());
            }

            if (optPermissions.isPresent()) {
                updateProjectGroupPermissions(groupDbid, optPermissions.get());
            }

            if (optSimpleName.isPresent()) {
                updateProjectGroupTexts("pgrp_simple_name", groupDbid, optSimpleName.get());
            }

            if (optFullName.isPresent()) {
                updateProjectGroupTexts("pgrp_full_name", groupDbid, optFullName.get());
            }

            if (optSubgroupTitle.isPresent()) {
                updateProjectGroupTexts("pgrp_subgroup_title", groupDbid, optSubgroupTitle.get());
            }

        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to update project group");
        }
    }

    @Override
    public boolean projectGroupHasSubgroups(short ddomId, String groupId) throws ProjectDatabaseException {
        // Subgroups are recognized by id prefix: any group whose id starts with groupId followed
        // by a dot.
        final String sql = "SELECT dbid FROM project_store.project_group "
            + "WHERE ddom_id = ? AND pgrp_id LIKE ? LIMIT 1;";

        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ps.setString(2, groupId + ".%");
            // LIMIT 1 suffices, since only the existence of one row matters.
            return ps.executeQuery().next();
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to look for project subgroups");
        }
    }

    @Override
    public boolean projectGroupContainsProjects(short ddomId, String groupId) throws ProjectDatabaseException {
        // Checks for at least one project whose group is exactly groupId; subgroups are not
        // included.
        final String sql = "SELECT dbid FROM project_store.project "
            + "WHERE ddom_id = ? AND proj_group = ? LIMIT 1;";

        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ps.setString(2, groupId);
            return ps.executeQuery().next();
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to look for projects in group");
        }
    }

    //----------------------------------------------------------------
    // User registry
    //----------------------------------------------------------------

    @Override
    public Collection<UserInfoData> lookupUsers(
        final short ddom_id, final boolean withKeys, final boolean withRoles
    ) throws ProjectDatabaseException {
        try {
            // Three query plans: without roles one plain query, with roles but without keys a
            // single LEFT JOIN, with both two queries merged by dbid.
            if (!withRoles) {
                StmtBuilder b = newStmtBuilder();
                b.append("SELECT dbid, user_name");
                if (withKeys) {
                    b.append(", salt, stored_key, server_key, iter_count");
                }
                b.append(" FROM project_store.user_info");
                b.append(" WHERE ddom_id = ?;")
                    .addArg(ddom_id)
                    ;
                try (PreparedStatement ps = b.prepare(m_conn)) {
                    ResultSet rs = ps.executeQuery();
                    List<UserInfoData> result = new ArrayList<>();
                    while (rs.next()) {
                        UserInfoData ui = new UserInfoData();
                        int colIdx = 0;
                        ui.dbid = rs.getInt(++colIdx);
                        ui.ddom_id = ddom_id;
                        ui.user_name = rs.getString(++colIdx);
                        if (withKeys) {
                            ui.salt = rs.getBytes(++colIdx);
                            ui.stored_key = rs.getBytes(++colIdx);
                            ui.server_key = rs.getBytes(++colIdx);
                            ui.iter_count = rs.getInt(++colIdx);
                        }
                        // Without roles each user gets an empty role set.
                        ui.roles = Collections.emptySet();
                        result.add(ui);
                    }
                    return result;
                }
            } else {
                Map<Integer, UserInfoData> result = new HashMap<>();
                if (!withKeys) {
                    // The LEFT JOIN yields one row per role, or one row with NULL role for users
                    // without roles.
                    final String sql =
                        "SELECT i.dbid, i.user_name, r.user_role"
                        + "  FROM      project_store.user_info AS i"
                        + "  LEFT JOIN project_store.user_role AS r ON (i.dbid = r.user_dbid)"
                        + " WHERE i.ddom_id = ?;";

                    try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
                        ps.setShort(1, ddom_id);

                        // Key fields are not loaded on this path, so they are set to one shared
                        // empty array and a zero iteration count.
                        final byte[] emptyBytes = new byte[0];
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            int colIdx = 0;
                            final Integer dbid = rs.getInt(++colIdx);
                            final String userName = rs.getString(++colIdx);
                            final String userRole = rs.getString(++colIdx);
                            // The first row of a user creates the entry; later rows only add
                            // roles.
                            UserInfoData ui = result.computeIfAbsent(dbid, (id) -> {
                                UserInfoData entry = new UserInfoData();
                                entry.dbid = dbid;
                                entry.ddom_id = ddom_id;
                                entry.user_name = userName;
                                entry.salt = emptyBytes;
                                entry.stored_key = emptyBytes;
                                entry.server_key = emptyBytes;
                                entry.iter_count = 0;
                                entry.roles = new SortedArraySet<>();
                                return entry;
                            });
                            assert userName.equals(ui.user_name);
                            if (userRole != null) {
                                ui.roles.add(userRole);
                            }
                        }
                    }
                } else {
                    // With keys, users and roles are read separately and roles are attached
                    // through the dbid map.
                    final String userInfoSql =
                        "SELECT dbid, user_name, salt, stored_key, server_key, iter_count"
                        + "  FROM project_store.user_info WHERE ddom_id = ?;";

                    try (PreparedStatement ps = m_conn.prepareStatement(userInfoSql)) {
                        ps.setShort(1, ddom_id);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            UserInfoData ui = new UserInfoData();
                            int colIdx = 0;
                            ui.dbid = rs.getInt(++colIdx);
                            ui.ddom_id = ddom_id;
                            ui.user_name = rs.getString(++colIdx);
                            ui.salt = rs.getBytes(++colIdx);
                            ui.stored_key = rs.getBytes(++colIdx);
                            ui.server_key = rs.getBytes(++colIdx);
                            ui.iter_count = rs.getInt(++colIdx);
                            ui.roles = new SortedArraySet<>();
                            result.put(ui.dbid, ui);
                        }
                    }

                    final String userRoleSql =
                        "SELECT r.user_dbid, r.user_role"
                        + "  FROM project_store.user_info AS i"
                        + "  JOIN project_store.user_role AS r ON (i.dbid = r.user_dbid)"
                        + " WHERE i.ddom_id = ?;";

                    try (PreparedStatement ps = m_conn.prepareStatement(userRoleSql)) {
                        ps.setShort(1, ddom_id);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            Integer dbid = rs.getInt(1);
                            String userRole = rs.getString(2);
                            // Every role row joins a user of the same domain, so the map already
                            // holds that dbid.
                            UserInfoData ui = result.get(dbid);
                            ui.roles.add(userRole);
                        }
                    }
                }
                // Role sets are frozen after loading: an empty one becomes the shared empty set,
                // others an unmodifiable view.
                for (UserInfoData ui : result.values()) {
                    Set<String> roles = ui.roles;
                    ui.roles = roles.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(roles);
                }
                // HashMap values, so the order of users is unspecified.
                return result.values();
            }
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to lookup user information");
        }
    }

    @Override
    public UserInfoData lookupUser(final short ddom_id, final String user_name, final boolean withRoles)
    throws ProjectDatabaseException {

        try {
            UserInfoData ui = null;
            // Returns null for an unknown user; roles are loaded only when withRoles is set.
            final String sql = "SELECT dbid, salt, stored_key, server_key, iter_count"
                + "  FROM project_store.user_info WHERE ddom_id = ? AND user_name = ?;";
            try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
                ps.setShort(1, ddom_id);
                ps.setString(2, user_name);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    ui = new UserInfoData();
                    int colIdx = 0;
                    ui.dbid = rs.getInt(++colIdx);
                    ui.ddom_id = ddom_id;
                    ui.user_name = user_name;
                    ui.salt = rs.getBytes(++colIdx);
                    ui.stored_key = rs.getBytes(++colIdx);
                    ui.server_key = rs.getBytes(++colIdx);
                    ui.iter_count = rs.getInt(++colIdx);
                    expectNoMoreRows(rs);
                } else {
                    return null;
                }
            }

            Set<String> roles = Collections.emptySet();
            if (withRoles) {
                final String roleSql =
                    "SELECT user_role FROM project_store.user_role WHERE user_dbid = ?;";
                try (PreparedStatement ps = m_conn.prepareStatement(roleSql)) {
                    ps.setInt(1, ui.dbid);
                    ResultSet rs = ps.executeQuery();
                    // Roles stay the shared empty set when the user has none.
                    if (rs.next()) {
                        Set<String> s = new SortedArraySet<>();
                        do {
                            s.add(rs.getString(1));
                        } while (rs.next());
                        roles = Collections.unmodifiableSet(s);
                    }
                }
            }
            ui.roles = roles;

            return ui;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to lookup user information");
        }
    }

    @Override
    public void addUser(
        short ddomId, String userName,
        byte[] salt, byte[] storedKey, byte[] serverKey, int iterCount,
        Set<String> roles
    ) throws ProjectDatabaseException {
        try {
            // Inserts the user and then its roles, using the generated dbid.
            final String sql =
                "INSERT INTO project_store.user_info (ddom_id, user_name, salt, stored_key, server_key, iter_count) VALUES (?, ?, ?, ?, ?, ?);";
            final String[] keyColumns = { "dbid" };
            final int userDbid;
            try (PreparedStatement ps = m_conn.prepareStatement(sql, keyColumns)) {
                int argIdx = 0;
                ps.setShort(++argIdx, ddomId);
                ps.setString(++argIdx, userName);
                ps.setBytes(++argIdx, salt);
                ps.setBytes(++argIdx, storedKey);
                ps.setBytes(++argIdx, serverKey);
                ps.setInt(++argIdx, iterCount);
                if (ps.executeUpdate() != 1) {
                    throw new AssertionError();
                }
                userDbid = getGeneratedKey(Integer.class, ps).intValue();
            }

            insertUserRoles(userDbid, roles);

        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to add user");
        }
    }

    @Override
    public boolean updateUserPasswordKeys(int userDbid, byte[] storedKey, byte[] serverKey) throws ProjectDatabaseException {
        final String sql = "UPDATE project_store.user_info SET stored_key = ?, server_key = ? WHERE dbid = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            int argIdx = 0;
            ps.setBytes(++argIdx, storedKey);
            ps.setBytes(++argIdx, serverKey);
            ps.setInt(++argIdx, userDbid);
            // False when no user has this dbid.
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to update user password keys");
        }
    }

    @Override
    public boolean updateUserPasswordKeys(int userDbid, byte[] salt, byte[] storedKey, byte[] serverKey, int iterCount) throws ProjectDatabaseException {
        final String sql = "UPDATE project_store.user_info SET salt = ?, stored_key = ?, server_key = ?, iter_count = ? WHERE dbid = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            int argIdx = 0;
            ps.setBytes(++argIdx, salt);
            ps.setBytes(++argIdx, storedKey);
            ps.setBytes(++argIdx, serverKey);
            ps.setInt(++argIdx, iterCount);
            ps.setInt(++argIdx, userDbid);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to update user password keys");
        }
    }

    @Override
    public void updateUserRoles(int userDbid, Set<String> roles) throws ProjectDatabaseException {
        try {
            // Replaces the role set: all old roles are deleted, then the new ones inserted.
            try (PreparedStatement ps = m_conn.prepareStatement(
                "DELETE FROM project_store.user_role WHERE user_dbid = ?;"
            )) {
                ps.setInt(1, userDbid);
                ps.executeUpdate();
            }

            insertUserRoles(userDbid, roles);

        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to update user roles");
        }
    }

    @Override
    public boolean deleteUser(short ddomId, String userName) throws ProjectDatabaseException {
        // True only when exactly one user was deleted.
        final String sql = "DELETE FROM project_store.user_info WHERE ddom_id = ? AND user_name = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ps.setString(2, userName);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to delete user");
        }
    }

    //----------------------------------------------------------------
    // Admin role registry
    //----------------------------------------------------------------

    @Override
    public Set<String> lookupAdminRoles(short ddomId) throws ProjectDatabaseException {
        // Returns an empty set when the domain has no admin roles; otherwise a sorted set.
        final String sql = "SELECT admin_role FROM project_store.admin_role WHERE ddom_id = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return Collections.emptySet();
            }
            SortedArraySet<String> roles = new SortedArraySet<>();
            do {
                roles.add(rs.getString(1));
            } while (rs.next());
            return roles;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to lookup admin roles");
        }
    }

    @Override
    public void addAdminRole(short ddomId, String role) throws ProjectDatabaseException {
        try {
            final String sql =
                "INSERT INTO project_store.admin_role (ddom_id, admin_role) VALUES (?, ?);";
            try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
                ps.setShort(1, ddomId);
                ps.setString(2, role);
                if (ps.executeUpdate() != 1) {
                    throw new AssertionError();
                }
            }
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to add admin role");
        }
    }

    @Override
    public boolean deleteAdminRole(short ddomId, String role) throws ProjectDatabaseException {
        final String sql = "DELETE FROM project_store.admin_role WHERE ddom_id = ? AND admin_role = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ps.setString(2, role);
            // True when at least one row was deleted.
            return ps.executeUpdate() != 0;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to delete admin role");
        }
    }

    //----------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------

    private void deleteFromIndex(String table, int projDbid) throws ProjectDatabaseException {
        // The table name is concatenated into the SQL; callers pass fixed table names of the index
        // tables.
        StmtBuilder b = newStmtBuilder();
        b.append("DELETE FROM project_store.").append(table)
                .append(" WHERE proj_dbid = ?;")
                ;
        b.addArg(projDbid);
        try (PreparedStatement ps = b.prepare(m_conn)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e,
                "failed to delete old terms from '%s'",
                table
            );
        }
    }

    /**
     * Turns a glob group pattern into a SQL condition on p.proj_group; "*" adds nothing.
     */
    private void appendProjectGroupPatternComparison(StmtBuilder b, String pattern) throws ProjectDatabaseException {
        pattern = ProjectDatabase.normalizePattern(pattern);

        assert pattern.indexOf('\\') == -1;

        if (pattern.equals("*")) {
            return;
        }

        // idx is the first '?' or '*'; -1 means no wildcard, so plain equality is used.
        int idx = Strings.gFindFirstOf(pattern, "?*");
        final int len = pattern.length();
        if (idx == -1) {
            b.append(" AND p.proj_group = ?");
            b.addArg(pattern);
        } else if (!useLIKEforPrefixMatching() && idx == len - 1) {
            // A single trailing wildcard becomes a range from the prefix up to the prefix followed
            // by the highest character, e.g. "a.b*" selects ids between "a.b" and "a.b" plus that
            // character.
            b.append(" AND (p.proj_group BETWEEN ? AND ?)");
            String prefix = pattern.substring(0, len - 1);
            b.addArg(prefix).addArg(prefix + getMaxCharCodeString());
            // A trailing '?' also fixes the length: "abc?" (length 4) needs four-character ids
            // starting with "abc".
            if (pattern.charAt(len - 1) == '?') {
                b.append(" AND CHAR_LENGTH(p.proj_group) = ?");
                b.addArg(len);
            }
        } else {
            // Any other placement of wildcards falls back to LIKE via rewriteAsSQLPattern.
            b.append(" AND p.proj_group LIKE ?");
            b.addArg(rewriteAsSQLPattern(pattern));
        }
    }

    /**
     * Appends the visibility rules for non-admin users; it refers to p and v, so the version join
     * must be present.
     */
    private void appendListPermissionCheck(
        StmtBuilder b, short ddomId, UserPermissions permissions
    ) throws ProjectDatabaseException {

        if (permissions.isAdminUser()) {
            // Admin user
            return;
        }

        // The user's roles are passed as one array argument matched with "= ANY(?)".
        final String[] roles = permissions.getUserRoles().toArray(EMPTY_STRING_ARRAY);

        // Enforce project group permission
        b.append(         "    AND p.proj_group IN (");
        // A group qualifies when its joined permission row is missing (p_list is NULL) or a row
        // for one of the user's roles has the list flag.
        b.append(
            "SELECT DISTINCT pg.pgrp_id"
            + "      FROM project_store.project_group   AS pg"
            + " LEFT JOIN project_store.pgrp_permission AS pp ON (pg.dbid = pp.pgrp_dbid)"
            + "     WHERE pg.ddom_id = ? AND"
            + "           (pp.p_list IS NULL OR (pp.p_list AND pp.user_role = ANY(?)))"
        );
        b.addArg(ddomId).addArg(roles);
        b.append(")\n");

        // Enforce price list permission
        b.append(         "    AND (v.plst_dbid IS NULL OR v.plst_dbid IN (");
        // A project without a price list passes; otherwise the price list must have no joined
        // permission row or one for a user's role.
        b.append(
            "SELECT DISTINCT pl.dbid"
            + "      FROM project_store.price_list      AS pl"
            + " LEFT JOIN project_store.plst_permission AS pp ON (pl.dbid = pp.plst_dbid)"
            + "     WHERE pl.ddom_id = ? AND"
            + "           (pp.user_role IS NULL OR pp.user_role = ANY(?))"
        );
        b.addArg(ddomId).addArg(roles);
        b.append("))\n");
    }

    private void appendSearchExpr(
        StmtBuilder b,
        short ddomId,
        AddressType addrType,
        SearchExpression expr
    ) throws ProjectDatabaseException {

        // Builds a set expression of project dbids: included terms, minus the dbids of the
        // excluded terms.
        Map<SearchTerm, Boolean> incl = expr.getIncluded();
        final Map<SearchTerm, Boolean> excl = expr.getExcluded();

        // The search expression selects the project IDs matched by the
        // included terms (all projects of the domain if there are none),
        // minus the IDs matched by the excluded terms.

        final boolean multipleAll = incl.size() > 1 && !excl.isEmpty();

        // Several included terms plus exclusions are wrapped in parentheses so EXCEPT applies to
        // their combined result.
        if (multipleAll) {
            b.append("   (\n");
        }

        // Without included terms all projects of the domain are the starting set.
        if (incl.isEmpty()) {
            b.append("    SELECT dbid FROM project_store.project WHERE ddom_id = ?\n");
            b.addArg(ddomId);
        } else {
            appendSearchExprSubSelects(b, ddomId, addrType, incl);
        }

        if (!excl.isEmpty()) {
            b.append("   ");
            if (multipleAll) {
                b.append(") ");
            }
            b.append("EXCEPT");
            boolean multiple = excl.size() > 1;
            // Several excluded terms are parenthesized so all of them are subtracted together.
            if (multiple) {
                b.append(" (");
            }
            b.append("\n");

            appendSearchExprSubSelects(b, ddomId, addrType, excl);

            if (multiple) {
                b.append("   )\n");
            }
        }
    }

    private void appendSearchExprSubSelects(
        StmtBuilder b,
        short ddomId,
        AddressType addrType,
        Map<SearchTerm, Boolean> terms
    ) throws ProjectDatabaseException {

        // If any term is flagged, only flagged terms are intersected;
        // otherwise all terms are united
        boolean isIntersect = terms.values().contains(Boolean.TRUE);
        boolean first = true;

        // Example: terms {a: false, b: true, c: true} select only b INTERSECT c; terms {a: false,
        // b: false} select a UNION b.
        for (Map.Entry<SearchTerm, Boolean> e : terms.entrySet()) {

            if (isIntersect && !e.getValue().booleanValue()) {
                continue;
            }

            if (first) {
                first = false;
            } else {
                b.append(isIntersect ? "   INTERSECT\n" : "   UNION\n");
            }

            appendSearchExprSubSelect(b, ddomId, addrType, e);
        }
    }

    // (search_index)
    private void appendSearchExprSubSelect(
        StmtBuilder sql,
        short ddomId,
        AddressType addrType,
        Map.Entry<SearchTerm, Boolean> term )
        throws ProjectDatabaseException
    {
        // Selects the projects that have a matching search_index row; DISTINCT removes duplicate
        // project ids.
        sql.append( "    (" );
        sql.append( "SELECT DISTINCT proj_dbid FROM project_store.search_index WHERE ddom_id = ?" );
        sql.addArg( ddomId );
        // With an address type, terms of that type and terms without a type both match.
        if (addrType != null) {
            sql.append( " AND addr_type = ? IS NOT FALSE" );
            sql.addArg( addrType );
        }
        String indexValue = term.getKey().getIndexValue();
        if (term.getValue().booleanValue()) {
            // exact match
            sql.append( " AND term = ?" );
            sql.addArg( indexValue );
        }
        else {
            // prefix match, limited to terms at most two characters longer
            appendPrefixMatch( sql, "term", indexValue );
            // For prefix "ab" the length limit is 4, so "abcd" matches but "abcde" does not.
            sql.append( " AND CHAR_LENGTH(term) <= ?" );
            sql.addArg( indexValue.length() + 2 );
        }
        sql.append( ")\n" );
    }

    private void appendPrefixMatch( StmtBuilder sql, String column, String prefix )
        throws ProjectDatabaseException
    {
        // LIKE is used where the database prefers it; otherwise a BETWEEN range over the prefix.
        if (useLIKEforPrefixMatching()) {
            // escape the LIKE wildcards and the escape character itself
            int len = prefix.length();
            StringBuilder pattern = new StringBuilder( len + 2 );
            for (int i = 0; i < len; i++) {
                char c = prefix.charAt( i );
                // A prefix "a_b" becomes "a\_b%", so '_' and '%' in user text are matched
                // literally.
                if (c == '\\' || c == '_' || c == '%') {
                    pattern.append( '\\' );
                }
                pattern.append( c );
            }
            pattern.append( '%' );
            sql.append( " AND " ).append( column ).append( " LIKE ?" );
            sql.addArg( pattern.toString() );
        }
        else {
            // The upper bound is the prefix followed by the highest character, covering every
            // string that starts with the prefix.
            sql.append( " AND (" ).append( column ).append( " BETWEEN ? AND ?)" );
            sql.addArg( prefix ).addArg( prefix + getMaxCharCodeString() );
        }
    }

    // (search_index/filter_index_*)
    private void fetchFilterIndexNum(
        short ddomId,
        HashMap<IndexStats.Key, IndexStatBuilder<?>> b )
        throws SQLException, PRDBDataException
    {
        // Reads every numeric index row of the domain; each attribute is one slice with no address
        // or contact type.
        final String sql = "SELECT attr_type, field_value FROM project_store.filter_index_num WHERE ddom_id = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, ddomId );
            ResultSet rs = stmt.executeQuery();
            // Fetches rows in chunks of 1000 instead of all at once.
            rs.setFetchSize( 1000 );
            while (rs.next()) {
                int i = 0;
                ProjectAttribute pattr = getProjectAttribute( rs, ++i );
                Long fval = rs.getLong( ++i );
                IndexStats.Key key = new IndexStats.Key( pattr, null, null, false );
                // The first value of a slice creates its builder; later values update counts,
                // minimum and maximum.
                IndexStatBuilder<?> builder = b.computeIfAbsent( key, NumIndexStatBuilder::new );
                builder.addValue( fval );
            }
        }
    }

    // (search_index/filter_index_*)
    private void fetchFilterIndexTxt(
        short ddomId,
        HashMap<IndexStats.Key, IndexStatBuilder<?>> b )
        throws SQLException, PRDBDataException
    {
        final String sql =
            "SELECT attr_type, addr_type, contact_type, field_value, field_value_lc " +
            " FROM project_store.filter_index_txt WHERE ddom_id = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, ddomId );
            ResultSet rs = stmt.executeQuery();
            rs.setFetchSize( 1000 );
            while (rs.next()) {
                int i = 0;
                ProjectAttribute pattr = getProjectAttribute( rs, ++i );
                AddressType atype = getAddressTypeOrNull( rs, ++i );
                ContactType ctype = getContactTypeOrNull( rs, ++i );
                String txt = rs.getString( ++i );
                String txtLc = rs.getString( ++i );
                // Every text row feeds two slices: the original value to the case-sensitive key,
                // the folded value to the ignore-case key.
                IndexStats.Key key = new IndexStats.Key( pattr, atype, ctype, false );
                IndexStatBuilder<?> builder = b.computeIfAbsent( key, TxtIndexStatBuilder::new );
                builder.addValue( txt );
                key = new IndexStats.Key( pattr, atype, ctype, true );
                builder = b.computeIfAbsent( key, TxtIndexStatBuilder::new );
                builder.addValue( txtLc );
            }
        }
    }


    // (price_list&c.)
    private PriceListData lookupPriceList( StmtBuilder stmt )
        throws ProjectDatabaseException
    {
        // The builder passed in must select dbid, ddom_id, plst_id and startup, in that order; it
        // is then reused for the role and name queries.
        try {
            PriceListData pl;
            try (PreparedStatement pstmt = stmt.prepare( m_conn )) {
                ResultSet rs = pstmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                pl = new PriceListData();
                int i = 0;
                pl.dbid = rs.getInt( ++i );
                pl.ddom_id = rs.getShort( ++i );
                pl.plst_id = rs.getString( ++i );
                pl.startup = rs.getString( ++i );
                pl.user_roles = new SortedArraySet<>();
                pl.display_names = new LanguageMap<>();
                expectNoMoreRows( rs );
            }

            // Clearing drops the first query's text and arguments before the role query is built.
            stmt.clear();
            stmt.append( "SELECT user_role FROM project_store.plst_permission WHERE plst_dbid = ?;" );
            stmt.addArg( pl.dbid );
            try (PreparedStatement pstmt = stmt.prepare( m_conn )) {
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    pl.user_roles.add( rs.getString( 1 ) );
                }
            }

            stmt.clear();
            stmt.append( "SELECT lang, display_name FROM project_store.plst_name WHERE plst_dbid = ?;" );
            stmt.addArg( pl.dbid );
            try (PreparedStatement pstmt = stmt.prepare( m_conn )) {
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    int i = 0;
                    LanguageTag lang = getLanguageTag( rs, ++i );
                    String dname = rs.getString( ++i );
                    pl.display_names.put( lang, dname );
                }
            }

            return pl;
        }
        catch (SQLException ex) {
            throw m_projDb.newPRDBException( ex, "failed to lookup price list" );
        }
    }


    private Integer fetchPriceListDBID( short ddomId, String plstId )
        throws SQLException, PRDBDataException
    {
        // Returns null when the price list is unknown.
        final String sql =
            "SELECT dbid FROM project_store.price_list " +
            "WHERE ddom_id = ? AND plst_id = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            int i = 0;
            stmt.setShort( ++i, ddomId );
            stmt.setString( ++i, plstId );
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            int dbid = rs.getInt( 1 );
            expectNoMoreRows( rs );
            return dbid;
        }
    }


    private Map<String, Integer> fetchPriceListDBIDs(
        short ddomId,
        Set<String> plstIds )
        throws ArgumentException, SQLException, PRDBDataException
    {
        // An empty input returns an empty map without querying.
        Iterator<String> it = plstIds.iterator();
        if (!it.hasNext()) {
            return Collections.emptyMap();
        }

        Map<String, Integer> res;

        // Several ids are looked up with one IN list; a single id uses fetchPriceListDBID.
        if (plstIds.size() != 1) {

            StmtBuilder sql = newStmtBuilder();
            sql.append( "SELECT dbid, plst_id FROM project_store.price_list " +
                        "WHERE ddom_id = ? AND plst_id IN (" )
                .addArg( ddomId );
            for (;;) {
                sql.append( "?" ).addArg( it.next() );
                if (!it.hasNext()) {
                    break;
                }
                sql.append( ", " );
            }
            sql.append( ");" );

            try (PreparedStatement stmt = sql.prepare( m_conn )) {
                ResultSet rs = stmt.executeQuery();

                res = new HashMap<>( plstIds.size() );
                while (rs.next()) {
                    int i = 0;
                    int dbid = rs.getInt( ++i );
                    String plstId = rs.getString( ++i );
                    res.put( plstId, dbid );
                }
            }
        }
        else {
            String plstId = it.next();
            Integer dbid = fetchPriceListDBID( ddomId, plstId );
            res = (dbid != null) ? Collections.singletonMap( plstId, dbid ) : Collections.emptyMap();
        }

        // Any requested id not found makes the key sets differ: {"a","b"} finding only "a" raises
        // ArgumentException.
        if (!res.keySet().equals( plstIds )) {
            throw new ArgumentException( "priceLists", "unknown price list(s)" );
        }
        return res;
    }

    private void updatePriceListPermissions( int plstDbid, Set<String> userRoles )
        throws SQLException
    {
        // Replaces the role rows: delete all, then batch-insert the given roles; an empty set
        // leaves none.
        String delSql = "DELETE FROM project_store.plst_permission WHERE plst_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( delSql )) {
            stmt.setInt( 1, plstDbid );
            stmt.executeUpdate();
        }

        Iterator<String> it = userRoles.iterator();
        if (it.hasNext()) {
            String di_sql = "INSERT INTO project_store.plst_permission (plst_dbid, user_role) VALUES (?, ?);";
            try (PreparedStatement stmt = m_conn.prepareStatement( di_sql )) {
                int nRows = 0;
                do {
                    int i = 0;
                    stmt.setInt( ++i, plstDbid );
                    stmt.setString( ++i, it.next() );
                    stmt.addBatch();
                    ++nRows;
                } while (it.hasNext());

                executeInsertBatch( stmt, nRows );
            }
        }
    }

    private void updatePriceListDisplayNames( int plstDbid, LanguageMap<String> dispNames )
        throws SQLException
    {
        // Replaces display names in the same delete-then-insert way, storing each language tag as
        // its string form.
        String delSql = "DELETE FROM project_store.plst_name WHERE plst_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( delSql )) {
            stmt.setInt( 1, plstDbid );
            stmt.executeUpdate();
        }

        Iterator<Map.Entry<LanguageTag, String>> it = dispNames.entrySet().iterator();
        if (it.hasNext()) {
            String di_sql = "INSERT INTO project_store.plst_name (plst_dbid, lang, display_name) VALUES (?, ?, ?);";
            try (PreparedStatement stmt = m_conn.prepareStatement( di_sql )) {
                int nRows = 0;
                do {
                    Map.Entry<LanguageTag, String> e = it.next();
                    int i = 0;
                    stmt.setInt( ++i, plstDbid );
                    stmt.setString( ++i, e.getKey().toString() );
                    stmt.setString( ++i, e.getValue() );
                    stmt.addBatch();
                    ++nRows;
                } while (it.hasNext());

                executeInsertBatch( stmt, nRows );
            }
        }
    }


    // (project_number_scheme)
    private Integer fetchProjectNumberSchemeDBID( short ddomId, String pnsId )
        throws SQLException, PRDBDataException
    {
        // Returns null for an unknown scheme name, which updateProjectGroup reports as an argument
        // error.
        final String sql =
            "SELECT dbid FROM project_store.project_number_scheme " +
            "WHERE ddom_id = ? AND pns_id = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            int i = 0;
            stmt.setShort( ++i, ddomId );
            stmt.setString( ++i, pnsId );
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            int dbid = rs.getInt( 1 );
            expectNoMoreRows( rs );
            return dbid;
        }
    }


    // (price_list/pgrp_pricelist/plst_permission/plst_name)
    private List<PriceListData> fetchProjectGroupPriceLists( short pgrpDbid )
        throws SQLException, PRDBDataException
    {
        ArrayList<PriceListData> pls;

        {
            // Price lists come ordered by dbid; role and name rows are merged in with forward
            // iterators.
            final String sql =
                "SELECT pl.dbid, pl.plst_id, pl.startup " +
                " FROM project_store.pgrp_pricelist AS l " +
                " JOIN project_store.price_list   AS pl ON (l.plst_dbid = pl.dbid) " +
                "WHERE l.pgrp_dbid = ? " +
                "ORDER BY pl.dbid;";
            try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
                stmt.setShort( 1, pgrpDbid );
                ResultSet rs = stmt.executeQuery();
                if (!rs.next()) {
                    // A group without price lists returns an empty list without running the other
                    // two queries.
                    return Immutable.emptyList();
                }
                pls = new ArrayList<>();
                do {
                    int i = 0;
                    PriceListData pl = new PriceListData();
                    pl.dbid = rs.getInt( ++i );
                    pl.plst_id = rs.getString( ++i );
                    pl.startup = rs.getString( ++i );
                    pl.user_roles = new SortedArraySet<>();
                    pl.display_names = new LanguageMap<>();
                    pls.add( pl );
                } while (rs.next());
            }
        }

        {
            final String sql =
                "SELECT p.plst_dbid, p.user_role " +
                " FROM project_store.pgrp_pricelist  AS l " +
                " JOIN project_store.plst_permission AS p ON (l.plst_dbid = p.plst_dbid) " +
                "WHERE l.pgrp_dbid = ? " +
                "ORDER BY p.plst_dbid;";
            try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
                stmt.setShort( 1, pgrpDbid );
                ResultSet rs = stmt.executeQuery();
                // Role rows come in plst_dbid order, the same order as pls, so the iterator only
                // moves forward.
                if (rs.next()) {
                    Iterator<PriceListData> itPLs = pls.iterator();
                    PriceListData pl = itPLs.next();

                    do {
                        int plstDBID = rs.getInt( 1 );

                        while (pl.dbid.intValue() != plstDBID) {
                            pl = itPLs.next();
                        }
                        pl.user_roles.add( rs.getString( 2 ) );

                    } while (rs.next());
                }
            }
        }

        {
            final String sql =
                "SELECT n.plst_dbid, n.lang, n.display_name " +
                " FROM project_store.pgrp_pricelist AS l " +
                " JOIN project_store.plst_name      AS n ON (l.plst_dbid = n.plst_dbid) " +
                "WHERE l.pgrp_dbid = ? " +
                "ORDER BY n.plst_dbid;";
            try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
                stmt.setShort( 1, pgrpDbid );
                ResultSet rs = stmt.executeQuery();
                // No display names leaves each list's name map empty.
                if (!rs.next()) {
                    return pls;
                }
                Iterator<PriceListData> itPLs = pls.iterator();
                PriceListData pl = itPLs.next();

                do {
                    int i = 0;
                    int plstDBID = rs.getInt( ++i );

                    while (pl.dbid.intValue() != plstDBID) {
                        pl = itPLs.next();
                    }
                    LanguageTag lang = getLanguageTag( rs, ++i );
                    String dispText = rs.getString( ++i );
                    pl.display_names.put( lang, dispText );

                } while (rs.next());
            }
        }

        return pls;
    }


    // (pgrp_permission)
    private Map<String, Flags<Permission>> fetchProjectGroupPermissions( short pgrpDbid )
        throws SQLException
    {
        // Each role row carries five boolean columns, turned into a Flags set; sorted by role.
        final String sql =
            "SELECT user_role, p_create, p_read, p_write, p_delete, p_list " +
            " FROM project_store.pgrp_permission " +
            "WHERE pgrp_dbid = ? " +
            "ORDER BY user_role;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, pgrpDbid );
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return Collections.emptyMap();
            }

            // A role with all flags false still appears, with empty Flags.
            SortedArrayMap<String, Flags<Permission>> permissions = new SortedArrayMap<>();
            do {
                int i = 0;
                String userRole = rs.getString( ++i );
                Flags<Permission> perms = Flags.empty();
                if (rs.getBoolean( ++i )) perms = perms.set( Permission.Create );
                if (rs.getBoolean( ++i )) perms = perms.set( Permission.Read );
                if (rs.getBoolean( ++i )) perms = perms.set( Permission.Write );
                if (rs.getBoolean( ++i )) perms = perms.set( Permission.Delete );
                if (rs.getBoolean( ++i )) perms = perms.set( Permission.List );
                permissions.put( userRole, perms );
            } while (rs.next());

            return permissions;
        }
    }


    // (pgrp_*_name)
    private Triple<LanguageMap<String>, LanguageMap<String>, LanguageMap<String>>
        fetchProjectGroupTexts( short pgrpDbid, boolean obtainSubgroupTitle )
        throws SQLException, PRDBDataException
    {
        LanguageMap<String> sname, fname, subgtitle;

        // Without FULL JOIN ... USING support the three text tables are read separately.
        if (!m_projDb.isFullJoinUsingSupported()) {
            sname = fetchProjectGroupTexts( pgrpDbid, "pgrp_simple_name" );
            fname = fetchProjectGroupTexts( pgrpDbid, "pgrp_full_name" );
            subgtitle = obtainSubgroupTitle
                      ? fetchProjectGroupTexts( pgrpDbid, "pgrp_subgroup_title" )
                      : new LanguageMap<>();
        }
        else {
            sname = new LanguageMap<>();
            fname = new LanguageMap<>();
            subgtitle = new LanguageMap<>();

            StringBuilder sql = new StringBuilder();
            sql.append( "SELECT lang, s.display_name, f.display_name" );
            if (obtainSubgroupTitle) {
                sql.append( ", t.display_name" );
            }
            // USING merges pgrp_dbid and lang, so one row carries all texts of a language and a
            // missing one is NULL.
            sql.append( " FROM project_store.pgrp_simple_name AS s " +
                        "FULL JOIN project_store.pgrp_full_name AS f USING (pgrp_dbid, lang)" );
            if (obtainSubgroupTitle) {
                sql.append( " FULL JOIN project_store.pgrp_subgroup_title AS t  USING (pgrp_dbid, lang)" );
            }
            sql.append( " WHERE pgrp_dbid = ?;" );
            try (PreparedStatement stmt = m_conn.prepareStatement( sql.toString() )) {
                stmt.setShort( 1, pgrpDbid );
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    int i = 0;
                    LanguageTag lang = getLanguageTag( rs, ++i );
                    String snameText = rs.getString( ++i );
                    // NULL columns mean the language has no text in that table and are skipped.
                    if (snameText != null) {
                        sname.put( lang, snameText );
                    }
                    String fnameText = rs.getString( ++i );
                    if (fnameText != null) {
                        fname.put( lang, fnameText );
                    }
                    if (obtainSubgroupTitle) {
                        String subgroupTitle = rs.getString( ++i );
                        if (subgroupTitle != null) {
                            subgtitle.put( lang, subgroupTitle );
                        }
                    }
                }
            }
        }

        return new Triple<>( sname, fname, subgtitle );
    }


    private LanguageMap<String> fetchProjectGroupTexts( short pgrpDbid, String table )
        throws SQLException, PRDBDataException
    {
        // The table name is concatenated; callers pass one of the three pgrp text tables.
        final String sql =
            "SELECT lang, display_name " +
            "FROM project_store." + table + " " +
            "WHERE pgrp_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, pgrpDbid );
            ResultSet rs = stmt.executeQuery();

            LanguageMap<String> texts = new LanguageMap<>();
            while (rs.next()) {
                int i = 0;
                LanguageTag lang = getLanguageTag( rs, ++i );
                String text = rs.getString( ++i );
                texts.put( lang, text );
            }
            return texts;
        }
    }


    // (pgrp_pricelist)
    private void updateProjectGroupPriceLists(
        short ddomId,
        short pgrpDbid,
        Set<String> priceListIds )
        throws ArgumentException, SQLException, PRDBDataException
    {
        // Ids are resolved first, so an unknown price list raises ArgumentException before the old
        // assignments are deleted.
        Map<String, Integer> plstDBIDs = fetchPriceListDBIDs( ddomId, priceListIds );

        String sql = "DELETE FROM project_store.pgrp_pricelist WHERE pgrp_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, pgrpDbid );
            stmt.executeUpdate();
        }

        // Inserts one link row per resolved dbid; an empty set leaves the group with no price
        // lists.
        Iterator<Integer> it = plstDBIDs.values().iterator();
        if (it.hasNext()) {
            String di_Sql = "INSERT INTO project_store.pgrp_pricelist (pgrp_dbid, plst_dbid) VALUES (?, ?);";
            try (PreparedStatement stmt = m_conn.prepareStatement( di_Sql )) {
                int nRows = 0;
                do {
                    int i = 0;
                    stmt.setShort( ++i, pgrpDbid );
                    stmt.setInt( ++i, it.next() );
                    stmt.addBatch();
                    ++nRows;
                } while (it.hasNext());

                executeInsertBatch( stmt, nRows );
            }
        }
    }


    // (pgrp_permission)
    private void updateProjectGroupPermissions(
        short pgrpDbid,
        Map<String, Flags<Permission>> permissions )
        throws SQLException
    {
        final String di_sql =
            "INSERT INTO project_store.pgrp_permission" +
            " (pgrp_dbid, user_role, p_create, p_read, p_write, p_delete, p_list)" +
            " VALUES" +
            " (?, ?, ?, ?, ?, ?, ?);";

        // Replaces all permission rows of the group; each entry becomes one row of five boolean
        // flags.
        final String del_sql = "DELETE FROM project_store.pgrp_permission WHERE pgrp_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( del_sql )) {
            stmt.setShort( 1, pgrpDbid );
            stmt.executeUpdate();
        }

        Iterator<Map.Entry<String, Flags<Permission>>>
            it = permissions.entrySet().iterator();
        if (it.hasNext()) {
            try (PreparedStatement stmt = m_conn.prepareStatement( di_sql )) {
                int nRows = 0;
                do {
                    Map.Entry<String, Flags<Permission>> e = it.next();
                    String userRole = e.getKey();
                    Flags<Permission> permFlags = e.getValue();

                    int i = 0;
                    stmt.setShort( ++i, pgrpDbid );
                    stmt.setString( ++i, userRole );
                    stmt.setBoolean( ++i, permFlags.test( Permission.Create ) );
                    stmt.setBoolean( ++i, permFlags.test( Permission.Read ) );
                    stmt.setBoolean( ++i, permFlags.test( Permission.Write ) );
                    stmt.setBoolean( ++i, permFlags.test( Permission.Delete ) );
                    stmt.setBoolean( ++i, permFlags.test( Permission.List ) );

                    stmt.addBatch();
                    ++nRows;

                } while (it.hasNext());

                executeInsertBatch( stmt, nRows );
            }
        }
    }

  private void updateProjectGroupTexts(final String tableName, final short groupDbid, final LanguageMap<String> displayNames) throws SQLException {
    // The table name is concatenated; callers pass the fixed pgrp text tables.
    String stmt = "DELETE FROM project_store." + tableName + " WHERE pgrp_dbid = ?;";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      s.setShort(1, groupDbid);
      s.executeUpdate();
    }

    // An empty map leaves the table without texts for this group after the delete.
    if (displayNames.entrySet().isEmpty()) {
      return;
    }

    stmt = "INSERT INTO project_store." + tableName + " (pgrp_dbid, lang, display_name) VALUES (?, ?, ?);";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      int batchSize = 0;
      for (Map.Entry<LanguageTag, String> e : displayNames.entrySet()) {
        int idx = 1;
        s.setShort(idx++, groupDbid);
        s.setString(idx++, e.getKey().toString());
        s.setString(idx++, e.getValue());
        s.addBatch();
        ++batchSize;
      }

      executeInsertBatch(s, batchSize);
    }
  }

  private void insertUserRoles(final int userDbid, final Set<String> roles) throws SQLException {
    // Nothing is inserted for an empty role set.
    if (roles.isEmpty()) {
      return;
    }

    final String stmt = "INSERT INTO project_store.user_role (user_dbid, user_role) VALUES (?, ?);";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      int count = 0;
      for (String role : roles) {
        s.setInt(1, userDbid);
        s.setString(2, role);
        s.addBatch();
        ++count;
      }
      executeInsertBatch(s, count);
    }
  }

  // ---- NESTED TYPES ----

  // file-local
  // provides the means of parsing an array element and returning a strongly typed representation
  private interface ElementParser<T> {
    /**
     * Parses one element starting at the iterator's position and must leave the iterator just past
     * it, where parseArray expects ", " or the end.
     */
    T parse(CharacterIterator iter) throws ParseException;
  }

  // file-local
  private abstract static class IndexStatBuilder<T extends Comparable<T>> {
    /**
     * The slice being measured, copied into the produced IndexStatData.
     */
    final IndexStats.Key key;
    long totalEntries;
    /**
     * Stores 64-bit hashes of the values, so equal hashes count as one distinct value.
     */
    final LongSet distinctEntries;
    T min;
    T max;

    protected IndexStatBuilder(final IndexStats.Key key) {
      this.key = key;
      distinctEntries = new LongSet();
    }

    abstract void addValue(Object value);

    /**
     * Builds the result; min and max stay null if no value was added.
     */
    final IndexStatData toData(final Instant tstamp) {
      IndexStatData d = new IndexStatData();
      d.attr_type = key.getAttribute();
      d.addr_type = key.getAddressType();
      d.contact_type = key.getContactType();
      d.ignore_case = key.getIgnoreCase();
      d.tstamp = tstamp;
      d.total_entries = totalEntries;
      d.distinct_entries = distinctEntries.size();
      if (min != null) {
        d.min_value = min.toString();
      }
      if (max != null) {
        d.max_value = max.toString();
      }
      return d;
    }

    protected abstract long getHash(T value);

    /**
     * Each added value counts toward the total, even if equal to an earlier one.
     */
    protected final void addValueImpl(final T value) {
      ++totalEntries;
      distinctEntries.add(getHash(value));
      // A null max means this is the first value, which becomes both min and max.
      if (max == null) {
        min = max = value;
      } else if (max.compareTo(value) < 0) {
        max = value;
      } else if (min.compareTo(value) > 0) {
        min = value;
      }
    }
  }

  // file-local
  private static final class NumIndexStatBuilder extends IndexStatBuilder<Long> {
    NumIndexStatBuilder(final IndexStats.Key key) {
      super(key);
    }

    @Override
    void addValue(final Object value) {
      super.addValueImpl((Long)value);
    }

    @Override
    protected long getHash(final Long value) {
      // A long is its own hash, so numeric distinct counts are exact.
      return value;
    }
  }

  // file-local
  private static final class TxtIndexStatBuilder extends IndexStatBuilder<String> {
    /**
     * Reused for every value; reset before each hash so values do not mix.
     */
    private final MurmurHash2A_64 m_hash;

    TxtIndexStatBuilder(final IndexStats.Key key) {
      super(key);
      m_hash = new MurmurHash2A_64();
    }

    @Override
    void addValue(final Object value) {
      super.addValueImpl((String)value);
    }

    @Override
    protected long getHash(final String value) {
      // Hashes the UTF-16 code units of the string.
      m_hash.reset();
      m_hash.updateUTF16(value);
      return m_hash.getValue();
    }
  }

  // ---- FILE-LOCAL STATIC FUNCTIONS ----

  private StmtBuilder newStmtBuilder() {
    // Builders are bound to m_projDb, which supplies dialect details to them.
    return new StmtBuilder(m_projDb);
  }

  /**
   * Requires exactly one non-null generated key: none, a NULL or a second key each throw
   * PRDBUnspecifiedException.
   */
  private static <T> T getGeneratedKey(final Class<T> type, final Statement stmt) throws SQLException, PRDBUnspecifiedException {
    final ResultSet rs = stmt.getGeneratedKeys();
    if (!rs.next()) {
      throw new PRDBUnspecifiedException("no generated key");
    }
    final T genKey = rs.getObject(1, type);
    if (genKey == null) {
      throw new PRDBUnspecifiedException("generated key is NULL");
    } else if (rs.next()) {
      throw new PRDBUnspecifiedException("too many generated keys");
    }
    return genKey;
  }

  private static AddressId addressIdFromString(final String s) throws IllegalArgumentException {
    // NULL column values map to null; other strings must parse as an AddressId.
    return s != null? AddressId.fromString(s) : null;
  }

  private static List<String> parseKeywords(final ResultSet rs, final int colIdx) throws SQLException, IllegalArgumentException {
    // Reads a keyword column written by formatArray with Keyword::format.
    return parseArray(rs, colIdx, Keyword::parse, "keyword");
  }

  private static List<CommAddress> parseCommunicationAddresses(final ResultSet rs, final int colIdx) throws SQLException, IllegalArgumentException {
    return parseArray(rs, colIdx, CommAddress::parse, "communication address");
  }

  /**
   * Transforms the specified list into a textual format suitable for storing it in a single
   * string column in the DB.
   * @param list the list to format
   * @param formatter a method which formats an element of the list
   * @return the formatted list text or {@code null} if the specified list has no elements
   */
  private static <T> String formatArray(final List<T> list, final Function<T, String> formatter) {
    if (list.isEmpty()) {
      return null;
    }
    final StringBuilder b = new StringBuilder();
    for (T element : list) {
      // always use ", " as separator
      if (b.length() != 0) {
        b.append(", ");
      }
      // Example: elements formatted as "a" and "b" give "a, b".
      b.append(formatter.apply(element));
    }
    return b.toString();
  }

  /**
   * Parses an array for which each element is to be represented by a strongly typed
   * representation.
   * <p>
   * The array elements must be delimited by ", " (comma followed by space). If the column value
   * is {@code null}, an empty, immutable list is returned.
   * @param rs the ResultSet from which to parse the array
   * @param colIdx the 1-based column index in {@code rs}
   * @param parser used to parse an individual array element
   * @param typename the type name of the array element (only used for exception message)
   * @return the parsed list
   * @throws SQLException in case of SQL errors
   * @throws IllegalArgumentException in case of parse errors
   */
  private static <T> List<T> parseArray(final ResultSet rs, final int colIdx, final ElementParser<T> parser, final String typename) throws SQLException, IllegalArgumentException {
    final String text = rs.getString(colIdx);
    if (text == null) {
      return  Immutable.emptyList();
    }

    final List<T> list = new ArrayList<>();
    try {
      final CharacterIterator iter = new StringCharacterIterator(text);
      while (true) {
        list.add(parser.parse(iter));

        char ch = iter.current();
        if (ch == CharacterIterator.DONE) {
          break;
        } else if (ch != ',' || iter.next() != ' ') {
          throw Util.gNewParseException(iter, "', ' expected");
        }
        iter.next();
      }
    } catch (ParseException ex) {
      throw new IllegalArgumentException(String.format(Locale.ROOT, "invalid %s array: %s", typename, ex.getMessage()));
    }
    return list;
  }

  private static String emptyToNull(final String s) {
    // The input must be non-null; only the empty string is turned into SQL NULL.
    return s.isEmpty()? null : s;
  }

  private static String getOptionalString(final ResultSet rs, final int colIdx) throws SQLException {
    return Strings.gEnsureNonNull(rs.getString(colIdx));
  }

  /**
   * Appends a type condition on xs: one type gives "= ?", several give "IN (?, ?, ...)", and an
   * empty set adds nothing.
   */
  private static void appendAddrTypeSelection(final StmtBuilder b, final Set<AddressType> addrTypes) {
    final Iterator<AddressType> iter = addrTypes.iterator();
    if (iter.hasNext()) {
      b.append(" AND xs.addr_type");
      b.addArg(iter.next());
      if (!iter.hasNext()) {
        b.append(" = ?");
      } else {
        b.append(" IN (?");
        do {
          b.append(", ?");
          b.addArg(iter.next());
        } while (iter.hasNext());
        b.append(")");
      }
    }
  }

  /**
   * Collects attributes used by the filter and the sort order and adds the matching joins.
   */
  private static void appendAddressContactJoins(final StmtBuilder b, final FilterBuilder fb) throws ArgumentException {
    final ListProjectsOptions options = fb.getOptions();
    appendAddressContactJoins(b, getReferencedAttributes(fb), options.getAddressType(), options.getContactType());
  }

  /**
   * Joins are added only when an address or contact attribute is referenced; any such reference
   * requires an address type.
   */
  private static void appendAddressContactJoins(final StmtBuilder b, final Set<ProjectAttribute> refAttrs, final AddressType aty, final ContactType cty) throws ArgumentException {
    boolean addrRef = false;
    boolean ctyRef = false;
    for (ProjectAttribute a : refAttrs) {
      if (a.isAddressAttribute()) {
        addrRef = true;
      } else if (a.isContactAttribute()) {
        ctyRef = true;
      }
    }
    if ((addrRef|ctyRef) == false) {
      return;
    } else if (aty == null) {
      throw new ArgumentException("options", "address or contact reference requires specification of address type");
    }
    // LEFT JOINs keep projects with no address of the given type; their address columns are then
    // NULL.
    b.append("  LEFT JOIN project_store.addr_set    AS xs\n"
      + "         ON (v.addr_set_id = xs.id AND xs.addr_type = ?)\n"
      + "  LEFT JOIN project_store.address     AS a\n"
      + "         ON (xs.addr_id = a.id)\n");
    b.addArg(aty);
    // Contact joins also need a contact type and only follow the address join, since they go
    // through a.contact_set_id.
    if (ctyRef) {
      if (cty == null) {
        throw new ArgumentException("options", "contact reference requires specification of address and contact types");
      }
      b.append("  LEFT JOIN project_store.contact_set AS cs\n"
        + "         ON (a.contact_set_id = cs.id AND cs.contact_type = ?)\n"
        + "  LEFT JOIN project_store.contact     AS c\n"
        + "         ON (cs.contact_id = c.id)\n");
      b.addArg(cty);
    }
  }

  /**
   * Returns the union of filter and sort attributes; null stands for "none yet" until the end.
   */
  private static Set<ProjectAttribute> getReferencedAttributes(final FilterBuilder fb) {
    Set<ProjectAttribute> attrs = null;
    FilterBuilder.FilterNode filter = fb.getFilter();
    if (filter != null) {
      attrs = filter.getReferencedAttributes();
    }
    List<ProjectSortSpec> orderBy = fb.getOptions().getOrderBy();
    if (orderBy.isEmpty() == false) {
      // EnumSet.copyOf rejects an empty collection that is not an EnumSet
      if (attrs == null || attrs.isEmpty()) {
        attrs = EnumSet.noneOf(ProjectAttribute.class);
      } else {
        // Copying into an EnumSet leaves the filter's own set unchanged when sort attributes are
        // added.
        attrs = EnumSet.copyOf(attrs);
      }
      for (ProjectSortSpec spec : orderBy) {
        attrs.add(spec.getAttribute());
      }
    }
    if (attrs == null) {
      attrs = Collections.emptySet();
    }
    return attrs;
  }

  /**
   * The filter is appended as one more AND condition; without one nothing is added.
   */
  private static void appendFilter(final StmtBuilder b, final FilterBuilder fb) throws ArgumentException {
    final FilterBuilder.FilterNode filter = fb.getFilter();
    if (filter != null) {
      b.append("    AND ");
      filter.append(b, 2);
      b.append("\n");
    }
  }

  /**
   * Example: name ignoring case, descending, undefined first gives "ORDER BY LOWER(s.proj_name)
   * DESC NULLS FIRST, p.dbid"; no specs give "ORDER BY p.dbid".
   */
  private static void appendOrderBy(final StmtBuilder b, final List<ProjectSortSpec> orderBySeq, final String suffix) {
    b.append("  ORDER BY ");
    boolean first = true;
    for (ProjectSortSpec ob : orderBySeq) {
      if (first) {
        first = false;
      } else {
        b.append(", ");
      }
      String colName = s_attrColumnMap.get(ob.getAttribute());
      // LOWER is applied only to string attributes; ignoreCase is ignored for others.
      if (ob.getIgnoreCase() && ob.getAttribute().getType() == String.class) {
        b.append("LOWER(").append(colName).append(")");
      } else {
        b.append(colName);
      }
      if (ob.isDescending()) {
        b.append(" DESC");
      }
      b.append(" NULLS ").append(ob.getUndefinedFirst()? "FIRST" : "LAST");
    }
    // A comma is needed only if at least one sort key was written before the suffix.
    if (!first) {
      b.append(", ");
    }
    b.append(suffix);
  }

  private static void appendLimit(final StmtBuilder b, final ListProjectsOptions options) {
    // LIMIT and OFFSET are each added only when set.
    if (options.hasLimit()) {
      b.append(" LIMIT ?");
      b.addArg(options.getLimit());
    }
    if (options.hasOffset()) {
      b.append(" OFFSET ?");
      b.addArg(options.getOffset());
    }
  }

  /**
   * Reads the 35 columns of the listing queries by position: 11 project, 9 version, 14 settings,
   * then the group column.
   */
  private static ProjectSettingsData decodeProjectSettingsData(final ResultSet rs) throws SQLException, PRDBDataException {
    // -- project table columns --
    int colIdx = 0;
    ProjectData pd = new ProjectData();
    try {
      pd.dbid = rs.getInt(++colIdx);
      pd.ddom_id = rs.getShort(++colIdx);
      pd.proj_group = rs.getString(++colIdx);
      pd.proj_id = rs.getObject(++colIdx, UUID.class);
      pd.ctime = Instant.ofEpochMilli(rs.getLong(++colIdx));
      pd.curr_version = rs.getInt(++colIdx);
      pd.created_by = rs.getString(++colIdx);
      pd.lock_id = rs.getObject(++colIdx, UUID.class);
      pd.lock_user = rs.getString(++colIdx);
      pd.lock_time = rs.getObject(++colIdx, OffsetDateTime.class);
      pd.lock_valid = rs.getBoolean(++colIdx);
    } catch (DateTimeException ex) {
      throw new PRDBDataException("invalid project data: " + ex.getMessage());
    }

    VersionData vd = new VersionData();
    try {
      vd.proj_dbid = pd.dbid;
      vd.version = rs.getInt(++colIdx);
      vd.proj_state = ProjectState.fromDBValue(rs.getShort(++colIdx));
      vd.mtime = Instant.ofEpochMilli(rs.getLong(++colIdx));
      vd.settings_id = rs.getInt(++colIdx);
      vd.addr_set_id = rs.getObject(++colIdx, Integer.class);
      vd.obk_file_id = rs.getLong(++colIdx);
      vd.plst_dbid = rs.getObject(++colIdx, Integer.class);
      vd.modified_by = rs.getString(++colIdx);
      vd.auto_delete = rs.getBoolean(++colIdx);
    } catch (IllegalArgumentException | DateTimeException ex) {
      throw new PRDBDataException("invalid version data: " + ex.getMessage());
    }

    SettingsData sd = new SettingsData();
    try {
      sd.id = rs.getInt(++colIdx);
      sd.proj_dbid = pd.dbid;
      sd.proj_name = getOptionalString(rs, ++colIdx);
      sd.proj_number = getOptionalString(rs, ++colIdx);
      sd.description = getOptionalString(rs, ++colIdx);
      sd.ext_ref_number = getOptionalString(rs, ++colIdx);
      sd.ext_ref_text = getOptionalString(rs, ++colIdx);
      sd.cust_number = getOptionalString(rs, ++colIdx);
      sd.ext_cust_id = getOptionalString(rs, ++colIdx);
      sd.cust_remarks = getOptionalString(rs, ++colIdx);
      sd.company = getOptionalString(rs, ++colIdx);
      sd.gen_agrmt_no = getOptionalString(rs, ++colIdx);
      sd.keywords = parseKeywords(rs, ++colIdx);
      sd.proj_date = rs.getObject(++colIdx, LocalDate.class);
      sd.valid_to = rs.getObject(++colIdx, LocalDate.class);
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid settings: %s", ex.getMessage());
    }

    // The last column is g.pns_dbid from the group join, passed as the fourth constructor
    // argument.
    ++colIdx;
    Integer plstDbid = rs.getObject(colIdx, Integer.class);

    return new ProjectSettingsData(pd, vd, sd, plstDbid);
  }

  /**
   * Maps each attribute to the qualified column of the listing queries.
   */
  private static Map<ProjectAttribute, String> buildAttributeColumnMap() {
    final EnumMap<ProjectAttribute, String> map = new EnumMap<>(ProjectAttribute.class);

    // project and version
    map.put(ProjectAttribute.CreateTime, "p.ctime");
    map.put(ProjectAttribute.CreatedBy, "p.created_by");
    map.put(ProjectAttribute.LastModifiedTime, "v.mtime");
    map.put(ProjectAttribute.LastModifiedBy, "v.modified_by");
    map.put(ProjectAttribute.ProjectState, "v.proj_state");
    // settings
    map.put(ProjectAttribute.ProjectName, "s.proj_name");
    map.put(ProjectAttribute.ProjectNumber, "s.proj_number");
    map.put(ProjectAttribute.Description, "s.description");
    map.put(ProjectAttribute.ExternalReferenceNumber, "s.ext_ref_number");
    map.put(ProjectAttribute.ExternalReferenceText, "s.ext_ref_text");
    map.put(ProjectAttribute.CustomerNumber, "s.cust_number");
    map.put(ProjectAttribute.ExternalCustomerId, "s.ext_cust_id");
    map.put(ProjectAttribute.CustomerRelatedRemarks, "s.cust_remarks");
    map.put(ProjectAttribute.Company, "s.company");
    map.put(ProjectAttribute.GeneralAgreementNumber, "s.gen_agrmt_no");
    map.put(ProjectAttribute.Keywords, "s.keywords");
    map.put(ProjectAttribute.ProjectDate, "s.proj_date");
    map.put(ProjectAttribute.ValidToDate, "s.valid_to");
    // address
    map.put(ProjectAttribute.AddressNumber, "a.addr_number");
    map.put(ProjectAttribute.AddressId, "a.addr_id");
    map.put(ProjectAttribute.Title, "a.title");
    map.put(ProjectAttribute.Name1, "a.name1");
    map.put(ProjectAttribute.Name2, "a.name2");
    map.put(ProjectAttribute.Name3, "a.name3");
    map.put(ProjectAttribute.Name4, "a.name4");
    map.put(ProjectAttribute.Street, "a.street");
    map.put(ProjectAttribute.Street2, "a.street2");
    map.put(ProjectAttribute.CountryCode, "a.country_code");
    map.put(ProjectAttribute.PostalCode, "a.postal_code");
    map.put(ProjectAttribute.Location, "a.location");
    map.put(ProjectAttribute.District, "a.district");
    map.put(ProjectAttribute.RegionCode, "a.region_code");
    map.put(ProjectAttribute.PoBox, "a.po_box");
    map.put(ProjectAttribute.TaxCode, "a.tax_code");
    map.put(ProjectAttribute.TaxCodeEU, "a.tax_code_eu");
    map.put(ProjectAttribute.TaxCodeUSA, "a.tax_code_usa");
    // contact
    map.put(ProjectAttribute.ContactNumber, "c.contact_number");
    map.put(ProjectAttribute.ContactTitle, "c.title");
    map.put(ProjectAttribute.ContactFirstName, "c.first_name");
    map.put(ProjectAttribute.ContactLastName, "c.last_name");

    // Checks with assertions enabled that every attribute has a column.
    assert map.size() == ProjectAttribute.getValues().size();

    return Collections.unmodifiableMap(map);
  }

  /**
   * Scans the pattern the same way getNextProjectNumber does: a '%' not followed by '%' may have
   * width digits, then 'y' means the year is used.
   */
  private static boolean numberSchemeRequiresYear(final String scheme) {
    CharacterIterator iter = new StringCharacterIterator(scheme);
    for (char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next()) {
      if (ch == '%') {
        ch = iter.next();
        if (ch != '%') {
          while (CType.isAsciiDigit(ch)) { // optional width
            ch = iter.next();
          }
          // Any other placeholder letter is skipped here; getNextProjectNumber rejects invalid
          // letters.
          if (ch == 'y') {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static ProjectAttribute getProjectAttribute(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    // Unknown codes throw IllegalArgumentException in fromDBValue, turned into a data exception.
    final short attr = rs.getShort(colIdx);
    try {
      return ProjectAttribute.fromDBValue(attr);
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid project attribute: %s", ex.getMessage());
    }
  }

  private static AddressType getAddressTypeOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    AddressType aty = null;
    // getObject keeps SQL NULL as null, which means "no address type".
    final Short v = rs.getObject(colIdx, Short.class);
    try {
      if (v != null) {
        aty = AddressType.fromDBValue(v);
      }
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid address type: %s", ex.getMessage());
    }
    return aty;
  }

  private static ContactType getContactTypeOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    ContactType cty = null;
    final Short v = rs.getObject(colIdx, Short.class);
    try {
      if (v != null) {
        cty = ContactType.fromDBValue(v);
      }
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid contact type: %s", ex.getMessage());
    }
    return cty;
  }

  private static ZoneId getZoneIdOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    ZoneId tz;
    // NULL gives null; unknown or malformed zone ids are reported as data errors.
    final String zoneId = rs.getString(colIdx);
    try {
      tz = zoneId != null? ZoneId.of(zoneId) : null;
    } catch (DateTimeException ex) {
      throw new PRDBDataException("invalid or unknown time zone ID: %s", ex.getMessage());
    }
    return tz;
  }
}
