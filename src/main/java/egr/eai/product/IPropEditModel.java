/*
 * Declares a property editing model that IPropEditView objects attach to. Each property is
 * addressed by an int index, through which its class, key, name, type, alignment, state, values
 * and choice items are read; properties are also grouped by property class key.
 */
package egr.eai.product;

import java.util.List;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IPropEditModel
{
   // Constants

   int FLG_RETURN_PRESSED = 1;
   /**
    * All seven flag constants are distinct bits (1, 2, 0x10, 0x20, 0x100, 0x200, 0x400), so any of
    * them can be ORed into one flags int without colliding; FLG_INTERACTIVE | FLG_FORMATTED gives
    * 0x600.
    */
   int FLG_NOT_CHANGED = 2;

   int FLG_ASYNC_UPDATE = 0x100;
   int FLG_INTERACTIVE = 0x200;
   int FLG_FORMATTED = 0x400;

   int FLG_FMT_DISPLAY = 0x10;
   int FLG_FMT_EDIT = 0x20;

   // Interface Definition

   void addView(IPropEditView view);

   void removeView(IPropEditView view);

   void setActive(IPropEditView view, boolean active);

   String getPropEditTitle();

   int getPropCount();

   String getPropClassKey(int propIndex);

   String getPropClassName(int propIndex);
   
   String getPropKey(int propIndex);

   String getPropName(int propIndex);  

   PropType getPropType(int propIndex);

   int getPropAlignment(int propIndex);

   String getPropDisplayValue(int propIndex);

   String getPropEditValue(int propIndex);

   /**
    * Unlike the display and edit value getters, this one takes a flags int.
    */
   String getPropValue(int propIndex, int flags);

   /**
    * Returns a String rather than void, and takes flags like getPropValue.
    */
   String setPropValue(int propIndex, String value, int flags);

   List<String> getMultiPropValues(int propIndex);

   void setMultiPropValues(int propIndex, List<String> value, int flags);

   PropState getPropState(int propIndex);

   List<ChoiceItem> getChoiceItemList(int propIndex);

   ChoiceItem getChoiceItem(int propIndex, String choice);

   boolean isChoicePropEditable(int propIndex);

   String getEditPropKey();

   boolean getCheckMarksSupported();

   void setCheckMarksEnabled(boolean checkMarksEnabled);

   boolean getCheckMarksEnabled();

   /**
    * Check marks are addressed by a row parameter, where the other per-property methods take
    * propIndex.
    */
   void setPropertyChecked(int row, boolean checked);

   boolean isPropertyChecked(int row);

   int getPropClassCount();

   List<String> getPropClasses();

   /**
    * Overload keyed by a class key string instead of a property index.
    */
   String getPropClassName(String propClassKey);

   List<String> getPropClassProps(String propClassKey);

   /**
    * Maps a class key and property key to an int index, the reverse direction of getPropClassKey
    * and getPropKey.
    */
   int getPropIndex(String propClassKey, String propKey);
}
