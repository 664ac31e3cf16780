package egr.eai.fw.fscache;

/**
 * An {@link FileCacheIOException} is thrown when a I/O error occurs during access to the file cache.
 */
public class FileCacheIOException extends FileCacheException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 2655389879285603641L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public FileCacheIOException(String message) {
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
	public FileCacheIOException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheIOException(String format, Object... args) {
		// A single String argument binds to the message constructor, so a lone string is never
		// treated as a format.
		super(format, args);
	}

	/**
	 * Constructor.
	 *
	 * @param cause			cause of the exception
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheIOException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
