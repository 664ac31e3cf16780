/*
 * Abstract factory for CSV writers: the static newInstance gets the concrete factory from a shared
 * FactoryLoader and delegates creation.
 */
package egr.eai.product.odb;

import egr.eai.fw.ISession;
import egr.eai.gf.IORIResolver;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Creates an IOdbCSVWriter. 
 */
public abstract class OdbCSVWriterFactory extends FactoryBase {
   
   private static final FactoryLoader<OdbCSVWriterFactory> s_loader =
      new FactoryLoader<>(OdbCSVWriterFactory.class);
   
   protected OdbCSVWriterFactory() {}
   
   
   /**
    * Concrete subclasses build the writer from the session and ORI resolver passed to newInstance.
    */
   protected abstract IOdbCSVWriter _newInstance(ISession session, IORIResolver oriResolver);
   
   
   public static IOdbCSVWriter newInstance(ISession session, IORIResolver oriResolver) {
      return s_loader.getFactory()._newInstance(session, oriResolver);
   }
}
