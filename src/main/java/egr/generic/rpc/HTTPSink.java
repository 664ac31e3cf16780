package egr.generic.rpc;

import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.Sink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base class for implementing sinks writing to an HTTP message's output
 * stream.
 */
abstract class HTTPSink implements Sink {

    protected final OutputStream m_stream;
    protected final ByteBuffer m_buffer;
    protected State m_state;

    protected HTTPSink(OutputStream stream) {
        assert stream != null;

        // Takes this thread's pooled buffer and removes it, so a second sink on the same thread
        // gets a fresh one instead of sharing. dispose puts it back; without dispose, the next
        // sink allocates anew.
        final ByteBuffer buffer = s_threadBuffer.get();
        s_threadBuffer.remove();
        // Empty and in write mode, ready to receive encoded bytes.
        buffer.clear();

        m_stream = stream;
        m_buffer = buffer;
        m_state  = State.IDLE;
    }

    /*
     * Returns {@code false} as this sink does not support record marking. 
     *
     * @return {@code false}
     */
    @Override
    public boolean supportsRecordMarking() {
        return false;
    }

    /*
     * Throws an {@link UnsupportedOperationException} as this sink does not
     * support record marking.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void abortEncoding() {
        throw new UnsupportedOperationException(
                        "sink not supporting record marking");
    }

    void dispose() {
        // Returns the buffer to the pool of the calling thread. The sink must not be used
        // afterwards.
        s_threadBuffer.set(m_buffer);
    }

    protected final void write(ByteBuffer buffer) throws GDROutputException {
        // The buffer arrives in write mode and is flipped to drain it. It is cleared only after a
        // successful write.
        buffer.flip();
        try {
            m_stream.write(buffer.array(),
                           buffer.arrayOffset() + buffer.position(),
                           buffer.remaining());
            buffer.clear();
        }
        catch (IOException ex) {
            throw new GDROutputException(ex);
        }
    }

    protected enum State {IDLE, ENCODING, FAILURE}

    private static final ThreadLocal<ByteBuffer> s_threadBuffer =
        new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            // 0x2000 = 8192 bytes per thread.
            return ByteBuffer.allocate(0x2000);
        }
    };
}
