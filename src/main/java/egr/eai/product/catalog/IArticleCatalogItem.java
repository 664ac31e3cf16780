/*
 * Catalog item of article kind that exposes the manufacturer, series, package id, article number
 * and variant code. Any of these reads can fail with CatalogDatabaseException.
 */
package egr.eai.product.catalog;

import egr.eai.util.PackageId;

public interface IArticleCatalogItem extends ICatalogItem {
  String getManufacturerId() throws CatalogDatabaseException;

  String getSeriesId() throws CatalogDatabaseException;

  PackageId getArticlePackageId() throws CatalogDatabaseException;

  String getArticleNumber() throws CatalogDatabaseException;

  VarCodeType getVarCodeType() throws CatalogDatabaseException;

  String getVariantCode() throws CatalogDatabaseException;
}
