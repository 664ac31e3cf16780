/*
 * Content of a catalog item: its type plus its texts, images, resources and descriptors. Texts and
 * resources come as maps keyed by their Key classes, while getImageMap returns a plain collection.
 * Each content getter may throw CatalogDatabaseException.
 */
package egr.eai.product.catalog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ICatalogItem {
  CatalogItemType getItemType();

  Map<ICatalogText.Key, ? extends ICatalogText> getTextMap() throws CatalogDatabaseException;

  Collection<? extends ICatalogImage> getImageMap() throws CatalogDatabaseException;

  Map<ICatalogResource.Key, ? extends ICatalogResource> getResourceMap() throws CatalogDatabaseException;

  List<? extends IDescriptor> getDescriptors() throws CatalogDatabaseException;
}
