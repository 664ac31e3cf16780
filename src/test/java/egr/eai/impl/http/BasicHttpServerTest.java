/*
 * Runs the data server and the simple file server on a JDK HttpServer bound to a loopback port,
 * and talks to them through java.net.http. Before each test, a fresh Application is built in the
 * temp root. Each test registers its handlers on the shared HttpServer, starts it, and sends
 * requests; the server is stopped after every test. ServerBase carries the address that goes into
 * the URLs the servers hand out, so it is built from the port the server actually got.
 */
package egr.eai.impl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.app.Application;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.OFMLDataServerFactory;
import egr.eai.http.RequestMethod;
import egr.eai.http.SimpleHttpServerFactory;
import egr.eai.server.ArchiveFileType;
import egr.eai.server.ServerBase;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicHttpServerTest {

    /**
     * JUnit gives each test its own directory, which the Application uses as its root.
     */
    @TempDir
    Path root;
    private Application app;
    private HttpServer http;
    private ServerBase base;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void startHttpServer() throws Exception {
        FactoryLoader.setClassLoader(BasicHttpServerTest.class.getClassLoader());
        // The application's locale needs a country, as the server's start line gives it.
        Locale old = Locale.getDefault();
        // The default locale is changed only for the constructor and restored in finally. Later
        // tests, and a constructor that throws, leave it as it was.
        Locale.setDefault(Locale.US);
        try {
            app = new Application(root, "egr", "eaisvr", new Version(1, 0));
        } finally {
            Locale.setDefault(old);
        }
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = new ServerBase(URI.create("http://127.0.0.1:" + http.getAddress().getPort()));
    }

    @AfterEach
    void stopHttpServer() {
        // stop(0) returns without waiting for exchanges still in progress.
        http.stop(0);
    }

    private HttpResponse<String> send(String method, URI url, byte[] body) throws Exception {
        // A null body sends no request body at all; replies are read as strings.
        HttpRequest.BodyPublisher p = body == null ? HttpRequest.BodyPublishers.noBody()
                                                   : HttpRequest.BodyPublishers.ofByteArray(body);
        return client.send(HttpRequest.newBuilder(url).method(method, p).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesFilesOfDataDirectories() throws Exception {
        // data/lib is the data directory added below, and geo is a subdirectory inside it.
        Path lib = Files.createDirectories(root.resolve("data/lib/geo"));
        Files.writeString(lib.resolve("chair.svg"), "<svg/>");
        Files.writeString(lib.resolve("notes.txt"), "not OFML data");
        // As the server program does: one data server on the shared HTTP servers under /OFML/data/.
        IOFMLDataServer data = OFMLDataServerFactory.newInstance(app, List.of(http), "/", "/OFML/data/");
        data.addDataDirectory(root.resolve("data/lib"));
        // Started only after the data server has registered on it.
        http.start();

        URI url = data.getClientAccessibleURL(base, lib.resolve("chair.svg"), true);
        // getPath maps the URL back to the same file.
        assertEquals(lib.resolve("chair.svg"), data.getPath(url));
        HttpResponse<String> resp = send("GET", url, null);
        assertEquals(200, resp.statusCode());
        assertEquals("<svg/>", resp.body());

        // A missing file has no URL and is not found; nor is a file of a type the server does not serve.
        assertNull(data.getClientAccessibleURL(base, lib.resolve("table.svg"), false));
        // url.resolve replaces the last segment, giving the URL of the sibling table.svg.
        assertEquals(404, send("GET", url.resolve("table.svg"), null).statusCode());
        assertEquals(404, send("GET", url.resolve("notes.txt"), null).statusCode());
        // The data is read only.
        HttpResponse<String> put = send("PUT", url, new byte[1]);
        assertEquals(405, put.statusCode());
        assertEquals("GET, HEAD, OPTIONS", put.headers().firstValue("Allow").orElse(""));
    }

    @Test
    void servesUploadedArchives() throws Exception {
        // As the server program and the session service do: a file server with the session cache
        // as a root, and an upload URL for an archive whose members are then served.
        Path cache = Files.createDirectories(root.resolve("session-cache"));
        // The cast gives access to addServerRoot and registerArchiveUpload.
        SimpleHttpServer files = (SimpleHttpServer) SimpleHttpServerFactory.newInstance(app, List.of(http), "/");
        files.addServerRoot("/session-cache/", cache);
        http.start();

        Path upload = cache.resolve("upload.ar");
        URI url = files.getClientAccessibleURL(base, upload, "", RequestMethod.PUT_DELETE_OPTIONS);
        files.registerArchiveUpload(url, upload, ArchiveFileType.UnixAR);
        // Before the upload, the path after ! names an archive member that does not exist.
        assertEquals(404, send("GET", URI.create(url + "!/hello.txt"), null).statusCode());

        ByteArrayOutputStream ar = new ByteArrayOutputStream();
        // A Unix ar archive: the global header, then for each member a 60-byte header followed by
        // the data. The header holds the name in 16 characters, mtime in 12, uid in 6, gid in 6,
        // mode in 8 and size in 10, then the two end characters.
        ar.writeBytes("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
        // The name ends with /, and the size, 6, is the length of Hello!. An even size needs no
        // padding byte after the data.
        String hdr = String.format("%-16s%-12d%-6d%-6d%-8s%-10d`\n", "hello.txt/", 1_600_000_000L, 0, 0, "100644", 6);
        ar.writeBytes(hdr.getBytes(StandardCharsets.US_ASCII));
        ar.writeBytes("Hello!".getBytes(StandardCharsets.US_ASCII));
        // 204 means the upload was accepted, with no body in the reply.
        assertEquals(204, send("PUT", url, ar.toByteArray()).statusCode());

        // After the upload, the member is served out of the archive by the same !/ path.
        HttpResponse<String> resp = send("GET", URI.create(url + "!/hello.txt"), null);
        assertEquals(200, resp.statusCode());
        assertEquals("Hello!", resp.body());
        // The upload URL allows one PUT.
        assertEquals(405, send("PUT", url, ar.toByteArray()).statusCode());
    }

    @Test
    void failedUploadKeepsTheFileThatWasThere() throws Exception {
        // A PUT never overwrites: when its file already exists the upload fails and the file stays.
        Path cache = Files.createDirectories(root.resolve("session-cache"));
        SimpleHttpServer files = (SimpleHttpServer) SimpleHttpServerFactory.newInstance(app, List.of(http), "/");
        files.addServerRoot("/session-cache/", cache);
        http.start();

        // The file exists before its URL is issued.
        Path kept = Files.writeString(cache.resolve("kept.txt"), "old");
        URI url = files.getClientAccessibleURL(base, kept, "", RequestMethod.PUT_DELETE_OPTIONS);
        assertEquals(500, send("PUT", url, "new".getBytes(StandardCharsets.US_ASCII)).statusCode());
        assertEquals("old", Files.readString(kept));
    }
}
