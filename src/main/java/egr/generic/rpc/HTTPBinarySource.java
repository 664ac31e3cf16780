/*
 * Hands the bytes of an HTTP message body to a decoder as one record. beginDecoding gives the
 * buffer with the first bytes, and underflow refills it once it is drained. After the stream ends
 * the state stays END_OF_STREAM, and beginDecoding then answers null. A failed read leaves
 * FAILURE, after which every call throws.
 */
package egr.generic.rpc;

import egr.generic.gdr.BinarySource;
import egr.generic.gdr.GDRInputException;

import java.io.InputStream;
import java.nio.ByteBuffer;

final class HTTPBinarySource extends HTTPSource implements BinarySource {

    HTTPBinarySource(InputStream stream) {
        super(stream);
    }

    /**
     * Returns {@code true}: the end of the message body ends the record, as for
     * {@link HTTPBinarySink}.
     */
    @Override
    public boolean supportsRecordMarking() {
        return true;
    }

    @Override
    public ByteBuffer beginDecoding() throws GDRInputException {
        // The state is held in a local and stored in the finally block, so every exit, a throw
        // included, writes exactly one final state.
        State state = m_state;
        if (state != State.IDLE) {
            // After the end, every beginDecoding returns null, meaning no more records.
            if (state == State.END_OF_STREAM) {
                return null;
            }
            throw new IllegalStateException(state.toString());
        }
        try {
            ByteBuffer buffer = m_buffer;
            // Bytes left over from the previous record are served first, before more are read.
            if (buffer.hasRemaining() || read(buffer, false) > 0) {
                state = State.DECODING;
            } else {
                // Reached when no bytes were left and the read gave 0 or -1; both count as the end
                // of the stream.
                state = State.END_OF_STREAM;
                buffer = null;
            }
            return buffer;
        } catch (Throwable ex) {
            state = State.FAILURE;
            throw ex;
        } finally {
            m_state = state;
        }
    }

    @Override
    public ByteBuffer underflow() throws GDRInputException {
        if (m_state != State.DECODING) {
            throw new IllegalStateException(m_state.toString());
        }
        final ByteBuffer buffer = m_buffer;
        // Only valid once the caller has consumed every buffered byte.
        if (buffer.hasRemaining()) {
            throw new IllegalStateException();
        }
        // Only -1 ends the stream here. A read of 0 keeps DECODING and hands back an empty buffer.
        try {
            // The same buffer is returned even at the end, then with nothing remaining.
            if (read(buffer, false) == -1) {
                m_state = State.END_OF_STREAM;
            }
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
        return buffer;
    }
}
