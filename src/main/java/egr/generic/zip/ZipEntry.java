package egr.generic.zip;

import egr.generic.DateTime;
import egr.generic.DateTimeKind;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Represents an entry in a ZIP archive.
 */
public final class ZipEntry {
	private final ZipBase m_zipBase;
	private DateTime m_modTime;
	private int m_crc32;
	private long m_comprSize;
	private long m_uncomprSize;
	private long m_localHdrOffs;

	/**
	 * The encoded filename.
	 */
	private ZipString m_fileName;

	/**
	 * The encoded comment, if any.
	 */
	private ZipString m_comment;

	private boolean m_encrypted;
	private byte m_comprLevel;
	private Type m_type;
	private boolean m_hasDataDescriptor;
	private Boolean m_ascii;
	private String m_notSupported;

	ZipEntry(ZipReader reader) {
		// The name starts empty and is filled in by readCentralFileHeader.
		this(reader, reader.getEmptyString());
	}
	ZipEntry(ZipWriter writer, String name, Type type) throws ZipEntryNameException {
		this(writer, normalizeName(writer, name));
		m_modTime = writer.getDefaultModificationTime();
		m_comprLevel = (byte)writer.getDefaultCompressionLevel();
		m_type = type;
	}
	private ZipEntry(ZipBase zipBase, ZipString fileName) {
		if (zipBase == null) {
			throw new NullArgumentException("zipBase");
		}
		m_zipBase = zipBase;
		m_fileName = fileName;
		m_notSupported = "";
	}

	/**
	 * Gets the time of last modification (equivalent to mtime in Unix).
	 */
	public DateTime getModificationTime() {
		return m_modTime;
	}

	/**
	 * Sets the time of last modification (equivalent to mtime in Unix).
	 */
	public ZipEntry setModificationTime(DateTime modTime) {
		if (modTime == null) {
			throw new NullArgumentException("modTime");
		}
		m_modTime = modTime;
		return this;
	}

	/**
	 * Gets the CRC-32 stored for the ZIP entry.
	 */
	public int getCRC32() {
		return m_crc32;
	}
	void setCRC32(int value) {
		m_crc32 = value;
	}

	/**
	 * Gets the compressed size for the ZIP entry when stored
	 * in the ZIP archive.
	 */
	public long getCompressedSize() {
		return m_comprSize;
	}
	void setCompressedSize(long comprSize) throws ZipFormatException {
		// 0xFFFFFFFFL is the largest value of the 32-bit size field; without large file support a
		// bigger size cannot be written.
		if (comprSize > 0xFFFFFFFFL && !m_zipBase.largeFileSupport()) {
			throw new ZipFormatException("compressed size is out of range");
		}
		m_comprSize = comprSize;
	}

	/**
	 * Gets the uncompressed size.
	 */
	public long getUncompressedSize() {
		return m_uncomprSize;
	}
	void setUncompressedSize(long fileSize) throws ZipFormatException {
		if (fileSize > 0xFFFFFFFFL && !m_zipBase.largeFileSupport()) {
			throw new ZipFormatException("uncompressed size is out of range");
		}
		m_uncomprSize = fileSize;
	}

	/**
	 * Gets the offset in the file where the local file header
	 * associated to the ZIP entry is located.
	 */
	public long getLocalHeaderOffset() {
		return m_localHdrOffs;
	}

	/**
	 * Gets the file name.
	 * Directories are marked by a trailing slash ('/').
	 */
	public String getFileName() {
		return m_fileName.toString();
	}
	ZipString getEncodedFileName() {
		return m_fileName;
	}

	/**
	 * Gets an optional comment.
	 * The default comment is an empty string.
	 * A ZIP writer should be aware that a comment could
	 * use a character encoding inappropriate to the filename.
	 */
	public String getComment() {
		return (m_comment != null) ? m_comment.toString() : "";
	}

	/**
	 * Sets an optional comment.
	 * The default comment is an empty string.
	 * A ZIP writer should be aware that a comment could
	 * use a character encoding inappropriate to the filename.
	 */
	public ZipEntry setComment(String comment) throws ZipFormatException {
		m_comment = new ZipString(m_zipBase.getCharset(), comment);
		return this;
	}

	/**
	 * Gets a value indicating whether the file entry is or will
	 * be encrypted (i.e. the file data is then protected
	 * using standard ZIP encryption).
	 * The default is false.
	 */
	public boolean isEncrypted() {
		return m_encrypted;
	}

	/**
	 * Instructs a <code>ZipWriter</code> to store this entry encrypted.
	 */
	public ZipEntry setEncrypted() {
		m_encrypted = true;
		return this;
	}

	/**
	 * Gets a value indicating whether the entry is,
	 * or will be stored compressed (i.e. using the Deflate method).
	 */
	public boolean isCompressed() {
		return m_comprLevel != 0;
	}

	/**
	 * Instructs a <code>ZipWriter</code> whether to store this entry compressed.
	 */
	public ZipEntry setCompressed(boolean value) {
		if (!value) {
			m_comprLevel = 0;
		} else {
			int level = m_zipBase.getDefaultCompressionLevel();
			// A default level of 0 would mean "store", so -1 ("default level") keeps the entry
			// compressed.
			m_comprLevel = (byte)((level != 0) ? level : -1);
		}
		return this;
	}

	/**
	 * Gets the compression level to use for compressed entries.
	 * A compression level of <code>0</code> means "don't compress".
	 */
	public int getCompressionLevel() {
		return m_comprLevel;
	}

	/**
	 * Sets the compression level to use for compressed entries.
	 * The specified value overrides any value provided using
	 * the <code>defaultCompressionLevel</code> property of the
	 * <code>ZipWriter</code> object.
	 */
	public ZipEntry setCompressionLevel(int value) {
		if ((value < 0 || value > 9) && value != -1) {
			// Should be a value from 0 to 9; or -1 for "default".
			throw new IllegalArgumentException("level: compression level out of range");
		}
		m_comprLevel = (byte)value;
		return this;
	}

	/**
	 * Gets a value indicating whether this is a regular file.
	 * Note that this type is mutually exclusive with directories.
	 */
	public boolean isFile() {
		return m_type == Type.File;
	}

	/**
	 * Gets a value indicating whether the entry is a directory.
	 * Note that this type is mutually exclusive with regular files.
	 */
	public boolean isDirectory() {
		return m_type == Type.Directory;
	}

	/**
	 * Specify whether the entry is a regular file or a directory.
	 */
	public ZipEntry setType(Type type) {
		m_type = type;
		return this;
	}

	/**
	 * Gets a value indicating whether the entry makes use
	 * of a trailing data descriptor.
	 */
	public boolean hasDataDescriptor() {
		return m_hasDataDescriptor;
	}
	void setHasDataDescriptor() {
		m_hasDataDescriptor = true;
	}

	/**
	 * Gets a value indicating whether the file data is ASCII text.
	 * The default is false.
	 */
	public boolean isAscii() {
		return Boolean.TRUE.equals(m_ascii);
	}

	/**
	 * Gets a value indicating whether the <code>isAscii</code> has
	 * been explicitly set.
	 */
	public boolean isAsciiSet() {
		return m_ascii != null;
	}

	/**
	 * Sets a value indicating whether the file data is ASCII text.
	 */
	public ZipEntry setAscii(boolean value) {
		m_ascii = value;
		return this;
	}

	/**
	 * Reports about a not supported feature.
	 * The returned pair tells whether such a feature was detected
	 * and holds a message describing the detected problem.
	 */
	public Pair<Boolean, String> extractNotSupported() {
		// An empty message means nothing unsupported was found; the constructor starts it as "".
		if (m_notSupported.isEmpty()) {
			return new Pair<Boolean, String>(false, "");
		}
		return new Pair<Boolean, String>(true, m_notSupported);
	}

	ZipBase getZipBase() {
		return m_zipBase;
	}

	void validate() throws ZipFormatException {
		// The type stays null for entries read with an unsupported file type.
		if (m_type == null) {
			throw new IllegalArgumentException("type of ZIP entry not specified");
		}
		if (m_fileName.isEmpty()) {
			throw new ZipEntryNameException("empty ZIP entry names not supported");
		}
		boolean slash = m_fileName.endsWithSlash();
		if (isDirectory()) {
			if (!slash)
				throw new ZipEntryNameException("%s: directory ZIP entry names must end with '/'",
					m_fileName.toString());
		} else if (slash) {
			throw new ZipEntryNameException("%s: non-directory ZIP entry names must not end with '/'",
				m_fileName.toString());
		}
	}
	/**
	 * Checks a local header against values already taken from the central directory, so
	 * readCentralFileHeader must have run first.
	 */
	void verifyLocalFileHeader(ReadableByteChannel stream)
		throws ZipArchiveIOException, ZipFormatException {

		byte[] header = new byte[ZipConstants.LFH_SIZE];
		try {
			ZipFuncs.read(stream, header);
		} catch (IOException e) {
			throw new ZipArchiveIOException("local file header: input/output error", e);
		}
		if (ZipFuncs.fetch32(header, 0) != ZipConstants.LFH_SIGNATURE) {
			throw new ZipFormatException("local file header: signature mismatch");
		}
		int flags = ZipFuncs.fetch16(header, ZipConstants.LFH_GENERAL_PURPOSE_FLAGS_OFFS);
		if (((flags & 1) != 0) != m_encrypted) {
			throw new ZipFormatException("local file header: crypt flag mismatch");
		}
		if (((flags & 8) != 0) != m_hasDataDescriptor) {
			throw new ZipFormatException("local file header: data descriptor bit mismatch");
		}
		int method = ZipFuncs.fetch16(header, ZipConstants.LFH_COMPRESSION_METHOD_OFFS);
		if (!((method == 0 && m_comprLevel == 0) || (method == 8 && m_comprLevel != 0))) {
			throw new ZipFormatException("local file header: compression method mismatch");
		}
		// +---------------------------------+
		// | Version needed to extract 2     | (offs 4)
		// +---------------------------------+
		// | General purpose bit flags 2     | (offs 6)
		// +---------------------------------+
		// | Compression method 2            | (offs 8)
		// +---------------------------------+
		// | Last mod. time MS-DOS 2         | (offs 10)
		// +---------------------------------+
		// | Last mod. date MS-DOS 2         | (offs 12)
		// +---------------------------------+
		// | CRC-32 4                        | (offs 14)
		// +---------------------------------+
		// | Compressed size 4               | (offs 18)
		// +---------------------------------+
		// | Uncompressed size 4             | (offs 22)
		// +---------------------------------+
		// | File name length 2              | (offs 26)
		// +---------------------------------+
		// | Extra field length 2            | (offs 28)
		// +---------------------------------+
		int crc = ZipFuncs.fetch32(header, ZipConstants.LFH_CRC32_OFFS);
		// localHdrOffs and diskStartNumber stay 0 here, so decode can only pick up the two sizes.
		Zip64ExtInfo extInfo = new Zip64ExtInfo();
		extInfo.comprSize = ZipFuncs.fetch32l(header, ZipConstants.LFH_COMPRESSED_SIZE_OFFS);
		extInfo.uncomprSize = ZipFuncs.fetch32l(header, ZipConstants.LFH_UNCOMPRESSED_SIZE_OFFS);
		int fileNameLen = ZipFuncs.fetch16(header, ZipConstants.LFH_FILENAME_LENGTH_OFFS);
		if (fileNameLen != m_fileName.length()) {
			throw new ZipFormatException("local file header: filename length mismatch");
		}
		byte[] rawFileName = new byte[fileNameLen];
		try {
			ZipFuncs.read(stream, rawFileName);
		} catch (IOException e) {
			throw new ZipArchiveIOException("local file header: i/o error reading file name", e);
		}
		if (!m_fileName.equalTo(rawFileName)) {
			throw new ZipFormatException("local file header: file name mismatch");
		}
		int extraLen = ZipFuncs.fetch16(header, ZipConstants.LFH_EXTRA_FIELD_LENGTH_OFFS);
		if (extraLen != 0) {
			byte[] extraField = new byte[extraLen];
			try {
				ZipFuncs.read(stream, extraField);
			} catch (IOException e) {
				throw new ZipArchiveIOException("local file header: i/o error reading extra field", e);
			}
			try {
				decodeExtraField(extraField, extInfo);
			} catch (ZipFormatException e) {
				throw new ZipFormatException("local file header: " + e.getMessage());
			}
		}
		if (!m_hasDataDescriptor) {
			if (crc != m_crc32) {
				throw new ZipFormatException("local file header: crc mismatch");
			}
			if (extInfo.comprSize != m_comprSize) {
				throw new ZipFormatException("local file header: compressed size mismatch");
			}
			if (extInfo.uncomprSize != m_uncomprSize) {
				throw new ZipFormatException("local file header: uncompressed size mismatch");
			}
		} else {
			// With a data descriptor the header may hold zeros, or the real values.
			if (!(crc == 0 || crc == m_crc32)) {
				throw new ZipFormatException("local file header: data descriptor present: crc should be zero");
			}
			if (!(extInfo.comprSize == 0 || extInfo.comprSize == m_comprSize)) {
				throw new ZipFormatException("local file header: data descriptor present: compressed size should be zero");
			}
			if (!(extInfo.uncomprSize == 0 || extInfo.uncomprSize == m_uncomprSize)) {
				throw new ZipFormatException("local file header: data descriptor present: uncompressed size should be zero");
			}
		}
	}
	void readCentralFileHeader(ReadableByteChannel stream)
		throws ZipArchiveIOException, ZipFormatException {

		byte[] rec = new byte[ZipConstants.CFH_SIZE];
		try {
			ZipFuncs.read(stream, rec);
		} catch (IOException e) {
			throw new ZipArchiveIOException("central file header: input/output error", e);
		}
		if (ZipFuncs.fetch32(rec, 0) != ZipConstants.CFH_SIGNATURE) {
			throw new ZipFormatException("central file header: invalid signature");
		}
		int flags = ZipFuncs.fetch16(rec, ZipConstants.CFH_GENERAL_PURPOSE_FLAGS_OFFS);
		m_encrypted = ((flags & 1) != 0);
		m_hasDataDescriptor = ((flags & 8) != 0);
		int method = ZipFuncs.fetch16(rec, ZipConstants.CFH_COMPRESSION_METHOD_OFFS);
		if (method == 0) {
			m_comprLevel = 0;
		} else if (method == 8) {
			m_comprLevel = -1;
		} else {
			// m_comprLevel keeps its earlier value here; the caller learns of the problem through
			// extractNotSupported.
			m_notSupported = String.format("central file header: compression method %d not supported", method);
		}
		// Time uses two-second units, e.g. time 0x6C35 decodes to 13:33:42. A zero month or day
		// reaches DateTime and is reported as a format error.
		int time = ZipFuncs.fetch16(rec, ZipConstants.CFH_LAST_MOD_FILE_TIME_OFFS);
		int date = ZipFuncs.fetch16(rec, ZipConstants.CFH_LAST_MOD_FILE_DATE_OFFS);

		int year = 1980 + ((date >> 9) & 0x7F);
		int month = ((date >> 5) & 15);
		int day = (date & 31);
		int hour = ((time >> 11) & 31);
		int minute = ((time >> 5) & 63);
		int second = ((time << 1) & 62);
		try {
			m_modTime = new DateTime(year, month, day, hour, minute, second, DateTimeKind.Local);
		} catch (IllegalArgumentException e) {
			throw new ZipFormatException("encoded modification time is invalid", e);
		}

		// Each 32-bit value is placed in extInfo before the extra field is decoded, because decode
		// reads only the fields whose header value is the 0xFFFFFFFF or 0xFFFF marker.
		Zip64ExtInfo extInfo = new Zip64ExtInfo();
		m_crc32 = ZipFuncs.fetch32(rec, ZipConstants.CFH_CRC32_OFFS);
		extInfo.comprSize = ZipFuncs.fetch32l(rec, ZipConstants.CFH_COMPRESSED_SIZE_OFFS);
		extInfo.uncomprSize = ZipFuncs.fetch32l(rec, ZipConstants.CFH_UNCOMPRESSED_SIZE_OFFS);
		int fileNameLen = ZipFuncs.fetch16(rec, ZipConstants.CFH_FILENAME_LENGTH_OFFS);
		if (fileNameLen > 1024) {
			throw new ZipFormatException("central file header: file names longer than 1024 not supported");
		}
		int extraLen = ZipFuncs.fetch16(rec, ZipConstants.CFH_EXTRA_FIELD_LENGTH_OFFS);
		int commentLen = ZipFuncs.fetch16(rec, ZipConstants.CFH_COMMENT_LENGTH_OFFS);
		extInfo.diskStartNumber = ZipFuncs.fetch16(rec, ZipConstants.CFH_DISK_NUMBER_START_OFFS);
		extInfo.localHdrOffs = ZipFuncs.fetch32l(rec, ZipConstants.CFH_REL_OFFS_LOCAL_HDR_OFFS);

		byte[] rawFileName = new byte[fileNameLen];
		try {
			ZipFuncs.read(stream, rawFileName);
		} catch (IOException e) {
			throw new ZipArchiveIOException("central file header: i/o error reading file name", e);
		}
		m_fileName = new ZipString(m_zipBase.getCharset(), rawFileName);

		// The host system is the high byte of "version made by"; it decides how the external
		// attributes are read.
		int host = ZipFuncs.fetch16(rec, ZipConstants.CFH_VERSION_MADE_BY_OFFS) >>> 8;
		if (host == 0) { // MS-DOS
			int attrs = ZipFuncs.fetch32(rec, ZipConstants.CFH_EXTERNAL_FILE_ATTR_OFFS);
			if ((attrs & ZipConstants.ATTR_DIR) != 0) {
				m_type = Type.Directory;
			} else if ((attrs & ZipConstants.ATTR_LABEL) != 0) {
				// volume label; reported as not supported
				m_notSupported = "central file header: volume label ignored";
			} else {
				m_type = Type.File;
			}
		} else if (host == 3) { // UNIX
			// For a Unix host, the high 16 bits hold the file mode, and its file-type bits decide
			// the entry type.
			int attrs = ZipFuncs.fetch32(rec, ZipConstants.CFH_EXTERNAL_FILE_ATTR_OFFS) >>> 16;
			if ((attrs & ZipConstants.S_IFMT) == ZipConstants.S_IFDIR) {
				m_type = Type.Directory;
			} else if ((attrs & ZipConstants.S_IFMT) == ZipConstants.S_IFREG) {
				m_type = Type.File;
			} else {
				// FIFO, character- or block device file, etc
				m_notSupported = "central file header: unknown file type";
			}
		} else {
			// guess from file name
			m_type = (m_fileName.endsWithSlash() ? Type.Directory : Type.File);
		}
		if (extraLen != 0) {
			byte[] extraField = new byte[extraLen];
			try {
				ZipFuncs.read(stream, extraField);
			} catch (IOException e) {
				throw new ZipArchiveIOException("central file header: i/o error reading extra field", e);
			}
			try {
				decodeExtraField(extraField, extInfo);
			} catch (ZipFormatException e) {
				throw new ZipFormatException("central file header: " + e.getMessage());
			}
		}
		m_comprSize = extInfo.comprSize;
		m_uncomprSize = extInfo.uncomprSize;
		m_localHdrOffs = extInfo.localHdrOffs;
		// This is checked after decoding, so a disk number taken from the Zip64 block is what gets
		// tested.
		if (extInfo.diskStartNumber != 0) {
			throw new ZipFormatException("central file header: bogus disk number start field");
		}
		if (commentLen != 0) {
			byte[] rawComment = new byte[commentLen];
			try {
				ZipFuncs.read(stream, rawComment);
			} catch (IOException e) {
				throw new ZipArchiveIOException("central file header: i/o error reading comment", e);
			}
			m_comment = new ZipString(m_zipBase.getCharset(), rawComment);
		}
	}
	void writeLocalFileHeader(ZipFileWriter stream) throws ZipArchiveIOException {
		byte[] header = new byte[ZipConstants.LFH_SIZE];
		byte[] extraField = fillLocalFileHeader(header, false);
		try {
			// The offset must be taken before appending; updateLocalFileHeader and the central
			// header both rely on it.
			m_localHdrOffs = stream.getStreamSize();
			stream.append(header);
			m_fileName.appendTo(stream);
			if (extraField.length != 0) {
				stream.append(extraField);
			}
		} catch (IOException e) {
			throw new ZipArchiveIOException("local file header: input/output error", e);
		}
	}
	void updateLocalFileHeader(ZipFileWriter stream) throws ZipArchiveIOException {
		assert isFile();
		// The header is rewritten in place only when it was first written with flag 8 and the
		// stream can seek. The rewrite uses update=true, which clears flag 8 and fills in the real
		// CRC and sizes.
		if (!m_hasDataDescriptor && stream.isRandomAccess()) {
			byte[] header = new byte[ZipConstants.LFH_SIZE];
			byte[] extraField = fillLocalFileHeader(header, true);
			try {
				stream.update(m_localHdrOffs, header);
				if (extraField.length != 0) {
					// The Zip64 extra field sits right after the 30-byte header and the name.
					// Rewriting it in place works because fillLocalFileHeader produces an extra
					// field of the same length (20 or 0 bytes) in both modes.
					stream.update(m_localHdrOffs + ZipConstants.LFH_SIZE + m_fileName.length(), extraField);
				}
			} catch (IOException e) {
				throw new ZipArchiveIOException("local file header (update): input/output error", e);
			}
		} else {
			// Append a data descriptor, including the optional signature.
			boolean zip64 = m_zipBase.largeFileSupport();
			int length = (zip64 ? ZipConstants.DD64_SIZE : ZipConstants.DD_SIZE);
			byte[] dataDescriptor = new byte[length];
			ZipFuncs.store32(dataDescriptor, 0, ZipConstants.DD_SIGNATURE);
			// When the writer cannot seek back, or a descriptor was already used, the sizes and
			// CRC follow the data instead. This is 24 bytes with 8-byte sizes under large file
			// support, otherwise 16 bytes; both include the optional 0x08074b50 signature.
			ZipFuncs.store32(dataDescriptor, ZipConstants.DD_CRC32_OFFS, m_crc32);
			if (zip64) {
				ZipFuncs.store64(dataDescriptor, ZipConstants.DD64_COMPRESSED_SIZE_OFFS, m_comprSize);
				ZipFuncs.store64(dataDescriptor, ZipConstants.DD64_UNCOMPRESSED_SIZE_OFFS, m_uncomprSize);
			} else {
				ZipFuncs.store32(dataDescriptor, ZipConstants.DD_COMPRESSED_SIZE_OFFS, m_comprSize);
				ZipFuncs.store32(dataDescriptor, ZipConstants.DD_UNCOMPRESSED_SIZE_OFFS, m_uncomprSize);
			}
			try {
				stream.append(dataDescriptor);
			} catch (IOException e) {
				throw new ZipArchiveIOException("data descriptor: input/output error", e);
			}
			// Mark the entry as having a data descriptor.
			m_hasDataDescriptor = true;
		}
	}
	void writeCentralFileHeader(ZipFileWriter stream)
		throws ZipArchiveIOException {

		// Large archive support alone also needs Zip64 here, because the local header offset may
		// pass 32 bits.
		boolean zip64 = (m_zipBase.largeFileSupport() || m_zipBase.largeArchiveSupport());
		byte[] header = new byte[ZipConstants.CFH_SIZE];
		ZipFuncs.store32(header, 0, ZipConstants.CFH_SIGNATURE);
		// The high byte 0 marks the MS-DOS host, which matches the MS-DOS directory flag written
		// into the external attributes.
		ZipFuncs.store16(header, ZipConstants.CFH_VERSION_MADE_BY_OFFS, 30); // version made by
		ZipFuncs.store16(header, ZipConstants.CFH_VERSION_NEEDED_OFFS, (zip64 ? 45 : 20));
		int flags = (m_hasDataDescriptor ? 8 : 0);
		if (m_encrypted) {
			flags |= 1;
		}
		ZipFuncs.store16(header, ZipConstants.CFH_GENERAL_PURPOSE_FLAGS_OFFS, flags);
		ZipFuncs.store16(header, ZipConstants.CFH_COMPRESSION_METHOD_OFFS, (isFile() && isCompressed() ? 8 : 0));
		ZipFuncs.store16(header, ZipConstants.CFH_LAST_MOD_FILE_TIME_OFFS, encodeMSDosTime(m_modTime));
		ZipFuncs.store16(header, ZipConstants.CFH_LAST_MOD_FILE_DATE_OFFS, encodeMSDosDate(m_modTime));
		long comprSize = m_comprSize;
		long uncomprSize = m_uncomprSize;
		long localHdrOffs = m_localHdrOffs;
		byte[] extraField = null;
		int extraFieldSize = 0;
		// The central Zip64 block lists only the values that overflow, in the order uncompressed
		// size, compressed size, header offset; Zip64ExtInfo.decode reads them in the same order.
		// For example, an uncompressed size of 5000000000 puts 8 bytes in the block (data size 8,
		// total 12) and writes 0xFFFFFFFF in the 32-bit field.
		if (zip64) {
			extraField = new byte[28];
			extraFieldSize = 4;
			// Note that if the value is 0xFFFFFFFF, it is taken as signification
			// that the corresponding field is stored as a int64 in the extra
			// field, but not vice versa.
			if (uncomprSize >= 0xFFFFFFFFL) {
				ZipFuncs.store64(extraField, extraFieldSize, uncomprSize);
				extraFieldSize += 8;
				uncomprSize = 0xFFFFFFFFL;
			}
			if (comprSize >= 0xFFFFFFFFL) {
				ZipFuncs.store64(extraField, extraFieldSize, comprSize);
				extraFieldSize += 8;
				comprSize = 0xFFFFFFFFL;
			}
			if (localHdrOffs >= 0xFFFFFFFFL) {
				ZipFuncs.store64(extraField, extraFieldSize, localHdrOffs);
				extraFieldSize += 8;
				localHdrOffs = 0xFFFFFFFFL;
			}
			if (extraFieldSize == 4) {
				extraField = null;
				extraFieldSize = 0;
			} else {
				ZipFuncs.store16(extraField, 0, ZipConstants.ZIP64_XINFO_TYPE);
				ZipFuncs.store16(extraField, 2, (extraFieldSize - 4));
			}
		}
		ZipFuncs.store32(header, ZipConstants.CFH_CRC32_OFFS, m_crc32);
		ZipFuncs.store32(header, ZipConstants.CFH_COMPRESSED_SIZE_OFFS, comprSize);
		ZipFuncs.store32(header, ZipConstants.CFH_UNCOMPRESSED_SIZE_OFFS, uncomprSize);
		ZipFuncs.store16(header, ZipConstants.CFH_FILENAME_LENGTH_OFFS, m_fileName.length());
		ZipFuncs.store16(header, ZipConstants.CFH_EXTRA_FIELD_LENGTH_OFFS, extraFieldSize);
		int commentLen = ((m_comment != null) ? m_comment.length() : 0);
		ZipFuncs.store16(header, ZipConstants.CFH_COMMENT_LENGTH_OFFS, commentLen);
		ZipFuncs.store16(header, ZipConstants.CFH_DISK_NUMBER_START_OFFS, 0); // disk number start
		// Internal attributes bit 0 marks text data; an unset m_ascii counts as false.
		ZipFuncs.store16(header, ZipConstants.CFH_INTERNAL_FILE_ATTR_OFFS, (isAscii() ? 1 : 0));

		// External file attributes: only the MS-DOS directory flag is set.
		ZipFuncs.store32(header, ZipConstants.CFH_EXTERNAL_FILE_ATTR_OFFS, (isDirectory() ? ZipConstants.ATTR_DIR : 0));

		ZipFuncs.store32(header, ZipConstants.CFH_REL_OFFS_LOCAL_HDR_OFFS, localHdrOffs);
		try {
			stream.append(header);
			m_fileName.appendTo(stream);
			if (extraFieldSize != 0) {
				stream.append(extraField, 0, extraFieldSize);
			}
			if (commentLen != 0) {
				m_comment.appendTo(stream);
			}
		} catch (IOException e) {
			throw new ZipArchiveIOException("central file header: input/output error", e);
		}
	}

	// Return time in MS-DOS format.
	int getMSDosTime() {
		return encodeMSDosTime(m_modTime);
	}

	/**
	 * Walks id/size records until the field is used up exactly. The do-while needs at least one
	 * record; callers only pass a non-empty field.
	 */
	private void decodeExtraField(byte[] field, Zip64ExtInfo extInfo)
		throws ZipFormatException {

		int pos = 0, nbytes = field.length;
		do {
			if ((nbytes - pos) < 4) {
				throw new ZipFormatException("incomplete extra field header");
			}
			int id = ZipFuncs.fetch16(field, pos);
			pos += 2;
			int size = ZipFuncs.fetch16(field, pos);
			pos += 2;
			if (size > (nbytes - pos)) {
				throw new ZipFormatException("extra field underflow");
			}
			switch (id) {
				case ZipConstants.ZIP64_XINFO_TYPE: // Zip64
					pos = extInfo.decode(field, pos, size);
					break;
				default:
					// Unknown type; ignore.
					pos += size;
					break;
			}
		}
		while (pos != nbytes);
	}
	private byte[] fillLocalFileHeader(byte[] rec, boolean update) {
		ZipFuncs.store32(rec, 0, ZipConstants.LFH_SIGNATURE);
		// Version needed to extract; raised to 4.5 when Zip64 sizes are used.
		int version = 20, flags = 0, extraFieldSize = 0;

		// Sizes and CRC follow in a data descriptor unless the header
		// is being updated or the entry is a directory.
		if (!isDirectory() && !update) {
			flags |= 8;
		}
		if (m_encrypted) {
			flags |= 1;
		}
		ZipFuncs.store16(rec, ZipConstants.LFH_GENERAL_PURPOSE_FLAGS_OFFS, flags);
		ZipFuncs.store16(rec, ZipConstants.LFH_COMPRESSION_METHOD_OFFS, (isFile() && isCompressed() ? 8 : 0));
		ZipFuncs.store16(rec, ZipConstants.LFH_LAST_MOD_FILE_TIME_OFFS, encodeMSDosTime(m_modTime));
		ZipFuncs.store16(rec, ZipConstants.LFH_LAST_MOD_FILE_DATE_OFFS, encodeMSDosDate(m_modTime));
		byte[] extraField = EMPTY_BYTE_ARRAY;
		// Directories carry no CRC, sizes or Zip64 block; their 32-bit fields stay zero.
		if (isFile()) {
			int crc32 = 0;
			long comprSize = 0;
			long uncomprSize = 0;
			if (update) {
				crc32 = m_crc32;
				comprSize = m_comprSize;
				uncomprSize = m_uncomprSize;
			}
			// Append a Zip64 "header".
			if (m_zipBase.largeFileSupport()) {
				// The local Zip64 block always holds both sizes, even when they are still zero, so
				// its length does not change between the first write and the in-place update.
				extraFieldSize = 20;
				version = 45;
				extraField = new byte[extraFieldSize];
				ZipFuncs.store16(extraField, 0, ZipConstants.ZIP64_XINFO_TYPE);
				ZipFuncs.store16(extraField, 2, 16);
				ZipFuncs.store64(extraField, 4, uncomprSize);
				ZipFuncs.store64(extraField, 12, comprSize);
				// As spelled out by the specification; 0xFFFFFFFF indicates
				// that the ZIP64 extra field must be checked to find the
				// true value.
				comprSize = 0xFFFFFFFFL;
				uncomprSize = 0xFFFFFFFFL;
			}
			ZipFuncs.store32(rec, ZipConstants.LFH_CRC32_OFFS, crc32);
			ZipFuncs.store32(rec, ZipConstants.LFH_COMPRESSED_SIZE_OFFS, comprSize);
			ZipFuncs.store32(rec, ZipConstants.LFH_UNCOMPRESSED_SIZE_OFFS, uncomprSize);
		}
		ZipFuncs.store16(rec, ZipConstants.LFH_FILENAME_LENGTH_OFFS, m_fileName.length());
		ZipFuncs.store16(rec, ZipConstants.LFH_EXTRA_FIELD_LENGTH_OFFS, extraFieldSize);
		// Stored last because the Zip64 branch may raise the version to 45.
		ZipFuncs.store16(rec, ZipConstants.LFH_VERSION_NEEDED_OFFS, version);
		return extraField;
	}

	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Builds a path with '/' separators, drops "." components and resolves "..". For example,
	 * "a//./b/../c" becomes "a/c" and "/a" becomes "a"; "../a" is rejected.
	 */
	private static ZipString normalizeName(ZipBase zipBase, String entryName)
		throws ZipEntryNameException {

		// Checked here as well, since the delegating constructor calls this before the private
		// constructor can test for null.
		if (zipBase == null) {
			throw new NullArgumentException("zipBase");
		}
		CharSequence normalizedName;
		if (isValidZipEntryName(entryName)) {
			normalizedName = entryName;
		} else {
			// The string we are passed with contains something that needs
			// normalization.
			int nchars = entryName.length();
			if (nchars == 0) {
				throw new ZipEntryNameException("%s: empty ZIP entry name", entryName);
			}
			StringBuilder sb = new StringBuilder(nchars);
			char separator = File.separatorChar;
			for (int i = 0; i < nchars; i++) {
				char ch = entryName.charAt(i);
				if (ch == '/' || ch == separator) {
					// Collapse consecutive separators into a single '/'.
					int lastslash = sb.length();
					if (lastslash != 0 && sb.charAt(lastslash - 1) != '/') {
						sb.append('/');
					}
				} else if (ch == '.') {
					int lastslash = sb.length();
					if (lastslash != 0 && sb.charAt(lastslash - 1) != '/') {
						sb.append('.');
					} else {
						if (i + 1 != nchars &&
							(ch = entryName.charAt(i + 1)) != '/' && ch != separator) {
							if (ch == '.' && (i + 2 == nchars ||
								(ch = entryName.charAt(i + 2)) == '/' || ch == separator)) {
								// Remove the last path component; it must be followed
								// by a slash.
								lastslash = sb.length();
								// A ".." with nothing before it would climb above the archive
								// root.
								if (lastslash-- == 0) {
									// Disallowed, we are hierarchically above the archive root.
									throw new ZipEntryNameException("%s: normalization resulted in '..' at beginning of ZIP entry name",
										entryName);
								}
								assert sb.charAt(lastslash) == '/' && lastslash != 0;
								while (lastslash > 0 && sb.charAt(lastslash - 1) != '/') {
									--lastslash;
								}
								sb.setLength(lastslash);
								i += 1;
							} else {
								sb.append('.');
							}
						} // a standalone dot. Ignore.
					}
				} else {
					sb.append(ch);
				}
			}
			if (sb.length() == 0) {
				// Nothing left after normalization.
				throw new ZipEntryNameException("%s: normalization resulted in empty ZIP entry name",
					entryName);
			}
			normalizedName = sb;
		}
		return zipBase.getStringCodec().encode(normalizedName);
	}
	private static boolean isValidZipEntryName(String name) {
		// 1. No path component should be "." or "..".
		// 2. No 2 consecutive path separators are allowed.
		// 3. Multiple slashes in a row are not allowed.
		// 4. Empty names not allowed.
		int nchars = name.length();
		if (nchars == 0) {
			return false;
		}
		char separator = File.separatorChar;
		// On systems with another separator, its presence forces normalization into '/'.
		if (separator != '/' && name.indexOf(separator) != -1) {
			return false;
		}
		// Each pass starts at the first character of a path component, so a '/' here means a
		// leading or doubled slash. A trailing slash ends the loop and is accepted.
		for (int i = 0; i < nchars; i++) {
			char ch = name.charAt(i);
			if (ch == '/') {
				return false;
			}
			if (ch == '.') {
				if (++i == nchars || (ch = name.charAt(i)) == '/') {
					return false;
				}
				if (ch == '.') {
					if (++i == nchars || name.charAt(i) == '/') {
						return false;
					}
				}
			}
			while (++i < nchars && name.charAt(i) != '/') { }
		}
		return true;
	}
	/**
	 * Seconds lose bit 0 because the format stores two-second units; 59 is written as 29 (58
	 * seconds).
	 */
	private static int encodeMSDosTime(DateTime value) {
		return
			((value.getHour() & 31) << 11) |
			((value.getMinute() & 63) << 5) |
			((value.getSecond() & 62) >> 1);
	}
	private static int encodeMSDosDate(DateTime value) {
		return
			(((value.getYear() - 1980) & 127) << 9) |
			((value.getMonth() & 15) << 5) |
			(value.getDay() & 31);
	}

	public enum Type {
		File,
		Directory
	}

	/**
	 * Values decoded from the Zip64 extended information extra field.
	 */
	private static final class Zip64ExtInfo {
		long uncomprSize, comprSize, localHdrOffs;
		int diskStartNumber;

		/**
		 * Only fields whose header value is the marker appear, in fixed order. For example, with
		 * only comprSize at 0xFFFFFFFF and size 8, one 64-bit value is read and remaining ends at
		 * 0.
		 */
		int decode(byte[] field, int pos, int size)
			throws ZipFormatException {

			// Note that in case the value is 0xFFFFFFFF,
			// the corresponding field is stored as a int64
			// in the extra field.
			int remaining = size;
			// fetch32l yields an unsigned long, so the marker compares as 0xFFFFFFFFL rather than
			// -1.
			if (uncomprSize == 0xFFFFFFFFL) {
				remaining -= 8;
				if (remaining >= 0) {
					// Field "Original size" present
					uncomprSize = ZipFuncs.fetch64(field, pos);
					pos += 8;
				}
			}
			if (comprSize == 0xFFFFFFFFL) {
				remaining -= 8;
				if (remaining >= 0) {
					// Field "Compressed size" present
					comprSize = ZipFuncs.fetch64(field, pos);
					pos += 8;
				}
			}
			if (localHdrOffs == 0xFFFFFFFFL) {
				remaining -= 8;
				if (remaining >= 0) {
					// Field "Relative header offset" present
					localHdrOffs = ZipFuncs.fetch64(field, pos);
					pos += 8;
				}
			}
			if (diskStartNumber == 0xFFFF) {
				remaining -= 4;
				if (remaining >= 0) {
					// Field "Disk start number" present
					diskStartNumber = ZipFuncs.fetch32(field, pos);
					pos += 4;
				}
			}
			if (remaining != 0) {
				// Tolerate fields that look like the layout written by Total Commander.
				if (!looksLikeTotalCmdBug(field, pos, size, remaining)) {
					throw new ZipFormatException((remaining < 0) ?
						"zip64 extended information extra field underflow" :
						"extra data in zip64 extended information extra field");
				}
				pos += remaining;
			}
			return pos;
		}
		/**
		 * Accepts a block laid out as a fixed 16- or 28-byte record holding every field whether or
		 * not its marker was set. This holds only if the block starts at field offset 0, and every
		 * slot it did not read must equal the value already held.
		 */
		private boolean looksLikeTotalCmdBug(byte[] field, int pos, int size, int remaining) {
			if (remaining > 0 && (pos + remaining) == (4 + size)) {
				if (size == 16) {
					switch (pos) {
						case 4:
							if (ZipFuncs.fetch64(field, 4) != uncomprSize) {
								return false;
							}
							break;
						case 12:
							break;
						default:
							return false;
					}
					if (ZipFuncs.fetch64(field, 12) != comprSize) {
						return false;
					}
					return true;
				}
				if (size == 28) {
					// The missing breaks are deliberate: starting at the slot where decoding
					// stopped, every later slot is checked.
					switch (pos) {
						case 4:
							if (ZipFuncs.fetch64(field, 4) != uncomprSize) {
								return false;
							}
						case 12:
							if (ZipFuncs.fetch64(field, 12) != comprSize) {
								return false;
							}
						case 20:
							if (ZipFuncs.fetch64(field, 20) != localHdrOffs) {
								return false;
							}
						case 28:
							break;
						default:
							return false;
					}
					if (ZipFuncs.fetch32(field, 28) != diskStartNumber) {
						return false;
					}
					return true;
				}
			}
			return false;
		}
	}
}
