package egr.eai.basket;

import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * ItemDigestCache factory
 */
public abstract class ItemDigestCacheFactory extends FactoryBase 
{
    // Class Constructors
    
    /**
     * Constructor
     */
    protected ItemDigestCacheFactory()
    { 
    }
    
    // Protected Methods
    
    /**
     * Create item digest cache
     * 
     * @param session Session scope in which the returned item digest cache works
     * @return New ItemDigestCache instance
     */
    protected abstract IItemDigestCache _newInstance(ISession session);
    
    // Public Methods
    
    static public IItemDigestCache newInstance(ISession session)
    { 
        // Each call creates a new cache through the factory that s_loader supplies. Which subclass
        // that is gets decided by FactoryLoader, not here.
        return s_loader.getFactory()._newInstance(session); 
    }
    
    // Private Data
    
    private static final FactoryLoader<ItemDigestCacheFactory> s_loader =
            new FactoryLoader<>(ItemDigestCacheFactory.class);
}
