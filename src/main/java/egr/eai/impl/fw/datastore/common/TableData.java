/*
 * Holds one table's definition: its columns, the row id column, the indices and the derived
 * primary key columns, with RID being Integer or Long to match the row id column's type.
 * newInstance picks RID from the row id column's runtime type and calls the constructor, which
 * checks the builder's invariants with assertions, copies the lists, builds a name-to-column map
 * and separates the value columns from the row id column. Lookups by name go through that map.
 * updateChecksum feeds a schema checksum with the table name, the column descriptors, the row id
 * position and an order-independent digest of the indices.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.UnknownColumnException;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.SortedArrayMap;
import egr.generic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The table definition record.
 */
public final class TableData<RID extends Number & Comparable<RID>> extends AbstractTable<RID> { //

    // --------------------------------------------------------------------------------------------------------------------------------
    // constructor
    // --------------------------------------------------------------------------------------------------------------------------------
    TableData(final String name, final List<ColumnData<?>> columns, final ColumnData<RID> rowIdColumn, final List<IndexData> indices) {
        super(name);
        // These preconditions are checked only when assertions are enabled.
        assert columns != null;
        assert rowIdColumn != null;
        assert indices != null;
        final int columnCount = columns.size();
        final SortedArrayMap<String, ColumnData<?>> columnMap = new SortedArrayMap<>(columnCount);
        final ArrayList<ColumnData<?>> valueColumns = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; ++i) {
            final ColumnData<?> column = columns.get(i);
            // Positions must equal list indices, as TableBuilder assigns them.
            assert column.getPosition() == i;
            // put returns the earlier mapping for the same exact name, so a non-null result means
            // a duplicate column name.
            final ColumnData<?> previous = columnMap.put(column.getName(), column);
            assert previous == null;
            if (column != rowIdColumn) {
                valueColumns.add(column);
            }
        }
        // Holds only if the row id column is an element of the list exactly once.
        assert valueColumns.size() == columnCount - 1;
        final Class<?> rowIdColumnType = rowIdColumn.getType();
        assert rowIdColumnType == Integer.class || rowIdColumnType == Long.class;
        assert rowIdColumn.getRank() == 0;
        assert !rowIdColumn.isNullable();
        // Index names must be pairwise distinct under exact comparison.
        assert indices.stream().allMatch(i -> indices.stream().allMatch(ii -> (ii == i || !ii.getName().equals(i.getName()))));
        // Every index column must name a table column, which buildPrimaryKeyColumnSet relies on
        // when it resolves names.
        assert indices.stream().allMatch(i -> i.getIndexColumns().stream().allMatch(c -> columnMap.containsKey(c.getName())));
        assert indices
                .stream()
                .allMatch(i -> i.getIndexColumns().stream().allMatch(c -> columnMap.get(c.getName()).getRank() == 0));

        // Each field is assigned before buildPrimaryKeyColumnSet runs, because that method reads
        // the indices, the row id column and the column map.
        m_columns = Immutable.copy(columns);
        m_rowIdColumn = rowIdColumn;
        m_valueColumns = Immutable.copy(valueColumns);
        m_indices = Immutable.copy(indices);
        m_columnMap = columnMap;
        m_primKeyCols = buildPrimaryKeyColumnSet();
    }

    /**
     * Dispatches on the row id column's runtime type so that RID matches it; the unchecked casts
     * are backed by that type check, and any other type ends in an AssertionError.
     */
    static TableData<?> newInstance(String name, List<ColumnData<?>> columns, ColumnData<?> rowIdColumn, List<IndexData> indices) {
        final Class<?> rowIdType = rowIdColumn.getType();
        if (rowIdType == Integer.class) 
            return new TableData<Integer>(name, columns, (ColumnData<Integer>) rowIdColumn, indices);
        if (rowIdType == Long.class) return new TableData<Long>(name, columns, (ColumnData<Long>) rowIdColumn, indices);
        throw new AssertionError(rowIdType);
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // get table columns
    // --------------------------------------------------------------------------------------------------------------------------------
    @Override
    public ImmutableList<ColumnData<?>> getColumns() {
        return m_columns;
    }

    @Override
    public ColumnData<RID> getRowIdColumn() {
        return m_rowIdColumn;
    }

    @Override
    public ImmutableList<ColumnData<?>> getValueColumns() {
        return m_valueColumns;
    }

    /**
     * The cast requires an AbstractColumn; any other Column implementation causes a
     * ClassCastException. Membership is tested against the primary key set built in the
     * constructor.
     */
    public boolean isPrimaryKeyColumn(final Column<?> column) {
        final ColumnData<?> columnData = ((AbstractColumn<?>) column).getColumnData();
        return m_primKeyCols.contains(columnData);
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // get table indices
    // --------------------------------------------------------------------------------------------------------------------------------
    @Override
    public ImmutableList<IndexData> getIndices() {
        return m_indices;
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // get column data
    // --------------------------------------------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public <T> ColumnData<T> getColumn(String columnName, final Class<T> fieldType) throws UnknownColumnException,
            ColumnTypeMismatchException
    { //
        // Exact-name lookup; unknown names throw UnknownColumnException, and withFieldType returns
        // the column for the requested field type.
        final ColumnData<?> columnData = m_columnMap.get(columnName);
        if (columnData == null) {
            throw new UnknownColumnException(this, columnName);
        }
        return ((ColumnData<?>) columnData).withFieldType(fieldType);
    }

    @Override
    public ColumnData<?> getColumn(String columnName) {
        // Unlike the typed overload, this returns null for an unknown name.
        return m_columnMap.get(columnName);
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // checksum
    // --------------------------------------------------------------------------------------------------------------------------------
    void updateChecksum(final Checksum checksum) {
        checksum.updateInt16((short) 0);
        checksum.updateUTF8(getName()); // table name
        checksum.updateInt32(m_columns.size()); // column count
        for (final ColumnData<?> column : m_columns) { // write column descriptors
            column.updateChecksum(checksum);
        }
        // The row id position is included, so the same columns with a different row id give a
        // different checksum.
        checksum.updateInt32(m_rowIdColumn.getPosition()); // write position of row id column

        // build checksum of index columns
        // lets have deterministic value that does not depend on index order
        if (m_indices.isEmpty()) {
            // An explicit zero count marks a table with no indices.
            checksum.updateInt32(0);
        } else {
            // Each index is digested separately with MD5 and the digests are sorted, so declaring
            // the same indices as [a, b] or [b, a] yields the same checksum.
            final Checksum c = new MDChecksum(Util.gNewMD5MessageDigest());
            final ArrayList<byte[]> indexChecksums = new ArrayList<>(m_indices.size());
            for (final IndexData index : m_indices) {
                c.reset();
                index.updateChecksum(c);
                indexChecksums.add(c.getValueBits());
            }
            indexChecksums.sort(SchemaData.CHECKSUM_COMPARATOR);
            // The index count is written before the sorted digests.
            checksum.updateInt32(indexChecksums.size());
            for (final byte[] indexChecksum : indexChecksums) {
                checksum.update(indexChecksum);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // fields
    // --------------------------------------------------------------------------------------------------------------------------------
    private final ImmutableList<ColumnData<?>> m_columns;
    private final ColumnData<RID> m_rowIdColumn;
    private final ImmutableList<ColumnData<?>> m_valueColumns; // without row id column
    private final ImmutableList<IndexData> m_indices;
    /**
     * Keyed by exact column name; filled in the constructor and backing both getColumn overloads.
     */
    private final Map<String, ColumnData<?>> m_columnMap;
    /**
     * Holds the "$primary_key" index columns, or only the row id column when there is no such
     * index.
     */
    private final ColumnSet<ColumnData<?>> m_primKeyCols;

    // --------------------------------------------------------------------------------------------------------------------------------
    // build primary key column set
    // --------------------------------------------------------------------------------------------------------------------------------
    private ColumnSet<ColumnData<?>> buildPrimaryKeyColumnSet() {
        // Looks the primary key up by the name TableBuilder gives to the synthetic index.
        final IndexData pk = getIndices().stream().filter(i -> i.getName().equals("$primary_key")).findFirst().orElse(null);
        ImmutableList<ColumnData<?>> primKeyCols;
        if (pk == null) {
            // Covers both a table without a primary key and one whose single integer key column
            // became the row id; for example "id BIGINT PRIMARY KEY" yields the set {id}.
            primKeyCols = Immutable.singletonList(getRowIdColumn()); // primary key is the row ID column
        } else {
            // getColumn cannot return null here, because the constructor asserts that every index
            // column exists.
            primKeyCols = Immutable.map(pk.getIndexColumns(), c -> getColumn(c.getName()));
        }
        return new ColumnSet<>(primKeyCols);
    }
}
