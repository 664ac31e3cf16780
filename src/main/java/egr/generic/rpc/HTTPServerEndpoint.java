/*
 * Serves RPC over HTTP. handle accepts only requests whose path equals the context path and sends
 * any request with a query or fragment to a GET-only listing of the IDL text. For a POST it checks
 * that the Content-Type names CBOR or JSON and that any Accept header allows it, then binds an
 * HTTPServerTransport to the exchange, calls handleRequest until it returns false, and answers 204
 * if the transport is not responding. Failures of a request become 400 or 500 error responses
 * through the transport, except wrapped I/O errors, which are rethrown. Accept values are matched
 * by a small parser that knows exact types and '*' wildcards.
 */
package egr.generic.rpc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import egr.generic.CType;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gidl.GIDLContext;
import egr.generic.gidl.ProgramDefinition;
import egr.generic.gidl.TypeDefinition;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * HTTP endpoint for server-side transports.
 */
public class HTTPServerEndpoint implements HttpHandler {

    /**
     * Used only to list the type definitions in the IDL text served for GET with query "gidl".
     */
    private final GDCContext m_gdcContext;
    private final RequestHandler m_reqHandler;

    /**
     * Constructor.
     *
     * @param gdcContext
     *            GDC context associated with the request handler (for generating
     *            the documentation text content returned by HTTP {@code GET}
     *            requests)
     * @param reqHandler
     *            server-side request handler
     */
    public HTTPServerEndpoint(GDCContext gdcContext, RequestHandler reqHandler) {
        m_gdcContext = Objects.requireNonNull(gdcContext);
        m_reqHandler = Objects.requireNonNull(reqHandler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The try-with-resources closes the exchange on every return and exception path below.
        try (HttpExchange closeExchange = exchange) {
            String requestPath = exchange.getHttpContext().getPath();
            URI uri = exchange.getRequestURI();
            if (!pathMatches(uri, requestPath)) {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1L);
                return;
            }
            String query = uri.getRawQuery();
            String fragment = uri.getRawFragment();
            // Any query or fragment marks a non-RPC request, even a POST, which then gets 405.
            if (query != null || fragment != null) {
                handleNonRPCRequest(exchange, uri);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                // The Allow header has to be added before sendResponse sends the headers.
                exchange.getResponseHeaders().add("Allow", "POST");
                sendResponse(exchange, HttpURLConnection.HTTP_BAD_METHOD, null);
                return;
            }

            Headers requestHeaders = exchange.getRequestHeaders();
            String contentType = requestHeaders.getFirst("Content-Type");
            boolean binary;
            if (contentType == null) {
                sendResponse(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Content-Type missing in request");
                return;
            }
            // Matching is exact, so a Content-Type with parameters or other case, such as
            // "application/x.egr-grpc+json; charset=utf-8", gets 400.
            switch (contentType) {
            case "application/x.egr-grpc+cbor":
                binary = true;
                break;
            case "application/x.egr-grpc+json":
                binary = false;
                break;
            default:
                sendResponse(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "invalid Content-Type");
                return;
            }

            List<String> acceptTypes = requestHeaders.get("Accept");
            // Without an Accept header every type is accepted. With one, at least one of the
            // comma-separated media types in its values must match.
            if (acceptTypes != null && !isAcceptedByClient(acceptTypes, contentType)) {
                sendResponse(exchange, HttpURLConnection.HTTP_NOT_ACCEPTABLE, "client does not accept " + contentType);
                return;
            }

            // The transport answers in the same encoding as the request and is closed once the
            // loop ends.
            try (HTTPServerTransport serverTransport = newTransport(exchange, binary)) {
                // Each iteration handles one incoming message; the loop stops when handleRequest
                // returns false, which also happens after an error response has been sent.
                while (handleRequest(serverTransport)) {
                    // continue
                }
                // When the transport reports it is not responding, drain is called before 204 is
                // sent with no body.
                if (!serverTransport.isResponding()) {
                    serverTransport.drain();
                    sendResponse(exchange, HttpURLConnection.HTTP_NO_CONTENT, null);
                }
            }
        }
    }

    /**
     * Gets the request handler associated with the endpoint.
     *
     * @return request handler
     */
    RequestHandler getRequestHandler() {
        return m_reqHandler;
    }

    /**
     * Logs an error message.
     *
     * <p>
     * The default implementation is a no-op. It can be overridden by
     * derived classes to send messages to an appropriate logging framework.
     * </p>
     *
     * @param e
     *            optional exception to log
     * @param format
     *            format string
     * @param args
     *            format arguments
     */
    protected void log(Throwable e, String format, Object... args) {
    }

    /**
     * Gets the server base URI for the given exchange.
     *
     * <p>
     * By default, the endpoint does not advertise the server base
     * as part of the exchange. Derived classes can override this
     * method to obtain the base URI, if available.
     * </p>
     *
     * @param exchange
     *            message exchange
     *
     * @return base URI or {@code null}
     */
    protected URI getServerBase(HttpExchange exchange) {
        return null;
    }

    /**
     * Maps failures of one request to HTTP error responses: decoding and protocol errors give 400,
     * encoding errors and any other throwable give 500, and false is returned to stop the loop.
     * GDRInputException and GDROutputException are unwrapped and their cause rethrown instead. The
     * outer catch logs whatever leaves the inner block, including failures of sendErrorResponse,
     * and rethrows it.
     */
    private boolean handleRequest(HTTPServerTransport serverTransport) throws IOException {
        try {
            try {
                return serverTransport.handleRequest();
            } catch (GDRInputException e) {
                throw e.getCause();
            } catch (GDROutputException e) {
                throw e.getCause();
            } catch (GDRDecodingException e) {
                log(e, "HTTP endpoint: decoding error");
                serverTransport.sendErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, e);
                return false;
            } catch (GDREncodingException e) {
                log(e, "HTTP endpoint: encoding error");
                serverTransport.sendErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                return false;
            } catch (RPCProtocolException e) {
                // Protocol errors are logged by message only, without the exception.
                log(null, "HTTP endpoint: RPC error: %s", e.getMessage());
                serverTransport.sendErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, e);
                return false;
            } catch (Throwable e) {
                log(e, "HTTP endpoint: unexpected error");
                serverTransport.sendErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                return false;
            }
        } catch (Throwable e) {
            log(e, "HTTP endpoint: %s", e.getMessage());
            throw e;
        }
    }

    /**
     * Serves the IDL text only for GET with the decoded query exactly "gidl" and no fragment;
     * other methods get 405 with Allow: GET, and other queries, such as "gidl&x", get 404.
     */
    private void handleNonRPCRequest(HttpExchange exchange, URI uri) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            exchange.getResponseHeaders().add("Allow", "GET");
            sendResponse(exchange, HttpURLConnection.HTTP_BAD_METHOD, null);
            return;
        }
        if (!Objects.equals(uri.getQuery(), "gidl") || uri.getRawFragment() != null) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1L);
            return;
        }
        // The request body is read to its end before the response is started.
        discardRequestBody(exchange);

        // Only TypeDefinition types and ProgramDefinition programs are listed; other kinds are
        // skipped.
        GIDLContext gidlContext = new GIDLContext();
        for (Datatype type : m_gdcContext.getTypes()) {
            if (type instanceof TypeDefinition) {
                gidlContext.addType((TypeDefinition) type);
            }
        }
        for (Program program : m_reqHandler.getPrograms()) {
            if (program instanceof ProgramDefinition) {
                gidlContext.addProgram((ProgramDefinition) program);
            }
        }

        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // Length 0 tells HttpServer to send a chunked body of any length; closing the stream ends
        // it.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream outStream = exchange.getResponseBody()) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
            gidlContext.writeIDL(writer);
            // The writer itself is never closed, so its buffered text has to be flushed before the
            // stream closes.
            writer.flush();
        }
    }

    private HTTPServerTransport newTransport(HttpExchange exchange, boolean binaryEncoding) throws IOException {
        // The anonymous transport captures this exchange; its server base comes from the
        // overridable getServerBase.
        return new HTTPServerTransport(m_reqHandler, binaryEncoding) {

            // Implements the abstract methods of the HTTPServerTransport
            // base class by delegating to their HttpExchange counterparts

            @Override
            protected InputStream getRequestBody() {
                return exchange.getRequestBody();
            }

            @Override
            protected void setResponseHeader(String name, String value) {
                exchange.getResponseHeaders().set(name, value);
            }

            @Override
            protected void sendResponseHeadersImpl(int responseCode, long responseLength) throws IOException {
                exchange.sendResponseHeaders(responseCode, responseLength);
            }

            @Override
            protected OutputStream getResponseBody() {
                return exchange.getResponseBody();
            }

            @Override
            protected URI fetchServerBase() {
                return HTTPServerEndpoint.this.getServerBase(exchange);
            }
        };
    }

    /**
     * With a null message only headers are sent; otherwise the UTF-8 bytes go out as text/plain
     * with their exact length. The body stream is left open and is closed with the exchange in
     * handle.
     */
    private static void sendResponse(HttpExchange exchange, int status, String message) throws IOException {
        if (message == null) {
            exchange.sendResponseHeaders(status, -1L);
        } else {
            byte[] buffer = message.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
            exchange.sendResponseHeaders(status, buffer.length);
            exchange.getResponseBody().write(buffer);
        }
    }

    private static void discardRequestBody(HttpExchange exchange) throws IOException {
        try (InputStream inStream = exchange.getRequestBody()) {
            // Reads with a 128-byte buffer until end of stream and throws the data away.
            byte[] buffer = new byte[128];
            while (inStream.read(buffer) != -1) {
                // ignore
            }
        }
    }

    /**
     * Accepts the raw path or its decoded form: with context path "/a b", a request for "/a%20b"
     * fails the raw check and matches decoded. A null raw path, as in an opaque URI, never
     * matches.
     */
    private static boolean pathMatches(URI uri, String requestPath) {
        String pathIn = uri.getRawPath();

        // Check with original path; if does not match, retry with decoded path
        return pathIn != null && (pathIn.equals(requestPath) || uri.getPath().equals(requestPath));
    }

    private static boolean isAcceptedByClient(List<String> acceptTypes, String contentType) {
        return acceptTypes.stream().flatMap(s -> Arrays.stream(s.split(","))).anyMatch(s -> matchesContentType(s, contentType));
    }

    private static boolean matchesContentType(String acceptType, String contentType) {
        // Simplified parser: handles perfect matches and matches with the
        // wildcard `*`, and returns `false` in other cases.
        if (acceptType.equals(contentType)) {
            return true;
        }
        CharacterIterator aiter = new StringCharacterIterator(acceptType);
        CharacterIterator citer = new StringCharacterIterator(contentType);
        if (!matchRestrictedName(aiter, citer)) {
            return false;
        }
        // Both sides need '/' after the type, spaces allowed; a bare "*" accept value therefore
        // fails here.
        if (skipSpace(aiter) == '/' && skipSpace(citer) == '/') {
            aiter.next();
            citer.next();
            if (!matchRestrictedName(aiter, citer)) {
                return false;
            }
            char alast = skipSpace(aiter);
            char clast = skipSpace(citer);
            // Checks that both subtypes ended: "application/x.egr" against
            // "application/x.egr-grpc+json" passes the token loop, which stops when the accept
            // side runs out, but the content type is left at '-', so the result is false.
            return (alast == CharacterIterator.DONE || alast == ';') && (clast == CharacterIterator.DONE || clast == ';');
        } else {
            return false;
        }
    }

    /**
     * Compares one token. A '*' in the accept type matches any content token that starts with a
     * letter or digit and moves past it; otherwise both tokens are compared case-insensitively
     * until either runs out, leaving each iterator on the first character after its compared part,
     * and the caller catches a length mismatch by checking that character.
     */
    private static boolean matchRestrictedName(CharacterIterator aiter, CharacterIterator citer) {
        char aitem = skipSpace(aiter);
        char citem = skipSpace(citer);
        if (aitem == '*') {
            // wildcard: skip the whole token of the content type
            aiter.next();
            if (!isRestrictedNameFirst(citem)) {
                return false;
            }
            while (isRestrictedNameChar(citer.next())) {
                // skip
            }
            return true;
        } else if (isRestrictedNameFirst(aitem) && isRestrictedNameFirst(citem)) {
            // tokens with compatible first character exist
            do {
                if (CType.asciiToUpper(aitem) != CType.asciiToUpper(citem)) {
                    return false;
                }
                aitem = aiter.next();
                citem = citer.next();
            } while (isRestrictedNameChar(aitem) && isRestrictedNameChar(citem));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips spaces and tabs and returns the current character, which is DONE at the end of the
     * text.
     */
    private static char skipSpace(CharacterIterator iter) {
        char ch = iter.current();
        while (ch == ' ' || ch == '\t') {
            ch = iter.next();
        }
        return ch;
    }

    private static boolean isRestrictedNameFirst(char ch) {
        // CType.isAsciiAlNum returns false for DONE
        return CType.isAsciiAlNum(ch);
    }

    private static boolean isRestrictedNameChar(char ch) {
        // CType.isAsciiAlNum returns false for DONE
        return CType.isAsciiAlNum(ch) || ch == '!' || ch == '#' || ch == '$' || ch == '&' || ch == '-' || ch == '^' || ch == '_' || ch == '.' || ch == '+';
    }
}
