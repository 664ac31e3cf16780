/*
 * Abstract factory for the basket web service. FactoryLoader finds the concrete subclass at run
 * time. The static newInstance passes the common three dependencies, plus a data server and an
 * HTTP server, to that subclass's _newInstance. The result is a BasicWebService whose fault type
 * is not known to callers.
 */
package egr.eai.ws;

import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class BasketWebServiceFactory extends FactoryBase
{
    /**
     * One loader per factory class, created when the class initializes. Which subclass getFactory
     * returns is decided by FactoryLoader.
     */
    private static final FactoryLoader<BasketWebServiceFactory> s_loader =
            new FactoryLoader<>(BasketWebServiceFactory.class);

    //========================================================================
    // Interface
    //========================================================================

    protected BasketWebServiceFactory()
    {
    }

    //========================================================================
    // Abstract Interface
    //========================================================================

    protected abstract BasicWebService<?> _newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, IOFMLDataServer dataServer, ISimpleHttpServer httpServer);

    //========================================================================
    // Static Helper Functions
    //========================================================================

    public static BasicWebService<?> newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, IOFMLDataServer dataServer, ISimpleHttpServer httpServer)
    {
        // Arguments are forwarded unchecked. The app, throttle and session manager are checked
        // only if the implementation builds the service through BasicWebService's constructor.
        return s_loader.getFactory()._newInstance(app, throttle, sessionMng, dataServer, httpServer);
    }
}
