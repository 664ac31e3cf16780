/*
 * Shares stateless helpers for ZIP reading and writing. It holds a CRC-32 table built once when
 * the class loads, with two ways of stepping it. It converts between little-endian byte arrays and
 * ints or longs, and has a read loop that fills a byte range completely or fails.
 */
package egr.generic.zip;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Helpers of the ZIP reader and writer: little-endian fields of the ZIP records (APPNOTE.TXT
 * section 4.4), full reads from a channel, and the CRC-32 of the format.
 */
final class ZipFuncs {
	private ZipFuncs() {}

	/** The CRC-32 table of the reflected polynomial 0xEDB88320 (ISO 3309, as ZIP uses it). */
	private static final int[] CRC_TABLE = new int[256];

	static {
		// Each entry is its index shifted right eight times, with the polynomial XORed in whenever
		// a 1 bit drops out. Entry 0 stays 0, and entry 1 ends as 0x77073096.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	/**
	 * One step of the raw CRC-32, without the initial and final inversion: the form that the
	 * traditional PKWARE encryption's key update uses ({@code crc32(old, c)} of APPNOTE 6.1.5).
	 */
	static int crc32(int crc, byte b) {
		// Masking with 0xFF keeps only the low byte, so a negative b or the high bits of crc
		// cannot pick a wrong entry; >>> shifts in zeros.
		return CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}

	/**
	 * The raw CRC-32 over {@code len} bytes of {@code buf} from {@code off}. A data CRC starts at
	 * 0xFFFFFFFF and is inverted at the end.
	 */
	static int crc32(int crc, byte[] buf, int off, int len) {
		for (int i = off, end = off + len; i < end; i++) {
			crc = CRC_TABLE[(crc ^ buf[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc;
	}

	/** @return the unsigned 16-bit little-endian value at {@code off} */
	static int fetch16(byte[] b, int off) {
		// The masks undo sign extension: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give 65535
		// rather than -1.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	/** @return the 32-bit little-endian value at {@code off} */
	static int fetch32(byte[] b, int off) {
		// The high half may set bit 31, so the result is signed; fetch32l gives the unsigned
		// value.
		return fetch16(b, off) | fetch16(b, off + 2) << 16;
	}

	/** @return the unsigned 32-bit little-endian value at {@code off} */
	static long fetch32l(byte[] b, int off) {
		return fetch32(b, off) & 0xFFFFFFFFL;
	}

	/** @return the 64-bit little-endian value at {@code off} */
	static long fetch64(byte[] b, int off) {
		// The low word is read unsigned so it cannot smear ones over the high word, and the high
		// word's sign becomes the sign of the result.
		return fetch32l(b, off) | (long) fetch32(b, off + 4) << 32;
	}

	/** Stores the low 16 bits of {@code v} little-endian at {@code off}. */
	static void store16(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
	}

	/** Stores the low 32 bits of {@code v} little-endian at {@code off}. */
	static void store32(byte[] b, int off, long v) {
		store16(b, off, (int) v);
		store16(b, off + 2, (int) (v >>> 16));
	}

	/** Stores {@code v} little-endian at {@code off}. */
	static void store64(byte[] b, int off, long v) {
		store32(b, off, v);
		store32(b, off + 4, v >>> 32);
	}

	/**
	 * Reads exactly {@code b.length} bytes.
	 *
	 * @throws EOFException if the channel ends before
	 */
	static void read(ReadableByteChannel channel, byte[] b) throws IOException {
		read(channel, b, 0, b.length);
	}

	/**
	 * Reads exactly {@code len} bytes into {@code b} from {@code off}.
	 *
	 * @throws EOFException if the channel ends before
	 */
	static void read(ReadableByteChannel channel, byte[] b, int off, int len) throws IOException {
		// The wrapped buffer writes straight into b between off and off + len. The loop repeats
		// short reads, and bytes read before an EOF stay in b.
		ByteBuffer buf = ByteBuffer.wrap(b, off, len);
		while (buf.hasRemaining()) {
			if (channel.read(buf) < 0) {
				throw new EOFException("unexpected end of ZIP data");
			}
		}
	}
}
