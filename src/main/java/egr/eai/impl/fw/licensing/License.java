/*
 * Holds one license: a key, an optional host binding, application and vendor keys, an optional
 * class, feature entries and an enabler code, which is an MD5-based digest over all of these. The
 * private load routine reads a license or template file line by line. It sends each keyword line
 * to a parse method that fills a field, checks a host or dongle binding against the local machine,
 * and verifies the enabler code as soon as the ENABLER_CODE line is read. For templates, the
 * caller's key is set after parsing, and the enabler code is recomputed and compared with the one
 * supplied. mergeFeatures folds INCREMENT and UPDATE entries into matching FEATURE entries, and
 * getFeature and getFeatures select features by name, version and expiry; formatString writes the
 * fields back in the keyword layout load reads.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.exceptions.EAIException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.licensing.EnablerCode;
import egr.eai.fw.licensing.ILicense;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseKey;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.epr.EPR;
import egr.epr.EPRException;
import egr.epr.HostId;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Class representing a license.
 */
class License implements ILicense, Cloneable {
	/**
	 * Application to which this license applies.
	 */
	private final IApplication m_app;

	/**
	 * Whether this license is locked and cannot be modified.
	 */
	private final boolean m_rdOnly;

	/**
	 * The license key.
	 */
	private LicenseKey m_licenseKey;

	/**
	 * The hostname for which this license is valid.  This
	 * will be null if the license is keyed to a dongle.
	 */
	private String m_hostname;

	/**
	 * The host identity for which this license is valid.
	 * This will be null if the license is keyed to a dongle.
	 */
	private HostId m_hostId;

	/**
	 * The key for the application to which this license
	 * applies.
	 */
	private String m_appKey;

	/**
	 * The key for the vendor associated with this license.
	 */
	private String m_vendorKey;

	/**
	 * The license class.
	 */
	private String m_licenseClass;

	/**
	 * The enabler code used to enable this license and
	 * verify the license hasn't been altered.
	 */
	private EnablerCode m_enablerCode;

	/**
	 * List of feature lines contained in the license.
	 */
	private final ArrayList<Feature> m_features = new ArrayList<>();

	/**
	 * Secret key added to the digest from which the
	 * enabler code is computed.
	 */
	private static final byte[] s_signKey = {
		( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00,
		( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00,
	};

	/**
	 * Creates an new empty license.
	 *
	 * @param app
	 * 		Application context.
	 * @param rdOnly
	 * 		Indicates whether the new license object should
	 * 		be read-only.
	 *
	 * @throws NullArgumentException
	 * 		<i>app</i> was <b>null</b>.
	 */
	License(IApplication app, boolean rdOnly) {
		// Only the application is required here; every other field starts null and is filled by
		// load or loadTemplate, so isValid stays false until enough lines have been parsed.
		if (app == null)
			throw new NullArgumentException("app");

		m_app = app;
		m_rdOnly = rdOnly;
	}

	/**
	 * Creates a new license containing the specified
	 * values.
	 *
	 * @param app
	 * 		Application context.
	 * @param rdOnly
	 * 		Indicates whether the new license object should
	 * 		be read-only.
	 * @param licenseKey
	 * 		License key.
	 * @param hostname
	 * 		Hostname to which the license is keyed or
	 * 		<b>null</b> if the license is keyed to a
	 * 		dongle.
	 * @param hostId
	 * 		Host identity to which the license is keyed
	 * 		or <b>null</b> if the license is keyed to a
	 * 		dongle.
	 * @param appKey
	 * 		Key used by the application to identify
	 * 		itself.
	 * @param vendorKey
	 * 		Vendor key associated with the license.
	 * @param licenseClass
	 * 		Content class for the license.
	 * @param enablerCode
	 * 		Enabler code used to enable the license
	 * 		and verify it hasn't been modified.
	 *
	 * @throws NullArgumentException
	 * 		<i>app</i> was <b>null</b>.
	 */
	License(IApplication app, boolean rdOnly, LicenseKey licenseKey, String hostname, HostId hostId, String appKey, String vendorKey, String licenseClass,
					EnablerCode enablerCode) {
		// The values are stored as given without checking; isValid reports whether they form a
		// complete license, and computeEnablerCode reads them directly.
		if (app == null)
			throw new NullArgumentException("app");

		m_app = app;
		m_rdOnly = rdOnly;
		m_licenseKey = licenseKey;
		m_hostname = hostname;
		m_hostId = hostId;
		m_appKey = appKey;
		m_vendorKey = vendorKey;
		m_licenseClass = licenseClass;
		m_enablerCode = enablerCode;
	}

	/**
	 * Creates an independent replica of this license.
	 *
	 * @return
	 *		The new license.
	 */
	@Override
	public License clone() {
		try {
			License lic = (License) super.clone();

			ListIterator<Feature> liter = m_features.listIterator();
			while (liter.hasNext())
				liter.set(liter.next().clone());

			return lic;
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so super.clone cannot throw here; the AssertionError only
			// marks the branch as unreachable.
			throw new AssertionError(e);
		}
	}

	/**
	 * Determines if this license contains all the required
	 * elements.
	 *
	 * @return
	 * 		<b>true</b> if this license is valid and
	 * 		<b>false</b> if not.
	 */
	public boolean isValid() {
		// A complete license needs the key, both keys and the enabler code, while the class stays
		// optional and every feature must itself report valid.
		if (m_licenseKey == null)
			return false;

		// Hostname and host id must be both set or both null; a HOST line in a license file sets
		// both, a license without one leaves both null, and formatString relies on this when it
		// prints the hostname next to the host id.
		if ((m_hostname == null) != (m_hostId == null))
			return false;

		if (m_appKey == null || m_vendorKey == null)
			return false;

		if (m_enablerCode == null)
			return false;

		for (var f : m_features)
			if (!f.isValid())
				return false;

		return true;
	}

	/**
	 * Gets this license's key.
	 *
	 * @return
	 *		The license key.
	 */
	public LicenseKey getLicenseKey() {
		return m_licenseKey;
	}

	/**
	 * Gets this license's hostname.
	 *
	 * @return
	 *		The hostname for which this license is valid.
	 *		This will be null if this license is keyed to
	 *		a dongle.
	 */
	public String getHostname() {
		return m_hostname;
	}

	/**
	 * Gets this license's hostid.
	 *
	 * @return
	 *		The host identity for which this license is
	 *		valid.  This will be null if this license is
	 *		keyed to a dongle.
	 */
	public HostId getHostId() {
		return m_hostId;
	}

	/**
	 * Gets this license's application key.
	 *
	 * @return
	 *		The application key.
	 */
	public String getApplicationKey() {
		return m_appKey;
	}

	/**
	 * Gets this license's vendor key.
	 *
	 * @return
	 *		The vendor key.
	 */
	public String getVendorKey() {
		return m_vendorKey;
	}

	/**
	 * Gets this license's content class.
	 *
	 * @return
     * 		The license class.
	 */
	public String getLicenseClass() {
		return m_licenseClass;
	}

	/**
	 * Gets this license's enabler code.
	 *
	 * @return
	 *		The enabler code.
	 */
	@Override
	public EnablerCode getEnablerCode() {
		return m_enablerCode;
	}

	/**
	 * Checks the enabler code of this license against
	 * the one calculated for the current license
	 * contents.
	 *
	 * @return
	 *		<b>true</b> if the enabler code calculated for
	 *		the license contents matches the enabler code
	 *		of the license and <b>false</b> if they don't.
	 */
	public boolean checkEnablerCode() {
		EnablerCode ec = computeEnablerCode();
		// The digest is recomputed from the current fields, so any change to key, host, keys,
		// class or features since the code was read or updated makes this comparison fail.
		return ec.equals(m_enablerCode);
	}

	/**
	 * Updates the enabler signature in the license key
	 * with the calculated signature for the current
	 * license contents.
	 */
	@Override
	public void updateEnablerCode() {
		// Call this after changing any field or feature; otherwise checkEnablerCode fails, and so
		// does parseEnablerCode when the formatted text is loaded again.
		m_enablerCode = computeEnablerCode();
	}

	/**
	 * Formats this license as a string.
	 *
	 * @return
	 *		The formatted license or <b>null</b> if this
	 *		license is not valid.
	 */
	public String formatString() {
		// Returning null for an incomplete license lets the appends below assume the key, both
		// keys and the enabler code are set.
		if (!isValid())
			return null;

		var sb = new StringBuilder(1024);

		// Lines are written in the order load accepts, with ENABLER_CODE last because load ignores
		// anything after it.
		sb.append("LICENSE ").append(m_licenseKey.formatString()).append('\n');
		// HOST is written only when a host id exists; isValid has already ensured the hostname is
		// set too.
		if (m_hostId != null)
			sb.append("HOST ").append(m_hostname).append(' ').append(m_hostId.formatString()).append('\n');
		sb.append("APPLICATION ").append(m_appKey).append('\n');
		sb.append("VENDOR ").append(m_vendorKey).append('\n');
		if (m_licenseClass != null)
			sb.append("CLASS ").append(m_licenseClass).append('\n');

		for (var f : m_features)
			sb.append(f.formatString()).append('\n');

		sb.append("ENABLER_CODE ").append(m_enablerCode.formatString()).append('\n');

		return sb.toString();
	}

	/**
	 * Gets a read-only list of this license's features.
	 *
	 * @return
     * 		List of features contained in this license.
	 */
	List<Feature> getFeatures() {
		// The wrapper blocks adding or removing entries, but the Feature objects handed out are
		// the ones this license holds.
		return Collections.unmodifiableList(m_features);
	}

	/**
	 * Gets a feature with specified name, version, and
	 * attributes contained in this license, if it
	 * exists.
	 *
	 * @param name
	 * 		Feature name.
	 * @param version
	 * 		Feature version.
	 * @param attrs
	 * 		Feature attributes.
	 *
	 * @return
	 * 		The feature that best matches the specified
	 * 		name, version, and attributes with unexpired
	 * 		licenses available or <b>null</b> if no such
	 * 		feature exists.
	 */
	Feature getFeature(String name, Version version, List<LicAttribute> attrs) {
		// ret is the best candidate so far; its availability and expiration are kept beside it so
		// each later match is compared against these values.
		Feature ret = null;
		boolean retAvail = false;
		DateTime retExp = null;

		for (var f : m_features) {
			if (f.getType() != FeatureType.Feature)
				continue;

			// name must not be null, since it is the receiver of equals.
			if (!name.equals(f.getName()))
				continue;

			// Versions more than one step apart are
			// considered incompatible.
			if (Math.abs(version.compareTo(f.getVersion())) > 1)
				continue;

			// List equality compares element by element in order, so the same attributes listed in
			// another order do not match.
			if (!attrs.equals(f.getAttributes()))
				continue;

			// Use the feature that's available
			// if one is available.
			boolean fAvail = f.hasAvailableLicenses();
			// Preference, traced: A, unavailable and expiring on day 20, is taken first; B,
			// available and expiring on day 10, replaces it because availability beats expiry. An
			// available entry with no expiration ends the search at once.
			DateTime fExp = f.getExpirationDate();

			// Return immediately if an unexpiring feature
			// with available licenses is found.
			if (fAvail && fExp == null)
				return f;

			// First pass.
			if (ret == null) {
				// The first matching entry becomes the candidate whatever its availability or
				// expiration.
				ret = f;
				retAvail = fAvail;
				retExp = fExp;
				continue;
			}

			// If the current best match doesn't have
			// any available licenses and the new one
			// does, prefer the new one.
			if (!retAvail && fAvail) {
				// Availability outranks expiration, so an available entry replaces an unavailable
				// one even if it expires sooner.
				ret = f;
				retAvail = fAvail;
				retExp = fExp;
				continue;
			}

			// If the availability matches, compare
			// expirations.
			if (retAvail == fAvail) {
				assert retExp != null;

				// Prefer the new one if it expires
				// later than the current one.
				if (retExp.compareTo(fExp) < 0) {
					// Only a strictly later expiration replaces the candidate, so on equal dates
					// the earlier list entry is kept; an available candidate is never displaced by
					// an unavailable entry because no branch handles that case.
					ret = f;
					retExp = fExp;
					continue;
				}
			}
		}

		// This is null when no FEATURE entry passes the name, version and attribute filters;
		// unlike getFeatures, no comparison with today's date is made here.
		return ret;
	}

	/**
	 * Gets a list of all the features contained in this
	 * license with the specified name and version.
	 *
	 * @param name
	 *  	Feature name to match.
	 * @param version
	 *  	Feature version to match.
	 *
	 * @return
	 * 		List of matching features which may be empty.
	 */
	List<Feature> getFeatures(String name, Version version) {
		// Unlike getFeature, attributes and license availability are ignored; only type, name,
		// version distance and expiry filter this list.
		var ret = new ArrayList<Feature>(2);

		// Taken once so every entry is compared against the same day.
		var now = DateTime.today();
		for (var f : m_features) {
			if (f.getType() != FeatureType.Feature)
				continue;

			if (!name.equals(f.getName()))
				continue;

			// Versions more than one step apart are
			// considered incompatible.
			if (Math.abs(version.compareTo(f.getVersion())) > 1)
				continue;

			// Cull features that have expired.
			var exp = f.getExpirationDate();
			// The test is inclusive, so an entry expiring today is dropped; one with no expiration
			// date is always kept.
			if (exp != null && exp.compareTo(now) <= 0)
				continue;

			ret.add(f);
		}

		return ret;
	}

	/**
	 * Adds a fully formed feature to this license.
	 *
	 * @param feature
	 *  	Feature to be added.
	 *
	 * @throws NullArgumentException
	 * 		<i>feature</i> is <b>null</b>.
	 */
	void addFeature(Feature feature) {
		// The feature is appended as is and the enabler code is not recomputed, so
		// updateEnablerCode must follow if the license is to verify.
		if (feature == null)
			throw new NullArgumentException("feature");

		m_features.add(feature);
	}

	/**
	 * Loads a license file.
	 *
	 * @param licMng
	 *  	License manager.
	 * @param licenseFile
	 *		Path to the license file to be loaded.
	 *
	 * @return
	 *		<b>true</b> if the file is loaded successfully
	 *		and <b>false</b> if errors prevented the load
	 *		from completing.
	 *
	 * @throws NullArgumentException
	 * 		<i>licMng</i> or <i>licenseFile</i> is
	 * 		<b>null</b>.
	 */
	boolean load(LicenseManager licMng, Path licenseFile) {
		// Both checks run before the file is touched; the license manager goes into the context so
		// parseHost can check a dongle.
		if (licMng == null)
			throw new NullArgumentException("licMng");

		if (licenseFile == null)
			throw new NullArgumentException("path");

		return load(new ParseContext(licMng, licenseFile));
	}

	/**
	 * Loads a license template file.
	 *
	 * @param licenseFile
	 * 		Path to the license template file to be
	 * 		loaded.
	 * @param licenseKey
	 *		Key to be associated with the license loaded
	 *		from the template file.
	 * @param enablerCode
	 *		Enabler code used to enable the license and
	 * 		ensure the static content has not been
	 * 		modified.
	 * @param enableDate
	 *		Date on which the enabler code was generated.
	 *
	 * @return
	 *		<b>true</b> if the file is loaded successfully
	 *		and <b>false</b> if errors prevented the load
	 *		from completing.
	 *
	 * @throws NullArgumentException
	 * 		<i>licenseFile</i>, <i>licenseKey</i>,
	 *		<i>enablerCode</i>, or <i>enableDate</i> is
	 *		<b>null</b>.
	 */
	boolean loadTemplate(Path licenseFile, LicenseKey licenseKey, EnablerCode enablerCode, DateTime enableDate) {
		if (licenseFile == null)
			throw new NullArgumentException("path");

		if (licenseKey == null)
			throw new NullArgumentException("licenseKey");

		if (enablerCode == null)
			throw new NullArgumentException("enabler");

		if (enableDate == null)
			throw new NullArgumentException("enableDate");

		// Attempt to parse the file.
		if (!load(new ParseContext(null, licenseFile, true, enableDate)))
			return false;

		// The key is set only after parsing because templates carry no LICENSE line; parseHost has
		// already replaced the host fields with the local machine's, so the computed code binds
		// key, host and template content together.
		m_licenseKey = licenseKey;
		m_enablerCode = computeEnablerCode();
		// On mismatch, the object keeps the computed code and all parsed fields, and only the
		// false result signals the failure.
		if (!m_enablerCode.equals(enablerCode)) {
			MsgStr msg = i18n("The enabler code used to enable the license doesn't match\n" + "the specified license key, host id or enable date.");
			Notification.error(log(), msg);
			return false;
		}

		return true;
	}

	/**
	 * Merges features contained in the license.
	 * <p>
	 * Increments are merged into matching features
	 * and updates are applied to matching features
	 * until no more merges are possible.  The
	 * features are then sorted by name.
	 */
	void mergeFeatures() {
		// Increments are folded repeatedly until none match, then one update pass runs; if any
		// update merged, the whole cycle repeats so increments are checked again against the
		// changed features.
		do {
			// Merge increments.
			while (mergeIncrements());

			// Merge updates.
		} while (mergeUpdates());

		// Sort the features by name.
		Collections.sort(m_features, (f1, f2) -> (f1.getName().compareTo(f2.getName())));
	}

	/**
	 * Gets the logger for this object.
	 *
	 * @return
	 *   The logger.
	 */
	private ILogger log() {
		// The logger is looked up on each call rather than stored in a field.
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	/**
	 * Loads a license file.
	 *
	 * @param context
	 * 		File parsing context.
	 *
	 * @return
	 * 		<b>true</b> if the file was successfully
	 * 		parsed and <b>false</b> if there was an
	 * 		error.
	 */
	private boolean load(ParseContext context) {
		// Lets the IOException handler below tell an open failure from a read failure.
		boolean fileOpened = false;
		// The reader is closed on every exit, including the early returns for bad lines.
		try (var in = Files.newBufferedReader(context.getPath(), StandardCharsets.UTF_8)) {
			fileOpened = true;

			boolean enablerCodeFound = false;
			boolean extraLinesFound = false;

			for (;;) {
				// The count is advanced before each read, so it names the line being read when an
				// IOException occurs and the line just read in parse messages.
				context.incrementLineNumber();

				String line = in.readLine();
				if (line == null)
					break;

				// Ignore anything following the enabler
				// code, but log the first non-blank line
				// found there.
				if (enablerCodeFound) {
					// Only the first non-blank trailing line is logged; blank lines and any later
					// ones pass silently.
					if (!extraLinesFound) {
						// See if the line contains
						// anything other than
						// whitespace.
						int idx = 0;
						int llen = line.length();
						while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
							++idx;

						if (idx < llen) {
							log().info("anything following the enabler code in license %sfile %s is ignored", context.isTemplate() ? "template " : "",
												 context.getPath());

							// Inhibit extra messages.
							extraLinesFound = true;
						}
					}
					continue;
				}

				// Each keyword must be followed by whitespace or end the line, and its
				// ParsePosition starts just past the keyword, for example 7 for LICENSE. In
				// template files, LICENSE and ENABLER_CODE lines fall through to the unrecognized
				// branch. A repeated HOST, APPLICATION, VENDOR or CLASS line overwrites the
				// earlier value, while feature lines accumulate.
				if (!context.isTemplate() && startsWith(line, "LICENSE")) {
					// 'LICENSE' license_key
					if (!parseLicenseKey(context, line, new ParsePosition(7)))
						return false;
				} else if (context.isTemplate() && startsWith(line, "TEMPLATE_ID")) {
					// 'TEMPLATE_ID'
					// Ignored.
					continue;
				} else if (startsWith(line, "HOST")) {
					// 'HOST' hostname hostid
					if (!parseHost(context, line, new ParsePosition(4)))
						return false;
				} else if (startsWith(line, "APPLICATION")) {
					// 'APPLICATION' app_key
					if (!parseApplication(context, line, new ParsePosition(11)))
						return false;
				} else if (startsWith(line, "VENDOR")) {
					// 'VENDOR' vendor_key
					if (!parseVendor(context, line, new ParsePosition(6)))
						return false;
				} else if (startsWith(line, "CLASS")) {
					// 'CLASS' license_class
					if (!parseLicenseClass(context, line, new ParsePosition(5)))
						return false;
				} else if (!context.isTemplate() && startsWith(line, "ENABLER_CODE")) {
					// 'ENABLER_CODE' enabler_code
					if (!parseEnablerCode(context, line, new ParsePosition(12)))
						return false;
					// From here on the loop only scans for trailing text, so the enabler code
					// verified in parseEnablerCode covers exactly the lines before it.
					enablerCodeFound = true;
				} else if (startsWith(line, "FEATURE") || startsWith(line, "INCREMENT") || startsWith(line, "UPDATE")) {
					// 'FEATURE' | 'INCREMENT' | 'UPDATE' ...
					if (!parseFeature(context, line))
						return false;
				} else {
					// Any other line, including an empty one before the enabler code, stops the
					// load, and fields already parsed remain set.
					log().info("line %d in license %sfile %s not recognized", context.getLineNumber(), context.isTemplate() ? "template " : "",
										 context.getPath());

					return false;
				}
			}
		} catch (IOException e) {
			// Both I/O failures are reported as errors through Notification, while parse problems
			// are only logged at info level.
			MsgStr fileType = context.isTemplate() ? i18n("license template file") : i18n("license file");

			MsgStr msg;
			// If opening failed, no line was read, so only the file type and path are reported.
			if (!fileOpened)
				msg = i18n("Failed to open %1 %2 for reading.");
			else
				msg = i18n("Read error while reading line %1 of %2 %3.").arg(context.getLineNumber());
			// Placeholders are filled in order: the read-error message gets line number, file type
			// and path, and the open message gets file type and path.
			msg = msg.arg(fileType.toString()).arg(context.getPath());

			Notification.error(log(), e, msg);
			return false;
		}

		// Reaching the end without an ENABLER_CODE line still counts as success here; isValid then
		// reports a license file incomplete, while loadTemplate supplies the code itself.
		return true;
	}

	/**
	 * Determines if a string starts with another string.
	 * <p>
	 * This is a more rigorous version of
	 * <i>String::startsWith()</i> that ensures the end
	 * of the prefix is followed by a whitespace
	 * character or the string ends immediately after
	 * the prefix.
	 *
	 * @param str
	 * 		String to be checked.
	 * @param prefix
	 * 		Prefix whose existence at the beginning of
	 * 		<i>str</i> is to be checked.
	 *
	 * @return
	 * 		<b>true</b> if <i>str</i> begins with
	 * 		<i>prefix</i> followed by a whitespace
	 * 		character or ends immediately after
	 * 		<i>prefix</i> and <b>false</b> if not.
	 */
	private boolean startsWith(String str, String prefix) {
		// Example: a line starting HOSTNAME fails for the prefix HOST because N follows; HOST
		// alone, or HOST followed by a space or tab, matches.
		if (!str.startsWith(prefix))
			return false;

		int plen = prefix.length();
		// Checking the character right after the prefix stops one keyword from matching a longer
		// word that begins with it.
		return str.length() == plen || CType.isAsciiSpace(str.charAt(plen));
	}

	/**
	 * Parses a license key from a LICENSE line.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, contains the position within
	 * 		<i>line</i> at which to start parsing and
	 * 		on exit, contains the position at which to
	 * 		continue parsing.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed or <b>false</b> if there was an
	 * 		error.
	 */
	private boolean parseLicenseKey(ParseContext context, String line, ParsePosition pos) {
		try {
			// Only a ParseException from the key parser marks the line as bad, and its message is
			// added to the log entry.
			m_licenseKey = LicenseKey.parseString(line, pos);
		} catch (ParseException e) {
			log().info("line %d of license file %s is not a valid LICENSE line (%s)", context.getLineNumber(), context.getPath(), e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Parses the host from a HOST line.
	 * <p>
	 * For license templates, only a 'HOST' token is
	 * required and the line may contain nothing more.
	 * <p>
	 * For ordinary license files, the 'HOST' token,
	 * hostname and host id must be specified and the
	 * line may contain nothing more.
	 *
	 * @param context
	 * 		Parse context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, <i>pos</i> contains the position
	 * 		within <i>line</i> at which parsing is to
	 * 		begin.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed or <b>false</b> if there was an
	 * 		error.
	 */
	private boolean parseHost(ParseContext context, String line, ParsePosition pos) {
		// pos is only written back for the host-id parse; the caller does not read it afterwards.
		int idx = pos.getIndex();
		int llen = line.length();

		// Skip whitespace.
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		if (context.isTemplate()) {
			// A template HOST line must be the bare keyword, because the host is filled in from
			// the local machine further down.
			if (idx != llen) {
				log().info("line %d of license template file %s is not a valid HOST line", context.getLineNumber(), context.getPath());
				return false;
			}
		} else {
			// Hostname.
			if (idx == llen) {
				log().info("line %d of license file %s is not a valid HOST line", context.getLineNumber(), context.getPath());
				return false;
			}
			// Scanning starts one past idx because that character is already known to be
			// non-space; the token runs to the next ASCII space or the end of the line.
			int eidx = idx;
			while (++eidx < llen && !CType.isAsciiSpace(line.charAt(eidx)))
				;

			// Example: for a line HOST pc1 followed by a host id, idx is 5 and eidx stops at 8,
			// giving pc1.
			m_hostname = line.substring(idx, eidx);
			idx = eidx;

			// Host id.
			try {
				pos.setIndex(idx);
				// Host-id parsing continues right after the hostname, and the position it leaves
				// is used for the trailing-text check below.
				m_hostId = HostId.parseString(line, pos);
			} catch (ParseException e) {
				log().info("line %d of license file %s is not a valid HOST line (%s)", context.getLineNumber(), context.getPath(), e.getMessage());
				return false;
			}

			// There may be nothing else.
			idx = pos.getIndex();
			while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
				++idx;

			if (idx < llen) {
				log().info("line %d of license file %s is not a valid HOST line", context.getLineNumber(), context.getPath());
				return false;
			}
		}

		// A hostname of '*' in a license file
		// keys the license to a dongle.
		if (!context.isTemplate() && m_hostname.equals("*")) {
			// Make sure the dongle is present.
			LicenseManager licMng = context.getLicenseManager();
			// A '*' hostname acts as a dongle binding only when a license manager is present;
			// otherwise '*' is compared with the local hostname below like any other name.
			if (licMng != null) {
				try {
					// A dongle binding returns true here, so the file skips the hostname, host-id
					// and remote-session comparisons that follow.
					if (!licMng.checkDongle(m_hostId)) {
						log().info("the license file %s is being ignored as the required dongle is not present", context.getPath());
						return false;
					}

					// Only dongles of type 3 may be
					// used in remote sessions.
					if ((m_hostId.getDongleType().getType() != 3)
							&& EPR.isWTSRemoteSession()) {
						log().info("the license file %s is being ignored because the dongle doesn't support remote sessions", context.getPath());
						return false;
					}

					// Skip the host check.
					return true;
				} catch (EAIException | EPRException e) {
					// Failures from the license manager or the platform layer reject this file
					// instead of propagating.
					log().debug(e);
					log().info("the license file %s is being ignored because there was an error checking the dongle", context.getPath());
					return false;
				}
			}

			// Without a license manager, fall
			// through to the host check.
			log().debug("license manager is null");
		}

		// The local identity is gathered first so one set of handlers covers every platform call.
		String epr_hostname;
		HostId epr_hostId;
		boolean epr_wtsRemoteSession;
		try {
			// Get the local hostname and host id.
			epr_hostname = EPR.getHostname();
			epr_hostId = EPR.getHostId();
			// Templates never query the remote-session state, and the true value set for them is
			// never read on the template path.
			epr_wtsRemoteSession = context.isTemplate() ? true : EPR.isWTSRemoteSession();
		} catch (EPRException e) {
			// Find the EPR method that failed, if
			// known.
			String eprMethod = null;
			// Frames are scanned from the top; eprMethod is overwritten while frames belong to the
			// EPR class, and the scan stops at the first frame after that run. Example: an EPR
			// helper frame, then EPR.getHostId, then License.parseHost gives EPR.getHostId, the
			// method called from here.
			for (var ste : e.getStackTrace()) {
				if (ste.getClassName().equals("egr.epr.EPR")) {
					eprMethod = "EPR." + ste.getMethodName();
				} else if (eprMethod != null) {
					break;
				}
			}

			// If not found, use a suitable template
			// name.
			if (eprMethod == null)
				eprMethod = "EPR.???";

			// The method name goes only to the debug log, and the info message is the same for
			// every failure.
			log().debug("%s() failed: %s", eprMethod, e.getMessage());
			log().info("the license file %s is being ignored because there was an error checking the host identity", context.getPath());
			return false;
		} catch (RuntimeException e) {
			log().debug(e);
			log().info("the license file %s is being ignored because there was an error checking the host identity", context.getPath());
			return false;
		}

		// A template takes on the local hostname and host id, so the enabler code computed in
		// loadTemplate is tied to this machine.
		if (context.isTemplate()) {
			// Substitute correct values for
			// templates.
			m_hostname = epr_hostname;
			m_hostId = epr_hostId;
		} else {
			// Verify values match any license
			// file.
			if (!m_hostname.equalsIgnoreCase(epr_hostname)) {
				log().info("the license file %s is being ignored due to hostname mismatch", context.getPath());
				return false;
			}

			// Hostnames are compared ignoring case, but host ids must be exactly equal.
			if (!m_hostId.equals(epr_hostId)) {
				log().info("the license file %s is being ignored due to hostid mismatch", context.getPath());
				return false;
			}

			// Host-bound licenses are refused in any remote session, while dongle-bound ones of
			// type 3 were accepted earlier.
			if (epr_wtsRemoteSession) {
				log().info("the license file %s is being ignored because remote sessions are not allowed with this kind of license", context.getPath());
				return false;
			}
		}

		return true;
	}

	/**
	 * Parses an APPLICATION line from a license file.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, the position at which to begin
	 * 		parsing.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed and <b>false</b> if there is an
	 * 		error.
	 */
	private boolean parseApplication(ParseContext context, String line, ParsePosition pos) {
		// APPLICATION app_key
		int idx = pos.getIndex();
		int llen = line.length();

		// Skip whitespace.
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		// The application key is the single whitespace-free token after the keyword; a line with
		// no token is rejected.
		if (idx == llen) {
			log().info("line %d of license file %s is not a valid APPLICATIION line", context.getLineNumber(), context.getPath());
			return false;
		}

		int eidx = idx;
		while (++eidx < llen && !CType.isAsciiSpace(line.charAt(eidx)))
			;

		// The field takes the token before the trailing-text check, so a rejected line still
		// leaves it changed.
		m_appKey = line.substring(idx, eidx);

		idx = eidx;
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		// Example: APPLICATION ab cd stores ab and then fails because cd remains.
		if (idx < llen) {
			log().info("line %d of license file %s is not a valid APPLICATIION line", context.getLineNumber(), context.getPath());
			return false;
		}

		return true;
	}

	/**
	 * Parses a VENDOR line from a license file.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, the position at which to begin
	 * 		parsing.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed and <b>false</b> if there is an
	 * 		error.
	 */
	private boolean parseVendor(ParseContext context, String line, ParsePosition pos) {
		// VENDOR vendor_key
		int idx = pos.getIndex();
		int llen = line.length();

		// Skip whitespace.
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		// Same token rules as APPLICATION: exactly one non-blank token must follow the keyword.
		if (idx == llen) {
			log().info("line %d of license file %s is not a valid VENDOR line", context.getLineNumber(), context.getPath());
			return false;
		}

		int eidx = idx;
		while (++eidx < llen && !CType.isAsciiSpace(line.charAt(eidx)))
			;

		// As with the application key, the field is assigned before the trailing-text check, so a
		// rejected line still changes it.
		m_vendorKey = line.substring(idx, eidx);

		idx = eidx;
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		if (idx < llen) {
			log().info("line %d of license file %s is not a valid VENDOR line", context.getLineNumber(), context.getPath());
			return false;
		}

		return true;
	}

	/**
	 * Parses a CLASS line from a license file.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, the position at which to begin
	 * 		parsing.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed and <b>false</b> if there is an
	 * 		error.
	 */
	private boolean parseLicenseClass(ParseContext context, String line, ParsePosition pos) {
		// CLASS Developer
		int idx = pos.getIndex();
		int llen = line.length();

		// Skip whitespace.
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		// The class is one token, and it must come before the FEATURE lines it should affect,
		// because each feature receives the class value current when it is created.
		if (idx == llen) {
			log().info("line %d of license file %s is not a valid CLASS line", context.getLineNumber(), context.getPath());
			return false;
		}

		int eidx = idx;
		while (++eidx < llen && !CType.isAsciiSpace(line.charAt(eidx)))
			;

		m_licenseClass = line.substring(idx, eidx);

		idx = eidx;
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		if (idx < llen) {
			log().info("line %d of license file %s is not a valid CLASS line", context.getLineNumber(), context.getPath());
			return false;
		}

		return true;
	}

	/**
	 * Parses an ENABLER_CODE line from a license file.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 * @param pos
	 * 		On input, the position at which to begin
	 * 		parsing.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed and <b>false</b> if there is an
	 * 		error.
	 */
	private boolean parseEnablerCode(ParseContext context, String line, ParsePosition pos) {
		try {
			// The parsed code replaces the field before verification, so a failed check leaves the
			// file's code stored.
			m_enablerCode = EnablerCode.parseString(line, pos);
		} catch (ParseException e) {
			log().info("line %d of license file %s is not a valid ENABLER_CODE line (%s)", context.getLineNumber(), context.getPath(), e.getMessage());
			return false;
		}

		int idx = pos.getIndex();
		int llen = line.length();

		// Skip whitespace.
		while (idx < llen && CType.isAsciiSpace(line.charAt(idx)))
			++idx;

		// After the code parser has consumed its part, anything but whitespace makes the line
		// invalid.
		if (idx < llen) {
			log().info("line %d of license file %s is not a valid ENABLER_CODE line", context.getLineNumber(), context.getPath());
			return false;
		}

		// Verify the enabler code.
		EnablerCode ec = computeEnablerCode();
		// The digest covers only what has been parsed so far, so the ENABLER_CODE line must come
		// after every line it protects; load ignores the rest.
		if (!m_enablerCode.equals(ec)) {
			// A bad code is reported as an error through Notification, not only logged.
			MsgStr msg = i18n("License file %1 is not usable due " + "to an invalid enabler code.");
			msg = msg.arg(context.getPath());
			Notification.error(log(), msg);

			return false;
		}

		return true;
	}

	/**
	 * Parses a FEATURE, INCREMENT, or UPDATE line from
	 * a license file.
	 *
	 * @param context
	 * 		Parsing context.
	 * @param line
	 * 		The line to parse.
	 *
	 * @return
	 * 		<b>true</b> if the line is successfully
	 * 		parsed and <b>false</b> if there is an
	 * 		error.
	 */
	private boolean parseFeature(ParseContext context, String line) {
		// [FEATURE | INCREMENT | UPDATE] feature_name version [...]
		Feature f = new Feature(m_licenseClass);
		// The Feature receives the whole line, keyword included, and fills itself from it.
		if (!f.parseString(context, line)) {
			log().info("line %d in license file %s is not a valid FEATURE, INCREMENT, or UPDATE line", context.getLineNumber(), context.getPath());
			return false;
		}

		// Templates may not contain an expiration
		// date without an enable date.
		if (context.isTemplate()) {
			var exp = f.getExpirationDate();
			// A template entry whose parsed expiration equals DateTime(1, 1, 1) is rejected; the
			// message reports this as an expiration without an enable date.
			if (exp != null && exp.equals(new DateTime(1, 1, 1))) {
				log().info("line %d in license template file %s contains an expiration time but no enable date was" + " specified", context.getLineNumber(), context.getPath());
				return false;
			}
		}

		// Features stay in file order; merging and sorting happen only when mergeFeatures is
		// called.
		m_features.add(f);

		return true;
	}

	/**
	 * Calculates the enabler code for the current
	 * contents of this license.
	 *
	 * @return
	 * 		The enabler code.
	 */
	private EnablerCode computeEnablerCode() {
		// The order of the updates below defines the code; reordering them or adding a field
		// changes every enabler code already computed.
		MessageDigest dig = Util.gNewMD5MessageDigest();

		dig.update(Strings.gEncodeUTF8(m_licenseKey.formatString()));

		// The hostname is hashed only when present, but a host id always is, so a license without
		// a HOST line still contributes a formatted empty HostId.
		if (m_hostname != null)
			dig.update(Strings.gEncodeUTF8(m_hostname));

		// Always factor in a host id, using an
		// empty one if none is set.
		HostId hostId = m_hostId;
		if (hostId == null)
			hostId = new HostId();

		dig.update(Strings.gEncodeUTF8(hostId.formatString()));

		// Application and vendor keys are hashed unconditionally, unlike the hostname and class.
		dig.update(Strings.gEncodeUTF8(m_appKey));

		dig.update(Strings.gEncodeUTF8(m_vendorKey));

		if (m_licenseClass != null)
			dig.update(Strings.gEncodeUTF8(m_licenseClass));

		// Each feature adds its own content in list order, so the result depends on feature order,
		// and merging or sorting before computing changes it.
		for (var f : m_features)
			f.updateMD5Signature(dig);

		// The fixed key is added last, after all license content.
		dig.update(s_signKey);

		return new EnablerCode(dig);
	}

	/**
	 * Merges features and increments into matching
	 * features.
	 * <p>
	 * The license count of the first matching
	 * feature is increased by the merged entry's
	 * count and the merged entry is removed.
	 *
	 * @return
	 *		<b>true</b> if a merge was done and
	 *		<b>false</b> if not.
	 */
	private boolean mergeIncrements() {
		// One or more merges done?
		boolean merged = false;

		// Look for features and increments.
		for (Iterator<Feature> i1iter = m_features.iterator(); i1iter.hasNext();) {
			var i1f = i1iter.next();
			FeatureType i1t = i1f.getType();
			// FEATURE and INCREMENT entries can both be merged away, so two matching FEATURE lines
			// also collapse into one.
			if (i1t != FeatureType.Feature && i1t != FeatureType.Increment)
				continue;

			// See if it matches any other
			// feature.
			for (var i2f : m_features) {
				if (i2f == i1f)
					continue;

				// Only a FEATURE entry can receive licenses; whether two entries correspond is
				// decided by Feature.matches.
				if (i2f.getType() != FeatureType.Feature)
					continue;

				if (!i2f.matches(i1f))
					continue;

				// Example: FEATURE x with 5 and INCREMENT x with 3. The feature finds no other
				// FEATURE; then the increment finds it, the feature becomes 8 and the increment is
				// removed.
				int i1n = i1f.getNumLicenses();
				int i2n = i2f.getNumLicenses();

				// Merge the increment into the
				// feature.
				i2f.setNumLicenses(i2n + i1n);

				// Remove the increment from the
				// feature list.
				i1iter.remove();

				// I'll call this a successful
				// merge.
				merged = true;
				// Leaving the inner loop is required, because the outer entry has just been
				// removed and the list has changed under the inner for-each.
				break;
			}
		}

		// True if at least one merge happened in this pass, which makes mergeFeatures run another
		// pass.
		return merged;
	}

	/**
	 * Merges updates with applicable features.
	 * <p>
	 * A matching feature takes the update's version.
	 * If the feature has more licenses than the
	 * update, it is split so that only the update's
	 * count of licenses is advanced; if it has fewer,
	 * the update's count is reduced accordingly.
	 *
	 * @return
	 *		<b>true</b> if a merge was done and
	 *		<b>false</b> if not.
	 */
	private boolean mergeUpdates() {
		// One or more merges done?
		boolean merged = false;

		// Look for updates.
		for (ListIterator<Feature> liter = m_features.listIterator(); liter.hasNext();) {
			var uf = liter.next();
			// Only UPDATE entries start a merge, and each looks for FEATURE entries that match it.
			if (uf.getType() != FeatureType.Update)
				continue;

			// See if an update matches any
			// feature.
			for (var f : m_features) {
				if (f == uf)
					continue;

				if (f.getType() != FeatureType.Feature)
					continue;

				if (!f.matches(uf))
					continue;

				// I'll call this a successful
				// merge.
				merged = true;

				int fn = f.getNumLicenses();
				int un = uf.getNumLicenses();
				// Equal counts: the feature takes the update's version and the update is removed.
				// Example: 4 and 4 give one feature of 4 at the new version.
				if (fn == un) {
					f.setVersion(uf.getVersion());
					liter.remove();
					break;
				}

				// The update holds more licenses than the feature: the whole feature moves to the
				// new version, and the leftover update count goes on to further features. Example:
				// feature 2 and update 5 leave the update at 3.
				if (fn < un) {
					f.setVersion(uf.getVersion());
					uf.setNumLicenses(un - fn);
					continue;
				}

				// The feature holds more: a clone keeps the old version with the surplus and
				// replaces the update entry in place, while the original advances with the
				// update's count. Example: feature 5 and update 2 give an old-version feature of 3
				// and a new-version feature of 2.
				var f2 = f.clone();
				f2.setNumLicenses(fn - un);
				liter.set(f2);

				f.setVersion(uf.getVersion());
				f.setNumLicenses(un);

				break;
			}
		}

		return merged;
	}

	/**
	 * Creates a translated message.
	 *
	 * @param key
	 * 		Message key.
	 *
	 * @return
	 * 		The message.
	 */
	private static MsgStr i18n(String key) {
		// Messages are translated with this class as the lookup context.
		return Translator.i18n(License.class, key);
	}
}
