/*
 * Fixed layout of the database file format: the magic and version at the start, page and alignment
 * sizes, and the byte offset of each field within the header and the structures it points to. Each
 * structure has a SIZE constant and field offsets measured from that structure's start. The gap
 * between consecutive offsets gives a field's width, for example four bytes for most offsets and
 * counts and two for versions and field attributes.
 */
package egr.ebase.db;

public final class Constants {

    private Constants() {}

    /**
     * Six bytes ending in a zero byte; they fit before the major version at offset 8.
     */
    public static byte[] MAGIC = {'E', 'B', 'D', 'B', 'F', 0};

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 1;

    public static final int EB_PAGE_SIZE = 0x200;

    /**
     * A second-level page table has 16 entries, and shifting by 4 divides by 16, so one
     * second-level entry covers a 512-byte page and one first-level entry covers 16 pages, 8192
     * bytes.
     */
    public static final int L2_PAGE_TABLE_SIZE = 0x10;
    public static final int L2_PAGE_TABLE_SHIFT = 4;
    public static final int L2_PAGE_TABLE_UNIT = 0x200;  // 2**9
    public static final int L1_PAGE_TABLE_UNIT = 0x10 * 0x200;  // 2**13

    public static final int DB_OFFSET_ALIGNMENT = 4;

    public static final int DB_OFFSET_SIZE = 4;

    /**
     * The last header field, the table directory offset at 48, is four bytes wide, so the header
     * ends at 52.
     */
    public static final int DB_HEADER_SIZE = 52;

    public static final int DB_HEADER_MAGIC_OFFS = 0;
    public static final int DB_HEADER_MAJOR_VER_OFFS = 8;

    public static final int DB_HEADER_MINOR_VER_OFFS = 10;

    public static final int DB_HEADER_CHARSET_OFFS = 12;
    public static final int DB_HEADER_DB_SIZE_OFFS = 16;

    public static final int DB_HEADER_DB_NAME_OFFS = 20;

    public static final int DB_HEADER_COMMENT_OFFS = 24;

    public static final int DB_HEADER_LPAGE_MAP_OFFS_OFFS = 28;

    public static final int DB_HEADER_LPAGE_MAP_SIZE_OFFS = 32;

    public static final int DB_HEADER_STR_OFFS_OFFS = 36;

    public static final int DB_HEADER_STR_SIZE_OFFS = 40;

    public static final int DB_HEADER_NUM_TABLES_OFFS = 44;

    public static final int DB_HEADER_TAB_DIR_OFFS_OFFS = 48;

    public static final int DB_TABLE_DIR_ENTRY_ALIGNMENT = 8;

    public static final int DB_TABLE_DIR_ENTRY_SIZE = 8;

    public static final int DB_TABLE_DIR_NAME_OFFS = 0;
    public static final int DB_TABLE_DIR_OFFS_OFFS = 4;
    public static final int DB_STRING_TABLE_ALIGNMENT = 2;

    public static final int DB_STRING_TABLE_ENTRY_ALIGNMENT = 2;

    public static final int DB_TABLE_HDR_ALIGNMENT = 4;

    /**
     * Table header fields run from the name offset at 0 to the index directory offset at 32, four
     * bytes each except the two-byte field count and record size at 8 and 10, so the header ends
     * at 36.
     */
    public static final int DB_TABLE_HDR_SIZE = 36;

    public static final int DB_TABLE_HDR_TABLE_NAME_OFFS = 0;
    public static final int DB_TABLE_HDR_NUM_RECORDS_OFFS = 4;

    public static final int DB_TABLE_HDR_NUM_FIELDS_OFFS = 8;

    public static final int DB_TABLE_HDR_RECORD_SIZE_OFFS = 10;

    public static final int DB_TABLE_HDR_REC_OFFSETS_OFFS = 12;

    public static final int DB_TABLE_HDR_FIELD_DESCR_OFFS = 16;
    public static final int DB_TABLE_HDR_FIRST_REC_OFFS_OFFS = 20;

    public static final int DB_TABLE_HDR_LAST_REC_OFFS_OFFS = 24;

    public static final int DB_TABLE_HDR_NUM_INDICES_OFFS = 28;

    public static final int DB_TABLE_HDR_INDEX_IDR_OFFS_OFFS = 32;

    public static final int DB_FIELD_DESCR_ENTRY_ALIGNMENT = 32;

    public static final int DB_FIELD_DESCR_ENTRY_SIZE = 32;

    public static final int DB_FIELD_DESCR_FIELD_NAME_OFFS = 0;

    public static final int DB_FIELD_DESCR_FIELD_TYPE_OFFS = 4;

    public static final int DB_FIELD_DESCR_FIELD_SIZE_OFFS = 6;

    public static final int DB_FIELD_DESCR_FIELD_OFFS_OFFS = 8;

    public static final int DB_FIELD_DESCR_HAS_LINK_OFFS = 10;

    public static final int DB_FIELD_DESCR_IDX_TYPE_OFFS = 11;

    public static final int DB_FIELD_DESCR_IDX_OFFS_OFFS = 12;

    public static final int DB_FIELD_DESCR_IDX_SIZE_OFFS = 16;

    public static final int DB_INDEX_DIR_ENTRY_ALIGNMENT = 8;

    public static final int DB_INDEX_DIR_ENTRY_SIZE = 8;

    public static final int DB_INDEX_DIR_NAME_OFFS = 0;

    public static final int DB_INDEX_DIR_DESCR_OFFS = 4;

    public static final int DB_INDEX_DESCR_ALIGNMENT = 4;

    /**
     * Columns start at offset 12, right after the base part, so a descriptor is 12 bytes plus its
     * column list.
     */
    public static final int DB_INDEX_DESCR_BASE_ENTRY_SIZE = 12;

    public static final int DB_INDEX_DESCR_IDX_OFFS_OFFS = 0;

    public static final int DB_INDEX_DESCR_IDX_SIZE_OFFS = 4;

    public static final int DB_INDEX_DESCR_IDX_TYPE_OFFS = 8;

    public static final int DB_INDEX_DESCR_NUM_IDX_COLS_OFFS = 10;

    public static final int DB_INDEX_DESCR_IDX_COLS_OFFS = 12;

    public static final int DB_HASH_ENTRY_ALIGNMENT = 8;

    public static final int DB_HASH_ENTRY_SIZE = 8;

    public static final int DB_HASH_ENTRY_REC_OFFS_OFFS = 0;

    public static final int DB_HASH_ENTRY_HASH_VALUE_OFFS = 4;

    public static final int DB_INDEX_ENTRY_ALIGNMENT = 8;

    public static final int DB_INDEX_ENTRY_SIZE = 8;

    public static final int DB_INDEX_ENTRY_VALUE_OFFS = 0;

    public static final int DB_INDEX_ENTRY_REC_OFFS_OFFS = 4;

    /**
     * The value takes eight bytes, twice the plain index entry's four, which is why the record
     * offset moves to 8.
     */
    public static final int DB_LARGE_INDEX_ENTRY_ALIGNMENT = 16;

    public static final int DB_LARGE_INDEX_ENTRY_SIZE = 16;

    public static final int DB_LARGE_INDEX_ENTRY_VALUE_OFFS = 0;

    public static final int DB_LARGE_INDEX_ENTRY_REC_OFFS_OFFS = 8;

    /**
     * An eight-byte value, a four-byte sequence number at 8 and a four-byte record offset at 12
     * fill the 16 bytes.
     */
    public static final int DB_BTREE_ENTRY_SIZE = 16;

    public static final int DB_BTREE_ENTRY_VALUE_OFFS = 0;

    public static final int DB_BTREE_ENTRY_SEQNO_OFFS = 8;

    public static final int DB_BTREE_ENTRY_REC_OFFS_OFFS = 12;

    /**
     * 25 keys of 16 bytes take 400 bytes from offset 8, so child offsets start at 408; the
     * remaining 104 bytes of a 512-byte node hold 26 four-byte child offsets, one more than the
     * keys.
     */
    public static final int BTREE_KEYS_PER_NODE = 25;

    public static final int DB_BTREE_NODE_ALIGNMENT = 512;

    public static final int DB_BTREE_NODE_SIZE = 512;

    public static final int DB_BTREE_NODE_NUM_KEYS_OFFS = 0;

    public static final int DB_BTREE_NODE_KEYS_OFFS = 8;

    public static final int DB_BTREE_NODE_KIDS_OFFS = 408;
}
