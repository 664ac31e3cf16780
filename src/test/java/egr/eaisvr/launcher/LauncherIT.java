/*
 * Runs the packaged start script as a child process with a generated startup file, waits for it to
 * end by itself, then checks its exit code, its console log, and that nothing listens on the
 * configured port. That port is a free loopback port found beforehand, so a refused connection
 * afterwards shows the server never bound it.
 */
package egr.eaisvr.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server job from its start, run after the build's package phase: bin/eaisvr of target/dist
 * starts the launcher jar, which starts the server. The server checks its licence before it opens
 * any port, and no licence server grants it here, so it stops there and serves nothing.
 */
class LauncherIT {

    @Test
    void serverStartsThroughTheLauncherAndStopsAtTheLicenceCheck(@TempDir Path tmp)
            throws Exception {
        Path dist = Path.of("target", "dist").toAbsolutePath();

        // Binding port 0 and closing the socket at once gives a port that was free a moment ago,
        // which the startup file then hands to the server.
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Path startup = tmp.resolve("test.cfg");
        Files.writeString(startup, "egr.eai.server.http.port=" + port + "\n"
                + "egr.eai.server.http.listen=127.0.0.1\n"
                + "egr.eai.server.operations_per_minute=unlimited\n");

        // Started as a user starts it, with the java of this test. The locale must name a country
        // (the application's default currency comes from it).
        ProcessBuilder start = new ProcessBuilder("sh", dist.resolve("bin/eaisvr").toString(),
                "-startup", startup.toString(), "-log", "cons");
        start.environment().put("PATH", Path.of(System.getProperty("java.home"), "bin")
                + File.pathSeparator + System.getenv("PATH"));
        start.environment().put("JAVA_OPTS", "-Duser.country=US");
        // Merging the error stream into the output sends every line, in order, to out.txt, which
        // is read below.
        Process server = start
                .redirectErrorStream(true)
                .redirectOutput(tmp.resolve("out.txt").toFile())
                .start();
        // waitFor returns false if the process still runs after 60 seconds; destroyForcibly in
        // finally ends it either way, so no server outlives the test.
        try {
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
        } finally {
            server.destroyForcibly();
        }
        String log = Files.readString(tmp.resolve("out.txt"));
        // Exit code 1 is what the stop at the licence check must give; the log becomes the failure
        // message.
        assertEquals(1, server.exitValue(), log);
        assertTrue(log.contains("Starting EAIServer version 1.0.0"), log);
        // Either message passes, as the check can fail in two ways.
        assertTrue(log.contains("FATAL: License check failed.")
                || log.contains("FATAL: No license for EAI server available."), log);

        // The session web service was never published.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<S:Body><hasOpenSession xmlns=\"http://ws.eai.egr/\"/></S:Body></S:Envelope>";
        HttpRequest call = HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/EAI/Session"))
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope))
                .build();
        // ConnectException means nothing accepted a connection on that port at all.
        assertThrows(ConnectException.class,
                () -> HttpClient.newHttpClient().send(call, HttpResponse.BodyHandlers.ofString()));
    }
}
