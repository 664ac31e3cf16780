package egr.eai.util;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.LogFormatter;
import egr.eai.fw.LogRecord;

import java.io.PrintStream;

/**
 * An <code>ILogHandler</code> implementation that writes the log to standard output or standard error.
 */

public class ConsoleLogHandler implements ILogHandler
{
	private final LogFormatter m_formatter;
	private static final ConsoleLogHandler s_instance;

	static
	{
		s_instance = new ConsoleLogHandler();
	}

	/** Creates a new console log handler using the default log formatter. */

	public ConsoleLogHandler()
	{
		m_formatter = new LogFormatter();
	}

	/**
	 * Returns the shared console log handler object.
	 *
	 * @return The shared object.
	 */

	public static ConsoleLogHandler getInstance()
	{
		// Entries logged through this shared instance do not interleave; separately constructed
		// handlers lock on themselves instead.
		return s_instance;
	}

	/**
	 * Logs a record to the console using the default format for log entries. When this method is called, a lock on the
	 * <code>ConsoleLogHandler</code> is acquired. Therefore, multiple threads can log messages without their
	 * multi-line log entries interleaving.
	 */

	@Override
	public synchronized void log(final LogRecord rec)
	{
		// Levels that request error output go to System.err, all others to System.out.
		PrintStream stream = rec.getLevel().useErrorOutput() ? System.err : System.out;
		for (final var line : m_formatter.format(rec))
		{
			stream.println(line);
		}
	}

}
