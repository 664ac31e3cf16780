package egr.eai.fw.datastore;

import egr.eai.exceptions.ArgumentException;

public interface IDataStore
{
    /**
     * Opens the database stored in this data store.
     * @param importer  a provider that supplies data to initially restore or rebuild the database
     * @return          the open database interface
     * @throws DataStoreException   if the database could not be opened
     */
    IDatabase openDatabase(IDatabaseImporter importer)
    throws DataStoreException;
    
    /**
     * Opens a database by schema name; ArgumentException is declared for an unacceptable name.
     */
    IDatabase openDatabase(String schemaName)
    throws ArgumentException, DataStoreException;
    
    /**
     * Creation takes an initial object name as well as the schema name.
     */
    IDatabase createDatabase(String schemaName, String initialObjectName)
    throws ArgumentException, DataStoreException;
    
    /**
     * Returns a quoted version of {@code id} that is protected from SQL keywords, etc.
     * @param id    the prospective identifier
     * @return      the quoted identifier
     */
    String quoteIdentifier(String id);
}
