/*
 * Database exception for failures opening an OFML database, as declared by acquireDatabase.
 */
package egr.eai.product.ofml;

import egr.eai.exceptions.DatabaseException;

/**
 * Can be thrown when opening an OFML database.
 */
public class OfmlDatabaseOpenException extends DatabaseException {

   private static final long serialVersionUID = 5039542728142407815L;

   /**
    * Plain message and cause forms sit beside the varargs forms; all four forward to
    * DatabaseException.
    */
   public OfmlDatabaseOpenException(String msg) {
      super(msg);
   }

   public OfmlDatabaseOpenException(Throwable cause, String msg) {
      super(cause, msg);
   }

   public OfmlDatabaseOpenException(String msg, Object... args) {
      super(msg, args);
   }
   
   public OfmlDatabaseOpenException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }

}
