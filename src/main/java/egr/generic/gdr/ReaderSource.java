package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A {@link Reader}-based {@link TextSource} implementation.
 */
public class ReaderSource extends AbstractTextSource {

    private final Reader m_reader;
    

    /**
     * Instantiates a new {@code ReaderSource} instance decoding from the provided reader.
     * 
     * @param reader the reader to read decoded data from.
     * @throws NullArgumentException if {@code reader == }{@code null}.
     */
    public ReaderSource(Reader reader) {
        if (reader == null)
            throw new NullArgumentException("reader");
        m_reader = reader;
    }


    @Override
    protected int readImpl(CharBuffer buffer) throws GDRInputException {
        return read(m_reader, buffer);
    }

    
    /* package */ static int read(Reader reader, CharBuffer buffer) throws GDRInputException {
        assert buffer.hasRemaining();
        try {
            int count;
            if (!buffer.hasArray()) {
                // Reader.read(CharBuffer) advances the position itself, so this branch needs no
                // adjustment.
                count = reader.read(buffer);
            }
            else {
                int pos = buffer.position();
                count = reader.read(buffer.array(), buffer.arrayOffset() + pos, buffer.remaining());
                if (count > 0) {
                    // Only the array write needs the position moved by hand, e.g. from 0 to 8
                    // after reading 8 chars.
                    buffer.position(pos + count);
                }
            }
            if (count > 0) {
                return count;
            }
            // A count of 0 with room left is treated as an error so it cannot be mistaken for end
            // of stream.
            if (count >= 0)
                throw new IOException("nothing read (stream in non-blocking mode?)");
            return 0;  // End of stream.
        }
        catch (IOException ex) {
            throw new GDRInputException(ex);
        }
    }

}
