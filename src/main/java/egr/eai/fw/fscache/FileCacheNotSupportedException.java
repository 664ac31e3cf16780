package egr.eai.fw.fscache;

/**
 * A {@link FileCacheNotSupportedException} is thrown when a file cache operation is not supported.
 */
public class FileCacheNotSupportedException extends FileCacheException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 8335924604910472577L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public FileCacheNotSupportedException(String message) {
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
	public FileCacheNotSupportedException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheNotSupportedException(String format, Object... args) {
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
	public FileCacheNotSupportedException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
