/*
 * Collects encoded bytes for an HTTP message body. It writes them to the stream whenever the
 * buffer fills and once more at the end of the record, moving from IDLE to ENCODING and back to
 * IDLE. A failed write leaves the state at FAILURE, which no method here leaves, so every later
 * record is refused.
 */
package egr.generic.rpc;

import egr.generic.gdr.BinarySink;
import egr.generic.gdr.GDROutputException;

import java.io.OutputStream;
import java.nio.ByteBuffer;

final class HTTPBinarySink extends HTTPSink implements BinarySink {

    HTTPBinarySink(OutputStream stream) {
        super(stream);
    }

    /**
     * Returns {@code true}: the message body ends the record. The CBOR encoder writes the several
     * items of an RPC message only into a sink that marks records.
     */
    @Override
    public boolean supportsRecordMarking() {
        return true;
    }

    /**
     * Returns {@code false}: what was written to the body cannot be taken back.
     */
    @Override
    public boolean supportsAbortEncoding() {
        return false;
    }

    /**
     * Returns the cleared byte buffer to encode in.
     *
     * @see BinarySink#beginEncoding()
     */
    @Override
    public ByteBuffer beginEncoding() {
        // Only one record may be encoded at a time; FAILURE also lands here.
        if (m_state != State.IDLE) {
            throw new IllegalStateException(m_state.toString());
        }
        // Set before the buffer is handed out, so a second beginEncoding without an endEncoding in
        // between throws.
        m_state = State.ENCODING;

        final ByteBuffer buffer = m_buffer;
        assert buffer.position() == 0 && buffer.hasRemaining();

        return buffer;
    }

    /**
     * Writes the full byte buffer to the stream and returns it cleared.
     *
     * @throws GDROutputException Thrown if writing to the stream fails.
     *
     * @see BinarySink#overflow()
     */
    @Override
    public ByteBuffer overflow() throws GDROutputException {
        if (m_state != State.ENCODING) {
            throw new IllegalStateException(m_state.toString());
        }
        // Throwable is caught only to record FAILURE. The precise rethrow keeps the declared
        // exceptions unchanged.
        try {
            write(m_buffer);
            return m_buffer;
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
    }

    /**
     * Writes the encoded bytes left in the buffer to the stream.
     *
     * @see BinarySink#endEncoding()
     */
    @Override
    public void endEncoding() throws GDROutputException {
        if (m_state != State.ENCODING) {
            throw new IllegalStateException(m_state.toString());
        }
        try {
            write(m_buffer);
            // IDLE is set only after the last bytes were written, so a failed end keeps the sink
            // from starting another record.
            m_state = State.IDLE;
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
    }
}
