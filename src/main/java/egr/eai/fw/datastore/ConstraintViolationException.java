/*
 * Data store error for a violated constraint, built from a plain message or from a format string
 * with arguments.
 */
package egr.eai.fw.datastore;

public final class ConstraintViolationException
extends DataStoreException
{
    private static final long serialVersionUID = 6947817181307494998L;

    public ConstraintViolationException(String msg)
    {   super(msg);
    }
    
    public ConstraintViolationException(String format, Object... args)
    {   super(format, args);
    }
}
