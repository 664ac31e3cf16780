/*
 * Interface with no methods for the extra item info returned by ICatalog.getCatalogItemInfo.
 * Subtypes such as IHTMLCatalogItemInfo carry the data.
 */
package egr.eai.product.catalog;

public interface ICatalogItemInfo {}
