/*
 * One node of a catalog tree that knows its catalog, name, key, item type and item. It gives
 * localized texts, images, icons and resources, plus visibility flags, addons, addable keys and
 * child nodes. Texts and resources come both as full maps keyed by purpose or type plus language,
 * and narrowed to one purpose or type as a LanguageMap. Most content getters may throw
 * CatalogDatabaseException. The directory, resource path, visibility and relation getters do not.
 */
package egr.eai.product.catalog;

import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.LanguageMap;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICatalogNode extends Comparable<ICatalogNode> {
  /**
   * Redeclaring equals, hashCode and compareTo adds no enforcement. Implementations must keep them
   * consistent with each other when nodes go into sorted or hashed collections.
   */
  @Override
  boolean equals(Object other);

  @Override
  int hashCode();

  @Override
  int compareTo(ICatalogNode other);

  ICatalog getCatalog();

  String getName();

  ICatalogNodeKey getNodeKey();

  CatalogItemType getItemType();

  ICatalogItem getCatalogItem();

  Map<ICatalogText.Key, ? extends ICatalogText> getTextMap() throws CatalogDatabaseException;

  /**
   * Narrows the full text map to one purpose, keyed by language.
   */
  LanguageMap<String> getTextMap(TextPurpose purpose) throws CatalogDatabaseException;

  String getText(List<LanguageTag> languages) throws CatalogDatabaseException;

  Set<? extends ICatalogImage> getImageSet() throws CatalogDatabaseException;

  Set<? extends ICatalogImage> getImageSet(ImagePurpose purpose) throws CatalogDatabaseException;

  /**
   * getImageDirectory and getResourcePath declare no checked exception, unlike the image and
   * resource getters around them.
   */
  Path getImageDirectory();

  Path getImage(List<LanguageTag> languages, int size) throws CatalogDatabaseException;

  Path getIcon(List<LanguageTag> languages, int size) throws CatalogDatabaseException;

  Map<ICatalogResource.Key, ? extends ICatalogResource> getResourceMap() throws CatalogDatabaseException;

  /**
   * Narrows the full resource map to one resource type, keyed by language.
   */
  LanguageMap<String> getResourceMap(ResourceType type) throws CatalogDatabaseException;

  String getResource(ResourceType type, List<LanguageTag> languages) throws CatalogDatabaseException;

  Collection<ResourceType> getAvailableResourceTypes() throws CatalogDatabaseException;

  Path getResourcePath(List<LanguageTag> languages, ResourceType type, String fileName);

  /**
   * Flags of the kind that DisplayMode.checkVisibility evaluates.
   */
  Flags<Visibility> getVisibility();

  PackageId getCatalogPackageId();

  List<? extends ICatalogNode> getAddons();

  /**
   * Returns only keys, unlike getAddons, which returns nodes. ICatalog.getNodeFromNodeKey can
   * resolve these keys.
   */
  List<ICatalogNodeKey> getAddables();

  /**
   * Unlike getAddons, this may throw CatalogDatabaseException.
   */
  List<? extends ICatalogNode> getChildNodes() throws CatalogDatabaseException;

  boolean isInCatalogTree();

  boolean isVisible(DisplayMode displayMode);

  /**
   * Also takes the item type flags that the ICatalog node queries use as a filter.
   */
  boolean isVisible(DisplayMode displayMode, Flags<CatalogItemType> itemTypes);

  List<? extends IDescriptor> getDescriptors() throws CatalogDatabaseException;

}
