package egr.eai.product.ocd;

import egr.eai.exceptions.DataProcessingException;

/**
 * Exception for OCD data processing. Note that this class is not a subclass of DatabaseException!
 */
public abstract class OCDException extends DataProcessingException {

   /**
    * The class is abstract, so code throws one of the concrete subclasses, and catching
    * OCDException covers all of them.
    */
   private static final long serialVersionUID = 5666405781431288371L;
   
   public OCDException(String msg, Object... args) {
      super(msg, args);
   }

   public OCDException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }   

}
