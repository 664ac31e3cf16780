/*
 * Signals that a database to be created already exists; it takes a plain or formatted message and
 * no cause.
 */
package egr.eai.fw.datastore;

public class DatabaseAlreadyExistsException
extends DataStoreException
{
    private static final long serialVersionUID = -791260773557074770L;

    public DatabaseAlreadyExistsException(String msg)
    {   super(msg);
    }
    
    public DatabaseAlreadyExistsException(String format, Object... args)
    {   super(format, args);
    }
}
