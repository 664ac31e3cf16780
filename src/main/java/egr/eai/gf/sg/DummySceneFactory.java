package egr.eai.gf.sg;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Dummy scene factory.
 * 
 * <p>This factory constructs scenes which lack any registered primitive.
 */
public abstract class DummySceneFactory extends FactoryBase {
    private static final FactoryLoader<DummySceneFactory> s_loader = new FactoryLoader<>(DummySceneFactory.class);
    
    protected DummySceneFactory() {
    } /* DummySceneFactory() */

    protected abstract IScene _newInstance(IApplication app, IMaterialManager matFact);
    
    /**
     * Each call asks the resolved factory for a new scene built on the given application and
     * material manager.
     */
    public static IScene newInstance(IApplication app, IMaterialManager matFact) {
        return s_loader.getFactory()._newInstance(app, matFact);
    } /* newInstance() */
    
} /* class DummySceneFactory */
