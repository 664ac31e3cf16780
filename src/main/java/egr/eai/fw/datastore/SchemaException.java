/*
 * Abstract base for schema lookup errors such as unknown tables or columns, taking a fixed or
 * formatted message.
 */
package egr.eai.fw.datastore;

public abstract class SchemaException extends DataStoreException {

    private static final long serialVersionUID = -1718850146354702825L;

    protected SchemaException(final String msg) {
        super(msg);
    }

    protected SchemaException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }
}
