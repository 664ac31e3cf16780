package egr.eai.basket;

/**
*Exception that is thrown, when an unknown item id was passed to the public API
*/
public class
UnknownItemIdException extends BasketException
{
    //
    //construction/destruction
    //
    public
    UnknownItemIdException(IdBase itemId)
    {
        // itemId must not be null, because toString is called on it to build the message.
        super("unknown item id: " + itemId.toString());
        m_id = itemId;
    }//new

    //
    //public methods
    //
    public IdBase
    getItemId()
    {
        return m_id;
    }//getItemId
    
    //
    //members
    //
    private final IdBase m_id;
    
    private static final long serialVersionUID = -7502229300180596054L;
    
}//class UnknownItemIdException
