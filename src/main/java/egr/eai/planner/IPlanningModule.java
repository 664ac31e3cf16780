/*
 * Declares the planning module, an IModule that hands out the product module, its views, console,
 * two-dimensional module, planner and the rendering and ray tracer settings. Setup is split into
 * two initialization calls and a separate call that starts input processing.
 */
package egr.eai.planner;

import egr.eai.fw.IApplication;
import egr.eai.fw.IModule;
import egr.eai.gf.ICommandIO;
import egr.eai.gf.IGF2DView;
import egr.eai.gf.IGFManager;
import egr.eai.gf.IGFView;
import egr.eai.product.IProductModule;
import egr.eai.twodim.ITwoDimModule;

//-------------------------------------------------------------------------------------------------
/**
 * Interface to communicate of planning module.
 **/
//-------------------------------------------------------------------------------------------------
public abstract interface IPlanningModule
extends IModule
{
   /**
    * Only this first step receives collaborators; initialize2 takes no arguments, so it can only
    * work with what was supplied here or is already held by the module.
    */
   void initialize1(
      IApplication application,
      IGFManager gfManager,
      IProductModule productModule);

   void initialize2();

   void startInputProcessing();

   IProductModule getProductModule();

   IGF2DView get2DView();

   /**
    * Returns the general IGFView type, while get2DView returns the narrower IGF2DView.
    */
   IGFView getGFView();

   IGFView get3DView();

   ICommandIO getConsole();

   ITwoDimModule get2DModule();

   IPlanner getPlanner();

   IRenderingSettings getRenderingSettings();

   IRayTracerSettings getRayTracerSettings();
}
