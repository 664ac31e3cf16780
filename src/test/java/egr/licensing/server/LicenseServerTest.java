/*
 * Runs the license server as separate JVMs, the way its command line does. A portmapper is started
 * unless one is already running. The server is launched with "start", and the test waits until the
 * server's RPC program is registered. An Application then asks the server for licenses through its
 * license manager. With no license file installed, the test checks that nothing is granted. It
 * then runs "status" and "stop" and expects the server and the stop command to end with exit code
 * 0. Each child writes to <name>.out under the temporary root, and output() gathers every file
 * there into the failure messages.
 */
package egr.licensing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.app.Application;
import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;
import egr.generic.Pair;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.acplt.oncrpc.OncRpcPortmapClient;
import org.acplt.oncrpc.OncRpcProgramNotRegisteredException;
import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;
import org.acplt.oncrpc.apps.jportmap.jportmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the license server from its main, as "start", "status" and "stop" on the command line do,
 * and talks to it through the license manager client that an application with a license server
 * uses.
 */
class LicenseServerTest {

    /** An application that, like the EAI server, takes its licenses from the license server. */
    private static final class ClientApplication extends Application {
        ClientApplication(Path rootDir) {
            super(rootDir, "EasternGraphics", "EAIServer", new Version(1, 0, Version.Level.Final, 0));
        }

        @Override
        protected boolean useLicenseServer() {
            return true;
        }

        @Override
        protected Path getUserDir(Path homeDir) {
            // homeDir is ignored, so the user directory is root/var, one of the folders created
            // below.
            return getRootDir().resolve("var");
        }

        @Override
        protected boolean needNativeLibraries() {
            return false;
        }
    }

    @Test
    void serverLogsInClientRefusesUnlicensedFeatureAndStops(@TempDir Path root) throws Exception {
        // etc/licenses stays empty.
        for (String dir : List.of("bin", "lib", "etc/licenses", "var")) {
            Files.createDirectories(root.resolve(dir));
        }
        // The application locale takes its default currency from the country of the Java locale.
        final Locale defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // As the launchers do, the factories are looked up with the loader of the program's classes.
        FactoryLoader.setClassLoader(LicenseServerTest.class.getClassLoader());
        // The server registers with the portmapper on this machine; one is started unless running.
        final Process portmap = OncRpcEmbeddedPortmap.isPortmapRunning(1000) ? null
                : startJava(root, "portmap", jportmap.class.getName());
        Process server = null;
        try {
            // The loop polls every 100 ms, up to 300 times. It fails at once if the portmap
            // process has died, and its message lists all output files.
            for (int i = 0; portmap != null && !OncRpcEmbeddedPortmap.isPortmapRunning(100); i++) {
                assertTrue(i < 300 && portmap.isAlive(), () -> output(root));
                Thread.sleep(100);
            }
            // server is assigned before awaitRegistration, so the finally block kills it even if
            // the wait fails.
            server = startJava(root, "start", LicenseServer.class.getName(), "start");
            awaitRegistration();

            final ClientApplication app = new ClientApplication(root);
            app.initialize(new ArrayList<>());
            final ILicenseManager licMng = app.getLicenseManager();

            // No license file is installed, so nothing may be granted.
            assertTrue(licMng.getFeatures("egr.eai.server", Version.NULL).isEmpty());
            // A refused lock comes back as a pair whose halves are both null.
            final Pair<UUID, ILicenseFeature> lock =
                    licMng.lockFeature("egr.eai.server", Version.NULL, List.of());
            assertNull(lock.getFirst());
            assertNull(lock.getSecond());

            final Process status = startJava(root, "status", LicenseServer.class.getName(), "status");
            assertTrue(status.waitFor(30, TimeUnit.SECONDS), () -> output(root));
            // The file name status.out comes from the name that startJava was given.
            assertTrue(Files.readString(root.resolve("status.out"))
                    .contains("the license server is running"), () -> output(root));

            final Process stop = startJava(root, "stop", LicenseServer.class.getName(), "stop");
            assertTrue(stop.waitFor(30, TimeUnit.SECONDS), () -> output(root));
            assertEquals(0, stop.exitValue(), () -> output(root));
            // The server process ends by itself once stop has run.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), () -> output(root));
            assertEquals(0, server.exitValue(), () -> output(root));
        } finally {
            // Kills any child that is still running after a failed assertion.
            if (server != null) {
                server.destroyForcibly();
            }
            if (portmap != null) {
                portmap.destroyForcibly();
            }
            Locale.setDefault(defaultLocale);
        }
    }

    private static Process startJava(Path root, String name, String... mainAndArgs) throws Exception {
        // The child uses the same Java executable as this JVM and falls back to "java" on the PATH
        // when the command is not known.
        final String java = ProcessHandle.current().info().command().orElse("java");
        // A test launcher may load the classes through a class loader of its own.
        final StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // The URLs of the loader are appended as file paths, because the class path property may
        // not list every class that the test sees.
        if (LicenseServerTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparatorChar).append(Path.of(url.toURI()));
            }
        }
        // The properties fix the child's locale and pass the application root to it.
        final List<String> command = new ArrayList<>(List.of(java, "-Duser.language=en", "-Duser.country=US",
                "-Degr.eai.fw.cmdline.AppRootDir=" + root, "-cp", classPath.toString()));
        command.addAll(List.of(mainAndArgs));
        // Standard error is merged into standard output, and both go to root/<name>.out.
        return new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(root.resolve(name + ".out").toFile())
                .start();
    }

    private static String output(Path root) {
        // The stream is closed by try-with-resources. An IOException is returned as text, so the
        // message supplier never throws.
        try (var files = Files.walk(root)) {
            final StringBuilder sb = new StringBuilder();
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                sb.append("==== ").append(f).append('\n').append(Files.readString(f));
            }
            return sb.toString();
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static void awaitRegistration() throws Exception {
        // getByName(null) gives the loopback address.
        final OncRpcPortmapClient portmap = new OncRpcPortmapClient(InetAddress.getByName(null));
        try {
            for (int i = 0; ; i++) {
                try {
                    // The portmapper is asked for the server's program, version 1, over protocol 6
                    // (TCP); the method returns as soon as that program is registered.
                    portmap.getPort(1032602629, 1, 6);
                    return;
                } catch (OncRpcProgramNotRegisteredException e) {
                    // After 300 failed tries 100 ms apart, about 30 seconds, the last exception is
                    // rethrown.
                    if (i == 300) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } finally {
            // The portmap client is closed on both the success path and the failure path.
            portmap.close();
        }
    }
}
