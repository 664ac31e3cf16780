/*
 * Holds a table row as its row ID plus an array of value-column values, finding a column's slot
 * through the table's checkColumn and getValueIndex. A negative index stands for the row ID, which
 * can be read but never set; setValue also refuses null for a non-nullable column.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.IRow;
import egr.eai.fw.datastore.InvalidFieldValueException;

/**
 * A row of a {@link DBTable}: its row ID and the values of its value columns, held in the order
 * of {@link DBTable#getValueIndex}.
 *
 * @param   <RID> The type of the row ID of the table.
 */
public final class Row<RID extends Number & Comparable<RID>>
    implements IRow
{
    /**
     * The values array is kept as given, not copied; setValue writes into it.
     */
    public Row(DBTable<RID> table, RID rowId, Object[] values)
    {
        assert table != null;
        assert rowId != null;
        assert values != null;
        m_table = table;
        m_rowId = rowId;
        m_values = values;
    }

    public RID getRowId()
    {
        return m_rowId;
    }

    /**
     * Returns the values of the value columns, the row ID excluded.
     */
    public Object[] getValues()
    {
        // Returns the held array itself, so changes made through it or through setValue are seen
        // by both.
        return m_values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(Column<T> column)
    {
        int index = m_table.getValueIndex(m_table.checkColumn(column));
        return (T) (index < 0 ? m_rowId : m_values[index]);
    }

    @Override
    public <T> void setValue(Column<T> column, T value)
        throws InvalidFieldValueException
    {
        DBColumn<T> col = m_table.checkColumn(column);
        int index = m_table.getValueIndex(col);
        // Checked before nullability, so the row ID column fails here even for a null value.
        if (index < 0)
        {
            throw new InvalidFieldValueException("cannot update row ID column");
        }
        if (value == null && !col.isNullable())
        {
            throw new InvalidFieldValueException(
                "value required for column '%s'", col.getName());
        }
        m_values[index] = value;
    }

    private final DBTable<RID> m_table;
    private final RID m_rowId;
    private final Object[] m_values;
}
