/*
 * Bridges java.util.logging into the application's ILogger. Each published record becomes one
 * framework log record, carrying its time, a level mapped onto five framework levels, the wrapped
 * logger's facility, the source class and method as origin, any thrown exception and the formatted
 * message. The record goes straight to the wrapped logger, so nothing is buffered and flush and
 * close have nothing to do.
 */
package egr.eai.fw.app;

import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LoggingHandler extends Handler {
    private final ILogger m_logger;

    /**
     * Thresholds sit 10 below the standard levels so custom levels just under a standard one still
     * map to it, e.g. 995 maps to Error and 895 to Warning, while FINE at 500 falls through to
     * Debug.
     */
    private static final int ERROR_LEVEL = Level.SEVERE.intValue() - 10;
    private static final int WARNING_LEVEL = Level.WARNING.intValue() - 10;
    private static final int INFO_LEVEL = Level.INFO.intValue() - 10;
    private static final int CONFIG_LEVEL = Level.CONFIG.intValue() - 10;

    private static final Formatter s_formatter = new SimpleFormatter();

    public LoggingHandler(ILogger logger) {
        if (logger == null)
            throw new NullArgumentException("logger");
        m_logger = logger;
    }

    @Override
    public void publish(LogRecord record) {
        Instant time = Instant.ofEpochMilli(record.getMillis());
        LogLevel logLevel = mapLogLevel(record.getLevel());
        LogFacility facility = m_logger.getFacility();
        StackTraceElement origin = getOrigin(record);
        Throwable thrown = record.getThrown();
        // formatMessage applies the record's resource bundle and parameters but adds no time or
        // level, which the framework record carries separately; a null result becomes a non-null
        // string.
        String message = Strings.gEnsureNonNull(s_formatter.formatMessage(record));

        m_logger.log(new egr.eai.fw.LogRecord(time, logLevel, false, facility, origin, thrown, message, egr.eai.fw.LogRecord.EMPTY_PARAMS));
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}

    //----------------------------------------------------------- PRIVATE --------------------------------------------------------------------

    private static LogLevel mapLogLevel(Level level) {
        int lvl = level.intValue();
        if (lvl >= ERROR_LEVEL)
            return LogLevel.Error;
        if (lvl >= WARNING_LEVEL)
            return LogLevel.Warning;
        if (lvl >= INFO_LEVEL)
            return LogLevel.Info;
        if (lvl >= CONFIG_LEVEL)
            return LogLevel.Config;
        return LogLevel.Debug;
    }

    private static StackTraceElement getOrigin(LogRecord record) {
        String className = record.getSourceClassName();
        String methodName = record.getSourceMethodName();
        if (Strings.gIsNullOrEmpty(className) || Strings.gIsNullOrEmpty(methodName))
            return null;
        // The file name is unknown, so it is null and the line number is -1; a record missing
        // either class or method gets no origin.
        return new StackTraceElement(className, methodName, null, -1);
    }
}
