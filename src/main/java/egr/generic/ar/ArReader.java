package egr.generic.ar;

import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the table of contents of an AR archive once when opened, then reads member data by offset.
 * The format is narrowed while headers are read.
 */
@SuppressWarnings({"PointlessArithmeticExpression", "MismatchedReadAndWriteOfArray"})
public final class ArReader implements Closeable {

    private final Charset m_charset;
    private       Path m_path;

    /**
     * May have different positions in different threads.
     */
    private SeekableByteChannel m_channel;

    /**
     * Same channel as 'm_channel' if that one is an instance of {@link FileChannel}, otherwise
     * {@code null}.
     */
    private FileChannel m_fileChannel;
    private Format m_format = Format.Unknown;
    private final Map<String, ArEntry> m_entries = new LinkedHashMap<>();

    private static final String  SIGNATURE    = "!<arch>\n";

    /**
     * The two characters 0x60 0x0A (backtick linefeed) at the end of the entry header
     */
    private static final String TRAILER = "`\n";

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Constructor. The reader must be opened later.
     *
     * @param charset The character set to use when reading entry names, or {@code null} to use
     *                ISO Latin 1.
     */
    public ArReader(Charset charset) {
        this.m_charset = charset != null ? charset : StandardCharsets.ISO_8859_1;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Constructor. The specified AR file will immediately be opened.
     *
     * @param path    The path of the AR file
     * @param channel The channel to use for reading
     * @param charset The character set to use when reading entry names, or {@code null} to use
     *                ISO Latin 1
     */
    public ArReader(Path path, SeekableByteChannel channel, Charset charset)
        throws ArArchiveIOException, ArFormatException
    {
        m_charset = charset != null ? charset : StandardCharsets.ISO_8859_1;
        m_path = path;
        m_channel = channel;
        // Positional, lock-free reading is only possible with a FileChannel.
        m_fileChannel = (channel instanceof FileChannel) ? (FileChannel)channel : null;
        createTableOfContents();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns whether this reader is open
     *
     * @return {@code true} if open, otherwise {@code false}
     */
    public boolean isOpen() {
        return m_channel != null;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Gets the path of this reader's AR file, if any
     *
     * @return The path or {@code null}
     */
    public Path getPath() {
        return m_path;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Opens the specified AR file. The reader must not be open already.
     *
     * @param path The path of the file to open
     */
    public void open(Path path)
        throws IOException, ArArchiveIOException, ArFormatException
    {
        if (isOpen())
            throw new IllegalStateException("already open");
        // Opened before the try: if this throws, there is nothing to release yet.
        m_channel = Files.newByteChannel(path);
        m_path = path;
        m_format = Format.Unknown;
        try {
            m_fileChannel = (m_channel instanceof FileChannel)
                ? (FileChannel)m_channel : null;
            createTableOfContents();
        }
        catch (Throwable e) {
            // On any failure the channel is closed and the reader returns to its unopened state. A
            // failure from close is attached to the original exception.
            try { m_channel.close(); }
            catch (Throwable e1) {
                e.addSuppressed(e1);
            }
            m_channel = null;
            m_path = null;
            m_entries.clear();
            throw e;
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Closes this reader.
     */
    @Override
    public void close() {
        var chan_ = m_channel;
        if (chan_ != null) {
            // Cleared first so the reader counts as closed even if closing the channel fails; that
            // failure is ignored.
            m_channel = null;
            m_entries.clear();
            try { chan_.close(); }
            catch (IOException ignored) { }
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Reads the entire content of the specified entry from the current AR file.
     *
     * @param name    The name of the entry to read
     * @param channel The channel to write the contents to
     * @return Whether an entry of the given name existed and was read
     */
    public boolean readEntry(String name, WritableByteChannel channel)
        throws ArArchiveIOException, ArEntryIOException
    {
        var e = getEntry(name);
        if (e == null)
            return false;
        readEntry(e, channel);
        return true;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the content of the specified entry from the current AR file.
     *
     * @param name The name of the entry to read
     * @return {@code null} iff no entry of the specified name exists, but otherwise that entry's
     * contents
     */
    public byte[] readEntry(String name)
        throws ArArchiveIOException
    {
        var e = getEntry(name);
        if (e == null)
            return null;
        return readEntry(e);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Reads the specified entry from the current AR file.
     *
     * @param entry   The entry to read
     * @param channel The channel to write the contents to
     */
    public void readEntry(ArEntry entry, WritableByteChannel channel)
        throws ArArchiveIOException, ArEntryIOException
    {
        enum IOMode {
            ReadArchive, WriteEntry
        }

        if (entry.getReader() != this)
            throw new IllegalArgumentException("entry: doesn't belong to this reader");

        // If an error occurred, was it in reading the archive file or writing the entry?
        var mode = IOMode.ReadArchive;
        try {
            var buf = ByteBuffer.allocateDirect(4096);

            var fileChannel = m_fileChannel;
            // Positional reads leave the channel's own position untouched, so several threads can
            // read entries at once without locking.
            if (fileChannel != null) {
                // Use RandomAccessFile-style reading
                long offset = entry.getOffset(),
                    rem = entry.getSize();
                while (rem != 0) {
                    // Fills the whole buffer while at least that much remains, otherwise only the
                    // remaining bytes, so nothing beyond the entry is copied.
                    if (rem >= buf.capacity())
                        buf.clear();
                    else
                        buf.rewind().limit((int)rem);
                    // The mode is reset before every read, so a failure is charged to the archive
                    // rather than to the target channel written in the previous round.
                    mode = IOMode.ReadArchive;
                    int i = fileChannel.read(buf, offset);
                    if (i == -1)
                        throw newEOFException();
                    offset += i;
                    buf.flip();
                    mode = IOMode.WriteEntry;
                    // The target may accept fewer bytes than offered, so writing repeats until the
                    // buffer is drained. rem counts bytes written.
                    while (buf.hasRemaining())
                        rem -= channel.write(buf);
                }
            }
            else {
                // Use clumsy Channel-style reading with sequential access and extensive locking
                synchronized (this) {
                    // Other channels have one shared position, so seeking and reading must happen
                    // under this lock as a single unit.
                    mode = IOMode.ReadArchive;
                    var chan = m_channel;
                    chan.position(entry.getOffset());
                    long rem = entry.getSize();
                    while (rem != 0) {
                        if (rem >= buf.capacity())
                            buf.clear();
                        else
                            buf.clear().limit((int)rem);
                        mode = IOMode.ReadArchive;
                        if (chan.read(buf) == -1)
                            throw newEOFException();
                        buf.flip();
                        mode = IOMode.WriteEntry;
                        while (buf.hasRemaining())
                            rem -= channel.write(buf);
                    }
                }
            }
        }
        catch (IOException e) {
            // Maps the failure to the side that caused it: reading the archive or writing to the
            // caller's channel.
            switch (mode) {
            case ReadArchive:
                throw new ArArchiveIOException("failed to read AR entry", e);
            case WriteEntry:
                throw new ArEntryIOException(entry, e);
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the content of the specified entry from the current AR file.
     *
     * @param entry The entry to read
     * @return The entry's contents
     */
    public byte[] readEntry(ArEntry entry)
        throws ArArchiveIOException
    {
        long ln = entry.getSize();
        // A byte array can hold at most Integer.MAX_VALUE bytes.
        if (ln > Integer.MAX_VALUE)
            throw new OutOfMemoryError("required array size too large");
        try {
            // A heap buffer is used so that array() returns the backing array, whose length equals
            // the entry size.
            var buf = ByteBuffer.allocate((int)ln);

            var fileChannel = m_fileChannel;
            if (fileChannel != null) {
                // Use RandomAccessFile-style reading
                long offset = entry.getOffset();
                // A positional read may return fewer bytes than requested, so reading continues at
                // the advanced offset until the buffer is full.
                while (buf.hasRemaining()) {
                    int i = fileChannel.read(buf, offset);
                    if (i == -1)
                        throw newEOFException();
                    offset += i;
                }
            }
            else {
                // Use clumsy Channel-style reading with sequential access and extensive locking
                synchronized (this) {
                    var chan = m_channel;
                    chan.position(entry.getOffset());
                    while (buf.hasRemaining())
                        if (chan.read(buf) == -1) throw newEOFException();
                }
            }

            return buf.array();
        }
        catch (IOException e) {
            throw new ArArchiveIOException("failed to read AR entry", e);
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the number of entries in the AR file
     *
     * @return The entry count (may be zero)
     */
    public int getEntryCount() {
        return m_entries.size();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the entry of the specified name.
     *
     * @param name The entry's name
     * @return The entry or {@code null} if none exists for the specified name
     */
    public ArEntry getEntry(String name) {
        return m_entries.get(name);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns a list of entries in the AR file
     *
     * @return An unmodifiable, possibly empty map mapping names to entries
     */
    public Map<String, ArEntry> getEntries() {
        return Collections.unmodifiableMap(m_entries);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Gets the underlying channel.
     *
     * @return The channel
     */
    public SeekableByteChannel getChannel()
        throws ClosedChannelException
    {
        // The field is read once, so the checked value is the returned one.
        var chan = m_channel;
        if (chan == null)
            throw new ClosedChannelException();
        return chan;
    }

    /*--------------------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------------------------*/

    static void read(ReadableByteChannel channel, ByteBuffer buf)
        throws IOException
    {
        // Loops because a single read may fill the buffer only partly. End of file before it is
        // full throws.
        while (buf.hasRemaining())
            if (channel.read(buf) == -1) throw newEOFException();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Initializes {@link #m_format}, {@link #m_entries}, and any helper data structures. Reads the
     * entire structure of the AR file, verifies if it is in proper AR format, and fills {@link
     * #m_entries} accordingly.
     */
    @SuppressWarnings({"UnnecessaryLabelOnContinueStatement", "UnnecessaryContinue"})
    private void createTableOfContents()
        throws ArArchiveIOException, ArFormatException
    {
        enum FileType {
            Ordinary, SymbolTable, Index
        }

        var channel = m_channel;
        // step is set before each I/O call and used only in the error message, so the message says
        // which operation failed.
        String step = "";
        try {
            // Read signature
            step = "seek(0)";
            // Starts from the beginning, wherever the channel was left.
            channel.position(0);
            var signature = ByteBuffer.allocate(SIGNATURE.length());
            step = "read(signature)";
            read(channel, signature);

            // The iterator must end right after the last signature character, so all 8 bytes have
            // to match.
            if (!equals(new Latin1Iter(signature.array()), SIGNATURE))
                throw new ArFormatException("file is not an archive file (wrong magic string)");

            step = "size()";
            long fileSize = channel.size();

            // Read entries
            var decoder = new NameDecoder(m_charset);
            byte[] index = null;
            // The first header directly follows the 8-byte signature.
            long offset = SIGNATURE.length(), dataOffset, size;
            int len;
            entries:
            for (boolean sym = false; /**/; /**/) {
                step = "seek(entry)";
                channel.position(offset);
                var hdr = new Header();
                var bb = hdr.bytes();
                step = "read(header)";
                // A clean end of file exactly at a header boundary ends the table of contents. A
                // partial header throws instead.
                if (!tryRead(channel, bb))
                    // That's the one orderly way to leave the loop
                    break entries;
                if (!equals(hdr.trailer(), TRAILER))
                    throw new ArFormatException("invalid trailer in header of archive file entry");
                // Reading the header left the channel just past it, so dataOffset is where the
                // member data starts. The next header begins at dataOffset + size rounded up to
                // even: 68 + 5 = 73 becomes 74, while 68 + 4 = 72 stays 72.
                dataOffset = offset + bb.position();
                size = parseLong(hdr.size(), "file size");
                // Rejects members whose data would run past the end of the file, comparing size
                // against the remaining length.
                if (size > fileSize - dataOffset)
                    throw new ArFormatException("archive file entry extends beyond end of file");
                var name = hdr.name(decoder);

                // Detect special entries which are not to be listed
                len = name.length();
                // Header names are padded with spaces. len excludes that padding, while name keeps
                // all 16 characters.
                while (len > 0 && name.charAt(len - 1) == ' ')
                    len -= 1;
                var type = FileType.Ordinary;
                // A '/' alone names the symbol table, and a '/' followed by digits is an offset
                // into the long name index. Like "//", both exist only in non-BSD archives.
                if (len > 0 && name.charAt(0) == '/') {
                    if (len == 1) {
                        checkFormat(Format.NonBSD);
                        type = FileType.SymbolTable;
                    }
                    // "//" names the entry storing the index of long file names.
                    else if (len == 2 && name.charAt(1) == '/') {
                        checkFormat(Format.NonBSD);
                        type = FileType.Index;
                    }
                    else if (len >= 2 && CType.isAsciiDigit(name.charAt(1))) {
                        // long file name ("/offset...")
                        checkFormat(Format.NonBSD);
                        // The index must have appeared before any member that refers to it;
                        // otherwise nameFromIndex throws.
                        name = nameFromIndex(
                            decoder, index, parseLong(new StringCharacterIterator(name, 1),
                                                      "name offset in index"));
                        len = name.length();
                    }
                    else
                        throw new ArEntryNameException("unrecognized special name '%s'",
                                                       name.substring(0, len));
                }

                // BSD-style long file name?
                else if (len > 3 && name.startsWith("#1/")) {
                    checkFormat(Format.BSD);
                    // "#1/" is followed by the decimal length of a name stored at the start of the
                    // member data.
                    long namLen = parseLong(new StringCharacterIterator(name, 3), "name length");
                    // The name is part of the member data, so it can't be longer than the whole
                    // member.
                    if (namLen > size)
                        throw new ArFormatException("name length exceeds archive file entry size");
                    step = "read(name)";
                    // Reads the name straight after the header, where the channel already stands.
                    // The name bytes count toward the member size, so size shrinks and dataOffset
                    // moves past them; their sum, and thus the next header's offset, stays
                    // unchanged.
                    name = decoder.read(channel, namLen);
                    len = name.length();
                    size -= namLen;
                    dataOffset += namLen;
                }
                else {
                    // For short ordinary names, the part from the last '/' on is removed, and the
                    // format may be decided from it.
                    name = stripName(name, len);
                    len = name.length();
                    // Regular file, but possibly the symbol table entry in BSD ar files
                    if ((len == 9  && name.equals("__.SYMDEF"))
                        || (len == 16 && name.equals("__.SYMDEF SORTED")))
                    {
                        checkFormat(Format.BSD);
                        type = FileType.SymbolTable;
                    }
                }

                // Check name
                if (len == 0)
                    throw new ArEntryNameException("empty name");

                // In AR files, file names don't contain slashes, except for the special ones
                // starting with a '/'.
                if (type == FileType.Ordinary && name.indexOf('/') != -1)
                    throw new ArEntryNameException("unexpected '/' in name '%s'", name);

                switch (type) {
                case SymbolTable:
                    // The first symbol table marks a non-BSD archive unless its name already
                    // marked BSD. A second one switches the format to PE_COFF, and a third is
                    // rejected.
                    if (!sym) {
                        if (m_format != Format.BSD)
                            checkFormat(Format.NonBSD);
                        sym = true;
                    }
                    else if (m_format != Format.PE_COFF)
                        // A second symbol table indicates a Microsoft linker archive file
                        m_format = Format.PE_COFF;
                    else
                        throw new ArFormatException("duplicate symbol table");
                    break;
                case Ordinary: {
                    long modTime = parseLong(hdr.modTime(), "modification time");
                    int uid, gid;
                    // For PE_COFF archives the user and group fields are not parsed, and both IDs
                    // are reported as -1.
                    if (m_format == Format.PE_COFF) {
                        uid = -1;
                        gid = -1;
                    }
                    else {
                        uid = parseInt(hdr.user(), "user ID");
                        gid = parseInt(hdr.group(), "group ID");
                    }
                    // The mode field is octal, unlike the other numeric fields, which are decimal.
                    int mode = parseOct(hdr.mode(), "file mode");
                    var entry = new ArEntry(this, name, dataOffset, size, modTime, uid, gid, mode);
                    // Names must be unique. The map keeps entries in archive order.
                    if (m_entries.putIfAbsent(name, entry) != null)
                        throw new ArFormatException(String.format(Locale.ROOT,
                            "duplicate archive file entry with name '%s'", name));
                    break; }
                case Index:
                    // The index is held in one byte array, so it can't exceed Integer.MAX_VALUE
                    // bytes.
                    if (size > Integer.MAX_VALUE)
                        throw new OutOfMemoryError();
                    if (index != null)
                        throw new ArFormatException("duplicate index");
                    index = new byte[(int)size];
                    // No seek is needed here, because reading the header left the channel at
                    // dataOffset, where the index data begins.
                    read(channel, ByteBuffer.wrap(index));
                    // Trailing newlines are stripped first, since they would hide that terminating
                    // character.
                    for (len = index.length; len > 0 && index[len - 1] == '\n'; --len)
                        /* loop */;
                    if (len > 0) {
                        final Format f;
                        // The character ending the last name in the index reveals the format: '/'
                        // for GNU, a zero byte for PE_COFF, anything else for SystemV.
                        switch (index[len - 1]) {
                        case '/':
                            f = Format.GNU;
                            break;
                        case 0:
                            f = Format.PE_COFF;
                            break;
                        default:
                            f = Format.SystemV;
                            break;
                        }
                        checkFormat(f);
                    }
                    break;
                }

                // Advance to next entry
                offset = (dataOffset + size + 1) & ~1;  // odd sizes promoted one up
            }
        }
        catch (ParseException e) {
            // Malformed numeric fields are reported as a format error, not as an I/O error.
            throw new ArFormatException(e.getMessage());
        }
        catch (IOException e) {
            throw new ArArchiveIOException(Strings.gFormatString(
                "IO error in %s reading table of contents", step), e);
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Takes the raw file name from an ordinary file entry and strips away the part beginning with
     * the last '/', which represents some meta information. The name length is preserved for BSD
     * format.
     *
     * @param name Entry name
     * @param len  Initial length
     * @return Stripped entry name
     */
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private String stripName(String name, int len)
        throws ArEntryNameException
    {
        switch (m_format) {
        case Unknown: {
            // We haven't encountered any special name yet, which would have revealed the format.
            // Look for a '/' which separates name from metadata (if not present, that means no
            // metadata).
            int off = name.lastIndexOf('/', len - 1);
            if (off == -1) {
                // No '/' means no metadata, name is BSD
                m_format = Format.BSD;
                off = len;
            }
            else
                // A '/' means metadata, so this can't be BSD
                m_format = Format.NonBSD;
            len = off;
            break; }
        // BSD names carry no terminator, so the trimmed name is kept whole.
        case BSD:
            break;
        case NonBSD:
        case SystemV:
        case GNU:
        case PE_COFF: {
            // Remove the metadata beginning with the last '/'
            int off = name.lastIndexOf('/', len - 1);
            // Once a non-BSD format is known, every short ordinary name must carry a '/'.
            if (off == -1)
                throw new ArEntryNameException("'/' missing in '%s'", name.substring(0, len));
            len = off;
            break; }
        }
        return name.substring(0, len);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Merges the specified format into the currently effective one; throws an exception if the two
     * conflict.
     *
     * @param f The format to merge into the currently effective one
     */
    private void checkFormat(Format f)
        throws ArFormatException
    {
        // merge returns null exactly when the two formats have no concrete format in common.
        var f2 = m_format.merge(f);
        if (f2 == null)
            throw new ArFormatException(Strings.gFormatString(
                "encountered %s feature in file looking so far like a %s archive", f, m_format));
        m_format = f2;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Decodes a name of an ordinary file contained in the index. If the exact format isn't known
     * yet, it is detected from the character terminating the name.
     *
     * @param index  The index data
     * @param offset The name's offset in the index
     * @return The decoded name
     */
    private String nameFromIndex(
        NameDecoder decoder, byte[] index, long offset)
        throws ArFormatException
    {
        if (index == null)
            throw new ArEntryNameException("indexed name (offset %d) without index", offset);
        // Offsets at or beyond the index length are rejected before the cast to int, so the cast
        // can't lose bits. parseLong accepts only digits, so the offset is never negative.
        if (offset >= index.length)
            throw new ArEntryNameException(
                "name index %d out of range (max %d)", offset, index.length - 1);

        // Determine the name's end by looking for the appropriate terminating character
        int start = (int)offset;
        int end = start;
        int cap = index.length;
        switch (m_format) {
        // While the exact format is still open, the first terminator found fixes it: a newline or
        // the end of the index means SystemV, '/' means GNU, a zero byte means PE_COFF.
        case NonBSD:
            while (true) {
                if (end == cap) {
                    m_format = Format.SystemV;
                    break;
                }
                byte b = index[end];
                if (b == '\n') {
                    m_format = Format.SystemV;
                    break;
                }
                if (b == '/') {
                    m_format = Format.GNU;
                    break;
                }
                if (b == 0) {
                    m_format = Format.PE_COFF;
                    break;
                }
                ++end;
            }
            break;
        case SystemV:
            // In SystemV a name runs to the next newline or to the end of the index, and may not
            // contain '/'.
            while (end < cap && index[end] != '\n') {
                if (index[end] == '/')
                    throw new ArEntryNameException(
                        "unexpected '/' in indexed name at offset %d", offset);
                ++end;
            }
            break;
        case GNU:
            // GNU names must be terminated by '/'. The terminator is not part of the name.
            while (true) {
                if (end == cap)
                    throw new ArEntryNameException(
                        "unterminated name in index at offset %d", offset);
                if (index[end] == '/')
                    break;
                ++end;
            }
            break;
        case PE_COFF:
            // PE_COFF names must be terminated by a zero byte, which is not part of the name.
            while (true) {
                if (end == cap)
                    throw new ArEntryNameException(
                        "unterminated name in index at offset %d", offset);
                if (index[end] == 0)
                    break;
                ++end;
            }
            break;
        // Only Unknown or BSD reach this, and the preceding checkFormat(NonBSD) rules both out.
        default:
            throw new AssertionError(m_format);
        }

        return decoder.decode(index, start, end - start);
    }

    /*--------------------------------------------------------------------------------------------*/

    private int parseInt(CharacterIterator it, String desc)
        throws ParseException
    {
        // Accepts decimal digits from the current position, followed only by characters
        // Strings.gSkipSpace skips. An empty field fails with "digit expected".
        char c = it.current();
        if (!CType.isAsciiDigit(c))
            throw Util.gNewParseException(it, "%s: digit expected", desc);

        int val = c - '0';
        while (CType.isAsciiDigit(c = it.next()))
            val = val*10 + (c - '0');

        if (Strings.gSkipSpace(it) != CharacterIterator.DONE)
            throw Util.gNewParseException(it, "%s: garbage after last digit", desc);

        return val;
    }

    /*--------------------------------------------------------------------------------------------*/

    private int parseOct(CharacterIterator it, String desc)
        throws ParseException
    {
        char c = it.current();
        if (c < '0' || c > '7')
            throw Util.gNewParseException(it, "%s: octal digit expected", desc);

        int val = c - '0';
        // Each octal digit adds three bits. For example, "644" gives 6*64 + 4*8 + 4 = 420.
        while ((c = it.next()) >= '0' && c <= '7')
            val = val << 3 | (c - '0');

        if (Strings.gSkipSpace(it) != CharacterIterator.DONE)
            throw Util.gNewParseException(it, "%s: garbage after last digit", desc);

        return val;
    }

    /*--------------------------------------------------------------------------------------------*/

    private long parseLong(CharacterIterator it, String desc)
        throws ParseException
    {
        char c = it.current();
        if (!CType.isAsciiDigit(c))
            throw Util.gNewParseException(it, "%s: digit expected", desc);

        // Same rules as parseInt but with a long result, used for sizes, offsets, lengths and
        // times.
        long val = c - '0';
        while (CType.isAsciiDigit(c = it.next()))
            val = val*10 + (c - '0');

        if (Strings.gSkipSpace(it) != CharacterIterator.DONE)
            throw Util.gNewParseException(it, "%s: garbage after last digit", desc);

        return val;
    }

    /**
     * Reads data from the channel until the specified target buffer is filled. Reaching the end
     * of file before any data was read is not reported as an error.
     *
     * @return {@code true} if the buffer was filled; {@code false} if at EOF
     */
    private boolean tryRead(ReadableByteChannel channel, ByteBuffer target)
        throws IOException
    {
        int initPos = target.position();
        while (target.hasRemaining()) {
            if (channel.read(target) == -1) {
                // Some bytes but not a whole header means the archive is truncated.
                if (target.position() != initPos)
                    // Unexpected end of file, sign of a corrupted archive file
                    throw newEOFException();
                return false;
            }
        }
        return true;
    }

    /*--------------------------------------------------------------------------------------------*/

    private static boolean equals(CharacterIterator it, String s) {
        var c = it.current();
        final int size = s.length();
        for (int i = 0; i < size; ++i) {
            if (c != s.charAt(i))
                return false;
            c = it.next();
        }
        // Matches only if the iterator is exhausted right after s, so a longer field doesn't
        // compare equal.
        return c == CharacterIterator.DONE;
    }

    /*--------------------------------------------------------------------------------------------*/

    private static EOFException newEOFException() {
        return new EOFException("unexpected end of archive file");
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Represents a fixed-size file header as it immediately precedes each file data element in an
     * archive file.
     * <p>
     * All numbers are stored as text representations only.
     */
    private final class Header {
        /**
         * Field lengths 16 + 12 + 6 + 6 + 8 + 10 + 2 add up to the 60-byte header. Each offset is
         * the sum of the lengths before it.
         */
        private final  byte[]          m_buf = new byte[HEADER_LEN];
        private static final int NAME_OFFS = 0,      NAME_LEN = 16,
                                 MOD_TIME_OFFS = 16, MOD_TIME_LEN = 12,
                                 USER_OFFS = 28,     USER_LEN = 6,
                                 GROUP_OFFS = 34,    GROUP_LEN = 6,
                                 MODE_OFFS = 40,     MODE_LEN = 8,
                                 SIZE_OFFS = 48,     SIZE_LEN = 10,
                                 TRAILER_OFFS = 58,  TRAILER_LEN = 2,
                                 HEADER_LEN = 60;

        /*----------------------------------------------------------------------------------------*/

        /**
         * Creates a new header, pre-initialized to all zeros
         */
        Header() { }

        /*----------------------------------------------------------------------------------------*/

        ByteBuffer bytes() { return ByteBuffer.wrap(m_buf); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The file's name field, which may also hold a special name or a reference to the actual
         * name.
         *
         * @return This header's decoded file name field
         */
        String name(NameDecoder decoder)
            throws ArEntryNameException
        {
            return decoder.decode(m_buf, NAME_OFFS, NAME_LEN);
        }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The date and time at which the file was last modified, in decimal ASCII format.
         *
         * @return This header's modification time field
         */
        CharacterIterator modTime() { return new Latin1Iter(m_buf, MOD_TIME_OFFS, MOD_TIME_LEN); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The user ID of the file's owner in decimal ASCII format
         *
         * @return This header's user ID field
         */
        CharacterIterator user() { return new Latin1Iter(m_buf, USER_OFFS, USER_LEN); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The group ID of the file's owner in decimal ASCII format
         *
         * @return This header's group ID field
         */
        CharacterIterator group() { return new Latin1Iter(m_buf, GROUP_OFFS, GROUP_LEN); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The file mode in encoded constant character string (octal).
         *
         * @return This header's file mode field
         */
        CharacterIterator mode() { return new Latin1Iter(m_buf, MODE_OFFS, MODE_LEN); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * The file's size in bytes in decimal ASCII format
         *
         * @return This header's file size field
         */
        CharacterIterator size() { return new Latin1Iter(m_buf, SIZE_OFFS, SIZE_LEN); }

        /*----------------------------------------------------------------------------------------*/

        /**
         * Two characters that end the file member header (a backquote and a newline).
         *
         * @return This header's trailer field
         */
        CharacterIterator trailer() { return new Latin1Iter(m_buf, TRAILER_OFFS, TRAILER_LEN); }
    }

    /*--------------------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Iterator for byte arrays which interprets bytes as Latin1 characters. Used to interpret header
     * data.
     */
    private static final class Latin1Iter implements CharacterIterator {
        /**
         * Each byte maps to the char of the same value 0 to 255; the & 0xFF undoes sign extension.
         * Indexes run from m_begin to m_end, and index m_end means past the end, where current()
         * is DONE.
         */
        private final byte[] m_bytes;
        private final int m_begin, m_end;
        private       int m_idx;
        private       char m_curr;

        Latin1Iter(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        Latin1Iter(byte[] bytes, int offset, int length) {
            assert bytes != null;
            assert offset >= 0 && length >= 0 && offset <= bytes.length - length;
            m_bytes = bytes;
            m_begin = offset;
            m_end   = offset + length;
            m_idx   = offset;
            m_curr  = (char)(bytes[m_begin] & 0xFF);
        }

        @Override
        public Object clone() {
            try { return super.clone(); }
            catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public char first() { return setIndex(m_begin); }

        @Override
        public char last() { return setIndex(m_end - 1); }

        @Override
        public char current() { return m_curr; }

        @Override
        public char next() {
            char c;
            int idx = m_idx, end = m_end;
            // Once past the end, next() stays at DONE without moving.
            if (idx == end)
                return DONE;
            else if (++idx < end)
                c = (char)(m_bytes[idx] & 0xFF);
            else
                c = DONE;
            m_idx  = idx;
            m_curr = c;
            return c;
        }

        @Override
        public char previous() {
            char c;
            int idx = m_idx;
            if (idx == m_begin)
                return DONE;
            c = (char)(m_bytes[--idx] & 0xFF);
            m_idx = idx;
            m_curr = c;
            return c;
        }

        @Override
        public char setIndex(int pos) {
            char c;
            int end = m_end;
            // pos == m_end is allowed and yields DONE, as CharacterIterator requires.
            if (pos < m_begin || pos > end)
                throw new IllegalArgumentException();
            else if (pos < end)
                c = (char)(m_bytes[pos] & 0xFF);
            else
                c = DONE;
            m_idx  = pos;
            m_curr = c;
            return c;
        }

        @Override
        public int getBeginIndex() { return m_begin; }

        @Override
        public int getEndIndex() { return m_end; }

        @Override
        public int getIndex() { return m_idx; }
    }

    /*--------------------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Known formats of AR files.
     */
    enum Format {
        /**
         * Unknown still allows every concrete format. NonBSD allows SystemV, GNU and PE_COFF but
         * not BSD.
         */
        Unknown(0b1111), BSD(0b0001), NonBSD(0b1110), SystemV(0b0010), GNU(0b0100), PE_COFF(0b1000);
        Format(int bits) { m_bits = bits; }
        final int m_bits;

        Format merge(Format f) {
            // The bits of a format mark which concrete formats it still allows, so merging is a
            // bitwise AND. For example, Unknown 0b1111 with GNU 0b0100 gives GNU, and NonBSD
            // 0b1110 with SystemV 0b0010 gives SystemV. BSD 0b0001 with NonBSD 0b1110 gives 0,
            // which is a conflict and yields null.
            return switch (m_bits & f.m_bits) {
                case 0b1111 -> Unknown;
                case 0b0001 -> BSD;
                case 0b1110 -> NonBSD;
                case 0b0010 -> SystemV;
                case 0b0100 -> GNU;
                case 0b1000 -> PE_COFF;
                default -> null;
            };
        }
    }
}
