/*
 * Builds an EAIServer for tests in a temporary root and brings it to the state the control server,
 * web services and sessions need. initialize creates the bin, lib, etc and var directories and
 * constructs the server from EAIServer.getCtorParams under a US default locale. It then runs the
 * server's own initialize with console logging and creates the session manager. startHttp must run
 * before anything served over HTTP: it picks a free loopback port, records it and the listen
 * address as command-line properties, and fills private EAIServer fields by reflection before
 * starting the HTTP servers. tryGetAppService answers a project store set by setProjectStore and a
 * lazily made OFML data cache before deferring to EAIServer.
 */
package egr.eaisvr;

import egr.eai.basket.currency.CurrencyProviderManagerFactory;
import egr.eai.dsr.DSRCacheFactory;
import egr.eai.fw.IAppProperties;
import egr.eai.fw.IService;
import egr.eai.fw.app.PropertyFile;
import egr.eai.fw.app.ThroughputThrottle;
import egr.eai.fw.fscache.GlobalFileCacheFactory;
import egr.eai.fw.fscache.IGlobalFileCacheConfig;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.product.ppr.OFMLPriceProfileCacheFactory;
import egr.eai.project.store.IProjectStore;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;
import egr.generic.Flags;
import egr.generic.Quintuple;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * For the tests: the server in the state that EAIServer.initialize leaves it in once the licence
 * check is behind it, as far as the control server and the RPC programs use it. Its root is a
 * temporary directory with bin, lib, etc and var, and it logs to the console.
 */
final class CheckedServer extends EAIServer {

    /**
     * Wraps the fifth constructor parameter; startHttp adds command-line properties to it, and
     * getProperties returns it in place of EAIServer's own properties.
     */
    private final AppProperties m_props;
    /**
     * Created once in the constructor; startHttp also writes it into EAIServer's own
     * m_sessionCacheDir so both views name the same directory.
     */
    private final Path m_sessionCacheDir;
    /**
     * Set by initialize only after the server's own initialize has run; startHttp copies it into
     * EAIServer, so it must be set before startHttp is called.
     */
    private SessionManager m_sessionMng;
    /**
     * Stays null unless setProjectStore is called, and while null a request for IProjectStore
     * falls through to EAIServer.
     */
    private IProjectStore m_projStore;
    /**
     * Null until the first request for IOFMLDataCache, then reused for every later request.
     */
    private OFMLDataCache m_ofmlDataCache;

    private CheckedServer(Path root, Quintuple<Path, String, String, Version, PropertyFile> p)
            throws Exception {
        // The quintuple's first element is not passed on; root takes its place.
        super(root, p.getSecond(), p.getThird(), p.getFourth());
        m_props = new AppProperties(this, p.getFifth());
        // createDirectories also creates var if needed and does nothing when the directory already
        // exists.
        m_sessionCacheDir = Files.createDirectories(root.resolve("var/session-cache"));
    }

    static CheckedServer initialize(Path root) throws Exception {
        // Makes FactoryLoader use the loader of the test classes, which all factory calls below
        // then go through.
        FactoryLoader.setClassLoader(CheckedServer.class.getClassLoader());
        for (String dir : List.of("bin", "lib", "etc", "var")) {
            Files.createDirectories(root.resolve(dir));
        }
        // The application's default currency comes from the locale, which must name a country.
        final Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        final CheckedServer server;
        try {
            server = new CheckedServer(root, EAIServer.getCtorParams());
        } finally {
            // Restored right after construction, so the session manager and later calls run under
            // the JVM's own default locale.
            Locale.setDefault(old);
        }
        server.initialize(new ArrayList<>(List.of("-log", "cons")));
        // Both caches are built from the already initialized server; get() unwraps what the price
        // profile factory returns.
        server.m_sessionMng = new SessionManager(server, DSRCacheFactory.newInstance(server),
                OFMLPriceProfileCacheFactory.newInstance(server).get());
        return server;
    }

    void setProjectStore(IProjectStore projStore) {
        m_projStore = projStore;
    }

    @Override
    public IAppProperties getProperties() {
        return m_props;
    }

    @Override
    Path getSessionCacheDir() {
        return m_sessionCacheDir;
    }

    @Override
    public <T extends IService> T tryGetAppService(Class<T> serviceClass) {
        // The identity check answers only a request for exactly IProjectStore, not for its
        // subtypes or supertypes.
        if (serviceClass == IProjectStore.class && m_projStore != null) {
            return serviceClass.cast(m_projStore);
        }
        // made on first use (catalogs keep their data in it), as EAIServer.initialize makes it
        if (serviceClass == IOFMLDataCache.class) {
            if (m_ofmlDataCache == null) {
                m_ofmlDataCache = OFMLDataCache.newInstance(this);
            }
            return serviceClass.cast(m_ofmlDataCache);
        }
        return super.tryGetAppService(serviceClass);
    }

    /**
     * Starts the HTTP servers on 127.0.0.1 and a free port and publishes the web services on them
     * as EAIServer.run does, without the control server and the plug-ins; returns the port.
     */
    int startWebServices() throws Exception {
        // The throttle gets the largest int as its limit, and startHttp has already set the port
        // and fields the services use.
        createWebServices(startHttp(), ThroughputThrottle.newInstance(Integer.MAX_VALUE));
        // The first HTTP server is the one bound to the port startHttp chose, so its address
        // reports that port.
        return getHttpServers().get(0).getAddress().getPort();
    }

    /**
     * Starts the HTTP servers on 127.0.0.1 and a free port as EAIServer.run does first, with the
     * OFML data server and the file server of the session and geometry caches; returns the server
     * base path. The fields that EAIServer.initialize sets and that these use are set here: the
     * startup file etc/startup/server.cfg, the cache directories, the session manager, the currency
     * provider manager and the global file cache.
     */
    String startHttp() throws Exception {
        final int port;
        // Port 0 asks for any free port on the loopback address; the socket closes when the block
        // ends, leaving the port for the HTTP server.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        m_props.setCmdLineProperty("egr.eai.server.http.port", Integer.toString(port));
        m_props.setCmdLineProperty("egr.eai.server.http.listen", "127.0.0.1");
        // No licence grants the image cache, so the global file cache keeps nothing.
        final IGlobalFileCacheConfig cacheConfig = new IGlobalFileCacheConfig() {
            public long getCacheSize() { return 0; }
            public Path getCacheDirectory() { return null; }
            public boolean isSharedCache() { return false; }
            public boolean getExtendedAttributesEnabled() { return false; }
            public Flags<TransferMode> getTransferModes() { return TransferMode.Copy.flags(); }
        };
        // Map.of rejects null values, so every value here, m_sessionMng included, must be non-null
        // or this line throws NullPointerException.
        final Map<String, Object> fields = Map.of(
                "m_startup", new ApplicationStartupFile(this, getRootDir(), Path.of("server.cfg")),
                "m_sessionCacheDir", m_sessionCacheDir,
                "m_geometryCacheDir",
                Files.createDirectories(getRootDir().resolve("var/geometry-cache")),
                "m_sessionMng", m_sessionMng,
                "m_cyProvMng", CurrencyProviderManagerFactory.newInstance(this),
                "m_fileCache", GlobalFileCacheFactory.newInstance(this, cacheConfig));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // getDeclaredField searches EAIServer alone, so a field renamed or moved there makes
            // this throw NoSuchFieldException.
            final Field f = EAIServer.class.getDeclaredField(field.getKey());
            f.setAccessible(true);
            f.set(this, field.getValue());
        }
        // The HTTP servers read the port and listen properties set above and the fields just
        // injected.
        return startHttpServers();
    }

    SessionManager sessionManager() {
        return m_sessionMng;
    }
}
