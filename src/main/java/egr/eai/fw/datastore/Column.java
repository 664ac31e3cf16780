package egr.eai.fw.datastore;

/**
 * A column in a relational table.
 *
 * @param <T> the type of the values that can be stored in this column.
 */
public abstract class Column<T>
{
    protected Column()
    {
    }
    
    /**
     * Columns are equal only if they are the same instance. Field and FieldSet compare columns
     * with == and rely on this.
     */
    @Override
    public final boolean equals(Object obj)
    {   return (this == obj);
    }
    
    @Override
    public final int hashCode()
    {   return System.identityHashCode(this);
    }
    
    /**
     * Returns the identifier of the column.
     * @return the identifier
     */
    public abstract String getName();
    
    /**
     * Returns the position of the column within the table.
     * @return the position
     */
    public abstract int getPosition();
    
    /**
     * Returns the type of the values that can be stored in this column.
     * @return the type
     */
    public abstract Class<T> getType();
    
    /**
     * Returns the rank of the column.
     * <p>
     * The rank of a column is a small number between {@code 0} and {@link #MAX_RANK}.
     * 
     * @return the rank
     */
    public abstract int getRank();
    
    /**
     * Inclusive upper bound for getRank(); valid ranks run from 0 to 9.
     */
    public static final int MAX_RANK = 9;
    
    public abstract boolean isNullable();
    
    public abstract boolean isSerial();
}
