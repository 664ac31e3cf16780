/*
 * Converts package group time stamps between Instant and text with one shared, immutable formatter
 * fixed to UTC.
 */
package egr.eai.impl.dsr;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Time stamps of package groups and distribution packages: UTC instants in the basic ISO form
 * yyyyMMdd'T'HHmmss'Z', as they stand in package group files and directory names.
 */
final class PackageGroupUtils {

	/**
	 * Case-insensitive parsing also accepts a lower-case t and z, and the UTC zone lets an Instant
	 * be formatted and lets parsed text resolve to an Instant.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.appendPattern("uuuuMMdd'T'HHmmss'Z'")
			.toFormatter(Locale.ROOT)
			.withZone(ZoneOffset.UTC);

	private PackageGroupUtils() {
	}

	/**
	 * @throws DateTimeParseException if the text is no time stamp of that form
	 */
	static Instant parseTimeStamp(String text) {
		return TIMESTAMP_FORMAT.parse(text, Instant::from);
	}

	static String formatTimeStamp(Instant timestamp) {
		return TIMESTAMP_FORMAT.format(timestamp);
	}
}
