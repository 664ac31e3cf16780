/*
 * Pluggable factory for catalog managers. The static newInstance gets the factory instance from a
 * shared FactoryLoader and delegates to its _newInstance, which returns the new manager wrapped in
 * a DispRef.
 */
package egr.eai.product.catalog;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class CatalogManagerFactory extends FactoryBase {
  private static final FactoryLoader<CatalogManagerFactory> s_loader = new FactoryLoader<>(CatalogManagerFactory.class);

  protected CatalogManagerFactory() {
    super();
  }

  /**
   * Subclasses implement this to build the manager for the given application and package manager.
   */
  protected abstract DispRef<ICatalogManager> _newInstance(IApplication app, IPackageManager pkgMng);

  public static DispRef<ICatalogManager> newInstance(final IApplication app, final IPackageManager pkgMng) {
    return s_loader.getFactory()._newInstance(app, pkgMng);
  }
}
