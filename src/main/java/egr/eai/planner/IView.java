package egr.eai.planner;

import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IView
{
   // Interface Definition

   //----------------------------------------------------------------------------------------------
   /**
    * Initialize view
    * 
    * @param planningModule - Planning module
    * @param application - EAI application
    * @param gfManager - Graphic engine interface manager
    * @param viewParam - View type specific parameter
    * @param viewSettings - View type specific settings
    */
   //----------------------------------------------------------------------------------------------
   void initialize(
      IPlanningModule planningModule,
      IApplication application,
      IGFManager gfManager,
      Object viewParam,
      Object viewSettings);

   //----------------------------------------------------------------------------------------------
   /**
    * Start processing of input (user mouse and keyboard actions).
    * <p>
    * Until this method is called, user input will not be processed by the drawing area. This allows
    * the application to create multiple views, initialize them as needed and start them all up at
    * once.
    * </p>
    **/
   //----------------------------------------------------------------------------------------------
   void startInputProcessing();

   //----------------------------------------------------------------------------------------------
   /**
    * Enable/disable event posting of view.
    * 
    * @param anEnable flag to initiate enabling/disabling.
    **/
   //----------------------------------------------------------------------------------------------
   void enableEventPosting(boolean anEnable);

   //----------------------------------------------------------------------------------------------
   /**
    * Enable/disable keyboard modifiers for event posting of view.
    * 
    * @param anEnable flag to initiate enabling/disabling.
    **/
   //----------------------------------------------------------------------------------------------
   void enableEventKeyboardModifiers(boolean anEnable);
}
