/*
 * Provides a JDBC-backed project database: a factory picks the dialect subclass from the database
 * URI, and every transaction runs on a pooled connection at serializable isolation. SQL exceptions
 * are mapped to project-database exception kinds. Filter index statistics are cached per data
 * domain in a concurrent map. They are loaded for all domains at initialization, analyzed and
 * persisted when none exist, and refreshed by a five-minute timer callout once they are older than
 * sixty minutes. Helpers quote SQL literals and turn glob patterns into LIKE patterns, and the
 * schema script is read once from a classpath resource when the class loads.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.project.db.PRDBAccessException;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBIntegrityConstraintViolationException;
import egr.eai.impl.project.db.PRDBSyntaxException;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.impl.project.db.PRDBTransactionException;
import egr.eai.impl.project.db.PRDBUnspecifiedException;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.TransactionRunner;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.NoProjectDatabaseException;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectStoreInitializationException;
import egr.eai.util.Logger;
import egr.generic.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class JDBCProjectDatabase extends ProjectDatabase {
    /**
     * The factory method to create the actual implementation-dependent JDBC database
     * as defined by the URI. Expects the scheme suffix in the JDBC URI as local
     * database name (suitable for 'switch' since scheme is fixed and case *sensitive*).
     *
     * @param   app     The application instance.
     * @param   params  The configuration parameters.
     * @return  A new database instance.
     * @throws  ProjectDatabaseException The database is not supported or some other error occurred.
     */
    public static JDBCProjectDatabase newInstance(IApplication app, IProjectStoreConfigParams params) throws ProjectStoreInitializationException, ProjectDatabaseException {
        final String spec = params.getDatabaseURI().getSchemeSpecificPart();
        final String scheme = spec.substring(0, spec.indexOf(':'));
        // The match is case-sensitive, so "PostgreSQL" falls through to the default branch and is
        // reported as unsupported.
        switch (scheme) {
        default:
            throw new NoProjectDatabaseException("database '%s' is not supported", scheme);
        case "postgresql":
            return new PGProjectDatabase(app, params);
        }
    }

    /**
     * Loaded once at class initialization; a read failure surfaces as an AssertionError from the
     * static initializer, so the class cannot be used at all.
     */
    protected static final String SCHEMA = getSchema();

    protected JDBCProjectDatabase(IApplication app, IProjectStoreConfigParams params) {
        super(app, params);
    }

    /*
     * PRDB API
     */

    @Override
    public PRDBTransaction beginTransaction(boolean readOnly) throws ProjectDatabaseException {
        try {
            final Connection conn = getConnection();
            try {
                // Isolation is set on each connection before it is wrapped, so every transaction
                // handed out runs serializable whatever the pool default is.
                conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            }catch (Throwable t) {
                // The connection is closed before the original failure propagates, so a connection
                // that could not be configured is never returned to the caller.
                Util.gCatchAll(t, conn::close);
                throw t;
            }
            return newTransaction(readOnly, conn);
        }catch (SQLException e) {
            throw newPRDBException(e, "failed to start transaction");
        }
    }

    /*
     * Implementation API
     */

    /**
     * Returns a JDBC connection.
     *
     * @return  A JDBC connection.
     * @throws  ProjectDatabaseException There was an error getting a connection.
     * @throws  SQLException An SQL error occurred.
     */
    /* package */ abstract Connection getConnection() throws ProjectDatabaseException, SQLException;

    boolean useLIKEforPrefixMatching() {
        return true;
    }

    boolean isFullJoinUsingSupported() {
        return true;
    }

    /**
     * A null duration passes through as SQL NULL. The bound is compared unsigned, so
     * Math.abs(Long.MIN_VALUE), which stays negative, counts as a huge value and is rejected
     * rather than slipping under the limit.
     */
    final Object toJDBCInterval(Duration value) throws PRDBDataException {
        if (value == null) return null;
        // Upper bound for the absolute number of seconds of a supported interval.
        if (Long.compareUnsigned(Math.abs(value.getSeconds()), 185542587100800L) > 0) {
            throw new PRDBDataException("duration out of range");
        }
        return toJDBCIntervalImpl(value);
    }

    abstract Object toJDBCIntervalImpl(Duration value);

    abstract String formatNextVal(String seqName, String quotedIdentifier);

    /**
     * The result is cached in a plain field, and an empty string means it has not been determined
     * yet. Concurrent first callers may each run the query, but they store the same answer.
     */
    final String getMaxCharCodeString() throws ProjectDatabaseException {
        String s = m_maxCharCodeString;
        if (!s.isEmpty()) return s;
        final String bmp = "\uFFFF";
        final String supp = "\uDBFF\uDFFF";
        // Confirms that the surrogate pair encodes the highest code point, U+10FFFF, so the two
        // candidates are the top BMP character and the top supplementary character.
        assert supp.codePointAt(0) == Character.MAX_CODE_POINT;
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT ? < ?;")) {
            stmt.setString(1, bmp);
            stmt.setString(2, supp);

            final ResultSet rs = stmt.executeQuery();
            // The single-expression SELECT must yield exactly one row; anything else breaks the
            // query's own contract.
            if (!rs.next()) throw new AssertionError();

            final boolean c = rs.getBoolean(1);
            if (rs.next()) throw new AssertionError();

            // True means the server orders U+FFFF below U+10FFFF, so the supplementary string is
            // its highest; a server comparing UTF-16 code units would see 0xFFFF above 0xDBFF,
            // answer false, and the BMP string is chosen.
            s = c ? supp : bmp;
            m_maxCharCodeString = s;

            return s;
        }catch (SQLException e) {
            throw newPRDBException(e, "failed to determine Unicode comparison order");
        }
    }

    abstract boolean isMultiVersionConcurrencyControl();

    boolean is_SELECT_FOR_SHARE_supported() {
        return false;
    }

    boolean is_SELECT_FOR_UPDATE_OF_supported() {
        return false;
    }

    /**
     * On a cache miss a write transaction first looks for persisted statistics and analyzes,
     * persists and commits only when none exist. Two threads missing at once may both load, and
     * the later put wins.
     */
    IndexStats.Data<?> getIndexStatistics(short dataDomainId, ProjectAttribute attribute, AddressType type, ContactType contact, boolean and)
            throws ProjectDatabaseException
    {
        IndexStats stats = m_indexStats.get(dataDomainId);
        if (stats == null) {
            final IndexUpdateContext context = new IndexUpdateContext();
            stats = TransactionRunner.run(this, false, transaction -> {
                IndexStats s = IndexStats.fetch(getApp(), dataDomainId, transaction);
                if (s == null) {
                    context.start(transaction, dataDomainId, false);
                    s = IndexStats.analyze(getApp(), dataDomainId, transaction);
                    s.persist(transaction);
                    transaction.commit();
                }
                return s;
            });
            // Stopped after the runner returns so the logged time covers the whole run; it logs
            // nothing when no analysis was started.
            context.stop();
            m_indexStats.put(dataDomainId, stats);
        }
        return stats.get(attribute, type, contact, and);
    }

    /*
     * Inherited API
     */

    @Override
    protected IApplication getApp() {
        return super.getApp();
    }

    protected final ILogger log() {
        return Logger.get(getApp(), LOG_FACILITY.get());
    }

    @Override
    protected void initializeImpl() throws ProjectStoreInitializationException, ProjectDatabaseException {
        // The base class is initialized first because the statistics load below already needs
        // working transactions and the data-domain schema.
        super.initializeImpl();

        // Fetch filter index statistics:
        for (Map.Entry<Short, IndexStats> stats : TransactionRunner.run(this, true, transaction -> {
            final ProjectSchema schema = transaction.project();
            final Map<Short, IndexStats> m = new LinkedHashMap<>();
            for (final String name : schema.listDataDomains()) {
                final short n = schema.getDataDomainId(name, false);
                final IndexStats s = IndexStats.fetch(getApp(), n, transaction);
                m.put(n, s);
            }
            return m;
        }).entrySet()) {
            final short dataDomainId = stats.getKey();
            IndexStats s = stats.getValue();
            if (s == null) {
                s = analyzeAndPersistFilterIndexStats(dataDomainId, false);
            }
            m_indexStats.put(dataDomainId, s);
        }

        // Register maintenance callout:
        getApp().registerTimerCallout(this::databaseMaintenanceCallout, MAINTENANCE_INTERVAL, "egr.eai.project.db.jdbc.db-maintenance");
    }

    /**
     * Returns the schema data object of the given type, creating it on first use
     * via its constructor taking this database.
     *
     * @param <T> The data type.
     * @param   cls The data class.
     * @return  The data object.
     */
    protected final <T> T getSchemaData(Class<T> cls) {
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per class, giving
        // one shared instance per data class and database. A class without a constructor taking
        // this database fails with an AssertionError.
        return cls.cast(m_schemaData.computeIfAbsent(cls, k -> {
            try {
                final Constructor<?> ctor = cls.getDeclaredConstructor(JDBCProjectDatabase.class);
                return ctor.newInstance(JDBCProjectDatabase.this);
            }catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
    }

    protected void performDatabaseMaintenance() {
        // Example: with maintenance running at 11:05 the cutoff is 10:05, so statistics stamped
        // 10:00 are outdated while ones stamped 10:30 are kept.
        final Instant oldTimeStamp = Instant.now().minus(FIS_EXPIRATION_TIME);
        // Stale entries are collected first so the map is not changed while its values are being
        // scanned.
        final ArrayList<IndexStats> outdated = new ArrayList<>();
        for (IndexStats stats : m_indexStats.values()) {
            if (stats.getTimeStamp().isBefore(oldTimeStamp)) {
                outdated.add(stats);
            }
        }
        if (outdated.isEmpty()) return;

        try {
            for (IndexStats old : outdated) {
                final short dataDomainId = old.getDataDomainId();
                // Another process may already have refreshed the persisted statistics, so they are
                // re-read and analysis runs only if they are missing or still older than the
                // cutoff.
                IndexStats newer = TransactionRunner.run(this, true, transaction -> {
                    return IndexStats.fetch(getApp(), dataDomainId, transaction);
                });
                if (newer == null || newer.getTimeStamp().isBefore(oldTimeStamp)) {
                    newer = analyzeAndPersistFilterIndexStats(dataDomainId, true);
                }
                // The conditional replace swaps in the new statistics only if the cached value is
                // still the one examined, so a concurrent refresh is not overwritten; a lost race
                // is only logged.
                if (!m_indexStats.replace(dataDomainId, old, newer)) {
                    final String dataDomain = getDataDomain(null, dataDomainId);
                    log().warn("PRDB (dd=%s): failed to replace filter index statistics", dataDomain != null ? dataDomain : "?");
                }
            }
        }catch (ProjectDatabaseException e) {
            log().err(e, "PRDB: failed to update filter index statistics");
        }
    }

    protected PRDBTransaction newTransaction(boolean readOnly, Connection conn) {
        return new Transaction(this, readOnly, conn);
    }

    /**
     * Formatting uses Locale.ROOT so numbers render the same on every host. A format error, such
     * as %d paired with a string argument, leaves the raw message in place instead of hiding the
     * SQL error.
     */
    protected final ProjectDatabaseException newPRDBException(SQLException e, String msg, Object... args) {
        if (args != null && args.length > 0) {
            try {
                msg = String.format(Locale.ROOT, msg, args);
            }catch (IllegalFormatException f) {
                // Ignore, use message as is.
            }
        }
        return newPRDBException(e, msg);
    }

    /**
     * Subtype checks run from specific to general within the transient and non-transient branches.
     * Rollbacks become retryable transaction errors, timeouts and connection losses become
     * transient access errors, and data, constraint and syntax errors keep their own kinds.
     * Anything unrecognized becomes an unspecified error flagged as a logic error.
     */
    protected ProjectDatabaseException newPRDBException(SQLException e, String msg) {
        if (e instanceof SQLTransientException) {
            if (e instanceof SQLTransactionRollbackException) {
                // Roll-backs are transient and may be retried.
                return new TransactionException(e, msg);
            }else if (e instanceof SQLTimeoutException) {
                return new AccessException(e, msg);
            }else if (e instanceof SQLTransientConnectionException) {
                return new AccessException(e, msg);
            }
            return new UnspecifiedException(e, msg);
        }else if (e instanceof SQLNonTransientException) {
            if (e instanceof SQLDataException) {
                return new PRDBDataException(e, msg);
            }else if (e instanceof SQLFeatureNotSupportedException) {
                return new AccessException(e, msg);
            }else if (e instanceof SQLIntegrityConstraintViolationException) {
                return new PRDBIntegrityConstraintViolationException(e, msg);
            }else if (e instanceof SQLInvalidAuthorizationSpecException) {
                return new AccessException(e, msg);
            }else if (e instanceof SQLNonTransientConnectionException) {
                return new AccessException(e, msg);
            }else if (e instanceof SQLSyntaxErrorException) {
                return new SyntaxException(e, msg);
            }
            return new UnspecifiedException(e, msg);
        }else if (e instanceof SQLClientInfoException) {
            return new AccessException(e, msg);
        }
        return new UnspecifiedException(e, msg);
    }

    /**
     * Encloses given SQL string in single quotes ({@code '}) and escapes literal quotes as per SQL spec.
     *
     * @param   s   The input string.
     * @return  The quoted string.
     */
    protected final String quoteSQLString(String s) {
        // Example: it's becomes 'it''s', and an empty input becomes two quotes.
        final int n = s.length();
        if (n == 0) return "''";

        int i = s.indexOf('\'');
        if (i == -1) return '\'' + s + '\'';

        // The capacity covers the two enclosing quotes plus two spare characters, plus n/8 for
        // doubled quotes.
        final StringBuilder buf = new StringBuilder(n + 4 + (n >>> 3)); // Assume less than 1/8 are escaped.
        buf.append('\'');

        int k = 0;
        // Each pass copies the text up to the next quote, then writes that quote doubled, and
        // resumes after it.
        do {
            buf.append(s, k, i);
            buf.append("''");
            k = i + 1;
            i = s.indexOf('\'', k);
        }while (i != -1);
        buf.append(s, k, n);
        buf.append('\'');

        return buf.toString();
    }

    /**
     * Maps glob ? to _ and * to %. A backslash makes the following character literal, and every
     * literal _, %, * or backslash is prefixed with a backslash. Example: a_b* becomes a\_b%, and
     * \* stays \*. The result is not quoted, so it still has to go through quoteSQLString before
     * being embedded in SQL.
     */
    protected final String rewriteGlobPattern(String s) {
        final int n = s.length();
        final StringBuilder buf = new StringBuilder(n + 2);

        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c == '?') {
                buf.append('_');
            } else if (c == '*') {
                buf.append('%');
            } else {
                // At this point we have to convert the pattern to a LIKE clause
                // so we quote all existing percent signs with a backslash.
                // Note that we don't care if the next character forms a valid esc-seq
                // because this can happen anyway simply by putting the SQL string into
                // quotes.
                if (c == '\\' && i + 1 < n) {
                    c = s.charAt(++i);
                }
                if (c == '_' || c == '%' || c == '*' || c == '\\') {
                    buf.append('\\');
                }
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /*
     * Internal
     */

    private Duration databaseMaintenanceCallout() {
        performDatabaseMaintenance();
        // Returning the interval hands the timer the delay it should wait before the next run.
        return MAINTENANCE_INTERVAL;
    }

    /**
     * The update flag only switches the log wording to re-analyzed; the analysis, persist and
     * commit steps are the same.
     */
    private IndexStats analyzeAndPersistFilterIndexStats(short dataDomainId, boolean update) throws ProjectDatabaseException {
        final IndexUpdateContext context = new IndexUpdateContext();
        IndexStats stats = TransactionRunner.run(this, false, transaction -> {
            context.start(transaction, dataDomainId, update);
            IndexStats s = IndexStats.analyze(getApp(), dataDomainId, transaction);
            s.persist(transaction);
            transaction.commit();
            return s;
        });
        context.stop();
        return stats;
    }

    private static String getSchema() {
        try {
            try (InputStream is = JDBCProjectDatabase.class.getResourceAsStream("project_store.sql")) {
                final InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8);
                final BufferedReader reader = new BufferedReader(r);
                final StringBuilder buf = new StringBuilder();
                String s;
                // readLine strips line terminators, so each line is rejoined with '\n', which
                // normalizes CRLF input and leaves a trailing newline.
                while ((s = reader.readLine()) != null) {
                    buf.append(s).append('\n');
                }
                return buf.toString();
            }
        }catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /*
     * Inner Classes
     */

    private final class IndexUpdateContext {
        Instant start;
        String dataDomain;

        void start(PRDBTransaction transaction, short dataDomainId, boolean update) throws ProjectDatabaseException {
            if (start == null) {
                dataDomain = getDataDomain(transaction, dataDomainId);
                if (dataDomain == null) dataDomain = "?";
                log().info("PRDB (dd=%s): indices must be %sanalyzed, this may take some time...", dataDomain, update ? "re-" : "");
                this.start = Instant.now();
            }
        }

        void stop() {
            if (start != null) {
                final Instant stop = Instant.now();
                // Example: 2345 elapsed milliseconds are logged as 2.345 seconds.
                log().info("PRDB (dd=%s): done analyzing indices in %.3f seconds", dataDomain, start.until(stop, ChronoUnit.MILLIS) / 1e3);
            }
        }
    }

    /**
     * Access error; transient if caused by a transient SQL exception.
     */
    private static class AccessException extends PRDBAccessException {
        private static final long serialVersionUID = 7313991372684367982L;

        AccessException(SQLException e, String msg) {
            super(e, msg);
            // Access errors are retryable only when the cause is transient, such as a timeout;
            // authorization or feature errors stay permanent.
            setTransient(e instanceof SQLTransientException);
        }
    }

    private static class SyntaxException extends PRDBSyntaxException {
        private static final long serialVersionUID =  -4637862215510586254L;

        SyntaxException(SQLException e, String msg) {
            super(e, msg);
            setLogicError(true);
        }
    }

    private static class TransactionException extends PRDBTransactionException {
        private static final long serialVersionUID = 7790281346423318888L;

        TransactionException(SQLException e, String msg) {
            super(e, msg);
            // The mapping creates this only for SQLTransactionRollbackException, a subclass of
            // SQLTransientException.
            assert e instanceof SQLTransientException;
            setTransient(true);
        }
    }

    private static class UnspecifiedException extends PRDBUnspecifiedException {
        private static final long serialVersionUID = 1212629385904853474L;

        UnspecifiedException(SQLException e, String msg) {
            super(e, msg);
            setLogicError(true);
        }
    }

    /*
     * Members
     */

    private final ConcurrentHashMap<Class<?>, Object> m_schemaData = new ConcurrentHashMap<>();
    /**
     * The empty string is the sentinel for an undetermined value, since the two real results are
     * never empty.
     */
    private String m_maxCharCodeString = "";
    /**
     * Keyed by data domain id and read concurrently by queries, the initializer and the
     * maintenance callout.
     */
    private final ConcurrentMap<Short, IndexStats> m_indexStats = new ConcurrentHashMap<>();

    private static final Duration MAINTENANCE_INTERVAL = Duration.ofMinutes(5L);
    /**
     * Statistics older than this are re-analyzed during maintenance.
     */
    private static final Duration FIS_EXPIRATION_TIME = Duration.ofMinutes(60L);
}
