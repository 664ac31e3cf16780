/*
 * Tests the control server end to end. Each server test builds a CheckedServer in a temporary
 * root, starts its control server and waits for the port file. It then runs EAIServerControl as a
 * separate JVM with the same class path and the root as its working directory, and checks the exit
 * status, standard output and standard error. The project store test needs the database at
 * DATABASE and resets its project_store schema from the bundled script first. The last test starts
 * no server and checks how the client reports a port where nothing listens.
 */
package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.ProjectStoreFactory;
import egr.esc.EAIServerControl;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control job: the control server as EAIServer.run starts it once the licence check is behind
 * it, and the control client's main in a JVM of its own, started in the server's root directory as
 * a user starts it there.
 */
@Timeout(120)
class ControlServerTest {

    /**
     * Must be reachable with user root and an empty password, and userCommandsReachTheProjectStore
     * drops and re-creates the project_store schema in it.
     */
    private static final String DATABASE = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * The client's exit status and everything it wrote to standard output and standard error.
     */
    private record Run(int status, String out, String err) {}

    private static Run runClient(Path dir, String... args) throws Exception {
        // Uses the launcher of the running JVM when the platform reports it, and otherwise java
        // from the PATH.
        final String java = ProcessHandle.current().info().command().orElse("java");
        // A test launcher may load the classes through a class loader of its own.
        final StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // Each URL of such a loader is turned into a file path and appended after the system class
        // path.
        if (ControlServerTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparatorChar).append(Path.of(url.toURI()));
            }
        }
        // The child's locale is fixed to en_US, so its English messages and decimal formats match
        // the assertions whatever the host locale is.
        final List<String> command = new ArrayList<>(List.of(java, "-Duser.language=en",
                "-Duser.country=US", "-cp", classPath.toString(), EAIServerControl.class.getName()));
        command.addAll(List.of(args));
        // Output goes to files, not pipes, so a client that writes a lot never blocks on a full
        // pipe while waitFor is running.
        final Path out = Files.createTempFile(dir, "out", ".txt");
        final Path err = Files.createTempFile(dir, "err", ".txt");
        final Process client = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        try {
            // Waits up to 60 seconds; the finally block kills a client still running after a
            // timeout and does nothing to one that has already exited.
            assertTrue(client.waitFor(60, TimeUnit.SECONDS), "the client did not stop");
        } finally {
            client.destroyForcibly();
        }
        // Only reached when waitFor returned true, so exitValue reads a finished process and does
        // not throw.
        return new Run(client.exitValue(), Files.readString(out, StandardCharsets.UTF_8),
                Files.readString(err, StandardCharsets.UTF_8));
    }

    /** Starts the control server as EAIServer.run does and waits for its port file. */
    private static void startControlServer(EAIServer server, Path root) throws Exception {
        server.startControlServer();
        // The control server writes its port, with a line end, to var/control/port.
        final Path portFile = root.resolve("var/control/port");
        // Polls up to 300 times at 100 ms, about 30 seconds; the trailing line end shows the port
        // is completely written. If the file never appears, the loop simply ends and the client
        // run below fails.
        for (int i = 0; i < 300 && !(Files.exists(portFile)
                && Files.readString(portFile).endsWith(System.lineSeparator())); ++i) {
            Thread.sleep(100);
        }
    }

    @Test
    void clientRunsACommandOnTheControlServer(@TempDir Path root) throws Exception {
        final CheckedServer server = CheckedServer.initialize(root);
        // A delay of one hour keeps the callout queued for the whole test, so the stats must show
        // it with QUE 1 and 0 in every other count.
        server.registerTimerCallout(() -> Duration.ofHours(1), Duration.ofHours(1), "test-callout");
        startControlServer(server, root);

        final Run run = runClient(root, "-c", "callout-stats");
        assertEquals(0, run.status(), run.err());
        assertEquals("", run.err());
        // Splitting on \n expects exactly a header line and one line for the callout.
        final String[] lines = run.out().split("\n");
        assertEquals(2, lines.length, run.out());
        assertTrue(lines[0].matches("NAME +QUE +CAN +RUN +DONE +FAIL +TOTAL +MIN +MAX +AVG +STD"),
                lines[0]);
        // matches() covers the whole line, so after TOTAL only spaces may follow: MIN, MAX, AVG
        // and STD stay blank for a callout that never ran.
        assertTrue(lines[1].matches("test-callout +1 +0 +0 +0 +0 +0\\.000000 *"), lines[1]);

    }

    @Test
    void userCommandsReachTheProjectStore(@TempDir Path root) throws Exception {
        try (Connection conn = DriverManager.getConnection(DATABASE, "root", "");
             Statement stmt = conn.createStatement();
             InputStream schema = EAIServer.class.getResourceAsStream(
                     "/egr/eai/impl/project/db/jdbc/project_store.sql")) {
            // CASCADE also removes tables an earlier run left behind, so the store always starts
            // from the script alone.
            stmt.execute("DROP SCHEMA IF EXISTS project_store CASCADE");
            // The whole script is sent as a single statement string.
            stmt.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        final CheckedServer server = CheckedServer.initialize(root);
        // The store is built on the server's session manager and attached before the control
        // server starts, so the user commands below are handled by this store.
        server.setProjectStore(ProjectStoreFactory.newInstance(server, server.sessionManager(),
                new IProjectStoreConfigParams() {
                    public Path getOBKRoot() { return Path.of("obk"); }
                    public URI getDatabaseURI() { return URI.create(DATABASE); }
                    public Map<String, String> getProperties() { return Map.of("user", "root"); }
                }));
        startControlServer(server, root);

        final Run add = runClient(root, "-c", "useradd", "-p", "secret", "-R", "sales,admin", "anna");
        assertEquals("", add.err());
        // Each user is listed with its roles, its own name among them.
        final String[] user = runClient(root, "-c", "userlst").out().split(" +|\n");
        assertEquals("anna", user[0]);
        assertEquals(Set.of("anna", "admin", "sales"), Set.of(user[1].split(",")));
        assertEquals("", runClient(root, "-c", "userdel", "anna").err());
        // With no user left, the list prints nothing at all, not even a header.
        assertEquals("", runClient(root, "-c", "userlst").out());
        // A second delete names a user the store does not hold.
        final Run again = runClient(root, "-c", "userdel", "anna");
        assertTrue(again.err().contains("unknown user name"), again.err());
    }

    @Test
    void clientReportsAServerThatDoesNotListen(@TempDir Path dir) throws Exception {
        final int port;
        // The port was free a moment ago and the socket is closed again when the block ends, so
        // nothing listens on it.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        final Run run = runClient(dir, "-p", Integer.toString(port), "-c", "callout-stats");
        // A failed connection must give status 1 and no standard output.
        assertEquals(1, run.status());
        assertEquals("", run.out());
        assertTrue(run.err().startsWith("connection to EAI-Server failed: "), run.err());
    }
}
