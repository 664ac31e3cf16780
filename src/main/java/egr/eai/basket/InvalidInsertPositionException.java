/*
 * Basket exception for an invalid insert position; its constructors forward a message or a format
 * string with arguments, with or without a cause, to BasketException, and it keeps the inherited
 * isLogicError answer.
 */
package egr.eai.basket;

/**
 * Invalid insert position exception
 */
public class InvalidInsertPositionException extends BasketException
{
    // Class constructors
    
    public InvalidInsertPositionException(String msg)
    {
        super(msg);
    }
    
    public InvalidInsertPositionException(String fmt, Object... args)
    {
        super(fmt, args);
    }

    public InvalidInsertPositionException(Throwable cause, String msg)
    {
        super(cause, msg);
    }

    public InvalidInsertPositionException(Throwable cause, String fmt, Object... args)
    {
        super(cause, fmt, args);
    }
    
    // Private Data    
    
    private static final long serialVersionUID = 2236184146685503180L;
}
