/*
 * Category descriptor whose sub-category lookup is handed to the owning OASCatalog.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICategory;

import java.util.List;

final class Category extends Descriptor implements ICategory {

    Category(OASCatalog catalog, String id) {
        super(catalog, DescriptorType.Category, id);
    }

    /**
     * Asks the catalog again on every call, using this descriptor's id; nothing is cached in this
     * object.
     */
    public List<String> getSubCategoryIds() throws CatalogDatabaseException {
        return getOASCatalog().fetchSubCategoryIds(getId());
    }
}
