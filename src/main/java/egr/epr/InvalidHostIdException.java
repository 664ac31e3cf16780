/*
 * An EPRException that always carries the INVALID_HOSTID code with the caller's message.
 */
package egr.epr;

public class InvalidHostIdException extends EPRException
{
    private static final long serialVersionUID = -5073907633633603797L;
    
    public InvalidHostIdException(String msg) {
        super(EPRException.INVALID_HOSTID, msg);
    }
}
