/*
 * Stores one table's rows in an H2 MVStore map from row ID to an Object[] of value-column values,
 * and keeps the table's secondary indices in step with it. Reads, inserts, updates and deletes all
 * go through one lazily opened map held in m_map. Pattern lookups use the row ID directly or an
 * index whose column set matches the pattern exactly. Each write logs every map and index change
 * in an UndoLog, and the public entry points replay that log when a DataStoreException escapes.
 * The integer or long row-ID type is chosen in newInstance from the row-ID column's class.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.Field;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.fw.datastore.InvalidFieldValueException;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.UnknownColumnException;
import egr.eai.impl.fw.datastore.common.ColumnData;
import egr.eai.impl.fw.datastore.common.ColumnSet;
import egr.eai.impl.fw.datastore.common.DBTable;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;
import egr.eai.impl.fw.datastore.common.TableData;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.SortedArrayMap;
import egr.generic.Util;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

final class H2Table<RID extends Number & Comparable<RID>> extends DBTable<RID> {

    // Fundamental structure.
    private final ImmutableList<H2Column<?>> m_columns;
    private final H2Column<RID> m_rowIdColumn;
    /**
     * The columns other than the row ID, in the same order as the slots of each stored Object[]
     * value.
     */
    private final ImmutableList<H2Column<?>> m_valueColumns;
    private final Map<String, H2Column<?>> m_columnMap;
    private final RowIdType<RID> m_rowIdType;
    /**
     * Built from m_valueColumns, so slot i of a stored array is encoded with the data type of
     * m_valueColumns.get(i).
     */
    private final ObjectArrayDataType m_valueDataType;
    private final ImmutableList<H2Index<RID, ?, ?>> m_indices;
    /**
     * Keyed by the exact set of columns an index covers, so a lookup must name precisely that set,
     * not a subset or superset.
     */
    private final Map<Set<H2Column<?>>, H2Index<RID, ?, ?>> m_indicesByColumns;
    /**
     * Used by checkColumn to reject columns that belong to another table.
     */
    private final ColumnSet<H2Column<?>> m_columnSet;
    /**
     * Null until openMap first runs and again after remove; volatile so a map opened on one thread
     * is seen by others.
     */
    private volatile MVMap<RID, Object[]> m_map;


    private H2Table(Database database, TableData<RID> data, RowIdType<RID> rowIdType) {
        super(database, data);
        assert rowIdType != null;

        // The constructor builds the column lists before the indices, because H2Index.newInstance
        // receives this table while it is still being constructed.
        List<ColumnData<?>> columns = data.getColumns();
        ColumnData rowIdColumn = data.getRowIdColumn();
        int nColumns = columns.size();
        H2Column<?>[] cols = new H2Column<?>[nColumns];
        H2Column<RID> rowIdCol = null;
        // Exactly one column is the row ID, so the value columns number one fewer than all
        // columns.
        H2Column<?>[] valueCols = new H2Column<?>[nColumns - 1];
        int nValueColumns = 0;
        Map<String, H2Column<?>> columnMap = new SortedArrayMap<>(nColumns);
        for ( int i = 0; i < nColumns; ++i ) {
            ColumnData cd = columns.get(i);
            assert cd.getPosition() == i;

            H2Column<?> column = new H2Column<>(cd);
            cols[i] = column;

            if ( cd == rowIdColumn ) {
                // Only the row-ID column is retyped to its declared field type, giving it the
                // H2Column<RID> type.
                rowIdCol = column.tryWithFieldType(rowIdColumn.getType());
            }
            else {
                valueCols[nValueColumns++] = column;
            }

            columnMap.put(column.getName(), column);
        }

        assert rowIdCol != null;
        assert nValueColumns == nColumns - 1;
        assert columnMap.size() == nColumns;

        m_columns = Immutable.wrap(cols);
        m_rowIdColumn = rowIdCol;
        m_valueColumns = Immutable.wrap(valueCols);
        m_columnMap = columnMap;
        m_rowIdType = rowIdType;
        // Must run after m_valueColumns is set, since the value encoder follows that order.
        m_valueDataType = new ObjectArrayDataType(getColumnDataTypes(m_valueColumns));

        Function<? super IndexData,? extends H2Index<RID,?,?>> mapper = indexData -> {
            return H2Index.newInstance(this, indexData);
        };
        m_indices = Immutable.map(data.getIndices(), mapper);
        m_indicesByColumns = buildIndicesByColumnsMap(m_columnMap, m_indices);
        m_columnSet = new ColumnSet<>(m_columns);
    }

    @SuppressWarnings("unchecked")
    static H2Table<?> newInstance(Database database, TableData<?> data) {
        // The row-ID column's Java class selects the RowIdType; only Integer and Long are handled
        // and any other class raises AssertionError.
        Class<?> rowIdType = data.getRowIdColumn().getType();
        if ( rowIdType == Integer.class ) {
            return new H2Table<>(database, (TableData<Integer>) data, IntegerRowIdType.INSTANCE);
        }
        else if ( rowIdType == Long.class ) {
            return new H2Table<>(database, (TableData<Long>) data, LongRowIdType.INSTANCE);
        }
        else {
            throw new AssertionError(rowIdType);
        }
    }

    @Override
    public ImmutableList<H2Column<?>> getColumns() {
        return m_columns;
    }

    @Override
    public H2Column<RID> getRowIdColumn() {
        return m_rowIdColumn;
    }

    @Override
    public ImmutableList<H2Column<?>> getValueColumns() {
        return m_valueColumns;
    }

    @Override
    public ImmutableList<H2Index<RID, ?, ?>> getIndices() {
        return m_indices;
    }

    @Override
    public <T> H2Column<T> getColumn(String name, Class<T> fieldType)
        throws UnknownColumnException, ColumnTypeMismatchException {
        // Unknown names raise UnknownColumnException here, while the one-argument overload below
        // returns null instead.
        H2Column<?> column = m_columnMap.get(name);
        if ( column == null ) {
            throw new UnknownColumnException(this, name);
        }
        return column.withFieldType(fieldType);
    }

    @Override
    public H2Column<?> getColumn(String name) {
        return m_columnMap.get(name);
    }

    RowIdType<RID> getRowIdDataType() {
        return m_rowIdType;
    }

    @Override
    public H2DataStore getDataStore() {
        return (H2DataStore)super.getDataStore();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> H2Column<T> checkColumn(Column<T> column) {
        // The unchecked cast throws ClassCastException for a non-H2Column; an H2Column of another
        // table fails the set check instead.
        H2Column<T> hc = (H2Column<T>)column;
        if ( m_columnSet.contains(hc) ) {
            return hc;
        }
        else {
            throw new IllegalArgumentException("column does not pertain to table");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Row<RID> lookup(DSTransaction txn, long rowId) throws DataStoreAccessException {
        // A long that cannot be held by RID boxes to null and yields no row; with Integer IDs,
        // 3_000_000_000 wraps to -1_294_967_296 and is treated as absent rather than read.
        Number rid = m_rowIdType.box(rowId);
        return rid != null ? lookup(txn, (RID)rid) : null;
    }

    @Override
    protected Row<RID> lookup(DSTransaction txn, RID rowId) throws DataStoreAccessException {
        try {
            Object[] values = openMap().get(rowId);
            // The stored array is copied before it goes into the Row, so changes made through the
            // Row do not touch the array held in the map.
            return values != null ? new Row<>(this, rowId, copyValues(values)) : null;
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException(e, "lookup of row %d in %s failed", rowId, getMapName());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> ResultSet<RID> lookup(DSTransaction txn, Column<T> fromColumn, T keyValue)
        throws NoIndexException, DataStoreAccessException {
        H2Column<T> hfc = checkColumn(fromColumn);
        // Looking up by the row-ID column skips indices and returns at most one row; any other
        // column needs an index over that column alone.
        if ( hfc == getRowIdColumn() ) {
            return ResultSet.wrap(lookup(txn, ((Number)keyValue).longValue()));
        }
        else {
            H2Index<RID,T,?> index = (H2Index<RID,T,?>)findIndex(hfc);
            if ( index != null ) {
                return new RowIdResultSet<>(this, index.lookup(hfc, keyValue));
            }
            else {
                throw new NoIndexException(hfc);
            }
        }
    }

    @Override
    protected ResultSet<RID> lookup(DSTransaction txn, FieldSet pattern)
        throws NoIndexException, DataStoreAccessException {
        return new RowIdResultSet<>(this, lookupRowIds(pattern));
    }

    @Override
    protected ResultSet<RID> lookupAll(DSTransaction txn) throws DataStoreAccessException {
        // Opens, and creates if needed, the map even for a read.
        return new AllRowsResultSet<>(this, openMap());
    }

    @Override
    protected FieldSet insert(DSTransaction txn, FieldSet attributes)
        throws InvalidFieldValueException, ConstraintViolationException, DataStoreAccessException {
        UndoLog undoLog = new UndoLog();
        try {
            return insert(attributes, undoLog);
        }
        catch ( DataStoreException e ) {
            // On failure every change logged so far is undone through Util.gCatchAll before the
            // original exception is rethrown; update and delete below do the same.
            Util.gCatchAll(e, undoLog::undo);
            throw e;
        }
    }

    @Override
    protected int update(DSTransaction txn, FieldSet pattern, FieldSet updates)
        throws NoIndexException, InvalidFieldValueException, ConstraintViolationException, DataStoreAccessException {
        UndoLog undoLog = new UndoLog();
        try {
            return update(pattern, updates, undoLog);
        }
        catch ( DataStoreException e ) {
            Util.gCatchAll(e, undoLog::undo);
            throw e;
        }
    }

    @Override
    protected int delete(DSTransaction txn, FieldSet pattern)
        throws NoIndexException, DataStoreAccessException {
        UndoLog undoLog = new UndoLog();
        try {
            return delete(pattern, undoLog);
        }
        catch ( DataStoreException e ) {
            Util.gCatchAll(e, undoLog::undo);
            throw e;
        }
    }

    @Override
    protected void forEach(DSTransaction txn, Consumer<? super Row<RID>> action)
        throws DataStoreAccessException {
        try {
            MVMap<RID,Object[]> map = openMap();
            // Each row's values are copied before they reach the action.
            for ( Map.Entry<RID,Object[]> entry : map.entrySet() ) {
                action.accept(new Row<>(this, entry.getKey(), copyValues(entry.getValue())));
            }
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException(e, "failed to iterate over %s", getMapName());
        }
    }

    @Override
    protected void remove(DSTransaction txn) throws DataStoreAccessException {
        // Indices are removed before the table map.
        for ( H2Index<RID,?,?> index : m_indices ) {
            index.remove();
        }

        try {
            // Passing false avoids creating a map only to delete it when the table was never
            // written.
            MVMap<RID,Object[]> map = openMap(false);
            if ( map != null ) {
                // The cache is cleared first, so a later openMap reopens or creates the map under
                // the same name.
                m_map = null;
                getDataStore().removeMap(map);
            }
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException(e, "failed to remove map for %s", getMapName());
        }
    }

    Object[] copyValues(Object[] values) {
        return m_valueDataType.copy(values);
    }

    private MVMap<RID,Object[]> openMap() {
        return openMap(true);
    }

    private MVMap<RID,Object[]> openMap(boolean create) {
        // The volatile field is read once into a local so the check and the return see the same
        // reference.
        MVMap<RID,Object[]> map = m_map;
        if ( map == null ) {
            H2DataStore ds = getDataStore();
            String name = getMapName();
            if ( !create && ! ds.hasMap(name) ) {
                return null;
            }

            map = ds.<RID,Object[]>openMap(name, getRowIdDataType(), m_valueDataType);
            m_map = map;
        }

        return map;
    }

    private String getMapName() {
        // For example, prefix P and table T give "table P$" followed by T as returned by
        // Database.quoteMapNameElement.
        return "table " + getDatabase().getMapNamePrefix() + '$' + Database.quoteMapNameElement(getName());
    }

    private Set<H2Column<?>> checkColumns(FieldSet fields) {
        int nfields = fields.size();
        switch ( nfields ) {
            case 0:
                // The 0 and 1 cases avoid allocating a ColumnSet; every field's column is still
                // checked with checkColumn, so a foreign column throws.
                return Collections.emptySet();

            case 1: {
                return Collections.singleton(checkColumn(fields.iterator().next().getColumn()));
            }

            default: {
                Set<H2Column<?>> cols = new ColumnSet<>(nfields);
                for ( Field<?> field : fields ) {
                    cols.add(checkColumn(field.getColumn()));
                }
                return cols;
            }
        }
    }

    private H2Index<RID,?,?> findIndex(H2Column<?> column) {
        // Finds only an index whose column set is exactly this one column.
        return m_indicesByColumns.get(Collections.singleton(column));
    }

    private H2Index<RID,?,?> findIndex(Set<H2Column<?>> columns) {
        return m_indicesByColumns.get(columns);
    }

    private Set<RID> lookupRowIds(FieldSet pattern)
        throws NoIndexException, DataStoreAccessException {
        Set<H2Column<?>> patternColumns = checkColumns(pattern);
        // A pattern whose single column is the row ID is answered from the pattern value itself,
        // with no index and no check that the row exists; update and delete allow for that.
        if ( patternColumns.size() == 1 ) {
            H2Column<RID> rowIdColumn = getRowIdColumn();
            if ( patternColumns.contains(rowIdColumn) ) {
                return Collections.singleton(pattern.get(rowIdColumn));
            }
        }

        // Any other pattern, the empty one included, needs an index over exactly its column set,
        // or NoIndexException is thrown.
        H2Index<RID,?,?> index = findIndex(patternColumns);
        if ( index == null ) {
            throw new NoIndexException(patternColumns);
        }

        return index.lookup(pattern);
    }

    private FieldSet insert(FieldSet attrs, UndoLog undoLog)
        throws InvalidFieldValueException, ConstraintViolationException, DataStoreAccessException {
        FieldSet generatedValues = new FieldSet(0);
        // Values the table generates during insert, such as a row ID, are collected in
        // generatedValues and returned to the caller.
        RID rowId = getRowIdForInsert(attrs, generatedValues);

        ImmutableList<H2Column<?>> vcols = getValueColumns();
        int nvcols = vcols.size();
        Object[] values = new Object[nvcols];
        for ( int i = 0; i < nvcols; ++i ) {
            H2Column<?> col = vcols.get(i);
            values[i] = getValueForColumn(attrs, col, generatedValues);
        }

        try {
            MVMap<RID,Object[]> map = openMap();
            // MVMap.put replaces any existing row, so a duplicate row ID is seen only after it has
            // been overwritten; the old values are logged first so the undo restores that row
            // before the exception is raised.
            Object[] oldValues = map.put(rowId, values);
            if ( oldValues != null ) {
                undoLog.addUpdate(map, rowId, oldValues);
                throw new ConstraintViolationException("non-unique row ID");
            }
            else {
                undoLog.addInsert(map, rowId);
            }
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException(e, "insert of row %d in %s failed", rowId, getMapName());
        }

        // Indices are updated only after the row is stored; an index failure leaves the row insert
        // in the undo log to be rolled back.
        for ( H2Index<RID,?,?> index : m_indices ) {
            index.insert(rowId, values, undoLog);
        }

        return generatedValues;
    }

    private int update(FieldSet where, FieldSet updates, UndoLog undoLog)
        throws NoIndexException, InvalidFieldValueException, ConstraintViolationException, DataStoreAccessException {
        // Updates are validated and their columns checked before any row is located or changed.
        validateValuesForUpdate(updates);

        Set<H2Column<?>> updateColumns = checkColumns(updates);

        // Only indices that cover at least one updated column are collected; the rest keep their
        // entries, since their keys do not change.
        ArrayList<H2Index<RID,?,?>> indicesForUpdate = new ArrayList<>(m_indices.size());
        for ( H2Index<RID,?,?> index : getIndices() ) {
            for ( H2Column<?> hfc : index.getColumns() ) {
                if ( updateColumns.contains(hfc) ) {
                    indicesForUpdate.add(index);
                    break;
                }
            }
        }

        Set<RID> rowIds = lookupRowIds(where);
        int count = 0;
        try {
            MVMap<RID,Object[]> map = openMap();
            for ( RID rowId : rowIds ) {
                Object[] oldValues = map.get(rowId);
                if ( oldValues == null ) {
                    // A missing row is normal when the row ID came straight from the pattern, but
                    // when it came from an index the index and map disagree.
                    if ( isExplicitlySpecifiedRowId(where) ) {   // not a bug
                        continue;
                    }
                    else {
                        throw new InconsistentDataStoreException("row referenced by index not found");
                    }
                }

                // The update is applied to a copy, so the stored array stays untouched until put
                // replaces it.
                Row<RID> update = new Row<>(this, rowId, copyValues(oldValues));
                for ( Field<?> updField : updates ) {
                    update.setValue(updField);
                }

                Object[] newValues = update.getValues();
                Object[] prevValues = map.put(rowId, newValues);
                // The row was read just above in this same pass, so put is expected to return its
                // earlier values.
                if ( prevValues == null ) {
                    throw new AssertionError();
                }

                // The earlier values are logged before the indices change, so undo can restore the
                // row even if an index update fails.
                undoLog.addUpdate(map, rowId, prevValues);
                for ( H2Index<RID,?,?> index : indicesForUpdate ) {
                    index.update(rowId, prevValues, newValues, undoLog);
                }

                ++count;
            }
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException(e, "failed to update %s", getMapName());
        }

        return count;
    }

    int delete(FieldSet pattern, UndoLog undoLog)
        throws NoIndexException, DataStoreAccessException {
        Set<RID> rowIds = lookupRowIds(pattern);
        int count = 0;
        try {
            MVMap<RID,Object[]> map = openMap();
            for ( RID rowId : rowIds ) {
                // remove returns the deleted values, and these are needed to find the row's index
                // entries and to restore the row on undo.
                Object[] values = map.remove(rowId);
                if ( values == null ) {
                    if ( isExplicitlySpecifiedRowId(pattern) ) {   // not a bug
                        continue;
                    }
                    else {
                        throw new InconsistentDataStoreException("row referenced by index not found");
                    }
                }

                undoLog.addDelete(map, rowId, values);
                for ( H2Index<RID,?,?> index : m_indices ) {
                    index.delete(rowId, values, undoLog);
                }

                ++count;
            }

            return count;
        }
        catch ( MVStoreException e ) {
            throw new DataStoreAccessException("failed to remove row from %s", getMapName());
        }
    }

    private boolean isExplicitlySpecifiedRowId(FieldSet fields) {
        // True only when the pattern names the row-ID column and nothing else, the case in which
        // lookupRowIds returns the ID without consulting the map.
        return fields.size() == 1 && fields.containsKey(getRowIdColumn());
    }

    /**
     * Returns one data type per column, in list order.
     */
    private static DataType<?>[] getColumnDataTypes(List<H2Column<?>> columns) {
        int size = columns.size();
        DataType<?>[] types = new DataType<?>[size];
        for ( int i = 0; i < size; ++i ) {
            types[i] = columns.get(i).getDataType();
        }
        return types;
    }
}
