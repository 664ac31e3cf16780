/*
 * Sealed base of the RPC error exceptions; the permits list fixes exactly which subclasses exist,
 * so pattern matching over them can be exhaustive.
 */
package egr.generic.rpc;

/**
 * Generic RPC-related exception.
 */
public sealed abstract class RPCErrorException extends RPCException
        permits ArgumentDecodingException, InternalRPCError, ProcedureFailureException, ProcedureMismatchException, ProcedureUnavailableException, ProgramUnavailableException, ResultEncodingException, UserFaultException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = -428046939496786663L;

    protected RPCErrorException () {}

    protected RPCErrorException (String msg)
    {
        super(msg);
    }
}
