/*
 * Interface with no methods for container items. Unlike the graphics and information item
 * interfaces, it does not extend ICatalogItem.
 */
package egr.eai.product.catalog;

public interface IContainerCatalogItem {

}
