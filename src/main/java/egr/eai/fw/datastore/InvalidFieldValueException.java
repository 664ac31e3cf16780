/*
 * Signals a field value the data store rejects; the constructors pass a message or a format with
 * arguments, each optionally with a cause, to DataStoreException.
 */
package egr.eai.fw.datastore;

public class InvalidFieldValueException extends DataStoreException {

    private static final long serialVersionUID = -1589683843576961990L;

    public InvalidFieldValueException(final String msg) {
        super(msg);
    }

    public InvalidFieldValueException(final String msgFormat, final Object... args) {
        super(msgFormat, args);
    }

    public InvalidFieldValueException(final Throwable cause, final String msgFormat) {
        super(cause, msgFormat);
    }

    public InvalidFieldValueException(final Throwable cause, final String msgFormat, final Object... args) {
        super(cause, msgFormat, args);
    }
}
