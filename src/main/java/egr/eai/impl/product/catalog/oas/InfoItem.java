/*
 * An information catalog item: it hands its ids, owning package and visibility straight to
 * AbstractCatalogItem and adds only its type tag.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.IInformationCatalogItem;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class InfoItem
extends AbstractCatalogItem
implements IInformationCatalogItem {


  InfoItem(OASCatalog catalog, int id, String externalId,
      int textId, int imageId, int resourceId,
      PackageId catPkgId, Flags<Visibility> visibility) {
    super(catalog, id, externalId, textId, imageId, resourceId, catPkgId, visibility);
  }


  /**
   * Tags the item as ItemType.Info, which maps to CatalogItemType.Information.
   */
  @Override
  ItemType getType() {
    return ItemType.Info;
  }

}
