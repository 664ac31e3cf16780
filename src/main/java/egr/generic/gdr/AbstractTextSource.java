package egr.generic.gdr;

import java.nio.CharBuffer;

public abstract class AbstractTextSource implements TextSource {
	private enum State {
		NOT_DECODING, DECODING, FAILED;
	}
	
	private final CharBuffer m_buffer;
	private State m_state;
	
	protected AbstractTextSource() {
		CharBuffer buf = CharBuffer.allocate(64);
		// Starts empty, so the first beginDecoding reads input.
		buf.flip();
		m_buffer = buf;
		
		m_state = State.NOT_DECODING;
	}
	
	@Override
	public final boolean supportsRecordMarking() {
		return false;
	}
	
	@Override
	public final CharBuffer beginDecoding() throws GDRInputException {
		if (m_state != State.NOT_DECODING)
			throw new IllegalStateException(m_state.toString());
		
		CharBuffer buf = m_buffer;
		
		// Characters left from the previous decode are handed on first. Null comes only when
		// nothing is buffered and input has ended.
		if (!buf.hasRemaining() && read(buf) == 0)
			return null;
		
		assert buf.hasRemaining();
		
		m_state = State.DECODING;
		
		return buf;
	}

	@Override
	public final CharBuffer underflow() throws GDRInputException {
		if (m_state != State.DECODING)
			throw new IllegalStateException(m_state.toString());
		
		CharBuffer buf = m_buffer;
		
		if (buf.hasRemaining())
			throw new IllegalStateException();
		
		// At end-of-input the empty buffer is returned.
		if (read(buf) != 0)
			assert buf.hasRemaining();
		
		return buf;
	}
	
	@Override
	public final void endDecoding() throws GDRInputException, GDRFragmentationException {
		if (m_state == State.NOT_DECODING)
			throw new IllegalStateException(m_state.toString());

		// FAILED is kept, so a source whose read failed stays unusable.
		if (m_state == State.DECODING)
			m_state = State.NOT_DECODING;
	}
	
	/**
	 * A helper method through which subclasses implement {@link #read}.
	 * Called after a call to {@link CharBuffer#clear} on the argument, which is
	 * {@linkplain CharBuffer#flip flipped} afterwards by the caller.
	 * 
	 * @param buf The buffer to read into, cleared and ready.
	 * @return Zero on end-of-input, or the number of characters read.
	 * @throws GDRInputException On any exceptional input encountered (other than end-of-input).
	 *  It's the responsibility of this method to wrap other {@code Exception}s into the single
	 *  {@code GDRInputException} hierarchy. Any thrown {@code Error} must be allowed to propagate.
	 */
	protected abstract int readImpl(CharBuffer buf) throws GDRInputException;
	
	/**
	 * The flip in finally leaves the buffer in read mode even when readImpl throws.
	 */
	private int read(CharBuffer buf) throws GDRInputException {
		try {
			buf.clear();
			return readImpl(buf);
		} catch (Throwable e) {
			m_state = State.FAILED;
			throw e;
		} finally {
			buf.flip();
		}
	}
}
