package egr.generic.gdr;

import egr.generic.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This {@link BinarySource} implementation reads data from an {@link InputStream}.
 */
public class InputStreamSource extends AbstractBinarySource {

    private final InputStream m_stream;
    

    /**
     * Instantiates a new {@code InputStreamSource} instance using a default buffer.
     * 
     * @param is the input stream providing data to decode; must not be {@code null}.
     */
    public InputStreamSource(InputStream is) {
        // The buffer size is left to the superclass default.
        m_stream = Util.gCheckNonNullArg(is, "is");
    }


    /**
     * Instantiates a new {@code InputStreamSource} instance decoding from the provided input stream and using a
     * buffer of the provided size.
     * 
     * @param is the input stream providing data to decode; must not be {@code null}.
     * @param size the decoding buffer size.
     */
    public InputStreamSource(InputStream is, int size) {
        super(size);
        m_stream = Util.gCheckNonNullArg(is, "is");
    }


    @Override
    protected int readImpl(ByteBuffer buffer) throws GDRInputException {
        return read(m_stream, buffer);
    }

    
    /* package */ static int read(InputStream stream, ByteBuffer buffer) throws GDRInputException {
        // A zero-length read returns 0, which would be taken as a stalled stream, so callers must
        // leave room.
        assert buffer.hasRemaining();
        try {
            int pos = buffer.position();
            // Reads into the backing array directly, so the buffer must be array-backed; array
            // offset plus position locates the first free byte.
            int count = stream.read(buffer.array(), buffer.arrayOffset() + pos, buffer.remaining());
            if (count > 0) {
                // The array write bypasses the buffer, so the position is advanced by hand, e.g.
                // 10 plus 5 read gives 15.
                buffer.position(pos + count);
                return count;
            }
            if (count >= 0)
                throw new IOException("nothing read (stream in non-blocking mode?)");
            // The stream's -1 becomes 0 for callers.
            return 0;  // End of stream.
        }
        catch (IOException ex) {
            throw new GDRInputException(ex);
        }
    }

}
