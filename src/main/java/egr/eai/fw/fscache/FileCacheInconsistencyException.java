package egr.eai.fw.fscache;

/**
 * A {@link FileCacheInconsistencyException} is thrown when the file cache detected an inconsistency error.
 */
public class FileCacheInconsistencyException extends FileCacheException
{
	/** Serial version UID. */
	private static final long serialVersionUID = -7650163266678651199L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public FileCacheInconsistencyException(String message) {
		// Every constructor here only forwards to FileCacheException, so message handling lives in
		// the base classes.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param cause			cause of the exception
	 * @param message		exception message
	 */
	public FileCacheInconsistencyException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheInconsistencyException(String format, Object... args) {
		// A call with a single String binds to the message constructor, not this one, so a lone
		// string is never treated as a format.
		super(format, args);
	}

	/**
	 * Constructor.
	 *
	 * @param cause			cause of the exception
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheInconsistencyException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
