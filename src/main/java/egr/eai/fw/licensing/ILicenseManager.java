package egr.eai.fw.licensing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.Version;
import egr.generic.Pair;

import java.util.List;
import java.util.UUID;

/**
 * Every UUID returned by lockFeature is the only handle for releaseFeature, so each successful
 * lock should be released with that exact token. maxVersion_ is inclusive in both lockFeature and
 * getFeatures. getFeatures returns a read-only list that may be empty. setLicenseClassFilter
 * applies only to features acquired after the call, and null clears it. Only the short lockFeature
 * overload declares ArgumentException; the overload taking keys and hostname does not.
 */
public interface ILicenseManager
{
	// Public methods
	/**
	 * Try to lock feature for given set of keys, version and attributes.
	 *
	 * @param featureName_
	 *           feature name to lock
	 *
	 * @param maxVersion_
	 *           maximum version (up to and including) that can be checked out
	 *
	 * @param attributes_
	 *           additional client-side attributes to use in feature matching
	 *
	 * @return pair of unique <code>UUID</code> locking token and the locked feature.
	 */
	Pair<UUID, ILicenseFeature> lockFeature(String featureName_, Version maxVersion_, List<LicAttribute> attributes_)
		throws ArgumentException, LicenseManagerCommunicationException;

	/**
	 * Try to lock feature for given application and vendor keys, hostname, version, and attributes.
	 *
	 * <p>
	 * Note: this method is useful for local license managers and vendor adapters. Client applications should <b>NOT</b>
	 * <em>require</em> this method as the keys and hostname will not normally be available.
	 * </p>
	 *
	 * @param featureName_
	 *           feature name to lock
	 *
	 * @param applicationKey_
	 *           application key
	 *
	 * @param vendorKey_
	 *           primary vendor key
	 *
	 * @param hostname_
	 *           hostname of locking software
	 *
	 * @param maxVersion_
	 *           maximum version (up to and including) that can be checked out
	 *
	 * @param attributes_
	 *           additional client-side attributes to use in feature matching
	 *
	 * @return pair of unique <code>UUID</code> locking token and the locked feature.
	 */
	Pair<UUID, ILicenseFeature> lockFeature(String featureName_, String applicationKey_, String vendorKey_, String hostname_, Version maxVersion_, List<LicAttribute> attributes_)
		throws LicenseManagerCommunicationException;

	/**
	 * Release successfully locked feature (as identified by the <code>UUID</code> returned from <code>lockFeature()</code>).
	 *
	 * @param lockId_
	 *           lock token
	 */
	void releaseFeature(UUID lockId_) throws LicenseManagerCommunicationException;

	/**
	 * Get an immutable list of available and reserved features for the given feature name and version, using the default application
	 * and vendor keys as well as the current local hostname.
	 *
	 * @param featureName_
	 *           feature name to lookup
	 *
	 * @param maxVersion_
	 *           maximum version (inclusive) to match
	 *
	 * @return read only, immutable list of maching feature instances; this may be an empty list.
	 */
	List<? extends ILicenseFeature> getFeatures(String featureName_, Version maxVersion_) throws LicenseManagerCommunicationException;

	/**
	 * Get an immutable list of available and reserved features for the given application and vendor keys, hostname, feature
	 * name and version.
	 *
	 * @param featureName_
	 *           feature name to lookup
	 *
	 * @param applicationKey_
	 *           application key for client
	 *
	 * @param vendorKey_
	 *           primary vendor key for client
	 *
	 * @param hostname_
	 *           host name of client
	 *
	 * @param maxVersion_
	 *           maximum version (inclusive) to match
	 *
	 * @return read only, immutable list of maching feature instances; this may be an empty list.
	 */
	List<? extends ILicenseFeature> getFeatures(String featureName_, String applicationKey_, String vendorKey_,
		String hostname_, Version maxVersion_) throws LicenseManagerCommunicationException;

	/**
	 * Apply a license class filter to this license manager. All subsequently acquired features (via <code>getFeatures()</code>,
	 * <code>lockFeature()</code> or other means) must then have <code>getLicenseClass()</code> return the same string.
	 * If <code>null</code> is passed, the license class filter will be cleared.
	 *
	 * @param filter_ license class filter for the features acquired from this point on.
	 */
	void setLicenseClassFilter(String filter_);
}
