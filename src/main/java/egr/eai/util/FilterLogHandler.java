package egr.eai.util;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;
import egr.generic.NullArgumentException;

/**
 * An {@linkplain ILogHandler EAI log handler} which passes on log records to another log handler. 
 */
public abstract class FilterLogHandler implements ILogHandler {

	/**
	 * The underlying EAI log handler to which to pass on log records.
	 */
	protected final ILogHandler handler;
	
	
	/**
	 * Creates a new filter log handler.
	 * 
	 * @param handler
	 *            the non-{@code null} log handler to which to pass on records
	 * @throws NullArgumentException
	 *             if {@code handler} is {@code null}
	 */
	protected FilterLogHandler(ILogHandler handler) {
		// Rejecting null here lets log pass records on without checking the target.
		if (handler == null) {
			throw new NullArgumentException("handler");
		}
		this.handler = handler;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>Overrides may also want to override {@link #preFilterHook} and {@link #postFilterHook}.
	 */
	@Override
	public void log(LogRecord lrec) {
		// A null record fails here before either hook runs. The level is read once, so both hooks
		// see the same value. postFilterHook is skipped when the target handler throws, so
		// subclasses cannot rely on the hooks being called in pairs.
		LogLevel level = lrec.getLevel();
		preFilterHook(level);
		handler.log(lrec);
		postFilterHook(level);
	}
	
	/**
	 * A hook called before a log record is passed on to the target log handler.
	 * 
	 * <p>This implementation does nothing. Subclasses may override the method for their own needs. 
	 * 
	 * @param level
	 *            the level of the current log record 
	 */
	protected void preFilterHook(LogLevel level) {
		// do nothing
	}
	
	/**
	 * A hook called after a log record has been passed on to the target log handler.
	 * 
	 * <p>This implementation does nothing. Subclasses may override the method for their own needs. 
	 * 
	 * @param level
	 *            the level of the current log record 
	 */
	protected void postFilterHook(LogLevel level) {
		// do nothing
	}

}
