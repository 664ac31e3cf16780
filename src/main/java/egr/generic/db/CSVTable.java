package egr.generic.db;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.LongHolder;
import egr.generic.OutOfRangeException;
import egr.generic.Strings;
import egr.generic.io.MemoryChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a CSV database table.
 */
final class CSVTable extends GDbTable {
    /**
     * Represents the table structure. The structure returned by getStructure() is a deep copy
     * of m_structure. null if closed.
     */
    private GDbStructure m_structure;

    /**
     * The input stream from which to read the records. Null if not open.
     */
    private SeekableByteChannel m_channel;

    /**
     * The character set used in the input stream.
     */
    private Charset m_charset;

    /**
     * The set of indices built so far, keyed by the names of the fields covered by the indices,
     * in the order they appear, separated by commas. The names are all in lowercase.
     */
    private final HashMap<String, Index> m_indices;

    /**
     * Byte buffer used in reading raw bytes from input stream.
     */
    private ByteBuffer m_buf;

    /**
     * Offset in m_channel of the first byte in m_buf.
     */
    private long m_bufStart;

    /**
     * Offset in m_channel of the first byte not in m_buf.
     */
    private long m_bufEnd;

    /**
     * Scratch buffer for reading a long line, spanning multiple buffer fills.
     */
    private byte[] m_lineBuf;

    /*
     * Size of the read buffer for channels that are not memory channels (8K).
     */
    private final static int BUFFER_SIZE = 8 * 1024;

    /**
     * Creates a <code>CSVTable</code> object.
     * @param database database object
     * @param tableName table name
     * @param structure the structure of the table
     * @param channel the seekable byte channel from which to read the records
     * @param charset the character set used in <code>channel</code>
     */
    CSVTable(CSVDatabase database, String tableName, GDbStructure structure,
        SeekableByteChannel channel, Charset charset) {
        super(database, tableName);
        assert channel != null;
        assert charset != null;
        // The table keeps its own copy, so later changes to the caller's structure do not affect
        // parsing.
        m_structure = structure.clone();
        m_channel = channel;
        m_charset = charset;
        m_indices = new HashMap<>();
        // Both buffer sizes must be powers of two, because fillBuffer aligns reads with a mask
        // built from the capacity.
        if (channel instanceof MemoryChannel) {
            m_buf = ByteBuffer.allocate(512);
        }
        else {
            m_buf = ByteBuffer.allocate(BUFFER_SIZE);
        }
        // Grows on demand for lines that span more than one buffer fill; it is never shrunk.
        m_lineBuf = new byte[128];
    }

    @Override
    public void closeTable() throws GDbException {
        // Closing twice is harmless. Close errors are ignored because the table is discarded
        // either way.
        if (isTableOpen()) {
            m_indices.clear();
            m_structure = null;
            try {
                m_channel.close();
            }
            catch (IOException ex) {
                // Ignored.
            }
            m_channel = null;
            super.closeTable();
        }
    }

    @Override
    public int getFieldId(String fieldName) throws GDbException {
        if (m_structure == null) {
            throw new GDbException(GDbStatus.ErrTableNotOpen);
        }
        int result = m_structure.getFieldId(fieldName);
        if (result == -1) {
            throw new GDbException(GDbStatus.ErrInvFieldName);
        }
        return result;
    }

    @Override
    public GDbStructure getStructure() throws GDbException {
        if (m_structure == null) {
            throw new GDbException(GDbStatus.ErrTableNotOpen);
        }
        return m_structure.clone();
    }

    @Override
    public List<GDbRecord> lookupKeys(GDbKey[] keys) throws GDbException {
        if (m_structure == null) {
            throw new GDbException(GDbStatus.ErrTableNotOpen);
        }
        // Get the index for the keys. With CSV files, we have to build index.
        Index index = findIndex(keys);
        // Get the iterator at the first entry whose hash is equal to the hash of keys.
        Iterator<IndexEntry> iter = index.lookup(keys);
        if (iter == null) {
            return List.of();
        }
        else if (!iter.hasNext()) {
            return List.of();
        }
        ArrayList<GDbRecord> result = new ArrayList<>(1);
        // Read the records at each index entry, and select those that match the keys.
        IndexEntry ie = iter.next();
        // Distinct key values can share a hash, so every record with the matching hash is read
        // back and checked with match.
        final int hash = ie.getHash();
        do {
            // Positions point at the start of the text scanned for a record, so reading from there
            // yields the same record again. Null here means the file no longer agrees with the
            // index.
            LongHolder pos = new LongHolder(ie.getPosition());
            GDbRecord rec = readNextRecord(pos);
            if (rec == null) {
                throw new GDbException(GDbStatus.ErrInternal);
            }
            if (match(keys, rec)) {
                result.add(rec);
            }
        } while (iter.hasNext() && (ie = iter.next()).getHash() == hash);
        return result;
    }

    @Override
    public GDbCursor getCursor() throws GDbException {
        return new Cursor();
    }

    @Override
    public GDbRecord readNextRecord(GDbCursor cursor) throws GDbException {
        if (!(cursor instanceof Cursor cr)) {
            throw new IllegalArgumentException("cursor");
        }
        if (m_structure == null) {
            throw new GDbException(GDbStatus.ErrTableNotOpen);
        }
        long pos = cr.getPosition();
        // -1 marks that the end of the file was reached. Every later read returns null until
        // rewind.
        if (pos == -1) {
            return null;
        }
        LongHolder newPos = new LongHolder(pos);
        GDbRecord gr = readNextRecord(newPos);
        if (gr == null) {
            cr.setPosition(-1);
        }
        else {
            cr.setPosition(newPos.value);
        }
        return gr;
    }

    @Override
    public void insertRecords(List<GDbRecord> records) throws GDbException {
        throw new GDbException(GDbStatus.ErrInsertNotSupported);
    }

    @Override
    public void deleteKeys(GDbKey[] keys) throws GDbException {
        throw new GDbException(GDbStatus.ErrDeleteNotSupported);
    }

    /**
     * Attempt to read the first line in the table to check whether the structure matches
     * the data in the file.
     * @throws GDbException Corrupt table.
     */
    void checkStructure() throws GDbException {
        // If structure does not match data, then we should get an exception.
        readNextRecord(new LongHolder(0));
    }

    /**
     * Read next record from this table. Unless the table has a single field, this will first
     * scan to the next non-blank line.
     * @param pos On input, the position from which to read, and on output the position
     *        <em>after</em> the record.
     * @return The record read or null if no other records to read (end of file).
     * @throws GDbException Error reading file.
     */
    private GDbRecord readNextRecord(LongHolder pos) throws GDbException {
        if (m_structure == null) {
            throw new GDbException(GDbStatus.ErrTableNotOpen);
        }
        do {
            String line = readLine(pos);
            if (line == null) {
                return null;
            }
            // With a single field, a blank line is a record with an empty value. With more fields,
            // whitespace-only lines are skipped.
            if (m_structure.getNumFields() == 1) {
                // Blank lines are not skipped in single-field tables.
                return split(line);
            }
            for (int i = 0, n = line.length(); i < n; ++i) {
                if (!CType.isAsciiSpace(line.charAt(i))) {
                    return split(line);
                }
            }
        } while (true);
    }

    /**
     * Reads a line ending with '\n', '\r', "\r\n" or the end of the channel.
     * @param pos On input, the position from which to read, and on output the position after
     *        the line ending.
     * @return The line without its ending, or null at the end of the channel.
     * @throws GDbException Error reading file.
     */
    private String readLine(LongHolder pos) throws GDbException {
        long begin = pos.value;
        // A start position at or past the end of the channel means there are no more lines.
        if (!fillBuffer(begin)) {
            return null;
        }
        // Look for the end of the line in the current buffer.
        byte[] bytes = m_buf.array();
        int p = (int)(begin - m_bufStart);
        int i = p, end = (int)(m_bufEnd - m_bufStart);
        while (i < end) {
            byte b = bytes[i];
            if (b == '\n' || b == '\r') {
                // Line ends are detected on raw bytes, so the charset must encode CR and LF as
                // those single bytes.
                String line = new String(bytes, p, i - p, m_charset);
                i++;
                long newPos = m_bufStart + i;
                // CR LF counts as one line ending. When the CR is the last byte in the buffer, the
                // next buffer is loaded to look at the following byte.
                if (b == '\r') {
                    if (i < end) {
                        if (bytes[i] == '\n') {
                            newPos++;
                        }
                    }
                    else {
                        if (fillBuffer(newPos)) {
                            // bytes is m_buf's backing array, which fillBuffer refills in place,
                            // so it stays valid after the reload.
                            if (bytes[(int)(newPos - m_bufStart)] == '\n') {
                                newPos++;
                            }
                        }
                    }
                }
                if (pos != null) {
                    pos.value = newPos;
                }
                return line;
            }
            i++;
        }

        // End of line not yet reached. Copy the part of the line found in the current buffer
        // to the line scratch buffer, then read the next buffers.
        int lineLength;
        long next;
        {
            byte[] dbuf = m_lineBuf;
            int dl = dbuf.length;
            int dp = end - p;
            // The scratch buffer grows to a power of two large enough for the part already found,
            // e.g. 300 bytes with a 128-byte buffer gives 512.
            if (dp >= dl) {
                dl = Algorithm.gRoundUpToPowerOf2(dp);
                dbuf = m_lineBuf = new byte[dl];
            }
            System.arraycopy(bytes, p, dbuf, 0, dp);
            // Continues at the first byte after the current buffer. fillBuffer aligns the new
            // buffer down, so i need not start at 0.
            while (fillBuffer(next = m_bufEnd)) {
                i = (int)(next - m_bufStart);
                end = (int)(m_bufEnd - m_bufStart);
                while (i < end) {
                    byte b = bytes[i];
                    if (b == '\n' || b == '\r') {
                        lineLength = dp;
                        String line = new String(dbuf, 0, lineLength, m_charset);
                        i++;
                        long newPos = m_bufStart + i;
                        if (b == '\r') {
                            if (i < end) {
                                if (bytes[i] == '\n') {
                                    newPos++;
                                }
                            }
                            else {
                                if (fillBuffer(newPos)) {
                                    if (bytes[(int)(newPos - m_bufStart)] == '\n') {
                                        newPos++;
                                    }
                                }
                            }
                        }
                        if (pos != null) {
                            pos.value = newPos;
                        }
                        return line;
                    }
                    else {
                        // Doubling keeps the number of copies logarithmic in the line length.
                        if (dp >= dl) {
                            dl *= 2;
                            dbuf = m_lineBuf = Arrays.copyOf(dbuf, dl);
                        }
                        dbuf[dp++] = b;
                    }
                    i++;
                }
            }
            // Reached only when the channel ends before any line ending.
            lineLength = dp;
        }
        // The last line of the channel has no line ending.
        String line = new String(m_lineBuf, 0, lineLength, m_charset);
        if (pos != null) {
            // next equals the channel length here, so the following read returns null.
            pos.value = next;
        }
        return line;
    }

    /**
     * Ensures that the byte buffer (m_buf) contains the byte at a given position.
     * @param pos the position that must be in the buffer
     * @return One of:
     * <ul>
     * <li>true - byte at <code>pos</code> is now in the buffer.
     * <li>false - byte at <code>pos</code> is not within the channel stream.
     * </ul>
     * @throws GDbException Error reading table.
     */
    private boolean fillBuffer(long pos) throws GDbException {
        // A position already in the buffer needs no I/O.
        if (pos >= m_bufStart && pos < m_bufEnd) {
            return true;
        }
        try {
            m_buf.clear();
            // Aligns the read to a multiple of the capacity; with 8192 bytes, position 10000 reads
            // from 8192.
            final long MASK = m_buf.capacity() - 1;  // assumes capacity() is a power of 2
            long roundedOff = pos & ~MASK;
            m_channel.position(roundedOff);
            int nread = m_channel.read(m_buf);
            // A short read near the end can still leave pos past the data, which also gives false.
            if (nread == -1) {
                return false;
            }
            else {
                m_bufStart = roundedOff;
                m_bufEnd = roundedOff + nread;  // exclusive upper bound
                if (pos < m_bufEnd) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        catch (IOException ex) {
            throw new GDbException(GDbStatus.ErrIO, ex);
        }
    }

    /**
     * Get the index corresponding to the list of key fields. If it doesn't exist, create it.
     * @param keys the keys
     * @return The index.
     * @throws GDbException Invalid field id or error reading records.
     */
    private Index findIndex(GDbKey[] keys) throws GDbException {
        int n = keys.length;
        List<GDbField> fields = m_structure.getFields();
        StringBuilder s = new StringBuilder(64);
        for (int i = 0; i < n; ++i) {
            if (i != 0) {
                s.append(',');
            }
            int fieldId = keys[i].getFieldId();
            // Field ids are checked before use, because they index the structure's field list.
            if (fieldId < 0 || fieldId >= fields.size()) {
                throw new GDbException(GDbStatus.ErrInvArg);
            }
            // The cache key is the lowercased field names in key order, e.g. "name,city". The same
            // fields in another order build a separate index.
            s.append(Strings.gToLower(fields.get(fieldId).getName()));
        }
        String indexKey = s.toString();
        Index index = m_indices.get(indexKey);
        if (index != null) {
            return index;
        }
        int[] fieldIds = new int[n];
        for (int i = 0; i < n; ++i) {
            fieldIds[i] = keys[i].getFieldId();
        }
        index = buildIndex(fieldIds);
        m_indices.put(indexKey, index);
        return index;
    }

    /**
     * Build the index over a list of fields.
     * @param fieldIds ids of the fields in record to index
     * @return The built index.
     * @throws GDbException Error reading records.
     */
    private Index buildIndex(int[] fieldIds) throws GDbException {
        Index index = new Index(m_structure, fieldIds);
        // startPos is taken before any blank lines are skipped, so re-reading from it skips them
        // again.
        LongHolder pos = new LongHolder(0);
        do {
            long startPos = pos.value;
            GDbRecord rec = readNextRecord(pos);
            if (rec == null) {
                break;
            }
            index.add(rec, startPos);
        } while (true);
        // Now sort the index entries so we can do binary search independent of insertion order.
        index.sort();
        return index;
    }

    /**
     * Check whether field_1=val_1, ..., field_n=val_n in LHS matches the corresponding fields in
     * RHS.
     * @param keys the field-ids and corresponding values
     * @param rec the record to check
     * @return true if each field in keys matches the corresponding field in rec. Note that if
     * keys is empty, true is returned.
     */
    private boolean match(GDbKey[] keys, GDbRecord rec) {
        for (GDbKey key : keys) {
            int fieldId = key.getFieldId();
            // A field id outside the structure never matches.
            if (fieldId < 0 || fieldId >= m_structure.getFields().size()) {
                return false;
            }
            switch (key.getFieldType()) {
            // An undefined key value never matches any record.
            case Undef:
                return false;
            case Int: {
                GDbFieldType type = rec.getFieldType(fieldId);
                if (type == GDbFieldType.Int) {
                    if (key.getIntValue() != rec.getIntField(fieldId)) {
                        return false;
                    }
                }
                else if (type == GDbFieldType.UInt) {
                    // Int keys compare with UInt fields as long values; UInt fields hold 0 to
                    // 4294967295, so a negative key never matches them.
                    long x = rec.getUIntField(fieldId);
                    if (key.getIntValue() != x) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            }
            case UInt: {
                GDbFieldType type = rec.getFieldType(fieldId);
                if (type == GDbFieldType.Int) {
                    if (key.getUIntValue() != rec.getIntField(fieldId)) {
                        return false;
                    }
                }
                else if (type == GDbFieldType.UInt) {
                    if (key.getUIntValue() != rec.getUIntField(fieldId)) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            }
            case Float:
                if (rec.getFieldType(fieldId) == GDbFieldType.Float) {
                    // Exact comparison: NaN never matches, and 0.0 equals -0.0.
                    if (key.getFloatValue() != rec.getFloatField(fieldId)) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            case String:
                if (rec.getFieldType(fieldId) == GDbFieldType.String) {
                    // String comparison is exact and case-sensitive.
                    if (!key.getStringValue().equals(rec.getStringField(fieldId))) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            // Keys of other types do not restrict the match.
            default:
                break;
            }
        }
        return true;
    }

    /**
     * Split a line according to the structure of this table. Fields are separated by ';'.
     * String values may be enclosed in double quotes, where two double quotes stand for one.
     * Whitespace after a field value is skipped.
     *
     * <p>
     * After each field value the line continues with one of the following:
     * <blockquote>
     * <pre>
     * ; - more fields to parse for this record
     * nothing (end-of-line) - end of record
     * anything else - error, this probably indicates a mismatch between the structure and the data.
     * </pre>
     * </blockquote>
     * @param line the line to parse
     * @return The record read from the line.
     * @throws GDbException Mismatch between structure and data.
     */
    private GDbRecord split(String line) throws GDbException {
        try {
            int numFields = m_structure.getNumFields();
            GDbRecord rec = new GDbRecord(numFields);
            int start = 0;
            int length = line.length();
            boolean endOfRecord = false;
            ParsePosition pos = null;
            for (int i = 0; i < numFields; ++i) {
                GDbField field = m_structure.getField(i);
                int next = -1;
                switch (field.getType()) {
                default:
                    break;
                case Int:
                    // This status is rewrapped as ErrFieldTypeMismatch below, and kept as the
                    // cause.
                    if (endOfRecord) {
                        throw new GDbException(GDbStatus.ErrFieldCountMismatch);
                    }
                    // One ParsePosition is reused for all numeric fields of the line.
                    if (pos == null) {
                        pos = new ParsePosition(start);
                    }
                    else {
                        pos.setIndex(start);
                    }
                    int val = Strings.gParseInt(line, pos);
                    rec.addIntField(val);
                    next = pos.getIndex();
                    break;
                case UInt:
                    if (endOfRecord) {
                        throw new GDbException(GDbStatus.ErrFieldCountMismatch);
                    }
                    if (pos == null) {
                        pos = new ParsePosition(start);
                    }
                    else {
                        pos.setIndex(start);
                    }
                    long val2 = Strings.gParseBigDecimal(line, pos).longValueExact();
                    // Unsigned fields must fit in 32 bits, 0 to 4294967295 (0xFFFFFFFF).
                    if (val2 < 0 || val2 >= 0x100000000L) {
                        var oor = new OutOfRangeException("unsigned integer out of range",
                            pos.getErrorIndex());
                        throw oor;
                    }
                    rec.addUIntField(val2);
                    next = pos.getIndex();
                    break;
                case Float:
                    if (endOfRecord) {
                        throw new GDbException(GDbStatus.ErrFieldCountMismatch);
                    }
                    if (pos == null) {
                        pos = new ParsePosition(start);
                    }
                    else {
                        pos.setIndex(start);
                    }
                    double val3 = Strings.gParseDouble(line, pos);
                    rec.addFloatField(val3);
                    next = pos.getIndex();
                    break;
                case String:
                    // A missing trailing string field is not an error: at the end of the line it
                    // becomes an empty string.
                    if (start != length && line.charAt(start) == '"') {
                        StringBuilder sb = new StringBuilder();
                        ++start;  // skip '"'
                        char c;
                        while (start < length) {
                            c = line.charAt(start);
                            // A quote followed by another quote is one literal quote, so "a""b"
                            // gives a"b. A lone quote ends the value, and start stays after it. A
                            // value with no closing quote runs to the end of the line.
                            if (c == '"' && (++start == length || line.charAt(start) != '"')) {
                                break;
                            }
                            sb.append(c);
                            ++start;  // skip both double quotes (escapes a double quote)
                        }
                        rec.addStringField(sb.toString());
                        next = start;
                    }
                    else {
                        // An unquoted value runs to the next ';' and keeps its leading whitespace.
                        next = line.indexOf(';', start);
                        if (next == -1) {
                            next = length;
                        }
                        rec.addStringField(line.substring(start, next));
                    }
                    break;
                }
                // Reached only for field types that split does not handle.
                if (next == -1) {
                    throw new GDbException(GDbStatus.ErrInvArg);
                }
                // Whitespace after a value is skipped before the separator is checked.
                for (; next < length; ++next) {
                    if (!CType.isAsciiSpace(line.charAt(next))) {
                        break;
                    }
                }
                start = next;
                // After the last field the loop ends, so text after a further ';' is never read
                // and extra fields are ignored.
                if (start == length) {
                    endOfRecord = true;
                }
                else if (line.charAt(start) != ';') {
                    // Any other character after a value, e.g. "12x" in an Int field, is a
                    // mismatch.
                    throw new GDbException(GDbStatus.ErrFieldTypeMismatch);
                }
                else {
                    ++start;
                }
            }
            return rec;
        }
        catch (GDbException ex) {
            // All failures while splitting are reported as ErrFieldTypeMismatch, with the original
            // as cause.
            throw new GDbException(GDbStatus.ErrFieldTypeMismatch, ex);
        }
        catch (ParseException ex) {
            throw new GDbException(GDbStatus.ErrFieldTypeMismatch, ex);
        }
        catch (ArithmeticException ex) {
            throw new GDbException(GDbStatus.ErrFieldTypeMismatch, ex);
        }
    }

    /**
     * Used to keep track of the current read position.
     */
    private static class Cursor extends GDbCursor {
        /**
         * 0 is the start of the file; -1 is set by readNextRecord after the end is reached.
         */
        private long m_pos = 0;

        Cursor() {
        }

        @Override
        public void rewind() {
            m_pos = 0;
        }

        long getPosition() {
            return m_pos;
        }

        void setPosition(long pos) {
            m_pos = pos;
        }
    }

    /**
     * A simple index as can be used for small tables.
     */
    private static class Index {
        /**
         * The structure of the table, used to interpret fields in a record.
         */
        private final GDbStructure m_structure;

        /**
         * Ids of the fields in a GDbRecord to use in computing the index hash.
         */
        private final int[] m_fieldIds;

        /**
         * List of entries in the index.
         */
        private final ArrayList<IndexEntry> m_entries = new ArrayList<>();

        /**
         * Initializes the <code>Index</code> object.
         * @param structure the structure of the table to index
         * @param fieldIds ids of the fields to use in computing the hash
         */
        Index(GDbStructure structure, int[] fieldIds) {
            assert structure != null && fieldIds != null;
            m_structure = structure;
            m_fieldIds = fieldIds;
        }

        /**
         * Adds an entry for a record, hashing the indexed field values in order.
         * @param rec the record used to compute the hash
         * @param position the position within the file of the record
         */
        void add(GDbRecord rec, long position) {
            // Must use exactly the same formula as lookup, or matching records are not found. For
            // Int fields 1 and 2: (0*31+1)*31+2 = 33. Overflow wraps, and both sides wrap alike.
            int h = 0;
            for (int i : m_fieldIds) {
                switch (rec.getFieldType(i)) {
                case Int:
                    h = h * 31 + rec.getIntField(i);
                    break;
                case UInt:
                    // UInt values fit in 32 bits, so the cast keeps every bit, and a UInt 5 hashes
                    // like an Int 5.
                    h = h * 31 + (int)rec.getUIntField(i);
                    break;
                case Float: {
                    long x = Double.doubleToLongBits(rec.getFloatField(i));
                    // Folds the 64 bits the same way Double.hashCode does.
                    h = h * 31 + (((int)(x >>> 32)) ^ (int)x);
                    break;
                }
                case String:
                    h = h * 31 + rec.getStringField(i).hashCode();
                    break;
                default:
                    break;
                }
            }
            m_entries.add(new IndexEntry(h, position));
        }

        /**
         * Look up an entry associated with the hash of keys, if any.
         * @param keys keys
         * @return The iterator at the first entry whose hash is equal to the hash of keys, or
         * null if none.
         */
        Iterator<IndexEntry> lookup(GDbKey[] keys) {
            final int h;
            {
                int hval = 0;
                for (GDbKey k : keys) {
                    switch (k.getFieldType()) {
                    case Int:
                        // Mirrors add, type by type, so the hashes of keys and records agree.
                        hval = hval * 31 + k.getIntValue();
                        break;
                    case UInt:
                        hval = hval * 31 + (int)k.getUIntValue();
                        break;
                    case Float: {
                        long x = Double.doubleToLongBits(k.getFloatValue());
                        hval = hval * 31 + (((int)(x >>> 32)) ^ (int)x);
                        break;
                    }
                    case String:
                        hval = hval * 31 + k.getStringValue().hashCode();
                        break;
                    default:
                        break;
                    }
                }
                h = hval;
            }

            // The entries are sorted by hash. Do binary search for matching hash.
            int i = 0;
            int top = m_entries.size();
            while (i < top) {
                int index = (i + top) / 2;
                int h2 = m_entries.get(index).getHash();
                if (h < h2) {
                    top = index;
                }
                else if (h > h2) {
                    i = index + 1;
                }
                else {
                    // There may be multiple entries with the same hash. We want to return the
                    // first.
                    while (index > 0 && m_entries.get(index - 1).getHash() == h) {
                        --index;
                    }
                    return m_entries.listIterator(index);
                }
            }
            return null;  // entry not found
        }

        /**
         * Sort the index, cause we'll be doing binary search.
         */
        void sort() {
            // Collections.sort is stable, so entries with equal hashes keep file order, and lookup
            // results come in file order.
            Collections.sort(m_entries, new Comparator<IndexEntry>() {
                @Override
                public int compare(IndexEntry a, IndexEntry b) {
                    int h1 = a.getHash();
                    int h2 = b.getHash();
                    // Explicit comparisons rather than subtraction, which could overflow for
                    // hashes of opposite sign.
                    if (h1 < h2) {
                        return -1;
                    }
                    else if (h1 > h2) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Represents an index entry in an <code>Index</code>.
     */
    private static class IndexEntry {
        /**
         * The hash of the record formed by a specified set of field values.
         */
        private final int m_hash;

        /**
         * The position in the file of the record corresponding to this entry.
         */
        private final long m_position;

        /**
         * Initializes the <code>IndexEntry</code> object.
         * @param hash the hash of the index entry
         * @param position the position of the record corresponding to the index entry
         */
        IndexEntry(int hash, long position) {
            m_hash = hash;
            m_position = position;
        }

        /**
         * The hash of the record formed by a specified set of field values.
         * @return The hash.
         */
        int getHash() {
            return m_hash;
        }

        /**
         * Get the position of the record corresponding to this index entry.
         * @return The position.
         */
        long getPosition() {
            return m_position;
        }
    }
}
