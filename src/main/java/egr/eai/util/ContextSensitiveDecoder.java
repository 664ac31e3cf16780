package egr.eai.util;

import egr.epr.LanguageTag;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Provides encoding/decoding functions that apply a <code>Charset</code> determined by a <code>LanguageTag</code>
 * specifier.
 */

public abstract class ContextSensitiveDecoder
{
	private final Charset m_encoding;

	/**
	 * Constructor for subclasses.
	 *
	 * @param encoding The encoding to assume as the DefaultEncoding.
	 */

	private ContextSensitiveDecoder(final Charset encoding)
	{
		m_encoding = encoding;
	}

	/**
	 * Creates a new decoder that re-decodes strings using the default encoding of the given language.
	 *
	 * @return A new decoder instance.
	 */

	public static ContextSensitiveDecoder newInstance()
	{
		return new Decoder();
	}

	/**
	 * Creates a new decoder. If an encoding is given, the returned decoder leaves strings unchanged; otherwise this is
	 * the same as <code>newInstance()</code>.
	 *
	 * @param encoding The encoding, or <code>null</code>.
	 * @return A new decoder instance.
	 */

	public static ContextSensitiveDecoder newInstance(final Charset encoding)
	{
		// With an explicit encoding, strings are returned as given and only getEncoding reflects
		// that encoding.
		return (encoding != null) ? new DummyDecoder(encoding) : newInstance();
	}

	/** Returns the encoding to assume as the DefaultEncoding. */

	public final Charset getEncoding()
	{
		return m_encoding;
	}

	/**
	 * Decodes a string assuming a given language. The string is potentially converted from a &quot;raw&quot; encoding
	 * to the encoding of the desired language.
	 *
	 * @param s The input string.
	 * @param lang The language to assume for <code>s</code>.
	 * @return The input string encoded in the language described by <code>lang</code>.
	 */

	public abstract String decode(String s, LanguageTag lang);

	private static final class DummyDecoder extends ContextSensitiveDecoder
	{
		DummyDecoder(final Charset encoding)
		{
			super(encoding);
		}

		@Override
		public String decode(final String s, final LanguageTag lang)
		{
			return s;
		}

	}

	private static final class Decoder extends ContextSensitiveDecoder
	{
		// Raw strings are treated as ISO-8859-1 encoded.
		private final CharsetEncoder m_encoder;
		/**
		 * The encoder and these buffers are reused by every call, so one instance must not decode
		 * on two threads at once.
		 */
		private final ByteBuffer m_byteBuffer;
		private final CharBuffer m_outBuffer;
		private final StringBuilder m_result;

		Decoder()
		{
			super(StandardCharsets.ISO_8859_1);
			m_encoder = getEncoding().newEncoder();
			m_byteBuffer = ByteBuffer.allocate(64);
			m_outBuffer = CharBuffer.allocate(64);
			m_result = new StringBuilder(128);
		}

		@Override
		public String decode(final String s, final LanguageTag lang)
		{
			// Example: the UTF-8 bytes 0xC3 0xA9, read as ISO-8859-1, arrive as two chars; with
			// UTF-8 as the language's encoding they come back as the single char U+00E9.
			final Charset encoding = DefaultEncodings.get(lang);
			return decode(s, encoding);
		}

		// Encodes the raw string back to ISO-8859-1 bytes and decodes these bytes
		// using the given charset, chunk by chunk through fixed-size buffers.

		private String decode(final String raw, final Charset encoding)
		{
			m_encoder.reset();
			final CharsetDecoder dec = encoding.newDecoder();
			// Bytes not valid in the target charset become replacement characters instead of
			// errors.
			dec.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			final CharBuffer in = CharBuffer.wrap(raw);

			m_byteBuffer.clear();
			m_outBuffer.clear();
			m_result.setLength(0);

			CoderResult res;
			// encode while the byte buffer overflows, decoding each full chunk
			while ((res = m_encoder.encode(in, m_byteBuffer, true)).isOverflow())
			{
				m_byteBuffer.flip();
				// endOfInput is false, so an incomplete multi-byte sequence at the end of the
				// chunk stays in the buffer.
				final CoderResult res2 = dec.decode(m_byteBuffer, m_outBuffer, false);
				assert !res2.isError();
				m_outBuffer.flip();
				m_result.append(m_outBuffer);
				m_outBuffer.clear();
				// compact keeps those leftover bytes at the front for the next chunk.
				m_byteBuffer.compact();
			}
			if (res.isError())
			{
				// not representable as raw ISO-8859-1 bytes, so the string is returned as given
				return raw;
			}
			assert res.isUnderflow();
			assert !in.hasRemaining();
			// decode the remaining bytes...
			m_byteBuffer.flip();
			CoderResult res2;
			// Now endOfInput is true; the loop drains the output whenever the 64-char buffer
			// fills.
			while ((res2 = dec.decode(m_byteBuffer, m_outBuffer, true)).isOverflow())
			{
				m_outBuffer.flip();
				m_result.append(m_outBuffer);
				m_outBuffer.clear();
			}
			assert res2.isUnderflow();
			assert !m_byteBuffer.hasRemaining();
			m_outBuffer.flip();

			if (m_result.length() == 0)
			{
				// nothing accumulated yet, so the output buffer holds the whole result
				return m_outBuffer.toString();
			}
			else
			{
				m_result.append(m_outBuffer);
				return m_result.toString();
			}
		}

	}

}
