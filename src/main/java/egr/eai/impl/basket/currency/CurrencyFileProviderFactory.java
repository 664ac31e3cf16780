/*
 * Serves currency providers for file URIs ending in .cfg, loading each file once and caching it by
 * path. getCurrencies converts the URI to a path and returns the cached CurrencyFile, or loads it
 * on a miss. Loading stores the file in the shared map and, if the application offers a
 * config-file watch service, registers a listener whose callback rebuilds the file and replaces
 * the map entry. Load failures reach the caller as exceptions, while reload failures are only
 * logged and leave the previous entry in place.
 */
package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.currency.ICurrencyProviderFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.IConfigFileWatchService;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.InvalidDataException;
import egr.eai.util.Logger;
import egr.generic.io.Paths;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

final class CurrencyFileProviderFactory implements ICurrencyProviderFactory {

    //region Members

    private final IApplication m_app;
    /** Known currency files: path -> currency file */
    private final Map<Path, CurrencyFile> m_files;

    private static final Pattern s_srcURIPattern = Pattern.compile("file:(//[^/?#]*)?/[^?#]*\\.cfg", Pattern.CASE_INSENSITIVE);

    //endregion

    //region Construction

    CurrencyFileProviderFactory (IApplication app) {

        assert (app != null);

        m_app = app;
        // A concurrent map lets lookups and listener-driven reloads use the map without extra
        // locking.
        m_files = new ConcurrentHashMap<>();
    }

    //endregion

    //region Methods

    @Override
    public Pattern getSourceURIPattern () {

        return s_srcURIPattern;
    }


    @Override
    public ICurrencyProvider getCurrencies (URI uri)
                    throws ArgumentException, DatabaseException {

        try {

            Path path;
            CurrencyFile cfyFile;

            path = Paths.gURItoPath(uri);

            // Later calls for the same path reuse the cached instance until a reload replaces it.
            if ((cfyFile = m_files.get(path)) == null) {
                cfyFile = this.loadCurrencyFile(path);
            }

            return (cfyFile);

        } catch (IllegalArgumentException | FileSystemNotFoundException e) {
            // Both conversion failures are reported as a bad uri argument.
            throw new ArgumentException("uri", e, "failed to convert URI to path");
        }
    }


    //endregion

    //region Private methods

    private CurrencyFile loadCurrencyFile (Path path)
                    throws DatabaseException {

        try {

            CurrencyFile file;

            file = new CurrencyFile(this.log(), path);
            // The entry is stored before the listener is registered, so any later reload
            // overwrites this entry.
            m_files.put(path, file);

            IConfigFileWatchService service;

            if ((service = this.getConfigFileWatchdog()) != null) {
                // The callback hands over the changed file set, and reload builds the new
                // CurrencyFile from it.
                service.addListener(file.getFileSet(), (fileSet) -> this.reload(path, fileSet));
            }

            return (file);

        } catch (XMLStreamException e) {
            // Stream read errors become DataAccessException, while schema violations become
            // InvalidDataException.
            throw new DataAccessException(e, "failed to load currency file '%s'", path);

        } catch (XMLSchemaException e) {
            throw new InvalidDataException(e, "failed to load currency file '%s'", path);
        }
    }


    private ILogger log () {

        return (Logger.get(m_app, LOG_FACILITY.get()));
    }


    private IConfigFileWatchService getConfigFileWatchdog () {

        try {
            return m_app.getAppService(IConfigFileWatchService.class);

        } catch (ServiceNotSupportedException e) {
            // Without the watch service, files still load but are never reloaded.
            return (null);
        }
    }


    private void reload (Path path, IConfigFileSet fileSet) {

        try {

            CurrencyFile file;

            file = new CurrencyFile(this.log(), path, fileSet);
            m_files.put(path, file);

        } catch (XMLStreamException | XMLSchemaException e) {
            // The failed reload leaves the old CurrencyFile in the map.
            this.log().warn(e, "failed to load currency file '%s'", path);
        }
    }

    //endregion
}
