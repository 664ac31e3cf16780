package egr.eai.impl.dsr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.ContextSensitiveDecoder;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.eai.util.Translator;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class of package profile readers. Parses the {@code config},
 * {@code catalog}, language and library sections of a package profile.
 *
 */
abstract class PackageProfileBase extends ConfigFile {

    /** Default data validity start date. */
    static final LocalDate DEFAULT_VALID_FROM = LocalDate.of(1, 1, 1);

    /** Default data validity end date. */
    static final LocalDate DEFAULT_VALID_TO = LocalDate.of(9999, 12, 31);

    /** Default data release date. */
    static final LocalDate DEFAULT_RELEASE_DATE = LocalDate.of(1, 1, 1);

    private final IApplication m_app;
    private final ConfigSection m_configSection;
    private CatalogSection m_catalogSection;

    /**
     * Transient - set while a package profile is loaded and used to decode
     * language-specific string translations.
     */
    private ContextSensitiveDecoder m_textDecoder;


    PackageProfileBase(IApplication app) {
	m_app = app;
	addSection(m_configSection = new ConfigSection());
    }

    /**
     * Reads a package profile from an input stream.
     *
     * @param source
     * URI of package profile file (never <code>null</code>).
     * @param in
     * Package profile file input stream (never <code>null</code>).
     * @throws FormatException
     * On data format errors.
     * @throws IOException
     * On I/O errors.
     */
    public void load(URI source, InputStream in)
    	throws IOException, FormatException {
	try {
	    // The decoder exists only while this load runs. LangSection reads it, and the finally
	    // block clears it after both success and failure. The reader uses the decoder's encoding.
	    m_textDecoder = ContextSensitiveDecoder.newInstance();
	    load(source, new LineNumberReader(
		    new InputStreamReader(in, m_textDecoder.getEncoding())));
	} finally {
	    m_textDecoder = null;
	}
    }

    /**
     * Convenience method. Loads the package profile from the specified path.
     *
     * @param path
     * Path of data profile file (never <code>null</code>).
     * @param encoding
     * Package profile file encoding (never <code>null</code>).
     * @throws FormatException
     * On data format errors.
     * @throws IOException
     * On I/O errors.
     * @throws SecurityException
     * If a security manager is installed and it denies read access.
     */
    void load(Path path, Charset encoding) throws IOException, FormatException {
	try (InputStream in = Files.newInputStream(path)) {
	    // The stream is opened before the decoder is created, so if opening fails no decoder is
	    // ever set.
	    m_textDecoder = ContextSensitiveDecoder.newInstance(encoding);
	    load(Paths.gPathToURI(path),
		    new LineNumberReader(
			    new InputStreamReader(in, m_textDecoder.getEncoding())));
	} finally {
	    m_textDecoder = null;
	}
    }

    /**
     * Returns the application context.
     *
     * @return Application context.
     */
    IApplication getApp() {
	return m_app;
    }

    /**
     * Returns the application logger.
     *
     * @return Application logger.
     */
    ILogger log() {
	return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Returns the package group's main configuration section. A missing
     * {@code config} section is not an error.
     *
     * @return The group's main configuration section.
     */
    ConfigSection getConfigSection() {
	return m_configSection;
    }

    /**
     * Returns the package group's catalog-related configuration section for
     * catalog package profiles. Normal package profiles do not contain a
     * {@code catalog} section.
     *
     * @return The catalog section of a catalog's package profile or
     * {@code null} (if the package profile is not a catalog profile).
     */
    CatalogSection getCatalogSection() {
	return m_catalogSection;
    }

    /**
     * Returns the list of absolute library paths, in the order given by the
     * {@code path} entry of the package profile.
     *
     * @return An immutable list of absolute library paths (transient).
     */
    List<Path> getLibraryPath() {
	return m_configSection.getLibPath();
    }

    /**
     * Returns the list of absolute extended library paths, in the order given
     * by the {@code extpath} entry of the package profile.
     *
     * @return An immutable list of absolute extended library paths
     * (transient).
     */
    List<Path> getExtendedLibraryPath() {
	return m_configSection.getExtLibPath();
    }

    /**
     * Determines whether the package group's data use the program version in
     * their (version dependent) binary names and thus their registry keys.
     *
     * @return {@code true} if this package group uses the version in their (not
     * version independent) binary names, otherwise {@code false}.
     */
    boolean isUsingVersion() {
	// Catalog profiles always use the version, whatever use_version says.
	return isCatalogProfile() ? true : m_configSection.isUsingVersion();
    }

    boolean isCatalogProfile() {
	return m_catalogSection != null;
    }

    LibSection findLibSection(PackageId pid) {
	for (Section sec : getSections()) {
	    if (sec instanceof LibSection) {
		LibSection libSec = (LibSection) sec;
		// Returns the first lib section, in section order, that lists pid.
		if (libSec.getLibraries().contains(pid)) {
		    return libSec;
		}
	    }
	}
	return null;
    }

    /**
     * Converts a package profile key to a package ID.
     *
     * @param key
     * Package profile key to be converted (never {@code null}).
     * @return The corresponding package identifier or {@code null} if the key
     * cannot be converted.
     */
    static PackageId packageKeyToId(final String key) {
	// <mfr>_<program>_<region>_<major> (major: <= 9 digits)
	final int len = key.length();
	// The key is split from the right: the last '_' ends the region, the one before it ends the
	// program, and the first '_' ends the manufacturer, so the program part may itself contain
	// underscores. Example: "abc_my_prog_xx_12" gives mfr "abc", program "my_prog", region "xx"
	// and major 12, provided IDCheck accepts each part.
	final int idx3 = key.lastIndexOf('_', len - 1);
	if (idx3 != -1) {
	    // major is -1 for an empty, non-numeric or too long suffix. It is parsed first and
	    // rejected only in the combined check below.
	    final int major = parseMajor(key, idx3 + 1, len);
	    final int idx2 = idx3;
	    final int idx1 = key.lastIndexOf('_', idx2 - 1);
	    if (idx1 != -1) {
		final String region = key.substring(idx1 + 1, idx2);
		final int idx0 = key.indexOf('_');
		// Both manufacturer and program must be non-empty. A key with only two underscores, such
		// as "a_xx_1", fails here because idx0 and idx1 are both 1.
		if (0 < idx0 && idx0 + 1 < idx1) {
		    final String mfr = key.substring(0, idx0);
		    final String program =
			    key.substring(idx0 + 1, idx1);
		    if (IDCheck.isValidOFMLManufacturer(mfr)
			    && IDCheck.isValidOFMLProgram(program)
			    && IDCheck.isValidDistributionRegion(region)
			    && major >= 0) {
			return PackageId.of(mfr, program, major, region);
		    }
		}
	    }
	}
	return null;
    }

    protected Section newSection(String name) throws FormatException {
	if (name.equals("config")) {
	    // Every config header returns the instance created in the constructor, so several config
	    // sections merge into one.
	    return m_configSection;
	} else if (name.equals("catalog")) {
	    // Each catalog header creates a new section and replaces the reference, so
	    // getCatalogSection returns the last one. From this point on the profile counts as a
	    // catalog profile.
	    return m_catalogSection = new CatalogSection();
	} else if (IDCheck.isValidISOLanguageCode(name)) {
	    return new LangSection(name);
	} else if (name.equals("lib") || name.startsWith("lib:")
		|| name.startsWith("libdef:")) {
	    return newLibSection(name);
	} else {
	    MsgStr msg = i18n("invalid section name: %1").arg(name);
	    throw new FormatException(fmtErrMsg(msg.toString()));
	}
    }

    protected void newEntry(String key, String value)
	    throws FormatException {
	// Entries that appear before any section header go to the config section.
	m_configSection.newEntry(key, value);
    }

    protected LibSection newLibSection(String name) {
	return new LibSection(name);
    }

    protected ImmutableList<Path> fixLibPath(String pathList)
	    throws FormatException {
	// An empty entry yields an empty path rather than an error.
	if (pathList.isEmpty()) {
	    return Immutable.emptyList();
	}
	final ArrayList<Path> path = new ArrayList<>(1);
	try {
	    for (Path p : Paths
		    .gNewRealPathList(FileSystems.getDefault(), pathList)) {
		// Duplicates are dropped and first occurrences kept, so the order of the remaining paths
		// is unchanged.
		if (path.indexOf(p) == -1) {
		    path.add(p);
		}
	    }
	} catch (InvalidPathException e) {
	    MsgStr msg = i18n("Invalid path: %1").arg(pathList);
	    throw new FormatException(fmtErrMsg(msg.toString()), e);
	}
	return Immutable.copy(path);
    }

    protected abstract PackageId findMatchingPackageId(PackageId pid);

    protected abstract void addPackageId(PackageId pid);

    /**
     * Parses the major version from the decimal digits between {@code start}
     * and {@code end}.
     *
     * @return The major version or -1 if there are no digits, more than 9
     * digits or a non-digit character.
     */
    private static int parseMajor(String str, int start, int end) {
	int major = 0;
	int digits = 0;
	for (int i = start; i < end; i++) {
	    char c = str.charAt(i);
	    if (!CType.isAsciiDigit(c)) {
		return -1;
	    }
	    digits++;
	    major = major * 10 + (c - '0');
	}
	// At most 9 digits keep the value below 1,000,000,000, well inside int range. Leading zeros
	// count as digits, so "0000000001" (10 digits) is rejected.
	return digits > 0 && digits <= 9 ? major : -1;
    }

    private static MsgStr i18n(String text) {
	return Translator.i18n(PackageProfileBase.class, text);
    }


    /**
     * The {@code config} section: library paths, version usage and package
     * group names and descriptions.
     *
     */
    final class ConfigSection extends Section {
	private ImmutableList<Path> m_libPath = Immutable.emptyList();
	private ImmutableList<Path> m_extLibPath = Immutable.emptyList();
	private boolean m_useVersion = false;

	private final TrStrSet m_names = new TrStrSet();
	private final TrStrSet m_descrs = new TrStrSet();

	ConfigSection() {
	    super("config");
	}

	@SuppressWarnings("null")
	protected void newEntry(String key, String value)
		throws FormatException {
	    switch (key) {
	    case "path":
		// A later path or extpath entry replaces the earlier list entirely.
		m_libPath = fixLibPath(value);
		break;
	    case "extpath":
		m_extLibPath = fixLibPath(value);
		break;
	    case "use_version":
		switch (value) {
		case "true":
		    m_useVersion = true;
		    break;
		case "false":
		    m_useVersion = false;
		    break;
		default:
		    MsgStr msg = i18n("'true' or 'false' expected");
		    throw new FormatException(fmtErrMsg(msg.toString()));
		}
		break;
	    case "name":
		// The empty language code stores the default, non-localized text.
		m_names.insert("", value);
		break;
	    case "desc":
		m_descrs.insert("", value);
		break;
	    default:
		if ( key.startsWith("lang.") && key.endsWith(".name")) {
		    final int idx0 = "lang.".length();
		    final int idx1 = key.length() - ".name".length();
		    // "lang.name" and "lang..name" have no language code between prefix and suffix and set
		    // the default name. For "lang.name", idx0 is 5 and idx1 is 4.
		    if (idx0 >= idx1) {
			m_names.insert("", value);
		    } else {
			String lc = key.substring(idx0, idx1);
			// Entries with an unrecognized language code are dropped without error.
			if (IDCheck.isValidISOLanguageCode(lc)) {
			    m_names.insert(lc, value);
			}
		    }
		}
	    }
	}

	List<Path> getLibPath() {
	    return Immutable.wrap(m_libPath);
	}

	void setLibPath(ImmutableList<Path> path) {
	    m_libPath = Immutable.wrap(path);
	}

	void addToLibPath(Path lib) {
	    if (!m_libPath.contains(lib)) {
		m_libPath = Immutable.addTo(m_libPath, lib);
	    }
	}

	List<Path> getExtLibPath() {
	    return Immutable.wrap(m_extLibPath);
	}

	boolean isUsingVersion() {
	    return m_useVersion;
	}

	TrStrSet getNames() {
	    return m_names;
	}

	void insertName(String lc, String value) {
	    m_names.insert(lc, value);
	}

	TrStrSet getDescriptions() {
	    return m_descrs;
	}

	void insertDescription(String lc, String value) {
	    m_descrs.insert(lc, value);
	}
    }

    final class CatalogSection extends Section {

	private String m_catalogId = "";
	private String m_brand = "";
	private String m_brandId = "";
	private String m_distRegion = "";
	private String m_pprRegionId = "";
	/**
	 * Stays 0 if no ppr_version entry is read. A value that is read must be positive.
	 */
	private int m_pprVersion;
	private LocalDate m_validFrom = DEFAULT_VALID_FROM;
	private LocalDate m_validTo = DEFAULT_VALID_TO;
	private LocalDate m_releaseDate = DEFAULT_RELEASE_DATE;

	CatalogSection() {
	    super("catalog");
	}

	@Override
	protected void newEntry(String key, String value)
		throws FormatException {
	    switch (key) {
	    case "catalog_id":
		if (!IDCheck.isValidCatalogId(value)) {
		    throw new FormatException("invalid catalog id");
		}
		m_catalogId = value;
		break;
	    case "brand":
		if (!IDCheck.isValidOFMLManufacturer(value)) {
		    throw new FormatException("invalid brand");
		}
		m_brand = value;
		break;
	    case "brand_id":
		if (!IDCheck.isValidBrandId(value)) {
		    throw new FormatException("invalid brand_id");
		}
		m_brandId = value;
		break;
	    case "distribution_region":
		if (!IDCheck.isValidDistributionRegion(value)) {
		    throw new FormatException("invalid distribution_region");
		}
		m_distRegion = value;
		break;
	    case "ppr_region_id":
		// An empty ppr_region_id is allowed and resets the value to empty.
		if (!value.isEmpty() && !IDCheck.isValidPriceProfileRegionId(
			value)) {
		    throw new FormatException("invalid ppr_region_id");
		}
		m_pprRegionId = value;
		break;
	    case "ppr_version":
		try {
		    m_pprVersion = Strings.gParseInt(value, 10);
		    if (m_pprVersion <= 0) {
			throw new FormatException(
				"invalid ppr_version: " + value);
		    }
		} catch (ParseException e) {
		    throw new FormatException(
			    "invalid ppr_version: " + value, e);
		}
		break;
	    case "valid_from":
		try {
		    // LocalDate.parse accepts only ISO-8601 year-month-day text.
		    m_validFrom = LocalDate.parse(value);
		} catch (DateTimeParseException e) {
		    throw new FormatException("invalid valid_from date", e);
		}
		break;
	    case "valid_to":
		try {
		    m_validTo = LocalDate.parse(value);
		} catch (DateTimeParseException e) {
		    throw new FormatException("invalid valid_to date", e);
		}
		break;
	    case "release_date":
		try {
		    m_releaseDate = LocalDate.parse(value);
		} catch (DateTimeParseException e) {
		    throw new FormatException("invalid release_date", e);
		}
		break;
	    case "catalog_name":
		// Forwarded to config section as package group name.
		m_configSection.newEntry("name", value);
		break;
	    case "description":
		// Forwarded to config section as package group description.
		m_configSection.newEntry("desc", value);
		break;
	    default:
		// Forward unknown entries to the config section.
		m_configSection.newEntry(key, value);
		break;
	    }
	}

	String getCatalogId() {
	    return m_catalogId;
	}

	String getBrand() {
	    return m_brand;
	}

	String getBrandId() {
	    return m_brandId;
	}

	String getDistributionRegion() {
	    return m_distRegion;
	}

	String getPriceProfileRegionId() {
	    return m_pprRegionId;
	}

	int getPriceProfileVersion() {
	    return m_pprVersion;
	}

	LocalDate getValidFrom() {
	    return m_validFrom;
	}

	LocalDate getValidTo() {
	    return m_validTo;
	}

	LocalDate getReleaseDate() {
	    return m_releaseDate;
	}
    }

    /**
     * Language section: localized package group names and descriptions.
     */
    final class LangSection extends AbstractLanguageSection {

	LangSection(String lc) throws FormatException {
	    super(lc);
	}

	@Override
	protected void newEntry(String key, String value, LanguageTag lang)
		throws FormatException {
	    final String decodedValue = m_textDecoder.decode(value, lang);
	    // Only the language subtag is kept, so tags that differ only in region or script write to
	    // the same language code.
	    final String lc = lang.getLanguageSubtag();

	    // Which keys apply depends on whether a catalog section has already been read. A language
	    // section placed before the catalog section is handled with the normal-profile keys name
	    // and desc.
	    if (isCatalogProfile()) {
		switch (key) {
		case "catalog_name":
		    m_configSection.insertName(lc, decodedValue);
		    break;
		case "description":
		    m_configSection.insertDescription(lc, decodedValue);
		    break;
		default:
		    break;
		}
	    } else {
		switch (key) {
		case "name":
		    m_configSection.insertName(lc, decodedValue);
		    break;
		case "desc":
		    m_configSection.insertDescription(lc, decodedValue);
		    break;
		default:
		    // Ignored text entry.
		    break;
		}
	    }
	}
    }

    /**
     * For use during package profile import.
     */
    class LibSection extends Section {
	private final boolean m_defaultSection;
	private final ArrayList<PackageId> m_libs = new ArrayList<>();

	@SuppressWarnings("null")
	LibSection(String name) {
	    super(name);
	    // Sections named "libdef:..." are default sections, the only valid targets of moveLibrary.
	    m_defaultSection = name.startsWith("libdef:");
	}

	@Override
	protected final void newEntry(String key, String value)
		throws FormatException {
	    // The key is converted before the value is checked, so an unconvertible key fails even
	    // when the value is false.
	    final PackageId pid = keyToPackageId(key);

	    if (value.equals("true")) {
		PackageId knownPkg = findMatchingPackageId(pid);
		// A repeated entry for exactly the same package is accepted without change. The same
		// package with another version or region is an error.
		if (pid.equals(knownPkg)) {
		    return; // No action
		}
		if (knownPkg != null) {
		    MsgStr msg = i18n(
			    "Conflicting library section entry (same package "
				    + "with different version and/or region).");
		    throw new FormatException(fmtErrMsg(msg.toString()));
		}
		addLibrary(pid);
	    } else if (value.equals("false")) {
		addDisabledLibrary(pid);
	    } else {
		MsgStr msg = i18n(
			"'true' or 'false' expected as value of library "
				+ "section entry.");
		throw new FormatException(fmtErrMsg(msg.toString()));
	    }
	}

	final boolean isDefaultSection() {
	    return m_defaultSection;
	}

	final List<PackageId> getLibraries() {
	    // This is a read-only view, so later addLibrary or moveLibrary calls show through it.
	    return Collections.unmodifiableList(m_libs);
	}

	void addLibrary(PackageId pid) {
	    assert pid != null;
	    assert findMatchingPackageId(pid) == null;
	    addPackageId(pid);
	    m_libs.add(pid);
	}

	/**
	 * Disabled entries are not recorded here; subclasses may override this.
	 */
	void addDisabledLibrary(PackageId pid) {
	    // ignore
	}

	void moveLibrary(LibSection fromSection, PackageId pid) {
	    // Moves a registered package from a regular lib section into a default (libdef:) section
	    // of the same profile. The asserts state these preconditions.
	    assert isDefaultSection() && !fromSection.isDefaultSection();
	    assert getConfigFile() == fromSection.getConfigFile();
	    assert pid != null && !m_libs.contains(pid)
		    && fromSection.m_libs.contains(pid);
	    assert pid.equals(findMatchingPackageId(pid));

	    fromSection.m_libs.remove(pid);
	    m_libs.add(pid);
	}

	private PackageId keyToPackageId(String key) throws FormatException {
	    PackageId pid = packageKeyToId(key);
	    if (pid == null) {
		MsgStr msg = i18n(
			"Key '%1' cannot be converted to a package identifier.")
				.arg(key);
		throw new FormatException(fmtErrMsg(msg.toString()));
	    }
	    return pid;
	}
    }

}
