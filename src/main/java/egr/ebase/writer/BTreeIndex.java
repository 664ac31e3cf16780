package egr.ebase.writer;

import egr.ebase.db.Constants;
import egr.ebase.db.FieldType;
import egr.ebase.db.IndexType;
import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class BTreeIndex implements internal representation of the
 * database Index.IndexType.BTree type.
 */
public final class BTreeIndex extends Index {

    /**
     * Creates new B-Tree index.
     * @param table reference to the table that this index belongs to.
     * @param name the index name; cannot be <code>null</code>.
     * @param columns the array of column offsets which atribute value(s)
     *        will be indexed.
     * @throws EBaseLimitException thrown by the base index constructor.
     */
    public BTreeIndex(Table table, String name, int[] columns)
            throws EBaseLimitException {
        super(table, name, columns);
    }

    @Override
    public IndexType getIndexType() {
        return IndexType.BTree;
    }

    @Override
    public void buildIndex() {
        // The order matters. insertEntry only appends along the rightmost path, so entries must be
        // built and sorted ascending before insertion.
        buildEntries();
        sortEntries();
        buildBTree();
    }

    @Override
    int getAlignment() {
        return PAGE_SIZE; // each B-Tree node starts at the page boundary
    }

    @Override
    int getEntrySize() {
        // each B-Tree node starts at the page boundary and occupies exactly
        // one page.
        return Utilities.roundUp(PAGE_SIZE, PAGE_SIZE);
    }

    @Override
    int getEntryCount() {
        // This counts every node allocNode made, including empty trailing ones.
        return m_numNodes;
    }

    @Override
    void setIndexOffset(long offs) {
        super.setIndexOffset(offs);
        // Node offsets are assigned in the same pre-order that writeNode writes the nodes.
        setNodeOffset(m_root, offs);
    }

    /**
     * Associates the node and all of it's children with specified
     * database offset.
     * @param node the node to set the databse offset for.
     * @param dbOffs the database offset to be associated with node,
     *        if any.
     * @return the database offset after the node and all of it's children,
     *         or <code>dbOffs</code> if node is null.
     */
    private long setNodeOffset(Node node, long dbOffs) {
        if (node == null) {
            return dbOffs;
        }
        // In pre-order, the node takes the current page and each child subtree follows in turn.
        // From offset 0: the root gets 0, its first child 512, and that child's first child 1024.
        node.dbOffs = dbOffs;
        // Rounding keeps later nodes on page boundaries even if offs is unaligned. For example,
        // offs 100 puts the next node at 1024.
        dbOffs = Utilities.roundUp(dbOffs + PAGE_SIZE, PAGE_SIZE);
        // kids has numEntries + 1 slots, so the bound is inclusive. Null kids return dbOffs
        // unchanged.
        for (int i = 0; i <= node.numEntries; ++i) {
            dbOffs = setNodeOffset(node.kids[i], dbOffs);
        }
        return dbOffs;
    }

    /**
     * Builds the entries structure.
     */
    private void buildEntries() {
        // Only the first column's type selects the entry kind. With several columns, the string
        // branch requires every column to be String or VString.
        int firstCol = m_columns[0];
        FieldType type = m_table.getFields().get(firstCol).getType();
        Entry[] entries = new Entry[m_table.getRecords().size()];
        ByteBuffer bb = null;
        int idx = 0;
        for (Record rec : m_table.getRecords()) {
            Field field = rec.getField(firstCol);
            Entry entry;
            switch (type) {
                default:
                    throw new RuntimeException("unknown field type");
                case Int8:
                    entry = new ByteEntry(rec, field.getInt8());
                    break;
                case Int16:
                    entry = new ShortEntry(rec, field.getInt16());
                    break;
                case Int32:
                    entry = new IntegerEntry(rec, field.getInt32());
                    break;
                case Date:
                    entry = new LongEntry(rec, field.getDate());
                    break;
                // Unsigned types use the next wider signed entry type.
                case UInt8:
                    entry = new ShortEntry(rec, field.getUInt8());
                    break;
                case UInt16:
                    entry = new IntegerEntry(rec, field.getUInt16());
                    break;
                case UInt32:
                    entry = new LongEntry(rec, field.getUInt32());
                    break;
                case Float32:
                    entry = new FloatEntry(rec, field.getFloat32());
                    break;
                case Float64:
                    entry = new DoubleEntry(rec, field.getFloat64());
                    break;
                case String: // fallthrough
                case VString:
                    // Strings are keyed by their 64-bit hash, not their content. Distinct strings
                    // with equal hashes become equal keys, told apart only by seqNo.
                    if (m_columns.length == 1) {
                        entry = new Hash64Entry(rec, Utilities.hash64(field.getString()));
                    } else {
                        // bb is reused across records and is reallocated only when a longer key
                        // needs it.
                        bb = concatKeys(bb, rec);
                        // The backing array can hold stale bytes from earlier, longer keys, so
                        // only bb.limit() bytes are hashed.
                        entry = new Hash64Entry(rec,
                                Utilities.hash64(bb.array(), bb.limit()));
                    }
            }
            entries[idx++] = entry;
        }
        m_type = type;
        m_entries = entries;
    }

    /**
     * Concatenates the string keys of all indexed columns, separated
     * by a 0x01 byte, prior to hashing.
     * @param bb the ByteBuffer to reuse in concatination;
     *        may be <code>null</code> if reallocation is needed.
     * @param rec the record that corresponding to index entry(entries)
     *        to be transformed.
     * @return the preprocessed key ready to be used in generating
     *         deterministic hash.
     */
    private ByteBuffer concatKeys(ByteBuffer bb, Record rec) {
        int len = 0;
        for (int col : m_columns) {
            assert m_table.getFields().get(col).getType() == FieldType.String
                    || m_table.getFields().get(col).getType() == FieldType.VString;
            // This counts one separator per column, one more than is written, so the buffer is
            // never short.
            len += rec.getField(col).getString().length + 1;
        }
        if (bb == null || bb.capacity() < len) {
            // The slack lets slightly longer keys in later records reuse this buffer.
            bb = ByteBuffer.allocate(len + 64); // some slack
        }
        bb.clear();
        boolean first = true;
        for (int col : m_columns) {
            if (first) {
                first = false;
            } else {
                // The separator keeps ("ab", "c") and ("a", "bc") apart: they become
                // 'a','b',0x01,'c' and 'a',0x01,'b','c'.
                bb.put((byte)1); // the [ASCII_SOH] separator
            }
            bb.put(rec.getField(col).getString());
        }
        // flip sets the limit to the bytes written (4 in the example above) and the position to 0.
        bb.flip();
        return bb;
    }

    /**
     * Sorts the entries.
     */
    private void sortEntries() {
        Entry[] entries = m_entries;
        // Arrays.sort on objects is stable, so equal keys keep record order.
        Arrays.sort(entries);
        int idx = -1;
        Entry prev = null;
        for (Entry entry : entries) {
            // seqNo counts within each run of equal keys. For example, keys 5, 5, 7 get 0, 1, 0.
            if (prev != null && prev.compareTo(entry) == 0) {
                ++idx;
            } else {
                idx = 0; // reset
            }
            entry.seqNo = idx;
            prev = entry;
        }
    }

    /**
     * Builds the B-Tree index.
     */
    private void buildBTree() {
        boolean done = false;
        try {
            m_root = allocNode();
            // Depth grows only when the whole tree is full, which takes 26^(d+1) - 1 entries with
            // leaves at depth d. Since 26^7 - 1 exceeds any Java array length, the path never
            // reaches 32 nodes.
            Node[] stack = new Node[MAX_BTREE_DEPTH];
            Entry[] entries = m_entries;
            for (Entry entry : entries) {
                insertEntry(stack, entry);
            }
            done = true;
        } finally {
            // If insertion throws, the partly built tree and its node count are discarded.
            if (!done) {
                m_root = null;
                m_numNodes = 0;
            }
        }
    }

    private Node allocNode() {
        Node node = new Node();
        ++m_numNodes;
        return node;
    }

    /**
     * Adds single entry to the B-Tree index.
     * @param stack the buffer for the path of nodes from the root to the leaf.
     * @param entry the entry to be added to the B-Tree index.
     */
    private void insertEntry(Node[] stack, Entry entry) {
        int depth = -1;
        Node node = m_root;
        do {
            // Descend along the rightmost child, because with sorted input each new entry belongs
            // at the right end.
            stack[++depth] = node;
            Node kid = node.kids[node.numEntries];
            if (kid == null) {
                break;
            }
            node = kid;
        } while (true);
        // we have stack of nodes for #0..depth that lead to the
        // terminal (leaf) node. now we going to populate the tree
        if (node.numEntries < MAX_BTREE_FANOUT) {
            node.entries[node.numEntries++] = entry;
        } else {
            // split nodes recursively as needed
            int idx = depth;
            // Climb toward the root to find the nearest ancestor with room. The entry becomes a
            // separator there, greater than everything to its left.
            while (idx > 0) {
                --idx;
                node = stack[idx];
                if (node.numEntries < MAX_BTREE_FANOUT) {
                    node.entries[node.numEntries++] = entry;
                    // alloc children nodes
                    while (idx++ < depth) {
                        node = node.kids[node.numEntries] = allocNode();
                    }
                    return;
                }
            }
            // alloc new root
            Node root = allocNode();
            root.numEntries = 1;
            root.entries[0] = entry;
            root.kids[0] = m_root;
            m_root = root;
            ++depth;
            node = root;
            // alloc children nodes
            while (idx++ < depth) {
                node = node.kids[node.numEntries] = allocNode();
            }
        }
    }

    @Override
    void write(BinaryFileOutputStream bfos)
            throws IOException {
        writeNode(bfos, m_root);
    }

    /**
     * Writes in index node into the provided output stream.
     * @param bfos the OutputStream to write index node into.
     * @param node the index node to be written into stream.
     * @throws IOException if attempt to write the data have failed.
     */
    private void writeNode(BinaryFileOutputStream bfos, Node node)
            throws IOException {
        // Page layout: the entry count at byte 0, 16-byte entries from byte 8, and child offsets
        // from byte 408.
        bfos.startBlock(node.dbOffs);
        bfos.putUInt8(Constants.DB_BTREE_NODE_NUM_KEYS_OFFS, node.numEntries);
        int off = Constants.DB_BTREE_NODE_KEYS_OFFS;
        for (int i = 0; i < node.numEntries; ++i) {
            Entry entry = node.entries[i];
            switch (m_type) {
                default:
                    // All other types put a 4-byte key at the start of the same 8-byte slot.
                    bfos.putUInt32(off, entry.getBits());
                    break;
                case String: // fallthrough
                case VString: // fallthrough
                case Float64:
                    bfos.putInt64(off + Constants.DB_BTREE_ENTRY_VALUE_OFFS, entry.getBits());
                    break;
            }
            // seqNo at +8 and the record offset at +12 complete the 16-byte entry.
            bfos.putUInt32(off + Constants.DB_BTREE_ENTRY_SEQNO_OFFS, entry.seqNo);
            bfos.putDbOffset(off + Constants.DB_BTREE_ENTRY_REC_OFFS_OFFS,
                             entry.record.getDatabaseOffset());
            off += Constants.DB_BTREE_ENTRY_SIZE;
        }
        // Child offsets start after all 25 entry slots, used or not: 8 + 16 * 25 = 408. The 26
        // four-byte slots then end at 512, exactly one page.
        off = Constants.DB_BTREE_NODE_KEYS_OFFS + Constants.DB_BTREE_ENTRY_SIZE*MAX_BTREE_FANOUT;
        for (int i = 0; i <= node.numEntries; ++i) {
            Node kid = node.kids[i];
            if (kid != null) {
                bfos.putDbOffset(off, kid.dbOffs);
            }
            // The stride advances even for a null kid, whose slot is left unwritten.
            off += Constants.DB_OFFSET_SIZE;
        }
        bfos.endBlock(PAGE_SIZE);
        // Children are written after their parent, in the order setNodeOffset numbered them.
        for (int i = 0; i <= node.numEntries; ++i) {
            Node kid = node.kids[i];
            if (kid != null) {
                writeNode(bfos, kid);
            }
        }
    }

    /** Represents the Index.IndexType.BTree Entry structure. */
    private static abstract class Entry
            implements Comparable<Entry> {
        /**
         * Constructs the BTree Entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         */
        Entry(Record rec) {
            assert rec != null;
            this.record = rec;
        }

        @Override
        public abstract int compareTo(Entry other);

        /**
         * Returns the maximal 8-byte mapping of
         * the field value to the index entry.
         * @return long value of field value that associated
         *         with index entry.
         */
        abstract long getBits();

        /** Sequence number among the entries with equal keys. */
        int seqNo;

        /** Reference to the <code>Record</code> in a database table. */
        final Record record;
    }

    private static final class ByteEntry extends Entry {
        /**
         * Constructs the ByteEntry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the byte value to be represented by entry.
         */
        ByteEntry(Record rec, byte value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            // Subtraction cannot overflow for byte operands.
            return value - ((ByteEntry)other).value;
        }

        @Override
        long getBits() {
            // Zero-extends the byte, so -1 becomes 255.
            return value & 0x00FF;
        }

        final byte value;
    }

    private static final class ShortEntry extends Entry {
        /**
         * Constructs the ShortEntry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the short value to be represented by entry.
         */
        ShortEntry(Record rec, short value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            // Subtraction cannot overflow for short operands.
            return value - ((ShortEntry)other).value;
        }

        @Override
        long getBits() {
            // Zero-extends the short, so -1 becomes 65535.
            return value & 0x00FFFF;
        }

        final short value;
    }

    private static final class IntegerEntry extends Entry {
        /**
         * Constructs the IntegerEntry index.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the integer value to be represented by entry.
         */
        IntegerEntry(Record rec, int value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            int o = ((IntegerEntry)other).value;
            // Explicit comparison is used because subtracting ints can overflow.
            return (value < o) ? -1 : ((value > o) ? 1 : 0);
        }

        @Override
        long getBits() {
            return value & 0xFFFFFFFFL;
        }

        final int value;
    }

    private static final class LongEntry extends Entry {
        /**
         * Constructs the LongEntry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the long value to be represented by entry.
         */
        LongEntry(Record rec, long value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            long o = ((LongEntry)other).value;
            return (value < o) ? -1 : ((value > o) ? 1 : 0);
        }

        @Override
        long getBits() {
            return value;
        }

        final long value;
    }

    private static final class FloatEntry extends Entry {
        /**
         * Constructs the FloatEntry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the float value to be represented by entry.
         */
        FloatEntry(Record rec, float value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            float o = ((FloatEntry)other).value;
            return (value < o) ? -1 : ((value > o) ? 1 : 0);
        }

        @Override
        long getBits() {
            // The raw float bits, zero-extended to 64 bits.
            return Float.floatToRawIntBits(value) & 0xFFFFFFFFL;
        }

        final float value;
    }

    private static final class DoubleEntry extends Entry {
        /**
         * Constructs the DoubleEntry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the double value to be represented by entry.
         */
        DoubleEntry(Record rec, double value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            double o = ((DoubleEntry)other).value;
            return (value < o) ? -1 : ((value > o) ? 1 : 0);
        }

        @Override
        long getBits() {
            return Double.doubleToRawLongBits(value);
        }

        final double value;
    }

    private static final class Hash64Entry extends Entry {
        /**
         * Constructs the Hash64Entry index entry.
         * @param rec the Record that corresponding to index entry(entries)
         *        to be constructed.
         * @param value the 64-bit hash of String or VString
         *        value to be represented by entry.
         */
        Hash64Entry(Record rec, long value) {
            super(rec);
            this.value = value;
        }

        @Override
        public int compareTo(Entry other) {
            // Hashes are ordered as unsigned 64-bit values.
            return Utilities.ucmp(value, ((Hash64Entry)other).value);
        }

        @Override
        long getBits() {
            return value;
        }

        final long value;
    }

    private static final class Node {
        long dbOffs;
        final Entry[] entries;
        final Node[] kids;
        int numEntries;
        Node() {
            // There is one more child than entries: kids[i] holds keys before entries[i], and
            // kids[numEntries] holds keys after the last entry.
            kids = new Node[MAX_BTREE_FANOUT+1];
            entries = new Entry[MAX_BTREE_FANOUT];
        }
    }

    /** The size of a single B-Tree node page. */
    private static final int PAGE_SIZE = 512;

    /** The maximal number of entries in a B-Tree node. */
    private static final int MAX_BTREE_FANOUT = 25;

    /** The maximal depth of the B-Tree. */
    private static final int MAX_BTREE_DEPTH = 32;

    /** Entries. */
    private Entry[] m_entries;

    /** Datatype of the index entry(entries) */
    private FieldType m_type;

    /** The B-Tree root index node. */
    private Node m_root;
    /** The total number of nodes in B-Tree index. */
    private int m_numNodes;
}
