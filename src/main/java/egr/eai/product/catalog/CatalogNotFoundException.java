package egr.eai.product.catalog;

import egr.eai.product.ProductException;

/**
 * Declared by ICatalogManager searches that take a list of catalog ids. The constructors only
 * forward the message and arguments to ProductException.
 */
public class CatalogNotFoundException extends ProductException {
  private static final long serialVersionUID = 1623170885606348699L;

  public CatalogNotFoundException(final String msg) {
    super(msg);
  }

  public CatalogNotFoundException(final String msg, final Object... args) {
    super(msg, args);
  }
}
