/*
 * Encodes character sequences into ZipString objects with a charset encoder that reports malformed
 * and unmappable input as ZipEntryNameException instead of substituting bytes. encode first tries
 * a single pass through a 128-char and a 128-byte buffer. When the input is longer or the output
 * does not fit, _encode continues from the same encoder state: it feeds further chunks and drains
 * the byte buffer into a larger output array. The encoder and both buffers are created once and
 * reused across calls, so one instance must not encode from two threads at once.
 */
package egr.generic.zip;

import egr.generic.NullArgumentException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

final class ZipStringCodec
{
	// ==============================================================================================
	//      Attributes
	// ==============================================================================================

	private final Charset    m_charset;
	/**
	 * Reused staging buffers; their capacity of 128 sets the chunk size for input and output.
	 */
	private final CharBuffer m_charBuf;
	private final ByteBuffer m_byteBuf;

	/**
	 * Created on first use by getEncoder and kept for later calls.
	 */
	private CharsetEncoder m_encoder;
	/**
	 * A value of 0 means not yet computed; getMaxBytesPerChar fills it in.
	 */
	private int            m_maxBytesPerChar;

	// ==============================================================================================
	//      Con-/Destructors
	// ==============================================================================================

	ZipStringCodec(Charset charset)
	{
		if(charset == null)
			throw new NullArgumentException("charset");

		m_charset  = charset;
		m_charBuf  = CharBuffer.allocate(128);
		m_byteBuf  = ByteBuffer.allocate(128);
	}

	// ==============================================================================================
	//      Package Internal Methods
	// ==============================================================================================

	Charset getCharset()
	{ return m_charset; }

	// ==============================================================================================

	ZipString encode(CharSequence charSeq)
	throws ZipEntryNameException
	{
		final CharsetEncoder encoder = getEncoder();

		// The previous call may have left the encoder mid-stream or after an error, so it and both
		// buffers are reset before any input is fed.
		encoder.reset();
		m_charBuf.clear();
		m_byteBuf.clear();

		final int seqLen = charSeq.length();
		boolean   endOfInput;
		{
			final int bufRemLen = m_charBuf.remaining();

			// Example: 100 chars fit into the 128 free slots, so the whole sequence goes in with
			// endOfInput true; 300 chars give a first chunk of 128 with endOfInput false, and
			// _encode supplies the rest.
			endOfInput = seqLen <= bufRemLen;
			m_charBuf.append(charSeq, 0, endOfInput ? seqLen : bufRemLen);
			m_charBuf.flip();
		}

		CoderResult encRes = encoder.encode(m_charBuf, m_byteBuf, endOfInput);
		// The fast path applies only when all input was supplied at once and both encode and flush
		// fit into m_byteBuf; the buffer position is then the byte count, and the bytes are copied
		// out at exactly that length.
		if(endOfInput && encRes.isUnderflow())
		{
			encRes = encoder.flush(m_byteBuf);
			if(encRes.isUnderflow())
			{
				final byte[] bytes = m_byteBuf.array();
				final int    bytCnt = m_byteBuf.position();

				return new ZipString(m_charset, Arrays.copyOf(bytes, bytCnt));
			}
		}

		// Any other result (overflow, input still pending, or an error) is handed over with
		// encoder and buffer state intact, so no characters are encoded twice.
		return _encode(charSeq, encoder, encRes);
	}

	// ----------------------------------------------------------------------------------------------

	private ZipString _encode(CharSequence charSeq, CharsetEncoder encoder, CoderResult encRes)
	throws ZipEntryNameException
	{
		// After the flip in encode, the limit equals the number of chars taken from charSeq so
		// far, so it serves as the read index into charSeq.
		int prevCharLim = m_charBuf.limit();

		final int seqLen    = charSeq.length();
		// Upper bound on the output size, so the drain copies below cannot overrun outBuf; e.g.
		// 200 chars with a maxBytesPerChar of 3.0 give 600 bytes.
		final int outBufInc = seqLen * getMaxBytesPerChar();
		byte[]    outBuf    = new byte[outBufInc];
		int       outBufLim = 0;

		while(true)
		{
			if(encRes.isUnderflow())
			{
				// Underflow with all input supplied ends the feeding loop; bytes still in
				// m_byteBuf are drained by the flush loop below.
				if(prevCharLim == seqLen)
					break;

				// compact moves unconsumed chars, such as a high surrogate left at the end of a
				// chunk, to the buffer start before the next chunk is appended.
				m_charBuf.compact();

				final int remCnt    = seqLen - prevCharLim;
				final int bufRemLen = m_charBuf.remaining();
				final int inLen     = Math.min(remCnt, bufRemLen);
				final int nxtCharLim = prevCharLim + inLen;
				m_charBuf.append(charSeq, prevCharLim, nxtCharLim);
				prevCharLim = nxtCharLim;

				m_charBuf.flip();
			}
			else if(encRes.isOverflow())
			{
				// Overflow means the byte buffer is full: its content moves to outBuf and it is
				// cleared before encoding resumes.
				m_byteBuf.flip();

				final int srcLen = m_byteBuf.remaining();
				m_byteBuf.get(outBuf, outBufLim, srcLen);
				outBufLim += srcLen;

				m_byteBuf.clear();
			}
			else if(encRes.isMalformed())
				throw new ZipEntryNameException("%s: invalid ZIP entry name (malformed UTF-16)", charSeq);
			else if(encRes.isUnmappable())
				throw new ZipEntryNameException("%s: invalid ZIP entry name (unmappable UTF-16)", charSeq);
			else
				throw new ZipEntryNameException("%s: invalid ZIP entry name", charSeq);

			// endOfInput becomes true only once the final chunk of charSeq has been appended.
			encRes = encoder.encode(m_charBuf, m_byteBuf, prevCharLim == seqLen);
		}

		while(true)
		{
			// flush can overflow as well, so it is repeated and the buffer drained each time; the
			// first pass also drains bytes left over from the last encode call.
			encRes = encoder.flush(m_byteBuf);

			m_byteBuf.flip();

			final int srcLen = m_byteBuf.remaining();
			m_byteBuf.get(outBuf, outBufLim, srcLen);
			outBufLim += srcLen;

			m_byteBuf.clear();

			if(!encRes.isOverflow())
				break;
		}

		// Trims the worst-case allocation to the bytes actually produced.
		if(outBufLim != outBuf.length)
			outBuf = Arrays.copyOf(outBuf, outBufLim);

		return new ZipString(m_charset, outBuf);
	}

	// ==============================================================================================

	CharsetEncoder getEncoder()
	{
		CharsetEncoder encoder = m_encoder;
		if(encoder == null)
		{
			// REPORT makes the encoder return malformed or unmappable results, which _encode turns
			// into exceptions instead of silently writing replacement bytes.
			encoder = m_charset.newEncoder();
			encoder
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);

			m_encoder = encoder;
		}

		return encoder;
	}

	// ----------------------------------------------------------------------------------------------

	int getMaxBytesPerChar()
	{
		int bytePerCharCnt = m_maxBytesPerChar;
		if(bytePerCharCnt == 0)
		{
			final CharsetEncoder encoder = getEncoder();

			// Rounded up so the buffer estimate in _encode is never too small, e.g. 1.1 becomes 2.
			bytePerCharCnt = (int) Math.ceil(encoder.maxBytesPerChar());
			m_maxBytesPerChar = bytePerCharCnt;
		}

		return bytePerCharCnt;
	}
}
