package egr.eai.product.ocd;

/**
 * Database query failed because of a missing table.
 */
public class MissingTableException extends DataAccessException {

   private static final long serialVersionUID = 393354681854221671L;
   
   /**
    * Catch this before DataAccessException when a missing table needs handling distinct from other
    * access errors.
    */
   public MissingTableException(String msg, Object... args) {
      super(msg, args);
   }

   public MissingTableException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
 
}
