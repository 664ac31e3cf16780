/*
 * Pairs a column with a value and takes its identity from the column alone, so two fields on the
 * same column are equal whatever their values; FieldSet relies on this to hold at most one field
 * per column.
 */
package egr.eai.fw.datastore;

import egr.generic.NullArgumentException;

/**
 * Represents a relational column value pair.
 *
 * @param <T> the type of the value.
 */
public final class Field<T>
{
    private final Column<T> m_column;
    private final T         m_value;
    
    public Field(Column<T> column, T value)
    {
        if (column == null)
            throw new NullArgumentException("column");
        if ((value == null) && !column.isNullable())
            throw new NullArgumentException("value");
        
        m_column = column;
        m_value = value;
    }
    
    /**
     * Compares columns by identity and ignores the values, which matches hashCode, since
     * Column.hashCode is the identity hash.
     */
    @Override
    public boolean equals(Object o)
    {   if (!(o instanceof Field<?>))
            return false;
        
        Field<?> f = (Field<?>)o;
        return (m_column == f.m_column);
    }
    
    @Override
    public int hashCode()
    {   return m_column.hashCode();
    }
    
    public Column<T> getColumn()
    {   return m_column;
    }
    
    public T getValue()
    {   return m_value;
    }
    
    // the identity check on the column makes the unchecked cast safe
    @SuppressWarnings("unchecked")
    <T2> T2 getValue(Column<T2> column)
    {
        // Callers pass the field's own column, so any other column is a programming error and
        // fails with AssertionError.
        if (m_column != column)
            throw new AssertionError();
        return (T2)m_value;
    }
    
    /**
     * Overload chosen at compile time when the argument is statically a Field; it applies the same
     * column-identity test as equals(Object).
     */
    boolean equals(Field<?> f)
    {   return (m_column == f.m_column);
    }
}
