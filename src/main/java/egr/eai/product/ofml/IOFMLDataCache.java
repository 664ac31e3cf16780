package egr.eai.product.ofml;

import egr.eai.fw.IService;
import egr.eai.fw.datastore.IDataStore;

/**
 * Interface for an OFML data cache service.
 */
public interface IOFMLDataCache extends IService {
   
   /**
    * Returns the data store used by this OFML data cache.
    * @return Data store.
    */
   public IDataStore getDataStore();
   
}
