package egr.ebase.writer;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Indicates that one of the records could not be parsed from the input file.
 */
public class InvalidRecordFormatException extends Exception {
	private static final long serialVersionUID = 274221950126697507L;

	
	/**
	 * Creates a new InvalidRecordFormatException.
	 * @param format Exception message including optional format elements.
	 * @param args Format arguments (see {@link java.util.Formatter}).
	 */
	public InvalidRecordFormatException(String format, Object... args) {
		super(formatMessage(format, args));
	}

	/**
	 * Creates a new InvalidRecordFormatException with an attached cause.
	 * @param cause Cause of the exception.
	 * @param format Exception message including optional format elements.
	 * @param args Format arguments (see {@link java.util.Formatter}).
	 */
	public InvalidRecordFormatException(Throwable cause, String format, Object... args) {
		super(formatMessage(format, args), cause);
	}

	/**
	 * Without arguments the text is returned unformatted, keeping any literal '%'. A format that
	 * doesn't match its arguments yields the raw format string rather than an exception thrown
	 * from the constructor.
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
