package egr.generic.rpc;

/**
 * Exception returned when the program pointed to by the request is unknown.
 */
public final class ProgramUnavailableException extends RPCErrorException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = -3851769358229765810L;


    public ProgramUnavailableException ()
    {
        super("RPC program unavailable");
    }
}
