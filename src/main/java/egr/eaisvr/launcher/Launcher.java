/*
 * Builds a chain of module layers and class loaders from a list of JAR files in a lib directory,
 * then starts the server entry point through reflection. main finds lib and reads the layer
 * configurations in file order. For each one it may define a module layer on top of the current
 * layer and wrap a URLClassLoader around the current loader, so each layer's loader delegates to
 * the one built before it. The final loader is handed to a factory class and used to invoke the
 * entry point. Any error is printed, and the process exits with status 1.
 */
package egr.eaisvr.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * <p>
 * This class launches the EAI server.
 * </p>
 * <p>
 * The directory containing all necessary JAR files is named {@code lib}. When
 * running from a JAR file it is located next to that JAR file; when running
 * from a {@code build/classes} directory hierarchy it is located within the
 * {@code dist} directory next to {@code build}.
 * </p>
 * <p>
 * The module path and class path of each layer are read from the
 * {@code classpath} resource that is located next to this class.
 * </p>
 */
public final class Launcher {
    //==================================================================
    // main method and helpers.
    //==================================================================

    public static void main(String[] arg) {
        try {
            Path lib = getLibraryDirectory();
            // Starting from the boot layer and the platform loader keeps the application class
            // path out of the parent chain of the first layer.
            ModuleLayer layer = ModuleLayer.boot();
            ClassLoader loader = ClassLoader.getPlatformClassLoader();
            ClassLoader mainLoader = null;
            // Passed as the before-finder, it finds nothing, so every module of a new
            // configuration must come from that layer's own module path.
            DummyModuleFinder finder = new DummyModuleFinder();

            for (LayerConfig config: loadLayerConfig(lib)) {
                // At this point loader is still the one built by earlier configurations, so the
                // context loader becomes the parent of this layer; if several configurations set
                // the flag, the last one wins.
                if (config.parentIsContextClassLoader)
                    mainLoader = loader;

                if (!config.modulePath.isEmpty()) {
                    ModuleFinder appFinder = ModuleFinder.of(
                        config.modulePath.toArray((sz) -> new Path[sz])
                    );
                    // Every module found in the listed JARs becomes a root, so all of them are
                    // resolved, not only the ones some root requires.
                    List<String> root = appFinder.findAll()
                        .stream()
                        .map(m -> m.descriptor().name())
                        .toList();

                    Configuration cf
                        = layer.configuration().resolve(finder, appFinder, root);

                    // Requires the new configuration to hold exactly the listed modules.
                    if (cf.modules().size() != root.size())
                        fatal("module resolution failure");

                    // All modules of the layer share one loader, so looking up the first root
                    // gives the loader for the whole layer.
                    layer = layer.defineModulesWithOneLoader(cf, loader);
                    loader = layer.findLoader(root.get(0));
                }

                if (!config.classPath.isEmpty()) {
                    URL[] url = config.classPath.toArray((sz) -> new URL[sz]);
                    // The class path JARs sit above the module loader, so their classes can see
                    // the modules of this layer and of every earlier one.
                    loader = new URLClassLoader(url, loader);
                }
            }

            // The factory class must be reachable from the final loader, and it receives that same
            // loader.
            setFactoryClassLoader(loader);

            // Without an '=' marker, the thread context loader is the final loader.
            if (mainLoader == null)
                mainLoader = loader;

            Thread.currentThread().setContextClassLoader(mainLoader);
            invokeMain(loader, SVR_CLASS_NAME, arg);
        } catch (Throwable oops) {
            oops.printStackTrace(System.err);
            System.exit(1);
        }
    }

    private static Path getLibraryDirectory() throws URISyntaxException {
        // This is either the launcher JAR or the root of a compiled classes directory.
        URL codeLocation = Launcher.class.getProtectionDomain()
            .getCodeSource()
            .getLocation();

        String protocol = codeLocation.getProtocol();

        if (!protocol.equals("file"))
            fatal("unexpected protocol of launcher code source location: %s", protocol);

        Path path = Paths.get(codeLocation.toURI());
        Path basis;

        /*
         * Check the two possible layouts. In the expected case, code is
         * executing within a JAR file; in the development case, code
         * is running in a directory hierarchy.
         */
        if (Files.isRegularFile(path)) {
            if (!path.getFileName().toString().endsWith(".jar"))
                fatal("launcher code source location is not a JAR file: %s", path);

            // In the JAR layout, lib is a sibling of the JAR file.
            basis = path.getParent();
        } else if (Files.isDirectory(path)) {
            Path dir = path;

            // For a location such as X/build/classes, the loop checks "classes" and then "build",
            // leaving X; lib is then expected at X/dist/lib.
            for (String name: new String[] { "classes", "build" }) {
                if (!dir.getFileName().toString().equals(name))
                    fatal("launcher code source location has an unexpected path: %s", path);

                dir = dir.getParent();
            }

            basis = checkDirectory(dir, "dist");
        } else {
            fatal("launcher code source location is neither a JAR file nor a directory: %s", path);
            // fatal exits the process, so this throw is never reached; it only lets the compiler
            // see that basis is always assigned.
            throw new AssertionError();
        }

        return checkDirectory(basis, "lib");
    }

    private static List<LayerConfig> loadLayerConfig(Path lib) throws IOException {
        ArrayList<LayerConfig> result = new ArrayList<>();
        LayerConfig config = new LayerConfig();

        // The resource name is relative to this class's package.
        try (InputStream is = Launcher.class.getResourceAsStream("classpath")) {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.US_ASCII);
            BufferedReader rdr = new BufferedReader(isr, 512);
            String line;

            while ((line = rdr.readLine()) != null) {
                line = line.trim();

                // Blank lines and lines starting with '#' are comments.
                if (line.isEmpty() || line.charAt(0) == '#')
                    continue;

                int ch;
                // A line holding only '-' or '=' starts a new layer; '=' marks that layer's parent
                // loader as the thread context loader.
                if (line.length() == 1 && ((ch = line.charAt(0)) == '-' || ch == '=')) {
                    // A marker only closes the current configuration if it already has entries, so
                    // a leading marker or consecutive markers just overwrite the flag; for
                    // example, "=" followed directly by "-" leaves the flag false.
                    if (!config.isEmpty()) {
                        result.add(config);
                        config = new LayerConfig();
                    }
                    config.parentIsContextClassLoader = (ch == '=');
                    continue;
                }

                // The line is already trimmed, so a length of at least 3 guarantees a non-blank
                // name after the space.
                if ((line.charAt(0) == 'C' || line.charAt(0) == 'M') && line.length() >= 3 && line.charAt(1) == ' ') {
                    // Names are resolved against lib; an absolute name replaces lib entirely.
                    Path file = lib.resolve(line.substring(2).trim());
                    if (!Files.isRegularFile(file))
                        fatal("'%s' does not exist or is not a regular file", file);

                    if (line.charAt(0) == 'M')
                        config.modulePath.add(file);
                    else
                        config.classPath.add(file.toUri().toURL());

                    continue;
                }

                fatal("line expected to start with M or C followed by space");
            }
        }

        // The last configuration needs no closing marker; a trailing empty one is dropped together
        // with its flag.
        if (!config.isEmpty())
            result.add(config);

        return result;
    }

    private static void setFactoryClassLoader(ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        loader.loadClass(FACTORY_LOADER_CLASS_NAME)
            .getMethod("setClassLoader", ClassLoader.class)
            .invoke(null, loader);
    }

    private static void invokeMain(ClassLoader loader, String mainName, String[] arg)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Casting to Object passes the array as the single main argument instead of spreading it
        // as varargs.
        loader.loadClass(mainName)
            .getMethod("main", String[].class)
            .invoke(null, (Object) arg);
    }

    private static Path checkDirectory(Path basis, String name) {
        Path dir = basis.resolve(name);

        if (!Files.isDirectory(dir))
            fatal("'%s' does not exist or is not a directory", dir);

        return dir;
    }

    /**
     * Never returns normally, since it always ends in System.exit; the root locale keeps the
     * formatting independent of the platform locale.
     */
    private static void fatal(String fmt, Object...arg) {
        System.err.printf(Locale.ROOT, fmt, arg);
        System.err.println();
        System.exit(1);
    }

    /**
     * Module path and class path entries of one layer, as read from the
     * {@code classpath} resource.
     */
    private static final class LayerConfig {
        final ArrayList<Path> modulePath = new ArrayList<>();
        final ArrayList<URL> classPath = new ArrayList<>();
        /**
         * Set from the marker line that opened this configuration.
         */
        boolean parentIsContextClassLoader;
        /**
         * The flag does not count, so a configuration with no path entries is treated as empty.
         */
        boolean isEmpty() {
            return modulePath.isEmpty() && classPath.isEmpty();
        }
    }

    /** Module finder that finds no modules. */
    private static final class DummyModuleFinder implements ModuleFinder {
        @Override
        public Optional<ModuleReference> find(String name) {
            return Optional.empty();
        }
        @Override
        public Set<ModuleReference> findAll() {
            return Collections.emptySet();
        }
    }

    //==================================================================
    // Constants.
    //==================================================================

    /** Name of EAI framework class to invoke to start execution. */
    private static final String SVR_CLASS_NAME = "egr.eaisvr.EAIServer";

    /** Name of utility class used by EAI solution. */
    private static final String FACTORY_LOADER_CLASS_NAME = "egr.eai.util.FactoryLoader";
}
