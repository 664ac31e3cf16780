package egr.generic.rpc;

import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.Source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Base class for implementing sources reading from an HTTP message's input
 * stream.
 */
abstract class HTTPSource implements Source {

    protected final InputStream m_stream;
    protected final ByteBuffer m_buffer;
    protected State m_state;

    protected HTTPSource(InputStream stream) {
        assert stream != null;

        // Same borrowing as in HTTPSink: removed from the pool until dispose returns it.
        final ByteBuffer buffer = s_threadBuffer.get();
        s_threadBuffer.remove();
        // clear then flip leaves position 0 and limit 0, an empty buffer in read mode, so the
        // first read finds no stale bytes.
        buffer.clear().flip();

        m_stream = stream;
        m_buffer = buffer;
        m_state  = State.IDLE;
    }

    /*
     * Returns {@code false} since this source does not support record marking;
     * {@link HTTPBinarySource} overrides this.
     *
     * @return {@code false}
     */
    @Override
    public boolean supportsRecordMarking() {
        return false;
    }

    @Override
    public final void endDecoding() throws GDRInputException {
        final State state = m_state;
        // Ending while idle is misuse. END_OF_STREAM and FAILURE are left unchanged, so both stay
        // final.
        if (state == State.IDLE) {
            throw new IllegalStateException(state.toString());
        }
        if (state == State.DECODING) {
            m_state = State.IDLE;
        }
    }

    final void dispose() {
        s_threadBuffer.set(m_buffer);
    }

    final boolean isGood() {
        // True also at END_OF_STREAM; only FAILURE counts as bad.
        return m_state != State.FAILURE;
    }

    void skipToEndOfStream() throws GDRInputException {
        try {
            // A no-op once at the end or failed. Any error moves to FAILURE and is rethrown
            // unchanged.
            if (m_state != State.END_OF_STREAM && m_state != State.FAILURE) {
                final ByteBuffer buffer = m_buffer;
                while (read(buffer, false) > 0) ;

                m_state = State.END_OF_STREAM;
            }
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
    }

    /**
     * Attempts to read from the stream into the {@link ByteBuffer} and then
     * flips the buffer.
     * 
     * @param buffer
     *            {@link ByteBuffer} to read into. Must not be {@code null}.
     *            If preserving existing bytes is needed, then {@code buffer}
     *            must be large enough to also accommodate those existing
     *            bytes.
     * @param compact
     *            If {@code true}, read into the buffer by calling
     *            {@link ByteBuffer#compact()}; otherwise, by calling
     *            {@link ByteBuffer#clear()}.
     * 
     * @return Number of bytes read, or {@code -1} at the end of the stream.
     */
    protected final int read(ByteBuffer buffer, boolean compact)
                                                        throws GDRInputException
    {
        // The finally always leaves the buffer flipped to read mode, even when reading fails.
        try {
            try {
                if (compact) {
                    // compact keeps unread bytes. For example, 3 pending bytes of 8192 move to the
                    // front, leaving room for 8189 more.
                    buffer.compact();
                } else {
                    buffer.clear();
                }
                final int pos = buffer.position();
                final int nread = m_stream.read(buffer.array(),
                                                buffer.arrayOffset() + pos,
                                                buffer.remaining());
                if (nread > 0) {
                    buffer.position(pos + nread);
                } else if (nread == 0) {
                    throw new IOException("nothing read " +
                                        "(stream in non-blocking mode?)");
                }
                // -1 is passed through to signal the end of the stream.
                return nread;
            } catch (IOException ex) {
                throw new GDRInputException(ex);
            }
        } finally {
            buffer.flip();
        }
    }

    protected enum State {IDLE, DECODING, END_OF_STREAM, FAILURE}

    private static final ThreadLocal<ByteBuffer> s_threadBuffer =
        new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            return ByteBuffer.allocate(0x2000);
        }
    };
}
