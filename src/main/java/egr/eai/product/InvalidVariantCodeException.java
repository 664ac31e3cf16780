package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * An invalid variant code exception is thrown in case a VARIANTCODE has an illegal format or an 
 * invalid content.
 **/
//-------------------------------------------------------------------------------------------------
public class InvalidVariantCodeException extends ProductException
{
   /**
    * A fixed serialVersionUID keeps serialized instances compatible across builds.
    */
   private static final long serialVersionUID = -1632158026568525613L;

   public InvalidVariantCodeException(String msg, Object... args)
   {
      // Both constructors forward msg and args unchanged.
      super(msg, args);
   }

   public InvalidVariantCodeException(Throwable cause, String msg, Object... args)
   {
      super(cause, msg, args);
   }
}
