/*
 * Holds the state shared by a table's indexes: the table, the indexed column indices, the name and
 * its string table entry, and where the index lands in the database. Subclasses fill their entries
 * in buildIndex and serialize them in write; HashIndex.write starts a block at getIndexOffset and
 * checks that its entry count times entry size equals getIndexSize, so both must be set before
 * write.
 */
package egr.ebase.writer;

import egr.ebase.db.IndexType;

import java.io.IOException;

/**
 * Base class for indexes.
 */

public abstract class Index {

    protected final Table m_table;

    /**
     * Column indices into the table's field list, kept as the passed array; HashIndex requires
     * exactly one.
     */
    protected final int[] m_columns;

    private final String  m_name;               // the name

    private final StringTableEntry m_nameSTE;   // index name as string table entry

    private long          m_dbIdxDescrOffs;     // index description offset in database

    private long          m_dbIdxOffs;          // offset in database

    private int           m_dbIdxSize;          // size of index in database

    /**
     * The name is entered into the writer's string table here; getNameOffset later reads that
     * entry's database offset.
     */
    Index(Table table, String name, int[] columns) throws EBaseLimitException {
        assert table != null && name != null && columns != null && columns.length > 0;
        m_table = table;
        m_name = name;
        m_nameSTE = table.getWriter().getStringTableEntry(name);
        m_columns = columns;
    }

    public abstract IndexType getIndexType();

    public final String getName() {
        return m_name;
    }

    long getNameOffset() {
        return m_nameSTE.getDatabaseOffset();
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    public int getColumnIndex(int c) {
        return m_columns[c];
    }

    public abstract void buildIndex();

    abstract int getAlignment();

    abstract int getEntrySize();

    abstract int getEntryCount();

    final long getIndexDescriptionOffset() {
        return m_dbIdxDescrOffs;
    }

    /**
     * Zero means unset, so this may be set only once and only to a positive offset.
     */
    void setIndexDescriptionOffset(long offset) {
        assert m_dbIdxDescrOffs == 0 && offset > 0;
        m_dbIdxDescrOffs = offset;
    }

    final long getIndexOffset() {
        return m_dbIdxOffs;
    }

    void setIndexOffset(long offset) {
        assert m_dbIdxOffs == 0 && offset > 0;
        m_dbIdxOffs = offset;
    }

    final int getIndexSize() {
        return m_dbIdxSize;
    }

    /**
     * Unlike the offsets, the size has no set-once check.
     */
    void setIndexSize(int size) {
        m_dbIdxSize = size;
    }

    abstract void write(BinaryFileOutputStream os) throws IOException;

}
