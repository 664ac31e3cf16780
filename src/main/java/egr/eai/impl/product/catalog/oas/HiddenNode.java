/*
 * Wraps one catalog item as a node that stands outside the catalog tree. Its key is built from the
 * item's external id, and it has no name and no children. Item type, visibility, package id,
 * descriptors, text, images and resources all come from the wrapped item, while resource types are
 * fetched from the catalog by the item's resource id.
 */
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

final class HiddenNode extends AbstractCatalogNode {


  private final AbstractCatalogItem m_catItem;


  protected HiddenNode(OASCatalog catalog, AbstractCatalogItem catItem) {
    // Keying by NodeKeyType.OASCatalogItem plus the external id ties this node to the item itself
    // rather than to a structure node id; a null catItem fails here.
    super(catalog, new NodeKey(NodeKeyType.OASCatalogItem, catItem.getExternalId()));
    m_catItem = catItem;
  }


  @Override
  public String getName() {
    return "";
  }

  @Override
  public CatalogItemType getItemType() {
    return m_catItem.getItemType();
  }

  @Override
  public AbstractCatalogItem getCatalogItem() {
    return m_catItem;
  }

  @Override
  public Set<ResourceType> getAvailableResourceTypes() throws CatalogDatabaseException {
    return getOASCatalog().fetchResourceTypes(m_catItem.getResourceId());
  }

  @Override
  public Flags<Visibility> getVisibility() {
    return m_catItem.getVisibility();
  }

  @Override
  public PackageId getCatalogPackageId() {
    return m_catItem.getCatalogPackageId();
  }

  @Override
  public List<StructureNode> getChildNodes() {
    return Immutable.emptyList();
  }

  /**
   * Always false, which matches the empty name and the empty child list.
   */
  @Override
  public boolean isInCatalogTree() {
    return false;
  }

  @Override
  public List<? extends IDescriptor> getDescriptors() throws CatalogDatabaseException {
    return m_catItem.getDescriptors();
  }

  @Override
  protected SortedMap<ICatalogText.Key, TextItem> fetchTextMap() throws CatalogDatabaseException {
    return m_catItem.getTextMap();
  }

  @Override
  protected SortedSet<ImageItem> fetchImageSet() throws CatalogDatabaseException {
    return m_catItem.getImageMap();
  }

  @Override
  protected SortedMap<ICatalogResource.Key, ResourceItem> fetchResourceMap() throws CatalogDatabaseException {
    return m_catItem.getResourceMap();
  }

}
