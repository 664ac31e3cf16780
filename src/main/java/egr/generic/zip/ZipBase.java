/*
 * Holds settings shared by zip readers and writers: the string charset, the path, a default
 * modification time fixed at construction, large-file and large-archive flags, an optional
 * password and a reusable I/O buffer. With a password set, initKeys seeds three rolling keys from
 * it. encrypt or decrypt then transform one byte at a time, each call advancing the keys, so bytes
 * must pass through in stream order after a fresh initKeys.
 */
package egr.generic.zip;

import egr.generic.DateTime;

import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.Deflater;

public class ZipBase {
	private String m_passwdStr;
	private byte[] m_passwd;
	private final int m_keys[] = new int[3];
	private final ZipStringCodec m_strCodec;
	private Path m_path;
	private final DateTime m_defModTime;
	private boolean m_largeFileSupport;
	private boolean m_largeArchiveSupport = true;
	private SoftReference<byte[]> m_ioBuffer;
	private static Charset s_defaultCharset;

	static {
		try {
			s_defaultCharset = Charset.forName("windows-1252");
		} catch (final Exception e) {
			s_defaultCharset = StandardCharsets.ISO_8859_1;
		}
	}

	ZipBase(final Charset charset) {
		m_strCodec = new ZipStringCodec((charset != null) ? charset : s_defaultCharset);
		m_defModTime = DateTime.now();
	}

	ZipBase(final Path path, final Charset charset) {
		this(charset);
		m_path = path;
	}

	public final Charset getCharset() {
		return m_strCodec.getCharset();
	}

	public Path getPath() {
		return m_path;
	}

	public void setPath(final Path path) {
		m_path = path;
	}

	public int getDefaultCompressionLevel() {
		return Deflater.DEFAULT_COMPRESSION;
	}

	public void setPassword(final String password) {
		// An empty string counts as no password; otherwise its UTF-8 bytes are what seed the keys.
		if (password == null || password.isEmpty()) {
			m_passwdStr = null;
			m_passwd = null;
		} else {
			m_passwdStr = password;
			m_passwd = password.getBytes(StandardCharsets.UTF_8);
		}
	}

	public boolean largeFileSupport() {
		return m_largeFileSupport;
	}

	public void largeFileSupport(final boolean enabled) {
		m_largeFileSupport = enabled;
	}

	public boolean largeArchiveSupport() {
		return m_largeArchiveSupport;
	}

	public void largeArchiveSupport(final boolean enabled) {
		m_largeArchiveSupport = enabled;
	}

	public void setZip64Enabled(final boolean enabled) {
		m_largeFileSupport = enabled;
		m_largeArchiveSupport = enabled;
	}

	ZipStringCodec getStringCodec() {
		return m_strCodec;
	}

	DateTime getDefaultModificationTime() {
		return m_defModTime;
	}

	boolean hasPassword() {
		return m_passwd != null;
	}

	byte[] getIOBuffer() {
		// Reuses the buffer until the garbage collector clears the soft reference, then allocates
		// a new one. Every caller gets the same array, so two users must not hold it at once.
		if (m_ioBuffer != null) {
			final byte[] buf = m_ioBuffer.get();
			if (buf != null)
				return buf;
		}

		final byte[] buf = new byte[ZipConstants.ZIP_BUFSIZE];
		m_ioBuffer = new SoftReference<>(buf);
		return buf;
	}

	protected void initKeys() {
		m_keys[0] = 0x12345678;
		m_keys[1] = 0x23456789;
		m_keys[2] = 0x34567890;

		// Needs a password: when hasPassword() is false, m_passwd is null and this loop throws.
		for (final byte b : m_passwd)
			updateKeys(b);
	}

	protected void updateKeys(final byte c) {
		m_keys[0] = ZipFuncs.crc32(m_keys[0], c);
		m_keys[1] += (m_keys[0] & 0xff);
		m_keys[1] = m_keys[1] * 134775813 + 1;
		m_keys[2] = ZipFuncs.crc32(m_keys[2], (byte) (m_keys[1] >> 24));
	}

	protected byte decrypt(final byte c) {
		final int t = m_keys[2] | 2;
		final byte c1 = (byte) (c ^ ((t * (t ^ 1)) >> 8));
		updateKeys(c1);
		return c1;
	}

	protected byte encrypt(final byte c) {
		final int t = m_keys[2] | 2;
		final byte c1 = (byte) (c ^ ((t * (t ^ 1)) >> 8));
		// Both encrypt and decrypt advance the keys with the plaintext byte, which keeps a
		// writer's keys and a reader's keys equal byte for byte.
		updateKeys(c);

		return c1;
	}
}
