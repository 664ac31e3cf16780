package egr.generic.db;

/**
 * Implements a cursor for a database table. This class is not reentrant, because it contains
 * iteration state.
 */
final class EBaseCursor extends GDbCursor {
    /**
     * Number of the record to read on the next call to <code>EBaseTable.readNextRecord()</code>.
     */
    int nextRecno = 0;

    @Override
    public void rewind() {
        // Rewinding sets the record number back to 0, the first record.
        nextRecno = 0;
    }
}
