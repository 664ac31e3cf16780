package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.ILogger;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBTooManyRowsException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.CType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Abstract superclass for project database sub-schemata.
 *
 */
abstract class Schema {

    //------------------------------------------------------------------------------------------------------------------
    // Schema
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Project database.
     */
    protected final JDBCProjectDatabase m_projDb;

    /**
     * Transaction.
     */
    protected final Transaction m_tr;

    /**
     * Database connection.
     */
    protected final Connection m_conn;

    /**
     * Creates a new {@code Schema} object.
     *
     * @param hTr transaction
     */
    protected
    Schema(final Transaction hTr) {
        // All statements of this schema run on the transaction's connection, which is captured
        // once here.
        m_tr = hTr;
        m_projDb = hTr.getProjectDatabase();
        m_conn = hTr.getConnection();
    }

    /**
     * Converts specially quoted pattern ({@code *} and {@code ?}) to a SQL
     * pattern ({@code %} and {@code _}).
     *
     * @param sQuotedPattern quoted pattern
     *
     * @return SQL pattern
     */
    static String
    rewriteAsSQLPattern(final String sQuotedPattern) {
        int i = 0;
        final int cLength = sQuotedPattern.length();

        char ch;
        for ( ; ; ) {
            // The first loop looks for the first reserved character. If there is none, the same
            // string instance is returned without copying.
            if (i == cLength) {
                //
                // No reserved characters ('\', '?', '*', '_', or '%') found.
                //

                return sQuotedPattern;
            }

            if ((ch = sQuotedPattern.charAt(i++)) == '\\'
                    || ch == '?'
                    || ch == '*'
                    || ch == '_'
                    || ch == '%') {
                break;
            }
        }

        final StringBuilder hSB = new StringBuilder(cLength + 16);

        // The prefix is copied without the reserved character just found, which is still held in
        // ch.
        hSB.append(sQuotedPattern, 0, i - 1);

        boolean fPrevEsc = false;
        for ( ; ; ) {
            // An escaped character is emitted literally. If it is '\', '_' or '%', it is
            // re-escaped with '\', so the resulting pattern must be used with '\' as the LIKE
            // escape character.
            if (fPrevEsc) {
                if (ch == '\\' || ch == '_' || ch == '%') {
                    hSB.append('\\');
                }

                hSB.append(ch);
                fPrevEsc = false;
            } else {
                if (ch == '\\') {
                    fPrevEsc = true;
                } else {
                    // Example: "a\*b_c?" becomes "a*b\_c_".
                    if (ch == '?') {
                        ch = '_';
                    } else if (ch == '*') {
                        ch = '%';
                    } else if (ch == '_' || ch == '%') {
                        hSB.append('\\');
                    }

                    hSB.append(ch);
                }
            }

            // A trailing unpaired '\' is dropped, because the loop ends while fPrevEsc is still
            // set.
            if (i == cLength) {
                return hSB.toString();
            }

            ch = sQuotedPattern.charAt(i++);
        }
    }

    /**
     * Quotes pattern characters.
     *
     * @param sString string
     *
     * @return quoted string
     */
    static String
    quoteSQLPatternChars(
        final String sString) {
        //
        // Fast path.
        //

        int i = 0;
        final int cLength = sString.length();

        char ch = '\0';
        for ( ; i < cLength; ++i) {
            if ((ch = sString.charAt(i)) == '_'
                    || ch == '%'
                    || ch == '\\') {
                break;
            }
        }

        // When no pattern character occurs, the input instance is returned unchanged.
        if (i == cLength) {
            //
            // No pattern characters ('_', '%' and '\') found.
            //

            return sString;
        }

        final StringBuilder hSB = new StringBuilder(cLength + 4);

        // The first pattern character found by the fast path is escaped here. Example: "a_b%"
        // becomes "a\_b\%".
        hSB.append(sString, 0, i).append('\\').append(ch);

        while (++i < cLength) {
            if ((ch = sString.charAt(i)) == '_'
                    || ch == '%'
                    || ch == '\\') {
                hSB.append('\\');
            }

            hSB.append(ch);
        }

        return hSB.toString();
    }

    /**
     * Returns database schema name.
     *
     * @return schema name without any quoting applied
     */
    protected abstract String getSchemaName();

    /**
     * Returns whether {@code LIKE} operator can be used to implement a
     * prefix search.
     *
     * @return {@code LIKE} operator flag
     *
     * @see JDBCProjectDatabase#useLIKEforPrefixMatching()
     */
    protected final boolean
    useLIKEforPrefixMatching() {
        return m_projDb.useLIKEforPrefixMatching();
    }

    /**
     * Formats a function/expression evaluating to the next value from a
     * sequence of this schema.
     *
     * @param sSequenceName name of sequence
     *
     * @return complete function/expression for next sequence value
     */
    protected final String
    formatNextVal(final String sSequenceName) {
        return m_projDb.formatNextVal(getSchemaName(), sSequenceName);
    }

    /**
     * Returns maximum character code string.
     *
     * @return maximum character code string
     *
     * @throws ProjectDatabaseException
     * Unspecified database error.
     */
    protected final String
    getMaxCharCodeString()
        throws ProjectDatabaseException {
        return m_projDb.getMaxCharCodeString();
    }

    /**
     * Returns whether database uses multi-version concurrency control
     * (MVCC).
     *
     * @return MVCC flag
     *
     * @see JDBCProjectDatabase#isMultiVersionConcurrencyControl()
     */
    protected final boolean
    isMultiVersionConcurrencyControl() {
        return m_projDb.isMultiVersionConcurrencyControl();
    }

    /**
     * Returns whether database supports {@code SELECT ... FOR SHARE}.
     *
     * @return {@code SELECT FOR SHARE} support flag
     *
     * @see JDBCProjectDatabase#is_SELECT_FOR_SHARE_supported()
     */
    protected final boolean
    is_SELECT_FOR_SHARE_supported() {
        return m_projDb.is_SELECT_FOR_SHARE_supported();
    }

    /**
     * Returns whether database supports {@code SELECT ... FOR UPDATE OF}.
     *
     * @return {@code SELECT FOR UPDATE OF} support flag
     *
     * @see JDBCProjectDatabase#is_SELECT_FOR_UPDATE_OF_supported()
     */
    protected final boolean
    is_SELECT_FOR_UPDATE_OF_supported() {
        return m_projDb.is_SELECT_FOR_UPDATE_OF_supported();
    }

    /**
     * Reports a warning to the error log.
     *
     * @param sTableNames comma-separated table names, or {@code null}
     *
     * @param sFormat format
     *
     * @param hFAs format arguments
     *
     * <p>
     * The table names specified via <code>sTableNames</code> are trimmed,
     * prefixed with the schema name and inserted in front of the message.
     */
    protected void
    warn(
        final String sTableNames,
        final String sFormat,
        final Object ... hFAs) {
        String sMessage = sFormat;

        // Formatting only happens when arguments are given, so a message containing '%' without
        // arguments is logged verbatim.
        if (hFAs != null && hFAs.length != 0) {
            try {
                sMessage = String.format(Locale.ROOT, sFormat, hFAs);
            } catch (final IllegalFormatException e) {
                // An invalid format falls back to logging the raw format string.
                log().debug(e);
            }
        }

        if (sTableNames != null) {
            final String sTableNames_ = rewriteTableNames(sTableNames);

            // If every name is blank, the message is logged without the bracketed table list.
            if (!sTableNames_.isEmpty()) {
                log().warn("%s [%s]: %s", m_projDb.getDatabaseURI(), sTableNames_, sMessage);
                return;
            }
        }

        log().warn("%s: %s", m_projDb.getDatabaseURI(), sMessage);
    }

    /**
     * Executes an insert-batch. Throws an exception if not all insert
     * executions were successful.
     *
     * @param hInsStmt insert-batch statement
     *
     * @param cExpectedCount expected count
     *
     * @throws SQLException
     * SQL error.
     *
     * @throws AssertionError
     * There was not exactly one inserted row for each insert execution.
     */
    protected static void
    executeInsertBatch(
        final PreparedStatement hInsStmt,
        final int cExpectedCount)
        throws SQLException {
        // Each batch entry must report exactly one row. A driver that returns
        // Statement.SUCCESS_NO_INFO (-2) instead of row counts fails this check as well.
        final int[] rgDts = hInsStmt.executeBatch();

        if (rgDts.length != cExpectedCount) {
            throw new AssertionError();
        }

        for (final int cInserts: rgDts) {
            if (cInserts != 1) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Returns next result set. Throws an exception if there are no more result
     * sets.
     *
     * @param hStmt statement with multiple result sets
     *
     * @return result set
     *
     * @throws SQLException
     * SQL error.
     *
     * @throws AssertionError
     * No more result sets.
     */
    protected static ResultSet
    getNextResultSet(
        final Statement hStmt)
        throws SQLException {
        // With the default mode, getMoreResults closes any ResultSet previously obtained from
        // hStmt. A next result that is an update count, or no next result at all, fails here.
        if (!hStmt.getMoreResults()) {
            throw new AssertionError();
        }

        final ResultSet hRS = hStmt.getResultSet();

        if (hRS == null) {
            throw new AssertionError();
        }

        return hRS;
    }

    /**
     * Throws an exception if result set has any more rows.
     *
     * @param hRS result set
     *
     * @throws SQLException
     * SQL error.
     *
     * @throws PRDBTooManyRowsException
     * There was at least one more row in the result set.
     */
    protected static void
    expectNoMoreRows(
        final ResultSet hRS)
        throws SQLException, PRDBDataException {
        // This advances the cursor, so call it only after the current row has been read.
        if (hRS.next()) {
            throw new PRDBTooManyRowsException();
        }
    }

    /**
     * Returns a language tag from the current row of a result set.
     *
     * @param hRS result set
     *
     * @param cColumn column position
     *
     * @return language tag
     *
     * @throws SQLException
     * SQL error.
     *
     * @throws PRDBDataException
     * Invalid language tag syntax.
     */
    protected static LanguageTag
    getLanguageTag(
        final ResultSet hRS,
        final int cColumn)
        throws SQLException, PRDBDataException {
        final String sLanguageTag = hRS.getString(cColumn);

        try {
            return LanguageTag.getInstance(sLanguageTag);
        } catch (final IllegalArgumentException e) {
            throw new PRDBDataException(
                "'%s' is not a valid language tag", sLanguageTag);
        }
    }

    /**
     * Null-tolerant variant of {@link #getLanguageTag(ResultSet, int)}.
     *
     * @param hRS result set
     *
     * @param cColumn column position
     *
     * @return language tag (if a valid language tag was found); {@code null}
     * (for a {@code SQL NULL} value)
     *
     * @throws SQLException
     * SQL error.
     *
     * @throws PRDBDataException
     * Invalid language tag syntax.
     *
     * @see #getLanguageTag(ResultSet, int)
     */
    protected static LanguageTag
    getLanguageTagOrNull(
        final ResultSet hRS,
        final int cColumn)
        throws SQLException, PRDBDataException {
        final String sLanguageTag = hRS.getString(cColumn);

        // SQL NULL is checked before parsing, so only non-null strings reach
        // LanguageTag.getInstance.
        if (sLanguageTag == null) {
            return null;
        }

        try {
            return LanguageTag.getInstance(sLanguageTag);
        } catch (final IllegalArgumentException e) {
            throw new PRDBDataException(
                "'%s' is not a valid language tag", sLanguageTag);
        }
    }

    /**
     * Weeds out leading/trailing spaces in each table name and prefixes
     * names with schema name.
     *
     * @param sTableNames comma-separated sequence of table names
     *
     * @return schema-qualified sequence of table names
     */
    private String
    rewriteTableNames(
        final String sTableNames) {
        final StringBuilder hSB = new StringBuilder();

        final int cEnd = sTableNames.length();
        for (int cBeg_ = 0; cBeg_ < cEnd; ) {
            int cBeg = cBeg_;
            // Example: " a , ,b " becomes "s.a,s.b" when the schema name is s. Empty and all-blank
            // segments are skipped.
            int cPos = sTableNames.indexOf(',', cBeg);

            if (cPos == -1) {
                cPos = cEnd;
            }

            // The next segment starts after the comma before cPos is trimmed, so trimming never
            // affects where the next segment begins.
            cBeg_ = cPos + 1;

            //
            // Consume leading spaces.
            //

            while (cBeg < cPos) {
                if (!CType.isAsciiSpace(sTableNames.charAt(cBeg))) {
                    break;
                }

                ++cBeg;
            }

            //
            // Consume trailing spaces.
            //

            while (cPos > cBeg) {
                if (!CType.isAsciiSpace(sTableNames.charAt(cPos - 1))) {
                    break;
                }

                --cPos;
            }

            if (cBeg == cPos) {
                continue;
            }

            if (hSB.length() != 0) {
                hSB.append(',');
            }

            // The schema name is prepended without quoting, matching getSchemaName's unquoted
            // contract.
            hSB.append(getSchemaName())
                .append('.')
                .append(sTableNames.substring(cBeg, cPos));
        }

        return hSB.toString();
    }

    /**
     * Returns error log.
     *
     * @return error log
     */
    protected final ILogger
    log() {
        return Logger.get(m_projDb.getApp(), LOG_FACILITY.get());
    }
}
