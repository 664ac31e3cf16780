package egr.eai.fw.properties;

import egr.eai.exceptions.ArgumentException;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String list-valued application property definition.
 * <p>
 * Values are CSV-encoded <u>without</u> a header line.
 */
public final class StringListPropertyDef extends PropertyDef<List<String>> {

	/**
	 * Null means that any element value is accepted.
	 */
	private final Pattern m_pattern;
	
	/**
	 * Constructor.
     * @param key the property key.
	 * @param defaultValue the default value.
	 * @param pattern the pattern to which each list element must conform, or the empty string,
	 *        which means: any pattern (i.e. all) will be conform.
	 * @see {@link Pattern}
	 */
	@SuppressWarnings("null")
	public StringListPropertyDef(String key, List<String> defaultValue, String pattern) {
		super(key, Immutable.copy(defaultValue), false);
		
		// An empty pattern means that any element value is accepted. A null pattern throws
		// NullPointerException here.
		if (pattern.isEmpty())
			m_pattern = null;
		else
			m_pattern = Pattern.compile(pattern);
	}
	
	/** Parses comma-separated fields with {@link egr.generic.Strings#gParseCSVField(CharacterIterator, char, boolean) Strings.gParseCSVField(cit, ',', true)}. */
	@Override
	public List<String> parse(String s) throws ParseException {
		// The array starts with 4 slots and doubles whenever it is full: 4, 8, 16 and so on.
		String[] a = new String[4];
		int n = 0;
		
		CharacterIterator cit = new StringCharacterIterator(s);
		
		char c;
		// Leading ASCII whitespace is skipped, so empty or blank input returns an empty list
		// rather than a list with one field.
		for (c = cit.current(); CType.isAsciiSpace(c); c = cit.next())
			;
		
		if (c == CharacterIterator.DONE)
			return Immutable.<String>emptyList();
		
		for(;;) {
			if (n == a.length)
				a = Arrays.copyOf(a, a.length * 2);
			
			a[n++] = Strings.gParseCSVField(cit, ',', true);
			
			c = cit.current();
			
			// The loop stops at the first character after a field that is not a comma. The assert
			// expects that character to be the end of input.
			if (c != ',')
				break;
			
			cit.next();
		}

		assert c == CharacterIterator.DONE;
		
		// Only the first n slots are exposed. Trailing unused capacity is not part of the list.
		return Immutable.wrap(a, n);
	}
	
	/**
	 * Implements {@link IPropertyDef#validate(Object)}.
	 * @param value the value to validate
	 * @return the list of NFC-normalized strings.
	 */
	@SuppressWarnings("null")
	@Override
	public List<String> validate(Object value) throws ArgumentException {
		// A non-list is rejected, and so is any element that is not a String. Indexes in the
		// messages are zero-based.
		if (!(value instanceof List))
			throw new ArgumentException("value", "not a list (of strings)");
		
		List<?> elements = (List<?>) value;
		int n = elements.size();
		
		String[] a = new String[n];
        for (int i = 0; i < n; ++i) {
            Object o = elements.get(i);

            if (!(o instanceof String))
                throw new ArgumentException("value", "element at index %d is not a string", i);

            String s = (String) o;
            
            // Elements are normalized to NFC before the pattern check, so the pattern sees and
            // must match the composed form. The isNormalized test skips building a new string when
            // the element is already NFC.
            if (!Normalizer.isNormalized(s, Normalizer.Form.NFC))
                s = Normalizer.normalize(s, Normalizer.Form.NFC);

            if (m_pattern != null && !m_pattern.matcher(s).matches())
                throw new ArgumentException("value", "element at index %d does not match pattern '%s'", i, m_pattern);

            a[i] = s;
        }

		return Immutable.wrap(a);
	}
	
	/** Formats the elements as comma-separated CSV fields, quoting fields where needed. */
	@Override
	public String format(Object value) {
		if (!(value instanceof List))
			if (value == null)
				throw new NullPointerException("value");
			else
				throw new IllegalArgumentException("value: not a list (of strings)");
				
		List<?> elements = (List<?>) value;
		
		int n = elements.size();
		
		// An empty list formats as "", which parse reads back as an empty list. A list holding a
		// single empty string also formats as "".
		if (n == 0)
			return "";
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < n; ++i) {
            if (i != 0)
                sb.append(',');

            Object o = elements.get(i);

            if (!(o instanceof String))
                throw new IllegalArgumentException("value: element at index " + i + " is not a string");

            String s = (String) o;
            int l = s.length();
            
            // An empty element is written as nothing between the commas. For example, a, "" and b
            // format as a,,b.
            if (l <= 0)
                continue;
       
            char c0 = s.charAt(0);
            
            // An element is written raw unless it starts with a quote, starts or ends with ASCII
            // space, or contains a comma. Otherwise it is quoted, with each embedded quote
            // doubled, so a,"b becomes "a,""b". A value like a"b stays raw.
            if (c0 != '"' && !CType.isAsciiSpace(c0) && !CType.isAsciiSpace(s.charAt(l - 1))
                          && s.indexOf(',') == -1)
                sb.append(s);

            else {
                sb.append('"');

                for (int j = 0; j < l; j++) {
                    char c = s.charAt(j);
                    if (c == '"') sb.append(c);
                    sb.append(c);
                }

                sb.append('"');
            }
        }

		return sb.toString();
	}
}
