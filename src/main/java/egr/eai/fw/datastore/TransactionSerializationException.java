package egr.eai.fw.datastore;

/**
 * Service transactions run correctly under the assumption it is running as if there aren't any concurrent transactions.
 * However, that is not always possible due to non-deterministic nature of (distributed) threads or other
 * non-deterministic factors.
 * <p>
 * This error is an indication that one of the assumptions the transaction had, based on the isolation level, did not
 * hold during the transaction.
 */
public class TransactionSerializationException extends TransientDataStoreException {

    /**
     * A TransientDataStoreException, so TransactionRunner reruns the whole transaction on it with
     * back-off until its retry limit. Workers must tolerate being run again.
     */
    private static final long serialVersionUID = 316660485065137209L;

    public TransactionSerializationException(final String msg) {
        super(msg);
    }

    public TransactionSerializationException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }

    public TransactionSerializationException(final Throwable cause, final String msgFormat) {
        super(cause, msgFormat);
    }

    public TransactionSerializationException(final Throwable cause, final String msgFormat, final Object... args) {
        super(cause, msgFormat, args);
    }
}
