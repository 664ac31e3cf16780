/*
 * Abstract checked root of the zip exceptions, so callers can catch every zip failure in one
 * clause; its constructors only forward to Exception.
 */
package egr.generic.zip;

public abstract class ZipException extends java.lang.Exception {
	private static final long serialVersionUID = 7961536163100394443L;

	public ZipException() {
		super();
	}

	public ZipException(final String message) {
		super(message);
	}

	public ZipException(final Throwable cause) {
		super(cause);
	}

	public ZipException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
