/*
 * Concrete ZipException that others such as ZipEntryNameException extend; its four constructors
 * only forward their arguments to the parent.
 */
package egr.generic.zip;

public class ZipFormatException extends ZipException {
	private static final long serialVersionUID = -7204389146027873548L;

	public ZipFormatException() {
		super();
	}

	public ZipFormatException(final String message) {
		super(message);
	}

	public ZipFormatException(final Throwable cause) {
		super(cause);
	}

	public ZipFormatException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
