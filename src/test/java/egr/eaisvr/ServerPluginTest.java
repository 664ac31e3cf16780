/*
 * Builds a real plug-in on disk and checks that the server takes it up. The Java source in the
 * text block is compiled with the running JDK's compiler against the test class path, then packed
 * into a jar beside a plugin.xml descriptor, and the startup configuration is copied in. The
 * server is then initialised on that root, with its HTTP servers started before the plug-ins,
 * because the plug-in registers its context on whatever servers exist when it initialises. The
 * test then calls both that context and the plug-in's message handler, and stops the HTTP servers
 * in finally so their ports are released even when an assertion fails.
 */
package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.plugin.Plugin;
import egr.eai.server.ClientMessage;
import egr.eai.server.ServerResponse;
import egr.generic.Pair;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in job behind the server's licence check: with the server's HTTP servers started, the
 * server's plug-in manager loads a Java plug-in from plugins/echo/plugin.xml and the jar it names,
 * hands it its proxy, serves what the plug-in registers on the HTTP servers, and delivers a
 * message that a client sends to the plug-in through the session manager.
 */
@Timeout(60)
class ServerPluginTest {

    /**
     * Answers every request under /echo/ with its plug-in id and closes the exchange in finally.
     * It answers a message with one pair, the message id against the plug-in id joined by ':' to
     * the first argument's value: message ping with text=hello to plug-in echo gives (ping,
     * echo:hello).
     */
    private static final String PLUGIN_SOURCE = """
        package echo;

        import egr.eai.fw.IPluginProxy;
        import egr.eai.server.IHttpServer;
        import egr.generic.Pair;
        import java.io.IOException;
        import java.nio.charset.StandardCharsets;
        import java.util.List;
        import java.util.Optional;
        import java.util.UUID;

        public class EchoPlugin implements egr.eai.fw.IPlugin {
            private final IPluginProxy m_proxy;

            public EchoPlugin(IPluginProxy proxy) { m_proxy = proxy; }

            public void initialize() {
                for (IHttpServer http : m_proxy.getHttpServers())
                    http.createContext("/echo/", exchange -> {
                        byte[] body = m_proxy.getPluginId().getBytes(StandardCharsets.UTF_8);
                        try {
                            exchange.sendResponseHeaders(200, body.length);
                            exchange.getResponseBody().write(body);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        } finally {
                            exchange.close();
                        }
                    });
            }

            public Optional<List<Pair<String, String>>> sendMessage(UUID sessionId, String messageId,
                    List<Pair<String, String>> args) {
                return Optional.of(List.of(new Pair<>(messageId, m_proxy.getPluginId() + ":" + args.get(0).getSecond())));
            }
        }
        """;

    @Test
    void pluginLoadedFromItsJarServesAndAnswersMessages(@TempDir Path root) throws Exception {
        // the plug-in's jar, compiled against the server's classes
        final Path src = Files.createDirectories(root.resolve("src/echo")).resolve("EchoPlugin.java");
        Files.writeString(src, PLUGIN_SOURCE);
        // Null streams make the compiler use the console, and 0 is its success code. The test's
        // own class path supplies the server types the plug-in uses.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), "-d", root.resolve("classes").toString(),
                src.toString()));
        final Path pluginDir = Files.createDirectories(root.resolve("plugins/echo"));
        // The entry name must follow the package path so that echo.EchoPlugin, named in the
        // descriptor, is found in the jar.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(pluginDir.resolve("echo.jar")))) {
            jar.putNextEntry(new JarEntry("echo/EchoPlugin.class"));
            jar.write(Files.readAllBytes(root.resolve("classes/echo/EchoPlugin.class")));
        }
        // The id echo is the name the plug-in manager is later asked for.
        Files.writeString(pluginDir.resolve("plugin.xml"), """
            <plugin id="echo" type="java" version="1.0">
              <javaClass name="echo.EchoPlugin"/>
              <jarFile path="echo.jar"/>
            </plugin>""");
        // Only the startup configuration is copied, not the whole etc folder.
        Files.copy(Path.of("src/main/dist/etc/startup/server.cfg"),
                Files.createDirectories(root.resolve("etc/startup")).resolve("server.cfg"));

        final CheckedServer server = CheckedServer.initialize(root);
        server.startHttp();
        try {
            server.initializePlugins();
            final Plugin plugin = server.getPluginManager().getPlugin("echo");
            assertTrue(plugin.isLoaded());
            // The plug-in directory is the folder that holds plugin.xml.
            assertEquals(root.resolve("plugins/echo"), plugin.getPluginDirectory());

            // The context was created on every HTTP server, so the first one's port is enough.
            final int port = server.getHttpServers().get(0).getAddress().getPort();
            final HttpResponse<String> served = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/echo/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, served.statusCode());
            // The body is the plug-in id, which shows the request reached the class loaded from
            // the jar.
            assertEquals("echo", served.body());

            // The origin plugin:echo routes the message to the plug-in with id echo, which ignores
            // the session id.
            final List<ServerResponse> responses = server.sessionManager().sendMessage(new UUID(0, 0),
                    Arrays.asList(new ClientMessage("plugin:echo", "ping", List.of(new Pair<>("text", "hello")))))
                    .getMessages();
            assertEquals(1, responses.size());
            assertEquals("plugin:echo", responses.get(0).getOrigin());
            // The reply keeps the origin it was addressed to and carries the plug-in's pair
            // unchanged.
            assertEquals(List.of(new Pair<>("ping", "echo:hello")), responses.get(0).getData());
        } finally {
            server.getHttpServers().forEach(http -> http.stop(0));
        }
    }
}
