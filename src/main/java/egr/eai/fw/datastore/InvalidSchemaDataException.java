package egr.eai.fw.datastore;

/** Thrown if the data model does not fit the expected data model by some implementations. */
public final class InvalidSchemaDataException extends DataStoreException {

    private static final long serialVersionUID = -8411826494849875604L;

    /**
     * Only message constructors exist, so no cause can be chained.
     */
    public InvalidSchemaDataException(final String msg) {
        super(msg);
    }

    public InvalidSchemaDataException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }
}
