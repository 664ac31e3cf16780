/*
 * Typed property definition: key, default value, read-only flag, and parsing from text, validation
 * and formatting.
 */
package egr.eai.fw;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;

import java.text.ParseException;

public interface IPropertyDef<T>
{
    String getKey();
    T getDefaultValue();
    boolean isReadOnly();
    T parse(final String text) throws ParseException;
    /**
     * Accepts any Object and returns it typed as T, or throws when it fails argument or range
     * checks.
     */
    T validate(final Object value) throws ArgumentException, ArgumentOutOfRangeException;
    String format(final Object value);
}
