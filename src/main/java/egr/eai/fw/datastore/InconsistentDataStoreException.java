package egr.eai.fw.datastore;

/** The persistent data store has been found in an inconsistent state, where the database itself seems corrupt. */
public final class InconsistentDataStoreException extends DataStoreAccessException {

    /**
     * Keep unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 2237515453137775600L;

    /**
     * This is a DataStoreAccessException, so handlers for that type also catch this one.
     */
    public InconsistentDataStoreException(final String msg) {
        super(msg);
    }

    public InconsistentDataStoreException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }

    public InconsistentDataStoreException(final Throwable cause, final String msgFormat) {
        super(cause, msgFormat);
    }

    public InconsistentDataStoreException(final Throwable cause, final String msgFormat, final Object... args) {
        super(cause, msgFormat, args);
    }
}
