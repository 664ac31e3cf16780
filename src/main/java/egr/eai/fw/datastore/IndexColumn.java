package egr.eai.fw.datastore;

import egr.generic.NullArgumentException;

/** Represents a column with certain rules. */
public final class IndexColumn {

    private final String m_name;
    private final boolean m_ascending;
    private final boolean m_nullsFirst;

    /**
     * Declares the column.
     * 
     * @param name The name of the column.
     * @param ascending If true, ascending order (lowest value first), otherwise descending order (highest value first).
     * @param nullsFirst If true, then NULLs appear before anything else, if false, then NULLs appear after anything
     *            else.
     */
    public IndexColumn(final String name, final boolean ascending, final boolean nullsFirst) {
        // Only null is rejected; an empty name is accepted.
        if (name == null) {
            throw new NullArgumentException("name");
        }
        m_name = name;
        m_ascending = ascending;
        m_nullsFirst = nullsFirst;
    }

    public String getName() {
        return m_name;
    }

    /** Return true if the sort order is ascending (lowest value first). */
    public boolean isAscending() {
        return m_ascending;
    }

    /** Return true if the sort order is descending (highest value first). */
    public boolean isDescending() {
        // Always the negation of isAscending; a column has no unordered state.
        return !m_ascending;
    }

    /**
     * Independent of the sort direction: a descending column with nullsFirst still puts NULLs
     * before all values.
     */
    public boolean isNullsFirst() {
        return m_nullsFirst;
    }
}
