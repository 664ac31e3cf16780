/*
 * Single no-argument callback registered through IOFMLPropEditConfig's change listener methods.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 */
//-------------------------------------------------------------------------------------------------
public interface IPropEditConfigChangeListener
{
   void propEditConfigChanged();
}
