/*
 * Pluggable data store creation: a FactoryLoader for this class supplies the concrete subclass,
 * and the static newInstance passes the application, backend, path and name to its _newInstance,
 * which is the only method subclasses must implement.
 */
package egr.eai.fw.datastore;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.nio.file.Path;

public abstract class DataStoreFactory
extends FactoryBase
{
    private static final FactoryLoader<DataStoreFactory> s_loader = new FactoryLoader<>(DataStoreFactory.class);
    
    protected DataStoreFactory()
    {   super();
    }
    
    protected abstract IDataStore _newInstance(IApplication app, String backend, Path path, String name)
    throws DataStoreException;
    
    public static IDataStore newInstance(IApplication app, String backend, Path path, String name)
    throws DataStoreException
    {
        return s_loader.getFactory()._newInstance(app, backend, path, name);
    }
}
