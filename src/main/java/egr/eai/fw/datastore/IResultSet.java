/*
 * Cursor over lookup results: next moves to a row before getRow or getValue read it, and the
 * declared exceptions cover reads with no current row and calls after close.
 */
package egr.eai.fw.datastore;

public interface IResultSet
extends AutoCloseable
{
    @Override
    void close()
    throws TransientDataStoreException, DataStoreAccessException;
    
    boolean next()
    throws ClosedResultSetException, TransientDataStoreException, DataStoreAccessException;
    
    IRow getRow()
    throws ClosedResultSetException, NoCurrentRowException, DataStoreAccessException;
    
    <T> T getValue(Column<T> column)
    throws ClosedResultSetException, NoCurrentRowException, DataStoreAccessException;
}
