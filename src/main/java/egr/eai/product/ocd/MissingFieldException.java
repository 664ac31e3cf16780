package egr.eai.product.ocd;

/**
 * Database query failed because of a missing field of a table.
 */
public class MissingFieldException extends DataAccessException {

   private static final long serialVersionUID = -2898845279884614053L;
   
   /**
    * Catch this before DataAccessException to handle missing fields separately; the reverse order
    * does not compile.
    */
   public MissingFieldException(String msg, Object... args) {
      super(msg, args);
   }

   public MissingFieldException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
 
}
