/*
 * Abstract base for the catalog layer's database exceptions, so a single catch clause covers them,
 * and every catalog getter that reads data declares it. It adds no state, and its constructors
 * only delegate to DatabaseException.
 */
package egr.eai.product.catalog;

import egr.eai.exceptions.DatabaseException;

public abstract class CatalogDatabaseException extends DatabaseException {
  private static final long serialVersionUID = -2350682573541194871L;

  public CatalogDatabaseException(final String msg) {
    super(msg);
  }

  public CatalogDatabaseException(final Throwable cause, final String msg) {
    super(cause, msg);
  }

  public CatalogDatabaseException(final String msg, final Object... args) {
    super(msg, args);
  }

  public CatalogDatabaseException(final Throwable cause, final String msg, final Object... args) {
    super(cause, msg, args);
  }
}
