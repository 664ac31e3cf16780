/*
 * Enumerates the choice property modes that IOFMLPropEditConfig stores and returns.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Choice property modes
 **/
//-------------------------------------------------------------------------------------------------
public enum ChoicePropMode
{
   Undefined,
   Key,
   Text,
   Combined
}
