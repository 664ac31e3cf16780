/*
 * Connects the JDBC project database to a PostgreSQL server and adapts its SQL dialect and error
 * handling to that server. The constructor parses a jdbc:postgresql URI and connection properties
 * into a data source, and a connection pool is built on that source and serves every connection.
 * Initialization reads the database's encoding and collation, which decides whether LIKE serves
 * prefix matching, and then runs VACUUM ANALYZE. Periodic maintenance runs the same vacuum, but
 * only when the timestamp in the schema's metadata table is older than one hour. SQLException
 * instances are mapped by SQLSTATE to the project's exception types.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.IApplication;
import egr.eai.impl.project.db.PRDBAccessException;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBIntegrityConstraintViolationException;
import egr.eai.impl.project.db.PRDBSyntaxException;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.impl.project.db.PRDBTransactionException;
import egr.eai.impl.project.db.PRDBUnspecifiedException;
import egr.eai.impl.project.db.TransactionRunner;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectStoreInitializationException;
import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.Util;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Map;

import org.postgresql.ds.PGConnectionPoolDataSource;
import org.postgresql.util.PGInterval;

/**
 * Project database using PostgreSQL as the database back-end.
 *
 */
final class PGProjectDatabase extends JDBCProjectDatabase {

    //------------------------------------------------------------------------------------------------------------------
    // PGProjectDatabase
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new {@code PGProjectDatabase} object.
     *
     * {@code jdbc:postgresql:[//<host>[:<port>]/]<dbname>}
     *
     * @param hApp application object
     *
     * @param hParams parameters
     *
     * @throws ProjectStoreInitializationException
     * Database URI could not be parsed.
     *
     * @throws ProjectDatabaseException
     * Unspecified database error.
     *
     * @throws NullPointerException
     * {@code hApp == null || hParams == null}
     *
     * @throws IllegalArgumentException
     * URI has invalid syntax.
     */
    PGProjectDatabase (
        final IApplication hApp,
        final IProjectStoreConfigParams hParams)
        throws ProjectStoreInitializationException, ProjectDatabaseException {
        super(hApp, hParams);

        // Every setting below is applied to this data source before the pool is built on it at the
        // end of the constructor.
        final PGConnectionPoolDataSource dataSource = new PGConnectionPoolDataSource();

        //----------------------------------------------------------------------
        // Application name
        //----------------------------------------------------------------------

        dataSource.setApplicationName(hApp.getApplicationKey());

        //----------------------------------------------------------------------
        // Parse database URI.
        //----------------------------------------------------------------------

        final URI hDbURI = hParams.getDatabaseURI();

        try {
            // Sets server name, port and database name; a URI of the form jdbc:postgresql:<dbname>
            // leaves host and port unset on the data source.
            parseURI(dataSource, hDbURI);
        } catch (final ParseException e) {
            // Only syntax errors are wrapped here; a wrong scheme or prefix raises
            // IllegalArgumentException from parseURI and passes through unchanged.
            throw new ProjectStoreInitializationException(
                e, "failed to parse PostgreSQL database URI");
        }

        // Read back from the data source, so this is the name just parsed from the URI; it must
        // come after parseURI.
        final String sDbName = dataSource.getDatabaseName();

        //----------------------------------------------------------------------
        // Connection properties
        //----------------------------------------------------------------------

        final Map<?, ?> mProperties = hParams.getProperties();

        // The casts mean a non-String value stored under "user" or "password" raises
        // ClassCastException here.
        final String sUserName = Strings.gEnsureNonNull((String)mProperties.get("user"));
        final String sPassword = Strings.gEnsureNonNull((String)mProperties.get("password"));
        // Only the exact String "true" enables keep-alive; "TRUE" or a Boolean object leaves it
        // off.
        final boolean fTcpKeepAlive =
            "true".equals(mProperties.get("tcpKeepAlive"));

        dataSource.setUser(sUserName.isEmpty() ? sDbName : sUserName);
        dataSource.setPassword(sPassword);
        dataSource.setTcpKeepAlive(fTcpKeepAlive);

        //----------------------------------------------------------------------
        // Miscellaneous
        //----------------------------------------------------------------------

        m_dataSource = dataSource;
        m_connPool = new PGConnectionPool(hApp, dataSource);
    }

    //------------------------------------------------------------------------------------------------------------------
    // JDBCProjectDatabase
    //------------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    Connection getConnection()
        throws ProjectDatabaseException, SQLException {
        // All connections, including those used by checkCollation and vacuum, come from this pool.
        return m_connPool.getConnection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean useLIKEforPrefixMatching() {
        // Stays false, the field default, until checkCollation runs during initializeImpl.
        return m_useLIKEforPrefixMatching;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object toJDBCIntervalImpl (
        final Duration hInterval) {
        // A null duration maps to a null JDBC value.
        if (hInterval == null) {
            return null;
        }

        //
        // Days, hours, minutes and whole seconds are split from the absolute
        // value and negated for negative durations; the (non-negative)
        // nanosecond part is added to the seconds afterwards. The maximum
        // duration accepted is (2^31 - 1) days.
        //

        long cSeconds = hInterval.getSeconds();

        // Duration keeps its nanosecond part non-negative, so a negative duration has negative
        // seconds and positive nanos, e.g. -1.5 s is -2 s plus 500000000 ns.
        final boolean fNegative = cSeconds < 0L;

        if (fNegative) {
            cSeconds = -cSeconds;
        }

        // The unsigned comparison also rejects Long.MIN_VALUE, whose negation stays negative and
        // reads as a huge unsigned value; the check is only active when assertions are enabled.
        assert Long.compareUnsigned(cSeconds, Integer.MAX_VALUE * 86400L) <= 0;

        // Example: 90061 s gives 1 day, then 3661 s left gives 1 hour, then 61 s gives 1 minute
        // and 1 second.
        final int cDays = (int)(cSeconds / 86400L);

        final long cSecondsInDay = cSeconds % 86400L;
        final int cHours = (int)(cSecondsInDay / 3600L);

        final long cSecondsInHour = cSecondsInDay % 3600L;
        final int cMinutes = (int)(cSecondsInHour / 60L);

        final long cSecondsInMinute = cSecondsInHour % 60L;
        // The sign is applied to the whole seconds before the nanos are added, so -2 s plus
        // 500000000 ns becomes -2 + 0.5 = -1.5 seconds with zero days, hours and minutes.
        final double dSeconds = (fNegative ? -cSecondsInMinute : cSecondsInMinute)
                                + hInterval.getNano() / 1e9D;

        // Months and years stay zero so the interval never depends on month length.
        return fNegative
               ? new PGInterval(0, 0, -cDays, -cHours, -cMinutes, dSeconds)
               : new PGInterval(0, 0,  cDays,  cHours,  cMinutes, dSeconds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String formatNextVal (
        final String sSchemaName,
        final String sSequenceName) {
        // Names are inserted unquoted, e.g. ("proj", "seq_id") gives NEXTVAL('proj.seq_id').
        return "NEXTVAL('" + sSchemaName + '.' + sSequenceName + "')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isMultiVersionConcurrencyControl() {
        // These three capability flags are constant for PostgreSQL.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean is_SELECT_FOR_SHARE_supported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean is_SELECT_FOR_UPDATE_OF_supported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initializeImpl()
        throws ProjectStoreInitializationException, ProjectDatabaseException {
        // Runs first so the LIKE prefix-matching flag is set before the superclass initialization.
        checkCollation();

        //
        // Perform initial analyze/vacuum.
        //

        try {
            // On the first start the metadata timestamp decides, as in periodic maintenance,
            // whether a vacuum actually runs.
            vacuum();
        } catch (final SQLException e) {
            throw newPRDBException(
                e, "PRDB: PostgreSQL initialization/vacuum/analyze failed");
        }

        // The superclass initialization runs only after both PostgreSQL-specific steps have
        // succeeded.
        super.initializeImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performDatabaseMaintenance() {
        //
        // Perform (non-full) analyze/vacuum.
        //

        try {
            // Failures are logged rather than thrown, so the superclass maintenance below still
            // runs.
            vacuum();
        } catch (final ProjectDatabaseException | SQLException e) {
            log().err(
                e, "PRDB: periodic PostgreSQL vacuum/analyze failed");
        } catch (final Throwable e) {
            // Any other Throwable is logged only at debug level and swallowed.
            log().debug(e);
        }

        // Runs whether or not the vacuum succeeded.
        super.performDatabaseMaintenance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProjectDatabaseException newPRDBException (
        final SQLException hSE,
        final String sMessage) {
        // Exact SQLSTATE codes are checked before their two-character class, so "3D000" (invalid
        // catalog name) and "57P01" (admin shutdown) win over their classes.
        final String sSQLState = Strings.gEnsureNonNull(hSE.getSQLState());

        switch (sSQLState) {
            case "3D000":
                return new ConnectionException(hSE, sMessage);

            case "3F000":
                return new PRDBSyntaxException(hSE, sMessage);

            case "57P01":
                return new ConnectionException(hSE, sMessage);
        }

        // A SQLSTATE that is not five characters long gets an empty class and matches no case
        // below.
        final String sSQLStateClass = sSQLState.length() == 5
                                      ? sSQLState.substring(0, 2) : "";

        // Example: "23505" has class "23", integrity constraint violation; "08006" has class "08"
        // and yields a ConnectionException.
        switch (sSQLStateClass) {
            case "08":
                return new ConnectionException(hSE, sMessage);

            case "0A":
                return new PRDBAccessException(hSE, sMessage);

            case "22":
                return new PRDBDataException(hSE, sMessage);

            case "23":
                return new PRDBIntegrityConstraintViolationException(hSE, sMessage);

            case "28":
                return new PRDBAccessException(hSE, sMessage);

            case "42":
                return new PRDBSyntaxException(hSE, sMessage);

            // Class 40 covers rollbacks raised by the server, such as serialization failures and
            // deadlocks.
            case "40":
                return new TransactionRollbackException(hSE, sMessage);
        }

        // The caller's message is dropped here; the exception carries a fixed text and is flagged
        // as a logic error.
        return new UnrecognizedException(hSE);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Instance methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Checks database collation.
     *
     * @throws ProjectStoreInitializationException
     * Database not found in the catalog.
     *
     * @throws ProjectDatabaseException
     * Unspecified database error.
     */
    private void
    checkCollation()
        throws ProjectStoreInitializationException, ProjectDatabaseException {
        int cEncoding;
        final String sLCCollate; // do not localize (DNL)
        final String sLCCType;

        // Closing the statement also closes the result set it returned, so hRS needs no separate
        // close.
        try (final Connection hConn = getConnection();
             final Statement hStmt = hConn.createStatement()) {
            final String sDbName = m_dataSource.getDatabaseName();

            // The database name is embedded as a quoted SQL string literal rather than bound as a
            // parameter.
            final ResultSet hRS =
                hStmt.executeQuery(
                    "SELECT encoding, datcollate, datctype "
                    + " FROM pg_catalog.pg_database "
                    + " WHERE datname = "
                    + quoteSQLString(sDbName) + ';');

            // A missing row becomes an initialization error, and a second row raises a
            // too-many-rows error below.
            if (!hRS.next()) {
                throw new ProjectStoreInitializationException(
                    "database '%s' not found in pg_catalog.pg_database",
                    sDbName);
            }

            cEncoding = hRS.getInt(1);
            sLCCollate = Strings.gEnsureNonNull(hRS.getString(2));
            sLCCType = Strings.gEnsureNonNull(hRS.getString(3));
            Schema.expectNoMoreRows(hRS);
        } catch (final SQLException e) {
            throw newPRDBException(e, "failed to query default collation");
        }

        // An unrecognized encoding number gives null; it is then logged as unquoted "unknown" and
        // also triggers the warning below.
        final PGEncoding hEncoding = PGEncoding.fromOrdinal(cEncoding);
        final String sEncoding;

        if (hEncoding != null) {
            sEncoding = quoteSQLString(hEncoding.toString());
        } else {
            sEncoding = "unknown"; // do not localize (DNL)
        }

        final String sQuotedLCCollate = quoteSQLString(sLCCollate);
        final String sQuotedLCCType = quoteSQLString(sLCCType);

        log().info(
            "PRDB: ENCODING %s, LC_COLLATE %s, LC_CTYPE %s",
            sEncoding,
            sQuotedLCCollate,
            sQuotedLCCType);

        //----------------------------------------------------------------------
        // Encoding
        //----------------------------------------------------------------------

        if (hEncoding != PGEncoding.UTF8) {
            log().warn("PRDB: ENCODING %s not supported", sEncoding);
        }

        //----------------------------------------------------------------------
        // Collation
        //----------------------------------------------------------------------

        // do not localize (DNL)
        switch (sLCCollate) {
            // Any collation other than the two listed is accepted with a warning and treated like
            // "C".
            default:
                log().warn(
                    "PRDB: LC_COLLATE %s not supported",
                    sQuotedLCCollate);
                // Under these collations LIKE is used for prefix searches; only "C.UTF-8" turns
                // this off.
                m_useLIKEforPrefixMatching = true;
                break;

            case "C.UTF-8":
                m_useLIKEforPrefixMatching = false;
                break;

            case "C":
                m_useLIKEforPrefixMatching = true;
                break;
        }

        //----------------------------------------------------------------------
        // Character classification
        //----------------------------------------------------------------------

        // do not localize (DNL)
        switch (sLCCType) {
            // LC_CTYPE only produces a warning; unlike LC_COLLATE it changes no state.
            default:
                log().warn(
                    "PRDB: LC_CTYPE %s not supported",
                    sQuotedLCCType);
                break;

            case "C.UTF-8":
            case "en_US.UTF-8":
            case "English_United States.1252":
                break;
        }
    }

    /**
     * Runs VACUUM ANALYZE on all tables of the project schema if it has not
     * been done within {@link #VACUUM_INTERVAL}.
     *
     * @throws ProjectDatabaseException
     * Unspecified database error.
     *
     * @throws SQLException
     * SQL error.
     */
    private void
    vacuum()
        throws ProjectDatabaseException, SQLException {
        // Taken before the check transaction, so the logged duration includes that transaction as
        // well.
        final Instant hStartTime = Instant.now();

        // The transaction yields the schema name only when a vacuum is due and its timestamps were
        // committed; otherwise it yields null.
        final String sSchemaName =
            TransactionRunner.run(
                this,
                false,
                (final PRDBTransaction hTr) -> {
                    final String sSchemaName_ =
                        hTr.project().getSchemaName();
                    final Connection hConn = hTr.connection();
                    final StmtBuilder hQ = new StmtBuilder(this);

                    // IS TRUE turns a NULL last_vacuum into false, so a never-vacuumed schema is
                    // vacuumed.
                    hQ.append("SELECT last_vacuum + CAST(? AS INTERVAL SECOND) >"
                              + "       CURRENT_TIMESTAMP IS TRUE"
                              + " FROM ").append(sSchemaName_)
                      .append(".metadata");

                    // One hour, bound to the placeholder and cast to INTERVAL SECOND by the query.
                    hQ.addArg(VACUUM_INTERVAL);

                    try (final PreparedStatement hSelectStmt = hQ.prepare(hConn)) {
                        final ResultSet hRS = hSelectStmt.executeQuery();

                        // A single row with false means the interval has expired; a true row or no
                        // row skips the vacuum.
                        if (hRS.next() && !hRS.getBoolean(1)) {
                            Schema.expectNoMoreRows(hRS);
                        } else {
                            return null; // no vacuum needed or '0 rows'
                        }
                    }

                    try (final Statement hUpdateStmt = hConn.createStatement()) {
                        // The metadata table must hold exactly one row; any other update count is
                        // an AssertionError.
                        if (hUpdateStmt.executeUpdate(
                                "UPDATE " + sSchemaName_ + ".metadata"
                                + " SET last_analyze = CURRENT_TIMESTAMP,"
                                + "     last_vacuum  = CURRENT_TIMESTAMP;") != 1) {
                            throw new AssertionError();
                        }
                    }

                    // The timestamps are committed before the VACUUM statements run, so another
                    // call within the hour finds a recent timestamp and skips.
                    hTr.commit();
                    return sSchemaName_;
                });

        if (sSchemaName != null) {
            log().info("PRDB: VACUUM ANALYZE...");

            try (final Connection hConn = getConnection()) {
                // Saved so the pooled connection is returned in its original commit mode.
                final boolean fAutoCommit = hConn.getAutoCommit();

                try {
                    //
                    // VACUUM cannot run inside a transaction block.
                    //

                    hConn.setAutoCommit(true);

                    //
                    // Get the names of all tables in the schema.
                    //

                    final ArrayList<String> hTableNames = new ArrayList<>();

                    // All table names are collected and the result set closed before any VACUUM
                    // runs on the same connection.
                    try (final ResultSet hRS =
                            hConn.getMetaData().getTables(
                                "",
                                sSchemaName,
                                "%",
                                new String[]{"TABLE"})) {
                        while (hRS.next()) {
                            // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                            hTableNames.add(hRS.getString(3));
                        }
                    }

                    // Each table gets its own statement; a failure stops the loop and propagates
                    // after auto-commit is restored.
                    for (final String sTableName: hTableNames) {
                        try (final Statement hStmt = hConn.createStatement()) {
                            hStmt.executeUpdate(
                                "VACUUM ANALYZE " + sSchemaName + '.'
                                + sTableName + ';');
                        }
                    }

                } finally {
                    // Runs even when a VACUUM fails.
                    hConn.setAutoCommit(fAutoCommit);
                }
            }

            final Instant hEndTime = Instant.now();

            // Milliseconds divided by 1000, e.g. 1234 ms is logged as 1.234 seconds.
            log().info(
                "PRDB: VACUUM ANALYZE finished after %.3f seconds",
                (double)hStartTime.until(hEndTime, ChronoUnit.MILLIS)
                / 1e3D);
        }
    }

    /**
     * Sets data source properties from URI.
     *
     * @param hDataSource data source
     *
     * @param hDbURI database URI
     *
     * @throws ParseException URI is invalid.
     */
    private static void
    parseURI(
        final PGConnectionPoolDataSource hDataSource,
        final URI hDbURI)
        throws ParseException {
        if (!"jdbc".equals(hDbURI.getScheme())) {
            throw new IllegalArgumentException("uri: scheme not 'jdbc'");
        }

        final String sJDBCScheme_ = hDbURI.getSchemeSpecificPart();
        final String sJDBCScheme = "postgresql:";

        if (!sJDBCScheme_.startsWith(sJDBCScheme)) {
            throw new IllegalArgumentException(
                "uri: scheme-specific part doesn't start with '"
                + sJDBCScheme + "'");
        }

        // The iterator runs over the whole scheme-specific part starting after "postgresql:", so
        // its indices can be passed straight to substring.
        final CharacterIterator hCI =
            new StringCharacterIterator(sJDBCScheme_, sJDBCScheme.length());

        if (hCI.current() == '/' && hCI.next() == '/') {
            // Steps past the second slash onto the first host character.
            hCI.next();

            //
            // <host>[:<port>]
            //

            final int cBegHost = hCI.getIndex();
            // Returns the character after the host, ':' or '/' in a well-formed URI.
            char ch = skipHost(hCI);
            final int cEndHost = hCI.getIndex();

            // A bracketed IPv6 host is stored with its brackets, since the substring starts at
            // '['.
            hDataSource.setServerNames(
                new String[] {sJDBCScheme_.substring(cBegHost, cEndHost)});

            if (ch == ':') {
                //
                // <port>
                //

                hCI.next();
                final int cBegPort = hCI.getIndex();
                // skipPort allows at most 65535, so Integer.parseInt below cannot overflow.
                ch = skipPort(hCI);
                final int cEndPort = hCI.getIndex();

                hDataSource.setPortNumbers(
                    new int[]
                    {Integer.parseInt(
                        sJDBCScheme_.substring(cBegPort, cEndPort))});
            }

            // A '/' must separate the authority from the database name; "//host" alone is
            // rejected.
            if (ch != '/') {
                throw Util.gNewParseException(
                    hCI, "'/' expected after <host>[:<port>]");
            }

            // Skips the '/' so the database name starts at the current character.
            hCI.next();
        }

        //
        // <dbname>
        //

        final int cBegDbName = hCI.getIndex();
        // The database name runs up to the first character that is not a letter, digit or
        // underscore.
        final char ch = skipDbName(hCI);
        final int cEndDbName = hCI.getIndex();

        hDataSource.setDatabaseName(
            sJDBCScheme_.substring(cBegDbName, cEndDbName));

        // After the name only end of input or a lone '?' is allowed.
        if (ch != CharacterIterator.DONE) {
            if (ch == '?') {
                // "proj?" is accepted, while "proj?ssl=true" is rejected.
                if (hCI.next() != CharacterIterator.DONE) {
                    throw Util.gNewParseException(
                        hCI, "parameters in database URI prohibited");
                }
            } else {
                // Any other stop character, e.g. the '-' in "my-db", ends parsing with an error.
                throw Util.gNewParseException(hCI, "invalid database URI");
            }
        }
    }

    /**
     * Skips hostname, IPv4 address, or IPv6 address.
     *
     * @param hCI character iterator
     *
     * @return first non-host character
     *
     * @throws ParseException syntax error
     */
    private static char
    skipHost(
        final CharacterIterator hCI)
        throws ParseException {
        // Returns the character that ends the host and leaves the iterator on it, as skipPort and
        // skipDbName also do.
        if (hCI.current() == '[') {
            //
            // <host> ::= '[' ipv6 ']'
            //

            hCI.next();

            // The IPv6 text must be followed directly by ']'.
            if (Util.gSkipIPv6Address(hCI) != ']') {
                throw Util.gNewParseException(
                    hCI, "']' expected after literal IPv6 address");
            }

            // Moves past ']' and returns the next character, e.g. ':' in [::1]:5432.
            return hCI.next();
        }

        //
        // <host> ::= ( ipv4 | name )
        //

        return Util.gSkipIPv4AddressOrHostname(hCI);
    }

    /**
     * Skips port number.
     *
     * @param hCI character iterator
     *
     * @return first character after the port number
     *
     * @throws ParseException syntax error
     */
    private static char
    skipPort(
        final CharacterIterator hCI)
        throws ParseException {
        // The iterator is already on the first port digit.
        char ch = hCI.current();

        if (!CType.isAsciiDigit(ch)) {
            throw Util.gNewParseException(hCI, "port number expected");
        }

        // Accumulates the value digit by digit, e.g. "5432" gives 5, 54, 543, 5432.
        int cPort = ch - '0';

        while (CType.isAsciiDigit(ch = hCI.next())) {
            cPort = cPort * 10 + ch - '0';

            // Checked after each digit, so "65536" fails at its fifth digit before the int can
            // grow; leading zeros and port 0 are accepted.
            if (cPort > 0xFFFF) {
                throw Util.gNewParseException(hCI, "port number out of range");
            }
        }

        // Returns the first non-digit, which must be '/' for parseURI to continue.
        return ch;
    }

    /**
     * Skips database name.
     *
     * @param hCI character iterator
     *
     * @return first character after the database name
     *
     * @throws ParseException syntax error
     */
    private static char
    skipDbName(
        final CharacterIterator hCI)
        throws ParseException {
        char ch = hCI.current();

        // An empty name fails here because the iterator's DONE character is not an ASCII letter.
        if (!CType.isAsciiAlpha(ch) && ch != '_') {
            throw Util.gNewParseException(
                hCI, "database name must start with an ASCII letter or underscore");
        }

        // Example: "proj_1" is consumed whole and DONE is returned.
        while (CType.isAsciiAlNum(ch = hCI.next()) || ch == '_') {}
        return ch;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner types
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Unrecognized JDBC exception.
     */
    static private final class UnrecognizedException
        extends PRDBUnspecifiedException {
        private static final long serialVersionUID = 5416513222484327203L;

        //
        // UnrecognizedException
        //

        /**
         * Creates a new {@code UnrecognizedException} object.
         *
         * @param hSE SQL exception
         */
        UnrecognizedException(final SQLException hSE) {
            // The fixed text replaces any caller message.
            super(hSE, "unrecognized exception");
            // An SQLSTATE that newPRDBException does not recognize is flagged as a logic error.
            setLogicError(true);
        }
    }

    /**
     * Connection to database failed.
     */
    static private final class ConnectionException
        extends PRDBAccessException {
        private static final long serialVersionUID = 5797572362398113129L;

        //
        // ConnectionException
        //

        /**
         * Creates a new {@code ConnectionException} object.
         *
         * @param hSE SQL exception
         */
        ConnectionException(final SQLException hSE) {
            // Uses a fixed message when the caller has none.
            this(hSE, "connection error");
        }

        /**
         * Creates a new {@code ConnectionException} object.
         *
         * @param hSE SQL exception
         *
         * @param sMessage detail message
         */
        ConnectionException(
            final SQLException hSE,
            final String sMessage) {
            super(hSE, sMessage);

            // Only "08003", connection does not exist, counts as a logic error; other connection
            // failures keep the default flag.
            switch (Strings.gEnsureNonNull(hSE.getSQLState())) {
                case "08003":
                    setLogicError(true);
                    break;
            }
        }
    }

    /**
     * Transaction roll-back was triggered by the database.
     */
    static private final class TransactionRollbackException
        extends PRDBTransactionException {
        private static final long serialVersionUID = 251095341861453901L;

        //
        // TransactionRollbackException
        //

        /**
         * Creates a new {@code TransactionRollbackException} object.
         *
         * @param hSE SQL exception
         *
         * @param sMessage detail message
         */
        TransactionRollbackException(
            final SQLException hSE,
            final String sMessage) {
            super(hSE, sMessage);
            // Rollbacks raised by the server are flagged transient, unlike every other exception
            // type this class creates.
            setTransient(true);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Instance fields
    //------------------------------------------------------------------------------------------------------------------

    /**
     * PostgreSQL connection pool data-source.
     */
    private final PGConnectionPoolDataSource m_dataSource;

    /**
     * Database connection pool.
     */
    private final PGConnectionPool m_connPool;

    /**
     * Whether {@code LIKE} operator can be used to implement a prefix
     * search.
     *
     * <p>False iff {@code LC_COLLATE} is {@code C.UTF-8}.
     */
    private boolean m_useLIKEforPrefixMatching;

    //------------------------------------------------------------------------------------------------------------------
    // Class fields
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Vacuum frequency interval.
     */
    private static final Duration VACUUM_INTERVAL =
        Duration.ofHours(1L);
}
