package egr.generic.rpc;

/**
 * An abstract class for all exceptions
 * used by the RPC mechanism to propagate
 * errors to the caller.
 */
public sealed abstract class RPCException
        extends Exception
        permits
        ReplyDecodingException,
        RequestEncodingException,
        RPCErrorException,
        RPCProtocolException,
        RPCTransportException {

    /** Serial version UID. */
    private static final long serialVersionUID = -6081971294003927870L;

    /**
     * Creates a new instance without detail message.
     * This constructor is meant for use by derived classes.
     */
    protected RPCException() {

    }

    /**
     * Creates a new instance with the given message.
     * This constructor is meant for use by derived classes.
     *
     * @param   msg                 Message describing the error.
     */
    protected RPCException(String msg) {
        super(msg);
    }

    /**
     * Creates a new instance with the given message
     * and with additional information keyed to a given
     * cause.
     * This constructor is meant for use by derived classes.
     *
     * @param   cause               The cause of the problem
     *                              described by <var>msg</var>.
     * @param   msg                 Message describing the error.
     */
    protected RPCException(Throwable cause, String msg) {
        // The cause comes first here, the reverse of Exception(String, Throwable), so subclasses
        // pass (cause, msg).
        super(msg, cause);
    }

    /**
     * Determines whether a client can ignore the thrown exception.<br><br>
     *
     * Generally, a client can ignore an internal error condition that did
     * not affect the integrity of the call. However, if the call failed because
     * the client passed incompatible data, it is likely that any further call
     * would meet with the same result, in which case it would be better for
     * the client to fix the error. However, if the problem was caused by a
     * temporary network failure or an exchange with the server failed,
     * the client can try the call again.
     * <br><br>
     *
     * A client is not allowed to ignore an exception if the
     * problem is caused by inconsistent state (i.e. the client itself has a
     * bug) or an illegal action (i.e. a security violation).
     *
     * @return  <i>Yes</i> if the client can ignore the exception,
     *          and <i>no</i> if the client must handle the problem.
     */
    public boolean isRecoverable() {
        // By default an RPC error may be ignored or retried. Subclasses override this: protocol
        // violations return false, and encoding or decoding failures defer to their cause.
        return true;
    }
}
