/*
 * Access to an open database: its origin and schema, lookups by row id, by a single-column key or
 * by a FieldSet key, and transactions with default, read-only or explicit sync and isolation
 * settings.
 */
package egr.eai.fw.datastore;

import java.net.URI;

public interface IDatabase
{
    /**
     * Does nothing by default, so an implementation overrides it only when it has something to
     * release.
     */
    default void close()
    {
    }
    
    URI getOrigin();
    
    Schema getSchema();
    
    IRow lookup(Table table, long rowId)
    throws TransientDataStoreException, DataStoreAccessException;
    
    <T> IResultSet lookup(Table table, Column<T> column, T key)
    throws NoIndexException, TransientDataStoreException, DataStoreAccessException;
    
    IResultSet lookup(Table table, FieldSet key)
    throws NoIndexException, TransientDataStoreException, DataStoreAccessException;
    
    ITransaction beginTransaction()
    throws DataStoreAccessException;
    
    ITransaction beginTransaction(boolean readOnly)
    throws DataStoreAccessException;
    
    ITransaction beginTransaction(SyncPolicy syncPolicy, IsolationLevel isolationLevel)
    throws DataStoreAccessException;
}
