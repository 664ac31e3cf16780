package egr.eai.impl.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.http.HttpServerException;
import egr.eai.http.IBasicHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.http.ResponseStatus;
import egr.eai.server.ServerBase;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableMap;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.http.HeaderFields;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.activation.MimetypesFileTypeMap;

/**
 * Instances represent a very basic HTTP server.
 */
public abstract class BasicHttpServer implements IBasicHttpServer {
    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================
    /**
     * @see IBasicHttpServer#getPath(URI)
     */
    @Override
    public final Path getPath(URI reqURI) {
        reqURI = reqURI.normalize(); // TODO: not sure if required
        String uriPath = relativizeAgainstServerBase(reqURI);
        return uriPathToPath(uriPath);
    }

    /**
     * @see IBasicHttpServer#getPathForRequest(URI,RequestMethod)
     */
    @Override
    public final Path getPathForRequest(URI requestURI, RequestMethod reqMethod) throws HttpServerException {
        String uriPath = getURIPath(requestURI);
        return getPathForRequest(uriPath, reqMethod);
    }

    /**
     * @see IBasicHttpServer#getAllowedRequestMethods(URI)
     */
    @Override
    public final Flags<RequestMethod> getAllowedRequestMethods(URI reqURI) {
        String reqPath = getURIPath(reqURI);
        return getAllowedRequestMethods(reqPath);
    }

    /**
     * @see IBasicHttpServer#requestProcessed(Path,RequestMethod)
     */
    @Override
    public abstract void requestProcessed(Path path, RequestMethod reqMethod);

    // =========================================================================
    // PROTECTED METHODS
    // =========================================================================
    /**
     * @return The application instance.
     */
    protected final IApplication getApp() {
        return m_app;
    }

    /**
     * @return The non-empty http server list, the first element of which is guaranteed to exist.
     */
    protected final List<HttpServer> getHttpServers() {
        return m_httpServers;
    }

    /**
     * @return A non-zero length String that starts and ends with '/'.
     */
    protected final String getServerBasePath() {
        return m_serverBasePath;
    }

    /**
     * @return The default logger.
     */
    protected final ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * @return The instance's handler method.
     */
    protected final HttpHandler getHttpHandler() {
        return m_handler;
    }

    /**
     * Set up the given handler as handler for the given path + the server base path.
     *
     * @param contextPath
     *     A path starting and ending with '/'.
     * @param handler
     *     The handler.
     * @return
     *     An immutable list containing as many HTTP contexts for the given handler as there are http servers passed
     *     to this instance's constructor.
     */
    protected final List<HttpContext> createHttpContexts(String contextPath, HttpHandler handler) {
        contextPath = joinServerBaseAndContextPaths(m_serverBasePath, contextPath);
        HttpContext[] contexts = new HttpContext[m_httpServers.size()];
        int out = 0;
        // The contexts are created in the same order as the server list, one per server.
        for (HttpServer httpServer : m_httpServers) {
            contexts[out++] = httpServer.createContext(contextPath, handler);
        }
        return Immutable.wrap(contexts);
    }

    /**
     * Return the file system path associated with a given URI path.
     *
     * @param uriPath
     *     The URI path.
     * @param reqMethod
     *     The requested method.
     * @throws HttpServerException
     *     If the given request should not have been sent to this HTTP server or a non-usual operational error
     *     occurred: method not allowed, request too large, path does not exist etc.
     */
    protected abstract Path getPathForRequest(String uriPath, RequestMethod reqMethod) throws HttpServerException;

    /**
     * Return the allowed request methods for the given [diversified] URI path.
     * <p>
     * Each URI path for which this HTTP server supports operations on must implement this method to return set of
     * supported request methods.
     *
     * @param uriPath
     *     The URI path.
     * @return
     *     The allowed request methods.
     */
    protected abstract Flags<RequestMethod> getAllowedRequestMethods(String uriPath);

    /**
     * Resolve the given request path against the passed-in server base and the server base path of <b>this</b>
     * HTTP server.
     * <p>
     * Additionally, the passed-in server base (with the server base path of this HTTP server if its own path is
     * empty) is added to the set of accepted server bases for subsequent relativization of request URIs.
     *
     * @param srvBase
     *     The server base.
     * @param scheme
     *     The scheme of the URI to resolve the path to.
     * @param host
     *     The host of the URI to resolve the path to.
     * @param reqPath
     *     The request path.
     * @param reqQuery
     *     The request query.
     * @return
     *     The URI returned by the server base's resolution.
     */
    protected final URI resolveAgainstServerBase(ServerBase srvBase, String scheme, String host, Path reqPath,
        String reqQuery)
    {
        URI uri = srvBase.resolve(m_serverBasePath, scheme, host, reqPath, reqQuery);
        // A base without a path is stored with this server's base path. Later relativization of
        // request URIs against it then strips that prefix.
        if (srvBase.getPath().isEmpty()) {
            srvBase = srvBase.withPath(m_serverBasePath);
        }
        m_acceptedServerBases.add(srvBase);
        return uri;
    }

    /**
     * Returns the path component of the given request URI.
     * <p>
     * Rather than the path component of the passed-in request URI as such, the sub-path of the passed-in URIs path
     * component, with respect to the configured <code>m_serverBasePath</code>, is returned. Examples:
     * <ul>
     * <li>If <code>m_serverBasePath</code> is "/" and uri the path component is "/hello/world.jar", "/hello/world.jar"
     * is returned </li>
     * <li>If <code>m_serverBasePath</code> is "/" and uri the path component is "/", "/" is returned </li>
     * <li>If <code>m_serverBasePath</code> is "/data/" and uri the path component is "/data/hello/world.jar",
     * "/hello/world.jar" is returned</li>
     * <li> <code>m_serverBasePath</code> is "/data/" and uri the path component is "/data/hello/", "/hello/" is
     * returned</li>
     * <li> <code>m_serverBasePath</code> is "/" and uri the path component is "/data/hello/", "/data/hello/" is
     * returned</li>
     * <li> <code>m_serverBasePath</code> is "/data/" and uri the path component is "/data/", "/" is returned</li>
     * <li>If <code>m_serverBasePath</code> is "/" and uri the path component is "", "" is returned</li>
     * </ul>
     * Thus, if the returned string does not start with a "/" character, it means that the given uri does not refer to
     * an existing resource and that it should be discarded.
     *
     * @param uri
     *     The request URI. All relative paths must have been relativized against the server base path.
     * @return
     *     The relative sub-path with respect to the server base path that, when appended to the server base path,
     *     leads to the path component of the given URI. It is the empty string if no relative sub-path exists.
     */
    protected final String getURIPath(URI uri) {
        String path = uri.normalize().getPath(); // TODO: not sure if normalize is required
        String srvBasePath = m_serverBasePath;
        int srvBasePathLength = srvBasePath.length();
        if (srvBasePathLength != 1) { // m_serverBasePath != "/"
            if (!path.startsWith(srvBasePath)) {
                return ""; // does not refer to an existing resource
            }
            // Cutting one character short keeps the leading '/'. Example: base "/data/" (length 6)
            // and path "/data/hello" give substring(5) = "/hello". An empty result marks a URI
            // outside the base path.
            path = path.substring(srvBasePathLength - 1);
        }
        return path;
    }

    /**
     * Convert the passed URI path, relative to the server base path, to a file system path.
     *
     * @param path
     *     The path to convert.
     * @return
     *     The corresponding file system path.
     */
    protected abstract Path uriPathToPath(String path);

    /**
     * Return a new <code>HttpServerException</code> for an invalid request method.
     *
     * @param allowed
     *     The set of allowed HTTP request methods.
     * @return
     *     The new <code>HttpServerException</code> with status "method not allowed" and an "Allow" header field
     *     listing the allowed methods.
     */
    protected final HttpServerException newIllegalRequestMethodException(Flags<RequestMethod> allowed) {
        ResponseStatus rs = ResponseStatus.MethodNotAllowed;
        ImmutableMap hdrFields = Immutable.singletonMap("Allow",
            Immutable.singletonList(RequestMethod.toString(allowed)));
        return new HttpServerException(rs, hdrFields, "illegal request method");
    }

    /**
     * Resolves the UNIX path consisting of the multiple '/' separated components of the given string <b>name</b> in
     * the file system of the given path.
     *
     * @param path
     *     The path.
     * @param name
     *     The name.
     * @param start
     *     The index in {@code name} at which to start resolution.
     * @return
     *     Either the file system path generated by resolving the passed in name against the given path or
     *     <code>null</code> if the name does not form a valid path.
     */
    protected static Path resolve(Path path, String name, int start) {
        // A name that the file system rejects yields null instead of an exception.
        try {
            String srp = path.getFileSystem().getSeparator();
            if (srp.length() == 1) {
                int b = start;
                int e = name.length();
                // Leading and trailing '/' are skipped, so "/a/b/" resolves as "a/b" with '/'
                // replaced by the separator. If nothing remains, the path is returned unchanged.
                while (b < e && name.charAt(b) == '/') {
                    ++b;
                }
                while (e > b && name.charAt(e - 1) == '/') {
                    --e;
                }
                if (b != e) {
                    path = path.resolve(name.substring(b, e).replace('/', srp.charAt(0)));
                }
            } else { // multi-character separator: resolve component by component
                // Separators longer than one character cannot be substituted per character, so
                // each component is resolved on its own. Empty components, as from "//", are
                // skipped.
                int b = start;
                int l = name.length();
                while (b < l) {
                    int e = name.indexOf('/', b);
                    if (e == -1) {
                        path = path.resolve(name.substring(b));
                        break;
                    } else if (e != b) {
                        path = path.resolve(name.substring(b, e));
                    }
                    b = e + 1;
                }
            }
            return path;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    // =========================================================================
    // PRIVATE METHODS
    // =========================================================================
    private List<String> getProductString() {
        return Collections.singletonList(m_app.getApplicationKey() + '/' + m_app.getVersionName());
    }

    /**
     * Returns the expiration time of served files in milliseconds, taken from the property
     * "egr.eai.http.expiration_time" (in seconds).
     * <p>
     * Default: egr.eai.http.expiration_time = 1 Hour (3600 sec). Negative or non-numeric values are logged and
     * replaced by the default.
     */
    private long getExpirationTime() {
        // The value is given in seconds and returned in milliseconds. Example: 3600 gives
        // 3,600,000. Multiplying by 1000L keeps even Integer.MAX_VALUE seconds from overflowing.
        int exp;
        try {
            exp = Integer.parseInt(Funcs.getProperty(m_app, "egr.eai.http.expiration_time", "3600"));
            if (exp < 0) {
                log().config("value of egr.eai.http.expiration_time can't be negative");
                exp = 3600; // default
            }
        } catch (NumberFormatException e) {
            log().config("value of egr.eai.http.expiration_time is not a valid integral number");
            exp = 3600;
        }
        return exp * 1000L;
    }
    
    /**
     * Return a file type map loaded from the file "mime.types" in the etc dir.
     * 
     * @return A default {@link MimetypesFileTypeMap} if there is no etc dir or the file does not exist, the map
     * loaded from the file, or a default map if an I/O error occurred while reading it.
     */
    private MimetypesFileTypeMap getMediaTypeMap() {
        Path typesPath = m_app.getEtcDir();
        if (typesPath != null) {
            typesPath = typesPath.resolve("mime.types"); // TODO: give file name cfig support?
            // A missing file falls back to the built-in default map.
            if (!Files.exists(typesPath)) {
                typesPath = null; // type file does not exist, use default
            }
        }
        if (typesPath == null) {
            return new MimetypesFileTypeMap();
        }
        try (InputStream is = Files.newInputStream(typesPath)) {
            return new MimetypesFileTypeMap(is);
        } catch (IOException e) {
            log().errp(e, "loading of %s failed", typesPath);
        }
        return new MimetypesFileTypeMap();
    }
    
    private ResponseHeaderFields getResponseHeaderFields() {
        ResponseHeaderFields fields = new ResponseHeaderFields(m_app);
        String value = Funcs.getProperty(m_app, "egr.eai.http.response_headers", "");
        try {
            // An invalid configuration is logged and yields an unconfigured instance.
            fields.configure(value);
        } catch (ArgumentException e) {
            log().err(e, "failed to configure response header fields");
            return new ResponseHeaderFields(m_app);
        }
        return fields;
    }
    
    private String relativizeAgainstServerBase(URI reqURI) {
        ServerBase ab = m_acceptedServerBases.forURI(reqURI);
        // No accepted server base matches this URI, so the empty path is handed on.
        if (ab == null) {
            return "";
        }
        String path = reqURI.getPath();
        String srvBasePath = ab.getPath();
        int srvBasePathLength = srvBasePath.length();
        if (srvBasePathLength > 1) {
            if (!path.startsWith(srvBasePath)) {
                return "";
            }
            // The same cut as in getURIPath, but against the matched accepted base. A base path of
            // "" or "/" leaves the path as it is.
            path = path.substring(srvBasePathLength - 1);
        }
        return path;
    }

    private void handleRequest(HttpExchange he) throws IOException {
        // The exchange is always closed, whatever the handler does. Only HttpServerException
        // becomes an error response; IOExceptions propagate to the server.
        try (HttpExchange t = he) {
            try {
                switch (he.getRequestMethod()) {
                case "GET":
                    handleGETRequest(he, false);
                    break;
                case "PUT":
                    handlePUTRequest(he);
                    break;
                case "DELETE":
                    handleDELETERequest(he);
                    break;
                case "HEAD":
                    // HEAD runs the GET path with headOnly set, so headers are the same and no
                    // body is sent.
                    handleGETRequest(he, true);
                    break;
                case "OPTIONS":
                    handleOPTIONSRequest(he);
                    break;
                default:
                    handleIllegalRequest(he);
                    break;
                }
            } catch (HttpServerException e) {
                sendErrorResponse(he, e);
            }
        }
    }

    private void handleIllegalRequest(HttpExchange he) throws IOException, HttpServerException {
        discardRequestBody(he);
        // The Allow header of the 405 lists the methods permitted for this URI.
        Flags<RequestMethod> allowed = getAllowedRequestMethods(he.getRequestURI());
        throw newIllegalRequestMethodException(allowed);
    }
    
    private void sendErrorResponse(HttpExchange he, HttpServerException hse) throws IOException {
        ResponseStatus rs = hse.getResponseStatus();
        String reason = hse.getMessage();
        if (!Strings.gIsNullOrEmpty(reason)) {
            ILogger log = log();
            BiConsumer<String,Object[]> logOp;
            // Server errors are logged as errors and all other statuses as info. A response
            // without a reason is not logged.
            if (rs.isServerError()) {
                logOp = log::err;
            } else {
                logOp = log::info;
            }
            logOp.accept("HTTP server: %s: %s", new Object[] { he.getRequestMethod(), reason });
        }
        he.getResponseHeaders().putAll(hse.getResponseHeaders());
        // Error responses carry headers such as Allow, but never a body.
        he.sendResponseHeaders(rs.getCode(), -1);
    }
    
    private void handleGETRequest(HttpExchange he, boolean headOnly) throws HttpServerException, IOException {
        discardRequestBody(he);
        URI reqURI = he.getRequestURI();
        String uriPath = getURIPath(reqURI);
        ContentEncoding acceptedContentEncoding = getAcceptedContentEncoding(he, uriPath);
        Path filePath = getPathForRequest(uriPath, RequestMethod.GET);
        if (!Files.isRegularFile(filePath)) {
            throw new HttpServerException(ResponseStatus.NotFound, "'%s' does not exist or is not a regular file",
                filePath);
        }
        long currentTime = System.currentTimeMillis();
        Headers responseHeaders = he.getResponseHeaders();
        long ims = getIfModifiedSince(he);
        if (ims >= 0) { // If-Modified-Since header specified in request
            FileTime lmt;
            try {
                lmt = Files.getLastModifiedTime(filePath);
            } catch (IOException e) {
                lmt = null;
            }
            // An HTTP date carries whole seconds only, so the file counts as unmodified while its
            // time lies within the second after the requested one. Example: If-Modified-Since
            // 10:00:00.000 and a file modified at 10:00:00.700 gives 700 <= 999, so 304 is sent.
            if (lmt != null && (lmt.toMillis() <= ims + 999)) {
                responseHeaders.put("Date", Immutable.singletonList(formatHttpDate(currentTime)));
                responseHeaders.put("Server", m_product);
                he.sendResponseHeaders(304 /* Not Modified */, -1);
                return; // file was not modified
            }
        }
        // Configured header fields go in first, so the fixed fields below overwrite any with the
        // same name. The Cache-Control check further down also depends on this order.
        m_respHdrFields.updateResponseHeaders(uriPath, responseHeaders);
        if (acceptedContentEncoding != ContentEncoding.Identity) {
            responseHeaders.put("Content-Encoding", Immutable.singletonList(acceptedContentEncoding.toString()));
        }
        long fileLen;
        // The stage records how far the response got. Below 10 no headers have been sent, so an
        // IOException still becomes a 404 error response. From 10 on the status is already out, so
        // stages 11 and 99 are only logged, and stages 10 and 12 (sending headers, writing to the
        // client) rethrow the raw IOException.
        int stage = 0;
        try (InputStream in = Files.newInputStream(filePath)) {
            stage = 1;
            fileLen = Files.size(filePath);
            String fileName = filePath.getFileName().toString();
            String contentType = getContentType(fileName); // never returns null
            // application/octet-stream is the map's fallback type, so other suffixes are logged as
            // unknown. .fbx is not reported.
            if (contentType.equals("application/octet-stream")  &&  !fileName.endsWith(".fbx")) {
                reportUnknownMediaType(fileName);
            }
            responseHeaders.put("Content-Type", Immutable.singletonList(contentType));
            responseHeaders.put("Date", Immutable.singletonList(formatHttpDate(currentTime)));
            // A configured Cache-Control takes precedence, so Expires is only added without one.
            if (!responseHeaders.containsKey("Cache-Control")) {
                responseHeaders.put("Expires", Immutable.singletonList(formatHttpDate(currentTime + m_expTime)));
            }
            stage = 2;
            FileTime lmt = Files.getLastModifiedTime(filePath);
            responseHeaders.put("Last-Modified", Immutable.singletonList(formatHttpDate(lmt.toMillis())));
            responseHeaders.put("Server", m_product);
            addContentDisposition(responseHeaders, reqURI, filePath);
            stage = 10;
            // In HttpExchange a length of -1 sends no body, which HEAD needs, and 0 selects
            // chunked transfer. Compressed output uses 0 because its size is not known beforehand.
            // Identity output sends the exact file size.
            he.sendResponseHeaders(200 /* OK */, headOnly ? -1
                                                          : (acceptedContentEncoding == ContentEncoding.Identity
                                                             ? fileLen
                                                             : 0));
            if (!headOnly) {
                OutputStream encoder = he.getResponseBody();
                DeflaterOutputStream cout;
                switch (acceptedContentEncoding) {
                case GZIP:
                    cout = new GZIPOutputStream(encoder);
                    encoder = cout;
                    break;
                case Deflate:
                    cout = new DeflaterOutputStream(encoder);
                    encoder = cout;
                    break;
                default:
                    cout = null;
                    break;
                }
                byte[] buf = s_buffer.get();
                int read;
                // Exactly the size read at stage 1 is copied. A file that ends early raises an
                // IOException at stage 11.
                while (fileLen > 0) {
                    stage = 11;
                    read = in.read(buf);
                    if (read == -1) {
                        throw new IOException("unexpected end of file");
                    }
                    stage = 12;
                    encoder.write(buf, 0, read);
                    fileLen -= read;
                }
                // finish writes the compressor's trailer without closing the response body. The
                // body is closed when the exchange is closed in handleRequest.
                if (cout != null) {
                    stage = 12;
                    cout.finish();
                }
            }
            stage = 99;
        } catch (IOException e) {
            String fmt;
            switch (stage) {
            case 0:
                fmt = "HTTP server: can't open '%s' for reading: %s";
                break;
            case 1:
                fmt = "HTTP server: failed to get size of '%s': %s";
                break;
            case 2:
                fmt = "HTTP server: failed to get modification time of '%s': %s";
                break;
            case 11:
                fmt = "HTTP server: I/O error reading '%s': %s";
                break;
            case 99:
                fmt = "HTTP server: failed to close '%s' after reading: %s";
                break;
            default:
                throw e;
            }
            String reason = getIOExceptionReason(e); // message or readable exception class name
            if (stage < 10) {
                throw new HttpServerException(ResponseStatus.NotFound, fmt, filePath, reason);
            }
            log().err(fmt, filePath, reason);
        }
    }
    
    /**
     * This method will be called for every GET or HEAD request before the response headers are sent.
     * 
     * Sub-class should override & implement it if it needs to add custom 
     * Content-Disposition in the response header.
     * 
     * @param responseHeaders
     *    HTTP respond headers. For efficiency reason, a caller can use this
     *    parameter to get response headers and change them.
     * @param reqURI
     *    The URI path of the GET request.
     * @param filePath
     *    The file path of resource, which will get in the GET request.
     */
    protected void addContentDisposition(Headers responseHeaders, URI reqURI, Path filePath) {
        /**
         * Sub-class should override the implementation.
         */
    }
    
    /**
     * Method returns map file name to the content type, using the configured
     * {@link MimetypesFileTypeMap}.
     * 
     * @param fileName
     *    The file name, from which we want to obtain the content type. 
     * @return
     *    Returns the content type of the file name, it never returns <b>null</b>, but
     *   “application/octet-stream”.
     */
    protected final String getContentType(String fileName) {
        // The media type map is shared through the application's configuration data, so lookups
        // from all handler threads are serialized on it.
        synchronized (m_mediaTypes) {
            return m_mediaTypes.getContentType(fileName);
        }
    }

    private void handlePUTRequest(HttpExchange he) throws HttpServerException, IOException {
        Path usListFilePath = null;
        boolean created = false;
        try {
            List<ContentEncoding> contentEncoding = getContentEncoding(he);
            usListFilePath = getPathForRequest(he.getRequestURI(), RequestMethod.PUT);
            // Step 0 means the file could not be created and 1 means a write to it failed. Step 2
            // is set only after the inner block, so a failure closing the file reports as a close
            // error. Step -1 marks reading or decoding the request body; those IOExceptions are
            // rethrown unchanged rather than turned into a 500.
            int step = 0;
            // CREATE_NEW makes the open fail when the file already exists. That failure is
            // reported through step 0.
            try (OutputStream fw = Files.newOutputStream(usListFilePath,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                created = true;
                InputStream in = he.getRequestBody();
                try {
                    step = -1;
                    // Content-Encoding lists encodings in the order they were applied, so decoders
                    // are stacked last-listed first. Example: for "deflate, gzip" the gzip decoder
                    // wraps the raw body and the inflater wraps that.
                    for (ContentEncoding ce : Util.gNewReverseIterable(contentEncoding)) {
                        assert ce != null;
                        switch (ce) {
                        case GZIP:
                            in = new GZIPInputStream(in);
                            break;
                        case Deflate:
                            in = new InflaterInputStream(in);
                            break;
                        default:
                            throw new AssertionError(ce);
                        }
                    }
                    byte[] buf = s_buffer.get();
                    int len;
                    while (true) {
                        step = -1;
                        len = in.read(buf);
                        if (len == -1) {
                            break;
                        }
                        step = 1;
                        fw.write(buf, 0, len);
                    }
                } finally {
                    step = -1;
                    in.close();
                }
                step = 2;
            } catch (IOException e) {
                String fmt;
                switch (step) {
                case -1:
                    throw e;
                case 0:
                    fmt = "failed to create %s: %s";
                    break;
                case 1:
                    fmt = "failed to write %s: %s";
                    break;
                case 2:
                    fmt = "failed to close %s: %s";
                    break;
                default:
                    throw new AssertionError(step);
                }
                throw new HttpServerException(ResponseStatus.InternalServerError, fmt,
                    usListFilePath, e.getMessage());
            }
            requestProcessed(usListFilePath, RequestMethod.PUT);
            he.getResponseHeaders().put("Accept-Encoding", s_acceptedPutEncodings);
            he.sendResponseHeaders(204 /* No Content */, -1);
        } catch (Throwable e) {
            if (created) {
                try {
                    Files.deleteIfExists(usListFilePath);
                } catch (IOException e1) {
                    log().warn("HTTP server: PUT: delete of %s failed after failed upload: %s",
                        usListFilePath, e1.getMessage());
                }
            }
            discardRequestBody(he);
            throw e;
        }
    }
    
    private void handleDELETERequest(HttpExchange he) throws HttpServerException, IOException {
        discardRequestBody(he);
        Path filePath = getPathForRequest(he.getRequestURI(), RequestMethod.DELETE);
        if (!Files.isRegularFile(filePath)) {
            throw new HttpServerException(ResponseStatus.NotFound, "'%s' does not exist or is not a regular file",
                filePath);
        }
        try {
            Files.delete(filePath);
        } catch (AccessDeniedException e) {
            // Access denied is answered with 404, the same as a missing file.
            throw new HttpServerException(ResponseStatus.NotFound, "access denied: %s", filePath);
        } catch (NoSuchFileException e) {
            throw new HttpServerException(ResponseStatus.NotFound, "not found: %s", filePath);
        } catch (IOException e) {
            throw new HttpServerException(ResponseStatus.InternalServerError, "IO error: %s: %s", filePath,
                e.getMessage());
        }
        requestProcessed(filePath, RequestMethod.DELETE);
        he.sendResponseHeaders(204 /* No Content */, -1);
    }

    private void handleOPTIONSRequest(HttpExchange he) throws HttpServerException, IOException {
        discardRequestBody(he);
        Flags<RequestMethod> allowed = getAllowedRequestMethods(he.getRequestURI());
        Headers responseHeaders = he.getResponseHeaders();
        responseHeaders.put("Allow", Immutable.singletonList(RequestMethod.toString(allowed)));
        // Accept-Encoding is only advertised when PUT is allowed, since it only describes upload
        // encodings.
        if (allowed.test(RequestMethod.PUT)) {
            responseHeaders.put("Accept-Encoding", s_acceptedPutEncodings);
        }
        he.sendResponseHeaders(200 /* OK */, -1);
    }
    
    private ContentEncoding getAcceptedContentEncoding(HttpExchange he, String reqPath) {
        if (m_autoCompressionSuffixes.isEmpty()) {
            return ContentEncoding.Identity;
        }
        String sfx = null;
        boolean containsUpper = false;
        int i = reqPath.length() - 1;
       find_sfx_loop:
        while (i > 0) {
            char ch = reqPath.charAt(--i);
            switch (ch) {
            case '.':
                sfx = reqPath.substring(i + 1);
                break find_sfx_loop;
            case '/':
                break find_sfx_loop;
            default:
                // Any non-ASCII or upper-case character marks the suffix for lower-casing before
                // the lookup.
                if (!CType.isAsciiUpper(ch) && CType.isAscii(ch)) {
                    continue;
                }
                containsUpper = true;
                break;
            }
        }
        if (sfx == null) {
            return ContentEncoding.Identity;
        }
        if (containsUpper) {
            sfx = Strings.gToLower(sfx);
        }
        if (!m_autoCompressionSuffixes.contains(sfx)) {
            return ContentEncoding.Identity;
        }
        List<String> hdrs = he.getRequestHeaders().get("Accept-Encoding");
        if (Util.gIsNullOrEmpty(hdrs)) {
            return ContentEncoding.Identity;
        }
        ContentEncoding acceptedContentEncoding = null;
        short bestQualityValue = 0;
        for (String acceptEnc : hdrs) {
            try {
                StringCharIterator sci = new StringCharIterator(acceptEnc);
                while (HeaderFields.skipToNextElement(sci)) {
                    Pair<String,Short> enc = HeaderFields.parseAcceptEncoding(sci);
                    ContentEncoding thisContentEncoding = ContentEncoding.fromString(enc.getFirst());
                    if (thisContentEncoding == null) {
                        // TODO: log
                        continue;
                    }
                    // A missing quality counts as 1000, the value used for an unqualified
                    // encoding. Only a strictly higher value replaces the current choice, so on a
                    // tie the earlier entry wins.
                    short thisQualityValue = Util.gEnsureNonNull(enc.getSecond(), (short) 1000);
                    if (acceptedContentEncoding == null  ||  bestQualityValue < thisQualityValue) {
                        acceptedContentEncoding = thisContentEncoding;
                        bestQualityValue = thisQualityValue;
                    }
                }
            } catch (ParseException e) {
                // TODO: log
                return ContentEncoding.Identity;
            }
        }
        return acceptedContentEncoding != null ? acceptedContentEncoding
                                               : ContentEncoding.Identity;
    }

    /**
     * Each suffix is logged once per shared map. Names without a dot or with an empty suffix are
     * never reported.
     */
    private void reportUnknownMediaType(String fileName) {
        int ext_idx = fileName.lastIndexOf('.');
        if (ext_idx != -1) {
            fileName = fileName.substring(ext_idx + 1); // replace fileName with extension
            if (!fileName.isEmpty() && m_unknownMediaTypes.add(fileName))
            {
                log().info("HTTP server: content/media type not known for suffix .%s", fileName);
            }
        }
    }
    
    /**
     * Returns the encodings to decode incoming data with.
     * <p>
     * The encodings are returned in the order of the "Content-Encoding" header; "identity" entries are skipped. If
     * the "Content-Encoding" header does not exist or is empty, an empty list is returned.
     *
     * @param he
     *     The HTTP exchange.
     * @return
     *     The decodings to use.
     * @throws HttpServerException
     *     If the request's "Content-Encoding" header could not be properly parsed or the specified encoding is not
     *     supported by this server.
     */
    private static List<ContentEncoding> getContentEncoding(HttpExchange he) throws HttpServerException {
        List<String> headerValues = he.getRequestHeaders().get("Content-Encoding");
        if (Util.gIsNullOrEmpty(headerValues)) {
            return Immutable.emptyList();
        }
        // Fast path for the simple case of a single plain encoding, e.g. "Content-Encoding: gzip".
        if (headerValues.size() == 1) {
            ContentEncoding ce = ContentEncoding.fromString(headerValues.get(0));
            if (ce != null && ce != ContentEncoding.Identity) {
                return Immutable.singletonList(ce);
            }
        }
        // General case: parse all comma separated tokens of all header values
        ContentEncoding resultEnc = null;
        ContentEncoding[] resultEncs = null;
        for (String headerValue : headerValues) {
            StringCharIterator sci = new StringCharIterator(headerValue);
            try {
                while (HeaderFields.skipToNextElement(sci)) {
                    String token = HeaderFields.parseToken(sci);
                    ContentEncoding ce = ContentEncoding.fromString(token);
                    // An unknown token is answered with 415 and lists the encodings this server
                    // accepts for PUT.
                    if (ce == null) {
                        // TODO: log & ignore?
                        throw new HttpServerException(
                            ResponseStatus.UnsupportedMediaType,
                            Immutable.singletonMap("Accept-Encoding", s_acceptedPutEncodings),
                            "'%s' is not a valid or supported content encoding",
                            token);
                    } else if (ce != ContentEncoding.Identity) {
                        // One encoding is kept without an array. The array grows by one per
                        // further encoding, which is enough for the short lists these headers
                        // hold.
                        if (resultEnc == null) {
                            resultEnc = ce;
                        } else if (resultEncs == null) {
                            resultEncs = new ContentEncoding[] { resultEnc, ce };
                        } else {
                            int len = resultEncs.length;
                            resultEncs = Arrays.copyOf(resultEncs, len + 1);
                            resultEncs[len] = ce;
                        }
                    }
                }
            } catch (ParseException e) {
                // A syntax error in any header value rejects the request with 400.
                throw new HttpServerException(ResponseStatus.BadRequest, "invalid Content-Encoding '%s'",
                    headerValue);
            }
        }
        if (resultEnc == null) {
            return Immutable.emptyList();
        } else if (resultEncs == null) {
            return Immutable.singletonList(resultEnc);
        }
        return Immutable.wrap(resultEncs);
    }
    
    /**
     * The body is read to its end and closed so the exchange can complete. This is done before any
     * response is sent.
     */
    private static void discardRequestBody(HttpExchange he) throws IOException {
        try (InputStream is = he.getRequestBody()) {
            byte[] b = new byte[128];
            while (is.read(b) != -1) {
            }
        }
    }

    /**
     * -1 means no usable If-Modified-Since: the header is absent, empty, repeated or not a valid
     * HTTP date. The GET is then answered unconditionally.
     */
    private static long getIfModifiedSince(HttpExchange he) {
        List<String> values = he.getRequestHeaders().get("If-Modified-Since");
        if (values == null) {
            return -1;
        }
        Iterator<String> it = values.iterator();
        if (!it.hasNext()) {
            return -1;
        }
        String stringValue = it.next();
        if (it.hasNext()) {
            return -1;
        }
        try {
            return DateTime.parseHTTPDate(stringValue).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * The result has the fixed 29-character HTTP date form in GMT. Example: timestamp 0 gives
     * "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static String formatHttpDate(long timestamp) {
        int dayOfWeek; // day of week: [1 .. 7]
        int dayOfMonth; // day of month: [1 .. [28,29,30,31]]
        int monthOfYear; // month: [0 .. 11]
        int year; // year
        int hour; // hour of day: [0 .. 23]
        int minute; // minute: [0 .. 59]
        // 60 allows for a leap second.
        int second; // second: [0 .. 60]
        // s_cal is shared by all threads and a Calendar keeps state between set and get, so all
        // field reads happen under its lock.
        synchronized (s_cal) {
            Calendar cal = s_cal;
            cal.setTimeInMillis(timestamp);
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            monthOfYear = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
        }
        StringBuilder sb = new StringBuilder(29);
        sb.append(s_shortWeekdays[dayOfWeek]).append(", "); // dayOfWeek is 1 based and index 0 unused - what a shame
        append(sb, dayOfMonth, 2).append(' ').append(s_shortMonths[monthOfYear]).append(' ');
        append(sb, year, 4).append(' ');
        append(sb, hour, 2).append(':');
        append(sb, minute, 2).append(':');
        append(sb, second, 2).append(" GMT");
        return sb.toString();
    }
    
    private static StringBuilder append(StringBuilder sb, int value, int places) {
        // The cases fall through on purpose so that each width adds its own leading zero. Example:
        // 7 with 4 places gives "0007". Wider values are not cut.
        switch (places) {
        case 4:
            if (value < 1000) {
                sb.append('0');
            }
        case 3:
            if (value < 100) {
                sb.append('0');
            }
        case 2:
            if (value < 10) {
                sb.append('0');
            }
        }
        return sb.append(value);
    }

    /**
     * Join the given server base path + context path to one single server base path.
     * Both strings have the property that they start and end with a '/'.
     *
     * @param srvBasePath
     *     The base path. The last character is discarded.
     * @param ctxPath
     *     The context path.
     * @return
     *     The joined path.
     */
    private static String joinServerBaseAndContextPaths(String srvBasePath, String ctxPath) {
        // Both inputs must start and end with '/'. Example: "/data/" and "/ctx/" drop the base's
        // trailing '/' and give "/data/ctx/" (5 + 5 chars).
        assert !srvBasePath.isEmpty() && srvBasePath.charAt(0) == '/' && srvBasePath.charAt(srvBasePath.length() - 1) == '/';
        assert !ctxPath.isEmpty() && ctxPath.charAt(0) == '/' && ctxPath.charAt(ctxPath.length() - 1) == '/';
        int srvBasePathLength = srvBasePath.length() - 1; // copy all except trailing '/'
        // A base of "/" adds nothing, so the context path is used as it is.
        if (srvBasePathLength == 0) {
            return ctxPath; // srvBasePath == "/"
        }
        int ctxPathLength = ctxPath.length();
        char[] joinedPath = new char[srvBasePathLength + ctxPathLength ];
        srvBasePath.getChars(0, srvBasePathLength, joinedPath, 0);
        ctxPath.getChars(0, ctxPathLength, joinedPath, srvBasePathLength);
        return new String(joinedPath);
    }
    
    private static String getIOExceptionReason(IOException e) {
        Class<?> cls = e.getClass();
        // Only a plain IOException with a message uses that message. Subclasses are described by
        // their class name.
        if (cls == IOException.class) {
            String s = e.getMessage();
            if (!Strings.gIsNullOrEmpty(s)) {
                return s;
            }
        }
        // convert something like FileAlreadyExistsException to
        // "file already exists error"
        String className = cls.getSimpleName();
        StringBuilder sb = new StringBuilder(className.length() + 10);
        CharacterIterator ci = new StringCharacterIterator(className);
        char ch1;
        // Each upper-case letter followed by a lower-case one starts a new lower-cased word. Runs
        // of capitals stay as they are, and a trailing "exception" becomes "error". Examples:
        // FileAlreadyExistsException gives "file already exists error", and EOFException gives
        // "EOF error".
        for (char ch0 = ci.current(); ch0 != CharacterIterator.DONE; ch0 = ch1) {
            ch1 = ci.next();
            if (CType.isAsciiUpper(ch0)  &&  CType.isAsciiLower(ch1)) {
                if (sb.length() != 0) {
                    sb.append(' ');
                }
                ch0 = CType.asciiToLower(ch0);
            }
            sb.append(ch0);
        }
        int endIdx = sb.length();
        int startIdx = endIdx - "exception".length();
        if (startIdx >= 0 && sb.indexOf("exception", startIdx) == startIdx) {
            sb.replace(startIdx, endIdx, "error");
        }
        return sb.toString();
    }

    private static MsgStr i18n(String name) {
        return Translator.i18n(BasicHttpServer.class, name);
    }

    // =========================================================================
    // PRIVATE SUBCLASSES
    // =========================================================================
    private static final class UnknownMediaTypeMap extends ConcurrentHashMap<String,Boolean> {
        boolean add(String suffix) {
            // putIfAbsent is atomic, so only the first caller for a suffix sees true.
            return putIfAbsent(suffix, Boolean.FALSE) == null;
        }
    }

    // =========================================================================
    // INSTANCE FIELDS
    // =========================================================================
    private final IApplication m_app;
    private final ImmutableList<HttpServer> m_httpServers;
    private final String m_serverBasePath;
    private final List<String> m_product;
    private final long m_expTime;
    private final ServerBaseSet m_acceptedServerBases;
    private final HttpHandler m_handler = this::handleRequest;
    private final MimetypesFileTypeMap m_mediaTypes;
    private final UnknownMediaTypeMap m_unknownMediaTypes;
    private final ResponseHeaderFields m_respHdrFields;
    private final Set<String> m_autoCompressionSuffixes = Immutable.emptySet();
    // =========================================================================
    // STATIC FIELDS
    // =========================================================================
    private static final Calendar s_cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ROOT);
    private static final String[] s_shortWeekdays;
    private static final String[] s_shortMonths;
    /**
     * A single header value listing both decodings that handlePUTRequest supports.
     */
    private static final ImmutableList<String> s_acceptedPutEncodings =
        Immutable.singletonList("gzip, deflate");
    /**
     * Each thread keeps its own 4096-byte copy buffer for GET and PUT, so requests need no fresh
     * allocation. One request never nests another on the same thread.
     */
    private static final ThreadLocal<byte[]> s_buffer = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[16 * 256];
        }
    };
    // =========================================================================
    // STATIC INITIALIZATION
    // =========================================================================
    static {
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(Locale.ROOT);
        s_shortWeekdays = dfs.getShortWeekdays();
        s_shortMonths = dfs.getShortMonths();
    }

    // =========================================================================
    // CONSTRUCTORS, FACTORIES
    // =========================================================================
    BasicHttpServer(IApplication app, List<HttpServer> httpServers, String srvBasePath) {
        super();
        if (app == null) {
            throw new NullArgumentException("app");
        } else if (httpServers == null) {
            throw new NullArgumentException("httpServers");
        } else if (srvBasePath == null) {
            throw new NullArgumentException("srvBasePath");
        } else if  (httpServers.isEmpty()) {
            throw new IllegalArgumentException("http server list is empty");
        }
        int srvBasePathLength = srvBasePath.length();
        // "/" is accepted, since its single character is both the first and the last.
        if (srvBasePathLength == 0  ||  srvBasePath.charAt(0) != '/'
            ||  srvBasePath.charAt(srvBasePathLength - 1) != '/')
        {
            throw new IllegalArgumentException("srvBasePath: does not start and end with '/'");
        }
        // m_app must be set before the calls below, which read properties and log through it.
        m_app = app;
        // The list is copied, so later changes by the caller do not alter the servers used here.
        m_httpServers = Immutable.copy(httpServers);
        m_serverBasePath = srvBasePath;
        m_product = getProductString();
        m_expTime = getExpirationTime();
        m_acceptedServerBases = new ServerBaseSet();
        // These objects come from the application's configuration data under their class key. The
        // method references build them when needed.
        m_mediaTypes = m_app.<MimetypesFileTypeMap>getConfigurationData(
            MimetypesFileTypeMap.class, this::getMediaTypeMap);
        m_unknownMediaTypes = m_app.<UnknownMediaTypeMap>getConfigurationData(
            UnknownMediaTypeMap.class, UnknownMediaTypeMap::new);
        m_respHdrFields = m_app.<ResponseHeaderFields>getConfigurationData(
            ResponseHeaderFields.class, this::getResponseHeaderFields);
    }
}
