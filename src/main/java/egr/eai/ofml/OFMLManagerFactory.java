/*
 * Creates OFML manager instances through a pluggable factory: the static newInstance call asks a
 * shared loader for the concrete factory subclass and hands it all six managers unchanged,
 * returning the manager as a DispRef.
 */
package egr.eai.ofml;

import egr.eai.dsr.IPackageManager;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.project.IProject;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class OFMLManagerFactory extends FactoryBase {
    /**
     * Shared by every newInstance call; each call asks it for the factory again rather than
     * caching one here.
     */
    private static final FactoryLoader<OFMLManagerFactory> s_loader =
            new FactoryLoader<>(OFMLManagerFactory.class);

    protected OFMLManagerFactory() {
    }

    /**
     * Concrete subclasses build the manager here and receive exactly the arguments passed to
     * newInstance.
     */
    protected abstract DispRef<IOFMLManager> _newInstance(
            IProject project,
            IPackageManager pkgMng,
            IOFMLDatabaseManager ofmlDbMng,
            IOCDProductDbManager ocdDbMng,
            IOAMDatabaseManager oamDbMng,
            IOFMLPriceProfileManager pprMng);

    public static DispRef<IOFMLManager> newInstance(
            final IProject project,
            final IPackageManager pkgMng,
            final IOFMLDatabaseManager ofmlDbMng,
            final IOCDProductDbManager ocdDbMng,
            final IOAMDatabaseManager oamDbMng,
            final IOFMLPriceProfileManager pprMng) {
        return s_loader.getFactory()._newInstance(project, pkgMng, ofmlDbMng, ocdDbMng, oamDbMng, pprMng);
    }
}
