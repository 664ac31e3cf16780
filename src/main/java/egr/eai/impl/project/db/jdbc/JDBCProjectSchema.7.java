package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTerm;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.epr.LanguageTag;
import egr.epr.MurmurHash2A_64;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JDBCProjectSchema extends Schema implements ProjectSchema
{
    private static final class NumIndexStatBuilder extends IndexStatBuilder<Long>
    {
        NumIndexStatBuilder( IndexStats.Key key )
        {
            super( key );
        }

        @Override
        void addValue( Object val )
        {
            addValueImpl( (Long)val );
        }

        @Override
        protected long getHash( Long val )
        {
            // Numeric values are their own 64-bit hash, with no mixing.
            return val.longValue();
        }
    }

    private static final class TxtIndexStatBuilder extends IndexStatBuilder<String>
    {
        /**
         * One hasher per builder is reused for every value, so it is reset before each value to
         * keep earlier input out of the hash.
         */
        private final MurmurHash2A_64 m_hash = new MurmurHash2A_64();

        TxtIndexStatBuilder( IndexStats.Key key )
        {
            super( key );
        }

        @SuppressWarnings( {"unchecked", "boxing"} )
        @Override
        void addValue( Object val )
        {
            addValueImpl( (String)val );
        }

        @Override
        protected long getHash( String val )
        {
            m_hash.reset();
            m_hash.updateUTF16( val );
            return m_hash.getValue();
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
        sql.append( "    (" );
        sql.append( "SELECT DISTINCT proj_dbid FROM project_store.search_index WHERE ddom_id = ?" );
        sql.addArg( ddomId );
        if (addrType != null) {
            // The comparison yields NULL when addr_type is NULL, and IS NOT FALSE accepts NULL. So
            // rows with no address type match every requested type, and rows with a different type
            // are dropped.
            sql.append( " AND addr_type = ? IS NOT FALSE" );
            sql.addArg( addrType );
        }
        String indexValue = term.getKey().getIndexValue();
        // The entry value picks the match mode: true means exact match, false means prefix match.
        // It is unboxed, so it must not be null.
        if (term.getValue().booleanValue()) {
            // exact match
            sql.append( " AND term = ?" );
            sql.addArg( indexValue );
        }
        else {
            // prefix match, limited to terms at most two characters longer
            appendPrefixMatch( sql, "term", indexValue );
            sql.append( " AND CHAR_LENGTH(term) <= ?" );
            // Limits how far a prefix can expand. For the index value "abc" (3 chars), terms up to
            // 5 characters such as "abcde" match, but "abcdef" does not.
            sql.addArg( indexValue.length() + 2 );
        }
        sql.append( ")\n" );
    }

    private void appendPrefixMatch( StmtBuilder sql, String column, String prefix )
        throws ProjectDatabaseException
    {
        // The pattern has no ESCAPE clause, so this relies on backslash being the database's
        // default LIKE escape. For example "5%_x" becomes "5\%\_x%". Without the escaping, '%' or
        // '_' typed in a search term would act as a wildcard.
        if (useLIKEforPrefixMatching()) {
            // escape the LIKE wildcards and the escape character itself
            int len = prefix.length();
            StringBuilder pattern = new StringBuilder( len + 2 );
            for (int i = 0; i < len; i++) {
                char c = prefix.charAt( i );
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
            // Inclusive range from the prefix itself up to the prefix followed by
            // getMaxCharCodeString(), used instead of LIKE on this path.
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
        final String sql = "SELECT attr_type, field_value FROM project_store.filter_index_num WHERE ddom_id = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, ddomId );
            ResultSet rs = stmt.executeQuery();
            // Lets the driver fetch rows in chunks of 1000 instead of all at once; the loop reads
            // every row of the domain.
            rs.setFetchSize( 1000 );
            while (rs.next()) {
                int i = 0;
                ProjectAttribute pattr = getProjectAttribute( rs, ++i );
                Long fval = rs.getLong( ++i );
                // The numeric index has no address or contact qualifier, so its keys always carry
                // null for both and the last flag false.
                IndexStats.Key key = new IndexStats.Key( pattr, null, null, false );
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
                IndexStats.Key key = new IndexStats.Key( pattr, atype, ctype, false );
                // Each text row feeds two statistics: field_value under the key with the last flag
                // false, and field_value_lc under the same key with the flag true.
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
                // Checked before the follow-up queries, so a non-unique match never gets roles or
                // names attached.
                expectNoMoreRows( rs );
            }

            // The caller's builder is reused for the two follow-up queries.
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
            // Every SQL failure, including one in the follow-up queries, is reported as the price
            // list lookup failing.
            throw m_projDb.newPRDBException( ex, "failed to lookup price list" );
        }
    }


    /**
     * Returns null when no price list has this id in the domain; a second matching row is rejected
     * by expectNoMoreRows.
     */
    private Integer fetchPriceListDBID( short ddomId, String plstId )
        throws SQLException, PRDBDataException
    {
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
        // An empty set needs no query and maps to an empty result, which still passes the key set
        // check below.
        Iterator<String> it = plstIds.iterator();
        if (!it.hasNext()) {
            return Collections.emptyMap();
        }

        Map<String, Integer> res;

        // One id uses the plain equality lookup. Several ids build one IN list with a placeholder
        // each, for example {"A","B","C"} gives "IN (?, ?, ?)" plus ddomId as the first argument.
        if (plstIds.size() != 1) {

            StmtBuilder sql = newStmtBuilder();
            sql.append( "SELECT dbid, plst_id FROM project_store.price_list " +
                        "WHERE ddom_id = ? AND plst_id IN (" )
                .addArg( ddomId );
            // The set was checked to be non-empty, so the first next() always succeeds. The
            // separator is appended only between placeholders.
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

        // Any requested id without a matching row makes the key sets differ, so the whole call
        // fails rather than returning a partial map. A non-empty request with no matches ends up
        // here as well.
        if (!res.keySet().equals( plstIds )) {
            throw new ArgumentException( "priceLists", "unknown price list(s)" );
        }
        return res;
    }

    /**
     * Replaces all role rows of the price list: delete, then batch insert. An empty set leaves the
     * price list without roles. The delete and insert are only atomic if the connection's
     * transaction covers both.
     */
    private void updatePriceListPermissions( int plstDbid, Set<String> userRoles )
        throws SQLException
    {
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

    /**
     * Same replace-all pattern for display names, keyed by the language tag's string form.
     */
    private void updatePriceListDisplayNames( int plstDbid, LanguageMap<String> dispNames )
        throws SQLException
    {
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
                    // A group with no price lists returns at once and skips the permission and
                    // name queries. Those queries join the same link table, so they could not
                    // return rows either.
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
                // Price lists without permission rows keep the empty role set created above.
                if (rs.next()) {
                    Iterator<PriceListData> itPLs = pls.iterator();
                    PriceListData pl = itPLs.next();

                    do {
                        int plstDBID = rs.getInt( 1 );

                        // Both lists are ordered by price list dbid, and every row comes through
                        // the same pgrp_pricelist join, so its plst_dbid is in pls. The iterator
                        // only moves forward, and rows with the same dbid stay on the current
                        // entry. If either ORDER BY is removed, a row can come after its entry has
                        // been passed and next() throws NoSuchElementException.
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
                // No display names at all means the lists are already complete.
                if (!rs.next()) {
                    return pls;
                }
                Iterator<PriceListData> itPLs = pls.iterator();
                PriceListData pl = itPLs.next();

                do {
                    int i = 0;
                    int plstDBID = rs.getInt( ++i );

                    // Same forward-only merge as for permissions; it needs n.plst_dbid ascending
                    // to match the pl.dbid order of pls.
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
        final String sql =
            "SELECT user_role, p_create, p_read, p_write, p_delete, p_list " +
            " FROM project_store.pgrp_permission " +
            "WHERE pgrp_dbid = ? " +
            "ORDER BY user_role;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, pgrpDbid );
            ResultSet rs = stmt.executeQuery();
            // An empty result returns Collections.emptyMap() rather than a SortedArrayMap.
            if (!rs.next()) {
                return Collections.emptyMap();
            }

            SortedArrayMap<String, Flags<Permission>> permissions = new SortedArrayMap<>();
            do {
                int i = 0;
                String userRole = rs.getString( ++i );
                // Reading starts at the second column, and the five flag columns are read in the
                // order of the SELECT list, so both must change together.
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

        // Without FULL JOIN support, each text table is read with its own query.
        if (!m_projDb.isFullJoinUsingSupported()) {
            sname = fetchProjectGroupTexts( pgrpDbid, "pgrp_simple_name" );
            fname = fetchProjectGroupTexts( pgrpDbid, "pgrp_full_name" );
            // When the subgroup title is not requested, an empty map is returned in its place.
            subgtitle = obtainSubgroupTitle
                      ? fetchProjectGroupTexts( pgrpDbid, "pgrp_subgroup_title" )
                      : new LanguageMap<>();
        }
        else {
            sname = new LanguageMap<>();
            fname = new LanguageMap<>();
            subgtitle = new LanguageMap<>();

            StringBuilder sql = new StringBuilder();
            // With FULL JOIN ... USING, lang and pgrp_dbid are merged columns, so lang is set even
            // when only one table has that language. The WHERE filters on the merged pgrp_dbid.
            sql.append( "SELECT lang, s.display_name, f.display_name" );
            if (obtainSubgroupTitle) {
                sql.append( ", t.display_name" );
            }
            sql.append( " FROM project_store.pgrp_simple_name AS s " +
                        "FULL JOIN project_store.pgrp_full_name AS f USING (pgrp_dbid, lang)" );
            // The join and the extra column are added together so the read position matches the
            // select list.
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
                    // A language present in only some of the tables yields NULL for the others;
                    // those are skipped.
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
        // The table name is placed into the SQL text, not bound as an argument; in this class it
        // is only ever one of the three fixed pgrp text table names.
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
        // The dbids are resolved before the delete, so an unknown price list id throws
        // ArgumentException while the group's existing links are still in place.
        Map<String, Integer> plstDBIDs = fetchPriceListDBIDs( ddomId, priceListIds );

        String sql = "DELETE FROM project_store.pgrp_pricelist WHERE pgrp_dbid = ?;";
        try (PreparedStatement stmt = m_conn.prepareStatement( sql )) {
            stmt.setShort( 1, pgrpDbid );
            stmt.executeUpdate();
        }

        // The links are inserted in the map's iteration order; the multi-id path uses a HashMap,
        // so that order is not defined.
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

        // Replace-all: every existing row for the group is deleted first. Each role in the map
        // then gets one row, even when all five flags are false.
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

}
