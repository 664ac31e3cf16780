/*
 * Declares the local license manager's operations. It reloads licenses and takes a GF context and
 * a package manager. It reads a license from a database connection. It loads license templates and
 * builds a license from a template given a key, an enabler code and an expiration date.
 */
package egr.eai.fw.licensing;

import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.gf.IGFContext;
import egr.generic.DateTime;

import java.io.IOException;
import java.sql.Connection;

//======================================================================================================================
// license manager interface.
/**
 * {@link IDefaultLicenseManager} is the interface for the local license manager that integrates
 * with GFC.
 */
public interface IDefaultLicenseManager // checkstyle: resume
{
	void reloadLicenses() throws LicenseManagerInitializationException;

	void setGFContext(IGFContext gfc_);

	void setPackageManager(IPackageManager pkgmgr_);

	ILicense loadLicenseFromDB(Connection conn_, String dbDomain_) throws ArgumentException, LicenseDatabaseException;

	void loadLicenseTemplates() throws LicenseTemplateDirectoryException;

	boolean isLicenseTemplateAvailable(LicenseKey key_);

	/**
	 * The boolean result and the directory and I/O exceptions are separate outcomes;
	 * isLicenseTemplateAvailable checks a key against the loaded templates.
	 */
	boolean makeLicenseFromTemplate(LicenseKey key_, EnablerCode enablerCode_, DateTime expirationDate_) throws LicenseDirectoryException, IOException;
}
