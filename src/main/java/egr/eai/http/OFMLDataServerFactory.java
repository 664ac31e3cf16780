/*
 * Abstract factory for IOFMLDataServer instances. Callers use the static newInstance, which gets
 * the concrete factory from the shared FactoryLoader and forwards the application, HTTP servers,
 * base path and URL path to its _newInstance. Subclasses implement only _newInstance and are
 * created through the protected constructor.
 */
package egr.eai.http;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.util.List;

public abstract class OFMLDataServerFactory extends FactoryBase
{
    private static final FactoryLoader<OFMLDataServerFactory> s_loader =
        new FactoryLoader<OFMLDataServerFactory>(OFMLDataServerFactory.class);


    protected OFMLDataServerFactory() {
    }


    protected abstract IOFMLDataServer _newInstance(
                                            IApplication app,
                                            List<HttpServer> srvs,
                                            String basePath, String urlPath);


    public static IOFMLDataServer newInstance(
                                    IApplication app,
                                    List<HttpServer> srvs,
                                    String basePath, String urlPath)
    {
        return s_loader.getFactory()._newInstance(app, srvs, basePath, urlPath);
    }



}
