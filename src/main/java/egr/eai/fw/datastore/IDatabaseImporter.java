package egr.eai.fw.datastore;

import java.net.URI;
import java.util.Map;

/**
 * Supplies the origin, the target schema name and the sources. importDatabase runs inside a
 * transaction the caller provides.
 */
public interface IDatabaseImporter
{
    /**
     * Returns the URI of the origin of this data.
     * @return the URI of the origin of this data
     */
    URI getOrigin();
    
    /**
     * Returns the name of the schema into which the data will be imported.
     * @return  the name of the schema
     */
    String getSchema();
    
    /**
     * Returns the data sources of the import.
     * @return the data sources
     */
    Map<URI, ImportSourceAttributes> getSources();
    
    /**
     * Imports the database.
     * @param schema    the schema of the database
     * @param Tx        the transaction within which the import occurs
     * @return          the result of the import
     * @throws DataStoreException   if the import failed
     */
    boolean importDatabase(Schema schema, ITransaction Tx)
    throws DataStoreException;
}
