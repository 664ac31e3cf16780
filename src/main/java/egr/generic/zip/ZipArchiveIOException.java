/*
 * Concrete ZipIOException that only forwards a message and its underlying cause.
 */
package egr.generic.zip;

public class ZipArchiveIOException extends ZipIOException {
	private static final long serialVersionUID = -8922957196476841211L;

	public ZipArchiveIOException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
