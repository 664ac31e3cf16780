/*
 * Base for catalog tree nodes identified by a NodeKey, which alone drives equality, hashing,
 * ordering and toString. Text, image and resource collections are fetched once through the
 * abstract fetch methods, kept in volatile fields and handed out as unmodifiable views. The
 * purpose-, type- and language-specific getters all read through these cached collections. Image
 * and icon selection try the requested languages from most to least specific and pick the largest
 * matching image by area. Subclasses supply the three fetch methods and getChildNodes.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.impl.product.catalog.Catalog;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

abstract class AbstractCatalogNode extends CatalogData implements ICatalogNode {

    protected AbstractCatalogNode(OASCatalog catalog, NodeKey key) {
        super(catalog);
        assert key != null;
        m_nodeKey = key;
    }

    @Override
    public boolean equals(Object other) {
        // Objects of any other class are never equal to a node, and two nodes with equal keys are
        // equal whatever their subclass.
        if (other instanceof AbstractCatalogNode == false)
            return false;
        AbstractCatalogNode otherNode = (AbstractCatalogNode)other;
        return m_nodeKey.equals(otherNode.m_nodeKey);
    }

    @Override
    public int hashCode() {
        return m_nodeKey.hashCode();
    }

    @Override
    public String toString() {
        return m_nodeKey.toString();
    }

    @Override
    public final int compareTo(ICatalogNode other) {
        // Ordering is defined only within this hierarchy; any other ICatalogNode implementation
        // causes an exception rather than an order.
        if (other instanceof AbstractCatalogNode == false)
            throw new IllegalArgumentException("other: not an OASNode");
        AbstractCatalogNode oasOther = (AbstractCatalogNode)other;
        return m_nodeKey.compareTo(oasOther.m_nodeKey);
    }

    @Override
    public final Catalog getCatalog() {
        return getOASCatalog().getCatalog();
    }

    @Override
    public final NodeKey getNodeKey() {
        return m_nodeKey;
    }

    @Override
    public final SortedMap<ICatalogText.Key, TextItem> getTextMap() throws CatalogDatabaseException {
        // Lazy load through a local copy of the volatile field. Concurrent first calls may each
        // fetch, and the last write is kept. Callers get a read-only view, so the cached map
        // cannot be changed through it.
        SortedMap<ICatalogText.Key, TextItem> map = m_textMap;
        if (map == null) {
            map = fetchTextMap();
            m_textMap = map;
        }

        return Collections.unmodifiableSortedMap(map);
    }

    public final LanguageMap<String> getTextMap(TextPurpose purpose) throws CatalogDatabaseException {
        SortedMap<ICatalogText.Key, TextItem> tm = getTextMap();
        // The loop relies on the entries of one purpose forming a contiguous run that starts at
        // this tail key. It stops at the first entry of another purpose.
        SortedMap<ICatalogText.Key, TextItem> sm = tm.tailMap(new ICatalogText.Key(purpose, LanguageTag.UNDETERMINED));
        LanguageMap<String> lm = new LanguageMap<>(4);
        for (TextItem ti : sm.values()) {
            if (ti.getPurpose().equals(purpose) == false)
                break;
            lm.put(ti.getLanguage(), ti.getText());
        }
        return lm;
    }

    public String getText(List<LanguageTag> languages) throws CatalogDatabaseException {
        LanguageMap<String> textMap = getTextMap(TextPurpose.CatTextShort);
        // The short catalog text is matched against the caller's language list. A failed lookup
        // goes through Strings.gEnsureNonNull instead of being returned directly.
        String text = textMap.lookup(languages);
        return Strings.gEnsureNonNull(text);
    }

    @Override
    public final SortedSet<ImageItem> getImageSet() throws CatalogDatabaseException {
        SortedSet<ImageItem> set = m_imageSet;
        if (set == null) {
            set = fetchImageSet();
            m_imageSet = set;
        }

        return Collections.unmodifiableSortedSet(set);
    }

    @Override
    public final SortedSet<ImageItem> getImageSet(ImagePurpose purpose) throws CatalogDatabaseException {
        // The method finds the first item with the requested purpose, then copies that item and
        // each following one until the purpose changes, and stops there. The result is a new set,
        // not a view of the cache.
        SortedSet<ImageItem> set = getImageSet();
        SortedArraySet<ImageItem> sub = new SortedArraySet<>(4);
        Iterator<? extends ImageItem> iter = set.iterator();
        while (iter.hasNext()) {
            ImageItem item = iter.next();
            if (item.getPurpose().equals(purpose) == false)
                continue;
            do {
                sub.add(item);
                if (iter.hasNext() == false)
                    break;
                item = iter.next();
                if (item.getPurpose().equals(purpose) == false)
                    break;
            } while (true);
            break;
        }
        return sub;
    }

    public final Path getImageDirectory() {
        return getOASCatalog().getImageDirectory(getCatalogPackageId());
    }

    /**
     * Returns the path of the best Image-purpose item for the languages, or null when no item
     * matches, not even one with an undetermined language.
     */
    public Path getImage(List<LanguageTag> languages, int refSize) throws CatalogDatabaseException {
        SortedSet<ImageItem> set = getImageSet(ImagePurpose.Image);
        ImageItem item = selectImage(set, languages);
        return (item != null) ? item.getPath() : null;
    }

    public Path getIcon(List<LanguageTag> languages, int refSize) throws CatalogDatabaseException {
        OASCatalog cat = getOASCatalog();
        // If there is no icon directory for this package and size, there is no icon, and the
        // method returns before any image lookup.
        Path iconDir = cat.getIconDirectory(getCatalogPackageId(), refSize);
        if (iconDir == null)
            return null;
        SortedSet<ImageItem> set = getImageSet(ImagePurpose.Icon);
        ImageItem item = selectImage(set, languages);
        if (item == null)
            return null;
        // Only the selected icon's name is used, resolved against the size-specific icon
        // directory. A name that cannot form a valid path yields null instead of an exception.
        String fileName = item.getName();
        try {
            return Paths.gResolveRelativePath(iconDir, fileName);
        } catch (InvalidPathException eatException) {
            return null;
        }
    }

    @Override
    public final SortedMap<ICatalogResource.Key, ResourceItem> getResourceMap() throws CatalogDatabaseException {
        SortedMap<ICatalogResource.Key, ResourceItem> map = m_resMap;
        if (map == null) {
            map = fetchResourceMap();
            m_resMap = map;
        }

        return Collections.unmodifiableSortedMap(map);
    }

    public final LanguageMap<String> getResourceMap(ResourceType resType) throws CatalogDatabaseException {
        // Canonicalized first, so that both the tail-map start key and the stop test below use the
        // canonical form of the type.
        resType = resType.canonicalize();
        SortedMap<ICatalogResource.Key, ResourceItem> tm = getResourceMap();
        SortedMap<ICatalogResource.Key, ResourceItem> sm = tm.tailMap(new ICatalogResource.Key(
            resType, LanguageTag.UNDETERMINED));
        LanguageMap<String> lm = new LanguageMap<>(4);
        for (ResourceItem ri : sm.values()) {
            if (ri.getType().equals(resType) == false)
                break;
            lm.put(ri.getLanguage(), ri.getValue());
        }
        return lm;
    }

    public String getResource(ResourceType resType, List<LanguageTag> languages) throws CatalogDatabaseException {
        LanguageMap<String> langMap = getResourceMap(resType);
        String text = langMap.lookup(languages);
        return Strings.gEnsureNonNull(text);
    }

    public Path getResourcePath(List<LanguageTag> languages, ResourceType resType, String key) {
        OASCatalog cat = getOASCatalog();
        // Delegates to the catalog by package id and does not read the cached resource map.
        return cat.lookupResource(getCatalogPackageId(), languages, resType, key);
    }

    public List<? extends ICatalogNode> getAddons() {
        return Immutable.emptyList();
    }

    public List<ICatalogNodeKey> getAddables() {
        return Immutable.emptyList();
    }

    public abstract List<StructureNode> getChildNodes() throws CatalogDatabaseException;

    public final boolean isVisible(DisplayMode mode) {
        return mode.checkVisibility(getVisibility());
    }

    public boolean isVisible(DisplayMode mode, Flags<CatalogItemType> types) {
        // An empty type filter accepts every item type. Otherwise the node's item type must be set
        // in the filter, in addition to passing the display-mode check.
        return isVisible(mode) && (types.isEmpty() || types.isSet(getItemType()));
    }

    protected abstract SortedMap<ICatalogText.Key, TextItem> fetchTextMap() throws CatalogDatabaseException;

    protected abstract SortedSet<ImageItem> fetchImageSet() throws CatalogDatabaseException;

    protected abstract SortedMap<ICatalogResource.Key, ResourceItem> fetchResourceMap() throws CatalogDatabaseException;

    private static ImageItem selectImage(Collection<ImageItem> items, List<LanguageTag> languages) {
        // Each requested tag is tried, then its parents, down to but excluding the undetermined
        // tag. Only when every requested tag fails is an undetermined-language image tried.
        // Example: for [de-CH, en], with de as the parent of de-CH, the order is de-CH, de, en,
        // then undetermined.
        for (LanguageTag searchTag : languages) {
            while (searchTag.isUndetermined() == false) {
                ImageItem item = selectImage(items, searchTag);
                if (item != null)
                    return item;
                searchTag = searchTag.getParent();
            }
        }
        return selectImage(items, LanguageTag.UNDETERMINED);
    }

    private static ImageItem selectImage(Collection<ImageItem> items, LanguageTag language) {
        ImageItem selectedItem = null;
        // Starting at -1 lets even a zero-area item be chosen. Only an exact language match
        // counts, and the strict comparison keeps the first item on equal area. Example: 100x50
        // (5000) beats 60x60 (3600).
        int maxArea = -1;
        for (ImageItem item : items) {
            if (item.getLanguage().equals(language) == false)
                continue;
            int area = item.getWidth() * item.getHeight();
            if (maxArea < area) {
                maxArea = area;
                selectedItem = item;
            }
        }

        return selectedItem;
    }

    private final NodeKey m_nodeKey;
    /**
     * Caches stay null until first use. Because they are volatile, a collection stored by one
     * thread is seen fully by the others.
     */
    private volatile SortedMap<ICatalogText.Key, TextItem> m_textMap;
    private volatile SortedSet<ImageItem> m_imageSet;
    private volatile SortedMap<ICatalogResource.Key, ResourceItem> m_resMap;

}
