/*
 * Abstract base of the data store exceptions, extending EAIException. It cannot be thrown
 * directly, and its protected constructors forward a plain or formatted message, with or without a
 * cause.
 */
package egr.eai.fw.datastore;

import egr.eai.exceptions.EAIException;

public abstract class DataStoreException
extends EAIException
{
    private static final long serialVersionUID = 596178697736740164L;
    
    protected DataStoreException(String msg)
    {   super(msg);
    }
    
    protected DataStoreException(String format, Object... args)
    {   super(format, args);
    }
    
    protected DataStoreException(Throwable cause, String message)
    {   super(cause, message);
    }
    
    protected DataStoreException(Throwable cause, String format, Object... args)
    {   super(cause, format, args);
    }
}
