/*
 * Format exception whose message is built with String.format in Locale.ROOT. With no arguments, or
 * a pattern that fails to format, the pattern is used as given.
 */
package egr.generic.zip;

import java.util.IllegalFormatException;
import java.util.Locale;

public class ZipEntryNameException extends ZipFormatException {
	private static final long serialVersionUID = -5754153460502419667L;

	public ZipEntryNameException(final String format, final Object ... args) {
		super(format(format, args));
	}

	private static String format(final String format, final Object ... args) {
		if (args == null || args.length == 0)
			return format;

		try {
			return String.format(Locale.ROOT, format, args);
		} catch (final IllegalFormatException e) {
			return format;
		}
	}

}
