/*
 * Creates an IFMLSceneWriter for a session and project. newInstance fetches the concrete subclass
 * from the FactoryLoader on each call and delegates to its _newInstance, which that subclass must
 * implement.
 */
package egr.eai.gf.fml;

import egr.eai.fw.ISession;
import egr.eai.project.IProject;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Factory for <code>IFMLSceneWriter</code>.
 * 
 */
public abstract class FMLSceneWriterFactory extends FactoryBase {
    private static final FactoryLoader<FMLSceneWriterFactory> s_loader = new FactoryLoader<>(FMLSceneWriterFactory.class);
    
    protected FMLSceneWriterFactory() {
    } /* FMLSceneWriterFactory() */

    protected abstract IFMLSceneWriter _newInstance(ISession session, IProject project);
    
    public static IFMLSceneWriter newInstance(ISession session, IProject project) {
        return s_loader.getFactory()._newInstance(session, project);
    } /* newInstance() */
    
} /* class FMLSceneWriterFactory */
