/*
 * Wraps a file read through a LineNumberReader in a given charset and keeps its path for error
 * messages. readLine can skip lines whose first non-blank character is '#', skip all-blank lines,
 * and trim either end, with the flags combined by OR; zero returns raw lines. Closing closes the
 * reader and, through it, the stream.
 */
package egr.ebase.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

final class TextFile implements Closeable {

    /**
     * Bit flags for readLine, to be ORed together.
     */
    static final int RL_SKIP_COMMENTS    = 0x01;
    static final int RL_SKIP_EMPTY_LINES = 0x02;
    static final int RL_TRIM_LEFT        = 0x08;
    static final int RL_TRIM_RIGHT       = 0x10;

    private final Path m_path;
    private final Charset m_charset;
    private final LineNumberReader m_reader;

    /**
     * If building the reader throws, the finally block closes the stream, so nothing leaks.
     * Files.newInputStream throws NoSuchFileException when the file is missing.
     */
    TextFile(final Path path, final Charset cs)
            throws NoSuchFileException, IOException {
        InputStream stream = Files.newInputStream(path);
        try {
            final LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream, cs));
            m_path = path;
            m_charset = cs;
            m_reader = reader;
            // The reader now owns the stream
            stream = null;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }


    @Override
    public void close() throws IOException {
        m_reader.close();
    }

    String getPath() {
        return m_path.toString();
    }

    Charset getCharacterSet() {
        return m_charset;
    }

    /**
     * Counts lines read so far, so right after readLine it is that line's number, starting at 1.
     */
    int getLineNumber() {
        return m_reader.getLineNumber();
    }

    /**
     * Skipped lines loop on to the next one; null means end of file. The comment character here is
     * always '#', whatever the table's own comment character is. Example: flags
     * RL_SKIP_EMPTY_LINES | RL_TRIM_RIGHT turn "  x  " into "  x".
     */
    String readLine(final int flags) throws IOException {
        String line;
        for (;;) {
            line = m_reader.readLine();
            if (line == null) {
                return null;
            } else if (flags == 0) {
                return line;
            }
            int max = line.length();
            int ii = 0;
            char ch = 0;
            if ((flags & (RL_SKIP_COMMENTS | RL_SKIP_EMPTY_LINES)) != 0) {
                // ch keeps the last character examined, so when ii < max it is the first
                // non-blank, which is what gets tested against '#'.
                while (ii < max && Character.isWhitespace(ch = line.charAt(ii))) {
                    ++ii;
                }
                if ((flags & RL_SKIP_COMMENTS) != 0 && ii < max && ch == '#'
                        || (flags & RL_SKIP_EMPTY_LINES) != 0 && ii == max)
                {
                    continue;
                }
            }
            if ((flags & RL_TRIM_LEFT) != 0) {
                ii = 0;
                while (ii < max && Character.isWhitespace(line.charAt(ii))) {
                    ++ii;
                }
                // max is reduced so the right trim indexes the shortened string correctly.
                if (ii != 0) {
                    line = line.substring(ii);
                    max -= ii;
                }
            }
            if ((flags & RL_TRIM_RIGHT) != 0) {
                ii = max;
                while (ii > 0 && Character.isWhitespace(line.charAt(ii - 1))) {
                    --ii;
                }
                if (ii != max) {
                    line = line.substring(0, ii);
                }
            }
            break;
        }
        return line;
    }

}
