/*
 * Base for catalog-tree nodes backed by structure items. The node key is built from the item id
 * with key type OASStructureItem, while the numeric id, parent id, text id, image id and name are
 * fixed at construction. Subclasses supply the catalog item, and isInCatalogTree is always true.
 */
package egr.eai.impl.product.catalog.oas;

abstract class StructureNode extends AbstractCatalogNode {
  private final int m_id;
  private final int m_parentId;
  private final int m_textId;
  private final int m_imageId;
  private final String m_name;

  StructureNode(OASCatalog cat, int id, String itemId, int parentId, int textId, int imageId,
                String name) {
    super(cat, new NodeKey(NodeKeyType.OASStructureItem, itemId));
    // Only id must be positive; parent, text and image ids may be zero, and name must be non-null.
    assert (id > 0);
    assert (parentId >= 0);
    assert (textId >= 0);
    assert (imageId >= 0);
    assert (name != null);
    m_id = id;
    m_parentId = parentId;
    m_textId = textId;
    m_imageId = imageId;
    m_name = name;
  }

  public abstract AbstractCatalogItem getCatalogItem();

  public final String getName() {
    return m_name;
  }

  public final boolean isInCatalogTree() {
    return true;
  }

  final int getId() {
    return m_id;
  }

  final int getParentId() {
    return m_parentId;
  }

  final int getTextId() {
    return m_textId;
  }

  final int getImageId() {
    return m_imageId;
  }
}
