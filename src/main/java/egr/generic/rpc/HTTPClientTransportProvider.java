package egr.generic.rpc;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider for HTTP-based RPC client transports.
 */
public class HTTPClientTransportProvider implements TransportProvider {

    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private final RequestHandler m_reqHandler;
    private final URL m_url;
    private final boolean m_ssl;
    /**
     * Each transport reads this when it is created, so a change affects only transports acquired
     * afterwards.
     */
    private boolean m_binaryEnc;
    private final ConcurrentHashMap<Class<? extends RPCContext>, RPCContext> m_contextMap;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    /**
     * Initializes a new HTTP client transport endpoint.
     *
     * @param reqHandler
     *            request handler for server-side requests received by the
     *            client transport
     * @param uri
     *            URL/URI pointing to the server endpoint (must use HTTP)
     */
    public HTTPClientTransportProvider(RequestHandler reqHandler, URI uri) {
        this(reqHandler, toURL(uri));
    }

    /**
     * Initializes a new HTTP client transport endpoint.
     *
     * @param reqHandler
     *            request handler for server-side requests received by the
     *            client transport
     * @param url
     *            URL pointing to the server endpoint (must use HTTP)
     *
     * @throws NullArgumentException
     *             if reqHandler or url is {@code null}
     * @throws IllegalArgumentException
     *             if the protocol of url is not supported
     */
    public HTTPClientTransportProvider(RequestHandler reqHandler, URL url) {
        if (reqHandler == null) {
            throw new NullArgumentException("reqHandler");
        } else if (url == null) {
            throw new NullArgumentException("url");
        }
        boolean ssl;
        // Only plain "http" is accepted. Every other protocol, "https" included, is rejected.
        switch (url.getProtocol()) {
        case "http":
            ssl = false;
            break;
        default:
            throw new IllegalArgumentException("url: protocol not supported");
        }

        m_binaryEnc = false;
        m_contextMap = new ConcurrentHashMap<>();
        m_reqHandler = reqHandler;
        m_url = url;
        m_ssl = ssl;
    }

    //--------------------------------------------------------------------------
    // TransportProvider overrides
    //--------------------------------------------------------------------------

    @Override
    public Transport acquire() throws RPCException {
        // Each call opens a new connection, since one transport serves only one exchange.
        try {
            URLConnection urlConn = m_url.openConnection();
            if (!(urlConn instanceof HttpURLConnection)) {
                throw new InternalRPCError();
            }
            HttpURLConnection conn = (HttpURLConnection) urlConn;
            conn.setAllowUserInteraction(false);
            // Output must be enabled to send the POST body. Connecting and reading each time out
            // after 60 seconds.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(60_000);
            conn.setReadTimeout(60_000);
            // The transport's constructor connects, so a connection failure surfaces here as an
            // RPCTransportException.
            return new HTTPClientTransport(this, conn);
        } catch (IOException e) {
            throw new RPCTransportException(e, "failed to open URL connection");
        }
    }

    @Override
    public void release(Transport transport) throws RPCException {
        try {
            transport.close();
        } catch (IOException e) {
            throw new RPCTransportException(e, "failed to close connection");
        }
    }

    public void setBinaryEncoding(boolean binaryEncoding) {
        m_binaryEnc = binaryEncoding;
    }

    public boolean getBinaryEncoding() {
        return m_binaryEnc;
    }

    public <T extends RPCContext> void setContext(Class<T> key, T value) {
        // A null value removes the entry, because ConcurrentHashMap cannot store null values.
        if (value == null) {
            m_contextMap.remove(key);
        } else {
            m_contextMap.put(key, value);
        }
    }

    public <T extends RPCContext> T getContext(Class<T> key) {
        // Returns null when no context is set for the key.
        return key.cast(m_contextMap.get(key));
    }

    //--------------------------------------------------------------------------
    // Package interface
    //--------------------------------------------------------------------------

    /**
     * Gets the request handler associated with the client transport
     * provider.
     *
     * @return request handler
     */
    RequestHandler getRequestHandler() {
        return m_reqHandler;
    }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------

    private static URL toURL(URI uri) {
        if (uri == null) {
            throw new NullArgumentException("uri");
        }
        try {
            // parseServerAuthority rejects a URI whose authority is not in host and port form.
            // Both that error and a failed URL conversion become IllegalArgumentException carrying
            // the cause's message.
            return uri.parseServerAuthority().toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            throw new IllegalArgumentException("uri: " + e.getMessage());
        }
    }
}
