/*
 * Named startup configuration that bundles its startup file, locale, configuration data per class,
 * and the managers for packages, catalogs, materials, OFML, OAM, OCD and ODB databases, price
 * profiles and rendering setups.
 */
package egr.eai.fw;

import egr.eai.dsr.IPackageManager;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ppr.IOFMLPriceProfileManager;

import java.util.function.Supplier;

public interface IStartupConfig
{
    String getName();
    IStartupFile getStartupFile();
    /**
     * The configuration's own locale, reached separately from ISession.getLocale.
     */
    ILocale getLocale();
    <T> T getConfigurationData(final Class<T> dataClass, final Supplier<T> instantiator);
    IPackageManager getPackageManager();
    ICatalogManager getCatalogManager();
    IMaterialManager getMaterialManager();

    IOFMLDatabaseManager getOFMLDatabaseManager();
    IOAMDatabaseManager getOAMDatabaseManager();
    IOCDProductDbManager getOCDProductDbManager();
    IODBManager getODBManager();
    IOFMLPriceProfileManager getOFMLPriceProfileManager();
    IRenderingSetupManager getRenderingSetupManager();
}
