package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.generic.NullArgumentException;

/**
 * Representation of a column in the {@code eai-fw} relational database.
 *
 * @param   <T> The Java type corresponding to values in the column.
 *
 * @see ColumnData
 */
public abstract class DBColumn<T>
    extends AbstractColumn<T>
{
    /**
     * The wrapper holds no column attributes of its own. Every getter, and the column ID, is read
     * from or written to data.
     */
    protected DBColumn(ColumnData<T> data)
    {
        if (data == null) throw new NullArgumentException("data");
        m_data = data;
    }

    /**
     * Getters are final so a subclass cannot report attributes that differ from its column data.
     */
    @Override
    public final String getName()
    {
        return m_data.getName();
    }

    @Override
    public final int getPosition()
    {
        return m_data.getPosition();
    }

    @Override
    public final Class<T> getType()
    {
        return m_data.getType();
    }

    @Override
    public final int getRank()
    {
        return m_data.getRank();
    }

    @Override
    public final boolean isNullable()
    {
        return m_data.isNullable();
    }

    @Override
    public final boolean isSerial()
    {
        return m_data.isSerial();
    }

    @Override
    public final ColumnData<T> getColumnData()
    {
        return m_data;
    }

    /**
     * Returns this column if its corresponding Java type is equal to the specified one.
     * Throws {@link ColumnTypeMismatchException} otherwise.
     *
     * @param   <T2>    The Java type to ensure compatibility with this column's field type.
     * @param   type The Java type to ensure compatibility with this column's field type.
     *
     * @return  This column, if its corresponding Java type is equal to the specified one.
     *
     * @throws  ColumnTypeMismatchException If the Java type of this column is not the one specified.
     */
    public abstract <T2> DBColumn<T2> withFieldType(Class<T2> type)
        throws ColumnTypeMismatchException;

    /**
     * Returns this column if its corresponding Java type is equal to the specified one.
     * Returns {@code null} otherwise.
     *
     * @param   <T2>    The Java type to ensure compatibility with this column's field type.
     * @param   type The Java type to ensure compatibility with this column's field type.
     *
     * @return  This column, if its corresponding Java type is equal to the specified one.
     *          {@code null}, otherwise.
     */
    public abstract <T2> DBColumn<T2> tryWithFieldType(Class<T2> type);

    @Override
    final Integer getColumnId()
    {
        return m_data.getColumnId();
    }

    @Override
    final void setColumnId(Integer id)
    {
        m_data.setColumnId(id);
    }

    private final ColumnData<T> m_data;
}
