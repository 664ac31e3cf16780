/*
 * Holds one license feature line and converts it between text, an in-memory record and a digest
 * input. parseString fills an instance made by the license-class constructor, reading a keyword, a
 * dotted name, versions, an expiration and a license count, then calling parseAttributes.
 * formatString writes the fields back in the same order, and updateMD5Signature feeds that order
 * into a digest. matches compares two features on name, version rules, expiration and sorted
 * attributes. lockLicense and unlockLicense keep a locked count that stays below or at the license
 * count.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.types.Version;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;
import egr.generic.OutOfRangeException;
import egr.generic.Strings;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a feature line.
 *
 */
class Feature implements ILicenseFeature {

	private FeatureType m_type;
	private String m_name;
	private Version m_fromVersion;
	private Version m_version;
	/**
	 * Null means the feature does not expire; it is written as "0000-00-00" and read back from
	 * that text as null.
	 */
	private DateTime m_expDate;
	private int m_numLic;
	/** Not included in the signature! */
	private int m_numLocked;
	private final ArrayList<LicAttribute> m_attrs;
	private String m_licenseClass;
	
	/**
	 * Builds the placeholder that parseString fills; with an Undef type and an empty name, isValid
	 * returns false until a parse succeeds.
	 */
	Feature(String licenseClass) {
		if (licenseClass == null)
			throw new NullArgumentException("licenseClass");
		m_type = FeatureType.Undef; // to create an invalid instance
		m_name = "";
		m_fromVersion = Version.NULL;
		m_version = Version.NULL;
		m_attrs = new ArrayList<LicAttribute>();
		m_licenseClass = licenseClass;
	}
	
	/**
	 * The expiration date may be null, and attrs is copied, so later changes to the caller's list
	 * do not reach this instance.
	 */
	Feature(FeatureType type, String name, Version fromVersion, Version version, DateTime expDate, int numLic, List<LicAttribute> attrs, String licenseClass) {
		if (type == null)
			throw new NullArgumentException("type");
		if (name == null)
			throw new NullArgumentException("name");
		if (fromVersion == null)
			throw new NullArgumentException("fromVersion");
		if (version == null)
			throw new NullArgumentException("version");
		if (attrs == null)
			throw new NullArgumentException("attrs");
		if (licenseClass == null)
			throw new NullArgumentException("licenseClass");
		m_type = type;
		m_name = name;
		m_fromVersion = fromVersion;
		m_version = version;
		m_expDate = expDate;
		m_numLic = numLic;
		m_attrs = new ArrayList<LicAttribute>(attrs);
		m_licenseClass = licenseClass;
	}
	
	@Override
	public String toString() {
		return formatString();
	}
	
	@Override
	public Feature clone() {
		return new Feature(m_type, m_name, m_fromVersion, m_version, m_expDate, m_numLic, m_attrs, m_licenseClass);
	}
	
	public boolean isValid() {
		if (Strings.gIsNullOrEmpty(m_name))
			return false;
		// An Update line needs the base version it upgrades from; Version.NULL there means none
		// was parsed.
		if (m_type == FeatureType.Update && m_fromVersion.equals(Version.NULL))
			return false;
		if (m_version == null)
			return false;
		return true;
	}
	
	public String getName() {
		return m_name;
	}
	
	public Version getFromVersion() {
		return m_fromVersion;
	}
	
	public Version getVersion() {
		return m_version;
	}
	
	public DateTime getExpirationDate() {
		return m_expDate;
	}
	
	public int getNumLicenses() {
		return m_numLic;
	}
	
	public List<LicAttribute> getAttributes() {
		return Collections.unmodifiableList(m_attrs);
	}

	public String getLicenseClass() {
		return m_licenseClass;
	}

	FeatureType getType() {
		return m_type;
	}
	
	void setVersion(Version version) {
		if (version == null)
			throw new NullArgumentException("version");
		m_version = version;
	}
	
	void setNumLicenses(int numLic) {
		m_numLic = numLic;
	}
	
	boolean hasAvailableLicenses() {
		return m_numLocked < m_numLic;
	}
	
	/**
	 * With a license count of zero or less this always returns false, since the locked count
	 * starts at zero.
	 */
	boolean lockLicense() {
		if (m_numLocked >= m_numLic)
			return false;
		m_numLocked++;
		return true;
	}
	
	/**
	 * The guard keeps the count at zero or above when unlock is called more times than lock.
	 */
	void unlockLicense() {
		if (m_numLocked > 0)
			m_numLocked--;
	}
	
	/**
	 * Fields go in the same order as formatString; the type's ordinal is fed as one byte, so
	 * reordering FeatureType changes every signature.
	 */
	void updateMD5Signature(MessageDigest md5) {
		md5.update((byte)m_type.ordinal());
		md5.update(Strings.gEncodeUTF8(m_name));
		if (m_type == FeatureType.Update)
			md5.update(Strings.gEncodeUTF8(m_fromVersion.toString()));
		md5.update(Strings.gEncodeUTF8(m_version.toString()));
		md5.update(Strings.gEncodeUTF8(formatDate(m_expDate)));
		md5.update(Strings.gEncodeUTF8(String.format("%d", m_numLic)));
		for (LicAttribute attr : m_attrs) {
			md5.update(Strings.gEncodeUTF8(attr.getKey()));
			md5.update(Strings.gEncodeUTF8(attr.getValue()));
		}
	}
	
	/**
	 * Formats feature string.
	 * 
	 * @return
	 *  Null if could not format the instance (e.g. due to corruption).
	 */
	String formatString() {
		StringBuilder sb = new StringBuilder(100);
		switch (m_type) {
			case Feature:
				sb.append("FEATURE");
				break;
			case Increment:
				sb.append("INCREMENT");
				break;
			case Update:
				sb.append("UPDATE");
				break;
			default:
				break;
		}
		// Only an Undef type leaves the builder empty here, which gives the null result.
		if (sb.length() == 0)
			return null;
		
		sb.append(' ').append(m_name);
		
		if (m_type == FeatureType.Update)
			sb.append(' ').append(m_fromVersion.toString());
		sb.append(' ').append(m_version.toString());
		
		sb.append(' ').append(formatDate(m_expDate));
		sb.append(' ').append(m_numLic);
		
		for (LicAttribute attr : m_attrs) {
			sb.append(' ').append(attr.getKey()).append('=');
			String val = attr.getValue();
			// Values holding a space, tab or newline are written in quoted C-string form, so
			// parseAttributes reads them back as one value instead of stopping at the first space.
			if (Strings.gFindFirstOf(val, 0, " \t\n") < 0)
				sb.append(val);
			else
				sb.append(Strings.gConvertToCString(val));
		}
		
		return sb.toString();
	}
	
	boolean parseString(ParseContext ctx, String value) {
		try {
			int index = 0;
			int len = value.length();
			while (index < len && CType.isAsciiSpace(value.charAt(index)))
				index++;
			if (index == len)
				return false;
			
			// Each keyword must be followed by whitespace, so "FEATUREX" is rejected instead of
			// being read as FEATURE.
			if (value.regionMatches(index, "FEATURE", 0, 7)) {
				index += 7;
				if (index == len || !CType.isAsciiSpace(value.charAt(index)))
					return false;
				m_type = FeatureType.Feature;
			} else if (value.regionMatches(index, "INCREMENT", 0, 9)) {
				index += 9;
				if (index == len || !CType.isAsciiSpace(value.charAt(index)))
					return false;
				m_type = FeatureType.Increment;
			} else if (value.regionMatches(index, "UPDATE", 0, 6)) {
				index += 6;
				if (index == len || !CType.isAsciiSpace(value.charAt(index)))
					return false;
				m_type = FeatureType.Update;
			} else {
				return false;
			}
			// The pre-increment first steps over the whitespace character just checked, then skips
			// any further whitespace.
			while (++index < len && CType.isAsciiSpace(value.charAt(index)))
				;
			
			int i0 = index;
			char uch;
			// Reads one or more segments of letters, digits or underscores joined by single dots,
			// e.g. "core.io_2"; an empty segment, as in "core..io" or a trailing dot, fails the
			// check at the loop top.
			for (;;) {
				if (index == len || !(CType.isAsciiAlNum(uch = value.charAt(index)) || uch == '_'))
					return false;
				while (++index < len && (CType.isAsciiAlNum(uch = value.charAt(index)) || uch == '_'))
					;
				if (index == len || uch != '.')
					break;
				index++;
			}
			if (index == len || !CType.isAsciiSpace(value.charAt(index)))
				return false;
			m_name = value.substring(i0, index);
			
			ParsePosition pos = new ParsePosition(index);
			
			// Only Update lines carry a second version, and it comes first, so both Version.parse
			// calls advance the same position in order.
			if (m_type == FeatureType.Update)
				m_fromVersion = Version.parse(value, pos);
			else
				m_fromVersion = Version.NULL;
			m_version = Version.parse(value, pos);
			
			if (!ctx.isTemplate()) {
				m_expDate = parseDate(value, pos);
			} else {
				index = pos.getIndex();
				while (index < len && CType.isAsciiSpace(value.charAt(index)))
					index++;
				// Template lines allow "unlimited", which must be followed by whitespace, or a day
				// count such as "30d".
				if (value.regionMatches(index, "unlimited", 0, 9) &&
					index + 9 < len && CType.isAsciiSpace(value.charAt(index + 9)))
				{
					pos.setIndex(index + 9);
					m_expDate = null;
				} else if (index < len && CType.isAsciiDigit(value.charAt(index))) {
					pos.setIndex(index);
					int numDays = Strings.gParseInt(value, pos, 10);
					index = pos.getIndex();
					if (index == len || value.charAt(index) != 'd')
						return false;
					pos.setIndex(index + 1);
					// With enable date E, "30d" gives E plus 31 days; without an enable date a
					// fixed year-1 date is used.
					DateTime enableDate = ctx.getEnableDate();
					if (enableDate == null)
						m_expDate = new DateTime(1, 1, 1);
					else
						m_expDate = enableDate.addDays(numDays + 1);
				} else {
					return false;
				}
			}
			
			// The license count follows the expiration, then everything after it is read as
			// attributes.
			m_numLic = Strings.gParseInt(value, pos, 10);
			
			parseAttributes(value, pos, m_attrs);
			
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	
	static void parseAttributes(String value, ParsePosition pos, List<LicAttribute> attrs) throws ParseException {
		int index;
		int len = value.length();
		for (;;) {
			// Each pass skips whitespace and reads one key=value pair; reaching the end of the
			// string ends the loop normally.
			index = pos.getIndex();
			while (index < len && CType.isAsciiSpace(value.charAt(index)))
				index++;
			if (index == len)
				break;
			
			char uch = value.charAt(index);
			// Keys must start with a lowercase ASCII letter and may then hold letters, digits, '_'
			// and '.'.
			if (!CType.isAsciiLower(uch)) {
				pos.setErrorIndex(index);
				throw new ParseException("attribute key expected", index);
			}
			int i0 = index;
			while (++index < len &&
				(CType.isAsciiAlNum(uch = value.charAt(index)) ||
				 uch == '_' || uch == '.'))
			{
			}
			if (index == len || uch != '=') {
				pos.setErrorIndex(index);
				throw new ParseException("'=' expected", index);
			}
			String key = value.substring(i0, index++);
			
			String val;
			// A quoted value is decoded as a C string; otherwise the value runs to the next space
			// or tab, so "mode=fast" gives "fast" and "mode=" followed by a space gives an empty
			// value.
			if (index < len && value.charAt(index) == '"') {
				pos.setIndex(index);
				val = Strings.gParseCString(value, pos);
			} else {
				i0 = index;
				if ((index = Strings.gFindFirstOf(value, index, " \t")) == -1)
					index = len;
				val = value.substring(i0, index);
				pos.setIndex(index);
			}
			attrs.add(new LicAttribute(key, val));
		}
		
		// Sorting gives one order for signing, formatting and the element-by-element comparison in
		// matches.
		Collections.sort(attrs);
	}
	
	boolean matches(Feature other) {
		if (!Strings.gEquals(m_name, other.m_name))
			return false;
		
		// For non-Update lines the versions must compare exactly equal.
		if (other.getType() != FeatureType.Update) {
			if (other.getVersion().compareTo(m_version) != 0)
				return false;
		} else {
			// compareTo yields values from -2 to 2
			switch (other.getFromVersion().compareTo(m_version)) {
				case -2: // fall through
				case -1: // fall through
				case 0: // fall through
				case 1:
					break;
				default:
					return false;
			}
			// Only results -1 and 2 can pass here, and then only if other's from-version compared
			// at or below this version.
			switch (other.getVersion().compareTo(m_version)) {
				case -2:
					return false;
				case -1: // fall through
				case 2:
					if (other.getFromVersion().compareTo(m_version) > 0)
						return false;
					break;
				case 0:
					return false;
				case 1:
					return false;
				default:
					return false;
			}
		}
		
		DateTime otherExpDate = other.getExpirationDate();
		// Two null dates match, and a null date never matches a set date.
		if (m_expDate == null || otherExpDate == null) {
			if (m_expDate != otherExpDate)
				return false;
		} else {
			if (!m_expDate.equals(otherExpDate))
				return false;
		}
		
		List<LicAttribute> otherAttrs = other.getAttributes();
		if (m_attrs.size() != otherAttrs.size())
			return false;
		// Attributes are compared pairwise by position, so both lists must be in the same order.
		for (int i = 0; i < m_attrs.size(); i++)
			if (!m_attrs.get(i).equals(otherAttrs.get(i)))
				return false;
		
		return true;
	}
	
	private static String formatDate(DateTime date) {
		// The all-zero text is what parseDate turns back into null.
		return date != null ? date.formatISODate() : "0000-00-00";
	}
	
	private static DateTime parseDate(String value, ParsePosition pos) throws ParseException {
		int index = pos.getIndex();
		int len = value.length();
		int[] fields = new int[3];
		// Reads year, month and day separated by '-', and each field after the first must start
		// with a digit.
		for (int i = 0; i < 3; i++) {
			if (i != 0) {
				if (index == len || value.charAt(index) != '-') {
					pos.setErrorIndex(index);
					throw new ParseException("invalid date", index);
				}
				index++;
				if (index == len || !CType.isAsciiDigit(value.charAt(index))) {
					pos.setErrorIndex(index);
					throw new ParseException("invalid date", index);
				}
				pos.setIndex(index);
			}
			fields[i] = Strings.gParseInt(value, pos, 10);
			index = pos.getIndex();
		}
		int year = fields[0];
		int month = fields[1];
		int day = fields[2];
		// All-zero fields stand for no expiration, matching formatDate.
		if (year == 0 && month == 0 && day == 0)
			return null;
		try {
			return new DateTime(year, month, day);
		} catch (IllegalArgumentException e) {
			// A month or day out of range is reported at the index after the day field.
			pos.setErrorIndex(index);
			throw new OutOfRangeException("invalid date (month or day out of range)", index);
		}
	}
}
