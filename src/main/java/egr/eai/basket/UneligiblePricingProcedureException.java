package egr.eai.basket;

/**
*Exception that is thrown, if an uneligible pricing procedure was detected when a basket poses an offer
*/
public class
UneligiblePricingProcedureException extends BasketException
{
    //
    //construction
    //
    public
    UneligiblePricingProcedureException(String msg)
    {
        super(msg);
    }//new

    /**
     * The fmt and args overloads leave formatting of the message to BasketException.
     */
    public
    UneligiblePricingProcedureException(String fmt, Object... args)
    {
        super(fmt, args);
    }//new
    
    public
    UneligiblePricingProcedureException(Throwable ex, String msg)
    {
        super(ex, msg);
    }//new

    /**
     * Cause-first variant; the cause is passed on to BasketException together with the message.
     */
    public
    UneligiblePricingProcedureException(Throwable ex, String fmt, Object... args)
    {
        super(ex, fmt, args);
    }//new
    
    //
    //members
    //
    private static final long serialVersionUID = 4258132825552328942L;
    
}//class UneligiblePricingProcedureException
