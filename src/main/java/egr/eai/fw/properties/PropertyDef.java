package egr.eai.fw.properties;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IPropertyDef;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/** General application property definition.
 * @param <T> the property value type.
 */
public abstract class PropertyDef<T> implements IPropertyDef<T> {
	
	private final String m_key;
	private final T      m_defaultValue;
	private final boolean  m_readOnly;
	
	protected PropertyDef(String key, T defaultValue, boolean readOnly) {
		// The key is checked before the default value, so an invalid key is reported even when the
		// default is also null.
		key = validatePropertyKey(key);
		
		if (defaultValue == null)
			throw new NullArgumentException("defaultValue");
		
		m_key          = key;
		m_defaultValue = defaultValue;
		m_readOnly     = readOnly;
	}
	
	@Override
	public final String getKey() {
		return m_key;
	}
	
	@Override
	public final T getDefaultValue() {
		return m_defaultValue;
	}
	
	@Override
	public final boolean isReadOnly() {
		return m_readOnly;
	}
	
	public abstract T parse(String s) throws ParseException;
	
	public abstract T validate(Object value) throws ArgumentException;
	
	public abstract String format(Object value);
	
	/**
	 * Validates a property key.
	 * @param key the key to validate.
	 * @return the key.
	 * @throws NullArgumentException if {@code key == null}.
	 * @throws IllegalArgumentException if {@code key} is an invalid property key.
	 */
	private static String validatePropertyKey(String key) {
		// Reads identifiers from the key. After each one, the iterator must be at the end or on a
		// '.'. Any other character raises a ParseException at that index, which is rethrown as
		// IllegalArgumentException with the ParseException as its cause.
		if (key == null)
			throw new NullArgumentException("key");
		
		// Allow Unicode identifiers, separated by '.'.
		
		try {
			// The result is rebuilt from the parsed identifiers and dots, and that rebuilt string
			// is returned rather than the argument.
			StringBuilder sb = new StringBuilder(key.length());
			
			CharacterIterator cit = new StringCharacterIterator(key);
			
			for (;;) {
				String name = Strings.gParseUnicodeIdentifier(cit, false);
				
				sb.append(name);
				
				int c = cit.current();
				
				if (c == CharacterIterator.DONE)
					break;
				
				if (c != '.')
					throw new ParseException("'.' expected", cit.getIndex());
				
				sb.append((char) c);
				
				// Step past the dot so that the next identifier parse starts on its first
				// character.
				cit.next();
			}
			
			return sb.toString();
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("invalid property key: " + key, e);
		}
	}
}
