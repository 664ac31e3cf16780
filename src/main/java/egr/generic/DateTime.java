/*
 * Wraps a LocalDateTime, cut to whole milliseconds and kept in years 1 to 9999, together with a
 * kind that only matters when converting to an instant or printing. Every constructor and factory
 * passes through the private constructor, which checks the year and truncates, so every instance
 * keeps those bounds. LocalDateTime.of checks the field values, and its exceptions are rethrown as
 * IllegalArgumentException. equals, hashCode and compareTo ignore the kind, so a UTC value and a
 * local value with the same fields are equal even though they name different instants.
 */
package egr.generic;

import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * An immutable date and time of day, to the millisecond, in the years 1 to 9999, with a
 * {@link DateTimeKind} that tells whether it is a local time, a UTC time or neither.<br>
 * <br>
 * As with calendar values, equality and order look at the date and time only, not at the kind.
 */
public final class DateTime implements Comparable<DateTime> {
	public static final int MIN_YEAR = 1;
	public static final int MAX_YEAR = 9999;

	private final LocalDateTime m_value;
	private final DateTimeKind m_kind;

	/**
	 * A date at midnight, of unspecified kind.
	 *
	 * @throws IllegalArgumentException if the fields do not form a valid date
	 */
	public DateTime(int year, int month, int day) {
		this(year, month, day, 0, 0, 0, 0, DateTimeKind.Unspecified);
	}

	/**
	 * @throws IllegalArgumentException if the fields do not form a valid date and time
	 */
	public DateTime(int year, int month, int day, int hour, int minute, int second, DateTimeKind kind) {
		this(year, month, day, hour, minute, second, 0, kind);
	}

	/**
	 * @throws IllegalArgumentException if the fields do not form a valid date and time
	 */
	public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond,
			DateTimeKind kind) {
		this(of(year, month, day, hour, minute, second, millisecond), kind);
	}

	/**
	 * The local date and time of a {@link java.util.Date}; a {@link java.sql.Date} gives its
	 * calendar date at midnight.
	 */
	public DateTime(java.util.Date date) {
		// A java.sql.Date keeps only its calendar date, of unspecified kind. Any other Date is an
		// instant, read in this machine's zone as a local time, so the same Date gives different
		// fields on machines in different zones.
		this(date instanceof java.sql.Date d
				? d.toLocalDate().atStartOfDay()
				: LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()),
				date instanceof java.sql.Date ? DateTimeKind.Unspecified : DateTimeKind.Local);
	}

	private DateTime(LocalDateTime value, DateTimeKind kind) {
		checkYear(value.getYear());
		// Truncation drops the micro- and nanoseconds that LocalDateTime.now() and instants can
		// carry.
		m_value = value.truncatedTo(ChronoUnit.MILLIS);
		// A null kind is taken as Unspecified rather than rejected.
		m_kind = kind != null ? kind : DateTimeKind.Unspecified;
	}

	private static LocalDateTime of(int year, int month, int day, int hour, int minute, int second,
			int millisecond) {
		// The year is checked before LocalDateTime.of, so years that it would accept, such as 0 or
		// 10000, still fail here with this class's message.
		checkYear(year);
		try {
			// The milliseconds are scaled to nanoseconds. A value outside 0 to 999 fails in
			// LocalDateTime.of as an out-of-range nano, and one large enough to overflow an int
			// fails in multiplyExact; both become IllegalArgumentException.
			return LocalDateTime.of(year, month, day, hour, minute, second, Math.multiplyExact(millisecond, 1_000_000));
		} catch (DateTimeException | ArithmeticException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static void checkYear(int year) {
		if (year < MIN_YEAR || year > MAX_YEAR) {
			throw new IllegalArgumentException("year " + year + " out of range [1, 9999]");
		}
	}

	/** The current local date and time. */
	public static DateTime now() {
		return new DateTime(LocalDateTime.now(), DateTimeKind.Local);
	}

	/** The current UTC date and time. */
	public static DateTime utcNow() {
		return new DateTime(LocalDateTime.now(ZoneOffset.UTC), DateTimeKind.UTC);
	}

	/** The current local date, at midnight. */
	public static DateTime today() {
		return new DateTime(LocalDate.now().atStartOfDay(), DateTimeKind.Local);
	}

	/**
	 * @return the number of days of the month (1-12) in the year, 28 to 31
	 * @throws IllegalArgumentException if the month or year is out of range
	 */
	public static int getDaysInMonth(int year, int month) {
		checkYear(year);
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month " + month + " out of range [1, 12]");
		}
		// YearMonth accounts for leap years, so February has 29 days in a year divisible by 4 but
		// not by 100, or divisible by 400.
		return YearMonth.of(year, month).lengthOfMonth();
	}

	/**
	 * Parses an HTTP date (RFC 9110 5.6.7: IMF-fixdate, RFC 850 or asctime form) into a UTC time.
	 *
	 * @throws ParseException if the text is not such a date, or has more after it
	 */
	public static DateTime parseHTTPDate(String text) throws ParseException {
		StringCharacterIterator iter = new StringCharacterIterator(text);
		DateTime result = new HTTPDateParser().parse(iter);
		// Whatever the parser leaves unread makes the whole text fail, with the index where the
		// unread part starts.
		if (iter.getIndex() != text.length()) {
			throw new ParseException("unexpected text after date", iter.getIndex());
		}
		return result;
	}

	public DateTimeKind getKind() {
		return m_kind;
	}

	public int getYear() {
		return m_value.getYear();
	}

	/** @return the month, 1 to 12 */
	public int getMonth() {
		return m_value.getMonthValue();
	}

	/** @return the day of the month, 1 to 31 */
	public int getDay() {
		return m_value.getDayOfMonth();
	}

	public int getHour() {
		return m_value.getHour();
	}

	public int getMinute() {
		return m_value.getMinute();
	}

	public int getSecond() {
		return m_value.getSecond();
	}

	public int getMillisecond() {
		// The constructor's truncation makes getNano a whole multiple of 1,000,000, so the
		// division is exact.
		return m_value.getNano() / 1_000_000;
	}

	/** @return the date part, at midnight, of the same kind */
	public DateTime getDate() {
		return new DateTime(m_value.toLocalDate().atStartOfDay(), m_kind);
	}

	/**
	 * @throws IllegalArgumentException if the result is out of the year range
	 */
	public DateTime addDays(long days) {
		try {
			// plusDays throws DateTimeException when the result leaves LocalDateTime's range. A
			// result inside that range but outside years 1 to 9999 fails instead in the
			// constructor's year check, already as IllegalArgumentException.
			return new DateTime(m_value.plusDays(days), m_kind);
		} catch (DateTimeException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The milliseconds since 1970-01-01T00:00Z: a UTC time counts as such, a local or unspecified
	 * time as a time of this machine's time zone.
	 */
	public long getTime() {
		return toInstant().toEpochMilli();
	}

	public Instant toInstant() {
		// Only UTC values are read at offset zero. Local and unspecified values are placed in the
		// system zone, where a time in a daylight-saving gap moves forward by the gap's length and
		// one in an overlap takes the earlier offset.
		return m_kind == DateTimeKind.UTC
				? m_value.toInstant(ZoneOffset.UTC)
				: m_value.atZone(ZoneId.systemDefault()).toInstant();
	}

	public LocalDateTime toLocalDateTime() {
		return m_value;
	}

	public LocalDate toLocalDate() {
		return m_value.toLocalDate();
	}

	/** @return the date as {@code yyyy-MM-dd} */
	public String formatISODate() {
		// %04d pads years below 1000, so year 1 prints as 0001.
		return String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
	}

	@Override
	public int compareTo(DateTime other) {
		return m_value.compareTo(other.m_value);
	}

	@Override
	public boolean equals(Object obj) {
		// Ignores the kind, in step with compareTo and hashCode.
		return obj instanceof DateTime other && m_value.equals(other.m_value);
	}

	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	/** @return the ISO 8601 form, {@code yyyy-MM-ddTHH:mm:ss[.SSS]}, with {@code Z} for UTC */
	@Override
	public String toString() {
		LocalTime t = m_value.toLocalTime();
		String s = formatISODate() + String.format("T%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
		// Milliseconds appear only when nonzero: 12:05:00 with 7 ms prints T12:05:00.007 and with
		// 0 ms prints T12:05:00; local and unspecified values get no zone suffix.
		if (getMillisecond() != 0) {
			s += String.format(".%03d", getMillisecond());
		}
		return m_kind == DateTimeKind.UTC ? s + "Z" : s;
	}
}
