/*
 * Loads a plugin whose implementation is a Java class in JAR files named by the plugin's XML
 * configuration, and is the proxy that implementation talks to. While the configuration is parsed,
 * unknownElement records the class name from javaClass and the JAR URLs from jarFile. Later,
 * loadImpl builds a URLClassLoader over those JARs, checks the class by reflection, constructs it
 * with this proxy and calls its initialize. getImplementation loads on demand and sendMessage
 * forwards to the result. The proxy also gives the implementation narrowed wrappers around the
 * server's HTTP, file and OFML data servers, and per-session cache directories.
 */
package egr.eaisvr;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IJavaPluginProxy;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPlugin;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.plugin.Plugin;
import egr.eai.http.HttpServerException;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.server.SCFileType;
import egr.eai.server.SendMessageException;
import egr.eai.server.SendMessageStatus;
import egr.eai.server.ServerBase;
import egr.eai.server.UnknownSessionException;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Java plugin.
 *
 */
final class JavaPlugin extends Plugin implements IJavaPluginProxy {

    /**
     * Server instance.
     */
    private final EAIServer m_eaiServer;


    /**
     * Java class of plugin implementation.
     */
    private String m_pluginClassName = "";

    /**
     * JAR files of plugin implementation.
     */
    private final ArrayList<URL> m_classPath = new ArrayList<URL>(2);


    /**
     * Class loader for plugin implementation.
     */
    private URLClassLoader m_loader;

    /**
     * Plugin implementation.
     */
    private IPlugin m_implementation;


    /**
     * Plugin HTTP servers. (Not null.)
     */
    private final ImmutableList<PluginHttpServer> m_httpServers;


    /**
     * Each of the server's HTTP servers is wrapped in a PluginHttpServer once, here, so
     * getHttpServers hands out the same list on every call.
     */
    JavaPlugin(ServerPluginManager manager, Path configFile, String pluginId) {
        super(manager, configFile, pluginId);
        m_eaiServer = manager.getEAIServer();
        m_httpServers = Immutable.map(m_eaiServer.getHttpServers(), hs -> new PluginHttpServer(hs));
    }


    @Override
    public List<PluginHttpServer> getHttpServers() {
        return m_httpServers;
    }

    /**
     * Builds a new anonymous wrapper on each call. Only getPath and getClientAccessibleURL reach
     * the server's data server; every other operation throws UnsupportedOperationException. A
     * plugin can therefore resolve paths and URLs but cannot add data directories or take part in
     * request handling.
     */
    @Override
    public IOFMLDataServer getOFMLDataServer() {
        final IOFMLDataServer dataServer = m_eaiServer.getOfmlDataServer();
        return new IOFMLDataServer() {

            @Override
            public Path getPath(URI uri) { return dataServer.getPath(uri); }

            @Override
            public Path getPathForRequest(URI uri, RequestMethod rm) throws HttpServerException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Flags<RequestMethod> getAllowedRequestMethods(URI uri) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void requestProcessed(Path path, RequestMethod rm) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addDataDirectory(Path dataDir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public URI getClientAccessibleURL(ServerBase serverBase, Path path, boolean fullPath) {
                return dataServer.getClientAccessibleURL(serverBase, path, fullPath);
            }

        };
    }

    /**
     * Same narrowing as getOFMLDataServer. getPath, both getClientAccessibleURL overloads,
     * getAllowedMethods and isArchiveFileSystem forward to the server's file server. Adding server
     * roots, request handling and releaseResources throw UnsupportedOperationException.
     */
    @Override
    public ISimpleHttpServer getFileServer() {
        final ISimpleHttpServer fileServer = m_eaiServer.getHTTPServer();
        return new ISimpleHttpServer() {

            @Override
            public Path getPath(URI uri) {
                return fileServer.getPath(uri);
            }

            @Override
            public Path getPathForRequest(URI uri, RequestMethod rm) throws HttpServerException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Flags<RequestMethod> getAllowedRequestMethods(URI uri) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void requestProcessed(Path path, RequestMethod rm) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addServerRoot(String path, Path dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public URI getClientAccessibleURL(ServerBase serverBase, URI uriBelowRoot, Flags<RequestMethod> methods) {
                return fileServer.getClientAccessibleURL(serverBase, uriBelowRoot, methods);
            }

            @Override
            public URI getClientAccessibleURL(ServerBase serverBase, Path path, String name, Flags<RequestMethod> methods) {
                return fileServer.getClientAccessibleURL(serverBase, path, name, methods);
            }

            @Override
            public Flags<RequestMethod> getAllowedMethods(Path name) {
                return fileServer.getAllowedMethods(name);
            }

            @Override
            public void releaseResources(Path path) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isArchiveFileSystem(Path path, FileSystem protoFS) {
                return fileServer.isArchiveFileSystem(path, protoFS);
            }

        };
    }

    /**
     * Returns null when loading produced no implementation, because m_implementation is assigned
     * only at the end of a successful loadImpl.
     */
    @Override
    public IPlugin getImplementation() {
        if (!isLoaded())
            loadOnDemand();
        return m_implementation;
    }

    /**
     * A live session supplies its own plugin cache directory. Otherwise the path is built from the
     * session manager's directory for the guid plus the plugin subdirectory name, so a path is
     * still produced for a session that is not held in memory. The plugin's unique subdirectory
     * name keeps plugins apart within one session. createDirectory makes only the last component,
     * so the session's plugin directory must already exist, or an IOException results.
     */
    @Override
    public Path getSessionCacheDirectory(UUID guid) throws UnknownSessionException, IOException {
        Session session = m_eaiServer.getSessionManager().getSession(guid);
        Path sessionDir;
        if (session != null)
            sessionDir = session.getSessionCacheDirectory(SCFileType.Plugin);
        else
            sessionDir = m_eaiServer.getSessionManager().getSessionDir(guid).resolve(SCFileType.Plugin.getSubdirName());
        Path cacheDir = sessionDir.resolve(getPluginManager().getUniqueSubdirName(this));
        if (!Files.isDirectory(cacheDir)) // XXX: not MT-safe
            Files.createDirectory(cacheDir);
        return cacheDir;
    }

    /**
     * If loading fails, the caller gets SendMessageException with status NoPluginImplementation.
     * Otherwise the guid, message and arguments pass unchanged to the implementation, and its
     * result is returned as is.
     */
    @Override
    public Optional<List<Pair<String, String>>> sendMessage(UUID guid, String message, List<Pair<String, String>> args) throws SendMessageException {
        IPlugin impl = getImplementation();
        if (impl == null)
            throw new SendMessageException(SendMessageStatus.NoPluginImplementation);
        return impl.sendMessage(guid, message, args);
    }


    @Override
    protected ServerPluginManager getPluginManager() {
        return (ServerPluginManager) super.getPluginManager();
    }

    /**
     * The loader's parent is the class loader of IPlugin, so the plugin class resolves IPlugin and
     * the framework types to the server's own classes; otherwise the cast in createInstance would
     * fail. JAR URLs are searched in the order the jarFile elements appeared. The fields are set
     * only after both construction and initialize succeed, so a failed load leaves them unchanged.
     */
    @Override
    protected boolean loadImpl() {
        URL[] classPath = m_classPath.toArray(n -> new URL[n]);
        URLClassLoader classLoader = new URLClassLoader(classPath, IPlugin.class.getClassLoader());

        IPlugin implementation = createInstance(classLoader);
        if (implementation == null)
            return false;

        if (!initialize(implementation))
            return false;

        m_loader = classLoader;
        m_implementation = implementation;
        return true;
    }

    @Override
    protected void release() {}

    /**
     * Called for configuration elements the base parser does not handle itself; any name other
     * than these two goes back to the superclass. A repeated javaClass keeps the last name, and
     * each jarFile appends to the class path.
     */
    @Override
    protected void unknownElement(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
        switch (reader.getLocalName()) {
        case "javaClass":
            readJavaClassElement(reader);
            break;
        case "jarFile":
            readJarFileElement(reader);
            break;
        default:
            super.unknownElement(reader);
        }
    }


    private ILogger log() {
        return Logger.get(getApp(), LOG_FACILITY.get());
    }


    /**
     * Creates instance of plugin implementation class.
     *
     * @param classLoader  used for loading plugin implementation class
     *
     * @return  instance of plugin implementation class, or {@code null}
     *          if instantiation fails
     */
    private IPlugin createInstance(ClassLoader classLoader) {
        log().info("plugin %s: plugin class: %s", getPluginId(), m_pluginClassName);
        Throwable error = null;
        try {
            // Loading goes through the plugin's own class loader, so the class may live only in
            // the configured JARs.
            Constructor<?> ctor =
                    verifyImplementation(classLoader.loadClass(m_pluginClassName));
            // A null constructor means verifyImplementation rejected the class and has already
            // logged why. The constructor takes IPluginProxy, so passing this hands the
            // implementation its proxy. The cast cannot fail, because IPlugin assignability was
            // checked.
            if (ctor != null)
                return (IPlugin) ctor.newInstance(this);
        }
        catch (ClassNotFoundException e) {
            log().warn("plugin %s: plugin class not found", getPluginId());
            error = e;
        }
        catch (InstantiationException | IllegalAccessException e) {
            log().err("plugin %s: instantiation of plugin class failed", getPluginId());
            error = e;
        }
        catch (InvocationTargetException e) {
            // Wraps an exception thrown inside the plugin's constructor. Its cause goes to the
            // debug log and error stays null, so no reason line follows.
            log().debug(e.getTargetException());
            log().err("plugin %s: nullary constructor of plugin class terminated abnormally", getPluginId());
        }

        if (error != null) { // InvocationTargetException is logged at debug level
            String message = error.getMessage();
            if (!Strings.gIsNullOrEmpty(message))
                log().info("plugin %s: reason: %s", getPluginId(), message);
        }
        // Reached after any caught exception and also when verification rejected the class.
        return null;
    }

    /**
     * Verifies plugin implementation class and its constructor.
     *
     * @param implClass  plugin implementation class
     *
     * @return  constructor, or {@code null} if verification fails
     */
    private Constructor<?> verifyImplementation(Class<?> implClass) {
        // Only the first matching kind is reported, because these tests form an else-if chain.
        // Member classes are rejected even when static, as are local and anonymous ones, so the
        // plugin must be a top-level class.
        String reason = null;
        if (implClass.isAnnotation())
            reason = "annotation";
        else if (implClass.isAnonymousClass())
            reason = "anonymous class";
        else if (implClass.isArray())
            reason = "array";
        else if (implClass.isEnum())
            reason = "enum";
        else if (implClass.isInterface())
            reason = "interface";
        else if (implClass.isLocalClass())
            reason = "local class";
        else if (implClass.isMemberClass())
            reason = "member class";
        else if (implClass.isPrimitive())
            reason = "primitive type";
        else if (implClass.isSynthetic())
            reason = "synthetic class";

        if (reason != null) {
            log().info("plugin %s: plugin class must not be a(n) %s", getPluginId(), reason);
            return null;
        }

        // The class must be public and concrete, because Constructor.newInstance is later called
        // without setAccessible.
        int modifiers = implClass.getModifiers();
        if (!Modifier.isPublic(modifiers)) {
            log().info("plugin %s: plugin class must be public", getPluginId());
            return null;
        }
        if (Modifier.isAbstract(modifiers)) {
            log().info("plugin %s: plugin class must not be abstract", getPluginId());
            return null;
        }
        try {
            // asSubclass throws ClassCastException when the class is not assignable to IPlugin;
            // the returned value is not needed.
            implClass.asSubclass(IPlugin.class);
        }
        catch (ClassCastException e) {
            log().info("plugin %s: plugin class does not implement %s", getPluginId(), IPlugin.class.getName());
            return null;
        }

        Constructor<?> ctor;
        try {
            // getDeclaredConstructor matches parameter types exactly. A constructor declared as
            // taking IJavaPluginProxy, or taking no arguments, is reported as not found.
            ctor = implClass.getDeclaredConstructor(IPluginProxy.class);
        }
        catch (NoSuchMethodException e) {
            log().info("plugin %s: plugin class constructor not found", getPluginId());
            return null;
        }
        // A non-public constructor would make newInstance throw IllegalAccessException, so it is
        // rejected here with a clearer message.
        modifiers = ctor.getModifiers();
        if (!Modifier.isPublic(modifiers)) {
            log().info("plugin %s: plugin class constructor is not public", getPluginId());
            return null;
        }
        if (Modifier.isNative(modifiers)) {
            log().info("plugin %s: plugin class constructor must not be native", getPluginId());
            return null;
        }
        return ctor;
    }

    /**
     * Invokes plugin implementation initializer.
     *
     * @param implementation  plugin implementation instance
     *
     * @return  {@code true} if initialization succeeds, or {@code false} if it fails
     */
    private boolean initialize(IPlugin implementation) {
        // Throwable is caught, Errors included, so a faulty initialize cannot escape into the
        // server. loadImpl then discards the instance and reports failure.
        try {
            implementation.initialize();
        }
        catch (Throwable e) {
            log().err(e, "plugin %s: initialize terminated abnormally", getPluginId());
            return false;
        }
        return true;
    }


    /**
     * Reads {@code <javaClass>} element.
     *
     * @param reader  {@code XMLStreamReader} object (positioned at the
     *                opening tag of the element)
     *
     * @throws  XMLStreamException
     *              if an error occurs during XML parsing
     * @throws  XMLSchemaException
     *              if an error occurs during schema validation
     */
    private void readJavaClassElement(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
        // The name is checked before it is stored. For example, com.example.MyPlugin passes, while
        // com.example.class (keyword segment) and com..MyPlugin (empty segment) both raise a
        // schema error at the reader's position.
        String name = XML.getAttribute(reader, "name");
        if (!isJavaName(name))
            throw XML.newInvalidAttributeValueException(reader, "name", name);
        m_pluginClassName = name;
        // Consumes the rest of the element, children included, so the caller's parse resumes after
        // its end tag.
        XML.skipElement(reader);
    }

    /**
     * Reads {@code <jarFile>} element.
     *
     * @param reader  {@code XMLStreamReader} object (positioned at the
     *                opening tag of the element)
     *
     * @throws  XMLStreamException
     *              if an error occurs during XML parsing
     * @throws  XMLSchemaException
     *              if an error occurs during schema validation
     */
    private void readJarFileElement(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
        // The path is parsed by the plugin directory's own file system and then resolved against
        // that directory. Per Path.resolve, an absolute path replaces the directory. The file must
        // exist as a regular file when the configuration is read.
        String filename = XML.getAttribute(reader, "path");
        try {
            Path pluginDirectory = getPluginDirectory();
            Path path = pluginDirectory.resolve(pluginDirectory.getFileSystem().getPath(filename));
            if (!Files.isRegularFile(path))
                throw XML.newInvalidAttributeValueException(reader,
                        "path", filename, "file not found or not a regular file");

            try {
                // The JAR is added as a file URI converted to a URL, which is the form
                // URLClassLoader takes.
                URL url = path.toUri().toURL();
                m_classPath.add(url);
            }
            catch (MalformedURLException e) { // should never happen
                throw XML.newInvalidAttributeValueException(reader, "path", filename, e.getMessage());
            }
        }
        catch (InvalidPathException e) {
            // Malformed path text, such as characters the file system rejects, is reported as an
            // invalid attribute rather than escaping as an unchecked exception.
            throw XML.newInvalidAttributeValueException(reader, "path", filename, e.getMessage());
        }
        XML.skipElement(reader);
    }


    /**
     * Tells whether or not a given string is a qualified name of a Java class
     * (that is, the string consists of one or more Java identifiers, separated
     * by periods).
     *
     * @return  {@code true} if the given string is a Java qualified name, or
     *          {@code false} if not
     */
    private static boolean isJavaName(String name) {
        // Reads identifiers separated by single periods. For a.b it accepts a, sees '.', advances,
        // accepts b, then sees DONE and returns true. For a. the second call finds DONE, which is
        // no identifier start, so it returns false. For a b it stops at the space, which is
        // neither '.' nor DONE, and returns false.
        CharacterIterator ci = new StringCharacterIterator(name);
        while (true) {
            if (!acceptJavaIdentifier(name, ci))
                return false;
            char ch = ci.current();
            if (ch == '.')
                ci.next();
            else
                return ch == CharacterIterator.DONE;
        }
    }

    /**
     * Tries to read a Java identifier from an iterator of characters.
     *
     * @param  str  referred to by {@code ci} (needed for determining
     *              whether or not the identifier is a Java keyword)
     *
     * @return  {@code true} if a Java identifier was read, or
     *          {@code false} if not
     */
    private static boolean acceptJavaIdentifier(String str, CharacterIterator ci) {
        // Takes one identifier-start character and then every following identifier-part character.
        // The iterator is left on the first character after the identifier, which the caller
        // inspects as separator or end. Each segment of a qualified name is checked against the
        // reserved words on its own.
        int start = ci.getIndex();

        if (!Character.isJavaIdentifierStart(ci.current()))
            return false;
        char ch = ci.next();
        while (Character.isJavaIdentifierPart(ch))
            ch = ci.next();

        String name = str.substring(start, ci.getIndex());
        return !isReserved(name);
    }

    /**
     * Tells whether or not a given string is a Java keyword or one of the literals
     * {@code "null"}, {@code "true"}, or {@code "false"}.
     *
     * @return  {@code true} if the given string is a Java keyword or a literal,
     *          or {@code false} if not
     */
    private static boolean isReserved(String name) {
        // Covers the keywords and the three literals only. Words outside this list, such as var,
        // are accepted as identifiers.
        switch (name) {
        case "abstract":
        case "assert":
        case "boolean":
        case "break":
        case "byte":
        case "case":
        case "catch":
        case "char":
        case "class":
        case "const":
        case "continue":
        case "default":
        case "do":
        case "double":
        case "else":
        case "enum":
        case "extends":
        case "final":
        case "finally":
        case "float":
        case "for":
        case "goto":
        case "if":
        case "import":
        case "implements":
        case "instanceof":
        case "int":
        case "interface":
        case "long":
        case "native":
        case "new":
        case "package":
        case "private":
        case "protected":
        case "public":
        case "return":
        case "short":
        case "static":
        case "strictfp":
        case "super":
        case "switch":
        case "synchronized":
        case "this":
        case "throw":
        case "throws":
        case "transient":
        case "try":
        case "void":
        case "volatile":
        case "while":
            return true;
        case "true":
        case "false":
            return true;
        case "null":
            return true;
        default:
            return false;
        }
    }

}
