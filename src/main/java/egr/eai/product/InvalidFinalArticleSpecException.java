package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * An invalid final article specification exception is thrown in case a final article 
 * specification (3S code) has an illegal format or uses undefined values.
 **/
//-------------------------------------------------------------------------------------------------
public class InvalidFinalArticleSpecException extends ProductException
{
   /**
    * A fixed serialVersionUID keeps serialized instances readable across builds until the
    * serialized form changes.
    */
   private static final long serialVersionUID = 1459088424245619582L;

   /**
    * msg and args are passed unchanged to ProductException.
    */
   public InvalidFinalArticleSpecException(String msg, Object... args)
   {
      super(msg, args);
   }

   public InvalidFinalArticleSpecException(Throwable cause, String msg, Object... args)
   {
      super(cause, msg, args);
   }
}
