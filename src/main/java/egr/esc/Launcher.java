package egr.esc;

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
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * JAVA application launcher
 *
 * Starts egr.esc.EAIServerControl. If the egr.esc module is not part
 * of the boot layer, a new module layer is created from the launcher
 * code source location and its library directory first.
 */

public final class Launcher {

    /**
     * Sets up the class loader for the egr.esc module (creating a new
     * module layer on top of the boot layer if required) and invokes
     * the main() method of egr.esc.EAIServerControl.
     *
     * @param args
     *     Command line arguments
     */

    public static void main( String[] args ) {

	try {

	    // Obtain parent layer
	    ModuleLayer parentLayer = ModuleLayer.boot();

	    // Name of the module to be started
	    final String mainModuleName = "egr.esc";

	    // First we look for the egr.esc module
	    if (parentLayer.findModule(mainModuleName).isPresent()) {

		// The module is already part of the boot layer, so the
		// system classloader is used

		ClassLoader loader = ClassLoader.getSystemClassLoader();

		// Configure the factory loader for this classloader
		setFactoryClassLoader( loader );

		// Now invoke the main() method using this classloader
		String mainClass = "egr.esc.EAIServerControl";
		// Returning here keeps the module layer setup below from also running.
		invokeMain( loader, mainClass, args );
		return;
	    }

	    // If we get here, the module path consists of:

	    // 1. The code source location of this launcher

	    // 2. The library directory: if the launcher is packaged
	    //    in a JAR file, the directory "lib" next to it; if the
	    //    launcher code source location is a directory, it is
	    //    assumed to be <top-level-dir>/build/classes and the
	    //    library directory is <top-level-dir>/dist/lib

	    // Get our code base (i.e., step 1 above)
	    Path codeBase = getCodeBase();

	    // Get our library directory (i.e., step 2 above)
	    Path libraryDirectory = getLibraryDirectory( codeBase );

	    // Build the module path as implied by steps 1 and 2 above
	    ModuleFinder dummy = new DummyModuleFinder();
	    // The empty finder is passed as the "before" finder, so modules already in the boot layer
	    // take precedence over same-named modules in these two locations. resolveAndBind also adds
	    // service provider modules found there.
	    ModuleFinder moduleFinder = ModuleFinder.of( codeBase, libraryDirectory );

	    // Resolve and bind the module(s) to egr.esc
	    Configuration configuration =
		parentLayer.configuration().resolveAndBind(dummy, moduleFinder,
		    Collections.singletonList(mainModuleName));

	    // Get the parent classloader and define all modules
	    ClassLoader appClassLoader = ClassLoader.getPlatformClassLoader();

	    // All resolved modules share one class loader. Its parent is the platform loader, so
	    // lookups are not delegated to the application class path.
	    ModuleLayer newLayer =
		parentLayer.defineModulesWithOneLoader(configuration, appClassLoader );
	    
	    // Retrieve the classloader of the new module layer
	    ClassLoader loader = newLayer.findLoader( mainModuleName );
	    // Code that loads through the thread context loader, such as ServiceLoader.load(Class),
	    // then sees the modules of the new layer.
	    Thread.currentThread().setContextClassLoader( loader );

	    // Configure the factory loader for this classloader
	    setFactoryClassLoader( loader );

	    // Now invoke the main() method using this classloader,
	    // which is also the context classloader of this thread
	    String mainClass = "egr.esc.EAIServerControl";
	    invokeMain( loader, mainClass, args );

	} catch (Throwable t) {
	    // Any failure ends with status 1. This includes an exception thrown by the started main(),
	    // which arrives wrapped in InvocationTargetException.
	    t.printStackTrace( System.err );
	    System.exit(1);
	}
    }


    /**
     * Retrieves the path of the code source location (JAR file or
     * directory) containing the Launcher classfile.
     */

    private static Path getCodeBase()
	throws URISyntaxException, IOException {

	final ProtectionDomain pd = Launcher.class.getProtectionDomain();
	final CodeSource cs = pd.getCodeSource();
	final URL loc = cs.getLocation();

	String proto = loc.getProtocol();
	// Only a file: location can be turned into a Path, so a launcher loaded from any other kind of
	// URL is rejected.
	if (!proto.equals("file"))
	    fatal("unexpected protocol of launcher code source location: %s", proto);

	Path path = Paths.get( loc.toURI() );
	// A link is resolved so that "lib" is looked up next to the real JAR rather than next to the
	// link.
	if (Files.isSymbolicLink( path )) path = path.toRealPath();
	return path;
    }


    /**
     * Retrieves the library directory given the launcher code source
     * location.
     *
     * @param codeBase
     *    The code base of the launcher i.e. location of the JAR file
     *    or build directory
     */

    private static Path getLibraryDirectory(Path codeBase) {

	// If the location the launcher module is a directory, we
	// assume the location is <top-level-dir>/build/classes and the
	// library directory is <top-level-dir>/dist/lib. Otherwise, if
	// it's regular file, we expect it to be a jar file and
	// contained in a directory from which the library directory is
	// retrieved using a relative path.

	Path axis;

	if (Files.isRegularFile( codeBase )) {

	    String lastComp = codeBase.getFileName().toString();
	    if (lastComp.endsWith(".jar")) {
		axis = codeBase.getParent();
	    } else {
		fatal("launcher code source location is not a JAR file: %s",
		     codeBase);
		// fatal() exits the JVM and never returns. The return only satisfies Java's definite
		// assignment of axis.
		assert false;
		return null;
	    }

	} else if (Files.isDirectory( codeBase )) {

	    Path path = codeBase;
	    // Components are checked from the end. For example, /top/build/classes checks "classes",
	    // then "build", and leaves /top. The library directory is then /top/dist/lib.
	    for (String comp: new String[] { "classes", "build" }) {
		if (!path.getFileName().toString().equals(comp))
		    fatal("launcher code source location has an unexpected path: %s",
			 codeBase);

		path = path.getParent();
	    }

	    axis = path;
	    axis = checkDirectory( axis, "dist" );

	} else {
	    fatal( "launcher code source location is neither a JAR file nor " +
		  "a directory: %s", codeBase );
	    assert false;
	    return null;
	}

	return checkDirectory( axis, "lib" );
    }


    /**
     * Sets the classloader of the factory loader.
     */

    private static void setFactoryClassLoader( ClassLoader cl )
	throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, 
	IllegalAccessException, IllegalArgumentException 
    {
	Class<?> helperCls = cl.loadClass( "egr.eai.util.FactoryLoader" );

	// setClassLoader is static, so the receiver is null.
	helperCls.getMethod("setClassLoader", ClassLoader.class )
	    .invoke( null, cl );

    }


    /**
     * Loads the client class using the given classloader and invokes
     * its main() method with the given command line arguments.
     */

    private static void invokeMain( ClassLoader cl, final String clazz, String[] args )
	throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, 
	IllegalAccessException, IllegalArgumentException 
    {

	Class<?> startup = cl.loadClass( clazz );
	// main must be public. The array is cast to Object so it is passed as the single argument
	// rather than spread as varargs.
	Method   main = startup.getMethod("main", String[].class );

	// Invoke the main method of the class to be started
	main.invoke( null, (Object)args );
    }


    /**
     * Checks whether the named directory is actually a directory.
     */

    private static Path checkDirectory( Path parent, String pathname ) {

	Path path = parent.resolve( pathname );
	if (!Files.isDirectory( path ))
	    fatal("'%s' does not exist or is not a directory", path);

	return path;
    }


    /**
     * Reports a fatal error and terminates the program.
     *
     * @param format
     *     Format string
     *
     * @param args
     *     Format arguments
     */

    private static void fatal( String format, Object... args ) {

	// Locale.ROOT keeps the message format independent of the user's locale.
	System.err.printf( Locale.ROOT, format, args );
	System.err.println();
	System.exit(1);
    }

    /**
     * Finds no modules. It is used as the "before" finder when resolving.
     */
    private static final class DummyModuleFinder implements ModuleFinder {

	@Override
	public Optional<ModuleReference> find( String name ) {
	    return Optional.empty();
	}
    
	@Override
	public Set<ModuleReference> findAll() {
	    return Collections.emptySet();
	}
    }
}
