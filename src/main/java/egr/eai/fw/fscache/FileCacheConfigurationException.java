package egr.eai.fw.fscache;

/**
 * A {@link FileCacheConfigurationException} is thrown when the configuration of a file cache is not valid.
 */
public class FileCacheConfigurationException extends FileCacheException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 5513103135939807829L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public FileCacheConfigurationException(String message) {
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
	public FileCacheConfigurationException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheConfigurationException(String format, Object... args) {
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
	public FileCacheConfigurationException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
