package egr.eai.planner;

import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IPlanner
{
   // Type definitions

   //----------------------------------------------------------------------------------------------
   /** 
    * View type 
    */
   //----------------------------------------------------------------------------------------------
   enum ViewType
   {
      /**
       * createView may return null for any of these types, so callers must check the result. The
       * meaning of viewParam depends on which constant is passed.
       */
      PLANNING_3D_OPENGL,
      PLANNING_2D_OPENGL,
      OBJECT_3D_OPENGL
   };

   // Interface Definition

   //----------------------------------------------------------------------------------------------
   /**
    * Initialize planner
    * 
    * @param planningModule - Planning module
    * @param application - EAI application
    * @param gfManager - Graphic engine interface manager
    */
   //----------------------------------------------------------------------------------------------
   void initialize(
      IPlanningModule planningModule,
      IApplication application,
      IGFManager gfManager);

   //----------------------------------------------------------------------------------------------
   /**
    * Create new planning view
    * 
    * @param viewType - View type 
    * @param viewParam - View type specific parameter
    * 
    * @return the IView interface of the new view or null
    */
   //----------------------------------------------------------------------------------------------
   IView createView(ViewType viewType, Object viewParam);
}
