/*
 * Binds an application, an optional log handler and a log facility into an ILogger whose level
 * methods forward to the static Log helpers with the stored handler and facility. Instances are
 * built only through the get factories, which reject a null application or facility but accept a
 * null handler. The variants ending in p, and every debug overload, also pass the caller's stack
 * frame found by getOrigin, while the plain variants pass null there. Records given to log go
 * straight to the bound handler, or to the console handler when none is bound.
 */
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogRecord;
import egr.generic.NullArgumentException;

import java.util.Arrays;
import java.util.Iterator;

public final class Logger implements ILogger
{
	/**
	 * All three fields are fixed at construction; m_handler may be null, since no factory checks
	 * it.
	 */
	private final IApplication	m_app;
	private final ILogHandler				m_handler;
	private final LogFacility				m_facility;
	
	private Logger(IApplication app, ILogHandler handler, LogFacility facility)
	{
		m_app = app;
		m_handler = handler;
		m_facility = facility;
	}
	
	public static Logger get(IApplication app, LogFacility facility)
	{
		// Reads the handler from app before the three-argument overload runs its null checks.
		return get(app, app.getLogHandler(), facility);
	}
	
	public static Logger get(ISession session, LogFacility facility)
	{
		// Takes both the application and the handler from the session.
		return get(session.getApplication(), session.getLogHandler(), facility);
	}
	
	public static Logger get(IApplication app, ILogHandler logger, LogFacility facility)
	{
		// Only app and facility are checked; a null handler is kept and passed on as is.
		if (app == null)
			throw new NullArgumentException("app");
		if (facility == null)
			throw new NullArgumentException("facility");

		return new Logger(app, logger, facility);
	}
	
	@Override
	public IApplication getApplication()
	{
		return m_app;
	}

	@Override
	public ILogHandler getHandler()
	{
		return m_handler;
	}
	
	@Override
	public LogFacility getFacility()
	{
		return m_facility;
	}
	
	@Override
	public void err(String msg, Object... args)
	{
		Log.error(m_handler, m_facility, false, null, null, msg, args);
	}
	
	@Override
	public void err(Throwable ex, String msg, Object... args)
	{
		Log.error(m_handler, m_facility, false, null, ex, msg, args);
	}
	
	@Override
	public void errp(String msg, Object... args)
	{
		// Same as err, but also passes the caller's stack frame from getOrigin.
		Log.error(m_handler, m_facility, false, getOrigin(), null, msg, args);
	}

	@Override
	public void errp(Throwable ex, String msg, Object... args)
	{
		Log.error(m_handler, m_facility, false, getOrigin(), ex, msg, args);
	}
	
	@Override
	public void warn(String msg, Object... args)
	{
		Log.warning(m_handler, m_facility, false, null, null, msg, args);
	}
	
	@Override
	public void warn(Throwable ex, String msg, Object... args)
	{
		Log.warning(m_handler, m_facility, false, null, ex, msg, args);
	}

	@Override
	public void warnp(String msg, Object... args)
	{
		Log.warning(m_handler, m_facility, false, getOrigin(), null, msg, args);
	}
	
	@Override
	public void warnp(Throwable ex, String msg, Object... args)
	{
		Log.warning(m_handler, m_facility, false, getOrigin(), ex, msg, args);
	}

	@Override
	public void info(String msg, Object... args)
	{
		Log.info(m_handler, m_facility, null, null, msg, args);
	}
	
	@Override
	public void info(Throwable ex, String msg, Object... args)
	{
		Log.info(m_handler, m_facility, null, ex, msg, args);
	}

	@Override
	public void infop(String msg, Object... args)
	{
		Log.info(m_handler, m_facility, getOrigin(), null, msg, args);
	}

	@Override
	public void infop(Throwable ex, String msg, Object... args)
	{
		Log.info(m_handler, m_facility, getOrigin(), ex, msg, args);
	}
	
	@Override
	public void config(String msg, Object... args)
	{
		// config passes neither an origin nor a throwable.
		Log.config(m_handler, m_facility, msg, args);
	}

	@Override
	public void debug(Throwable ex)
	{
		// Every debug overload captures the origin, even without the p suffix.
		Log.debug(m_handler, m_facility, getOrigin(), ex, "");
	}
	
	@Override
	public void debug(String msg, Object... args)
	{
		Log.debug(m_handler, m_facility, getOrigin(), null, msg, args);
	}

	@Override
	public void debug(Throwable ex, String msg, Object... args)
	{
		Log.debug(m_handler, m_facility, getOrigin(), ex, msg, args);
	}

	@Override
	public void log(LogRecord record)
	{
		// The local copy shadows the field, so the console fallback applies only to this call and
		// m_handler stays unchanged.
		ILogHandler m_handler = this.m_handler;
		
		if (m_handler == null)
			m_handler = ConsoleLogHandler.getInstance();
		
		m_handler.log(record);
	}
	
	// First stack frame outside this class after the frames of this class
	private static StackTraceElement getOrigin()
	{
		String name = Logger.class.getName();
		// Thread.getStackTrace lists the innermost frames first, e.g. Thread.getStackTrace,
		// Logger.getOrigin, Logger.errp, then the caller; the loops below return that caller.
		Iterator<StackTraceElement> iterator = Arrays.asList(Thread.currentThread().getStackTrace()).iterator();
		
		// Skips up to and including the first frame of this class; the loop body is empty because
		// the condition consumes the frames.
		while (iterator.hasNext() && !name.equals(iterator.next().getClassName())) { }
		// Then skips any further frames of this class, so a chain such as errp calling getOrigin
		// still ends on the external caller; null when the stack ends first.
		while (iterator.hasNext()) {
			StackTraceElement element = iterator.next();
			if (!name.equals(element.getClassName()))
				return element;
		}
		
		return null;
	}
	
}
