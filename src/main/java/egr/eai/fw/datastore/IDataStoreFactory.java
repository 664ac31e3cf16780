/*
 * Opens the data store located at a filesystem path, or fails with DataStoreException.
 */
package egr.eai.fw.datastore;

import java.nio.file.Path;

public interface IDataStoreFactory
{
    IDataStore open(Path path)
    throws DataStoreException;
}
