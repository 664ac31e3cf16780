/*
 * Base for catalog items that carry the ids of one catalog row and fetch their text, images,
 * resources and descriptors from the owning OASCatalog on every call, with no caching. The
 * constructor asserts and stores the ids. The text, image and resource ids are each handed to the
 * matching catalog fetch method, while the item id selects the descriptor ids. Subclasses supply
 * getType, from which getItemType derives the public item type.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ICatalogItem;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

abstract class AbstractCatalogItem extends CatalogData implements ICatalogItem {

    AbstractCatalogItem(OASCatalog catalog, int id, String xid, int textId, int imageId, int resId,
        PackageId catPkgId, Flags<Visibility> visibility) {
        super(catalog);
        // The item id must be positive, while the text, image and resource ids may be zero. These
        // checks run only when assertions are enabled, so invalid values otherwise pass through
        // unchecked.
        assert id > 0;
        assert xid != null;
        assert textId >= 0;
        assert imageId >= 0;
        assert resId >= 0;
        assert catPkgId != null;
        assert visibility != null;
        m_id = id;
        m_xid = xid;
        m_textId = textId;
        m_imageId = imageId;
        m_resId = resId;
        m_catPkgId = catPkgId;
        m_visibility = visibility;
    }

    public final CatalogItemType getItemType() {
        return getType().getCatalogItemType();
    }

    @Override
    public final SortedMap<ICatalogText.Key, TextItem> getTextMap() throws CatalogDatabaseException {
        // Not cached: every call asks the catalog again, unlike the lazily filled fields in
        // AbstractCatalogNode, so repeated calls repeat the database work.
        return getOASCatalog().fetchText(m_textId);
    }

    @Override
    public SortedSet<ImageItem> getImageMap() throws CatalogDatabaseException {
        return getOASCatalog().fetchImages(m_imageId);
    }

    @Override
    public SortedMap<ICatalogResource.Key, ResourceItem> getResourceMap() throws CatalogDatabaseException {
        return getOASCatalog().fetchResources(m_resId);
    }

    public List<Descriptor> getDescriptors() throws CatalogDatabaseException {
        OASCatalog cat = getOASCatalog();
        // Each listed id must resolve in the descriptor table. A single id that does not resolve
        // aborts the whole call with InvalidCatalogDataException instead of being skipped.
        List<String> itemIds = cat.fetchDescriptorIds(m_id, null);
        int count = itemIds.size();
        // With no ids the method returns an immutable empty list. Otherwise it returns a new
        // mutable ArrayList whose order follows the id list.
        if (count == 0)
            return Immutable.emptyList();
        ArrayList<Descriptor> descrList = new ArrayList<>(count);
        for (String id : itemIds) {
            Descriptor descr = cat.fetchDescriptor(id);
            if (descr == null) {
                throw new InvalidCatalogDataException("%s: '%s' not found in descriptor table", cat
                    .getCatalogDatabaseName(), id);
            }
            descrList.add(descr);
        }
        return descrList;
    }

    final int getId() {
        return m_id;
    }

    final String getExternalId() {
        return m_xid;
    }

    abstract ItemType getType();

    final int getTextId() {
        return m_textId;
    }

    final int getImageId() {
        return m_imageId;
    }

    final int getResourceId() {
        return m_resId;
    }

    final PackageId getCatalogPackageId() {
        return m_catPkgId;
    }

    final Flags<Visibility> getVisibility() {
        return m_visibility;
    }

    private final int m_id;
    private final String m_xid;
    private final int m_textId;
    private final int m_imageId;
    private final int m_resId;
    private final PackageId m_catPkgId;
    private final Flags<Visibility> m_visibility;

}
