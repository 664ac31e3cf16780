/*
 * Abstract base for product-related EAIException subclasses; each of its four constructors passes
 * the message, with optional format arguments and cause, directly to EAIException.
 */
package egr.eai.product;

import egr.eai.exceptions.EAIException;

//-------------------------------------------------------------------------------------------------
/**
 * A product exception indicates some error in product related service of the EAI application.
 **/
//-------------------------------------------------------------------------------------------------
public abstract class ProductException extends EAIException
{
   private static final long serialVersionUID = 2276476156717732749L;

   /**
    * The plain-message overloads are what PropertyException uses, since it builds its text before
    * calling up.
    */
   public ProductException(String msg)
   {
      super(msg);
   }

   public ProductException(String msg, Object... args)
   {
      super(msg, args);
   }

   public ProductException(Throwable cause, String msg)
   {
      super(cause, msg);
   }

   public ProductException(Throwable cause, String msg, Object... args)
   {
      super(cause, msg, args);
   }
}
