/*
 * Signals invalid record data in the catalog database; every constructor passes its message, cause
 * or format arguments unchanged to the matching CatalogDatabaseException constructor.
 */
package egr.eai.product.catalog;

/**
 * Thrown when the record information in the catalog database is invalid.
 */
public class InvalidCatalogDataException extends CatalogDatabaseException {
  private static final long serialVersionUID = 6503414343743476234L;

  public InvalidCatalogDataException(String msg) {
    super(msg);
  }

  public InvalidCatalogDataException(Throwable ex, String msg) {
    super(ex, msg);
  }

  /**
   * A call with one String argument binds to the String constructor, not to this varargs one.
   */
  public InvalidCatalogDataException(String fmt, Object... args) {
    super(fmt, args);
  }

  public InvalidCatalogDataException(Throwable ex, String fmt,
                                     Object... args) {
    super(ex, fmt, args);
  }
}
