/*
 * Package-level logging helpers that turn a level, a facility and message data into a LogRecord
 * and hand it to a handler. Each method fixes the LogLevel: fatal, error and warning pass on the
 * caller's notify flag, notice always sets it, and info, config and debug always clear it.
 * Variants taking Object[] args give the record a format and its arguments instead of a finished
 * message. Every path goes through log, which substitutes the console handler when none is given,
 * and both fatal variants end the process afterwards.
 */
package egr.eai.util;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;

//-------------------------------- PUBLIC SECTION ---------------------------------------------------

final class Log
	{
	//-------------------------------- nested type section ----------------------------------------------

	//-------------------------------- constants section ------------------------------------------------

	//-------------------------------- class variables section --------------------------------------------

	//-------------------------------- constructors section -----------------------------------------------

	private Log()
		{
		}

	//-------------------------------- public methods section ---------------------------------------------

	//-------------------------------- package methods section --------------------------------------------

	static void fatal(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable throwable, String msg)
		{
		log(logHandler, new LogRecord(LogLevel.Fatal, notify, facility, origin, throwable, msg));
		// The exit runs only after log has returned, so the record is handed to the handler first;
		// status 1 reports abnormal termination and the caller does not continue past this call.
		System.exit(1);
		} // fatal

	static void fatal(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable throwable, String msg, Object[] args)
		{
		log(logHandler, new LogRecord(LogLevel.Fatal, notify, facility, origin, throwable, msg, args));
		// Same order as the plain fatal variant: record first, then exit with status 1.
		System.exit(1);
		} // fatal

	static void error(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable failure, String msg)
		{
		log(logHandler, new LogRecord(LogLevel.Error, notify, facility, origin, failure, msg));
		} // error

	static void error(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable failure, String msgFormat, Object[] args)
		{
		log(logHandler, new LogRecord(LogLevel.Error, notify, facility, origin, failure, msgFormat, args));
		} // error

	static void warning(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable failure, String msg)
		{
		log(logHandler, new LogRecord(LogLevel.Warning, notify, facility, origin, failure, msg));
		} // warning

	static void warning(ILogHandler logHandler, LogFacility facility, final boolean notify, StackTraceElement origin, Throwable failure, String msgFormat, Object[] args)
		{
		log(logHandler, new LogRecord(LogLevel.Warning, notify, facility, origin, failure, msgFormat, args));
		} // warning

	static void notice(ILogHandler logHandler, LogFacility facility, String msg)
		{
		// Notice records carry no origin or throwable and are always flagged for notification.
		log(logHandler, new LogRecord(LogLevel.Notice, true /*notify*/, facility, null, null, msg));
		} // notice

	static void info(ILogHandler logHandler, LogFacility facility, StackTraceElement origin, Throwable failure, String msg)
		{
		log(logHandler, new LogRecord(LogLevel.Info, false /*notify*/, facility, origin, failure, msg));
		} // info

	static void info(ILogHandler logHandler, LogFacility facility, StackTraceElement origin, Throwable failure, String msgFormat, Object[] args)
		{
		log(logHandler, new LogRecord(LogLevel.Info, false /*notify*/, facility, origin, failure, msgFormat, args));
		} // info

	static void config(ILogHandler logHandler, LogFacility facility, String msgFmt, Object[] args)
		{
		// Config records have neither origin nor failure, only a format and its arguments.
		log(logHandler, new LogRecord(LogLevel.Config, false /*notify*/, facility, null, null, msgFmt, args));
		} // config

	static void debug(ILogHandler logHandler, LogFacility facility, StackTraceElement origin, Throwable failure, String msg)
		{
		log(logHandler, new LogRecord(LogLevel.Debug, false /*notify*/, facility, origin, failure, msg));
		} // debug

	static void debug(ILogHandler logHandler, LogFacility facility, StackTraceElement origin, Throwable failure, String msgFmt, Object[] args)
		{
		log(logHandler, new LogRecord(LogLevel.Debug, false /*notify*/, facility, origin, failure, msgFmt, args));
		} // debug

	//-------------------------------- protected methods section ------------------------------------------

	//-------------------------------- private methods section ------------------------------------------

	private static void log(ILogHandler logHandler, LogRecord logRecord)
		{
		// Every caller may pass a null handler; records then go to the handler returned by
		// ConsoleLogHandler.getInstance().
		if (logHandler == null)
			{
			logHandler = ConsoleLogHandler.getInstance();
			}

		logHandler.log(logRecord);
		} // log

	//-------------------------------- private classes, records section -----------------------------------

	//-------------------------------- properties section ---------------------------------------------------

	//-------------------------------- class variables section -------------------------------------------------

	//-------------------------------- class initializer section -----------------------------------------------

	//-------------------------------- instance variables section ---------------------------------------------

	} // Log
