package egr.eai.product.ofml;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

/**
 * Creates an OFML database manager.
 */
public abstract class OFMLDatabaseManagerFactory extends FactoryBase {
   
   /**
    * The factory result is a DispRef wrapping the manager, whereas the other factories here return
    * the manager itself.
    */
   private static final FactoryLoader<OFMLDatabaseManagerFactory> s_loader =
      new FactoryLoader<>(OFMLDatabaseManagerFactory.class);
   
   /**
    * Protected, so only concrete subclasses can be instantiated.
    */
   protected OFMLDatabaseManagerFactory() {}
   
   /**
    * Creates an OFML database manager;
    * @param app The running application object.
    * @param pkgMng Package manager.
    * @return A manager for all loaded OFML packages.
    */
   protected abstract DispRef<IOFMLDatabaseManager> _newInstance(IApplication app, IPackageManager pkgMng);
   
   /**
    * Creates an OFML database manager;
    * @param app The running application object.
    * @param pkgMng Package manager.
    * @return A manager for all loaded OFML packages.
    */
   public static DispRef<IOFMLDatabaseManager> newInstance(IApplication app, IPackageManager pkgMng) {
      // Returns the DispRef from the concrete factory unchanged, so the caller receives it exactly
      // as the factory built it.
      return s_loader.getFactory()._newInstance(app, pkgMng);
   }
   
}
