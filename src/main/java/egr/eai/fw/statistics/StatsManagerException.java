/*
 * Statistics exception declared by the event manager and sink for failed registering or posting;
 * all four constructors delegate unchanged to StatsException.
 */
package egr.eai.fw.statistics;

public class StatsManagerException extends StatsException
{
    private static final long serialVersionUID = -668526852001736429L;
    
    public StatsManagerException(String msg)
    {
        super(msg);
    }
    
    public StatsManagerException(String msg, Object... args)
    {
        super(msg, args);
    }
    
    public StatsManagerException(Throwable cause, String msg)
    {
        super(cause, msg);
    }
    
    public StatsManagerException(Throwable cause, String msg, Object... args)
    {
        super(cause, msg, args);
    }
}
