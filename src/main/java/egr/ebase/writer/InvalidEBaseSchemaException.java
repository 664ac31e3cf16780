package egr.ebase.writer;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Thrown when detecting an invalid EBC schema (the input description file).
 */
public final class InvalidEBaseSchemaException extends Exception {
	private static final long serialVersionUID = 5153908142363255287L;

	
	/**
	 * Creates a new InvalidEBaseSchemaException.
	 * @param msgFormat Exception message including optional format elements.
	 * @param args Format arguments.
	 * @see String#format(String, Object...)
	 */
	public InvalidEBaseSchemaException(String msgFormat, Object... args) {
		super(formatMessage(msgFormat, args));
	}

	/**
	 * Creates a new InvalidEBaseSchemaException with an attached cause.
	 * @param cause Cause of the exception.
	 * @param msgFormat Exception message including optional format elements.
	 * @param args Format arguments.
	 * @see String#format(String, Object...)
	 */
	public InvalidEBaseSchemaException(Throwable cause, String msgFormat, Object... args) {
		super(formatMessage(msgFormat, args), cause);
	}
	
	/**
	 * Without arguments the text is returned unformatted, so a literal '%' is kept. A format that
	 * doesn't match its arguments yields the raw format string instead of an exception thrown from
	 * the constructor.
	 */
	private static String formatMessage(String format, Object... args) {
		if (args.length == 0) return format;
		try { return String.format(Locale.ROOT, format, args); }
		catch (IllegalFormatException e) {
			// Use the original format string without arguments.
			return format;
		}
	}

}
