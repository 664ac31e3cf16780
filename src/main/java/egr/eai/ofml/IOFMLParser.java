package egr.eai.ofml;

import egr.eai.util.TranslationMap;
import egr.generic.LanguageMap;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for OFML value notation. Each parse call reads from a string or a parse context and
 * builds Java objects.
 */
public interface IOFMLParser {
	/**
	 * The result is typed by expectedClass. The declared ClassCastException covers a parsed value
	 * of another type.
	 */
	public <T> T parse(Class<T> expectedClass,String str) throws IllegalArgumentException, ParseException, ClassCastException;

	/**
	 * Same as the two-argument form, with the charset of the input given explicitly.
	 */
	public <T> T parse(Class<T> expectedClass, String str, Charset cs) throws IllegalArgumentException, ParseException, ClassCastException;

	/**
	 * Parses from an existing context. allowArrays decides whether array notation is accepted
	 * here.
	 */
	public <T> T parse(Class<T> expectedClass, IOFMLParseContext pc, boolean allowArrays) throws IllegalArgumentException, ParseException, ClassCastException;

	/**
	 * Returns a sequence of values which are parsed as defined by the types in the
	 * given List. This method returns an the ArrayList of {@link java.lang.Object}s.
	 * The elements in this list are the {@link java.lang.Object}s represented by
	 * the format string as defined by the types in the lists <code>types</code>.
	 *
	 * The return value is an ArrayList with entries as defined by the types directly as Java
	 * objects. If the format string does specify a sequence of "null" values trailed by a type,
	 * only "null" values with that type are stored into the array list.  
	 * 
	 * Note the should not be too much rounding errors for Java to OFML conversation (try to stay
	 * within the representable ranges of double). Thus, do NOT use the normal arithmetic types!
	 * 
	 * The conversation from Java to OFML is made by the following rules:
	 * <ul>
	 * <li>ofml-null ↔ new null
	 * <li>ofml-bool ↔ new Boolean(_)
	 * <li>ofml-int ↔ new Integer(_)
	 * <li>ofml-long ↔ new Long(_)
	 * <li>ofml-float ↔ new Double(_) or new Float(_) (use BigDecimal for maximal precision)
	 * <li>ofml-string ↔ new String(_)
	 * <li>ofml-datetime ↔ new Date(_)
	 * </ul>
	 * 
	 * @param types the list containing a variable number of classes
	 * @param pc the parse context to read the values from
	 * @return the parsed arguments.
	 * @throws ParseException if the input could not be parsed
	 */
	public ArrayList<Object> parse(List<Class<?>> types, IOFMLParseContext pc) throws ParseException; 
	
	/**
	 * Parses a sequence whose elements are all of one type. allowNull decides whether null is
	 * accepted.
	 */
	public <T> List<T> parseSequence(Class<T> type, IOFMLParseContext pc, boolean allowNull) throws ParseException;

	/**
	 * Accepts either a plain string or a language map and returns a TranslationMap in both cases.
	 */
	public TranslationMap parseStringOrLanguageMap(IOFMLParseContext pc) throws ParseException;

	public TranslationMap parseLanguageMap(IOFMLParseContext pc, boolean allowNull) throws ParseException;

	/**
	 * Typed variant: each language maps to a value parsed as valueType.
	 */
	public <T> LanguageMap<T> parseLanguageMap(Class<T> valueType, IOFMLParseContext pc, boolean allowNull) throws ParseException;
}
