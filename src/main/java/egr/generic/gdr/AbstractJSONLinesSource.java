package egr.generic.gdr;

import java.nio.CharBuffer;

public abstract class AbstractJSONLinesSource implements TextSource {
	private enum State {
		NOT_DECODING, DECODING, FAILED;
	}
	
	private final CharBuffer m_buffer;
	private State m_state;
	
	protected AbstractJSONLinesSource() {
		CharBuffer buf = CharBuffer.allocate(64);
		// Flipping leaves the new buffer empty, so the first beginDecoding reads input instead of
		// handing out 64 unread zero characters.
		buf.flip();
		m_buffer = buf;

		m_state = State.NOT_DECODING;
	}
	
	@Override
	public final boolean supportsRecordMarking() {
		return true;
	}

	@Override
	public final CharBuffer beginDecoding() throws GDRInputException {
		if (m_state != State.NOT_DECODING)
			throw new IllegalStateException(m_state.toString());
		
		// A line holding only spaces, tabs and CRs, or end-of-input, yields null and starts no
		// record.
		if (skipSpaceToEndOfLine())
			return null;
		
		m_state = State.DECODING;
		
		return m_buffer;
	}

	@Override
	public final CharBuffer underflow() throws GDRInputException {
		if (m_state != State.DECODING)
			throw new IllegalStateException(m_state.toString());
		
		CharBuffer buf = m_buffer;
		
		if (buf.hasRemaining())
			throw new IllegalStateException();
		
		// On end-of-input read returns zero and leaves the buffer empty, which is what the caller
		// gets back.
		if (read(buf) != 0)
			assert buf.hasRemaining();
		
		return buf;
	}
	
	@Override
	public final void endDecoding() throws GDRInputException, GDRFragmentationException {
		if (m_state == State.NOT_DECODING)
			throw new IllegalStateException(m_state.toString());
		
		// Only whitespace may follow the record before its LF or end-of-input. Any other trailing
		// text is a fragmentation error.
		if (!skipSpaceToEndOfLine())
			throw new GDRFragmentationException("end-of-line missing");
		
		// FAILED is kept, so a source whose read failed stays unusable.
		if (m_state == State.DECODING)
			m_state = State.NOT_DECODING;
	}
	
	@Override
	public final void abortDecoding()
			throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException {
		if (m_state == State.NOT_DECODING)
			throw new IllegalStateException(m_state.toString());

		CharBuffer buf = m_buffer;
		
		// Skip the rest of the line, stopping early on end-of-input:
		while (!skipToEndOfLine(buf)) {
			if (read(buf) == 0)
				break;
		}
		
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
	
	protected final int read(CharBuffer buf) throws GDRInputException {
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
	
	/**
	 * Returns true once an LF is consumed or input ends. Returns false when a non-space character
	 * is next, left at the buffer position.
	 */
	private boolean skipSpaceToEndOfLine() throws GDRInputException {
		CharBuffer buf = m_buffer;
		
		do {
			switch (skipSpace(buf)) {
			case '\n':
				return true;
			case -1:
				break;
			default:
				return false;
			}
		} while (read(buf) != 0);
		
		return true;
	}
	
	private int skipSpace(CharBuffer buf) {
		final int limit = buf.limit();
		int pos = buf.position();

		while (pos < limit) {
			char c = buf.get(pos);
			
			if (c == ' ' || c == '\t' || c == '\r')
				++pos;
			else {
				// An LF is consumed. Any other character stays for the decoder.
				buf.position(c == '\n' ? pos + 1 : pos);
				return c;
			}
		}
		
		buf.position(buf.limit());
		return -1;
	}
	
	private boolean skipToEndOfLine(CharBuffer buf) {
		final int limit = buf.limit();
		int pos = buf.position();

		while (pos < limit) {
			if (buf.get(pos) == '\n') {
				buf.position(pos + 1);
				return true;
			} else
				++pos;
		}
		
		buf.position(buf.limit());
		return false;
	}
}
