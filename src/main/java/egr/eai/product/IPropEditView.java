/*
 * Declares the callbacks a property editing view receives: clearing, a full or partial reset, a
 * title change, and per-row value, state and check mark changes.
 */
package egr.eai.product;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IPropEditView
{
   void clear();

   void reset(boolean full);

   void titleChanged();

   void propValueChanged(int row);

   void propStateChanged(int row);

   void checkMarkChanged(int row);
}
