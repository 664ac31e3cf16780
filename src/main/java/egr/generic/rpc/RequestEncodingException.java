package egr.generic.rpc;

import egr.generic.gdr.GDREncodingException;

import java.util.Objects;

/**
 * Exception used to report that a caller cannot encode
 * a request (i.e. a method's input arguments) for RPC.
 */
public final class RequestEncodingException
        extends RPCException {

    /** Serial version UID. */
    private static final long serialVersionUID = 7963055120931763290L;

    /**
     * Creates a new instance.
     *
     * @param   e                   Encoding error obtained from the
     *                              failed operation.
     */
    public RequestEncodingException(GDREncodingException e) {
        // requireNonNull guarantees a cause, and Throwable refuses a later initCause, so
        // isRecoverable() always finds a GDREncodingException.
        super(Objects.requireNonNull(e), "caller failed to encode request message");
    }

    /**
     * Indicates whether the failed operation can be retried.
     *
     * @return  The result of {@link GDREncodingException#isRecoverable()}
     *          for the underlying encoding error.
     */
    @Override
    public boolean isRecoverable() {
        // The cast holds because the only constructor stores a GDREncodingException as the cause.
        return ((GDREncodingException) getCause()).isRecoverable();
    }
}
