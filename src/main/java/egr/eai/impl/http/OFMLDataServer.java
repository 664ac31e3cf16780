/*
 * Serves files from registered data directories over HTTP for GET and HEAD. Each directory added
 * with addDataDirectory gets a 23-character name built from the MD5 digest of its path string. A
 * request URI path is read as the context path, then that name, then a path relative to the
 * directory. getClientAccessibleURL builds a URI from these pieces for a file that exists
 * according to the shared PathLookupCache. uriPathToPath maps a request back to a file, accepting
 * only listed extensions and paths that stay inside their data directory.
 */
package egr.eai.impl.http;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.IApplication;
import egr.eai.gf.DataCategory;
import egr.eai.gf.ImageFormat;
import egr.eai.http.HttpServerException;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.OFMLDataServerFactory;
import egr.eai.http.RequestMethod;
import egr.eai.http.ResponseStatus;
import egr.eai.server.ServerBase;
import egr.eai.util.DefaultORIResolver;
import egr.eai.util.Funcs;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public final class OFMLDataServer extends BasicHttpServer implements IOFMLDataServer {

    private final String m_contextPath;
    private final Set<String> m_extensions;
    private final List<HttpContext> m_contextList;
    /**
     * Maps each data directory to its name. PathComparator lets paths of several file systems
     * share this map, and floorEntry finds the candidate directory of a file.
     */
    private final NavigableMap<Path, String> m_dataDirs;
    /**
     * Reverse of m_dataDirs in plain String order; it maps the name found in a request URI back to
     * its directory.
     */
    private final NavigableMap<String, Path> m_dataDirHashes;
    private final PathLookupCache m_pathLookupCache; // may be shared with other instances

    private OFMLDataServer(IApplication app, List<HttpServer> httpServers, String srvAddr,
            String contextPath) {
        super(app, httpServers, srvAddr);

        if (contextPath == null) {
            throw new NullArgumentException("contextPath");
        }
        m_extensions = getExtensionSet();
        int len = contextPath.length();
        // The context path must start and end with '/', e.g. "/ofml/"; an empty string is rejected
        // as well.
        if (len == 0 || contextPath.charAt(0) != '/' || contextPath.charAt(len - 1) != '/') {
            throw new IllegalArgumentException("invalid context path");
        }
        try {
            // URI normalization drops "." segments and resolves ".." segments, so "/a/./b/" is
            // stored as "/a/b/". A syntax error becomes an IllegalArgumentException.
            m_contextPath = new URI("foo", null, contextPath, null).normalize().getPath();
        }
        catch (URISyntaxException ex) {
            throw new IllegalArgumentException("invalid context path", ex);
        }
        m_contextList = Immutable.copy(createHttpContexts(contextPath, getHttpHandler()));
        m_dataDirs = new ConcurrentSkipListMap<>(PathComparator.getInstance());
        m_dataDirHashes = new ConcurrentSkipListMap<>();
        m_pathLookupCache = PathLookupCache.getInstance(app);
    }

    public String getContextPath() {
        return m_contextPath;
    }

    @Override
    public void requestProcessed(Path path, RequestMethod requestMethod) {
        // ignored for now
    }

    public void addDataDirectory(Path path) {
        // A directory that is already present keeps its name, so adding it again changes nothing.
        if (m_dataDirs.containsKey(path)) {
            return;
        }
        final byte[] PATH_BYTES = path.toString().getBytes(StandardCharsets.UTF_8);
        // MD5 of the UTF-8 path string is deterministic, so a given directory path always gets the
        // same name.
        String hash = encodeDigest(Util.gNewMD5MessageDigest().digest(PATH_BYTES));
        m_dataDirHashes.put(hash, path);
        m_dataDirs.put(path, hash);
    }

    public URI getClientAccessibleURL(ServerBase sb, Path path, boolean logNotExists) {
        // Only the greatest data directory that does not sort after path is tried. If it is not a
        // prefix by whole name elements, no URL is returned.
        final Map.Entry<Path, String> ENTRY = m_dataDirs.floorEntry(path);
        if (ENTRY == null) {
            return null;
        }
        Path base = ENTRY.getKey();
        if (!path.startsWith(base)) {
            return null;
        }
        // The existence check is cached per parent directory; a missing file is logged when
        // logNotExists is set.
        if (!m_pathLookupCache.exists(path, logNotExists)) {
            return null;
        }
        final String HASH = ENTRY.getValue();
        // This is the part below the data directory: base /srv/data and path /srv/data/img/a.jpg
        // give img/a.jpg. It is passed on together with the context path and the name.
        Path p2 = path.subpath(base.getNameCount(), path.getNameCount());
        return resolveAgainstServerBase(sb, m_contextPath, HASH, p2, null);
    }

    public void start() {
        for (HttpServer s : getHttpServers()) {
            s.start();
        }
    }

    public void stop(int delaySec) {
        for (HttpServer s : getHttpServers()) {
            s.stop(delaySec);
        }
    }

    @Override
    protected Path getPathForRequest(String uriPath, RequestMethod requestMethod)
            throws HttpServerException {
        // Only GET and HEAD resolve to a file; a URI path that cannot be mapped gives 404 Not
        // Found.
        switch (requestMethod) {
            case GET, HEAD -> {
                Path path = uriPathToPath(uriPath);
                if (path == null) {
                    throw new HttpServerException(ResponseStatus.NotFound);
                }
                return path;
            }
            case OPTIONS -> {
                // This method must not be called for OPTIONS; it throws instead of answering.
                throw new IllegalArgumentException("requestMethod: OPTIONS not allowed");
            }
            // Any other method is rejected with the allowed set, which is GET, HEAD and OPTIONS
            // for every URI path.
            default -> throw newIllegalRequestMethodException(getAllowedRequestMethods(uriPath));
        } // switch
    }

    @Override
    protected Flags<RequestMethod> getAllowedRequestMethods(String uriPath) {
        // The result is the same for every path; uriPath is not examined.
        return RequestMethod.GET_HEAD_OPTIONS;
    }

    @Override
    protected Path uriPathToPath(String uriPath) {
        // 'uriPath' is expected to include the context path, e.g., if context
        // path is '/foo/bar/' then 'uriPath' is expected to be
        // '/foo/bar/xy.jpg' rather than 'xy.jpg'.

        if (!uriPath.startsWith(m_contextPath)) {
            return null;
        }
        uriPath = uriPath.substring(m_contextPath.length());

        // Every key has 23 characters and ends in '/'. If uriPath starts with some key, no other
        // key can sort between the two, so floorEntry returns exactly that key.
        Map.Entry<String, Path> e = m_dataDirHashes.floorEntry(uriPath);
        if (e == null) {
            return null;
        }
        final String HASH = e.getKey();

        // The key is the encoded MD5 hash of a data directory path followed
        // by '/'; the rest of 'uriPath' is relative to that directory.
        if (!uriPath.startsWith(HASH)) {
            return null;
        }
        int   i = HASH.length();        // index where relative path starts
        int   n = uriPath.length();
        // n == i means nothing follows the name, and a trailing '/' asks for a directory; neither
        // names a file.
        if (n == i || uriPath.charAt(n - 1) == '/') {
            return null;                // no FS file corresponding to request
        }
        Path  bdp = e.getValue();       // base data path used for conversion
        // i is where the relative part of uriPath begins, right after the name and its '/'.
        Path  p = resolve(bdp, uriPath, i); // FS path for requested file
        if (p == null) {
            return null;
        }

        String filename = p.getFileName().toString();
        // The extension is taken from the last dot and includes it, so "a.b.JPG" yields ".JPG". It
        // is then casefolded like the entries of m_extensions.
        i = filename.lastIndexOf('.');
        if (i == -1) {
            log().err("OFML data server: cannot convert URI path '%s' to FS path " +
                "(no extension)", uriPath);
            return null;
        }
        String ext = filename.substring(i);
        if (!m_extensions.contains(Strings.gCasefold(ext))) {
            log().err("OFML data server: cannot convert URI path '%s' to FS path " +
                "(extension not supported)", uriPath);
            return null;
        }

        // Normalizing after resolving collapses ".." segments. A request such as name/../../x
        // would point outside the data directory, and the startsWith check refuses it.
        p = p.normalize();
        if (p.startsWith(bdp)) {
            return p;
        } else {
            return null;                // normalized p "escaped" base path
        }
    }

    /**
     * Collects the casefolded extensions of all image formats, the default image and geometry
     * extensions, and five fixed extras. These are passed as defaults to
     * Funcs.getFileSuffixesProperty with the property "egr.eai.http.ofml_extensions", and its
     * result is the final set.
     */
    private Set<String> getExtensionSet() {
        // 1) Add the image and geometry extensions

        HashSet<String> exts = new HashSet<>();
        ImageFormat[] ifmts = ImageFormat.values();
        for (ImageFormat f : ifmts) {
            casefoldAndAdd(exts, f.getExtensions());
        }

        casefoldAndAdd(exts, DefaultORIResolver.getDefaultExtensions(DataCategory.Image));

        casefoldAndAdd(exts, DefaultORIResolver.getDefaultExtensions(DataCategory.Geometry));

        // 2) Add additional OFML-specific extensions

        final String[] ADDITIONAL = {
            ".pec",
            ".svg",
            ".html",
            ".htm",
            ".pdf",
        };
        for (String s : ADDITIONAL) {
            String cf = Strings.gCasefold(s);
            exts.add(cf);
        }

        // 3) Check for user-defined extensions via property

        return Funcs.getFileSuffixesProperty(getApp(), "egr.eai.http.ofml_extensions", exts, false);
    }

    private static void casefoldAndAdd(Set<String> dst, Collection<String> extensions) {
        for (String e : extensions) {
            dst.add(Strings.gCasefold(e));
        }
    }

    private static String encodeDigest(byte[] digest) {
        // Maps an MD5 byte array to a 22 character String followed by '/',
        // by Base64 encoding of the 16 bytes of the array, using the
        // alphabet A-Z, a-z, 0-9, '-' and '_' and no padding characters.

        assert digest.length == 16;

        char[] chars = new char[22 + 1];
        // j is the bit offset into the digest, m the byte holding that bit, and k the bit's offset
        // within that byte. For i = 0, j = 0 and k = 0, so x is the top six bits of byte 0. For i
        // = 1, j = 6 and k = 6, so x takes the low two bits of byte 0 shifted up by four, and the
        // top four bits of byte 1 are ORed in.
        for (int i = 0, j = 0; i < 22; ) {
            int k = j & 0x7;
            int m = j >> 3;
            int x;
            if (k <= 2) {
                x = (digest[m] >> 2 - k) & 0x3F;
            }
            else {
                x = (digest[m++] << (k - 2)) & 0x3F;
                // For the last character, j = 126 and m becomes 16, so no byte is read and the
                // four low bits stay zero.
                if (m < 16) {
                    // & 0xFF removes the sign extension of the byte; without it, a negative byte
                    // would set the high bits of x after the shift.
                    x |= ((digest[m] & 0xFF) >> 10 - k);
                }
            }
            // Values 0–25 map to 'A'–'Z', 26–51 to 'a'–'z', 52–61 to '0'–'9', 62 to '-' and 63 to
            // '_'; each test subtracts 26 from x before comparing.
            if (x < 26) {
                chars[i] = (char)('A' + x);
            }
            else if ((x -= 26) < 26) {
                chars[i] = (char)('a' + x);
            }
            else if ((x -= 26) < 10) {
                chars[i] = (char)('0' + x);
            }
            else {
                chars[i] = (x == 10) ? '-' : '_';
            }
            i++;
            j += 6;
        }
        // 22 * 6 = 128 + 4, so the last character carries 4 zero padding bits.

        chars[22] = '/';
        return new String(chars);
    }

    /*
     * nested types
     */

    public static final class Factory extends OFMLDataServerFactory {

        @Override
        protected IOFMLDataServer _newInstance(IApplication app, List<HttpServer> httpServers,
                String srvAddr, String contextPath) {
            return new OFMLDataServer(app, httpServers, srvAddr, contextPath);
        }

    }

}
