/*
 * Base exception of the statistics package, extending EAIException; each constructor hands its
 * message, arguments and cause straight to the matching superclass constructor.
 */
package egr.eai.fw.statistics;

import egr.eai.exceptions.EAIException;

public class StatsException extends EAIException
{
    private static final long serialVersionUID = 1499697718329986291L;

    public StatsException(String msg)
    {
        super(msg);
    }
    
    public StatsException(Throwable cause, String msg)
    {
        super(cause, msg);
    }
    
    public StatsException(String msg, Object... args)
    {
        super(msg, args);
    }
    
    public StatsException(Throwable cause, String msg, Object... args)
    {
        super(cause, msg, args);
    }
}
