/*
 * Describes an index: its name, a non-empty ordered list of columns with distinct names, and
 * whether duplicate key values are rejected. Subclasses pass these to the protected constructor,
 * which checks them once, so the final getters return the stored values unchanged.
 */
package egr.eai.fw.datastore;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/** An index provides data access in the order of the index columns. */
public abstract class Index {

    private final String m_name;
    private final ImmutableList<IndexColumn> m_idxCols;
    private final boolean m_unique;

    protected Index(final String name, final List<IndexColumn> columns, final boolean unique) {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        if (columns == null) {
            throw new NullArgumentException("columns");
        }
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("columnNames: must not be empty");
        }

        // Each element goes through a check that throws on null, and the mapped list is what the
        // index keeps as its columns.
        final var columns2 = Immutable.map(columns, column -> {
            if (column == null) {
                throw new IllegalArgumentException("columns; must not contain null");
            }
            return column;
        });
        // Compares each name with every earlier one; for columns a, b, a the check fails when i is
        // 2 and j is 0.
        for (int i = 0, len = columns2.size(); i < len; ++i) {
            final var name2 = columns2.get(i).getName();
            for (int j = 0; j < i; ++j) {
                if (columns2.get(j).getName().equals(name2)) {
                    throw new IllegalArgumentException("columns: duplicate column name");
                }
            }
        }
        m_name = name;
        m_idxCols = columns2;
        m_unique = unique;
    }

    /** Return the name of the index. */
    public final String getName() {
        return m_name;
    }

    public final List<IndexColumn> getIndexColumns() {
        return m_idxCols;
    }

    /** If true, then duplicates in the index columns are not allowed. */
    public final boolean isUnique() {
        return m_unique;
    }
}
