/*
 * Static entry points that obtain a concrete LicenseManagerFactory from s_loader and have it
 * create a license manager or a license manager client.
 */
package egr.eai.fw.licensing;

import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract
class LicenseManagerFactory extends FactoryBase {
	protected LicenseManagerFactory() {
	}
	
	protected abstract ILicenseManager        _newLicenseManager();
	protected abstract ILicenseManagerClient  _newLicenseManagerClient();
	
	public static ILicenseManager newLicenseManager() {
		// Each call asks s_loader for the factory again; how that factory is found is up to
		// FactoryLoader.
		return s_loader.getFactory()._newLicenseManager();
	}
	
	public static ILicenseManagerClient newLicenseManagerClient() {
		return s_loader.getFactory()._newLicenseManagerClient();
	}
	
	private static final FactoryLoader<LicenseManagerFactory> s_loader =
		new FactoryLoader<LicenseManagerFactory>(LicenseManagerFactory.class);
}
