package egr.eai.product.catalog;

import egr.eai.product.ProductException;

/**
 * Declared by ICatalog item and node queries that take a display mode, apart from the not-found
 * case. The constructors only forward the message and arguments.
 */
public class CatalogNodeNotVisibleException extends ProductException {
  private static final long serialVersionUID = -933068485823026564L;

  public CatalogNodeNotVisibleException(final String msg) {
    super(msg);
  }

  public CatalogNodeNotVisibleException(final String msg, final Object... args) {
    super(msg, args);
  }
}
