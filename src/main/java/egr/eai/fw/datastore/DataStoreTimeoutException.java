/*
 * Timeout variant of TransientDataStoreException, so handlers of transient failures also catch it;
 * it takes a plain or formatted message, with or without a cause.
 */
package egr.eai.fw.datastore;

public class DataStoreTimeoutException
    extends TransientDataStoreException
{
    private static final long serialVersionUID = -26981060824029455L;

    public DataStoreTimeoutException(String msg)
    {   super(msg);
    }
    
    public DataStoreTimeoutException(String format, Object... args)
    {   super(format, args);
    }
    
    public DataStoreTimeoutException(Throwable cause, String msg)
    {   super(cause, msg);
    }
    
    public DataStoreTimeoutException(Throwable cause, String format, Object... args)
    {   super(cause, format, args);
    }
}
