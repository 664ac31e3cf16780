/*
 * Abstract factory whose static newInstance asks a FactoryLoader for the concrete subclass and
 * delegates manager creation to it.
 */
package egr.eai.product.odb;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Creates an IODBManager. 
 */
public abstract class ODBManagerFactory extends FactoryBase {
   
   private static final FactoryLoader<ODBManagerFactory> s_loader =
      new FactoryLoader<>(ODBManagerFactory.class);
   
   protected ODBManagerFactory() {}
   
   
   /**
    * Implemented by the concrete subclass; newInstance passes both arguments through unchanged.
    */
   protected abstract IODBManager _newInstance(IApplication app, IPackageManager pkgMng);
   
   
   public static IODBManager newInstance(IApplication app, IPackageManager pkgMng) {
      return s_loader.getFactory()._newInstance(app, pkgMng);
   }
}
