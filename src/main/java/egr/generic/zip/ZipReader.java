package egr.generic.zip;

import egr.epr.CommonCleaner;
import egr.generic.ByteStrings;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.Cleaner;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * <tt>ZipReader</tt> provides functionality for reading ZIP archive files.
 * 
 * <p>
 * <tt>ZipReader</tt> directly extends {@link ZipBase}. In addition to the basic features of the
 * base class, it provides:
 * <ul>
 * <li>Access to the file entries listed in the central directory of the ZIP archive.
 * <li>Facilities for reading (zip) file entries, either completely or via streams and channels.
 * </ul>
 * 
 * <p>
 * <b>Note</b> that a <tt>ZipReader</tt> instance, once opened, remains usable until explicitly
 * closed. The underlying channel is registered with a cleaner when the archive is opened.
 * 
 * <p>
 * Zip64 end of central directory records are recognized. Multi-volume (a.k.a. spanned) ZIP
 * archive files are not supported.
 * 
 * @see egr.generic.zip.ZipEntry
 * @see egr.generic.zip.ZipBase
 */
public final class ZipReader extends ZipBase implements Closeable {
	// ----- Private Types

	// Helper type for processing the end of central directory record
	private final class EndOfCentralDirectoryReader {
		private final List<String> m_warnings;

		private final ByteBuffer m_bbuf;

		private long m_bufFileOffs;

		private int m_entryCount;

		private long m_cdirSize;

		private long m_cdirOffs;

		// 'maxrecsize' denotes the number of bytes at the end of the file which are
		// searched for the end of central directory record.
		EndOfCentralDirectoryReader(final List<String> init_warnings, int maxrecsize)
				throws ZipFormatException, ZipArchiveIOException {
			m_warnings = init_warnings;
			// The search area cannot exceed the file. After clamping, a file shorter than 22
			// bytes, the size of an end of central directory record without comment, is rejected.
			if (maxrecsize > m_zipFileSize)
				maxrecsize = (int)m_zipFileSize;
			if (maxrecsize < ZipConstants.EOCD_SIZE)
				throw new ZipFormatException("not a valid zip file");

			m_bbuf = ByteBuffer.allocate(maxrecsize);
			final byte[] bArr = m_bbuf.array();
			// The buffer mirrors the last maxrecsize bytes of the file, so buffer address a is
			// file offset m_bufFileOffs + a.
			m_bufFileOffs = m_zipFileSize - maxrecsize;
			try {
				m_channel.position(m_bufFileOffs).read(m_bbuf);
			} catch (final IOException ioe) {
				throw new ZipArchiveIOException("end of central directory: read error", ioe);
			}
			// A single read call is made; any byte missing after it counts as a short read and is
			// not retried.
			if (m_bbuf.remaining() != 0)
				throw new ZipArchiveIOException("end of central directory: short read", null);
			m_bbuf.flip();

			// The scan starts at the last address where a 22-byte record fits and moves backwards,
			// so the candidate nearest the end is tried first. A candidate that fails to decode is
			// skipped, and its message becomes the error if no later candidate is accepted.
			int bufadr = maxrecsize - ZipConstants.EOCD_SIZE;
			String msg = "end of central directory: signature not found";
			do {
				// Cheap one-byte test before the 32-bit signature comparison.
				if (bArr[bufadr] != 0x50)
					continue;
				if (ZipFuncs.fetch32(bArr, bufadr) != ZipConstants.EOCD_SIGNATURE)
					continue;

				// We found it
				final String errmsg = decode(bufadr);
				if (errmsg == null)
					return;
				msg = "end of central directory: " + errmsg;

			} while (--bufadr >= 0);

			// End of file's search buffer reached
			throw new ZipFormatException(msg);
		}

		int getEntryCount() {
			return m_entryCount;
		}

		long getCentralDirectorySize() {
			return m_cdirSize;
		}

		long getCentralDirectoryOffset() {
			return m_cdirOffs;
		}

		// Decodes the end of central directory record at the given buffer address, adding
		// possible warnings to m_warnings. Returns an error message if the record
		// cannot be accepted, null otherwise.
		// Upon completion, if successful, the ZIP file may be examined for the
		// presence of a Zip64 end of central directory record.
		private String decode(int recadr) throws ZipArchiveIOException, ZipFormatException {
			final byte[] bArr = m_bbuf.array();
			final int maxadr = bArr.length;

			// Buffer address recadr maps back to a file offset. Example: file size 1000, buffer
			// length 256, recadr 234 gives 1000 - 256 + 234 = 978, a record without comment ending
			// at the file end.
			m_endOfCentralDirOffs = m_zipFileSize - maxadr + recadr;

			if (ZipFuncs.fetch16(bArr, recadr+ZipConstants.EOCD_THIS_DISK_OFFS) != 0)
				return "current disk number expected to be zero";
			if (ZipFuncs.fetch16(bArr, recadr+ZipConstants.EOCD_CDIR_DISK_OFFS) != 0)
				return "central directory disk number expected to be zero";

			m_entryCount = ZipFuncs.fetch16(bArr, recadr+ZipConstants.EOCD_TOTAL_CDIR_ENTRIES_OFFS);
			// Offsets 8 and 10 hold the entries on this disk and the total entries; in a
			// single-disk archive both must be equal.
			if (ZipFuncs.fetch16(bArr, recadr+ZipConstants.EOCD_THIS_DISK_CDIR_ENTRIES_OFFS) != m_entryCount)
				return "entry count mismatch";
			m_cdirSize = ZipFuncs.fetch32l(bArr, recadr+ZipConstants.EOCD_CDIR_SIZE_OFFS);
			m_cdirOffs = ZipFuncs.fetch32l(bArr, recadr+ZipConstants.EOCD_CDIR_START_OFFS);

			final int comm_len = ZipFuncs.fetch16(bArr, recadr+ZipConstants.EOCD_COMMENT_LENGTH_OFFS);
			// The comment starts at recadr + 22, and the buffer ends at the end of the file. A
			// comment running past the buffer is ignored. A comment ending before it leaves
			// trailing bytes, which are reported.
			if (recadr + ZipConstants.EOCD_SIZE + comm_len > maxadr)
				m_warnings.add(
					"end of central directory: invalid length for zip file comment (comment ignored)");
			else {
				if (recadr + ZipConstants.EOCD_SIZE + comm_len < maxadr)
					m_warnings.add(
						"end of central directory: extra bytes at end of zip file (ignored)");

				if (comm_len > 0) {
					m_zipFileComment = new byte[comm_len];
					ByteStrings.copy(bArr, recadr+ZipConstants.EOCD_SIZE, m_zipFileComment, 0, comm_len);
				}
			}

			// All-ones values mark fields whose real value lives in the zip64 record. If that
			// record is absent or unusable, the values are kept as read.
			if (m_entryCount == 0xFFFF || m_cdirSize == 0xFFFFFFFFL || m_cdirOffs == 0xFFFFFFFFL)
				tryDecodeZip64EndOfCentralDirectory();
			return null;
		}

		private void tryDecodeZip64EndOfCentralDirectory() throws ZipArchiveIOException, ZipFormatException {
			// The zip64 locator is the 20 bytes directly before this record; fetchRecord() returns
			// -1 if the record starts less than 20 bytes into the file.
			int recadr = fetchRecord(m_endOfCentralDirOffs - ZipConstants.ZIP64_EOCD_LOC_SIZE, ZipConstants.ZIP64_EOCD_LOC_SIZE,
					"zip64 end of central directory locator");
			if (recadr < 0)
				return;

			byte[] bArr = m_bbuf.array();
			if (ZipFuncs.fetch32(bArr, recadr) != ZipConstants.ZIP64_EOCD_LOC_SIGNATURE)
				return;
			if (ZipFuncs.fetch32(bArr, recadr+ZipConstants.ZIP64_EOCD_LOC_ZIP64_EOCD_DISK_OFFS) != 0)
				return; // fail silently

			final long total_disks_no_1 = ZipFuncs.fetch32l(bArr, recadr+ZipConstants.ZIP64_EOCD_LOC_TOTAL_DISKS_OFFS);
			// A total above 1 means a spanned archive. The 32-bit values are then kept and no
			// error is raised.
			if (total_disks_no_1 > 1L)
				return; // fail silently

			final long endc4offs = ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_LOC_ZIP64_EOCD_START_OFFS);

			// 56 bytes is the fixed part of the zip64 end of central directory record.
			recadr = fetchRecord(endc4offs, ZipConstants.ZIP64_EOCD_SIZE, "zip64 end of central directory record");
			if (recadr < 0)
				return;

			bArr = m_bbuf.array();
			if (ZipFuncs.fetch32(bArr, recadr) != ZipConstants.ZIP64_EOCD_SIGNATURE)
				return;
			if (total_disks_no_1 == 0L)
				m_warnings.add(
					"invalid total number of disks (0) in zip64 end of central directory locator");

			// The size field excludes the 12 leading bytes (signature and size field), so 56 - 12
			// = 44 is the smallest valid value.
			final long rec_size_1 = ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_SIZE_OFFS);
			if (rec_size_1 < 44L)
				throw newZip64ECDRFormatError("invalid record size");

			if (ZipFuncs.fetch32(bArr, recadr+ZipConstants.ZIP64_EOCD_THIS_DISK_OFFS) != 0)
				throw newZip64ECDRFormatError("current disk number expected to be zero");
			if (ZipFuncs.fetch32(bArr, recadr+ZipConstants.ZIP64_EOCD_CDIR_DISK_OFFS) != 0)
				throw newZip64ECDRFormatError("central directory disk number expected to be zero");

			final long entryCount_1 = ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_TOTAL_CDIR_ENTRIES_OFFS);
			if (ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_THIS_DISK_CDIR_ENTRIES_OFFS) != entryCount_1)
				throw newZip64ECDRFormatError("entry count mismatch");

			final long cdirSize64 = ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_CDIR_SIZE_OFFS);
			final long cdirOffs64 = ZipFuncs.fetch64(bArr, recadr+ZipConstants.ZIP64_EOCD_CDIR_START_OFFS);

			// Values at or above 2^63 read as negative and are rejected. The directory must end at
			// or before the zip64 record, tested by subtraction so the sum cannot overflow.
			// Example: record at 1000 and size 200 allow offsets up to 800.
			if (cdirSize64 < 0L || cdirOffs64 < 0L || cdirOffs64 > endc4offs - cdirSize64)
				throw newZip64ECDRFormatError(
					"central directory size and offset either invalid or exceeding implementation limits");

			// Each central file header takes at least 46 bytes, so 4600 directory bytes allow at
			// most 100 entries. The int limit keeps the cast below exact.
			if (entryCount_1 < 0L || entryCount_1 > Math.min(cdirSize64 / ZipConstants.CFH_SIZE, Integer.MAX_VALUE))
				throw newZip64ECDRFormatError("entry count invalid or exceeding implementation limit");

			// A 32-bit field that does not hold its placeholder value must agree with the zip64
			// value.
			if (m_entryCount != 0xFFFF && m_entryCount != entryCount_1)
				throw newZip64ECDRFormatError("zip64 entry count mismatch");
			if (m_cdirSize != 0xFFFFFFFFL && m_cdirSize != cdirSize64)
				throw newZip64ECDRFormatError("zip64 central directory size mismatch");
			if (m_cdirOffs != 0xFFFFFFFFL && m_cdirOffs != cdirOffs64)
				throw newZip64ECDRFormatError("zip64 central directory offset mismatch");

			m_entryCount = (int)entryCount_1;
			m_cdirSize = cdirSize64;
			m_cdirOffs = cdirOffs64;
			return;
		}

		// Makes the record at file position 'recpos' available in m_bbuf, reading it if it
		// isn't buffered yet. Returns its buffer address, or -1 if the position is invalid.
		private int fetchRecord(final long recpos, int minlen, final String recordname)
				throws ZipArchiveIOException {
			final ByteBuffer bbuf = m_bbuf;
			long fpos = m_bufFileOffs;
			int bufadr;
			// Already buffered when [recpos, recpos + minlen) lies inside [fpos, fpos + limit).
			if (recpos >= fpos && recpos <= fpos + bbuf.limit() - minlen) {
				// The requested record is present in m_bbuf
				bufadr = (int)(recpos - fpos);
				bbuf.position(bufadr);
			} else if (recpos < 0L || recpos > m_zipFileSize - minlen)
				return -1;
			else {
				// Reload from recpos. minlen (at most 56) always fits the capacity: the capacity
				// is the smaller of the search size and the file size, and recpos <= file size -
				// minlen.
				fpos = recpos;
				// m_bufFileOffs must move with the data so later in-buffer lookups compute the
				// right address.
				m_bufFileOffs = recpos;
				bbuf.clear().limit(minlen);
				try {
					m_channel.position(fpos).read(bbuf);
				} catch (final IOException ioe) {
					throw new ZipArchiveIOException(recordname + ": read error", ioe);
				}
				if (bbuf.remaining() != 0)
					throw new ZipArchiveIOException(recordname + ": short read", null);
				bbuf.flip();
				bufadr = 0;
			}
			return bufadr;
		}

		private ZipFormatException newZip64ECDRFormatError(String errmsg) {
			return new ZipFormatException("zip64 end of central directory record: " + errmsg);
		}
	}

	/**
	 * <tt>Output</tt> is an abstract type for receiving the decoded output of an entry. Used as an
	 * argument of the {@linkplain ZipReader#readEntry(ZipEntry, ZipReader.Output) readEntry}
	 * method.
	 */
	public static abstract class Output {
		/**
		 * Receives data in the form of a <tt>ByteBuffer</tt>. The buffer's mark has no meaning,
		 * and the implementation is free to set or clear it.
		 * 
		 * @param src
		 *            The byte buffer to write data from.
		 *            <p>
		 *            The byte buffer is valid only during the invocation of this method, and the
		 *            implementation is responsible for reading all <tt>src</tt>'s content unless an
		 *            exception is thrown.
		 * 
		 * @throws IOException
		 *             if an I/O error occurs.
		 *             <p>
		 *             If an I/O error occurs then no guarantees are made as to the state of the
		 *             receiving target. In particular, the buffer is not guaranteed to have been
		 *             completely read.
		 */
		public abstract void write(final ByteBuffer src) throws IOException;

		/**
		 * Flushes any remaining data from <tt>src</tt> and performs any concluding operations.
		 * The default implementation just invokes {@link #write}.
		 * 
		 * @param src
		 *            The byte buffer to flush data from.
		 *            <p>
		 *            The byte buffer is valid only during the invocation of this method, and the
		 *            implementation is responsible for reading all <tt>src</tt>'s content unless an
		 *            exception is thrown.
		 * 
		 * @throws IOException
		 *             if an I/O error occurs.
		 * 
		 * @see #write
		 */
		public void flush(final ByteBuffer src) throws IOException {
			write(src);
		}

		protected Output() {
		}
	}

	// Derived Output class, writing to an OutputStream
	private static class StreamOutput extends Output {
		protected final OutputStream m_ostream;

		private boolean m_text;

		private boolean m_trailingCR;

		StreamOutput(final OutputStream init_ostream) {
			this(init_ostream, false);
		}

		StreamOutput(final OutputStream init_ostream, final boolean initIsText) {
			m_ostream = init_ostream;

			m_text = initIsText;
			m_trailingCR = false;
		}

		@Override
		public void write(final ByteBuffer src) throws IOException {
			// src must be array-backed, since its array and offset are used directly.
			final byte[] arr = src.array();
			int off = src.arrayOffset() + src.position();
			final int len = src.remaining();

			if (!m_text)
				m_ostream.write(arr, off, len); // fast, binary mode

			else if (len > 0) {
				// The following text-mode processing replaces the end-of-line codes
				// \r\n and lone \r with \n.
				//
				// To handle \r\n pairs spread over a boundary between two buffers
				// written in succession, the flag m_trailingCR is used to indicate that
				// the previous buffer ended with \r.

				final int maxadr = off + len;

				// If the most recent previous buffer had a '\r' byte at its end, we need to
				// examine the first byte to decide whether there is a pair or not.
				if (m_trailingCR) {
					if (arr[off] == '\n') // previous chunk ends with \r, this one starts with \n
						++off;
					m_trailingCR = false;
				}

				int adr = off; // start address of segment for each _output_ operation
				int ptr = adr;
				while (ptr < maxadr) {
					while (arr[ptr] != '\r')
						if (++ptr >= maxadr)
							break;
					if (ptr > adr)
						m_ostream.write(arr, adr, ptr - adr);
					// At this point, [adr, ptr) has been written.

					if (ptr < maxadr) {
						// The newline is written as soon as '\r' is seen, so a '\r' at the very
						// end of the entry still yields one. m_trailingCR only swallows a
						// following '\n'.
						m_ostream.write('\n');
						// At this point, arr[ptr] == '\r'

						++ptr;
						if (ptr == maxadr)
							m_trailingCR = true;
						else if (arr[ptr] == '\n')
							++ptr;
					}
					adr = ptr;
				}
			}
			// The whole buffer is marked as consumed, as Output requires, in binary mode too.
			src.position(src.limit());
		}

		@Override
		public void flush(final ByteBuffer src) throws IOException {
			write(src);
			m_ostream.flush();
		}
	}

	// Derived StreamOutput class, writing to a ByteArrayOutputStream
	private static class ByteArrayOutput extends StreamOutput {
		ByteArrayOutput(final int size) {
			// readEntry() passes the entry size, so a complete entry fills the buffer exactly and
			// is returned without a copy. Any other length falls back to copying.
			super(new ByteArrayOutputStream(size) {
				// Returns the internal buffer without copying if it is filled exactly
				@Override
				public byte[] toByteArray() {
					final byte[] barr = this.buf;
					return count == barr.length ? barr : super.toByteArray();
				}
			});
		}

		byte[] getByteArray() {
			// May return the stream's internal array; nothing writes to the stream after
			// readEntry() has taken it.
			return ((ByteArrayOutputStream)m_ostream).toByteArray();
		}
	}

	// Derived Output class, writing to a Writer
	private static class WriterOutput extends Output {
		private final Writer m_writer;

		private final CharsetDecoder m_decoder;

		private final CharBuffer m_cbuf;

		private final String m_lineSep;

		private boolean m_trailingCR;

		// default line sep: newline only
		WriterOutput(final Writer init_writer, final CharsetDecoder init_decoder) {
			this(init_writer, init_decoder, "\n");
		}

		WriterOutput(final Writer init_writer, final CharsetDecoder init_decoder,
				final String init_lineSep) {
			if (init_writer == null || init_decoder == null || init_lineSep == null)
				throw new IllegalArgumentException();

			m_writer = init_writer;

			m_decoder = init_decoder;
			m_cbuf = CharBuffer.allocate(4096);

			m_lineSep = init_lineSep;
			m_trailingCR = false;

			// reset() clears any state from earlier use of the decoder. With REPLACE, malformed
			// and unmappable input is never reported, so decode and flush only yield UNDERFLOW or
			// OVERFLOW.
			m_decoder.reset();
			m_decoder.onMalformedInput(CodingErrorAction.REPLACE);
			m_decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		@Override
		public void write(final ByteBuffer src) throws IOException {
			write(src, false); //---> decode() ---> flushCharBuf()
		}

		@Override
		public void flush(final ByteBuffer src) throws IOException {
			write(src, true); //---> decode() ---> flushCharBuf()

			while (true) {
				// The decoder may need several rounds if m_cbuf fills up while flushing.
				final CoderResult result = m_decoder.flush(m_cbuf);

				if (result == CoderResult.UNDERFLOW) {
					flushCharBuf();
					break;
				} else if (result == CoderResult.OVERFLOW) {
					flushCharBuf();
					continue;
				} else throw new RuntimeException("Unexpected decoding result");
			}
		}

		private void write(final ByteBuffer src, final boolean endofInput) throws IOException {
			while (true) {
				final CoderResult result = m_decoder.decode(src, m_cbuf, endofInput);

				// On underflow, src may still hold an incomplete multi-byte sequence. compact() in
				// readMore() moves it to the front so it is completed by the next chunk.
				if (result == CoderResult.UNDERFLOW)
					break;

				if (result == CoderResult.OVERFLOW)
					flushCharBuf();
				else throw new RuntimeException("Unexpected decoding result");
			}
		}

		// Flushes the content of m_cbuf, replacing all occurrences of \r\n, \r, and \n
		// by the line separator passed in at creation, and incrementally writes all
		// charbuf content to m_writer. Upon termination, m_cbuf will contain no
		// content.
		private void flushCharBuf() throws IOException {
			final char[] arr = m_cbuf.array();
			int i0 = m_cbuf.arrayOffset(); // start address for each _output_ write operation
			// m_cbuf stays in fill mode: the chars occupy [arrayOffset, arrayOffset + position)
			// and the buffer is never flipped.
			int i1 = i0 + m_cbuf.position();

			// An empty buffer keeps the pending flag for the next call.
			if (m_trailingCR && i0 < i1) {
				// The most recent previous buffer had a '\r' character at its end, we need to
				// examine the first character to decide whether there is a pair or not.
				if (arr[i0] == '\n') // previous chunk ends with \r, this one starts with \n
					++i0;
				m_trailingCR = false;
			}

			int i2 = i0;
			while (i2 < i1) {
				char c;
				while ((c = arr[i2]) != '\n' && c != '\r')
					if (++i2 >= i1)
						break;

				if (i2 > i0)
					m_writer.write(arr, i0, i2 - i0);

				if (i2 < i1) {
					m_writer.write(m_lineSep);

					// '\r', '\n' and the pair '\r\n' each map to one separator; a pair may be
					// split across two calls.
					if (arr[i2++] == '\r') {
						if (i2 == i1) // the buffer ends at this '\r'
							m_trailingCR = true; // create pending flag for next round
						else if (arr[i2] == '\n') // we have '\r' '\n'
							++i2;
					}
					i0 = i2;
				}
			}
			m_cbuf.clear();
		}
	}

	// ----- Private Data Members

	private SeekableByteChannel m_channel;
	/**
	 * Non-null exactly while an archive is open; open() and close() use it as the open flag.
	 */
	private Cleaner.Cleanable m_openChannel;

	private final ArrayList<ZipEntry> m_entries = new ArrayList<>();

	private final HashMap<String, ZipEntry> m_entryMap = new HashMap<>();

	private final ZipString m_emptyString;

	private long m_zipFileSize;

	private long m_endOfCentralDirOffs;

	private int m_centralDirEntryCount;

	private long m_centralDirSize;

	private long m_centralDirOffs;

	private byte[] m_zipFileComment;

	/**
	 * A soft reference, so the inflate buffer may be reclaimed under memory pressure and is
	 * recreated on demand.
	 */
	private SoftReference<byte[]> m_inflBuffer;

	// ----- Public Constructors

	/**
	 * Default constructor, no zip file. Character set is set to the one commonly used.
	 */
	public ZipReader() {
		this((Charset)null);
	}

	/**
	 * Default constructor, no zip file. Character set set explicitly.
	 * 
	 * @param defaultCharset
	 *            Charset used for zip entries with possibly non-ASCII characters. If
	 *            <tt>null</tt>, the one commonly used is chosen.
	 */
	public ZipReader(final Charset defaultCharset) {
		super(defaultCharset);

		m_emptyString = new ZipString(getCharset(), new byte[0]);
	}

	/**
	 * Creates a ZIP reader based on an already open, seekable byte channel. Reads the central
	 * directory of the archive. Character set is set to the one commonly used.
	 * 
	 * @param seekableByteChannel
	 *            The byte channel to read from. Must have been opened for reading.
	 * @param messages
	 *            A <code>java.util.List&lt;String&gt;</code> receiving messages about non-fatal
	 *            problems detected while reading the archive, if any.
	 * @throws ZipArchiveIOException
	 *             if an I/O error occurred reading the channel.
	 * @throws ZipFormatException
	 *             if the channel data don't match the ZIP file specification.
	 * 
	 * @see ZipException
	 */
	public ZipReader(final SeekableByteChannel seekableByteChannel, final List<String> messages)
			throws ZipArchiveIOException, ZipFormatException {
		this(seekableByteChannel, null, messages);
	}

	/**
	 * Creates a ZIP reader based on an already open, seekable byte channel. Reads the central
	 * directory of the archive.
	 * 
	 * @param seekableByteChannel
	 *            The byte channel to read from. Must have been opened for reading.
	 * @param defaultCharset
	 *            Character set used for zip entries with possibly non-ASCII characters. If
	 *            <tt>null</tt>, the one commonly used is chosen.
	 * @param messages
	 *            A <code>java.util.List&lt;String&gt;</code> receiving messages about non-fatal
	 *            problems detected while reading the archive, if any.
	 * @throws ZipArchiveIOException
	 *             if an I/O error occurred reading the channel.
	 * @throws ZipFormatException
	 *             if the channel data don't match the ZIP file specification.
	 * 
	 * @see ZipException
	 */
	public ZipReader(final SeekableByteChannel seekableByteChannel, final Charset defaultCharset,
			final List<String> messages) throws ZipArchiveIOException, ZipFormatException {
		super(defaultCharset);
		m_channel = seekableByteChannel;

		m_emptyString = new ZipString(getCharset(), new byte[0]);

		// Read ZIP archive directory
		readCentralDirectory(messages);
		// Registered only after the directory was read. If reading throws, the channel is neither
		// registered nor closed here and stays with the caller.
		m_openChannel = CommonCleaner.registerCloseable(this, seekableByteChannel);
	}

	/**
	 * Opens a ZIP archive.
	 * 
	 * @param path
	 *            The path locating the file to read from.
	 *            <p>
	 *            The opened file won't be locked.
	 * @param messages
	 *            A <code>java.util.List&lt;String&gt;</code> receiving messages about non-fatal
	 *            problems detected while reading the archive, if any.
	 * @throws IOException
	 *             if this reader already has a ZIP archive open, or an I/O error occurred reading
	 *             it.
	 * @throws ZipException
	 *             if the file data don't match the ZIP file specification.
	 * 
	 * @see #close()
	 */
	public void open(final Path path, final List<String> messages) throws IOException, ZipException {
		if (m_openChannel != null)
			throw new IOException("ZIP reader already open");

		SeekableByteChannel seekableByteChannel = Files.newByteChannel(path, StandardOpenOption.READ);
		setPath(path);

		try {
			// Store newly opened file
			m_channel = seekableByteChannel;

			// Try decoding ZIP file
			readCentralDirectory(messages);

		} catch (Throwable e) {
			// Cleanup
			Util.gCatchAll(e, seekableByteChannel::close);
			// The channel was never registered with the cleaner, so it is closed in this handler.
			// Fields are reset so the reader stays unopened and open() may be called again.
			m_channel = null;
			m_entries.clear();
			m_entryMap.clear();

			throw e;
		}

		// Registration comes last, so m_openChannel is set only for an archive whose directory was
		// read successfully.
		m_openChannel = CommonCleaner.registerCloseable(this, seekableByteChannel);
	}

	/**
	 * Terminates access to the ZIP archive file opened by this reader. If the object isn't
	 * currently containing an open archive file, then it remains unchanged.
	 * 
	 * @see #open(Path, List)
	 */
	@Override
	public void close() {
		// A second close() finds m_openChannel null and does nothing.
		Cleaner.Cleanable closer = m_openChannel;

		if (closer != null) {
			m_channel = null;
			m_openChannel = null;
			m_entries.clear();
			m_entryMap.clear();

			closer.clean();
		}
	}

	/**
	 * Retrieves a <tt>ZipEntry</tt> of the ZIP archive with the specified filename.
	 * 
	 * @param filename
	 *            The path name of the entry being searched.
	 * @return The <tt>ZipEntry</tt> being searched, or <tt>null</tt> if not present.
	 */
	public ZipEntry getEntry(final String filename) {
		// Also returns null after close(), since the map is cleared then.
		return m_entryMap.get(filename);
	}

	/**
	 * Retrieves all <tt>ZipEntry</tt>'s of the ZIP archive, in the order they appear in the
	 * central directory. Of several entries with identical names only the first is included.
	 * 
	 * @return An unmodifiable list of all <tt>ZipEntry</tt>'s associated with this reader.
	 * 
	 * @see ZipReader#getEntry(String)
	 */
	public List<ZipEntry> getEntries() {
		// A view of m_entries, so it becomes empty after close().
		return Collections.unmodifiableList(m_entries);
	}

	/**
	 * Returns the unencrypted and uncompressed contents of a file in a generic byte array.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * 
	 * @return The file data or <tt>null</tt> if not found.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 */
	public byte[] readEntry(final String filename) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException, ZipEntryIOException {
		final ZipEntry zipEntry = m_entryMap.get(filename);
		return zipEntry == null ? null : readEntry(zipEntry);
	}

	/**
	 * Returns the unencrypted and uncompressed contents of a file in a generic byte array.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * 
	 * @return The file data.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure, or if the entry size doesn't fit into an array.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader.
	 */
	public byte[] readEntry(final ZipEntry entry) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException, ZipEntryIOException {
		checkEntryArgument(entry);

		final long size = entry.getUncompressedSize();
		// The entry must fit one int-indexed array; a negative size is rejected too.
		if (size < 0L || size > Integer.MAX_VALUE)
			throw new ZipFormatException(
					String.format("%s: size %d out of range", entry.getFileName(), size));

		final ByteArrayOutput baos = new ByteArrayOutput((int)size);
		readEntry(entry, baos);
		return baos.getByteArray();
	}

	/**
	 * Writes the unencrypted and uncompressed contents of a file to an output stream, in binary
	 * mode.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @param ostream
	 *            A stream receiving the decoded entry data. Flushed, but not closed upon return.
	 * 
	 * @return <tt>true</tt> on success, <tt>false</tt> if the entry does not exist.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry;
	 * 
	 * @see #readEntry(String, OutputStream, boolean)
	 * @see #getStream(String)
	 */
	public boolean readEntry(final String filename, final OutputStream ostream)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		return readEntry(filename, ostream, false);
	}

	/**
	 * Writes the unencrypted and uncompressed contents of a file to an output stream, in binary
	 * mode.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @param ostream
	 *            A stream receiving the decoded entry data. Flushed, but not closed upon return.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry;
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader.
	 * 
	 * @see #readEntry(ZipEntry, OutputStream, boolean)
	 * @see #getStream(ZipEntry)
	 */
	public void readEntry(final ZipEntry entry, final OutputStream ostream)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		readEntry(entry, ostream, false);
	}

	/**
	 * Extracts a copy of the content of a file within the zip archive to a specific output stream.
	 * The entry is opened, read, and closed.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @param ostream
	 *            A stream receiving the decoded entry data. Flushed, but not closed upon return.
	 * @param isText
	 *            <tt>true</tt> for text mode, which replaces the line ends <tt>"\r\n"</tt> and
	 *            <tt>"\r"</tt> with <tt>"\n"</tt>; <tt>false</tt> for fast, binary-preserving
	 *            operation.
	 * 
	 * @return <tt>true</tt> on success, <tt>false</tt> if the entry does not exist.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry;
	 * 
	 * @see #readEntry(String)
	 * @see #getStream(String)
	 */
	public boolean readEntry(final String filename, final OutputStream ostream, final boolean isText)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		final ZipEntry zipEntry = m_entryMap.get(filename);
		if (zipEntry == null)
			return false;

		readEntry(zipEntry, ostream, isText);
		return true;
	}

	/**
	 * Extracts a copy of the content of a file within the zip archive to a specific output stream.
	 * The entry is opened, read, and closed.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @param ostream
	 *            A stream receiving the decoded entry data. Flushed, but not closed upon return.
	 * @param isText
	 *            <tt>true</tt> for text mode, which replaces the line ends <tt>"\r\n"</tt> and
	 *            <tt>"\r"</tt> with <tt>"\n"</tt>; <tt>false</tt> for fast, binary-preserving
	 *            operation.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry;
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader.
	 * 
	 * @see #readEntry(ZipEntry)
	 * @see #getStream(ZipEntry)
	 */
	public void readEntry(final ZipEntry entry, final OutputStream ostream, final boolean isText)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		checkEntryArgument(entry);
		readEntry(entry, new StreamOutput(ostream, isText));
	}

	/**
	 * Extracts a copy of the content of a file within the zip archive into a specific character
	 * writer. Line ends are written as <tt>"\n"</tt>.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @param writer
	 *            A writer receiving a stream of character data. Not closed upon return.
	 * @param cdec
	 *            Character decoder to be used for mapping bytes to characters.
	 * 
	 * @return <tt>true</tt> on success, <tt>false</tt> if the entry does not exist.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @see #readEntry
	 */
	public boolean readEntry(final String filename, final Writer writer, final CharsetDecoder cdec)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		final ZipEntry zipEntry = m_entryMap.get(filename);
		if (zipEntry == null)
			return false;

		readEntry(zipEntry, writer, cdec);
		return true;
	}

	/**
	 * Extracts a copy of the content of a file within the zip archive into a specific character
	 * writer. Line ends are written as <tt>"\n"</tt>.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @param writer
	 *            A writer receiving a stream of character data. Not closed upon return.
	 * @param cdec
	 *            Character decoder to be used for mapping bytes to characters.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader, or if
	 *             <tt>writer</tt> or <tt>cdec</tt> is <tt>null</tt>.
	 * 
	 * @see #readEntry(ZipEntry)
	 * @see #getStream(ZipEntry)
	 */
	public void readEntry(final ZipEntry entry, final Writer writer, final CharsetDecoder cdec)
			throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException,
			ZipEntryIOException {
		checkEntryArgument(entry);
		readEntry(entry, new WriterOutput(writer, cdec));
	}

	/**
	 * Extracts a copy of the content of a file within the zip archive into a specific character
	 * writer.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @param writer
	 *            A writer receiving a stream of character data. Not closed upon return.
	 * @param cdec
	 *            Character decoder to be used for mapping bytes to characters.
	 * @param lineSep
	 *            Line separator written in place of <tt>"\r\n"</tt>, <tt>"\r"</tt> and
	 *            <tt>"\n"</tt>.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader, or if
	 *             <tt>writer</tt>, <tt>cdec</tt> or <tt>lineSep</tt> is <tt>null</tt>.
	 * 
	 * @see #readEntry(ZipEntry)
	 * @see #getStream(ZipEntry)
	 */
	public void readEntry(final ZipEntry entry, final Writer writer, final CharsetDecoder cdec,
			final String lineSep) throws ZipEntryTypeException, ZipArchiveIOException,
			ZipFormatException, ZipEntryIOException {
		checkEntryArgument(entry);
		readEntry(entry, new WriterOutput(writer, cdec, lineSep));
	}

	/**
	 * Calls back the provided output instance with decoded entry content.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @param output
	 *            The <tt>Output</tt> implementation to call back with decoded output.
	 * 
	 * @return <tt>true</tt> on success, <tt>false</tt> if the entry does not exist.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @see #readEntry(ZipEntry, Output)
	 */
	public boolean readEntry(final String filename, Output output) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException, ZipEntryIOException {
		final ZipEntry zipEntry = m_entryMap.get(filename);
		if (zipEntry == null)
			return false;

		readEntry(zipEntry, output);
		return true;
	}

	/**
	 * Calls back the provided output instance with decoded entry content.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @param output
	 *            The <tt>Output</tt> implementation to call back with decoded output.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while reading the archive file.
	 * @throws ZipFormatException
	 *             upon zip file decoding failure.
	 * @throws ZipEntryIOException
	 *             upon input/output error while reading the entry.
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader.
	 * 
	 * @see #readEntry(ZipEntry)
	 * @see #getStream(ZipEntry)
	 */
	public void readEntry(final ZipEntry entry, final Output output) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException, ZipEntryIOException {
		checkEntryArgument(entry);
		new EntryReader(entry).read(output);
	}

	/**
	 * Return a <tt>ReadableByteChannel</tt> for the specified entry.
	 * <p>
	 * The channel reads from the underlying seekable byte channel of this reader, whose position
	 * must not be modified (directly or implicitly) while reading the entry.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @return A <tt>ReadableByteChannel</tt> for the specified entry, or <tt>null</tt> on failure
	 *         to find it.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while initializing entry stream.
	 * @throws ZipFormatException
	 *             upon zip format error detected upon entry stream setup.
	 * 
	 * @see #getChannel(ZipEntry)
	 */
	public ReadableByteChannel getChannel(final String filename) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException {
		final ZipEntry zipEntry = getEntry(filename);
		return zipEntry != null ? new EntryReader(zipEntry) : null;
	}

	/**
	 * Return a <tt>ReadableByteChannel</tt> for the specified non-<tt>null</tt> entry.
	 * <p>
	 * The channel reads from the underlying seekable byte channel of this reader, whose position
	 * must not be modified (directly or implicitly) while reading the entry.
	 * 
	 * @param entry
	 *            A <tt>ZipEntry</tt> of the zip file being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @return A <tt>ReadableByteChannel</tt> for the specified entry.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while initializing entry stream.
	 * @throws ZipFormatException
	 *             upon zip format error detected upon entry stream setup.
	 * 
	 * @throws NullArgumentException
	 *             if <tt>entry</tt> is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 *             if the entry argument does not originate from this reader.
	 * 
	 * @see #getChannel(String)
	 */
	public ReadableByteChannel getChannel(final ZipEntry entry) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException {
		checkEntryArgument(entry);
		return new EntryReader(entry);
	}

	/**
	 * Returns a new <tt>java.io.InputStream</tt> for reading the decoded entry contents.
	 * <p>
	 * The stream reads from the underlying seekable byte channel of this reader, whose position
	 * must not be modified (directly or implicitly) while reading the entry.
	 * 
	 * @param filename
	 *            The file name of the zip entry being read.
	 * @return A stream (<tt>InputStream</tt> instance) for reading the decoded entry contents, or
	 *         <tt>null</tt> on failure to find the <tt>filename</tt> in the zip directory.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while initializing entry stream.
	 * @throws ZipFormatException
	 *             upon zip format error detected upon entry stream setup.
	 * 
	 * @see #getStream(ZipEntry)
	 */
	public InputStream getStream(final String filename) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException {
		final ZipEntry zipEntry = getEntry(filename);
		return zipEntry != null ? new EntryReader(zipEntry) : null;
	}

	/**
	 * Returns a new <tt>java.io.InputStream</tt> for reading the decoded entry contents.
	 * <p>
	 * The stream reads from the underlying seekable byte channel of this reader, whose position
	 * must not be modified (directly or implicitly) while reading the entry.
	 * 
	 * @param entry
	 *            The zip entry being read.
	 *            <p>
	 *            Entry must not be a directory.
	 *            <p>
	 *            Entry must originate from this reader.
	 * @return A stream (<tt>InputStream</tt> instance) for reading the decoded entry contents.
	 * 
	 * @throws ZipEntryTypeException
	 *             if the entry is a directory.
	 * @throws ZipArchiveIOException
	 *             upon input/output error while initializing entry stream.
	 * @throws ZipFormatException
	 *             upon zip format error detected upon entry stream setup.
	 * 
	 * @see #getStream(String)
	 */
	public InputStream getStream(final ZipEntry entry) throws ZipEntryTypeException,
			ZipArchiveIOException, ZipFormatException {
		checkEntryArgument(entry);
		return new EntryReader(entry);
	}

	/**
	 * Returns <tt>true</tt> if the input at the channel's current position starts with a ZIP
	 * local file header signature. The channel position is restored afterwards.
	 */
	public static boolean isZipStream(final SeekableByteChannel seekablebc) {
		if (seekablebc == null)
			return false;

		try {
			final byte[] b4 = new byte[4];
			ZipFuncs.read(seekablebc, b4);
			// Compares against the four-byte local file header signature.
			final boolean isZip = b4[0] == 0x50 && b4[1] == 0x4B && b4[2] == 3 && b4[3] == 4;
			// Steps back over the 4 bytes read; reached only when the read succeeded.
			seekablebc.position(seekablebc.position() - 4L);

			return isZip;

		} catch (final IOException e) {
			return false;
		}
	}

	ZipString getEmptyString() {
		return m_emptyString;
	}

	// ----- Private Methods

	// throws NullArgumentException or IllegalArgumentException.
	private void checkEntryArgument(final ZipEntry entry) {
		if (entry == null)
			throw new NullArgumentException("entry");
		// An entry from another reader describes another archive; its offsets mean nothing for
		// this reader's channel.
		if (entry.getZipBase() != this)
			throw new IllegalArgumentException("entry: not owned by this ZIP reader");
	}

	// Reads the end of central directory record located near the end of the zip file,
	// then reads the entries of the central directory.
	private void readCentralDirectory(final List<String> messages) throws ZipArchiveIOException,
			ZipFormatException {
		try {
			m_zipFileSize = m_channel.size();
		} catch (final IOException ioe) {
			throw new ZipArchiveIOException("failed to get length of ZIP file", ioe);
		}

		EndOfCentralDirectoryReader eocdReader;
		// A 256-byte tail is searched first, enough for a short comment. Only a ZipFormatException
		// triggers the second search over 65536 bytes, which covers comments up to 65514 bytes
		// (65536 - 22). I/O errors propagate at once, and warnings from the first attempt stay in
		// messages.
		try {
			// Search a small tail of the file first
			eocdReader = new EndOfCentralDirectoryReader(messages, 256);

		} catch (final ZipFormatException zfex) {
			// Search the maximum range allowing for a zip file comment
			eocdReader = new EndOfCentralDirectoryReader(messages, 65536);
		}

		m_centralDirEntryCount = eocdReader.getEntryCount();
		m_centralDirSize = eocdReader.getCentralDirectorySize();
		m_centralDirOffs = eocdReader.getCentralDirectoryOffset();

		// Read file table from central directory
		try {
			m_channel.position(m_centralDirOffs);
		} catch (final IOException ioe) {
			throw new ZipArchiveIOException("can't seek to beginning of central directory", ioe);
		}
		final long fileTableEndAdr = m_centralDirOffs + m_centralDirSize;
		int readEntryCnt = 0;

		// The loop ends only because each header read moves the channel forward. Overshooting the
		// directory end is reported below as a warning, not an error.
		while (getPosition(m_channel) < fileTableEndAdr) {
			final ZipEntry zipEntry = new ZipEntry(this);
			try {
				zipEntry.readCentralFileHeader(m_channel);
			} catch (final ZipException zex) {
				// Cleanup
				m_entries.clear();
				m_entryMap.clear();
				throw zex;
			}

			// Entries with duplicate names are skipped
			if (m_entryMap.putIfAbsent(zipEntry.getFileName(), zipEntry) == null) {
				// Only the first entry of a name is kept and counted, so duplicate names also
				// cause the count warning below.
				m_entries.add(zipEntry);
				++readEntryCnt;
			}
		}

		if (getPosition(m_channel) != fileTableEndAdr)
			messages.add("read beyond end of central directory");

		// A count mismatch is only a warning; the entries read are kept.
		if (readEntryCnt != m_centralDirEntryCount)
			messages.add("central directory entry count mismatch");
	}

	private byte[] getInflateBuffer() {
		if (m_inflBuffer != null) {
			final byte[] buf = m_inflBuffer.get();
			if (buf != null)
				return buf;
		}
		// Allocated when no buffer exists yet or the previous one was reclaimed.
		final byte[] buf = new byte[8192];
		m_inflBuffer = new SoftReference<>(buf);

		return buf;
	}

	private static long getPosition(final SeekableByteChannel seekableByteChannel)
			throws ZipArchiveIOException {
		try {
			return seekableByteChannel.position();
		} catch (final IOException ioex) {
			throw new ZipArchiveIOException("failed to get current ZIP file position", ioex);
		}
	}

	// Zip entry reader, extracting entry data in CRC32-guarded buffers.
	private final class EntryReader extends InputStream implements ReadableByteChannel {
		// If an entry is encrypted, isEncrypted is true and comprSize is, after reading the
		// encryption header, the size of the remaining encrypted data. The raw inflater
		// requires an extra dummy byte at the end of the compressed input, which is
		// appended to inbuf when the last input is fed (comprSize then becomes -1).

		private final ZipEntry entry;

		private final boolean isEncrypted;

		private final boolean isCompressed;

		private long comprSize;

		private long uncomprSize;

		private final long localHdrOffs;

		private final Inflater infl;

		private int crc;

		// inbuf: input buffer
		private final byte[] inbuf;

		// outbuf: the inflate buffer if compressed, inbuf otherwise
		private final byte[] outbuf;

		// 'outbbuf' is bound to outbuf[]
		private final ByteBuffer outbbuf;

		private boolean atEOS;

		private boolean finished;

		/**
		 * Directories are rejected before any I/O. The constructor positions the reader's shared
		 * channel at the entry data, and all later reads continue from the channel's current
		 * position. Another EntryReader or any seek on the channel in between therefore disturbs
		 * this one.
		 */
		EntryReader(final ZipEntry initEntry) throws ZipEntryTypeException, ZipArchiveIOException,
				ZipFormatException {
			// 1. Entry preliminary tasks

			if (!initEntry.isFile())
				throw new ZipEntryTypeException("entry: not a file: " + initEntry.getFileName());

			entry = initEntry;
			isEncrypted = initEntry.isEncrypted();
			isCompressed = initEntry.isCompressed();

			// Store other low level entry data
			comprSize = initEntry.getCompressedSize();
			uncomprSize = initEntry.getUncompressedSize();
			localHdrOffs = initEntry.getLocalHeaderOffset();

			// 2. Seek entry data, verify local file header against the info
			// previously retrieved from the central directory file header

			try {
				m_channel.position(localHdrOffs);
			} catch (final IOException ioe) {
				throw new ZipArchiveIOException(
						String.format("%s: can't seek to local header", initEntry.getFileName()), ioe);
			}

			// Reading continues from where verification leaves the channel: the encryption header,
			// or the entry data, must follow directly.
			initEntry.verifyLocalFileHeader(m_channel);

			// 3. Decrypt the encryption header if encrypted. decrypt must be invoked
			// exactly once for each of the encoded bytes.

			if (isEncrypted) {
				// decrypt() runs over all 12 header bytes only to advance the key state; the
				// decrypted header bytes are not used further here.
				initKeys();
				final byte[] encHdr = new byte[ZipConstants.ENCRYPTION_HEADER_LENGTH];

				// Fail on short entry
				if (comprSize < ZipConstants.ENCRYPTION_HEADER_LENGTH)
					throw new ZipFormatException(
							String.format("%s: no encryption header", initEntry.getFileName()));
				try {
					ZipFuncs.read(m_channel, encHdr);

				} catch (final IOException ioe) {
					throw new ZipArchiveIOException(String.format(
							"%s: input/output error reading encryption header", initEntry.getFileName()),
							ioe);
				}

				// Decrypt
				for (int adr = 0; adr < ZipConstants.ENCRYPTION_HEADER_LENGTH; ++adr)
					decrypt(encHdr[adr]);
				// From here on, comprSize counts only the encrypted entry data, without the
				// 12-byte header.
				comprSize -= ZipConstants.ENCRYPTION_HEADER_LENGTH;
			}

			// Consistency tests
			if (!isCompressed && comprSize != uncomprSize)
				throw new ZipFormatException(
						String.format("%s: un/compressed size mismatch", initEntry.getFileName()));

			// Stored entries carry their data unchanged, which is why both sizes had to match.
			// Inflater(true) decodes raw deflate data without a zlib header or trailer.
			infl = isCompressed ? new Inflater(true) : null;
			// The CRC register starts at all ones and is inverted in finish(), as CRC-32 requires.
			crc = 0xFFFFFFFF;

			// Assign data buffers
			inbuf = getIOBuffer();
			// Stored entries need no second buffer: bytes read into inbuf are returned from the
			// same array.
			outbuf = isCompressed ? getInflateBuffer() : inbuf;

			// Initialize (output) ByteBuffer
			outbbuf = ByteBuffer.wrap(outbuf);
			// An empty output buffer makes the first read call readMore().
			outbbuf.position(outbbuf.limit()); // no old read-ahead available
		}

		// -------- Entry Input Stream

		/**
		 * Reads the next byte of data from this input stream. The value byte is returned as an
		 * <code>int</code> in the range 0 to 255. If no byte is available because the end of the
		 * stream has been reached, the value -1 is returned.
		 * 
		 * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
		 * 
		 * @exception IOException
		 *                if an I/O error occurs.
		 */
		@Override
		public int read() throws IOException {
			// Format errors, including a checksum mismatch found by finish(), reach InputStream
			// callers as an IOException whose message is the archive path.
			try {
				while (true) {
					if (outbbuf.hasRemaining())
						return outbbuf.get() & 0xFF;

					if (!readMore())
						break;
				}

				// readMore() has returned false, indicating end of stream. We must now
				// perform all final tasks to complete the entry. All checks might lead to
				// a ZipFormatException.
				finish();
				return -1;

			} catch (final ZipException zex) {
				throw new IOException(getPath().toString(), zex);
			}
		}

		// This stream is blocking by nature.
		@Override
		public int read(final byte[] b, int off, final int len) throws IOException {
			int cnt;

			if (off < 0 || len < 0 || len > b.length - off)
				throw new IndexOutOfBoundsException();

			try {
				for (cnt = len; cnt != 0;) {
					if (outbbuf.hasRemaining()) {
						final int pSize = Math.min(outbbuf.remaining(), cnt);
						outbbuf.get(b, off, pSize);

						off += pSize;
						cnt -= pSize;
						continue;
					}

					if (!readMore())
						break;
				}

				cnt = len - cnt;

				// A zero-length request returns 0 without finishing. The end-of-entry checks and
				// -1 happen only when a non-empty request gets no bytes.
				if (cnt == 0 && len != 0) {
					// readMore() has returned false, indicating end of stream. We must now
					// perform all final tasks to complete the entry. All checks might lead to
					// a ZipFormatException.
					finish();
					cnt = -1;
				}
			} catch (final ZipException zex) {
				throw new IOException(getPath().toString(), zex);
			}
			return cnt;
		}

		/**
		 * Skips over up to <tt>n</tt> bytes of data from this input stream. Skipping stops early
		 * if the end of the entry is reached.
		 * 
		 * @param n
		 *            The amount of bytes to skip.
		 * 
		 * @return The number of bytes actually skipped, possibly zero.
		 * 
		 * @exception IOException
		 *                If an I/O error occurs.
		 */
		@Override
		public long skip(final long n) throws IOException {
			long cnt = n;
			try {
				while (true) {
					// A zero or negative n skips nothing and returns 0.
					if (cnt <= 0)
						break;

					if (outbbuf.hasRemaining()) {
						// The cast cannot overflow because the minimum is at most
						// outbbuf.remaining(), an int.
						final int pSize = (int)Math.min(outbbuf.remaining(), cnt);
						outbbuf.position(outbbuf.position() + pSize);

						cnt -= pSize;
						continue;
					}

					if (!readMore())
						break;
				}
			} catch (final ZipException zex) {
				throw new IOException(getPath().toString(), zex);
			}
			return n - cnt;
		}

		// returns an upper bound of this stream's remaining size
		@Override
		public int available() {
			// Buffered bytes plus output not yet produced, summed as long and capped at
			// Integer.MAX_VALUE.
			return (int)Math.min(outbbuf.remaining() + uncomprSize, Integer.MAX_VALUE);
		}

		// Reads as much of the remaining entry data as fits into dst.
		@Override
		public int read(final ByteBuffer dst) throws IOException {
			int cnt = -1;
			try {
				cnt = dst.position();
				final ByteBuffer src = outbbuf;

				while (dst.hasRemaining() && (src.hasRemaining() || readMore())) {
					// put(ByteBuffer) fails if src holds more than dst has room for, so the
					// surplus 'off' is hidden by lowering src's limit and restored afterwards.
					// Example: 100 bytes in src and 30 free in dst give off 70; 30 bytes are
					// copied and 70 stay for the next read.
					final int off = src.remaining() - dst.remaining();
					if (off <= 0)
						dst.put(src);
					else {
						src.limit(src.limit() - off);
						dst.put(src);
						src.limit(src.limit() + off);
					}
				}
				cnt = dst.position() - cnt;
				// -1 is returned only when nothing was copied although dst had room; a dst that
				// was already full yields 0.
				if (cnt == 0 && dst.hasRemaining()) {
					finish();
					cnt = -1;
				}
			} catch (final ZipException zex) {
				throw new IOException(getPath().toString(), zex);
			}
			return cnt;
		}

		@Override
		public boolean isOpen() {
			throw new UnsupportedOperationException();
		}

		// Passes the whole entry data to the given output, then completes the entry.
		void read(final Output eSink) throws ZipArchiveIOException, ZipFormatException,
				ZipEntryIOException {
			try {
				// Each write receives outbbuf itself. Bytes an Output leaves unread are kept by
				// compact() in readMore() and offered again with the next chunk.
				while (readMore2())
					eSink.write(outbbuf);
				// After the last chunk, flush gets whatever the final write left over, so
				// WriterOutput can decode it as end of input.
				eSink.flush(outbbuf);

			} catch (final IOException zex) {
				throw new ZipEntryIOException(entry, zex);
			}
			// Size and checksum checks run only after all data have been handed to the output. A
			// failing entry has therefore already been written in full.
			finish();
		}

		private boolean readMore2() throws ZipArchiveIOException, ZipFormatException {
			try {
				return readMore();

			} catch (final IOException ioex) {
				throw new ZipArchiveIOException(
						String.format("%s: input/output error", entry.getFileName()), ioex);
			}
		}

		// Reads more decrypted, decompressed data. Returns true if more data are available,
		// false otherwise.
		private boolean readMore() throws IOException, ZipFormatException {
			// Return false at soonest if the entire entry has been read
			if (atEOS)
				return false;
			// For compressed entries, reaching the declared size is not enough: the inflater must
			// also have seen the end of the deflate stream. So one more round may run with no
			// output expected.
			if (uncomprSize == 0 && (infl == null || infl.finished())) {
				atEOS = true;
				return false;
			}

			// Move unread output to the buffer start
			outbbuf.compact();
			final int mode = outbbuf.position();

			// Start address of input: the inflater takes its input from the buffer start,
			// stored data are read directly behind the unread output in the shared buffer.
			final int ibuf_adr = infl != null ? 0 : mode;

			// End address of input
			int ibuf_end = 0;

			// Compressed input is refilled only once the inflater reports needsInput(), because
			// inbuf is overwritten from index 0. comprSize -1 means the dummy byte has already
			// been fed, so nothing more is read. Stored entries are refilled while any entry bytes
			// remain.
			if (infl != null ? infl.needsInput() && comprSize > -1 : comprSize > 0) {
				// Fill input buffer, but don't read beyond the entry data
				int p1 = inbuf.length - ibuf_adr;
				if (p1 > comprSize)
					p1 = (int)comprSize;

				// p1 is 0 when the compressed bytes are used up but the dummy byte still has to be
				// appended.
				if (p1 != 0) {
					ZipFuncs.read(m_channel, inbuf, ibuf_adr, p1);
					comprSize -= p1;
					ibuf_end = ibuf_adr + p1;

					// Decode buffered input bytes in place
					if (isEncrypted)
						for (int p2 = ibuf_adr; p2 < ibuf_end; ++p2)
							inbuf[p2] = decrypt(inbuf[p2]);
				}

				if (infl != null) {
					// If inbuf is full, the dummy byte is put off to the next round. With N bytes
					// of capacity and exactly N left, this round fills inbuf and leaves comprSize
					// at 0. The next call then reads nothing (p1 == 0) and feeds the dummy byte
					// alone at index 0.
					if (comprSize == 0 && ibuf_end < inbuf.length) {
						// Capacity available, append the dummy byte for the raw inflater
						inbuf[ibuf_end++] = 0;
						--comprSize;
					}
					infl.setInput(inbuf, 0, ibuf_end);
				}
			}

			// Inflate/copy
			int cnt;

			if (infl == null)
				cnt = ibuf_end - ibuf_adr;
			else {
				// inflate() may return 0 while it waits for more input; readMore() still returns
				// true then, and every caller simply calls again.
				try {
					// Decompress as much as possible
					cnt = infl.inflate(outbuf, mode, outbuf.length - mode);
				} catch (final DataFormatException dfe) {
					throw new ZipFormatException(
							String.format("%s: bad compressed data", entry.getFileName()), dfe);
				}

				// Validate result
				if (cnt < uncomprSize && infl.finished())
					throw new ZipFormatException(String.format(
							"%s: unexpected end of compressed data stream", entry.getFileName()));
				// uncomprSize counts the output still expected, so producing more than that
				// exceeds the header size. The test above catches the opposite case: a stream that
				// ended before the declared size.
				if (cnt > uncomprSize) {
					throw new ZipFormatException(String.format(
							"%s: uncompressed size doesn't match file header", entry.getFileName()));
				}
				// No output, no more input to feed and the stream is not finished: it cannot
				// make progress.
				if (cnt == 0 && !infl.finished() && mode < outbuf.length
						&& (infl.needsDictionary() || infl.needsInput() && comprSize < 0))
					throw new ZipFormatException(String.format(
							"%s: unexpected end of compressed data stream", entry.getFileName()));
			}

			// Update remaining uncompressed size and crc
			uncomprSize -= cnt;
			// Only the new range [mode, mode + cnt) is added to the CRC; bytes carried over by
			// compact() were counted when they were produced.
			crc = ZipFuncs.crc32(crc, outbuf, mode, cnt);

			// Position 0 makes the carried-over bytes come out before the new ones.
			outbbuf.position(0);
			outbbuf.limit(mode + cnt);

			return true;
		}

		private void finish() throws ZipFormatException {
			// Guarded so the end-of-entry checks run once. finished is set before any check can
			// throw, so only the first call reports a failure.
			if (!finished) {
				finished = true;

				crc ^= 0xFFFFFFFF;

				if (infl != null) {
					// Any compressed input left over, apart from the dummy byte, is an error
					if (comprSize + infl.getRemaining() > 0) {
						throw new ZipFormatException(String.format(
								"%s: extra bytes after compressed data", entry.getFileName()));
					}
					// end() releases the inflater's native resources; this is reached only after
					// the trailing-input check passed.
					infl.end();
				}

				if (entry.getCRC32() != crc) {
					throw new ZipFormatException(
							String.format("%s: checksum mismatch", entry.getFileName()));
				}
			}
		}
	}
}
