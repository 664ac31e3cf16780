/*
 * Declares a simple property editing model initialized with the application, a style path and a
 * title, which reports success as a boolean and edits one or several IPropEditObject instances.
 */
package egr.eai.product;

import egr.eai.fw.IApplication;

import java.util.List;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface ISimplePropEditModel
{
   boolean initialize(IApplication application, String stylePath, String title);

   void setPropertyObject(IPropEditObject object);

   void setPropertyObjects(List<? extends IPropEditObject> objects);

   List<? extends IPropEditObject> getPropertyObjects();
}
