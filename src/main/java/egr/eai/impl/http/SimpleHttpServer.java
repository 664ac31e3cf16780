/*
 * Serves files from directories mapped to URL context paths, and from uploaded archive files that
 * are mounted as contexts of their own. The context-to-root mapping starts from the
 * "egr.eai.http.server_root" property and grows through addServerRoot; each change republishes an
 * immutable list of HTTP contexts. getClientAccessibleURL turns a file path into a URL under a
 * server base and records which methods beyond GET, HEAD and OPTIONS that path may take, and
 * getPathForRequest checks incoming requests against those records. An archive registered by
 * registerArchiveUpload is opened once a PUT to its file has been processed, and closed when that
 * file is deleted or its resources are released.
 */
package egr.eai.impl.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.http.HttpServerException;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.http.ResponseStatus;
import egr.eai.http.SimpleHttpServerFactory;
import egr.eai.server.ArchiveFileType;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.util.Funcs;
import egr.generic.CType;
import egr.generic.ConcurrentIdentityHashMap;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.html.Query;
import egr.generic.io.Paths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.ws.handler.MessageContext;

/**
 * A simple HTTP server.
 */
public final class SimpleHttpServer extends BasicHttpServer
    implements ISimpleHttpServer
{
    /**
     * Factory whose _newInstance passes the application, the underlying HttpServer list and the
     * name to the private constructor.
     */
    public static final
    class Factory extends SimpleHttpServerFactory
    {
        protected ISimpleHttpServer _newInstance(
            IApplication app, List<HttpServer> servs, String serverName
        )
        {
            return new SimpleHttpServer(app, servs, serverName);
        }

    } // Factory


    /**
     * Maps context paths to root directories.
     */
    private final ContextPathMapping m_contextPathMapping =
        new ContextPathMapping(createContextMap());

    /**
     * The immutable list of all currently registered HTTP contexts.
     */
    private volatile ImmutableList<HttpContext> m_contextList;

    /**
     * The methods allowed for certain path on a per-path basis.
     */
    private final AllowedMethods m_allowedMethods = new AllowedMethods();

    /**
     * Root directory of the "/session-cache/" context, if registered.
     * A Content-Disposition header is only added for files below it.
     */
    private Path m_sessionCacheDir;

    /**
     * Archive file system providers by archive file type.
     */
    private final Map<ArchiveFileType, FileSystemProvider> m_archiveProviders;

    /**
     * From {@linkplain FileSystems#getDefault() default file system} path to
     * registered {@link Archive}.
     */
    private final NavigableMap<Path,Archive> m_archivesByPath;

    /**
     * From open archive file system to its {@link Archive}.
     */
    private final Map<FileSystem,Archive> m_archivesByFS;

    // ----------------------------------------------------------------------
    // for internal use
    // ----------------------------------------------------------------------

    /**
     * The default {@linkplain FileSystem file system}; archives are only
     * registered for and looked up by paths on it.
     */
    private static final FileSystem s_defaultFileSystem =
        FileSystems.getDefault();

    // ----------------------------------------------------------------------
    // constructor
    // ----------------------------------------------------------------------

    private SimpleHttpServer(
        IApplication app, List<HttpServer> servs, String name
    )
    {
        super(app, servs, name);

        HttpHandler handler = getHttpHandler(); // just once

        // compute list of initial HTTP contexts
        ArrayList<HttpContext> contextList = new ArrayList<>();
        // Each configured context may yield several HttpContexts, since createHttpContexts returns
        // a collection; all of them are gathered before the list is published.
        for (Map.Entry<String,Path> e : m_contextPathMapping.entrySet())
            contextList.addAll(createHttpContexts(e.getKey(), handler));
        // Publishing an immutable copy through the volatile field lets getContextList hand out a
        // complete list without locking.
        m_contextList = Immutable.copy(contextList);

        // initialize finder for archive file system providers
        m_archiveProviders = lookupArchiveProviders();

        // initialize structures for register/revoke of archive uploads
        m_archivesByPath = new ConcurrentSkipListMap<>();
        // An identity map, so an open archive file system is matched by reference rather than by
        // equals.
        m_archivesByFS   = new ConcurrentIdentityHashMap<>();
    }

    // ----------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------

    @Override
    public void requestProcessed( Path path, RequestMethod method )
    {
        // Resets the recorded permission for this method on the path before any archive handling.
        resetAllowedMethod(path, method);
        // Archives are keyed only by paths on the default file system, so paths inside an open
        // archive are skipped; only a PUT of a registered archive file opens it.
        if (
            method == RequestMethod.PUT
            && isOnDefaultFileSystem(path)
        ) {
            Archive a = m_archivesByPath.get(path);
            if (a != null)
                a.open();
        }
    }

    public List<HttpContext> getContextList()
    {
        // Callers receive the snapshot published by the constructor or by the last addServerRoot
        // call.
        return m_contextList; // immutable!
    }

    public void addServerRoot(String context, Path path)
    {
        if (context == null)
            throw new NullArgumentException("context");

        if (path == null)
            throw new NullArgumentException("path");

        try {
            // For example "/docs/./a/" becomes "/docs/a/"; a context without a leading or trailing
            // slash, or one that is not a valid URI path, is reported as an invalid context.
            context = normalizeContextPath(context);
        }
        catch ( IllegalArgumentException | URISyntaxException ex ) {
            throw new IllegalArgumentException("invalid context");
        }

        // Rejects roots containing "." or ".." segments, such as /srv/a/../b, so the prefix check
        // in uriPathToPath compares against the literal root.
        if ( ! path.normalize().equals(path) )
            throw new IllegalArgumentException("server root must be normalized");

        if ( ! Files.isDirectory(path) )
            throw new IllegalArgumentException("server root must be a directory");

        // modifications begin
        HttpHandler handler = getHttpHandler(); // just once
        m_contextPathMapping.put(context, path);
        // Rebuilds the list from the current snapshot plus the new contexts, then publishes a
        // fresh immutable copy.
        ArrayList<HttpContext> contextList = new ArrayList<>();
        contextList.addAll(m_contextList);
        contextList.addAll(createHttpContexts(context, handler));
        m_contextList = Immutable.copy(contextList);
        // Only a context that normalizes to exactly "/session-cache/" enables Content-Disposition
        // handling for files below its root.
        if (context.equals("/session-cache/"))
            m_sessionCacheDir = path;
        // modifications end
    }

    public URI getHttpURL(MessageContext msgCtx, URI fileURI)
    {
        ServerBase sb = ServerBases.getInstance().get(msgCtx);
        // Returns null when no server base is known for this message context; URLs obtained this
        // way grant only GET and HEAD.
        if (sb == null)
            return null;

        return getClientAccessibleURL(sb, fileURI, RequestMethod.GET_HEAD);
    }

    public URI getHttpURL(MessageContext msgCtx, Path path, String query)
    {
        return getHttpURL(msgCtx, path, query, RequestMethod.GET_HEAD);
    }

    public URI getHttpURL(
        MessageContext msgCtx, Path path, String query, Flags<RequestMethod> allow
    )
    {
        ServerBase sb = ServerBases.getInstance().get(msgCtx);
        if (sb == null)
            return null;

        return getClientAccessibleURL(sb, path, query, allow);
    }

    public URI getClientAccessibleURL(
        ServerBase sb, URI fileURI, Flags<RequestMethod> allow
    )
    {
        final String fileScheme = "file";

        // Only file URIs are converted: a missing scheme or any other scheme gives null. The query
        // of the file URI is carried over into the HTTP URL.
        if ( ! Strings.gEnsureNonNull(fileURI.getScheme()).equals(fileScheme) )
            return null;

        String query = fileURI.getQuery();
        Path path = Paths.gURItoPath(fileURI);

        return getClientAccessibleURL(sb, path, query, allow);
    }

    @Override
    public URI getClientAccessibleURL(
        ServerBase sb, Path path, String query, Flags<RequestMethod> allow
    )
    {
        // The entry's key is the root directory that contains path, and its value is the context
        // string that the URL is built from.
        Map.Entry<Path,String> e = m_contextPathMapping.getContextForPath(path);
        if (e == null)
            return null;

        // Strips the root's name elements: a root /srv/www (2 names) and a path /srv/www/a/b.txt
        // (4 names) give rel a/b.txt, and the root itself gives the empty path.
        int ctxCount  = e.getKey().getNameCount();
        int pathCount = path.getNameCount();

        Path rel =
            ctxCount < pathCount
            ? path.subpath(ctxCount, pathCount)
            : path.getFileSystem().getPath("");

        URI httpUrl = resolveAgainstServerBase(sb, e.getValue(), "", rel, query);
        // Records only the methods beyond GET, HEAD and OPTIONS, because those are granted
        // separately; for example, allow {GET, PUT} stores {PUT} for this path.
        m_allowedMethods.set(path, allow.andNot(RequestMethod.GET_HEAD_OPTIONS));
        return httpUrl;
    }

    public Flags<RequestMethod> getAllowedMethods(Path path)
    {
        // Combines the per-path grants with GET, HEAD and OPTIONS, which every path reports.
        return m_allowedMethods.get(path).or(RequestMethod.GET_HEAD_OPTIONS);
    }

    public void releaseResources(Path path)
    {
        // first remove all allowed entries with key >= 'path' and which start
        // with 'path'
        Iterator<Path> it = m_allowedMethods.keySet(path).tailSet(path).iterator();
        // Walks the keys in sorted order from 'path' onward and removes each one while it starts
        // with 'path', stopping at the first key that does not.
        while (it.hasNext() && it.next().startsWith(path))
            it.remove();

        if ( ! isOnDefaultFileSystem(path) )
            return;

        // close and remove all archives registered below 'path'
        Iterator<Map.Entry<Path,Archive>> it0;
        // The same walk over registered archives; the skip-list map is ordered by path, so the
        // loop begins at 'path' itself.
        it0 = m_archivesByPath.tailMap(path).entrySet().iterator();

        while (it0.hasNext()) {
            Map.Entry<Path,Archive> e = it0.next();
            if ( ! e.getKey().startsWith(path) )
                break;

            // close the archive's file system so it no longer holds the
            // archive file open
            e.getValue().close();
            // Removing through the iterator updates the concurrent map directly.
            it0.remove();
        }
    }

    public boolean isArchiveFileSystem(Path path, FileSystem fs)
    {
        Archive arch = m_archivesByFS.get(fs);

        // True when fs is the open file system of an archive whose file lies at or below path;
        // Path.startsWith compares whole name elements, so /a/bc is not below /a/b.
        return arch != null
            && arch.getPath().startsWith(path);
    }

    public void fileAboutToBeDeleted(Path path)
    {
        // Resets the DELETE permission, then unregisters and closes any archive registered at
        // exactly this path.
        resetAllowedMethod(path, RequestMethod.DELETE);
        if (isOnDefaultFileSystem(path)) {
            Archive a = m_archivesByPath.remove(path);
            if (a != null)
                a.close();
        }
    }

    public void registerArchiveUpload(
        URI url, Path path, ArchiveFileType type
    )
        throws ArgumentException
    {
        // An empty result from getURIPath is treated as the URL lying outside the server base.
        String relPath = getURIPath(url);
        if (relPath.isEmpty())
            throw new ArgumentException("url", "outside of server base path");
        if (!isOnDefaultFileSystem(path))
            throw new ArgumentException("path", "not on default file system");
        if (!path.isAbsolute())
            throw new ArgumentException("path", "not absolute");
        // Only types whose provider was found at startup are accepted; when no "egr-ar" provider
        // exists the map is empty and every type is rejected.
        if (null == m_archiveProviders.get(type))
            throw new ArgumentException("type", "archive file type not supported");

        // The contents are served under the upload's URI path plus "!/", so a relPath of "/up/x.a"
        // gives the context "/up/x.a!/". The archive stays closed until a PUT to path is
        // processed.
        Archive newArch = new Archive(relPath + "!/", path, type);
        // putIfAbsent makes the check and the insert one atomic step, so a second registration of
        // the same path fails.
        if (m_archivesByPath.putIfAbsent(path, newArch) != null)
            throw new ArgumentException("path", "archive already registered");
    }

    // ----------------------------------------------------------------------
    // overridden methods inherited from BasicHttpServer
    // ----------------------------------------------------------------------

    @Override
    protected Path getPathForRequest(String uriPath, RequestMethod method)
        throws HttpServerException
    {
        switch (method)
        {
        case OPTIONS:
            // OPTIONS is rejected as an argument error here rather than with an HTTP status.
            throw new IllegalArgumentException("requestMethod: OPTIONS not allowed");

        case GET:
        case HEAD:
        case DELETE:
        case PUT:
            {
                Path path = uriPathToPath(uriPath);
                Flags<RequestMethod> builtin;

                // URI paths with no matching context, or that resolve outside their root, map to
                // null and are answered with 404.
                if (path == null)
                    throw new HttpServerException(ResponseStatus.NotFound);

                // GET and HEAD need no recorded permission; PUT and DELETE must have been granted
                // through getClientAccessibleURL.
                if ((builtin=RequestMethod.GET_HEAD_OPTIONS).test(method))
                    return path;

                Flags<RequestMethod> allowed = m_allowedMethods.get(path);
                if (allowed.test(method))
                    return path;

                // A path with no grants that does not exist is reported as missing: DELETE on an
                // absent file gives 404, while on an existing file it gives an error listing GET,
                // HEAD and OPTIONS.
                if (allowed.isEmpty() && !Files.exists(path))
                    throw new HttpServerException(ResponseStatus.NotFound);

                throw newIllegalRequestMethodException(builtin.or(allowed));
            }

        default:
            // Any other method is refused, and the error lists the methods allowed for this URI
            // path.
            throw newIllegalRequestMethodException(getAllowedRequestMethods(uriPath));
        }
    }

    @Override
    protected Flags<RequestMethod> getAllowedRequestMethods(String uriPath)
    {
        Flags<RequestMethod> methods = RequestMethod.GET_HEAD_OPTIONS;
        Path path = uriPathToPath(uriPath);
        if (path != null)
            methods = methods.or(m_allowedMethods.get(path));

        return methods;
    }

    @Override
    protected Path uriPathToPath(String uriPath)
    {
        // Picks the context for the URI path; the part of the URI path after the context prefix is
        // then resolved against that context's root.
        Map.Entry<String,Path> e = m_contextPathMapping.getContextForUriPath(uriPath);
        if (e == null)
            return null;

        String context = e.getKey();
        Path fileSystemRoot = e.getValue();
        Path ret = resolve(fileSystemRoot, uriPath, context.length());
        if (ret == null)
            return null;

        // Normalizing before the prefix check makes ".." segments that climb out fall outside the
        // root: "/docs/../etc/x" under root /srv/docs becomes /srv/etc/x and gives null.
        ret = ret.normalize();

        if (!ret.startsWith(fileSystemRoot))
            return null;

        return ret;
    }

    @Override
    protected void addContentDisposition(
        Headers responseHeaders, URI requestURI, Path path
    )
    {
        final String responsePart =
            "Content-Disposition";

        // A request without a query gets no Content-Disposition header.
        if ( Strings.gIsNullOrEmpty(requestURI.getRawQuery()) ) {
            // no query part, so no disposition was requested
            return;
        }

        // Only files below the session-cache root get the header; if that context was never
        // registered, nothing is added.
        if ( m_sessionCacheDir == null || ! path.startsWith(m_sessionCacheDir) )
            return;
        final String INLINE = "inline";
        final String ATTACHMENT = "attachment";

        // only "inline" and "attachment" are accepted as disposition type
        Query q = new Query(requestURI);
        // The disposition type comes from the "contentDisposition" query parameter and must be
        // exactly "inline" or "attachment", matched case-sensitively.
        String disposition = q.get("contentDisposition");
        if (
            disposition == null
            || !disposition.equals(INLINE) && !disposition.equals(ATTACHMENT)
        )
            return;

        StringBuilder resp = new StringBuilder();

        // disposition type
        resp.append(disposition);

        String filename = q.get("filename");
        // The filename is added only if it is nonempty, contains no control character or slash,
        // and has an extension compatible with the served file.
        if (
            filename != null
            && isValidContentDispositionFilename(filename)
            && hasCompatibleExtension(filename, path)
        ) {
            // optional "filename" parameter
            resp.append("; filename");

            // parameter value
            if (isIsoLatin1(filename)) {
                // Names that fit ISO-8859-1 use the plain quoted form, for example
                // filename="r.pdf".
                resp.append('=');
                appendQuotedString(resp, filename);
            }
            else {
                // extended parameter notation needs a preceding asterisk
                resp.append("*=");
                // For example, "€.pdf" becomes filename*=UTF-8''%E2%82%AC.pdf.
                appendExtendedParameter(resp, filename);
            }

        } // append disposition (and filename?) subtag

        // finally, set the response header
        responseHeaders.set(responsePart, resp.toString() );
    } // addContentDisposition

    // ----------------------------------------------------------------------
    // implementation helpers
    // ----------------------------------------------------------------------

    private static boolean isValidContentDispositionFilename(String name)
    {
        int n = name.length();
        if (n == 0)
            return false;

        for (int i = 0; i < n;) {
            // scan by code point since the name may contain surrogate pairs
            final int c = name.codePointAt(i);
            // Any ISO control character, '/' or '\' rejects the name.
            if (
                Character.isISOControl(c)
                || c == '/' || c == '\\'
            )
                return false;
            i += Character.charCount(c);
        }
        return true;
    }

    private boolean hasCompatibleExtension(String name, Path path)
    {
        // Extensions keep their dot and are compared case-sensitively, so "a.PDF" and "b.pdf"
        // match only if getContentType gives both the same type.
        String fileName = path.getFileName().toString();

        String a = getExtension(name);
        String b = getExtension(fileName);
        if (a.isEmpty() || b.isEmpty())
            return false;

        if (a.equals(b))
            return true;

        String typeA = getContentType(name);
        String typeB = getContentType(fileName);

        // Equal types count as compatible unless both are application/octet-stream, which would
        // let unrelated extensions pass.
        return typeA.equals(typeB)
            && !typeA.equals("application/octet-stream");
    }

    private static String getExtension(String name)
    {
        // Takes the text from the last dot onward; a name with no dot, or with only a leading dot
        // such as ".bashrc", gives "" and so never matches.
        int i = name.lastIndexOf('.');
        return i > 0
            ? name.substring(i)
            : "";
    }

    private static void appendQuotedString(StringBuilder sb, String str)
    {
        sb.append('"');
        for (int i = 0, n = str.length(); i < n; ++i) {
            final char c = str.charAt(i);
            // Puts a backslash before a double quote, before DEL and before control characters
            // other than tab, so a"b is written as "a\"b".
            if (
                c == '"' || c < 32 && c != '\t' || c == '\177'
            )
                sb.append('\\');
            sb.append(c);
        }
        sb.append('"');
    }

    private static void appendExtendedParameter(StringBuilder sb, String str)
    {
        final Charset CHARSET = StandardCharsets.UTF_8;

        // Writes the charset, an empty language tag and then the value: attribute characters are
        // copied as they are, and every other code point is written as its percent-encoded UTF-8
        // bytes.
        sb.append(CHARSET.name()).append("''");
        for (int i = 0, n = str.length(); i < n;) {
            final int c = str.codePointAt(i);
            if ( isAttrChar(c) )
                sb.appendCodePoint(c);
            else {
                // Wrapping the whole code point keeps a surrogate pair together, so a
                // supplementary character encodes to its four UTF-8 bytes rather than two invalid
                // halves.
                final ByteBuffer encoded = CHARSET.encode( CharBuffer.wrap(Character.toChars(c)) );
                while (encoded.hasRemaining())
                    appendPercentEncoded(sb, encoded.get());
            }
            i += Character.charCount(c);
        }
    }

    private static void appendPercentEncoded(StringBuilder sb, byte b)
    {
        // Masking with 0xf after the shift drops the sign extension, so the byte -61 (0xC3) is
        // written as %C3.
        sb.append('%')
            .append( forHexDigit(b >> 4 & 0xf) )
            .append( forHexDigit(b      & 0xf) );
    }

    private static char forHexDigit(final int i)
    {
        // Maps 0 to 15 onto uppercase hex digits; 10 becomes 'A'.
        return (char) (i < 10 ? ('0' + i) : ('A' + (i - 10)));
    }

    private static boolean isIsoLatin1(String s)
    {
        for (int i = 0, n = s.length(); i < n; ++i) {
            // Tests each UTF-16 unit; surrogates lie above 255, so any supplementary character
            // fails the test.
            if (s.charAt(i) >= 256)
                return false;
        }
        return true;
    }

    private static boolean isAttrChar(final int i)
    {
        // Code points of 128 or more are never attribute characters; only ASCII letters, digits
        // and the listed punctuation are.
        if ( i >= 128 )
            return false;

        final char c = (char) i;
        return CType.isAsciiAlNum(c)
            || "!#$&+-.^_`|~".indexOf(c) != -1;
    }

    private void resetAllowedMethod(Path path, RequestMethod method)
    {
        m_allowedMethods.reset(path, method);
    }

    /**
     * Returns a map of context paths and root directories.
     * <p> Used only from the constructor.
     */
    private NavigableMap<String,Path> createContextMap()
    {
        // Called from a field initializer, so it runs after the superclass constructor but before
        // the constructor body.
        String k = "egr.eai.http.server_root";
        String v = Funcs.getProperty(getApp(), k, "");

        NavigableMap<String,Path> contextMap = new TreeMap<>();
        for ( String line : Strings.gSplit(v, '\n', true) )
        {
            String c;
            Path p;
            try {
                // A line must split into exactly a context and a path; any other count, like an
                // invalid context, is logged and the line is skipped.
                String[] parts = Strings.gSplit(line, Paths.PATHNAME_SEPARATORS);
                if (parts.length != 2)
                    throw new IllegalArgumentException();

                c = normalizeContextPath(Strings.gTrim(parts[0]));
                p = Paths.gNewRealPath(FileSystems.getDefault(), Strings.gTrim(parts[1]));
            }
            catch ( IllegalArgumentException | URISyntaxException ex ) {
                log().config("invalid server root specification: %s", line);
                continue;
            }

            // Relative and non-directory roots are logged and left out; a later line with the same
            // context replaces the earlier one in the map.
            if ( ! p.isAbsolute() )
                log().config("server root path must be absolutee: %s", p);

            else if ( ! Files.isDirectory(p) )
                log().config("server root path not a directory: %s", p);

            else
                contextMap.put(c, p);
        }
        return contextMap;
    }

    /**
     * @throws IllegalArgumentException if the context does not start and end
     *         with '/'
     * @throws URISyntaxException if the context is not a valid URI path
     */
    private static String normalizeContextPath(String context)
        throws IllegalArgumentException, URISyntaxException
    {
        int len = context.length();
        if (
            len == 0
            || context.charAt(0) != '/'
            || context.charAt(len-1) != '/'
        )
            throw new IllegalArgumentException();

        // Normalization removes "." and resolvable ".." segments, so "/a/b/../c/" becomes "/a/c/".
        String normalContext =
            new URI(null, null, context, null).normalize().getPath();

        assert
            normalContext.startsWith("/")
            && normalContext.endsWith("/");

        return normalContext;
    }

    private static boolean isOnDefaultFileSystem(Path p)
    {
        // Compares by identity with the cached default file system.
        return p.getFileSystem() == s_defaultFileSystem;
    }

    private static Map<ArchiveFileType,FileSystemProvider> lookupArchiveProviders()
    {
        FileSystemProvider arProvider = null;

        for ( FileSystemProvider p : ServiceLoader.load(FileSystemProvider.class) )
        {
            // Keeps only a provider whose scheme is "egr-ar"; if several are found, the last one
            // wins.
            switch ( p.getScheme() ) {
            case "egr-ar":
                arProvider = p;
                break;
            }
        }

        if ( null == arProvider )
            return Immutable.emptyMap();

        // UnixAR is the only archive type that can be supported.
        return Immutable.singletonMap(ArchiveFileType.UnixAR, arProvider);
    }

    // ----------------------------------------------------------------------
    // locals
    // ----------------------------------------------------------------------

    private final class Archive
    {
        /**
         * Context under which the archive's contents are served while it is open.
         */
        private final String         m_context;

        /**
         * Location of the archive file on the default file system; it is also the key in
         * m_archivesByPath.
         */
        private final Path           m_path;

        private final ArchiveFileType m_type;

        /**
         * The open archive file system, or null if the archive is closed.
         */
        private FileSystem m_fs;

        /**
         * The root {@link Path} of {@link #m_fs}.
         */
        private Path m_root;

        Archive(String context, Path path, ArchiveFileType type)
        {
            // A new archive starts closed, with m_fs and m_root null.
            m_context = context;
            m_path    = path;
            m_type    = type;
        }

        Path getPath()
        {
            return m_path;
        }

        void open()
        {
            // Calling open again while already open only logs; on failure the error is logged and
            // the archive stays closed with nothing mapped.
            if (null != m_fs) {
                log().debug("archive '%s' already open", m_path);
                return;
            }

            try {
                FileSystemProvider fsp = m_archiveProviders.get(m_type);
                // The provider is present because registerArchiveUpload accepted only types with a
                // provider.
                m_fs = fsp.newFileSystem(m_path, Immutable.<String,Object>emptyMap());
            }
            catch ( UnsupportedOperationException | IOException ex ) {
                log().err(ex, "failed to open archive '%s'", m_path);
                return;
            }

            // Once the file system is open, maps its root under the archive's context and indexes
            // it for isArchiveFileSystem.
            m_root = m_fs.getPath("/");
            m_contextPathMapping.put(m_context, m_root);
            m_archivesByFS.put(m_fs, this);
        }

        void close()
        {
            FileSystem fs = m_fs;
            if (null != fs) {
                // Clearing m_fs first means a later open starts afresh. The context mapping and
                // the file-system index entries are removed by key and value together.
                m_fs = null;
                m_contextPathMapping.remove(m_context, m_root);
                m_archivesByFS.remove(fs, this);
                try {
                    fs.close();
                }
                catch ( IOException ex ) {
                    // Close errors are logged rather than thrown, so the removal loops in
                    // releaseResources keep going.
                    log().err(ex, "failed to close archive '%s'", m_path);
                }
            }
        }

    } // Archive

} // SimpleHttpServer
