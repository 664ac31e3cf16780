package egr.generic.rpc;

import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.TextSink;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class HTTPTextSink extends HTTPSink implements TextSink {

    private final CharBuffer m_textBuffer;
    private final CharsetEncoder m_encoder;

    HTTPTextSink(OutputStream stream) {
        super(stream);

        // 128-character text buffer handed to the JSON encoder.
        m_textBuffer = CharBuffer.allocate(128);

        // With REPLACE, malformed or unmappable input yields replacement bytes instead of an error
        // result, which the assert in encode relies on.
        m_encoder = StandardCharsets.UTF_8
                                    .newEncoder()
                                    .onMalformedInput(CodingErrorAction.REPLACE)
                                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Returns a cleared text encode buffer (with the same size as originally
     * created).
     *
     * @return The same text encode buffer
     *
     * @see TextSink#beginEncoding()
     */
    @Override
    public CharBuffer beginEncoding() {
        // Only one record may be encoded at a time; FAILURE also lands here.
        if (m_state != State.IDLE) {
            throw new IllegalStateException(m_state.toString());
        }
        m_state = State.ENCODING;

        final CharBuffer buffer = m_textBuffer;
        assert buffer.hasRemaining();

        return buffer;
    }

    /**
     * Encodes the current contents of the text buffer, writing the encoded
     * bytes to the stream as needed, and the buffer is then compacted.
     *
     * @throws GDROutputException Thrown if writing to the stream fails.
     *
     * @see TextSink#overflow()
     */
    @Override
    public CharBuffer overflow() throws GDROutputException {
        if (m_state != State.ENCODING) {
            throw new IllegalStateException(m_state.toString());
        }
        try {
            // Encodes what fits. compact moves any unencoded chars, such as a lone high surrogate
            // waiting for its pair, to the front and returns the buffer in write mode.
            return encode(false).compact();
        }
        catch (Throwable ex) {
            // FAILURE is final; every later call throws IllegalStateException.
            m_state = State.FAILURE;
            throw ex;
        }
    }

    /**
     * Encodes the current contents of the text buffer, writes the encoded
     * bytes to the stream, and the text buffer is then cleared.
     *
     * @see TextSink#endEncoding()
     */
    @Override
    public void endEncoding() throws GDROutputException {
        if (m_state != State.ENCODING) {
            throw new IllegalStateException(m_state.toString());
        }
        try {
            // endOfInput true forces out any trailing chars. The byte buffer is then written even
            // if partly filled.
            encode(true).clear();
            m_encoder.reset();
            write(m_buffer);
            m_state = State.IDLE;
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
    }

    private CharBuffer encode(boolean endOfInput) throws GDROutputException {
        final ByteBuffer outBuffer = m_buffer;
        final CharBuffer inBuffer = m_textBuffer;

        // Switch the text buffer to read mode for the encoder.
        inBuffer.flip();
        while (true) {
            final CoderResult result = m_encoder.encode(inBuffer, outBuffer,
                                                        endOfInput);
            assert !result.isError();
            // Underflow means the input is used up. Overflow means the byte buffer is full, so it
            // is written out and encoding resumes.
            if (result.isUnderflow()) {
                break;
            }
            this.<GDROutputException>write(outBuffer);
        }

        return inBuffer;
    }
}
