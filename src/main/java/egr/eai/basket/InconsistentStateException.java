/*
 * Basket exception for an inconsistent state; its four constructors pass a plain message or a
 * format string with arguments, with or without a cause, unchanged to BasketException.
 */
package egr.eai.basket;

/**
 * Inconsistent state exception
 */
public class InconsistentStateException extends BasketException
{
    // Class Constructors
    
    public InconsistentStateException(String msg)
    {
        super(msg);
    }

    public InconsistentStateException(String fmt, Object... args)
    {
        super(fmt, args);
    }

    public InconsistentStateException(Throwable cause, String msg)
    {
        super(cause, msg);
    }

    public InconsistentStateException(Throwable cause, String fmt, Object... args)
    {
        super(cause, fmt, args);
    }

    // Public Methods

    @Override
    public boolean isLogicError()
    {
        // Overrides the inherited answer so that any caller asking isLogicError treats this
        // exception as a logic error.
        return true;
    }

    // Private Data

    private static final long serialVersionUID = -7764067296162880210L;
}
