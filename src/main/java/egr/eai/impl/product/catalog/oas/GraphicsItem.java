/*
 * A graphics catalog item: it hands its ids, owning package and visibility straight to
 * AbstractCatalogItem and adds only its type tag.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.IGraphicsCatalogItem;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class GraphicsItem
extends AbstractCatalogItem
implements IGraphicsCatalogItem {



  GraphicsItem(OASCatalog catalog, int id, String externalId,
      int textId, int imageId, int resourceId,
      PackageId catPkgId, Flags<Visibility> visibility) {
    super(catalog, id, externalId, textId, imageId, resourceId, catPkgId, visibility);
  }


  /**
   * Tags the item as ItemType.Graphics, which maps to CatalogItemType.Graphics.
   */
  @Override
  ItemType getType() {
    return ItemType.Graphics;
  }

}
