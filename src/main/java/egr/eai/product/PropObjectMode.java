/*
 * Enumerates the property object modes that IOFMLPropEditModel sets and returns.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Property object modes
 **/
//-------------------------------------------------------------------------------------------------
public enum PropObjectMode
{
   SelectedObject,
   SelectedSeries,
   Manual
}
