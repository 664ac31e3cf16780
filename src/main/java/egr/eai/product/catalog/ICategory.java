/*
 * Category descriptor that also gives the ids of its subcategories. Reading them may throw
 * CatalogDatabaseException.
 */
package egr.eai.product.catalog;

import java.util.List;

public interface ICategory extends IDescriptor {
  List<String> getSubCategoryIds() throws CatalogDatabaseException;
}
