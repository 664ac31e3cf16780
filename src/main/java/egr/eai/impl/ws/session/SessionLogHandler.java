package egr.eai.impl.ws.session;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ISession;
import egr.eai.ws.session.CallSite;
import egr.eai.ws.session.LogConfig;
import egr.eai.ws.session.LogData;
import egr.eai.ws.session.LogFilterSpec;
import egr.eai.ws.session.LogRecord;
import egr.generic.Flags;
import egr.generic.GRegExp;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * <b>SessionLogHandler</b> implements the log handling for a session. All session log
 * operations are synchronized on the handler to ensure thread safety.
 */
final class SessionLogHandler implements ILogHandler {

    private final ISession m_session;

    private final ILogHandler m_appLogHandler;

    /**
     * This is the default cap until configure() sets another one. configure() rejects values of
     * zero or below, so the cap is always at least one.
     */
    private int m_maxRecordCount = 1000;

    private boolean m_storeStackTrace = false;

    private boolean m_discardOldest = true;

    private ZoneId m_zoneId = ZoneOffset.UTC;

    private List<Filter> m_include = Immutable.emptyList();

    private List<Filter> m_exclude = Immutable.emptyList();

    private final ArrayDeque<LogRecord> m_logRecords = new ArrayDeque<>();

    /**
     * Suppressed and discarded counts are kept since creation or the last getData(true), which
     * resets both.
     */
    private int m_suppressed;

    private int m_discarded;

    /**
     * Records get a live view of m_zoneId rather than its current value, so a later configure()
     * zone change is visible through the supplier.
     */
    private final Supplier<ZoneId> m_zoneIdSupplier = new Supplier<ZoneId>() {
        @Override
        public ZoneId get() {
            return m_zoneId;
        }
    };

    /**
     * Instantiates a log handler for the specified session
     * 
     * @param session
     */
    SessionLogHandler(ISession session) {
        m_session = session;
        // The application handler is looked up once, at construction.
        m_appLogHandler = session.getApplication().getLogHandler();
    }

    /**
     * Every record is forwarded to the application handler before filtering, so the session
     * filters and cap only affect the session copy.
     */
    @Override
    public synchronized void log(egr.eai.fw.LogRecord apiRecord) {
        // Forward to application-level log handler
        m_appLogHandler.log(apiRecord);

        // Filter
        if (isSuppressed(apiRecord)) {
            m_suppressed++;
            return;
        }

        // Add
        limitLogRecordCount(m_maxRecordCount - (m_discardOldest ? 1 : 0));
        // With discardOldest, the queue was trimmed to max - 1 so the new record always fits. For
        // example, with max 1000 and 1000 stored, the oldest is dropped. Otherwise the queue may
        // stay full and the incoming record is counted as discarded here.
        ArrayDeque<LogRecord> q = m_logRecords;
        if (q.size() >= m_maxRecordCount) {
            m_discarded++;
            return; // newest log record is discarded
        }
        q.addLast(new LogRecord(apiRecord, m_storeStackTrace, m_zoneIdSupplier));
    }

    /**
     * Applies the log configuration settings specified in the log config object
     * 
     * @param config Log config or <code>null</code> if no log configuration change is
     *        requested
     * @throws ArgumentException
     */
    synchronized void configure(LogConfig config) throws ArgumentException {
        // A null config means no change is requested.
        if (config == null) {
            return;
        }

        // All inputs are validated and parsed before any field changes, so an ArgumentException
        // leaves the configuration untouched.
        if (config.maxRecordCount != null && config.maxRecordCount <= 0) {
            throw new ArgumentException("config.maxRecordCount", "must be greater than zero");
        }

        ZoneId zoneId = null;
        if (config.timeZoneId != null) {
            try {
                zoneId = ZoneId.of(config.timeZoneId);
            } catch (DateTimeException e) {
                throw new ArgumentException("config.timeZoneId", e, "invalid time zone ID");
            }
        }

        List<Filter> include = Immutable.emptyList();
        List<Filter> exclude = Immutable.emptyList();
        // A null filter keeps the current filters. A filter with empty or null arrays clears them.
        if (config.filter != null) {
            include = Filter.get(config.filter.include, "config.filter.include");
            exclude = Filter.get(config.filter.exclude, "config.filter.exclude");
        }

        // Apply new filter even to existing records
        if (config.filter != null) {
            m_include = include;
            m_exclude = exclude;
            // Stored records removed by the new filters count as suppressed, not discarded.
            for (Iterator<LogRecord> it = m_logRecords.iterator(); it.hasNext();) {
                if (isSuppressed(it.next())) {
                    it.remove();
                    m_suppressed++;
                }
            }
        }

        // discardOldest is applied before the new cap, so the trim below drops records from the
        // newly chosen end.
        if (config.discardOldest != null) {
            m_discardOldest = config.discardOldest.booleanValue();
        }

        if (config.maxRecordCount != null) {
            m_maxRecordCount = config.maxRecordCount.intValue();
            // Shrinking the cap drops stored records immediately, and each one is counted in
            // m_discarded.
            limitLogRecordCount(m_maxRecordCount);
        }

        // Turning stack traces off strips them from stored records. Turning them on only affects
        // records logged afterwards.
        if (config.storeStackTrace != null && config.storeStackTrace != m_storeStackTrace) {
            m_storeStackTrace = config.storeStackTrace.booleanValue();
            if (!m_storeStackTrace) {
                discardStackTraces();
            }
        }

        if (zoneId != null) {
            m_zoneId = zoneId;
        }
    }

    /**
     * Retrieves the log data object for the session and optionally clears the log data
     * 
     * @param clear
     * @return Immutable log data object
     */
    synchronized LogData getData(boolean clear) {
        // The snapshot is built from the current state before any reset. Records and both counters
        // are cleared together.
        LogData logData = new LogData(m_discarded, m_suppressed, m_logRecords);
        if (clear) {
            m_suppressed = 0;
            m_discarded = 0;
            m_logRecords.clear();
        }
        return logData;
    }

    /**
     * A non-empty include list requires a match with at least one include filter. Any exclude
     * match suppresses, so exclusion wins. Empty lists filter nothing.
     */
    private boolean isSuppressed(egr.eai.fw.LogRecord apiRecord) {
        if (!m_include.isEmpty()) {
            if (m_include.stream().noneMatch(f -> f.match(apiRecord))) {
                return true;
            }
        }

        if (!m_exclude.isEmpty()) {
            if (m_exclude.stream().anyMatch(f -> f.match(apiRecord))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indicates whether the specified stored log record is suppressed by the filters
     * 
     * @param log
     * @return <code>true</code> if the log record is suppressed, <code>false</code>
     *         otherwise
     */
    private boolean isSuppressed(LogRecord log) {
        // This must apply the same rules as the incoming-record variant, so that re-filtering on
        // configure() keeps the records that live filtering would keep.
        if (!m_include.isEmpty()) {
            if (m_include.stream().noneMatch(f -> f.match(log))) {
                return true;
            }
        }

        if (!m_exclude.isEmpty()) {
            if (m_exclude.stream().anyMatch(f -> f.match(log))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reduces log record count to at most the specified limit. If {@link #m_discardOldest}
     * is <code>true</code>, the oldest log records are discarded first. Otherwise, the
     * newest one is discarded first.<br>
     * <br>
     * This function does nothing if the current log record count does not exceed the
     * specified limit.
     * 
     * @param limit Maximum number of log records in the log
     */
    private void limitLogRecordCount(int limit) {
        // A limit at or above the current size is a no-op. Each removed record increments
        // m_discarded.
        ArrayDeque<LogRecord> q = m_logRecords;
        while (q.size() > limit) {
            if (m_discardOldest) {
                q.pollFirst();
            } else {
                q.pollLast();
            }
            m_discarded++;
        }
    }

    private void discardStackTraces() {
        for (LogRecord log : m_logRecords) {
            log.discardStackTraces();
        }
    }

    /**
     * Every non-null pattern must match (AND), and a null pattern matches anything. Level is
     * matched case-insensitively, while facility and origin are case-sensitive.
     */
    private static final class Filter {

        private final GRegExp m_level;

        private final GRegExp m_facility;

        private final GRegExp m_origin;

        /**
         * Instantiates a filter from its specification
         * 
         * @param spec Filter specification
         * @param fieldPrefix
         * @param index
         * @throws ArgumentException Specification is invalid
         */
        Filter(LogFilterSpec spec, String fieldPrefix, int index) throws ArgumentException {
            m_level = get(spec.level, true, fieldPrefix, index, "level");
            m_facility = get(spec.facility, false, fieldPrefix, index, "facility");
            m_origin = get(spec.origin, false, fieldPrefix, index, "origin");
        }

        /**
         * Indicates whether this filter matches the specified log record
         * 
         * @param alog
         * @return <code>true</code> if this filter matches the log record,
         *         <code>false</code> otherwise
         */
        boolean match(egr.eai.fw.LogRecord alog) {
            if (m_level != null && !m_level.match(alog.getLevel().toString())) {
                return false;
            }
            if (m_facility != null && !m_facility.match(alog.getFacility().toString())) {
                return false;
            }
            // Origin is matched against "className.methodName", e.g. "a.b.Foo.run". A record
            // without an origin fails any origin pattern.
            if (m_origin != null) {
                StackTraceElement origin = alog.getOrigin();
                if (origin == null
                    || !m_origin.match(origin.getClassName() + "." + origin.getMethodName())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Indicates whether this filter matches the specified log record
         * 
         * @param log
         * @return <code>true</code> if this filter matches the log record,
         *         <code>false</code> otherwise
         */
        boolean match(LogRecord log) {
            // This works on the stored string form and must agree with the incoming-record match.
            if (m_level != null && !m_level.match(log.getLevel())) {
                return false;
            }
            if (m_facility != null && !m_facility.match(log.getFacility())) {
                return false;
            }
            if (m_origin != null) {
                CallSite origin = log.getOrigin();
                if (origin == null || !m_origin.match(origin.className + "." + origin.methodName)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Instantiates an array of filters from a filter specification array
         * 
         * @param specs Filter spec array
         * @param fieldPrefix Prefix e.g. "config.filter.include"
         * @return Immutable filter list
         * @throws ArgumentException Filter specification array is invalid
         */
        static List<Filter> get(LogFilterSpec[] specs, String fieldPrefix)
            throws ArgumentException {
            // A null or empty array yields an empty list, which disables that side of the
            // filtering.
            int sn = specs != null ? specs.length : 0;
            if (sn == 0) {
                return Immutable.emptyList();
            }
            Filter[] filters = new Filter[sn];
            for (int i = 0; i < sn; ++i) {
                filters[i] = new Filter(specs[i], fieldPrefix, i);
            }
            return Immutable.wrap(filters);
        }

        /**
         * Builds a POSIX extended regular expression object
         * 
         * @param pattern POSIX extended regular expression pattern string or
         *        <code>null</code>
         * @param ignoreCase
         * @param fieldPrefix Prefix e.g. "config.filter.include"
         * @param index Index of filter in <code>fieldPrefix</code>
         * @param fieldName The field name e.g. "level"
         * @return Regular expression object or <code>null</code> if the pattern is empty
         * @throws ArgumentException pattern is invalid
         */
        private static GRegExp get(String pattern, boolean ignoreCase, String fieldPrefix,
            int index, String fieldName) throws ArgumentException {
            // A null or empty pattern yields null, meaning this field is not filtered.
            if (Strings.gIsNullOrEmpty(pattern)) {
                return null;
            }
            try {
                Flags flags = ignoreCase ? GRegExp.Option.IgnoreCase.flags() : Flags.empty();
                return new GRegExp(pattern, flags);
            } catch (ParseException e) {
                // Builds the failing field path, e.g. "config.filter.include[2].level".
                fieldName = String.format(Locale.ROOT, "%s[%d].%s", fieldPrefix, index, fieldName);
                throw new ArgumentException(fieldName, e,
                    "invalid POSIX extended regular expression");
            }
        }
    }
}
