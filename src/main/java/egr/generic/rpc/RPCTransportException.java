package egr.generic.rpc;

/**
 * Base class for all client-side communication failures between the client
 * and the remote procedure. This class is used for temporary failures.
 */
public sealed class RPCTransportException
        extends RPCException
        permits
            HTTPClientTransportException {

    /** Serial version UID. */
    private static final long serialVersionUID = -5824943100182252929L;

    /**
     * Creates a new instance with the given error message.
     *
     * @param   msg                 Message describing the error.
     */
    public RPCTransportException(String msg) {
        // isRecoverable() is inherited and returns true, because transport failures are treated as
        // temporary and the call may be retried.
        super(msg);
    }

    /**
     * Creates a new instance with the given error message
     * that is keyed to a specific error cause.
     *
     * @param   cause               The cause of the exception.
     * @param   msg                 Message describing the error.
     */
    public RPCTransportException(Throwable cause, String msg) {
        // The cause comes first, matching the RPCException constructor rather than Exception's.
        super(cause, msg);
    }
}
