package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.db.NumberSchemeData;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBUnspecifiedException;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

final class JDBCProjectSchema extends Schema implements ProjectSchema {

	/**
	 * Each present part is updated on its own, and absent parts are left untouched. The startup
	 * update must hit exactly one row with that dbid.
	 */
	@Override
	public void updatePriceList(final short ddom_id, final int dbid, Optional<String> startup, Optional<Set<String>> permissions, Optional<LanguageMap<String>> display_name) throws ProjectDatabaseException {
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
		final String sql = "INSERT INTO project_store.project_number_scheme (ddom_id, pns_id, pattern, min_value, max_value, next_value) VALUES (?, ?, ?, ?, ?, ?);";
		final String[] rcol = new String[] {"dbid"};
		// Asks the driver to return the generated dbid column, which is read back after the
		// insert.
		try (PreparedStatement pstmt = m_conn.prepareStatement(sql, rcol)) {
			int k = 0;
			pstmt.setShort(++k, ddom_id);
			pstmt.setString(++k, pns_id);
			pstmt.setString(++k, pattern);
			pstmt.setLong(++k, min_value);
			pstmt.setLong(++k, max_value);
			// A new scheme starts counting at min_value. curr_year and zone_id are left out of
			// this insert.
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
			// setObject with SMALLINT turns a null curr_year into SQL NULL.
			pstmt.setObject(++k, nsd.curr_year, Types.SMALLINT);
			// The zone is stored by its id string, and null stays NULL.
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
			// 0 rows means the scheme did not exist. More than one is treated as impossible, since
			// (ddom_id, pns_id) is expected to pick out one row.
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
				// Guards the expectation that (ddom_id, pns_id) identifies at most one scheme.
				expectNoMoreRows(rsult);
				return nsd;
			}
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to lookup number scheme");
		}
	}

	@Override
	public List<NumberSchemeData> lookupNumberSchemes(final short ddom_id, final String pns_glob) throws ProjectDatabaseException {
		final String glob = ProjectDatabase.normalizePattern(pns_glob);
		final StmtBuilder stb = newStmtBuilder();
		stb.append("SELECT dbid, pns_id, pattern, min_value, max_value, next_value,       curr_year, zone_id  FROM project_store.project_number_scheme WHERE ddom_id = ?");
		stb.addArg(ddom_id);
		// The glob "*" matches everything, so no LIKE filter is added.
		if (!glob.equals("*")) {
			stb.append(" AND pns_id LIKE ?");
			stb.addArg(rewriteAsSQLPattern(glob));
		}
		stb.append(";");
		try (PreparedStatement pstmt = stb.prepare(m_conn)) {
			try (final ResultSet rsult = pstmt.executeQuery()) {
				// With no rows, a shared immutable empty list is returned. Otherwise the result is
				// a fresh ArrayList.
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
		boolean some = false;
		final StmtBuilder stb = newStmtBuilder();
		stb.append("UPDATE project_store.project_number_scheme SET");
		// Each present field adds one assignment, with a comma only before the second and later
		// ones.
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
		// If no field is present, nothing is executed, so a missing scheme goes unnoticed.
		// Otherwise exactly one row must match or an AssertionError is thrown.
		if (some) {
			try (PreparedStatement pstmt = stb.prepare(m_conn)) {
				if (pstmt.executeUpdate() != 1)
					throw new AssertionError();
			} catch (SQLException e) {
				throw m_projDb.newPRDBException(e, "failed to update number scheme");
			}
		}
	}

	/**
	 * If something_changed is set, the row is matched by dbid and ddom_id only and pns_id is
	 * rewritten. Otherwise pns_id must still match. All other columns are always overwritten,
	 * nulls included.
	 */
	@Override
	public void updateNumberScheme(
			final short ddom_id, int dbid, final NumberSchemeData nsd, boolean something_changed)
			throws ProjectDatabaseException {
		final StmtBuilder stb = newStmtBuilder();
		stb.append("UPDATE project_store.project_number_scheme SET");
		if (something_changed) {
			stb.append(" pns_id = ?,");
			stb.addArg(nsd.pns_id);
		}
		stb.append(" pattern = ?, min_value = ?, max_value = ?, next_value = ?, curr_year = ?, zone_id = ?");
		stb.addArg(nsd.pattern).addArg(nsd.min_value).addArg(nsd.max_value).addArg(nsd.next_value)
			.addArg(nsd.curr_year).addArg(nsd.zone_id != null? nsd.zone_id.getId() : null);
		stb.append(" WHERE dbid = ? AND ddom_id = ?"); stb.addArg(dbid).addArg(ddom_id);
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

	/**
	 * Reserves one number by storing next_value + 1 for the row with nsd.dbid, then expands the
	 * pattern with the reserved value. The counter comes from nsd as passed in, not re-read from
	 * the table.
	 */
	@Override
	public String getNextProjectNumber(NumberSchemeData nsd) throws ProjectDatabaseException {
		try {
			long next_value = nsd.next_value;
			Short curr_year = nsd.curr_year;
			ZoneId zone_id  = nsd.zone_id;
			final StmtBuilder stb = newStmtBuilder();
			stb.append("UPDATE project_store.project_number_scheme SET");
			boolean year_required = numberSchemeRequiresYear(nsd.pattern);
			if (!year_required) {
				curr_year = null;
			} else {
				// A scheme without a zone decides the current year in UTC.
				if (zone_id == null)
					zone_id = ZoneOffset.UTC;
				int this_year = ZonedDateTime.now(zone_id).getYear();
				// The year is stored as a SMALLINT and held as a Short, so it must fit in
				// 0..Short.MAX_VALUE.
				if (this_year < 0 || this_year > Short.MAX_VALUE)
					throw new AssertionError();
				// a new year restarts the numbering at the minimum value
				if (curr_year == null || curr_year.shortValue() < this_year) {
					next_value  = nsd.min_value;
					curr_year = (short) this_year;
					// The trailing ", " here relies on the next_value assignment always being
					// appended after it.
					stb.append(" curr_year = ?, ");
					stb.addArg(curr_year);
				}
			}
			// max_value is inclusive: with min 1 and max 3, the values 1, 2 and 3 are handed out
			// and the fourth call throws.
			if (next_value > nsd.max_value)
				throw new PRDBUnspecifiedException("project number generator exhausted");
			final long using_value = next_value;
			stb.append(" next_value = ?"); stb.addArg(next_value + 1);
			stb.append(" WHERE dbid = ?;"); stb.addArg(nsd.dbid);
			try (PreparedStatement pstmt = stb.prepare(m_conn)) {
				if (pstmt.executeUpdate() != 1)
					throw new AssertionError();
			}
			// expand "%<width>n" and "%<width>y" placeholders, "%%" yields a literal '%'
			StringBuilder outs = new StringBuilder();
			final CharacterIterator ci = new StringCharacterIterator(nsd.pattern);
			for (char c = ci.current(); c != CharacterIterator.DONE; c = ci.next()) {
				// A '%' followed by another '%' leaves c on the second '%', which then falls
				// through to the else branch, so "%%" emits a single '%'. A '%' at the very end
				// reads DONE, which is not a digit, and throws.
				if (c == '%' && (c = ci.next()) != '%') {
					if (!CType.isAsciiDigit(c))
						throw new PRDBDataException("decimal digit expected after '%'");
					int width = 0;
					for (;;) {
						width = width * 10 + (c - '0');
						// Widths run from 0 to 99. With width 0, any 'n' value throws and 'y'
						// yields an empty string.
						if (width >= 100)
							throw new PRDBDataException("maximum width exceeded");
						// Leaves c on the first non-digit, which must be the placeholder letter.
						// The outer loop's ci.next() then steps past it.
						if (!CType.isAsciiDigit(c = ci.next()))
							break;
					}
					String  osub;
					switch (c) {
					case 'n':
						osub = Long.toString(using_value);
						int nsub = osub.length();
						// An 'n' value wider than its field is an error, never truncated. A 'y'
						// value is cut to its last width digits, so a four-digit year with width 2
						// keeps two digits.
						if (nsub > width)
							throw new PRDBUnspecifiedException("project number out of range");
						break;
					case 'y':
						// curr_year is only set here when numberSchemeRequiresYear reported that
						// the pattern needs a year.
						assert (curr_year != null);
						osub = curr_year.toString();
						nsub = osub.length();
						if (nsub > width)
							osub = osub.substring(nsub - width);
						break;
					default:
						throw new PRDBDataException("invalid placeholder '%c'", c);
					}
					// Left-pads with zeros to the field width, e.g. value 42 with "%4n" gives
					// "0042".
					int lead = width - osub.length();
					for ( ; lead > 0; --lead)
						outs.append('0');
					outs.append(osub);
				} else
					outs.append(c);
			}
			return outs.toString();
		} catch (SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to get next project number");
		}
	}

	/**
	 * Inserts the group row, then its "und" simple name, and for folders also a subgroup title,
	 * all keyed by the generated short dbid. A null parent is stored as SQL NULL.
	 */
	@Override
	public short addProjectGroup(final short ddom_id, final String pgrp_id, boolean folder, final Short pgrp_dbid, final String display_name, String sgroup_title) throws ProjectDatabaseException {
		try {
			short rtz;
			{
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
			try (PreparedStatement pstmt = m_conn.prepareStatement("INSERT INTO project_store.pgrp_simple_name (pgrp_dbid, lang, display_name) VALUES (?, ?, ?);")) {
				int k = 0;
				pstmt.setShort(++k, rtz);
				// "und" is the BCP 47 tag for an undetermined language.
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
						// The LEFT JOIN yields a null scheme dbid when the group has no scheme.
						// The remaining scheme columns are then not read.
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
			// These lookups run after the group statement and result set are closed, and need the
			// group's dbid.
			pgd.price_lists = fetchProjectGroupPriceLists(pgd.dbid);
			pgd.permissions = fetchProjectGroupPermissions(pgd.dbid);
			// The triple holds simple names, full names and subgroup titles, in that order.
			Triple<LanguageMap<String>, LanguageMap<String>, LanguageMap<String>> texts = fetchProjectGroupTexts(pgd.dbid.shortValue(), pgd.folder);
			pgd.simple_names = texts.getFirst(); pgd.full_names = texts.getSecond(); pgd.subgroup_titles = texts.getThird();
			return pgd;
		} catch (final SQLException e) {
			throw m_projDb.newPRDBException(e, "failed to lookup project group");
		}
	}
	/**
	 * Collects matching ids first and closes the result set, then loads each group fully. An id
	 * that no longer resolves raises an AssertionError.
	 */
	@Override
	public List<ProjectGroupData> lookupProjectGroups(final short ddom_id, String pgrp_glob) throws ProjectDatabaseException {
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
			if (pgd == null)
				throw new AssertionError();
			rtz.add(pgd);
		}
		return rtz;
	}
}
