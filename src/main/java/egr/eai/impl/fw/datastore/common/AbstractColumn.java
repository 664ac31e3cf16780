package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Column;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Representation of a column in the {@code eai-fw} relational database.
 *
 * @param   <T> The Java type corresponding to values in the column.
 */
public abstract class AbstractColumn<T>
    extends Column<T>
    implements
        Comparable<AbstractColumn<T>>
{
    private int m_order;

    protected AbstractColumn()
    { }

    @Override
    public final int compareTo(AbstractColumn<T> other)
    // A total order over all columns.
    {
        // Hash codes decide the order first. Only distinct columns with equal hash codes fall back
        // to the assigned order, so a column compares as 0 only with itself.
        int result = Integer.compare(hashCode(), other.hashCode());
        if (result == 0 && this != other)
        {
            result = Integer.compare(getOrder(), other.getOrder());
        }
        return result;
    }

    /**
     * Returns the column data.
     *
     * @return  The column data.
     */
    public abstract ColumnData<T> getColumnData();

    /**
     * Returns the column ID.
     *
     * @return  The column ID.
     */
    abstract Integer getColumnId();

    /**
     * Sets the column ID.
     *
     * @param   id The column ID.
     */
    abstract void setColumnId(Integer id);

    /**
     * Returns the order assigned to this column when first requested.
     *
     * @return  The order assigned to this column when first requested.
     *
     * @implNote
     * The order is unique within an instance of this library.
     * It is intended to break ties between hash codes in {@link #compareTo}.
     */
    private synchronized int getOrder()
    {
        int order = m_order;
        if (order == 0)
        {
            // The order is assigned on first use, and the counter's first value is 1, so 0 always
            // means "not yet assigned". The method is synchronized so one column never receives
            // two different orders.
            m_order = order = s_nextOrder.incrementAndGet();
        }
        return order;
    }

    private static final AtomicInteger s_nextOrder = new AtomicInteger();
}
