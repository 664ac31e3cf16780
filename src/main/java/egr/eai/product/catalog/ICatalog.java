/*
 * One product catalog. It gives catalog metadata such as manufacturers, brand, region and validity
 * dates, and localized name, description, icon and images. It navigates its tree by a path of
 * strings or by node key. Item and node queries filter by display mode and item type flags.
 * Article lookup returns weighted matches, and the three search variants return TopCatalogNodes
 * over an offset and count. Descriptors are listed by type as ids and then resolved with a
 * language list.
 */
package egr.eai.product.catalog;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.exceptions.ArgumentException;
import egr.eai.util.CatalogId;
import egr.epr.LanguageTag;
import egr.generic.Flags;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public interface ICatalog {
  ICatalogProfile getCatalogProfile();

  CatalogId getCatalogId();

  // text and media data
  List<String> getManufacturers();

  List<String> getManufacturerIds();

  String getBrand();

  String getBrandId();

  String getDistributionRegion();

  LocalDate getValidFrom();

  LocalDate getValidTo();

  LocalDate getReleaseDate();

  /**
   * Localized getters take the languages as a list, not a single tag.
   */
  String getName(List<LanguageTag> languages);

  String getDescription(List<LanguageTag> languages);

  Path getIcon(List<LanguageTag> languages, int size);

  /**
   * Catalog-level images, selected by purpose.
   */
  Set<? extends ICatalogImage> getImageSet(ImagePurpose purpose);

  // item query
  CatalogItem getItem(List<LanguageTag> languages, DisplayMode displayMode, Flags<CatalogItemType> itemTypes, List<String> path, int size)
      throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, CatalogNodeNotVisibleException;

  /**
   * Takes the same parameters and declares the same checked exceptions as getItem, but returns a
   * list. Both declare not-found and not-visible separately, so callers can handle the two cases
   * apart.
   */
  List<CatalogItem> listItems(List<LanguageTag> languages, DisplayMode displayMode, Flags<CatalogItemType> itemTypes, List<String> path, int size)
      throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, CatalogNodeNotVisibleException;

  // node query
  ICatalogNode getNode(DisplayMode displayMode, Flags<CatalogItemType> itemTypes, List<String> path)
      throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, CatalogNodeNotVisibleException;

  /**
   * Matches getNode but returns a list. Neither node query takes languages or a size, unlike the
   * item queries.
   */
  List<? extends ICatalogNode> listNodes(DisplayMode displayMode, Flags<CatalogItemType> itemTypes, List<String> path)
      throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, CatalogNodeNotVisibleException;

  // node keys
  ICatalogNode getNodeFromNodeKey(String nodeKey) throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException;

  /**
   * Unlike the String overload above, this ICatalogNodeKey form declares no ArgumentException.
   */
  ICatalogNode getNodeFromNodeKey(ICatalogNodeKey nodeKey) throws CatalogDatabaseException, CatalogNodeNotFoundException;

  /**
   * Returns the node's path as a list of strings, the same type the item and node queries take as
   * path.
   */
  List<String> getPathFromNodeKey(String nodeKey) throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException;

  /**
   * Like the key-typed getNodeFromNodeKey, this overload does not declare ArgumentException.
   */
  List<String> getPathFromNodeKey(ICatalogNodeKey nodeKey) throws CatalogDatabaseException, CatalogNodeNotFoundException;

  // special catalog item info
  ICatalogItemInfo getCatalogItemInfo(List<String> path) throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException;

  // general searches
  List<ArticleLookupResult> lookupArticle(String manufacturerId, String seriesId, String articleNumber, VariantCodes variantCodes, Flags<SearchFlag> flags)
      throws CatalogDatabaseException;

  /**
   * search, searchArticle and searchResource share the offset and count pair and the
   * TopCatalogNodes result. They differ only in parameter set type, and none declares the node
   * exceptions.
   */
  TopCatalogNodes search(SearchParameterSet parameters, int offset, int count) throws ArgumentException, CatalogDatabaseException;

  TopCatalogNodes searchArticle(SearchArticleParameterSet parameters, int offset, int count) throws ArgumentException, CatalogDatabaseException;

  TopCatalogNodes searchResource(SearchResourceParameterSet parameters, int offset, int count) throws ArgumentException, CatalogDatabaseException;

  // descriptors
  List<String> getDescriptorIds(DescriptorType type) throws ArgumentException, CatalogDatabaseException;

  /**
   * Resolves descriptor ids, such as those from getDescriptorIds, with a language list.
   */
  List<? extends IDescriptor> getDescriptors(List<LanguageTag> languages, List<String> ids) throws ArgumentException, CatalogDatabaseException;
}
