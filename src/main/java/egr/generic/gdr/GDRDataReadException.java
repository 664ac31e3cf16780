package egr.generic.gdr;

import java.io.IOException;

/**
 * An exception thrown when data couldn't be read from its source.<br>
 * <br>
 * This exception is chained to the {@link IOException} by which it is caused.
 *
 */
public class GDRDataReadException extends GDREncodingException {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 2822043986509799846L;

	/**
	 * Creates a new data read exception from a given I/O exception.
	 *
	 * @param cause The I/O exception that prevented the data from reading.
	 * @param messagePattern The message pattern for the exception.
	 */
	public GDRDataReadException(IOException cause, String messagePattern) {
		// Pattern-only form, for messages without parameters.
		super(cause, messagePattern);
	}

	/**
	 * Creates a new data read exception from a given I/O exception.
	 *
	 * @param cause The I/O exception that prevented the data from reading.
	 * @param messagePattern The message pattern for the exception.
	 * @param params Any arguments for {@code messagePattern}.
	 */
	public GDRDataReadException(IOException cause, String messagePattern, Object... params) {
		super(cause, messagePattern, params);
	}

	/**
	 * Gets the {@link IOException} that caused this exception.
	 *
	 * @return The cause exception.
	 */
	@Override
	public IOException getCause() {
		// The cast holds because both constructors accept only an IOException as the cause.
		return (IOException) super.getCause();
	}
}
