/*
 * Catalog item of the container kind: it passes every constructor argument to AbstractCatalogItem
 * unchanged and reports ItemType.Container as its type.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.IContainerCatalogItem;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class ContainerItem extends AbstractCatalogItem implements IContainerCatalogItem {

    ContainerItem(OASCatalog catalog, int id, String xid, int type, int xcf_visibility_code,
            int cat_package_id, PackageId cat_package, Flags<Visibility> visibility) {

        super(catalog, id, xid, type, xcf_visibility_code, cat_package_id,
            cat_package, visibility);
    }

    @Override
    ItemType getType() {
        return ItemType.Container;
    }
}
