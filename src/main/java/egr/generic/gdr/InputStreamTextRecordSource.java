package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream}-based {@link TextRecordSource} implementation.
 */
public class InputStreamTextRecordSource extends AbstractTextRecordSource {

    private final InputStream m_stream;
    

    /**
     * Instantiates a new {@code InputStreamTextRecordSource} reading from the provided input stream.
     * 
     * @param stream the input stream to read {@code GDR} from.
     * @throws NullArgumentException if {@code stream == }{@code null}.
     */
    public InputStreamTextRecordSource(InputStream stream) {
        if (stream == null)
            throw new NullArgumentException("stream");
        m_stream = stream;
    }


    /**
     * Instantiates a new {@code InputStreamTextRecordSource} reading from the provided input stream.
     * 
     * @param stream the input stream to read {@code GDR} from.
     * @param size the decoding buffer size.
     * @throws NullArgumentException if {@code stream == }{@code null}.
     */
    public InputStreamTextRecordSource(InputStream stream, int size) {
        // Java requires the super call first, so the null check on stream comes after it.
        super(size);
        if (stream == null)
            throw new NullArgumentException("stream");
        m_stream = stream;
    }


    @Override
    protected int readImpl(ByteBuffer buffer) throws GDRInputException {
        // Room is required: a zero-length read returns 0 and would be reported as a non-blocking
        // stream.
        assert buffer.hasRemaining();
        try {
            int pos = buffer.position();
            // Same array-based read as InputStreamSource.read; the buffer must expose its backing
            // array.
            int count = m_stream.read(buffer.array(), buffer.arrayOffset() + pos, buffer.remaining());
            if (count > 0) {
                // The position is advanced by hand since the array write bypasses the buffer.
                buffer.position(pos + count);
                return count;
            }
            if (count >= 0)
                throw new IOException("nothing read (stream in non-blocking mode?)");
            return 0;  // End of stream.
        }
        catch (IOException ex) {
            throw new GDRInputException(ex);
        }
    }

}
