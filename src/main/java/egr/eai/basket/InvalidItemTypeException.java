/*
 * Basket exception for an invalid item type; the four constructors forward a plain message or a
 * format string with arguments, with or without a cause, unchanged to BasketException.
 */
package egr.eai.basket;

/**
 * Invalid item type exception 
 */
public class InvalidItemTypeException extends BasketException
{
    // Class constructors
    
    public InvalidItemTypeException(String msg)
    {
        super(msg);
    }
    
    public InvalidItemTypeException(String fmt, Object... args)
    {
        super(fmt, args);
    }

    public InvalidItemTypeException(Throwable cause, String msg)
    {
        super(cause, msg);
    }

    public InvalidItemTypeException(Throwable cause, String fmt, Object... args)
    {
        super(cause, fmt, args);
    }
    
    // Private Data    
    
    private static final long serialVersionUID = 1212987658743685883L;
}
