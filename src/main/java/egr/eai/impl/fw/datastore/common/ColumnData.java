package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.epr.Checksum;
import egr.generic.NullArgumentException;

import java.util.Locale;

/**
 * The <i>column data</i> structure in the {@code eai-fw} relational database.
 *
 * @param   <T> The Java type corresponding to data values in the column.
 *
 * @see egr.eai.fw.datastore.Column
 */
public final class ColumnData<T>
    extends AbstractColumn<T>
{
    public ColumnData(String name,
                      int position,
                      Class<T> type,
                      int rank,
                      boolean nullable,
                      boolean serial)
    {
        if (name == null) throw new NullArgumentException("name");
        if (type == null) throw new NullArgumentException("type");
        // Capping rank at 9 keeps it inside the low four bits of the checksum flags, below the
        // 0x10 nullable bit.
        if (rank < 0 || rank > 9)
        {
            throw new IllegalArgumentException(
                String.format(Locale.ROOT, "rank: must be within [0, %d]", 9));
        }
        m_name = name;
        m_position = position;
        m_type = type;
        m_rank = rank;
        m_nullable = nullable;
        m_serial = serial;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public int getPosition()
    {
        return m_position;
    }

    @Override
    public Class<T> getType()
    {
        return m_type;
    }

    @Override
    public int getRank()
    {
        return m_rank;
    }

    @Override
    public boolean isNullable()
    {
        return m_nullable;
    }

    @Override
    public boolean isSerial()
    {
        return m_serial;
    }

    @Override
    public ColumnData<T> getColumnData()
    {
        return this;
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
    public <T2> ColumnData<T2> withFieldType(Class<T2> type)
        throws ColumnTypeMismatchException
    {
        // An exact class match is required, so a supertype such as Object or a subclass of the
        // column type is rejected.
        if (getType() != type)
        {
            throw new ColumnTypeMismatchException(this, type);
        }
        // This unchecked cast holds because type was just shown to be getType().
        @SuppressWarnings("unchecked")
        var column = (ColumnData<T2>) this;
        return column;
    }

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
    public <T2> ColumnData<T2> tryWithFieldType(Class<T2> type)
    {
        if (getType() == type)
        {
            @SuppressWarnings("unchecked")
            var column = (ColumnData<T2>) this;
            return column;
        }
        return null;
    }

    @Override
    Integer getColumnId()
    {
        // The ID must have been set through setColumnId before it is read. These asserts check
        // that only when assertions are enabled.
        assert m_id != null;
        return m_id;
    }

    @Override
    void setColumnId(Integer id)
    {
        assert id != null;
        m_id = id;
    }

    /**
     * Feeds the column definition into the checksum in a fixed field order. Changing the order or
     * any encoding yields different checksums for the same column.
     */
    void updateChecksum(Checksum checksum)
    {
        // Marker
        checksum.updateInt16((short) 0);
        // Column name
        String name = getName();
        checksum.updateUTF8(name);
        // Column position
        int position = getPosition();
        // Position is written as 16 bits, so larger values are truncated: 0x10001 would be written
        // as 1.
        assert position <= 0xFFFF;
        checksum.updateInt16((short) position);
        // Column type
        String typeName = ColumnTypes.getTypeName(getType());
        // Reference array dimensions are stripped here, so rank must be recorded separately in the
        // flags.
        checksum.updateUTF8(typeName);
        // Column flags: rank in the low bits, then nullable (0x10) and serial (0x20)
        int flags = getRank();
        flags |= isNullable() ? 0x10 : 0;
        flags |= isSerial() ? 0x20 : 0;
        // Example: rank 2, nullable and not serial gives flags 0x12.
        checksum.update(flags);
    }

    private final String m_name;
    private final int m_position;
    private final Class<T> m_type;
    private final int m_rank;
    private final boolean m_nullable;
    private final boolean m_serial;
    private Integer m_id;

    static final String ROW_ID_COLUMN_NAME = "$row_id";
}
