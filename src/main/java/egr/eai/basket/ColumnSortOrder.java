package egr.eai.basket;

import egr.generic.NullArgumentException;

/**
 * Immutable value. equals and hashCode cover all three fields, so instances can serve as map keys.
 */
public final class ColumnSortOrder
{
    private final ColumnId m_columnId;
    private final boolean m_ascending;
    private final boolean m_undefFirst;



    /**
     * Initializes a new instance of the {@link ColumnSortOrder} class with the specified column ID
     * and sorting order of 'ascending'.
     *
     * <p>Undefined values are placed first.</p>
     *
     * @param   columnId
     *          Sorting column ID.
     */
    public ColumnSortOrder(final ColumnId columnId)
    {
        // Same as ascending with undefined values first.
        this(columnId, true, true);
    }

    /**
     * Initializes a new instance of the {@link ColumnSortOrder} class with the specified column ID
     * and sorting order.
     *
     * <p>The value of {@code undefFirst} is set to {@code ascending}.</p>
     *
     * @param   columnId
     *          Sorting column ID.
     *
     * @param   ascending
     *          Destination sorting order.
     */
    public ColumnSortOrder(final ColumnId columnId, final boolean ascending)
    {
        // undefFirst follows the direction. A descending sort therefore puts undefined values
        // last, e.g. (id, false) equals (id, false, false).
        this(columnId, ascending, ascending);
    }

    /**
     * Initializes a new instance of the {@link ColumnSortOrder} class with the specified column ID
     * and sorting order.
     *
     * @param   columnId
     *          Sorting column ID.
     *
     * @param   ascending
     *          Destination sorting order.
     *
     * @param   undefFirst
     *          If {@code true}, then undefined values come before defined values during sorting.
     */
    public ColumnSortOrder(final ColumnId columnId, final boolean ascending, final boolean undefFirst)
    {
        // Rejecting null lets equals and hashCode use the column ID without a check.
        if (columnId == null)
        {
            throw new NullArgumentException("columnId");
        }

        m_columnId  = columnId;
        m_ascending = ascending;
        m_undefFirst= undefFirst;
    }



    @Override
    public boolean equals(final Object other)
    {
        // Also false for null. The class is final, so there is no subclass to break symmetry.
        if (!(other instanceof ColumnSortOrder))
        {
            return false;
        }

        final ColumnSortOrder order = (ColumnSortOrder) other;

        return m_columnId.equals(order.m_columnId) &&
               (m_ascending == order.m_ascending) &&
               (m_undefFirst == order.m_undefFirst);
    }

    @Override
    public int hashCode()
    {
        // Result is ((3*97 + h(col))*97 + h(asc))*97 + h(undef), with overflow wrapping.
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int hash = 3;
            hash = 97 * hash + this.m_columnId.hashCode();
            hash = 97 * hash + Boolean.hashCode(this.m_ascending);
            hash = 97 * hash + Boolean.hashCode(this.m_undefFirst);
        return hash;
    }



    public ColumnId getColumnId()
    {
        return m_columnId;
    }

    public boolean isAscending()
    {
        return m_ascending;
    }

    public boolean isUndefinedFirst()
    {
        return m_undefFirst;
    }
}
