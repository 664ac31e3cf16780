/*
 * Builds, in one constructor pass, a map from object path to per-article data for a main article
 * and every sub-article reachable through its composite data. The constructor resolves the
 * planning root, the product-data manager, the profile languages and the current tax scheme, and
 * picks either a local or the project-wide ArticleDataCache. It then walks the sub-article graph
 * breadth-first and creates one SingleArticleData per path. Each SingleArticleData eagerly fetches
 * its extra data, per-language display data, tax info, consistency reason, price info and item
 * type, using the outer fields and caches. Tax, consistency and price results are memoized per
 * instance by configuration digest when the configuration is cacheable.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ItemType;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.InvalidOFMLDataException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleTaxInfo;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.ofml.xoi.ArticleDisplayData;
import egr.eai.ofml.xoi.ArticlePriceInfo;
import egr.eai.ofml.xoi.CompositeData;
import egr.eai.ofml.xoi.ExtraArticleData;
import egr.eai.ofml.xoi.OrderItemType;
import egr.eai.ofml.xoi.SubArticleData;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.Algorithm;
import egr.generic.Digest;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageMap;
import egr.generic.Strings;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * Holds configuration data and display information for an article and all its sub-articles.
 *
 * @see SingleArticleData
 */
final class CompositeArticleData {
    private final Basket m_basket;
    private final XPlanning m_root;
    private final PDManager m_pdManager;
    /**
     * Every article of the tree keyed by its path; filled only by initializeArticleMap, which
     * rejects a path that occurs twice.
     */
    private final HashMap<ObjectPath,SingleArticleData> m_articles = new HashMap<>();
    private final Article m_mainArticle;
    private final ArticleConfiguration m_compositeConfiguration;
    private final LanguageList m_languages;
    private final ITaxScheme m_taxScheme;
    /**
     * Holds extra and display data keyed by configuration; it is a fresh instance or the
     * project-wide one, depending on the constructor's useCache flag (see getCache).
     */
    private final ArticleDataCache m_articleDataCache;
    /**
     * These three memo maps are per instance, shared by all SingleArticleData of this tree, keyed
     * by configuration digest and used only for cacheable configurations.
     */
    private final HashMap<Digest,ImmutableList<ArticleTaxInfo>> m_taxInfoCache;
    private final HashMap<Digest,String> m_inconsistencyCache;
    private final HashMap<Digest,ArticlePriceInfo> m_priceCache;

    CompositeArticleData(Basket basket, ObjectPath articlePath, boolean useCache) throws OFMLException {
        final IOFMLManager context = basket.getOFMLManager();
        final IOFMLContext fwCtx = context.getContext(articlePath);

        m_basket = basket;
        m_root = context.getInterface(XPlanning.class, articlePath.getRoot());
        m_pdManager = fwCtx.getInterface(PDManager.class, m_root.getPDManager());
        m_mainArticle = m_basket.getArticleInterface(MetaType.class, articlePath);
        m_compositeConfiguration = m_root.getArticleConfiguration(m_mainArticle, true);
        m_languages = m_basket.getPlElementLanguages(articlePath);
        m_taxScheme = m_basket.getTaxConfiguration().getCurrentTaxScheme();
        m_articleDataCache = getCache(m_basket, useCache);
        m_taxInfoCache = new HashMap<>();
        m_inconsistencyCache = new HashMap<>();
        m_priceCache = new HashMap<>();
        // Must run last: each SingleArticleData constructor reads m_root, m_pdManager,
        // m_languages, m_taxScheme and the caches, which would still be null if the map were built
        // earlier.
        initializeArticleMap();
    }

    /**
     * Retrieves the primary language that the information for all articles are fetched for.
     */
    String getPrimaryLanguage() {
        return m_languages.get(0);
    }

    SingleArticleData getArticleData(ObjectPath fullName) {
        // Returns null for a path that is not part of this article tree.
        return m_articles.get(fullName);
    }

    /**
     * Convenience method to acquire the OFML logger.
     */
    private ILogger ofmlLog() {
        return Logger.get(m_basket.getSession(), LogFacility.OFML);
    }

    /**
     * Per-article snapshot whose fields are all computed in the constructor and never change
     * afterwards.
     */
    final class SingleArticleData {
        private final Article m_article;
        private final ArticleConfiguration m_config;
        private final ExtraArticleData m_extraData;
        private final LanguageMap<ArticleDisplayData> m_displayData;
        private final ArticleDescriptionMode m_artDescrMode;
        private final ImmutableList<ArticleTaxInfo> m_taxInfo;
        private final String m_inconsistency;
        private final ArticlePriceInfo m_price;
        private final ItemType m_itemType;

        SingleArticleData(Article article, ArticleConfiguration config) throws OFMLException {
            assert article != null;
            assert config != null;
            m_article = article;
            m_config = config;
            m_extraData = fetchExtraData();
            m_displayData = fetchDisplayData();
            // Depends on m_displayData, so it must follow fetchDisplayData.
            m_artDescrMode = getCommonArticleDescriptionMode(m_displayData.values());
            m_taxInfo = fetchArticleTaxInfo();
            m_inconsistency = checkConsistency();
            m_price = fetchArticlePrice();
            // determineItemType reads m_extraData for composite articles, so it has to come after
            // fetchExtraData.
            m_itemType = determineItemType();
        }

        Article getArticle() {
            return m_article;
        }

        ArticleConfiguration getConfiguration() {
            return m_config;
        }

        ExtraArticleData getExtraData() {
            return m_extraData;
        }

        LanguageMap<ArticleDisplayData> getDisplayData() {
            return m_displayData;
        }

        ArticleDescriptionMode getArticleDescriptionMode() {
            return m_artDescrMode;
        }

        List<ArticleTaxInfo> getTaxInfo() {
            return m_taxInfo;
        }

        boolean hasInconsistency() {
            return m_inconsistency != null;
        }

        /** Returns the reported inconsistency reason or empty string if there is none. */
        String getInconsistencyReason() {
            assert hasInconsistency();
            // With assertions disabled and no inconsistency, the null field is returned as an
            // empty string rather than null.
            return Strings.gEnsureNonNull(m_inconsistency);
        }

        ArticlePriceInfo getArticlePriceInfo() {
            return m_price;
        }

        ItemType getBskArtItemType() {
            return m_itemType;
        }

        String getPrimaryLanguage() {
            return CompositeArticleData.this.getPrimaryLanguage();
        }

        /** Returns the non-empty sub-article IDs of this article. */
        List<String> getSubArticleIds() {
            final CompositeData compositeData = m_config.getCompositeData();
            if (compositeData == null || !compositeData.hasSubArticleData()) {
                return Immutable.emptyList();
            }

            final List<? extends SubArticleData> elements = compositeData.getSubArticleData();
            // Sized for every element, but entries with an empty ID (the main child) are skipped,
            // so only the first len slots are filled; e.g. IDs "", "A", "B" give len 2 and the
            // list ["A", "B"].
            final String[] subIds = new String[elements.size()];
            int len = 0;
            for (SubArticleData elem : elements) {
                final String id = elem.getSubArticleId();
                if (!id.isEmpty()) {
                    subIds[len++] = id;
                }
            }
            // Larger lists get a hash index for fast lookups.
            return (len < 128) ? Immutable.wrap(subIds, len) : new SubArtIdList(subIds, len);
        }

        /// Returns the "main child", i.e. the sub-article with an empty ID.
        SingleArticleData getMainChild() {
            final CompositeData compositeData = m_config.getCompositeData();
            if (compositeData != null && compositeData.hasSubArticleData()) {
                final SubArticleData elem = compositeData.findSubArticle("");
                if (elem != null) {
                    // Resolves the sub-article's path through the outer map filled by
                    // initializeArticleMap.
                    return m_articles.get(elem.getSubArticleName());
                }
            }
            return null;
        }

        SingleArticleData getSubArticle(String subArtId) {
            final CompositeData compositeData = m_config.getCompositeData();
            if (compositeData == null || !compositeData.hasSubArticleData()) {
                return null;
            }
            final SubArticleData data = compositeData.findSubArticle(subArtId);
            if (data == null) {
                return null;
            }
            // Null if no sub-article has this ID; the map lookup is by the found entry's path.
            return m_articles.get(data.getSubArticleName());
        }

        /**
         * Looks up the entry for this article's path among the parent's sub-article data. If
         * there is no composite data or no matching entry, the answer is true.
         */
        boolean isMetaSubPos(SingleArticleData parent) {
            final CompositeData compositeData = parent.m_config.getCompositeData();
            if (compositeData != null && compositeData.hasSubArticleData()) {
                // The entry is matched by comparing its sub-article name to this article's path;
                // the first match decides.
                final ObjectPath name = m_article.getPath();
                for (final SubArticleData subData : compositeData.getSubArticleData()) {
                    if (subData.getSubArticleName().equals(name)) {
                        return subData.isSubPosition();
                    }
                }
            }
            return true;        // the default
        }

        // -- private members --

        /** Determines the item's type, i.e. the type of configurability. */
        private ItemType determineItemType() throws OFMLException {
            final CompositeData compositeData = m_config.getCompositeData();
            if (compositeData == null) {
                // The article is a leaf of the item tree. As such, can't be anything but a basket article.
                return ItemType.BasketArticle;
            }
            // The composite type decides between meta type, composite article and the
            // plain-article default.
            switch (compositeData.getType()) {
                case MetaType:
                    if (!(m_article instanceof MetaType)) {
                        throw new InvalidOFMLDataException(m_article.getPath(),
                                "item reported as meta type, but does not implement corresponding interface");
                    }
                    SubArticleData mainChildData = getMainChildData(compositeData);
                    if (mainChildData == null) {
                        ofmlLog().warnp("meta type %s has no main child", m_article.getPath());
                    } else {
                        // A main child marked as sub-position makes this a partial planning;
                        // otherwise it is an aggregate.
                        return mainChildData.isSubPosition() ? ItemType.BasketPartialPlanning : ItemType.BasketAggregate;
                    }
                    // without a main child, continue as with a composite article

                case CompositeArticle:
                    // Also reached by fall-through from a meta type without main child, so such an
                    // article must implement CompositeArticle as well or this throws.
                    if (!(m_article instanceof CompositeArticle)) {
                        throw new InvalidOFMLDataException(m_article.getPath(),
                                "item reported as composite article, but does not implement corresponding interface");
                    }
                    // Example: extra data of type Group gives BasketPartialPlanning; any other
                    // order item type gives BasketAggregate.
                    return (m_extraData.getType() == OrderItemType.Group)
                            ? ItemType.BasketPartialPlanning
                            : ItemType.BasketAggregate;

                default:
                    // Unknown types are treated as plain articles.
                    ofmlLog().warnp("%s has unknown composite type %s", m_article.getPath(), compositeData.getType());
            }
            // Reached only after the default branch has logged its warning.
            return ItemType.BasketArticle;
        }

        private ExtraArticleData fetchExtraData() throws OFMLException {
            final ArticleConfiguration config = m_config;
            ExtraArticleData extraData = m_articleDataCache.getExtraData(config);
            if (extraData == null) {
                extraData = m_root.getExtraArticleData(m_article);
                // The value returned by insertExtraData is the one kept, not the freshly fetched
                // one.
                extraData = m_articleDataCache.insertExtraData(config, extraData);
            }
            return extraData;
        }

        private LanguageMap<ArticleDisplayData> fetchDisplayData() throws OFMLException {
            // Fetch the display data for each language of the profile.
            final List<String> languages = m_languages;
            final int size = languages.size();
            // A single language gets a singleton map instead of a LanguageMap filled in a loop.
            if (size == 1) {
                final String pl = languages.get(0);
                return LanguageMap.singletonMap(LanguageTag.getInstance(pl), getArticleDisplayData(pl));
            }

            final LanguageMap<ArticleDisplayData> map = new LanguageMap<>(size);
            for (String language : languages) {
                map.put(LanguageTag.getInstance(language), getArticleDisplayData(language));
            }
            // Values may be null where no display data exists, which is why
            // getCommonArticleDescriptionMode skips null entries.
            return map.asImmutableMap();
        }

        private ArticleDisplayData getArticleDisplayData(String language) throws OFMLException {
            final ArticleConfiguration config = m_config;
            ArticleDisplayData displayData = m_articleDataCache.getDisplayData(config, language);
            if (displayData == null) {
                displayData = m_root.getArticleDisplayData(m_article, language);
                if (displayData == null) {
                    // A missing result is stored as the EMPTY marker so the cache can tell
                    // "fetched, nothing there" from "not fetched yet".
                    displayData = ArticleDisplayData.EMPTY;
                }
                displayData = m_articleDataCache.insertDisplayData(config, language, displayData);
            }
            // The marker is turned back into null for callers.
            return (displayData != ArticleDisplayData.EMPTY) ? displayData : null;
        }

        private ImmutableList<ArticleTaxInfo> fetchArticleTaxInfo() throws OFMLException {
            final ObjectPath articlePath = m_article.getPath();
            final String country = m_taxScheme.getCountry();
            final String region = m_taxScheme.getRegion();
            final ArticleConfiguration config = m_config;

            // Non-cacheable configurations are fetched on every call and not stored.
            if (!config.isCacheable()) {
                return Immutable.copy(m_pdManager.getArticleTaxInfo(articlePath, country, region));
            }
            // The digest alone is a sufficient key because country and region come from
            // m_taxScheme, which is fixed for this instance.
            final Digest digest = config.getDigest();
            ImmutableList<ArticleTaxInfo> info = m_taxInfoCache.get(digest);
            if (info == null) {
                info = Immutable.copy(m_pdManager.getArticleTaxInfo(articlePath, country, region));
                m_taxInfoCache.put(digest, info);
            }
            return info;
        }

        /** Returns the consistency check message or null. */
        private String checkConsistency() throws OFMLException {
            final ArticleConfiguration config = m_config;
            if (config.getBaseArticleSpec().isEmpty()) {
                // An empty base article spec counts as consistent, reported as null.
                return null;        // nothing to check
            }
            if (!config.isCacheable()) {
                return m_root.checkObjConsistency(m_article.getPath());
            }

            // A null result (consistent) is cached as well.
            final Digest digest = config.getDigest();
            String reason = m_inconsistencyCache.get(digest);
            // A cached null means "consistent", so get alone can't tell it from a missing key;
            // containsKey makes sure the check runs only once per digest.
            if (reason == null && !m_inconsistencyCache.containsKey(digest)) {
                reason = m_root.checkObjConsistency(m_article.getPath());
                m_inconsistencyCache.put(digest, reason);
            }
            return reason;
        }

        /** Returns the article's price information, cached by configuration digest where possible. */
        private ArticlePriceInfo fetchArticlePrice() throws OFMLException {
            final ArticleConfiguration config = m_config;
            if (!config.isCacheable()) {
                return m_root.getArticlePriceInfo(m_article, m_languages);
            }

            final Digest digest = config.getDigest();
            ArticlePriceInfo priceInfo = m_priceCache.get(digest);
            // As with consistency, a null price is cached too, and containsKey keeps it from being
            // fetched again.
            if (priceInfo == null && !m_priceCache.containsKey(digest)) {
                priceInfo = m_root.getArticlePriceInfo(m_article, m_languages);
                m_priceCache.put(digest, priceInfo);
            }
            return priceInfo;
        }
    }

    // -- private methods / functions --

    private void initializeArticleMap() throws OFMLException {
        // Traverse the article/configuration graph breadth-first.
        final ArrayDeque<SingleArticleData> queue = new ArrayDeque<>();
        // The queue starts with the main article and its composite configuration; each constructor
        // call fetches all data for that article at once.
        queue.add(new SingleArticleData(m_mainArticle, m_compositeConfiguration));

        for (SingleArticleData entry; (entry = queue.poll()) != null; ) {
            final ObjectPath articlePath = entry.m_article.getPath();
            // put returns the previous entry, so a non-null result means the path was already seen
            // and the whole construction fails.
            if (m_articles.put(articlePath, entry) != null) {
                throw new InvalidOFMLDataException(m_mainArticle.getPath(), "multiple occurrences of sub-article %s", articlePath);
            }
            final CompositeData compositeData = entry.m_config.getCompositeData();
            if (compositeData == null) {
                continue;
            }
            for (SubArticleData subArticleData : compositeData.getSubArticleData()) {
                final ObjectPath subArticleName = subArticleData.getSubArticleName();
                // A sub-article's path must start with its parent's path; otherwise the data is
                // rejected.
                if (!subArticleName.startsWith(articlePath)) {
                    throw new InvalidOFMLDataException(articlePath, "sub-article %s is not a child", subArticleName);
                }

                final Class interfaceClass = subArticleData.getArticleInterfaceClass();
                final Article subArticle = m_basket.getArticleInterface(interfaceClass, subArticleName);
                final ArticleConfiguration subArticleConfig = subArticleData.getArticleConfiguration();

                // Children are appended to the queue, so the tree is processed level by level and
                // each child is registered when dequeued.
                queue.add(new SingleArticleData(subArticle, subArticleConfig));
            }
        }
    }

    /// Returns the data that `getSubArticle("")` would have returned.
    private static SubArticleData getMainChildData(CompositeData compositeData) {
        if (compositeData.hasSubArticleData()) {
            // The empty ID marks the main child.
            return compositeData.findSubArticle("");
        }
        return null;
    }

    /**
     * Determines the pooled article description mode, defined as the highest mode among the given display data.
     */
    private static ArticleDescriptionMode getCommonArticleDescriptionMode(Collection<ArticleDisplayData> artDispData) {
        ArticleDescriptionMode mode = null;
        for (ArticleDisplayData data : artDispData) {
            if (data == null) {
                continue;
            }
            final ArticleDescriptionMode newMode = data.getDescriptionMode();
            // The mode with the highest ordinal wins; e.g. modes with ordinals 0 and 2 yield the
            // one with ordinal 2.
            if (mode == null || mode.ordinal() < newMode.ordinal()) {
                mode = newMode;
            }
        }
        // If the collection is empty or holds only nulls, the result is Short.
        return (mode != null) ? mode : ArticleDescriptionMode.Short;
    }

    /**
     * Returns a new local cache object, or the project-wide cache object if {@code useCache} is set.
     */
    private static ArticleDataCache getCache(Basket basket, boolean useCache) {
        if (!useCache) {
            return new ArticleDataCache();
        }
        // ArticleDataCache::new is passed as the factory for the project-wide entry.
        return basket.getProject().getStartupConfig().getConfigurationData(ArticleDataCache.class, ArticleDataCache::new);
    }

    /**
     * Read-only list over the first m_size entries of an ID array, with a hash index so contains
     * and indexOf avoid a linear scan.
     */
    private static final class SubArtIdList extends AbstractList<String> implements RandomAccess {
        private final String[] m_elems;
        private final int m_size;
        private final int[] m_hmap;             // open-addressing index into m_elems, -1 marks free slots

        SubArtIdList(String[] subIds, int size) {
            m_elems = subIds;
            m_size = size;
            m_hmap = buildHashMap(m_elems, m_size);
        }

        @Override
        public boolean equals(Object other) {
            // Follows the List contract: equal to any List with the same size and the same
            // elements in the same order.
            if (!(other instanceof List)) {
                return false;
            }
            final int sz = m_size;
            if (sz != ((List<?>)other).size()) {
                return false;
            }
            final String[] elems = m_elems;
            final Iterator<?> it = ((List<?>)other).iterator();
            for (int i = 0; i < sz; i++) {
                if (!Objects.equals(elems[i], it.next())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            final String[] elems = m_elems;
            final int sz = m_size;
            // Same formula as List.hashCode, so equal lists of other types produce the same hash.
            int hs = 1;
            for (int i = 0; i < sz; i++) {
                hs = (hs*31) + Objects.hashCode(elems[i]);
            }
            return hs;
        }

        @Override
        public boolean contains(Object elem) {
            return (indexOf(elem) != -1);
        }

        @Override
        public String get(int index) {
            // Only the upper bound is checked here; a negative index fails on the array access,
            // which also throws an IndexOutOfBoundsException subclass.
            if (index >= m_size) {
                throw new IndexOutOfBoundsException();
            }
            return m_elems[index];
        }

        @Override
        public int size() {
            return m_size;
        }

        @Override
        public int indexOf(Object elem) {
            if (elem == null) {
                // Stored IDs are never null, so null can never be found.
                return -1;
            }
            int hash = elem.hashCode();
            final int[] hmap = m_hmap;
            final int mask = hmap.length - 1;
            int index = hash & mask;

            // Linear probing until a free slot is hit.
            for (hash = hmap[index]; hash != -1; hash = hmap[index]) {
                // Slots hold indices into m_elems; for duplicate IDs the earliest inserted index
                // lies first on the probe path, so the lowest index is returned, as List.indexOf
                // requires.
                if (m_elems[hash].equals(elem)) {
                    return hash;
                }
                index = (index + 1) & mask;
            }
            return -1;
        }

        private static int[] buildHashMap(String[] elems, int len) {
            // The table has at least twice as many slots as entries (e.g. 200 IDs need at least
            // 400), so free slots always remain and every probe loop ends; masking with hsz - 1
            // relies on hsz being a power of two.
            final int hsz = Algorithm.gRoundUpToPowerOf2(len * 2);
            final int[] hmap = new int[hsz];
            Arrays.fill(hmap, -1);

            final int mask = hsz - 1;
            for (int i = 0; i < len; i++) {
                int index = elems[i].hashCode() & mask;
                // Linear probing: step forward, wrapping via the mask, until a free slot takes
                // index i.
                for (int data = hmap[index]; ; data = hmap[index]) {
                    if (data == -1) {
                        hmap[index] = i;
                        break;
                    }
                    index = (index + 1) & mask;
                }
            }
            return hmap;
        }
    }
}
