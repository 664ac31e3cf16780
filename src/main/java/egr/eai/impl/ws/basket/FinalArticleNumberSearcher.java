/*
 * Finds articles whose article number matches a given final article number, searching only
 * product-data packages that allow it. lookup stores the search parameters in fields and picks
 * candidate packages grouped by catalog profile, using one of three strategies depending on which
 * IDs were given. It then runs each catalog's OFML product data manager over those packages and
 * sorts the hits by edit distance. iterator, called after lookup, lazily checks every hit against
 * the catalog's own article lookup and yields one Result per matching catalog node, now carrying
 * that node's catalog package ID.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.dsr.PackageType;
import egr.eai.fw.ILogger;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.LogFacility;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.SearchArticleResult;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.IArticleCatalogItem;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.project.IProject;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Instances keep the parameters of the last lookup in mutable fields, and ResultIterator reads
 * them (m_manuId, m_seriesId, m_catPkgId) while iterating, so a lookup must come before iterator.
 */
final class FinalArticleNumberSearcher {
    private final IProject m_project;
    private final IPackageManager m_pkgMng;
    private final ICatalogManager m_catMng;
    private final IOFMLManager m_ofmlMng;
    /**
     * Raw OFML hits, each with a null catalog package ID; after lookup they are in ascending edit
     * distance order and form the input of ResultIterator.
     */
    private final ArrayList<Result> m_searchResult;

    /**
     * A null ID or an empty manufacturer or series string means no restriction on that field.
     */
    private CatalogId m_catId;
    private PackageId m_catPkgId;
    private PackageId m_artPkgId;
    private String m_manuId;
    private String m_seriesId;
    private String m_finalArtNr;

    /**
     * The package and catalog managers come from the startup configuration, while the OFML manager
     * comes from the project's basket.
     */
    FinalArticleNumberSearcher(IProject project) {
        final IStartupConfig startupCfg = project.getStartupConfig();

        m_project = project;
        m_pkgMng = startupCfg.getPackageManager();
        m_catMng = startupCfg.getCatalogManager();
        m_ofmlMng = project.getBasket().getOFMLManager();
        m_searchResult = new ArrayList<>();
    }

    void lookup(CatalogId catId, PackageId catPkgId, PackageId artPkgId, String manuId,
        String seriesId, String finalArtNo) throws BasketServiceFault {

        // The manufacturer and series IDs may be empty, which turns their filter off, but not
        // null, because isEmpty is called on them throughout.
        assert manuId != null;
        assert seriesId != null;
        assert finalArtNo != null;

        //  Save the search parameters
        m_catId = catId;
        m_catPkgId = catPkgId;
        m_artPkgId = artPkgId;
        m_manuId = manuId;
        m_seriesId = seriesId;
        m_finalArtNr = finalArtNo;

        try {
            //  Select the candidate packages and search them
            final ArrayList<Pair<ICatalogProfile,
                ArrayList<IPackage>>> candidates = getArticlePackages();
            // searchArticles removes packages and whole profiles from candidates in place before
            // searching.
            searchArticles(candidates);

            //  Sort the search result
            m_searchResult.sort((r1, r2) -> {
                return Integer.compare(r1.getEditDistance(), r2.getEditDistance());
            });
        }
        catch (DataRegistrationException |
               ArticleDataNotFoundException ex) {
            // Errors while choosing candidates, including the case where no identifying parameter
            // is given, become a BasketServiceFault. Errors during the OFML search itself are only
            // logged in searchArticles.
            throw new BasketServiceFault(ex, "failed to lookup matching article packages");
        }
    }

    /**
     * Each call returns a fresh, independent iterator over the current hit list. Catalog lookups
     * happen only as it advances.
     */
    Iterator<Result> iterator() {
        return new ResultIterator();
    }

    //------------------------------------------------------------------------------------------------------------------
    private ILogger log() {
        return Logger.get(m_project.getSession(), LOG_FACILITY.get());
    }

    private ILogger ofmlLog() {
        return Logger.get(m_project.getSession(), LogFacility.OFML);
    }

    private ArrayList<Pair<ICatalogProfile,
        ArrayList<IPackage>>> getArticlePackages()
        throws CatalogProfileNotFoundException,
               PackageNotFoundException,
               ArticleDataNotFoundException {

        // The order sets which ID drives the selection: catalog ID first, then article package ID,
        // then catalog package or manufacturer ID. The IDs not used for selection still act as
        // filters inside each strategy.
        if (m_catId != null) {
            return getByCatalogId();
        }
        if (m_artPkgId != null) {
            return getByArticlePackageId();
        }
        if (m_catPkgId != null || !m_manuId.isEmpty()) {
            return getByCatalogPackageOrManufacturerId();
        }

        // Reached when the three IDs are null and the manufacturer is empty. A series ID alone is
        // not enough: seriesId "X" with nothing else still fails here.
        throw new ArticleDataNotFoundException("at least one of catalog ID, catalog package ID, " +
            "article package ID or manufacturer ID must be specified");
    }

    private ArrayList<Pair<ICatalogProfile,
        ArrayList<IPackage>>> getByCatalogId()
        throws CatalogProfileNotFoundException,
               PackageNotFoundException,
               ArticleDataNotFoundException {

        //  Catalog and/or article package ID specified:
        //  Search catalog profile and/or article package
        //  and filter the packages afterwards
        final ICatalogProfile catProf = m_pkgMng.getCatalogProfile(m_catId);
        // This check comes first so that a catalog package missing from the profile gives a
        // specific error instead of an empty result.
        if (m_catPkgId != null && !catProf.hasCatalogPackage(m_catPkgId)) {
            throw new ArticleDataNotFoundException("catalog packages %s not found in " +
                "catalog profile %s", m_catPkgId, m_catId);
        }

        //  Select the packages
        final ArrayList<IPackage> pkgs = new ArrayList<>();
        if (m_artPkgId != null) {
            pkgs.add(catProf.getPackage(m_artPkgId));
        }
        else {
            pkgs.addAll(catProf.getPackages());
        }

        //  Filter the packages:
        //  - only packages with product data
        //  - only packages for the selected manufacturer (if any)
        //  - only packages for the selected series (if any)
        //  - only packages with the specified catalog package ID (if any)
        final int count = pkgs.size();
        // Compacts the list in place and keeps the order. For example, with count 4 where only
        // indices 1 and 3 pass, pkgs becomes [p1, p3, p2, p3], dstPos is 2, and subList(2, 4) is
        // cleared afterwards.
        int dstPos = 0;
        for (int i = 0; i < count; ++i) {
            final IPackage pkg = pkgs.get(i);
            if (pkg.getPackageType().hasProductData() &&
                (m_manuId.isEmpty() || pkg.getManufacturerId().equals(m_manuId)) &&
                (m_seriesId.isEmpty() || pkg.getSeriesIds().contains(m_seriesId)) &&
                (m_catPkgId == null || hasCatalogPackage(pkg, m_catPkgId))) {
                pkgs.set(dstPos++, pkg);
            }
        }

        //  Return an array with a single pair consisting of the catalog profile and
        //  filtered package list. If the filtered list is empty, return an empty array.
        final ArrayList<Pair<ICatalogProfile,
            ArrayList<IPackage>>> result;
        // When nothing passes, the result is an empty list rather than a pair with no packages, so
        // searchArticles has nothing to process.
        if (dstPos == 0) {
            result = new ArrayList<>(0);
        }
        else {
            if (dstPos != count) {
                pkgs.subList(dstPos, count).clear();
            }
            result = new ArrayList<>(1);
            result.add(new Pair<>(catProf, pkgs));
        }
        return result;
    }

    private ArrayList<Pair<ICatalogProfile,
        ArrayList<IPackage>>> getByArticlePackageId() {

        //  Get all packages with the specified article package ID
        final IdentityHashMap<ICatalogProfile,
            ArrayList<IPackage>> catProfMap = new IdentityHashMap<>();
        final ArrayList<Pair<ICatalogProfile,
                             ArrayList<IPackage>>> result = new ArrayList<>();

        final List<? extends IPackage> pkgs = m_pkgMng.getPackages(m_artPkgId);
        for (IPackage pkg : pkgs) {
            //  Ignore packages without product data or if the article package
            //  does not match the search parameters
            if (!pkg.getPackageType().hasProductData() ||
                (!m_manuId.isEmpty() && !pkg.getManufacturerId().equals(m_manuId)) ||
                (!m_seriesId.isEmpty() && !pkg.getSeriesIds().contains(m_seriesId)) ||
                (m_catPkgId != null && !hasCatalogPackage(pkg, m_catPkgId))) {
                continue;
            }

            //  Add all catalog profiles for the package, if the profile
            //  contains the specified catalog package ID (if any)
            final List<? extends ICatalogProfile> profs = pkg.getCatalogProfiles();
            for (ICatalogProfile prof : profs) {
                if (m_catPkgId == null || prof.hasCatalogPackage(m_catPkgId)) {
                    // The mapping function runs only on the first sight of a profile. It appends
                    // the new pair to result and returns the same list object, so result keeps
                    // profiles in first-seen order while the map finds each profile's list for
                    // later packages.
                    final ArrayList<IPackage> list = catProfMap.computeIfAbsent(prof, prof2 -> {
                        final ArrayList<IPackage> list2 = new ArrayList<>();
                        result.add(new Pair<>(prof2, list2));
                        return list2;
                    });
                    list.add(pkg);
                }
            }
        }
        return result;
    }

    private ArrayList<Pair<ICatalogProfile,
        ArrayList<IPackage>>> getByCatalogPackageOrManufacturerId() {

        //  Search all package profiles
        final IdentityHashMap<ICatalogProfile,
            ArrayList<IPackage>> catProfMap = new IdentityHashMap<>();
        final ArrayList<Pair<ICatalogProfile,
                             ArrayList<IPackage>>> result = new ArrayList<>();

        // Walks every package profile known to the package manager, so this is the broadest of the
        // three strategies.
        for (IPackageProfile pkgProf : m_pkgMng.getPackageProfiles()) {
            //  Search the catalog profiles of the package profile
            final List<? extends ICatalogProfile> catProfs = pkgProf.getCatalogProfiles();
            for (ICatalogProfile catProf : catProfs) {
                //  Ignore profiles if the manufacturer ID does not match the
                //  search parameter
                if (!m_manuId.isEmpty() && !catProf.getManufacturerIds().contains(m_manuId)) {
                    continue;
                }

                //  Ignore profiles that do not contain the specified catalog
                //  package (if any)
                if (m_catPkgId != null && !catProf.hasCatalogPackage(m_catPkgId)) {
                    continue;
                }

                //  Add all packages of the catalog profile to the result
                //  field. Ignore them if the manufacturer ID or series ID do
                //  not match the search parameters.
                final List<? extends IPackage> profPkgs = catProf.getPackages();
                for (IPackage profPkg : profPkgs) {
                    if (!profPkg.getPackageType().hasProductData() ||
                        (!m_manuId.isEmpty() && !profPkg.getManufacturerId().equals(m_manuId)) ||
                        (!m_seriesId.isEmpty() && !profPkg.getSeriesIds().contains(m_seriesId)) ||
                        (m_catPkgId != null && !hasCatalogPackage(profPkg, m_catPkgId))) {
                        continue;
                    }
                    final ArrayList<IPackage> pkgs = catProfMap.computeIfAbsent(catProf, catProf2 -> {
                        final ArrayList<IPackage> pkgs2 = new ArrayList<>();
                        result.add(new Pair<>(catProf2, pkgs2));
                        return pkgs2;
                    });
                    pkgs.add(profPkg);
                }
            }
        }
        return result;
    }

    /**
     * Runs in two phases: first it prunes packages that cannot be searched, then it queries OFML
     * once per remaining catalog profile and appends the hits to m_searchResult.
     */
    private void searchArticles(ArrayList<Pair<ICatalogProfile,
        ArrayList<IPackage>>> candidates) {

        //  First step: Filter the packages
        //  - package feature "maySetFinalArticleSpec" must be set
        //  - package must have a product DB
        //  - package must have a product DB path
        for (Iterator<Pair<ICatalogProfile,
            ArrayList<IPackage>>> iter = candidates.iterator(); iter.hasNext(); ) {

            final Pair<ICatalogProfile,
                ArrayList<IPackage>> entry = iter.next();
            final List<IPackage> pkgs = entry.getSecond();

            // Set when at least one package of this profile survives all three checks; a profile
            // left with no packages is removed.
            boolean hasProductDb = false;
            final Iterator<IPackage> pkgIter = pkgs.iterator();
            while (pkgIter.hasNext()) {
                final IPackage pkg = pkgIter.next();

                final String feature = "maySetFinalArticleSpec";
                if (!pkg.hasFeature(feature)) {
                    log().info("package %s does not have feature '%s', excluded from search",
                        pkg.getPackageId(), feature);
                    // Removing through the iterator changes the list held inside the candidate
                    // pair, which the second phase then reads.
                    pkgIter.remove();
                    continue;
                }

                if (pkg.getProductDb().isEmpty()) {
                    log().info("package %s has no product DB, excluded from search",
                        pkg.getPackageId());
                    pkgIter.remove();
                    continue;
                }

                final Path productDbPath = pkg.getProductDbPath();
                // Both a null path and one that Paths.gIsEmptyPath reports as empty exclude the
                // package.
                if (productDbPath == null || Paths.gIsEmptyPath(productDbPath)) {
                    log().info("package %s has no product DB path, excluded from search",
                        pkg.getPackageId());
                    pkgIter.remove();
                    continue;
                }

                hasProductDb = true;
            }

            //  Remove the catalog profile if it has no packages with product DB
            if (!hasProductDb) {
                iter.remove();
            }
        }

        //  Second step: Try to find the final article number in the selected catalog profile(s)
        for (Pair<ICatalogProfile,
            ArrayList<IPackage>> entry : candidates) {

            final ICatalogProfile catProf = entry.getFirst();
            final List<IPackage> pkgs = entry.getSecond();

            final ArrayList<PackageId> pkgIds = new ArrayList<>();
            for (IPackage pkg : pkgs) {
                pkgIds.add(pkg.getPackageId());
            }
            // Used for a membership check on each OFML hit's program ID.
            final SortedArraySet<PackageId> pkgIdSet = new SortedArraySet<>(pkgIds);

            try {
                //  Get the OFML context for the catalog
                final CatalogId catId = catProf.getCatalogId();
                // Fetches the OFML context of this profile's catalog for the GF runtime.
                final IOFMLContext ofmlCtx = m_ofmlMng.getContext(catId, OFMLRuntime.GF);

                final Planning planning = ofmlCtx.getPlanning();
                // A catalog without a planning object or PDManager path is skipped without
                // logging.
                if (planning == null) {
                    continue;
                }
                ObjectPath objPath = planning.getPDManager();
                if (objPath == null) {
                    continue;
                }
                final PDManager pdMng = ofmlCtx.getInterface(PDManager.class, objPath);

                //  Search the final article number
                final List<SearchArticleResult> searchRes =
                    pdMng.searchArticles(m_finalArtNr, pkgIds, "");
                if (searchRes == null) {
                    continue;
                }

                //  Store the search result
                for (SearchArticleResult currResult : searchRes) {
                    final PackageId artPkgId = currResult.getProgramId();
                    // Hits from packages outside this profile's candidate list are dropped.
                    if (!pkgIdSet.contains(artPkgId)) {
                        continue;
                    }
                    final String artNo = currResult.getArticleNumber();
                    // Skips longer numbers that only extend the query. With query "AB12": "AB12"
                    // is kept, "AB12X" is skipped, and "AB1" and "XAB12" are both kept.
                    if (artNo.length() > m_finalArtNr.length() &&
                        artNo.startsWith(m_finalArtNr)) {
                        continue;
                    }
                    // The value from gEditDistance becomes the sort key in lookup; lower values
                    // come first.
                    final int editDist = Strings.gEditDistance(artNo, m_finalArtNr);
                    m_searchResult.add(new Result(catProf, artPkgId, artNo, editDist));
                }
            }
            catch (DataRegistrationException | OFMLException ex) {
                // A failure affects only this profile: it is logged and the loop goes on with the
                // next profile.
                ofmlLog().errp(ex, "OFML article search failed");
            }
        }
    }

    /**
     * True when the package is itself a ProductWithCatalog whose own ID partially matches, or when
     * any catalog ID it lists partially matches. In both cases the package-side ID is the receiver
     * of isPartialMatch.
     */
    private static boolean hasCatalogPackage(IPackage pkg, PackageId catPkgId) {
        if (pkg.getPackageType() == PackageType.ProductWithCatalog &&
            pkg.getPackageId().isPartialMatch(catPkgId)) {
            return true;
        }

        final List<PackageId> catPkgIds = pkg.getCatalogs();
        return catPkgIds.stream().anyMatch(id -> id.isPartialMatch(catPkgId));
    }

    //------------------------------------------------------------------------------------------------------------------
    final class ResultIterator implements Iterator<Result> {
        private final Iterator<Result> m_resultListIter;
        private Result m_result;
        private ICatalog m_catalog;
        private Iterator<ArticleLookupResult> m_lookupIter;
        /**
         * Caching here lets hasNext be called several times without skipping or repeating results.
         */
        private Result m_nextResult;

        ResultIterator() {
            m_resultListIter = m_searchResult.iterator();
        }

        @Override
        public boolean hasNext() {
            // hasNext may do catalog lookups to find the next confirmed result; repeated calls
            // reuse the cached one.
            return nextResult() != null;
        }

        @Override
        public Result next() {
            final Result result = nextResult();
            if (result == null) {
                throw new NoSuchElementException();
            }
            // Clearing the cache makes the next call search onward instead of returning the same
            // result again.
            m_nextResult = null;
            return result;
        }

        private Result nextResult() {

            if (m_nextResult != null) {
                return m_nextResult;
            }

            // Loops until a result is confirmed or every OFML hit has been used up. Failures and
            // non-matching nodes just move on.
            for (;;) {
                //  Start a new catalog node lookup?
                if (m_lookupIter == null) {
                    //  No more search results?
                    if (!m_resultListIter.hasNext()) {
                        return null;
                    }

                    //  Get the next search result and the corresponding catalog
                    m_result = m_resultListIter.next();
                    m_catalog = m_catMng.getCatalog(m_result.getCatalogId());
                    // When the hit's catalog is not available, the loop moves to the next hit,
                    // since m_lookupIter stays null.
                    if (m_catalog == null) {
                        continue;
                    }

                    //  Init a catalog node lookup iterator
                    try {
                        // Looks up the OFML article number as a base number with no variant codes,
                        // for the searched manufacturer and series, and returns catalog items
                        // only.
                        final Flags<SearchFlag> flags = SearchFlag.CatalogItems.flags();
                        m_lookupIter = m_catalog.lookupArticle(m_manuId, m_seriesId,
                            m_result.getBaseArticleNumber(), VariantCodes.NONE,
                            flags).iterator();
                    }
                    catch (CatalogDatabaseException ex) {
                        // After a failed lookup m_lookupIter stays null, so the loop moves on to
                        // the next OFML hit.
                        log().warn("lookup for article '%s' in catalog '%s' failed with '%s'",
                            m_result.getBaseArticleNumber(), m_catalog.getCatalogId(), ex);
                        continue;
                    }
                }

                //  Process all iterator elements (if any)
                if (!m_lookupIter.hasNext()) {
                    // Resetting to null makes the next loop pass fetch the next OFML hit.
                    m_lookupIter = null;
                    continue;
                }

                final ArticleLookupResult lookupResult = m_lookupIter.next();
                try {
                    final ICatalogNodeKey nodeKey = lookupResult.getNodeKey();
                    final ICatalogNode node = m_catalog.getNodeFromNodeKey(nodeKey);
                    // Nodes whose item is not an article item are skipped.
                    if (!(node.getCatalogItem() instanceof IArticleCatalogItem)) {
                        continue;
                    }

                    //  Check whether the catalog item actually contains
                    //  an article
                    final IArticleCatalogItem catItem = (IArticleCatalogItem) node.getCatalogItem();

                    final String manuId = catItem.getManufacturerId();
                    // A mismatch counts only when both sides are non-empty. With m_manuId "M1", an
                    // item with "" is kept and an item with "M2" is skipped. The series check
                    // below works the same way.
                    if (!m_manuId.isEmpty() && !manuId.isEmpty() && !m_manuId.equals(manuId)) {
                        continue;
                    }

                    final String seriesId = catItem.getSeriesId();
                    if (!m_seriesId.isEmpty() && !seriesId.isEmpty() &&
                        !m_seriesId.equals(seriesId)) {
                        continue;
                    }

                    //  Check whether the found article is included in the search result
                    final PackageId artPkgId = catItem.getArticlePackageId();
                    // The node must belong to the article package the OFML hit came from, judged
                    // by partial match.
                    if (!m_result.getArticlePackageId().isPartialMatch(artPkgId)) {
                        continue;
                    }

                    //  Check whether the found article is included in the specified
                    //  catalog package (if any)
                    final PackageId catPkgId = node.getCatalogPackageId();
                    // With no catalog package requested, every node passes. The accepted result
                    // copies the OFML hit and adds the node's catalog package ID.
                    if (m_catPkgId == null || m_catPkgId.isPartialMatch(catPkgId)) {
                        m_nextResult = new Result(m_result, catPkgId);
                        // The loop ends with m_nextResult set, and that value is returned below.
                        break;
                    }
                }
                catch (CatalogNodeNotFoundException ex) {
                    // Node-level errors leave m_lookupIter unchanged, so the loop continues with
                    // the next node of the same lookup.
                    log().warn("lookup in catalog '%s' produced node with " +
                        "key '%s',but lookup for this key in same catalog failed " +
                        "with '%s'", m_catalog.getCatalogId(),
                        lookupResult.getNodeKey(), ex);
                }
                catch (CatalogDatabaseException ex) {
                    log().warn("processing of node '%s' in catalog '%s' failed with '%s'",
                        lookupResult.getNodeKey(), m_catalog.getCatalogId(), ex);
                }
            }
            return m_nextResult;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    static final class Result {
        private final CatalogId m_catId;
        private final PackageId m_artPkgId;
        private final String m_artNo;
        private final int m_editDist;
        private final PackageId m_catPkgId;

        /**
         * Used for raw OFML hits, so the catalog package ID is null.
         */
        Result(ICatalogProfile catProf, PackageId artPkgId, String artNo, int editDist) {
            m_catId = catProf.getCatalogId();
            m_artPkgId = artPkgId;
            m_artNo = artNo;
            m_editDist = editDist;
            m_catPkgId = null;
        }

        /**
         * Copies an OFML hit and attaches the catalog package of the confirmed node; the edit
         * distance is kept.
         */
        Result(Result result, PackageId catPkgId) {
            m_catId = result.m_catId;
            m_artPkgId = result.m_artPkgId;
            m_artNo = result.m_artNo;
            m_editDist = result.m_editDist;
            m_catPkgId = catPkgId;
        }

        CatalogId getCatalogId() {
            return m_catId;
        }

        PackageId getCatalogPackageId() {
            return m_catPkgId;
        }

        PackageId getArticlePackageId() {
            return m_artPkgId;
        }

        /**
         * Returns the article number found by the OFML search, which ResultIterator uses as the
         * base article number for the catalog lookup.
         */
        String getBaseArticleNumber() {
            return m_artNo;
        }

        int getEditDistance() {
            return m_editDist;
        }
    }
}
