package egr.generic.io;

import egr.generic.Algorithm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ResetableInputStream is capable to reset the position back to the mark of a previous buffered data
 * even with a wider read limit value, until that information is discarded by close() or a new mark() call.
 * <p>
 * The class is useful in an application, whoever uses the {@code mark()} to set the flag early at the
 * beginning of the stream, and reuses the passed-in stream at later point in time for another read operation with a different limit value.
 */
public final class ResetableInputStream extends FilterInputStream {

	/**
	 * The state of the stream.
	 */
	private enum State {
		/**
		 * READ passes bytes straight through with no buffer. APPEND copies each byte from the
		 * source into the buffer. REREAD serves the buffer from m_position and then returns to
		 * APPEND.
		 */
		READ,
		APPEND,
		REREAD,
		CLOSED
	}

	/**
	 * State of the stream.
	 */
	private State m_state;

	/**
	 * The mark for the position a later reset returns to.
	 */
	private long m_mark;

	/**
	 * Read limit for the last mark.
	 */
	private long m_limit;

	/**
	 * The current position in the buffer while rereading.
	 */
	private long m_position;

	/**
	 * The buffered contents of the stream since the last mark.
	 */
	private MemoryStreamBuffer m_buffer;

	/**
	 * Constructs a ResetableInputStream and saves its argument, the input stream {@code source},
	 * for later use. The internal buffer is created by {@link #mark(int)}.
	 *
	 * @param source the underlying input stream.
	 */
	public ResetableInputStream(InputStream source) {

		super(source);

		// There is no buffer until mark() is called, so a reset before any mark throws.
		m_state = State.READ;
	}

	/**
	 * Reads the next byte of data from this input stream. The value byte is returned as an {@code int} in the range 0
	 * to 255. If no byte is available because the end of the stream has been reached, the value -1 is returned. This
	 * method blocks until input data is available, the end of the stream is detected, or an exception is thrown.
	 *
	 * @return the next byte of data, or {@code -1} if the end of the stream is reached.
	 * @throws IOException if this input stream has been closed or another I/O error occurs.
	 */

	@Override
	public int read() throws IOException {

		int ch;

		switch (m_state) {
			case READ:
				ch = super.read();
				break;
			case APPEND:
				ch = append();
				break;
			case REREAD:
				ch = reread();
				break;
			case CLOSED:
				throw new IOException("stream already closed");
			default:
				throw new AssertionError(m_state);
		}

		return ch;
	}

	/**
	 * Reads up to {@code buf.length} bytes of data from this input stream into an array of bytes.
	 * This method blocks until some input is available.
	 * <p>
	 * This method simply performs the method call {@code read(buf, 0, buf.length) }
	 * and returns the result.
	 *
	 * @param buf the buffer into which the data is read.
	 * @return {@code int} the total number of bytes read into the buffer, or
	 * {@code -1} if there is no more data because the end of
	 * the stream has been reached.
	 * @throws IOException              if this input stream has been closed or an I/O error occurs.
	 * @throws NullPointerException     If {@code buf} is {@code null}.
	 * @see #read(byte[], int, int)
	 */

	@Override
	public int read(byte[] buf) throws IOException {

		return read(buf, 0, buf.length);
	}

	/**
	 * Reads up to {@code len} bytes of data from this input stream into an array of bytes.
	 * If {@code len} is not zero, the method blocks until some input is available; otherwise, no bytes are read and {@code 0} is returned.
	 *
	 * @param buf    the array to copy to
	 * @param offset the offset to copy to
	 * @param len    the number of bytes to copy to
	 * @return the number of bytes read, or {@code -1} if the end of the stream has been reached.
	 * @throws IOException               if this input stream has been closed or an I/O error occurs.
	 * @throws NullPointerException      If {@code buf} is {@code null}.
	 * @throws IndexOutOfBoundsException if {@code offset} is negative, or {@code len} is negative, or {@code len} is greater than {@code buf.length - offset}
	 */

	@Override
	public int read(byte[] buf, int offset, int len) throws IOException {

		// Without calling mark(), perform superclass read() operation.

		if (m_state == State.READ) {
			// Only the READ state passes bulk reads straight through. In the other states bytes go
			// one at a time through read(), so every byte is buffered or reread.
			return super.read(buf, offset, len);
		}
		if (buf == null) {
			throw new NullPointerException();
		}
		if (offset < 0 || len < 0 || len > buf.length - offset) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}

		// Read up to len bytes. This method blocks until some input is available.

		int ch = read();
		if (ch == -1) {
			return -1;
		}

		buf[offset] = (byte) ch;
		int i = 1;
		try {
			for (; i < len; i++) {
				ch = read();
				if (ch == -1) {
					break;
				}
				buf[offset + i] = (byte) ch;
			}
		} catch (IOException ignored) {
			// Return the bytes read so far.
		}

		return i;
	}

	/**
	 * See the general contract of the {@code skip} method of {@code InputStream}.
	 *
	 * @throws IOException if the stream does not support seek, or if some other I/O error occurs.
	 */

	@Override
	public long skip(long n) throws IOException {

		// Outside READ, skipped bytes are read one at a time so that they are still buffered and
		// can be seen again after reset.
		if (m_state == State.READ) {
			return super.skip(n);
		}

		long counter = 0;

		while (counter < n && read() != -1) {
			counter++;
		}

		return counter;
	}

	/**
	 * Returns the number of bytes that can be read from this input stream without blocking. While rereading, the
	 * bytes remaining in the internal buffer are added to {@code super.available()}.
	 *
	 * @return the number of bytes that can be read from this input stream without blocking.
	 * @throws IOException if this stream is closed or an I/O error occurs.
	 */

	@Override
	public int available() throws IOException {

		State type = m_state;

		if (type == State.CLOSED) {
			throw new IOException("stream already closed");
		}

		long bytesAvailable = super.available();

		if (type == State.REREAD) {
			// The buffered bytes not yet reread are added in long arithmetic and capped, so the
			// sum cannot overflow int.
			bytesAvailable += (m_buffer.size() - m_position);
			if (bytesAvailable > Integer.MAX_VALUE) {
				bytesAvailable = Integer.MAX_VALUE;
			}
		}

		return (int) bytesAvailable;
	}

	/**
	 * Closes this input stream and releases any system resources associated with the stream.
	 * <p>
	 * The {@code close} method of {@code ResetableInputStream} releases any memory allocated for the mark/reset operation.
	 *
	 * @throws IOException if an I/O error occurs.
	 */

	@Override
	public void close() throws IOException {

		if (m_state != State.CLOSED) {
			try {
				// The buffer is released before the source is closed. The finally block marks the
				// stream closed even if that close throws.
				m_buffer = null;
				super.close();
			} finally {
				m_state = State.CLOSED;
			}
		}
	}

	/**
	 * Set the current marked position in the stream.
	 * <p>
	 * While rereading buffered data, the mark is set within the existing buffer; otherwise a new internal
	 * buffer is created, or the buffer is dropped if {@code readlimit} is zero.
	 *
	 * @param readlimit the maximum limit of bytes that can be read before the mark
	 *                  position becomes invalid.
	 */

	@Override
	public void mark(int readlimit) {

		State type = m_state;

		if (type != State.CLOSED) {
			// A negative limit is treated as 0, which turns buffering off.
			if (readlimit < 0) {
				readlimit = 0;
			}

			// If reusing the prebuffered data, position is at valid byte.

			if (type == State.REREAD && m_position < m_buffer.size()) {
				m_mark = m_position;
			} else {
				if (readlimit == 0) {
					m_state = State.READ;
					m_buffer = null;
				} else {
					m_state = State.APPEND;
					// The size given to the new buffer stays between 64 and 1024 whatever
					// readlimit is. The limit itself is enforced by m_limit in append().
					int bufferSize = Math.min(Math.max(Algorithm.gRoundDownToPowerOf2(readlimit), 64), 1024);
					m_buffer = new MemoryStreamBuffer(bufferSize);
				}
				m_mark = 0;
			}

			// m_limit is a buffer offset, not a byte count from the mark.
			m_limit = m_mark + readlimit;
		}
	}

	/**
	 * Reset the stream to the most recent mark.
	 *
	 * @throws IOException if the stream has no valid mark or has been closed.
	 */

	@Override
	public void reset() throws IOException {

		switch (m_state) {
			case READ:
				throw new IOException("no valid mark");
			case APPEND:
				m_state = State.REREAD;
				// The next reads replay the buffer from the mark and then go on appending.
				m_position = m_mark;
				break;
			case REREAD:
				// Repeated resets are allowed and each one rewinds to the same mark.
				m_position = m_mark;
				break;
			case CLOSED:
				throw new IOException("stream already closed");
		}
	}

	/**
	 * Tell whether this stream supports the mark() operation,
	 * which it does by the virtualized mark() operation.
	 *
	 * @return true if and only if this stream supports the mark() operation
	 */

	@Override
	public boolean markSupported() {

		return true;
	}

	/**
	 * Reads a byte from the underlying stream and appends it to the buffer while the read limit is not reached;
	 * beyond the limit, the mark is dropped.
	 *
	 * @return the byte read in the range 0 to 255, or -1 if the end of the stream is reached.
	 * @throws IOException if any error occurring in the super.read().
	 */
	private int append() throws IOException {

		assert m_state == State.APPEND;

		int ch = super.read();

		if (ch != -1) {
			long pos = m_buffer.size();
			// Once the buffer reaches m_limit, the next byte is still returned, but the buffer is
			// dropped. A later reset then throws "no valid mark".
			if (pos < m_limit) {
				m_buffer.write(pos, (byte) ch);
			} else {
				m_state = State.READ;
				m_buffer = null;
			}
		}

		return ch;
	}

	/**
	 * Reads a byte from the internal buffer at the current position. If the end of the buffer has been reached,
	 * it changes the state to appending mode and continues with fetching the data by the append() method.
	 *
	 * @return an int value of a byte that has been read in the range 0 to 255
	 * or a value of -1 if the end of the stream is reached.
	 */

	private int reread() throws IOException {

		int result;
		long pos = m_position;

		if (pos < m_buffer.size()) {
			// Masking keeps bytes at 0x80 and above in the range 128 to 255, so they are not taken
			// for -1, the end-of-stream value.
			result = m_buffer.read(pos) & 0xff;
			m_position = pos + 1;
		} else {
			// Past the end of the buffer, new bytes are added to the same buffer, so they can also
			// be reread after a later reset.
			m_state = State.APPEND;
			result = append();
		}

		return result;
	}
}
