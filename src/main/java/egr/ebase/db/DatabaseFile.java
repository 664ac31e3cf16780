/*
 * Reads a database file's header, checks it, and decodes each table's layout only when first asked
 * for, while sharing one open channel per path among callers. The static open looks up or creates
 * an instance in a path-keyed map and counts references through the private open and close. When
 * the count drops to zero the channel is closed, but the instance stays mapped and reopens on the
 * next open. All byte access goes through read, either by positional FileChannel reads or by a
 * locked position-then-read on other channels. offsetToAddress passes this object to the shared
 * PageCache, whose Address views are used to parse the table directory, field descriptors and
 * index descriptors; decoded TableData is cached per table id.
 */
package egr.ebase.db;

import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * On-disk database file.
 * <p>
 * The {@link #open} and {@link #close} methods are used to share a file's
 * underlying I/O resources (file descriptors) among multiple database
 * connections.
 */
final class DatabaseFile {
    /**
     * Key under which this instance sits in s_dbFiles, the path that open() reopens, and the path
     * named in the exceptions thrown here.
     */
    private final Path m_path;
    /**
     * Volatile because read() uses it without holding this object's lock while open() may replace
     * it; it stays assigned after close(), so it can refer to a closed channel.
     */
    private volatile SeekableByteChannel m_channel;
    /**
     * Same object as m_channel when that channel is a FileChannel, otherwise null; a non-null
     * value lets read() use positional reads without locking.
     */
    private volatile FileChannel m_fileChannel;
    /**
     * Reference count guarded by this object's monitor: positive while callers hold the file, 0
     * when closed but reusable, -1 once reopening failed and the entry was removed from s_dbFiles.
     */
    private int m_openCnt;

    private final int            m_majorVersion;
    private final int            m_minorVersion;
    private final Charset        m_charset;
    /**
     * Stored size, read as an unsigned 32-bit header value; the constructor requires the real file
     * to be at least this long and less than one page longer.
     */
    private final long           m_dbSize;
    private final long           m_dbNameOffs;
    private final long           m_commentOffs;
    /**
     * Raw large page map bytes, or null when the header gives a zero offset or a zero size.
     */
    private final byte[]         m_lpageMap;
    private final long           m_strOffs;
    private final int            m_strSize;
    /**
     * Names in table-id order, wrapped read-only; index i here matches slot i of m_tables.
     */
    private final List<String>   m_tableNames;
    private final long           m_tableDirOffs;
    /**
     * Slots start null, are filled by getTableData on first request, and are written only while
     * holding this array's lock.
     */
    private final TableData[]    m_tables;
    /**
     * One first-level slot per L1_PAGE_TABLE_UNIT bytes of m_dbSize; the second-level arrays start
     * null.
     */
    private final PageTableEntry[][] m_pageTable;

    /**
     * Process-wide page cache that maps offsets of this file to Address views.
     */
    private final PageCache m_pageCache = PageCache.getInstance();

    /**
     * Shared instances keyed by the Path object as passed, with no normalizing, so two different
     * spellings of one file get separate entries.
     */
    private static final
    ConcurrentHashMap<Path,DatabaseFile> s_dbFiles =
                                         new ConcurrentHashMap<Path,DatabaseFile>();


    /**
     * Open a database file, or re-use an already opened database file. Callers
     * <p>must</p> call {@link #close} when they're done with the returned file.
     */
    static DatabaseFile open(final Path path) throws EBaseException {
        // Loops until it either reuses a mapped instance or installs a new one; each return hands
        // the caller one reference.
        for ( ; ; ) {
            DatabaseFile dbFile = s_dbFiles.get(path);
            // Reuse fails only for an instance whose count is -1; a new instance is then built and
            // raced into the map, and building it throws if the file cannot be opened or parsed.
            if (dbFile != null && dbFile.open())
                return dbFile;
            // The new instance already holds one reference (m_openCnt is 1), which becomes the
            // caller's if the put succeeds.
            dbFile = new DatabaseFile(path);
            if (s_dbFiles.putIfAbsent(path, dbFile) == null)
                return dbFile;
            // Another thread mapped the path first; dropping the only reference closes this spare
            // channel, and the next pass reuses the mapped instance.
            dbFile.close();
        }
    }


    /**
     * Close a database file handle.
     */
    synchronized void close() {
        // A count of 0 or -1 is left unchanged, so surplus calls do nothing.
        if (m_openCnt <= 0)
            return;

        // The last reference closes the channel, but the instance stays in s_dbFiles with its page
        // table and cached table data for the next open().
        if (--m_openCnt == 0)
            close(m_channel);
    }


    /**
     * Read some bytes from the database file.
     *
     * @param buf Destination buffer.
     * @param dbOffset Start position in database file.
     */
    void read(final ByteBuffer buf, final long dbOffset) throws IOException {
        // The expected byte count is the buffer's limit, filled from position 0; any earlier
        // position is discarded.
        buf.position(0);

        final int size;
        // Local copies read each volatile field once, so a concurrent open() cannot swap the
        // channel in the middle of this call.
        final FileChannel fileChannel = m_fileChannel;
        if (fileChannel != null) {
            // A positional read leaves the shared channel position alone, so no lock is needed.
            size = fileChannel.read(buf, dbOffset);
        } else {
            final SeekableByteChannel channel = m_channel;
            // Setting the position and reading are two steps on shared state, so concurrent
            // callers serialize on the channel.
            synchronized (channel) {
                size = channel
                       .position(dbOffset)
                       .read(buf);
            }
        }

        // One read call may return fewer bytes, or -1 at end of stream; both count as a short
        // read. Example: a 512-byte buffer at offset 1000 of a 1200-byte file gets 200 bytes and
        // fails.
        if (size != buf.limit()) {
            final String err = String.format(
                "Short read from position %d of file %s: "
                + "(expected %d, got %d)",
                dbOffset,
                m_path,
                buf.limit(),
                size);

            throw new IOException(err);
        }

        // Rewinds so callers can decode the buffer from its start.
        buf.position(0);
    }


    /**
     * Translate a file offset into an {@link Address} you can use to read from
     * the file.
     *
     * @param dbOffset The database offset to translate.
     */
    Address offsetToAddress(final long dbOffset) throws IOException {
        // Every Address used in this class comes from here, with this file passed so the shared
        // cache knows which file the offset belongs to.
        return m_pageCache.offsetToAddress(this, dbOffset);
    }


    /**
     * Returns the file's path name.
     */
    Path getPath() { return m_path; }


    /**
     * Returns the EBase major version.
     */
    int getMajorVersion() { return m_majorVersion; }


    /**
     * Returns the EBase minor version.
     */
    int getMinorVersion() { return m_minorVersion; }


    /**
     * Returns the database's {@link Charset}.
     */
    Charset getCharset() { return m_charset; }


    /**
     * Returns the database's size in bytes.
     */
    long getSize() { return m_dbSize; }


    /**
     * Returns the database name or an empty String on read failure.
     */
    String readDatabaseName(final Charset dbCharset) {
        // Decodes from the start of the Address at the stored name offset, using the caller's
        // charset rather than m_charset.
        try {
            return offsetToAddress(m_dbNameOffs)
                   .getString(0, dbCharset);
        } catch (IOException e) {
            return "";
        }
    }


    /**
     * Returns the database comment or an empty String on read failure.
     */
    String readComment(final Charset dbCharset) {
        // Same scheme as readDatabaseName, at the stored comment offset.
        try {
            return offsetToAddress(m_commentOffs)
                   .getString(0, dbCharset);
        } catch (IOException e) {
            return "";
        }
    }


    /**
     * Returns the names of all tables in this database.
     */
    List<String> getTableNames() { return m_tableNames; }


    /**
     * Returns the {@link TableData} object for the table with the specified ID.
     */
    TableData getTableData(final int tableId) throws EBaseException {
        // Ids are checked against the table count from the header; a bad id gets an unchecked
        // exception, not an EBaseException.
        if (tableId < 0 || tableId >= m_tables.length)
            throw new IllegalArgumentException("tableId: out of range");

        // Lock-free fast path: a slot is set only while it is null and never replaced, so a
        // non-null value is final.
        TableData tblData = m_tables[tableId];
        if (tblData != null)
            return tblData;

        final String tblName = m_tableNames.get(tableId);
        try {
            // Two hops: the directory entry for this id lies at m_tableDirOffs + tableId *
            // DB_TABLE_DIR_ENTRY_SIZE, and its 32-bit field holds the offset of the table header.
            // Example: id 2 reads the third entry.
            final Address tblAddr =
                offsetToAddress(offsetToAddress(
                    m_tableDirOffs + tableId*Constants.DB_TABLE_DIR_ENTRY_SIZE)
                        .getUInt32(Constants.DB_TABLE_DIR_OFFS_OFFS));
            // The record count is read signed, unlike most other 32-bit header values, and later
            // sizes synthesized sorted indexes.
            final int recCount =    tblAddr.getInt32(Constants.DB_TABLE_HDR_NUM_RECORDS_OFFS);
            final int nrFields =    tblAddr.getUInt16(Constants.DB_TABLE_HDR_NUM_FIELDS_OFFS);
            final int recSize =     tblAddr.getUInt16(Constants.DB_TABLE_HDR_RECORD_SIZE_OFFS);
            final long recOffs =    tblAddr.getUInt32(Constants.DB_TABLE_HDR_REC_OFFSETS_OFFS);
            final long firstRecOffs = tblAddr.getUInt32(Constants.DB_TABLE_HDR_FIRST_REC_OFFS_OFFS);
            final long lastRecOffs = tblAddr.getUInt32(Constants.DB_TABLE_HDR_LAST_REC_OFFS_OFFS);

            final int nrIndexes;
            final long idirOffset;
            // Minor version 0 files have no index directory; with nrIndexes 0 the indexes are
            // built from the field descriptors below.
            if (m_minorVersion >= 1) {
                nrIndexes = tblAddr.getInt32(Constants.DB_TABLE_HDR_NUM_INDICES_OFFS);
                idirOffset = tblAddr.getUInt32(Constants.DB_TABLE_HDR_INDEX_IDR_OFFS_OFFS);
            } else {
                nrIndexes = 0;
                idirOffset = 0;
            }
            // The bound reserves 8 bytes per index from the directory offset, and 8L keeps the
            // product in long. Example: offset 4000 with 3 indexes needs an m_dbSize of at least
            // 4024.
            if (nrIndexes < 0
                    || (nrIndexes != 0
                        && idirOffset + 8L * nrIndexes > m_dbSize))
            {
                final String err = String.format(
                    "Invalid number of indexes (%d) "
                    + "for table %s",
                    nrIndexes, tblName);

                throw new EBaseException(m_path, ErrorCode.ErrInvDbFmt, err);
            }

            // A null m_charset means charset id 0 in the header, so names decode as US-ASCII, as
            // in the constructor.
            final Charset dbCharset;
            if (m_charset != null) {
                dbCharset = m_charset;
            } else {
                dbCharset = StandardCharsets.US_ASCII;
            }

            // read field directory
            final FieldDescription[] fdesc =
                new FieldDescription[nrFields];
            // Field entries start at the offset stored at 16 and are 32 bytes apart; recOffs at
            // 12 is passed on separately.
            long offs = tblAddr.getUInt32(Constants.DB_TABLE_HDR_FIELD_DESCR_OFFS);
            // Each descriptor is read through its own Address; the field name takes a second hop
            // through the 32-bit pointer stored in the entry.
            for (int i = 0; i < nrFields; ++i) {
                final Address faddr = offsetToAddress(offs);
                final String fname =
                    offsetToAddress(faddr.getUInt32(Constants.DB_FIELD_DESCR_FIELD_NAME_OFFS))
                              .getString(0, dbCharset);
                final int ftypeVal =    faddr.getUInt16(Constants.DB_FIELD_DESCR_FIELD_TYPE_OFFS);
                // Unknown on-disk types map to null and fail the whole table load.
                final FieldType ftype = FieldType.fromOnDiskValue(ftypeVal);
                if (ftype == null) {
                    final String err = String.format(
                        "Invalid field type (%d) "
                        + "for field %s of table %s",
                        ftypeVal, fname, tblName);

                    throw new EBaseException(m_path, ErrorCode.ErrInvDbFmt, err);
                }

                final int fsize =     faddr.getUInt16(Constants.DB_FIELD_DESCR_FIELD_SIZE_OFFS);
                final int foffs =     faddr.getUInt16(Constants.DB_FIELD_DESCR_FIELD_OFFS_OFFS);
                // Any nonzero byte means the column has a link.
                final boolean hasLnk = faddr.getUInt8(Constants.DB_FIELD_DESCR_HAS_LINK_OFFS) != 0;
                final int idxVal =    faddr.getUInt8(Constants.DB_FIELD_DESCR_IDX_TYPE_OFFS);
                final IndexType idxType = IndexType.fromOnDiskValue(idxVal);

                if (idxType == null) {
                    final String err = String.format(
                        "Invalid index type (%d) "
                        + "for field %s of table %s",
                        idxVal, fname, tblName);

                    throw new EBaseException(m_path, ErrorCode.ErrInvDbFmt, err);
                }

                final long htOffs;
                final long idxOffs;
                final int htLen;
                switch (idxType) {
                    case None:
                        htOffs = 0;
                        htLen = 0;
                        idxOffs = 0;
                        break;

                    // The stored index size is in bytes; dividing by DB_HASH_ENTRY_SIZE gives the
                    // slot count and drops a partial entry. Example: 100 * DB_HASH_ENTRY_SIZE
                    // bytes gives 100 slots.
                    case Hashed:
                        htOffs = faddr.getUInt32(Constants.DB_FIELD_DESCR_IDX_OFFS_OFFS);
                        htLen = (int) (faddr.getUInt32(Constants.DB_FIELD_DESCR_IDX_SIZE_OFFS)
                                       / Constants.DB_HASH_ENTRY_SIZE);
                        idxOffs = 0;
                        break;

                    case Sorted:
                        htOffs = 0;
                        htLen = 0;
                        idxOffs = faddr.getUInt32(Constants.DB_FIELD_DESCR_IDX_OFFS_OFFS);
                        break;

                    // Any index type other than None, Hashed or Sorted is rejected as a format
                    // error.
                    default:
                        throw new EBaseException(
                            m_path,
                            ErrorCode.ErrInvDbFmt,
                            String.format(
                                "Invalid index type (%d) "
                                + "for field %s of table %s",
                                idxVal, fname, tblName));
                }
                fdesc[i] = new FieldDescription(
                    fname,
                    ftype,
                    fsize,
                    foffs,
                    hasLnk,
                    idxType,
                    htLen,
                    htOffs,
                    idxOffs);

                // Descriptor entries are contiguous, DB_FIELD_DESCR_ENTRY_SIZE bytes apart.
                offs += Constants.DB_FIELD_DESCR_ENTRY_SIZE;
            }

            // read index descriptors
            final Index[] kdesc;
            // An index directory exists only in minor version 1 and later files that have at least
            // one index.
            if (nrIndexes != 0) {
                kdesc = new Index[nrIndexes];
                offs = idirOffset;
                for (int i = 0; i < nrIndexes; ++i) {
                    final Address ixdirAddr = offsetToAddress(offs);
                    final String idxName =
                        offsetToAddress(ixdirAddr.getUInt32(Constants.DB_INDEX_DIR_NAME_OFFS))
                                  .getString(0, dbCharset);
                    // The directory entry holds two pointers: one to the index name and one to the
                    // descriptor read below.
                    final Address ixkAddr=
                        offsetToAddress(ixdirAddr.getUInt32(Constants.DB_INDEX_DIR_DESCR_OFFS));

                    final long ikrecsOffs =
                        ixkAddr.getUInt32(Constants.DB_INDEX_DESCR_IDX_OFFS_OFFS);
                    // The index size is read signed and passed on without a range check.
                    final int idxSize =     ixkAddr.getInt32(Constants.DB_INDEX_DESCR_IDX_SIZE_OFFS);
                    final int itypeVal =
                        ixkAddr.getUInt8(Constants.DB_INDEX_DESCR_IDX_TYPE_OFFS);
                    final IndexType itype =
                                     IndexType.fromOnDiskValue(itypeVal);
                    if (itype == null) {
                        final String err = String.format(
                            "Invalid index type (%d) "
                            + "for table %s",
                            itypeVal, tblName);

                        throw new EBaseException(m_path, ErrorCode.ErrInvDbFmt, err);
                    }

                    // Column numbers follow as consecutive 16-bit values, two bytes apart from
                    // DB_INDEX_DESCR_IDX_COLS_OFFS, so there are at most 65535 of them.
                    final int nrIfields=
                        ixkAddr.getUInt16(Constants.DB_INDEX_DESCR_NUM_IDX_COLS_OFFS);
                    final int[] iflds = new int[nrIfields];
                    for (int j = 0; j < nrIfields; ++j)
                        iflds[j] = ixkAddr.getUInt16(Constants.DB_INDEX_DESCR_IDX_COLS_OFFS + 2*j);

                    kdesc[i] = new Index(
                        idxName,
                        ikrecsOffs,
                        idxSize,
                        itype,
                        iflds);
                    offs += Constants.DB_INDEX_DIR_ENTRY_SIZE;
                }
            } else {
                // synthesize index descriptors
                int nrIdx = 0;
                // A first pass counts the indexed fields so the array has no empty slots; each
                // such field then becomes a single-column index named after the field.
                for (FieldDescription fd : fdesc)
                    if (fd.getIndexType() != IndexType.None)
                        ++nrIdx;

                kdesc = new Index[nrIdx];
                int k = 0;
                for (int i = 0; i < fdesc.length; ++i) {
                    final FieldDescription fd = fdesc[i];
                    if (fd.getIndexType() == IndexType.None)
                        continue;

                    final String idxName = fd.getName();
                    final IndexType idxType = fd.getIndexType();
                    final long ikrecsOffs;
                    final int idxSize;
                    // The hashed size in bytes is rebuilt from the slot count, reversing the
                    // division made while reading the field.
                    if (idxType == IndexType.Hashed) {
                        ikrecsOffs = fd.getHashTableOffset();
                        idxSize = fd.getHashTableLength() * Constants.DB_HASH_ENTRY_SIZE;
                    } else {
                        assert idxType == IndexType.Sorted;
                        ikrecsOffs = fd.getIndexOffset();
                        // This is recCount * 8, or * 16 for Float64 columns. For example, 100
                        // gives 800 or 1600.
                        if (fd.getFieldType() != FieldType.Float64) {
                            idxSize = recCount * Constants.DB_INDEX_ENTRY_SIZE;
                        } else {
                            idxSize = recCount * Constants.DB_LARGE_INDEX_ENTRY_SIZE;
                        }
                    }
                    // The column list holds only this field's position i in fdesc. Example: fields
                    // [None, Hashed, Sorted] give two indexes with columns {1} and {2}.
                    kdesc[k++] = new Index(
                        idxName,
                        ikrecsOffs,
                        idxSize,
                        idxType,
                        new int[] {  i });
                }
            }

            // create full table-data entry
            final TableData newTblData = new TableData(
                tblName,
                recSize,
                fdesc,
                recCount,
                kdesc,
                recOffs,
                firstRecOffs,
                lastRecOffs);

            // Another thread may have built the same table meanwhile; the first stored object wins
            // and both callers return it, so one table id maps to one TableData.
            synchronized(m_tables) {
                if (m_tables[tableId] != null)
                    tblData = m_tables[tableId];
                else
                    tblData = m_tables[tableId] = newTblData;
            }
        } catch (IOException e) {
            // An IOException from any read here becomes ErrRead; format errors thrown above pass
            // through unchanged.
            throw new EBaseException(m_path, ErrorCode.ErrRead, e);
        }

        return tblData;
    }


    /**
     * Returns the large page map if one exists.
     */
    byte[] _getLargePageMap() { return m_lpageMap; }


    /**
     * Returns this file's page table.
     */
    PageTableEntry[][] _getPageTable() { return m_pageTable; }


    /**
     * Creates a new {@link DatabaseFile}. Note that "normal"
     * {@link DatabaseFile} objects are created only by the static
     * {@link DatabaseFile#open} method.
     */
    private DatabaseFile(final Path path) throws EBaseException {
        // Tracks the channel still owned by the constructor; the finally block closes it unless
        // construction finished.
        SeekableByteChannel channel = null;
        try {
            m_path = path;
            channel = Files.newByteChannel(m_path);
            // Both channel fields must be set before read() below, which reads through them.
            m_channel = channel;
            m_fileChannel =
                channel instanceof FileChannel
                ? (FileChannel) channel
                : null;
            // The creating caller holds the first reference.
            m_openCnt = 1;

            // read the database header
            final ByteBuffer hdrBuf = ByteBuffer.allocate(Constants.DB_HEADER_SIZE);
            // Reads the fixed-size header from offset 0; a file shorter than DB_HEADER_SIZE fails
            // here as a short read and surfaces as ErrRead.
            read(hdrBuf, 0);
            final byte[] bbuf = hdrBuf.array();

            // check database magic
            for (int i = 0; i < Constants.MAGIC.length; ++i) {
                // Every byte of MAGIC must match the start of the header; otherwise the file is
                // rejected as not a database.
                if (bbuf[i] != Constants.MAGIC[i])
                    throw new EBaseException(path, ErrorCode.ErrNoEBaseDbf);
            }
            // Versions are read as signed 16-bit values in the buffer's default big-endian order,
            // and only the major version must match.
            m_majorVersion = hdrBuf.getShort(Constants.DB_HEADER_MAJOR_VER_OFFS);
            m_minorVersion = hdrBuf.getShort(Constants.DB_HEADER_MINOR_VER_OFFS);
            if (m_majorVersion != Constants.MAJOR_VERSION)
                throw new EBaseException(path, ErrorCode.ErrVersionMismatch);

            // Id 0 stores null in m_charset and decodes names as US-ASCII; any other id must
            // resolve through Utilities.charsetIdToCharset or opening fails.
            final int charsetId = hdrBuf.getInt(Constants.DB_HEADER_CHARSET_OFFS);
            final Charset dbCharset;
            if (charsetId == 0) {
                m_charset = null;
                dbCharset = StandardCharsets.US_ASCII;
            } else {
                m_charset = (dbCharset = Utilities.charsetIdToCharset(charsetId));
                if (m_charset == null) {
                    String err = String.format("unknown character set %d.", charsetId);
                    throw new EBaseException(path, ErrorCode.ErrUnknownMIBenum, err);
                }
            }

            // The mask reads the 32-bit field as unsigned. Example: a stored 10000 accepts a file
            // from 10000 up to 10000 + EB_PAGE_SIZE - 1 bytes; anything shorter or longer is a
            // format error.
            m_dbSize = hdrBuf.getInt(Constants.DB_HEADER_DB_SIZE_OFFS) & 0x0ffffffffL;
            if ((m_dbSize > channel.size())
                    || (m_dbSize + Constants.EB_PAGE_SIZE) <= channel.size())
            {
                String err = String.format(
                    "invalid stored database size (%d).",
                    m_dbSize);

                throw new EBaseException(path, ErrorCode.ErrInvDbFmt, err);
            }

            // Only the offsets are kept; the name and comment strings are read on demand.
            m_dbNameOffs = hdrBuf.getInt(Constants.DB_HEADER_DB_NAME_OFFS) & 0x0ffffffffL;
            m_commentOffs = hdrBuf.getInt(Constants.DB_HEADER_COMMENT_OFFS) & 0x0ffffffffL;

            // read the large page map (if one is present)
            final long lpageMapOffset =
                hdrBuf.getInt(Constants.DB_HEADER_LPAGE_MAP_OFFS_OFFS) & 0x0ffffffffL;
            final int lpageMapSize = hdrBuf.getInt(Constants.DB_HEADER_LPAGE_MAP_SIZE_OFFS);
            // A map exists only when both offset and size are nonzero; a negative size, or one
            // running past the end of the file, is rejected before the array is allocated.
            if (lpageMapOffset != 0 && lpageMapSize != 0) {
                if (lpageMapSize < 0
                        || lpageMapOffset + lpageMapSize > channel.size())
                {
                    String err = String.format(
                        "invalid large page map size (%d).",
                        lpageMapSize);

                    throw new EBaseException(path, ErrorCode.ErrInvDbFmt, err);
                }
                m_lpageMap = new byte[lpageMapSize];
                read(ByteBuffer.wrap(m_lpageMap), lpageMapOffset);
            } else {
                m_lpageMap = null;
            }

            // read for free string offset/size
            m_strOffs = hdrBuf.getInt(Constants.DB_HEADER_STR_OFFS_OFFS) & 0x0ffffffffL;
            m_strSize = hdrBuf.getInt(Constants.DB_HEADER_STR_SIZE_OFFS);

            final int nrTables = hdrBuf.getInt(Constants.DB_HEADER_NUM_TABLES_OFFS);
            m_tableDirOffs = hdrBuf.getInt(Constants.DB_HEADER_TAB_DIR_OFFS_OFFS) & 0x0ffffffffL;
            // Same kind of check as for indexes: 8 bytes per directory entry must fit, here within
            // the real file size rather than m_dbSize.
            if (nrTables < 0
                    || m_tableDirOffs + 8L * nrTables > channel.size())
            {
                String err = String.format(
                    "invalid number of tables (%d).",
                    nrTables);

                throw new EBaseException(path, ErrorCode.ErrInvDbFmt, err);
            }

            // set up the page table and read the table names
            final int nrPages =
                (int) ((m_dbSize + Constants.L1_PAGE_TABLE_UNIT - 1)
                       / Constants.L1_PAGE_TABLE_UNIT);
            // Allocated before the name loop because that loop makes this constructor's first
            // offsetToAddress call, which hands this partly built object to the page cache.
            m_pageTable = new PageTableEntry[nrPages][];
            final String[] tableNames = new String[nrTables];
            m_tables = new TableData[nrTables];
            long dirOffs = m_tableDirOffs;
            for (int i = 0; i < nrTables; ++i) {
                // Only names are read now; the rest of each table is decoded on its first
                // getTableData call.
                final Address dirAddr = offsetToAddress(dirOffs);
                tableNames[i] =
                    offsetToAddress(dirAddr.getUInt32(Constants.DB_TABLE_DIR_NAME_OFFS))
                              .getString(0, dbCharset);
                dirOffs += Constants.DB_TABLE_DIR_ENTRY_SIZE;
            }
            m_tableNames = new UnmodifiableArrayToListAdapter<String>(tableNames);

            // On success the instance owns the channel, so the finally block must not close it.
            channel = null;
        } catch (NoSuchFileException e) {
            // A missing file maps to ErrOpen; it must be caught before IOException, its
            // superclass.
            throw new EBaseException(path, ErrorCode.ErrOpen, e);
        } catch (IOException e) {
            throw new EBaseException(path, ErrorCode.ErrRead, e);
        } finally {
            // The channel is non-null here only on failure, including thrown format errors, so a
            // failed construction leaves no open descriptor.
            if (channel != null)
                close(channel);
        }
    }

    
    /**
     * Open this file.
     */
    private synchronized boolean open() {
        // A live instance just gains a reference; a closed one (count 0) reopens its channel.
        if (m_openCnt > 0) {
            ++m_openCnt;
        } else {
            if (m_openCnt != 0)
                return false; // m_openCnt < 0: already marked for removal

            try {
                // The page table and the table cache survive the reopen; only the channel is new.
                m_channel = Files.newByteChannel(m_path);
                m_fileChannel =
                    m_channel instanceof FileChannel
                    ? (FileChannel) m_channel
                    : null;
                m_openCnt = 1;
            } catch (IOException e) {
                // the file can no longer be opened: drop its cached pages and
                // mark this object as unusable
                m_pageCache.freePageTable(this);
                // With the entry gone, the static open builds a fresh instance on its next pass.
                s_dbFiles.remove(m_path);
                m_openCnt = -1;
                return false;
            }
        }

        return true;
    }


    /**
     * Close a file channel.
     */
    private static void close(final Channel channel) {
        try {
            // Close failures are swallowed, so close() and the constructor's cleanup never throw.
            channel.close();
        } catch (IOException e) {
            // ignored.
        }
    }
}
