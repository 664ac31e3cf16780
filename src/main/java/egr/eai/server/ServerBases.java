/*
 * Builds a ServerBase for an incoming HTTP request from its headers: the host and optional port
 * come from Host, the scheme from X-forwarded-proto or else "http". The three public get overloads
 * only fetch the header map and share one private parser, which returns null instead of throwing
 * on missing, repeated, empty or unusable values.
 */
package egr.eai.server;

import com.sun.net.httpserver.HttpExchange;

import egr.generic.CType;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.MessageContext;

public class ServerBases {
  private static final ServerBases s_instance;

  static {
    // The one shared instance is created eagerly, when the class is initialized.
    s_instance = new ServerBases();
  }

  private ServerBases() {
  }

  public static ServerBases getInstance() {
    return s_instance;
  }

  @SuppressWarnings("unchecked")
  public ServerBase get(MessageContext msgContext) {
    return get((Map<String, List<String>>) msgContext.get(MessageContext.HTTP_REQUEST_HEADERS));
  }

  public ServerBase get(HttpExchange exchange) {
    return get(exchange.getRequestHeaders());
  }

  public ServerBase get(IHttpExchange exchange) {
   return get(exchange.getRequestHeaders());
  }

  private ServerBase get(Map<String, List<String>> headers) {
    // The key is looked up exactly as spelled, so a match depends on how the given map treats
    // header-name case.
    List<String> hostHeader = headers.get("Host");

    if (hostHeader == null || hostHeader.size() != 1)
      return null;

    String host = hostHeader.get(0);

    if (Strings.gIsNullOrEmpty(host))
      return null;

    String scheme = "http";
    List<String> xfpHeader = headers.get("X-forwarded-proto");

    if (xfpHeader != null && xfpHeader.size() == 1) {
      String forwardedProto = xfpHeader.get(0);

      if (!Strings.gIsNullOrEmpty(forwardedProto))
        scheme = forwardedProto;
    }

    ServerBase base;
    String httpHost = host;
    int port = -1;
    int len = host.length();

    // Trailing digits are scanned backwards: for "example.org:8080", len stops just after ':',
    // giving port 8080 and host "example.org"; a host with no ":digits" suffix keeps port -1.
    while (len > 0 && CType.isAsciiDigit(host.charAt(len - 1)))
      --len;

    if (len > 0 && len < host.length() && host.charAt(len - 1) == ':') {
      try {
        // A digit run too long for an int makes parseInt throw, and the request then yields null.
        port = Integer.parseInt(host.substring(len));
        httpHost = host.substring(0, len - 1);
      } catch (NumberFormatException e) {
        return null;
      }
    }

    try {
      // The empty path gives a ServerBase whose path is empty.
      URI uri = new URI(scheme, null, httpHost, port, "", null, null);
      base = new ServerBase(uri);
    } catch (URISyntaxException e) {
      return null;
    }

    return base;
  }

}
