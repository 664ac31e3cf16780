/*
 * Reads semicolon-separated records from a UTF-8 resource under "ucd/", relative to this class's
 * package, and exposes each record's fields through typed accessors. Call readNextRecord first; it
 * parses the next non-blank line into the shared field array and returns false at end of input.
 * The getters read that array by index until the next call overwrites it. Fields are trimmed, and
 * '#' starts a comment. Records shorter than the maximum are padded with empty strings if they
 * meet the minimum. Parse failures become IOExceptions that name the file and the current line
 * number.
 */
package egr.epr.unicode;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.text.StringCharacterIterator;
import java.util.Locale;

/* package */ final class UCDReader implements Closeable {

    /* package */ UCDReader(String ucdFilename, int numFields) throws IOException {
        // Passes the same value as minimum and maximum, so each record must have exactly numFields
        // fields.
        this(ucdFilename, numFields, numFields);
    }

    /* package */ UCDReader(String ucdFilename, int minNumFields, int maxNumFields) throws IOException {
        m_ucdFilename = ucdFilename;
        m_minNumFields = minNumFields;
        // The array length is the maximum field count, and the same array is reused for every
        // record.
        m_fields = new String[maxNumFields];
        // getResourceAsStream returns null for a missing resource rather than throwing, hence the
        // explicit check below.
        InputStream in = UCDReader.class.getResourceAsStream("ucd/" + ucdFilename);
        if (in == null) {
            throw new FileNotFoundException(new StringBuilder("ucd/").append(ucdFilename).append(" not found").toString());
        }
        m_reader = new LineNumberReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Created once and reset with setText for each line, so reading lines does not allocate
        // new iterators.
        m_strCharIter = new StringCharacterIterator("");
    }

    // skips empty and comment-only lines; fills missing optional fields with ""
    /* package */ boolean readNextRecord() throws IOException {
        StringCharacterIterator strCharIter = m_strCharIter;
        String line;
        while ((line = m_reader.readLine()) != null) {
            strCharIter.setText(line);
            // parseField leaves the iterator on ';' or DONE; a '#' comment has already moved it to
            // DONE.
            String field = parseField(line, strCharIter);
            char nextChar = strCharIter.current();
            // An empty first field with no following ';' means the line is blank or comment-only,
            // such as "   # note"; a line like ";x" still counts as a record because nextChar is
            // ';'.
            if (nextChar != ';' && field.isEmpty()) {
                assert nextChar == StringCharacterIterator.DONE;
                continue;
            }
            // field is first field of record
            int fieldIdx = 0;
            m_fields[fieldIdx++] = field;
            while (nextChar == ';') {
                // Checked before each ';' is consumed; with a maximum of 3, "a;b;c;d" throws at
                // the third ';'.
                if (fieldIdx == m_fields.length) {
                    throw newFormatException("too many fields");
                }
                // Steps past the ';' so that parseField starts at the next field.
                strCharIter.next();
                field = parseField(line, strCharIter);
                nextChar = strCharIter.current();
                m_fields[fieldIdx++] = field;
            }
            assert nextChar == StringCharacterIterator.DONE;
            // With minimum 2 and maximum 4, the line "a;b" leaves fieldIdx at 2, passes the
            // minimum check, and fields 2 and 3 become "".
            if (fieldIdx != m_fields.length) {
                if (fieldIdx < m_minNumFields) {
                    throw newFormatException("insufficient fields");
                }
                do {
                    m_fields[fieldIdx++] = "";
                } while (fieldIdx != m_fields.length);
            }
            // Stops after one record; the remaining lines stay in the reader for the next call.
            return true;
        }
        return false;
    }

    /* package */ String getField(int fieldIdx) {
        // Returns data from the most recent readNextRecord; an index at or beyond the maximum
        // field count throws ArrayIndexOutOfBoundsException.
        return m_fields[fieldIdx];
    }

    /* package */ int getUnsignedInt(int fieldIdx) throws IOException {
        String field = getField(fieldIdx);
        try {
            // Decimal parsing; an empty, malformed or overflowing field throws
            // NumberFormatException, which is caught below.
            int result = Integer.parseInt(field, 10);
            if (result >= 0) {
                return result;
            }
        } catch (NumberFormatException nfe) {
        }
        // Reached both when parsing fails and when the parsed value is negative.
        throw newFormatException("'%s' is not a valid non-negative integer", field);
    }

    /* package */ int getCodePoint(int fieldIdx) throws IOException {
        try {
            // parseCodePoint throws IOException itself for out-of-range values, so only syntax
            // errors reach the handler below.
            return parseCodePoint(getField(fieldIdx));
        } catch (NumberFormatException nfe) {
        }
        throw newFormatException("'%s' is not a valid code point", getField(fieldIdx));
    }

    /* package */ int getCodePoint(int fieldIdx, int defaultValue) throws IOException {
        String field = getField(fieldIdx);
        // An empty field, including padding for a missing optional field, yields the default
        // instead of an error.
        if (field.isEmpty()) {
            return defaultValue;
        }
        try {
            return parseCodePoint(field);
        } catch (NumberFormatException nfe) {
        }
        throw newFormatException("'%s' is not a valid code point", field);
    }
    
    /* package */ CodePointRange getCodePointRange(int fieldIdx) throws IOException {
        final int startCodePoint;
        final int endCodePoint;
        try {
            String field = getField(fieldIdx);
            // "0041..005A" gives start 0x41 and end 0x5A; without "..", a single code point
            // becomes a one-element range.
            int sep = field.indexOf("..");
            if (sep == -1) {
                endCodePoint = (startCodePoint = parseCodePoint(field));
            } else {
                startCodePoint = parseCodePoint(field.substring(0, sep));
                endCodePoint = parseCodePoint(field.substring(sep + 2));
            }
        } catch (NumberFormatException nfe) {
            throw newFormatException("'%s' is not a valid code point (range)", getField(fieldIdx));
        }
        return new CodePointRange(startCodePoint, endCodePoint);
    }

    // whitespace-separated strings; the field has no leading or trailing whitespace
    /* package */ String[] getStringList(int fieldIdx) throws IOException {
        String[] result;
        String field = getField(fieldIdx);
        if (field.isEmpty()) {
            result = EMPTY_STRING_LIST;
        } else {
            // Uses two passes: the first counts tokens so the array can be allocated at its exact
            // size, and the second extracts them.
            final int length = field.length();
            // determine the size of the resulting list
            int idx = 0;
            int strCount = 0;
            while (true) {
                // Holds because parseField trimmed the field, so every scan begins on a token.
                assert !Character.isWhitespace(field.charAt(idx));
                // scan string
                while (++idx < length && !Character.isWhitespace(field.charAt(idx))) {
                }
                ++strCount;
                if (idx == length) {
                    break;
                }
                // scan whitespace
                do {
                    // The field has no trailing whitespace, so this loop stops on a token
                    // character before reaching length and charAt stays in bounds.
                    ++idx;
                } while (Character.isWhitespace(field.charAt(idx)));
            }
            // extract the strings
            result = new String[strCount];
            int endIdx = 0;
            strCount = 0;
            while (true) {
                int startIdx = endIdx;
                while (++endIdx < length && !Character.isWhitespace(field.charAt(endIdx))) {
                }
                // A run of whitespace acts as a single separator: "a  bc" yields "a" and "bc".
                result[strCount++] = field.substring(startIdx, endIdx);
                if (endIdx == length) {
                    break;
                }
                do {
                    ++endIdx;
                } while (Character.isWhitespace(field.charAt(endIdx)));
            }
            assert strCount == result.length;
        }
        return result;
    }

    // whitespace-separated hexadecimal code points; the field has no leading or trailing whitespace
    /* package */ int[] getCodePointList(int fieldIdx) throws IOException {
        int[] result;
        String field = getField(fieldIdx);
        if (field.isEmpty()) {
            result = EMPTY_CODE_POINT_LIST;
        } else {
            // Same two-pass scan as getStringList; "0041 0301" yields {0x41, 0x301}.
            final int length = field.length();
            // determine the size of the resulting list
            int idx = 0;
            int cpCount = 0;
            while (true) {
                assert !Character.isWhitespace(field.charAt(idx));
                // scan code point
                while (++idx < length && !Character.isWhitespace(field.charAt(idx))) {
                }
                ++cpCount;
                if (idx == length) {
                    break;
                }
                // scan whitespace
                do {
                    ++idx;
                } while (Character.isWhitespace(field.charAt(idx)));
            }
            // extract the code points
            result = new int[cpCount];
            try {
                int endIdx = 0;
                cpCount = 0;
                while (true) {
                    int startIdx = endIdx;
                    while (++endIdx < length && !Character.isWhitespace(field.charAt(endIdx))) {
                    }
                    // One bad token aborts the whole list, and the error message shows the full
                    // field.
                    result[cpCount++] = parseCodePoint(field.substring(startIdx, endIdx));
                    if (endIdx == length) {
                        break;
                    }
                    do {
                        ++endIdx;
                    } while (Character.isWhitespace(field.charAt(endIdx)));
                }
                assert cpCount == result.length;
            } catch (NumberFormatException nfe) {
                throw newFormatException("'%s' is not a valid code point (list)", field);
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // Closing the LineNumberReader also closes the InputStreamReader and resource stream it
        // wraps.
        m_reader.close();
    }

    /* package */ IOException newFormatException(String message, Object... args) {
        // Formats only when arguments are given, so a plain message containing '%' is not treated
        // as a format string.
        if (args.length != 0) {
            message = String.format(Locale.ROOT, message, args);
        }
        // LineNumberReader counts the lines read so far, so after readNextRecord this is the line
        // of the current record.
        int lineNumber = m_reader.getLineNumber();
        message = new StringBuilder(m_ucdFilename)
                .append(", ") 
                .append("line ")
                .append(lineNumber)
                .append(": ")
                .append(message)
                .toString();
        return new IOException(message);
    }
    
    // -------------------------------------------------------------------

    // returns the trimmed field at the iterator's position; a '#' starts a comment that ends the line
    private String parseField(String line, StringCharacterIterator strCharIter) {
        char nextChar;
        // skip leading whitespace
        while (true) {
            // On an empty line current() returns DONE, which is not whitespace, so the loop ends
            // at once.
            nextChar = strCharIter.current();
            if (!Character.isWhitespace(nextChar)) {
                break; // nextChar is current
            }
            nextChar = strCharIter.next();
        }
        // nextChar is current
        final int startIdx = strCharIter.getIndex();
        int endIdx;
        endIdx = startIdx;
        while (true) {
            if ((nextChar == StringCharacterIterator.DONE) || (nextChar == ';') || (nextChar == '#')) {
                break; // nextChar is current
            }
            if (!Character.isWhitespace(nextChar)) {
                // endIdx stays one past the last non-whitespace character, which trims trailing
                // whitespace in the same pass; " ab c ;" gives startIdx 1 and endIdx 5, which is
                // "ab c".
                endIdx = strCharIter.getIndex() + 1;
            }
            nextChar = strCharIter.next();
        }
        // nextChar is current
        if (nextChar == '#') {
            // Moving to the end makes current() return DONE, so the caller treats the comment as
            // the end of the line and ignores any ';' inside it.
            strCharIter.setIndex(strCharIter.getEndIndex()); // sets nextChar to DONE
        }
        // A field that holds only whitespace before its delimiter comes back as "".
        return (endIdx > startIdx) ? line.substring(startIdx, endIdx) : "";
    }

    // code point in hexadecimal
    private int parseCodePoint(String field) throws NumberFormatException, IOException {
        // Hexadecimal; malformed text throws NumberFormatException, which each caller wraps in its
        // own message.
        int result = Integer.parseInt(field, 16);
        // Rejects "-1", which parseInt accepts, and "110000", which is above the maximum code
        // point.
        if ((result < 0) || (result > Character.MAX_CODE_POINT)) {
            throw newFormatException("code point '%s' out of range", field);
        }
        return result;
    }

    // -------------------------------------------------------------------
    
    private static final String[] EMPTY_STRING_LIST = new String[0];
    private static final int[] EMPTY_CODE_POINT_LIST = new int[0];
    
    private final String m_ucdFilename;
    private final LineNumberReader m_reader;
    /**
     * Records with fewer fields than this throw; records between this count and m_fields.length
     * are padded.
     */
    private final int m_minNumFields;
    /**
     * Per-record buffer shared by all the getters and overwritten by each readNextRecord.
     */
    private final String[] m_fields;
    private final StringCharacterIterator m_strCharIter;

} // class UCDReader
