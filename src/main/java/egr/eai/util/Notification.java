/*
 * Static helpers that render a MsgStr with toString() and pass the text to Log at fatal, error,
 * warning or notice level. The ILogger overloads take the handler and facility from the logger and
 * forward to the ILogHandler overloads. For fatal, error and warning, those overloads pass true,
 * null and the exception (null when none is given). Notice uses a shorter Log.notice form with no
 * exception parameter.
 */
package egr.eai.util;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;

public final class Notification
{
	/**
	 * Private constructor: the class only holds static methods.
	 */
	private Notification() {}

	public static void fatal(ILogger logger, MsgStr msg)			{ fatal(logger.getHandler(), logger.getFacility(), msg); }
	public static void fatal(ILogger logger, Throwable ex, MsgStr msg)	{ fatal(logger.getHandler(), logger.getFacility(), ex, msg); }
	public static void fatal(ILogHandler logger, LogFacility facility, MsgStr msg)				{ Log.fatal(logger, facility, true, null, null, msg.toString()); }
	public static void fatal(ILogHandler logger, LogFacility facility, Throwable ex, MsgStr msg)	{ Log.fatal(logger, facility, true, null, ex, msg.toString()); }

	public static void error(ILogger logger, MsgStr msg)			{ error(logger.getHandler(), logger.getFacility(), msg); }
	public static void error(ILogger logger, Throwable ex, MsgStr msg)	{ error(logger.getHandler(), logger.getFacility(), ex, msg); }
	public static void error(ILogHandler logger, LogFacility facility, MsgStr msg)				{ Log.error(logger, facility, true, null, null, msg.toString()); }
	public static void error(ILogHandler logger, LogFacility facility, Throwable ex, MsgStr msg)	{ Log.error(logger, facility, true, null, ex, msg.toString()); }

	public static void warning(ILogger logger, MsgStr msg)			{ warning(logger.getHandler(), logger.getFacility(), msg); }
	public static void warning(ILogger logger, Throwable ex, MsgStr msg)	{ warning(logger.getHandler(), logger.getFacility(), ex, msg); }
	public static void warning(ILogHandler logger, LogFacility facility, MsgStr msg)			{ Log.warning(logger, facility, true, null, null, msg.toString()); }
	public static void warning(ILogHandler logger, LogFacility facility, Throwable ex, MsgStr msg)	{ Log.warning(logger, facility, true, null, ex, msg.toString()); }

	/**
	 * notice has no Throwable overload and calls Log directly instead of going through the
	 * ILogHandler variant.
	 */
	public static void notice(ILogger logger, MsgStr msg)			{ Log.notice(logger.getHandler(), logger.getFacility(), msg.toString()); }
	public static void notice(ILogHandler logger, LogFacility facility, MsgStr msg)				{ Log.notice(logger, facility, msg.toString()); }
}
