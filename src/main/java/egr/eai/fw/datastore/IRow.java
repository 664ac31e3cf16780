/*
 * Typed access to a single row's column values; the Field overload of setValue unpacks the column
 * and value and delegates.
 */
package egr.eai.fw.datastore;

public interface IRow
{
    <T> T getValue(Column<T> column);
    
    <T> void setValue(Column<T> column, T value)
    throws InvalidFieldValueException;
    
    default <T> void setValue(Field<T> field)
    throws InvalidFieldValueException
    {
        setValue(field.getColumn(), field.getValue());
    }
}
