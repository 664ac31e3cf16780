package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream}-based {@link RecordSink} implementation.
 */
public class OutputStreamRecordSink extends AbstractBinaryRecordSink {
    
    private final OutputStream m_stream;
    

    /**
     * Instantiates a new {@code OutputStreamRecordSink} writing to the provided output stream.
     * 
     * @param stream the output stream where to write {@code GDR}.
     * @throws NullArgumentException if {@code stream == }{@code null}.
     */
    public OutputStreamRecordSink(OutputStream stream) {
        if (stream == null)
            throw new NullArgumentException("stream");
        m_stream = stream;
    }


    /**
     * Instantiates a new {@code OutputStreamRecordSink} writing to the provided output stream.
     * 
     * @param stream the output stream where to write {@code GDR}.
     * @param size the encoding buffer size, in bytes.
     * @throws NullArgumentException if {@code stream == }{@code null}.
     */
    public OutputStreamRecordSink(OutputStream stream, int size) {
        // The super call must run first, so size is passed on before stream is checked.
        super(size);
        if (stream == null)
            throw new NullArgumentException("stream");
        m_stream = stream;
    }


    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws GDROutputException {
        try {
            // Writes exactly count bytes starting at offset; no flush is requested here.
            m_stream.write(buffer, offset, count);
        }
        catch (IOException ex) {
            // Wrapped as a GDROutputException, which that class always marks not recoverable.
            throw new GDROutputException(ex);
        }
    }

}
