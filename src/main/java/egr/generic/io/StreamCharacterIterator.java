package egr.generic.io;

import egr.generic.Algorithm;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.text.CharacterIterator;

/**
 * CharacterIterator over the characters supplied by a Reader.
 *
 * <p>The iterator keeps a window of characters from the supplied input source in two physical
 * buffers, so that only the most recent two buffers of the input can be revisited. It is
 * particularly suited to sequential readers such as lexers. The window is moved forward
 * when next() reaches the end of the buffered characters.
 *
 * <p>This implementation is not synchronized. In the case that multiple threads call
 * methods of this iterator, it must be synchronized externally.
 */
public final class StreamCharacterIterator implements CharacterIterator {

	private static final int DEFAULT_SIZE = 8 * 1024;

	/**
	 * Backing reader.
	 */
	private final Reader m_reader;

	private final int m_bufSize;
	/**
	 * m_buf[0] holds the characters from m_beginIdx onward, and m_buf[1] holds those that follow
	 * them, up to m_endIdx.
	 */
	private final char[][] m_buf = new char[2][];

	/**
	 * The current buffer being accessed.
	 */
	private char[] m_currBuf;

	/**
	 * Index into the current accessed buffer.
	 */
	private int m_currBufIdx;

	/**
	 * Number of valid characters in the current accessed buffer.
	 */
	private int m_currBufLen;

	/**
	 * Index of the first character held in {@code m_buf}.
	 */
	private int m_beginIdx;
	/**
	 * Index following the last character held in {@code m_buf}.
	 */
	private int m_endIdx;

	/**
	 * CTOR.
	 *
	 * @param reader text reader to wrap with iterator
	 * @throws NullArgumentException     if the given reader is null.
	 * @throws UncheckedIOException if the first read from the reader returns an error.
	 */
	public StreamCharacterIterator(Reader reader) throws UncheckedIOException {

		this(reader, DEFAULT_SIZE);
	}

	/**
	 * CTOR.
	 *
	 * @param reader  text reader to wrap with iterator
	 * @param bufSize size of the input buffer
	 * @throws NullArgumentException      if the given reader is null.
	 * @throws IllegalArgumentException if {@code bufSize} is less than 16 or greater than 65536.
	 * @throws UncheckedIOException  if the first read from the reader returns an error.
	 */
	public StreamCharacterIterator(Reader reader, int bufSize) throws UncheckedIOException {

		if (reader == null) {
			throw new NullArgumentException("reader");
		}
		if ((bufSize < 16) || (bufSize > 64 * 1024)) {
			throw new IllegalArgumentException("bufSize out of range");
		}

		m_reader = reader;
		// The 16 to 65536 range is checked on the requested size, before it is replaced by the
		// gRoundUpToPowerOf2 result.
		m_bufSize = bufSize = Algorithm.gRoundUpToPowerOf2(bufSize);
		m_beginIdx = 0;
		m_endIdx = 0;
		try {
			m_currBuf = m_buf[0] = new char[bufSize];

			// The first chunk is read at once so that current() works right away. A reader with no
			// input leaves begin and end at 0, and current() returns DONE.
			int numChars = fillBuffer(m_currBuf);
			if (numChars > 0) {
				m_currBufLen = numChars;
				m_endIdx = numChars;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns a copy of this iterator.
	 *
	 * @return the newly duplicated iterator.
	 * @throws UnsupportedOperationException if cloning not supported.
	 * @see Object#clone()
	 */
	@Override
	public Object clone() {

		throw new UnsupportedOperationException("clone() not supported");
	}

	/**
	 * Returns an error because this representation does not support first iterating.
	 *
	 * @return (not applicable)
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public char first() {

		throw new UnsupportedOperationException("first() not supported");
	}

	/**
	 * Returns an error because this representation does not support last iterating.
	 *
	 * @return (not applicable)
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public char last() {

		throw new UnsupportedOperationException("last() not supported");
	}

	/**
	 * Return the character at the current position without moving the pointer.
	 *
	 * @return the character at the current position, or DONE if the current position
	 * is off the end of the text.
	 */
	@Override
	public char current() {

		// The index equals the length only after next() has run off the end of the input.
		return m_currBufIdx < m_currBufLen ? m_currBuf[m_currBufIdx] : CharacterIterator.DONE;
	}

	/**
	 * Increments the iterator's index by one and returns the character at the new index.
	 *
	 * @return the character at the next position, or DONE if the end of the text is reached.
	 * @throws UncheckedIOException if there is an I/O error.
	 */
	@Override
	public char next() throws UncheckedIOException {

		int idx = m_currBufIdx + 1;

		if (idx < m_currBufLen) {
			return m_currBuf[m_currBufIdx = idx];
		}

		// When no more input is available, the index is left just past the last character.
		// current() then returns DONE, and getIndex() equals getEndIndex().
		return advanceToNextBuffer() ? m_currBuf[0] : CharacterIterator.DONE;
	}

	/**
	 * Decrements the iterator's index by one and returns the character at the new index.
	 *
	 * @return the character at the previous position, or DONE if the beginning of the buffered text is reached.
	 */
	@Override
	public char previous() {

		int idx = m_currBufIdx - 1;

		if (idx >= 0) {
			return m_currBuf[m_currBufIdx = idx];
		}

		// Going back can only cross from m_buf[1] into m_buf[0]. At m_beginIdx the index stays
		// where it is and DONE is returned.
		return revertToPreviousBuffer() ? m_currBuf[m_currBufIdx] : CharacterIterator.DONE;
	}

	/**
	 * Set the current position to the specified index and return the character at that index.
	 *
	 * @param position the new position
	 * @return the character at the new index.
	 * @throws IllegalArgumentException if the given index is outside the buffered text.
	 */
	@Override
	public char setIndex(int position) {

		// Characters before m_beginIdx have been overwritten by newer input and cannot be
		// revisited.
		if (position < m_beginIdx) {
			throw new IllegalArgumentException("position out of range");
		}

		if (position < m_endIdx) {
			int idx = position - m_beginIdx;
			int buffIdx = idx;

			// Select the active current buffer.

			if (idx < m_bufSize) {
				m_currBuf = m_buf[0];
				m_currBufIdx = idx;
				m_currBufLen = Math.min(m_bufSize, m_endIdx - m_beginIdx);

			} else {
				m_currBuf = m_buf[1];
				buffIdx = idx - m_bufSize;
				m_currBufIdx = buffIdx;
				m_currBufLen = m_endIdx - m_beginIdx - m_bufSize;

			}

			return m_currBuf[buffIdx];
		}

		if (position == m_endIdx) {
			// With no input at all, there is no character to step back to.
			if (m_endIdx == 0) {
				return CharacterIterator.DONE;
			}
			// Stepping onto the last character and calling next() may read more input, so
			// setIndex(getEndIndex()) can move the window forward. At the end of the input it
			// returns DONE with the index past the end.
			setIndex(position - 1);
			return next();
		}

		throw new IllegalArgumentException("position out of range");
	}

	/**
	 * Returns the start index of the text.
	 *
	 * @return the index at which the text begins.
	 */
	@Override
	public int getBeginIndex() {

		return m_beginIdx;
	}

	/**
	 * Returns the end index of the text.  This index is the index of the first
	 * character following the end of the text.
	 *
	 * @return the index after the last character in the text.
	 */
	@Override
	public int getEndIndex() {

		return m_endIdx;
	}

	/**
	 * Returns the current index.
	 *
	 * @return the current index.
	 */
	@Override
	public int getIndex() {

		// This adds m_bufSize when m_buf[1] is current, because m_buf[1] starts m_bufSize
		// characters after m_beginIdx.
		return m_beginIdx + (m_currBuf == m_buf[1] ? m_bufSize : 0) + m_currBufIdx;
	}

	/**
	 * Advanced the iterator to the next buffer window.
	 *
	 * <p>Preconditions:<br>
	 *  {@code (m_currBufIdx == m_currBufLen || m_currBufIdx + 1 == m_currBufLen)}</p>
	 *
	 * @return true if advanced to the next buffer. True implies {@code m_currBufIdx == 0}
	 * @throws UncheckedIOException if read in the reader causes an I/O error.
	 */
	private boolean advanceToNextBuffer() throws UncheckedIOException {

		assert (m_currBufIdx == m_currBufLen || m_currBufIdx + 1 == m_currBufLen);

		final int buf1Start = m_beginIdx + m_bufSize;
		// A positive buf1Next means m_buf[1] already holds characters, because the caller moved
		// back earlier. The iterator can then move forward without reading.
		final int buf1Next = m_endIdx - buf1Start;

		try {
			// The index is already parked past the end from an earlier failure, so the reader is
			// not called again.
			if (m_currBufIdx == m_currBufLen) {
				return false;
			}
			if (m_currBuf == m_buf[0]) {
				if (buf1Next > 0) {
					// Read chars are in buffer[1]
					m_currBuf = m_buf[1];
					m_currBufIdx = 0;
					m_currBufLen = buf1Next;
				} else {
					char[] buf1 = m_buf[1];

					if (buf1 == null) {
						// The second buffer is allocated only the first time the window crosses
						// into it.
						m_buf[1] = buf1 = new char[m_bufSize];
					}
					int numChars = fillBuffer(buf1);

					if (numChars > 0) {
						m_currBuf = buf1;
						m_currBufIdx = 0;
						m_currBufLen = numChars;
						m_endIdx += numChars;
					} else {
						// The index is parked at the length, so current() returns DONE.
						m_currBufIdx = m_currBufLen;
						return false;
					}
				}
			} else {
				assert (m_currBuf == m_buf[1]);

				// Reuse buffer[0] for new input and shift the window forward.
				char[] buf0 = m_buf[0];
				// The older buffer is filled with new input. On success the two buffers swap
				// roles, and the window start moves forward by one buffer.
				int numChars = fillBuffer(buf0);

				if (numChars > 0) {
					m_buf[0] = m_buf[1];
					m_buf[1] = buf0;
					m_currBuf = buf0;
					m_currBufIdx = 0;
					m_currBufLen = numChars;
					m_beginIdx += m_bufSize;
					m_endIdx += numChars;
				} else {
					// The index is parked the same way. No new characters were read, so the window
					// is left unchanged.
					m_currBufIdx = m_currBufLen;
					return false;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	/**
	 * Reads from the reader until the buffer is full or the input ends.
	 *
	 * @param buf buffer to fill
	 * @return the number of characters read, 0 if the input has ended.
	 * @throws IOException if read in the reader causes an I/O error.
	 */
	private int fillBuffer(char[] buf) throws IOException {

		int total = 0;
		while (total < buf.length) {
			int n = m_reader.read(buf, total, buf.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Reverts the iterator to the previous buffer window.
	 *
	 * <p>Preconditions:<br>
	 *  {@code m_currBufIdx == 0}</p>
	 *
	 * @return true if reverted to the previous buffer. True implies {@code m_currBufIdx == m_bufSize - 1}
	 */
	private boolean revertToPreviousBuffer() {

		assert (m_currBufIdx == 0);

		if (m_currBuf == m_buf[0]) {
			return false;
		}
		m_currBuf = m_buf[0];
		// The previous buffer is taken as holding m_bufSize characters, and the index lands on its
		// last slot.
		m_currBufLen = m_bufSize;
		m_currBufIdx = m_bufSize - 1;

		return true;
	}
}
