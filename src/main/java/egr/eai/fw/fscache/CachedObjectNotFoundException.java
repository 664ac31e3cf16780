package egr.eai.fw.fscache;

/**
 * A {@link CachedObjectNotFoundException} is thrown when a cached object was not found in the file cache.
 */
public class CachedObjectNotFoundException extends FileCacheException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 5682350248544433497L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public CachedObjectNotFoundException(String message) {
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
	public CachedObjectNotFoundException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public CachedObjectNotFoundException(String format, Object... args) {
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
	public CachedObjectNotFoundException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
