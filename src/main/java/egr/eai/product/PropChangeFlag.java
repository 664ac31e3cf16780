/*
 * Enumerates property change flags as an egr.generic.Flag type, giving each constant one bit taken
 * from its position and a Flags value built from itself.
 */
package egr.eai.product;

import egr.generic.Flag;
import egr.generic.Flags;

//-------------------------------------------------------------------------------------------------
/**
 * Change flags
 */
//-------------------------------------------------------------------------------------------------
public enum PropChangeFlag
implements
   Flag<PropChangeFlag>
{
   PropShown,
   PropHidden,
   OtherPropValueChanged,
   InvisPropValueChanged,
   PropValueUnchanged,
   NewPropValueAdjusted,
   ChoiceListChanged,
   IntervalsChanged;

   
   /**
    * The bit is 1 shifted by the ordinal, so PropShown is 1, PropHidden 2 and IntervalsChanged
    * 128; reordering or inserting constants changes these values.
    */
   private final int m_value = 1<<ordinal();

   private final Flags<PropChangeFlag> m_flags = new Flags<PropChangeFlag>(this);


   /* (non-Javadoc)
    * @see egr.generic.Flag#value()
    */
   public int value()
   {
      return m_value;
   }

   
   /* (non-Javadoc)
    * @see egr.generic.Flag#flags()
    */
   public Flags<PropChangeFlag> flags()
   {
      return m_flags;
   }
}
