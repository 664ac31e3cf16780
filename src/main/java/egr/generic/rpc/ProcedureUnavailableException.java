package egr.generic.rpc;

/**
 * Exception returned when the program does not support the procedure.
 */
public final class ProcedureUnavailableException extends RPCErrorException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = 8886687108584211822L;


    public ProcedureUnavailableException ()
    {
        // Fixed message; the missing procedure's name or ID is not included.
        super("RPC procedure unavailable");
    }
}
