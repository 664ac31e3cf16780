package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;


/**
 * Structure node for a folder of the catalog tree. It carries no catalog item and no resources,
 * only text, images, child nodes and an item type filter.
 */
final class FolderNode extends StructureNode {


  private final PackageId m_catPkgId;
  private final Flags<CatalogItemType> m_itemTypes;
  private final Flags<Visibility> m_visibility;


  /**
   * Creates a new instance.
   *
   * @param catalog           the OASCatalog instance this structure node belongs to
   * @param nodeId            the id of this node
   * @param externalId        the external id of this node
   * @param textId            the id used to fetch text resources for this item
   * @param imageId           the id used to fetch image resources for this item
   * @param resourceId        the id used to fetch other resources for this item
   * @param name              the name of the node
   * @param catPkgId          the {@link PackageId} of the catalog package &quot;owning&quot; this node
   * @param itemTypes         the item type filter validated by this folder node
   * @param catalogVisibility the static visibility of the node
   *
   * @pre {@code catPkgId != null}
   * @pre {@code catalogVisibility != null}
   */
  FolderNode(OASCatalog catalog, int nodeId, String externalId, int textId, int imageId,
      int resourceId, String name, PackageId catPkgId, Flags<CatalogItemType> itemTypes,
      Flags<Visibility> catalogVisibility) {
    super(catalog, nodeId, externalId, textId, imageId, resourceId, name);
    assert catPkgId != null;
    assert catalogVisibility != null;
    m_catPkgId = catPkgId;
    m_itemTypes = itemTypes;
    m_visibility = catalogVisibility;
  }


  @Override
  public CatalogItemType getItemType() {
    return CatalogItemType.Folder;
  }

  @Override
  public AbstractCatalogItem getCatalogItem() {
    // Folders are not catalog items, so there is never one to return.
    return null;
  }

  /**
   * @return
   * an empty set.
   */
  @Override
  public Collection<ResourceType> getAvailableResourceTypes() {
    return Collections.emptySet();
  }

  @Override
  public Flags<Visibility> getVisibility() {
    return m_visibility;
  }

  @Override
  public PackageId getCatalogPackageId() {
    return m_catPkgId;
  }

  @Override
  public List<StructureNode> getChildNodes() throws CatalogDatabaseException {
    // Children are looked up in the catalog by this node's id on every call.
    return getOASCatalog().fetchStructureNodes(getId());
  }


  /**
   * Returns {@code true} if this folder node is visible in the given display
   * mode and, unless {@code itemTypes} is {@link Flags#isEmpty() empty}, the
   * item type filter of this folder {@link Flags#test(Flags) matches}
   * {@code itemTypes}; {@code false} otherwise.
   *
   * @param displayMode
   *   the display mode required for visibility
   * @param itemTypes
   *   the accepted item types for visibility
   *
   * @return
   * {@code true} if this node is visible under the specified visibility
   * conditions; {@code false} otherwise.
   *
   * @pre {@code displayMode != null}
   * @pre {@code itemTypes != null}
   */
  @Override
  public boolean isVisible(DisplayMode displayMode, Flags<CatalogItemType> itemTypes) {
    // An empty itemTypes applies no type filter; otherwise this folder's own filter must match it,
    // as decided by Flags.test.
    return isVisible(displayMode) &&
      (itemTypes.isEmpty() || m_itemTypes.test(itemTypes));
  }

  @Override
  public List<IDescriptor> getDescriptors() {
    return Immutable.emptyList();
  }

  @Override
  protected SortedMap<ICatalogText.Key, TextItem> fetchTextMap() throws CatalogDatabaseException {
    return getOASCatalog().fetchText(getTextId());
  }

  @Override
  protected SortedSet<ImageItem> fetchImageSet() throws CatalogDatabaseException {
    return getOASCatalog().fetchImages(getImageId());
  }

  @Override
  protected SortedMap<ICatalogResource.Key, ResourceItem> fetchResourceMap() throws CatalogDatabaseException {
    // Always empty, in line with the empty set of resource types above; only text and images come
    // from the catalog.
    return Collections.emptySortedMap();
  }
}
