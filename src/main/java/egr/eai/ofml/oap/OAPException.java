/*
 * Exception type for this package, extending OFMLException. Its constructors forward a plain
 * message or a format string with arguments, each with or without a cause.
 */
package egr.eai.ofml.oap;

import egr.eai.ofml.OFMLException;

public class OAPException extends OFMLException
{
    public OAPException(String msg) 
    {
        super(msg);
    }
    
    public OAPException(String format, Object... args) 
    {
        super(format, args);
    }
    
    public OAPException(Throwable cause, String msg) 
    {
        super(cause, msg);
    }
    
    public OAPException(Throwable cause, String format, Object... args) 
    {
        super(cause, format, args);
    }

    private static final long serialVersionUID = 8766802351636296674L;   
}
