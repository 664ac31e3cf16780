/*
 * Immutable record of a database's stored metadata (id, origin, name, schema id, version, time of
 * import and state), from which the package-level Database constructor copies its fields.
 */
package egr.eai.impl.fw.datastore.common;

import java.net.URI;
import java.time.Instant;

final class DatabaseData
{
    /**
     * May be null: unlike origin, name and state, neither the id nor the import time is asserted.
     */
    private final Integer m_id;
    private final URI m_origin;
    private final String m_name;
    private final int m_schemaId;
    private final int m_version;
    private final Instant m_imported;
    private final Database.State m_state;


    DatabaseData(Integer id, URI origin, String name, int schemaId, int version, Instant imported,
        Database.State state)
    {
        assert origin != null;
        assert name != null;
        assert state != null;

        m_id = id;
        m_origin = origin;
        m_name = name;
        m_schemaId = schemaId;
        m_version = version;
        m_imported = imported;
        m_state = state;
    }


    Integer getDatabaseId()
    {
        return m_id;
    }

    URI getOrigin()
    {
        return m_origin;
    }

    String getName()
    {
        return m_name;
    }

    int getSchemaId()
    {
        return m_schemaId;
    }

    int getVersion()
    {
        return m_version;
    }

    Instant getTimeOfImport()
    {
        return m_imported;
    }


    Database.State getState()
    {
        return m_state;
    }
}
