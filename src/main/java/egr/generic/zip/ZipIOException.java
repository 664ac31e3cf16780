/*
 * Abstract zip exception whose only constructor takes both a message and a cause.
 */
package egr.generic.zip;

public abstract class ZipIOException extends ZipException {
	private static final long serialVersionUID = -3979027224276737676L;

	public ZipIOException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
