package egr.eai.fw.datastore;

import egr.generic.NullArgumentException;

import java.util.List;
import java.util.UUID;

/** The structure of a data store. */
public abstract class Schema {

    private final String m_name;

    /**
     * @param name The name of the schema.
     */
    protected Schema(final String name) {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        m_name = name;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Schema)) {
            return false;
        }
        final Schema other = (Schema) obj;
        // Equality depends only on the UUID, not the name or tables. Same-named schemas with
        // different UUIDs are unequal.
        return getUUID().equals(other.getUUID());
    }

    @Override
    public int hashCode() {
        // getUUID must not return null, or equals and hashCode throw NullPointerException.
        return getUUID().hashCode();
    }

    public final String getName() {
        return m_name;
    }

    public abstract List<? extends Table> getTables();

    public abstract Table getTable(final String name) throws UnknownTableException;

    /**
     * Returns the identity of the schema; equality and hash code are based on it.
     */
    public abstract UUID getUUID();
}
