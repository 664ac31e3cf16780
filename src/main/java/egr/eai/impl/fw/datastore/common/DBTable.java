/*
 * Base class for concrete tables. It holds the database and the table description, and answers
 * primary-key and value-slot queries from that description. For subclasses it provides helpers
 * that validate supplied values and draw serial values from the meta database when rows are
 * inserted or updated. Every abstract data operation takes a DSTransaction. Value indices map a
 * column position to that column's slot in row data, which leaves out the row ID column.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.Index;
import egr.eai.fw.datastore.InvalidFieldValueException;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.fw.datastore.UnknownColumnException;
import egr.generic.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Representation of a table in the {@code eai-fw} relational database.
 *
 * @param   <RID> The type of the unique <i>row ID</i> associated with each table entry.
 *
 * @see TableData
 */
public abstract class DBTable<RID extends Number & Comparable<RID>>
    extends AbstractTable<RID>
{
    /**
     * The value index array is computed once here from the description's column list and never
     * changes afterward.
     */
    protected DBTable(Database db, TableData<RID> data)
    {
        super(data.getName());
        assert db != null;
        assert data != null;
        m_db = db;
        m_data = data;
        m_valueIndices = computeValueIndices(data);
    }

    @Override
    public abstract ImmutableList<? extends DBColumn<?>> getColumns();

    @Override
    public abstract DBColumn<RID> getRowIdColumn();

    @Override
    public abstract ImmutableList<? extends DBColumn<?>> getValueColumns();

    /**
     * Returns whether the given column is among the primary key columns of this table.
     *
     * @param   column The column to check.
     *
     * @return  Whether the given column is among the primary key columns of this table.
     */
    public boolean isPrimaryKeyColumn(Column<?> column)
    {
        return m_data.isPrimaryKeyColumn(column);
    }

    @Override
    public abstract  <T> DBColumn<T> getColumn(String name, Class<T> type)
        throws UnknownColumnException, ColumnTypeMismatchException;

    @Override
    public abstract DBColumn<?> getColumn(String name);

    /**
     * The {@link Database} containing this table.
     *
     * @return  The {@link Database} containing this table.
     */
    public final Database getDatabase()
    {
        return m_db;
    }

    /**
     * Returns the data store to which this table is bound.
     *
     * @return  The data store to which this table is bound.
     */
    public DataStore getDataStore()
    {
        return m_db.getDataStore();
    }

    /**
     * Returns the index for the specified column in data rows (i.e., row data).
     *
     * @param   column The column of interest.
     *
     * @return  The index for the specified column in data rows (i.e., row data).
     */
    public final int getValueIndex(DBColumn<?> column)
    {
        // The array was filled in list order, so this requires getPosition to equal the column's
        // index in the description's column list. The row ID column yields -1, and a position past
        // the column count throws ArrayIndexOutOfBoundsException.
        return m_valueIndices[column.getPosition()];
    }

    protected abstract <T> DBColumn<T> checkColumn(Column<T> column);

    protected abstract Row<RID> lookup(DSTransaction transaction, long rowId)
        throws TransientDataStoreException, DataStoreAccessException;

    protected abstract Row<RID> lookup(DSTransaction transaction, RID rowId)
        throws TransientDataStoreException, DataStoreAccessException;

    protected abstract <T> ResultSet<?> lookup(DSTransaction transaction, Column<T> column, T value)
        throws NoIndexException, TransientDataStoreException, DataStoreAccessException;

    protected abstract ResultSet<?> lookup(DSTransaction transaction, FieldSet key)
        throws NoIndexException, TransientDataStoreException, DataStoreAccessException;

    protected abstract ResultSet<?> lookupAll(DSTransaction transaction)
        throws TransientDataStoreException, DataStoreAccessException;

    protected abstract FieldSet insert(DSTransaction transaction, FieldSet values)
        throws InvalidFieldValueException, ConstraintViolationException,
               TransientDataStoreException, DataStoreAccessException;

    protected abstract int update(DSTransaction transaction, FieldSet filter, FieldSet values)
        throws NoIndexException, InvalidFieldValueException, ConstraintViolationException,
               TransientDataStoreException, DataStoreAccessException;

    protected abstract int delete(DSTransaction transaction, FieldSet filter)
        throws NoIndexException, TransientDataStoreException, DataStoreAccessException;

    protected abstract void forEach(DSTransaction transaction, Consumer<? super Row<RID>> action)
        throws TransientDataStoreException, DataStoreAccessException;

    protected abstract void remove(DSTransaction transaction)
        throws TransientDataStoreException, DataStoreAccessException;

    /**
     * A non-serial row ID must be supplied by the caller. A serial one must not be supplied: the
     * next serial value is fetched and also recorded in generated so the caller can report it.
     */
    protected final RID getRowIdForInsert(FieldSet values, FieldSet generated)
        throws InvalidFieldValueException, DataStoreAccessException
    {
        Number rowId;
        var rowIdColumn = getRowIdColumn();
        if (!rowIdColumn.isSerial())
        {
            rowId = values.get(rowIdColumn);
            if (rowId == null)
            {
                throw new InvalidFieldValueException(
                    "value required for column '%s'", rowIdColumn.getName());
            }
        }
        else
        {
            if (values.containsKey(rowIdColumn))
            {
                throw new InvalidFieldValueException(
                    "value specified for serial column '%s'", rowIdColumn.getName());
            }
            // nextSerial runs only after the containsKey check passes, so a rejected insert draws
            // no serial value.
            rowId = (Number) getDataStore().getMetaDatabase().nextSerial(this, rowIdColumn);
            generated.put(rowIdColumn, (RID) rowId);
        }
        return (RID) rowId;
    }

    /**
     * Applies the same rules as getRowIdForInsert to any column, except that a null value is
     * accepted for a nullable column. For a serial column the value is tested against null, not
     * with containsKey.
     */
    protected final <T> T getValueForColumn(FieldSet values, DBColumn<T> column, FieldSet generated)
        throws InvalidFieldValueException, DataStoreAccessException
    {
        T value = values.get(column);
        if (!column.isSerial())
        {
            if (value == null && !column.isNullable())
            {
                throw new InvalidFieldValueException(
                    "value required for column '%s'", column.getName());
            }
        }
        else
        {
            if (value != null)
            {
                throw new InvalidFieldValueException(
                    "value specified for serial column '%s'", column.getName());
            }
            // The generated value is both returned for the row and put in generated for reporting.
            value = getDataStore().getMetaDatabase().nextSerial(this, column);
            generated.put(column, value);
        }
        return value;
    }

    /**
     * Only checks the values and never changes them, failing on the first field that targets the
     * row ID, a primary key or a serial column. The checks run in that order, so a serial row ID
     * column reports the row ID message.
     */
    protected final void validateValuesForUpdate(FieldSet values)
        throws InvalidFieldValueException
    {
        var rowIdColumn = getRowIdColumn();
        for (var field : values)
        {
            var column = field.getColumn();
            if (column == rowIdColumn)
            {
                throw new InvalidFieldValueException("cannot update row ID column");
            }
            if (isPrimaryKeyColumn(column))
            {
                throw new InvalidFieldValueException("cannot update primary key column");
            }
            if (column.isSerial())
            {
                throw new InvalidFieldValueException("cannot update serial column");
            }
        }
    }

    /**
     * Columns are matched to the row ID column by identity. For example, with columns [$row_id, a,
     * b], where $row_id is the row ID column, the result is {-1, 0, 1}, so row data holds one
     * entry fewer than the column list.
     */
    private static short[] computeValueIndices(TableData<?> data)
    {
        var columns = data.getColumns();
        var rowIdColumn = data.getRowIdColumn();
        int size = columns.size();
        short[] array = new short[size];
        short j = 0;
        for (int i = 0; i < size; i++)
        {
            var column = columns.get(i);
            array[i] = column == rowIdColumn ? -1 : j++;
        }
        return array;
    }

    /**
     * Keys each index by the set of table columns it covers, found by name through columnsByName.
     * The set is sorted, so the column order inside the index does not affect the key.
     * ColumnSet.equals compares two sets element by element by identity, so lookup keys must be
     * built from the same column instances.
     */
    protected static <COL extends DBColumn<?>, IDX extends Index>
    Map<Set<COL>, IDX> buildIndicesByColumnsMap(
        Map<String, COL> columnsByName, List<IDX> indices)
    {
        var map = new HashMap<Set<COL>, IDX>(indices.size());
        // Order matters only for ties over the same column set: of two equally unique indices the
        // earlier one is kept, and a later unique index replaces an earlier non-unique one.
        for (var idx : indices)
        {
            var idxColumns = idx.getIndexColumns();
            @SuppressWarnings("rawtypes")
            var cols = new ColumnSet<COL>(idxColumns.size());
            for (var idxColumn: idxColumns)
            {
                cols.add(columnsByName.get(idxColumn.getName()));
            }
            // Prefer a unique index when several cover the same columns.
            map.merge(cols, idx, (idx1, idx2) ->
                (!idx1.isUnique() && idx2.isUnique()) ? idx2 : idx1);
        }
        return map;
    }

    private final Database m_db;
    private final TableData<RID> m_data;
    /**
     * Indexed by column position: -1 marks the row ID column, and any other entry is a slot in row
     * data.
     */
    private final short[] m_valueIndices;
}
