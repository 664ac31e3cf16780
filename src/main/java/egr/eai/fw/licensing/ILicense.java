package egr.eai.fw.licensing;

import egr.epr.HostId;

/**
 * getEnablerCode returns an EnablerCode, whose get() hands out copies of its ten bytes.
 */
public interface ILicense
{
	// Public methods
	LicenseKey getLicenseKey();

	String getHostname();

	HostId getHostId();

	String getApplicationKey();

	String getVendorKey();

	/**
	 * Get the <code>license class</code> of this license. The <code>license class</code> is an arbitrary string
	 * associated with the <i>primary vendor key</i> for a product. The <code>license class</code> string can be used
	 * to indicate a group of related features, a common feature set or some other entitlement grouping.
	 *
	 * @return the <code>license class</code> of this license.
	 */
	String getLicenseClass();

	EnablerCode getEnablerCode();

	boolean checkEnablerCode();

	void updateEnablerCode();

	String formatString();
}
