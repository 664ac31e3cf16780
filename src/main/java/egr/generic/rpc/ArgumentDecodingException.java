/*
 * An RPC error with one fixed message and no cause, used when the callee cannot turn a request's
 * encoded arguments into procedure arguments.
 */
package egr.generic.rpc;

/**
 * Exception returned when the callee cannot decode the arguments of a request.
 */
public final class ArgumentDecodingException extends RPCErrorException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = 5022371465096310724L;


    public ArgumentDecodingException ()
    {
        super("callee failed to decode procedure argument(s)");
    }
}
