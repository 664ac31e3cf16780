package egr.eai.basket.export;

import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.server.ServerBase;
import egr.generic.CType;
import egr.generic.Strings;

import java.net.URI;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/**
 * Implements a vanilla export setup.
 */
public abstract class AbstractExportSetup
	implements IExportSetup
{
	/**
	 * Constructs an abstract export setup.
	 */
	protected AbstractExportSetup()
	{
	}

	//
	// Export_setup interface
	//

	@Override
	abstract public URI getId();

	@Override
	abstract public boolean getHideSubArticles();

	@Override
	abstract public boolean dependsOnServerBase();

	@Override
	abstract public ServerBase getServerBase();

	//
	// Protected methods
	//

	/**
	 * Parses an integer option field and checks that it is within the bounds of a minimum value and a maximum
	 * value (both inclusive).
	 * 
	 * @param optKey
	 *    option key of the integer value to be parsed
	 * 
	 * @param optValue
	 *    string field containing the integer value to be parsed
	 * 
	 * @param minValue
	 *    minimum value (inclusive)
	 * 
	 * @param maxValue
	 *    maximum value (inclusive)
	 * 
	 * @return	parsed integer
	 * 
	 * @throws ParseException
	 *    if the integer value could not be parsed
	 * 
	 * @throws ArgumentOutOfRangeException
	 *    if the parsed value is out of bounds
	 */
	protected static int parseInteger(String optKey, String optValue, int minValue, int maxValue)
		throws ParseException, ArgumentOutOfRangeException
	{
		// Both bounds are inclusive. On failure the reported parameter is always "options", and
		// the option key appears only in the message.
		int value = Strings.gParseInt(optValue);
		if (value < minValue || value > maxValue)
			throw new ArgumentOutOfRangeException("options", value, "value of option '%s' is out of range", optKey);
		return value;
	}

	/**
	 * Parses a double value and rejects NaN and infinite values.
	 * 
	 * @param str
	 *    string to be parsed containing a double value
	 * 
	 * @return	double value contained in string
	 * 
	 * @throws ParseException
	 *    if the double value could not be parsed, or it is NaN, infinite or out-of-range
	 */
	protected static double parseDouble(String str)
		throws ParseException
	{
		double result = Strings.gParseDouble(str);
		// The error offset is the string length without trailing ASCII blanks, so it points just
		// past the last non-blank character; a 7-character string ending in two blanks reports
		// offset 5.
		if (!Double.isFinite(result)) {
			// strip whitespace characters at end of string
			int index = str.length();
			while (index > 0 && CType.isAsciiSpace(str.charAt(index - 1)))
				index--;
			throw new ParseException("double value is NaN, infinite or out-of-range", index);
		}
		return result;
	}

	/**
	 * Parses a double value and checks that it is within the bounds of a minimum value and
	 * a maximum value (both inclusive).
	 * 
	 * @param optKey
	 *    option key of the double value to be parsed
	 * 
	 * @param optValue
	 *    string field containing the double value to be parsed
	 * 
	 * @param minValue
	 *    minimum value (inclusive)
	 * 
	 * @param maxValue
	 *    maximum value (inclusive)
	 * 
	 * @return	parsed double value
	 * 
	 * @throws ParseException
	 *    if the double value could not be parsed
	 * 
	 * @throws ArgumentOutOfRangeException
	 *    if the parsed value is out of bounds
	 */
	protected static double parseDouble(String optKey, String optValue, double minValue, double maxValue)
		throws ParseException, ArgumentOutOfRangeException
	{
		double value = parseDouble(optValue);
		// NaN would pass both comparisons unnoticed, but parseDouble has already rejected it, so
		// only finite values reach this range check.
		if (value < minValue || value > maxValue)
			throw new ArgumentOutOfRangeException("options", value, "value of option '%s' is out of range", optKey);
		return value;
	}

	/**
	 * Parses a double value and checks that it is not less than a minimum value.
	 * 
	 * @param optKey
	 *    option key of the double value to be parsed
	 * 
	 * @param optValue
	 *    string field containing the double value to be parsed
	 * 
	 * @param minValue
	 *    minimum value (inclusive)
	 * 
	 * @return	parsed double value
	 * 
	 * @throws ParseException
	 *    if the double value could not be parsed
	 * 
	 * @throws ArgumentOutOfRangeException
	 *    if the parsed value is out of bounds
	 */
	protected static double parseDouble(String optKey, String optValue, double minValue)
		throws ParseException, ArgumentOutOfRangeException
	{
		// An upper bound of positive infinity accepts every finite value at or above minValue.
		return parseDouble(optKey, optValue, minValue, Double.POSITIVE_INFINITY);
	}

	/**
	 * Parses a double value from a character iterator and rejects NaN and infinite values.
	 * 
	 * @param it
	 *    character position iterator having attached double value sequence to parse
	 *    
	 * @return	parsed double value
	 * 
	 * @throws ParseException
	 *    if the double value could not be parsed or if it is NaN, infinite or out-of-range
	 */
	protected static double parseDouble(CharacterIterator it)
		throws ParseException
	{
		double result = Strings.gParseDouble(it);
		// The reported offset is the iterator position after the parse attempt.
		if (!Double.isFinite(result))
			throw new ParseException("double value is NaN, infinite or out-of-range", it.getIndex());
		return result;
	}

	/**
	 * Parses a layer control string and converts it into its internal representation.
	 * <p>
	 * In the internal representation, layer names are enclosed in single quotes. Single quotes
	 * are escaped by doubling them. All other characters remain untouched.
	 * 
	 * @param str
	 *    layer control string
	 * 
	 * @return	layer control re-formatted for internal use
	 * 
	 * @throws ParseException
	 *    if the layer control string has an invalid syntax
	 */
	protected static String parseLayerControl(String str)
		throws ParseException
	{
		CharacterIterator it = new StringCharacterIterator(str);
		char c = it.current();
		// An empty string is returned unchanged.
		if (c == CharacterIterator.DONE)
			return str;
		// The extra ten characters are headroom for the quotes and doubled quotes added below.
		StringBuilder sb = new StringBuilder(str.length() + 10);
		// The prefix is recognized only at the start; a later '*' or '!' fails with "'+' or '-'
		// expected".
		if (c == '*' || c == '!') { // optional prefix (exactly one accepted)
			sb.append(c);
			c = it.next();
		}
		// Every term must begin with '+' or '-'. No separators or blanks are accepted between
		// terms.
		while (c != CharacterIterator.DONE) {
			if (c == '+' || c == '-') {
				// quoted layer name, optionally followed by 'r' and/or 'i' flags
				sb.append(c);
				c = it.next();
				// The layer name may be quoted with either quote character, and the output always
				// uses single quotes.
				if (c != '\'' && c != '"')
					throw new ParseException("''' or '\"' expected", it.getIndex());
				String expr = Strings.gParseSQLString(it, c);
				boolean isRegEx = false;
				boolean isIgnoreCase = false;
				// Flags are read from it.current(), so the string parser must leave the iterator
				// on the character after the closing quote.
				c = it.current();
				// Flags may appear in any order and may repeat ("ir", "rr"), but each is written
				// at most once, 'r' before 'i'.
				for (;;) {
					if (c == 'r') { // regex
						isRegEx = true;
						c = it.next();
					} else if (c == 'i') { // ignore case
						isIgnoreCase = true;
						c = it.next();
					} else
						break;
				}
				// The name is re-quoted with embedded single quotes doubled: +"it's"i becomes
				// +'it''s'i.
				sb.append('\'');
				for (int i = 0, lim = expr.length(); i < lim; i++) {
					char ch = expr.charAt(i);
					if (ch == '\'')
						sb.append(ch);
					sb.append(ch);
				}
				sb.append('\'');
				if (isRegEx)
					sb.append('r');
				if (isIgnoreCase)
					sb.append('i');
			} else
				throw new ParseException("'+' or '-' expected", it.getIndex());
		}
		return sb.toString();
	}
}
