/*
 * Turns the HTTP request body into UTF-8 text for a text decoder. Bytes come in through the
 * inherited byte buffer and read, and are decoded into a 128-char buffer. Malformed or unmappable
 * input is replaced rather than reported. State goes from IDLE to DECODING to END_OF_STREAM, and
 * any thrown error sets FAILURE.
 */
package egr.generic.rpc;

import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.TextSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class HTTPTextSource extends HTTPSource implements TextSource {

    private final CharBuffer m_textBuffer;
    private final CharsetDecoder m_decoder;

    HTTPTextSource(InputStream stream) {
        super(stream);

        final CharBuffer charBuffer = CharBuffer.allocate(128);
        // Flipping leaves the buffer empty (limit 0), so the first beginDecoding goes through
        // readMore.
        charBuffer.flip();
        m_textBuffer = charBuffer;

        m_decoder = StandardCharsets.UTF_8
                                    .newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPLACE)
                                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public CharBuffer beginDecoding() throws GDRInputException {
        State state = m_state;
        if (state != State.IDLE) {
            if (state == State.END_OF_STREAM) {
                return null;
            }
            throw new IllegalStateException(state.toString());
        }
        try {
            CharBuffer buffer = m_textBuffer;
            // Chars left over from an earlier record are handed out first, before any more bytes
            // are read.
            if (buffer.hasRemaining() || readMore(buffer)) {
                state = State.DECODING;
            } else {
                state = State.END_OF_STREAM;
                buffer = null;
            }
            return buffer;
        } catch (Throwable ex) {
            state = State.FAILURE;
            throw ex;
        } finally {
            // This runs in a finally block, so FAILURE from the catch is stored too.
            m_state = state;
        }
    }

    @Override
    public CharBuffer underflow() throws GDRInputException {
        if (m_state != State.DECODING) {
            throw new IllegalStateException(m_state.toString());
        }
        CharBuffer buffer = m_textBuffer;
        // A refill is only allowed once the caller has used up every char.
        if (buffer.hasRemaining()) {
            throw new IllegalStateException();
        }
        try {
            if ( !readMore(buffer) ) {
                m_state = State.END_OF_STREAM;
            }
        } catch (Throwable ex) {
            m_state = State.FAILURE;
            throw ex;
        }
        return buffer;
    }

    @Override
    void skipToEndOfStream() throws GDRInputException {
        // Drops chars already decoded but not yet used, so the stream is skipped from its raw
        // bytes.
        m_textBuffer.clear().flip();
        super.skipToEndOfStream();
    }

    private boolean readMore(final CharBuffer buffer) throws GDRInputException {
        assert !buffer.hasRemaining();

        final ByteBuffer inBuffer = m_buffer;
        boolean eos = m_state == State.END_OF_STREAM;

        while (true) {
            buffer.clear();
            try {
                final CoderResult result;
                result = m_decoder.decode(inBuffer, buffer, eos);
                assert !result.isError();
            } finally {
                buffer.flip();
            }
            if (buffer.hasRemaining()) {
                return true;
            }
            if (eos) {
                return false;
            }
            // at the end of the stream, decode once more to flush the decoder
            eos = read(inBuffer, true) == -1;
        }
    }
}
