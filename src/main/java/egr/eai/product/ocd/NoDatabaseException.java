package egr.eai.product.ocd;

/**
 * Indicates, that a specified OCD package does not contain a database!
 */
public class NoDatabaseException extends OCDException {

   private static final long serialVersionUID = -3443308043044671592L;
      
   /**
    * Declared by IOCDProductDbManager.getProductDatabase for a package that contains no database.
    */
   public NoDatabaseException(String msg, Object... args) {
      super(msg, args);
   }

   public NoDatabaseException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
 
}
