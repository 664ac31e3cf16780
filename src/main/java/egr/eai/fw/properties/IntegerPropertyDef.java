package egr.eai.fw.properties;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.generic.Strings;

import java.text.ParseException;

/**
 * Integer-valued application property definition.
 */
public final class IntegerPropertyDef extends PropertyDef<Integer> {

	private final int m_minValue;
	private final int m_maxValue;
	
	/**
	 * Constructor. The value range is unbounded.
	 * @param key the property key.
	 * @param defaultValue the default value
	 */
	public IntegerPropertyDef(String key, int defaultValue) {
		super(key, defaultValue, false);
		// The full int range is used, so the range check in validate never rejects an Integer
		// here.
		m_minValue = Integer.MIN_VALUE;
		m_maxValue = Integer.MAX_VALUE;
	}
	
    /**
     * Constructor. The value range is bounded by explicit values.
     * @param key the property key.
	 * @param defaultValue the default value.
	 * @param minValue the property minimum value.
	 * @param maxValue the property maximum value.
	 * @throws IllegalArgumentException if {@code minValue > maxValue}.
	 */
	public IntegerPropertyDef(String key, int defaultValue, int minValue, int maxValue) {
		super(key, defaultValue, false);
		
		// Equal bounds are allowed and permit exactly one value.
		if (minValue > maxValue)
			throw new IllegalArgumentException("minValue > maxValue");
		
		m_minValue = minValue;
		m_maxValue = maxValue;
	}
	
	/** Implemented as {@link egr.generic.Strings#gParseInt(CharSequence) Strings.gParseInt(s)}. */
	@Override
	public Integer parse(String s) throws ParseException {
		return Strings.gParseInt(s);
	}
	
	/**
	 * Implements {@link IPropertyDef#validate(Object)}.
	 * @param value the value to validate
	 * @return the boxed integer value.
	 */
	@Override
	public Integer validate(Object value) throws ArgumentException {
		// Only Integer is accepted. A Long or Short is rejected even when its value fits the
		// range.
		if (!(value instanceof Integer))
			throw new ArgumentException("value", "not an integer");
		
		Integer i = (Integer) value;
		
		// Both bounds are inclusive. For a range of 1 to 10, the values 1 and 10 pass and the
		// values 0 and 11 throw.
		if (i < m_minValue || i > m_maxValue)
			throw new ArgumentOutOfRangeException("value", value);
		
		return i;
	}
	
	/** Implemented as <code>value.toString()</code>. */
	@Override
	public String format(Object value) {
		if (value instanceof Integer)
			return value.toString();
		
		if (value == null)
			throw new NullPointerException("value");
		
		throw new IllegalArgumentException("value: not an integer");
	}
	
}
