/*
 * Holds an XML Schema style dateTime as separate calendar and clock fields plus an optional zone
 * offset in minutes, and instances are immutable. Values come either from java.time types through
 * now and the of overloads, or from parse. parse walks a CharacterIterator one fragment at a time
 * through small helpers. Each helper consumes its own characters and throws ParseException at the
 * iterator's current position. toString writes the lexical form back, trimming trailing fractional
 * zeros and writing a zero offset as Z. equals and hashCode compare the stored fields, not the
 * instant they denote.
 */
package egr.eai.util.xml;

import egr.generic.CType;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

public final class XSDateTime {

    private final int m_year;
    private final byte m_month;
    private final byte m_day;
    private final byte m_hour;
    private final byte m_minute;
    private final byte m_second;
    private final int m_nano;
    /**
     * Tells "no zone given" apart from a zero offset, since m_offset is 0 in both cases.
     */
    private final boolean m_hasOffset;
    // time zone offset in minutes
    private final short m_offset;

    /**
     * Offset seconds are truncated to whole minutes, then clamped to ±840 (±14:00), the range
     * formatOffset asserts. For example, +05:30:45 becomes 330 and +18:00 becomes 840.
     */
    private XSDateTime(LocalDateTime ldt, ZoneOffset offs) {
        m_year = ldt.getYear();
        m_month = (byte)ldt.getMonthValue();
        m_day = (byte)ldt.getDayOfMonth();
        m_hour = (byte)ldt.getHour();
        m_minute = (byte)ldt.getMinute();
        m_second = (byte)ldt.getSecond();
        m_nano = ldt.getNano();
        if (offs == null) {
            m_hasOffset = false;
            m_offset = 0;
        } else {
            m_hasOffset = true;
            m_offset = (short)clamp(offs.getTotalSeconds() / 60, -840, 840);
        }
    }

    /**
     * Called by parse after its helpers have range-checked every field. A null offset means the
     * text had no zone, while 0 means Z or ±00:00.
     */
    private XSDateTime(
        int year,
        int month,
        int day,
        int hour,
        int minute,
        int second,
        int nano,
        Short offset
    ) {
        m_year = year;
        m_month = (byte)month;
        m_day = (byte)day;
        m_hour = (byte)hour;
        m_minute = (byte)minute;
        m_second = (byte)second;
        m_nano = nano;
        if (offset == null) {
            m_hasOffset = false;
            m_offset = 0;
        } else {
            m_hasOffset = true;
            m_offset = offset.shortValue();
        }
    }

    /**
     * For example, 2024-03-05T07:08:09 with nano 500000000 and offset -330 prints
     * "2024-03-05T07:08:09.5-05:30". Years below 1000 are zero-padded to four digits.
     */
    @Override public String toString() {
        return String.format(
            Locale.ROOT,
            "%04d-%02d-%02dT%02d:%02d:%02d%s%s",
            m_year,
            m_month,
            m_day,
            m_hour,
            m_minute,
            m_second,
            formatNano(m_nano),
            formatOffset(m_hasOffset, m_offset)
        );
    }

    /**
     * The comparison is field by field, so the same instant written with different offsets, such
     * as 10:00+01:00 and 09:00Z, is not equal.
     */
    @Override public boolean equals(Object obj) {
        return (obj instanceof XSDateTime) && equals((XSDateTime)obj);
    }

    /**
     * Mixes exactly the fields that equals compares, so equal values hash alike.
     */
    @Override public int hashCode() {
        int hash = 7;
        hash = 47 * hash + this.m_year;
        hash = 47 * hash + this.m_month;
        hash = 47 * hash + this.m_day;
        hash = 47 * hash + this.m_hour;
        hash = 47 * hash + this.m_minute;
        hash = 47 * hash + this.m_second;
        hash = 47 * hash + this.m_nano;
        hash = 47 * hash + (this.m_hasOffset ? 1 : 0);
        hash = 47 * hash + this.m_offset;
        return hash;
    }

    /**
     * Uses the offset that the system default zone has at this moment.
     */
    public static XSDateTime now() {
        return of(OffsetDateTime.now());
    }

    /**
     * The offset is always UTC, so the result prints with Z.
     */
    public static XSDateTime of(Instant t) {
        return of(t.atOffset(ZoneOffset.UTC));
    }

    /**
     * No offset is stored, so toString omits the zone.
     */
    public static XSDateTime of(LocalDateTime ldt) {
        return new XSDateTime(ldt, null);
    }

    public static XSDateTime of(OffsetDateTime odt) {
        return new XSDateTime(odt.toLocalDateTime(), odt.getOffset());
    }

    /**
     * Only the offset in effect at that moment is kept; the zone's rules are not.
     */
    public static XSDateTime of(ZonedDateTime zdt) {
        return new XSDateTime(zdt.toLocalDateTime(), zdt.getOffset());
    }

    /**
     * Leaves the iterator just past the value so a caller can keep reading, and does not check for
     * trailing text. The day is validated against the year and month already read, which is why
     * the fragments must be parsed in this order.
     */
    public static XSDateTime parse(CharacterIterator it) throws ParseException {

        var year = parseYearFrag(it);
        consume(it, '-');
        var month = parseMonthFrag(it);
        consume(it, '-');
        var day = parseDayFrag(it, year, month);
        consume(it, 'T');

        int hour;
        int minute;
        int second;
        int nano;
        hour = parseHourFrag(it);
        if (hour < 24) {
            consume(it, ':');
            minute = parseMinuteFrag(it);
            consume(it, ':');
            second = parseSecondFrag(it);
            nano = parseNanoFrag(it);
        } else {
            // 24:00:00 denotes midnight at the start of the following day
            consumeRemainingEndOfDayFrag(it);
            // Rolls the date forward. For example, 2023-12-31T24:00:00 becomes
            // 2024-01-01T00:00:00, and 2024-02-28T24:00:00 becomes 2024-02-29T00:00:00.
            if (++day > daysPerMonth(year, month)) {
                day = 1;
                if (++month > 12) {
                    month = 1;
                    ++year;
                }
            }
            hour = minute = second = nano = 0;
        }

        var offset = parseTimeZoneFrag(it);
        return new XSDateTime(year, month, day, hour, minute, second, nano, offset);
    }

    /**
     * Unlike the iterator form, this rejects any characters left after the value.
     */
    public static XSDateTime parse(String str) throws ParseException {
        var it = new StringCharacterIterator(str);
        var v = parse(it);
        if (it.current() != CharacterIterator.DONE) {
            throw Util.gNewParseException(
                it,
                "end-of-string expected after valid date-time"
            );
        }
        return v;
    }

    public int year() {
        return m_year;
    }

    public Month getMonth() {
        return Month.of(m_month);
    }

    public int getMonthValue() {
        return m_month;
    }

    public int getDayOfMonth() {
        return m_day;
    }

    public int getHour() {
        return m_hour;
    }

    public int getMinute() {
        return m_minute;
    }

    public int getSecond() {
        return m_second;
    }

    public int getNanos() {
        return m_nano;
    }

    /**
     * Converts the stored minutes back to seconds. Returns null when the text had no zone, and a
     * zero offset for Z.
     */
    public ZoneOffset getOffset() {
        return m_hasOffset ? ZoneOffset.ofTotalSeconds(m_offset * 60) : null;
    }

    /**
     * other must not be null, because its fields are read directly.
     */
    public boolean equals(XSDateTime other) {
        return
            m_year == other.m_year &&
            m_month == other.m_month &&
            m_day == other.m_day &&
            m_hour == other.m_hour &&
            m_minute == other.m_minute &&
            m_second == other.m_second &&
            m_nano == other.m_nano &&
            m_hasOffset == other.m_hasOffset &&
            m_offset == other.m_offset;
    }

    /**
     * Creates the method reference on the first call and caches it in s_parser, so later calls
     * reuse it.
     */
    public static AttributeParser<XSDateTime> parser() {
        var p = s_parser;
        if (p == null)
            s_parser = p = XSDateTime::parse;
        return p;
    }

    // Formats the fractional seconds as ".ddd..." without trailing zeros.
    private static String formatNano(int nano) {
        assert nano >= 0 && nano <= (1000L * 1000L * 1000L) - 1;
        if (nano == 0)
            return "";
        // len starts at 10, room for '.' plus nine digits, and drops by one for each trailing zero
        // skipped. For 500000000, eight zeros leave len 2, giving ".5".
        var len = 10;
        for (;;) {
            var digit = nano % 10;
            nano /= 10;
            if (digit != 0) {
                var cs = new char[len];
                var idx = len - 1;
                // Fills digits right to left and stops at index 0, which is kept for the dot.
                do {
                    cs[idx] = (char)('0' + digit);
                    if (--idx == 0)
                        break;
                    digit = nano % 10;
                    nano /= 10;
                } while (true);
                cs[0] = '.';
                return new String(cs, 0, len);
            }
            --len;
        }
    }

    private static String formatOffset(boolean hasOffset, int offset) {
        assert offset >= -840 && offset <= 840;
        // A zero offset prints "Z" only if an offset was present; otherwise nothing is printed.
        if (offset == 0)
            return hasOffset ? "Z" : "";
        int sign;
        if (offset >= 0) {
            sign = '+';
        } else {
            sign = '-';
            offset = -offset;
        }
        // For example, -330 becomes "-05:30" and 60 becomes "+01:00".
        return String.format(Locale.ROOT, "%c%02d:%02d", sign, offset / 60, offset % 60);
    }

    /**
     * Accepts an optional minus sign and 4 to 9 digits. A year longer than four digits may not
     * start with 0, so "0999" passes but "02024" fails.
     */
    private static int parseYearFrag(CharacterIterator it) throws ParseException {
        var c = it.current();
        var neg = c == '-';
        if (neg) c = it.next();
        var asIs = c;
        var len = 0;
        var year = 0;
        while (CType.isAsciiDigit(c)) {
            // The tenth digit throws before it is added, which also keeps year within int range.
            if (len++ == 9)
                throw Util.gNewParseException(it, "year: too many digits");
            year = (year * 10) + (c - '0');
            c = it.next();
        }
        if (len < 4)
            throw Util.gNewParseException(it, "year: digit expected");
        if (len > 4 && asIs == '0') {
            // Rewinds to the first digit so the error points at the leading zero.
            it.setIndex(it.getIndex() - len);
            throw Util.gNewParseException(it, "year: illegal leading zero");
        }
        return neg ? -year : year;
    }

    private static int parseMonthFrag(CharacterIterator it) throws ParseException {
        return parseTwoDigitFrag(it, "month", 1, 12);
    }

    private static int parseDayFrag(CharacterIterator it, int year, int month) throws ParseException {
        // month is already in 1..12 here, so the upper bound is a real day count, and February 29
        // passes only in leap years.
        return parseTwoDigitFrag(it, "day", 1, daysPerMonth(year, month));
    }

    private static int parseHourFrag(CharacterIterator it) throws ParseException {
        // 24 is allowed only so that parse can take its end-of-day branch.
        return parseTwoDigitFrag(it, "hour", 0, 24);
    }

    private static int parseMinuteFrag(CharacterIterator it) throws ParseException {
        return parseTwoDigitFrag(it, "minute", 0, 59);
    }

    private static int parseSecondFrag(CharacterIterator it) throws ParseException {
        return parseTwoDigitFrag(it, "second", 0, 59);
    }

    // Digits beyond the ninth are accepted but ignored.
    private static int parseNanoFrag(CharacterIterator it) throws ParseException {
        // Without a '.' there is no fraction; after a '.' at least one digit is required.
        if (it.current() != '.')
            return 0;
        var len = 0;
        var nano = 0;
        for (char c; CType.isAsciiDigit(c = it.next()); ) {
            if (++len <= 9)
                nano = (nano * 10) + (c - '0');
        }
        if (len == 0)
            throw Util.gNewParseException(it, "second: digit expected after '.'");
        // Scales the digits to nanoseconds: ".5" gives 500000000 and ".123" gives 123000000.
        for (; len < 9; ++len)
            nano *= 10;
        return nano;
    }

    // Expects ":00:00" optionally followed by a fraction made of zeros only.
    private static void consumeRemainingEndOfDayFrag(CharacterIterator it) throws ParseException {
        var c = it.current();
        // Index 0 and index 3 must be ':', the rest '0', so the loop matches ":00:00". Each step
        // advances, leaving c on the character after.
        for (var i = 0; i < 6; ++i, c = it.next())
            if (c != ((i == 0 || i == 3) ? ':' : '0'))
                throw Util.gNewParseException(it, "'%c' expected in end-of-day fragment");
        // A fraction must start with '0' and may continue only with zeros. The iterator stops at
        // the first non-digit.
        if (c == '.') {
            if (it.next() != '0')
                throw Util.gNewParseException(it, "'0' expected after '.' in end-of-day fragment");
            for (char c2; CType.isAsciiDigit(c2 = it.next()); ) {
                if (c2 != '0')
                    throw Util.gNewParseException(it, "'0' expected in end-of-day-frag");
            }
        }
    }

    /**
     * Returns 0 for Z, null when no zone follows, and signed minutes otherwise; for example,
     * "-05:30" gives -330.
     */
    private static Short parseTimeZoneFrag(CharacterIterator it) throws ParseException {
        int sg;
        var c = it.current();
        if (c == 'Z') {
            it.next();
            return 0;
        } else if (c == '+') {
            sg = 1;
        } else if (c == '-') {
            sg = -1;
        } else {
            return null;
        }
        it.next();
        var hr = parseTwoDigitFrag(it, "TZ hour", 0, 14);
        consume(it, ':');
        // Minutes must be 00 when the hour is 14, so offsets end at ±14:00, matching
        // formatOffset's assertion.
        var min = parseTwoDigitFrag(it, "TZ minute", 0, (hr < 14) ? 59 : 0);
        return (short)(sg * ((hr * 60) + min));
    }

    /**
     * Reads exactly two ASCII digits and moves past both before the range check, so an
     * out-of-range error points after the number.
     */
    private static int parseTwoDigitFrag(CharacterIterator it, String what, int min, int max) throws ParseException {
        char c0;
        char c1;
        if (
            !CType.isAsciiDigit(c0 = it.current()) ||
            !CType.isAsciiDigit(c1 = it.next())
        ) {
            throw Util.gNewParseException(it, "%s: digit expected", what);
        }
        it.next();
        var n = ((c0 - '0') * 10) + (c1 - '0');
        if (n < min || n > max)
            throw Util.gNewParseException(it, "%s: out of range", what);
        return n;
    }

    private static void consume(CharacterIterator it, char c) throws ParseException {
        // The iterator advances only when the expected character matches.
        if (it.current() != c)
            throw Util.gNewParseException(it, "'%c' expected", c);
        it.next();
    }

    private static int daysPerMonth(int year, int month) {
        return switch (month) {
            case 1, 3, 5, 7, 8, 10, 12 -> 31;
            case 4, 6, 9, 11 -> 30;
            case 2 -> isLeapYear(year) ? 29 : 28;
            // -1 is returned for a month outside 1..12. parse validates the month before calling,
            // so it never receives -1.
            default -> -1;
        };
    }

    private static boolean isLeapYear(int year) {
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);
    }

    private static int clamp(int val, int min, int max) {
        return (val < min) ? min : (val > max) ? max : val;
    }

    private static volatile AttributeParser<XSDateTime> s_parser;
}
