/*
 * Checked exception that keeps the offending int value, readable through getValue(), with an
 * optional message passed to Exception.
 */
package egr.generic;

public class InvalidOrdinalEnumValueException extends Exception
{
    private static final long serialVersionUID = 7186669652174312247L;
    
    private final int m_value;
    
    public InvalidOrdinalEnumValueException(int value)
    {
        m_value = value;
    }
    
    public InvalidOrdinalEnumValueException(int value, String msg)
    {
        super(msg);
        m_value = value;
    }
    
    public int getValue()
    {
        return m_value;
    }
}
