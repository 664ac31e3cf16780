package egr.generic;

import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Utility class to parse HTTP date formats.
 */
final class HTTPDateParser {
	/**
	 * Date components.
	 *
	 * A set of variables that store parts of a date (year, month, day-of-month).
	 */
	private int m_year, m_month, m_day;
	
	/**
	 * Time components.
	 *
	 * A set of variables that store parts of a time (hour, minute, second).
	 */
	private int m_hour, m_minute, m_second;
	
	/**
	 * The value of the current year is determined exactly once when this utility class is loaded.
	 */
	private static final int CURRENT_YEAR = DateTime.utcNow().getYear();
	
	/**
	 * Derived values used as threshold if a two-digit year must be unfolded for comparison.
	 */
	private static final int CURRENT_2DIGIT_YEAR = (CURRENT_YEAR % 100);
	/**
	 * For example, a current year ending in 37 gives a base 37 lower, to which two-digit years are
	 * added.
	 */
	private static final int CURRENT_CENTURY = (CURRENT_YEAR - CURRENT_2DIGIT_YEAR);
	
	/**
	 * Parses a date and time from a character iterator subrange.
	 *
	 * @param iter one or more characters
	 * @return parsed UTC date and time
	 * @exception OutOfRangeException parsed date is invalid
	 * @exception ParseException expected date or time not found
	 */
	DateTime parse(CharacterIterator iter) throws OutOfRangeException, ParseException {
		// The parsed fields live in instance state that each call overwrites, so one instance must
		// not parse on two threads at once. The weekday form selects the format: a full name means
		// RFC 850, a short name followed by ',' means RFC 1123, and anything else means asctime.
		int wday = weekday(iter);
		
		if (wday < 0) {
			// RFC 850.
			rfc850_date(iter);
		} else if (iter.current() == ',') {
			// RFC 1123.
			iter.next(); // consume ','
			
			rfc1123_date(iter);
		} else {
			// ANSI C standard.
			asctime_date(iter);
		}
		try {
			// Parsing checks fields only for digit count, and the weekday is never checked against
			// the date. An IllegalArgumentException from DateTime is rethrown as
			// OutOfRangeException at the index after the date.
			return new DateTime(m_year, m_month, m_day, m_hour, m_minute, m_second, 0, DateTimeKind.UTC);
		} catch (IllegalArgumentException exc) {
			throw new OutOfRangeException(exc.getMessage(), iter.getIndex());
		}
	}
	
	/**
	 * Parses an RFC 1123 formatted date.
	 *
	 * The leading weekday has been parsed before and the date format is aligned
	 * with <code>Sun, 06 Nov 1994 08:49:37 GMT</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException expected space or time not found
	 */
	private void rfc1123_date(CharacterIterator iter) throws ParseException {
		space(iter);
		
		date1(iter);
		space(iter);
		
		time(iter);
		space(iter);
		
		GMT(iter);
	}
	
	/**
	 * Parses an RFC 850 formatted date.
	 *
	 * The leading weekday has been parsed before and the date format is aligned
	 * with <code>Sunday, 06-Nov-94 08:49:37 GMT</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException expected comma, space or time not found
	 */
	private void rfc850_date(CharacterIterator iter) throws ParseException {
		comma(iter);
		space(iter);
		
		date2(iter);
		space(iter);
		
		time(iter);
		space(iter);
		
		GMT(iter);
	}
	
	/**
	 * Parses an ANSI C standard formatted date.
	 *
	 * The leading weekday has been parsed before and the date format is aligned
	 * with <code>Sun Nov  6 08:49:37 1994</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException expected space or time not found
	 */
	private void asctime_date(CharacterIterator iter) throws ParseException {
		space(iter);
		
		date3(iter);
		space(iter);
		
		time(iter);
		space(iter);
		
		// The asctime year is the last field; no time zone follows it.
		m_year = digit(iter, 4);
	}
	
	/**
	 * Parses a date in the format <code>DD MMM YYYY</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException invalid date component found
	 */
	private void date1(CharacterIterator iter) throws ParseException {
		m_day = digit(iter, 2);
		space(iter);
		
		m_month = month(iter);
		space(iter);
		
		m_year = digit(iter, 4);
	}
	
	/**
	 * Parses a date in the format <code>DD-MMM-YY</code>.
	 *
	 * The two-digit year is unfolded to the year closest to the current year.
	 *
	 * @param iter one or more characters
	 * @exception ParseException invalid date component found
	 */
	private void date2(CharacterIterator iter) throws ParseException {
		m_day = digit(iter, 2);
		minus(iter);
		
		m_month = month(iter);
		minus(iter);
		
		// The raw year is the current century plus the two digits, then moved by 100 if it lies
		// more than 50 years away. If the current year ends in 10, "95" first lands 85 years ahead
		// and so becomes 15 years earlier. A difference of exactly 50 or -50 is left unchanged.
		int year = CURRENT_CENTURY + digit(iter, 2);
		int yearDiff = (year - CURRENT_YEAR);
		
		if (yearDiff > 50) {
			year -= 100;
		} else if (yearDiff < -50) {
			year += 100;
		}
		m_year = year;
	}
	
	/**
	 * Parses a date in the format <code>MMM ( D | DD )</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException invalid date component found
	 */
	private void date3(CharacterIterator iter) throws ParseException {
		m_month = month(iter);
		space(iter);
		
		// asctime pads a one-digit day with a second space ("Nov  6"). space() already consumed
		// the first space, so another space means a one-digit day.
		int digits = iter.current() == ' ' ? 1 : 2;
		if (digits == 1) {
			iter.next(); // consume ' '
		}
		m_day = digit(iter, digits);
	}
	
	/**
	 * Parses a time of day in the format <code>hh:mm:ss</code>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException invalid time components found
	 */
	private void time(CharacterIterator iter) throws ParseException {
		m_hour = digit(iter, 2);
		colon(iter);
		
		m_minute = digit(iter, 2);
		colon(iter);
		
		m_second = digit(iter, 2);
	}
	
	/**
	 * Parses a range of characters and returns their weekday code.
	 *
	 * The result is one of the following values:
	 * <ul>
	 * <li> 1 : <em>Monday</em>
	 * <li> 2 : <em>Tuesday</em>
	 * <li> 3 : <em>Wednesday</em>
	 * <li> 4 : <em>Thursday</em>
	 * <li> 5 : <em>Friday</em>
	 * <li> 6 : <em>Saturday</em>
	 * <li> 7 : <em>Sunday</em>
	 * </ul>
	 *
	 * The returned weekday code is negative if the weekday is the full name instead of
	 * its three-letter tag (<em>Mon</em>, <em>Tue</em>, etc.) and otherwise is positive.
	 *
	 * @param iter one or more characters
	 * @return weekday code or negative code if weekday is the full name
	 * @exception ParseException not a weekday character sequence
	 */
	private int weekday(CharacterIterator iter) throws ParseException {
		char ch = iter.current();
		int tag = 0;
		
		if (CType.isAsciiUpper(ch)) {
			tag = ch;
			// tag packs up to three characters at 8 bits each, first character in the high byte.
			// The ASCII letter checks keep each character within one byte.
			if (CType.isAsciiLower(ch = iter.next())) {
				tag = (tag << 8) | ch;
				if (CType.isAsciiLower(ch = iter.next())) {
					tag = (tag << 8) | ch;
					ch = iter.next();
					
					int wday = 0;
					
					// tag holds the three letters packed into one integer
					switch (tag) {
						case 4616809: // "Fri"
							wday = 5;
							break;
						case 5074798: // "Mon"
							wday = 1;
							break;
						case 5464436: // "Sat"
							wday = 6;
							break;
						case 5469550: // "Sun"
							wday = 7;
							break;
						case 5531765: // "Thu"
							wday = 4;
							break;
						case 5535077: // "Tue"
							wday = 2;
							break;
						case 5727588: // "Wed"
							wday = 3;
							break;
							
						default: // not a weekday
							break;
					}
					if (wday != 0) {
						// A non-letter after the three letters, such as ',' or ' ', means the
						// short form. At end of text the iterator returns DONE, which is not
						// alphabetic, so the input may end here.
						if (Character.isAlphabetic(ch) == false) {
							return wday;
						}
						String longRest;
						int longRestLength;
						
						// remaining letters of the full weekday name
						switch (wday) {
							case 1:
								longRest = "day";
								break;
							case 2:
								longRest = "sday";
								break;
							case 3:
								longRest = "nesday";
								break;
							case 4:
								longRest = "rsday";
								break;
							case 5:
								longRest = "day";
								break;
							case 6:
								longRest = "urday";
								break;
							case 7:
								longRest = "day";
								break;
								
							default: // unreachable
								throw new AssertionError(wday);
						}
						longRestLength = longRest.length();
						
						int j = 0;
						while (j < longRestLength) {
							// The rest of the full name must follow exactly. A mismatch, or a
							// letter after the full name, rejects the weekday.
							if (ch != longRest.charAt(j)) {
								// not a weekday character sequence
								wday = 0;
								break;
							}
							ch = iter.next();
							j++;
						}
						if ((wday != 0) && (Character.isAlphabetic(ch) == false)) {
							// A negative value marks the full name, which parse treats as RFC 850.
							return -wday;
						}
					}
				}
			}
		}
		// The error index is where scanning stopped, not where the weekday started.
		throw new ParseException("invalid weekday", iter.getIndex());
	}
	
	/**
	 * Parses a range of characters and returns their month code.
	 *
	 * The result is an integer that indicates one of the following month codes
	 * (unrecognized month codes are rejected):
	 * <pre>
	 *  1 : <em>January</em>
	 *  2 : <em>February</em>
	 *  3 : <em>March</em>
	 *  4 : <em>April</em>
	 *  5 : <em>May</em>
	 *  6 : <em>June</em>
	 *  7 : <em>July</em>
	 *  8 : <em>August</em>
	 *  9 : <em>September</em>
	 * 10 : <em>October</em>
	 * 11 : <em>November</em>
	 * 12 : <em>December</em>
	 * </pre>
	 *
	 * @param iter one or more characters
	 * @return integer that indicates a month code
	 * @exception ParseException not a month character sequence
	 */
	private int month(CharacterIterator iter) throws ParseException {
		char ch = iter.current();
		int tag = 0;
		
		if (CType.isAsciiUpper(ch)) {
			tag = ch;
			if (CType.isAsciiLower(ch = iter.next())) {
				tag = (tag << 8) | ch;
				if (CType.isAsciiLower(ch = iter.next())) {
					tag = (tag << 8) | ch;
					// Requiring a non-letter after three letters rejects longer words such as
					// "Janu".
					if (Character.isAlphabetic(ch = iter.next()) == false) {
						// tag holds the three letters packed into one integer
						switch (tag) {
							case 4874606: // "Jan"
								return 1;
							case 4613474: // "Feb"
								return 2;
							case 5071218: // "Mar"
								return 3;
							case 4288626: // "Apr"
								return 4;
							case 5071225: // "May"
								return 5;
							case 4879726: // "Jun"
								return 6;
							case 4879724: // "Jul"
								return 7;
							case 4289895: // "Aug"
								return 8;
							case 5465456: // "Sep"
								return 9;
							case 5202804: // "Oct"
								return 10;
							case 5140342: // "Nov"
								return 11;
							case 4482403: // "Dec"
								return 12;
						}
					}
				}
			}
		}
		throw new ParseException("invalid month", iter.getIndex());
	}
	
	/**
	 * Parses the time zone information <em>GMT</em>.
	 *
	 * @param iter date and time character sequence
	 * @exception ParseException time zone <em>GMT</em> not found
	 */
	private void GMT(CharacterIterator iter) throws ParseException {
		// At end of text the iterator returns DONE, which is not alphabetic, so "GMT" may end the
		// input, while "GMTX" is rejected.
		if ((iter.current() != 'G')
			|| (iter.next() != 'M')
			|| (iter.next() != 'T')
			|| (Character.isAlphabetic(iter.next()) == true)) {
			throw new ParseException("'GMT' expected", iter.getIndex());
		}
	}
	
	/**
	 * Parses the single-character delimiter character <em>space</em>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException delimiter not found
	 */
	private static void space(CharacterIterator iter) throws ParseException {
		if (iter.current() != ' ') {
			throw new ParseException("' ' expected", iter.getIndex());
		}
		iter.next(); // consume space
	}
	
	/**
	 * Parses the single-character delimiter character <em>comma</em>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException delimiter not found
	 */
	private static void comma(CharacterIterator iter) throws ParseException {
		if (iter.current() != ',') {
			throw new ParseException("',' expected", iter.getIndex());
		}
		iter.next(); // consume comma
	}
	
	/**
	 * Parses the single-character delimiter character <em>minus</em>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException delimiter not found
	 */
	private static void minus(CharacterIterator iter) throws ParseException {
		if (iter.current() != '-') {
			throw new ParseException("'-' expected", iter.getIndex());
		}
		iter.next(); // consume minus
	}
	
	/**
	 * Parses the single-character delimiter character <em>colon</em>.
	 *
	 * @param iter one or more characters
	 * @exception ParseException delimiter not found
	 */
	private static void colon(CharacterIterator iter) throws ParseException {
		if (iter.current() != ':') {
			throw new ParseException("':' expected", iter.getIndex());
		}
		iter.next(); // consume colon
	}
	
	/**
	 * Parses a sequence of exactly the given number of ASCII digits.
	 *
	 * @param iter one or more characters
	 * @param digits expected number of digits to parse
	 * @return value of the parsed digits
	 * @exception ParseException too many or not enough digits found
	 */
	private static int digit(CharacterIterator iter, int digits) throws ParseException {
		int v = 0;
		char ch;
		
		// Reads every consecutive digit, not just the expected count, so a longer run fails
		// instead of being split.
		while (CType.isAsciiDigit(ch = iter.current())) {
			v = v * 10 + (ch - '0');
			digits--;
			iter.next(); // consume digit
		}
		if (digits != 0) {
			// For example, "123" with two digits expected leaves digits at -1 and reports "too
			// many digits" after the third digit. "1:" with two expected reports "ASCII digit
			// expected" at the ':'.
			String msg = (digits > 0) ? "ASCII digit expected" : "too many digits";
			throw new ParseException(msg, iter.getIndex());
		}
		return v;
	}
}
