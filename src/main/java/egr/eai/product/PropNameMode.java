/*
 * Enumerates the property name modes that IOFMLPropEditModel sets and returns.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Property name display modes
 **/
//-------------------------------------------------------------------------------------------------
public enum PropNameMode
{
   OFMLNames,
   NativeNames,
   NativeNamesOnly
}
