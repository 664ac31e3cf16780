/*
 * Builds one TLS SSLContext during class initialisation and exposes its socket factory. The
 * context's only trust manager accepts every client and server certificate chain without
 * inspecting it. The factory is taken from that context, so it depends on the context already
 * being set.
 */
package egr.eai.impl.fw.statistics.http_client;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final
class InsecureSSL
{
    private
    InsecureSSL() {}

    static SSLSocketFactory getSocketFactory()
        { return s_socketFactory; }

    private static SSLContext
    makeContext()
    {
        try
        {
            final SSLContext ctx = SSLContext.getInstance("TLS");
            // Only the trust managers are supplied here; the key managers are passed as null and a
            // new SecureRandom is used.
            ctx.init(null, new TrustManager[]{ new InsecureTrustManager() }, new SecureRandom());
            return ctx;
        }
        catch ( GeneralSecurityException ex )
        {
            // A failure to obtain or initialise the TLS context is treated as impossible. Because
            // it is thrown during static initialisation, it reaches callers as an
            // ExceptionInInitializerError on first use of the class.
            throw new AssertionError(ex);
        }
    }

    private static SSLSocketFactory
    makeSocketFactory()
    {
        return s_context.getSocketFactory();
    }

    private static final
    class InsecureTrustManager
    implements X509TrustManager
    {
        @Override public
        void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override public
        void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override public
        X509Certificate[] getAcceptedIssuers()
            { return null; }
    }

    /**
     * Static fields initialise in source order, so s_context has to stay above s_socketFactory;
     * makeSocketFactory reads s_context and would find it null otherwise.
     */
    private static final SSLContext s_context = makeContext();
    private static final SSLSocketFactory s_socketFactory = makeSocketFactory();
}
