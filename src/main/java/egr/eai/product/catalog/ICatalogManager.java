/*
 * Entry point over all available catalogs: it lists them, fetches one by id, sorts them for a
 * language list, and runs article lookup and searches across catalogs. lookupArticle covers every
 * available catalog. The searches take a list of catalog ids and can throw
 * CatalogNotFoundException, which the per-catalog ICatalog methods do not declare.
 */
package egr.eai.product.catalog;

import egr.eai.exceptions.ArgumentException;
import egr.eai.util.CatalogId;
import egr.epr.LanguageTag;
import egr.generic.Flags;

import java.util.List;

public interface ICatalogManager {
  List<? extends ICatalog> getCatalogs();

  ICatalog getCatalog(CatalogId catalogId);

  /**
   * Same catalogs as getCatalogs, but the order depends on the given languages.
   */
  List<? extends ICatalog> getSortedCatalogs(List<LanguageTag> languages);

  // lookup article in all available catalogs
  List<ArticleLookupResult> lookupArticle(String manufacturerId, String seriesId, String articleNumber, VariantCodes variantCodes, Flags<SearchFlag> flags)
      throws CatalogDatabaseException;

  // search in given catalogs
  TopCatalogNodes search(SearchParameterSet parameters, List<CatalogId> catalogIds, int offset, int count)
      throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException;

  /**
   * Search variants share the catalog id list, offset and count and the TopCatalogNodes result.
   * Only the parameter set type differs.
   */
  TopCatalogNodes searchArticle(SearchArticleParameterSet parameters, List<CatalogId> catalogIds, int offset, int count)
      throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException;

  TopCatalogNodes searchResource(SearchResourceParameterSet parameters, List<CatalogId> catalogIds, int offset, int count)
      throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException;
}
