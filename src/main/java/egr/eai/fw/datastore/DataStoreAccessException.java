/*
 * General data store access error. Its four constructors pass a plain or formatted message, with
 * or without a cause, straight to DataStoreException, and the class is not final, so it can be
 * subclassed.
 */
package egr.eai.fw.datastore;

public class DataStoreAccessException
extends DataStoreException
{
    private static final long serialVersionUID = -6389886716883743525L;

    public DataStoreAccessException(String msg)
    {   super(msg);
    }
    
    public DataStoreAccessException(String format, Object... args)
    {   super(format, args);
    }
    
    public DataStoreAccessException(Throwable cause, String msg)
    {   super(cause, msg);
    }
    
    public DataStoreAccessException(Throwable cause, String format, Object... args)
    {   super(cause, format, args);
    }
}
