/*
 * Abstract factory for ISimpleHttpServer instances. Callers use the static newInstance, which gets
 * the concrete factory from the shared FactoryLoader and forwards the application, HTTP servers
 * and base path to its _newInstance. Subclasses implement only _newInstance and are created
 * through the protected constructor.
 */
package egr.eai.http;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.util.List;

public abstract class SimpleHttpServerFactory extends FactoryBase
{
    private static final FactoryLoader<SimpleHttpServerFactory> s_loader =
        new FactoryLoader<SimpleHttpServerFactory>(SimpleHttpServerFactory.class);


    protected SimpleHttpServerFactory() {
    }


    protected abstract ISimpleHttpServer _newInstance(
                                            IApplication app,
                                            List<HttpServer> srvs,
                                            String basePath);


    public static ISimpleHttpServer newInstance(
                                    IApplication app,
                                    List<HttpServer> srvs,
                                    String basePath)
    {
        return s_loader.getFactory()._newInstance(app, srvs, basePath);
    }



}
