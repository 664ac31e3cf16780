/*
 * Encodes each record's text as UTF-8, passes the bytes to writeImpl, and ends every record with a
 * line feed. The caller fills the char buffer from beginEncoding and calls overflow whenever it is
 * full. That call encodes the chars into the byte buffer, writing the bytes out each time the
 * encoder runs out of room. The caller finishes with endEncoding, or with abortEncoding, which
 * writes a CAN byte and a line feed instead of the rest. Any throwable leaves the sink FAILED,
 * after which begin, overflow, end and abort all throw IllegalStateException.
 */
package egr.generic.gdr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public abstract class AbstractTextRecordSink implements TextSink {
	private enum State {
		IDLE, ENCODING, FAILED;
	}
	
	private final ByteBuffer m_buffer;
	private final CharBuffer m_textBuffer;
	private final CharsetEncoder m_encoder;
	
	private State m_state;
	
	protected AbstractTextRecordSink() {
		this(8*1024);
	}
	
	protected AbstractTextRecordSink(int bufSize) {
		// At least four bytes, so the byte buffer can hold the longest UTF-8 sequence; with less,
		// the encoder could report overflow on an empty buffer forever.
		if (bufSize < 4)
			throw new IllegalArgumentException("buffer size too small");
		
		m_buffer = ByteBuffer.allocate(bufSize);
		// The char buffer is capped at 512 chars. Both buffers start cleared, as beginEncoding
		// asserts.
		m_textBuffer = CharBuffer.allocate(Math.min(bufSize, 512));
		
		CharsetEncoder enc = StandardCharsets.UTF_8.newEncoder();

		// Replacing bad input means encode reports only underflow or overflow, never an error.
		enc.onMalformedInput(CodingErrorAction.REPLACE);
		enc.onUnmappableCharacter(CodingErrorAction.REPLACE);
		
		m_encoder = enc;
		
		m_state = State.IDLE;
	}
	
	@Override
	public final boolean supportsRecordMarking() {
		return true;
	}
	
	@Override
	public final CharBuffer beginEncoding() {
		if (m_state != State.IDLE)
			throw new IllegalStateException(m_state.toString());
		
		assert isCleared(m_buffer) && isCleared(m_textBuffer);
		
		m_encoder.reset();
		m_state = State.ENCODING;
		return m_textBuffer;
	}

	@Override
	public final CharBuffer overflow() throws GDROutputException {
		if (m_state != State.ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		try {
			return write(false);
		} catch (Throwable e) {
			m_state = State.FAILED;
			throw e;
		}
	}

	@Override
	public final void endEncoding() throws GDROutputException {
		if (m_state != State.ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		try {
			write(true);
			flush();

			assert isCleared(m_buffer) && isCleared(m_textBuffer);
			
			m_state = State.IDLE;
		} catch (Throwable e) {
			m_state = State.FAILED;
			throw e;
		}
	}
	
	@Override
	public final void abortEncoding() throws GDROutputException {
		if (m_state != State.ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		try {
			ByteBuffer buf = m_buffer;
			CharBuffer textBuf = m_textBuffer;

			// Drops this record's unencoded text and unwritten bytes; bytes already passed to
			// writeImpl stay written, so the CAN byte tells a reading AbstractTextRecordSource to
			// discard the record.
			buf.clear();
			textBuf.clear();
			buf.put((byte) 0x18); // CAN
			buf.put((byte) '\n'); // LF
			
			flush();

			assert isCleared(m_buffer) && isCleared(m_textBuffer);

			m_state = State.IDLE;
		} catch (Throwable e) {
			m_state = State.FAILED;
			throw e;
		}
	}

	/**
	 * Implements the low-level I/O operation through which an instance of this class flushes
	 * already-encoded data to its output channel.
	 * 
	 * @param b Array containing encoded data.
	 * @param off Offset through which to access the array.
	 * @param len Number of bytes to output.
	 * @throws GDROutputException On any exceptional output encountered.
	 */
	protected abstract void writeImpl(byte[] b, int off, int len) throws GDROutputException;
	
	private CharBuffer write(boolean endOfInput) throws GDROutputException {
		ByteBuffer buf = m_buffer;
		CharBuffer textBuf = m_textBuffer;

		// Flip to read mode for the encoder, which writes out the byte buffer each time it fills.
		// Compact keeps any chars the encoder left behind, such as a lone high surrogate while
		// endOfInput is false, and returns the buffer ready for more text.
		textBuf.flip();
		
		while (m_encoder.encode(textBuf, buf, endOfInput).isOverflow())
			write(buf);

		return textBuf.compact();
	}
	
	private void flush() throws GDROutputException {
		assert m_textBuffer.position() == 0;
		
		final ByteBuffer buf = m_buffer;
		
		// Write out a full byte buffer first so the line feed always fits.
		if (!buf.hasRemaining())
			write(buf);
		
		buf.put((byte) '\n');
		write(buf);
	}
	
	private void write(ByteBuffer buf) throws GDROutputException {
		buf.flip();

		assert endsWithCompleteUTF8(buf);

		writeImpl(buf.array(), buf.arrayOffset(), buf.remaining());
		buf.clear();
	}

	/**
	 * Checks that the bytes end on a whole UTF-8 character. For bytes ending E2 82 AC, the last
	 * lead byte E2 gives length 3 and three bytes start there, so the result is true. An empty
	 * buffer gives false.
	 */
	private static boolean endsWithCompleteUTF8(ByteBuffer buf) {
		byte[] b = buf.array();
		int off = buf.arrayOffset();
		int ib = off + buf.position();
		int ie = off + buf.limit();
		off = lastCharStartIdx(b, ib, ie);
		
		return off >= 0 && utf8EncLen(b[off]) == ie - off;
	}
	
	private static int lastCharStartIdx(byte[] b, int ib, int ie) {
		for (int n = ie - 1; n >= ib; n--) {
			int c = b[n];
			
			// Is not a continuation byte, 0xC0 = 1100-0000, 0x80 = 1000-0000:
			if ((c & 0xC0) != 0x80)
				return n;
		}
		
		return -1;
	}
	
	/**
	 * A Java byte is signed, so c >= 0 means an ASCII byte; otherwise the lead bits 110, 1110 or
	 * 11110 give 2, 3 or 4.
	 */
	private static int utf8EncLen(int c) {
		if (c >= 0)
			return 1;
		if ((c & 0xE0) == 0xC0)
			return 2;
		if ((c & 0xF0) == 0xE0)
			return 3;
		assert (c & 0xF8) == 0xF0;
		return 4;
	}
	
	private static boolean isCleared(Buffer buf) {
		return buf.remaining() == buf.capacity();
	}
}
