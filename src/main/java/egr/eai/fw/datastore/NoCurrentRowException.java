/*
 * Signals an access to row data while no row is current, with a fixed message.
 */
package egr.eai.fw.datastore;

public final class NoCurrentRowException extends DataStoreException {

    private static final long serialVersionUID = -7037719006515638490L;

    public NoCurrentRowException() {
        super("no current row");
    }
}
