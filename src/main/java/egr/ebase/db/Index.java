/*
 * Looks up table records through an on-disk index in one of three layouts: a linear-probing hash
 * table of 32-bit string hashes, a sorted array of value and record-offset entries, or a B-tree
 * ordered by value and then by a duplicate sequence number. Every lookup reads index data through
 * the database file's offset-to-address mapping and turns matching entries into record addresses.
 * It then checks the remaining key columns with recordMatches and passes accepted records to the
 * table's addResultRecord, which fills the returned list. Bit 0 of flags limits a lookup to its
 * first match. The constructor derives the slot count and wrap offset that hashTableSlot relies
 * on.
 */
package egr.ebase.db;

import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Index {
    private final String m_name;
    /**
     * Table column numbers this index covers. The single-column lookups assert that there is
     * exactly one and that it equals the first key's column.
     */
    private final int[] m_cols;
    /**
     * Number of hash slots. It is zero when the index is smaller than one hash entry.
     */
    private final int m_htabLen;
    /**
     * Used only by hashTableSlot to bring negative hashes into range. It is a multiple of
     * m_htabLen, so subtracting it never changes the remainder modulo the table length.
     */
    private final int m_hash32Offs;
    private final IndexType m_type;
    /**
     * File offset of the index data: the first hash slot, the first sorted entry or the B-tree
     * root node, depending on m_type.
     */
    private final long m_offs;
    private final int m_size;

    Index(String name, long offs, int size, IndexType type, int[] cols) {
        assert name != null;
        assert type != null;
        assert cols != null;

        m_name = name;
        m_offs = offs;
        m_size = size;
        m_type = type;
        m_cols = cols;

        // Integer division drops any trailing partial entry, so an index smaller than one entry
        // gets no slots.
        m_htabLen = m_size / Constants.DB_HASH_ENTRY_SIZE;

        // With no slots the offset is never used, because lookupStringHashed returns an empty list
        // before computing a slot.
        if (m_htabLen == 0) {
            m_hash32Offs = 0;
        }
        else {
            // The range is 2^30. With 3 slots the offset becomes 1073741824 / 3 * 3 = 1073741823,
            // the largest multiple of 3 not above 2^30.
            final int hash32Range = Integer.MAX_VALUE / 2 + 1;
            m_hash32Offs = hash32Range / m_htabLen * m_htabLen;
        }
    }

    IndexDescription getDescription() {
        return new IndexDescription(this);
    }

    String getName() {
        return m_name;
    }

    long getOffset() {
        return m_offs;
    }

    int getSize() {
        return m_size;
    }

    IndexType getType() {
        return m_type;
    }

    int getNumberOfColumns() {
        return m_cols.length;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this index.
     * IndexDescription hands out a copy instead.
     */
    int[] getColumns() {
        return m_cols;
    }

    //  HASHED
    //

    List<Record> lookupStringHashed(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        // Precondition: a single-column index queried with that column as the first key.
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        // An empty hash table holds nothing, and returning early also keeps hashTableSlot from
        // dividing by zero.
        if (m_htabLen == 0) {
            return Collections.emptyList();
        }

        Database db = table.getDatabase();
        DatabaseFile files = db.getDatabaseFile();

        Charset charset = db.getCharset();

        FieldDescription fd = table.getFields()[keys[0].getColumn()];

        final String lookup = keys[0].getStringValue();
        // The same hash selects the starting slot and is compared with each slot's stored hash, so
        // most slots are rejected without reading a record.
        final int hash32 = Utilities.hash32(lookup.getBytes(charset));

        int pos = hashTableSlot(hash32);
        long offs = m_offs;

        // bit 0 of flags: stop after the first match
        boolean unique = !fd.hasLink() || (flags & 1) != 0;

        // Besides bit 0, a field without a link also forces single-match mode. The chain of
        // equal-valued records below is only followed for linked fields with bit 0 clear.
        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        for (;;) {
            // Slot address is the index base plus pos whole entries. Probing moves through
            // consecutive slots.
            Address addr = files.offsetToAddress(offs + Constants.DB_HASH_ENTRY_SIZE*pos);

            long rec = addr.getUInt32(Constants.DB_HASH_ENTRY_REC_OFFS_OFFS);

            // A zero record offset marks an empty slot, which ends the probe: the string is not in
            // the table.
            if (rec == 0L) {
                break;
            }

            // Equal hashes can still come from different strings, so the record's stored string is
            // read and compared before anything is accepted.
            if (addr.getInt32(Constants.DB_HASH_ENTRY_HASH_VALUE_OFFS) == hash32) {
                addr = files.offsetToAddress(rec);

                String s;

                // A String field is a fixed-size C string inside the record. A VString field holds
                // a 32-bit file offset pointing to the string's data.
                if (fd.getFieldType() == FieldType.String) {
                    s = addr.getCString(fd.getOffset(), fd.getSize(), charset);
                }
                else {
                    assert fd.getFieldType() == FieldType.VString;

                    s = files.offsetToAddress(
                            addr.getUInt32(fd.getOffset())
                    ).getString(0, charset);
                }

                // The first slot whose string equals the lookup ends the probe, even if the other
                // key columns reject that record. Further records with the same value are reached
                // only through the chain.
                if (s.equals(lookup)) {
                    // Base 1 skips the first key, which the string comparison has already
                    // confirmed.
                    if (recordMatches(table, keys, 1, addr)) {
                        table.addResultRecord(rec, addr, flags, result);
                    }

                    if (!unique) {
                        long next;

                        // Each record keeps the offset of the next record with the same value in
                        // the DB_OFFSET_SIZE bytes just before the field. A zero there ends the
                        // chain, and every record along it is checked.
                        Address prev = addr;

                        // follow the chain of records sharing this value
                        while (
                                (next = prev.getUInt32(
                                        fd.getOffset() - Constants.DB_OFFSET_SIZE)) != 0L
                        ) {
                            addr = files.offsetToAddress(next);

                            if (recordMatches(table, keys, 1, addr)) {
                                table.addResultRecord(next, addr, flags, result);
                            }

                            prev = addr;
                        }
                    }

                    break;
                }
            }

            // Linear probing wraps at the end of the table: with 8 slots, position 7 is followed
            // by position 0.
            pos += 1;

            if (pos == m_htabLen) {
                pos = 0;
            }
        }

        return result;
    }

    //  SORTED
    //

    List<Record> lookupIntSorted(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        // The index is treated as holding exactly one entry per table record, so the record count
        // bounds the search.
        int nRecords = table.getNumberOfRecords();

        long offs = m_offs;

        int lookup = keys[0].getIntValue();

        // Stays -1 only when there are no records, where the search loop is skipped and low equals
        // high.
        int mid = -1;

        int low = 0;
        int high = nRecords;

        // Binary search stops at any entry equal to the lookup, which need not be the first of a
        // run of duplicates.
        while (low < high) {
            mid = (low + high) / 2;

            final long moffs = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

            Address addr = files.offsetToAddress(moffs);
            int key = addr.getInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

            if (key == lookup) {
                break;
            }

            if (key < lookup) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }

        // low < high holds only when the search broke on a match. A failed search ends with low ==
        // high and returns the empty list.
        if (low < high) {
            // With keys [3,5,5,5,8] and lookup 5, the search hits mid 2 and steps back to 1. The
            // forward scan then visits 1, 2 and 3 and stops at the 8 at position 4.
            long mpos;

            // step back to the first entry with this key
            while (mid > 0) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*(mid - 1);

                Address addr = files.offsetToAddress(mpos);

                int key = addr.getInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

                if (key != lookup) {
                    break;
                }

                mid = mid - 1;
            }

            // The forward scan stops at the first different key or at the last entry. In
            // single-match mode it stops only after an accepted record, so entries rejected by
            // other key columns are skipped, not final.
            while (mid < nRecords) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

                Address addr = files.offsetToAddress(mpos);

                int key = addr.getInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

                if (key != lookup) {
                    break;
                }

                // Each sorted entry pairs a value with the 32-bit file offset of its record.
                long rec = addr.getUInt32(Constants.DB_INDEX_ENTRY_REC_OFFS_OFFS);
                addr = files.offsetToAddress(rec);

                if (recordMatches(table, keys, 1, addr)) {
                    table.addResultRecord(rec, addr, flags, result);

                    if (unique) {
                        break;
                    }
                }

                mid = mid + 1;
            }
        }

        return result;
    }

    List<Record> lookupUIntSorted(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        int nRecords = table.getNumberOfRecords();

        long offs = m_offs;

        // Unsigned 32-bit values are held in a long so they order correctly. 2147483648 sorts
        // above 1, whereas as an int it would be negative.
        long lookup = keys[0].getUIntValue();

        int mid = -1;

        int low = 0;
        int high = nRecords;

        while (low < high) {
            mid = (low + high) / 2;

            final long moffs = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

            Address addr = files.offsetToAddress(moffs);
            // Read unsigned to match the ordering of lookup.
            long key = addr.getUInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

            if (key == lookup) {
                break;
            }

            if (key < lookup) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }

        if (low < high) {
            long mpos;

            while (mid > 0) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*(mid - 1);

                Address addr = files.offsetToAddress(mpos);

                long key = addr.getUInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

                if (key != lookup) {
                    break;
                }

                mid = mid - 1;
            }

            while (mid < nRecords) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

                Address addr = files.offsetToAddress(mpos);

                if (addr.getUInt32(Constants.DB_INDEX_ENTRY_VALUE_OFFS) != lookup) {
                    break;
                }

                long rec = addr.getUInt32(Constants.DB_INDEX_ENTRY_REC_OFFS_OFFS);
                addr = files.offsetToAddress(rec);

                if (recordMatches(table, keys, 1, addr)) {
                    table.addResultRecord(rec, addr, flags, result);

                    if (unique) {
                        break;
                    }
                }

                mid = mid + 1;
            }
        }

        return result;
    }

    List<Record> lookupFloatSorted(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        FieldDescription[] fields = table.getFields();

        // The entry width depends on the column's float size, so the field type picks the reader.
        FieldDescription fd = fields[m_cols[0]];

        // Float32 keys use the normal entry size. Float64 keys use the larger entry layout.
        if (fd.getFieldType() == FieldType.Float32) {
            return lookupFloat32Sorted(table, keys, flags);
        }
        else {
            assert fd.getFieldType() == FieldType.Float64;

            return lookupFloat64Sorted(table, keys, flags);
        }
    }

    List<Record> lookupFloat32Sorted(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        int nRecords = table.getNumberOfRecords();

        long offs = m_offs;

        // Stored 32-bit keys are widened to double and must equal the lookup exactly. A lookup of
        // 0.5 can match, but the double 0.1 differs from the widened float 0.1f. A NaN lookup
        // never compares equal, so the search ends with nothing found.
        double lookup = keys[0].getFloatValue();

        int mid = -1;

        int low = 0;
        int high = nRecords;

        while (low < high) {
            mid = (low + high) / 2;

            final long moffs = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

            Address addr = files.offsetToAddress(moffs);
            double key = addr.getFloat32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

            if (key == lookup) {
                break;
            }

            if (key < lookup) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }

        if (low < high) {
            long mpos;

            while (mid > 0) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*(mid - 1);

                Address addr = files.offsetToAddress(mpos);

                double key = addr.getFloat32(Constants.DB_INDEX_ENTRY_VALUE_OFFS);

                if (key != lookup) {
                    break;
                }

                mid = mid - 1;
            }

            while (mid < nRecords) {
                mpos = offs + Constants.DB_INDEX_ENTRY_SIZE*mid;

                Address addr = files.offsetToAddress(mpos);

                if (addr.getFloat32(Constants.DB_INDEX_ENTRY_VALUE_OFFS) != lookup) {
                    break;
                }

                long rec = addr.getUInt32(Constants.DB_INDEX_ENTRY_REC_OFFS_OFFS);
                addr = files.offsetToAddress(rec);

                if (recordMatches(table, keys, 1, addr)) {
                    table.addResultRecord(rec, addr, flags, result);

                    if (unique) {
                        break;
                    }
                }

                mid = mid + 1;
            }
        }

        return result;
    }

    List<Record> lookupFloat64Sorted(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        int nRecords = table.getNumberOfRecords();

        long offs = m_offs;

        double lookup = keys[0].getFloatValue();

        int mid = -1;

        int low = 0;
        int high = nRecords;

        while (low < high) {
            mid = (low + high) / 2;

            // 64-bit values need the larger entry, so both the stride and the field offsets come
            // from the DB_LARGE_INDEX_ENTRY constants.
            final long moffs = offs + Constants.DB_LARGE_INDEX_ENTRY_SIZE*mid;

            Address addr = files.offsetToAddress(moffs);
            double key = addr.getFloat64(Constants.DB_LARGE_INDEX_ENTRY_VALUE_OFFS);

            if (key == lookup) {
                break;
            }

            if (key < lookup) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }

        if (low < high) {
            long mpos;

            while (mid > 0) {
                mpos = offs + Constants.DB_LARGE_INDEX_ENTRY_SIZE*(mid - 1);

                Address addr = files.offsetToAddress(mpos);

                double key = addr.getFloat64(Constants.DB_LARGE_INDEX_ENTRY_VALUE_OFFS);

                if (key != lookup) {
                    break;
                }

                mid = mid - 1;
            }

            while (mid < nRecords) {
                mpos = offs + Constants.DB_LARGE_INDEX_ENTRY_SIZE*mid;

                Address addr = files.offsetToAddress(mpos);

                if (addr.getFloat64(Constants.DB_LARGE_INDEX_ENTRY_VALUE_OFFS) != lookup) {
                    break;
                }

                long rec = addr.getUInt32(Constants.DB_LARGE_INDEX_ENTRY_REC_OFFS_OFFS);
                addr = files.offsetToAddress(rec);

                if (recordMatches(table, keys, 1, addr)) {
                    table.addResultRecord(rec, addr, flags, result);

                    if (unique) {
                        break;
                    }
                }

                mid = mid + 1;
            }
        }

        return result;
    }

    //  B-TREE
    //

    List<Record> lookupIntBTree(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        long offs = m_offs;

        int lookup = keys[0].getIntValue();

        // index of the duplicate being looked for
        int dup = 0;

        // Each pass searches from the root for the entry matching the pair (lookup, dup). Passes
        // continue until no entry carries the current sequence number.
        for (;;) {
            long rec = 0L;

            search:
            for (long noffs = offs; noffs != 0L; ) {
                Address addr = files.offsetToAddress(noffs);
                // The key count is a single byte, so a node holds at most 255 entries.
                int nKeys = addr.getUInt8(Constants.DB_BTREE_NODE_NUM_KEYS_OFFS);

                int low = 0;
                int high = nKeys;

                while (low < high) {
                    int mid = (low + high) / 2;

                    int mpos = Constants.DB_BTREE_NODE_KEYS_OFFS
                               + mid * Constants.DB_BTREE_ENTRY_SIZE;

                    int key = addr.getInt32(mpos + Constants.DB_BTREE_ENTRY_VALUE_OFFS);

                    if (lookup > key) {
                        low = mid + 1;
                        continue;
                    }

                    if (lookup < key) {
                        high = mid;
                        continue;
                    }

                    // Among equal values, entries are ordered by their sequence number, which the
                    // search compares with dup.
                    int index = addr.getInt32(mpos + Constants.DB_BTREE_ENTRY_SEQNO_OFFS);

                    if (dup > index) {
                        low = mid + 1;
                    }
                    else if (dup >= index) {
                        rec = addr.getUInt32(mpos + Constants.DB_BTREE_ENTRY_REC_OFFS_OFFS);
                        break search;
                    }
                    else {
                        high = mid;
                    }
                }

                // descend into the child node
                noffs = addr.getUInt32(Constants.DB_BTREE_NODE_KIDS_OFFS
                                       + Constants.DB_OFFSET_SIZE*low);
            }

            // No entry with this sequence number exists, so every duplicate has been visited.
            if (rec == 0L) {
                break;
            }

            Address addr = files.offsetToAddress(rec);

            if (recordMatches(table, keys, 1, addr)) {
                table.addResultRecord(rec, addr, flags, result);

                if (unique) {
                    break;
                }
            }

            // If value 7 has entries with sequence numbers 0, 1 and 2, the passes with dup 0, 1
            // and 2 each find one. The pass with dup 3 finds none and ends the loop. Each pass is
            // a full descent from the root.
            dup += 1;
        }

        return result;
    }

    List<Record> lookupUIntBTree(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        long offs = m_offs;

        // Held in a long so unsigned 32-bit values above Integer.MAX_VALUE compare correctly.
        long lookup = keys[0].getUIntValue();

        int dup = 0;

        for (;;) {
            long rec = 0L;

            search:
            for (long noffs = offs; noffs != 0L; ) {
                Address addr = files.offsetToAddress(noffs);
                int nKeys = addr.getUInt8(Constants.DB_BTREE_NODE_NUM_KEYS_OFFS);

                int low = 0;
                int high = nKeys;

                while (low < high) {
                    int mid = (low + high) / 2;

                    int mpos = Constants.DB_BTREE_NODE_KEYS_OFFS
                               + mid * Constants.DB_BTREE_ENTRY_SIZE;

                    long key = addr.getUInt32(mpos + Constants.DB_BTREE_ENTRY_VALUE_OFFS);

                    if (lookup > key) {
                        low = mid + 1;
                        continue;
                    }

                    if (lookup < key) {
                        high = mid;
                        continue;
                    }

                    int index = addr.getInt32(mpos + Constants.DB_BTREE_ENTRY_SEQNO_OFFS);

                    if (dup > index) {
                        low = mid + 1;
                        continue;
                    }

                    if (dup >= index) {
                        rec = addr.getUInt32(mpos + Constants.DB_BTREE_ENTRY_REC_OFFS_OFFS);
                        break search;
                    }
                    else {
                        high = mid;
                    }
                }

                // After the node search, low counts the entries ordered before (lookup, dup), so
                // child slot low is the subtree that can hold the pair.
                noffs = addr.getUInt32(Constants.DB_BTREE_NODE_KIDS_OFFS
                                       + Constants.DB_OFFSET_SIZE*low);
            }

            if (rec == 0L) {
                break;
            }

            Address addr = files.offsetToAddress(rec);

            if (recordMatches(table, keys, 1, addr)) {
                table.addResultRecord(rec, addr, flags, result);

                if (unique) {
                    break;
                }
            }

            dup += 1;
        }

        return result;

    }

    List<Record> lookupFloatBTree(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        assert m_cols.length == 1;
        assert m_cols[0] == keys[0].getColumn();

        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        DatabaseFile files = table.getDatabase().getDatabaseFile();

        long offs = m_offs;

        double lookup = keys[0].getFloatValue();

        int dup = 0;

        // The column's float size decides whether 32 or 64 bits are read. Both are read at the
        // same entry offset, with the same entry stride.
        final FieldType type =
                table.getFields()[m_cols[0]].getFieldType();

        double key;

        for (;;) {
            long rec = 0L;

            search:
            for (long noffs = offs; noffs != 0L; ) {
                Address addr = files.offsetToAddress(noffs);
                int nKeys = addr.getUInt8(Constants.DB_BTREE_NODE_NUM_KEYS_OFFS);

                int low = 0;
                int high = nKeys;

                while (low < high) {
                    int mid = (low + high) / 2;

                    int mpos = Constants.DB_BTREE_NODE_KEYS_OFFS
                               + mid * Constants.DB_BTREE_ENTRY_SIZE;

                    // Float32 values are widened to double, so matching needs the lookup to equal
                    // the widened value exactly.
                    if (type == FieldType.Float32) {
                        key = addr.getFloat32(mpos + Constants.DB_BTREE_ENTRY_VALUE_OFFS);
                    }
                    else {
                        assert type == FieldType.Float64;

                        key = addr.getFloat64(mpos + Constants.DB_BTREE_ENTRY_VALUE_OFFS);
                    }

                    if (lookup > key) {
                        low = mid + 1;
                        continue;
                    }

                    if (lookup < key) {
                        high = mid;
                        continue;
                    }

                    int index = addr.getInt32(mpos + Constants.DB_BTREE_ENTRY_SEQNO_OFFS);

                    if (dup > index) {
                        low = mid + 1;
                        continue;
                    }

                    if (dup >= index) {
                        rec = addr.getUInt32(mpos + Constants.DB_BTREE_ENTRY_REC_OFFS_OFFS);
                        break search;
                    }
                    else {
                        high = mid;
                    }
                }

                noffs = addr.getUInt32(Constants.DB_BTREE_NODE_KIDS_OFFS
                                       + Constants.DB_OFFSET_SIZE*low);
            }

            if (rec == 0L) {
                break;
            }

            Address addr = files.offsetToAddress(rec);

            if (recordMatches(table, keys, 1, addr)) {
                table.addResultRecord(rec, addr, flags, result);

                if (unique) {
                    break;
                }
            }

            dup += 1;
        }

        return result;
    }

    List<Record> lookupStringBTree(
            Table table,
            Key[] keys,
            int flags
    ) throws IOException {
        boolean unique = (flags & 1) != 0;

        List<Record> result =
                new ArrayList<>(unique ? 1 : 4);

        Database db = table.getDatabase();

        DatabaseFile files = db.getDatabaseFile();
        Charset charset = db.getCharset();

        long offs = m_offs;

        // Unlike the other lookups, every index column contributes a key here. Each key must be a
        // string.
        byte[][] data = new byte[m_cols.length][];

        int length = 0;

        for (int i = 0; i < data.length; i++) {
            assert m_cols[i] == keys[i].getColumn();
            assert keys[i].getType() == ValueType.String;

            data[i] = keys[i].getStringValue().getBytes(charset);
            // Counts each column's bytes plus one separator. The final separator is dropped when
            // the array is sized: "ab" and "c" give 3 + 2 = 5, so the key becomes a, b, 0x01, c in
            // 4 bytes.
            length = length + data[i].length + 1;
        }

        // column values joined with a 0x01 separator
        byte[] key = new byte[length - 1];
        int dest = 0;

        for (int i = 0; i < data.length; i++) {
            int len = data[i].length;

            System.arraycopy(data[i], 0, key, dest, len);
            dest += len;

            // No separator follows the last column.
            if (i + 1 == data.length) {
                break;
            }

            key[dest] = 1;
            dest += 1;
        }

        // The B-tree stores 64-bit hashes of the joined key, not the strings themselves.
        final long lookup = Utilities.hash64(key);

        int dup = 0;

        for (;;) {
            long key64;

            long rec = 0L;

            search:
            for (long noffs = offs; noffs != 0L; ) {
                Address addr = files.offsetToAddress(noffs);
                int nKeys = addr.getUInt8(Constants.DB_BTREE_NODE_NUM_KEYS_OFFS);

                int low = 0;
                int high = nKeys;

                while (low < high) {
                    int mid = (low + high) / 2;

                    int mpos = Constants.DB_BTREE_NODE_KEYS_OFFS
                               + mid * Constants.DB_BTREE_ENTRY_SIZE;

                    // The hash is stored as a raw 64-bit value. ucmp orders it as unsigned,
                    // matching how the tree is searched.
                    key64 = addr.getInt64(mpos + Constants.DB_BTREE_ENTRY_VALUE_OFFS);

                    int cmp = Utilities.ucmp(lookup, key64);

                    if (cmp > 0) {
                        low = mid + 1;
                        continue;
                    }

                    if (cmp < 0) {
                        high = mid;
                        continue;
                    }

                    int index = addr.getInt32(mpos + Constants.DB_BTREE_ENTRY_SEQNO_OFFS);

                    if (dup > index) {
                        low = mid + 1;
                        continue;
                    }

                    if (dup >= index) {
                        rec = addr.getUInt32(mpos + Constants.DB_BTREE_ENTRY_REC_OFFS_OFFS);
                        break search;
                    }
                    else {
                        high = mid;
                    }
                }

                noffs = addr.getUInt32(Constants.DB_BTREE_NODE_KIDS_OFFS
                                       + Constants.DB_OFFSET_SIZE*low);
            }

            if (rec == 0L) {
                break;
            }

            Address addr = files.offsetToAddress(rec);

            // Base 0 rechecks every column, including the first. Equal hashes do not prove equal
            // strings, and joined bytes do not show where one column ends.
            if (recordMatches(table, keys, 0, addr)) {
                table.addResultRecord(rec, addr, flags, result);

                if (unique) {
                    break;
                }
            }

            dup += 1;
        }

        return result;
    }

    //  Internal
    //

    private boolean recordMatches(
            Table table,
            Key[] keys,
            int base,
            Address rec
    ) throws IOException {
        // Compares keys from position base to the end with the record's fields at their offsets.
        // It returns true at once when base is not below the key count.
        int nKeys = keys.length;

        Database db = table.getDatabase();

        DatabaseFile files = db.getDatabaseFile();
        Charset charset = db.getCharset();

        FieldDescription[] fields = table.getFields();

        for (int i = base; i < nKeys; i++) {
            FieldDescription fd = fields[keys[i].getColumn()];

            int offs = fd.getOffset();

            // A field type with no case here performs no comparison and never causes a mismatch.
            switch (fd.getFieldType()) {
                case Int8: {
                    if (keys[i].getIntValue() != rec.getInt8(offs)) {
                        return false;
                    }
                    break;
                }

                // Unsigned fields are read zero-extended, so a stored byte 0xFF is compared as
                // 255, not -1.
                case UInt8: {
                    if (keys[i].getIntValue() != rec.getUInt8(offs)) {
                        return false;
                    }
                    break;
                }

                case Int16: {
                    if (keys[i].getIntValue() != rec.getInt16(offs)) {
                        return false;
                    }
                    break;
                }

                case UInt16: {
                    if (keys[i].getIntValue() != rec.getUInt16(offs)) {
                        return false;
                    }
                    break;
                }

                case Int32: {
                    if (keys[i].getIntValue() != rec.getInt32(offs)) {
                        return false;
                    }
                    break;
                }

                // UInt32 and Date fields are both compared as unsigned 32-bit values through
                // getUIntValue.
                case UInt32: {
                    if (keys[i].getUIntValue() != rec.getUInt32(offs)) {
                        return false;
                    }
                    break;
                }

                case Float32: {
                    // The stored float is widened to double, so the key must equal the widened
                    // value exactly.
                    if (keys[i].getFloatValue() != rec.getFloat32(offs)) {
                        return false;
                    }
                    break;
                }

                case Float64: {
                    if (keys[i].getFloatValue() != rec.getFloat64(offs)) {
                        return false;
                    }
                    break;
                }

                case Date: {
                    if (keys[i].getUIntValue() != rec.getUInt32(offs)) {
                        return false;
                    }
                    break;
                }

                // Reads the fixed-size in-record string. VString below instead follows a 32-bit
                // offset to the string.
                case String: {
                    String s = rec.getCString(offs, fd.getSize(), charset);

                    if (!keys[i].getStringValue().equals(s)) {
                        return false;
                    }

                    break;
                }

                case VString: {
                    String s = files.offsetToAddress(
                            rec.getUInt32(offs)
                    ).getString(0, charset);

                    if (!keys[i].getStringValue().equals(s)) {
                        return false;
                    }

                    break;
                }
            }
        }

        return true;
    }

    // negative hashes wrap around to their unsigned value modulo the table length
    private int hashTableSlot(int hash) {
        // Each subtraction removes a multiple of the table length. The step past Integer.MIN_VALUE
        // wraps by adding 2^32 and leaves a positive value. With 3 slots and hash -1, three
        // subtractions of 1073741823 give 1073741826, whose remainder 0 matches 4294967295 % 3.
        while (hash < 0) {
            hash -= m_hash32Offs;
        }

        // A non-negative hash gives a slot from 0 to m_htabLen - 1.
        return hash % m_htabLen;
    }
}
