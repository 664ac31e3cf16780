/*
 * Signals that a database import failed; both constructors require the underlying cause together
 * with a plain or formatted message.
 */
package egr.eai.fw.datastore;

public final class DatabaseImportFailedException
extends DataStoreException
{
    private static final long serialVersionUID = 1191083321154790080L;

    public DatabaseImportFailedException(Throwable cause, String msg)
    {   super(cause, msg);
    }
    
    public DatabaseImportFailedException(Throwable cause, String format, Object... args)
    {   super(cause, format, args);
    }
}
