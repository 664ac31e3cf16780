/*
 * Gives the zip writer one interface over three destinations, chosen by the getInstance overloads:
 * a plain OutputStream, a RandomAccessFile or a SeekableByteChannel. append always adds bytes at
 * the end, while update rewrites bytes already written. Only the random-access kinds support
 * update, so callers check isRandomAccess before patching earlier data. The random-access kinds
 * gather appends in one 8192-byte block, writing through doAppend and sending updates either to
 * doUpdate or into that block. close flushes first and closes the destination even if the flush
 * fails.
 */
package egr.generic.zip;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

abstract class ZipFileWriter {
	static ZipFileWriter getInstance(final OutputStream ostream) {
		return new OutputStreamZFW(ostream);
	}

	static ZipFileWriter getInstance(final RandomAccessFile file) {
		return new RandomAccessFileZFW(file);
	}

	static ZipFileWriter getInstance(final SeekableByteChannel channel) {
		return new SeekableByteChannelZFW(channel);
	}

	abstract boolean isRandomAccess();

	abstract void close() throws IOException;

	abstract long getStreamSize();

	final void append(final byte[] buf) throws IOException {
		append(buf, 0, buf.length);
	}

	abstract void append(final byte[] buf, final int off, final int len) throws IOException;

	final void update(final long pos, final byte[] buf) throws IOException {
		update(pos, buf, 0, buf.length);
	}

	abstract void update(final long pos, final byte[] buf, final int off, final int len) throws IOException;

	abstract void flush() throws IOException;

	private static final class OutputStreamZFW extends ZipFileWriter {
		private final OutputStream m_ostream;
		private long m_streamSize;

		OutputStreamZFW(final OutputStream ostream) {
			if (ostream == null)
				throw new NullArgumentException("ostream");

			m_ostream = ostream;
		}

		@Override
		boolean isRandomAccess() {
			return false;
		}

		@Override
		void close() throws IOException {
			try {
				flush();
			} finally {
				m_ostream.close();
			}
		}

		@Override
		long getStreamSize() {
			return m_streamSize;
		}

		@Override
		void append(final byte[] buf, final int off, final int len) throws IOException {
			m_ostream.write(buf, off, len);
			m_streamSize += len;
		}

		@Override
		void update(final long pos, final byte[] buf, final int off, final int len) throws IOException {
			throw new IOException("update not supported for sequential streams");
		}

		@Override
		void flush() throws IOException {
			m_ostream.flush();
		}
	}

	private static abstract class RandomAccessZFW extends ZipFileWriter {
		/**
		 * Must stay a power of two, since BMASK and pos2idx map a stream position to its buffer
		 * index by masking.
		 */
		private static final int BLEN = 8192;
		private static final int BMASK = BLEN - 1;
		private final byte[] m_buf = new byte[BLEN];
		/**
		 * m_flushed is how many bytes reached doAppend, and m_position is the logical size
		 * including buffered bytes. m_limit is the end of the BLEN-aligned block that m_buf
		 * mirrors, so m_limit - BLEN <= m_flushed <= m_position < m_limit after each call.
		 */
		private long m_flushed;
		private long m_position;
		private long m_limit = BLEN;

		protected RandomAccessZFW() {
		}

		@Override
		final boolean isRandomAccess() {
			return true;
		}

		@Override
		final long getStreamSize() {
			return m_position;
		}

		@Override
		final void append(final byte[] buf, int off, int len) throws IOException {
			if (off < 0 || len < 0 || len > buf.length - off)
				throw new IndexOutOfBoundsException();

			if (len == 0)
				return;

			// Example from empty: appending 20000 bytes fills the block with 8192 and flushes
			// them. It then writes the next 8192 straight through as one aligned run and buffers
			// the last 3616 at index 0, ending with m_position 20000 and m_limit 24576.
			int n = Math.min((int) (m_limit - m_position), len);
			if (n != 0) {
				System.arraycopy(buf, off, m_buf, pos2idx(m_position), n);
				m_position += n;
				off += n;
				len -= n;
			}

			if (m_position < m_limit)
				return;

			// Flush buffered data first.

			n = (int) (m_position - m_flushed);
			if (n != 0) {
				doAppend(m_buf, pos2idx(m_flushed), n);
				m_flushed = m_position;
			}

			// Here m_position equals m_limit, so the next block starts at buffer index 0.
			m_limit = m_position + BLEN;

			// Then flush block aligned user data.

			if ((n = (len & ~BMASK)) != 0) {
				doAppend(buf, off, n);
				off += n;
				len -= n;
				m_position = m_flushed = m_position + n;
				m_limit = m_position + BLEN;
			}

			// Last, buffer any remaining data.

			if (len != 0) {
				System.arraycopy(buf, off, m_buf, 0, len);
				m_position += len;
			}
		}

		@Override
		final void update(final long pos, final byte[] buf, int off, int len) throws IOException {
			if (off < 0 || len < 0 || len > buf.length - off)
				throw new IndexOutOfBoundsException();

			if (len == 0)
				return;
			// Written this way so pos + len cannot overflow; the range must lie wholly within
			// bytes already appended.
			if (pos < 0 || pos > m_position - len)
				throw new IllegalArgumentException("update position out of range");

			long position = pos;

			// If needed, update flushed data.

			if (pos < m_flushed) {
				final int n = (int) Math.min(m_flushed - pos, len);

				doUpdate(position, buf, off, n);

				position += n;
				off += n;
				len -= n;
			}

			// Update unflushed data in the buffer.

			if (len != 0)
				System.arraycopy(buf, off, m_buf, pos2idx(position), len);
		}

		@Override
		final void flush() throws IOException {
			final int len = (int) (m_position - m_flushed);
			if (len != 0) {
				doAppend(m_buf, pos2idx(m_flushed), len);

				// When a flush ends exactly at the block end, the window moves on, so later bytes
				// map into the next block.
				if ((m_flushed = m_position) == m_limit)
					m_limit += BLEN;
			}
		}

		abstract void doAppend(byte[] buf, int off, int len) throws IOException;
		abstract void doUpdate(long pos, byte[] buf, int off, int len) throws IOException;

		private static int pos2idx(final long pos) {
			return ((int) pos) & BMASK;
		}
	}

	private static final class RandomAccessFileZFW extends RandomAccessZFW {
		private final RandomAccessFile m_file;

		RandomAccessFileZFW(final RandomAccessFile file) {
			if (file == null)
				throw new NullArgumentException("file");

			m_file = file;
		}

		@Override
		void close() throws IOException {
			try {
				flush();
			} finally {
				m_file.close();
			}
		}

		@Override
		void doAppend(final byte[] buf, final int off, final int len) throws IOException {
			// Holds because doUpdate always seeks back to the end before returning.
			assert m_file.getFilePointer() == m_file.length();

			m_file.write(buf, off, len);
		}

		@Override
		void doUpdate(final long pos, final byte[] buf, final int off, final int len) throws IOException {
			// The pointer is saved and restored so the next doAppend still writes at the end of
			// the file.
			final long size = m_file.getFilePointer();

			assert size == m_file.length() && pos + len <= size;

			m_file.seek(pos);
			m_file.write(buf, off, len);
			m_file.seek(size);
		}
	}

	private static final class SeekableByteChannelZFW extends RandomAccessZFW {
		private final SeekableByteChannel m_channel;

		SeekableByteChannelZFW(final SeekableByteChannel channel) {
			if (channel == null)
				throw new NullArgumentException("channel");

			m_channel = channel;
		}

		@Override
		void close() throws IOException {
			try {
				flush();
			} finally {
				m_channel.close();
			}
		}

		@Override
		void doAppend(final byte[] buf, final int off, final int len) throws IOException {
			assert m_channel.position() == m_channel.size();

			final ByteBuffer src = ByteBuffer.wrap(buf, off, len);

			m_channel.write(src);

			// Expects one write call to take the whole range.
			assert !src.hasRemaining();
		}

		@Override
		void doUpdate(final long pos, final byte[] buf, final int off, final int len) throws IOException {
			final long size = m_channel.position();

			assert size == m_channel.size() && pos + len <= size;

			// The position is restored afterwards so appends continue at the end of the channel.
			m_channel.position(pos);
			m_channel.write(ByteBuffer.wrap(buf, off, len));
			m_channel.position(size);
		}
	}
}
