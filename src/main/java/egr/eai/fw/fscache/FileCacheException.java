package egr.eai.fw.fscache;

import egr.eai.fw.FrameworkException;

/**
 * This abstract class is the base type for all file cache related exceptions.
 */
abstract public class FileCacheException extends FrameworkException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 253903050447949589L;

	/**
	 * Constructor.
	 *
	 * @param message		exception message
	 */
	public FileCacheException(String message) {
		// Each constructor forwards its arguments unchanged to FrameworkException, and every
		// subclass repeats the same four shapes.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param cause			cause of the exception
	 * @param message		exception message
	 */
	public FileCacheException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructor.
	 *
	 * @param format		exception message format
	 * @param args			exception message arguments
	 */
	public FileCacheException(String format, Object... args) {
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
	public FileCacheException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}
}
