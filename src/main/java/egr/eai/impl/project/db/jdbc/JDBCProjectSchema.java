package egr.eai.impl.project.db.jdbc;

import egr.eai.impl.project.Keyword;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.ProjectState;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * JDBC implementation of ProjectSchema over the tables of the project_store schema. Every
 * SQLException is rethrown through m_projDb.newPRDBException. Writes that touch a row count other
 * than one throw AssertionError, which is not a ProjectDatabaseException.
 */
final class JDBCProjectSchema extends Schema implements ProjectSchema
{

	private static final Map<ProjectAttribute, String> s_attrColumnMap =
			buildAttributeColumnMap();

	private static final String[] EMPTY_STRING_ARRAY = new String[] {};


	JDBCProjectSchema(Transaction tx) {
		super(tx);
	}

	@Override
	public String getSchemaName() {
		return "project_store";
	}

	@Override
	public long getNewFileId() throws ProjectDatabaseException {
		final String q = "SELECT " + formatNextVal("file_id") + ";";
		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {
			ResultSet result = stmt.executeQuery();
			// A sequence SELECT yields exactly one row, so getting none is treated as impossible.
			if(!result.next()) {
				throw new AssertionError();
			}
			long ret = result.getLong(1);
			expectNoMoreRows(result);
			return ret;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to get next file ID");
		}
	}

	/// Data Domain Management ///

	@Override
	public Short getDataDomainId(String ddom, boolean create) throws ProjectDatabaseException {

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

		// The domain is absent and creation was not asked for.
		if(!create) {
			return null;
		}

		final String insert_q =
				"INSERT INTO project_store.data_domain"
				+ " (data_domain) VALUES (?);";

		// Asks the driver to return the generated id column, which getGeneratedKey then reads.
		final String[] returnedColumns = new String[] { "id" };

		try (PreparedStatement insert_stmt =
				m_conn.prepareStatement(insert_q, returnedColumns)) {

			insert_stmt.setString(1, ddom);
			int nrows = insert_stmt.executeUpdate();
			if(nrows != 1) {
				throw new AssertionError();
			}
			return getGeneratedKey(Short.class, insert_stmt);

		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to insert new data domain");
		}
	}

	@Override
	public List<String> listDataDomains() throws ProjectDatabaseException {
		final String q = "SELECT data_domain"
						 + " FROM project_store.data_domain;";
		// The query has no parameters, so a plain Statement is enough. Without ORDER BY, the list
		// order is whatever the database returns.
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
			return null;
		} catch (SQLException sqle) {
			throw m_projDb.newPRDBException(sqle, "failed to lookup data domain");
		}
	}

	/// Project Management ///

	@Override
	public int insertProject(ProjectData row) throws ProjectDatabaseException {

		final String q =
				"INSERT INTO project_store.project "
				+ " (ddom_id, "
				+ "proj_group, "
				+ "proj_id, "
				+ "ctime, "
				+ "curr_version, "
				+ "created_by) "
				+ " VALUES (?, ?, ?, ?, ?, ?);";

		// dbid is assigned by the database. It is written back into row as well as returned.
		final String[] generatedColumns = new String[] { "dbid" };

		try (PreparedStatement stmt = m_conn.prepareStatement(q, generatedColumns)) {

			// The index is pre-incremented, so binding starts at 1, and the setter order must
			// follow the column list in q.
			int pi = 0;
			stmt.setShort(++pi, row.ddom_id);
			stmt.setString(++pi, row.proj_group);
			stmt.setObject(++pi, row.proj_id);
			// ctime is kept as a long of epoch milliseconds. For example, an Instant 1.5 s after
			// the epoch is stored as 1500. It is read back with Instant.ofEpochMilli.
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
		// The database clock decides lock validity. A NULL lock_exp_time makes the comparison
		// NULL, and getBoolean reads SQL NULL as false.
		q.append("SELECT dbid, proj_group, ctime, curr_version, created_by, "
				+ "      lock_id, lock_user, lock_time, lock_exp_time > CURRENT_TIMESTAMP "
				+ " FROM project_store.project "
				+ " WHERE ddom_id = ? AND proj_id = ?");
		// Arguments bind in append order, so they must follow the placeholders in the text.
		q.addArg(ddom_id).addArg(proj_id);

		// With a group given, a project stored under another group is not found.
		if(group.isPresent()) {
			q.append(" AND proj_group = ?").addArg(group.get());
		}
		q.append(";");

		try (PreparedStatement stmt = q.prepare(m_conn)) {
			ResultSet result = stmt.executeQuery();
			// No matching project gives null.
			if(!result.next()) {
				return null;
			}

			ProjectData proj = new ProjectData();
			try {
				// Columns are read in SELECT order starting at 1. ddom_id and proj_id are not
				// selected and are copied from the arguments.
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
		StmtBuilder q = newStmtBuilder();
		q.append("SELECT proj_id, ctime FROM project_store.project");

		// WHERE
		q.append(" WHERE ddom_id = ?").addArg(ddom_id); {

			if(lowerCtime.isPresent() && upperCtime.isPresent()) {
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
			// Rows arrive in ascending ctime, so this ends as the largest ctime in the page. It
			// stays null, and so becomes an empty Optional, when no row matches.
			Instant ctime = null;
			while(result.next()) {
				try {
					list.add(result.getObject(1, UUID.class));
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
		final String q = "DELETE FROM project_store.project"
				+ " WHERE dbid = ?";
		try(PreparedStatement stmt = m_conn.prepareStatement(q)) {
			stmt.setInt(1, proj_dbid);
			int nrows = stmt.executeUpdate();
			// Deleting a dbid that does not exist also fails this check.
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
		// first stays true until some column is appended. It decides whether a comma separator is
		// needed, and whether the statement runs at all, since "SET  WHERE" with nothing set is
		// not valid SQL.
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
			// Stored as epoch milliseconds to match insertProject, so any sub-millisecond part of
			// the Instant is dropped.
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

		final String q =
				"INSERT INTO project_store.version "
						+ " (proj_dbid, version, proj_state, mtime, settings_id, addr_set_id, "
						+ "  obk_file_id, plst_dbid, modified_by, auto_delete) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			int pi = 0;
			stmt.setInt(++pi, row.proj_dbid);
			stmt.setInt(++pi, row.version);
			// The state is stored as its short DB code. It is decoded with
			// ProjectState.fromDBValue, and an IllegalArgumentException during that decoding
			// becomes a PRDBDataException.
			stmt.setShort(++pi, row.proj_state.getDBValue());
			stmt.setLong(++pi, row.mtime.toEpochMilli());
			stmt.setInt(++pi, row.settings_id);
			// setObject with Types.INTEGER turns a null value into SQL NULL, where setInt would
			// need a non-null int. lookupVersion reads the column back with getObject, so NULL
			// returns as null rather than 0.
			stmt.setObject(++pi, row.addr_set_id, Types.INTEGER);
			stmt.setLong(++pi, row.obk_file_id);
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
				// proj_dbid and version are the lookup keys and are not selected, so they are
				// copied from the arguments.
				vers.proj_dbid = proj_dbid;
				vers.version = version;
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
		final String q =
				"SELECT version, proj_state, mtime, settings_id, addr_set_id, obk_file_id, "
						+ "      plst_dbid, modified_by, auto_delete "
						+ " FROM project_store.version "
						+ " WHERE proj_dbid = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, proj_dbid);

			ResultSet result = stmt.executeQuery();
			// The empty result is Collections.emptyList(), which cannot be modified. Only the
			// non-empty result is a mutable ArrayList. With no ORDER BY, versions come back in
			// whatever order the database returns them.
			if(!result.next()) {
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
			// Empty strings are written as NULL, so an empty value and a missing value look the
			// same on read.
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
			// All keywords go into one text column. lookupSettings decodes that column with
			// parseKeywords, so the two must agree on the format.
			stmt.setString(++pi, formatArray(settings.keywords, Keyword::format));
			// Types.DATE lets a null LocalDate be stored as SQL NULL.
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
		final String q =
				"SELECT proj_dbid, proj_name, proj_number, description, ext_ref_number, "
						+ "      ext_ref_text, cust_number, ext_cust_id, cust_remarks, company, "
						+ "      gen_agrmt_no, keywords, proj_date, valid_to "
						+ " FROM project_store.settings"
						+ " WHERE id = ?;";

		try (PreparedStatement stmt = m_conn.prepareStatement(q)) {

			stmt.setInt(1, id);

			ResultSet result = stmt.executeQuery();
			// A settings row is expected for every id passed in. Unlike the other lookups, a miss
			// is an AssertionError, not null.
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
}
