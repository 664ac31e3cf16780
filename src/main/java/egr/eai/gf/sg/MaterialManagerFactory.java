/*
 * Creates an IMaterialManager from an application and an IPackageManager. newInstance fetches the
 * concrete subclass from the FactoryLoader on each call and delegates to its _newInstance, which
 * that subclass implements.
 */
package egr.eai.gf.sg;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Factory for material managers.
 * 
 */
public abstract class MaterialManagerFactory extends FactoryBase {
    private static final FactoryLoader<MaterialManagerFactory> s_loader = new FactoryLoader<>(MaterialManagerFactory.class);
    
    protected MaterialManagerFactory() {
    } /* MaterialManagerFactory() */

    protected abstract IMaterialManager _newInstance(IApplication app, IPackageManager dsr);
    
    public static IMaterialManager newInstance(IApplication app, IPackageManager dsr) {
        return s_loader.getFactory()._newInstance(app, dsr);
    } /* newInstance() */
    
} /* class MaterialManagerFactory */
