/*
 * Meta-planning item data as three strings: workflow, class and argument. Each read may throw
 * CatalogDatabaseException. It does not extend ICatalogItem.
 */
package egr.eai.product.catalog;

public interface IMetaPlanningCatalogItem {

  String getMetaPlanningWorkflow() throws CatalogDatabaseException;

  String getMetaPlanningClass() throws CatalogDatabaseException;

  String getMetaPlanningArgument() throws CatalogDatabaseException;

}
