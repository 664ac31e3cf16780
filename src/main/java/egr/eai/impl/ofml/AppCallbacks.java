/*
 * Answers callbacks from the OFML runtime for one project, grouped by the subsystem named in each
 * @Callback annotation. Most callbacks resolve a package ID through getPackage and the OFML
 * manager's package manager, then read one property of that package. A null or 'xoi/tmpgroup' ID
 * yields null or an empty string quietly, while a lookup that throws PackageNotFoundException
 * yields the same result plus an info log entry. Currency, language and unit formatting come from
 * the manager's currency provider and the project's session. The EPL directory is worked out once
 * and cached in m_eplPath.
 */
package egr.eai.impl.ofml;

import egr.eai.basket.IDefaultCurrency;
import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.dsr.SeriesType;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.IGFContext;
import egr.eai.gf.IUnitFormatter;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.app.Callback;
import egr.eai.ofml.oap.DefaultOAPContext;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectCategory;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.xoi.DebugInfo;
import egr.eai.product.oap.ArticleKey;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.product.ppr.InvalidArticlePriceDataException;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.project.IProject;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import static egr.generic.Strings.gEnsureNonNull;
import static egr.generic.Strings.gIsNullOrEmpty;
import static egr.generic.Strings.gJoin;

final class AppCallbacks {


    /**
     * Package ID 'xoi/tmpgroup'; getPackage answers null for it without asking the package
     * manager.
     */
    private static final PackageId s_xoiTmpGroupId = PackageId.of("xoi", "tmpgroup");


    private final IProject m_project;
    private final OFMLManager m_ofmlMng;


    /**
     * Cached EPL directory. Null means not yet determined, an empty string means the search ran
     * and found nothing, and anything else is a directory path ending in the platform separator.
     */
    private String m_eplPath;


    /**
     * Both arguments must be non-null, but only assertions check it; with assertions disabled, a
     * null surfaces later as a NullPointerException on first use.
     */
    AppCallbacks(IProject project, OFMLManager ofmlMng) {
        assert null != project;
        assert null != ofmlMng;
        m_project = project;
        m_ofmlMng = ofmlMng;
    }


    /**
     * Hands this instance and its class to the OFML manager; the constructor does not do this, so
     * it must be called after construction.
     */
    void initialize() {
        m_ofmlMng.addApplicationCallbacks(AppCallbacks.class, this);
    }


    //
    // egr.app callbacks
    //

    @Callback(subsystem = "egr.app")
    public DebugInfo getDebugInfo() {
        return null;
    }


    @Callback(subsystem = "egr.app")
    public Pair<List<String>, Integer> getDebugClasses() {
        return null;
    }


    /**
     * Tries three sources in order and keeps the first hit: the first library directory holding
     * 'hcsis.ini', then the directory named by HICAD, then 'data' under the application root. The
     * outcome is cached, a miss included, so the sources are consulted at most once per instance.
     */
    @Callback(subsystem = "egr.app")
    public String getEPLPath() {

        if (null == m_eplPath) {

            // Set before any lookup so that a total miss leaves the empty marker, and later calls
            // return null without searching again.
            m_eplPath = "";     // determination attempted (below)

            //
            // (1) try "from library path location of 'hcsis.ini'"
            //
            Path eplPath = getEPLPathFromIniLocation();
            if (null != eplPath) {
                // A trailing separator is appended, so a hit on '/opt/lib' caches '/opt/lib/' on a
                // Unix-like system.
                m_eplPath = eplPath.toFile().getPath() + File.separatorChar;
                return m_eplPath.isEmpty() ? null : m_eplPath;
            }

            //
            // (2) try "from 'HICAD' environment variable"
            //
            eplPath = getEPLPathFromEnvVar();
            if (null != eplPath) {
                m_eplPath = eplPath.toFile().getPath() + File.separatorChar;
                return m_eplPath.isEmpty() ? null : m_eplPath;
            }

            //
            // (3) try "from application root directory"
            //
            eplPath = getEPLPathFromAppRootDir();
            if (null != eplPath) {
                // No early return here: when this last source also fails, m_eplPath keeps the
                // empty marker and the final line yields null.
                m_eplPath = eplPath.toFile().getPath() + File.separatorChar;
            }

        }

        return m_eplPath.isEmpty() ? null : m_eplPath;

    }


    /**
     * Reads a registry value of the package. A null or empty variant reads the default language
     * list; otherwise the variant is wrapped in a LanguageList. An unknown package gives null with
     * an info log entry.
     */
    @Callback(subsystem = "egr.app")
    public String getRegistryKey(PackageId packageId, String key, String variant, Object originData) {
        try {
            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            } else {
                return packg.getValue(key, gIsNullOrEmpty(variant) ? LanguageList.DEFAULT : new LanguageList(variant, true));
            }
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.app.getRegistryKey(): package %s not found", packageId);
            return null;
        }
    }


    /**
     * egr.app alias with the same lookup as the ofml.app getProductDBPath; only its log message
     * names the egr.app subsystem.
     */
    @Callback(subsystem = "egr.app", name = "getProductDBPath")
    public Path oldGetProductDBPath(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            } else {
                return packg.getProductDbPath();
            }
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.app.getProductDBPath('%s'): package not found", packageId);
            return null;
        }
    }


    /**
     * egr.app alias that delegates to the ofml.app getLibPath, so it returns the package's
     * relative OFML path.
     */
    @Callback(subsystem = "egr.app", name = "getLibPath")
    public Path oldGetLibPath(PackageId packageId) {
        return this.getLibPath(packageId);
    }


    /**
     * Applies the catalog's price profiles to an article price. Required IDs and the price are
     * checked first, then the primary currency is resolved, then the context's price profile
     * information for manufacturer and series is fetched. A missing piece, or one of the three
     * caught price-profile exceptions, yields null.
     */
    @Callback(subsystem = "egr.app")
    public ArticlePrice applyPriceProfiles(IOFMLContext ctx, String manufacturerId, String seriesId, String articleId,
                                           String propertyVariantCode, ArticlePrice artPrice) {

        // The IllegalArgumentException checks throw only to reach the shared catch below, which
        // logs the message and returns null instead of letting the exception escape the callback.
        try {
            if (gIsNullOrEmpty(manufacturerId)) {
                throw new IllegalArgumentException("manuId: NULL or empty");
            } else if (gIsNullOrEmpty(seriesId)) {
                throw new IllegalArgumentException("seriesId: NULL or empty");
            } else if (gIsNullOrEmpty(articleId)) {
                throw new IllegalArgumentException("article: NULL or empty");
            } else if (null == artPrice) {
                throw new NullArgumentException("artPrice");
            }
        } catch (IllegalArgumentException ex) {
            this.log().err("egr.app.applyPriceProfiles(): illegal argument: %s", ex.getMessage());
            return null;
        }

        Currency primaryCurrency = null;

        // The provider wins when it exists and supplies a currency. If it is absent, or present
        // but returns null, the session locale's default currency is used instead.
        IDefaultCurrency currProvider = m_ofmlMng.getDefaultCurrencyProvider();
        if (null != currProvider) {
            primaryCurrency = currProvider.getPrimaryCurrency();
        }

        if (null == primaryCurrency) {
            primaryCurrency = this.getLocale().getDefaultCurrency();
            if (null == primaryCurrency) {
                this.log().debug("no primary currency");
                return null;
            }
        }

        // No price profile information for this manufacturer and series means there is nothing to
        // apply, so null is returned without logging.
        PriceProfileInformation ppi = ctx.getOFMLPriceProfileInformation(manufacturerId, seriesId);
        if (null == ppi) {
            return null;
        }

        final IOFMLPriceProfileManager ppm = m_ofmlMng.getOFMLPriceProfileManager();

        try {
            // The property variant code is the one optional string here; it goes through
            // gEnsureNonNull before being passed on.
            return ppm.applyPriceProfiles(ppi, manufacturerId, seriesId, articleId, gEnsureNonNull(propertyVariantCode), primaryCurrency, artPrice);
        } catch (CatalogProfileNotFoundException ex) {
            this.log().info("egr.app.applyPriceProfiles('%s', '%s', '%s', ...): catalog %s: catalog profile not found",
                            manufacturerId, seriesId, articleId, ppi.getCatalogId());
        } catch (InvalidArticlePriceDataException ex) {
            this.log().info("egr.app.applyPriceProfiles('%s', '%s', '%s', ...): invalid price data: %s", manufacturerId, seriesId, articleId, ex.getMessage());
        } catch (OfmlPPrDatabaseException ex) {
            this.log().info("egr.app.applyPriceProfiles('%s', '%s', '%s', ...): %s", manufacturerId, seriesId, articleId, ex.getMessage());
        }

        // Reached only after one of the three caught exceptions was logged; any other exception
        // from the price profile manager propagates.
        return null;

    }


    //
    // ofml.app callbacks
    //

    @Callback(subsystem = "ofml.app")
    public String getProgInfoType(PackageId packageId) {
        // Program-info type of the package. A null or 'xoi/tmpgroup' ID gives null quietly; an
        // unknown package gives null with a log entry.
        try {
            IPackage packg = this.getPackage(packageId);
            return null != packg ? packg.getProgInfo() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getProginfoDBPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app")
    public Path getProginfoDBPath(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            return null != packg ? packg.getProgInfoDbPath() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getProginfoDBPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app")
    public String getPDBType(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            return null != packg ? packg.getProductDb() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getProginfoDBPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app")
    public Path getProductDBPath(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);    // 'null' if 'packageId == null'
            return null != packg ? packg.getProductDbPath() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getProductDBPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app")
    public Path getLibPath(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            // Returns getOfmlPathRel, the relative OFML path, whereas the egr.eai.dsr getOfmlPath
            // callback returns getOfmlPath.
            return null != packg ? packg.getOfmlPathRel() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getLibPath('%s'): package not found", packageId);
            return null;
        }
    }


    /**
     * Reads the package's 'oam_path' registry entry, written with '/' separators, and turns it
     * into a path of the default file system. An empty entry, or a string the file system rejects,
     * gives null.
     */
    @Callback(subsystem = "ofml.app")
    public Path getOAMPath(PackageId packageId) {
        try {

            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            }

            // Read with LanguageList.DEFAULT, the same list an empty variant selects in
            // getRegistryKey.
            String registryValue = packg.getValue("oam_path", LanguageList.DEFAULT);
            if (gIsNullOrEmpty(registryValue)) {
                return null;
            }

            FileSystem defaultFS = FileSystems.getDefault();

            String pathStr;
            String sep = defaultFS.getSeparator();
            // A one-character separator is swapped character by character, so 'oam/sub' becomes
            // 'oam\sub' on Windows; a longer separator needs the String overload of replace.
            if (1 != sep.length()) {    // unlikely
                pathStr = registryValue.replace("/", sep);
            } else {
                pathStr = registryValue.replace('/', sep.charAt(0));
            }

            try {
                // InvalidPathException is caught here, so a malformed registry value is logged and
                // yields null.
                return defaultFS.getPath(pathStr);
            } catch (InvalidPathException ex) {
                this.log().info("ofml.app.getOAMPath('%s'): invalid path: %s", packageId, pathStr);
                return null;
            }

        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getOAMPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app")
    public String getLanguage() {
        // First of the project's effective languages. The list is expected to be non-empty, since
        // get(0) on an empty list throws IndexOutOfBoundsException.
        return m_project.getEffectiveLanguages().get(0);
    }


    /**
     * Picks the product-data language: the first project language the package supports, else the
     * package's first language, else null. For example, project [de, en] with package [en, fr]
     * gives 'en', and project [de] with package [fr, it] gives 'fr'.
     */
    @Callback(subsystem = "ofml.app")
    public String getPDLanguage(PackageId packageId) {
        try {

            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            }

            List<String> lngs = packg.getLanguages();

            for (String k : m_project.getEffectiveLanguages()) {
                if (lngs.contains(k)) {
                    return k;
                }
            }

            return !lngs.isEmpty() ? lngs.get(0) : null;

        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getPDLanguage('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "ofml.app", minArgCnt = 1)
    public String getManufacturerID(PackageId packageId, Symbol parameterName) {
        // Only a null parameter name or 'PD' leads to the package's value; any other name yields
        // an empty string. This callback and getSeriesID answer an empty string, never null, on
        // every failure path.
        if ((null != parameterName) && !parameterName.equals("PD")) {
            return "";
        }
        try {
            IPackage packg = getPackage(packageId);
            return (null != packg) ? packg.getManufacturerId() : "";
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getManufacturerID('%s', ...): package not found", packageId);
            return "";
        }
    }


    @Callback(subsystem = "ofml.app", minArgCnt = 1)
    public String getSeriesID(PackageId packageId, Symbol parameterName) {
        if ((null != parameterName) && !parameterName.equals("PD")) {
            return "";
        }
        try {
            IPackage packg = getPackage(packageId);
            // Several series IDs are joined with ';', so [S1, S2] gives 'S1;S2'.
            return (null != packg) ? gJoin(packg.getSeriesIds(), ";") : "";
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getManufacturerID('%s', ...): package not found", packageId);
            return "";
        }
    }


    /**
     * Unlike applyPriceProfiles, an existing provider's answer is returned as is, even when null;
     * the locale default is used only when there is no provider at all.
     */
    @Callback(subsystem = "ofml.app")
    public Currency getPrimaryCurrency() {
        IDefaultCurrency currProvider = m_ofmlMng.getDefaultCurrencyProvider();
        if (null != currProvider) {
            return currProvider.getPrimaryCurrency();
        } else {
            return this.getLocale().getDefaultCurrency();
        }
    }


    @Callback(subsystem = "ofml.app")
    public Currency getSecondaryCurrency() {
        IDefaultCurrency currProvider = m_ofmlMng.getDefaultCurrencyProvider();
        // No locale fallback here: without a provider there is no secondary currency.
        return (null != currProvider) ? currProvider.getSecondaryCurrency() : null;
    }


    /**
     * Builds the comma-separated program names of the packages registered with the context that
     * belong to the given manufacturer and have series type GOMeta, for example 'progA,progB'. It
     * returns an empty string when none match.
     */
    @Callback(subsystem = "ofml.app")
    public String getMetaSeries(IOFMLContext ctx, String manuId) {

        IPackageManager packManager = m_ofmlMng.getPackageManager();

        StringBuilder builder = new StringBuilder();

        for (PackageId packageId : ctx.getRegisteredPackages()) {
            try {
                // Uses the package manager directly rather than getPackage, so IDs are not
                // filtered. A registered package the manager cannot find is logged and skipped,
                // and the loop continues.
                IPackage packg = packManager.getPackage(packageId);
                // Manufacturer matching uses equals, so it is exact and case-sensitive.
                if (packg.getManufacturerId().equals(manuId) && (SeriesType.GOMeta == packg.getSeriesType())) {
                    // A comma is written only between names, never before the first or after the
                    // last.
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(packg.getProgram());
                }
            } catch (PackageNotFoundException ex) {
                this.log().info("ofml.app.getMetaSeries('%s'): package %s registered with OFML context %s not found by package manager",
                                manuId, packageId, ctx.getContextId());
            }
        }

        return builder.toString();

    }


    @Callback(subsystem = "ofml.app")
    public String getMetaType(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            // Returns an empty string rather than null when no package is found.
            return (null != packg) ? packg.getMetaType() : "";
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.getMetaType('%s'): package not found", packageId);
            return "";
        }
    }


    /**
     * Resolves the package, makes the resolved ID the active package of the context's GF context
     * when there is one, and returns the resolved ID. A missing package or a failed activation
     * gives null with a log entry.
     */
    @Callback(subsystem = "ofml.app")
    public PackageId registerPackage(IOFMLContext ctx, PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            }
            packageId = packg.getPackageId();   // the found package may not be the requested package (-> e.g. 'Test/Test2')
            // Without a GF context, the resolved ID is still returned; only the activation is
            // skipped.
            IGFContext gfCtx = ctx._getGFContext(); // may be 'null'?
            if (null != gfCtx) {
                gfCtx.setActivePackage(packageId);
            }
            return packageId;
        } catch (PackageNotFoundException ex) {
            this.log().info("ofml.app.registerPackage('%s'): package not found", packageId);
            return null;
        } catch (OFMLException ex) {
            this.log().info("ofml.app.registerPackage('%s'): package activation failed", packageId);
            return null;
        }
    }


    /**
     * Formats a length given in millimetres with the session's unit formatter; without a formatter
     * the raw number is returned, so 12.5 gives '12.5'.
     */
    @Callback(subsystem = "ofml.app")
    public String getLengthInAppUnit(double mm) {
        ISession session = this.getSession();
        IUnitFormatter formatter = session.getUnitFormatter();
        return null != formatter ? formatter.formatLength(mm) : Double.toString(mm);
    }


    //
    // egr.eai.fw callbacks
    //

    @Callback(subsystem = "egr.eai.fw", name = "getLanguage", internal = true)
    public String fwGetLanguage() {
        // Language of the session locale, unlike the ofml.app getLanguage, which takes the
        // project's first effective language.
        return getLocale().getLanguage();
    }


    @Callback(subsystem = "egr.eai.fw", name = "getEffectiveProductDataLanguages", internal = true)
    public List<String> fwGetEffectiveProductDataLanguages() {
        return m_project.getEffectiveLanguages();
    }


    //
    // egr.eai.dsr callbacks
    //

    @Callback(subsystem = "egr.eai.dsr", name = "getOfmlPath", internal = true)
    public Path dsrGetOfmlPath(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            return (null != packg) ? packg.getOfmlPath() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.eai.dsr.getOfmlPath('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "egr.eai.dsr", name = "getProductDBPath", internal = true)
    public Path dsrGetProductDBPath(PackageId packageId) {
        // Delegates, so null IDs, 'xoi/tmpgroup' and unknown packages behave exactly as in the
        // ofml.app callback, including its log text.
        return this.getProductDBPath(packageId);
    }


    @Callback(subsystem = "egr.eai.dsr", name = "getProgInfoDBPath", internal = true)
    public Path dsrGetProgInfoDBPath(PackageId packageId) {
        return this.getProginfoDBPath(packageId);
    }


    @Callback(subsystem = "egr.eai.dsr", name = "getDataDir", internal = true)
    public Path dsrGetDataDir(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            return (null != packg) ? packg.getDataDir() : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.eai.dsr.getDataDir('%s'): package not found", packageId);
            return null;
        }
    }


    @Callback(subsystem = "egr.eai.dsr", name = "getValue", internal = true)
    public String dsrGetValue(PackageId packageId, String name, String variant) {

        // A null or empty name returns null before any package lookup, so nothing is logged.
        if (gIsNullOrEmpty(name)) {
            return null;
        }

        try {
            IPackage packg = this.getPackage(packageId);
            // Variant handling matches getRegistryKey: an empty variant selects the default
            // language list.
            return (null != packg) ? packg.getValue(name, gIsNullOrEmpty(variant) ? LanguageList.DEFAULT : new LanguageList(variant, true)) : null;
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.eai.dsr.getValue('%s', ...): package not found", packageId);
            return null;
        }

    }


    @Callback(subsystem = "egr.eai.dsr", name = "getEncoding", internal = true)
    public String dsrGetEncoding(PackageId packageId) {
        try {
            IPackage packg = this.getPackage(packageId);
            if (null == packg) {
                return null;
            } else {
                // Returns the charset's canonical name, such as 'UTF-8'; a package without an
                // encoding gives null.
                Charset encoding = packg.getEncoding();
                return (null != encoding) ? encoding.name() : null;
            }
        } catch (PackageNotFoundException ex) {
            this.log().info("egr.eai.dsr.getEncoding('%s'): package not found", packageId);
            return null;
        }
    }


    //
    // egr.eai.product.oap callbacks
    //

    @Callback(subsystem = "egr.eai.product.oap", name = "getArticleKey", internal = true)
    public List<Object> oapGetArticleKey(String handle) {
        // Returns the article key as a six-element immutable list in a fixed order: package ID,
        // manufacturer, series, article, property variant code, meta type ID. A null or empty
        // handle, or one the OAP manager returns no key for, gives null.
        if (gIsNullOrEmpty(handle)) {
            return null;
        }
        ArticleKey key = m_project.getOFMLManager().getOAPManager().getArticleKey(handle);
        if (null == key) {
            return null;
        } else {
            return Immutable.asList(new Object[]{
                key.packageId, key.manufacturerId, key.seriesId, key.articleId, key.propVarCode, key.metaTypeId
                                                });
        }
    }


    @Callback(subsystem = "egr.eai.product.oap", name = "getOfmlInstance", internal = true)
    public ObjectPath oapGetOfmlInstance(String handle, boolean startAtRoot) {
        // A null or empty handle short-circuits to null before the OAP manager is asked;
        // getPropVarCode does the same.
        if (gIsNullOrEmpty(handle)) {
            return null;
        }
        return m_project.getOFMLManager().getOAPManager().getOfmlInstance(handle, startAtRoot);
    }


    @Callback(subsystem = "egr.eai.product.oap", name = "getPropVarCode", internal = true)
    public String oapGetPropVarCode(String handle) {
        if (gIsNullOrEmpty(handle)) {
            return null;
        }
        return m_project.getOFMLManager().getOAPManager().getPropVarCode(handle);
    }


    /**
     * Resolves an object definition for the handle. With minArgCnt 3 the context may be left out,
     * and then a DefaultOAPContext with the handle as self is built. A given context whose self
     * differs is cloned and re-pointed, so the caller's context object is not changed here; one
     * whose self already equals the handle is passed on as is.
     */
    @Callback(subsystem = "egr.eai.product.oap", name = "resolveObjectDefinition", minArgCnt = 3, internal = true)
    public List<String> oapResolveObjectDefinition(String handle, ObjectCategory category, String[] distins, OAPContext context) {

        OAPContext actualContext = context;

        if (null == actualContext) {
            actualContext = new DefaultOAPContext(handle);
        } else {
            if (!actualContext.getSelf().equals(handle)) {  // 'self' differs from the handle: work on a copy
                                                            // with the handle as its new 'self'
                actualContext = actualContext.clone();
                actualContext.setSelf(handle);
            }
        }

        // Arrays.asList wraps distins as a fixed-size list view backed by the array; the array is
        // not copied.
        ObjectDefinition objDef = new ObjectDefinition(category, Arrays.asList(distins));

        return m_project.getOFMLManager().getOAPManager().resolveObjectDefinition(actualContext, objDef);

    }


    //
    // private interface
    //

    private ILogger log() {
        // Logger for the current session, looked up on every call rather than cached.
        return Logger.get(getSession(), LOG_FACILITY.get());
    }


    private ISession getSession() {
        return m_project.getSession();
    }


    private ILocale getLocale() {
        return getSession().getLocale();
    }


    /**
     * Returns null for a null ID and for 'xoi/tmpgroup' without a lookup and without logging. Only
     * a real lookup can throw PackageNotFoundException, which each caller turns into a logged null
     * or empty string.
     */
    private IPackage getPackage(PackageId packageId) throws PackageNotFoundException {

        if (null == packageId) {
            return null;
        }

        if (packageId.equals(s_xoiTmpGroupId)) {    // 'xoi/tmpgroup' is never looked up
            return null;
        }

        IPackageManager packManager = m_ofmlMng.getPackageManager();

        return packManager.getPackage(packageId);

    }


    private Path getEPLPathFromIniLocation() {

        //
        // First directory of the (extended) library path that contains
        // 'hcsis.ini'; 'null' if there is none.
        //

        IPackageManager packMgr = m_ofmlMng.getPackageManager();

        // The library path comes first, then the extended library path, so a directory in the
        // former wins when both hold the file.
        List<Path> libPaths = packMgr.getLibraryPath();
        List<Path> extLibPaths = packMgr.getExtendedLibraryPath();
        if (!extLibPaths.isEmpty()) {
            // Copied before appending, so the list returned by the package manager is left
            // unchanged.
            libPaths = new ArrayList<>(libPaths);
            libPaths.addAll(extLibPaths);
        }

        for (Path path : libPaths) {
            // Only a regular file counts; a directory named 'hcsis.ini' does not match.
            if (Files.isRegularFile(path.resolve("hcsis.ini"))) {
                return path;
            }
        }

        return null;

    }


    private Path getEPLPathFromEnvVar() {

        //
        // Directory named by the 'HICAD' environment variable if it contains
        // 'hcsys.ini'; 'null' if the variable is not set or its value is invalid.
        //

        String s = System.getenv("HICAD");
        // An unset or empty variable and a directory without the file are silent misses; only a
        // string that Paths.get rejects is logged.
        if (gIsNullOrEmpty(s)) {
            return null;
        }

        try {
            Path path = Paths.get(s);
            if (Files.isRegularFile(path.resolve("hcsys.ini"))) {
                return path;
            } else {
                return null;
            }
        } catch (InvalidPathException ex) {
            this.log().info("path specified by HICAD environment variable is invalid");
        }

        return null;

    }


    private Path getEPLPathFromAppRootDir() {

        //
        // 'data' below the application root directory; 'null' if the root
        // directory is unknown.
        //

        Path rootDir = this.getSession().getApplication().getRootDir();
        // Unlike the other two sources, 'data' is not checked for existence, so this step yields a
        // path whenever the root directory is known.
        if (null == rootDir) {
            return null;
        } else {
            return rootDir.resolve("data");
        }

    }


    //
    // private property
    //

    @SuppressWarnings("unused")
    private static MsgStr i18n(String id) {
        return Translator.i18n(AppCallbacks.class, id);
    }


}


// TODO  Lokalisierung durchführen
