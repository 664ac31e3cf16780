package egr.generic.gdr;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * This class encodes a CharBuffer into a UTF-8 byte-sequence.
 * Each call to {@link UTF8Encoder#get()} must be paired with
 * a call to {@link UTF8Encoder#close}. Each call to {@code get}
 * may return the same {@code UTF8Encoder} object provided that
 * the previous pair terminated with a call to {@code close} on
 * that object.<br>
 * <br>
 * Unpaired surrogate characters are encoded as the replacement
 * character &#xFFFD;. The byte ranges of UTF-8 are:
 * <ul>
 * <li>
 *   0x00-0x7F: 0xxxxxxxx
 * </li>
 * <li>
 *   0xC0-0xDF: 110xxxxx 10xxxxxx
 * </li>
 * <li>
 *   0xE0-0xEF: 1110xxxx 10xxxxxx 10xxxxxx
 * </li>
 * <li>
 *   0xF0-0xF7: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
 * </li>
 * </ul>
 * A code point is encoded by splitting its bits across
 * the x's in the list above.
 */
public final class UTF8Encoder implements AutoCloseable {
	private static final int CAPACITY = 256;
	
	private final ByteBuffer m_buffer;

	private UTF8Encoder() {
		m_buffer = ByteBuffer.allocate(CAPACITY);
	}
	
	/**
	 * Return an {@code UTF8Encoder} object, either a
	 * cached version if available or else a new
	 * instance.
	 * @return the UTF8Encoder
	 */
	public static UTF8Encoder get() {
		// Removing the entry means a nested get before close receives a fresh instance from
		// initialValue instead of sharing this buffer.
		ThreadLocal<UTF8Encoder> cache = s_cache;
		final UTF8Encoder o = cache.get();
		cache.remove();
		return o;
	}

	@Override
	public void close() {
		// Stores this as the thread's cached instance for the next get.
		s_cache.set(this);
	}
	
	/**
	 * Encode the specified character-buffer. The resultant byte
	 * buffer belongs to this object, meaning that it can be
	 * overwritten by a future encode call, and it should only be
	 * read whilst the calling thread holds this UTF8Encoder object.
	 * @param buffer The CharBuffer to be encoded.
	 * @param limit The maximum number of bytes to produce, if below the capacity.
	 * @return the resultant byte-buffer; this is backed by an
	 * instance belonging to 'this'.
	 */
	public ByteBuffer encode(CharBuffer buffer, int limit) {
		final ByteBuffer bb = m_buffer;
		bb.clear();
		// Limits at or above CAPACITY leave the 256-byte capacity as the cap.
		if (limit < CAPACITY)
			bb.limit(limit);
		encode(buffer, bb, true);
		// After flip, position is 0 and limit is the number of bytes written.
		bb.flip();
		return bb;
	}
	
	/**
	 * Encodes characters until the input is exhausted or the output is full.
	 * @return true if encoding stopped because the output had no room left.
	 */
	public static boolean encode(CharBuffer buffer, ByteBuffer byteBuffer, boolean endOfInput) {
		int position = buffer.position();
		final int limit = buffer.limit();
		boolean b = false;
		// Position is written back at the end, so after any break it marks the first char not yet
		// encoded.
		for (; position < limit; position++) {
			char ch = buffer.get(position);
			if (ch < 128) {
					if (byteBuffer.hasRemaining()) {
							byteBuffer.put((byte)ch);
					} else {
						b = true;
						break;
					}
				continue;
			}
			if (ch < 2048) {
					if (byteBuffer.remaining() >= 2) {
						byteBuffer.put((byte)(192 | ch >>> 6));
						// '?' is 0x3F, the low six bits; U+00E9 gives 0xC3 0xA9.
						byteBuffer.put((byte)(128 | ch & '?'));
					} else {
						b = true;
						break;
					}
				continue;
			}
			if (Character.isSurrogate(ch)) {
				if (Character.isHighSurrogate(ch)) {
					// A high surrogate that ends this chunk is left unconsumed, with false
					// returned, unless endOfInput is set.
					if (position + 1 == limit) {
						if (endOfInput) {
								ch = '\ufffd';
						} else {
							// wait for the low surrogate in further input
							break;
						}
					} else {
						char dch = buffer.get(position + 1);
						if (Character.isLowSurrogate(dch)) {
							if (byteBuffer.remaining() >= 4) {
									final int cp = Character.toCodePoint(ch, dch);
									byteBuffer.put((byte)(240 | cp >>> 18));
									byteBuffer.put((byte)(128 | cp >>> 12 & '?'));
									byteBuffer.put((byte)(128 | cp >>> 6 & '?'));
									byteBuffer.put((byte)(128 | cp & '?'));
									// Skips the low surrogate; U+1F600 encodes as F0 9F 98 80.
									position++;
							} else {
								b = true;
								break;
							}
							continue;
						}
					}
				}
					// A lone surrogate advances one char only and is written as the three-byte
					// U+FFFD.
					ch = '\ufffd';
			}
			if (byteBuffer.remaining() >= 3) {
					byteBuffer.put((byte)(224 | ch >>> 12));
					byteBuffer.put((byte)(128 | ch >>> 6 & '?'));
					byteBuffer.put((byte)(128 | ch & '?'));
			} else {
				b = true;
				break;
			}
		}
		buffer.position(position);
		return b;
	}
	
	private static final ThreadLocal<UTF8Encoder> s_cache = new ThreadLocal<UTF8Encoder>() {
		@Override
		protected UTF8Encoder initialValue() {
			return new UTF8Encoder();
		}
	};
}
