/*
 * Decodes UTF-8 bytes from readImpl into a 512-char text buffer and splits the text into records,
 * each ending at a line feed, with a CAN char marking a record as aborted. beginDecoding returns a
 * buffer over the next record and skips a record that scan finds aborted. underflow refills while
 * the record's end is still unseen, and endDecoding skips unread text up to the line feed. m_state
 * and m_currBuffer track whether that end was found and which buffer the caller holds. A
 * non-recoverable failure moves the source to FAILURE.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public abstract class AbstractTextRecordSource implements TextSource {
	private enum State {
		IDLE(false), DECODING(true), END_OF_RECORD_SEEN(true), END_OF_RECORD(true),
		END_OF_STREAM(false), FAILURE(false);
		
		private State(boolean decoding) {
			this.decoding = decoding;
		}
		
		/**
		 * True for the states in which a record is open, the only ones that underflow and
		 * endDecoding accept.
		 */
		final boolean decoding;
	}
	
	private final ByteBuffer m_buffer;
	private final CharBuffer m_textBuffer;
	private final CharsetDecoder m_decoder;

	private State m_state;
	private CharBuffer m_currBuffer;
	/**
	 * Set once readImpl returns zero and never cleared; from then on the decoder is told
	 * endOfInput.
	 */
	private boolean m_endOfInput;
	
	protected AbstractTextRecordSource() {
		this(8*1024);
	}
	
	protected AbstractTextRecordSource(int bufSize) {
		// At least four bytes, so the byte buffer can hold a whole UTF-8 sequence of up to four
		// bytes, part of which compact may have carried over.
		if (bufSize < 4)
			throw new IllegalArgumentException("buffer size too small");
		
		ByteBuffer buf = ByteBuffer.allocate(bufSize);
		// Both buffers start flipped and empty, so the first readMore reads before it decodes.
		buf.flip();

		CharBuffer text = CharBuffer.allocate(512);
		text.flip();

		m_buffer = buf;
		m_textBuffer = text;
		
		CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder();

		dec.onMalformedInput(CodingErrorAction.REPLACE);
		dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
		
		m_decoder = dec;
		
		m_state = State.IDLE;
	}
	
	@Override
	public final boolean supportsRecordMarking() {
		return true;
	}
	
	@Override
	public final CharBuffer beginDecoding() throws GDRInputException, GDREndOfDataException {
		State state = m_state;
		
		if (state != State.IDLE) {
			// After end-of-stream, every further call returns null.
			if (state == State.END_OF_STREAM)
				return null;
			
			throw new IllegalStateException(state.toString());
		}
		
		try {
			for (;;) {
				CharBuffer text = m_textBuffer;
				
				if (!text.hasRemaining() && !readMore(text)) {
					m_state = State.END_OF_STREAM;
					m_currBuffer = null;
					return null;
				}

				m_state = State.DECODING;

				// scan returns null only on CAN, and by then the text buffer has already moved
				// past that char.
				CharBuffer rec = scan(text);
				
				if (rec != null) {
					m_currBuffer = rec;
					return rec;
				}
				
				// Aborted record skipped, try the next one:
				assert m_state == State.END_OF_RECORD;
				m_state = State.IDLE;
			}
		} catch (Throwable e) {
			m_state = State.FAILURE;
			throw e;
		}
	}

	@Override
	public final CharBuffer underflow()
		throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException {
		State state = m_state;
		
		if (!state.decoding)
			throw new IllegalStateException(state.toString());

		CharBuffer rec = m_currBuffer;

		if (rec == null || rec.hasRemaining())
			throw new IllegalStateException();
		
		try {
			// The record's line feed was already found, so return the exhausted buffer once to
			// signal end of record; with m_currBuffer cleared, a further underflow throws
			// IllegalStateException.
			if (state != State.DECODING) {
				m_currBuffer = null;
				return rec;
			}

			// In DECODING, rec is the text buffer itself, since scan returns it whole when no line
			// feed is found.
			if (!readMore(rec))
				throw new GDREndOfDataException("unexpected end-of-stream");
			
			rec = scan(rec);
			
			if (rec == null) {
				m_currBuffer = null;
				throw new GDRRecordAbortedException();
			}
			
			m_currBuffer = rec;
			return rec;
		} catch (GDRDataSourceException e) {
			// A recoverable error leaves the state unchanged, so the caller can still end the
			// record.
			if (!e.isRecoverable())
				m_state = State.FAILURE;
			throw e;
		} catch (Throwable e) {
			m_state = State.FAILURE;
			throw e;
		}
	}
	
	@Override
	public final void endDecoding() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException {
		State state = m_state;
		
		if (!state.decoding)
			throw new IllegalStateException(state.toString());

		try {
			// Set IDLE first so readMore's precondition holds below, and a recoverable error
			// leaves the source ready for the next record.
			m_state = State.IDLE;

			CharBuffer rec = m_currBuffer;

			if (rec == null)
				return;

			m_currBuffer = null;

			CharBuffer text = m_textBuffer;

			// In END_OF_RECORD_SEEN the caller held the text buffer, which ends with the line
			// feed, so skip what is left of it. END_OF_RECORD needs nothing, because scan already
			// moved past the line feed.
			if (state == State.END_OF_RECORD_SEEN)
				text.position(text.limit());
			else if (state == State.DECODING) {
				// Skip the rest of the record up to its end-of-line:
				for (;;) {
					if (!text.hasRemaining() && !readMore(text))
						break;
					
					char c = text.get();

					if (c == '\n')
						return;
					if (c == CANCEL)
						throw new GDRRecordAbortedException();
				}
				
				throw new GDREndOfDataException("unexpected end-of-stream");
			}
		} catch (GDRDataSourceException e) {
			if (!e.isRecoverable())
				m_state = State.FAILURE;
			throw e;
		} catch (Throwable e) {
			m_state = State.FAILURE;
			throw e;
		}
	}
	
	/**
	 * Reads more encoded input into the argument.
	 * Called after a call to {@link ByteBuffer#compact} on the argument, which is
	 * {@linkplain ByteBuffer#flip flipped} afterwards by the caller.
	 * 
	 * @param buf The buffer to read into, compacted and ready.
	 * @return Zero on end-of-input, or the number of bytes read.
	 * @throws GDRInputException On any exceptional input encountered (other than end-of-input).
	 *  It's the responsibility of this method to wrap other {@code Exception}s into the single
	 *  {@code GDRInputException} hierarchy. Any thrown {@code Error} must be allowed to propagate.
	 */
	protected abstract int readImpl(ByteBuffer buf) throws GDRInputException;
	
	/**
	 * Scans from the current position for the first line feed or CAN; other control chars count as
	 * text. For text "ab\ncd", the line feed is not last, so the text buffer moves to index 3 and
	 * a view over "ab\n" is returned with END_OF_RECORD. For "ab\n" the line feed is last, so the
	 * text buffer itself is returned with END_OF_RECORD_SEEN. If neither char is found, the whole
	 * buffer is returned and the state stays DECODING.
	 */
	private CharBuffer scan(CharBuffer buf) {
		assert m_textBuffer == buf;
		assert m_state == State.DECODING && buf.hasRemaining();
		
		char[] b = buf.array();
		int off = buf.arrayOffset();
		int ib = off + buf.position();
		int ie = off + buf.limit();
		
		int n = ib;
		
		while (n != ie) {
			char c = b[n++];
			
			if (c >= 0x20) // scan forward...
				continue;
			
			if (c == '\n') {
				if (n == ie)
					m_state = State.END_OF_RECORD_SEEN;
				else {
					buf.position(n - off);
					// The view shares the text buffer's array, including the line feed, so its
					// contents change once the text buffer is refilled.
					buf = CharBuffer.wrap(b, ib, n - ib);
					m_state = State.END_OF_RECORD;
				}
				break;
			} else if (c == CANCEL) {
				buf.position(n - off);
				m_state = State.END_OF_RECORD;
				return null;
			}
		}
		
		return buf;
	}

	private boolean readMore(CharBuffer text) throws GDRInputException {
		assert m_textBuffer == text;
		assert m_state == State.IDLE || m_state == State.DECODING;
		assert !text.hasRemaining();
		
		ByteBuffer in = m_buffer;
		
		// Loops because one decode can yield no chars, as when the bytes stop inside a multi-byte
		// sequence. One more pass after readImpl returns zero lets the decoder replace such a
		// trailing fragment.
		do {
			try {
				text.clear();

				CoderResult res = m_decoder.decode(in, text, m_endOfInput);
				
				// The REPLACE actions mean the decoder never reports an error.
				assert !res.isError();
			} finally {
				text.flip();
			}
			
			if (text.hasRemaining())
				return true;
			
			if (m_endOfInput) {
				assert !in.hasRemaining();
				return false;
			}

			try {
				// compact keeps undecoded bytes at the front, and readImpl appends after them.
				in.compact();
				
				if (readImpl(in) == 0)
					m_endOfInput = true;
			} finally {
				in.flip();
			}
		} while (true);
	}

	private static final char CANCEL = '\u0018'; 
}
