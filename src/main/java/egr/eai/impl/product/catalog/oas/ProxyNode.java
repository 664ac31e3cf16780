package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Structure node that stands in for a catalog item. Item type, visibility, package id,
 * descriptors, resource types and resources all come from the wrapped item, and the node never has
 * child nodes. Texts and images are merged: the node's own entries are fetched by its own ids and
 * combined with the item's. The item's cached maps are used unchanged when the node has none of
 * its own.
 */
final class ProxyNode extends StructureNode
{
    private final AbstractCatalogItem m_catItem;

    ProxyNode (OASCatalog catalog, int id, String name, int descId, int imgId,
        int resId, String oasName, AbstractCatalogItem catItem)
    {
        super (catalog,id,name,descId,imgId,resId,oasName);
        m_catItem = catItem;
    }

    @Override
    public CatalogItemType getItemType()
    {
        return m_catItem.getItemType();
    }

    @Override
    public AbstractCatalogItem getCatalogItem()
    {
        return m_catItem;
    }

    @Override
    public Set<ResourceType> getAvailableResourceTypes() throws CatalogDatabaseException
    {
        // Resource types are looked up by the item's resource id, not by the node's own.
        return getOASCatalog().fetchResourceTypes (m_catItem.getResourceId());
    }

    @Override
    public Flags<Visibility> getVisibility()
    {
        return m_catItem.getVisibility();
    }

    @Override
    public PackageId getCatalogPackageId()
    {
        return m_catItem.getCatalogPackageId();
    }

    @Override
    public List<StructureNode> getChildNodes()
    {
        return Immutable.emptyList();
    }

    public List<? extends IDescriptor> getDescriptors() throws CatalogDatabaseException
    {
        return m_catItem.getDescriptors();
    }

    @Override
    protected SortedMap<ICatalogText.Key,TextItem> fetchTextMap()
        throws CatalogDatabaseException
    {
        var catalog = getOASCatalog();
        var textMap = catalog.fetchText (getTextId());

        // A node without texts of its own falls back to the item's cached text map.
        if (textMap.isEmpty()) {
            return m_catItem.getTextMap();
        }
        var extText = catalog.fetchText (m_catItem.getTextId());
        if (extText.isEmpty()) {
            return textMap;
        }
        // Node texts overwrite item texts under equal keys. For example, item texts for de and en
        // plus a node text for en give de from the item and en from the node.
        extText.putAll (textMap);
        return extText;
    }

    @Override
    protected SortedSet<ImageItem> fetchImageSet()
        throws CatalogDatabaseException
    {
        var catalog = getOASCatalog();
        var imageSet = catalog.fetchImages (getImageId());

        if (imageSet.isEmpty()) {
            return m_catItem.getImageMap();
        }
        var extImages = catalog.fetchImages (m_catItem.getImageId());
        if (extImages.isEmpty()) {
            return imageSet;
        }
        // Node images are added to the item's set; under the SortedSet contract, an image equal to
        // one already present is not added again.
        extImages.addAll (imageSet);
        return extImages;
    }

    @Override
    protected SortedMap<ICatalogResource.Key,ResourceItem> fetchResourceMap()
        throws CatalogDatabaseException
    {
        return m_catItem.getResourceMap();
    }
}
