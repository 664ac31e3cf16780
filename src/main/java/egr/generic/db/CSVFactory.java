package egr.generic.db;

import java.net.URI;

/**
 * Factory for CSV databases.
 */
final class CSVFactory extends DbFactory {
    /**
     * Creates a <code>CSVFactory</code> object.
     */
    CSVFactory() {
        // "csv" is also the only scheme that openCSVDatabase accepts.
        super("csv");
    }

    @Override
    GDbDatabase openDatabase(URI locator) throws GDbException {
        return CSVDatabase.openCSVDatabase(locator);
    }
}
