package egr.eai.product.ocd;

/**
 * Indicates that the requested data is missing in the OCD database. This is most likely caused by missing data in the
 * sales configuration. This exception is a subclass of DataProcessingException and NOT a subclass of
 * DatabaseException!
 * @see IOCDConfiguration
 */
public class DataNotFoundException extends OCDException {

   private static final long serialVersionUID = 5752320926812487073L;
      
   /**
    * Derives from OCDException, not from the DataAccessException family, even though it reports
    * data missing from the database.
    */
   public DataNotFoundException(String msg, Object... args) {
      super(msg, args);
   }

   public DataNotFoundException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }

}
