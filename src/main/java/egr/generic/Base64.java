/*
 * Encodes bytes to Base64 text and decodes it back, with the alphabet, padding, line breaks and
 * leniency chosen by flag sets. Formatting first sizes a char array with getFormattedLength and
 * then fills it with toCharArray, and the String, StringBuilder and Appendable entry points all
 * share that pair. Every parse entry point wraps its input in a CharSource and its output in a
 * ByteSink, then runs the one private decode loop. That loop keeps the open group and the count of
 * '=' seen as local state. The two lookup tables map each ASCII char to its 6-bit value or -1 and
 * are built once, when the class loads.
 */
package egr.generic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Base64 encoding and decoding (RFC 4648 section 4, and with {@code Base64URL} the URL and file
 * name safe alphabet of section 5).<br>
 * <br>
 * Formatting writes '=' padding unless {@link Base64FormatFlag#NoPadding} is given;
 * {@link Base64FormatFlag#InsertLineFeed} breaks the text into lines of {@link #LINE_LENGTH}
 * characters (as MIME does) separated by '\n'.<br>
 * <br>
 * Parsing is strict by default: padding is required and every character must belong to the
 * alphabet. The {@link Base64ParseFlag}s relax that: {@code IgnoreLineFeed} skips CR and LF,
 * {@code IgnoreNonBase64Char} skips any other character, {@code IgnoreExtraPadding} skips '='
 * after complete padding, {@code OptionalPadding} accepts a final group without its padding and
 * {@code RejectPadding} refuses '='.
 */
public final class Base64 {
	private Base64() {}

	/** Characters per line with {@link Base64FormatFlag#InsertLineFeed}. */
	public static final int LINE_LENGTH = 76;

	private static final char[] STD_ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final char[] URL_ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
	private static final byte[] STD_VALUES = values(STD_ALPHABET);
	private static final byte[] URL_VALUES = values(URL_ALPHABET);

	/**
	 * Builds the reverse lookup of an alphabet, indexed by ASCII code, holding each char's
	 * position 0 to 63 or -1 for a char outside the alphabet, so the decoder tests membership and
	 * value in one read. There are only 128 slots, so the decoder must range-check a char before
	 * indexing.
	 */
	private static byte[] values(char[] alphabet) {
		byte[] values = new byte[128];
		java.util.Arrays.fill(values, (byte) -1);
		for (int i = 0; i < alphabet.length; i++) {
			values[alphabet[i]] = (byte) i;
		}
		return values;
	}

	// --- formatting

	/**
	 * @return the number of characters that {@code byteCount} bytes format to
	 */
	public static int getFormattedLength(int byteCount, Flags<Base64FormatFlag> flags) {
		// Unpadded, each byte takes 4/3 chars, rounded up, so 5 bytes give (20 + 2) / 3 = 7.
		// Padded, every started group of 3 bytes takes 4 chars, so 5 bytes give (5 + 2) / 3 * 4 =
		// 8. Long arithmetic keeps byteCount * 4 from overflowing.
		long n = flags.isSet(Base64FormatFlag.NoPadding)
				? (byteCount * 4L + 2) / 3
				: (byteCount + 2L) / 3 * 4;
		// A line feed goes between lines, never after the last one: 152 chars give (152 - 1) / 76
		// = 1 line feed, 76 chars give none, and the n > 0 test keeps empty input at 0.
		if (flags.isSet(Base64FormatFlag.InsertLineFeed) && n > 0) {
			n += (n - 1) / LINE_LENGTH;
		}
		// Throws ArithmeticException if the text would not fit in an int.
		return Math.toIntExact(n);
	}

	/**
	 * Formats {@code len} bytes of {@code data} from {@code off} into {@code out} from
	 * {@code outOff}, which must have room for {@link #getFormattedLength} characters.
	 *
	 * @return the number of characters written
	 */
	public static int toCharArray(byte[] data, int off, int len, char[] out, int outOff,
			Flags<Base64FormatFlag> flags) {
		final char[] alphabet = flags.isSet(Base64FormatFlag.Base64URL) ? URL_ALPHABET : STD_ALPHABET;
		final boolean pad = !flags.isSet(Base64FormatFlag.NoPadding);
		final boolean lines = flags.isSet(Base64FormatFlag.InsertLineFeed);
		final char[] group = new char[4];
		int o = outOff;
		int column = 0;
		// Each step packs up to 3 bytes, high first, into a 24-bit number and cuts it into four
		// 6-bit indexes. For "Ma", 0x4D 0x61 give 0x4D6100 and indexes 19, 22 and 4, so "TWE" plus
		// one '='.
		for (int i = off, end = off + len; i < end; i += 3) {
			int n = Math.min(3, end - i);
			int bits = (data[i] & 0xFF) << 16;
			if (n > 1) bits |= (data[i + 1] & 0xFF) << 8;
			if (n > 2) bits |= data[i + 2] & 0xFF;
			group[0] = alphabet[bits >>> 18];
			group[1] = alphabet[(bits >>> 12) & 63];
			group[2] = n > 1 ? alphabet[(bits >>> 6) & 63] : '=';
			group[3] = n > 2 ? alphabet[bits & 63] : '=';
			// Unpadded, a short group loses its '=' chars: 1 byte gives 2 chars and 2 bytes give
			// 3, which matches the unpadded count in getFormattedLength.
			int count = pad ? 4 : n + 1;
			for (int k = 0; k < count; k++) {
				// The line feed is written before the 77th char of a line rather than after the
				// 76th, so the text never ends with one; column carries over from group to group.
				if (lines && column == LINE_LENGTH) {
					out[o++] = '\n';
					column = 0;
				}
				out[o++] = group[k];
				column++;
			}
		}
		return o - outOff;
	}

	public static String toString(byte[] data) {
		return toString(data, Base64FormatFlag.None);
	}

	public static String toString(byte[] data, Flags<Base64FormatFlag> flags) {
		// Sizing comes first so that toCharArray writes into an array of exact length; its
		// returned count is still used as the string length.
		char[] out = new char[getFormattedLength(data.length, flags)];
		return new String(out, 0, toCharArray(data, 0, data.length, out, 0, flags));
	}

	public static StringBuilder appendTo(StringBuilder sb, byte[] data, Flags<Base64FormatFlag> flags) {
		char[] out = new char[getFormattedLength(data.length, flags)];
		return sb.append(out, 0, toCharArray(data, 0, data.length, out, 0, flags));
	}

	/**
	 * Formats {@code len} bytes of {@code data} from {@code off} to {@code sink}.
	 *
	 * @throws IOException if the sink fails
	 */
	public static void format(byte[] data, int off, int len, Appendable sink, Flags<Base64FormatFlag> flags)
			throws IOException {
		// The whole text is built in memory first and then handed to the sink one char at a time,
		// so a failing sink keeps the chars appended before the failure.
		char[] out = new char[getFormattedLength(len, flags)];
		int n = toCharArray(data, off, len, out, 0, flags);
		for (int i = 0; i < n; i++) {
			sink.append(out[i]);
		}
	}

	// --- parsing

	/** Receives the decoded bytes. */
	private interface ByteSink {
		void put(int b) throws IOException;
	}

	/** Supplies the characters to decode: a char, or -1 at the end. */
	private interface CharSource {
		int next() throws IOException;

		/** Builds the exception for a syntax error at the last character read. */
		Exception error(String message);
	}

	/**
	 * Decodes everything {@code in} supplies to {@code out}; errors come from {@code in.error}.
	 */
	private static void decode(CharSource in, ByteSink out, Flags<Base64ParseFlag> flags) throws Exception {
		final byte[] values = flags.isSet(Base64ParseFlag.Base64URL) ? URL_VALUES : STD_VALUES;
		int bits = 0;
		int n = 0;        // characters of the current group
		int padding = 0;  // '=' seen after the current group
		// Reads until the source gives a negative value; a char at or above 128 gets -1 without
		// touching the 128-slot table.
		for (int c; (c = in.next()) >= 0; ) {
			int v = c < 128 ? values[c] : -1;
			if (v >= 0) {
				// Once a '=' is seen the data has ended, so an alphabet char after it is an error
				// even under IgnoreExtraPadding; two padded texts run together are therefore
				// rejected.
				if (padding > 0) {
					throw in.error("base64 character after padding");
				}
				// Four chars make 24 bits, which leave as 3 bytes, high first, before the group is
				// reset.
				bits = (bits << 6) | v;
				if (++n == 4) {
					out.put(bits >>> 16);
					out.put((bits >>> 8) & 0xFF);
					out.put(bits & 0xFF);
					bits = 0;
					n = 0;
				}
			} else if (c == '=') {
				if (flags.isSet(Base64ParseFlag.RejectPadding)) {
					throw in.error("padding not allowed");
				}
				// Padding is complete when no group is open, or when data chars and '=' already
				// sum to 4, and only then may IgnoreExtraPadding skip the '='. A '=' after one
				// lone char is always an error, since one char holds only 6 bits, less than a
				// byte.
				boolean complete = n == 0 || n + padding == 4;
				if (complete && flags.isSet(Base64ParseFlag.IgnoreExtraPadding)) {
					continue;
				}
				if (complete || n == 1) {
					throw in.error("unexpected '='");
				}
				padding++;
			} else if (c == '\r' || c == '\n' ? !flags.isSet(Base64ParseFlag.IgnoreLineFeed)
					&& !flags.isSet(Base64ParseFlag.IgnoreNonBase64Char)
					: !flags.isSet(Base64ParseFlag.IgnoreNonBase64Char)) {
				// CR and LF are skipped under IgnoreLineFeed or IgnoreNonBase64Char, any other
				// char only under IgnoreNonBase64Char; otherwise the char ends the parse here.
				throw in.error("invalid base64 character");
			}
		}
		// One leftover char cannot make a byte. With no leftover the text ended on a whole group
		// and nothing more is written.
		if (n == 1) {
			throw in.error("incomplete base64 group");
		}
		// A short group of 2 or 3 chars needs its '=' chars to bring it to 4, unless
		// OptionalPadding allows none at all; partial padding, such as one '=' after 2 chars, is
		// always an error.
		if (n > 1) {
			if (padding == 0 && !flags.isSet(Base64ParseFlag.OptionalPadding)) {
				throw in.error("'=' expected");
			}
			if (padding != 0 && n + padding != 4) {
				throw in.error("'=' expected");
			}
			// The leftover bits are shifted up to a full 24-bit group so that the first byte sits
			// in bits 16 to 23: 2 chars hold 12 bits and are shifted by 12, 3 chars hold 18 bits
			// and are shifted by 6. With 3 chars, bits >>> 2 drops the 2 unused low bits to give
			// the second byte.
			out.put((bits << (6 * (4 - n))) >>> 16);
			if (n == 3) {
				out.put((bits >>> 2) & 0xFF);
			}
		}
	}

	/** Collects the decoded bytes in a growing array. */
	private static final class ByteArraySink implements ByteSink {
		byte[] data;
		int length;

		ByteArraySink(int capacity) {
			data = new byte[capacity];
		}

		@Override
		public void put(int b) {
			if (length == data.length) {
				// Doubling keeps appends amortized constant, and the minimum of 16 lets a sink
				// made with capacity 0 grow at all.
				data = java.util.Arrays.copyOf(data, Math.max(16, length * 2));
			}
			data[length++] = (byte) b;
		}

		byte[] toArray() {
			// Returns the internal array without a copy when it is exactly full, otherwise a copy
			// trimmed to length.
			return length == data.length ? data : java.util.Arrays.copyOf(data, length);
		}
	}

	/** Reads a {@link CharacterIterator} from its current position to its end. */
	private static CharSource source(CharacterIterator it) {
		// A CharacterIterator already stands on its first char, so the first call reads current()
		// and later calls advance with next(); this way the char at the starting index is not
		// skipped.
		return new CharSource() {
			private boolean started;

			@Override
			public int next() {
				char c = started ? it.next() : it.current();
				started = true;
				// DONE is also a valid char value, so the end is taken only when the index has
				// reached the end index; a real DONE char inside the text is passed on and
				// rejected as a non-alphabet char unless ignored.
				return c == CharacterIterator.DONE && it.getIndex() >= it.getEndIndex() ? -1 : c;
			}

			@Override
			public Exception error(String message) {
				// The index is that of the last char read, since next() leaves the iterator on it.
				return new ParseException(message, it.getIndex());
			}
		};
	}

	/** Decodes from an iterator to memory, where only syntax errors can occur. */
	private static void decode(CharacterIterator it, ByteSink out, Flags<Base64ParseFlag> flags)
			throws ParseException {
		// The inner decode is declared to throw Exception, but here the source only throws the
		// ParseException built by error() and the sink writes to memory. Any other checked
		// exception therefore cannot arise and becomes an AssertionError, while runtime
		// exceptions, such as IndexOutOfBoundsException from an array sink, pass through
		// unchanged.
		try {
			decode(source(it), out, flags);
		} catch (ParseException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);  // neither the iterator nor the memory does I/O
		}
	}

	private static byte[] parse(CharacterIterator it, int capacity, Flags<Base64ParseFlag> flags)
			throws ParseException {
		ByteArraySink out = new ByteArraySink(capacity);
		decode(it, out, flags);
		return out.toArray();
	}

	/**
	 * @throws ParseException if the text is no padded Base64
	 */
	public static byte[] parse(CharSequence text) throws ParseException {
		return parse(text, Base64ParseFlag.None);
	}

	/**
	 * @throws ParseException if the text is no Base64 under the flags
	 */
	public static byte[] parse(CharSequence text, Flags<Base64ParseFlag> flags) throws ParseException {
		// The capacity estimates 3 bytes per 4 chars plus 2: 8 chars give 8 slots for at most 6
		// bytes. The sink grows if needed and trims its array at the end.
		return parse(new CharSequenceIterator(text), text.length() / 4 * 3 + 2, flags);
	}

	/**
	 * Parses the iterator's characters from its current position to its end.
	 *
	 * @throws ParseException if the text is no Base64 under the flags
	 */
	public static byte[] parse(CharacterIterator it, Flags<Base64ParseFlag> flags) throws ParseException {
		// Sizes the buffer the same way, from the length remaining after the current index.
		return parse(it, (it.getEndIndex() - it.getIndex()) / 4 * 3 + 2, flags);
	}

	/**
	 * Parses the iterator's characters from its current position to its end into {@code out}
	 * from {@code outOff}.
	 *
	 * @return the index in {@code out} after the last byte written
	 * @throws ParseException if the text is no Base64 under the flags
	 * @throws IndexOutOfBoundsException if {@code out} is too short
	 */
	public static int parse(CharacterIterator it, byte[] out, int outOff, Flags<Base64ParseFlag> flags)
			throws ParseException {
		// A one-slot array holds the write position because a lambda can only capture effectively
		// final locals; bytes written before an error stay in out.
		int[] pos = {outOff};
		decode(it, b -> out[pos[0]++] = (byte) b, flags);
		return pos[0];
	}

	/**
	 * Decodes the text that {@code in} reads to its end, and writes the bytes to {@code out}.
	 *
	 * @throws FileFormatException if the text is no Base64 under the flags
	 * @throws IOException if reading or writing fails
	 */
	public static void parse(Reader in, OutputStream out, Flags<Base64ParseFlag> flags) throws IOException {
		CharSource src = new CharSource() {
			// The index starts at -1 and rises before each read, so error() reports the offset of
			// the char just read, or the char count once the input has ended.
			private long index = -1;

			@Override
			public int next() throws IOException {
				index++;
				return in.read();
			}

			@Override
			public Exception error(String message) {
				return new FileFormatException(message + " at offset " + index);
			}
		};
		try {
			// OutputStream.write(int) keeps the low 8 bits, and the decoder only ever passes
			// values from 0 to 255.
			decode(src, out::write, flags);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Decodes padded Base64 text into {@code out} from {@code outOff}.
	 *
	 * @return the index in {@code out} after the last byte written
	 * @throws IllegalArgumentException if the text is no Base64 or {@code out} is too short
	 */
	public static int decode(CharSequence text, byte[] out, int outOff) throws IllegalArgumentException {
		// Parses with no flags, so padding is required and no char is skipped. A too-short out
		// surfaces as IndexOutOfBoundsException from the array write and is rethrown as
		// IllegalArgumentException; the bytes written before it stay in out.
		try {
			return parse(new CharSequenceIterator(text), out, outOff, Base64ParseFlag.None);
		} catch (ParseException e) {
			// The message gains the index of the offending char, taken from the ParseException.
			throw new IllegalArgumentException(e.getMessage() + " at index " + e.getErrorOffset(), e);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("decoded data exceeds the buffer", e);
		}
	}
}
