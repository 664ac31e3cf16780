/*
 * Rewrites the references inside a cached object's content into URLs that clients can fetch from
 * the HTTP server. resolveReferences must run first: it reads the whitespace-separated
 * "references" attribute and maps each reference URI to its cached-object URI. resolve then looks
 * each reference up in that map and converts the cached URI to a client-accessible URL. When a
 * step fails, resolve logs a warning and returns null. close closes the wrapped cache object.
 */
package egr.eaisvr;

import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheInconsistencyException;
import egr.eai.fw.fscache.IFileCacheObject;
import egr.eai.gf.DataCategory;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.ServerBase;
import egr.generic.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

final class CachedGFJRewriter extends GFJRewriter implements Closeable
{
    private final IFileCacheObject m_cacheObj;
    private final ISimpleHttpServer m_httpServer;
    private final ServerBase m_serverBase;
    /**
     * Filled only by resolveReferences; before that runs, every resolve call warns and returns
     * null.
     */
    private final HashMap</*k*/URI,/*v*/URI> m_rewriteMap = new HashMap<>();

    
    CachedGFJRewriter(Session session, IFileCacheObject cacheObj, ISimpleHttpServer httpServer, ServerBase serverBase)
    {
        super(session);
        m_cacheObj = Objects.requireNonNull(cacheObj);
        m_httpServer = Objects.requireNonNull(httpServer);
        m_serverBase = Objects.requireNonNull(serverBase);
    }

    
    @Override
    public void close()  throws IOException
    { m_cacheObj.close(); }

    
    void resolveReferences() throws FileCacheIOException, FileCacheInconsistencyException
    {
        // Without this attribute the map stays empty.
        final String referenceStr = m_cacheObj.getAttribute("references");
        if (referenceStr == null)
            return;
        final Session session = getSession();
        // Tokens are split on spaces, tabs, carriage returns and line feeds.
        for (String token : Strings.gSplit(referenceStr, " \t\r\n", true))
        {
            try
            {
                final URI refURI = new URI(token);
                final URI cacheURI = session.getCachedObjectURL(refURI, m_serverBase);
                // A reference that has no cached counterpart is left out of the map, so resolve
                // later warns about it.
                if (cacheURI != null)
                    m_rewriteMap.put(refURI, cacheURI);
            }
            catch (URISyntaxException e)
            { warn(e, "invalid element in 'references' attribute: %s", token); }
        }
    } // resolveReferences

    
    /**
     * dataCat and dataId are ignored. Example: the ref "a b" is not a valid URI, so it is logged
     * and null is returned.
     */
    @Override
    protected String   resolve(DataCategory dataCat, String dataId, String ref) throws ParseException
    {
        try
        {
            final URI refURI = new URI(ref);
            final URI cacheURI = m_rewriteMap.get(refURI);
            if (cacheURI == null)
            {
                warn(null, "reference not listed in 'references' attribute: %s", refURI);
                ref = null;
            }
            else
            {
                final URI webURI = m_httpServer.getClientAccessibleURL(m_serverBase, cacheURI);
                if (webURI != null)
                    ref = webURI.toString();
                else
                {
                    warn(null, "failed to get HTTP URL for resource %s (mapped to %s)", refURI, cacheURI);
                    ref = null;
                }
            }
        }
        catch (URISyntaxException e)
        {
            warn(e, "invalid URI reference: %s", ref);
            ref = null;
        }
        return ref;
    }

    
    /**
     * Prefixes each message with the cache id. Locale.ROOT keeps the formatting independent of the
     * default locale.
     */
    private void warn(Throwable cause, String format, Object...args)
    {
        final String message = String.format(Locale.ROOT, format, args);
        log().warn(cause, "cache object %s: %s", m_cacheObj.getCacheId(), message);
    }

} // class CachedGFJRewriter
