/*
 * Abstract factory for the session web service. Its concrete subclass is located through
 * FactoryLoader. The static newInstance forwards the application, throttle, session manager and an
 * HTTP server to that subclass, which returns the built service.
 */
package egr.eai.ws;

import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class SessionWebServiceFactory extends FactoryBase
{
    /**
     * One loader, created at class initialization. It decides which SessionWebServiceFactory
     * subclass serves every newInstance call.
     */
    private static final FactoryLoader<SessionWebServiceFactory> s_loader =
            new FactoryLoader<>(SessionWebServiceFactory.class);

    //========================================================================
    // Interface
    //========================================================================

    protected SessionWebServiceFactory()
    {
    }

    //========================================================================
    // Abstract Interface
    //========================================================================

    protected abstract BasicWebService<?> _newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, ISimpleHttpServer httpServer);

    //========================================================================
    // Static Helper Functions
    //========================================================================

    public static BasicWebService<?> newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, ISimpleHttpServer httpServer)
    {
        // Unlike the catalog and basket factories, this one passes an HTTP server but no data
        // server.
        return s_loader.getFactory()._newInstance(app, throttle, sessionMng, httpServer);
    }
}
