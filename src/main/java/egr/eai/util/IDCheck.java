/*
 * Syntax checks for identifiers and codes used across the framework, each a static method with no
 * shared state. The isValid methods test a whole String and return a boolean. The parse methods
 * read a CharacterIterator from its current position and collect the longest run of accepted
 * characters. They leave the iterator on the first character they did not take, so a caller can
 * keep scanning from there. Manufacturer, brand and series ids share isValidId and parseId with a
 * per-character test passed as a method reference, and region and subdivision codes share one
 * iterator-based scanner.
 */
package egr.eai.util;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.epr.unicode.UCD;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;

//-------------------------------- PUBLIC SECTION ---------------------------------------------------

public final class IDCheck
	{
	//-------------------------------- nested type section ----------------------------------------------

	private interface IdCharTest
		{
		/**
		 * Per-character predicate; isValidId and parseId apply it to every character, so such an
		 * id's rule is entirely its character set.
		 */
		boolean	isValid(char c);

		} // IdCharTest

	//-------------------------------- constants section ------------------------------------------------

	//-------------------------------- class variables section --------------------------------------------

	//-------------------------------- constructors section -----------------------------------------------

	private IDCheck()
		{
		}

	//-------------------------------- public methods section ---------------------------------------------

	public static boolean isValidOFMLManufacturer(final String id)
		{
		int len = id.length();
		if (len == 0)
			{
			return false;
			}
		// The first character must be an ASCII letter and every later one a letter or digit, so
		// "A1b" passes and "1Ab" fails; an empty id was already rejected.
		if (!CType.isAsciiAlpha(id.charAt(0)))
			{
			return false;
			}
		for (int i = 1; i < len; ++i)
			{
			if (!CType.isAsciiAlNum(id.charAt(i)))
				{
				return false;
				}
			}
		return true;
		} // isValidOFMLManufacturer

	public static String parseOFMLManufacturer(final CharacterIterator it)
		{
		char c = it.current();
		// A non-letter start yields an empty string and leaves the iterator unmoved, so callers
		// detect a missing id by the empty result.
		if (!CType.isAsciiAlpha(c))
			{
			return "";
			}

		// Room for four characters at first, doubled on demand, so a seven-character id grows the
		// buffer once, from 4 to 8.
		char[] out = new char[4];
		int pos = 0;
		out[pos++] = c;

		// next() is called before each test, so on return the iterator sits on the first rejected
		// character, or DONE at the end of the text, and that character is not consumed.
		while (CType.isAsciiAlNum(c = it.next()))
			{
			if (pos == out.length)
				{
				out = Arrays.copyOf(out, pos << 1);
				}
			out[pos++] = c;
			}

		return new String(out, 0, pos);
		} // parseOFMLManufacturer

	public static boolean isValidOFMLProgram(final String id)
		{
		int len = id.length();
		if (len == 0)
			{
			return false;
			}

		final char c0 = id.charAt(0);
		// Program ids may also start with and contain an underscore, so "_base_2" passes.
		if (!(CType.isAsciiAlpha(c0) || c0 == '_'))
			{
			return false;
			}

		for (int i = 1; i < len; ++i)
			{
			final char c = id.charAt(i);
			if (!(CType.isAsciiAlNum(c) || c == '_'))
				{
				return false;
				}
			}
		return true;
		} // isValidOFMLProgram

	public static boolean isValidDistributionRegion(final String id)
		{
		int len = id.length();
		if (len == 0)
			{
			return false;
			}
		if (!CType.isAsciiAlpha(id.charAt(0)))
			{
			return false;
			}
		for (int i = 1; i < len; ++i)
			{
			if (!CType.isAsciiAlNum(id.charAt(i)))
				{
				return false;
				}
			}
		return true;
		} // isValidDistributionRegion

	public static String parseDistributionRegion(final CharacterIterator it)
		{
		char c = it.current();
		if (!CType.isAsciiAlpha(c))
			{
			return "";
			}

		char[] out = new char[4];
		int pos = 0;
		out[pos++] = c;

		while (CType.isAsciiAlNum(c = it.next()))
			{
			if (pos == out.length)
				{
				out = Arrays.copyOf(out, pos << 1);
				}
			out[pos++] = c;
			}

		return new String(out, 0, pos);
		} // parseDistributionRegion

	public static boolean isValidPriceProfileRegionId(final String id)
		{
		int len = id.length();
		if (len == 0)
			{
			return false;
			}

		if (!CType.isAsciiAlpha(id.charAt(0)))
			{
			return false;
			}

		for (int i = 1; i < len; ++i)
			{
			if (!CType.isAsciiAlNum(id.charAt(i)))
				{
				return false;
				}
			}
		return true;
		} // isValidPriceProfileRegionId

	public static boolean isValidConcernId(final String id)
		{
		int len = id.length();
		if (len == 0)
			{
			return false;
			}

		final char c0 = id.charAt(0);
		if (!CType.isAsciiAlpha(c0))
			{
			return false;
			}

		for (int i = 1; i < len; ++i)
			{
			final char c = id.charAt(i);
			// Underscores are allowed after the first character but not as the first, so "a_b"
			// passes and "_ab" fails.
			if (!(CType.isAsciiAlNum(c) || c == '_'))
				{
				return false;
				}
			}
		return true;
		} // isValidConcernId

	public static boolean isValidManufacturerId(final String id)
		{
		// Manufacturer ids are one or more ASCII letters or digits in any position, so a leading
		// digit is accepted here, unlike isValidOFMLManufacturer.
		return isValidId(id, IDCheck::isValidManufacturerIdChar);
		} // isValidManufacturerId

	public static String parseManufacturerId(final CharacterIterator it)
		{
		return parseId(it, IDCheck::isValidManufacturerIdChar);
		} // parseManufacturerId

	public static boolean isValidSeriesId(final String id)
		{
		return isValidId(id, IDCheck::isValidSeriesIdChar);
		} // isValidSeriesId

	public static boolean isValidBrandId(final String id)
		{
		// Brand ids follow exactly the manufacturer id rules.
		return isValidManufacturerId(id);
		} // isValidBrandId

	public static String parseBrandId(final CharacterIterator it)
		{
		return parseManufacturerId(it);
		} // parseBrandId

	public static boolean isValidCatalogName(final String str)
		{
		int len = str.length();
		if (len == 0) return false;

		char c = str.charAt(0);
		if (!CType.isAsciiLower(c))
			{
			return false;
			}

		for (int i = 1; i < len; ++i)
			{
			c = str.charAt(i);
			// A catalog name starts with a lower-case letter and continues with lower-case
			// letters, digits, '-' or '_', so "my-cat_2" passes and "My" fails.
			if (!(CType.isAsciiLower(c)
			   || CType.isAsciiDigit(c)
			   || c == '-'
			   || c == '_'))
				{
				return false;
				}
			}
		return true;
		} // isValidCatalogName

	public static boolean isValidCatalogId(final String id)
		{
		int len, pos;

		// A catalog id is a name, a '.' and a revision of one to nine digits after leading zeros:
		// "abc.007" skips "00", counts n = 1 and passes; an empty string returns false at once.
		for (len = id.length(), pos = 0; pos != len; )
			{
			char c = id.charAt(pos++);
			if (!CType.isAsciiLower(c)) return false;

			do
				{
				// Reaching the end before any '.' rejects the id, e.g. "abc".
				if (pos == len) return false;
				c = id.charAt(pos++);
				} while (CType.isAsciiLower(c)
					  || CType.isAsciiDigit(c)
				      || c == '_'
				      || c == '-');

			// The first character outside the name's character set must be the separator.
			if (c != '.') return false;

			// Leading zeros are skipped but the last character is always kept, so "abc.0" still
			// counts one digit and passes.
			while (pos + 1 < len && id.charAt(pos) == '0')
				{
				++pos;
				}

			int n = 0;

			do	{
				if (pos == len) break;
				c = id.charAt(pos++);
				if (!CType.isAsciiDigit(c)) return false;
				++n;
				} while (true);
			// "abc." has no revision digits and fails on n = 0; ten significant digits, as in
			// "a.1234567890", fail the upper bound.
			return n > 0 && n <= 9;
			} // for

		return false;
		} // isValidCatalogId

	public static String parseCatalogName(final CharacterIterator it)
		{
		char c = it.current();
		if (!CType.isAsciiAlpha(c))
			{
			return "";
			}

		// Sixteen characters are reserved up front and doubled as needed; the scan stops on the
		// first character that is not a letter, digit, '-' or '_', leaving the iterator there.
		char[] out = new char[16];
		int pos = 0;
		out[pos++] = c;

		while (CType.isAsciiAlNum(c = it.next())
			|| c == '-'
			|| c == '_')
			{
			if (pos == out.length)
				{
				out = Arrays.copyOf(out, pos << 1);
				}
			out[pos++] = c;
			}

		return new String(out, 0, pos);
		} // parseCatalogName

	public static int parseCatalogRevision(final CharacterIterator it)
		{
		char c = it.current();
		if (!CType.isAsciiDigit(c))
			{
			return -1;
			}

		// Leading zeros are consumed without being counted, so "0042" parses as 42 and "000" as 0.
		while (c == '0')
			{
			c = it.next();
			}

		int ver = 0;

		for (int n = 0; CType.isAsciiDigit(c); c = it.next())
			{
			// A tenth significant digit returns -2 with the iterator on that digit, which keeps
			// ver at no more than 999999999 and inside int range; -1 means the input did not start
			// with a digit.
			if (++n == 10)
				{
				return -2;
				}

			ver = ver * 10 + (c - '0');
			}

		return ver;
 		} // parseCatalogRevision

	public static boolean isValidISOLanguageCode(final String lang)
		{
		// Exactly two lower-case ASCII letters, e.g. "de"; country codes below need two upper-case
		// ones, e.g. "DE".
		return lang.length() == 2
			&& CType.isAsciiLower(lang.charAt(0))
			&& CType.isAsciiLower(lang.charAt(1));
		} // isValidISOLanguageCode

	public static boolean isValidISOCountryCode(final String country)
		{
		return country.length() == 2
			&& CType.isAsciiUpper(country.charAt(0))
			&& CType.isAsciiUpper(country.charAt(1));
		} // isValidISOCountryCode

	public static boolean isValidSubdivisionCode(final String code)
		{
		// Wrapping the string lets the shared scanner require the code to end exactly where the
		// pattern ends, at DONE.
		return isValidSubdivisionCode(new StringCharacterIterator(code));
		} // isValidSubdivisionCode
	
	public static boolean isValidRegionCode(final String code)
		{
		return isValidRegionCode(new StringCharacterIterator(code));
		} // isValidRegionCode

	public static boolean isValidOEX3PostalCode(final String code)
		{
		final int len = code.length();
		if (len == 0 || len > 10)
			{
			return false;
			}

		boolean alnum = false;

		for (int n = 0; n < len; ++n)
			{
			final char c = code.charAt(n);
			// alnum records whether the previous character was a letter or digit; a space or '-'
			// is allowed only right after one and resets it, so "AB-12 3" passes while "AB--1" and
			// "-12" fail.
			if (CType.isAsciiAlNum(c))
				{
				alnum = true;
				}
			else if (c != ' ' && c != '-')
				{
				return false;
				}
			else if (!alnum)
				{
				return false;
				}
			else
				{
				alnum = false;
				}
			}

		// A trailing separator leaves alnum false, so "1234-" fails.
		return alnum;
		} // isValidOEX3PostalCode

	public static boolean isValidCobraIdentifier(final String str)
		{
		return Strings.gIsAnsiCIdentifier(str);
		} // isValidCobraIdentifier

	public static String parseCobraIdentifier(final CharacterIterator it) throws ParseException
		{
		return Strings.gParseAnsiCIdentifier(it);
		} // parseCobraIdentifier

	public static boolean isValidCobraQualifiedName(final String str)
		{
		char ch;
		int n = 0, end = str.length();

		do	{
			// Each round needs room for "::" plus one identifier start, so "::a::b_1" passes while
			// "a::b", "::" and "" fail.
			if (n + 3 > end) return false;
			if (str.charAt(n++) != ':') return false;
			if (str.charAt(n++) != ':') return false;
			if (!(CType.isAsciiAlpha(ch = str.charAt(n++)) || ch == '_')) return false;
			while (n < end && (CType.isAsciiAlNum(ch = str.charAt(n)) || ch == '_')) ++n;
			} while (n < end);
		return true;
		} // isValidCobraQualifiedName

	public static boolean isValidSubsystemName(final String subSys)
		{
		final int len = subSys.length();
		int idx = 0;

		while (idx != len)
			{
			final char c = subSys.charAt(idx++);
			// Segments are separated by '.', each starting with a letter or '_' and continuing
			// with letters, digits or '_', e.g. "core.io_2".
			if (!(CType.isAsciiAlpha(c) || c == '_'))
				{
				return false;
				}

			char c1;
			do
				{
				if (idx == len)
					{
					return true;
					}
				} while (CType.isAsciiAlNum(c1 = subSys.charAt(idx++)) || c1 == '_');

			if (c1 != '.')
				{
				return false;
				}
			}

		// Reached only for an empty name or after a final '.', so "" and "a." fail.
		return false;
		} // isValidSubsystemName

	public static String validateUnicodeIdentifier(final String paramName, final String identifier)
		throws InvalidUnicodeIdentifierException
		{
		// A null identifier is reported with the parameter name before the shared validation runs.
		if (identifier == null)
			{
			throw new NullArgumentException(paramName);
			}

		// A null result marks the identifier invalid; otherwise the validation's result, not the
		// argument, is returned.
		final String tmp = Strings.gValidateUnicodeIdentifier(identifier);
		if (tmp == null)
			{
			throw new InvalidUnicodeIdentifierException(paramName, identifier);
			}

		return tmp;
		} // validateUnicodeIdentifier

	public static String validateUserNameOrPassword(final String paramName, final String str, boolean stored)
		throws ArgumentException
		{
		try
			{
			return Strings.gValidateUserNameOrPassword(str, stored);
			}
		catch (IllegalArgumentException e)
			{
			// The message of the validation failure is kept and the parameter name added.
			throw new ArgumentException(paramName, e.getMessage());
			}
		} // validateUserNameOrPassword

	public static boolean isValidDataDomain(final String str)
		{
		int len = str.length();

		// An empty data domain is accepted; otherwise it starts with an upper-case letter or '_'
		// and continues with upper-case letters, digits, '_' or '-'.
		if (len == 0)
			{
			return true;
			}

		char c0 = str.charAt(0);
		if (!CType.isAsciiUpper(c0)
		 && c0 != '_')
			{
			return false;
			}

		for (int i = 1; i < len; ++i)
			{
			final char c = str.charAt(i);
			if (!(CType.isAsciiUpper(c)
			   || CType.isAsciiDigit(c)
			   || c == '_'
			   || c == '-'))
				{
				return false;
				}
			}
		return true;
		} // isValidDataDomain

	public static boolean isValidProjectGroup(final String str)
		{
		char c;
		int p, n, len = str.length();

		// Each round checks the segment starting at n and leaves p on the character after it;
		// "AB.C-1" passes, while a trailing '.' ends the loop with n == len and falls through to
		// false, as does an empty string.
		for (n = 0; n != len; )
			{
			c = str.charAt(n);
			if (!(CType.isAsciiUpper(c) || c == '_'))
				{
				return false;
				}
			for (p = n + 1; p < len; ++p)
				{
				c = str.charAt(p);
				if (!(CType.isAsciiUpper(c) || CType.isAsciiDigit(c) || c == '_' || c == '-'))
					{
					break;
					}
				}
			if (p == len)
				{
				return true;
				}
			if (str.charAt(p) != '.')
				{
				return false;
				}
			n = p + 1;
			}

		return false;
		} // isValidProjectGroup

	//-------------------------------- package methods section --------------------------------------------

	//-------------------------------- protected methods section ------------------------------------------

	//-------------------------------- private methods section ------------------------------------------

	private static boolean isValidId(final String id, final IdCharTest idCharTest)
		{
		// Non-empty and every character, the first included, accepted by the test.
		int len = id.length();
		if (len == 0)
			{
			return false;
			}
		for (int i = 0; i < len; ++i)
			{
			if (!idCharTest.isValid(id.charAt(i)))
				{
				return false;
				}
			}
		return true;
		} // isValidId

	private static String parseId(final CharacterIterator it, final IdCharTest idCharTest)
		{
		char[] out = new char[4];
		int pos = 0;
		// No first-character rule applies; if the current character fails the test, "" is returned
		// with the iterator unmoved.
		char c = it.current();

		while (idCharTest.isValid(c))
			{
			if (pos == out.length)
				{
				out = Arrays.copyOf(out, pos << 1);
				}
			out[pos++] = c;
			c = it.next();
			}

		return new String(out, 0, pos);
		} // parseId

	private static boolean isValidManufacturerIdChar(final char c)
		{
		return CType.isAsciiAlNum(c);
		} // isValidManufacturerIdChar

	private static boolean isValidSeriesIdChar(final char c)
		{
		// the character class is taken from bits 3 to 5 of the UCD class
		final int charClass = UCD.getCharClass(c) & 0x38;
		// Masking with 0x38 leaves a multiple of 8 from 0 to 56; classes 8, 16 and 24 are accepted
		// outright, 40 and 32 except for the listed characters.
		switch (charClass)
			{
			case 8:
			case 16:
			case 24:
				return true;
			case 40:
				switch (c)
					{
					case '<': case '=': case '>': case '|':
						return false;
					default:
						return true;
					}
			case 32:
				switch (c)
					{
					case '*': case ',': case '/': case ':': case ';': case '?': case '\\': case '"':
						return false;
					default:
						return true;
					}
			}

		// Any class not matched above is rejected; the assertion expects only 48 or 56 here.
		assert charClass == 48
			|| charClass == 56;
		return false;
		} // isValidSeriesIdChar

	private static boolean isValidSubdivisionCode(CharacterIterator it)
		{
		// Two upper-case letters, '-' and a region code, e.g. "DE-BY"; each next() moves one step
		// forward.
		char c = it.current();
		if (!CType.isAsciiUpper(c))
			{
			return false;
			}

		c = it.next();
		if (!CType.isAsciiUpper(c))
			{
			return false;
			}

		c = it.next();
		if (c != '-')
			{
			return false;
			}

		// The character after '-' is passed in as the first region character, because the helper
		// only advances after testing.
		return isValidRegionCode(it, it.next());
		} // isValidSubdivisionCode

	private static boolean isValidRegionCode(CharacterIterator it)
		{
		return isValidRegionCode(it, it.current());
		} // isValidRegionCode

	private static boolean isValidRegionCode(CharacterIterator it, char c)
		{
		// Accepts one to three upper-case letters or digits followed by the end of the text, so
		// "12" and "ABC" pass while "ABCD" and "" fail.
		for (int n = 0; n < 3; ++n)
			{
			if (!(CType.isAsciiUpper(c) || CType.isAsciiDigit(c)))
				{
				// On the first non-matching character, succeed only if at least one character was
				// taken and that character is the end marker DONE.
				return n != 0 && c == CharacterIterator.DONE;
				}
			c = it.next();
			}

		// After three accepted characters the text must end, so a fourth character rejects the
		// code.
		return c == CharacterIterator.DONE;
		} // isValidRegionCode

	//-------------------------------- private classes, records section -----------------------------------

	//-------------------------------- properties section ---------------------------------------------------

	//-------------------------------- class variables section -------------------------------------------------

	//-------------------------------- class initializer section -----------------------------------------------

	//-------------------------------- instance variables section ---------------------------------------------

	} // IDCheck
