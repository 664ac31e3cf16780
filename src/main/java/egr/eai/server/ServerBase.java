package egr.eai.server;

import egr.eai.exceptions.ArgumentException;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Represents the base part of a web server. This mainly consists of the scheme and authority parts
 * of a URI and the base path (which must start and end with '/'). The base does not include
 * query- or fragment part, and a user-info part is only included as a convenience. ServerBase
 * objects may be used as keys in hashtables.
 */
public final class ServerBase implements Comparable<ServerBase> {
  /**
   * Scheme and host are compared and hashed ignoring ASCII case; user info and path are compared
   * exactly.
   */
  private final String m_scheme;
  private final String m_userInfo;
  private final String m_host;
  private final int m_port;
  private final String m_path;
  /**
   * Lazily computed hash; 0 means "not computed yet", so a hash that really is 0 is recomputed on
   * each call.
   */
  private int m_hashCode;
  /**
   * Built by toURI() on first use and cached; every field it depends on is final.
   */
  private URI m_uri;

  /**
   * Constructor.
   * Note that IllegalArgumentException (from Java) is used here since this constructor is considered
   * "internal" and not for general use. The "Facade" method - forURI() uses appropriate exceptions from
   * this class' domain.
   */
  public ServerBase(URI uri) {
    if (uri == null)
      throw new NullArgumentException("uri");

    String host = getHost(uri);
    // getPath() is null for an opaque URI, so its length is only taken after the opaque check
    // below.
    String path = uri.getPath();

    if (!uri.isAbsolute())
      throw new IllegalArgumentException("URI is not absolute");

    if (uri.isOpaque())
      throw new IllegalArgumentException("URI is not hierarchical");

    if (host == null && uri.getRawAuthority() != null)
      throw new IllegalArgumentException("authority of URI is not server-based");

    int pathLen = path.length();

    if (pathLen != 0 && (path.charAt(0) != '/' || path.charAt(pathLen - 1) != '/'))
      throw new IllegalArgumentException("path of URI does not start and/or end with '/'");

    m_scheme = uri.getScheme();
    m_userInfo = Strings.gEnsureNonEmpty(uri.getUserInfo());
    m_host = host;
    m_port = uri.getPort();
    m_path = path;
    m_uri = null;
  }

  /**
   * Constructor.
   */
  private ServerBase(String scheme, String userInfo, String host, int port, String path) {
    m_scheme = scheme;
    m_userInfo = userInfo;
    m_host = host;
    m_port = port;
    m_path = path;
    m_uri = null;
  }

  public static ServerBase forURI(URI uri) throws ArgumentException {
    if (uri == null)
      throw new NullArgumentException("uri");

    // Unlike the public constructor, the URI's path is neither checked nor kept; the result always
    // has the path "/".
    String host = getHost(uri);

    if (!uri.isAbsolute())
      throw new ArgumentException("uri", "URI is not absolute");

    if (uri.isOpaque())
      throw new ArgumentException("uri", "URI is not hierarchical");

    if (host == null && uri.getRawAuthority() != null)
      throw new ArgumentException("uri", "authority of URI is not server-based");

    String scheme = uri.getScheme();
    String userInfo = Strings.gEnsureNonEmpty(uri.getUserInfo());
    int port = uri.getPort();

    return new ServerBase(scheme, userInfo, host, port, "/");
  }

  /**
   * Syntax errors surface as URISyntaxException, and validation failures as ArgumentException
   * naming "str".
   */
  public static ServerBase parse(String str) throws URISyntaxException, ArgumentException {
    URI uri = new URI(str);

    try {
      return new ServerBase(uri);
    } catch (IllegalArgumentException e) {
      throw new ArgumentException("str", e.getMessage());
    }
  }

  /**
   * Equivalent to {@code toURI().toString()}.
   */
  @Override
  public String toString() {
    return toURI().toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServerBase))
      return false;

    ServerBase other = (ServerBase) o;
    int myHashCode = m_hashCode;
    int otherHashCode = other.m_hashCode;

    // Quick reject, used only when both hashes are already cached; otherwise the fields decide.
    if (myHashCode != otherHashCode && myHashCode != 0 && otherHashCode != 0)
      return false;

    return equalsExceptForPath(other) && m_path.equals(other.m_path);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("boxing")
  @Override
  public int hashCode() {
    int h = m_hashCode;

    if (h == 0) {
      h = 7;
      // Case-insensitive hashes for scheme and host keep hashCode consistent with equals.
      h = 47 * h + hashCodeIgnoreCase(m_scheme);
      h = 47 * h + Objects.hashCode(m_userInfo);
      h = 47 * h + hashCodeIgnoreCase(m_host);
      h = 47 * h + Integer.hashCode(m_port);
      h = 47 * h + m_path.hashCode();
      m_hashCode = h;
    }

    return h;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(ServerBase rhs) {
    int cmp;

    // Order is scheme, user info, host, port, then path; a null user info sorts before a non-null
    // one.
    cmp = compareIgnoreCase(m_scheme, rhs.m_scheme);

    if (cmp == 0) {
      cmp = compare(m_userInfo, rhs.m_userInfo);

      if (cmp == 0) {
        cmp = compareIgnoreCase(m_host, rhs.m_host);

        if (cmp == 0) {
          cmp = m_port - rhs.m_port;

          if (cmp == 0)
            cmp = comparePaths(m_path, rhs.m_path);
        }
      }
    }

    return cmp;
  }

  /**
   * Returns the scheme (e.g., "https") of the server "URI".
   */
  public String getScheme() {
    return m_scheme;
  }

  /**
   * Returns the user-info part of the server "URI".
   */
  public String getUserInfo() {
    return m_userInfo;
  }

  /**
   * Returns the host of the service.
   */
  public String getHost() {
    return m_host;
  }

  /**
   * Returns the port number of the service, or -1 if it's the default port.
   */
  public int getPort() {
    return m_port;
  }

  /**
   * Returns the path prefix of the service. The path is either empty or starts and ends with '/'.
   */
  public String getPath() {
    return m_path;
  }

  /**
   * Returns whether the {@code scheme}, {@code userInfo}, {@code host} and {@code port}
   * properties are equal to those of {@code other}. The comparison is case insensitive for
   * {@code scheme} and {@code host}.
   */
  public boolean equalsExceptForPath(ServerBase other) {
    // Host and port come first, probably because they differ most often; the result does not
    // depend on the order.
    return equalsIgnoreCase(m_host, other.m_host)
        && m_port == other.m_port
        && equalsIgnoreCase(m_scheme, other.m_scheme)
        && Objects.equals(m_userInfo, other.m_userInfo);
  }

  public int comparePath(String path) {
    return comparePaths(m_path, path);
  }

  /**
   * Returns a URI representation of this server base.
   */
  public URI toURI() {
    try {
      URI uri = m_uri;

      if (uri == null) {
        // The components were validated when this object was created.
        uri = new URI(m_scheme, m_userInfo, m_host, m_port, m_path, null, null);
        m_uri = uri;
      }
      return uri;
    } catch (URISyntaxException e) {
      throw new AssertionError(e); // Should never happen
    }
  }

  /**
   * Returns a new {@code ServerBase} instance with a different {@code path} property; however, this
   * object will be returned if it has the same {@code path} property as {@code path}.
   */
  public ServerBase withPath(String path) {
    if (m_path.equals(path))
      return this;

    // Unlike the URI constructor, an empty path is rejected here.
    int pathLen = path.length();

    if (pathLen == 0 || path.charAt(0) != '/' || path.charAt(pathLen - 1) != '/')
      throw new IllegalArgumentException("path does not start and/or end with '/'");

    return new ServerBase(m_scheme, m_userInfo, m_host, m_port, path);
  }

  /**
   * Returns a server-base reference equivalent to this object, differing only in whether it uses
   * an explicit representation of the default port. This returns {@code null} if this object is
   * neither for HTTP or HTTPS, or if it uses a port other than the default one.
   */
  public ServerBase withAlternativePort() {
    int defPort;

    // The scheme match is case sensitive, so "HTTP" yields null. Example: http with -1 gives 80,
    // http:80 gives -1, and http:8080 gives null.
    switch (m_scheme) {
      case "http":
        defPort = 80;
        break;
      case "https":
        defPort = 443;
        break;
      default:
        return null;
    }

    int port;

    if (m_port == -1) {
      port = defPort;
    } else {
      if (m_port != defPort)
        return null;
      port = -1;
    }

    return new ServerBase(m_scheme, m_userInfo, m_host, port, m_path);
  }

  /**
   * Returns a URI that refers to a (hierarchical) resource that combines the base path of this
   * object, the application specific context, an optional infix, and a relative path. The method
   * takes the following arguments:<ol>
   * <li>{@code defBasePath}: The default base path. This is used if the base path property of this
   * object is empty.</li>
   * <li>{@code contextPath}: The application specific context path. There is no default value for
   * this path.</li>
   * <li>{@code infix}: An optional infix. Use null or the empty string for no infix.</li>
   * <li>{@code relPath}: The relative co-path.</li>
   * <li>{@code query}: An optional query (without leading '?').</li></ol>
   * Infix and relative co-path are concatenated to form the service relative path of the resource
   * which is in turn concatenated to the base path and context path. Finally, the resulting path
   * and, if non-empty, the query are used to construct the returned URI.
   *
   */
  public URI resolve(String defBasePath, String contextPath, String infix, Path relPath, String query) {
    infix = Strings.gEnsureNonNull(infix);
    query = Strings.gEnsureNonEmpty(query);

    int defBasePathLen = defBasePath.length();
    int contextPathLen = contextPath.length();
    int infixLen = infix.length();

    if (defBasePathLen == 0 || defBasePath.charAt(0) != '/' || defBasePath.charAt(defBasePathLen - 1) != '/')
      throw new IllegalArgumentException("invalid default base path");
    if (contextPathLen == 0 || contextPath.charAt(0) != '/' || contextPath.charAt(contextPathLen - 1) != '/')
      throw new IllegalArgumentException("invalid context");
    if (infixLen != 0 && (infix.charAt(0) == '/' || infix.charAt(infixLen - 1) != '/'))
      throw new IllegalArgumentException("invalid infix");
    if (relPath.getRoot() != null)
      throw new IllegalArgumentException("not a relative path");

    // The trailing '/' of the base path is dropped, because the context path supplies its own
    // leading '/'. A base path of "/" therefore contributes nothing.
    String path = !m_path.isEmpty() ? m_path : defBasePath;
    int pathLen = path.length() - 1;
    String uriPath = toURIPath(relPath);
    int uriPathLen = uriPath.length();

    // Example: base "/base/", context "/app/", infix "v1/", relPath "a/b" give "/base" + "/app/" +
    // "v1/" + "a/b" = "/base/app/v1/a/b", which fills all 16 chars.
    char[] buf = new char[pathLen + contextPathLen + infixLen + uriPathLen];
    int bufPos = 0;

    if (pathLen != 0) {
      path.getChars(0, pathLen, buf, bufPos);
      bufPos += pathLen;
    }

    contextPath.getChars(0, contextPathLen, buf, bufPos);
    bufPos += contextPathLen;

    if (infixLen != 0) {
      infix.getChars(0, infixLen, buf, bufPos);
      bufPos += infixLen;
    }

    uriPath.getChars(0, uriPathLen, buf, bufPos);
    bufPos += uriPathLen;
    assert bufPos == buf.length;
    uriPath = new String(buf);

    try {
      return new URI(m_scheme, m_userInfo, m_host, m_port, uriPath, query, null);
    } catch (URISyntaxException e) {
      throw new AssertionError(e); // Should never happen
    }
  }

  private static String getHost(URI uri) {
    String host = uri.getHost();

    if (host == null && uri.getRawAuthority() == null && uri.getRawSchemeSpecificPart().startsWith("//"))
      host = "";

    return host;
  }

  /**
   * Replaces the platform separator with '/'; on Windows, for example, "a\b" becomes "a/b".
   */
  private static String toURIPath(Path relPath) {
    assert relPath.getRoot() == null;
    String path = relPath.toString();
    String separator = relPath.getFileSystem().getSeparator();

    if (!separator.equals("/")) {
      if (separator.length() == 1)
        path = path.replace(separator.charAt(0), '/');
      else
        path = path.replace(separator, "/");
    }

    return path;
  }

  /**
   * Both null counts as equal, and exactly one null as unequal. Case is folded with
   * CType.asciiToLower only.
   */
  private static boolean equalsIgnoreCase(String s1, String s2) {
    if (s1 != null && s2 != null) {
      int len1 = s1.length();
      int len2 = s2.length();

      if (len2 != len1)
        return false;

      for (int i = 0; i != len1; ++i) {
        char c1 = s1.charAt(i);
        char c2 = s2.charAt(i);

        if (c1 != c2 && CType.asciiToLower(c1) != CType.asciiToLower(c2))
          return false;
      }

      return true;
    } else
      return s1 == null && s2 == null;
  }

  /**
   * (h << 5) - h is h * 31. Example: "A" and "a" both give 31 * 1 + 97 = 128.
   */
  private static int hashCodeIgnoreCase(String str) {
    if (str == null)
      return 0;

    int h = 1;
    int len = str.length();

    for (int i = 0; i != len; ++i)
      h = (h << 5) - h + CType.asciiToLower(str.charAt(i));

    return h;
  }

  private static int compare(String s1, String s2) {
    if (s1 != null && s2 != null)
      return s1.compareTo(s2);
    else
      return s1 != null ? 1 : s2 != null ? -1 : 0;
  }

  /**
   * Null sorts first. When one string is a prefix of the other, the shorter sorts first.
   */
  private static int compareIgnoreCase(String s1, String s2) {
    if (s1 != null && s2 != null) {
      int len1 = s1.length();
      int len2 = s2.length();
      int minLen = Math.min(len1, len2);

      for (int i = 0; i != minLen; ++i) {
        char c1 = s1.charAt(i);
        char c2 = s2.charAt(i);

        if (c1 != c2) {
          int cmp = CType.asciiToLower(c1) - CType.asciiToLower(c2);

          if (cmp != 0)
            return cmp;
        }
      }

      return len1 - len2;
    } else
      return s1 != null ? 1 : s2 != null ? -1 : 0;
  }

  /**
   * At the first difference, '/' sorts before any other char, so a segment sorts just ahead of
   * longer segment names: "/a/b/" < "/a-b/", although '-' < '/'.
   */
  private static int comparePaths(String lhs, String rhs) {
    int lhsLen = lhs.length();
    int rhsLen = rhs.length();
    int minLen = Math.min(lhsLen, rhsLen);

    for (int i = 0; i != minLen; ++i) {
      char lc = lhs.charAt(i);
      char rc = rhs.charAt(i);

      if (lc != rc) {
        if (lc != '/' && rc != '/')
          return lc - rc;
        else
          return lc == '/' ? -1 : 1;
      }
    }

    return lhsLen - rhsLen;
  }

}
