/*
 * Abstract ProductException that also carries the PropId of the property concerned; subclasses
 * build the full message before passing it to these protected constructors.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * A property exception indicates some error concerning a property.
 **/
//-------------------------------------------------------------------------------------------------
public abstract class PropertyException extends ProductException
{
   private static final long serialVersionUID = -8438004961635098219L;

   /**
    * Stored as given, since neither constructor checks it for null.
    */
   private final PropId m_propId;


   protected PropertyException(String msg, PropId propId)
   {
      super(msg);
      m_propId = propId;
   }

   protected PropertyException(Throwable cause, String msg, PropId propId)
   {
      super(cause, msg);
      m_propId = propId;
   }


   public PropId getPropId()
   {
      return m_propId;
   }
}
