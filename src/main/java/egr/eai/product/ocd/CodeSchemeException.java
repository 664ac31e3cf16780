package egr.eai.product.ocd;

/**
 * There is a problem in the coding scheme.
 */
public class CodeSchemeException extends OCDException {

   /**
    * Keep this value fixed so that previously serialized instances can still be deserialized.
    */
   private static final long serialVersionUID = -7972915936703546876L;
      
   /**
    * The message and arguments are passed unchanged to OCDException.
    */
   public CodeSchemeException(String msg, Object... args) {
      super(msg, args);
   }

   public CodeSchemeException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }

}
