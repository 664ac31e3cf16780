package egr.eai.impl.ofml;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageCategory;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IDefaultArticleInfo;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.IArticleCatalogItem;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.product.catalog.Visibility;
import egr.eai.project.IProject;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The default implementation of {@link IArticleInfo}. 
 */
final class ArticleInfo extends ArticleInfoBase implements IDefaultArticleInfo {

    /**
     * m_catPkg is null when the catalog package is missing or cannot be resolved; m_pkg is set by
     * both constructors.
     */
    private final IPackage m_pkg;
    private final IPackage m_catPkg;
    private final ICatalogNode m_articleNode;
    private final IArticleCatalogItem m_articleItem;
    private final Pair<OFMLRuntime, Name> m_ofmlClass;
    /**
     * Built on the first getAddons() call and reused after that.
     */
    private ArrayList<IArticleInfo> m_addons;

    /**
     * Creates a new ArticleInfo object for a catalog article.
     *
     * @param project Project handle.
     * @param ofmlManager OFML manager handle.
     * @param articleNode A valid catalog node for which <b><code>getItemType()==CatalogItemType.Article</code></b>
     *        holds true.
     * @throws IllegalArgumentException The catalog node is not an article.
     * @throws DataRegistrationException A package database error occurred.
     * @throws DatabaseException A catalog database error occurred.
     * @throws OFMLException No supported OFML runtime for the article or the OFML class lookup failed.
     */
    ArticleInfo(IProject project, IOFMLManager ofmlManager, ICatalogNode articleNode)
    throws DataRegistrationException, DatabaseException, OFMLException {
        super(project, ofmlManager);

        if (articleNode == null) {
            throw new NullArgumentException("articleNode");
        }

        // A node that is not an article fails here with IllegalArgumentException, before any
        // package lookup.
        IArticleCatalogItem articleItem = getArticleCatalogItem(articleNode);
        // Throws PackageNotFoundException when the catalog item names no article package.
        IPackage pkg = getArticlePackage(ofmlManager, articleNode, articleItem);
        // Never throws for a missing catalog package: it logs a warning and returns null.
        IPackage catPkg = getCatalogPackage(project, ofmlManager, articleNode);

        // The class is resolved without meta types and cached. It may be null when planning maps
        // the article to no class.
        Pair<OFMLRuntime, Name> ofmlClass = getOFMLClass(project, ofmlManager, pkg, articleNode, false);

        m_pkg = pkg;
        m_catPkg = catPkg;
        m_articleNode = articleNode;
        m_articleItem = articleItem;
        m_ofmlClass = ofmlClass;
    }

    /** Internal constructor for addons. */
    private ArticleInfo(IProject project, IOFMLManager ofmlManager, IPackage pkg, ICatalogNode articleNode,
    IArticleCatalogItem articleItem, Pair<OFMLRuntime, Name> ofmlClass) {
        super(project, ofmlManager);

        assert(pkg != null);
        assert(articleNode != null);
        assert(articleItem != null);
        assert(ofmlClass != null && ofmlClass.getFirst() != null && ofmlClass.getSecond() != null);

        IPackage catPkg = getCatalogPackage(project, ofmlManager, articleNode);

        m_pkg = pkg;
        m_catPkg = catPkg;
        m_articleNode = articleNode;
        m_articleItem = articleItem;
        m_ofmlClass = ofmlClass;
    }

    /**
     * Gets the catalog ID.
     */
    public CatalogId getCatalogId() {
        return m_articleNode.getCatalog().getCatalogId();
    }

    /**
     * Gets the article number.
     */
    public String getArticleNumber() throws CatalogDatabaseException {
        return m_articleItem.getArticleNumber();
    }

    /**
     * Gets the variant code.
     */
    public String getVariantCode() throws CatalogDatabaseException {
        IArticleCatalogItem articleItem = m_articleItem;
        // The variant code is returned only for manufacturer codes. OFML codes are returned by
        // getOFMLVariantCode(), and any other type gives an empty string.
        return articleItem.getVarCodeType() == VarCodeType.Manufacturer
            ? articleItem.getVariantCode()
            : "";
    }

    /**
     * Gets the OFML variant code.
     */
    public String getOFMLVariantCode() throws CatalogDatabaseException {
        IArticleCatalogItem articleItem = m_articleItem;
        // Only OFML-type variant codes are returned here; any other type gives an empty string.
        return articleItem.getVarCodeType() == VarCodeType.OFML
            ? articleItem.getVariantCode()
            : "";
    }

    /**
     * Deprecated. Gets the text of the article node.
     */
    @Deprecated
    public String getText(LanguageList language) throws CatalogDatabaseException {
        return m_articleNode.getText(Util.gToLanguageTagList(language));
    }

    /**
     * Gets the (partial) package ID.
     */
    public PackageId getPackage() throws CatalogDatabaseException {
        return m_articleItem.getArticlePackageId();
    }

    /**
     * Gets (partial) id and version of the package from which this instance was created.
     */
    public Pair<PackageId, Version> getCatalogInfo() {
        // Falls back to the article package when no catalog package was resolved.
        IPackage pkg = m_catPkg != null ? m_catPkg : m_pkg;
        PackageId id = pkg.getPackageId().getPartialId(false);
        Version version = pkg.getVersion();
        return new Pair<>(id, version);
    }

    /**
     * Gets the OFML class of the article.
     * @param tryMetaType Whether to check for possible OFML meta types as well.
     */
    @Override
    public Pair<OFMLRuntime,Name> getOFMLClass(boolean tryMetaType)
    throws DataRegistrationException, DatabaseException, OFMLException {
        // With tryMetaType the class is looked up again on every call, which opens the OAM
        // database each time. Without it, the value cached by the constructor is returned and may
        // be null.
        return tryMetaType 
            ? getOFMLClass(m_pkg, m_articleNode, tryMetaType)
            : m_ofmlClass;
    }

    /**
     * Gets the catalog node item type of the article.
     */
    public CatalogItemType getItemType() {
        return m_articleNode.getItemType();
    }

    /**
     * Gets the visibility of the article.
     */
    public Flags<Visibility> getVisibility() {
        return m_articleNode.getVisibility();
    }

    /**
     * Gets an article resource.
     * @param type The kind of resource.
     * @param langPrec The languages, in priority descending order.
     * @return The resource.
     * @throws CatalogDatabaseException Database error.
     */
    public String getResource(ResourceType type, LanguageList langPrec)
    throws CatalogDatabaseException {
        // Local overrides take precedence over the catalog node's own resource.
        Optional<String> resValue = getResourceImpl(type, langPrec);
        if (resValue.isPresent()) {
            return resValue.get();
        }
        return m_articleNode.getResource(type, Util.gToLanguageTagList(langPrec));
    }

    /**
     * Gets the category of the article package.
     */
    public PackageCategory getCategory() {
        return m_pkg.getCategory();
    }

    /**
     * Gets a list of assigned addons.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<? extends IArticleInfo> getAddons() {
        // cache this list to make the operation less expensive
        if (m_addons == null) { 
            // The list is built only once. Addons that fail or have no OFML class are left out and
            // are not retried on later calls.
            m_addons = new ArrayList<>();
            // The raw-type double cast gets around the list's declared element type; the elements
            // are used only as ICatalogNode.
            List<ICatalogNode> addonNodes = (List<ICatalogNode>) (List) m_articleNode.getAddons();
            for (ICatalogNode addonNode : addonNodes) {
                if (!(addonNode.getCatalogItem() instanceof IArticleCatalogItem addonItem)) {
                    // ignore addons that are not articles
                    continue;
                }

                // A failure for one addon is logged and skipped, so the others are still
                // collected.
                try {
                    IPackage addonPkg = getArticlePackage(getOFMLManager(), addonNode, addonItem);
                    Pair<OFMLRuntime,Name> addonOFMLClass = getOFMLClass(addonPkg, addonNode, false);
                    if (addonOFMLClass == null) {
                        // no OFML class for this addon
                        continue;
                    }
                    ArticleInfo ofmlAddonInfo = new ArticleInfo
                    (getProject(), getOFMLManager(), addonPkg, addonNode, addonItem, addonOFMLClass);
                    m_addons.add(ofmlAddonInfo);
                }
                catch (OFMLException ex) {
                    ofmlLog().errp(ex, "failed to fetch addons");
                }
                catch (DataRegistrationException | DatabaseException ex) {
                    log().errp(ex, "failed to fetch addons");
                }
            }
        }
        // Callers get a read-only view of the cached list.
        return Collections.unmodifiableList(m_addons);
    }

    /**
     * Adds or replaces an resource override.
     * @param type The kind of resource.
     * @param lang A valid ISO 639-1 language code or, if the override applies to the "catch all" scenario, 
     *        an empty string.
     * @param value The resource value.
     */
    public void addResourceOverride(ResourceType type, String lang, String value) {
        addResourceImpl(type, lang, value);
    }

    /**
     * Removes resource overrides.
     * @param type The kind of resource.
     * @param langOrWc A valid ISO 639-1 language code, an empty string or "*" for a wildcard. The empty
     *        string identifies the resource override for the "catch all" scenario, i.e. no matter what
     *        languages might match otherwise.
     */
    public void removeResourceOverride(ResourceType type, String langOrWc) {
        removeResourceImpl(type, langOrWc);
    }

    private ISession getSession() {
        return getProject().getSession();
    }

    private ILogger log() {
        return log(getSession());
    }

    private ILogger ofmlLog() {
        return Logger.get(getSession(), LogFacility.OFML);
    }

    private static ILogger log(ISession session) {
        return Logger.get(session, LOG_FACILITY.get());
    }

    private static IArticleCatalogItem getArticleCatalogItem(ICatalogNode articleNode) {
        CatalogItemType itemType = articleNode.getItemType();
        final CatalogItemType expectedType = CatalogItemType.Article;
        if (itemType != expectedType) {
            throw new IllegalArgumentException("articleNode: not of item type 'Artilce'");
        }
        IArticleCatalogItem catItem = (IArticleCatalogItem) articleNode.getCatalogItem();
        // The item type was checked to be Article above, so the cast relies on article nodes
        // carrying an IArticleCatalogItem.
        assert(catItem != null);
        return catItem;
    }

    static private IPackage getArticlePackage(IOFMLManager ofmlManager, ICatalogNode articleNode, 
    IArticleCatalogItem articleItem) 
    throws CatalogDatabaseException, PackageNotFoundException {
        CatalogId catId = articleNode.getCatalog().getCatalogId();
        PackageId partId = articleItem.getArticlePackageId();
        if (partId == null) {
            throw new PackageNotFoundException
            ("catalog entry for node '%s' doesn't specify an article package", articleNode.getNodeKey());
        }
        IPackageManager pkgMgr = ofmlManager.getPackageManager();
        return pkgMgr.resolvePartialPackageId(partId, catId);
    }

    static private IPackage getCatalogPackage(IProject project, IOFMLManager ofmlManager, ICatalogNode articleNode) {
        CatalogId catId = articleNode.getCatalog().getCatalogId();
        PackageId partId = articleNode.getCatalogPackageId();
        if (partId == null) {
            // Only a warning, because the catalog package is optional and getCatalogInfo() falls
            // back to the article package.
            log(project.getSession()).warn("catalog entry for node '%s' doesn't specify an article package", articleNode.getNodeKey());
            return null;
        }
        IPackageManager pkgMgr = ofmlManager.getPackageManager();
        try {
            return pkgMgr.resolvePartialPackageId(partId, catId);
        }
        catch (PackageNotFoundException ex) {
            // An unresolvable catalog package is also treated as absent, not as an error.
            log(project.getSession()).warnp(ex, "catalog package for node '%s' not found", articleNode.getNodeKey());
            return null;
        }
    }

    private Pair<OFMLRuntime,Name> getOFMLClass(IPackage pkg, ICatalogNode articleNode, boolean tryMetaType) 
    throws DataRegistrationException, DatabaseException, OFMLException {
        return getOFMLClass(getProject(), getOFMLManager(), pkg, articleNode, tryMetaType);
    }

    private static Pair<OFMLRuntime,Name> getOFMLClass(IProject project, IOFMLManager ofmlManager,
    IPackage pkg, ICatalogNode articleNode, boolean tryMetaType) 
    throws DataRegistrationException, DatabaseException, OFMLException {
        CatalogItemType itemType = articleNode.getItemType();
        final CatalogItemType expectedType = CatalogItemType.Article;
        // Non-article nodes give null here instead of the IllegalArgumentException that
        // getArticleCatalogItem would throw.
        if (itemType != expectedType) {
            return null;
        }
        CatalogId catalogId = articleNode.getCatalog().getCatalogId();
        IArticleCatalogItem articleItem = getArticleCatalogItem(articleNode);
        String artNo = articleItem.getArticleNumber();
        return getOFMLClass(project, ofmlManager, catalogId, pkg.getPackageId(), artNo, tryMetaType);
    }
}
