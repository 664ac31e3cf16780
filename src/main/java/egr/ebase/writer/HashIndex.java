package egr.ebase.writer;

import egr.ebase.db.Constants;
import egr.ebase.db.FieldType;
import egr.ebase.db.IndexType;
import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents a hashed index on a single string field of a {@link Table} .
 */

public final class HashIndex extends Index {

    /**
     * One slot per distinct field value: record is the first record with that value, and
     * lastRecord is the tail of its link chain.
     */
    private static final class Entry {

        final Record record;
        Record       lastRecord;         // the last record with the same field value
        final int    hashValue;

        Entry(Record record, int hashValue) {
            assert record != null;
            this.record = record;
            lastRecord = record;
            this.hashValue = hashValue;
        }
    }

    private final boolean m_hasLinkField;
    private Entry[]       m_hashTable;

    /**
     * @param table
     *            the table to which to attach this index
     * @param name
     *            the name for this index
     * @param fieldIdx
     *            the column indices of the {@link FieldType#String} or {@link FieldType#VString} -type field on
     *            which to create this index
     * @param hasLinkField
     *            whether this index should create a link field
     * @throws EBaseLimitException
     */
    public HashIndex(Table table, String name, int[] fieldIdx, boolean hasLinkField) throws EBaseLimitException {
        super(table, name, fieldIdx);
        // A hashed index covers exactly one field.
        assert fieldIdx.length == 1;
        m_hasLinkField = hasLinkField;
        // Attaching to the field asserts that the field has no other index yet.
        table.getFields().get(fieldIdx[0]).setHashIndex(this);
    }

    @Override
    public IndexType getIndexType() {
        return IndexType.Hashed;
    }

    @Override
    public void buildIndex() {
        assert m_columns.length == 1;
        int f = m_columns[0];
        FieldDescription fd = m_table.getFields().get(f);
        assert fd.getHashIndex() == this;
        assert fd.getType() == FieldType.String || fd.getType() == FieldType.VString;

        // The first table is twice the record count, rounded up to a prime, e.g. 1000 records
        // start from 2000.
        int tabSize = 2 * m_table.getRecords().size(), dups = 0, totalChain = 0, ambigous = 0;
        Entry[] table = null;

        // build once, then rebuild at most once with a smaller table if occupancy was low
        for (int rehash = 0; true; ++rehash) {
            int prime = Utilities.nextPrime(tabSize);
            table = new Entry[prime];
            dups = 0;
            totalChain = 0;
            ambigous = 0;
            int uniq = 0;
            for (Record rec : m_table.getRecords()) {
                Field field = rec.getField(f);
                boolean ambig = false;

                // open addressing with linear probing
                for (int u = Utilities.umod(field.getHashValue(), prime); true; u = (u + 1 < prime) ? u + 1 : 0) {
                    Entry entry = table[u];
                    if (entry == null) {
                        table[u] = new Entry(rec, field.getHashValue());
                        ++uniq;
                    } else {
                        Field otherField = entry.record.getField(f);
                        if (!Arrays.equals(field.getString(), otherField.getString())) {
                            // Every probe past a slot holding a different value adds one to the
                            // chain length.
                            ++totalChain;
                            // A different string with the same full hash is ambiguous, and it is
                            // counted once per record, not once per probe.
                            if (field.getHashValue() == entry.hashValue)
                                ambig = true;
                            continue;
                        } else {
                            ++dups;
                            // Links are only made on the first pass, so a rebuild does not chain
                            // the same records a second time.
                            if (rehash == 0 && m_hasLinkField) {
                                // chain records with equal values through their link fields
                                entry.lastRecord.getField(f).setLinkField(rec);
                                entry.lastRecord = rec;
                            }
                        }
                    }
                    if (ambig)
                        ++ambigous;
                    break;
                }
            }
            // Rebuild once if unique values fill at most a third of the table. For example, 1000
            // records with 300 unique values gives 2000 >= 900, so the table is rebuilt from 600.
            // A second pass always stops.
            if (rehash == 0 && tabSize >= 3 * uniq)
                tabSize = 2 * uniq;
            else
                break;
        }
        fd.setDuplicateFieldValues(dups);
        fd.setTotalHashChainLength(totalChain);
        fd.setAmbigousHashValues(ambigous);
        m_hashTable = table;
    }

    public boolean hasLinkField() {
        return m_hasLinkField;
    }

    @Override
    int getAlignment() {
        return Constants.DB_HASH_ENTRY_ALIGNMENT;
    }

    @Override
    int getEntrySize() {
        return Constants.DB_HASH_ENTRY_SIZE;
    }

    @Override
    int getEntryCount() {
        return m_hashTable.length;
    }

    @Override
    void write(BinaryFileOutputStream os) throws IOException {
        os.startBlock(getIndexOffset());

        // Each slot takes 8 bytes: the record's database offset at +0 and the hash at +4. Empty
        // slots are left unwritten.
        for (int u = 0, orec = 0; u < m_hashTable.length; ++u, orec += Constants.DB_HASH_ENTRY_SIZE) {
            Entry entry = m_hashTable[u];
            if (entry != null) {
                os.putDbOffset(orec, entry.record.getDatabaseOffset());
                // The mask writes the signed hash as an unsigned 32-bit value, e.g. -1 becomes
                // 4294967295.
                os.putUInt32(orec + Constants.DB_HASH_ENTRY_HASH_VALUE_OFFS, ((long)entry.hashValue) & 0xFFFFFFFFL);
            }
        }
        // The bytes written must equal the size given to setIndexSize.
        assert (m_hashTable.length * Constants.DB_HASH_ENTRY_SIZE) == getIndexSize();

        os.endBlock(getIndexSize());
    }
}
