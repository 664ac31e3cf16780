/*
 * Subtype of ICatalogItem for graphics items that adds no methods.
 */
package egr.eai.product.catalog;

public interface IGraphicsCatalogItem extends ICatalogItem {

}
