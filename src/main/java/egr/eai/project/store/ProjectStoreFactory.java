/*
 * Pluggable source of IProjectStore instances. The static newInstance asks the FactoryLoader for a
 * ProjectStoreFactory and calls that factory's _newInstance, which each subclass implements.
 * Initialization and database exceptions pass through unchanged.
 */
package egr.eai.project.store;

import egr.eai.fw.IApplication;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class ProjectStoreFactory extends FactoryBase {
    protected ProjectStoreFactory() {}

    protected abstract IProjectStore _newInstance(IApplication application, ISessionManager sessionMng, IProjectStoreConfigParams cfgParams)
            throws ProjectStoreInitializationException, ProjectDatabaseException;

    public static IProjectStore newInstance(IApplication application, ISessionManager sessionMng, IProjectStoreConfigParams cfgParams)
            throws ProjectStoreInitializationException, ProjectDatabaseException {
        // s_loader is static final and set when the class is initialized, so every call goes
        // through the same loader.
        return s_loader.getFactory()._newInstance(application, sessionMng, cfgParams);
    }

    private static final FactoryLoader<ProjectStoreFactory> s_loader =
            new FactoryLoader<>(ProjectStoreFactory.class);
}
