package egr.generic.rpc;

/**
 * Exception returned when the program has a procedure with given name
 * but the procedure type (one-way or normal) in the caller request does
 * not match that defined in the remote program.
 */
public final class ProcedureMismatchException extends RPCErrorException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = -6396301478727716276L;


    public ProcedureMismatchException ()
    {
        // Fixed message; it carries neither the procedure name nor the expected call type.
        super("request type mismatch");
    }
}
