package egr.eai.product.catalog;

/**
 * The IMethodCallCatalogItem interface is used to access the attributes of
 * catalog-item representations that represent method calls.
 */
public interface IMethodCallCatalogItem {
  /**
   * Returns a constant indicating whether the method specified by this catalog
   * item is either a class method or an instance method.
   *
   * @return the method-call type
   * @throws CatalogDatabaseException
   */
  MethodCallType getMethodCallType() throws CatalogDatabaseException;

  /**
   * Returns the context from which the method specified by this catalog item
   * is called.
   *
   * @return the method-call context
   * @throws CatalogDatabaseException
   */
  String getMethodCallContext() throws CatalogDatabaseException;

  /**
   * Returns the method call represented by this catalog item.
   *
   * @return the method call
   * @throws CatalogDatabaseException
   */
  String getMethodCall() throws CatalogDatabaseException;
}
