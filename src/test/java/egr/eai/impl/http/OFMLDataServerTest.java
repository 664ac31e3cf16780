package egr.eai.impl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import egr.eai.fw.app.Application;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.OFMLDataServerFactory;
import egr.eai.server.ServerBase;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OFMLDataServerTest {

    @Test
    void servesFilesOfDataDirectories(@TempDir Path root) throws Exception {
        FactoryLoader.setClassLoader(OFMLDataServerTest.class.getClassLoader());
        Path lib = Files.createDirectories(root.resolve("data/lib/geo"));
        Files.writeString(lib.resolve("chair.svg"), "<svg/>");
        // The application's locale needs a country, as the server's start line gives it.
        java.util.Locale old = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.US);
        Application app;
        try {
            app = new Application(root, "egr", "eaisvr", new Version(1, 0));
        } finally {
            java.util.Locale.setDefault(old);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // As the server program does: one data server on the shared HTTP servers under /OFML/data/.
        IOFMLDataServer data = OFMLDataServerFactory.newInstance(app, List.of(http), "/", "/OFML/data/");
        data.addDataDirectory(root.resolve("data/lib"));
        http.start();
        try {
            ServerBase base = new ServerBase(URI.create("http://127.0.0.1:" + http.getAddress().getPort()));
            URI url = data.getClientAccessibleURL(base, lib.resolve("chair.svg"), true);
            assertEquals(lib.resolve("chair.svg"), data.getPath(url));
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> resp = client.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, resp.statusCode());
            assertEquals("<svg/>", resp.body());
            // A file that is missing, or that leaves the data directory, is not found.
            assertNull(data.getClientAccessibleURL(base, lib.resolve("table.svg"), false));
            URI missing = url.resolve("table.svg");
            assertEquals(404, client.send(HttpRequest.newBuilder(missing).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            http.stop(0);
        }
    }
}
