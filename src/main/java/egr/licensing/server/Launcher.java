/*
 * Starts the license server by reflectively calling LicenseServer.main through a class loader
 * chosen for how the launcher was started. If the server module is already in the boot layer, the
 * system class loader is used. Otherwise the launcher works out where its own code lives (a JAR,
 * or a build/classes directory), finds the matching lib directory, and resolves the server module
 * from those two places into a new module layer that has one loader. Before main runs, that loader
 * is handed to FactoryLoader. Any failure prints a stack trace and exits with status 1, and path
 * problems exit through fatal.
 */
package egr.licensing.server;

import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Tiny helper class that launches the actual application; when not
 * started as a module, the application is launched in a newly created
 * module layer with its own class loader.
 */
public final class Launcher
{
    /**
     * Every Throwable is caught, including reflective failures and errors thrown inside the
     * application's main, so the process always ends with exit status 1 instead of an
     * unhandled-exception exit.
     */
    public static void main(String[] args)
    {
        try {
            final ModuleLayer boot = ModuleLayer.boot();
            final String prjName = "egr.licensing.server";

            final ClassLoader cldr;
            final Optional<Module> mod = boot.findModule(prjName);
            // The module is in the boot layer only when the JVM was started with the module path,
            // so its classes are already reachable from the system loader.
            if (mod.isPresent()) { // launched as module
                cldr = ClassLoader.getSystemClassLoader();
            } else { // launched on classpath
                final Path codeBase = getCodeBase();
                final Path libDir = getLibraryDirectory(codeBase);
                // An empty finder goes first, so any module the boot layer already provides wins.
                // The code base and lib directory only supply modules still missing for the server
                // root. resolveAndBind also pulls in service providers that the resolved modules
                // use.
                final Configuration cfg = boot.configuration().resolveAndBind(
                        new DummyModuleFinder(),
                        ModuleFinder.of(codeBase, libDir),
                        Collections.singletonList(prjName));
                // All resolved modules share one new loader whose parent is the platform loader,
                // so classes on the original classpath cannot leak into the application.
                final ModuleLayer newLayer = boot.defineModulesWithOneLoader(
                        cfg, ClassLoader.getPlatformClassLoader());
                cldr = newLayer.findLoader(prjName);
                // Code that looks up classes through the context loader, such as ServiceLoader or
                // factory lookups, must see the new layer rather than the launcher's classpath
                // loader.
                Thread.currentThread().setContextClassLoader(cldr);
            }
            // FactoryLoader is looked up through cldr, so the class configured here is the same
            // one the application later loads, not a copy from the launcher's loader.
            setFactoryClassLoader(cldr);

            invokeMain(cldr, "egr.licensing.server.LicenseServer", args);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Returns the real path of the JAR or class directory that holds Launcher. A symbolic link is
     * resolved so that sibling directories such as lib are looked up next to the actual file.
     */
    private static Path getCodeBase() throws URISyntaxException, IOException
    {
        final URL codeLocation = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        final String proto = codeLocation.getProtocol();
        // fatal exits the JVM, so a non-file location never reaches Paths.get, which would reject
        // it.
        if (!proto.equals("file")) {
            fatal("unexpected protocol of launcher code source location: %s", proto);
        }

        Path path = Paths.get(codeLocation.toURI());
        if (Files.isSymbolicLink(path)) {
            path = path.toRealPath();
        }
        return path;
    }

    /**
     * Maps the code base to its lib directory. For a JAR, lib sits next to the JAR. For a class
     * directory ending in build/classes, lib is dist/lib beside build. Any other layout ends the
     * process through fatal.
     */
    private static Path getLibraryDirectory(Path codeBase)
    {
        Path libDir;
        if (Files.isRegularFile(codeBase)) {
            if (!codeBase.getFileName().toString().endsWith(".jar")) {
                fatal("launcher code source location is not a JAR file: %s", codeBase);
            }
            // Launch from JAR; the library directory is next to the JAR file.
            libDir = checkDirectory(codeBase.getParent(), "lib");
        } else if (Files.isDirectory(codeBase)) {
            // Launch from a class directory;
            // the directory is expected to be 'build/classes'.
            Path distDir = codeBase;
            // Checked from the innermost name outward. For /p/build/classes, the first pass
            // matches "classes" and moves to /p/build, and the second matches "build" and moves to
            // /p, giving /p/dist/lib. A path such as /p/out/classes fails on the second name.
            String[] expBaseName = {
                "classes",
                "build"
            };
            for (String expName : expBaseName) {
                if (!distDir.getFileName().toString().equals(expName)) {
                    fatal("launcher code source location has an unexpected path: %s", codeBase);
                }
                distDir = distDir.getParent();
            }

            // Get the dist directory next to 'build'.
            distDir = checkDirectory(distDir, "dist");
            libDir = checkDirectory(distDir, "lib");
        } else {
            fatal("launcher code source location is neither a JAR file nor a directory: %s", codeBase);
            // fatal never returns, but the language still needs libDir definitely assigned on this
            // path, so this throw closes the branch.
            throw new AssertionError();
        }
        return libDir;
    }

    /**
     * Calls the static FactoryLoader.setClassLoader(ClassLoader) by reflection, because the
     * launcher cannot link against classes that live only in the new layer.
     */
    private static void setFactoryClassLoader(ClassLoader cldr) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        final Class<?> clsFactoryLoader = cldr.loadClass("egr.eai.util.FactoryLoader");
        final Method mtdSetClassLoader = clsFactoryLoader.getMethod("setClassLoader", ClassLoader.class);
        mtdSetClassLoader.invoke(null, cldr);
    }

    /**
     * Loads the named class through cldr and calls its static main(String[]) by reflection. An
     * exception thrown by that main arrives wrapped in InvocationTargetException.
     */
    private static void invokeMain(ClassLoader cldr, String clsNameMain, String[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
                   IllegalArgumentException, InvocationTargetException
    {
        final Class<?> clsMain = cldr.loadClass(clsNameMain);
        final Method mtdMain = clsMain.getMethod("main", String[].class);
        // args is wrapped in an Object array so that invoke passes it as the single String[]
        // parameter instead of spreading its elements as separate arguments.
        mtdMain.invoke(null, new Object[] { args });
    }

    /**
     * Resolves relPath against parent and returns it, or ends the process if the result is not an
     * existing directory.
     */
    private static Path checkDirectory(Path parent, String relPath)
    {
        final Path dir = parent.resolve(relPath);
        if (!Files.isDirectory(dir)) {
            fatal("'%s' does not exist or is not a directory", dir);
        }
        return dir;
    }

    /**
     * Prints the message with locale-independent formatting and ends the JVM with status 1.
     * Callers rely on it never returning.
     */
    private static void fatal(String format, Object... args)
    {
        System.err.printf(Locale.ROOT, format, args);
        System.err.println();
        System.exit(1);
    }

    /**
     * Finds no modules. It serves as the "before" finder so that resolution consults only the
     * parent configuration and the "after" finder.
     */
    private static final class DummyModuleFinder implements ModuleFinder
    {
        @Override
        public Optional<ModuleReference> find(String name)
        {
            return Optional.empty();
        }

        @Override
        public Set<ModuleReference> findAll()
        {
            return Collections.emptySet();
        }
    }
}
