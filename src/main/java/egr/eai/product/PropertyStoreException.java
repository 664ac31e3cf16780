package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * A property store exception is thrown in case a property value cannot be accepted as a new value
 * of a property.
 **/
//-------------------------------------------------------------------------------------------------
public class PropertyStoreException extends PropertyException
{
   private static final long serialVersionUID = -3463693832420282971L;


   public PropertyStoreException(PropId propId, String msg, Object... args)
   {
      // msg is formatted with args and then prefixed with the property. A PropId of class A and
      // name B gives "property A.B: " followed by that text.
      super(format("property %s: %s", propId, format(msg , args)), propId);
   }

   public PropertyStoreException(Throwable cause, PropId propId, String msg, Object... args)
   {
      super(cause, format("property %s: %s", propId, format(msg, args)), propId);
   }
}
