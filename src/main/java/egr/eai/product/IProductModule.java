/*
 * Declares the product module, an IModule initialized in two calls, the first taking the
 * application and graphic engine manager, that gives access to a package manager.
 */
package egr.eai.product;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.fw.IModule;
import egr.eai.gf.IGFManager;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition.
 **/
//-------------------------------------------------------------------------------------------------
public abstract interface IProductModule extends IModule
{
   void initialize1(IApplication application, IGFManager gfManager);

   void initialize2();

   IPackageManager getPackageManager();
}
