package egr.generic.db;

import java.net.URI;

/**
 * Needed to make the mapping between locators and databases pluggable. Provides the actual
 * implementation.
 */
abstract class DbFactory {
    /**
     * Identifies the database type.
     */
    private final String m_dbTypeId;

    /**
     * Creates a database factory.
     * @param dbTypeId the database type, e.g. csv
     */
    protected DbFactory(String dbTypeId) {
        // The type id is required; getDbTypeId returns it, for example "csv" for CSV factories.
        assert dbTypeId != null;
        m_dbTypeId = dbTypeId;
    }

    /**
     * Returns the database type, e.g. csv.
     * @return The database type.
     */
    String getDbTypeId() {
        // The id is fixed at construction and never changes.
        return m_dbTypeId;
    }

    /**
     * This is the factory method.
     * @param locator the locator
     * @return The database.
     * @throws GDbException Error creating database.
     */
    abstract GDbDatabase openDatabase(URI locator) throws GDbException;
}
