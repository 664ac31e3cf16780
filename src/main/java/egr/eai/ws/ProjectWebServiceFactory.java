/*
 * Abstract factory for the project web service. It takes only the three dependencies every
 * BasicWebService needs. The static newInstance asks FactoryLoader for the concrete subclass and
 * returns what its _newInstance builds.
 */
package egr.eai.ws;

import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class ProjectWebServiceFactory extends FactoryBase
{
    /**
     * Holds the lookup for the concrete factory. The choice of subclass belongs to FactoryLoader.
     */
    private static final FactoryLoader<ProjectWebServiceFactory> s_loader =
            new FactoryLoader<>(ProjectWebServiceFactory.class);

    //========================================================================
    // Interface
    //========================================================================

    protected ProjectWebServiceFactory()
    {
    }

    //========================================================================
    // Abstract Interface
    //========================================================================

    protected abstract BasicWebService<?> _newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng);

    //========================================================================
    // Static Helper Functions
    //========================================================================

    public static BasicWebService<?> newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng)
    {
        // Arguments go through unchecked. Null handling depends on the implementation and
        // BasicWebService's constructor.
        return s_loader.getFactory()._newInstance(app, throttle, sessionMng);
    }
}
