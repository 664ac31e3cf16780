/*
 * Abstract factory for the statistics event manager: newInstance asks s_loader for the concrete
 * factory, calls its _newInstance with the application, returns the DispRef it yields and lets any
 * StatsManagerException pass through.
 */
package egr.eai.fw.statistics;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class StatsEventManagerFactory extends FactoryBase
{
    private static final FactoryLoader<StatsEventManagerFactory> s_loader 
            = new FactoryLoader<>(StatsEventManagerFactory.class);
    
    
    protected StatsEventManagerFactory()
    {
    }

    
    protected abstract DispRef<IStatsEventManager> _newInstance(IApplication app) 
        throws StatsManagerException;
    
    public static DispRef<IStatsEventManager> newInstance(IApplication app)
        throws StatsManagerException
    {
        return s_loader.getFactory()._newInstance(app);
    }
}
