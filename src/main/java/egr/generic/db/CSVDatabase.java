package egr.generic.db;

import egr.generic.Strings;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipException;
import egr.generic.zip.ZipReader;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class implements a database of CSV (comma-separated or semicolon-separated value) files.
 */
final class CSVDatabase extends GDbDatabase {
    /**
     * Path to the directory containing the database.
     */
    private Path m_path;

    /**
     * The character set used in the database.
     */
    private Charset m_charset;

    /**
     * Name of the zip file, or an empty string if not specified.
     */
    private String m_zipName;

    /**
     * The order in which to attempt reading files.
     */
    private final ArrayList<String> m_order;

    /**
     * The zip file reader.
     */
    private ZipReader m_zipReader;

    /**
     * Creates a <code>CSVDatabase</code> object.
     * @param locator the locator used to open the database
     * @param path the path to the directory containing the database
     * @param options the options specified in the query part of the locator
     * @throws GDbException Encoding not supported.
     */
    private CSVDatabase(URI locator, Path path, List<String> options) throws GDbException {
        // The database name is the full locator text, query included.
        super(locator.toString());
        m_path = path;
        // The platform default charset applies unless an encoding option overrides it.
        m_charset = Charset.defaultCharset();
        m_zipName = "";
        // Room for the two known sources, files and zip.
        m_order = new ArrayList<>(2);
        // Options may specify the character set used, the zip file name, and the order
        // in which to attempt reading files.
        for (String option : options) {
            // Note: We can assume the option is trimmed.
            if (option.startsWith("encoding=")) {
                // Skips the nine characters of "encoding=", so "encoding=UTF-8" yields "UTF-8". If
                // the option repeats, the last valid one wins.
                String csName = option.substring(9);
                try {
                    m_charset = Charset.forName(csName);
                }
                catch (Exception ex) {
                    String what = String.format("encoding '%s' not supported", csName);
                    // Any failure of Charset.forName, whether an illegal or an unsupported name,
                    // is reported as an unsupported code set, with the original exception as
                    // cause.
                    throw new GDbException(GDbStatus.ErrCodeSetConvNotSupported, what, ex);
                }
            }
            else if (option.startsWith("zipfile=")) {
                // Skips "zipfile=". The name is resolved against the database directory only when
                // a table is first read from the zip.
                m_zipName = option.substring(8);
            }
            else if (option.startsWith("order=")) {
                // Several order options append to one list. Unknown or duplicate entries are kept
                // here; openTable skips unknown ones and tries duplicates again.
                for (String s : Strings.gSplit(option.substring(6), ',', true)) {
                    m_order.add(Strings.gTrim(s));
                }
            }
        }
        // An explicit order is used as given. Without one, files come first, and the zip is tried
        // only when a zip file was named.
        if (m_order.isEmpty()) {
            // Default order.
            m_order.add("files");
            if (!m_zipName.isEmpty()) {
                m_order.add("zip");
            }
        }
    }

    /**
     * Opens a CSV database.
     * @param locator the URI locator of the form<br>
     * <br>
     * <code>
     * csv:[/root_dir][?option[;option...]]
     * </code>
     * <br>
     * <br>
     * where:
     * <ul>
     * <li><b>root_dir</b><br>
     * The path to a directory containing the files in the database.
     * <li><b>option</b> is a string of the form<br>
     * <br>
     * <code>
     * name=value
     * </code><br>
     * <br>
     * where name is an option name, like the following:<br>
     * <br>
     * encoding, value is a charset name.<br>
     * zipfile, value is the path to the zip file (relative to the database directory).<br>
     * order, value is comma-delimited list of types of input (files, zip).<br>
     * </ul>
     * @throws GDbException Error opening database.
     * @return The opened database.
     */
    static GDbDatabase openCSVDatabase(URI locator) throws GDbException {
        // A relative URI has a null scheme, so isAbsolute is tested first to avoid calling equals
        // on null.
        if (!locator.isAbsolute() || !locator.getScheme().equals("csv")) {
            throw new GDbException(GDbStatus.ErrInvDbLocator);
        }
        List<String> options;
        String query = locator.getQuery();
        if (Strings.gIsNullOrEmpty(query)) {
            options = Collections.emptyList();
        }
        else {
            // Collect the non-empty options, keeping their order.
            options = new ArrayList<>(0);
            // Options are ';'-separated and trimmed; empty ones, such as from "a;;b" or a trailing
            // ';', are dropped.
            for (String o : Strings.gSplit(query, ';')) {
                o = Strings.gTrim(o);
                if (!o.isEmpty()) {
                    options.add(o);
                }
            }
        }
        // Get the path to the root directory containing the database.
        Path path;
        try {
            // Only host and path carry over to the file URI; the query holds options, not part of
            // the directory.
            var uri = new URI("file", locator.getHost(), locator.getPath(), null);
            path = Paths.get(uri);
        }
        catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException ex) {
            throw new GDbException(GDbStatus.ErrInternal, "can't convert URI to Path", ex);
        }
        // The directory must exist when the database is opened; a missing zip file is not detected
        // until a table is read.
        if (!Files.isDirectory(path)) {
            throw new GDbException(GDbStatus.ErrCantOpenDirectory);
        }
        return new CSVDatabase(locator, path, options);
    }

    @Override
    public synchronized void closeDatabase() throws GDbException {
        super.closeDatabase();
        // After closing, the order list is empty, so openTable finds no source and fails with
        // ErrInvTableName.
        m_path = null;
        m_zipName = "";
        m_order.clear();
        // The zip reader exists only if some table was read from the zip.
        if (m_zipReader != null) {
            m_zipReader.close();
            m_zipReader = null;
        }
    }

    @Override
    public synchronized GDbTable openTable(String name, GDbStructure structure)
        throws GDbException {
        if (structure == null) {
            throw new GDbException(GDbStatus.ErrInvArg);
        }
        // Construct the name of the CSV file.
        SeekableByteChannel channel = null;
        Exception ex = null;
        // The same name is used for the file in the directory and for the zip entry, e.g. table
        // "cities" gives "cities.csv".
        String fileName = name + ".csv";
        // Sources are tried in m_order, and the first one that yields a channel wins. ex keeps the
        // last failure so it can be attached as the cause.
        for (String s : m_order) {
            if (s.equals("files")) {
                try {
                    channel = Files.newByteChannel(
                        egr.generic.io.Paths.gResolveFileName(m_path, fileName),
                        StandardOpenOption.READ);
                    break;
                }
                catch (InvalidPathException | IOException ex1) {
                    ex = ex1;
                    continue;
                }
            }
            // Entries other than "files" and "zip" are ignored.
            if (!s.equals("zip")) {
                continue;
            }
            if (m_zipName.isEmpty()) {
                continue;  // No zip file configured, or opening it failed earlier.
            }
            // The zip reader is opened on first use and kept for later tables until the database
            // is closed.
            if (m_zipReader == null) {
                try {
                    Path path = egr.generic.io.Paths.gResolveRelativePath(m_path, m_zipName);
                    var zf = new ZipReader();
                    zf.open(path, new ArrayList<>(0));
                    m_zipReader = zf;
                }
                catch (InvalidPathException | IOException | ZipException ex1) {
                    ex = ex1;
                    // Clearing the name makes later zip attempts skip at once instead of retrying
                    // a failed open.
                    m_zipName = "";
                    continue;
                }
            }
            // Read the CSV file from the zip file.
            MemoryOutputStream outputStream = new MemoryOutputStream();
            ZipEntry entry = m_zipReader.getEntry(fileName);
            // A missing entry leaves ex unchanged, so the reported cause may come from an earlier
            // source, or be null.
            if (entry == null) {
                continue;
            }
            else {
                try {
                    // The whole entry is decompressed into memory, and the table reads from that
                    // copy.
                    m_zipReader.readEntry(entry, outputStream, true);
                    MemoryInputStream inputStream = new MemoryInputStream(outputStream);
                    channel = new SeekableMemoryChannel(inputStream.getChannel());
                    break;
                }
                catch (ZipException ex1) {
                    ex = ex1;
                    continue;
                }
            }
        }
        if (channel == null) {
            throw new GDbException(GDbStatus.ErrInvTableName, ex);
        }
        CSVTable table = new CSVTable(this, name, structure, channel, m_charset);
        // Read and thus check the first record in the table.
        table.checkStructure();
        return table;
    }

    @Override
    public GDbTable createTable(String tableName, GDbStructure structure) throws GDbException {
        // CSV databases are read-only.
        throw new GDbException(GDbStatus.ErrCreateTableNotSupported);
    }

    @Override
    public void deleteTable(String name) throws GDbException {
        throw new GDbException(GDbStatus.ErrDeleteTableNotSupported);
    }
}
