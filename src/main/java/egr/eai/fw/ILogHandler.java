/*
 * Sink that receives every log record passed to it.
 */
package egr.eai.fw;

public interface ILogHandler
{
    void log(final LogRecord record);
}
