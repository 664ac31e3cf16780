/*
 * Holds one table's name, field descriptions, records and indices for an EBaseWriter, and loads
 * records from a text file laid out as fixed-width columns, delimited CSV, or CSV with
 * double-quoted fields. read() resolves the file against the writer's data directory, opens a
 * TextFile and hands it to the reader for the configured format. Each per-line reader splits one
 * line into one string per field, builds a Record from them and appends it. computeOutputSizes
 * must run once all records are present, because string field widths come from the longest value.
 * The header, record table and index directory offsets are each set once, to a positive value, and
 * read back through their getters.
 */
package egr.ebase.writer;

import egr.ebase.db.Constants;
import egr.ebase.db.FieldType;
import egr.ebase.internal.Utilities;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Table {

    private final EBaseWriter m_writer;
    private final String m_name;
    /**
     * String table entry for the name; its database offset is what getNameOffset returns.
     */
    private final StringTableEntry m_nameSTE;
    private final String m_filename;
    private final InputFormat m_inpFmt;
    /**
     * Zero means no comment character has been set; setDefaultCommentChar replaces zero with '#'
     * for formats other than FixedWidth.
     */
    private char m_commentChar;
    /**
     * Number of field slots, set once by setDeclaredNumberOfFields or grown by one per public
     * addField call.
     */
    private int m_declNumFields;
    /**
     * Indexed by column index; slots may hold null until addField(FieldDescription) fills them.
     */
    private final ArrayList<FieldDescription> m_fields;
    /**
     * The ro lists are unmodifiable views over the backing lists, so they show later additions
     * while blocking changes through them.
     */
    private final List<FieldDescription> m_roFields;
    private final ArrayList<Record> m_records;
    private final List<Record> m_roRecords;
    /**
     * Input size and alignment are computed only for fixed-width input; output size and alignment
     * are computed by computeOutputSizes.
     */
    private int m_recSizeIn;
    private int m_recSizeOut;
    private int m_recAlignIn;
    private int m_recAlignOut;
    private final ArrayList<Index> m_indices;
    private final List<Index> m_roIndices;
    /**
     * Zero in each of these offsets means not yet assigned.
     */
    private long m_dbHeaderOffs;
    private long m_dbRectabOffs;
    private long m_dbIdxDirOffs;

    /**
     * For tables built in code: with no filename or input format, read() throws
     * IllegalStateException.
     */
    public Table(final EBaseWriter writer, final String name)
            throws EBaseLimitException {
        assert writer != null && name != null;
        m_writer = writer;
        m_name = name;
        m_nameSTE = writer.getStringTableEntry(name);
        m_filename = "";
        m_inpFmt = null;
        m_fields = new ArrayList<FieldDescription>(4);
        m_roFields = Collections.unmodifiableList(m_fields);
        m_records = new ArrayList<Record>();
        m_roRecords = Collections.unmodifiableList(m_records);
        m_indices = new ArrayList<Index>();
        m_roIndices = Collections.unmodifiableList(m_indices);
    }

    /**
     * For tables loaded from a file; getStringTableEntry can throw EBaseLimitException here as in
     * the public constructor.
     */
    Table(final EBaseWriter writer, final String name,
            final String filename, final InputFormat inpFmt)
                throws EBaseLimitException {
        assert writer != null && name != null && filename != null && inpFmt != null;
        m_writer = writer;
        m_name = name;
        m_nameSTE = writer.getStringTableEntry(name);
        m_filename = filename;
        m_inpFmt = inpFmt;
        m_fields = new ArrayList<FieldDescription>(4);
        m_roFields = Collections.unmodifiableList(m_fields);
        m_records = new ArrayList<Record>();
        m_roRecords = Collections.unmodifiableList(m_records);
        m_indices = new ArrayList<Index>();
        m_roIndices = Collections.unmodifiableList(m_indices);
    }

    public String getName() {
        return m_name;
    }

    public String getFilename() {
        return m_filename;
    }

    public InputFormat getInputFormat() {
        return m_inpFmt;
    }

    public char getCommentChar() {
        return m_commentChar;
    }

    public void setCommentChar(char comChr) {
        m_commentChar = comChr;
    }

    public int getDeclaredNumberOfFields() {
        return m_declNumFields;
    }

    /**
     * Allowed once per table; filling the list with numFields nulls lets
     * addField(FieldDescription) place each description by column index, e.g. 3 gives [null, null,
     * null].
     */
    void setDeclaredNumberOfFields(int numFields) {
        assert m_declNumFields == 0 && numFields > 0;
        m_declNumFields = numFields;
        m_fields.addAll(Collections.nCopies(numFields, null));
    }

    public List<FieldDescription> getFields() {
        return m_roFields;
    }

    /**
     * Appends at index size(); the assertion requires no pending null placeholders, and the count
     * is bumped so list size and declared count stay equal.
     */
    public void addField(String name, FieldType fldType)
            throws EBaseLimitException {
        assert m_fields.size() == m_declNumFields;
        final FieldDescription fd = new FieldDescription(m_writer,
                m_fields.size(), name, fldType);
        m_fields.add(fd);
        ++m_declNumFields;
    }

    /**
     * Fills the placeholder at the description's column index; setDeclaredNumberOfFields must have
     * created that slot, or ArrayList.set throws IndexOutOfBoundsException.
     */
    void addField(FieldDescription fd) {
        final int colIdx = fd.getColumnIndex();
        assert m_fields.get(colIdx) == null;
        m_fields.set(colIdx, fd);
    }

    public List<Record> getRecords() {
        return m_roRecords;
    }

    public List<Index> getIndices() {
        return m_roIndices;
    }

    public void addIndex(Index idx) {
        assert idx != null;
        m_indices.add(idx);
    }

    /**
     * A null input format also gets '#', since null is not FixedWidth.
     */
    void setDefaultCommentChar() {
        if (m_inpFmt != InputFormat.FixedWidth && m_commentChar == 0) {
            m_commentChar = '#';
        }
    }

    /**
     * Records are appended to any already in the table; the list is not cleared first.
     */
    public void read()
            throws NoSuchFileException, IOException, InvalidRecordFormatException {
        if (m_inpFmt == null || m_filename.isEmpty()) {
            throw new IllegalStateException("table not configured for reading");
        }
        Path pathname;
        try {
            // A relative filename is resolved against the data directory when one is set;
            // Path.resolve returns an absolute filename unchanged.
            final Path dir = m_writer.getDataDirectory();
            if (dir == null) {
                pathname = Paths.get(m_filename);
            } else {
                pathname = dir.resolve(m_filename);
            }
        } catch (InvalidPathException e) {
            // A malformed filename is reported like a missing file, carrying the original message.
            throw new NoSuchFileException(null, null, e.getMessage());
        }
        // try-with-resources closes the file even when a parse error is thrown.
        try (final TextFile file = new TextFile(pathname, m_writer.getSourceCharacterSet())) {
            switch (m_inpFmt) {
            case FixedWidth:
                readFixedWidthTable(file);
                break;
            case CSV:
                readCSVTable(file);
                break;
            case MS_CSV:
                readMsCSVTable(file);
                break;
            default:
                // Should not happen
                break;
            }
        }
    }

    /**
     * Records are not checked against the field count here.
     */
    public void addRecord(Record rec) {
        if (rec == null) {
            throw new IllegalArgumentException("null record");
        }
        m_records.add(rec);
    }

    EBaseWriter getWriter() {
        return m_writer;
    }

    int getOutputRecordSize() {
        return m_recSizeOut;
    }

    int getOutputRecordAlignment() {
        return m_recAlignOut;
    }

    long getNameOffset() {
        return m_nameSTE.getDatabaseOffset();
    }

    long getHeaderOffset() {
        return m_dbHeaderOffs;
    }

    /**
     * Each offset setter asserts that it runs once and that the value is positive, since zero is
     * reserved for unset.
     */
    void setHeaderOffset(long offs) {
        assert m_dbHeaderOffs == 0 && offs > 0;
        m_dbHeaderOffs = offs;
    }

    long getRecordTableOffset() {
        return m_dbRectabOffs;
    }

    void setRecordTableOffset(long offs) {
        assert m_dbRectabOffs == 0 && offs > 0;
        m_dbRectabOffs = offs;
    }

    long getIndexDirectoryOffset() {
        return m_dbIdxDirOffs;
    }

    void setIndexDirectoryOffset(long offs) {
        assert m_dbIdxDirOffs == 0 && offs > 0;
        m_dbIdxDirOffs = offs;
    }

    /**
     * Each field's input offset is rounded up to its input alignment before its width is added,
     * and the total is rounded up to the largest alignment. Example: widths 3 and 4 with
     * alignments 1 and 4 give offsets 0 and 4 and a size of 8.
     */
    private void readFixedWidthTable(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        m_recSizeIn = 0;
        m_recAlignIn = 1;
        for (FieldDescription fd : m_fields) {
            m_recSizeIn = Utilities.roundUp(m_recSizeIn, fd.getInputAlignment());
            fd.setInputOffset(m_recSizeIn);
            m_recSizeIn += fd.getInputWidth();
            final int inpAlign = fd.getInputAlignment();
            if (m_recAlignIn < inpAlign) {
                m_recAlignIn = inpAlign;
            }
        }
        m_recSizeIn = Utilities.roundUp(m_recSizeIn, m_recAlignIn);
        while (readFixedWidthRecord(file));
    }

    /**
     * Fixed-width lines are not checked for comments or blanks; a blank line yields all-empty
     * fields. Field slices are taken back to back by input width, and a short line is allowed:
     * with widths 5 and 3, "ab" gives "ab" and "".
     */
    private boolean readFixedWidthRecord(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        final String line = file.readLine(0);
        if (line == null) {
            return false;
        }
        final int lineLen = line.length();
        // The maximum line length is the padded record size from readFixedWidthTable.
        if (lineLen > m_recSizeIn) {
            throw new InvalidRecordFormatException("line too long");
        }
        int lineBeg = 0;
        final int nflds = m_fields.size();
        final String[] strings = new String[nflds];
        for (int fld = 0; fld < nflds; ++fld) {
            final FieldDescription fd = m_fields.get(fld);
            final boolean trim = fd.getTrimInput();
            int fldBeg = lineBeg;
            // Clamping to lineLen turns fields past the end of a short line into empty strings
            // instead of throwing.
            int fldEnd = Math.min(lineBeg + fd.getInputWidth(), lineLen);
            lineBeg = fldEnd;
            // Trimming works only inside the field's own slice, so it never pulls characters from
            // a neighbouring column.
            if (trim) {
                while (fldBeg < fldEnd && Character.isWhitespace(line.charAt(fldBeg))) {
                    ++fldBeg;
                }
                while (fldEnd > fldBeg && Character.isWhitespace(line.charAt(fldEnd - 1))) {
                    --fldEnd;
                }
            }
            strings[fld] = line.substring(fldBeg, fldEnd);
        }
        final Record rec;
        try {
            // The Record constructor's IllegalArgumentException is rethrown with the file path and
            // line number; after readLine, LineNumberReader reports the number of that line,
            // counting from 1.
            rec = new Record(this, strings);
        } catch (IllegalArgumentException e) {
            throw new InvalidRecordFormatException("%s[%d]: %s",
                    file.getPath(), file.getLineNumber(), e.getMessage());
        }
        addRecord(rec);
        return true;
    }

    private void readCSVTable(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        while (readCSVRecord(file));
    }

    /**
     * Returns false only at end of file, so a skipped blank or comment line returns true and
     * reading goes on.
     */
    private boolean readCSVRecord(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        final String line = file.readLine(0);
        if (line == null) {
            return false;
        }
        // Skip empty lines
        final int lineLen = line.length();
        int ii = 0;
        while (ii != lineLen && Character.isWhitespace(line.charAt(ii))) {
            ++ii;
        }
        if (ii == lineLen) {
            return true; // Empty line
        }
        // Only column 0 is tested, so a comment character after leading blanks is treated as data.
        if (line.charAt(0) == m_commentChar) {
            return true;
        }
        int lineBeg = 0;
        final int nflds = m_fields.size();
        final String[] strings = new String[nflds];
        for (int fld = 0; fld < nflds; ++fld) {
            final FieldDescription fd = m_fields.get(fld);
            final boolean trim = fd.getTrimInput();
            // Each field has its own delimiter; '\n' means any whitespace character ends the
            // field.
            final char delim = fd.getInputDelimiter();
            if (trim) {
                while (lineBeg < lineLen && Character.isWhitespace(line.charAt(lineBeg))) {
                    ++lineBeg;
                }
            }
            final int fldBeg = lineBeg;
            int fldEnd;
            // Scanning stops at the delimiter or end of line, with no quoting, so a delimiter can
            // never appear inside a field here.
            while (lineBeg < lineLen) {
                final char ch = line.charAt(lineBeg);
                if (delim == '\n') {
                    if (Character.isWhitespace(ch)) {
                        break;
                    }
                } else if (ch == delim) {
                    break;
                }
                ++lineBeg;
            }
            fldEnd = lineBeg;
            // Every field but the last must end at a delimiter, and the last must run to the end
            // of the line. Example with ',' and trimming: " a , b" gives "a" (from index 1 to 3)
            // and "b" (from index 5).
            if (lineBeg == lineLen) {
                if (fld + 1 != nflds) {
                    throw new InvalidRecordFormatException("missing field(s) at end of line");
                }
            } else if (fld + 1 == nflds) {
                throw new InvalidRecordFormatException("extra field(s) at end of line");
            } else {
                // Steps over the delimiter so the next field starts after it.
                ++lineBeg;
            }
            if (trim) {
                while (fldEnd > fldBeg && Character.isWhitespace(line.charAt(fldEnd - 1))) {
                    --fldEnd;
                }
            }
            strings[fld] = line.substring(fldBeg, fldEnd);
        }
        final Record rec;
        try {
            rec = new Record(this, strings);
        } catch (IllegalArgumentException e) {
            throw new InvalidRecordFormatException("%s[%d]: %s",
                    file.getPath(), file.getLineNumber(), e.getMessage());
        }
        addRecord(rec);
        return true;
    }

    private void readMsCSVTable(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        while (readMsCSVRecord(file));
    }

    /**
     * Like readCSVRecord, except that a field whose first character (after optional leading trim)
     * is '"' runs to the next lone quote and may hold delimiters; a doubled quote inside stands
     * for one quote, e.g. "say ""hi""" gives say "hi". Fields are never continued onto the next
     * line.
     */
    private boolean readMsCSVRecord(final TextFile file)
            throws IOException, InvalidRecordFormatException {
        final String line = file.readLine(0);
        if (line == null) {
            return false;
        }
        // Skip empty lines
        final int lineLen = line.length();
        int ii = 0;
        while (ii != lineLen && Character.isWhitespace(line.charAt(ii))) {
            ++ii;
        }
        if (ii == lineLen) {
            return true; // Empty line
        }
        if (line.charAt(0) == m_commentChar) {
            return true;
        }
        int lineBeg = 0;
        final int nflds = m_fields.size();
        final String[] strings = new String[nflds];
        for (int fld = 0; fld < nflds; ++fld) {
            final FieldDescription fd = m_fields.get(fld);
            final boolean trim = fd.getTrimInput();
            final char delim = fd.getInputDelimiter();
            if (trim) {
                while (lineBeg < lineLen && Character.isWhitespace(line.charAt(lineBeg))) {
                    ++lineBeg;
                }
            }
            int fldBeg = lineBeg;
            String fieldStr;
            if (fldBeg != lineLen && line.charAt(fldBeg) == '"') {
                ++fldBeg;
                int fldEnd = fldBeg;
                while (fldEnd < lineLen) {
                    if (line.charAt(fldEnd) == '"') {
                        // A doubled quote is stepped over as a pair, this increment plus the one
                        // below, so it does not end the field.
                        if (fldEnd + 1 != lineLen && line.charAt(fldEnd + 1) == '"') {
                            ++fldEnd;
                        } else {
                            break;
                        }
                    }
                    ++fldEnd;
                }
                // Running off the end means the quote never closed, since a closing quote breaks
                // out before fldEnd reaches lineLen.
                if (fldEnd == lineLen) {
                    throw new InvalidRecordFormatException("missing closing '\"'");
                }
                // Moves past the closing quote.
                lineBeg = fldEnd + 1;
                if (trim) {
                    // For a whitespace-delimited field other than the last, the blanks are the
                    // delimiter, so trimming must not consume them.
                    while (lineBeg < lineLen && Character.isWhitespace(line.charAt(lineBeg))
                            && (delim != '\n' || fld + 1 == nflds)) {
                        ++lineBeg;
                    }
                }
                // After a quoted field, only the delimiter (or end of line for the last field) may
                // follow; anything else, even within the quote's own trim, is an error.
                if (lineBeg == lineLen) {
                    if (fld + 1 != nflds) {
                        throw new InvalidRecordFormatException("missing field(s) at end of line");
                    }
                } else if (fld + 1 == nflds) {
                    throw new InvalidRecordFormatException("extra characters at end of line");
                } else {
                    final char ch = line.charAt(lineBeg);
                    if (delim == '\n') {
                        if (!Character.isWhitespace(ch)) {
                            throw new InvalidRecordFormatException("expected delimiter after field");
                        }
                    } else if (ch != delim) {
                        throw new InvalidRecordFormatException("expected delimiter after field");
                    }
                    ++lineBeg;
                }
                fieldStr = line.substring(fldBeg, fldEnd);
                // Doubled quotes are collapsed only after the field is cut out, and only when
                // present.
                if (fieldStr.indexOf("\"\"") != -1) {
                    fieldStr = fieldStr.replace("\"\"", "\"");
                }
            } else {
                // Unquoted fields are parsed exactly as in readCSVRecord.
                int fldEnd;
                while (lineBeg < lineLen) {
                    final char ch = line.charAt(lineBeg);
                    if (delim == '\n') {
                        if (Character.isWhitespace(ch)) {
                            break;
                        }
                    } else if (ch == delim) {
                        break;
                    }
                    ++lineBeg;
                }
                fldEnd = lineBeg;
                if (lineBeg == lineLen) {
                    if (fld + 1 != nflds) {
                        throw new InvalidRecordFormatException("missing field(s) at end of line");
                    }
                } else if (fld + 1 == nflds) {
                    throw new InvalidRecordFormatException("extra field(s) at end of line");
                } else {
                    ++lineBeg;
                }
                if (trim) {
                    while (fldEnd > fldBeg && Character.isWhitespace(line.charAt(fldEnd - 1))) {
                        --fldEnd;
                    }
                }
                fieldStr = line.substring(fldBeg, fldEnd);
            }
            strings[fld] = fieldStr;
        }
        final Record rec;
        try {
            rec = new Record(this, strings);
        } catch (IllegalArgumentException e) {
            throw new InvalidRecordFormatException("%s[%d]: %s",
                    file.getPath(), file.getLineNumber(), e.getMessage());
        }
        addRecord(rec);
        return true;
    }

    /**
     * Must run after all records are added, because string widths depend on them. Fields are laid
     * out in column order; a field whose hash index has a link field gets an offset-sized slot
     * placed just before its data. Example, assuming the string field has alignment 1: a string
     * field whose longest value has length 5 gets width 6 at offset 0, and a following field of
     * width 4 with alignment 4 lands at offset 8, making the record 12 bytes.
     */
    void computeOutputSizes() {
        m_recSizeOut = 0;
        m_recAlignOut = 1;
        for (int ii = 0; ii < m_fields.size(); ++ii) {
            final FieldDescription fd = m_fields.get(ii);
            // If string field, get field width from longest string
            if (fd.getType() == FieldType.String) {
                // The extra one is added to the longest getString() length; with no records a
                // string field still gets width 1.
                int width = 1;
                for (Record rec : m_records) {
                    width = Math.max(width, rec.getField(ii).getString().length + 1);
                }
                fd.setOutputWidth(width);
            }
            // If hashed, account for link field
            if (fd.getHashIndex() != null
                    && fd.getHashIndex().hasLinkField()) {
                // The link slot keeps offset alignment and may raise the record's alignment.
                final int linkAlign = Constants.DB_OFFSET_ALIGNMENT;
                m_recSizeOut = Utilities.roundUp(m_recSizeOut, linkAlign);
                m_recSizeOut += Constants.DB_OFFSET_SIZE;
                if (m_recAlignOut < linkAlign) {
                    m_recAlignOut = linkAlign;
                }
            }
            // Compute offset of data field
            m_recSizeOut = Utilities.roundUp(m_recSizeOut, fd.getOutputAlignment());
            fd.setOutputOffset(m_recSizeOut);
            m_recSizeOut += fd.getOutputWidth();
            if (m_recAlignOut < fd.getOutputAlignment()) {
                m_recAlignOut = fd.getOutputAlignment();
            }
        }
        // Rounding the size up to the largest alignment keeps every record in a packed array
        // aligned.
        m_recSizeOut = Utilities.roundUp(m_recSizeOut, m_recAlignOut);
    }

}
