/*
 * Item info variant that carries a URL string.
 */
package egr.eai.product.catalog;

public interface IHTMLCatalogItemInfo extends ICatalogItemInfo {
  String getURL();
}
