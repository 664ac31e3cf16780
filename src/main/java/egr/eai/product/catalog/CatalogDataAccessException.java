/*
 * Concrete subclass of the abstract CatalogDatabaseException. Each of its four constructors passes
 * the message, an optional cause and optional message arguments straight to the superclass.
 */
package egr.eai.product.catalog;

public class CatalogDataAccessException extends CatalogDatabaseException {
  private static final long serialVersionUID = -2885602536304218870L;

  public CatalogDataAccessException(final String msg) {
    super(msg);
  }

  public CatalogDataAccessException(final Throwable cause, final String msg) {
    super(cause, msg);
  }

  public CatalogDataAccessException(final String msg, final Object... args) {
    super(msg, args);
  }

  public CatalogDataAccessException(final Throwable cause, final String msg, final Object... args) {
    super(cause, msg, args);
  }
}
