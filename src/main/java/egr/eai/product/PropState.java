/*
 * Enumerates the per-property states returned by IPropEditModel.getPropState.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Property states
 **/
//-------------------------------------------------------------------------------------------------
public enum PropState
{
   Undefined,
   Inactive,
   Active
}
