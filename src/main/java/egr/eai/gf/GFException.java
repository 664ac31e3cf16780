/*
 * Abstract base for exceptions of the gf package, extending EAIException; its four constructors
 * forward message, arguments and cause unchanged.
 */
package egr.eai.gf;

import egr.eai.exceptions.EAIException;

public abstract class GFException extends EAIException
{
    private static final long serialVersionUID = -2689840478477709648L;
    
    public GFException(String msg)
    {
        super(msg);
    }
    
    public GFException(String msg, Object... args)
    {
        super(msg, args);
    }
    
    public GFException(Throwable cause, String msg)
    {
        super(cause, msg);
    }
    
    public GFException(Throwable cause, String msg, Object... args)
    {
        super(cause, msg, args);
    }
}
