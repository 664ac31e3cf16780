/*
 * Decrypts a DLM file byte by byte with a rotor cipher and splits the plain text into two lists of
 * names, optionally followed by a checksum text. The private read(InputStream) serves bytes from a
 * 256-byte buffer, each byte is decrypted by the rotor and, in the two name sections, fed to the
 * digest, and appendToName collects names in one shared StringBuilder. The buffer counters, rotor,
 * digest and name buffer are instance state that read(Path) resets at its start, so calls on one
 * instance must not overlap.
 */
package egr.eai.impl.dsr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.generic.CType;
import egr.generic.Pair;
import egr.generic.Rotor;
import egr.generic.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;

///////////////////////////////////////////////////////////////////////////

/**
 * {@code DLMReader} supports the decrypting of a DLM file.
 *
 *
 */
final class DLMReader {
	/**
	 * Constructs a {@code DLMReader} object.
	 *
	 * @param app
	 *            The application object.
	 * @param logHandler
	 *            The log handler used for reporting errors.
	 */
	DLMReader(IApplication app, @SuppressWarnings("exports") ILogHandler logHandler) {
		m_app = app;
		m_logHandler = logHandler;

		m_rotor.initialize(DLM_PASSWORD, true);
	}

	/**
	 * Reads the specified file, decrypts it internally and returns two collections of names. If an error occured, it
	 * is reported to the log. In this case, {@code null} is returned.
	 *
	 * @param dlmFile
	 *            Path to the DLM file to be read.
	 *
	 * @return A {@code Pair} containing the two collections of names or {@code null} if an error occurred. The {@code
	 *         Collection}s returned may or may not be immutable.
	 */
	Pair<Collection<String>, Collection<String>> read(Path dlmFile) {
		try (InputStream in = Files.newInputStream(dlmFile)) {
			// Zeroing both counters makes the next read(in) fill the buffer from this stream; a -1
			// left in m_bufSize by an earlier file's end would otherwise make it report end of
			// file at once.
			m_bufSize = 0;
			m_bufOffs = 0;
			m_rotor.start();

			m_digest.reset();
			m_nameBuf.setLength(0);

			//////////////////////////////////////////////////////////////////

			ArrayList<String> langPkgNames1 = new ArrayList<>();
			// First section: names separated by ';' and ended by the first whitespace byte, for
			// example plain text "ab;cd\n" gives ["ab", "cd"]. End of file inside either name
			// section makes the whole read fail with null.
			for (;;) {
				int e = read(in);
				if (e == -1) {
					log().err("unexpected end of DLM file '%s'", dlmFile);
					return null;
				}
				byte c = m_rotor.decrypt((byte) e);
				// Only the decrypted bytes of the two name sections go into the digest, separators
				// and terminating whitespace included; the checksum section is never digested.
				m_digest.update(c);

				// Masking with 0xff turns the signed byte into a char from 0 to 255, so bytes
				// above 127 become Latin-1 characters instead of negative values.
				if (!appendToName(langPkgNames1, (char) (c & 0xff)))
					break;
			}

			//////////////////////////////////////////////////////////////////

			ArrayList<String> langPkgNames2 = new ArrayList<>();
			for (;;) {
				int e = read(in);
				if (e == -1) {
					log().err("unexpected end of DLM file '%s'", dlmFile);
					return null;
				}
				byte c = m_rotor.decrypt((byte) e);
				m_digest.update(c);

				if (!appendToName(langPkgNames2, (char) (c & 0xff)))
					break;
			}

			//////////////////////////////////////////////////////////////////

			for (;;) {
				// Third section: the checksum text, read up to end of file or whitespace.
				// m_nameBuf is empty here because the whitespace that ended the second section
				// flushed it.
				int e = read(in);
				if (e == -1) // EOF ends the loop.
					break;
				byte c = m_rotor.decrypt((byte) e);
				if (CType.isAsciiSpace(c)) // whitespace terminates the loop
					break;
				m_nameBuf.append((char) (c & 0xff));
			}

			//////////////////////////////////////////////////////////////////

			if (m_nameBuf.length() != 0) {
				// The check runs only when checksum text was present; a file that ends right after
				// the second section is returned without one.
				byte[] digest = m_digest.digest();

				// The checksum must be exactly 32 characters, one hex digit per nibble of the
				// first 16 digest bytes, high nibble first, letters in either case. Example:
				// digest byte 0x3C first must appear as "3c" or "3C" at positions 0 and 1.
				boolean matches = m_nameBuf.length() == 32;
				for (int iDig = 0; iDig < 32 && matches; ++iDig) {
					// iDig >> 1 picks the byte; even positions shift the high nibble down, and &
					// 0x0f removes the sign extension. Example: byte 0xC3 is -61, >> 4 gives -4, &
					// 0x0f gives 12, matching 'c' or 'C'.
					int digChar = digest[iDig >> 1];
					if ((iDig & 1) == 0)
						digChar >>= 4;
					digChar &= 0x0f;

					char digChar1 = m_nameBuf.charAt(iDig);
					if (!CType.isAsciiXDigit(digChar1)) {
						matches = false;
					} else if (CType.isAsciiDigit(digChar1)) {
						matches = (digChar == digChar1 - '0');
					} else if (CType.isAsciiUpper(digChar1)) {
						matches = (digChar == digChar1 - 'A' + 10);
					} else {
						matches = (digChar == digChar1 - 'a' + 10);
					}
				}

				if (!matches) {
					log().err("DLM file '%s' has invalid checksum", dlmFile);
					return null;
				}
			}

			//////////////////////////////////////////////////////////////////

			return new Pair<Collection<String>, Collection<String>>(langPkgNames1, langPkgNames2);
		} catch (IOException ex) {
			// Failures to open or read the file are logged with the exception and reported as
			// null, the same as format errors.
			log().err(ex, "failed to read DLM '%s'", dlmFile);
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private ILogger log() {
		return Logger.get(m_app, m_logHandler, LOG_FACILITY.get());
	}

	///////////////////////////////////////////////////////////////////////////

	private int read(InputStream in) throws IOException {
		// Returns the next raw byte as 0 to 255, or -1 at end of stream. Once in.read returns -1,
		// m_bufSize stays -1 and later calls return -1 without touching the stream again.
		int bufSize = m_bufSize;
		int bufOffs = m_bufOffs;
		if (bufOffs >= bufSize) {
			if (bufSize >= 0) {
				m_bufSize = bufSize = in.read(m_buffer);
				m_bufOffs = bufOffs = 0;
			}
			if (bufSize == -1)
				return -1;
		}
		int chr = m_buffer[bufOffs] & 255;
		m_bufOffs = bufOffs + 1;
		return chr;
	}

	///////////////////////////////////////////////////////////////////////////

	private boolean appendToName(ArrayList<String> langPkgNames, char chr) {
		// Returns true to keep reading the section: ';' ends a name, whitespace ends a name and
		// the section, any other char is appended. Empty names, such as from ";;" or a leading
		// separator, are dropped.
		if (chr == ';' || CType.isAsciiSpace(chr)) {
			if (m_nameBuf.length() > 0) {
				langPkgNames.add(m_nameBuf.toString());
				m_nameBuf.setLength(0);
			}
			return chr == ';';
		} else {
			m_nameBuf.append(chr);
			return true;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private static MsgStr i18n(String msg) {
		return Translator.i18n(DLMReader.class, msg);
	}

	///////////////////////////////////////////////////////////////////////////

	private final int DLM_BUFFER_SIZE = 256;

	private final IApplication m_app;
	private final ILogHandler m_logHandler;
	private final Rotor m_rotor = new Rotor();
	private final MessageDigest m_digest = Util.gNewMD5MessageDigest();
	private final byte[] m_buffer = new byte[DLM_BUFFER_SIZE];
	/**
	 * Count of valid bytes in m_buffer, or -1 after end of stream; m_bufOffs is the index of the
	 * next byte to hand out.
	 */
	private int m_bufSize;
	private int m_bufOffs;
	/**
	 * Shared by appendToName and the checksum loop: it holds the name being built, then the
	 * checksum text.
	 */
	private final StringBuilder m_nameBuf = new StringBuilder();

	///////////////////////////////////////////////////////////////////////////

	private static final byte[] DLM_PASSWORD = "Gur#Ynzo$Yvrf%Qbja&Ba*Oebnqjnl."
			.getBytes(StandardCharsets.US_ASCII);
}

///////////////////////////////////////////////////////////////////////////
