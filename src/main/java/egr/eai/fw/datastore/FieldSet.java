/*
 * Keeps fields in an insertion-ordered array that is searched linearly, with each field's column
 * as its identity, so the class works both as a set of fields and as a map from column to value.
 * Slots 0 to m_size-1 hold the fields and every higher slot is null; appends, in-place replacement
 * by put and left shifts on removal all keep this. add ignores a field whose column is already
 * present, while put replaces its value.
 */
package egr.eai.fw.datastore;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set of (column, value) pairs that is also a map.
 * 
 * This is a rather inefficient implementation for small sets only.
 */
public final class FieldSet
extends AbstractSet<Field<?>>
{
    /**
     * Grows by doubling, or to length 5 when the array is empty.
     */
    private Field<?>[] m_elements;
    private int m_size;
    
    public FieldSet()
    {   m_elements = new Field<?>[10];
    }
    
    /**
     * A capacity of 0 shares EMPTY; the first add or put replaces it with a new array of length 5.
     */
    public FieldSet(int initialCapacity)
    {   m_elements = (initialCapacity != 0)? new Field<?>[initialCapacity] : EMPTY;
    }
    
    /**
     * Sized to the collection; a field that repeats an earlier column is dropped by add, so the
     * first one is kept.
     */
    public FieldSet(Collection<Field<?>> elements)
    {
        m_elements = new Field[elements.size()];
        for (Field<?> obj: elements)
        {   add(obj);
        }
    }

    @Override
    public int size()
    {   return m_size;
    }
    
    /**
     * The argument is cast to Field, so a non-Field object throws ClassCastException and null
     * throws NullPointerException from find.
     */
    @Override
    public boolean contains(Object obj)
    {
        return (find((Field<?>)obj) != -1);
    }
    
    @Override
    public Iterator<Field<?>> iterator()
    {
        return new Iterator<Field<?>>()
        {
            private int m_nextIdx;
            // -1 means next has not been called yet or the element it returned has already been
            // removed.
            private int m_lastIdx = -1;
            
            @Override
            public boolean hasNext()
            {   return (m_nextIdx < m_size);
            }

            @Override
            public Field<?> next()
            {
                final Field<?>[] elements = m_elements;
                
                final int idx = m_nextIdx;
                if (idx >= m_size)
                    throw new NoSuchElementException();
                Field<?> elem = elements[idx];
                m_nextIdx = idx + 1;
                m_lastIdx = idx;
                return elem;
            }
            
            @Override
            public void remove()
            {
                final int idx = m_lastIdx;
                if (idx == -1)
                    throw new IllegalStateException();
                FieldSet.this.remove(idx);
                // the following element has moved into the removed slot
                m_nextIdx = idx;
                // Reset so that a second remove without an intervening next throws
                // IllegalStateException.
                m_lastIdx = -1;
            }
        };
    }
    
    @Override
    public Object[] toArray()
    {
        final int size = m_size;
        Object[] result = new Object[size];
        System.arraycopy(m_elements, 0 /* srcPos */, result, 0 /* dstPos */, size);
        return result;
    }
    
    @Override
    public <T> T[] toArray(T[] result)
    {
        final int size = m_size;
        if (result.length < size)
            result = Arrays.copyOf(result, size);
        
        System.arraycopy(m_elements, 0 /* srcPos */, result, 0 /* dstPos */, size);
        if (size < result.length)
            result[size] = null;
        
        return result;
    }

    @Override
    public boolean add(Field<?> obj)
    {
        if (find(obj) != -1)
            return false;
        
        Field<?>[] elements = m_elements;
        int size = m_size;
        if (elements.length == size)
        {   m_elements = elements = Arrays.copyOf(elements, (size != 0)? size + size : 5);
        }
        
        elements[size] = obj;
        m_size = size + 1;
        return true;
    }

    @Override
    public boolean remove(Object obj)
    {
        int idx = find((Field<?>)obj);
        if (idx == -1)
            return false;
        
        remove(idx);
        return true;
    }

    @Override
    public void clear()
    {
        Arrays.fill(m_elements, 0 /* fromIndex */, m_size /* toIndex */, null /* obj */);
        m_size = 0;
    }
    
    /**
     * The index follows insertion order, shifted down by earlier removals.
     */
    public Field<?> get(int idx)
    {
        if ((idx < 0) || (idx >= m_size))
            throw new IndexOutOfBoundsException();
        return m_elements[idx];
    }
    
    /**
     * The new Field is built first, so a null value on a non-nullable column throws before the set
     * changes. Example: put(c, 1) and then put(c, 2) returns 1 and keeps the field at the same
     * index. Null is returned both when the column was absent and when its old value was null.
     */
    public <T> T put(Column<T> column, T value)
    {
        Field<?>[] elements = m_elements;
        int size = m_size;
        
        Field<T> field = new Field<>(column, value);
        
        for (int idx = 0; idx < size; ++idx)
        {
            Field<?> obj = elements[idx];
            if (obj.getColumn() == column)
            {
                T old = obj.getValue(column);
                elements[idx] = field;
                return old;
            }
        }
        
        if (elements.length == size)
        {   this.m_elements = elements = Arrays.copyOf(elements, (size != 0)? size + size : 5);
        }
        
        elements[size] = field;
        this.m_size = size + 1;
        return null;
    }
    
    /**
     * Returns null both for an absent column and for a stored null value; containsKey tells these
     * two cases apart.
     */
    public <T> T get(Column<T> column)
    {
        Field<?>[] elements = m_elements;
        int size = m_size;
        
        for (int idx = 0; idx < size; ++idx)
        {
            Field<?> obj = elements[idx];
            if (obj.getColumn() == column)
            {
                return obj.getValue(column);
            }
        }
        return null;
    }
    
    public boolean containsKey(Column<?> column)
    {
        Field<?>[] elements = m_elements;
        int size = m_size;
        
        for (int idx = 0; idx < size; ++idx)
        {
            Field<?> obj = elements[idx];
            if (obj.getColumn() == column)
                return true;
        }
        return false;
    }
    
    /**
     * Uses the default capacity of 10.
     */
    public static <T> FieldSet singleton(Column<T> column, T value)
    {
        FieldSet set = new FieldSet();
        set.put(column, value);
        return set;
    }
    
    /**
     * Matches through Field.equals, that is by column identity, and returns the index or -1.
     */
    private int find(Field<?> key)
    {
        if (key == null)
            throw new NullPointerException("null elements not permitted");
        
        final Field<?>[] elements = m_elements;
        final int size = m_size;
        for (int idx = 0; idx < size; ++idx)
        {   if (elements[idx].equals(key))
                return idx;
        }
        return -1;
    }
    
    /**
     * Example: with size 3, remove(0) lowers the size to 2, moves elements 1 and 2 into slots 0
     * and 1, and nulls slot 2.
     */
    private void remove(int idx)
    {
        final Field<?>[] elements = m_elements;
        int size = --m_size;
        for (; idx < size; ++idx)
            elements[idx] = elements[idx + 1];
        elements[idx] = null;
    }
    
    /**
     * Never written to, because add and put replace it before storing anything.
     */
    private static final Field<?>[] EMPTY = new Field<?>[0];
}
