package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server from its main: it reads its property resource and startup file, sets up its
 * directories and then stops at the license check, as no license is installed.
 */
class EAIServerTest {

    @Test
    void startStopsAtLicenseCheckWithoutLicense(@TempDir Path root) throws Exception {
        for (String dir : List.of("bin", "lib", "etc/startup", "var")) {
            Files.createDirectories(root.resolve(dir));
        }
        Files.createFile(root.resolve("etc/startup/server.cfg"));

        final String java = ProcessHandle.current().info().command().orElse("java");
        // A test launcher may load the classes through a class loader of its own.
        final StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (EAIServerTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparatorChar).append(Path.of(url.toURI()));
            }
        }
        final Process server = new ProcessBuilder(java, "-Duser.language=en", "-Duser.country=US",
                "-Degr.eai.fw.cmdline.AppRootDir=" + root,
                "-cp", classPath.toString(), EAIServer.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(root.resolve("server.out").toFile())
                .start();
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, server.exitValue());

        final String log;
        try (Stream<Path> logs = Files.list(root.resolve("var/log"))) {
            log = Files.readString(logs.findFirst().orElseThrow(), StandardCharsets.UTF_8);
        }
        assertTrue(log.contains("Starting EAIServer version 1.0.0"), log);
        // Whether or not a license server answers, no license is granted.
        assertTrue(log.contains("FATAL: License check failed.")
                || log.contains("FATAL: No license for EAI server available."), log);
    }
}
