package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream}-based {@link RecordSource} implementation.
 */
public class InputStreamRecordSource extends AbstractBinaryRecordSource {

    private final InputStream m_stream;
    

    /**
     * Instantiates a new {@code InputStreamRecordSource} reading from the provided input stream.
     * 
     * @param stream the input stream to read {@code GDR} from.
     * @throws NullArgumentException if {@code stream == }{@code null}.
     */
    public InputStreamRecordSource(InputStream stream) {
        if (stream == null)
            throw new NullArgumentException("stream");
        m_stream = stream;
    }


    @Override
    protected int readImpl(ByteBuffer buffer) throws GDRInputException {
        // Shares InputStreamSource.read, so 0 means end of stream and a zero-byte read is reported
        // as an input error.
        return InputStreamSource.read(m_stream, buffer);
    }

}
