/*
 * A catalog view node, keyed by its view name, whose children are the catalog's root structure
 * nodes for that view. It reads its text and images from the owning catalog through ids fixed at
 * construction. It has no catalog item, resources or descriptors, and it is visible everywhere.
 * The root node ids are fetched once, on the first call to getChildNodes or getRootNodeIds, and
 * cached for all later calls.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ICatalogItem;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

final class ViewNode extends AbstractCatalogNode
{
    private final int m_textId;

    private final int m_imageId;

    /**
     * Null until getRootNodeIds first runs. It is volatile so that a set built by one thread is
     * seen whole by others; two threads racing on the first call may each fetch, and the last
     * write wins.
     */
    private volatile Set<Integer> m_rootNodeIds;

    ViewNode(final OASCatalog catalog, final String viewName,
        final int textId, final int imageId)
    {
        // The key's string form is the node name, and getRootNodeIds passes that name to the
        // catalog to look up this view's roots.
        super(catalog, new NodeKey(NodeKeyType.ViewItem, viewName));

        // Both ids must be non-negative; this is only checked when assertions are enabled.
        assert textId >= 0;

        assert imageId >= 0;

        m_textId = textId;

        m_imageId = imageId;
    }

    @Override
    public String getName()
    {
        return getNodeKey().toString();
    }

    @Override
    public CatalogItemType getItemType()
    {
        return CatalogItemType.CatalogView;
    }

    @Override
    public ICatalogItem getCatalogItem()
    {
        return null;
    }

    @Override
    public Collection<ResourceType> getAvailableResourceTypes()
        throws CatalogDatabaseException
    {
        return Immutable.emptyList();
    }

    @Override
    public Flags<Visibility> getVisibility()
    {
        return Visibility.All;
    }

    @Override
    public PackageId getCatalogPackageId()
    {
        return null;
    }

    @Override
    public List<StructureNode> getChildNodes()
        throws CatalogDatabaseException
    {
        // Each call builds a new mutable list, fetching every root node by id in the cached set's
        // order; the first failed fetch aborts the call with the catalog exception.
        final var catalog = getOASCatalog();
        final var rootNodeIds = getRootNodeIds();
        final var rootNodes = new ArrayList<StructureNode>();

        for (final var rootNodeId : rootNodeIds)
        {
            final var rootNode = catalog.fetchStructureNode(
                rootNodeId.intValue());

            rootNodes.add(rootNode);
        }

        return rootNodes;
    }

    public boolean isInCatalogTree()
    {
        return true;
    }

    public List<IDescriptor> getDescriptors()
    {
        return Immutable.emptyList();
    }

    @Override
    protected SortedMap<ICatalogText.Key, TextItem> fetchTextMap()
        throws CatalogDatabaseException
    {
        return getOASCatalog().fetchText(m_textId);
    }

    @Override
    protected SortedSet<ImageItem> fetchImageSet()
        throws CatalogDatabaseException
    {
        return getOASCatalog().fetchImages(m_imageId);
    }

    @Override
    protected SortedMap<ICatalogResource.Key, ResourceItem> fetchResourceMap()
        throws CatalogDatabaseException
    {
        return Collections.emptySortedMap();
    }

    Set<Integer> getRootNodeIds()
        throws CatalogDatabaseException
    {
        // The volatile field is read once into a local so that the null check and the return use
        // the same reference.
        Set<Integer> rootNodeIds = m_rootNodeIds;

        if (rootNodeIds == null)
        {
            // The LinkedHashSet drops duplicate ids but keeps the order the catalog returned.
            rootNodeIds = new LinkedHashSet<>(
                getOASCatalog().fetchRootNodeIds(getName()));

            m_rootNodeIds = rootNodeIds;
        }

        return rootNodeIds;
    }
}
