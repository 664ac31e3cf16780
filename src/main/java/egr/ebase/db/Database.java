/*
 * Opens a database file and hands out per-table objects and metadata. The file is released either
 * by close() or, once the Database becomes unreachable, through the Cleanable registered in the
 * constructor. Paths are resolved to a canonical form before opening, and each Table is kept in
 * m_openTables and reused until close() clears the array. The database name and comment are read
 * from the file on first request and then cached.
 */
package egr.ebase.db;

import egr.epr.CommonCleaner;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class Database implements Closeable {
    private final DatabaseFile m_dbFile;
    private Cleaner.Cleanable m_openDbFile;
    private final Charset m_charset;
    private String m_dbName;
    private String m_comment;
    private final Table[] m_openTables;

    /**
     * Shared by all instances; maps each path given to open() to its resolved form.
     */
    private static final ConcurrentHashMap<Path, Path> s_realPathMap = new ConcurrentHashMap<>();

    Database(DatabaseFile dbFile, Charset charset) {
        assert dbFile != null;
        m_dbFile = dbFile;
        // Charset precedence: the one recorded in the file, then the caller's, then the platform
        // default.
        Charset fileCharset = m_dbFile.getCharset();
        if (fileCharset != null)
            m_charset = fileCharset;
        else if (charset != null)
            m_charset = charset;
        else
            m_charset = Charset.defaultCharset();
        // One slot per table name, indexed like getTableNames(); slots start null and are filled
        // lazily by getTable.
        m_openTables = new Table[m_dbFile.getTableNames().size()];
        m_openDbFile = CommonCleaner.register(this, m_dbFile::close);
    }
    public static Database open(Path filename,
                                int openFlags)
            throws EBaseException
    {
        return open(filename, (Charset) null, openFlags);
    }

    public static Database open(Path filename,
                                Charset charset,
                                int openFlags)
            throws EBaseException
    {
        filename = getRealPath(filename);
        return new Database(DatabaseFile.open(filename), charset);
    }

    @Override
    public synchronized void close() {
        Cleaner.Cleanable openDbFile = m_openDbFile;
        if (openDbFile != null) {
            // Clearing the field first makes a second close() do nothing; synchronization keeps
            // two concurrent calls from both cleaning.
            m_openDbFile = null;
            Arrays.fill(m_openTables, null);
            openDbFile.clean();
        }
    }

    public Table getTable(String tableName, int openFlags)
            throws EBaseException
    {
        // Linear search over the names; an unknown name raises ErrInvTableName.
        int tableIdx = m_dbFile.getTableNames().indexOf(tableName);
        if (tableIdx == -1)
            throw new EBaseException(m_dbFile.getPath(), ErrorCode.ErrInvTableName,
                    String.format("No table with name %s", tableName));
        Table table = m_openTables[tableIdx];
        // The slot is read without the lock and checked again inside it, so two threads racing on
        // the same table both get the first Table stored.
        if (table == null) {
            TableData tableDescr = m_dbFile.getTableData(tableIdx);
            synchronized (m_openTables) {
                if (m_openTables[tableIdx] != null)
                    table = m_openTables[tableIdx];
                else {
                    table = new Table(this, tableDescr);
                    m_openTables[tableIdx] = table;
                }
            }
        }
        return table;
    }

    public DatabaseDescription getDescription() {
        return new DatabaseDescription(this);
    }

    public int getVersion() {
        // Major version in the high 16 bits, minor in the low 16; version 1.1 gives 0x10001.
        return (m_dbFile.getMajorVersion() << 16) | (m_dbFile.getMinorVersion() & 0xFFFF);
    }

    public Charset getCharset() {
        return m_charset;
    }

    public Path getFilePath() {
        return m_dbFile.getPath();
    }

    DatabaseFile getDatabaseFile() {
        return m_dbFile;
    }

    long getDatabaseSize() {
        return m_dbFile.getSize();
    }

    String getDatabaseName() {
        String dbName = m_dbName;
        // Read from the file on the first call only; getComment caches in the same way.
        if (dbName == null) {
            dbName = m_dbFile.readDatabaseName(m_charset);
            m_dbName = dbName;
        }
        return dbName;
    }

    String getComment() {
        String comment = m_comment;
        if (comment == null) {
            comment = m_dbFile.readComment(m_charset);
            m_comment = comment;
        }
        return comment;
    }

    List<String> getTableNames() {
        return m_dbFile.getTableNames();
    }

    /**
     * If resolution fails, for example because the file does not exist, the absolute path is used
     * instead; putIfAbsent keeps the first stored result so concurrent callers get the same path.
     */
    private static Path getRealPath(Path path) {
        Path realPath = s_realPathMap.get(path);
        if (realPath == null) {
            try {
                realPath = path.toRealPath();
            }
            catch (IOException e) {
                realPath = path.toAbsolutePath();
            }
            Path storedPath = s_realPathMap.putIfAbsent(path, realPath);
            if (storedPath != null)
                realPath = storedPath;
        }
        return realPath;
    }
}
