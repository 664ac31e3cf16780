/*
 * Each test gets a fresh server rooted in its own temporary directory, with its RPC handler
 * mounted on a JDK HttpServer that is bound to a free loopback port before the test and stopped
 * after it, together with any HTTP servers the test started itself. Tests reach the RPC programs
 * through client proxies built on an HTTP transport. They reach the published web services through
 * a small SOAP helper that wraps a body in an envelope and demands status 200. Tests that open
 * sessions first copy the distribution's etc folder and create data/registry, and they switch the
 * default locale to Locale.US only inside a try whose finally restores it.
 */
package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.rpc.RPCServer;
import egr.eai.rpc.RPCServerFactory;
import egr.eai.rpc.RPCSessionContext;
import egr.eai.rpc.session.PFileTransferService;
import egr.eai.rpc.session.PSessionManager;
import egr.eai.rpc.session.SessionCacheFileType;
import egr.generic.rpc.HTTPClientTransportProvider;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.RequestHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The server's RPC programs at /EAI/RPC, made through their factory as EAIServer.createRPCServer
 * makes them, over the session manager that EAIServer.initialize builds once the licence check is
 * behind it, and called through the project's RPC client with JSON; the session job beside the
 * basket web service that the server publishes.
 */
@Timeout(60)
class RPCServerTest {

    /**
     * Namespace bound to the b: prefix in the basket request bodies; the operation elements must
     * carry it for the service to take them.
     */
    private static final String BASKET_NS = "http://basket.ws.eai.egr/";

    /**
     * Set anew by startServer for every test and read by the tests and by stopServer; m_uri is the
     * endpoint the short proxy overload calls.
     */
    private Path m_root;
    private CheckedServer m_server;
    private HttpServer m_http;
    private URI m_uri;

    /**
     * Port 0 lets the system pick a free port, and the real port is read back from the bound
     * address to build m_uri. The RPC server is given the checked server's own session manager, so
     * a session opened over RPC is the one the basket and session web services later work on.
     */
    @BeforeEach
    void startServer(@TempDir Path root) throws Exception {
        final CheckedServer server = CheckedServer.initialize(root);
        m_root = root;
        m_server = server;
        // The session manager comes from the same server the web services start on; the two
        // trailing arguments stay null.
        final RPCServer rpcServer = RPCServerFactory.newInstance(server,
                ThroughputThrottle.newInstance(6000), server.sessionManager(), null, null);
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        m_http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        m_http.createContext("/EAI/RPC", rpcServer.getHttpHandler());
        m_http.start();
        // The multi-part URI constructor adds square brackets when the loopback address is an IPv6
        // literal, so the URI is valid either way; the path must equal the context created above.
        m_uri = new URI("http", null, loopback.getHostAddress(), m_http.getAddress().getPort(),
                "/EAI/RPC", null, null);
    }

    /**
     * Delay 0 stops each server at once. The null check covers tests that never started the
     * server's own HTTP servers.
     */
    @AfterEach
    void stopServer() {
        m_http.stop(0);
        if (m_server.getHttpServers() != null) {
            m_server.getHttpServers().forEach(http -> http.stop(0));
        }
    }

    /**
     * JSON proxy to the endpoint startServer mounted.
     */
    private <T> T proxy(Class<T> program, RPCSessionContext context) throws Exception {
        return proxy(m_uri, false, program, context);
    }

    /**
     * Builds a client proxy for a program interface over HTTP. binary switches the transport from
     * JSON to its binary encoding. The session context, which may be null for calls that need no
     * session, is attached so that it travels with every call.
     */
    private static <T> T proxy(URI uri, boolean binary, Class<T> program,
            RPCSessionContext context) throws Exception {
        final HTTPClientTransportProvider provider =
                new HTTPClientTransportProvider(new RequestHandler(), uri);
        provider.setBinaryEncoding(binary);
        provider.setContext(RPCSessionContext.class, context);
        return new ProxyFactory().getProxy(program, provider);
    }

    /** Copies the install folder's etc into the server root, as the distribution holds it. */
    private void copyEtc() throws Exception {
        // Paths are relative to the working directory, so the project root must be current. Each
        // file keeps its path below src/main/dist, so src/main/dist/etc/startup/server.cfg lands
        // at root/etc/startup/server.cfg. Files.copy fails on an existing target, so this can run
        // only once per root.
        try (var files = Files.walk(Path.of("src/main/dist/etc"))) {
            // Casting the method reference to Iterable lets a plain loop walk the stream, so the
            // checked IOException from Files.copy can propagate, which a forEach lambda would not
            // allow.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                final Path copy = m_root.resolve(Path.of("src/main/dist").relativize(file));
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
    }

    @Test
    void callInAnUnknownSessionFails() throws Exception {
        // keepAlive for an id that was never opened returns false rather than failing; it is
        // called without a session context.
        assertFalse(proxy(PSessionManager.class, null).keepAlive(UUID.randomUUID()));
        // The session context travels with the call, as the control client's store commands send it.
        final UUID sessionId = UUID.randomUUID();
        final PFileTransferService files = proxy(PFileTransferService.class,
                new RPCSessionContext(m_uri, sessionId));
        // Even an empty list is refused, and the failure text must name the unknown id.
        final ProcedureFailureException e = assertThrows(ProcedureFailureException.class,
                () -> files.deleteFiles(List.of()));
        assertTrue(e.getMessage().contains(sessionId.toString()), e.getMessage());
    }

    /**
     * The session job: a client opens a session with the RPC Session program, inserts a user
     * article into the session's basket and reads the basket's items back through the basket web
     * service, as the server publishes it, and closes the session. The server root holds the
     * install folder's etc and, as bin/eaisvr makes it, data/registry; without that data
     * directory, no session opens.
     */
    @Test
    void sessionWithAUserArticleInItsBasket() throws Exception {
        copyEtc();
        // startWebServices returns the port the web services listen on, and the basket URL is
        // built from it on IPv4 loopback.
        final String basket = "http://127.0.0.1:" + m_server.startWebServices() + "/EAI/Basket";
        final PSessionManager sessions = proxy(PSessionManager.class, null);
        final ProcedureFailureException e = assertThrows(ProcedureFailureException.class,
                () -> sessions.openSession(Map.of()));
        assertTrue(e.getMessage().contains("no registry directory found for package profile"),
                e.getMessage());
        // Made after the failed attempt, so the same running server now opens a session without a
        // restart.
        Files.createDirectories(m_root.resolve("data/registry"));

        // The basket's currency comes from the default locale, which names a country where the
        // server runs, as its start scripts set one.
        final Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // The session work stays inside try so that a failing assertion still restores the default
        // locale.
        try {
            final UUID sessionId = sessions.openSession(Map.of());
            assertTrue(sessions.hasOpenSession());
            // With fatherId and beforeId left empty, the article goes into the basket's top
            // folder, as the item list check below confirms.
            final String article = soap(basket, "<b:insertUserArticle xmlns:b=\"" + BASKET_NS
                    + "\"><sessionId>" + sessionId + "</sessionId><fatherId/><beforeId/>"
                    + "<shortText>Chair</shortText></b:insertUserArticle>");
            // Takes a 36-character id of hex digits and hyphens, such as
            // 123e4567-e89b-12d3-a456-426614174000; group 1 is reused to find the article in the
            // item list.
            final Matcher id = Pattern.compile("<return>([-0-9a-f]{36})</return>").matcher(article);
            assertTrue(id.find(), article);
            final String items = soap(basket, "<b:getAllItems xmlns:b=\"" + BASKET_NS
                    + "\"><sessionId>" + sessionId + "</sessionId></b:getAllItems>");
            // The basket's top folder holds the article.
            assertTrue(items.contains("<itemType>Folder</itemType><label></label><mainArticleId>"
                    + "00000000-0000-0000-0000-000000000000</mainArticleId><subItemIds>"
                    + id.group(1)), items);
            assertTrue(items.contains("<itemId>" + id.group(1)
                    + "</itemId><itemType>UserArticle</itemType><label>Chair</label>"), items);
            // Closing by id brings hasOpenSession back to false, so no session outlives the test.
            sessions.closeSession(sessionId);
            assertFalse(sessions.hasOpenSession());
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * The import job of the session service: a client asks for an upload URL, puts a file there
     * and imports it into the session's cache, which names it by its MD5 digest: a geometry file,
     * which is no image, as well as an image.
     */
    @Test
    void importOfAGeometryFileAndOfAnImage() throws Exception {
        // The same preparation as the session job: etc and data/registry must both exist before
        // openSession.
        copyEtc();
        Files.createDirectories(m_root.resolve("data/registry"));
        final String session = "http://127.0.0.1:" + m_server.startWebServices() + "/EAI/Session";
        final Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            final UUID sessionId = proxy(PSessionManager.class, null).openSession(Map.of());
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 3 by 2 RGB image encoded as PNG in memory gives real image bytes without any file
            // on disk.
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
            // The OBJ text is one triangle: three vertices and a face. US_ASCII fixes its bytes,
            // and so its digest. Map.of has no set order, but each entry is handled on its own.
            final Map<String, byte[]> files = Map.of(
                    "obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes(StandardCharsets.US_ASCII),
                    "png", png.toByteArray());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // getUploadURL with fileType Import and the entry's suffix returns the URL to PUT
                // the bytes to; the pattern takes everything up to the next '<'.
                final Matcher url = Pattern.compile("<return>([^<]+)</return>").matcher(soap(session,
                        "<s:getUploadURL xmlns:s=\"http://ws.eai.egr/\"><sessionId>" + sessionId
                        + "</sessionId><fileType>Import</fileType><suffix>" + file.getKey()
                        + "</suffix></s:getUploadURL>"));
                assertTrue(url.find());
                final HttpResponse<Void> put = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url.group(1)))
                                .PUT(HttpRequest.BodyPublishers.ofByteArray(file.getValue())).build(),
                        HttpResponse.BodyHandlers.discarding());
                // Any 2xx status passes: 200 and 201 both give 2 after integer division by 100.
                assertTrue(put.statusCode() / 100 == 2, url.group(1) + ": " + put.statusCode());
                // importFile is handed back the same URL, which names the data just uploaded.
                final String imported = soap(session, "<s:importFile xmlns:s=\"http://ws.eai.egr/\">"
                        + "<sessionId>" + sessionId + "</sessionId><url>" + url.group(1)
                        + "</url></s:importFile>");
                // The expected cache name is imp: followed by the MD5 digest as upper-case hex, 32
                // characters for the 16-byte digest.
                final String md5 = HexFormat.of().withUpperCase().formatHex(
                        MessageDigest.getInstance("MD5").digest(file.getValue()));
                assertTrue(imported.contains("<return>imp:" + md5 + "</return>"), imported);
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * The file transfer job: in an open session a client uploads a file through the RPC server
     * that the server's start puts on its HTTP servers, and downloads it again from the URL that
     * the upload returns, in JSON and in CBOR. The file is larger than the buffers that carry a
     * byte stream.
     */
    @ParameterizedTest(name = "binary={0}")
    @ValueSource(booleans = {false, true})
    void uploadedFileDownloadsAgain(boolean binary) throws Exception {
        copyEtc();
        Files.createDirectories(m_root.resolve("data/registry"));
        // startHttp returns the base path for the server's HTTP servers, and createRPCServer
        // mounts an RPC server under it. Resolving EAI/RPC keeps the base up to its last '/', so a
        // base of /x/ gives /x/EAI/RPC.
        final String base = m_server.startHttp();
        m_server.createRPCServer(base, ThroughputThrottle.newInstance(6000));
        // Only the first HTTP server is addressed.
        final URI serverBase = URI.create("http://127.0.0.1:"
                + m_server.getHttpServers().get(0).getAddress().getPort() + base);
        final URI uri = serverBase.resolve("EAI/RPC");
        final PSessionManager sessions = proxy(uri, binary, PSessionManager.class, null);
        // As in the session job, the default locale names a country.
        final Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            final UUID sessionId = sessions.openSession(Map.of());
            // The file service's context carries the server base the endpoint was resolved
            // against, together with the new session id.
            final PFileTransferService files = proxy(uri, binary, PFileTransferService.class,
                    new RPCSessionContext(serverBase, sessionId));
            final byte[] data = new byte[15_900];
            // A fixed seed gives the same bytes on every run, so a failure repeats.
            new Random(16).nextBytes(data);
            // Uploads without a name; the returned URI is what downloadFile takes to fetch the
            // same bytes.
            final URI file = files.uploadFile(SessionCacheFileType.Project, Optional.empty(),
                    new ByteArrayInputStream(data));
            try (InputStream download = files.downloadFile(file)) {
                assertArrayEquals(data, download.readAllBytes());
            }
            // A refused upload leaves its data unread, and the server skips it to reply.
            final ProcedureFailureException e = assertThrows(ProcedureFailureException.class,
                    () -> files.uploadFile(SessionCacheFileType.Project, Optional.of("a/b"),
                            new ByteArrayInputStream(data)));
            // The name a/b is refused with an invalid character message, and the closeSession call
            // that follows shows the connection still serves requests after the refusal.
            assertTrue(e.getMessage().contains("invalid character"), e.getMessage());
            sessions.closeSession(sessionId);
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * Wraps the body in a SOAP 1.1 envelope and posts it as UTF-8 XML. Any status but 200, such as
     * the 500 a SOAP fault brings, fails the test with the response body as its message, so
     * callers only ever see successful replies.
     */
    private static String soap(String url, String body) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString("<S:Envelope xmlns:S=\""
                        + "http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))
                .build();
        final HttpResponse<String> response =
                HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
