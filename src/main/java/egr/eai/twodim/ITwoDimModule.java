/*
 * Declares a 2D module that is initialized with an application, GF manager and 2D view, registers
 * its commands, exposes its config and holds a planning area size.
 */
package egr.eai.twodim;

import egr.eai.fw.IApplication;
import egr.eai.gf.ICommandManager;
import egr.eai.gf.IGF2DView;
import egr.eai.gf.IGFManager;
import egr.eai.types.Size;

public interface ITwoDimModule
{
    public void initialize (IApplication application, IGFManager gfManager, IGF2DView view);
    public void registerCommands (ICommandManager commandManager);
    public ITwoDimConfig getConfig ();

    public void setPlanningArea (Size size);
    public Size getPlanningArea ();
}
