/*
 * Database loaded from stored DatabaseData that reports itself as non-transactional and prefixes
 * its maps with '$' followed by its id. An import thread calls importFailed on failure, while
 * other threads block in awaitImportFinished until a failure is recorded or setState moves the
 * state out of Import. Both sides meet on the inherited m_stateLock.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.DatabaseImportFailedException;

import java.net.URI;

final class ImportDatabase extends Database
{
    private final String m_mapNamePrefix;
    /**
     * Read and written only under m_stateLock.
     */
    private Throwable m_importFailure;


    private ImportDatabase(DataStore dataStore, DatabaseData dbData, SchemaData schemaData)
    {
        super(dataStore, dbData, schemaData);

        // For database id 42 the prefix is "$42"; getDatabaseId asserts, so dbData must carry an
        // id.
        m_mapNamePrefix = '$' + getDatabaseId().toString();
    }


    //////////////////
    // not public: //
    /////////////////

    static ImportDatabase newInstance(DataStore dataStore, DatabaseData dbData, SchemaData schemaData)
    {
        return new ImportDatabase(dataStore, dbData, schemaData);
    }


    @Override
    public boolean isTransactional()
    {
        return false;
    }

    @Override
    public String getMapNamePrefix()
    {
        return m_mapNamePrefix;
    }


    // invoked on failure of import ONLY:
    void importFailed(Throwable throwable)
    {
        synchronized (m_stateLock) {
            assert getState() == State.Import;
            // Recorded and signalled under the same lock the waiters hold, so a waiter cannot miss
            // the notification between its check and its wait.
            m_importFailure = throwable;
            m_stateLock.notifyAll();
        }
    }


    void awaitImportFinished(URI uri)
        throws DatabaseImportFailedException
    {
        boolean interrupted = false;
        Throwable failure;

        synchronized (m_stateLock) {
            // Re-checked after each wakeup. A recorded failure is captured first, so it is
            // reported even if the state has also changed. An interrupt does not end the wait; it
            // is only noted.
            while ((failure=m_importFailure) == null && getState() == State.Import) {
                try {
                    m_stateLock.wait();
                }
                catch (InterruptedException ignore) {
                    interrupted = true;
                }
            }
        }

        // signal interruption -if any!- now:
        if (interrupted) {
            // Restores the interrupt that was swallowed while waiting.
            Thread.currentThread().interrupt();
        }

        // return early on success:
        if (failure == null) return;

        // import failed:
        if (failure instanceof DatabaseImportFailedException) {
            // An import exception is rethrown as it is; any other failure is wrapped with the
            // database's uri.
            throw (DatabaseImportFailedException)failure;
        }

        throw new DatabaseImportFailedException(failure, "import of database %s failed", new Object[] { uri });
    }
}
