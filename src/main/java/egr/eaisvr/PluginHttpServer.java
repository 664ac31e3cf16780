/*
 * Adapts a com.sun.net.httpserver HttpServer to the IHttpServer interface and keeps a path-keyed
 * map of Context wrappers, so a context can be removed either by path or by instance. Each Context
 * wraps one HttpContext and takes either one IHttpHandler, installed through a Handler adapter, or
 * one published JAX-WS Endpoint, but not both. On each request the underlying server calls
 * Handler, which wraps the HttpExchange in an Exchange that forwards its calls and reports the
 * owning Context. Removing a context stops its endpoint, if any, before the path is dropped from
 * the underlying server. Every access to the map happens inside a synchronized method.
 */
package egr.eaisvr;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import egr.eai.server.IHttpContext;
import egr.eai.server.IHttpExchange;
import egr.eai.server.IHttpHandler;
import egr.eai.server.IHttpServer;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Endpoint;

final class PluginHttpServer implements IHttpServer {

    private final HttpServer m_server;
    /**
     * Holds only contexts created through this wrapper; removal looks paths up here before
     * touching the underlying server.
     */
    private final HashMap<String, Context> m_contextMap = new HashMap<>();

    PluginHttpServer (HttpServer httpServer) {

        m_server = httpServer;
    }

    @Override
    public synchronized IHttpContext createContext (String path) {

        // The underlying server creates its context first, so if that call throws, for example for
        // a path it already has, the map is left unchanged.
        Context pluginContext = new Context(path, m_server.createContext(path));
        m_contextMap.put(path, pluginContext);
        return pluginContext;
    }

    @Override
    public IHttpContext createContext (String path, IHttpHandler handler) {

        // The context is registered before its handler is attached, so if setHandler throws, such
        // as for a null handler, the context stays registered without a handler.
        IHttpContext pluginContext = createContext(path);
        pluginContext.setHandler(handler);
        return pluginContext;
    }

    @Override
    public InetSocketAddress getAddress () {

        return m_server.getAddress();
    }

    @Override
    public synchronized void removeContext (IHttpContext pluginContext) {

        String path = pluginContext.getPath();
        // The two-argument remove succeeds only if the path maps to this very Context, since
        // Context does not override equals; a context that was already removed or belongs to
        // another server throws, and nothing is stopped.
        if (!m_contextMap.remove(path, pluginContext))
            throw new IllegalArgumentException("context not found");

        // The endpoint is stopped while its context still exists on the underlying server, and
        // only then is the path removed.
        Endpoint endpoint = pluginContext.getEndpoint();
        if (endpoint != null)
            endpoint.stop();

        m_server.removeContext(path);
    }

    @Override
    public synchronized void removeContext (String path) {

        // Same steps as the overload above, but any context registered under the path is accepted.
        IHttpContext pluginContext = m_contextMap.remove(path);
        if (pluginContext == null)
            throw new IllegalArgumentException("context not found");

        Endpoint endpoint = pluginContext.getEndpoint();
        if (endpoint != null)
            endpoint.stop();

        m_server.removeContext(path);
    }

    /**
     * Neither field is set more than once, and at most one of them is set; throwIfAlreadyHandled
     * enforces this before either is assigned.
     */
    private final class Context implements IHttpContext {

        private final String m_path;
        private final HttpContext m_context;
        private IHttpHandler m_handler;
        private Endpoint m_endpoint;

        Context (String path, HttpContext context) {

            if (path == null)
                throw new NullArgumentException("path");
            if (context == null)
                throw new NullArgumentException("context");

            m_path = path;
            m_context = context;
        }

        @Override
        public void setHandler (IHttpHandler handler) {

            // The check runs before the underlying handler changes, so a second call throws and
            // leaves the first handler in place.
            throwIfAlreadyHandled();
            // The adapter's constructor rejects a null handler before the underlying context is
            // touched.
            m_context.setHandler(new Handler(this, handler));
            m_handler = handler;
        }

        @Override
        public IHttpHandler getHandler () {

            return m_handler;
        }

        @Override
        public void publish (Endpoint endpoint) {

            throwIfAlreadyHandled();
            endpoint.publish(m_context);
            // The endpoint is recorded only after publish returns, so if publish throws,
            // getEndpoint still returns null.
            m_endpoint = endpoint;
        }

        @Override
        public Endpoint getEndpoint () {

            return m_endpoint;
        }

        @Override
        public String getPath () {

            return m_path;
        }

        @Override
        public IHttpServer getServer () {

            // Checks that the wrapped HttpContext belongs to the same HttpServer that the
            // enclosing wrapper holds.
            assert PluginHttpServer.this.m_server == m_context.getServer();
            return PluginHttpServer.this;
        }

        private void throwIfAlreadyHandled () {

            // The underlying HttpContext's own handler is also checked, so a handler set on it
            // directly, or by a published endpoint, also blocks a new handler or endpoint.
            if (m_handler != null
                    || m_endpoint != null
                    || m_context.getHandler() != null)
                throw new IllegalStateException("already has a handler or endpoint");
        }

    }

    /**
     * Bridges the underlying server's callback to the plugin handler and builds a fresh Exchange
     * for each request.
     */
    private static final class Handler implements HttpHandler {

        private final Context m_context;
        private final IHttpHandler m_handler;

        Handler (Context context, IHttpHandler handler) {

            if (context == null)
                throw new NullArgumentException("context");
            if (handler == null)
                throw new NullArgumentException("handler");

            m_context = context;
            m_handler = handler;
        }

        @Override
        public void handle (HttpExchange exchange) throws IOException {

            // An IOException from the plugin handler propagates to the underlying server
            // unchanged.
            m_handler.handle(new Exchange(m_context, exchange));
        }

    }

    /**
     * Each method forwards to the wrapped HttpExchange, except getHttpContext, which returns the
     * plugin Context rather than the underlying HttpContext.
     */
    private static final class Exchange implements IHttpExchange {

        private final Context m_context;
        private final HttpExchange m_exchange;

        Exchange (Context context, HttpExchange exchange) {

            if (context == null)
                throw new NullArgumentException("context");
            if (exchange == null)
                throw new NullArgumentException("exchange");

            m_context = context;
            m_exchange = exchange;
        }

        @Override
        public Map<String, List<String>> getRequestHeaders () {

            return m_exchange.getRequestHeaders();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders () {

            return m_exchange.getResponseHeaders();
        }

        @Override
        public URI getRequestURI () {

            return m_exchange.getRequestURI();
        }

        @Override
        public String getRequestMethod () {

            return m_exchange.getRequestMethod();
        }

        @Override
        public IHttpContext getHttpContext () {

            return m_context;
        }

        @Override
        public void close () {

            m_exchange.close();
        }

        @Override
        public InputStream getRequestBody () {

            return m_exchange.getRequestBody();
        }

        @Override
        public OutputStream getResponseBody () {

            return m_exchange.getResponseBody();
        }

        @Override
        public void sendResponseHeaders (int rCode, long responseLength)
                throws IOException {

            m_exchange.sendResponseHeaders(rCode, responseLength);
        }

        @Override
        public InetSocketAddress getRemoteAddress () {

            return m_exchange.getRemoteAddress();
        }

        @Override
        public int getResponseCode () {

            return m_exchange.getResponseCode();
        }

        @Override
        public InetSocketAddress getLocalAddress () {

            return m_exchange.getLocalAddress();
        }

        @Override
        public String getProtocol () {

            return m_exchange.getProtocol();
        }

    }

}
