package egr.eai.impl.fw.datastore.common;

import egr.generic.SortedArraySet;

import java.util.Collection;
import java.util.Iterator;

/**
 * A set of columns, ordered by {@link AbstractColumn#compareTo(AbstractColumn)}.
 *
 * @param   <T> The type of columns in the set. Must extend {@link AbstractColumn}.
 *
 * @see AbstractColumn
 */
public final class ColumnSet<T extends AbstractColumn<?>>
    extends SortedArraySet<T>
{
    /**
     * Creates an empty column set.
     */
    public ColumnSet()
    { }

    /**
     * Creates a column set with initial elements given by the specified collection.
     *
     * @param   c A collection containing the elements to add initially.
     */
    public ColumnSet(Collection<? extends T> c)
    {
        super(c);
    }

    /**
     * Creates an empty column set, with an initially specified capacity.
     *
     * @param   capacity The initial capacity of the collection.
     */
    public ColumnSet(int capacity)
    {
        super(capacity);
    }

    /**
     * Compares the specified object with this set for equality.
     * Returns {@code true} if the given object is also a column set
     * and is equal to this one.
     * Two column sets are equal when they contain the same elements.
     *
     * @implNote
     * If the specified object is not also a column set,
     * the returned value is the result of calling {@link java.util.Set#equals}
     * on the superclass.
     * Otherwise, it is equivalent to performing an element-wise
     * identity check between the corresponding elements of the two sets.
     *
     * @param   o An object to be compared for equality with this set.
     *
     * @return  {@code true} if the specified object is equal to this set.
     */
    @Override
    public boolean equals(Object o)
    {
        // When the other object is not a ColumnSet, equality falls back to general Set equality
        // based on element equals.
        if (!(o instanceof ColumnSet<?> that))
        {
            return super.equals(o);
        }
        int size = size();
        if (size != that.size())
        {
            return false;
        }
        // Both sets are sorted by the same total order, so equal contents sit at matching
        // positions. A pairwise identity check is then enough.
        if (size != 0)
        {
            Iterator<T> i1 = iterator();
            for (Iterator<?> i2 = that.iterator();;)
            {
                if (i1.next() != i2.next())
                {
                    return false;
                }
                // Counting down stops the loop before next() is called past the last element.
                if (--size == 0)
                {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Returns the hash code value for this set.
     *
     * @return  The hash code value for this set.
     */
    @Override
    public int hashCode()
    {
        // Kept alongside equals: sets that are equal by identity hold the same elements, so they
        // also share this hash.
        return super.hashCode();
    }
}
