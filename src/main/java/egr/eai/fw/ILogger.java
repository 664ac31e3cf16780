/*
 * Logger bound to an application, a handler and a facility. It logs at error, warning, info,
 * config and debug levels, and each call takes a format string with arguments, optionally preceded
 * by a throwable.
 */
package egr.eai.fw;

public interface ILogger
{
    IApplication getApplication();
    ILogHandler getHandler();
    LogFacility getFacility();
    void err(final String format, Object... params);
    void err(final Throwable ex, final String format, Object... params);
    void errp(final String format, Object... params);
    void errp(final Throwable ex, final String format, Object... params);
    void warn(final String format, Object... params);
    void warn(final Throwable ex, final String format, Object... params);
    void warnp(final String format, Object... params);
    void warnp(final Throwable ex, final String format, Object... params);
    void info(final String format, Object... params);
    void info(final Throwable ex, final String format, Object... params);
    void infop(final String format, Object... params);
    void infop(final Throwable ex, final String format, Object... params);
    void config(final String format, Object... params);
    void debug(final Throwable ex);
    void debug(final String format, Object... params);
    void debug(final Throwable ex, final String format, Object... params);
    /**
     * Takes a ready-made record and bypasses the format-string overloads.
     */
    void log(final LogRecord record);
}
