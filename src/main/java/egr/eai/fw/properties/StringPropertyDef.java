package egr.eai.fw.properties;

import egr.eai.exceptions.ArgumentException;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.regex.Pattern;

/**
 * String-valued application property definition.
 */
public final class StringPropertyDef extends PropertyDef<String> {

	private final Pattern m_pattern;
	
	/**
     * Constructor.
     * <p>
     * Same semantics as calling the other constructor with argument {@code readOnly == false}.
     * 
     * @param key the property key.
	 * @param defaultValue the default value
	 */
	public StringPropertyDef(String key, String defaultValue) {
		// No pattern is set, so any string value is accepted.
		this(key, defaultValue, false);
	}
	
    /**
	 * Constructor.
	 * @param key the property key.
	 * @param defaultValue the default value.
	 * @param readOnly whether property is read-only.
	 */
	public StringPropertyDef(String key, String defaultValue, boolean readOnly) {
		super(key, defaultValue, readOnly);
		// Null means no pattern constraint. Only this constructor leaves the pattern unset.
		m_pattern = null;
	}

    /**
     * Constructor.
     * <p>
     * Same semantics as calling the other constructor with argument {@code readOnly == false}.
     * 
     * @param key the property key.
     * @param defaultValue the default value.
     * @param pattern the pattern to which the value must conform.
     * @see Pattern
     */
    @SuppressWarnings("null")
    public StringPropertyDef(String key, String defaultValue, String pattern) {
        this(key, defaultValue, false, pattern);
    }
    
	/**
	 * Constructor.
     * @param key the property key.
	 * @param defaultValue the default value.
     * @param readOnly whether property is read-only.
	 * @param pattern the pattern to which the value must conform.
	 * @see Pattern
	 */
	@SuppressWarnings("null")
    public StringPropertyDef(String key, String defaultValue, boolean readOnly, String pattern) {
		super(key, defaultValue, readOnly);
		// The pattern is compiled as given. A null pattern throws NullPointerException. An empty
		// pattern matches only the empty string, unlike StringListPropertyDef, where an empty
		// pattern accepts anything.
		m_pattern = Pattern.compile(pattern);
	}
	
	/** Implemented as {@link egr.generic.Strings#gParseCSVField(CharacterIterator, char, boolean) Strings.gParseCSVField(cit, CharacterIterator.DONE, true)}. */
	@Override
	public String parse(String s) throws ParseException {
		// DONE is passed as the separator, so the field runs to the end of input and commas are
		// literal.
		return Strings.gParseCSVField(new StringCharacterIterator(s), CharacterIterator.DONE, true);
	}
	
	/**
	 * Implements {@link IPropertyDef#validate(Object)}.
	 * @param value the value to validate
	 * @return the NFC-normalized string.
	 */
	@SuppressWarnings("null")
	@Override
	public String validate(Object value) throws ArgumentException {
		if (!(value instanceof String))
			throw new ArgumentException("value", "not a string");
		
		String s = (String) value;
		
		// The value is normalized to NFC before the pattern match, so the pattern must match the
		// composed form.
		if (!Normalizer.isNormalized(s, Normalizer.Form.NFC))
			s = Normalizer.normalize(s, Normalizer.Form.NFC);
		
		if (m_pattern != null && !m_pattern.matcher(s).matches())
			throw new ArgumentException("value", "does not match pattern '%s'", m_pattern);
		
		return s;
	}
	
	/** Formats the value as a CSV field, quoting it where needed. */
	@Override
	public String format(Object value) {
		// Null is reported as NullArgumentException, while any other non-String is reported as
		// IllegalArgumentException.
		if (!(value instanceof String))
			if (value == null)
				throw new NullArgumentException("value");
			else
				throw new IllegalArgumentException("value: not a string");
		
		String s = (String) value;
		
		int l = s.length();
		
		// The empty string is returned unquoted.
		if (l == 0)
			return s;
		
		char c;
		// A comma does not force quoting, because parse uses no separator. Only a leading quote or
		// leading or trailing ASCII space triggers quoting, so " a" becomes "\" a\"".
		if ((c = s.charAt(0)) != '"' && !CType.isAsciiSpace(c)
		    && !CType.isAsciiSpace(s.charAt(l - 1)))
			
			return s;

		// The extra 4 characters cover the two enclosing quotes plus two doubled quotes before the
		// builder has to grow.
		StringBuilder sb = new StringBuilder(l + 4);
		
		sb.append('"');
		
		for (int i = 0; i < l; i++) {
			c = s.charAt(i);
			if (c == '"') sb.append(c);
			sb.append(c);
		}
		
		sb.append('"');
		
		return sb.toString();
	}
	
}
