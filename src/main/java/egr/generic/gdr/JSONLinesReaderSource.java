package egr.generic.gdr;

import egr.generic.Util;

import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A {@link Reader}-based {@link TextSource} implementation for reading <i>JSON Lines</i>.
 */
public class JSONLinesReaderSource extends AbstractJSONLinesSource {
    
    public Reader m_reader;
    

    /**
     * Instantiates a new {@code JSONLinesReaderSource} instance decoding from the provided reader.
     * 
     * @param reader the reader to read decoded data from; must not be {@code null}.
     */
    public JSONLinesReaderSource(Reader reader) {
        m_reader = Util.gCheckNonNullArg(reader, "reader");
    }


    @Override
    protected int readImpl(CharBuffer buffer) throws GDRInputException {
        // Shares ReaderSource.read, which handles array-backed and other buffers and maps end of
        // stream to 0.
        return ReaderSource.read(m_reader, buffer);
    }

}
