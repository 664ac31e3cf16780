/*
 * Writes a ZIP archive sequentially to a stream, file or channel through a ZipFileWriter. Each
 * entry is validated, registered under its encoded name to reject duplicates, appended to
 * m_entries and given a local file header. File entries then stream their data through
 * EntryDataInputStream, which counts, checksums and optionally deflates it; the data is optionally
 * encrypted byte by byte, and the local header is updated with the measured values. finish writes
 * a central file header for every entry in insertion order, the Zip64 end records when needed, and
 * the end of central directory record with the archive comment; close calls finish and then closes
 * the writer once.
 */
package egr.generic.zip;

import egr.epr.CRC32;
import egr.generic.NullArgumentException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;

public final class ZipWriter
extends ZipBase
implements AutoCloseable
{
	// ==============================================================================================
	//      Attributes
	// ==============================================================================================

	private final ArrayList<ZipEntry>        m_entries  = new ArrayList<>();
	/**
	 * Keyed by encoded name, so two names are duplicates when their bytes and charset match, not
	 * their Java strings; m_entries keeps write order for the central directory.
	 */
	private final HashMap<ZipString,ZipEntry> m_entryMap = new HashMap<>();

	/**
	 * Receives every byte of the archive; its stream size supplies the offsets recorded in the
	 * central directory.
	 */
	private ZipFileWriter m_writer;
	/**
	 * Returned by getDefaultCompressionLevel; every constructor starts it at NO_COMPRESSION.
	 */
	private int           m_comprLevel;
	/**
	 * Stays null until setZipFileComment; when set, its bytes follow the end of central directory
	 * record.
	 */
	private ZipString     m_zipFileComment;
	/**
	 * Ensures the central directory is written only once, however often finish and close are
	 * called.
	 */
	private boolean       m_finished;
	private boolean       m_closed;

	// ==============================================================================================
	//      Con-/Destructors
	// ==============================================================================================

	public ZipWriter(OutputStream out)
	{ this(null, out); }

	// ----------------------------------------------------------------------------------------------

	public ZipWriter(Charset charset, OutputStream out)
	{
		super(charset);

		if(out == null)
			throw new NullArgumentException("ostream");

		// New writers store entries uncompressed until a compression setting is changed.
		m_comprLevel = Deflater.NO_COMPRESSION;
		m_writer     = ZipFileWriter.getInstance(out);
	}

	// ----------------------------------------------------------------------------------------------

	public ZipWriter(RandomAccessFile raf)
	{ this(null, raf); }

	// ----------------------------------------------------------------------------------------------

	public ZipWriter(Charset charset, RandomAccessFile raf)
	{
		super(charset);

		if(raf == null)
			throw new NullArgumentException("file");

		m_comprLevel = Deflater.NO_COMPRESSION;
		m_writer     = ZipFileWriter.getInstance(raf);
	}

	// ----------------------------------------------------------------------------------------------

	public ZipWriter(SeekableByteChannel channel)
	{ this(null, channel); }

	// ----------------------------------------------------------------------------------------------

	public ZipWriter(Charset charset, SeekableByteChannel channel)
	{
		super(charset);

		if(channel == null)
			throw new NullArgumentException("channel");

		m_comprLevel = Deflater.NO_COMPRESSION;
		m_writer     = ZipFileWriter.getInstance(channel);
	}

	// ==============================================================================================
	//      close()                                                             AutoCloseable
	// ==============================================================================================

	@Override
	public void close()
	throws ZipArchiveIOException, ZipFormatException
	{
		// finish does its work only on the first call; if it throws, the writer is not closed
		// here.
		finish();

		if(!m_closed)
		{
			m_closed = true;

			try
			{ m_writer.close(); }
			catch(IOException ex)
			{ throw new ZipArchiveIOException("close failed", ex); }
		}
	}

	// ==============================================================================================
	//      Public Methods
	// ==============================================================================================

	public void setDefaultCompression(boolean enable)
	{ m_comprLevel = enable ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION; }

	// ----------------------------------------------------------------------------------------------

	public boolean getDefaultCompression()
	{ return m_comprLevel != Deflater.NO_COMPRESSION; }

	// ----------------------------------------------------------------------------------------------

	public void setDefaultCompressionLevel(int level)
	{
		// Accepts 0 through 9 or DEFAULT_COMPRESSION (-1); e.g. 10 or -2 are rejected.
		if((level < Deflater.NO_COMPRESSION || level > Deflater.BEST_COMPRESSION) && level != Deflater.DEFAULT_COMPRESSION)
			throw new IllegalArgumentException("level: compression level out of range");

		m_comprLevel = level;
	}

	// ----------------------------------------------------------------------------------------------

	@Override
	public int getDefaultCompressionLevel()
	{ return m_comprLevel; }

	// ----------------------------------------------------------------------------------------------

	public void finish()
	throws ZipArchiveIOException, ZipFormatException
	{
		if(!m_finished)
		{
			// The flag is set before writing, so a second call after a failure does not append
			// another central directory.
			m_finished = true;

			writeCentralDirectory();

			// Only flushes; closing the underlying writer is left to close.
			try
			{ m_writer.flush(); }
			catch(IOException ex)
			{ throw new ZipArchiveIOException("flush failed", ex); }
		}
	}

	// ----------------------------------------------------------------------------------------------

	public ZipEntry newZipEntry(String fileName)
	throws ZipEntryNameException
	{ return newZipEntry(fileName, null); }

	// ----------------------------------------------------------------------------------------------

	public ZipEntry newZipEntry(String fileName, ZipEntry.Type type)
	throws ZipEntryNameException
	{ return new ZipEntry(this, fileName, type); }

	// ----------------------------------------------------------------------------------------------

	public void writeFile(String fileName, byte[] data, int off, int len)
	throws ZipEntryNameException, ZipFormatException, ZipArchiveIOException
	{
		try
		{ writeFile(fileName, new ByteArrayInputStream(data, off, len)); }
		catch(ZipEntryIOException ex)
		{
			// reading from a `ByteArrayInputStream' never throws an IO-exception

			throw new RuntimeException("unexpected IO-exception", ex);
		}
	}

	// ----------------------------------------------------------------------------------------------

	public void writeFile(String fileName, InputStream istream)
	throws ZipEntryNameException, ZipFormatException, ZipArchiveIOException, ZipEntryIOException
	{
		// Entries created here are always file entries, and they are marked encrypted whenever the
		// writer has a password.
		final ZipEntry entry = newZipEntry(fileName, ZipEntry.Type.File);

		if(hasPassword())
			entry.setEncrypted();

		writeEntry(entry, istream);
	}

	// ----------------------------------------------------------------------------------------------

	public void writeEntry(ZipEntry entry)
	throws ZipEntryNameException, ZipFormatException, ZipArchiveIOException
	{
		// This overload takes no data stream, so only directory entries are accepted.
		checkEntryArgument(entry);

		if(entry.isFile())
			throw new IllegalArgumentException("entry: must not be a file entry");

		if(!entry.isDirectory())
			throw new IllegalArgumentException("entry: unknown type of ZIP entry");

		entry.validate();

		// putIfAbsent registers the name and detects a duplicate in one step; on a duplicate
		// nothing is added to m_entries or written.
		if(m_entryMap.putIfAbsent(entry.getEncodedFileName(), entry) != null)
			throw new ZipEntryNameException("duplicate entry name: %s", entry.getFileName());

		m_entries.add(entry);

		// A directory entry carries no data, so its local header completes it.
		entry.writeLocalFileHeader(m_writer);
	}

	// ----------------------------------------------------------------------------------------------
	// Writes the local file header of `entry', followed by the (optionally compressed and
	// encrypted) data of `istream' for file entries, and then updates the local file header.

	public void writeEntry(ZipEntry entry, InputStream istream)
	throws ZipEntryNameException, ZipFormatException, ZipArchiveIOException, ZipEntryIOException
	{
		checkEntryArgument(entry);

		// Directory entries may pass a null stream; file entries must supply one.
		if(entry.isFile() && istream == null)
			throw new NullArgumentException("istream");

		// validate `entry' before writing it.

		entry.validate();

		if(m_entryMap.putIfAbsent(entry.getEncodedFileName(), entry) != null)
			throw new ZipEntryNameException("duplicate entry name: %s", entry.getFileName());

		// add `entry' to entry-list.

		m_entries.add(entry);

		// write local-file-header.

		entry.writeLocalFileHeader(m_writer);

		// Non-file entries end after the header, and istream is not read.
		if(!entry.isFile())
			return;

		if(entry.isEncrypted())
			// encrypted entries are written with a data descriptor
			entry.setHasDataDescriptor();

		// The entry's level decides whether EntryDataInputStream deflates the data.
		final int comprLevel = entry.getCompressionLevel();

		// 1. data

		try(final EntryDataInputStream istream1 = new EntryDataInputStream(istream, comprLevel))
		{
			// enter data encryption

			if(entry.isEncrypted())
			{
				// create encryption header (12 bytes)

				final byte[] encHdr = new byte[ZipConstants.ENCRYPTION_HEADER_LENGTH];

				// The header starts as random bytes; its last byte is replaced by the high byte of
				// the entry's MS-DOS time, which a reader can use to check the password.
				new SecureRandom().nextBytes(encHdr);
				encHdr[encHdr.length - 1] = (byte) (entry.getMSDosTime() >> 8);

				// encrypt encryption header

				initKeys();

				// initKeys runs once per entry before the header is encrypted; the same encrypt
				// sequence then continues over the data bytes, so header and data must be
				// encrypted in this order.
				for(int pos = 0, end = encHdr.length; pos < end; ++pos)
					encHdr[pos] = encrypt(encHdr[pos]);

				// write encryption header

				m_writer.append(encHdr);
			}

			// copy data into `m_writer'

			final byte[] buf = getIOBuffer();

			while(true)
			{
				// Yields deflated bytes when compressing and raw bytes otherwise; -1 appears only
				// once all input is consumed and the deflater has finished.
				final int dataLen = istream1.read(buf);
				if(dataLen < 0)
					break;

				if(entry.isEncrypted())
					// encrypt data
					for(int pos = 0; pos < dataLen; ++pos)
						buf[pos] = encrypt(buf[pos]);

				// Write failures here are reported as ZipArchiveIOException, while read failures
				// from istream reach the outer catch as ZipEntryIOException.
				try
				{
					m_writer.append(buf, 0, dataLen);
				}
				catch(IOException ex)
				{
					throw new ZipArchiveIOException("input/output error writing to zip file", ex);
				}
			}

			// 2. update `entry'

			// `istream1' has reached its EOF - we can set the attributes of `entry'

			entry.setCRC32(istream1.getCRC32());
			// CRC and sizes are known only after the data has been copied, which is why the local
			// header is updated afterwards.
			entry.setUncompressedSize(istream1.getUncompressedSize());
			// The compressed size includes the encryption header, e.g. 1000 deflated bytes in an
			// encrypted entry give 1012.
			entry.setCompressedSize((entry.isEncrypted() ? ZipConstants.ENCRYPTION_HEADER_LENGTH : 0) + istream1.getCompressedSize());

			// A value set explicitly by the caller takes precedence over the measured one.
			if(!entry.isAsciiSet())
				entry.setAscii(istream1.isAscii());
		}
		catch(IOException ex)
		{
			throw new ZipEntryIOException(entry, ex);
		}

		// 3. update local-file-header (sizes)

		entry.updateLocalFileHeader(m_writer);
	}

	// ----------------------------------------------------------------------------------------------

	public void setZipFileComment(String comment)
	throws ZipFormatException
	{
		if(comment == null)
			throw new NullArgumentException("comment");

		final ZipString zipComment = new ZipString(getCharset(), comment);

		// The length is counted in bytes of the writer's charset and must fit the 16-bit comment
		// length field of the end record.
		if(zipComment.length() > 0xFFFF)
			throw new ZipFormatException("ZIP file comment exceeds maximum length");

		m_zipFileComment = zipComment;
	}

	// ==============================================================================================

	public String getZipFileComment()
	{ return m_zipFileComment != null ? m_zipFileComment.toString() : ""; }

	// ==============================================================================================
	//      Helper Methods
	// ==============================================================================================

	private void checkEntryArgument(ZipEntry entry)
	{
		if(entry == null)
			throw new NullArgumentException("entry");

		// The entry must have been created for this writer, e.g. by newZipEntry.
		if(entry.getZipBase() != this)
			throw new IllegalArgumentException("entry: not owned by this ZIP writer");
	}

	// ==============================================================================================

	private void writeCentralDirectory()
	throws ZipFormatException, ZipArchiveIOException
	{
		// Without Zip64 support, the 32-bit offset and size limits and the 16-bit entry count
		// limit are hard errors.
		final boolean useZip64 = largeArchiveSupport();

		// The central directory begins at the current end of the written data.
		final long cdOffset = m_writer.getStreamSize();

		if(!useZip64 && cdOffset > 0xFFFFFFFFL)
			throw new ZipFormatException("begin of central directory exceeds 4 gbyte limit");

		final int entryCnt = m_entries.size();
		if(!useZip64 && entryCnt > 0xFFFF)
			throw new ZipFormatException("ZIP file has more than 65535 entries");

		// Central headers follow insertion order, which is the order the entries were written.
		for(ZipEntry entry : m_entries)
			entry.writeCentralFileHeader(m_writer);

		final long streamSize1 = m_writer.getStreamSize();

		final long cdSize = streamSize1 - cdOffset;
		if(!useZip64 && cdSize > 0xFFFFFFFFL)
			throw new ZipFormatException("size of central directory exceeds 4 gbyte limit");

		// Zip64 records are written only when a value reaches 0xFFFF or 0xFFFFFFFF; those values
		// in the classic fields tell readers to consult the Zip64 record, hence >= rather than >.
		// For example, exactly 65535 entries already trigger it.
		if(useZip64 && (entryCnt >= 0xFFFF || cdSize >= 0xFFFFFFFFL || cdOffset >= 0xFFFFFFFFL))
		{
			// The offset is captured before the record is written, so the locator points at the
			// record's start.
			final long zipTail64Offset = m_writer.getStreamSize();

			writeZip64EndOfCentralDirectoryRecord(entryCnt, cdSize, cdOffset);

			writeZip64EndOfCentralDirectoryLocator(zipTail64Offset);
		}

		{
			final byte[] buffer = new byte[ZipConstants.EOCD_SIZE];

			ZipFuncs.store32(buffer, 0, ZipConstants.EOCD_SIGNATURE);  // signature
			ZipFuncs.store16(buffer, ZipConstants.EOCD_THIS_DISK_OFFS, 0);  // disknum
			ZipFuncs.store16(buffer, ZipConstants.EOCD_CDIR_DISK_OFFS, 0);  // disk number with central directory
			// Values are clamped to the field width, e.g. 70000 entries are stored as 0xFFFF while
			// the real count goes into the Zip64 record.
			ZipFuncs.store16(buffer, ZipConstants.EOCD_THIS_DISK_CDIR_ENTRIES_OFFS, Math.min(entryCnt, 0xFFFF));
			ZipFuncs.store16(buffer, ZipConstants.EOCD_TOTAL_CDIR_ENTRIES_OFFS, Math.min(entryCnt, 0xFFFF));
			ZipFuncs.store32(buffer, ZipConstants.EOCD_CDIR_SIZE_OFFS, Math.min(cdSize, 0xFFFFFFFFL));
			ZipFuncs.store32(buffer, ZipConstants.EOCD_CDIR_START_OFFS, Math.min(cdOffset, 0xFFFFFFFFL));
			// setZipFileComment keeps this length at or below 0xFFFF.
			ZipFuncs.store16(buffer, ZipConstants.EOCD_COMMENT_LENGTH_OFFS, m_zipFileComment != null ? m_zipFileComment.length() : 0);

			try
			{
				m_writer.append(buffer);

				// The comment bytes follow the fixed-size end record directly.
				if(m_zipFileComment != null)
					m_zipFileComment.appendTo(m_writer);
			}
			catch(IOException ex)
			{
				throw new ZipArchiveIOException("input/output error writing end of central directory record", ex);
			}
		}
	}

	// ==============================================================================================

	private void writeZip64EndOfCentralDirectoryRecord(int entryCnt, long cdSize, long cdOffset)
	throws ZipArchiveIOException
	{
		final byte[] buffer = new byte[ZipConstants.ZIP64_EOCD_SIZE];

		ZipFuncs.store32(buffer, 0, ZipConstants.ZIP64_EOCD_SIGNATURE);  // signature
		// 44 is the length of the record that follows the signature and this size field.
		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_SIZE_OFFS, 44L);
		ZipFuncs.store16(buffer, ZipConstants.ZIP64_EOCD_VERSION_MADE_BY_OFFS, 0x1E);  // version made by
		ZipFuncs.store16(buffer, ZipConstants.ZIP64_EOCD_VERSION_NEEDED_OFFS, 45);  // version needed to extract

		ZipFuncs.store32(buffer, ZipConstants.ZIP64_EOCD_THIS_DISK_OFFS, 0);       // disknum
		ZipFuncs.store32(buffer, ZipConstants.ZIP64_EOCD_CDIR_DISK_OFFS, 0);       // disknum_cd

		// Full 64-bit values, not clamped as in the classic end record.
		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_THIS_DISK_CDIR_ENTRIES_OFFS, entryCnt);
		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_TOTAL_CDIR_ENTRIES_OFFS, entryCnt);

		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_CDIR_SIZE_OFFS, cdSize);
		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_CDIR_START_OFFS, cdOffset);

		try
		{ m_writer.append(buffer); }
		catch(IOException ex)
		{ throw new ZipArchiveIOException("input/output error writing zip64 end of central directory record", ex); }
	}

	// ==============================================================================================

	private void writeZip64EndOfCentralDirectoryLocator(long offset)
	throws ZipArchiveIOException
	{
		final byte[] buffer = new byte[ZipConstants.ZIP64_EOCD_LOC_SIZE];

		ZipFuncs.store32(buffer, 0, ZipConstants.ZIP64_EOCD_LOC_SIGNATURE);  // signature
		ZipFuncs.store32(buffer, ZipConstants.ZIP64_EOCD_LOC_ZIP64_EOCD_DISK_OFFS, 0);           // disknum
		ZipFuncs.store64(buffer, ZipConstants.ZIP64_EOCD_LOC_ZIP64_EOCD_START_OFFS, offset);
		// The archive is always written as a single disk.
		ZipFuncs.store32(buffer, ZipConstants.ZIP64_EOCD_LOC_TOTAL_DISKS_OFFS, 1);           // total number of disks in the zip

		try
		{ m_writer.append(buffer); }
		catch(IOException ex)
		{ throw new ZipArchiveIOException("input/output error writing zip64 end of central directory locator", ex); }
	}

	// ==============================================================================================
	//      EntryDataInputStream                                                           Private
	// ==============================================================================================

	private static final class EntryDataInputStream
	extends FilterInputStream
	{
		// ==== Con-/Destructors ========================================================================

		EntryDataInputStream(InputStream istream, int comprLevel)
		{
			// super must run first, so the null check follows it.
			super(istream);

			if(istream == null)
				throw new NullArgumentException("wrapped");

			// Same accepted range as setDefaultCompressionLevel.
			if((comprLevel < Deflater.NO_COMPRESSION || comprLevel > Deflater.BEST_COMPRESSION) && comprLevel != Deflater.DEFAULT_COMPRESSION)
				throw new IllegalArgumentException("comprLevel: out of range");

			if(comprLevel == Deflater.NO_COMPRESSION)
			{
				m_deflater = null;
				m_buf      = null;
			}
			else
			{
				// nowrap true produces raw deflate data without a zlib header or checksum; the CRC
				// is computed separately in readMore, and input is read in 512-byte chunks.
				m_deflater = new Deflater(comprLevel, true);
				m_buf      = new byte[512];
			}
			m_uncomprSize = 0;
			m_crc         = new CRC32();
			m_ascii       = 0;
		}

		// ==== close() =================================================================================

		@Override
		public void close()
		throws IOException
		{
			// Sets in to null without closing the wrapped stream, so the caller keeps ownership of
			// istream; the deflater is ended to release its native resources, and a second close
			// does nothing.
			if(in != null)
			{
				in = null;

				if(m_deflater != null)
					m_deflater.end();
			}
		}

		// ==== available() =============================================================================

		@Override
		public int available()
		throws IOException
		{
			if(in == null)
				throw new IOException("stream closed");

			if(m_deflater == null)
				return super.available();

			// While compressing, the amount of output is not known in advance, so 1 is reported
			// until the deflater has finished.
			return m_deflater.finished() ? 0 : 1;
		}

		// ==== read() ==================================================================================

		@Override
		public int read()
		throws IOException
		{
			byte[] buf = m_buf1;
			if(buf == null)
				m_buf1 = buf = new byte[1];

			// Masking to 0..255 keeps a byte of 0x80 or above from being mistaken for end of
			// stream.
			return read(buf, 0, 1) <= 0 ? -1 : buf[0] & 0xFF;
		}

		// ==== read(byte[], int, int) ==================================================================

		@Override
		public int read(byte[] buf, int off, int len)
		throws IOException
		{
			if(in == null)
				throw new IOException("stream closed");

			// Without compression, reads pass straight through but are still counted by readMore.
			if(m_deflater == null)
				return readMore(buf, off, len);

			if(off < 0 || len < 0 || len > buf.length - off)
				throw new IndexOutOfBoundsException();

			if(len == 0)
				return 0;

			final int off0 = off;

			while(len > 0 && !m_deflater.finished())
			{
				if(m_deflater.needsInput())
				{
					// Up to 512 raw bytes are read when the deflater needs input; end of input
					// calls finish so the remaining compressed bytes are emitted, and a read of
					// zero bytes just loops again.
					final int inLen = readMore(m_buf, 0, m_buf.length);

					if(inLen < 0)
						m_deflater.finish();
					else if(inLen > 0)
						m_deflater.setInput(m_buf, 0, inLen);
				}

				final int outLen = m_deflater.deflate(buf, off, len);

				off += outLen;
				len -= outLen;
			}

			int     res = off - off0;
			// -1 is returned only when this call produced nothing and the deflater has finished;
			// e.g. the call that returns the last compressed bytes is followed by one that returns
			// -1.
			if(res == 0 && m_deflater.finished())
				res = -1;

			return res;
		}

		// ==== skip(long) ==============================================================================

		@Override
		public long skip(long n)
		throws IOException
		{ throw new IOException("skip not supported"); }

		// ==== mark(int) ===============================================================================

		@Override
		public void mark(int readlimit)
		{}

		// ==== reset() =================================================================================

		@Override
		public void reset()
		throws IOException
		{ throw new IOException("mark/reset not supported"); }

		// ==== markSupported() =========================================================================

		@Override
		public boolean markSupported()
		{ return false; }

		// ==============================================================================================

		long getUncompressedSize()
		{ return m_uncomprSize; }

		// ----------------------------------------------------------------------------------------------

		long getCompressedSize()
		{ return m_deflater != null ? m_deflater.getBytesWritten() : m_uncomprSize; }

		// ----------------------------------------------------------------------------------------------

		int getCRC32()
		{ return (int) m_crc.getValue(); }

		// ----------------------------------------------------------------------------------------------

		boolean isAscii()
		{ return m_ascii + (m_ascii >>> 2) > m_uncomprSize; }

		// ==============================================================================================

		private int readMore(byte[] buf, int off, int len)
		throws IOException
		{
			// Counting happens here, so size, CRC and the ASCII count cover the uncompressed data
			// in both modes.
			int size = super.read(buf, off, len);
			if(size > 0)
			{
				m_uncomprSize += size;
				// The CRC covers the uncompressed bytes; getCRC32 returns its low 32 bits as an
				// int.
				m_crc.update(buf, off, size);

				// compute ascii-level

				for(int pos = off, end = off + size; pos < end; ++pos)
					if(buf[pos] >= 0)
						++m_ascii;
			}
			return size;
		}

		// ==== ATTRIBUTES ==============================================================================

		private final Deflater    m_deflater;
		private final byte[]      m_buf;
		/**
		 * Allocated on the first single-byte read() and reused afterwards.
		 */
		private       byte[]      m_buf1;
		/**
		 * Raw bytes read from the wrapped stream; it also serves as the compressed size when no
		 * deflater is used.
		 */
		private       long        m_uncomprSize;
		private final CRC32       m_crc;
		/**
		 * Counts bytes below 0x80; isAscii is true when m_ascii + m_ascii/4 exceeds the total,
		 * i.e. more than 80% of bytes. For 100 bytes, 81 gives 101 > 100 (true) and 80 gives 100
		 * (false); empty data gives false.
		 */
		private       long        m_ascii;
	} // end of EntryDataInputStream
}
