/*
 * Creates the data store backend named by implVersion, opening a file under dbPath named dbName
 * plus that backend's suffix. Only "h2mvs" and "bdb" are recognized; any other value raises
 * DataStoreAccessException, and a null implVersion throws NullPointerException from the string
 * switch.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.IApplication;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.impl.fw.datastore.bdb.BDBDataStore;
import egr.eai.impl.fw.datastore.h2mvs.H2DataStore;

import java.nio.file.Path;

public class DataStoreFactoryImpl extends DataStoreFactory {

  @Override
  protected IDataStore _newInstance(IApplication app, String implVersion, Path dbPath, String dbName)
      throws DataStoreException {
    switch (implVersion) {
    case "h2mvs":
      return H2DataStore.open(app, dbPath.resolve(dbName + H2DataStore.getFileNameSuffix()));
    case "bdb":
      return BDBDataStore.open(app, dbPath.resolve(dbName + BDBDataStore.getFileNameSuffix()));
    default:
      throw new DataStoreAccessException("unknown ODC backend '%s'", implVersion);
    }
  }

}
