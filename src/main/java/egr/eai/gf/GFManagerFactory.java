/*
 * Abstract factory for IGFManager: the static newInstance gets the concrete factory from s_loader
 * and calls its _newInstance with the project and package manager, returning the DispRef it gives.
 */
package egr.eai.gf;

import egr.eai.dsr.IPackageManager;
import egr.eai.project.IProject;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class GFManagerFactory extends FactoryBase
{
    private static final FactoryLoader<GFManagerFactory> s_loader =
            new FactoryLoader<>(GFManagerFactory.class);
    
    
    protected GFManagerFactory()
    {
    }

    
    protected abstract DispRef<IGFManager> _newInstance(IProject project, IPackageManager a_pkgMng);
    
    public static DispRef<IGFManager> newInstance(IProject project, IPackageManager a_pkgMng)
    {
        return s_loader.getFactory()._newInstance(project, a_pkgMng);
    }
}
