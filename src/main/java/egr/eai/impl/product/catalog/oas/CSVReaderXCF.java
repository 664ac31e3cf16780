package egr.eai.impl.product.catalog.oas;

import egr.eai.util.ContextSensitiveDecoder;
import egr.epr.LanguageTag;
import egr.generic.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An instance of this class is used to read from a .csv file in XCF format.
 * Note that it doesn't validate the records' content.
 * 
 */
final class CSVReaderXCF extends CSVReader implements Closeable {

    private final Path m_file;
    private final ContextSensitiveDecoder m_decoder;
    private final LineNumberReader m_reader;
    private final ArrayList<String> m_record;
    
    /**
     * Unlike the OAS reader, the encoding comes from the decoder created for chInput, and no byte
     * order mark is skipped. The stream is closed here only if construction fails.
     */
    CSVReaderXCF(Path file, Charset chInput) throws IOException {
        m_file = file;
        m_decoder = ContextSensitiveDecoder.newInstance(chInput);
        InputStream isInput = Files.newInputStream(file);
        try {
            final InputStreamReader isrReader =
                new InputStreamReader(isInput, m_decoder.getEncoding());
            m_reader = new LineNumberReader(isrReader);
            isInput = null; // don't close after successful construction
        } finally {
            if (isInput != null) {
                isInput.close();
            }
        }
        
        m_record = new ArrayList<>();
    }

    @Override
    public void close() throws IOException {
        m_reader.close();
    }

    @Override
    Path getFile() {
        return m_file;
    }

    @Override
    int getLineNumber() {
        return m_reader.getLineNumber();
    }

    /**
     * Reads and returns the fields of the next non-empty line in the file.
     * Trailing white space of the line is ignored. Note that the method reads
     * .csv data without validating it and that the returned List is reused
     * when the next call is made.
     * 
     * @return the fields of the current line in a <b>temporary, thus not
     * uncritically storable</b> List, or an empty List if the end of file has
     * been reached.
     * 
     * @throws IOException - if an I/O error occurs while reading.
     */
    List<String> readRecord() throws IOException {
        // Trailing white space is trimmed before the emptiness test, so blank lines are skipped.
        // Lines starting with '#' are not treated as comments here.
        String strLine;
        do {
            final String strRawLine = m_reader.readLine();
            if (strRawLine == null) {
                // A non-empty line always yields at least one field, so an empty list marks the
                // end of file unambiguously.
                return Collections.emptyList(); // end of file has been reached
            }
            strLine = Strings.gTrimRight(strRawLine);
        } while (strLine.isEmpty());

        final ArrayList<String> lstRecord = m_record;
        lstRecord.clear();
        final int uLineLen = strLine.length();
        // The field count is not checked, and a trailing ';' adds an empty last field.
        for (int j = 0; j <= uLineLen; ++j) {
            String strField;
            if (j != uLineLen && strLine.charAt(j) == '"') {
                ++j;
                final int uFieldOffset = j;
                int uValueEnd = uLineLen; // broken quotation: the field extends to the end of line
                boolean fQuoteRemoved = false;
                // Inside a quoted field ';' does not end it. Only a quote followed by ';' or the
                // line end does, and an unclosed quote raises no error.
                while (j < uLineLen) {
                    if (strLine.charAt(j++) != '"') {
                        continue;
                    }
                    char ch;
                    if (j == uLineLen || (ch = strLine.charAt(j)) == ';') {
                        uValueEnd = j - 1;
                        break;
                    }
                    if (ch == '"') {
                        ++j; // skip second '"'
                        fQuoteRemoved = true;
                    }
                }
                strField = strLine.substring(uFieldOffset, uValueEnd);
                if (fQuoteRemoved) {
                    strField = strField.replace("\"\"", "\"");
                }
            } else {
                final int uFieldOffset = j;
                while (j < uLineLen && strLine.charAt(j) != ';') {
                    ++j;
                }
                strField = strLine.substring(uFieldOffset, j);
            }
            lstRecord.add(strField);
        }
        
        return lstRecord;
    }
    
    /**
     * The result depends on ltLanguage as well as on the decoder chosen for the file's charset.
     */
    String decode(String strText, LanguageTag ltLanguage) {
        return m_decoder.decode(strText, ltLanguage);
    }
    
    @Override
    protected String getFileNameSeparators() {
        return "/\\";
    }
}
