/*
 * Parses one package registry file into a record of package metadata: identifiers, version,
 * release information, catalog settings, dependencies, paths and translated names. The static load
 * method builds the object through the private constructor, which streams the file into the inner
 * ConfigFile subclass. Global entries go to its newEntry, language sections go to LanguageData,
 * and finishedLoading fills defaults, rejects files lacking required entries and derives the
 * compound names, relative paths and PackageId. When the file names an encoding and none was
 * preset, parsing aborts with an ExplicitEncodingException and load reads the whole file again
 * with that charset. Raw entries are also kept in a name/language map served by getValue, while
 * some name getters merge package translations with a ManufacturerCfg fallback.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.CatalogFormat;
import egr.eai.dsr.CatalogType;
import egr.eai.dsr.Dependency;
import egr.eai.dsr.JRTLibType;
import egr.eai.dsr.MaskedCatalog;
import egr.eai.dsr.PackageCategory;
import egr.eai.dsr.PackageType;
import egr.eai.dsr.SeriesType;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.types.Version;
import egr.eai.util.ContextSensitiveDecoder;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.ConfigFile;
import egr.generic.DateTime;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageTags;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An internal representation of a package registry file.
 */
final class PackageData
{
    /**
     * Loads the data from a given registry file.
     *
     * @param app         an application
     * @param regFile     the absolute path of the registry file
     * @param lastModMTim the last modification timestamp of the registry file
     * @return a {@code PackageData} instance containing the data loaded from the registry file
     * @throws IOException           in case of an I/O error
     * @throws ConfigFile.FormatException in case of a syntax error
     */
    static PackageData load(IApplication app, Path regFile, FileTime lastModMTim)
        throws IOException, ConfigFile.FormatException
    {
        // The first pass has no preset encoding; if the file declares one, the reader stops at
        // that entry with ExplicitEncodingException and the file is read again from the start, so
        // entries before the encoding line are also decoded with the declared charset.
        try {
            return new PackageData(app, regFile, lastModMTim, null);
        }
        catch (ExplicitEncodingException ex) {
            // On this second pass m_encoding is set, so the encoding entry is only compared
            // against it and does not trigger a further retry; a conflicting second declaration
            // fails with FormatException instead.
            return new PackageData(app, regFile, lastModMTim, ex.getRequiredEncoding());
        }
    }

    /**
     * Returns the qualified name of the package.
     * @return the qualified package name
     */
    @Override
    public String toString()
    {
        // m_pkgId is assigned only near the end of finishedLoading, so while loading, or after a
        // load where isOPNValid was false, the default Object representation is returned.
        return m_pkgId != null ? m_pkgId.toString() : super.toString();
    }

    /**
     * Returns the value of a package data entry.
     *
     * The {@code language} list specifies the languages to be searched for, in order. The search
     * ends when the first corresponding entry has been located. If the lookup fails to locate the
     * entry, {@code null} is returned.
     *
     * @param name     the package data entry.
     * @param language a list with preferred languages
     * @return a string containing the entry value, or {@code null} if there is no such entry
     */
    String getValue(String name, LanguageList language)
    {
        // Languages are tried in list order and the first stored value wins. Global entries are
        // stored under an empty language, while section entries use the language subtag, so a
        // global value is found only when the list yields an empty string. An empty list returns
        // null.
        for (String lang : language) {
            String val = m_values.get(new Key(name, lang));
            if (val != null) {
                return val;
            }
        }
        return null;
    }

    String getConfigFileName()
    {
        return m_regFile.getFileName().toString();
    }

    Charset getEncoding()
    {
        return m_encoding;
    }

    FileTime getLastModifiedTime()
    {
        return m_lastModified;
    }

    String getManufacturer()
    {
        return m_manu;
    }

    String getProgram()
    {
        return m_program;
    }

    String getManufacturerId()
    {
        return m_manuId;
    }

    String getSupplierId()
    {
        return m_supplierId;
    }

    List<String> getSeriesIds()
    {
        return m_seriesIds;
    }

    Version getVersion()
    {
        return m_version;
    }

    String getDistributionRegion()
    {
        return m_region;
    }

    PackageId getPackageId()
    {
        return m_pkgId;
    }

    String getProgId()
    {
        return m_progId;
    }

    String getPackageName()
    {
        return m_pkgName;
    }

    String getVersionedName()
    {
        return m_versName;
    }

    PackageType getPackageType()
    {
        return m_pkgType;
    }

    SeriesType getSeriesType()
    {
        return m_seriesType;
    }

    String getMetaType()
    {
        return m_metaType;
    }

    Version getGFVersion()
    {
        return m_gfVersion;
    }

    LocalDate getReleaseDate()
    {
        return m_releaseDate;
    }

    String getReleaseState()
    {
        return m_releaseState;
    }

    Instant getReleaseTimestamp()
    {
        // Zero is the "unset" marker; a stored timestamp has a year of at least 1 in its upper 32
        // bits, so it is never 0.
        if (m_releaseTimestamp == 0L) {
            return null;
        }

        // The lower 32 bits are unpacked from the least significant end: 6 bits second, 6 bits
        // minute, 5 bits hour. Example: hour 10, minute 20, second 30 pack to 42270; 42270 & 0x3f
        // = 30, 42270 >>> 6 = 660, 660 & 0x3f = 20, 660 >>> 6 = 10.
        int value = (int)m_releaseTimestamp;
        int sec = value & 0x3f;
        value >>>= 6;
        int min = value & 0x3f;
        value >>>= 6;
        int hour = value & 0x1f;
        value >>>= 5;

        // The year comes from the upper 32 bits; what remains of the low word after the hour shift
        // is month << 5 | day, split here. The components are taken as UTC because the parsed
        // value carries no offset.
        return OffsetDateTime.of(
            (int)(m_releaseTimestamp >>> 32), value >>> 5, value & 0x1f, hour, min, sec, 0,
            ZoneOffset.UTC).toInstant();
    }

    String getReleaseText(LanguageList language)
    {
        // If no listed language has a release text, "" is returned rather than null.
        return m_releaseText.lookup(language, "");
    }

    TranslationMap getReleaseText()
    {
        return m_releaseText.asImmutableMap();
    }

    LanguageList getLanguages()
    {
        return m_languages;
    }

    LanguageTags getLanguageTags()
    {
        return m_languageTags;
    }

    String getPurchaseCurrency()
    {
        return m_purchaseCurrency;
    }

    String getSellingCurrency()
    {
        return m_sellingCurrency;
    }

    Path getProductDataPath(Path modelDrv)
    {
        // The relative part is manufacturer/program/region/major version, built in
        // finishedLoading; it is null if that step did not run.
        return resolve(modelDrv, m_relPath);
    }

    Path getOfmlPath(Path modelDrv)
    {
        // The relative part is manufacturer/program/major version, without the distribution
        // region.
        return resolve(modelDrv, m_relOfmlPath);
    }

    Path getManufacturerDir(Path modelDrv)
    {
        return resolve(modelDrv, m_relManuDir);
    }

    Path getPackageDir(Path modelDrv)
    {
        return resolve(modelDrv, m_relPkgDir);
    }

    String getProductDb()
    {
        return m_productDb;
    }

    Path getProductDbPath(Path modelDrv)
    {
        // m_relProductDbPath stays null when productdb_path was absent or empty.
        return resolve(modelDrv, m_relProductDbPath);
    }

    String getProgInfo()
    {
        return m_progInfo;
    }

    Path getProgInfoDbPath()
    {
        // Returned as stored, not resolved against any drive; null when proginfodb_path was absent
        // or empty.
        return m_progInfoDbPath;
    }

    String getProductDataFormat()
    {
        return m_pdFormat;
    }

    PackageCategory getCategory()
    {
        return m_category;
    }

    CatalogType getCatalogType()
    {
        return m_catType;
    }

    CatalogFormat getCatalogFormat()
    {
        return m_catFormat;
    }

    Version getCatalogVersion()
    {
        return m_catVersion;
    }

    List<Dependency> getDependencies()
    {
        return Immutable.wrap(m_dependencies);
    }

    List<PackageId> getCatalogs()
    {
        return Immutable.wrap(m_catalogs);
    }

    boolean hasFeature(String feature)
    {
        // A null or empty name is rejected before the set lookup; the set holds the tokens of all
        // features entries combined.
        if (Strings.gIsNullOrEmpty(feature)) {
            return false;
        }
        return m_features.contains(feature);
    }

    Set<String> getFeatures()
    {
        return Collections.unmodifiableSet(m_features);
    }

    Optional<List<MaskedCatalog>> getMaskedCatalogs()
    {
        // Empty when no masked_catalogs entry exists; present with an empty list when the entry
        // lists no items, so both cases stay distinguishable.
        return m_maskedCatalogs;
    }

    OptionalInt getVisibility()
    {
        // Empty when there is no visibility entry; otherwise the bit mask built by
        // decodeVisibility, which may be 0.
        return m_visibility;
    }

    List<Path> getJRTClassPath()
    {
        return m_jrtClassPath;
    }

    JRTLibType getJRTLibType()
    {
        return m_jrtLibType;
    }

    /**
     * Returns the 3D specific program ID.
     * @return a string containing the 3D specific program ID.
     */
    String getProgId3D()
    {
        return m_progId3D;
    }

    /**
     * Returns the 2D specific layer program ID.
     * @return a string containing the 2D specific layer program ID.
     */
    String getLayerProgId2D()
    {
        return m_layerProgId2D;
    }

    /**
     * Returns the 3D specific layer program ID.
     * @return a string containing the 3D specific layer program ID.
     */
    String getLayerProgId3D()
    {
        return m_layerProgId3D;
    }

    /**
     * Returns the 2D specific block program ID.
     * @return a string containing the 2D specific block program ID.
     */
    String getBlockProgId2D()
    {
        return m_blockProgId2D;
    }

    /**
     * Returns the 3D specific block program ID.
     * @return a string containing the 3D specific block program ID.
     */
    String getBlockProgId3D()
    {
        return m_blockProgId3D;
    }

    /**
     * Returns the manufacturer name according to the given list of language codes.
     * This method supports fallback logic in case the package does not provide the requested information.
     *
     * @param lang   the languages to be searched for (global locale)
     * @param mCfg   a manufacturer configuration (may be {@code null})
     * @return the name, or {@code ""} if not found
     */
    String getManufacturerName(LanguageList lang, ManufacturerCfg mCfg)
    {
        // The package's own translations are searched first; the configuration is consulted only
        // when that lookup yields an empty string, as implemented in getName.
        return getName(lang, mCfg, m_manuNames, ManufacturerCfg::getManufacturerName);
    }

    /**
     * Returns all manufacturer names of this package combined with the missing names provided
     * by the manufacturer configuration file, if present.
     *
     * @param mCfg  a manufacturer configuration (may be {@code null})
     * @return the translation map
     */
    TranslationMap getManufacturerName(ManufacturerCfg mCfg)
    {
        // Package translations take precedence; configuration entries only fill languages the
        // package lacks, see getNameMap.
        return getNameMap(mCfg, m_manuNames, ManufacturerCfg::getManufacturerName);
    }

    /**
     * Returns the program name according to the given list of language codes.
     *
     * @param lang   the languages to be searched for (global locale)
     * @return the program name, or {@code ""} if not found
     */
    String getProgramName(LanguageList lang)
    {
        return m_programNames.lookup(lang, "");
    }

    TranslationMap getProgramName()
    {
        return m_programNames.asImmutableMap();
    }

    /**
     * Returns the distributor name according to the given list of language codes.
     * This method supports fallback logic in case the package does not provide the requested information.
     *
     * @param lang   the languages to be searched for (global locale)
     * @param mCfg   a manufacturer configuration (may be {@code null})
     * @return the name, or {@code ""} if not found
     */
    String getDistributorName(LanguageList lang, ManufacturerCfg mCfg)
    {
        return getName(lang, mCfg, m_distribNames, ManufacturerCfg::getDistributorName);
    }

    TranslationMap getDistributorName(ManufacturerCfg mCfg)
    {
        return getNameMap(mCfg, m_distribNames, ManufacturerCfg::getDistributorName);
    }

    /**
     * Returns the copyright information according to the given list of language codes.
     * This method supports fallback logic in case the package does not provide the requested information.
     *
     * @param lang   the languages to be searched for (global locale)
     * @param mCfg   a manufacturer configuration (may be {@code null})
     * @return the name, or {@code ""} if not found
     */
    String getCopyright(LanguageList lang, ManufacturerCfg mCfg)
    {
        return getName(lang, mCfg, m_copyrights, ManufacturerCfg::getCopyright);
    }

    TranslationMap getCopyright(ManufacturerCfg mCfg)
    {
        return getNameMap(mCfg, m_copyrights, ManufacturerCfg::getCopyright);
    }

    /**
     * Returns the package description according to the given list of language codes.
     *
     * @param lang   the languages to be searched for (global locale)
     * @return the name, or {@code ""} if not found
     */
    String getDescription(LanguageList lang)
    {
        return m_descriptions.lookup(lang, "");
    }

    TranslationMap getDescription()
    {
        return m_descriptions.asImmutableMap();
    }

    String getPriceProfileRegionId(ManufacturerCfg mCfg)
    {
        // The configuration value is used only when the package's ppr_region_id is empty or absent
        // and a configuration is given; otherwise the package value, possibly "", is returned.
        if( m_pPrRegionId.isEmpty() && mCfg != null ) {
            return mCfg.getPriceProfileRegionId();
        }
        return m_pPrRegionId;
    }

    String getSpecialArticleScheme()
    {
        return m_specialArticleScheme;
    }

    String getGlobalTradeItemNumber()
    {
        return m_globalTradeItemNumber;
    }

    TranslationMap getManufacturerNames()
    {
        // Unlike getManufacturerName(ManufacturerCfg), this returns the stored map with no
        // configuration merge; after a full load it is the immutable map set in finishedLoading.
        return m_manuNames;
    }

    TranslationMap getProgramNames()
    {
        return m_programNames;
    }

    static int decodeVisibility(String str)
    {
        // Each known specifier sets one bit: accounting 1, planning 2, cad 4; matching is
        // case-sensitive and unknown tokens add nothing, so a value with none of them yields 0.
        // For the tokens accounting and cad the result is 1 | 4 = 5, and repeating a token changes
        // nothing.
        int vis = 0;
        for( String s : Strings.gSplit(str, ";, ", true) ) {
            switch( s ) {
            case "accounting":
                vis |= 1;
                break;
            case "planning":
                vis |= 2;
                break;
            case "cad":
                vis |= 4;
                break;
            default:
                // ignore unknown visibility specifiers
            }
        }
        return vis;
    }

    private IApplication getApp()
    {
        return m_app;
    }

    private ILogger log()
    {
        // The logger is looked up on every call rather than cached in a field.
        return Logger.get(getApp(), LOG_FACILITY.get());
    }

    private String getName(
        LanguageList lang, ManufacturerCfg mCfg, TranslationMap names,
        BiFunction<ManufacturerCfg, LanguageList, String> func)
    {
        // The configuration function is called only when a configuration exists and no listed
        // language matched; its result is returned as is, even if it is empty as well.
        String s = names.lookup(lang, "");
        if( mCfg != null  && s.isEmpty() ) {
            s = func.apply(mCfg, lang);
        }
        return s;
    }

    private TranslationMap getNameMap(
        ManufacturerCfg mCfg, TranslationMap names, Function<ManufacturerCfg, TranslationMap> func)
    {
        // Without a configuration the package map is returned alone.
        if( mCfg == null ) {
            return names.asImmutableMap();
        }
        TranslationMap n = func.apply(mCfg);
        // If the package has no names at all, the configuration map is returned unchanged.
        if( names.isEmpty() ) {
            return n;
        }

        // tm stays null until the first gap is found, so the package map is copied only when a
        // configuration entry is actually added; a language counts as missing when lookup gives
        // "". Example: package {de: A} with configuration {de: B, en: C} gives {de: A, en: C},
        // while configuration {de: B} alone gives the immutable package map.
        TranslationMap tm = null;
        if( !n.isEmpty() ) {
            for( Map.Entry<LanguageTag, String> entry : n.entrySet() ) {
                LanguageTag lang = entry.getKey();
                if( names.lookup(lang, "").isEmpty() ) {
                    if( tm == null ) {
                        tm = new TranslationMap(names);
                    }
                    tm.put(lang, entry.getValue());
                }
            }
        }
        return (tm != null) ? tm : names.asImmutableMap();
    }

    private static Path resolve(Path drv, Path p)
    {
        // A null drive returns the relative path itself, so callers without a model drive get the
        // unresolved path.
        return (drv != null) ? drv.resolve(p) : p;
    }

    /**
     * Identifies a raw entry by entry name and language: global entries use the empty language,
     * section entries the language subtag.
     */
    private static final class Key // package-data key
    {
        Key(String k, String l)
        {
            // Both parts must be non-null because equals and hashCode dereference them without
            // checks.
            assert k != null;
            assert l != null;
            key = k;
            lang = l;
        }

        @Override
        public boolean equals(Object obj)
        {
            if( !(obj instanceof Key) ) {
                return false;
            }
            Key other = (Key)obj;
            if( key.equals(other.key) ) {
                return lang.equals(other.lang);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Mixes both parts so the same name in different languages usually hashes differently;
            // consistent with equals, which requires both parts to match.
            return 59 * (59 * 5 + key.hashCode()) + lang.hashCode();
        }

        final String key;
        final String lang;
    }

    private PackageData(IApplication app, Path regFile, FileTime lastModMTim, Charset encoding)
        throws IOException, ConfigFile.FormatException
    {
        // Fields are assigned before reading because the inner reader writes into this object's
        // fields and reads m_encoding and m_regFile while loading.
        assert app != null;
        assert regFile != null;
        m_app = app;
        m_regFile = regFile;
        m_lastModified = lastModMTim;
        m_encoding = encoding;

        // try-with-resources closes the stream however loading ends, including via the
        // ExplicitEncodingException that makes load open the file a second time.
        try( InputStream is = Files.newInputStream(m_regFile) ) {
            // The stream reader uses the decoder's getEncoding result rather than the encoding
            // argument, so decoder and reader agree on one charset even on the first pass, where
            // encoding is null.
            ContextSensitiveDecoder decoder = ContextSensitiveDecoder.newInstance(encoding);
            PackageConfigFileReader reader = new PackageConfigFileReader(decoder);
            InputStreamReader isr = new InputStreamReader(is, decoder.getEncoding());
            // Loading fills this object's fields through the reader's overridden newEntry,
            // newSection and finishedLoading callbacks.
            reader.load(m_regFile, new LineNumberReader(isr));
        }
    }

    private final IApplication m_app;
    private final Path m_regFile;
    private final FileTime m_lastModified;
    /**
     * Raw entries keyed by name and language; a later entry with the same name and language
     * replaces the earlier one, unlike the translation maps, which keep the first value.
     */
    private final HashMap<Key, String> m_values = new HashMap<>();

    /**
     * Relative directories derived in finishedLoading from manufacturer, program, region and major
     * version; null until then.
     */
    private Path m_relManuDir;
    private Path m_relPkgDir;
    private Path m_relPath;
    private Path m_relOfmlPath;
    /**
     * Null on the first pass; set only on the retry after an encoding entry was found.
     */
    private final Charset m_encoding;

    private String m_manu = "";
    private String m_program = "";
    private String m_progId = "";
    private String m_pkgName = "";
    private String m_versName = "";
    /**
     * Null until finishedLoading derives it; toString falls back while it is null.
     */
    private PackageId m_pkgId = null;
    private String m_manuId = "";
    private String m_supplierId = "";
    private ImmutableList<String> m_seriesIds = Immutable.emptyList();
    private String m_region = "";
    /**
     * Version.NULL marks that no version has been read yet; both the version and release_version
     * handlers test for it.
     */
    private Version m_version = Version.NULL;
    private Version m_gfVersion = Version.NULL;
    /**
     * Year-1 placeholder reported when no release_date entry exists.
     */
    private LocalDate m_releaseDate = DEFAULT_RELEASE_DATE;
    private String m_releaseState = "";
    /**
     * Packed form of release_timestamp as built in newEntry; 0 means no valid timestamp was read.
     */
    private long m_releaseTimestamp = 0L;
    private final TranslationMap m_releaseText = new TranslationMap();
    private LanguageList m_languages = LanguageList.EMPTY;
    private LanguageTags m_languageTags = LanguageTags.EMPTY;
    private PackageType m_pkgType = PackageType.Unknown;
    private CatalogType m_catType = CatalogType.Unknown;
    private CatalogFormat m_catFormat = CatalogFormat.Unknown;
    private Version m_catVersion = Version.NULL;
    private String m_purchaseCurrency = "";
    private String m_sellingCurrency = "";
    private String m_productDb = "";
    private Path m_relProductDbPath;
    private String m_pdFormat = "";
    private String m_progInfo = "";
    private Path m_progInfoDbPath;
    private PackageCategory m_category = PackageCategory.Unknown;
    private ImmutableList<Dependency> m_dependencies = Immutable.emptyList();
    private SeriesType m_seriesType = SeriesType.Undefined;
    private String m_metaType = "";
    /**
     * Accumulates the tokens of all features entries rather than being replaced.
     */
    private final HashSet<String> m_features = new HashSet<>();
    private Optional<List<MaskedCatalog>> m_maskedCatalogs = Optional.empty();
    private OptionalInt m_visibility = OptionalInt.empty();
    private ImmutableList<Path> m_jrtClassPath = Immutable.emptyList();
    private JRTLibType m_jrtLibType = JRTLibType.Undefined;
    private ImmutableList<PackageId> m_catalogs = Immutable.emptyList();
    private String m_progId3D = "";
    private String m_layerProgId2D = "";
    private String m_layerProgId3D = "";
    private String m_blockProgId2D = "";
    private String m_blockProgId3D = "";
    private String m_pPrRegionId = "";
    private String m_specialArticleScheme = "";
    private String m_globalTradeItemNumber = "";
    /**
     * These maps collect translations while loading, each keeping the first value per language;
     * finishedLoading replaces them with immutable maps.
     */
    private TranslationMap m_manuNames = new TranslationMap();
    private TranslationMap m_programNames = new TranslationMap();
    private TranslationMap m_distribNames = new TranslationMap();
    private TranslationMap m_copyrights = new TranslationMap();
    private TranslationMap m_descriptions = new TranslationMap();
    private final static LocalDate DEFAULT_RELEASE_DATE = LocalDate.of(1, 1, 1);

    /**
     * An inner, non-static class so its callbacks write directly into the enclosing PackageData
     * fields.
     */
    private final class PackageConfigFileReader extends ConfigFile
    {
        PackageConfigFileReader(ContextSensitiveDecoder decoder)
        {
            m_textDecoder = decoder;
        }

        @Override
        public String getConfigFileName()
        {
            // Only the last segment of the URI path is returned. Example: a path ending in
            // /dir/reg.cfg gives reg.cfg; when the path is empty the full URI text is used
            // instead.
            URI fileURI = getConfigFileURI();
            String uriString = fileURI.getPath();
            if( uriString.isEmpty() ) {
                return fileURI.toString();
            }
            int i = uriString.lastIndexOf('/');
            if( i != -1 ) {
                uriString = uriString.substring(i + 1);
            }
            return uriString;
        }

        @Override
        protected void finishedLoading(boolean isOPNValid) throws FormatException
        {
            // When isOPNValid is false, no defaults, checks or derived values are applied, leaving
            // m_pkgId null and the relative paths unset.
            if( !isOPNValid ) {
                return;
            }

            // Defaults come before the required-entry checks: a missing type counts as Foundation
            // and a missing cat_type as XCF, and a product package whose cat_type was none, null
            // or empty is downgraded to ProductWithoutCatalog.
            if( m_pkgType == PackageType.Unknown ) {
                log().info("%s: package type missing ('found' assumed)", getConfigFileName());
                m_pkgType = PackageType.Foundation;
            }
            if( m_catType == CatalogType.Unknown ) {
                m_catType = CatalogType.XCF;
            }
            if( m_pkgType == PackageType.ProductWithCatalog && m_catType == CatalogType.None ) {
                m_pkgType = PackageType.ProductWithoutCatalog;
            }

            // Manufacturer, program, version and distribution region are mandatory because the
            // package ID, compound names and relative paths are all built from them below.
            if( m_manu.isEmpty() ) {
                throw new FormatException(fmtErrMsg("no 'manufacturer' entry"));
            }
            if( m_program.isEmpty() ) {
                throw new FormatException(fmtErrMsg("no 'program' entry"));
            }
            if( m_version.isNull() ) {
                throw new FormatException(fmtErrMsg("no 'version' and 'release_version' entries"));
            }
            if( m_region.isEmpty() ) {
                throw new FormatException(fmtErrMsg("no 'distribution_region' entry"));
            }
            // Defaults for XCF catalogs only: format EBASE for attribute-selection packages and
            // CSV otherwise, then version 1 for CSV and 2 for any other format. A cat_type of xcf
            // or xcf2 has already set the version, so only the format is filled in that case.
            if( m_catType == CatalogType.XCF ) {
                if( m_catFormat == CatalogFormat.Unknown ) {
                    m_catFormat = (m_pkgType == PackageType.AttributeSelection)
                        ? CatalogFormat.EBASE : CatalogFormat.CSV;
                }
                if( m_catVersion.isNull() ) {
                    m_catVersion = new Version((m_catFormat == CatalogFormat.CSV) ? 1 : 2);
                }
            }
            if( m_pkgType == PackageType.ProductWithCatalog ||
                m_pkgType == PackageType.ProductWithoutCatalog )
            {
                // For product packages, missing manufacturer or program ids are only logged, not
                // rejected.
                if( m_manuId.isEmpty() ) {
                    log().info("%s: manufacturer id missing", getConfigFileName());
                }
                if( m_seriesIds.isEmpty() ) {
                    log().info("%s: program id(s) missing", getConfigFileName());
                }
            }

            // normalize the version to major.minor.0 (1.0.0 if no version parts are known)
            switch( m_version.precision() ) {
            // Precision 4, a four-part final release_version, falls to the default branch and
            // keeps all its parts. Example: release_version 2.5 becomes 2.5.0 and version 3
            // becomes 3.0.0.
            case 0:
                m_version = new Version(1, 0, 0);
                break;
            case 1:
                m_version = new Version(m_version.major(), 0, 0);
                break;
            case 2:
            case 3:
                m_version = new Version(m_version.major(), m_version.minor(), 0);
                break;
            default:
                // nothing to do
            }

            // Only the major version enters paths, names and the package ID. Example: manufacturer
            // abc, program xyz, version 3.1 and region DE give abc, abc/xyz, abc/xyz/3 and
            // abc/xyz/DE/3.
            String vers = Integer.toString(m_version.major());
            // The paths are created on the registry file's own file system so they can be resolved
            // against drives from the same provider.
            m_relManuDir = m_regFile.getFileSystem().getPath(m_manu);
            m_relPkgDir = m_relManuDir.resolve(m_program);
            m_relOfmlPath = m_relPkgDir.resolve(vers);
            m_relPath = m_relPkgDir.resolve(m_region).resolve(vers);

            // create compound names
            StringBuilder sb = new StringBuilder();
            // Continuing the example, the builder yields @abc_xyz, is cleared, yields ::abc::xyz,
            // and is then extended to ::abc::xyz::3.
            sb.append('@').append(m_manu).append('_').append(m_program);
            m_progId = sb.toString();
            sb.setLength(0);
            sb.append("::").append(m_manu).append("::").append(m_program);
            m_pkgName = sb.toString();
            sb.append("::").append(m_version.major());
            m_versName = sb.toString();

            // Assigned last among the derived values; from here on toString and getPackageId
            // report the package.
            m_pkgId = PackageId.of(m_manu, m_program, m_version.major(), m_region);

            // An undefined library type with a non-empty class path defaults to Catalog; an
            // explicit type with an empty class path is dropped and logged.
            if( m_jrtLibType == JRTLibType.Undefined ) {
                if( !m_jrtClassPath.isEmpty() ) {
                    m_jrtLibType = JRTLibType.Catalog;
                }
            }
            else if( m_jrtClassPath.isEmpty() ) {
                log().info("%s: 'jrt_libtype' option ignored due to empty 'jrt_classpath",
                    getConfigFileName());
                m_jrtLibType = JRTLibType.Undefined;
            }

            // The translated-name maps become immutable once loading ends; m_releaseText is final
            // and is not replaced here, so getReleaseText converts it on each call.
            m_manuNames = m_manuNames.asImmutableMap();
            m_programNames = m_programNames.asImmutableMap();
            m_distribNames = m_distribNames.asImmutableMap();
            m_copyrights = m_copyrights.asImmutableMap();
            m_descriptions = m_descriptions.asImmutableMap();
        }

        @Override
        protected Section newSection(String langCode) throws FormatException
        {
            // Each language section gets its own LanguageData, whose entries are tagged with that
            // section's language.
            return new LanguageData(langCode);
        }

        @Override
        protected void newEntry(final String key, String value) throws FormatException
        {
            // Each global entry is first stored raw under the empty language, before any
            // validation, so getValue also sees keys not handled below; a repeated key replaces
            // the stored raw value.
            m_values.put(new Key(key, ""), value);

            // Unknown keys fall through the switch without error. For known keys a later entry
            // generally replaces an earlier one; version, release_version, release_timestamp,
            // features and the translated texts follow their own rules below.
            switch( key ) {
            case "manufacturer":
                // Invalid manufacturer, program, distribution region, productdb or proginfo values
                // abort loading, whereas invalid manufacturer or program ids are only logged.
                if( !IDCheck.isValidOFMLManufacturer(value) ) {
                    throw new FormatException(
                        fmtErrMsg("invalid OFML manufacturer: " + value));
                }
                m_manu = value;
                break;

            case "program":
                if( !IDCheck.isValidOFMLProgram(value) ) {
                    throw new FormatException(
                        fmtErrMsg("invalid OFML program: " + value));
                }
                m_program = value;
                break;

            case "type":
                switch( value ) {
                // Type names are matched case-sensitively and any other value aborts loading;
                // product starts as ProductWithCatalog and may be downgraded in finishedLoading.
                case "found":
                    m_pkgType = PackageType.Foundation;
                    break;
                case "product":
                    m_pkgType = PackageType.ProductWithCatalog;
                    break;
                case "extension":
                    m_pkgType = PackageType.Extension;
                    break;
                case "attrsel":
                    m_pkgType = PackageType.AttributeSelection;
                    break;
                case "ac_material":
                    m_pkgType = PackageType.ACMaterial;
                    break;
                case "catalog":
                    m_pkgType = PackageType.CatalogOnly;
                    break;
                case "user":
                    m_pkgType = PackageType.User;
                    break;
                default:
                    throw new FormatException(fmtErrMsg(String.format("Invalid type: %s", value)));
                }
                break;

            case "manufacturer_id":
                 if( !value.isEmpty() && !IDCheck.isValidManufacturerId(value) ) {
                    // invalid manufacturer IDs are only logged
                    log().info("%s: invalid manufacturer id", getConfigFileName());
                }
                m_manuId = value;
                break;

            case "supplier_id":
                m_supplierId = value;
                break;

            case "program_id":
                // The ids are kept even when some fail validation, and a later program_id entry
                // replaces the whole list.
                String[] ids = Strings.gSplit(value, ";, ", true);
                for( String id : ids ) {
                    if( !IDCheck.isValidSeriesId(id) ) {
                        log().info("%s: invalid program id '%s'", getConfigFileName(), id);
                    }
                }
                m_seriesIds = Immutable.wrap(ids);
                break;

            case "distribution_region":
                if( !IDCheck.isValidDistributionRegion(value) ) {
                    throw new FormatException(
                        fmtErrMsg("invalid distribution region: " + value));
                }
                m_region = value;
                break;

            case "encoding":
                // Malformed or unknown charset names abort loading rather than falling back to
                // another encoding.
                try {
                    Charset cs = Charset.forName(value);
                    if( m_encoding == null ) {
                        // loading is repeated with the explicit encoding
                        throw new ExplicitEncodingException(cs);
                    }
                    // On the retry, the entry that triggered it matches m_encoding and passes; a
                    // second encoding entry naming a different charset is a conflict.
                    if( !cs.equals(m_encoding) ) {
                        String msg = String.format("conflicting encodings '%s' and '%s' (%s)",
                            m_encoding.name(), cs.name(), value);
                        throw new FormatException(fmtErrMsg(msg));
                    }
                }
                catch( IllegalCharsetNameException | UnsupportedCharsetException ex ) {
                    throw new FormatException(
                        fmtErrMsg("invalid or unknown encoding name: " + value), ex);
                }
                break;

            case "version":
            {
                // Only a positive integer is accepted; 0 or a negative number aborts just like
                // unparsable text.
                int version = 0;
                try {
                    version = Strings.gParseInt(value);
                    if( version <= 0 ) {
                        throw new FormatException(fmtErrMsg("invalid version number: " + value));
                    }
                }
                catch( ParseException ex ) {
                    throw new FormatException(fmtErrMsg("invalid version number: " + value), ex);
                }

                // The first version entry wins; a later one, or one after release_version, is only
                // compared by major number and logged on mismatch. Example: release_version 2.1
                // followed by version 3 keeps 2.1 and logs.
                if( m_version.isNull() ) {
                    m_version = new Version(version);
                }
                else if( m_version.major() != version ) {
                    log().info("%s: version/release_version number mismatch", getConfigFileName());
                }
                break;
            }

            case "release_version":
                try {
                    // Accepted forms are one or two parts, or four parts at the Final level;
                    // anything else is turned into a ParseException and reported as an invalid
                    // release version.
                    Version ver = Version.parse(value);
                    int prec = ver.precision();
                    if( prec != 1 && prec != 2 &&
                        (prec != 4 || ver.level() != Version.Level.Final))
                    {
                        throw new ParseException("version format not supported", value.length());
                    }

                    // A value taken from version alone (precision 1) is replaced by the more
                    // precise release_version, with a log entry if the majors differ; an existing
                    // multi-part value is kept and a different one is logged as a duplicate.
                    // Example: version 2 then release_version 2.5 gives 2.5.
                    if( m_version.isNull() ) {
                        m_version = ver;
                    }
                    else if( m_version.precision() == 1 ) {
                        if( m_version.major() != ver.major() ) {
                            log().info("%s: version/release_version number mismatch",
                                getConfigFileName());
                        }
                        m_version = ver;
                    }
                    else if( !m_version.equals(ver) ) {
                        log().info("%s: duplicate release_version", getConfigFileName());
                    }
                }
                catch( ParseException ex ) {
                    throw new FormatException(
                        fmtErrMsg("invalid release version number: " + value), ex);
                }
                break;

            case "gf_version":
                try {
                    m_gfVersion = Version.parse(value);
                }
                catch( ParseException ex ) {
                    throw new FormatException(
                        fmtErrMsg(String.format("Invalid GF version number: %s", value)), ex);
                }
                break;

            case "release_date":
                try {
                    // LocalDate.parse expects the ISO form year-month-day; a later release_date
                    // entry replaces the earlier one.
                    m_releaseDate = LocalDate.parse(value);
                }
                catch( DateTimeParseException ex ) {
                    throw new FormatException(
                        fmtErrMsg(String.format("Invalid release date: %s", value)), ex);
                }
                break;

            case "release_state":
                m_releaseState = value;
                break;

            case "release_timestamp":
                try {
                    // Exactly fourteen digits with no separators: four for the year, then two each
                    // for month, day, hour, minute and second; the day's upper bound depends on
                    // year and month through getDaysInMonth.
                    CharacterIterator it = new StringCharacterIterator(value);
                    int year = parseDigits(it, 4, 1, 9999);
                    int month = parseDigits(it, 2, 1, 12);
                    int day = parseDigits(it, 2, 1, DateTime.getDaysInMonth(year, month));
                    int hour = parseDigits(it, 2, 0, 23);
                    int min = parseDigits(it, 2, 0, 59);
                    int sec = parseDigits(it, 2, 0, 59);
                    // Characters left after the seconds make the whole value invalid.
                    if( it.current() != CharacterIterator.DONE ) {
                        throw new NumberFormatException();
                    }

                    // pack components: year in the upper 32 bits, the lower 32 bits hold
                    // month, day (5 bits), hour (5 bits), minute (6 bits) and second (6 bits)
                    long t = (long)year << 32
                        | (((month << 5 | day) << 5 | hour) << 6 | min) << 6
                        | sec;

                    // The first valid timestamp is kept; a differing later one is logged and an
                    // identical one is silent. The zero test works because a year of at least 1
                    // makes t non-zero.
                    if( m_releaseTimestamp == 0L ) {
                        m_releaseTimestamp = t;
                    }
                    else if( m_releaseTimestamp != t ) {
                        log().info("%s: duplicate release timestamp", getConfigFileName());
                    }
                }
                catch( NumberFormatException ex ) {
                    // Malformed or out-of-range timestamps are only logged and leave any earlier
                    // value in place.
                    log().info("%s: invalid release timestamp", getConfigFileName());
                }
                break;

            case "release_text":
                // The global value goes under the undetermined language only if none is stored
                // there yet, so the first release_text entry wins.
                m_releaseText.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;

            case "languages":
            {
                // The cleaned list replaces any earlier languages entry. Example: de, EN, fra, 1x
                // yields de and en: EN is lowercased, fra is dropped for its length and 1x for a
                // non-letter, and the original value is logged once.
                boolean modified = false;
                ArrayList<String> lst =
                    new ArrayList<>(Arrays.asList(Strings.gSplit(value, ";, ", true)));
                ArrayList<LanguageTag> langTags = new ArrayList<>(lst.size());
                // A ListIterator lets codes be removed or replaced in place while walking the copy
                // of the split tokens.
                for( ListIterator<String> it = lst.listIterator(); it.hasNext(); ) {
                    String lang = it.next();

                    // remove weird language designators
                    if( lang.length() != 2 ) {
                        it.remove();
                        modified = true;
                        continue;
                    }

                    // accept only ASCII alpha characters in designator...
                    char c1 = lang.charAt(0);
                    char c2 = lang.charAt(1);
                    if( !(CType.isAsciiAlpha(c1) && CType.isAsciiAlpha(c2)) ) {
                        it.remove();
                        modified = true;
                        continue;
                    }
                    // ...and convert them to lower case
                    if( CType.isAsciiUpper(c1) || CType.isAsciiUpper(c2) ) {
                        lang = Strings.gToLower(lang);
                        it.set(lang);
                        modified = true;
                    }

                    try {
                        // language tag verification
                        langTags.add(LanguageTag.getInstance(lang));
                    }
                    catch( IllegalArgumentException ex ) {
                        // A code rejected by LanguageTag is removed from the string list as well,
                        // so the string list and the tag list keep the same entries.
                        it.remove();
                        modified = true;
                    }
                }

                m_languages = new LanguageList(lst);
                m_languageTags = LanguageTags.of(langTags);
                if( modified ) {
                    log().info("%s: invalid language code(s): %s", getConfigFileName(), value);
                }
                break;
            }

            case "purchase_currency":
                m_purchaseCurrency = value;
                break;

            case "selling_currency":
                m_sellingCurrency = value;
                break;

            case "productdb":
                // An empty productdb is stored as is; a non-empty value must be a valid qualified
                // name.
                if( !value.isEmpty() && !IDCheck.isValidCobraQualifiedName(value) ) {
                    throw new FormatException(fmtErrMsg("invalid productdb: " + value));
                }
                m_productDb = value;
                break;

            case "productdb_path":
                // Stored as a relative path; an empty value yields null.
                m_relProductDbPath = parseRelativeOfmlPath(key, value);
                break;

            case "pd_format":
                m_pdFormat = value;
                break;

            case "proginfo":
                if( !value.isEmpty() && !IDCheck.isValidCobraQualifiedName(value) ) {
                    throw new FormatException(fmtErrMsg("invalid proginfo: " + value));
                }
                m_progInfo = value;
                break;

            case "proginfodb_path":
                m_progInfoDbPath = parseRelativeOfmlPath(key, value);
                break;

            case "category":
                // undefined maps back to Unknown, so a later entry can reset an earlier category;
                // other names abort loading.
                switch( value ) {
                case "furniture":
                    m_category = PackageCategory.Furniture;
                    break;
                case "building":
                    m_category = PackageCategory.Building;
                    break;
                case "undefined":
                    m_category = PackageCategory.Unknown;
                    break;
                default:
                    throw new FormatException(
                        fmtErrMsg(String.format("Invalid category: %s", value)));
                }
                break;

            case "depend":
            {
                // The literal NULL is treated as an empty list, so the loop below ends at once.
                if( value.equals("NULL") ) {
                    value = "";
                }
                // Syntax parsed below: package IDs separated by ';' or ',', each optionally
                // followed by '::' and a version, and after that optionally by '/' and a
                // distribution region, with ASCII spaces around separators. Example: P::2.1/DE, Q
                // gives two dependencies, the first with major 2 and region DE.
                ArrayList<Dependency> deps = new ArrayList<>();
                try {
                    CharacterIterator it = new StringCharacterIterator(value);
                    for( char c = it.current(); ; ) {
                        // Spaces are skipped, and reaching the end here ends the list, so an empty
                        // value yields no dependencies and a trailing separator adds no entry.
                        if( CType.isAsciiSpace(c) ) {
                            c = it.next();
                            continue;
                        }
                        if( c == CharacterIterator.DONE ) {
                            break;
                        }

                        // PackageId.parse reads from the shared iterator, whose current character
                        // is examined right afterwards.
                        PackageId pkgId = PackageId.parse(it, null);

                        // optional version
                        Version version = Version.NULL;
                        String region = "";
                        if( (c = it.current()) == ':' ) {
                            // A single ':' or a '::' not followed by a digit is rejected.
                            if( (c = it.next()) != ':' || !CType.isAsciiDigit(c = it.next()) ) {
                                throw new ParseException("'::' followed by version number expected",
                                    it.getIndex());
                            }
                            version = Version.parse(it);

                            // optional distribution region after the version
                            if( (c = it.current()) == '/' ) {
                                it.next();
                                region = IDCheck.parseDistributionRegion(it);
                                if( region.isEmpty() ) {
                                    throw new ParseException("distribution region expected",
                                        it.getIndex());
                                }
                                c = it.current();
                            }
                        }

                        // include the major version and the region in the package ID
                        pkgId = PackageId.of(pkgId.getManufacturer(), pkgId.getProgram(),
                            version.major(), region);
                        // The stored ID carries the dependency's major version and region in place
                        // of what the parsed ID held; without a version part, Version.NULL is used
                        // for both.
                        deps.add(new Dependency(pkgId, version));

                        // expect ';' or ',' now
                        for( ; CType.isAsciiSpace(c); c = it.next() ) {
                            ;
                        }
                        if( c == CharacterIterator.DONE ) {
                            break;
                        }
                        // Anything other than a separator after an entry is an error, for example
                        // two IDs separated only by a space.
                        if( c != ';' && c != ',' ) {
                            throw new ParseException("';' or ',' expected", it.getIndex());
                        }
                        c = it.next();
                    }
                }
                catch( ParseException ex ) {
                    // Every parse error becomes one FormatException carrying the parser's message.
                    throw new FormatException("invalid dependencies: " + ex.getMessage());
                }
                // Replaces the list from any earlier depend entry.
                m_dependencies = Immutable.copy(deps);
                break;
            }

            case "catalogs":
            {
                // Same list syntax as depend, but an ID may only be followed by a bare '::' with
                // nothing after it before the next separator. Example: P::; Q is accepted, while
                // P:Q and P::2 are rejected.
                ArrayList<PackageId> cats = new ArrayList<>();
                try {
                    CharacterIterator it = new StringCharacterIterator(value);
                    for( char c = it.current(); ; ) {
                        if( CType.isAsciiSpace(c) ) {
                            c = it.next();
                            continue;
                        }
                        if( c == CharacterIterator.DONE ) {
                            break;
                        }
                        // From the second ID on, a ';' or ',' must come first; the spaces after it
                        // are skipped directly on the iterator before the next ID is parsed.
                        if( !cats.isEmpty() ) {
                            // expect ';'
                            if( c != ';' && c != ',' ) {
                                throw new ParseException("';' expected", it.getIndex());
                            }
                            while( CType.isAsciiSpace(it.next()) ) {
                                ;
                            }
                        }

                        cats.add(PackageId.parse(it, null));

                        // '::' may follow the package ID, a single colon may not
                        if( (c = it.current()) == ':' ) {
                            if( it.next() != ':' ) {
                                throw new ParseException("single colon not allowed after package ID",
                                    it.getIndex());
                            }
                            c = it.next();
                        }
                    }
                }
                catch( ParseException ex ) {
                    // Parse errors are wrapped with the full value for context.
                    throw new FormatException(fmtErrMsg("Invalid catalogs: " + value), ex);
                }
                m_catalogs = Immutable.copy(cats);
                break;
            }

            case "features":
            {
                // Adds to the set instead of replacing it, so several features entries combine and
                // duplicates collapse.
                m_features.addAll(Arrays.asList(Strings.gSplit(value, ";, ", true)));
                break;
            }

            case "series_type":
                // Only an empty value or go_meta is accepted; anything else aborts loading.
                if( value.isEmpty() ) {
                    m_seriesType = SeriesType.Undefined;
                }
                else if( value.equals("go_meta") ) {
                    m_seriesType = SeriesType.GOMeta;
                }
                else {
                    throw new FormatException(fmtErrMsg("Invalid series type: " + value));
                }
                break;

            case "meta_type":
                m_metaType = value;
                break;

            case "cat_type":
                // The short forms are matched case-insensitively; xcf and xcf2 fix only type and
                // version, leaving the format to xcf_format or the finishedLoading default. Other
                // values go to parseCatalogType in their original case, which sets type, version
                // and format together.
                switch( Strings.gToLower(value) ) {
                case "null":
                case "none":
                case "":
                    m_catType = CatalogType.None;
                    break;
                case "xcf":
                    m_catType = CatalogType.XCF;
                    m_catVersion = new Version(1);
                    break;
                case "xcf2":
                    m_catType = CatalogType.XCF;
                    m_catVersion = new Version(2);
                    break;
                default:
                    Triple<CatalogType, Version, CatalogFormat> spec = parseCatalogType(value);
                    m_catType = spec.getFirst();
                    m_catVersion = spec.getSecond();
                    m_catFormat = spec.getThird();
                }
                break;

            case "xcf_format":
                // Names are matched exactly in upper case; this entry spells the format SQLITE3,
                // while parseCatalogType spells it SQLITE.
                switch( value ) {
                case "CSV":
                    m_catFormat = CatalogFormat.CSV;
                    break;
                case "EBASE":
                    m_catFormat = CatalogFormat.EBASE;
                    break;
                case "DBF":
                    m_catFormat = CatalogFormat.DBF;
                    break;
                case "SQLITE3":
                    m_catFormat = CatalogFormat.SQLITE3;
                    break;
                default:
                    throw new FormatException(fmtErrMsg("Invalid or unknown XCF format: %s",
                        value));
                }
                break;

            case "jrt_classpath":
                // the entries are checked as relative paths
                m_jrtClassPath = parseJRTClassPath(value);
                break;

            case "jrt_libtype":
                switch( value ) {
                case "catalog":
                    m_jrtLibType = JRTLibType.Catalog;
                    break;
                case "base":
                    m_jrtLibType = JRTLibType.Base;
                    break;
                default:
                    throw new FormatException(fmtErrMsg("Invalid JRT library type: " + value));
                }
                break;

            case "masked_catalogs":
                // The Optional is present even when the value lists nothing, which separates an
                // empty specification from a missing entry.
                m_maskedCatalogs = Optional.of(parseMaskedCatalogs(value));
                break;

            case "visibility":
                // Present even when no known specifier appears, in which case it holds 0.
                m_visibility = OptionalInt.of(decodeVisibility(value));
                break;

            case "progid_3d":
                m_progId3D = value;
                break;

            case "layer_progid_2d":
                m_layerProgId2D = value;
                break;

            case "layer_progid_3d":
                m_layerProgId3D = value;
                break;

            case "block_progid_2d":
                m_blockProgId2D = value;
                break;

            case "block_progid_3d":
                m_blockProgId3D = value;
                break;

            case "ppr_region_id":
                m_pPrRegionId = value;
                break;

            case "special_article_scheme":
                m_specialArticleScheme = value;
                break;

            case "gtin_id":
                m_globalTradeItemNumber = value;
                break;

            case "manufacturer_name":
                // Global names go under the undetermined language only if nothing is stored there
                // yet; language sections use their own tags, so both kinds can coexist in one map.
                m_manuNames.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;

            case "program_name":
                m_programNames.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;

            case "distributor_name":
                m_distribNames.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;

            case "copyright":
                m_copyrights.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;

            case "description":
                m_descriptions.putIfAbsent(LanguageTag.UNDETERMINED, value);
                break;
            }
        }

        private ImmutableList<Path> parseJRTClassPath(String value) throws FormatException
        {
            // Entries separated by ';' are parsed as relative paths; empty entries yield null and
            // are skipped, and wrap exposes only the first n filled slots.
            String[] a = Strings.gSplit(value, ';', true);
            Path[] paths = new Path[a.length];
            int n = 0;
            for( String s : a ) {
                Path p = parseRelativeOfmlPath("jrt_classpath", s);
                if( p != null ) {
                    paths[n++] = p;
                }
            }
            return Immutable.wrap(paths, n);
        }

        private Path parseRelativeOfmlPath(String what, String value) throws FormatException
        {
            // Empty input means the path was not given and yields null rather than an empty path.
            if( value.isEmpty() ) {
                return null;
            }
            try {
                // Starts from an empty path on the registry file's file system and appends each
                // '/'-separated segment through Paths.gResolveFileName.
                Path p = m_regFile.getFileSystem().getPath("");
                for( String segment : Strings.gSplit(value, '/', true) ) {
                    p = Paths.gResolveFileName(p, segment);
                }
                return p;
            }
            catch( InvalidPathException ex ) {
                // A segment the file system rejects aborts loading with a message naming the
                // entry, such as jrt_classpath.
                throw new FormatException(
                    String.format(Locale.ROOT, "invalid %s path: %s", what, value));
            }
        }

        private Triple<CatalogType, Version, CatalogFormat> parseCatalogType(String value)
            throws FormatException
        {
            // Syntax is TYPE[:VERSION][/FORMAT] with upper-case identifiers. Example: OAS:3/SQLITE
            // gives OAS, version 3 and SQLITE3, while XCF alone gives XCF, version 1 and CSV.
            CharacterIterator it = new StringCharacterIterator(value);
            CatalogType type;
            Version version = null;
            CatalogFormat format = null;
            try {
                // catalog type
                String buf = Strings.gParseAnsiCIdentifier(it);
                switch( buf ) {
                case "XCF":
                    type = CatalogType.XCF;
                    break;
                case "OAS":
                    type = CatalogType.OAS;
                    break;
                default:
                    // This FormatException is not a ParseException, so it leaves the method
                    // directly, without the wrapping below.
                    throw new FormatException(
                        String.format(Locale.ROOT, "invalid catalog type: '%s'", buf));
                }

                char c = it.current();

                // catalog version
                if( c == ':' ) {
                    it.next();
                    version = Version.parse(it);
                    c = it.current();
                }

                // catalog format
                if( c == '/' ) {
                    it.next();
                    buf = Strings.gParseAnsiCIdentifier(it);
                    switch( buf ) {
                    case "CSV":
                        format = CatalogFormat.CSV;
                        break;
                    case "EBASE":
                        format = CatalogFormat.EBASE;
                        break;
                    case "DBF":
                        format = CatalogFormat.DBF;
                        break;
                    case "SQLITE":
                        format = CatalogFormat.SQLITE3;
                        break;
                    default:
                        throw new FormatException(
                            String.format(Locale.ROOT, "invalid catalog format: '%s'", buf));
                    }
                    c = it.current();
                }

                // Any text after the optional parts, such as a second format, is rejected.
                if( c != CharacterIterator.DONE ) {
                    throw new ParseException("end-of-string expected", it.getIndex());
                }
            }
            catch( ParseException ex ) {
                throw new FormatException(
                    String.format(Locale.ROOT, "invalid catalog type specification: '%s'", value), ex);
            }
            // Defaults when parts are omitted: version 2 for OAS and 1 for XCF, and format CSV.
            if( version == null ) {
                version = new Version((type == CatalogType.OAS) ? 2 : 1);
            }
            if( format == null ) {
                format = CatalogFormat.CSV;
            }
            return new Triple<>(type, version, format);
        }

        private ImmutableList<MaskedCatalog> parseMaskedCatalogs(String value) throws FormatException
        {
            // Items separated by ';' have the form key[:version]; the key is trimmed and must not
            // be empty. Example: a:1.2;b gives (a, 1.2) and (b, Version.NULL).
            String[] a = Strings.gSplit(value, ';', true);
            int n = a.length;
            // A value with no items yields an empty list rather than an error.
            if( n == 0 ) {
                return Immutable.emptyList();
            }

            MaskedCatalog[] catalogs = new MaskedCatalog[n];
            for( int i = 0; i < n; ++i ) {
                String s1 = a[i];
                // Only the first ':' splits key from version; everything after it is handed to
                // Version.parse.
                int v = s1.indexOf(':');
                String s2;
                Version version;
                if( v == -1 ) {
                    s2 = s1;
                    version = Version.NULL;
                }
                else {
                    s2 = s1.substring(0, v);
                    String s3 = s1.substring(v + 1);
                    try {
                        version = Version.parse(s3);
                    }
                    catch( ParseException ex ) {
                        String msg =
                            fmtErrMsg("Invalid version '%s' in masked catalogs specification", s3);
                        throw new FormatException(msg);
                    }
                }
                String key = Strings.gTrim(s2);
                if( key.isEmpty() ) {
                    String msg =
                        fmtErrMsg("Empty module key in masked catalogs specification");
                    throw new FormatException(msg);
                }
                catalogs[i] = new MaskedCatalog(key, version);
            }
            return Immutable.wrap(catalogs);
        }

        private int parseDigits(CharacterIterator it, int dlen, int min, int max)
            throws NumberFormatException
        {
            // Reads exactly dlen digits, so dlen must be at least 1 because of the do-while, then
            // checks the range. Running out of text also fails, since the iterator's end marker is
            // not a digit. Example: with dlen 2 on the text 75 and range 0 to 59, the value 75 is
            // rejected.
            int val = 0;
            char c = it.current();
            do  {
                if( !CType.isAsciiDigit(c) ) {
                    throw new NumberFormatException();
                }
                // At most four digits are read, so the value cannot overflow an int.
                val = val * 10 + (c - '0');
                c = it.next();
            }
            while( --dlen != 0 );
            if( val < min || val > max ) {
                throw new NumberFormatException();
            }
            return val;
        }

        /**
         * The decoder created in the constructor; LanguageData uses it to decode each section
         * value for that section's language.
         */
        private final ContextSensitiveDecoder m_textDecoder;

        private final class LanguageData extends AbstractLanguageSection
        {
            LanguageData(String ioptLang) throws FormatException
            {
                super(ioptLang);
            }

            @Override
            protected void newEntry(String key, String value, LanguageTag lang)
                throws FormatException
            {
                // Section values are decoded for their language before storage, while global
                // entries are stored as read.
                String decValue = m_textDecoder.decode(value, lang);
                // The raw key uses only the language subtag, so getValue finds these entries by
                // plain language code; a repeated key in the same language replaces the value.
                m_values.put(new Key(key, lang.getLanguageSubtag()), decValue);

                // Only the translated-text keys feed typed fields, keeping the first value per
                // language; other section keys are kept only in m_values.
                switch( key ) {
                case "release_text":
                    m_releaseText.putIfAbsent(lang, decValue);
                    break;
                case "manufacturer_name":
                    m_manuNames.putIfAbsent(lang, decValue);
                    break;
                case "program_name":
                    m_programNames.putIfAbsent(lang, decValue);
                    break;
                case "distributor_name":
                    m_distribNames.putIfAbsent(lang, decValue);
                    break;
                case "copyright":
                    m_copyrights.putIfAbsent(lang, decValue);
                    break;
                case "description":
                    m_descriptions.putIfAbsent(lang, decValue);
                    break;
                }
            }
        }
    }
}
