package egr.generic.gdr;

/**
 * An exception thrown when the capacity of an encoder's buffer is exceeded, leaving the stream in a state that can't be
 * recovered from.
 *
 */
public class GDRBufferOverflowException extends GDREncodingException {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -402851838140129661L;

	/**
	 * Creates a buffer overflow exception.
	 *
	 * @param message Error message.
	 */
	public GDRBufferOverflowException(String message) {
		super(message);
		// Every buffer overflow is unrecoverable. The flag is set here so that no thrower can omit
		// it.
		setNotRecoverable();
	}
}
