package egr.eai.product.ocd;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Creates a IOCDProductDbManager.
 */
public abstract class OCDProductDbManagerFactory extends FactoryBase {
   
   /**
    * One loader is shared by all calls to newInstance; the factory it returns must be a concrete
    * subclass that implements _newInstance.
    */
   private static final FactoryLoader<OCDProductDbManagerFactory> s_loader =
      new FactoryLoader<>(OCDProductDbManagerFactory.class);
   
   /**
    * Protected, so only concrete subclasses can be instantiated.
    */
   protected OCDProductDbManagerFactory() {}
   
   /**
    * Creates a IOCDProductDbManager;
    * @param app The application.
    * @param pkgMng Package manager.
    * @param ofmlDbMng OFML database manager used by the manager.
    * @return A manager for all loaded OCD product packages.
    */
   protected abstract IOCDProductDbManager _newInstance(IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng);
   
   /**
    * Creates a IOCDProductDbManager;
    * @param app The application.
    * @param pkgMng Package manager.
    * @param ofmlDbMng OFML database manager used by the manager.
    * @return A manager for all loaded OCD product packages.
    */
   public static IOCDProductDbManager newInstance(IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng) {
      // Delegates to whichever factory the loader returns, passing all arguments through
      // unchanged.
      return s_loader.getFactory()._newInstance(app, pkgMng, ofmlDbMng);
   }
   
}
