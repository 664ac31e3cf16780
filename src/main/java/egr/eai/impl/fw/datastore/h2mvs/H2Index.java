package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.Field;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.Index;
import egr.eai.fw.datastore.IndexColumn;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStoreException;
import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Index whose entries live in one MVMap of the table's data store. RID is the type of the table's
 * row IDs. The map is opened lazily and cached in m_map.
 */
abstract class H2Index<RID extends Number & Comparable<RID>,KeyT,ValueT> extends Index {

    /**
     * Create the index implementation fitting the index definition.
     * @param table The table the index belongs to.
     * @param indexData The index definition.
     * @return A new H2Index object.
     */

    static <RID extends Number & Comparable<RID>> H2Index<RID, ?, ?> newInstance(H2Table<RID> table, IndexData indexData) {
        // Choice of implementation: a unique index on one non-nullable column uses
        // UniqueSingleColumnIndex. Any other unique index uses UniqueMultiColumnIndex. Non-unique
        // indexes are split by column count alone.
        List<IndexColumn> indexColumns = indexData.getIndexColumns();
        if (indexData.isUnique()) {
            // We use MultiColumnIndex for unique indices on nullable columns
            // so as to uniformly apply the null-duplicates tolerating uniqueness specification.
            if (indexColumns.size() != 1)
                return new UniqueMultiColumnIndex<>(table, indexData);
            H2Column<?> column = table.getColumn(indexColumns.get(0).getName());
            if (column.isNullable())
                return new UniqueMultiColumnIndex<>(table, indexData);
            return new UniqueSingleColumnIndex<> (table, indexData, column);
        }
        if (indexColumns.size() != 1)
            return new NonUniqueMultiColumnIndex<>(table, indexData);
        H2Column<?> column = table.getColumn(indexColumns.get(0).getName());
        assert column != null;
        return new NonUniqueSingleColumnIndex<>(table, indexData, column);
    }

    ImmutableList<H2Column<?>> getColumns() {
        return m_columns;
    }

    abstract <T> Set<RID> lookup(H2Column<T> column, T value) throws DataStoreAccessException;

    @SuppressWarnings("unused")
    abstract Set<RID> lookup(FieldSet input) throws DataStoreAccessException;

    @SuppressWarnings("unused")
    abstract void insert(RID rowId, Object[] tuple, UndoLog txLog) throws ConstraintViolationException, DataStoreAccessException;

    @SuppressWarnings("unused")
    abstract void update(RID rowId, Object[] oldTuple, Object[] newTuple, UndoLog txLog) throws ConstraintViolationException, DataStoreAccessException;

    @SuppressWarnings("unused")
    abstract void delete(RID rowId, Object[] tuple, UndoLog txLog) throws DataStoreAccessException;

    /**
     * Opens without creating, so an index whose map was never created removes nothing. The cache
     * is cleared first, so a later openMap() creates a new empty map instead of reusing the
     * removed one.
     */
    final void remove() throws DataStoreAccessException {
        try {
            MVMap<KeyT, ValueT> map = openMap(false);
            if (map != null) {
                m_map = null;
                m_table.getDataStore().removeMap(map);
            }
        }
        catch (MVStoreException ex) {
            throw new DataStoreAccessException(ex, "failed to remove map for %s", getMapName());
        }
    }

    /**
     * Retrieve the table on which this index was defined.
     * @return An H2Table object.
     */

    protected final H2Table<RID> getTable() {
        return m_table;
    }

    /**
     * Open the MVMap for this index.
     * <p>
     * The map is created if it does not exist yet.
     * @return An MVMap object.
     */

    protected final MVMap<KeyT, ValueT> openMap() {
        return openMap(true);
    }

    /**
     * Returns the name of the index's map.
     * @return A non-<code>null</code> string object.
     */

    protected final String getMapName() {
        // Format: "index " + database map-name prefix + "$" + quoted table name + "$" + quoted
        // index name. Both names go through quoteMapNameElement before being joined by '$'.
        return "index "+m_table.getDatabase().getMapNamePrefix()+"$"+Database.quoteMapNameElement(m_table.getName())+"$"+Database.quoteMapNameElement(getName());
    }

    /**
     * Returns the data type to use for the key of the map used by the index.
     * @return A non-<code>null</code> DataType object.
     */

    protected abstract DataType<KeyT> getMapKeyDataType();

    /**
     * Returns the data type to use for the value of the map used by the index.
     * @return A non-<code>null</code> DataType object.
     */

    protected abstract DataType<ValueT> getMapValueDataType();

    /**
     * Checks that COLUMN belongs to the table this index belongs to, and return it.
     * @param column An H2Column object.
     * @return The input object - but, typed as H2Column<T>.
     * 
     * @param <T> The type of values of the column.
     */

    @SuppressWarnings("unchecked")
    protected final <T> H2Column<T> checkColumn(Column<T> column) {
        H2Column<T> c = (H2Column<T>)column;
        // The column must be the very object the table holds under that name. This is checked only
        // when assertions are enabled; otherwise the cast is unchecked.
        assert m_table.getColumn(column.getName()) == column;
        return c;
    }

    /**
     * Returns the RIDs of rows with the value of the given field in the indicated
     * (indexed, of course) column.
     * 
     * @param <T> The type of the values of the column.
     * @param nf The field giving the column to use and the value to search for.
     * @return The set of RIDs.
     * @throws DataStoreAccessException A problem occurred.
     */

    protected final <T> Set<RID> lookup(Field<T> nf) throws DataStoreAccessException {
        H2Column<T> column = checkColumn(nf.getColumn());
        return lookup(column, nf.getValue());
    }

    /**
     * For a multi-column index, retrieve the value of the set of given fields, in the order indicated in the index definition.
     * @param input An FieldSet object providing values for all columns.
     * @return An array object.
     */

    protected final Object[] getMultiColumnIndexValues(FieldSet input) {
        // The input must hold exactly the index columns. The array size comes from the input, not
        // the index. A null value is accepted only when the column is actually present as a key.
        int columnCount = input.size();
        List<H2Column<?>> columns = getColumns();
        assert columns.size() == columnCount;
        Object[] values = new Object[columnCount];
        for (int idx = 0; idx < columnCount; ++idx) {
            H2Column<?> c = columns.get(idx);
            values[idx] = input.get(c);
            assert values[idx] != null || input.containsKey(c);
        }
        return values;
    }

    /**
     * For a multi-column index, retrieve the values of a row, in the order
     * indicated in the index definition.
     * <p>
     * A column without a value index in the table takes TABLE_ROW_ID.
     * 
     * @param tableRowId The row ID.
     * @param values The values of the row.
     * @return An array object.
     */

    protected final Object[] getMultiColumnIndexValues(RID tableRowId, Object[] values) {
        List<H2Column<?>> columns = getColumns();
        int columnCount = columns.size();
        Object[] indexValues = new Object[columnCount];
        H2Table<RID> table = m_table;
        for (int idx = 0; idx < columnCount; ++idx) {
            H2Column<?> c = columns.get(idx);
            int i = table.getValueIndex(c);
            // A column with no slot in the value array (index -1) takes the row ID as its value.
            // Each value is then cast through the column's data type.
            Object v = i != -1 ? values[i] : tableRowId;
            indexValues[idx] = c.getDataType().cast(v);
        }
        return indexValues;

    }

    /**
     * Returns the data type for the key of a single-column index.
     * @param <T> The type of the key column, and index entry key.
     * @param index An IndexData object.
     * @param column The column to use.
     * @return A non-<code>null</code> DataType object of the right type of the column.
     */

    protected static <T> DataType<T> getSingleColumnIndexKeyDataType(IndexData index, H2Column<T> column) {
        // Only the first index column is used; callers pass a one-column index.
        assert index.getIndexColumns().size() == 1;
        assert column != null;
        IndexColumn ic = index.getIndexColumns().get(0);
        return getIndexColumnType(column, ic.isAscending(), ic.isNullsFirst());
    }

    /**
     * The key type of a multi-column index.
     * 
     * @param <RID> The type of the physical tuple ID.
     */

    protected static final class MultiColumnKeyType<RID extends Number & Comparable<RID>> extends ObjectArrayDataType {
        /**
         * One component type per index column, in index-definition order. Each carries that
         * column's own direction and null placement.
         */
        MultiColumnKeyType(H2Table<RID> table, Index index) {
            super(getIndexColumnTypes(table, index));
        }

        private static <RID extends Number & Comparable<RID>> DataType<?>[] getIndexColumnTypes(H2Table<RID> table, Index index) {
            List<IndexColumn> iColumns = index.getIndexColumns();
            final int size = iColumns.size();
            DataType<?>[] types = new DataType<?>[size];
            for (int idx = 0; idx < size; ++idx)
                types[idx] = getIndexColumnType(table, iColumns.get(idx));
            return types;
        }
    }

    protected H2Index(H2Table<RID> table, IndexData indexData) {
        super(indexData.getName(), indexData.getIndexColumns(), indexData.isUnique());
        assert table != null;
        m_table = table;
        m_columns = getTableColumns(table, indexData.getIndexColumns());
    }

    /**
     * Filled lazily and cleared by remove(). Two threads racing through openMap(boolean) may both
     * call the data store's openMap; the last assignment wins.
     */
    private volatile MVMap<KeyT, ValueT> m_map;

    /**
     * With create false, a map missing from the store yields null and is not created.
     */
    private MVMap<KeyT, ValueT> openMap(boolean create) {
        MVMap<KeyT, ValueT> map = m_map;
        if (map == null) {
            H2DataStore ds = m_table.getDataStore();
            String mapName = getMapName();
            if (!create && !ds.hasMap(mapName))
                return null;
            map = ds.openMap(mapName, getMapKeyDataType(), getMapValueDataType());
            m_map = map;
        }
        return map;
    }

    private static <RID extends Number & Comparable<RID>> DataType<?> getIndexColumnType(H2Table<RID> table, IndexColumn iColumn) {
        H2Column<?> column = table.getColumn(iColumn.getName());
        return getIndexColumnType(column, iColumn.isAscending(), iColumn.isNullsFirst());
    }

    /**
     * Nullable columns with ascending == nullsFirst get ReverseNullOrderType. Other descending
     * columns get DescendingOrderType, which negates every comparison, nulls included. Ascending
     * columns, and non-nullable columns in ascending order, keep the column's own type.
     */
    private static <T> DataType<T> getIndexColumnType(H2Column<T> column, boolean ascending, boolean nullsFirst) {
        DataType<T> type = column.getDataType();
        if (column.isNullable() && ascending == nullsFirst)
            type = new ReverseNullOrderType<>(type, ascending);
        else if (!ascending)
            type = new DescendingOrderType<>(type);
        return type;
    }

    private static ImmutableList<H2Column<?>> getTableColumns(H2Table<?> table, List<IndexColumn> indexColumns) {
        ArrayList<H2Column<?>> list = new ArrayList<>(indexColumns.size());
        for (IndexColumn ic : indexColumns)
            list.add(table.getColumn(ic.getName()));
        return Immutable.copy(list);
    }

    private final H2Table<RID> m_table;

    private final ImmutableList<H2Column<?>> m_columns;

    /**
     * Everything except compare delegates to the base type, so the stored bytes match the base
     * type. Only the key order changes, and with it which existing map contents are valid.
     */
    private static abstract class NonDefaultOrderType<T> implements DataType<T> {
        @Override public final T as(Object o) { return m_baseType.as(o); }

        @Override public final T cast(Object o) { return m_baseType.cast(o); }

        @Override public final T[] newArray(int size) { return m_baseType.newArray(size); }

        @Override public final int estimateSize(T obj) { return m_baseType.estimateSize(obj); }

        @Override public final void write(WriteBuffer buff, T obj) { m_baseType.write(buff, obj); }

        @Override public final T read(ByteBuffer buff) { return m_baseType.read(buff); }

        @Override public final T copy(T obj) { return m_baseType.copy(obj); }

        final DataType<T> m_baseType;

        NonDefaultOrderType(DataType<T> baseType) {
            assert baseType != null;
            m_baseType = baseType;
        }
    }

    private static final class DescendingOrderType<T> extends NonDefaultOrderType<T> {
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DescendingOrderType<?>))
                return false;
            DescendingOrderType<?> t = (DescendingOrderType<?>)obj;
            // Equal when the base types are equal, which keeps equals consistent with hashCode.
            return m_baseType.equals(t.m_baseType);
        }
        @Override public int compare(T a, T b) { return -m_baseType.compare(a, b); }
        @Override public int hashCode() { return DescendingOrderType.class.hashCode() * 31 + m_baseType.hashCode(); }
        DescendingOrderType(DataType<T> baseType) { super(baseType); }
    }

    private static final class ReverseNullOrderType<T> extends NonDefaultOrderType<T> {
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReverseNullOrderType<?>))
                return false;
            ReverseNullOrderType<?> t = (ReverseNullOrderType<?>)obj;
            // Direction takes part in equality because it selects which comparisons are flipped.
            return m_ascending == t.m_ascending && m_baseType.equals(t.m_baseType);
        }

        @Override
        public int hashCode() {
            return (ReverseNullOrderType.class.hashCode() * 31 + Boolean.hashCode(m_ascending)) * 31 + m_baseType.hashCode();
        }

        @Override
        public int compare(T a, T b) {
            int cp = m_baseType.compare(a, b);
            // Ascending: only comparisons involving a null are negated. With a=null, b=5, the base
            // result flips while 3 vs 5 keeps its order. Descending: only comparisons between two
            // non-null values are negated, so non-null values sort descending and nulls keep the
            // base type's placement.
            if ((a == null || b == null) == m_ascending)
                cp = -cp;
            return cp;
        }

        ReverseNullOrderType(DataType<T> baseType, boolean ascending) {
            super(baseType);
            m_ascending = ascending;
        }
        private final boolean m_ascending;
    }

}
