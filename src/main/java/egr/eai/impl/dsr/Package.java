/*
 * A package-private IPackage implementation that wraps one loaded PackageData and answers most
 * queries by delegating to it, turning relative paths into absolute ones against a fixed data
 * directory. The constructor takes the data from the manager's DSR cache when there is one,
 * otherwise it loads it straight from the config path, and it works out visibility once. Besides
 * that fixed data, the object holds mutable state: a list of package profiles, replaced with a new
 * list on every add or remove, an optional manufacturer config, and the default and version flags,
 * which package-level setters change. The manufacturer config is the fallback for getValue and
 * feeds the extended name getters and the price profile region.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.CatalogFormat;
import egr.eai.dsr.CatalogType;
import egr.eai.dsr.Dependency;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.JRTLibType;
import egr.eai.dsr.MaskedCatalog;
import egr.eai.dsr.PackageCategory;
import egr.eai.dsr.PackageType;
import egr.eai.dsr.ProductDbType;
import egr.eai.dsr.SeriesType;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.generic.ConfigFile;
import egr.generic.IdentityHashSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageTags;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/*package*/ final class Package implements IPackage
{
    /* members */
    private final PackageManager m_pkgMng;
    /**
     * Absolute base directory, checked by an assert in the constructor; path getters pass it so
     * the package data can resolve its relative entries against it.
     */
    private final Path m_dataDir;
    /**
     * Parsed package configuration; it never changes after construction and is the source of
     * nearly every getter.
     */
    private final PackageData m_pkgData;
    /**
     * Worked out once in the constructor by computeVisibility and only returned afterwards by
     * isVisible.
     */
    private final boolean m_isVisible;
    /**
     * Starts as an empty list and is never changed in place: addPackageProfile and
     * removePackageProfile build a new array and wrap it, so a list already handed out keeps its
     * contents.
     */
    private ImmutableList<PackageProfile> m_pkgProfs;
    /**
     * May be null; then getValue has no fallback, and the extended name getters and
     * getPriceProfileRegionId pass null to the package data.
     */
    private ManufacturerCfg m_manuCfg;
    private boolean m_defaultPkg;
    private boolean m_useVersion;

    /* constructors */
    Package(final PackageManager pkgMng, final Path dataDir, final boolean defaultPkg, final boolean useVersion,
            final Path cfgPath) throws IOException, ConfigFile.FormatException
    {
        // These checks run only when assertions are enabled; otherwise a null manager fails below
        // with a NullPointerException and a relative data directory is accepted.
        assert pkgMng != null;
        assert dataDir != null && dataDir.isAbsolute();
        m_pkgMng = pkgMng;
        m_pkgProfs = Immutable.emptyList();
        m_dataDir = dataDir;
        m_defaultPkg = defaultPkg;
        m_useVersion = useVersion;
        // With no cache, the data is loaded directly from cfgPath, with null as the third argument
        // to PackageData.load.
        final DSRCache dsrCache = pkgMng.getDSRCache();
        m_pkgData = (dsrCache != null) ?
            dsrCache.getPackageData(cfgPath) : PackageData.load(pkgMng.getApp(), cfgPath, null);
        // This must come after m_pkgMng is assigned, because computeVisibility reads the
        // application and the supported visibilities through the manager.
        m_isVisible = this.computeVisibility(m_pkgData);
    }

    /* public methods */
    /*override*/
    public String toString()
    {
        // Falls back to Object's identity string when there is no package data or no package id.
        final PackageId pid = (m_pkgData != null) ? m_pkgData.getPackageId() : null;
        return (pid != null) ? pid.toString() : super.toString();
    }

    /*override*/
    public PackageManager getPackageManager()
    {
        return m_pkgMng;
    }

    /*override*/
    public ImmutableList<PackageProfile> getPackageProfiles()
    {
        return Immutable.wrap(m_pkgProfs);
    }

    /**
     * Gathers the catalog profiles, reached through this package's profiles, that list this
     * package's id; the order follows the profiles first and then each profile's catalog profiles.
     * The IdentityHashSet drops repeats by reference, so if two package profiles share catalog
     * profile C, C appears once, at the place where it was first met.
     */
    public List<CatalogProfile> getCatalogProfiles()
    {
        final int n = m_pkgProfs.size();
        final List<CatalogProfile> result = new ArrayList<>(n);
        final Set<CatalogProfile> visited = new IdentityHashSet<>(n);
        final PackageId pid = this.getPackageId();
        for (PackageProfile pkgProf : m_pkgProfs)
        {
            for (CatalogProfile catProf : pkgProf.getCatalogProfiles())
            {
                // visited.add runs only when hasPackage passes, so each catalog profile is added
                // at most once and only if it contains this package.
                if (catProf.hasPackage(pid) && visited.add(catProf))
                {
                    result.add(catProf);
                }
            }
        }
        return result;
    }

    /*override*/
    public String getValue(final String key, final LanguageList languages)
    {
        if (key == null)
        {
            throw new NullArgumentException("key");
        }
        if (languages == null)
        {
            throw new NullArgumentException("languages");
        }
        // The package's own value wins; the manufacturer config is asked only when the package has
        // no value for the key.
        String result = m_pkgData.getValue(key, languages);
        if ((result == null) && (m_manuCfg != null))
        {
            result = m_manuCfg.getValue(key, languages);
        }
        return result;
    }

    /*override*/
    public boolean isDefaultPkg()
    {
        return m_defaultPkg;
    }

    /*override*/
    public boolean isUsingVersion()
    {
        return m_useVersion;
    }

    /*override*/
    public boolean isEditable()
    {
        // Instances of this class are always read-only.
        return false;
    }

    /*override*/
    public Charset getEncoding()
    {
        return m_pkgData.getEncoding();
    }

    /*override*/
    public String getManufacturer()
    {
        return m_pkgData.getManufacturer();
    }

    /*override*/
    public String getProgram()
    {
        return m_pkgData.getProgram();
    }

    /*override*/
    public String getManufacturerId()
    {
        return m_pkgData.getManufacturerId();
    }

    /*override*/
    public String getSupplierId()
    {
        return m_pkgData.getSupplierId();
    }

    /*override*/
    public List<String> getSeriesIds()
    {
        return m_pkgData.getSeriesIds();
    }

    /*override*/
    public Version getVersion()
    {
        return m_pkgData.getVersion();
    }

    /*override*/
    public String getDistributionRegion()
    {
        return m_pkgData.getDistributionRegion();
    }

    /*override*/
    public String getProgId()
    {
        return m_pkgData.getProgId();
    }

    /*override*/
    public String getPackageName()
    {
        return m_pkgData.getPackageName();
    }

    /*override*/
    public String getVersionedName()
    {
        return m_pkgData.getVersionedName();
    }

    /*override*/
    public PackageId getPackageId()
    {
        return m_pkgData.getPackageId();
    }

    /*override*/
    public PackageType getPackageType()
    {
        return m_pkgData.getPackageType();
    }

    /*override*/
    public SeriesType getSeriesType()
    {
        return m_pkgData.getSeriesType();
    }

    /*override*/
    public String getMetaType()
    {
        return m_pkgData.getMetaType();
    }

    /*override*/
    public Version getGFVersion()
    {
        return m_pkgData.getGFVersion();
    }

    /*override*/
    public LocalDate getReleaseDate()
    {
        return m_pkgData.getReleaseDate();
    }

    /*override*/
    public String getReleaseState()
    {
        return m_pkgData.getReleaseState();
    }

    /*override*/
    public Instant getReleaseTimestamp()
    {
        return m_pkgData.getReleaseTimestamp();
    }

    /*override*/
    public String getReleaseText(final LanguageList languages)
    {
        return m_pkgData.getReleaseText(languages);
    }

    /*override*/
    public TranslationMap getReleaseText()
    {
        return m_pkgData.getReleaseText();
    }

    /*override*/
    public LanguageList getLanguages()
    {
        return m_pkgData.getLanguages();
    }

    /*override*/
    public LanguageTags getLanguageTags()
    {
        return m_pkgData.getLanguageTags();
    }

    /*override*/
    public String getPurchaseCurrency()
    {
        return m_pkgData.getPurchaseCurrency();
    }

    /*override*/
    public String getSellingCurrency()
    {
        return m_pkgData.getSellingCurrency();
    }

    /*override*/
    public Path getProductDataPath()
    {
        // The data directory is passed as the base, so the result is absolute; getOfmlPathRel
        // below passes null instead.
        return m_pkgData.getProductDataPath(m_dataDir);
    }

    /*override*/
    public Path getOfmlPath()
    {
        return m_pkgData.getOfmlPath(m_dataDir);
    }

    /*override*/
    public Path getOfmlPathRel()
    {
        return m_pkgData.getOfmlPath(null);
    }

    /*override*/
    public Path getDataDir()
    {
        return m_dataDir;
    }

    /*override*/
    public Path getManufacturerDir()
    {
        return m_pkgData.getManufacturerDir(m_dataDir);
    }

    /*override*/
    public Path getPackageDir()
    {
        return m_pkgData.getPackageDir(m_dataDir);
    }

    /*override*/
    public String getProductDb()
    {
        return m_pkgData.getProductDb();
    }

    /*override*/
    public Path getProductDbPath()
    {
        // Passes null as the base directory, as getOfmlPathRel does, rather than m_dataDir.
        return m_pkgData.getProductDbPath(null);
    }

    /*override*/
    public String getProgInfo()
    {
        return m_pkgData.getProgInfo();
    }

    /*override*/
    public Path getProgInfoDbPath()
    {
        return m_pkgData.getProgInfoDbPath();
    }

    /*override*/
    public ProductDbType getProductDbType()
    {
        // The product database type comes from the manager, which is given this package, not from
        // the package data.
        return m_pkgMng.getProductDbType(this);
    }

    /*override*/
    public String getProductDataFormat()
    {
        return m_pkgData.getProductDataFormat();
    }

    /*override*/
    public PackageCategory getCategory()
    {
        return m_pkgData.getCategory();
    }

    /*override*/
    public CatalogType getCatalogType()
    {
        return m_pkgData.getCatalogType();
    }

    /*override*/
    public CatalogFormat getCatalogFormat()
    {
        return m_pkgData.getCatalogFormat();
    }

    /*override*/
    public Version getCatalogVersion()
    {
        return m_pkgData.getCatalogVersion();
    }

    /*override*/
    public List<Dependency> getDependencies()
    {
        return m_pkgData.getDependencies();
    }

    /*override*/
    public List<PackageId> getCatalogs()
    {
        return m_pkgData.getCatalogs();
    }

    /*override*/
    public boolean hasFeature(final String feature)
    {
        return m_pkgData.hasFeature(feature);
    }

    /*override*/
    public Set<String> getFeatures()
    {
        return m_pkgData.getFeatures();
    }

    /*override*/
    public List<MaskedCatalog> getMaskedCatalogs()
    {
        // An absent masked-catalog list comes back as an empty list, so callers cannot tell absent
        // from empty; computeVisibility, which reads the Optional directly, can.
        return m_pkgData.getMaskedCatalogs().orElse(Immutable.emptyList());
    }

    /*override*/
    public boolean isVisible()
    {
        return m_isVisible;
    }

    /*override*/
    public String getProgId3D()
    {
        return m_pkgData.getProgId3D();
    }

    /*override*/
    public String getLayerProgId2D()
    {
        return m_pkgData.getLayerProgId2D();
    }

    /*override*/
    public String getLayerProgId3D()
    {
        return m_pkgData.getLayerProgId3D();
    }

    /*override*/
    public String getBlockProgId2D()
    {
        return m_pkgData.getBlockProgId2D();
    }

    /*override*/
    public String getBlockProgId3D()
    {
        return m_pkgData.getBlockProgId3D();
    }

    /*override*/
    public String getManufacturerName(final LanguageList languages, final boolean useExtended)
    {
        return m_pkgData.getManufacturerName(languages, (useExtended ? m_manuCfg : null));
    }

    /*override*/
    public TranslationMap getManufacturerName(final boolean useExtended)
    {
        return m_pkgData.getManufacturerName((useExtended ? m_manuCfg : null));
    }

    /*override*/
    public String getProgramName(final LanguageList languages)
    {
        return m_pkgData.getProgramName(languages);
    }

    /*override*/
    public TranslationMap getProgramName()
    {
        return m_pkgData.getProgramName();
    }

    /*override*/
    public String getDistributorName(final LanguageList languages, final boolean useExtended)
    {
        return m_pkgData.getDistributorName(languages, (useExtended ? m_manuCfg : null));
    }

    /*override*/
    public TranslationMap getDistributorName(final boolean useExtended)
    {
        return m_pkgData.getDistributorName((useExtended ? m_manuCfg : null));
    }

    /*override*/
    public String getCopyright(final LanguageList languages, final boolean useExtended)
    {
        return m_pkgData.getCopyright(languages, (useExtended ? m_manuCfg : null));
    }

    /*override*/
    public TranslationMap getCopyright(final boolean useExtended)
    {
        return m_pkgData.getCopyright((useExtended ? m_manuCfg : null));
    }

    /*override*/
    public String getDescription(final LanguageList languages)
    {
        return m_pkgData.getDescription(languages);
    }

    /*override*/
    public TranslationMap getDescription()
    {
        return m_pkgData.getDescription();
    }

    /*override*/
    public String getPriceProfileRegionId()
    {
        // Unlike the name getters, this always passes the manufacturer config, which may be null.
        return m_pkgData.getPriceProfileRegionId(m_manuCfg);
    }

    /*override*/
    public String getSpecialArticleScheme()
    {
        return m_pkgData.getSpecialArticleScheme();
    }

    /*override*/
    public String getGlobalTradeItemNumber()
    {
        return m_pkgData.getGlobalTradeItemNumber();
    }

    /*override*/
    public Path getManufacturerResourceDir()
    {
        try
        {
            // Builds <dataDir>/registry/<manufacturer>; the result is returned only if that path
            // is an existing directory.
            final Path result =
                m_dataDir.resolve("registry").resolve(m_pkgData.getManufacturer());
            return (Files.isDirectory(result) ? result : null);
        }
        catch (InvalidPathException ex)
        {
            // ignore -> return null
        }
        return null;
    }

    /*override*/
    public Path getManufacturerLogo(final boolean fallback)
    {
        try
        {
            // With manufacturer "abc", fallback true gives registry/abc/abc_.jpg and false gives
            // registry/abc/abc.jpg; the extra capacity of 5 fits the optional '_' and ".jpg".
            final String manufacturer = m_pkgData.getManufacturer();
            final StringBuilder sb = new StringBuilder(manufacturer.length() + 5);
            sb.append(manufacturer);
            if (fallback)
            {
                sb.append('_');
            }
            sb.append(".jpg");
            final Path result =
                m_dataDir.resolve("registry").resolve(manufacturer).resolve(sb.toString());
            // The result is null unless the file exists as a regular file, and also null when the
            // name cannot form a valid path.
            return (Files.isRegularFile(result) ? result : null);
        }
        catch (InvalidPathException ex)
        {
            // ignore -> return null
        }
        return null;
    }

    /*override*/
	public List<Path> getJRTClassPath()
	{
		return m_pkgData.getJRTClassPath();
	}

    /*override*/
	public JRTLibType getJRTLibType()
	{
		return m_pkgData.getJRTLibType();
	}

    /*package*/
    String getConfigFileName()
    {
        return m_pkgData.getConfigFileName();
    }

    /*package*/
    void addPackageProfile(final PackageProfile pkgProf)
    {
        // The current list is read once into a local, and every later step works on that snapshot.
        final ImmutableList<PackageProfile> pkgProfs = m_pkgProfs;
        assert pkgProf != null;
        // A repeated profile leaves the list unchanged and only logs a debug message.
        if (pkgProfs.contains(pkgProf))
        {
            this.log().debug(
                "package %s already contains reference to package profile %s",
                    this.getPackageId(), pkgProf.getConfigFileName());
            return;
        }
        final int n = pkgProfs.size();
        // The target array has one slot more than the list, so toArray fills slots 0..n-1 and the
        // last slot is left for the new profile.
        final PackageProfile[] newProfs = pkgProfs.toArray(
            new PackageProfile[n + 1]);
        newProfs[n] = pkgProf;
        m_pkgProfs = Immutable.wrap(newProfs);
    }

    /*package*/
    void removePackageProfile(final PackageProfile pkgProf)
    {
        final ImmutableList<PackageProfile> pkgProfs = m_pkgProfs;
        assert pkgProf != null;
        // Entries before the first match are copied unchanged. After it, every later entry that is
        // the same reference is skipped too, so the new array can end up shorter than n - 1.
        final int idx = pkgProfs.indexOf(pkgProf);
        if (idx < 0)
        {
            this.log().debug(
                "package %s doesn't contain a reference to package profile %s",
                    this.getPackageId(), pkgProf.getConfigFileName());
            return;
        }
        final int n = pkgProfs.size();
        PackageProfile[] newProfs = new PackageProfile[n - 1];
        int i = 0;
        for (; i < idx; ++i)
        {
            newProfs[i] = pkgProfs.get(i);
        }
        int j = idx + 1;
        while (j < n)
        {
            // Example: removing A from [A, B, A, C] gives idx 0 and an array of length 3; the loop
            // keeps B, skips the second A, keeps C, so i ends at 2.
            final PackageProfile prof = pkgProfs.get(j++);
            if (prof != pkgProf)
            {
                newProfs[i++] = prof;
            }
        }
        // When i is short of the array length, later copies were dropped; the array is cut to i,
        // which gives [B, C] in the example above.
        if (i != newProfs.length)
        {
            this.log().debug(
                "package %s contained multiple references to package profile %s",
                    this.getPackageId(), pkgProf.getConfigFileName());
            newProfs = Arrays.copyOf(newProfs, i);
        }
        m_pkgProfs = Immutable.wrap(newProfs);
    }

    /*package*/
    void setManufacturerConfig(final ManufacturerCfg manuCfg)
    {
        // Passing null removes the fallback for getValue and the extended names.
        m_manuCfg = manuCfg;
    }

    /*package*/
    ManufacturerCfg getManufacturerCfg()
    {
        return m_manuCfg;
    }

    /*package*/
    void setDefaultPkg(final boolean defaultPkg)
    {
        m_defaultPkg = defaultPkg;
    }

    /*package*/
    void setUsingVersion(final boolean useVersion)
    {
        m_useVersion = useVersion;
    }

    /*package*/
    TranslationMap getManufacturerNames()
    {
        return m_pkgData.getManufacturerNames();
    }

    /*package*/
    TranslationMap getProgramNames()
    {
        return m_pkgData.getProgramNames();
    }

    /* private methods */
    private IApplication getApp()
    {
        return m_pkgMng.getApp();
    }

    private ILogger log()
    {
        // The logger is looked up on every call, using the manager's application.
        return Logger.get(this.getApp(), LOG_FACILITY.get());
    }

    /**
     * Masked catalogs, if present, decide on their own; an empty list counts as visible. Otherwise
     * the visibility bitmask is ANDed with the manager's supported visibilities and any shared bit
     * makes the package visible. For example, 0b0101 against 0b0100 gives 0b0100, so visible,
     * while against 0b0010 it gives 0, so hidden. With neither set, the package is visible.
     */
    private boolean computeVisibility(final PackageData pkgData)
    {
        final Optional<List<MaskedCatalog>> oMaskedCats = pkgData.getMaskedCatalogs();
        if (oMaskedCats.isPresent())
        {
            return this.checkMaskedCatalogs(oMaskedCats.get());
        }
        final OptionalInt oVisibility = pkgData.getVisibility();
        if (oVisibility.isPresent())
        {
            return ((oVisibility.getAsInt() & m_pkgMng.getSupportedVisibilities()) != 0);
        }
        return true;
    }

    /**
     * Three application keys are turned into module keys before comparing; any other key is used
     * as it is.
     */
    private boolean checkMaskedCatalogs(final List<MaskedCatalog> maskedCats)
    {
        final IApplication app = m_pkgMng.getApp();
        String appKey = app.getApplicationKey();
        switch (appKey)
        {
            case "OFMLBasket":
                appKey = "P-BK";
                break;
            case "pCon.xcad":
                appKey = "P-XCAD";
                break;
            case "EAI-Server":
                appKey = "EAIWS";
                break;
        }
        // Hides the package at the first entry whose module key equals the application's key and
        // for which Version.compareTo against the entry's version returns a value from -1 to 1.
        final Version appVer = app.getVersion();
        for (MaskedCatalog maskedCat : maskedCats)
        {
            if (appKey.equals(maskedCat.getModuleKey()))
            {
                final int cmpVer = appVer.compareTo(maskedCat.getVersion());
                if ((cmpVer >= -1) && (cmpVer <= 1))
                {
                    return false;
                }
            }
        }
        // Reached when no entry matches, which includes an empty list, so the package stays
        // visible.
        return true;
    }
}
