/*
 * Declares boolean callbacks for an invalid object and for a property value about to be set.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IOFMLPropEditListener
{
   boolean objectInvalid(String object);

   boolean aboutToSetPropValue(String propClassName, String artOrSeries, String propKey, String value);
}
