/*
 * Abstract factory for the catalog web service. Callers use the static newInstance, which asks
 * FactoryLoader for the concrete factory. It then passes the application, throttle, session
 * manager and data server to that factory's _newInstance, which has no HTTP server parameter.
 */
package egr.eai.ws;

import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class CatalogWebServiceFactory extends FactoryBase
{
    /**
     * Created once at class initialization. It decides which CatalogWebServiceFactory subclass
     * handles every newInstance call.
     */
    private static final FactoryLoader<CatalogWebServiceFactory> s_loader =
            new FactoryLoader<>(CatalogWebServiceFactory.class);

    //========================================================================
    // Interface
    //========================================================================

    protected CatalogWebServiceFactory()
    {
    }

    //========================================================================
    // Abstract Interface
    //========================================================================

    protected abstract BasicWebService<?> _newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, IOFMLDataServer dataServer);

    //========================================================================
    // Static Helper Functions
    //========================================================================

    public static BasicWebService<?> newInstance(IApplication app, IThroughputThrottle throttle,
            ISessionManager sessionMng, IOFMLDataServer dataServer)
    {
        // No argument checks happen here. The null checks for app, throttle and sessionMng sit in
        // BasicWebService's constructor.
        return s_loader.getFactory()._newInstance(app, throttle, sessionMng, dataServer);
    }
}
