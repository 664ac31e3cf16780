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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the license server from its main, as "start" and "stop" on the command line do, and talks
 * to it through the license manager client that an application with a license server uses.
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
            return getRootDir().resolve("var");
        }

        @Override
        protected boolean needNativeLibraries() {
            return false;
        }
    }

    @Test
    void serverLogsInClientRefusesUnlicensedFeatureAndStops(@TempDir Path root) throws Exception {
        for (String dir : List.of("bin", "lib", "etc/licenses", "var")) {
            Files.createDirectories(root.resolve(dir));
        }
        Locale.setDefault(Locale.US);
        // As the launchers do, the factories are looked up with the loader of the program's classes.
        FactoryLoader.setClassLoader(LicenseServerTest.class.getClassLoader());
        final OncRpcEmbeddedPortmap portmap = new OncRpcEmbeddedPortmap(2000);
        final Process server = startServer(root, "start");
        try {
            awaitRegistration();

            final ClientApplication app = new ClientApplication(root);
            app.initialize(new ArrayList<>());
            final ILicenseManager licMng = app.getLicenseManager();

            // No license file is installed, so nothing may be granted.
            assertTrue(licMng.getFeatures("egr.eai.server", Version.NULL).isEmpty());
            final Pair<UUID, ILicenseFeature> lock = licMng.lockFeature("egr.eai.server", Version.NULL, List.of());
            assertNull(lock.getFirst());
            assertNull(lock.getSecond());

            final Process stop = startServer(root, "stop");
            assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, stop.exitValue());
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            server.destroyForcibly();
            portmap.shutdown();
        }
    }

    private static Process startServer(Path root, String command) throws Exception {
        final String java = ProcessHandle.current().info().command().orElse("java");
        // A test launcher may load the classes through a class loader of its own.
        final StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (LicenseServerTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparatorChar).append(Path.of(url.toURI()));
            }
        }
        return new ProcessBuilder(java, "-Duser.language=en", "-Duser.country=US",
                "-Degr.eai.fw.cmdline.AppRootDir=" + root,
                "-cp", classPath.toString(),
                LicenseServer.class.getName(), command)
                .redirectErrorStream(true)
                .redirectOutput(root.resolve(command + ".out").toFile())
                .start();
    }

    private static void awaitRegistration() throws Exception {
        final OncRpcPortmapClient portmap = new OncRpcPortmapClient(InetAddress.getByName(null));
        try {
            for (int i = 0; ; i++) {
                try {
                    portmap.getPort(1032602629, 1, 6);
                    return;
                } catch (OncRpcProgramNotRegisteredException e) {
                    if (i == 300) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } finally {
            portmap.close();
        }
    }
}
