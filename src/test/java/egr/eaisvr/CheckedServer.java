package egr.eaisvr;

import egr.eai.dsr.DSRCacheFactory;
import egr.eai.fw.IAppProperties;
import egr.eai.fw.IService;
import egr.eai.fw.app.PropertyFile;
import egr.eai.product.ppr.OFMLPriceProfileCacheFactory;
import egr.eai.project.store.IProjectStore;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;
import egr.generic.Quintuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * For the tests: the server in the state that EAIServer.initialize leaves it in once the licence
 * check is behind it, as far as the control server and the RPC programs use it. Its root is a
 * temporary directory with bin, lib, etc and var, and it logs to the console.
 */
final class CheckedServer extends EAIServer {

    private final AppProperties m_props;
    private final Path m_sessionCacheDir;
    private SessionManager m_sessionMng;
    private IProjectStore m_projStore;

    private CheckedServer(Path root, Quintuple<Path, String, String, Version, PropertyFile> p)
            throws Exception {
        super(root, p.getSecond(), p.getThird(), p.getFourth());
        m_props = new AppProperties(this, p.getFifth());
        m_sessionCacheDir = Files.createDirectories(root.resolve("var/session-cache"));
    }

    static CheckedServer initialize(Path root) throws Exception {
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
            Locale.setDefault(old);
        }
        server.initialize(new ArrayList<>(List.of("-log", "cons")));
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
        if (serviceClass == IProjectStore.class && m_projStore != null) {
            return serviceClass.cast(m_projStore);
        }
        return super.tryGetAppService(serviceClass);
    }

    SessionManager sessionManager() {
        return m_sessionMng;
    }
}
