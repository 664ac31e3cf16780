package egr.eai.fw.datastore;

/**
 * Being AutoCloseable allows try-with-resources; close() declares the same failures as commit().
 */
public interface ITransaction
extends AutoCloseable
{
    @Override
    void close()
    throws TransientDataStoreException, DataStoreAccessException;
    
    void commit()
    throws TransientDataStoreException, DataStoreAccessException;
    
    /**
     * Declares no TransientDataStoreException, unlike commit.
     */
    void abort()
    throws DataStoreAccessException;
    
    IRow lookup(Table table, long rowId)
    throws TransientDataStoreException, DataStoreAccessException;
    
    <T> IResultSet lookup(Table table, Column<T> column, T key)
    throws NoIndexException, TransientDataStoreException, DataStoreAccessException;
    
    IResultSet lookup(Table table, FieldSet key)
    throws NoIndexException, TransientDataStoreException, DataStoreAccessException;
    
    /**
     * Needs no key, so it does not declare NoIndexException.
     */
    IResultSet lookupAll(Table table)
    throws TransientDataStoreException, DataStoreAccessException;
    
    /**
     * Unlike delete, insert declares InvalidFieldValueException and ConstraintViolationException
     * for the values given.
     */
    FieldSet insert(Table table, FieldSet fields)
    throws InvalidFieldValueException, ConstraintViolationException, TransientDataStoreException, DataStoreAccessException;
    
    /**
     * @param table         table whose data to update
     * @param key           specifies prior field values used to select the rows to update
     * @param fields        specifies the values of the fields to update
     * @return              the number of updated rows
     */
    int update(Table table, FieldSet key, FieldSet fields)
    throws NoIndexException, InvalidFieldValueException, ConstraintViolationException, TransientDataStoreException, DataStoreAccessException;
    
    /**
     * Like update, returns an int.
     */
    int delete(Table table, FieldSet key)
    throws NoIndexException, TransientDataStoreException, DataStoreAccessException;
    
    
    /**
     * Read-only mode, sync policy and isolation level are the ones chosen at beginTransaction.
     */
    boolean isReadOnly();
    
    SyncPolicy getSyncPolicy();
    
    IsolationLevel getIsolationLevel();
    
    
    boolean isInProgress();
}
