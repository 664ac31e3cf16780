package egr.ebase.db;

/**
 * Cursor for iterating the records of a table in a database. Holds the
 * offset of the current record; an offset of 0 marks the end of the table.
 */
public final class Cursor {

    private final Database m_db;

    private final Table m_table;

    private long m_recOffs;

    Cursor(Database db, Table table, long recOffs) {
        assert db != null;
        assert table != null;
        m_db = db;
        m_table = table;
        m_recOffs = recOffs;
    }

    public boolean atEndOfTable() {
        return m_recOffs == 0;
    }
    public void increment() throws EBaseException {
        long recOffs = m_recOffs;
        if (recOffs == 0)
            throw new EBaseException(m_db.getFilePath(),
                                     ErrorCode.ErrEOT);
        Table table = m_table;

        int recordSize = table.getRecordSize();
        long nextOffs = recOffs + recordSize;
        // 511 is EB_PAGE_SIZE - 1, so this rounds up to the next 512 boundary; for example, 1000
        // becomes 1024.
        long alignedOffs = (nextOffs + 511) & ~511;

        // records do not cross page boundaries unless they are larger than a page
        if (recordSize > Constants.EB_PAGE_SIZE) {
            assert recOffs % Constants.EB_PAGE_SIZE == 0;
            nextOffs = alignedOffs;
        } else if (nextOffs + recordSize > alignedOffs)
            nextOffs = alignedOffs;

        // Stepping past the last record sets offset 0, which marks the end of the table.
        if (nextOffs > table.getLastRecordOffset())
            nextOffs = 0;

        m_recOffs = nextOffs;
    }

    public Record lookup(int field) throws EBaseException {
        return m_table.lookupCursor(this, field);
    }

    long getRecordOffset() {
        return m_recOffs;
    }
}
