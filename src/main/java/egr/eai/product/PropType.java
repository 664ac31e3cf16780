/*
 * Enumerates the property types that IPropEditModel.getPropType reports for each property index.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Property types
 **/
//-------------------------------------------------------------------------------------------------
public enum PropType
{
   Undefined,
   Boolean,
   Integer,
   Float,
   String,
   Choice,
   Multichoice
}
