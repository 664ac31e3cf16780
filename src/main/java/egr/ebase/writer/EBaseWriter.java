/*
 * Builds a database file image and writes it to disk: tables, field descriptions, record offset
 * tables, indices, records, a shared string table and a bitmap of large pages, each placed at a
 * byte offset computed in advance. The expected call order is as follows. First,
 * readInputDescription or addTable collects tables. Next, buildStringTable moves variable-length
 * strings into the string table. Then computeLayout assigns every offset and the total size.
 * Finally, writeDatabase emits each section at the offsets stored by the layout pass. During
 * layout, m_dbSize serves as a running cursor that each compute method advances in file order, and
 * markLargePage records in m_largePageBitmap the 512-byte pages that an oversized structure runs
 * past.
 */
package egr.ebase.writer;

import egr.ebase.db.Constants;
import egr.ebase.db.FieldType;
import egr.ebase.db.IndexType;
import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stores the current state of the database we want to create.
 */
public final class EBaseWriter {
    /**
     * Both character sets start as the platform default. An empty name or comment means no string
     * table entry is made for it. The bitmap starts empty and markLargePage grows it on demand.
     */
    public EBaseWriter(Path outputPath) {
        if (outputPath == null) {
            throw new IllegalArgumentException("outputPath");
        }

        m_sflag = false;
        m_vflag = false;
        m_outputPath = outputPath;
        m_srcCharset = Charset.defaultCharset();
        m_dbCharset = Charset.defaultCharset();
        m_tables = new ArrayList<>();
        m_dbName = "";
        m_dbComment = "";
        m_stringTable = new StringTable(this);
        m_largePageBitmap = new byte[0];
    }

    public boolean getStatisticsFlag() {
        return m_sflag;
    }

    public void setStatisticsFlag(boolean sflag) {
        m_sflag = sflag;
    }

    public boolean getVerboseFlag() {
        return m_vflag;
    }

    public void setVerboseFlag(boolean vflag) {
        m_vflag = vflag;
    }

    public Path getOutputPath() {
        return m_outputPath;
    }

    public Path getDataDirectory() {
        return m_dataDir;
    }

    public void setDataDirectory(Path dataDir) {
        m_dataDir = dataDir;
    }

    public Charset getSourceCharacterSet() {
        return m_srcCharset;
    }

    public void setSourceCharacterSet(Charset srcCharset) {
        if (srcCharset == null) {
            throw new IllegalArgumentException("srcCharset");
        }

        m_srcCharset = srcCharset;
    }

    public Charset getDatabaseCharacterSet() {
        return m_dbCharset;
    }

    public void setDatabaseCharacterSet(Charset dbCharset) {
        if (dbCharset == null) {
            throw new IllegalArgumentException("dbCharset");
        }

        m_dbCharset = dbCharset;
    }

    /**
     * Read-only view; tables are added only through addTable, which validates them first.
     */
    public List<Table> getTables() {
        return Collections.unmodifiableList(m_tables);
    }

    public String getDatabaseName() {
        return m_dbName;
    }

    /**
     * An empty name is rejected because readInputDescription treats an empty name as absent and
     * gives it no string table entry.
     */
    public void setDatabaseName(String dbName) throws EBaseLimitException {
        if (dbName == null || dbName.isEmpty()) {
            throw new IllegalArgumentException("dbName");
        }

        m_dbName = dbName;
    }

    public String getDatabaseComment() {
        return m_dbComment;
    }

    /**
     * Unlike the name, an empty comment is accepted and simply produces no comment entry in the
     * header.
     */
    public void setDatabaseComment(String dbComment) throws EBaseLimitException {
        if (dbComment == null) {
            throw new IllegalArgumentException("dbComment");
        }

        m_dbComment = dbComment;
    }

    public void readInputDescription(Path inputDescrPath,
                                     ArrayList<String> paths)
        throws NoSuchFileException, IOException, InvalidEBaseSchemaException,
               EBaseLimitException {
        if (inputDescrPath == null) {
            throw new IllegalArgumentException("inputDescrPath");
        }


        // The name and comment are interned only after read returns, so their values at that
        // moment are the ones written. The description is closed by try-with-resources even when
        // read throws.
        try (InputDescription in
            = new InputDescription(this, inputDescrPath, m_srcCharset)) {
            in.read(paths);

            if (!m_dbName.isEmpty()) {
                m_dbNameSTE = m_stringTable.addString(m_dbName);
            }

            if (!m_dbComment.isEmpty()) {
                m_dbCommentSTE = m_stringTable.addString(m_dbComment);
            }
        }
    }

    /**
     * Requires computeLayout to have run, since every section is written at offsets stored by it
     * and the header records m_dbSize. The file is first written to a temporary file and only then
     * moved over the target, so a failed write leaves any earlier output file in place.
     */
    public void writeDatabase() throws IOException {
        boolean overwrite = false;
        // When the output path names a directory, the temporary file is created inside it and
        // itself becomes the output.
        if (Files.isDirectory(m_outputPath)) {
            overwrite = true;
        }

        // Without a directory, the temporary file goes into the target's parent, so the final move
        // stays within one directory and can be atomic.
        Path tmpPath = Files.createTempFile(overwrite
                                                ? m_outputPath
                                                : m_outputPath.toAbsolutePath().getParent(),
                                            "tmp", ".ebase");

        try {
            try (BinaryFileOutputStream outStream
                = new BinaryFileOutputStream(tmpPath)) {
                // Sections are written in the same order in which computeLayout placed them, from
                // offset zero upward.
                writeDatabaseHeader(outStream);
                writeTableDirectory(outStream);
                writeTables(outStream);
                writeStringTable(outStream);
                writeLargePageBitmap(outStream);
                fillLastPage(outStream);
            }

            if (overwrite) {
                // The stored output path becomes the generated file name, so getOutputPath tells
                // the caller where the database ended up.
                m_outputPath = tmpPath;
            } else {
                // The old target is removed first because whether ATOMIC_MOVE replaces an existing
                // file is left to the file system implementation.
                Files.deleteIfExists(m_outputPath);
                Files.move(tmpPath, m_outputPath, StandardCopyOption.ATOMIC_MOVE);
            }

            /* the temporary file is now the output and must be kept. */
            tmpPath = null;
        } finally {
            // The path is still non-null only when writing or moving threw, so the partial
            // temporary file is removed.
            if (tmpPath != null) {
                Files.delete(tmpPath);
            }
        }
    }

    /**
     * Adds all strings referenced by records into the string table.
     * @throws EBaseLimitException
     */
    public void buildStringTable() throws EBaseLimitException {
        // For each VString column, every record's bytes are added with their precomputed hash, and
        // the field's value is replaced by the returned entry. Afterwards getString on such a
        // field would fail its byte[] cast, so this pass must run once and before computeLayout,
        // which places only the entries present at that time.
        for (Table table : m_tables) {
            for (FieldDescription fieldDescr : table.getFields()) {
                if (fieldDescr.getType() != FieldType.VString) {
                    continue;
                }

                for (Record record : table.getRecords()) {
                    Field field = record.getField(fieldDescr.getColumnIndex());
                    byte[] s = field.getString();
                    int hashValue = field.getHashValue();
                    field.setVString(m_stringTable.addString(s, hashValue),
                                     hashValue);
                }
            }
        }
    }

    public void computeLayout() throws EBaseLimitException {
        // The cursor is reset, so each call assigns all offsets again from offset zero.
        m_dbSize = 0;

        m_dbSize += HEADER_SIZE;
        computeTableDirectoryLayout();
        computeTableLayout();
        computeStringTableLayout();
        computeLargePageBitmapLayout();

        // Offsets and sizes must fit in 32 unsigned bits; a total of 0x100000000 bytes (4 GiB) or
        // more has a high bit set and is rejected.
        if ((m_dbSize & 0xffffffff00000000L) != 0) {
            throw new EBaseLimitException
                ("maximum database size exceeded");
        }
    }

    public void addTable(Table table) throws InvalidEBaseSchemaException {
        // Runs before validation, so the table's comment character is set even if the table is
        // then rejected.
        table.setDefaultCommentChar();
        List<FieldDescription> fields = table.getFields();
        int fieldCount = fields.size();

        if (fieldCount == 0) {
            throw new InvalidEBaseSchemaException("incomplete table "
                + "definition: no fields");
        }

        // A null entry marks a column position that the schema never defined; its position is
        // reported in the message.
        for (int i = 0; i < fieldCount; ++i) {
            if (fields.get(i) == null) {
                throw new InvalidEBaseSchemaException("incomplete table "
                    + "definition: missing definition of field %d", i);
            }
        }

        String name = table.getName();
        // Names are compared with equals, so the check is case-sensitive and names differing only
        // in case both pass.
        for (Table t : m_tables) {
            if (t.getName().equals(name)) {
                String s = String.format(Locale.ROOT, "duplcate table name '%s'",
                                         name);
                throw new InvalidEBaseSchemaException(s);
            }
        }

        m_tables.add(table);
    }

    /**
     * Gives other classes in the package access to the shared string table. Strings must be added
     * before computeLayout, or they get no offset in the file.
     */
    StringTableEntry getStringTableEntry(String s) throws EBaseLimitException {
        return m_stringTable.addString(s);
    }

    /**
     * Sets the bits of pages begin through end minus one, so the last page of a spanning structure
     * stays unmarked. Page i is bit 0x80 >> (i mod 8) of byte i / 8, most significant bit first;
     * page 10, for example, is mask 0x20 in byte 1. Capacity in bits starts at 8 and doubles until
     * it exceeds end: with an empty bitmap and end 20 it grows 8, 16, 32, giving four bytes.
     */
    private void markLargePage(int begin, int end) {
        assert begin < end;

        int bits = m_largePageBitmap.length << 3;
        if (end >= bits) {
            if (bits == 0) {
                bits = 8;
            }
            while (end >= bits) {
                bits <<= 1;
            }

            m_largePageBitmap = Arrays.copyOf(m_largePageBitmap, bits >>> 3);
        }

        for (int i = begin; i < end; ++i) {
            m_largePageBitmap[i >>> 3] |= 0x80 >> (i & 0x7);
        }
    }

    /**
     * The directory follows the 52-byte header, which pads to 56 at eight-byte alignment. It holds
     * one 8-byte entry per table, in m_tables order.
     */
    private void computeTableDirectoryLayout() {
        /* pad to a multiple of eight bytes. */
        m_dbSize = Utilities.roundUp(m_dbSize, Constants.DB_TABLE_DIR_ENTRY_ALIGNMENT);

        m_tableDirOffs = m_dbSize;
        m_dbSize += m_tables.size() * TABLE_DIR_ENTRY_SIZE;
    }

    /**
     * Places all table headers first, then the field descriptions of all tables in one run, then,
     * for each table, its record offset table, its indices and its records. writeTables emits them
     * in the same order.
     */
    private void computeTableLayout() {
        // Output sizes must be known before computeRecordLayout reads each table's record size and
        // alignment.
        for (Table table : m_tables) {
            /* make sure the output sizes of the fields and the records are
               computed. */
            table.computeOutputSizes();
        }

        for (Table table : m_tables) {
            m_dbSize = Utilities.roundUp(m_dbSize, FIELD_BOUNDARY);

            /* it is better not to span the table header across two pages. */
            long nextPageStart = Utilities.roundUp(m_dbSize, PAGE_SIZE);
            // A 36-byte header starting at 500 would end at 536, past the page start at 512, so it
            // moves to 512. At an exact page boundary, nextPageStart equals the cursor and the
            // assignment changes nothing.
            if (m_dbSize + TABLE_HEADER_SIZE > nextPageStart) {
                m_dbSize = nextPageStart;
            }

            table.setHeaderOffset(m_dbSize);

            m_dbSize += TABLE_HEADER_SIZE;
        }

        /* pad to a multiple of 32 bytes. */
        m_dbSize = Utilities.roundUp(m_dbSize, Constants.DB_FIELD_DESCR_ENTRY_ALIGNMENT);

        // Each table's descriptions are consecutive, which writeTableHeader relies on by storing
        // only the offset of the first one; addTable guarantees that this first one exists.
        for (Table table : m_tables) {
            for (FieldDescription fieldDescr : table.getFields()) {
                fieldDescr.setDatabaseOffset(m_dbSize);
                m_dbSize += FIELD_DESCRIPTION_SIZE;
            }
        }

        for (Table table : m_tables) {
            computeRecordOffsetTableLayout(table);
            computeIndexLayout(table);
            computeRecordLayout(table);
        }
    }

    /**
     * Reserves one 4-byte entry per record, later filled with each record's database offset; a
     * table without records gets a zero-length table.
     */
    private void computeRecordOffsetTableLayout(Table table) {
        m_dbSize = Utilities.roundUp(m_dbSize, FIELD_BOUNDARY);
        table.setRecordTableOffset(m_dbSize);
        m_dbSize += table.getRecords().size() * INT32_SIZE;
    }

    /**
     * Lays out the index directory, then one description per index, then the index data, all in
     * index list order.
     */
    private void computeIndexLayout(Table table) {
        List<Index> indices = table.getIndices();
        int indexCount = indices.size();
        if (indexCount == 0) {
            /* no index directory if no indices are defined */
            return;
        }

        /* pad to a multiple of eight bytes. */
        m_dbSize = Utilities.roundUp(m_dbSize, Constants.DB_INDEX_DIR_ENTRY_ALIGNMENT);

        /* index directory offset */
        table.setIndexDirectoryOffset(m_dbSize);
        m_dbSize += indexCount * INDEX_DIR_ENTRY_SIZE;

        for (Index index : indices) {
            // A fixed 12 bytes plus 2 per column, so a three-column index has an 18-byte
            // description.
            int indexDescrSize = INDEX_DESCRIPTION_SIZE
                               + index.getColumnCount() * INDEX_COLUMN_SIZE;

            m_dbSize = Utilities.roundUp(m_dbSize, FIELD_BOUNDARY);

            /* make sure the index description doesn't span across two pages. */
            long nextPageStart = Utilities.roundUp(m_dbSize, PAGE_SIZE);
            if (m_dbSize + indexDescrSize > nextPageStart) {
                m_dbSize = nextPageStart;
            }

            // A description larger than a page always fails the fit check above, so it starts on a
            // page boundary. For example, a 600-byte description at 1024 covers pages 2 and 3, and
            // only page 2 is marked.
            if (indexDescrSize > PAGE_SIZE) {
                /*
                 * Mark all pages containing the index description except for
                 * the last one as large pages.
                 */
                markLargePage((int) (m_dbSize / PAGE_SIZE),
                              (int) ((m_dbSize + indexDescrSize - 1)
                                         / PAGE_SIZE));
            }

            index.setIndexDescriptionOffset(m_dbSize);
            m_dbSize += indexDescrSize;
        }

        for (Index index : indices) {
            // Each index's data uses that index's own alignment. Its size is entry count times
            // entry size, which is the value its description later records.
            int elementAlignment = index.getAlignment();
            int elementSize = index.getEntrySize();
            int elementCount = index.getEntryCount();

            m_dbSize = Utilities.roundUp(m_dbSize, elementAlignment);
            index.setIndexOffset(m_dbSize);
            index.setIndexSize(elementCount * elementSize);
            m_dbSize += index.getIndexSize();
        }
    }

    private void computeRecordLayout(Table table) {
        // Every record of the table gets the same size and alignment, matching the stride stored
        // in the table header.
        int recordSize = table.getOutputRecordSize();
        int recordAlignment = table.getOutputRecordAlignment();

        for (Record record : table.getRecords()) {
            m_dbSize = Utilities.roundUp(m_dbSize, recordAlignment);

            /* don't span the record across two pages unless it is larger than a
             * single page.
             */
            long nextPageStart = Utilities.roundUp(m_dbSize, PAGE_SIZE);
            if (m_dbSize + recordSize > nextPageStart) {
                m_dbSize = nextPageStart;
            }

            record.setDatabaseOffset(m_dbSize);
            m_dbSize += recordSize;

            // For example, a 700-byte record at the page start 1536 ends at 2236. It covers pages
            // 3 and 4, and only page 3 is marked.
            if (recordSize > PAGE_SIZE) {
                /*
                 * Mark all pages containing the record except for the last one
                 * as large pages.
                 */
                markLargePage((int) ((m_dbSize - recordSize) / PAGE_SIZE),
                              (int) ((m_dbSize - 1) / PAGE_SIZE));
            }
        }
    }

    /**
     * Each entry is a 2-byte length, the string bytes and a NUL, starting on an even offset. An
     * entry whose NUL would land on a later page than its start moves to the next page; only an
     * entry longer than a page still spans after the move and gets marked.
     */
    private void computeStringTableLayout() {
        m_dbSize = Utilities.roundUp(m_dbSize, INT16_BOUNDARY);
        m_stringTable.setDatabaseOffset(m_dbSize);

        for (StringTableEntry entry : m_stringTable.getEntries()) {
            m_dbSize = Utilities.roundUp(m_dbSize, INT16_BOUNDARY);
            int pageBegin = (int) (m_dbSize / PAGE_SIZE);
            int pageEnd = (int) ((m_dbSize + STRING_TABLE_LEAD_SIZE
                                           + entry.getByteCount())
                /* offset of the terminating NUL */
                / PAGE_SIZE);

            // Example: at 508, a 5-byte string puts its NUL at 508 + 2 + 5 = 515 on page 1 while
            // it starts on page 0. The entry therefore moves to 512, with its NUL at 519, both on
            // page 1.
            if (pageBegin != pageEnd) {
                /* The string entry spans two pages. Align the entry with the
                 * start of the page.
                 */
                m_dbSize = Utilities.roundUp(m_dbSize, PAGE_SIZE);
                pageBegin = (int) (m_dbSize / PAGE_SIZE);
                pageEnd = (int) ((m_dbSize + STRING_TABLE_LEAD_SIZE
                                           + entry.getByteCount())
                    /* offset of the terminating NUL */
                    / PAGE_SIZE);
            }

            entry.setDatabaseOffset(m_dbSize);
            m_dbSize += (STRING_TABLE_LEAD_SIZE
                              + entry.getByteCount() + 1
                              /* length + string + NUL */);

            // pageEnd is the page of the NUL, so every covered page except the NUL's is marked.
            if (pageBegin != pageEnd) {
                /* The string entry spans two pages. */
                markLargePage(pageBegin, pageEnd);
            }
        }

        /* now we know the total size of the string table */
        m_stringTable.setDatabaseSize(m_dbSize
                                          - m_stringTable.getDatabaseOffset());
    }

    /**
     * The bitmap follows the strings without padding and needs at least one bit per page up to
     * this point, with the page count rounded up: a cursor of 1300 gives 3 pages and a one-byte
     * bitmap. A bitmap already enlarged by markLargePage keeps its larger size.
     */
    private void computeLargePageBitmapLayout() {
        m_largePageBitmapOffs = m_dbSize;

        /* make sure the bitmap has an entry for every page (which may be larger
           than the number of pages occupied by the pages/strings). */
        int dbPages = (int) ((m_dbSize + PAGE_SIZE - 1) / PAGE_SIZE);
        if (dbPages > m_largePageBitmap.length << 3) {
            m_largePageBitmap = Arrays.copyOf(m_largePageBitmap,
                                              (dbPages + 7) >>> 3);
        }

        // The bitmap's length in bytes, not its bit count, is what the file holds and what the
        // header records.
        m_dbSize += m_largePageBitmap.length;
    }

    private void writeDatabaseHeader(BinaryFileOutputStream out)
        throws IOException {
        // The header occupies the first 52 bytes. Name and comment offsets are written only when
        // readInputDescription created their entries.
        out.startBlock(0);

        out.putBytes(Constants.DB_HEADER_MAGIC_OFFS, Constants.MAGIC);
        out.putUInt16(Constants.DB_HEADER_MAJOR_VER_OFFS, Constants.MAJOR_VERSION);
        out.putUInt16(Constants.DB_HEADER_MINOR_VER_OFFS, Constants.MINOR_VERSION);
        out.putUInt32(Constants.DB_HEADER_CHARSET_OFFS, Utilities.charsetToCharsetId(m_dbCharset));
        out.putDbSize(Constants.DB_HEADER_DB_SIZE_OFFS, m_dbSize);

        /* write database name and database comment if they are specified. */
        if (m_dbNameSTE != null) {
            out.putDbOffset(Constants.DB_HEADER_DB_NAME_OFFS, m_dbNameSTE.getDatabaseOffset());
        }

        if (m_dbCommentSTE != null) {
            out.putDbOffset(Constants.DB_HEADER_COMMENT_OFFS, m_dbCommentSTE.getDatabaseOffset());
        }

        /* location and size of the large page bitmap */
        out.putDbOffset(Constants.DB_HEADER_LPAGE_MAP_OFFS_OFFS, m_largePageBitmapOffs);
        out.putDbSize(Constants.DB_HEADER_LPAGE_MAP_SIZE_OFFS, m_largePageBitmap.length);
        out.putDbOffset(Constants.DB_HEADER_STR_OFFS_OFFS, m_stringTable.getDatabaseOffset());
        out.putDbSize(Constants.DB_HEADER_STR_SIZE_OFFS, m_stringTable.getDatabaseSize());

        /* the number of tables in this database. */
        out.putUInt32(Constants.DB_HEADER_NUM_TABLES_OFFS, m_tables.size());

        /* the offset of the table directory */
        out.putDbOffset(Constants.DB_HEADER_TAB_DIR_OFFS_OFFS, m_tableDirOffs);

        out.endBlock(HEADER_SIZE);
    }

    private void writeTableDirectory(BinaryFileOutputStream out)
        throws IOException {
        // Entries follow in m_tables order, each closed after TABLE_DIR_ENTRY_SIZE bytes, matching
        // the space computeTableDirectoryLayout reserved.
        out.startBlock(m_tableDirOffs);

        for (Table table : m_tables) {
            out.startBlock();
            out.putDbOffset(Constants.DB_TABLE_DIR_NAME_OFFS, table.getNameOffset());
            out.putDbOffset(Constants.DB_TABLE_DIR_OFFS_OFFS, table.getHeaderOffset());
            out.endBlock(TABLE_DIR_ENTRY_SIZE);
        }
    }

    /**
     * The loops mirror computeTableLayout, so data is emitted in the order of the offsets assigned
     * there.
     */
    private void writeTables(BinaryFileOutputStream out) throws IOException {
        for (Table table : m_tables) {
            writeTableHeader(out, table);
        }

        for (Table table : m_tables) {
            writeFieldDescriptions(out, table);
        }

        for (Table table : m_tables) {
            writeRecordOffsetTable(out, table);
            writeIndices(out, table);
            writeRecords(out, table);
        }
    }

    private void writeTableHeader(BinaryFileOutputStream out, Table table)
        throws IOException {
        out.startBlock(table.getHeaderOffset());

        List<Record> records = table.getRecords();

        out.putDbOffset(Constants.DB_TABLE_HDR_TABLE_NAME_OFFS, table.getNameOffset());
        out.putUInt32(Constants.DB_TABLE_HDR_NUM_RECORDS_OFFS, records.size()); // record count
        out.putUInt16(Constants.DB_TABLE_HDR_NUM_FIELDS_OFFS, table.getFields().size()); // fieldc
        out.putUInt16(Constants.DB_TABLE_HDR_RECORD_SIZE_OFFS,
                      table.getOutputRecordSize()); // stride
        out.putDbOffset(Constants.DB_TABLE_HDR_REC_OFFSETS_OFFS, table.getRecordTableOffset());
        out.putDbOffset(Constants.DB_TABLE_HDR_FIELD_DESCR_OFFS,
                        table.getFields().get(0).getDatabaseOffset()); // fieldv
        // For a table without records, the first and last record offsets are left unwritten.
        if (!records.isEmpty()) {
            out.putDbOffset(Constants.DB_TABLE_HDR_FIRST_REC_OFFS_OFFS,
                            records.get(0).getDatabaseOffset()); // recordv
            out.putDbOffset(Constants.DB_TABLE_HDR_LAST_REC_OFFS_OFFS,
                            records.get(records.size() - 1).getDatabaseOffset()); // lastRecord
        }

        int indexCount = table.getIndices().size();
        // The index count and directory offset are written only when computeIndexLayout assigned a
        // directory.
        if (indexCount != 0) {
            out.putUInt32(Constants.DB_TABLE_HDR_NUM_INDICES_OFFS, indexCount);
            out.putDbOffset(Constants.DB_TABLE_HDR_INDEX_IDR_OFFS_OFFS,
                            table.getIndexDirectoryOffset());
        }

        out.endBlock(TABLE_HEADER_SIZE);
    }

    private void writeFieldDescriptions(BinaryFileOutputStream out,
                                        Table table) throws IOException {
        for (FieldDescription fieldDescr : table.getFields()) {
            out.startBlock(fieldDescr.getDatabaseOffset());
            out.putDbOffset(Constants.DB_FIELD_DESCR_FIELD_NAME_OFFS, fieldDescr.getNameOffset());
            out.putUInt16(Constants.DB_FIELD_DESCR_FIELD_TYPE_OFFS,
                          fieldDescr.getType().toOnDiskValue());
            out.putUInt16(Constants.DB_FIELD_DESCR_FIELD_SIZE_OFFS, fieldDescr.getOutputWidth());
            out.putUInt16(Constants.DB_FIELD_DESCR_FIELD_OFFS_OFFS, fieldDescr.getOutputOffset());

            // A hash index takes precedence: when a field has one, a sorted index on the same
            // field is not described. Only the hash case writes the link flag.
            HashIndex hashIndex = fieldDescr.getHashIndex();
            if (hashIndex != null) {
                out.putUInt8(Constants.DB_FIELD_DESCR_HAS_LINK_OFFS,
                             (hashIndex.hasLinkField() ? 1 : 0));
                out.putUInt8(Constants.DB_FIELD_DESCR_IDX_TYPE_OFFS,
                             IndexType.Hashed.toOnDiskValue());
                out.putDbOffset(Constants.DB_FIELD_DESCR_IDX_OFFS_OFFS, hashIndex.getIndexOffset());
                out.putDbSize(Constants.DB_FIELD_DESCR_IDX_SIZE_OFFS, hashIndex.getIndexSize());
            } else {
                SortedIndex sortedIndex = fieldDescr.getSortedIndex();
                if (sortedIndex != null) {
                    out.putUInt8(Constants.DB_FIELD_DESCR_IDX_TYPE_OFFS,
                                 IndexType.Sorted.toOnDiskValue());
                    out.putDbOffset(Constants.DB_FIELD_DESCR_IDX_OFFS_OFFS,
                                    sortedIndex.getIndexOffset());
                    // The sorted index size is recomputed as record count times entry size rather
                    // than read from the index.
                    out.putDbSize(Constants.DB_FIELD_DESCR_IDX_SIZE_OFFS,
                                  table.getRecords().size()
                                      * sortedIndex.getEntrySize());
                } else {
                    out.putUInt8(Constants.DB_FIELD_DESCR_IDX_TYPE_OFFS,
                                 IndexType.None.toOnDiskValue());
                }
            }

            out.endBlock(FIELD_DESCRIPTION_SIZE);
        }
    }

    private void writeRecordOffsetTable(BinaryFileOutputStream out, Table table)
        throws IOException {
        out.startBlock(table.getRecordTableOffset());
        // offs is relative to the block start and grows by 4 per record, so the block ends after
        // the record count times 4 bytes.
        int offs = 0;
        for (Record record : table.getRecords()) {
            out.putDbOffset(offs, record.getDatabaseOffset());
            offs += INT32_SIZE;
        }
        out.endBlock(offs);
    }

    private void writeIndices(BinaryFileOutputStream out, Table table)
        throws IOException {
        // Without indices, computeIndexLayout reserved nothing, so nothing is written.
        if (table.getIndices().isEmpty()) {
            return;
        }

        // Same order as computeIndexLayout: directory, descriptions, then index data.
        writeIndexDirectory(out, table);
        writeIndexDescriptions(out, table);
        writeIndexTables(out, table);
    }

    private void writeIndexDirectory(BinaryFileOutputStream out, Table table)
        throws IOException {
        out.startBlock(table.getIndexDirectoryOffset());

        for (Index index : table.getIndices()) {
            out.startBlock();
            out.putDbOffset(Constants.DB_INDEX_DIR_NAME_OFFS, index.getNameOffset());
            out.putDbOffset(Constants.DB_INDEX_DIR_DESCR_OFFS, index.getIndexDescriptionOffset());
            out.endBlock(INDEX_DIR_ENTRY_SIZE);
        }
    }

    private void writeIndexDescriptions(BinaryFileOutputStream out, Table table)
        throws IOException {
        for (Index index : table.getIndices()) {
            int columnCount = index.getColumnCount();

            out.startBlock(index.getIndexDescriptionOffset());
            out.putDbOffset(Constants.DB_INDEX_DESCR_IDX_OFFS_OFFS, index.getIndexOffset());
            out.putDbSize(Constants.DB_INDEX_DESCR_IDX_SIZE_OFFS, index.getIndexSize());
            out.putUInt8(Constants.DB_INDEX_DESCR_IDX_TYPE_OFFS,
                         index.getIndexType().toOnDiskValue());
            out.putUInt16(Constants.DB_INDEX_DESCR_NUM_IDX_COLS_OFFS, columnCount);

            // Column indices follow the fixed part as 2-byte values; the assertion ties the
            // closing length to the size reserved in computeIndexLayout.
            int offs = Constants.DB_INDEX_DESCR_IDX_COLS_OFFS;
            for (int i = 0; i < columnCount; ++i) {
                out.putUInt16(offs, index.getColumnIndex(i));
                offs += INDEX_COLUMN_SIZE;
            }
            assert offs == INDEX_DESCRIPTION_SIZE
                             + columnCount * INDEX_COLUMN_SIZE;

            out.endBlock(INDEX_DESCRIPTION_SIZE
                             + columnCount * INDEX_COLUMN_SIZE);
        }
    }

    private void writeIndexTables(BinaryFileOutputStream out, Table table)
        throws IOException {
        for (Index index : table.getIndices()) {
            // Each index produces its own data.
            index.write(out);
        }
    }

    private void writeRecords(BinaryFileOutputStream out, Table table)
        throws IOException {
        List<FieldDescription> fields = table.getFields();

        // Each record is one block of the table's output record size at its laid-out offset; each
        // field value goes to the output offset taken from its description.
        for (Record record : table.getRecords()) {
            out.startBlock(record.getDatabaseOffset());
            for (FieldDescription fieldDescr : fields) {
                Field field = record.getField(fieldDescr.getColumnIndex());
                int fieldOffs = fieldDescr.getOutputOffset();

                HashIndex hashIndex = fieldDescr.getHashIndex();
                // A link field is a 4-byte offset, placed directly before the field value, that
                // points to another record. It is written only when the field has a linked record.
                if (hashIndex != null && hashIndex.hasLinkField()) {
                    Record linkField = field.getLinkField();
                    if (linkField != null) {
                        out.putDbOffset(fieldOffs - INT32_SIZE,
                                        linkField.getDatabaseOffset());
                    }
                }

                switch (fieldDescr.getType()) {
                    case Int8:
                        out.putInt8(fieldOffs, field.getInt8());
                        break;
                    case UInt8:
                        out.putUInt8(fieldOffs, field.getUInt8());
                        break;
                    case Int16:
                        out.putInt16(fieldOffs, field.getInt16());
                        break;
                    case UInt16:
                        out.putUInt16(fieldOffs, field.getUInt16());
                        break;
                    case Int32:
                        out.putInt32(fieldOffs, field.getInt32());
                        break;
                    case UInt32:
                        out.putUInt32(fieldOffs, field.getUInt32());
                        break;
                    case Date:
                        // Dates are held as long and written as an unsigned 32-bit value.
                        out.putUInt32(fieldOffs, field.getDate());
                        break;
                    case Float32:
                        out.putFloat32(fieldOffs, field.getFloat32());
                        break;
                    case Float64:
                        out.putFloat64(fieldOffs, field.getFloat64());
                        break;
                    // Fixed-width strings are copied as raw bytes, while a VString stores the
                    // offset of its string table entry and so needs buildStringTable to have run
                    // first.
                    case String:
                        out.putBytes(fieldOffs,
                                     field.getString());
                        break;
                    case VString:
                        out.putDbOffset(fieldOffs,
                                        field.getVString().getDatabaseOffset());
                        break;
                }
            }
            out.endBlock(table.getOutputRecordSize());
        }
    }

    private void writeStringTable(BinaryFileOutputStream out)
        throws IOException {
        // Entries are visited in the same order in which computeStringTableLayout placed them.
        out.startBlock(m_stringTable.getDatabaseOffset());

        for (StringTableEntry entry : m_stringTable.getEntries()) {
            entry.write(out);
        }
    }

    private void writeLargePageBitmap(BinaryFileOutputStream out)
        throws IOException {
        out.startBlock(m_largePageBitmapOffs);
        // Raw bytes are written, so the most significant bit of byte 0 stands for page 0.
        out.putBytes(0, m_largePageBitmap);
    }

    private void fillLastPage(BinaryFileOutputStream out) throws IOException {
        // Starting an empty block at the next multiple of the page size makes the file a whole
        // number of 512-byte pages; for example, 1300 bytes written round up to 1536.
        out.startBlock(Utilities.roundUp(out.getBytesWritten(), PAGE_SIZE));
        out.endBlock(0);
    }

    /** Size of the database header. */
    private static final int HEADER_SIZE = 52;

    /** Size of a database page. */
    private static final int PAGE_SIZE = 512;

    /** Alignment of four-byte structures. */
    private static final int FIELD_BOUNDARY = 4;

    /** Alignment of two-byte values. */
    private static final int INT16_BOUNDARY = 2;

    /** Size of a four-byte value. */
    private static final int INT32_SIZE = 4;

    /** Size of the table directory entry. */
    private static final int TABLE_DIR_ENTRY_SIZE = 8;

    /** Size of the table header. */
    private static final int TABLE_HEADER_SIZE = 36;

    /** Size of a field description. */
    private static final int FIELD_DESCRIPTION_SIZE = 32;

    /** Size of an entry in the index directory. */
    private static final int INDEX_DIR_ENTRY_SIZE = 8;

    /** Size of the index description (without the index column indices). */
    private static final int INDEX_DESCRIPTION_SIZE = 12;

    /** Size of an index column. */
    private static final int INDEX_COLUMN_SIZE = 2;

    /** Size of the lead bytes of a string table entry. */
    private static final int STRING_TABLE_LEAD_SIZE = 2
        /* length */;

    /** Statistics flag. */
    private boolean m_sflag;

    /** Verbose output flag. */
    private boolean m_vflag;

    /** The path of the output file. */
    private Path m_outputPath;

    /** The directory containing the additional data files. */
    private Path m_dataDir;

    /** Name of the source character set. */
    private Charset m_srcCharset;

    /** Name of the database character set. */
    private Charset m_dbCharset;

    /**
     * The tables contained in the database sorted in the order of their
     * definition.
     */
    private final ArrayList<Table> m_tables;

    /** Offset of the table directory. */
    private long m_tableDirOffs;

    /** Total size of the database. */
    private long m_dbSize;

    /** The name of the database. */
    private String m_dbName;

    /** The zero-terminated name of the database as a string table entry. */
    private StringTableEntry m_dbNameSTE;

    /** The comment of the database. */
    private String m_dbComment;

    /** The zero-terminated comment of the database as a string table entry. */
    private StringTableEntry m_dbCommentSTE;

    /** The database string table. */
    private final StringTable m_stringTable;

    /** Bitmap indicating which database pages are large pages. */
    private byte[] m_largePageBitmap;

    /** Offset of the large page bitmap. */
    private long m_largePageBitmapOffs;
}
