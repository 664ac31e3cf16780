package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchExpression;
import egr.eai.impl.project.db.SearchTerm;
import egr.eai.impl.project.db.UserInfoData;
import egr.eai.impl.project.store.UserPermissions;
import egr.eai.project.addr.AddressType;
import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Flags;
import egr.generic.LanguageMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class JDBCProjectSchema extends Schema implements ProjectSchema {

    private static final Map<ProjectAttribute, String> s_attrColumnMap = buildAttributeColumnMap();

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Returns null for an attribute that has no column in the map.
     */
    static String getColumnName(ProjectAttribute attribute) {
        return s_attrColumnMap.get(attribute);
    }

    /**
     * Locale.ROOT keeps the folding independent of the default locale. Going through upper case
     * maps "ß" to "SS" and then to "ss".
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

            // The project_group row is updated only when one of its own columns changes. The other
            // options touch separate tables.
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
                    // An empty scheme name leaves pnsDbid null, which clears pns_dbid. An unknown
                    // name throws ArgumentException before any table is written.
                    if (!optNumberScheme.get().isEmpty()) {
                        pnsDbid = fetchProjectNumberSchemeDBID(ddomId, optNumberScheme.get());
                        if (pnsDbid == null) {
                            throw new ArgumentException("numberScheme", "unknown project number scheme");
                        }
                    }
                    // The comma is needed only when the folder assignment came first.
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
                    // An unknown groupDbid updates zero rows and surfaces as AssertionError, not
                    // as ProjectDatabaseException.
                    if (ps.executeUpdate() != 1) {
                        throw new AssertionError();
                    }
                }
            }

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
        final String sql = "SELECT dbid FROM project_store.project_group "
            + "WHERE ddom_id = ? AND pgrp_id LIKE ? LIMIT 1;";

        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            // Subgroup IDs extend the parent ID with a dot. For "A.B", this matches "A.B.C" but
            // not "A.B" itself or "A.BC".
            ps.setString(2, groupId + ".%");
            return ps.executeQuery().next();
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to look for project subgroups");
        }
    }

    @Override
    public boolean projectGroupContainsProjects(short ddomId, String groupId) throws ProjectDatabaseException {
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
            // Without roles, a single query is enough, and roles stay empty. The key columns are
            // selected only when withKeys is set.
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
                        // Column indexes follow the SELECT list order, so the optional key columns
                        // must stay last.
                        ui.dbid = rs.getInt(++colIdx);
                        ui.ddom_id = ddom_id;
                        ui.user_name = rs.getString(++colIdx);
                        if (withKeys) {
                            ui.salt = rs.getBytes(++colIdx);
                            ui.stored_key = rs.getBytes(++colIdx);
                            ui.server_key = rs.getBytes(++colIdx);
                            ui.iter_count = rs.getInt(++colIdx);
                        }
                        ui.roles = Collections.emptySet();
                        result.add(ui);
                    }
                    return result;
                }
            } else {
                Map<Integer, UserInfoData> result = new HashMap<>();
                if (!withKeys) {
                    final String sql =
                        "SELECT i.dbid, i.user_name, r.user_role"
                        + "  FROM      project_store.user_info AS i"
                        + "  LEFT JOIN project_store.user_role AS r ON (i.dbid = r.user_dbid)"
                        + " WHERE i.ddom_id = ?;";

                    try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
                        ps.setShort(1, ddom_id);

                        final byte[] emptyBytes = new byte[0];
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            int colIdx = 0;
                            final Integer dbid = rs.getInt(++colIdx);
                            final String userName = rs.getString(++colIdx);
                            final String userRole = rs.getString(++colIdx);
                            // The LEFT JOIN yields one row per role, and a single row with a NULL
                            // role for a user without roles. computeIfAbsent folds these rows into
                            // one entry per dbid.
                            UserInfoData ui = result.computeIfAbsent(dbid, (id) -> {
                                UserInfoData entry = new UserInfoData();
                                entry.dbid = dbid;
                                entry.ddom_id = ddom_id;
                                entry.user_name = userName;
                                // The key fields are not selected here, so every entry shares one
                                // zero-length array and iter_count 0, not null.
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

                    // This is an inner JOIN, so only users with roles appear. Each user_dbid is
                    // expected to be among the users loaded by the first query.
                    try (PreparedStatement ps = m_conn.prepareStatement(userRoleSql)) {
                        ps.setShort(1, ddom_id);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            Integer dbid = rs.getInt(1);
                            String userRole = rs.getString(2);
                            UserInfoData ui = result.get(dbid);
                            ui.roles.add(userRole);
                        }
                    }
                }
                // Non-empty role sets are wrapped read-only, and empty ones become the shared
                // empty set, matching what the no-roles path returns.
                for (UserInfoData ui : result.values()) {
                    Set<String> roles = ui.roles;
                    ui.roles = roles.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(roles);
                }
                // This is a view over a HashMap, so the order is unspecified.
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
                    // ddom_id plus user_name must identify at most one user.
                    expectNoMoreRows(rs);
                } else {
                    // An unknown user yields null, not an exception.
                    return null;
                }
            }

            // Roles stay the shared empty set when not requested or when the user has none.
            Set<String> roles = Collections.emptySet();
            if (withRoles) {
                final String roleSql =
                    "SELECT user_role FROM project_store.user_role WHERE user_dbid = ?;";
                try (PreparedStatement ps = m_conn.prepareStatement(roleSql)) {
                    ps.setInt(1, ui.dbid);
                    ResultSet rs = ps.executeQuery();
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
            final String sql =
                "INSERT INTO project_store.user_info (ddom_id, user_name, salt, stored_key, server_key, iter_count) VALUES (?, ?, ?, ?, ?, ?);";
            // This asks the driver to return the generated dbid that the role rows need.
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

            // Roles can only be inserted after the user row exists, because they are keyed by its
            // generated dbid.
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
            // Returns false when no user has this dbid.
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
            // All existing roles are removed first, so the given set replaces the old roles
            // instead of being merged with them.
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
        final String sql = "DELETE FROM project_store.user_info WHERE ddom_id = ? AND user_name = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ps.setString(2, userName);
            // True only when exactly one user row was removed.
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
        final String sql = "SELECT admin_role FROM project_store.admin_role WHERE ddom_id = ?;";
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            ps.setShort(1, ddomId);
            ResultSet rs = ps.executeQuery();
            // With no rows, the shared empty set is returned instead of a new SortedArraySet.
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
                // A plain single-row INSERT must report exactly one row.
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
            // Unlike deleteUser, any nonzero count counts as success, so duplicate rows are all
            // removed.
            return ps.executeUpdate() != 0;
        } catch (SQLException e) {
            throw m_projDb.newPRDBException(e, "failed to delete admin role");
        }
    }

    //----------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------

    private void deleteFromIndex(String table, int projDbid) throws ProjectDatabaseException {
        StmtBuilder b = newStmtBuilder();
        // table is spliced into the SQL text rather than bound as a parameter, so callers must
        // pass a fixed table name.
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

    private void appendProjectGroupPatternComparison(StmtBuilder b, String pattern) throws ProjectDatabaseException {
        pattern = ProjectDatabase.normalizePattern(pattern);

        // The pattern must contain no backslash, so neither the exact comparison nor the LIKE
        // rewrite has to escape anything.
        assert pattern.indexOf('\\') == -1;

        // "*" matches every group, so no condition is added.
        if (pattern.equals("*")) {
            return;
        }

        int idx = Strings.gFindFirstOf(pattern, "?*");
        final int len = pattern.length();
        // With no wildcard, the pattern is compared as an exact group ID.
        if (idx == -1) {
            b.append(" AND p.proj_group = ?");
            b.addArg(pattern);
        } else if (!useLIKEforPrefixMatching() && idx == len - 1) {
            b.append(" AND (p.proj_group BETWEEN ? AND ?)");
            String prefix = pattern.substring(0, len - 1);
            b.addArg(prefix).addArg(prefix + getMaxCharCodeString());
            // '?' must match exactly one character, so the length is pinned to the pattern length.
            // "A.?" gives len 3, which rejects "A." and "A.BC" but keeps "A.B".
            if (pattern.charAt(len - 1) == '?') {
                b.append(" AND CHAR_LENGTH(p.proj_group) = ?");
                b.addArg(len);
            }
        } else {
            // A wildcard anywhere but the end, or LIKE prefix mode, falls back to a LIKE pattern.
            b.append(" AND p.proj_group LIKE ?");
            b.addArg(rewriteAsSQLPattern(pattern));
        }
    }

    /**
     * The appended SQL refers to aliases p and v, so the enclosing query must define both.
     */
    private void appendListPermissionCheck(
        StmtBuilder b, short ddomId, UserPermissions permissions
    ) throws ProjectDatabaseException {

        // Admin users see every project, so neither the group filter nor the price list filter is
        // added.
        if (permissions.isAdminUser()) {
            // Admin user
            return;
        }

        // The same roles array is bound to both ANY(?) parameters.
        final String[] roles = permissions.getUserRoles().toArray(EMPTY_STRING_ARRAY);

        // Enforce project group permission
        b.append(         "    AND p.proj_group IN (");
        // The LEFT JOIN leaves pp.p_list NULL for a group with no permission rows, making such a
        // group listable by everyone. Otherwise one of the user's roles needs a row with p_list
        // set. With no roles, only unrestricted groups pass.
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

        Map<SearchTerm, Boolean> incl = expr.getIncluded();
        final Map<SearchTerm, Boolean> excl = expr.getExcluded();

        // The search expression selects the project IDs matched by the
        // included terms (all projects of the domain if there are none),
        // minus the IDs matched by the excluded terms.

        final boolean multipleAll = incl.size() > 1 && !excl.isEmpty();

        // With two or more included terms and some exclusions, the included side is wrapped so the
        // EXCEPT plainly applies to the combined set and not just the last sub-select.
        if (multipleAll) {
            b.append("   (\n");
        }

        // With no included terms, the search starts from every project of the domain. With both
        // maps empty, it matches all of them.
        if (incl.isEmpty()) {
            b.append("    SELECT dbid FROM project_store.project WHERE ddom_id = ?\n");
            b.addArg(ddomId);
        } else {
            appendSearchExprSubSelects(b, ddomId, addrType, incl);
        }

        // The parentheses after EXCEPT are required: without them, "X EXCEPT C UNION D" would read
        // as "(X EXCEPT C) UNION D" and add D's matches back. With included {A, B} and excluded
        // {C, D}, the text becomes "( A UNION B ) EXCEPT ( C UNION D )".
        if (!excl.isEmpty()) {
            b.append("   ");
            if (multipleAll) {
                b.append(") ");
            }
            b.append("EXCEPT");
            boolean multiple = excl.size() > 1;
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

        for (Map.Entry<SearchTerm, Boolean> e : terms.entrySet()) {

            if (isIntersect && !e.getValue().booleanValue()) {
                continue;
            }

            // The separator is keyed to the first term actually emitted, not the first one
            // iterated, so skipped unflagged terms never leave a leading INTERSECT or UNION.
            if (first) {
                first = false;
            } else {
                b.append(isIntersect ? "   INTERSECT\n" : "   UNION\n");
            }

            appendSearchExprSubSelect(b, ddomId, addrType, e);
        }
    }
}
