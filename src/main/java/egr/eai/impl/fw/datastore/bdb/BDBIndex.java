package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.Transaction;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.Index;
import egr.eai.fw.datastore.IndexColumn;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Represents a secondary index that operates on a {@link BDBTable}.
 */
abstract class BDBIndex<RID extends Number & Comparable<RID>>
        extends Index
{
    /** The table this index is for. */
    private final BDBTable<RID> m_table;
    /** The columns for this index. */
    private final ImmutableList<BDBColumn<?>> m_columns;
    /** Indices of the columns, to look up data from primary record. */
    private final int[] m_columnIndices;

    /** The actual secondary database. */
    private volatile SecondaryDatabase m_secondaryDatabase;

    /**
     * Creates an index on {@code table} from the
     * corresponding persistent {@code IndexData} object.
     */
    protected BDBIndex(BDBTable<RID> table, IndexData indexData, List<BDBColumn<?>> indexColumns)
    {
        super(indexData.getName(), indexData.getIndexColumns(), indexData.isUnique());

        assert table != null;
        m_table = table;
        // The index keeps its own immutable column list, independent of later changes to the
        // caller's list.
        m_columns = Immutable.copy(indexColumns);
        // Positions are computed once here; locatePrimaryColumnData relies on them matching the
        // table's value column layout.
        m_columnIndices = computeTableColumnIndices(m_table, m_columns);
    }

    /**
     * Factory method for index objects, created from the
     * corresponding persistent {@code IndexData} objects.
     */
    static <RID extends Number & Comparable<RID>>
    BDBIndex<RID> newInstance(BDBTable<RID> table, IndexData indexData)
    {
        List<BDBColumn<?>> bdbColumns = Immutable.map(indexData.getIndexColumns(),
                                                      columnData -> table.getColumn(columnData.getName()));

        // Unique indexes split by nullability: only when no indexed column is nullable is a plain
        // UniqueIndex used.
        if (!indexData.isUnique())
            return new NonUniqueIndex<>(table, indexData, bdbColumns);
        else if (bdbColumns.stream().noneMatch(BDBColumn::isNullable))
            return new UniqueIndex<>(table, indexData, bdbColumns);
        else
            return new SemiUniqueIndex<>(table, indexData, bdbColumns);
    }

    /**
     * Closes index resources.
     */
    void close()
    {
        // The field is cleared before closing, so a second close does nothing.
        SecondaryDatabase secondaryDatabase = m_secondaryDatabase;
        if (secondaryDatabase != null) {
            m_secondaryDatabase = null;
            secondaryDatabase.close();
        }
    }

    /**
     * Opens BDB secondary database for this index.
     */
    SecondaryDatabase open(Transaction txn, DBMap<RID, ?> primaryMap)
    {
        // The returned database is not stored here; the caller must hand it to
        // setSecondaryDatabase.
        assert m_secondaryDatabase == null;

        SecondaryConfig config = new SecondaryConfig();
        config.setAllowCreate(true);
        // BDB calls this for each primary record written, so key creation must match the key
        // encoding built for lookups.
        config.setKeyCreator(this::createSecondaryKey);
        config.setSortedDuplicates(sortedDuplicates());
        // The secondary is transactional only when opened within a transaction.
        if (txn != null) config.setTransactional(true);

        return m_table.getDataStore().getEnvironment()
                      .openSecondaryDatabase(txn, getMapName(), primaryMap.getHandle(), config);
    }

    /**
     * May be set only once per open; close() clears it so the index can be opened again.
     */
    void setSecondaryDatabase(SecondaryDatabase secondaryDatabase)
    {
        assert m_secondaryDatabase == null;
        m_secondaryDatabase = secondaryDatabase;
    }

    /*
     * Interface between BDBTable and BDBIndex, as well as those implemented by BDBIndex thru
     * Index class.
     */

    /**
     * Returns rows in a table whose specified {@code column}
     * has value none {@code null} and is equal to {@code value}.
     * Note that rows whose specified {@code column} does not
     * have a value are NOT included; conversely, rows whose
     * {@code column} is equal to {@code null} are NOT included.
     *
     * @throws TransientDataStoreException to restart a transaction
     * @throws DataStoreAccessException if it failed to retrieve rows
     */
    abstract <T>
    ResultSet<RID> lookup(Transaction txn, BDBColumn<T> column, T value)
            throws TransientDataStoreException, DataStoreAccessException;

    /**
     * Returns rows in a table whose indexed columns all have
     * values none {@code null} and are all equal to those in {@code fieldSet}.
     * Note that rows whose indexed columns do not all have
     * values are NOT included, even if that row has none {@code null}
     * values for some of these indexed columns.
     *
     * @throws TransientDataStoreException to restart a transaction
     * @throws DataStoreAccessException if it failed to retrieve rows
     */
    abstract ResultSet<RID> lookup(Transaction txn, FieldSet fieldSet)
            throws TransientDataStoreException, DataStoreAccessException;

    /**
     * Deletes all rows in a table whose indexed columns all have
     * values none {@code null} and are all equal to those in {@code fieldSet}.
     * Rows whose indexed columns do not all have values are NOT deleted,
     * even if that row has none {@code null} values for
     * some of these indexed columns.
     *
     * @throws TransientDataStoreException to restart a transaction
     * @throws DataStoreAccessException if it failed to delete rows
     */
    abstract int delete(Transaction txn, FieldSet fieldSet)
            throws TransientDataStoreException, DataStoreAccessException;


    /*
     * Interface for subclasses of BDBIndex.
     */

    /**
     * Returns the {@link BDBTable table} to which this index belongs.
     */
    protected final BDBTable<RID> getTable()
    {
        return m_table;
    }

    /**
     * Returns the {@link BDBColumn columns} that make up this index.
     */
    protected final List<BDBColumn<?>> getColumns()
    {
        return m_columns;
    }

    /**
     * Returns the secondary database for this index,
     * opening it if needed.
     * <p>
     * If it has not yet been opened, this will result in
     * the containing table being opened.
     */
    protected final SecondaryDatabase getSecondaryDatabase()
            throws DataStoreAccessException
    {
        SecondaryDatabase secondaryDatabase = m_secondaryDatabase;

        if (secondaryDatabase == null) {
            // Opening the table is expected to call setSecondaryDatabase on this index, which the
            // assert below checks.
            m_table.open();

            secondaryDatabase = m_secondaryDatabase;
            assert secondaryDatabase != null;
        }

        return secondaryDatabase;
    }

    /**
     * Opens a cursor on this index.
     */
    protected final SecondaryCursor openCursor(Transaction txn)
            throws DataStoreAccessException
    {
        SecondaryDatabase secondaryDatabase = getSecondaryDatabase();

        try {
            return secondaryDatabase.openCursor(txn, CursorConfig.DEFAULT);
        } catch (DatabaseException e) {
            throw BDB.wrapDatabaseException(e, "failed to open cursor for index '%s'", getName());
        }
    }

    /**
     * Returns the name for the to-be-opened secondary map.
     */
    protected final String getMapName()
    {
        // The map name joins the database prefix, table name and index name with '$' separators,
        // the two names passed through quoteMapNameElement.
        return "index " + m_table.getDatabase().getMapNamePrefix() + '$' +
               Database.quoteMapNameElement(m_table.getName()) + '$' +
               Database.quoteMapNameElement(getName());
    }

    /**
     * Returns {@code true} if secondary keys for this index allow duplicates.
     */
    protected abstract boolean sortedDuplicates();


    /*
     * BDB secondary key creation.
     */

    /**
     * The BDB callback for creating secondary keys for this index.
     */
    protected
    boolean createSecondaryKey(SecondaryDatabase db, DatabaseEntry primaryKey,
                               DatabaseEntry primaryData, DatabaseEntry secondaryKey)
    {
        TupleOutput secondaryKeyData = createSecondaryKey(locatePrimaryColumnData(primaryKey, primaryData));
        // Only the first getBufferLength() bytes are key; the backing array may be longer than
        // what was written.
        secondaryKey.setData(secondaryKeyData.getBufferBytes(), 0, secondaryKeyData.getBufferLength());
        // Returning true makes BDB index every primary record, so every row gets a secondary key.
        return true;
    }

    /**
     * Locates data for this indexed columns in the primary key and primary data of the indexed row.
     */
    protected final ByteArray[] locatePrimaryColumnData(DatabaseEntry primaryKey, DatabaseEntry primaryData)
    {
        final int[] columnIndices = m_columnIndices;
        final int columnCount = columnIndices.length;
        ByteArray[] columnData = new ByteArray[columnCount];

        int[] columnOffsets = null;
        for (int i = 0; i < columnCount; ++i) {
            int columnIndex = columnIndices[i];
            // indexOf gives -1 for a column outside the value columns; the constructor asserts
            // that only the row id column can be such a column, and its data is the whole primary
            // key.
            if (columnIndex == -1) {
                // row id column
                columnData[i] = new ByteArray(primaryKey);
            }
            else {
                // regular value column
                if (columnOffsets == null)
                    columnOffsets = m_table.getColumnOffsets(primaryData);
                int offset = columnOffsets[columnIndex];
                // The offsets array has an entry after the last column, so a column's length is
                // the gap to the next offset; offsets [0, 4, 9] put column 1 at 4 with length 5.
                int length = columnOffsets[columnIndex + 1] - offset;
                columnData[i] = new ByteArray(primaryData.getData(), offset, length);
            }
        }

        return columnData;
    }

    /**
     * Creates secondary key, given raw data for each of the indexed column in the row.
     *
     * @param columnData raw data for each of indexed columns of a row
     *              in which this index is created on
     */
    protected final TupleOutput createSecondaryKey(ByteArray[] columnData)
    {
        int keySize = 0;
        for (ByteArray array : columnData)
            keySize += array.length;
        // The buffer starts at the raw size plus one eighth as headroom (64 raw bytes give a
        // 72-byte array); TupleOutput grows past it if the index encoding is longer.
        byte[] key = new byte[keySize + (keySize >>> 3)];
        TupleOutput output = new TupleOutput(key);

        List<BDBColumn<?>> bdbColumns = m_columns;
        List<IndexColumn> indexColumns = getIndexColumns();

        int keyParts = bdbColumns.size();
        for (int i = 0; i < keyParts; ++i) {
            BDBColumn<?> column = bdbColumns.get(i);
            DataBinding<?> binding = column.getBinding();
            IndexColumn indexColumn = indexColumns.get(i);
            // m_columns and getIndexColumns() are matched by position; both must list the columns
            // in the same order.
            binding.dataToIndex(columnData[i].newTupleInput(), output, indexColumn);
        }

        return output;
    }

    /**
     * Returns indexed columns' values from {@code fieldSet}.
     */
    protected final Object[] getIndexValues(FieldSet fieldSet)
    {
        final int columnCount = fieldSet.size();
        List<BDBColumn<?>> columns = m_columns;
        // fieldSet must hold exactly the indexed columns.
        assert columns.size() == columnCount;

        Object[] values = new Object[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            BDBColumn<?> column = columns.get(i);
            values[i] = fieldSet.get(column);
            // A null value is accepted only when the column is present with an explicit null, not
            // when it is absent.
            assert values[i] != null || fieldSet.containsKey(column);
        }

        return values;
    }

    /**
     * Creates secondary key for a single column.
     */
    protected final <T>
    DatabaseEntry createSecondaryKey(BDBColumn<T> column, T value)
    {
        // Valid only for an index made of this single column.
        assert m_columns.equals(Collections.singletonList(column));
        assert getIndexColumns().size() == 1 && getIndexColumns().get(0).getName().equals(column.getName());
        // 32 bytes is just a starting capacity; the output grows for longer keys.
        TupleOutput output = new TupleOutput(new byte[32]);
        column.getBinding().writeIndex(output, getIndexColumns().get(0), value);
        return outputToEntry(output);
    }

    /**
     * Creates secondary key for multiple columns.
     */
    protected final DatabaseEntry createSecondaryKey(Object[] indexData)
    {
        TupleOutput output = new TupleOutput(new byte[32]);

        List<BDBColumn<?>> bdbColumns = m_columns;
        List<IndexColumn> indexColumns = getIndexColumns();
        int keyParts = bdbColumns.size();

        for (int i = 0; i < keyParts; ++i) {
            BDBColumn<?> bdbColumn = bdbColumns.get(i);
            DataBinding<?> binding = bdbColumn.getBinding();
            IndexColumn indexColumn = indexColumns.get(i);
            // The helper binds the binding's type parameter so the value can be cast before
            // writing.
            writeIndex(binding, output, indexColumn, indexData[i]);
        }
        return outputToEntry(output);
    }


    /*----------- internal ----------*/

    /**
     * Returns indices of the given columns in the table's value portion
     * (does NOT include primary key from a row of a table).
     */
    private static int[] computeTableColumnIndices(BDBTable<?> table, List<BDBColumn<?>> columns)
    {
        List<BDBColumn<?>> tableColumns = table.getValueColumns();
        final int columnCount = columns.size();
        int[] indices = new int[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            BDBColumn<?> column = columns.get(i);
            indices[i] = tableColumns.indexOf(column);
            // A column that is neither a value column nor the row id column would leave -1 here
            // and be read as the row id.
            assert indices[i] >= 0 || column == table.getRowIdColumn();     // row id column is not a value column
        }
        return indices;
    }

    /**
     * Performs "cast" based on the type information of {@code binding}.
     */
    private static <T>
    void writeIndex(DataBinding<T> binding, TupleOutput output, IndexColumn column, Object value)
    {
        binding.writeIndex(output, column, binding.cast(value));
    }

    private static
    DatabaseEntry outputToEntry(TupleOutput output)
    {
        // As with secondary keys, only the written length is used, not the whole buffer.
        return new DatabaseEntry(output.getBufferBytes(), 0, output.getBufferLength());
    }
}
