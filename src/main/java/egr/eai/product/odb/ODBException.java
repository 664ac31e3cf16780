/*
 * Product exception for ODB processing failures; both constructors pass the message, arguments and
 * optional cause to ProductException.
 */
package egr.eai.product.odb;

import egr.eai.product.ProductException;

public class ODBException extends ProductException {
   
   private static final long serialVersionUID = -5937665861742279173L;

   public ODBException(String msg, Object... args) {
      super(msg, args);
   }
   
   public ODBException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }
   
}
