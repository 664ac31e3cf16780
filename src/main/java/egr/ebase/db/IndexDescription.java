/*
 * Public read-only view of an index. Name and type come from the wrapped Index, and column ids are
 * returned as a fresh copy, so callers cannot change the index's columns.
 */
package egr.ebase.db;

public final class IndexDescription {
    private final Index m_index;

    //  Constructor
    //

    IndexDescription(Index index) {
        assert index != null;

        m_index = index;
    }

    //  Index description
    //

    public String getName() {
        return m_index.getName();
    }

    public IndexType getType() {
        return m_index.getType();
    }

    public boolean isUnique() {
        return false;
    }

    public int[] getColumnIds() {
        return m_index.getColumns().clone();
    }
}
