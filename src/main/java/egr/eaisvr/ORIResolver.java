package egr.eaisvr;

import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.dsr.IPackageManager;
import egr.eai.gf.DataCategory;
import egr.eai.http.IOFMLDataServer;
import egr.eai.server.ServerBase;
import egr.eai.util.DefaultORIResolver;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

/**
 * Standard generator for OFML resource identifiers (ORI).
 *
 */
final class ORIResolver extends DefaultORIResolver {

    /**
     * OFML data server. (Not null.)
     */
    private final IOFMLDataServer m_dataServer;

    /**
     * Server base to include in URLs. (Not null.)
     */
    private final ServerBase m_serverBase;


    /**
     * Creates a new {@code ORIResolver} object.
     *
     * @param pkgManager  package manager
     * @param dataServer  OFML data server
     * @param serverBase  server base to include in URLs
     */
    ORIResolver(IPackageManager pkgManager, IOFMLDataServer dataServer, ServerBase serverBase) {
        super(pkgManager);
        // These checks run only when assertions are enabled; otherwise null arguments are not
        // rejected here.
        assert dataServer != null;
        assert serverBase != null;
        m_dataServer = dataServer;
        m_serverBase = serverBase;
    }


    /**
     * Static factory method.
     *
     * @param session     session whose server provides the OFML data server
     * @param pkgManager  package manager
     * @param expSetup    export setup
     *
     * @return  ORI resolver
     */
    static ORIResolver newInstance(Session session, IPackageManager pkgManager, IGeometryExportSetup expSetup) {
        IOFMLDataServer dataServer = session.getEAIServer().getOfmlDataServer();
        ServerBase serverBase = expSetup.getServerBase();

        ORIResolver oriResolver = new ORIResolver(pkgManager, dataServer, serverBase);

        // An empty extension list from the export setup leaves the resolver's existing setting for
        // that category untouched instead of clearing it.
        List<String> ext = expSetup.getGeometryExtensions();
        if (!ext.isEmpty())
            oriResolver.setExtensions(DataCategory.Geometry, ext);
        ext = expSetup.getImageExtensions();
        if (!ext.isEmpty())
            oriResolver.setExtensions(DataCategory.Image, ext);

        return oriResolver;
    }


    /**
     * Always requests a full-path URL from the data server, built on the export setup's server
     * base.
     */
    @Override
    protected URI convertPathToURI(DataCategory category, Path path) {
        return m_dataServer.getClientAccessibleURL(m_serverBase, path, true);
    }

}
