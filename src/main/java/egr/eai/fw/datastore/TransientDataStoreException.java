package egr.eai.fw.datastore;

/**
 * An transient error happened during the database operation, at no fault of ours. It is often possible to retry the
 * same operation with the same data but with or without modifications. If the same exact operation is retired, then the
 * error might re-occur.
 */
public class TransientDataStoreException extends DataStoreException {

    /**
     * TransactionRunner retries on this type and its subclasses. Any other DataStoreException
     * propagates at the first occurrence.
     */
    private static final long serialVersionUID = 760087148962458121L;

    public TransientDataStoreException(final String msg) {
        super(msg);
    }

    public TransientDataStoreException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }

    public TransientDataStoreException(final Throwable cause, final String msgFormat) {
        super(cause, msgFormat);
    }

    public TransientDataStoreException(final Throwable cause, final String msgFormat, final Object... args) {
        super(cause, msgFormat, args);
    }
}
