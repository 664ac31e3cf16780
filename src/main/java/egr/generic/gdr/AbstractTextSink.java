package egr.generic.gdr;

import java.nio.CharBuffer;

/**
 * Buffers plain text with no record marks and hands it to flushImpl on overflow or end.
 */
public abstract class AbstractTextSink implements TextSink {
	private enum State {
		NOT_ENCODING, ENCODING, FAILED;
	}
	
	private final CharBuffer m_buffer;
	private State m_state;
	
	protected AbstractTextSink(int bufSize) {
		m_buffer = CharBuffer.allocate(bufSize);
		m_state = State.NOT_ENCODING;
	}
	
	@Override
	public final boolean supportsRecordMarking() {
		return false;
	}
	
	@Override
	public final CharBuffer beginEncoding() {
		if (m_state != State.NOT_ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		CharBuffer buf = m_buffer;
		
		buf.clear();
		m_state = State.ENCODING;
		return buf;
	}
	
	@Override
	public final CharBuffer overflow() throws GDROutputException, GDRBufferOverflowException {
		if (m_state != State.ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		return flush(false);
	}
	
	@Override
	public final void endEncoding() throws GDROutputException {
		if (m_state != State.ENCODING)
			throw new IllegalStateException(m_state.toString());
		
		flush(true);
		
		m_state = State.NOT_ENCODING;
	}
	
	@Override
	public final void abortEncoding() throws GDROutputException {
		// Also allowed after a failure, to reset. Buffered text is not flushed; the next
		// beginEncoding clears it.
		if (m_state != State.ENCODING && m_state != State.FAILED)
			throw new IllegalStateException(m_state.toString());

		m_state = State.NOT_ENCODING;
	}
	
	public final int bufferedCharCount() {
		// Characters written since the last flush, read from the fill position.
		return m_buffer.position();
	}
	
	/**
	 * Implements the low-level I/O operation to which an instance of this class flushes
	 * buffered text.
	 * <p>
	 * The argument is {@linkplain CharBuffer#flip flipped} before the call and
	 * {@linkplain CharBuffer#compact compacted} after it, so any characters left remaining
	 * are kept for the next flush.
	 * 
	 * @param buf Buffer capturing data to be output.
	 * @param endOfInput Whether this flush also indicates end-of-input.
	 * @throws GDROutputException On any exceptional output encountered.
	 */
	protected abstract void flushImpl(CharBuffer buf, boolean endOfInput) throws GDROutputException;
	
	private CharBuffer flush(boolean endOfInput) throws GDROutputException {
		CharBuffer buf = m_buffer;
		buf.flip();
		try {
			flushImpl(buf, endOfInput);
			// Compacting keeps characters flushImpl left unconsumed.
			buf.compact();
		} catch (Throwable e) {
			// After a failed flush, buffered text is dropped.
			buf.clear();
			m_state = State.FAILED;
			throw e;
		}
		return buf;
	}
}
