/*
 * Supplies the concrete license manager and license manager client to LicenseManagerFactory,
 * creating a new instance on each call.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.ILicenseManagerClient;
import egr.eai.fw.licensing.LicenseManagerFactory;

public class LicenseManagerFactoryImpl extends LicenseManagerFactory
{
	protected ILicenseManager _newLicenseManager () { return new LicenseManager(); }

	protected ILicenseManagerClient _newLicenseManagerClient () { return new LicenseManagerClient(); }
}
