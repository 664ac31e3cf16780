/*
 * Signals that a result set was used after being closed, always with the same fixed message.
 */
package egr.eai.fw.datastore;

public final class ClosedResultSetException
extends DataStoreException
{
    private static final long serialVersionUID = 5149365832713317277L;

    public ClosedResultSetException()
    {   super("result set has already been closed");
    }
}
