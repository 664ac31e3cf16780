package egr.eai.fw.properties;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Strings;

import java.text.ParseException;

/**
 * Boolean-valued application property definition.
 */
public class BooleanPropertyDef extends PropertyDef<Boolean> {

	/**
	 * Constructor.
	 * @param key the property key.
	 * @param defaultValue the default value
	 */
	public BooleanPropertyDef(String key, boolean defaultValue) {
		super(key, defaultValue, false);
	}
	
	/** Implemented as {@link egr.generic.Strings#gParseBoolean(CharSequence) Strings.gParseBoolean(s)}. */
	@Override
	public Boolean parse(String s) throws ParseException {
		return Strings.gParseBoolean(s);
	}
	
	/**
	 * Implements {@link IPropertyDef#validate(Object)}.
	 * @param value the value to validate
	 * @return the boxed boolean value.
	 */
	@Override
	public Boolean validate(Object value) throws ArgumentException {
		// Any non-Boolean, null included, is rejected with a checked ArgumentException. Strings
		// are not converted here; callers go through parse first.
		if (!(value instanceof Boolean))
			throw new ArgumentException("value", "not a boolean");
		return (Boolean) value;
	}
	
	/** Implemented as <code>value.toString()</code>. */
	@Override
	public String format(Object value) {
		// Unlike validate, format throws unchecked exceptions: NullPointerException for null and
		// IllegalArgumentException for any other non-Boolean.
		if (value instanceof Boolean)
			return value.toString();
		
		if (value == null)
			throw new NullPointerException("value");
		
		throw new IllegalArgumentException("value: not a boolean");
	}
	
}
