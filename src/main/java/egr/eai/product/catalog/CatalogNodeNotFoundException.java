package egr.eai.product.catalog;

import egr.eai.product.ProductException;

/**
 * Declared by ICatalog's path and node key queries for a node that cannot be resolved. The
 * constructors forward the message and arguments to ProductException.
 */
public class CatalogNodeNotFoundException extends ProductException {
  private static final long serialVersionUID = 2358022782655872132L;

  public CatalogNodeNotFoundException(final String msg) {
    super(msg);
  }

  public CatalogNodeNotFoundException(final String msg, final Object... args) {
    super(msg, args);
  }
}
