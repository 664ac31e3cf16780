package egr.eai.product.ocd;

/**
 * Indicates that the evaluation of a program failed.
 */
public class EvalException extends OCDException {

   private static final long serialVersionUID = -7828274078936906988L;
   
   /**
    * The message and arguments go unchanged to OCDException; the cause form keeps the underlying
    * failure.
    */
   public EvalException(String msg, Object... args) {
      super(msg, args);
   }

   public EvalException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
 
}
