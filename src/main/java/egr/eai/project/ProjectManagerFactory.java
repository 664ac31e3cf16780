package egr.eai.project;

import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class ProjectManagerFactory extends FactoryBase {
    /**
     * A single shared loader decides which concrete factory subclass is used; subclasses supply
     * only _newInstance.
     */
    private static final FactoryLoader<ProjectManagerFactory> s_loader =
            new FactoryLoader<>(ProjectManagerFactory.class);

    protected ProjectManagerFactory() {
    }

    /**
     * Creates a new instance of the default project manager configured for
     * {@code session}.
     * 
     * @param session the session to create a new project manager for
     * @param projInitCBs the project initialization callback implementation
     * @return the new project manager
     */
    protected abstract DispRef<? extends IProjectManager> _newInstance(
            ISession session, IProjectInitializationCallbacks projInitCBs);

    /**
     * Creates a new instance of the default project manager configured for
     * {@code session}.
     * 
     * @param session the session to create a new project manager for
     * @param projInitCBs the project initialization callback implementation
     * @return the new project manager
     */
    public static DispRef<? extends IProjectManager> newInstance(
            ISession session, IProjectInitializationCallbacks projInitCBs) {
        // Arguments are forwarded unchanged to the loaded factory, which creates the manager for
        // this session.
        return s_loader.getFactory()._newInstance(session, projInitCBs);
    }
}
