/*
 * Reports that a column was accessed with a type other than its declared one, naming both types
 * and the column.
 */
package egr.eai.fw.datastore;

public class ColumnTypeMismatchException
extends SchemaException
{
    private static final long serialVersionUID = -5677985104326965064L;
    
    public ColumnTypeMismatchException(Column<?> column, Class<?> type)
    {   super("expected type '%s' for column '%s', but actual type is '%s'",
                type.getSimpleName(), column.getName(), column.getType().getSimpleName());
    }
}
