package egr.eai.product.ocd;

import egr.eai.exceptions.DatabaseException;

/**
 * General exception indicating that a database query failed because of invalid field values, missing fields etc.
 */
public class DataAccessException extends DatabaseException {

   /**
    * Base of InvalidDataException, MissingFieldException and MissingTableException, so catching
    * this type covers all three.
    */
   private static final long serialVersionUID = 3803302689884547575L;
        
   public DataAccessException(String msg, Object... args) {
      super(msg, args);
   }

   public DataAccessException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
   
}
