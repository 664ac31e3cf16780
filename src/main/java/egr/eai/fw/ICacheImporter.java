package egr.eai.fw;

import egr.eai.fw.fscache.FileCacheIOException;

import java.net.URI;

/**
 * Cached file importer, used to import external files into the cache.
 */
public interface ICacheImporter
{
    /**
     * Finish import, return a cache URI for further use.
     * 
     * @return pointing to the fully imported file
     * @throws ServiceNotSupportedException
     *             thrown when the service is not supported
     * @throws FileCacheIOException
     *             thrown when file system i/o errors interfered with the import
     */
    public URI finishImport() throws ServiceNotSupportedException, FileCacheIOException;

    /**
     * Cancel import.
     */
    public void cleanup();
}
