package egr.generic.rpc;

import egr.generic.gdr.GDRDecodingException;

import java.util.Objects;

/**
 * Exception that is thrown when a valid reply cannot be
 * extracted from the reply data.
 */
public final class ReplyDecodingException
        extends RPCException {

    /** Serial version UID. */
    private static final long serialVersionUID = 402322640393822312L;

    /**
     * Creates a new instance.
     *
     * @param   e                   Decoding error obtained from the
     *                              failed operation.
     */
    public ReplyDecodingException(GDRDecodingException e) {
        // requireNonNull guarantees a cause. Throwable refuses initCause once a cause is set by
        // the constructor, so isRecoverable() always finds a GDRDecodingException.
        super(Objects.requireNonNull(e), "caller failed to decode reply message");
    }

    /**
     * Indicates whether it makes sense to retry the call.
     *
     * @return  The result of {@link GDRDecodingException#isRecoverable()}
     *          for the underlying decoding error.
     */
    @Override
    public boolean isRecoverable() {
        // The cast holds because the only constructor stores a GDRDecodingException as the cause.
        return ((GDRDecodingException) getCause()).isRecoverable();
    }
}
