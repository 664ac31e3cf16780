/*
 * Boots and runs a network server: main reads a bundled property file whose checksum is compared
 * for the vendor key, application key and version, then builds the server. initialize loads a
 * startup file, checks the license and creates the shared caches and managers; run then opens the
 * listeners. run starts plain and TLS HTTP servers on the configured addresses, a control server
 * and plugins, then publishes four JAX-WS web services, an RPC-over-HTTP endpoint under EAI/WS and
 * an RPC server under EAI/RPC on every listener. One throughput throttle, sized from the
 * operations per minute covered by licenses, is shared by all of them. Services are looked up
 * through a map of lazy suppliers over the instance fields, so lookups yield the real objects only
 * after initialize has set those fields.
 */
package egr.eaisvr;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import egr.eai.basket.currency.CurrencyProviderManagerFactory;
import egr.eai.basket.currency.ICurrencyProviderManager;
import egr.eai.dsr.DSRCacheFactory;
import egr.eai.dsr.IDSRCache;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IPackageGroupManager;
import egr.eai.dsr.ManufacturerDatabaseFactory;
import egr.eai.dsr.PackageGroupIOException;
import egr.eai.dsr.PackageGroupManagerFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IAppProperties;
import egr.eai.fw.IConfigFileWatchService;
import egr.eai.fw.ILogger;
import egr.eai.fw.IService;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.app.Application;
import egr.eai.fw.app.PropertyFile;
import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.fw.auth.IAuthenticatedUserRegistry;
import egr.eai.fw.dictionary.DictionaryManagerFactory;
import egr.eai.fw.dictionary.IDictionaryManager;
import egr.eai.fw.fscache.GlobalFileCacheFactory;
import egr.eai.fw.fscache.IGlobalFileCache;
import egr.eai.fw.fscache.IGlobalFileCacheConfig;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.plugin.PluginManager;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.IStatsEventSink;
import egr.eai.fw.statistics.StatsEventManagerFactory;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.OFMLDataServerFactory;
import egr.eai.http.SimpleHttpServerFactory;
import egr.eai.jrt.IOFMLClassLoaderManager;
import egr.eai.jrt.OFMLClassLoaderManagerFactory;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.product.ppr.IOFMLPriceProfileCache;
import egr.eai.product.ppr.OFMLPriceProfileCacheFactory;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.ProjectStoreFactory;
import egr.eai.rpc.RPCServer;
import egr.eai.rpc.RPCServerFactory;
import egr.eai.server.ISessionManager;
import egr.eai.server.ServerBases;
import egr.eai.types.Property;
import egr.eai.types.Version;
import egr.eai.util.ConsoleLogHandler;
import egr.eai.util.DefaultUncaughtExceptionHandler;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.BasketWebServiceFactory;
import egr.eai.ws.CatalogWebServiceFactory;
import egr.eai.ws.ProjectWebServiceFactory;
import egr.eai.ws.SessionWebServiceFactory;
import egr.epr.EPR;
import egr.epr.EPRException;
import egr.generic.CType;
import egr.generic.ConfigFile;
import egr.generic.DateTime;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.OutOfRangeException;
import egr.generic.Pair;
import egr.generic.Quintuple;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Tuple;
import egr.generic.Util;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.io.Paths;
import egr.generic.rpc.HTTPServerEndpoint;
import egr.generic.rpc.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;

@SuppressWarnings({ "unused", "unchecked" })
public class EAIServer
extends Application
{
    // Set in initialize from the file named by the -startup option; later steps read its locale,
    // time zone, project store configuration and package pool directory from it, so it must be
    // loaded before them.
    private ApplicationStartupFile m_startup;
    // Built in initialize from the bundled property file, with the startup file's non-"system:"
    // entries layered on as command-line properties; null until then, which is also what
    // getProperties returns.
    private AppProperties m_appProps;

    // Held through a DispRef; only the referenced cache, fetched with get(), is handed to the
    // session manager.
    private DispRef<IOFMLPriceProfileCache> m_pprCache;

    private SessionManager m_sessionMng;
    // Both directories sit below the user application directory, are created in initialize and are
    // later served over HTTP under /session-cache/ and /geometry-cache/.
    private Path m_sessionCacheDir;
    private Path m_geometryCacheDir;

    // Services
    private ConfigFileWatchService m_configWatchdog;
    // Service fields are filled during initialize; some stay null when their feature or
    // configuration is absent (dictionary, package groups, project store, statistics), and the
    // service map then reports null for them.
    private OFMLDataCache m_ofmlDataCache;
    private IGlobalFileCache m_fileCache;
    private IDSRCache m_dsrCache;
    private IManufacturerDatabase m_manuDb;
    private IDictionaryManager m_dictMng;
    private IPackageGroupManager m_pkgGrpMng;
    private DispRef<IOFMLClassLoaderManager> m_ofmlClLdMng;
    private ICurrencyProviderManager m_cyProvMng;
    private IAuthenticatedUserRegistry m_authUserReg;
    private IProjectStore m_projStore;
    private DispRef<IStatsEventManager> m_statsEventMng;

    // Shared by every HTTP and HTTPS server; it must exist before createHttpServers runs, since
    // each new server is given it.
    private Executor m_httpRequestExecutor;

    // Starts empty and is replaced by an immutable list of every listener created; HTTP servers
    // come before HTTPS servers in it.
    private ImmutableList<HttpServer> m_httpServers = Immutable.emptyList();
    private IOFMLDataServer m_dataServer;
    private ISimpleHttpServer m_httpServer;

    private ControlServer m_controlServer;
    // Each list collects the JAX-WS endpoints of one service, one entry per listener where
    // publishing fully succeeded.
    private final ArrayList<Endpoint> m_sessionEndpoints = new ArrayList<>();
    private final ArrayList<Endpoint> m_catalogEndpoints = new ArrayList<>();
    private final ArrayList<Endpoint> m_basketEndpoints = new ArrayList<>();
    private final ArrayList<Endpoint> m_projectEndpoints = new ArrayList<>();

    // EAI-over-HTTP(S) RPC
    private final GDCContext m_gdcContext = GDCContext.newEmptyContext();
    // Receives one RPC endpoint per web service that qualifies as an endpoint implementation; a
    // single handler is shared by the EAI/WS context of every listener.
    private final RequestHandler m_wsRequestHandler = new RequestHandler();

    // Handles requests under EAI/WS; the server base URI is resolved per exchange, so one endpoint
    // can serve listeners on different addresses and schemes.
    private final HTTPServerEndpoint m_wsEndpoint
            = new HTTPServerEndpoint(m_gdcContext, m_wsRequestHandler) {
        @Override
        protected URI getServerBase(HttpExchange exchange) {
            return ServerBases.getInstance().get(exchange).toURI();
        }
    };

    // One EAI/WS context per listener on which the web services started.
    private final ArrayList<HttpContext> m_wsContexts = new ArrayList<HttpContext>();

    private RPCServer m_rpcServer;
    // Replaced only after a context was created on every listener, so a partial set is never
    // stored.
    private ImmutableList<HttpContext> m_rpcHttpContexts
            = Immutable.emptyList();

    private PluginManager m_pluginMng;

    // Built during field initialization, before the constructor body and before any service
    // exists; the map therefore stores suppliers that read the fields at lookup time.
    private final ServiceMap m_serviceMap = constructServiceMap();

    // Listener keys that are no longer read; if any of them is still configured, createHttpServers
    // logs a config note so stale settings are visible.
    private static final List<String> s_oldPropKeys = Immutable.asList(
        "egr.eai.server.http_port",
        "egr.eai.server.use_loopback_interface",
        "egr.eai.server.use_network_interface",
        "egr.eai.server.use_ip4",
        "egr.eai.server.use_ip6"
    );

    protected EAIServer(Path rootDir, String vendorKey, String appKey,
            Version version)
    {
        super(rootDir, vendorKey, appKey, version);
    }

    @Override
    public IAppProperties getProperties() {
        return m_appProps;
    }

    // Startup runs in two steps: static helpers gather the root directory and the application
    // identity before an instance exists, then start initializes and runs it.
    public static void main(String[] args) {
        Quintuple<Path, String, String, Version, PropertyFile> p = getCtorParams();

        Path rootDir = p.getFirst();
        String vendorKey = p.getSecond();
        String appKey = p.getThird();
        Version version = p.getFourth();
        PropertyFile propFile = p.getFifth();

        EAIServer server = new EAIServer(rootDir, vendorKey, appKey, version);
        start(args, propFile, server);
    }

    // Root directory comes from the system property egr.eai.fw.cmdline.AppRootDir, or from
    // user.dir if that is null or empty, and is turned into a real path; identity fields come from
    // the property file's "application" section.
    protected static Quintuple<Path, String, String, Version, PropertyFile>
            getCtorParams()
    {
        String rootDirStr = System.getProperty("egr.eai.fw.cmdline.AppRootDir");

        if (Strings.gIsNullOrEmpty(rootDirStr))
            rootDirStr = System.getProperty("user.dir");

        Path rootDir = Paths.gNewRealPath(FileSystems.getDefault(), rootDirStr);
        PropertyFile propFile = loadProperties();
        Triple<String, String, Version> tri = getAppIdentification(propFile);

        String vendorKey = tri.getFirst();
        String appKey = tri.getSecond();
        Version version = tri.getThird();

        return new Quintuple<>(rootDir, vendorKey, appKey, version, propFile);
    }

    // Either System.exit(0) after run returns or, on any Throwable from initialize or run, a fatal
    // notice and System.exit(1); so the process ends here in both cases.
    protected static void start(String[] args, PropertyFile propFile,
            EAIServer server)
    {
        try {
            server.initialize(new ArrayList<>(Arrays.asList(args)), propFile);
            server.run();
            System.exit(0);
        } catch (Throwable e) {
            Notification.fatal(server.log(), e,
                    i18n("The main thread terminated abnormally."));
            System.exit(1);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void initialize(List<String> args, PropertyFile propFile) {
        try {
            // Scans the arguments for "-startup NAME" and removes both tokens so the base
            // initialize never sees them; e.g. [-x, -startup, test] leaves [-x] and name "test".
            // With several -startup options the last one wins.
            boolean getStartupFileNext = false;
            String startupFileName = "server";

            for (Iterator it = args.iterator(); it.hasNext(); ) {
                String arg = (String) it.next();

                if (getStartupFileNext) {
                    startupFileName = arg;
                    getStartupFileNext = false;
                    it.remove();
                } else if (arg.equals("-startup")) {
                    getStartupFileNext = true;
                    it.remove();
                }
            }

            // A trailing -startup with no value only warns, and the default name "server" is kept.
            if (getStartupFileNext)
                Notification.warning(log(), i18n("option -startup requires an argument"));

            try {
                Path startupFile = getStartupFilePath(startupFileName);
                m_startup = new ApplicationStartupFile(this, getRootDir(), startupFile);

                m_appProps = new AppProperties(this, propFile);

                for (Map.Entry<String, String> p : m_startup.getProperties().entrySet()) {
                    String key = p.getKey();
                    String value = p.getValue();

                    // Keys prefixed "system:" become JVM system properties with the 7-character
                    // prefix removed, e.g. "system:foo=1" sets foo to 1; all other keys become
                    // command-line application properties.
                    if (!key.startsWith("system:"))
                        m_appProps.setCmdLineProperty(key, value);
                    else
                        System.setProperty(key.substring(7), value);
                }
            } catch (StartupFileException e) {
                Notification.fatal(log(), e, i18n("failed to load startup file"));
            }

            initialize(args);

            m_sessionCacheDir = createUserAppSubdir("session-cache");
            m_geometryCacheDir = createUserAppSubdir("geometry-cache");

            // An empty locale name or "default" keeps the current locale; a null time zone keeps
            // the current zone.
            String localeName = m_startup.getLocaleName();

            if (!localeName.isEmpty() && !localeName.equals("default"))
                getLocale().setLocale(localeName);

            ZoneId tz = m_startup.getTimeZone();

            if (tz != null)
                setTimeZone(tz);

            checkLicense();
            m_configWatchdog = new ConfigFileWatchService(this);
            m_ofmlDataCache = OFMLDataCache.newInstance(this);


            // The anonymous config reads size, extended-attribute flag and transfer modes once, in
            // its field initializers, when it is constructed; invalid values are therefore
            // reported here, before the cache is created.
            m_fileCache = GlobalFileCacheFactory.newInstance(this,
                    new IGlobalFileCacheConfig() {
                private final long cacheSize = getFileSystemCacheSize();
                private final boolean xattrEnabled = getFileSystemCacheExtendedAttributesEnabled();
                private final Flags<TransferMode> transModes = getFileSystemCacheTransferModes();

                @Override
                public long getCacheSize() {
                    return cacheSize;
                }

                @Override
                public Path getCacheDirectory() {
                    // No cache directory of its own and not shared; what the cache does with a
                    // null directory is left to the factory.
                    return null;
                }

                @Override
                public boolean isSharedCache() {
                    return false;
                }

                @Override
                public boolean getExtendedAttributesEnabled() {
                    return xattrEnabled;
                }

                @Override
                public Flags<TransferMode> getTransferModes() {
                    return transModes;
                }
            });

            m_manuDb = ManufacturerDatabaseFactory.newInstance(this);
            m_dsrCache = DSRCacheFactory.newInstance(this);

            m_pprCache = OFMLPriceProfileCacheFactory.newInstance(this);

            m_dictMng = createDictionaryManager();
            m_pkgGrpMng = createPackageGroupManager();
            m_ofmlClLdMng = createOFMLClassLoaderManager();

            m_cyProvMng = CurrencyProviderManagerFactory.newInstance(this);

            // The session manager needs the DSR cache and the price profile cache, and the user
            // registry needs the session manager, so these lines must stay in this order.
            m_sessionMng = new SessionManager(this, m_dsrCache, m_pprCache.get());

            m_authUserReg = new AuthenticatedUserRegistry(this, m_sessionMng);

            // The project store exists only when its feature is enabled and the startup file
            // supplies a configuration; otherwise m_projStore stays null.
            if (Funcs.isFeatureEnabled(this, "egr.eai.server.ProjectStore")) {
                IProjectStoreConfigParams cfg = m_startup.getProjectStoreConfig();

                if (cfg != null)
                    m_projStore = ProjectStoreFactory.newInstance(this, m_sessionMng, cfg);
            }

            if (Funcs.isFeatureEnabled(this, "egr.eai.server.StatsEventManager"))
                m_statsEventMng = StatsEventManagerFactory.newInstance(this);
        } catch (EAIException | RuntimeException e) {
            Notification.fatal(log(), e, i18n("initialization of EAI-Server failed"));
        }

        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(this));
    }

    public IStartupFile getStartupFile() {
        return m_startup;
    }

    @Override
    public PluginManager getPluginManager() {
        return m_pluginMng;
    }

    @Override
    public <T extends IService> T tryGetAppService(Class<T> serviceClass) {
        // Returns whatever the registered supplier yields at this moment, which may be null before
        // initialize or when a service is disabled.
        return m_serviceMap.get(serviceClass);
    }

    final SessionManager getSessionManager() {
        return m_sessionMng;
    }

    Path getSessionCacheDir() {
        return m_sessionCacheDir;
    }

    Path getGeometryCacheDir() {
        return m_geometryCacheDir;
    }

    final IOFMLDataServer getOfmlDataServer() {
        return m_dataServer;
    }

    final ISimpleHttpServer getHTTPServer() {
        return m_httpServer;
    }

    final ImmutableList<HttpServer> getHttpServers() {
        return m_httpServers;
    }

    /**
     * Finds the user's "var" directory.<br>
     * <br>
     * Derived classes may override this method to customize the choice of
     * location for the user's var directory.<br>
     * The default implementation returns the /var/ directory of the root
     * directory if there is one; otherwise the file system's root directories
     * are checked for /var/ if the process is run as super user (root).<br>
     * If no /var/ directory is found, then this method returns <code>null</code>.
     */
    @Override
    protected Path getUserDir(Path rootDir) {
        // Under root, the value returned is the eaisrv entry below the first file-system root that
        // has a var directory; whether that entry exists is not checked here.
        Path p = getRootDir().resolve("var");

        if (Files.isDirectory(p))
            return p;

        if (System.getProperty("user.name").equals("root")) {
            for (Path rd : FileSystems.getDefault().getRootDirectories()) {
                p = rd.resolve("var");

                if (Files.isDirectory(p))
                    return p.resolve("eaisrv");
            }
        }

        return null;
    }

    @Override
    protected boolean logToFile() {
        return true;
    }

    @Override
    protected boolean logToConsole() {
        return false;
    }

    @Override
    protected boolean useLicenseServer() {
        return true;
    }

    // HTTP servers start first and run while contexts for web services and RPC are added to them
    // afterwards; the control server starts before the RPC server so the RPC request handler can
    // be registered as its fallback.
    protected void run() {
        String serverBasePath = startHttpServers();

        startControlServer();
        initializePlugins();

        // The throttle limit comes from licensing, so getOperationsPerMinute may lock license
        // features and may report a fatal error here.
        ThroughputThrottle throughputThrottle
                = ThroughputThrottle.newInstance(getOperationsPerMinute());

        createWebServices(serverBasePath, throughputThrottle);
        createRPCServer(serverBasePath, throughputThrottle);

        log().info("%s startup completed, ready to accept connections",
                getApplicationName());

        // Keeps the main thread alive while the listener threads serve requests; an interrupt ends
        // run, after which start exits with status 0.
        try {
            for (;;)
                Thread.sleep(10000);
        } catch (InterruptedException e) {
            log().debug(e);
        }
    }

    protected void startControlServer() {
        // A control server that fails to open is only logged, and the application keeps running
        // without one.
        m_controlServer = createControlServer();

        if (m_controlServer != null)
            m_controlServer.start();
    }

    protected String startHttpServers() {
        // The executor is created before the servers because createHttpServers assigns it to each
        // new server.
        m_httpRequestExecutor = createHttpRequestExecutor();

        m_httpServers = createHttpServers();

        // Empty means neither an HTTP nor an HTTPS port was configured, or the HTTPS setup failed
        // and no HTTP port was given.
        if (m_httpServers.isEmpty())
            Notification.fatal(log(), i18n("no (useable) network interfaces found"));

        String serverBasePath = getServerBasePath();

        // The data server and the simple file server register their contexts on all listeners
        // before any listener is started.
        m_dataServer = OFMLDataServerFactory.newInstance(this,
                m_httpServers, serverBasePath, "/OFML/data/");

        m_httpServer = SimpleHttpServerFactory.newInstance(this,
                m_httpServers, serverBasePath);
        m_httpServer.addServerRoot("/session-cache/", m_sessionCacheDir);
        m_httpServer.addServerRoot("/geometry-cache/", m_geometryCacheDir);

        // Listeners begin accepting only after the base contexts exist.
        for (HttpServer httpServer : m_httpServers)
            httpServer.start();

        return serverBasePath;
    }

    protected void initializePlugins() {
        m_pluginMng = new ServerPluginManager(this);
    }

    protected void createWebServices(String serverBasePath,
            ThroughputThrottle throughputThrottle)
    {
        // Each factory receives the shared throttle and session manager; the catalog and basket
        // services also get the data server, and the session and basket services the simple HTTP
        // server.
        BasicWebService<?> sessionService
                = SessionWebServiceFactory.newInstance(this, throughputThrottle,
                        m_sessionMng, m_httpServer);

        BasicWebService<?> catalogService
                = CatalogWebServiceFactory.newInstance(this, throughputThrottle,
                        m_sessionMng, m_dataServer);

        BasicWebService<?> basketService
                = BasketWebServiceFactory.newInstance(this, throughputThrottle,
                        m_sessionMng, m_dataServer, m_httpServer);

        BasicWebService<?> projectService
                = ProjectWebServiceFactory.newInstance(this, throughputThrottle,
                        m_sessionMng);

        boolean anyServiceStarted = false;

        List<ServiceData> powifs = Immutable.asList(
            new ServiceData(m_sessionEndpoints, sessionService),
            new ServiceData(m_catalogEndpoints, catalogService),
            new ServiceData(m_basketEndpoints, basketService),
            new ServiceData(m_projectEndpoints, projectService)
        );

        // First phase, run once: web services that qualify as endpoint implementations are wrapped
        // as RPC endpoints on the shared request handler; a GDCException for one service is logged
        // and the others still go ahead.
        for (ServiceData svc : powifs) {
            BasicWebService<?> webService = svc.webService;

            if (!egr.generic.rpc.Endpoint.isEndpointImplementation(webService))
                continue;

            try {
                egr.generic.rpc.Endpoint endpoint = egr.generic.rpc.Endpoint
                        .create(m_gdcContext, webService);

                m_wsRequestHandler.addEndpoint(endpoint);
            } catch (GDCException e) {
                log().err(e, "failed to create RPC endpoint for %s",
                        webService.getClass());
            }
        }

        LogicalLoggingHandler loggingHandler = null;

        // Boolean.getBoolean reads the system property "egr.eaisvr.EAIServer.loggingEnabled"; when
        // true, one shared logging handler is appended to every endpoint's handler chain.
        if (Boolean.getBoolean(EAIServer.class.getName() + ".loggingEnabled"))
            loggingHandler = new LogicalLoggingHandler(this);

        // Second phase, per listener: all four endpoints are created, their handler chains set,
        // contexts created and published; only when every step succeeds are the endpoints recorded
        // and the EAI/WS context added.
        for (HttpServer httpServer : m_httpServers) {
            // Clears the per-listener state left from the previous listener so the rollback below
            // touches only objects made for this listener.
            for (ServiceData svc : powifs) {
                svc.endpoint = null;
                svc.context = null;
            }

            HttpContext httpWsContext = null;

            try {
                for (ServiceData svc : powifs)
                    svc.endpoint = svc.webService.createEndpoint();

                for (ServiceData svc : powifs) {
                    // Binding.getHandlerChain hands out a copy of the chain, so handlers appended
                    // to it take effect only through setHandlerChain; the call is skipped when
                    // nothing was appended.
                    Binding binding = svc.endpoint.getBinding();

                    @SuppressWarnings("rawtypes")
                    List handlerChain = binding.getHandlerChain();

                    int origSize = handlerChain.size();

                    svc.webService.getHandlerChain().stream()
                            .forEach(handler -> handlerChain.add(handler));

                    if (loggingHandler != null)
                        handlerChain.add(loggingHandler);

                    if (handlerChain.size() != origSize)
                        binding.setHandlerChain(handlerChain);
                }

                for (ServiceData svc : powifs) {
                    svc.context = httpServer.createContext(
                            svc.webService.getContextPath(serverBasePath));
                }

                for (ServiceData svc : powifs)
                    svc.endpoint.publish(svc.context);

                // Endpoints are appended to their lists only after every publish on this listener
                // succeeded, so the lists never hold half-started sets.
                for (ServiceData svc : powifs)
                    svc.endpointList.add(svc.endpoint);

                httpWsContext = httpServer.createContext(
                        serverBasePath + "EAI/WS", m_wsEndpoint);
                m_wsContexts.add(httpWsContext);

                anyServiceStarted = true;
            } catch (Exception e) {
                // Rollback for a failed listener: stops every endpoint created so far, removes
                // every context created, including the EAI/WS one, then logs the listener address;
                // the other listeners are not affected.
                Util.gCatchAllForEach(e, powifs, svc -> {
                    if (svc.endpoint != null)
                        svc.endpoint.stop();
                });

                Util.gCatchAllForEach(e, powifs, svc -> {
                    if (svc.context != null)
                        httpServer.removeContext(svc.context);
                });

                Util.gCatchAll(e, httpWsContext, ctxt -> {
                    if (ctxt != null)
                        httpServer.removeContext(ctxt);
                });

                InetSocketAddress addr = httpServer.getAddress();
                log().err(e, "failed to start web services on %s:%s",
                        addr.getHostName(), addr.getPort());
            }
        }

        // Failure is fatal only when no listener managed to start the web services; a partial
        // start leaves the service available on the listeners that succeeded.
        if (!anyServiceStarted)
            Notification.fatal(log(), i18n("failed to start web services"));
    }

    protected void createRPCServer(String serverBasePath, ThroughputThrottle
            throughputThrottle)
    {
        // One RPC server is shared; its HTTP handler is mounted at base path + "EAI/RPC" on each
        // listener, e.g. "/EAI/RPC" with the default base path "/".
        RPCServer rpcServer = RPCServerFactory.newInstance(this,
                throughputThrottle, m_sessionMng, m_dataServer, m_httpServer);

        List<HttpServer> httpServers = m_httpServers;
        ArrayList<HttpContext> httpContexts = new ArrayList<>(httpServers.size());
        HttpHandler httpHandler = rpcServer.getHttpHandler();

        for (HttpServer httpServer : httpServers)
            httpContexts.add(httpServer.createContext(serverBasePath + "EAI/RPC", httpHandler));

        // Publish RPC server only after ALL servers successfully "create"
        // their RPC contexts
        m_rpcServer = rpcServer;
        m_rpcHttpContexts = Immutable.copy(httpContexts);

        // Requests the control server does not handle itself are passed to the RPC server's
        // request handler.
        if (m_controlServer != null)
            m_controlServer.addFallbackRequestHandler(rpcServer.getRequestHandler());
    }

    private ILogger log() {
        return Logger.get(this, LOG_FACILITY.get());
    }

    // Builds the request executor from three properties; an invalid property value is reported as
    // fatal, and the AssertionError only satisfies the compiler's need for a return or throw.
    private Executor createHttpRequestExecutor() {
        try {
            final int maxPoolSize;

            {
                int x = Funcs.getIntegerProperty(this,
                        "egr.eai.server.http.thread_pool.max_pool_size",
                        -1, 1024);

                // A value of 0 yields an executor that runs each request on the calling thread,
                // logging RuntimeException and AssertionError at debug level so they do not reach
                // the server thread.
                if (x == 0) {
                    return runnable -> {
                        try {
                            runnable.run();
                        } catch (RuntimeException | AssertionError e) {
                            log().debug(e);
                        }
                    };
                } else if (x == -1) {
                    // A value of -1 picks min(16 × cores, 128) threads, e.g. 4 cores give 64 and
                    // 12 cores give 128.
                    final int MAX_MAX_POOL_SIZE = 128;
                    int nCores = Runtime.getRuntime().availableProcessors();
                    x = Math.min(nCores * 16, MAX_MAX_POOL_SIZE);
                }

                maxPoolSize = x;
            }

            final long keepAliveTime;

            {
                int x = Funcs.getIntegerProperty(this,
                        "egr.eai.server.http.thread_pool.keep_alive",
                        -1, Integer.MAX_VALUE);

                // Negative keep-alive means threads never time out, expressed as Long.MAX_VALUE
                // seconds.
                keepAliveTime = x >= 0 ? x : Long.MAX_VALUE;
            }

            final int queueSize = Funcs.getIntegerProperty(this,
                        "egr.eai.server.http.thread_pool.queue_size",
                        0, 65536);

            // The context class loader of the calling thread is passed on, so request threads can
            // use the same class loader as startup.
            return new RequestExecutor(this, maxPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, queueSize,
                    Thread.currentThread().getContextClassLoader());
        } catch (PropertyValueException e) {
            Notification.fatal(log(), MsgStr.wrap(e.getLocalizedMessage()));
            throw new AssertionError("not reached");
        }
    }

    private Path getStartupFilePath(String startupFileName) {
        try {
            FileSystem fs = FileSystems.getDefault();

            // A name with no path separator becomes a bare relative file name with ".cfg"
            // appended, e.g. "test" becomes "test.cfg"; any name with a separator is taken as a
            // path made absolute as it stands.
            if (Strings.gFindFirstOf(startupFileName, Paths.FILENAME_SEPARATORS) == -1)
                return Paths.gNewFileName(fs, startupFileName + ".cfg");
            else
                return Paths.gNewAbsolutePath(fs, startupFileName);
        } catch (InvalidPathException e) {
            MsgStr msg = i18n("'%1' is not a valid startup file name");
            Notification.warning(log(), msg.arg(startupFileName));

            // An invalid name only warns and falls back to "server.cfg", the same file the default
            // name yields.
            return java.nio.file.Paths.get("server.cfg");
        }
    }

    private Path createUserAppSubdir(String subdir) {
        Path var = getUserAppDir();

        var = var.resolve(subdir);

        // Files.createDirectory makes only the last level, so the user application directory must
        // already exist; an existing directory is reused as it is.
        if (!Files.isDirectory(var)) {
            try {
                var = Files.createDirectory(var);
            } catch (IOException e) {
                Notification.fatal(log(), e,
                        i18n("failed to create directory %1").arg(var));
            }
        }

        return var;
    }

    private IDictionaryManager createDictionaryManager() {
        Path libDir = getLibDir();

        // Without a lib directory or its "dictionaries" subdirectory no dictionary manager exists
        // and the field stays null.
        if (libDir == null)
            return null;

        Path dictDir = libDir.resolve("dictionaries");

        if (!Files.isDirectory(dictDir))
            return null;

        return DictionaryManagerFactory.newInstance(this, dictDir);
    }

    private IPackageGroupManager createPackageGroupManager() {
        // Null is returned when the feature is off, no package pool directory is configured, or
        // creation fails; failures are reported as errors, not fatal, so startup carries on
        // without package groups.
        if (!Funcs.isFeatureEnabled(this, "egr.eai.dsr.PackageGroups"))
            return null;

        Path pkgPoolDir = m_startup.getPackagePoolDirectory();

        if (pkgPoolDir == null)
            return null;

        IPackageGroupManager pgm;

        try {
            pgm = PackageGroupManagerFactory.newInstance(this, pkgPoolDir);
        } catch (ArgumentException e) {
            Notification.error(log(), e, i18n("invalid package pool directory"));
            pgm = null;
        } catch (PackageGroupIOException e) {
            Notification.error(log(), e,
                    i18n("initialization of package group manager failed"));
            pgm = null;
        }

        return pgm;
    }

    private DispRef<IOFMLClassLoaderManager> createOFMLClassLoaderManager() {
        return OFMLClassLoaderManagerFactory.newInstance(this);
    }

    private ControlServer createControlServer() {
        try {
            return new ControlServer(this);
        } catch (IOException e) {
            log().err(e, "failed to create control server");
            return null;
        }
    }

    private ImmutableList<HttpServer> createHttpServers() {
        // Set before any server is created so the JDK HTTP server picks up TCP_NODELAY for its
        // connections.
        System.setProperty("sun.net.httpserver.nodelay", "true");

        for (String key : s_oldPropKeys) {
            if (Funcs.getProperty(this, key).isPresent())
                log().config("property '%s' no longer supported", key);
        }

        ArrayList<HttpServer> httpServers = new ArrayList<>();

        // Plain HTTP is set up first, then HTTPS; each is skipped independently when its port
        // property is absent.
        createHttpServers(httpServers, new HttpServerFactory());
        createHttpServers(httpServers, new HttpsServerFactory());

        return Immutable.copy(httpServers);
    }

    // Flow per scheme: read "<prefix>.port" (absent means no servers), check range 1..65535,
    // expand "<prefix>.listen" into socket addresses with that port as default, run the factory
    // setup, then create one server per address.
    private void createHttpServers(ArrayList<HttpServer> httpServers,
            HttpServerFactory httpServerFactory)
    {
        try {
            String prefix = httpServerFactory.getPropertyKeyPrefix();
            String portPropKey = prefix + ".port";
            Integer port = Funcs.getIntegerProperty(this, portPropKey, null);

            if (port == null)
                return; // port not specified; do not start any servers

            if (port.intValue() <= 0 || port.intValue() >= 0x10000)
                Notification.fatal(log(), i18n("value of '%1' is out of range").arg(portPropKey));

            List<InetSocketAddress> socketAddrs = parseHttpServerAddressList(prefix, port);

            if (socketAddrs.isEmpty())
                return;

            // For HTTPS this loads the keystore; when it returns false the scheme is skipped
            // without a fatal error, as setup has already logged why.
            if (!httpServerFactory.setup())
                return;

            for (InetSocketAddress addr : socketAddrs) {
                try {
                    HttpServer httpServer = httpServerFactory.create(addr);

                    httpServer.setExecutor(m_httpRequestExecutor);
                    httpServers.add(httpServer);
                } catch (IOException e) {
                    Notification.fatal(log(), e,
                            i18n("failed to create HTTP server for %1:%2")
                            .arg(addr.getHostName()).arg(addr.getPort()));
                }
            }
        } catch (PropertyValueException e) {
            Notification.fatal(log(), MsgStr.wrap(e.getLocalizedMessage()));
        }
    }

    private String getServerBasePath() {
        final String propKey = "egr.eai.server.server_base_path";
        // Empty means "/"; otherwise the value must begin and end with '/', e.g. "/eai/" is
        // accepted and "eai/" or "/eai" are fatal.
        String basePath = Funcs.getProperty(this, propKey, "");
        int len = basePath.length();

        if (len == 0) {
            basePath = "/";
        } else if (basePath.charAt(0) != '/' || basePath.charAt(len - 1) != '/') {
            MsgStr msg = i18n("value of %1 does not start"
                    + " and/or end with '/'");
            Notification.fatal(log(), msg.arg(propKey));
        }

        try {
            // The URI constructor quotes illegal characters and toASCIIString also encodes
            // non-ASCII ones, so a path that changes in the round trip needs percent encoding,
            // e.g. "/my app/" becomes "/my%20app/" and is rejected.
            URI testUri = new URI(null, null, basePath, null);

            if (!testUri.toASCIIString().equals(basePath)) {
                MsgStr msg = i18n("value of %1 not"
                        + " supported (requires percent encoding)");
                Notification.fatal(log(), msg.arg(propKey));
            }
        } catch (URISyntaxException e) {
            MsgStr msg = i18n("value of %1 does not represent"
                    + " a valid URI path");
            Notification.fatal(log(), e, msg.arg(propKey));
        }

        return basePath;
    }

    private List<InetSocketAddress> parseHttpServerAddressList(String prefix,
            int defaultPort)
    {
        String listPropKey = prefix + ".listen";
        ArrayList<InetSocketAddress> sas = new ArrayList<>();
        // Entries are separated by newlines and trimmed, and blank lines are skipped.
        String[] entries = Strings.gSplit(Funcs.getProperty(this, listPropKey,
                ""), '\n');

        for (String s : entries) {
            s = Strings.gTrim(s);

            if (s.isEmpty())
                continue; // skip empty list entries

            try {
                Pair<String, Integer> adrPort = splitAddressAndPort(s, defaultPort);

                try {
                    // Every address a host resolves to gets its own socket, e.g. a name resolving
                    // to one IPv4 and one IPv6 address yields two listeners.
                    for (InetAddress adr : InetAddress.getAllByName(adrPort.getFirst()))
                        sas.add(new InetSocketAddress(adr, adrPort.getSecond()));
                } catch (UnknownHostException e) {
                    MsgStr msg = i18n("failed to resolve host '%1'"
                            + " specified by property '%2'").arg(adrPort.getFirst())
                            .arg(listPropKey);
                    Notification.fatal(log(), e, msg);
                }
            } catch (ParseException e) {
                MsgStr msg = i18n("'%1' specified by property '%2'"
                        + " is not a valid server address").arg(s).arg(listPropKey);
                Notification.fatal(log(), e, msg);
            }
        }

        // With no entries the server binds the wildcard address on the scheme's port.
        if (sas.isEmpty()) {
            sas.add(new InetSocketAddress(defaultPort));
        }

        return sas;
    }

    private Pair<String, Integer> splitAddressAndPort(String s, int defaultPort)
            throws ParseException
    {
        StringCharacterIterator it = new StringCharacterIterator(s);

        if (it.current() != '[') {
            Util.gSkipIPv4AddressOrHostname(it);
        } else {
            it.next();
            Util.gSkipIPv6Address(it);

            if (it.current() != ']')
                throw new ParseException("']' expected", it.getIndex());

            it.next();
        }

        String host = s.substring(0, it.getIndex());

        if (it.current() == ':') {
            it.next();

            try {
                // A port too large for int is mapped to -1 so it is reported by the same range
                // check as 0 or 65536.
                defaultPort = Strings.gParseInt(it);
            } catch (OutOfRangeException e) {
                // reported as out-of-range port below
                defaultPort = -1;
            }

            if (defaultPort <= 0 || defaultPort >= 0x10000)
                throw new OutOfRangeException("port number out of range", it.getIndex());
        }

        // Any text after the host or port is rejected, e.g. "host:80x" fails with "end-of-string
        // expected".
        if (it.current() != CharacterIterator.DONE)
            throw new ParseException("end-of-string expected", it.getIndex());

        return new Pair<>(host, defaultPort);
    }

    private void checkLicense() {
        try {
            // Hostname and host ID are only logged for diagnostics; failing to obtain them is
            // logged at debug level and does not affect the license check.
            String hostname = EPR.getHostname();
            String hostid = EPR.getHostId().toString();
            log().config("hostname=%s, hostid=%s", hostname, hostid);
        } catch (EPRException e) {
            log().debug(e);
        }

        try {
            ILicenseManager licMng = getLicenseManager();

            try {
                List<LicAttribute> attrs = Collections.emptyList();
                Version featureVersion = Version.NULL;

                // Locks the base feature with a null version and no attributes; a null feature ID
                // means no license and ends the process with status 1.
                UUID featureId = licMng.lockFeature("egr.eai.server",
                        featureVersion, attrs).getFirst();

                if (featureId == null) {
                    Notification.fatal(log(), i18n("No license for EAI server available."));
                    System.exit(1);
                }
            } catch (ArgumentException e) {
                Notification.fatal(log(), e, i18n("License check failed."));
            }
        } catch (LicenseManagementException e) {
            log().infop(e.getCause(), e.toString());
            Notification.fatal(log(), i18n("License check failed."));
        }
    }

    private long getFileSystemCacheSize() {
        // Disabled feature gives size 0; an empty property gives Long.MAX_VALUE; otherwise the
        // value is parsed with gParseInt and must be positive, e.g. "500" gives 500 and "0" or
        // "-5" is fatal.
        if (!Funcs.isFeatureEnabled(this, "egr.eai.server.ImageCache"))
            return 0;

        String prop = m_appProps.getProperty("egr.eai.fscache.size", "");

        if (prop.isEmpty())
            return Long.MAX_VALUE;

        long size;

        try {
            size = Strings.gParseInt(prop);

            if (size <= 0) {
                Notification.fatal(log(), i18n("The value of the 'egr.eai.fscache.size' property must be positive"));
            }
        } catch (ParseException e) {
            MsgStr msg = i18n("The property 'egr.eai.fscache.size' has an invalid value (%1)");
            Notification.fatal(log(), msg.arg(prop));
            size = 0;
        }

        return size;
    }

    private boolean getFileSystemCacheExtendedAttributesEnabled() {
        return Funcs.isPropertyTrue(this, "egr.eai.fscache.use_extended_attributes");
    }

    private Flags<TransferMode> getFileSystemCacheTransferModes() {
        // Copy is always included and the listed modes are added to it, never removed, e.g.
        // "symlink" gives {Copy, SymbolicLink} and "link" gives {Copy, SymbolicLink, HardLink}.
        Flags<TransferMode> f = TransferMode.Copy.flags();
        String s = m_appProps.getProperty("egr.eai.fscache.transfer_modes", "");
        s = Strings.gTrim(s);

        if (s.isEmpty())
            return f;

        String[] modes = Strings.gSplit(s, ',');

        for (String mode : modes) {
            switch (Strings.gTrim(mode)) {
            case "copy":
                f = f.set(TransferMode.Copy);
                break;
            case "symlink":
                f = f.set(TransferMode.SymbolicLink);
                break;
            case "hardlink":
                f = f.set(TransferMode.HardLink);
                break;
            case "link":
                f = f.set(TransferMode.SymbolicLink, TransferMode.HardLink);
                break;
            default:
                {
                    MsgStr msg = i18n("The property 'egr.eai.fscache.transfer_modes' contains invalid transfer mode '%1'.");
                    Notification.fatal(log(), msg.arg(mode));
                }
                break;
            }
        }

        return f;
    }

    // Turns the configured limit into a licensed one: "unlimited" asks for Integer.MAX_VALUE, and
    // features are then locked from largest capacity down until the request is covered or nothing
    // more can be locked.
    private int getOperationsPerMinute() {
        String prop = m_appProps.getProperty("egr.eai.server.operations_per_minute", "");
        int opm;

        try {
            if (prop.equals("unlimited")) {
                opm = Integer.MAX_VALUE;
            } else {
                opm = Strings.gParseInt(prop);

                if (opm <= 0) {
                    MsgStr msg = i18n("The configured number of operations per minute (property 'egr.eai.server.operations_per_minute') must be greater than zero.");
                    Notification.fatal(log(), msg);
                }
            }
        } catch (ParseException e) {
            MsgStr msg = i18n("The property 'egr.eai.server.operations_per_minute' has an invalid value (%1)");
            Notification.fatal(log(), msg.arg(prop));
            opm = 0;
        }

        try {
            ILicenseManager licMng = getLicenseManager();
            int n = opm;

            for (Pair<ILicenseFeature, Integer> p : getAvailableThroughputLicenses(licMng)) {
                if (n <= 0)
                    break;

                ILicenseFeature f = p.getFirst();
                int c = p.getSecond();

                // Locks copies of the same feature while the remainder still covers its full
                // capacity; e.g. asking 1000 with features of 500 and 200 locks 500 twice and
                // stops at n = 0, while a failed lock moves on to the next feature.
                while (n >= c) {
                    List<LicAttribute> attrs = f.getAttributes();
                    UUID uuid = licMng.lockFeature("egr.eai.server.throughput",
                            Version.NULL, attrs).getFirst();

                    if (uuid == null)
                        break;

                    n -= p.getSecond();

                    // The "1" printed before the attributes is the count of feature copies locked
                    // in this step.
                    log().info("using FEATURE %s %s %s 1%s",
                            f.getName(), f.getVersion().toString(),
                            formatISODate(f.getExpirationDate()),
                            formatAttributes(attrs));
                }
            }

            // Leftover n means a shortfall: none locked at all is fatal; otherwise the limit
            // shrinks to the amount covered, e.g. 1000 requested with only one 500 and two 200
            // available gives 900.
            if (n > 0) {
                if (opm == n)
                    Notification.fatal(log(), i18n("There is no 'egr.eai.server.throughput' license feature available."));

                opm -= n;

                // With "unlimited" the reduced limit is expected, so it is not logged as a config
                // note.
                if (!prop.equals("unlimited"))
                    log().config("throughput limited to %d operations per minute due to insufficient 'egr.eai.server.throughput' license features", opm);
            }
        } catch (EAIException e) {
            Notification.fatal(log(), e, i18n("Failed to fetch license"
                    + " for maximum number of operations per minute"
                    + " (feature egr.eai.server.throughput)."));
        }

        return opm;
    }

    // Pairs each throughput feature with its "operations_per_minute" attribute and sorts them by
    // it, largest first; the greedy allocation in getOperationsPerMinute depends on that order.
    private ArrayList<Pair<ILicenseFeature, Integer>> getAvailableThroughputLicenses(
            ILicenseManager licMng) throws EAIException
    {
        List<? extends ILicenseFeature> features = licMng.getFeatures("egr.eai.server.throughput", Version.NULL);
        ArrayList<Pair<ILicenseFeature, Integer>> result = new ArrayList<>(features.size());

        for (ILicenseFeature f : features) {
            List<LicAttribute> attrs = f.getAttributes();
            int c = -1;

            for (LicAttribute a : attrs) {
                // Only the first matching attribute counts; a value that fails to parse leaves c
                // at -1 and is reported as an invalid value, while no matching attribute at all is
                // reported as missing.
                if (a.getKey().equals("operations_per_minute")) {
                    try {
                        c = Strings.gParseInt(a.getValue());
                    } catch (ParseException shouldNotHappen) {
                    }

                    if (c <= 0) {
                        throw new EAIException("attribute 'operations_per_minute' of license feature 'egr.eai.server.throughput' has an invalid value (%s)",
                                a.getValue());
                    }

                    break;
                }
            }

            if (c < 0) {
                throw new EAIException("attribute 'operations_per_minute'"
                        + " missing for license feature 'egr.eai.server.throughput'");
            }

            result.add(Tuple.create(f, c));
        }

        // Both capacities are positive here, so their difference cannot overflow and the
        // comparator gives a descending order.
        Collections.sort(result, (a, b) -> b.getSecond() - a.getSecond());

        return result;
    }

    // Each supplier reads its field when a lookup happens, so lookups before initialize, or for
    // disabled features, yield null.
    private ServiceMap constructServiceMap() {
        ServiceMap sm = new ServiceMap();

        sm.add(ISessionManager.class, () -> m_sessionMng);
        sm.add(IConfigFileWatchService.class, () -> m_configWatchdog);
        sm.add(IOFMLDataCache.class, () -> m_ofmlDataCache);
        sm.add(IGlobalFileCache.class, () -> m_fileCache);
        sm.add(IDSRCache.class, () -> m_dsrCache);
        sm.add(IManufacturerDatabase.class, () -> m_manuDb);
        sm.add(IDictionaryManager.class, () -> m_dictMng);
        sm.add(IPackageGroupManager.class, () -> m_pkgGrpMng);
        sm.add(IOFMLClassLoaderManager.class, () -> m_ofmlClLdMng.get());
        sm.add(ICurrencyProviderManager.class, () -> m_cyProvMng);
        sm.add(IAuthenticatedUserRegistry.class, () -> m_authUserReg);
        sm.add(IProjectStore.class, () -> m_projStore);
        // Both statistics interfaces map to the same manager, which is null unless the statistics
        // feature was enabled.
        sm.add(IStatsEventManager.class, this::getStatsEventManager);
        sm.add(IStatsEventSink.class, this::getStatsEventManager);

        return sm;
    }

    private IStatsEventManager getStatsEventManager() {
        DispRef<IStatsEventManager> ref = m_statsEventMng;
        return ref != null ? ref.get() : null;
    }

    // Runs before any server instance exists, so errors go to the console log handler; the
    // resource is "egr/eaisvr/EAIServer.config" found by the class's own loader, and its computed
    // checksum must equal the checksum stored as a property.
    private static PropertyFile loadProperties() {
        Class<?> thisClass = EAIServer.class;
        ClassLoader classLoader = thisClass.getClassLoader();
        final String resourceName = thisClass.getName().replace('.', '/') + ".config";

        URL propFileUrl = classLoader.getResource(resourceName);

        if (propFileUrl == null) {
            Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), i18n("resource not found: %1")
                            .arg(resourceName));
            return null;
        }

        try {
            PropertyFile propFile = new PropertyFile();

            propFile.load(propFileUrl);

            if (propFile.getChecksum() != propFile.getChecksumProperty()) {
                Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), i18n("property file checksum mismatch"));
            }

            return propFile;
        } catch (IOException | URISyntaxException | ConfigFile.FormatException e) {
            Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), e, i18n("failed to load property"
                            + " file %1").arg(propFileUrl));
            return null;
        }
    }

    // Reads vendor_key, app_key and version from the "application" section, ignoring other keys; a
    // repeated key overwrites the earlier value, and each of the three must be present.
    private static Triple<String, String, Version> getAppIdentification(
            PropertyFile propFile)
    {
        PropertyFile.Section section = propFile.getSection("application");
        String vendorKey = null, appKey = null;
        Version version = null;

        for (Property p : section.getPropertyList()) {
            switch (p.key) {
            case "vendor_key":
                vendorKey = p.value;

                if (!isValidVendorOrAppKey(vendorKey)) {
                    Notification.fatal(ConsoleLogHandler.getInstance(),
                            LOG_FACILITY.get(), i18n("invalid vendor key: %1")
                                    .arg(vendorKey));
                }

                break;
            case "app_key":
                appKey = p.value;

                if (!isValidVendorOrAppKey(appKey)) {
                    Notification.fatal(ConsoleLogHandler.getInstance(),
                            LOG_FACILITY.get(), i18n("invalid application key: %1")
                                    .arg(appKey));
                }

                break;
            case "version":
                try {
                    version = Version.parse(p.value);
                } catch (ParseException e) {
                    Notification.fatal(ConsoleLogHandler.getInstance(),
                            LOG_FACILITY.get(), i18n("invalid application version: %1")
                                    .arg(p.value));
                }
                break;
            }
        }

        if (vendorKey == null) {
            Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), i18n("no vendor key"));
        }

        if (appKey == null) {
            Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), i18n("no application key"));
        }

        if (version == null) {
            Notification.fatal(ConsoleLogHandler.getInstance(),
                    LOG_FACILITY.get(), i18n("no application version"));
        }

        return new Triple<>(vendorKey, appKey, version);
    }

    // Accepts non-empty strings of ASCII letters, digits, '.', '-' and '_', e.g. "acme-1.x" passes
    // while "" and "a b" fail.
    private static boolean isValidVendorOrAppKey(String s) {
        int len = s.length();

        if (len == 0)
            return false;

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            boolean isOk = CType.isAsciiAlNum(c) || c == '.' || c == '-'
                    || c == '_';

            if (!isOk)
                return false;
        }

        return true;
    }

    private static String formatISODate(DateTime d) {
        // A feature without expiration date is shown as "0000-00-00" in the log line.
        return d != null ? d.formatISODate() : "0000-00-00";
    }

    // Produces " key=value" per attribute; values containing a double quote, space or tab are
    // written in C-string form so the log line stays parseable, e.g. region=EU stays bare.
    private static String formatAttributes(List<LicAttribute> attrs) {
        if (attrs.isEmpty())
            return "";

        final char SP = ' ';

        StringBuilder buf = new StringBuilder();

        for (LicAttribute a : attrs) {
            buf.append(SP).append(a.getKey()).append('=');
            String value = a.getValue();

            if (Strings.gFindFirstOf(value, "\" \t") == -1)
                buf.append(value);
            else
                Strings.gConvertToCString(value, buf);
        }

        return buf.toString();
    }

    private static MsgStr i18n(String text) {
        return Translator.i18n(EAIServer.class, text);
    }

    // Per-service scratch record for createWebServices: endpointList and webService stay fixed,
    // while endpoint and context hold the objects made for the listener being processed.
    private static final class ServiceData {
        final ArrayList<Endpoint> endpointList;
        final BasicWebService<?> webService;
        Endpoint endpoint;
        HttpContext context;

        ServiceData(ArrayList<Endpoint> epl, BasicWebService<?> ws) {
            endpointList = epl;
            webService = ws;
        }
    }

    // Plain HTTP variant; properties use the "egr.eai.server.http" prefix and setup always
    // succeeds.
    private class HttpServerFactory {
        String getPropertyKeyPrefix() {
            return "egr.eai.server.http";
        }

        boolean setup() {
            return true;
        }

        HttpServer create(InetSocketAddress addr) throws IOException {
            // A backlog of 0 lets the JDK pick its default backlog.
            return HttpServer.create(addr, 0);
        }
    }

    private class HttpsServerFactory extends HttpServerFactory {
        /**
         * Set by a successful setup and used by create, so create must only follow a setup that
         * returned true.
         */
        private HttpsConfigurator m_httpsConfig;

        private HttpsServerFactory() {
        }

        @Override
        String getPropertyKeyPrefix() {
            return "egr.eai.server.https";
        }

        @Override
        boolean setup() {
            String propCertFilePath = null;

            try {
                String propKeyPrefix = getPropertyKeyPrefix();

                propCertFilePath = propKeyPrefix + ".keystore_path";
                // The keystore path defaults to "keystore.p12" and is resolved against the etc
                // directory; an absolute configured path replaces that directory.
                String certFilePath = Funcs.getProperty(EAIServer.this,
                        propCertFilePath, "keystore.p12");

                if (certFilePath == null) {
                    log().config("HTTPS: SSL not configured"
                            + " (no %s)", propCertFilePath);
                    return false;
                }

                Path certPath = getEtcDir().resolve(
                        java.nio.file.Paths.get(certFilePath));

                if (!Files.isRegularFile(certPath)) {
                    log().config("HTTPS: SSL not configured"
                            + " (%s not found or not a regular file)",
                            propCertFilePath);
                    return false;
                }

                String propPwdKey = propKeyPrefix + ".keystore_password";
                String pwd = Funcs.getProperty(EAIServer.this,
                        propPwdKey, null);

                // Without a password property HTTPS is left unconfigured rather than loading the
                // keystore with no password.
                if (pwd == null) {
                    log().config("HTTPS: SSL not configured (no %s)", propPwdKey);
                    return false;
                }

                char password[] = pwd.toCharArray();
                // The one PKCS12 keystore serves both as key material and as trust store, with
                // SunX509 managers and a TLS context using the default random source.
                KeyStore ks = KeyStore.getInstance("PKCS12");

                try (InputStream is = Files.newInputStream(certPath)) {
                    ks.load(is, password);
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

                kmf.init(ks, password);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

                tmf.init(ks);

                SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                m_httpsConfig = new HttpsConfigurator(sslContext);

                return true;
            } catch (InvalidPathException e) {
                log().err(e, "HTTPS: configured %s is not a valid path",
                        propCertFilePath);
                return false;
            } catch (IOException e) {
                log().err(e, "HTTPS: failed to read %s", propCertFilePath);
                return false;
            } catch (GeneralSecurityException e) {
                log().err(e, "HTTPS: SSL setup failed");
                return false;
            }
        }

        @Override
        HttpServer create(InetSocketAddress addr) throws IOException {
            HttpsServer httpsServer = HttpsServer.create(addr, 0);

            httpsServer.setHttpsConfigurator(m_httpsConfig);

            return httpsServer;
        }
    }
}
