/*
 * Thrown for an invalid property value, with a message built from the caller's format and
 * arguments and prefixed with the property.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * A property value exception is thrown in case a property value is invalid.
 **/
//-------------------------------------------------------------------------------------------------
public class PropertyValueException extends PropertyException
{
   private static final long serialVersionUID = 1004236692357933406L;


   public PropertyValueException(PropId propId, String msg, Object... args)
   {
      // Formats twice: the inner call builds the text from msg and args, and the outer call puts
      // it after the PropId, whose toString gives class.name.
      super(format("property %s: %s", propId, format(msg , args)), propId);
   }

   public PropertyValueException(Throwable cause, PropId propId, String msg, Object... args)
   {
      super(cause, format("property %s: %s", propId, format(msg, args)), propId);
   }
}
