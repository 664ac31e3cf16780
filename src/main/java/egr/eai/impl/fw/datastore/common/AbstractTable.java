package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.Table;
import egr.eai.fw.datastore.UnknownColumnException;

import java.util.List;

/**
 * _An abstract <i>table</i> in the {@code eai-fw} relational database.
 *
 * @param   <RID> The type of the unique <i>row ID</i> associated with each table entry.
 */
public abstract class AbstractTable<RID extends Number & Comparable<RID>>
    extends Table
{
    protected AbstractTable(String name)
    {
        super(name);
    }

    public abstract List<? extends AbstractColumn<?>> getColumns();

    @Override
    public abstract AbstractColumn<?> getRowIdColumn();

    /**
     * Value columns are the ones held in row data, unlike the row ID column returned by
     * getRowIdColumn.
     */
    public abstract List<? extends AbstractColumn<?>> getValueColumns();

    @Override
    public abstract <T> AbstractColumn<T> getColumn(String name, Class<T> type)
        throws UnknownColumnException, ColumnTypeMismatchException;

    /**
     * Looks a column up by name only. Unlike the typed overload, it declares no checked
     * exceptions.
     */
    public abstract AbstractColumn<?> getColumn(String name);
}
