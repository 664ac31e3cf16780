/*
 * Declares a property editing configuration holding a ChoicePropMode, with an editability query
 * and change listener registration.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 */
//-------------------------------------------------------------------------------------------------
public interface IOFMLPropEditConfig
{
   void addChangeListener(IPropEditConfigChangeListener listener);

   void removeChangeListener(IPropEditConfigChangeListener listener);

   boolean isEditable();

   void setChoicePropMode(ChoicePropMode choicePropMode);

   ChoicePropMode getChoicePropMode();
}
