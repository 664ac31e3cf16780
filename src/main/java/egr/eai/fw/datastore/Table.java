package egr.eai.fw.datastore;

import egr.generic.NullArgumentException;

import java.util.List;

/**
 * Represents a table in a schema, which has a name, columns and indices and some constraints. Most of the time, this
 * means a relational table. Some other times, this can are the data from a record stream (such as a text file).
 */
public abstract class Table {

    /**
     * Non-null and fixed for the table's lifetime. Table defines no equals, so tables compare by
     * identity.
     */
    private final String m_name;

    /**
     * Only the name is held here; columns, keys and indices come from subclasses. getRowIdColumn
     * may return null, so callers must check it.
     */
    protected Table(final String name) {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        m_name = name;
    }

    /** Get the name of the table. */
    public final String getName() {
        return m_name;
    }

    /** Get all of the columns of the table. */
    public abstract List<? extends Column<?>> getColumns();

    /**
     * Determines internally used key column if one exists. Otherwise, it may not be returned here.
     *
     * @return Returns the row id column of the table or null.
     */
    public abstract Column<?> getRowIdColumn();

    /**
     * Get all columns of the table which are not special key columns, such as the row id column.
     * <p>
     * Note that the primary key columns are part of the returned columns.
     */
    public abstract List<? extends Column<?>> getValueColumns();

    /** Determine is given column is one of the primary keys of the table. */
    public abstract boolean isPrimaryKeyColumn(Column<?> column);

    /**
     * Every Index has at least one column and unique column names, as its constructor enforces.
     */
    public abstract List<? extends Index> getIndices();

    /**
     * Get a column by name and type.
     *
     * @throws UnknownColumnException If the table has no column of that name.
     * @throws ColumnTypeMismatchException If the column does not have the requested type.
     */
    public abstract <T> Column<T> getColumn(final String name, final Class<T> type) throws UnknownColumnException,
            ColumnTypeMismatchException;
}
