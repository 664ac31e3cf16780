package egr.eai.fw.licensing;

import egr.eai.types.Version;
import egr.generic.DateTime;

import java.util.List;

/**
 * getAttributes uses the same LicAttribute key-value type that ILicenseManager.lockFeature takes
 * for matching.
 */
public interface ILicenseFeature
{
	// Public methods
	String getName();

	Version getFromVersion();

	Version getVersion();

	/**
	 * Get the expiration date of this feature.
	 *
	 * @return <code>DateTime</code> representing the feature expiration date.
	 */
	DateTime getExpirationDate();

	int getNumLicenses();

	List<LicAttribute> getAttributes();

	/**
	 * Get the <code>license class</code> of this license. The <code>license class</code> is an arbitrary string
	 * associated with the <i>primary vendor key</i> for a product. The <code>license class</code> string can be used
	 * to indicate a group of related features, a common feature set or some other entitlement grouping.
	 *
	 * @return the <code>license class</code> of this license.
	 */
	String getLicenseClass();
}
