package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;

import java.nio.file.Path;

/**
 * OFML data cache.
 */
final class OFMLDataCache implements IOFMLDataCache {

    private final IApplication m_app;
    private final IDataStore m_dataStore;


    /**
     * Creates a new OFML data cache object.
     *
     * @param app  application
     */
    private OFMLDataCache(IApplication app) throws DataStoreException {
        // The store named "ofml" lives in the user application directory. The backend comes from
        // the property "egr.eai.server.odc.backend" and defaults to "bdb".
        Path dir = app.getUserAppDir();

        String backendName = Funcs.getProperty(app, "egr.eai.server.odc.backend", "bdb");
        IDataStore dataStore = DataStoreFactory.newInstance(app, backendName, dir, "ofml");

        m_app = app;
        m_dataStore = dataStore;
    }


    /**
     * Creates a new OFML data cache object.
     *
     * @param app  application
     * @return  OFML data cache object, or {@code null} if an error occurs
     */
    static OFMLDataCache newInstance(IApplication app) {
        // Logs the DataStoreException and returns null, so callers must handle a missing cache.
        try {
            return new OFMLDataCache(app);
        }
        catch (DataStoreException e) {
            ILogger log = Logger.get(app, LOG_FACILITY.get());
            log.err(e, "failed to initialize OFML data cache");
            return null;
        }
    }


    @Override
    public IDataStore getDataStore() {
        return m_dataStore;
    }

}
