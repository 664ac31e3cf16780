/*
 * Statistics exception for queue items that can't be decoded; its four constructors pass message,
 * message arguments and cause unchanged to StatsException.
 */
package egr.eai.fw.statistics;

public class StatsEventDecodingException extends StatsException
{
    private static final long serialVersionUID = -4503673421914933869L;
    
    public StatsEventDecodingException(String msg)
    {
        super(msg);
    }
    
    public StatsEventDecodingException(String msg, Object... args)
    {
        super(msg, args);
    }
    
    public StatsEventDecodingException(Throwable cause, String msg)
    {
        super(cause, msg);
    }
    
    public StatsEventDecodingException(Throwable cause, String msg, Object... args)
    {
        super(cause, msg, args);
    }
}
