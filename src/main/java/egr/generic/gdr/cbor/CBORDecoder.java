/*
 * Reads CBOR-encoded data from a BinarySource and serves it through the typed decode calls of
 * GDRDecoderBase: integers, floats, decimals, strings, byte streams, dates and generic value
 * trees. Each public decode call reads one item header with beginOfItemHeader and converts the
 * item in a private helper. The helpers pull big-endian bytes through get8, get16, get32, get64
 * and getBytes, then call endOfItem, and any failure is routed to handleDecodingError before it is
 * rethrown. All reads go through m_buffer, which is either the source's own buffer or one block in
 * a chain of InputBuffer blocks. While a mark is set, underflow copies unread source bytes into
 * that chain so resetToMark can replay them; without a mark, blocks already read are released.
 * Array and map nesting and the counts of remaining elements are kept by the base class through
 * pushArray, pushMap, remaining and endOfComposite.
 */
package egr.generic.gdr.cbor;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Binary16;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.gdr.BinarySource;
import egr.generic.gdr.ByteStream;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDRDataSourceException;
import egr.generic.gdr.GDRDecoderBase;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREndOfDataException;
import egr.generic.gdr.GDREndOfRecordException;
import egr.generic.gdr.GDRFragmentationException;
import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.GDRInvalidDataException;
import egr.generic.gdr.GDRLimitExceededException;
import egr.generic.gdr.GDRMap;
import egr.generic.gdr.GDRNoMoreElementsException;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDROpaque;
import egr.generic.gdr.GDROutOfRangeException;
import egr.generic.gdr.GDRRecordAbortedException;
import egr.generic.gdr.GDRState;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.GDRValueFormat;
import egr.generic.gdr.InputStreamRecordSource;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * Headers 194, 195 and 196 (tags for positive bignum, negative bignum and decimal fraction) are
 * the only tags the decoder interprets; getHeader drops every other tag before the tagged item is
 * read.
 */
public final class CBORDecoder extends GDRDecoderBase
{
	public CBORDecoder(InputStream stream)
	{
		// Wraps the stream in an InputStreamRecordSource, so reading takes the same BinarySource
		// path as the other constructor.
		this(new InputStreamRecordSource(stream));
	}


	public CBORDecoder(BinarySource source)
	{
		// A null source is rejected at construction rather than on the first read.
		if (source == null)
			throw new NullArgumentException("source");
		m_source = source;
	}


	@Override
	public boolean isBinaryEncoding()
	{
		return true;
	}


	@Override
	public boolean sourceSupportsRecordMarking()
	{
		return m_source.supportsRecordMarking();
	}


	@Override
	public boolean beginDecoding()
		throws GDRInputException, GDREndOfDataException, GDRFragmentationException
	{
		checkState(GDRState.Idle);
		try {
			var result = false;
			var source = m_source;
			// A null buffer from the source means there is no further data, so the method returns
			// false and the decoder stays Idle.
			var buffer = source.beginDecoding();
			if (buffer != null) {
				result = true;
				m_sourceBuffer = buffer;
				// m_sourcePos0 records where this source buffer starts, so inputBufferUnderflow
				// can go back to the first byte not yet copied into InputBuffers.
				m_sourcePos0 = buffer.position();
				m_buffer = buffer;
				// Clearing m_eod lets underflow ask the source for more bytes again after reset
				// has set it true.
				m_eod = false;
				beginOfData(!source.supportsRecordMarking());
				setState(GDRState.Good);
			}
			return result;
		} catch (Throwable e) {
			// Any failure, including unchecked ones, leaves the decoder Bad and drops all buffer
			// state before the exception propagates.
			setState(GDRState.Bad);
			reset();
			throw e;
		}
	}


	@Override
	public void setMark()
	{
		// The mark stores the position within m_buffer, which is either the source buffer or the
		// current InputBuffer. Making the current block the first one releases earlier blocks,
		// since a replay never goes back before the mark.
		assert checkMarkInvariants();
		// The one cached mark object is reused when available instead of allocating a new one.
		var mark = newCBORMark();
		mark.eod = m_eod;
		mark.position = m_buffer.position();
		initMark(mark);
		setFirstInputBuffer(m_currentInpBuf);
	}


	@Override
	public void resetToMark(boolean releaseMark)
	{
		assert checkMarkInvariants();
		var mark = (CBORMark) getMark();
		if (mark == null)
			throw new IllegalStateException();
		// With no preserved block, no underflow has happened since the mark, so the mark position
		// still lies in m_sourceBuffer. Otherwise the replay starts from the first preserved
		// block, which the mark position refers to.
		var first = m_firstInpBuf;
		ByteBuffer buffer;
		if (first == null)
			buffer = m_sourceBuffer;
		else {
			m_currentInpBuf = first;
			buffer = ByteBuffer.wrap(first.data, 0, first.limit);
		}
		buffer.position(mark.position);
		m_buffer = buffer;
		m_eod = mark.eod;
		restoreMark(mark);
		// With releaseMark set, the mark is dropped after restoring, but the position just
		// restored stays in effect.
		if (releaseMark) {
			discardMark();
			cacheUnusedMark(mark);
		}
	}


	@Override
	public void clearMark()
	{
		assert checkMarkInvariants();
		// Clearing the mark releases preserved blocks already read past. Blocks from
		// m_currentInpBuf onward are kept because m_buffer may still be reading them.
		var mark = (CBORMark) discardMark();
		if (mark != null) {
			setFirstInputBuffer(m_currentInpBuf);
			cacheUnusedMark(mark);
		}
	}


	@Override
	public boolean tryDecodeNull()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			final boolean result;
			// When the item is not null, unget moves back over the header byte so the next decode
			// call reads the same item; tags skipped by getHeader are not restored.
			if (header == 246) {  // null
				result = true;
				endOfItem();
			} else {
				result = false;
				unget(header);
			}
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public OptionalInt decodeOptionalInt()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			// A null item yields an empty optional; any other header goes to decodeInt, which
			// reports non-integers through handleItemMismatch.
			var result = header == 246 ? OptionalInt.empty() : OptionalInt.of(decodeInt(header));
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public OptionalLong decodeOptionalLong()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			var result = header == 246 ? OptionalLong.empty() : OptionalLong.of(decodeLong(header));
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public OptionalDouble decodeOptionalDouble()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			var result = header == 246 ? OptionalDouble.empty() : OptionalDouble.of(decodeDouble(header));
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public boolean decodeBoolean()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			final boolean result;
			// Null is not taken as false; any header other than the two boolean simple values is
			// reported as a mismatch.
			switch (header) {
			case 244:  // false
				result = false;
				break;
			case 245:  // true
				result = true;
				break;
			default:
				throw handleItemMismatch(header, "boolean");
			}
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public short decodeShort()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			short result = decodeShort(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public int decodeInt()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			int result = decodeInt(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public long decodeLong()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			long result = decodeLong(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public BigInteger decodeBigInteger()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			var result = decodeBigInteger(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public float decodeFloat()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			float result = decodeFloat(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public double decodeDouble()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			double result = decodeDouble(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public Decimal64 decodeDecimal64()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			var result = decodeDecimal64(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public Decimal128 decodeDecimal128()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			var result = decodeDecimal128(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public BigDecimal decodeBigDecimal()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			final BigDecimal result;
			// For integer heads, a negative result from decodeIntegerBits means the 64-bit
			// argument exceeds Long.MAX_VALUE, so longBitsToBigDecimal reads it as unsigned. For
			// major type 1 the value is -1 - n, which ~bits computes: an argument of 9 gives ~9 =
			// -10.
			int major = CBOR.major(header);
			if (major == 0) {
				long bits = decodeIntegerBits(header);
				result = bits >= 0 ? BigDecimal.valueOf(bits) :
					longBitsToBigDecimal(+1, bits);
			} else if (major == 1) {
				long bits = decodeIntegerBits(header);
				result = bits >= 0 ? BigDecimal.valueOf(~bits) :
					longBitsToBigDecimal(-1, bits);
			} else if (header == 194)  // positive bignum
				result = new BigDecimal(decodeBignum(+1));
			else if (header == 195)  // negative bignum
				result = new BigDecimal(decodeBignum(-1));
			else if (header == 196)  // decimal fraction
				result = decodeDecimalFraction().bigDecimalValue();
			else
				throw handleItemMismatch(header, "big decimal");
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public ByteBuffer decodeBytes()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			// Only major type 2 is accepted; definite and indefinite lengths are both joined into
			// one array by decodeByteString.
			if (CBOR.major(header) != 2)
				throw handleItemMismatch(header, "byte string");
			var result = decodeByteString(header);
			endOfItem();
			return ByteBuffer.wrap(result);
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public ByteStream decodeByteStream()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			if (CBOR.major(header) != 2)
				throw handleItemMismatch(header, "byte string");
			// The stream starts right after the header and reads the content itself. An empty
			// length (indefinite) makes the stream read the fragments one by one.
			return new CBORByteStream(decodeLength(header));
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public String decodeString()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			if (CBOR.major(header) != 3)
				throw handleItemMismatch(header, "text string");
			var result = decodeTextString(header);
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public <E extends Enum<E>> E decodeEnum(Class<E> cls)
		throws GDRDecodingException
	{
		// The enum is encoded as a plain integer and mapped through EnumValueMap; an unknown value
		// throws here, while tryDecodeEnum returns null for it.
		int v = decodeInt();
		E value = EnumValueMap.get(cls).getValue(v);
		if (value == null)
			throw newOutOfRangeException("enum value %d out of range", v);
		return value;
	}


	@Override
	public <E extends Enum<E>> E tryDecodeEnum(Class<E> cls)
		throws GDRDecodingException
	{
		int v = decodeInt();
		return EnumValueMap.get(cls).getValue(v);
	}


	@Override
	public LocalDate decodeDate()
		throws GDRDecodingException
	{
		// A date is the array [year, month, day] and endOfArray rejects extra elements.
		// LocalDate.of checks the ranges only after the whole array is consumed, so an
		// out-of-range error leaves the decoder after the item.
		beginOfArray();
		int year = decodeInt();
		int month = decodeInt();
		int day = decodeInt();
		endOfArray();

		try {
			return LocalDate.of(year, month, day);
		} catch (DateTimeException e) {
			throw newOutOfRangeException("date field(s) out of range (%s)", e.getMessage());
		}
	}


	@Override
	public Instant decodeInstant()
		throws GDRDecodingException
	{
		beginOfArray();
		// An instant is [epoch seconds, nanosecond adjustment]. Instant.ofEpochSecond folds nanos
		// outside 0 to 999999999 into the seconds, and leaving the instant range shows up as
		// DateTimeException or ArithmeticException.
		long seconds = decodeLong();
		int nanos = decodeInt();
		endOfArray();

		try {
			return Instant.ofEpochSecond(seconds, nanos);
		} catch (DateTimeException | ArithmeticException e) {
			throw newOutOfRangeException("instant out of range (%s)", e.getMessage());
		}
	}


	@Override
	public OffsetDateTime decodeOffsetDateTime()
		throws GDRDecodingException
	{
		beginOfArray();
		// Eight integers in order: year, month, day, hour, minute, second, nanosecond and UTC
		// offset in seconds; ZoneOffset.ofTotalSeconds limits the offset to plus or minus 18
		// hours.
		int year = decodeInt();
		int month = decodeInt();
		int day = decodeInt();
		int hour = decodeInt();
		int minute = decodeInt();
		int second = decodeInt();
		int nanos = decodeInt();
		int offsetSeconds = decodeInt();
		endOfArray();

		try {
			return OffsetDateTime.of(year, month, day, hour, minute, second, nanos,
				ZoneOffset.ofTotalSeconds(offsetSeconds));
		} catch (DateTimeException e) {
			throw newOutOfRangeException("offset date-time field(s) out of range (%s)", e.getMessage());
		}
	}


	@Override
	public Duration decodeDuration()
		throws GDRDecodingException
	{
		beginOfArray();
		// A duration is [seconds, nanos]; Duration.ofSeconds folds nanos beyond one second into
		// the seconds, and overflow arrives as ArithmeticException.
		long seconds = decodeLong();
		int nanos = decodeInt();
		endOfArray();

		try {
			return Duration.ofSeconds(seconds, nanos);
		} catch (ArithmeticException e) {
			throw newOutOfRangeException("duration out of range (%s)", e.getMessage());
		}
	}


	@Override
	public UUID decodeUUID()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		try {
			final long msb;
			final long lsb;
			// CBOR.header(2, 16) is a byte string whose length 16 sits in the header itself, so
			// the fast path reads both halves directly. Every other byte string form, including
			// indefinite length, is assembled first and must come to exactly 16 bytes. Both halves
			// are read big-endian.
			if (header == CBOR.header(2, 16)) {
				msb = get64();
				lsb = get64();
			} else {
				if (CBOR.major(header) != 2)
					throw handleItemMismatch(header, "byte string");
				byte[] a = decodeByteString(header);
				if (a.length != 16)
					throw newDataMismatchException("invalid UUID (byte string has wrong length (%d))", a.length);
				var src = ByteBuffer.wrap(a);
				msb = src.getLong();
				lsb = src.getLong();
			}
			endOfItem();
			return new UUID(msb, lsb);
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public LanguageTag decodeLanguageTag()
		throws GDRDecodingException
	{
		int header = beginOfItemHeader();
		String string;
		try {
			// The text item is fully consumed before parsing, so an invalid tag leaves the decoder
			// after the item. It is reported as a data mismatch without passing through
			// handleDecodingError.
			if (CBOR.major(header) != 3)
				throw handleItemMismatch(header, "text string");
			string = decodeTextString(header);
			endOfItem();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}

		try {
			return LanguageTag.getInstance(string);
		} catch (IllegalArgumentException e) {
			throw newDataMismatchException("invalid language tag (%s)", e.getMessage());
		}
	}


	@Override
	public void beginOfArray()
		throws GDRDataSourceException, GDRNoMoreElementsException, GDRDataMismatchException, GDRInvalidDataException
	{
		int header = beginOfItemHeader();
		try {
			// decodeLength yields the element count, or empty for indefinite length; pushArray
			// records it so hasNext and tryEndOfComposite know how the array ends.
			if (CBOR.major(header) != 4)
				throw handleItemMismatch(header, "array");
			pushArray(decodeLength(header));
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void endOfArray()
		throws GDRDataSourceException, GDRDataMismatchException
	{
		checkState(GDRState.Good);
		// Ending an array that still has elements is a data mismatch, whereas tryEndOfArray
		// returns false in that case.
		if (!inArray())
			throw new IllegalStateException("not decoding array");
		try {
			if (!tryEndOfComposite())
				throw newDataMismatchException("end of array expected");
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public boolean tryEndOfArray()
		throws GDRDataSourceException
	{
		checkState(GDRState.Good);
		if (!inArray())
			throw new IllegalStateException("not decoding array");
		try {
			return tryEndOfComposite();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void beginOfMap()
		throws GDRDataSourceException, GDRNoMoreElementsException, GDRDataMismatchException, GDRInvalidDataException
	{
		int header = beginOfItemHeader();
		try {
			if (CBOR.major(header) != 5)
				throw handleItemMismatch(header, "map");
			pushMap(decodeLength(header));
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void endOfMap()
		throws GDRDataSourceException, GDRDataMismatchException
	{
		checkState(GDRState.Good);
		if (!inMap())
			throw new IllegalStateException("not decoding map");
		// A map can end only between entries. Calling this between a key and its value is a caller
		// error and throws before any input is read.
		if (!atKey())
			throw new IllegalStateException("at value of map entry");
		try {
			if (!tryEndOfComposite())
				throw newDataMismatchException("end of map expected");
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public boolean tryEndOfMap()
		throws GDRDataSourceException
	{
		checkState(GDRState.Good);
		if (!inMap())
			throw new IllegalStateException("not decoding map");
		if (!atKey())
			throw new IllegalStateException("at value of map entry");
		try {
			return tryEndOfComposite();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public boolean hasNext()
		throws GDRDataSourceException
	{
		checkState(GDRState.Good);
		try {
			// A pending map value always counts as a next item. A definite composite or record has
			// one while its remaining count is not zero, and an indefinite composite while the
			// next byte is not BREAK. At indefinite top level the answer is whether the source can
			// still supply a byte, because underflow(m_source) returns an empty buffer at end of
			// data instead of throwing.
			if (atMapValue())
				return true;
			else if (definiteLength())
				return !noMoreRemaining();
			else if (inComposite())
				return peek8() != 255;  // BREAK

			if (!m_buffer.hasRemaining() &&
				!underflow(m_source).hasRemaining())
				return false;
			return true;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void skipItem()
		throws GDRDataSourceException, GDRNoMoreElementsException, GDRInvalidDataException
	{
		// Tags before the item are dropped by getHeader; skipItem(header) then consumes the item
		// and all nested content without building values.
		int header = beginOfItemHeader();
		try {
			skipItem(header);
			endOfItem();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void skipToEndOfArray()
		throws GDRDataSourceException, GDRInvalidDataException
	{
		checkState(GDRState.Good);
		if (!inArray())
			throw new IllegalStateException("not decoding array");
		try {
			// remaining() gives the count still owed by a definite array, or empty for an
			// indefinite one, which chooses between counting items and scanning for BREAK.
			skipToEndOfArray(remaining());
			endOfComposite();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public void skipToEndOfMap()
		throws GDRDataSourceException, GDRInvalidDataException
	{
		checkState(GDRState.Good);
		if (!inMap())
			throw new IllegalStateException("not decoding map");
		try {
			// atKey() tells whether the map is between entries; when positioned at a value, that
			// value is skipped first so that pairs stay aligned.
			skipToEndOfMap(remaining(), atKey());
			endOfComposite();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	@Override
	public GDRValueFormat getValueFormat()
	{
		return CBORValueFormat.INSTANCE;
	}


	@Override
	protected BinarySource getSource()
	{
		return m_source;
	}


	@Override
	protected void skipToEndOfRecord()
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// Open composites are closed innermost first, each skipped by its remaining count or up to
		// its BREAK, until none is open.
		while (inComposite()) {
			var length = remaining();
			if (inArray())
				skipToEndOfArray(length);
			else {
				assert inMap();
				skipToEndOfMap(length, atKey());
			}
			endOfComposite();
		}

		// Without a definite record count, items are skipped until the source has no data;
		// underflow(m_source) is used because it returns an empty buffer at end of data instead of
		// throwing.
		if (!definiteLength()) {
			for (;;) {
				var buffer = m_buffer;
				if (!buffer.hasRemaining()) {
					buffer = underflow(m_source);
					if (!buffer.hasRemaining())
						break;
				}
				int b = buffer.get() & 0xff;
				skipItem(b);
			}
		} else {
			// With a definite record length, exactly the remaining number of top-level items is
			// skipped.
			var length = remaining().getAsLong();
			while (length != 0) {
				skipItem(get8());
				--length;
			}
		}
	}


	@Override
	protected void reset()
	{
		// m_eod goes back to true so underflow does not read from the source until beginDecoding
		// clears it; the cached mark and input block are dropped as well.
		m_sourceBuffer = null;
		m_sourcePos0 = 0;
		m_buffer = null;
		m_eod = true;
		m_firstInpBuf = null;
		m_lastInpBuf = null;
		m_currentInpBuf = null;
		m_unusedMark = null;
		m_unusedInpBuf = null;
		super.reset();
	}


	@Override
	protected GDRValue decodeGDRItem()
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException,
		GDRNoMoreElementsException
	{
		// Builds a generic value tree for the next item, after skipping tags other than bignums
		// and decimal fractions.
		return decodeGDRItem(getHeader());
	}


	private int beginOfItemHeader()
		throws IllegalStateException, GDRNoMoreElementsException, GDRDataSourceException, GDRInvalidDataException
	{
		// beginOfItem from the base class runs before the header byte is read; a failure while
		// reading the header is routed through handleDecodingError.
		beginOfItem();
		try {
			return getHeader();
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}


	private float decodeFloat(int header)
		throws GDRDecodingException
	{
		float result;
		// Bignums, decimal fractions and integers are accepted and rounded to float. A
		// double-precision item is narrowed by a cast, so values beyond float range become
		// infinity.
		switch (header) {
		case 194:  // positive bignum
			result = decodeBignum(+1).floatValue();
			break;
		case 195:  // negative bignum
			result = decodeBignum(-1).floatValue();
			break;
		case 196:  // decimal fraction
			result = decodeDecimalFraction().floatValue();
			break;
		case 249:  // half-precision float
			result = halfBitsToFloat(get16());
			break;
		case 250:  // single-precision float
			result = Float.intBitsToFloat(get32());
			break;
		case 251:  // double-precision float
			result = (float) Double.longBitsToDouble(get64());
			break;
		default:
			int major = CBOR.major(header);
			if (major == 0) {
				long bits = decodeIntegerBits(header);
				// A negative bits value means the 64-bit argument is above Long.MAX_VALUE. It is
				// widened through BigInteger so it is not read as negative: argument 2^63 would
				// otherwise yield -2^63.
				if (bits >= 0)
					result = bits;
				else
					result = longBitsToBigInteger(+1, bits).floatValue();
			} else if (major == 1) {
				long bits = decodeIntegerBits(header);
				// ~bits yields -1 - n, so an argument of 0 gives -1.
				if (bits >= 0)
					result = ~bits;
				else
					result = longBitsToBigInteger(-1, bits).floatValue();
			} else
				throw handleItemMismatch(header, "floating point");
		}
		return result;
	}


	private double decodeDouble(int header)
		throws GDRDecodingException
	{
		double result;
		// The conversion rules are those of decodeFloat, but single-precision values widen exactly
		// and half-precision values go through halfBitsToDouble.
		switch (header) {
		case 194:  // positive bignum
			result = decodeBignum(+1).doubleValue();
			break;
		case 195:  // negative bignum
			result = decodeBignum(-1).doubleValue();
			break;
		case 196:  // decimal fraction
			result = decodeDecimalFraction().doubleValue();
			break;
		case 249:  // half-precision float
			result = halfBitsToDouble(get16());
			break;
		case 250:  // single-precision float
			result = Float.intBitsToFloat(get32());
			break;
		case 251:  // double-precision float
			result = Double.longBitsToDouble(get64());
			break;
		default:
			int major = CBOR.major(header);
			if (major == 0) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = bits;
				else
					result = longBitsToBigInteger(+1, bits).doubleValue();
			} else if (major == 1) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = ~bits;
				else
					result = longBitsToBigInteger(-1, bits).doubleValue();
			} else
				throw handleItemMismatch(header, "floating point");
		}
		return result;
	}


	/**
	 * The headers have the same meanings as in decodeFloat: 194 and 195 are bignums, 196 a decimal
	 * fraction, 249 to 251 binary floats. The conversion to Decimal64 is done by its valueOf
	 * overloads.
	 */
	private Decimal64 decodeDecimal64(int header)
		throws GDRDecodingException
	{
		Decimal64 result;
		switch (header) {
		case 194:
			result = Decimal64.valueOf(decodeBignum(+1));
			break;
		case 195:
			result = Decimal64.valueOf(decodeBignum(-1));
			break;
		case 196:
			result = decodeDecimalFraction().decimal64Value();
			break;
		case 249:
			result = Decimal64.valueOf(Binary16.bitsToBinary16((short) get16()));
			break;
		case 250:
			result = Decimal64.valueOf(Float.intBitsToFloat(get32()));
			break;
		case 251:
			result = Decimal64.valueOf(Double.longBitsToDouble(get64()));
			break;
		default:
			int major = CBOR.major(header);
			if (major == 0) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = Decimal64.valueOf(bits);
				else
					result = Decimal64.valueOf(longBitsToBigInteger(+1, bits));
			} else if (major == 1) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = Decimal64.valueOf(~bits);
				else
					result = Decimal64.valueOf(longBitsToBigInteger(-1, bits));
			} else
				throw handleItemMismatch(header, "floating point");
		}
		return result;
	}


	/**
	 * Same header mapping as decodeDecimal64, converting through the Decimal128 overloads.
	 */
	private Decimal128 decodeDecimal128(int header)
		throws GDRDecodingException
	{
		Decimal128 result;
		switch (header) {
		case 194:
			result = Decimal128.valueOf(decodeBignum(+1));
			break;
		case 195:
			result = Decimal128.valueOf(decodeBignum(-1));
			break;
		case 196:
			result = decodeDecimalFraction().decimal128Value();
			break;
		case 249:
			result = Decimal128.valueOf(Binary16.bitsToBinary16((short) get16()));
			break;
		case 250:
			result = Decimal128.valueOf(Float.intBitsToFloat(get32()));
			break;
		case 251:
			result = Decimal128.valueOf(Double.longBitsToDouble(get64()));
			break;
		default:
			int major = CBOR.major(header);
			if (major == 0) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = Decimal128.valueOf(bits);
				else
					result = Decimal128.valueOf(longBitsToBigInteger(+1, bits));
			} else if (major == 1) {
				long bits = decodeIntegerBits(header);
				if (bits >= 0)
					result = Decimal128.valueOf(~bits);
				else
					result = Decimal128.valueOf(longBitsToBigInteger(-1, bits));
			} else
				throw handleItemMismatch(header, "floating point");
		}
		return result;
	}


	private byte[] decodeBignumByteString(int header)
		throws GDRDataSourceException, GDRLimitExceededException, GDRInvalidDataException
	{
		// The byte after a bignum tag must be a byte string header; anything else is invalid data
		// rather than a type mismatch, because the tag has already fixed what the item is.
		if (CBOR.major(header) != 2)
			throw newInvalidDataException("byte string expected after bignum tag, got %s", typeName(header));
		return decodeByteString(header);
	}


	private byte[] decodeByteString(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
	{
		var length = decodeLength(header);
		byte[] result;
		// A definite length reads the bytes directly; an indefinite length is collected fragment
		// by fragment below.
		if (length.isPresent())
			result = decodeDefiniteLengthByteString(length.getAsLong());
		else {
			// indefinite length: the fragments are collected in a local array
			var chunks = new byte[8][];
			int numChunks = 0;
			long totalLength = 0;
			// Fragments are read until the BREAK byte 255, and each one must itself be a byte
			// string of definite length.
			while ((header = get8()) != 255) {
				if (CBOR.major(header) != 2)
					throw newInvalidDataException("byte string fragment expected");
				length = decodeLength(header);
				if (length.isEmpty())
					throw newInvalidDataException("fragment must have definite length");
				var chunk = decodeDefiniteLengthByteString(length.getAsLong());
				// The fragment array doubles when full: 8, 16, 32 and so on.
				if (chunks.length == numChunks) {
					chunks = Arrays.copyOf(chunks, numChunks << 1);
				}
				chunks[numChunks++] = chunk;
				totalLength += chunk.length;
				// The running total must fit in an int because the result is one Java array: a
				// total of 2^31 bytes casts to a negative int, differs from the long and is
				// rejected before any copy.
				if (totalLength != (int) totalLength)
					throw newLimitExceededException("byte string length out of range");
			}

			// the fragments are copied to the resulting byte array
			result = new byte[(int) totalLength];
			int p = 0;
			for (int i = 0; i < numChunks; ++i) {
				var chunk = chunks[i];
				int n = chunk.length;
				System.arraycopy(chunk, 0, result, p, n);
				p += n;
			}
		}
		return result;
	}


	private boolean tryEndOfComposite()
		throws GDRDataSourceException
	{
		final boolean end;
		// endOfComposite pops the composite only when an end is detected; for indefinite length,
		// skipByteIf has already consumed the BREAK, and otherwise nothing is read.
		if (atEndOfComposite()) {
			end = true;
			endOfComposite();
		} else
			end = false;
		return end;
	}


	private boolean atEndOfComposite()
		throws GDRDataSourceException
	{
		// A definite composite ends when its remaining count is zero, an indefinite one at the
		// BREAK byte 255.
		return definiteLength() ? noMoreRemaining() : skipByteIf(255);
	}


	private short decodeShort(int header)
		throws GDRDecodingException
	{
		short result;
		int major = CBOR.major(header);
		switch (major) {
		case 0:
		case 1:
			long bits = decodeIntegerBits(header);
			// The mask admits arguments 0 to 32767 only. Major type 0 then gives 0 to 32767, and
			// major type 1 gives ~bits, -1 to -32768: argument 32767 under major type 1 yields
			// -32768, while 32768 is rejected for both.
			if ((bits & ~(long) Short.MAX_VALUE) != 0)
				throw newOutOfRangeException("integer out of range");
			result = major == 0 ? (short) bits : (short) ~bits;
			break;
		case 6:
			if (header == 194 || header == 195) {
				var value = decodeBignum(header == 194 ? +1 : -1);
				// A bignum fits when its bit length plus a sign bit fits in 16 bits: -32768 has
				// bit length 15 and passes, 32768 has 16 and fails.
				if ((value.bitLength() + 1) <= Short.SIZE)
					result = value.shortValue();
				else
					throw newOutOfRangeException("integer out of range");
				break;
			}
			// fall through
		default:
			throw handleItemMismatch(header, "integer");
		}
		return result;
	}


	private int decodeInt(int header)
		throws GDRDecodingException
	{
		int result;
		int major = CBOR.major(header);
		switch (major) {
		case 0:
		case 1:
			long bits = decodeIntegerBits(header);
			// Same rule with 31 bits: arguments up to 2147483647, reaching -2147483648 for major
			// type 1.
			if ((bits & ~(long) Integer.MAX_VALUE) != 0)
				throw newOutOfRangeException("integer out of range");
			result = major == 0 ? (int) bits : (int) ~bits;
			break;
		case 6:
			if (header == 194 || header == 195) {
				var value = decodeBignum(header == 194 ? +1 : -1);
				if ((value.bitLength() + 1) <= Integer.SIZE)
					result = value.intValue();
				else
					throw newOutOfRangeException("integer out of range");
				break;
			}
			// fall through
		default:
			throw handleItemMismatch(header, "integer");
		}
		return result;
	}


	private long decodeLong(int header)
		throws GDRDecodingException
	{
		long result;
		int major = CBOR.major(header);
		switch (major) {
		case 0:
		case 1:
			long bits = decodeIntegerBits(header);
			// The full signed range works here because bits >= 0 means the argument fits in 63
			// bits, and ~bits reaches Long.MIN_VALUE when bits is Long.MAX_VALUE.
			if (bits >= 0)
				result = major == 0 ? bits : ~bits;
			else
				throw newOutOfRangeException("integer out of range");
			break;
		case 6:
			if (header == 194 || header == 195) {
				var value = decodeBignum(header == 194 ? +1 : -1);
				// A bignum fits a long when its bit length is at most 63, so Long.MIN_VALUE passes
				// and 2^63 fails.
				if ((value.bitLength() + 1) <= Long.SIZE)
					result = value.longValue();
				else
					throw newOutOfRangeException("integer out of range");
				break;
			}
			// fall through
		default:
			throw handleItemMismatch(header, "integer");
		}
		return result;
	}


	private BigInteger decodeBigInteger(int header)
		throws GDRDecodingException
	{
		final BigInteger result;
		int major = CBOR.major(header);
		// Any CBOR integer or bignum is accepted without range limit.
		if (major == 0) {
			long bits = decodeIntegerBits(header);
			result = bits >= 0 ? BigInteger.valueOf(bits) :
				longBitsToBigInteger(+1, bits);
		} else if (major == 1) {
			long bits = decodeIntegerBits(header);
			result = bits >= 0 ? BigInteger.valueOf(~bits) :
				longBitsToBigInteger(-1, bits);
		} else if (header == 194)
			result = decodeBignum(+1);
		else if (header == 195)
			result = decodeBignum(-1);
		else
			throw handleItemMismatch(header, "big integer");
		return result;
	}


	/**
	 * Lengths come back as unsigned 64-bit values in a long; callers compare them unsigned or
	 * check them before any cast.
	 */
	private OptionalLong decodeLength(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// info 31 denotes indefinite length
		return CBOR.info(header) == 31 ? OptionalLong.empty() :
			OptionalLong.of(decodeIntegerBits(header));
	}


	/**
	 * Info 0 to 23 is the value itself, and 24 to 27 select 1, 2, 4 or 8 following big-endian
	 * bytes. A 4-byte argument is widened unsigned, and an 8-byte argument above Long.MAX_VALUE
	 * comes back negative, which callers treat as unsigned. Info 28 to 30 are reserved, and 31
	 * carries no value.
	 */
	private long decodeIntegerBits(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		final long result;
		int info = CBOR.info(header);
		switch (info) {
		case 24:
			result = get8();
			break;
		case 25:
			result = get16();
			break;
		case 26:
			result = Integer.toUnsignedLong(get32());
			break;
		case 27:
			result = get64();
			break;
		case 28:
		case 29:
		case 30:
		case 31:
			throw newInvalidDataException("invalid info %d for major type %d", info, CBOR.major(header));
		default:
			result = info;
			break;
		}
		return result;
	}


	private byte[] decodeDefiniteLengthByteString(long length)
		throws GDRDataSourceException, GDRLimitExceededException
	{
		// The unsigned comparison also rejects lengths that are negative as a long; the bytes
		// themselves are allocated only as they arrive, in getBytes.
		if (Long.compareUnsigned(length, Integer.MAX_VALUE) > 0)
			throw newLimitExceededException("byte string (fragment) length out of range");
		return getBytes((int) length);
	}


	/**
	 * Definite strings are decoded in one piece; indefinite strings are joined from text
	 * fragments.
	 */
	private String decodeTextString(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
	{
		String result;
		var length = decodeLength(header);
		if (length.isPresent()) {
			long numBytes = length.getAsLong();
			// A zero length returns the empty string without calling the UTF-8 decoder.
			result = numBytes != 0 ?
				decodeDefiniteLengthTextString(numBytes).toString() : "";
		} else {
			// indefinite length: the decoded fragments are collected in a local array
			var buffers = new CharBuffer[8];
			int numBuffers = 0;
			long totalLength = 0;
			// Each fragment is decoded from UTF-8 on its own, so totalLength counts UTF-16 chars,
			// not bytes.
			while ((header = get8()) != 255) {
				if (CBOR.major(header) != 3)
					throw newInvalidDataException("text string fragment expected");
				length = decodeLength(header);
				if (length.isEmpty())
					throw newInvalidDataException("fragment must have definite length");
				var s = decodeDefiniteLengthTextString(length.getAsLong());
				if (buffers.length == numBuffers)
					buffers = Arrays.copyOf(buffers, numBuffers << 1);
				buffers[numBuffers++] = s;
				totalLength += s.remaining();
			}

			// the fragments are copied to the resulting char array
			int resLength = (int) totalLength;
			// Rejected when the joined char count does not fit in an int.
			if (resLength != totalLength)
				throw newLimitExceededException("text string length out of range");
			var sb = new char[resLength];
			int p = 0;
			for (int i = 0; i < numBuffers; ++i) {
				var buffer = buffers[i];
				int n = buffer.remaining();
				buffer.get(sb, p, n);
				p += n;
			}
			result = new String(sb);
		}
		return result;
	}


	private CharBuffer decodeDefiniteLengthTextString(long length)
		throws GDRDataSourceException, GDRLimitExceededException
	{
		if (Long.compareUnsigned(length, Integer.MAX_VALUE) > 0)
			throw newLimitExceededException("text string length out of range");
		// Charset.decode replaces malformed UTF-8 with the replacement character instead of
		// failing.
		return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(getBytes((int) length)));
	}


	private BigInteger decodeBignum(int signum)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
	{
		// Reads the byte string that follows the tag as an unsigned big-endian magnitude n.
		var buffer = decodeBignumByteString(get8());
		if (signum < 0) {
			int length = buffer.length;
			// The cap keeps length << 3 within int range: 0x0fffffff bytes times 8 is 0x7ffffff8.
			if ((long) length > 0x0fff_ffff)
				throw newLimitExceededException("size of bignum magnitude out of range");
			// the encoded value is -1 - n, so the magnitude is n + 1
			int i = length;
			// Adds 1 to the magnitude in place, carrying leftward while a byte wraps from 0xff to
			// 0. For [0x01, 0xff] this gives [0x02, 0x00], so n = 511 becomes the result -512.
			while (--i >= 0) {
				if (++buffer[i] != 0)
					break;
			}
			// If every byte wrapped, n + 1 is 2^(8 * length): [0xff] gives -256, and an empty
			// string gives -(2^0) = -1.
			if (i < 0) {
				return BigInteger.ONE.shiftLeft(length << 3).negate();
			}
		}
		return new BigInteger(signum, buffer);
	}


	private DecimalFraction decodeDecimalFraction()
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
	{
		// The tag must be followed by a two-element array. CBOR.header(4, 2) is the compact form;
		// a longer head with argument 2, or an indefinite array closed by BREAK, is also accepted.
		int header = get8();
		if (CBOR.major(header) != 4)
			throw newInvalidDataException("array expected after decimal fraction tag, got %s", typeName(header));
		boolean indefLength = false;
		if (header != CBOR.header(4, 2)) {
			if (CBOR.info(header) == 31)
				indefLength = true;
			else {
				long length = decodeIntegerBits(header);
				if (length != 2)
					throw newInvalidDataException("array of length 2 expected after decimal fraction tag, got length %#x", length);
			}
		}

		// exponent
		header = get8();
		int major = CBOR.major(header);
		if (major != 0 && major != 1)
			throw newInvalidDataException("integer expected as exponent of decimal fraction, got %s", typeName(header));
		long exponent = decodeIntegerBits(header);
		// The exponent argument is limited to 15 bits, so after ~ for major type 1 the exponent
		// lies in -32768 to 32767 and survives the short cast below.
		if ((exponent & ~(long) Short.MAX_VALUE) != 0)
			throw newLimitExceededException("exponent of decimal fraction out of supported range");
		if (major == 1)
			exponent = ~exponent;

		// mantissa
		header = get8();
		major = CBOR.major(header);
		boolean neg;
		DecimalFraction result;
		// A plain integer mantissa passes its raw argument with a sign flag, and a bignum passes
		// its raw magnitude bytes; major type 1 or tag 195 sets the sign.
		if ((neg = major == 1) || major == 0)
			result = new DecimalFraction(neg, decodeIntegerBits(header), (short) exponent);
		else if ((neg = header == 195) || header == 194)
			result = new DecimalFraction(neg, decodeBignumByteString(get8()), (short) exponent);
		else
			throw newInvalidDataException("integer or bignum expected as mantissa of decimal fraction, got %s",
				typeName(header));
		// For the indefinite array form, BREAK must follow directly after the mantissa.
		if (indefLength && !skipByteIf(255))
			throw newInvalidDataException("BREAK expected after mantissa in decimal fraction");
		return result;
	}


	private GDRValue decodeGDRItem(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException,
		GDRNoMoreElementsException
	{
		GDRValue item;
		// Major types 0 to 7 become numbers, opaque bytes, strings, nested arrays and maps, tagged
		// numbers and simple values; arrays and maps call back here for each element.
		switch (CBOR.major(header)) {
		case 0:
			item = decodeIntegerAsGDRNumber(false, header);
			break;
		case 1:
			item = decodeIntegerAsGDRNumber(true, header);
			break;
		case 2:
			item = GDROpaque.of(decodeByteString(header));
			break;
		case 3:
			item = GDRString.of(decodeTextString(header));
			break;
		case 4:
			item = decodeToEndOfGDRArray(header);
			break;
		case 5:
			item = decodeToEndOfGDRMap(header);
			break;
		case 6:
			item = decodeTaggedGDRValue(header);
			break;
		case 7:
			item = decodePrimitiveGDRValue(header);
			break;
		default:
			// Unreachable, because the major type of a byte is always 0 to 7.
			throw new AssertionError(CBOR.major(header));
		}
		return item;
	}


	private GDRValue decodeTaggedGDRValue(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
	{
		BigInteger i;
		// Only headers 194, 195 and 196 arrive here, because getHeader has already skipped every
		// other tag.
		switch (header) {
		case 194:
			i = decodeBignum(+1);
			break;
		case 195:
			i = decodeBignum(-1);
			break;
		case 196:
			return GDRNumber.of(decodeDecimalFraction().bigDecimalValue());
		default:
			throw new AssertionError(header);
		}
		return GDRNumber.of(i);
	}


	private GDRValue decodePrimitiveGDRValue(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		GDRValue item;
		switch (header) {
		case 246:  // null
		// Undefined is folded into null.
		case 247:  // undefined
			item = GDRNull.INSTANCE;
			break;
		case 244:
			item = GDRBoolean.FALSE;
			break;
		case 245:
			item = GDRBoolean.TRUE;
			break;
		case 249:
			item = GDRNumber.of(halfBitsToFloat(get16()));
			break;
		case 250:
			item = GDRNumber.of(Float.intBitsToFloat(get32()));
			break;
		case 251:
			item = GDRNumber.of(Double.longBitsToDouble(get64()));
			break;
		case 255:
			throw newInvalidDataException("invalid 'break' stop code");
		default:
			// Unassigned or reserved simple values, including the two-byte form with info 24.
			throw newInvalidPrimitiveDataException(header);
		}
		return item;
	}


	private GDRNumber decodeIntegerAsGDRNumber(boolean neg, int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		GDRNumber item;
		long bits = decodeIntegerBits(header);
		// Arguments up to Long.MAX_VALUE become long numbers; larger ones, negative as a long,
		// become BigInteger so the sign is kept.
		if (bits >= 0)
			item = GDRNumber.of(neg ? ~bits : bits);
		else
			item = GDRNumber.of(longBitsToBigInteger(neg ? -1 : +1, bits));
		return item;
	}


	private GDRArray decodeToEndOfGDRArray(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException,
		GDRNoMoreElementsException
	{
		// pushArray records the length so atEndOfComposite can detect the end, and popComposite
		// removes it after the loop. endOfItem runs after each element, as the public decode calls
		// do.
		pushArray(decodeLength(header));
		var list = new ArrayList<GDRValue>(initialCapacity(10));
		GDRValue element;
		while (!atEndOfComposite()) {
			element = decodeGDRItem(getHeader());
			endOfItem();
			list.add(element);
		}
		popComposite();
		return new GDRArray(list);
	}


	private GDRMap decodeToEndOfGDRMap(int header)
		throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException,
		GDRNoMoreElementsException
	{
		pushMap(decodeLength(header));
		// Entries keep their encoded order; a repeated key replaces the earlier value but keeps
		// the position of its first occurrence.
		var map = new LinkedHashMap<GDRValue, GDRValue>(initialCapacity(16));
		GDRValue key, val;
		while (!atEndOfComposite()) {
			key = decodeGDRItem(getHeader());
			endOfItem();
			val = decodeGDRItem(getHeader());
			endOfItem();
			map.put(key, val);
		}
		popComposite();
		return new GDRMap(map);
	}


	private int initialCapacity(int def)
	{
		final int capacity;
		if (!definiteLength())
			capacity = def;
		else {
			long r = remaining().getAsLong();
			// A declared count is used only when it is non-negative as a long and no larger than
			// the bytes already buffered, because each element takes at least one byte. For
			// example, a count of 1000000 with 200 buffered bytes falls back to the default.
			capacity = r >= 0 && r <= m_buffer.remaining() ? (int) r : def;
		}
		return capacity;
	}


	private void skipItem(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// The switch needs no default, because all eight major types are covered.
		switch (CBOR.major(header)) {
		case 0:
		case 1:
			skipInteger(header);
			break;
		case 2:
		case 3:
			skipString(header);
			break;
		case 4:
			skipArray(header);
			break;
		case 5:
			skipMap(header);
			break;
		case 6:
			skipTagged(header);
			break;
		case 7:
			skipPrimitive(header);
			break;
		}
	}


	private void skipInteger(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// Info 0 to 23 has no following bytes, so nothing is skipped; 24 to 27 skip 1, 2, 4 or 8
		// bytes. Tag arguments are skipped through the same method.
		int info = CBOR.info(header);
		switch (info) {
		case 24:
			skipBytes(1);
			break;
		case 25:
			skipBytes(2);
			break;
		case 26:
			skipBytes(4);
			break;
		case 27:
			skipBytes(8);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
			throw newInvalidDataException("invalid info for major type 0/1");
		}
	}


	private void skipPrimitive(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		assert CBOR.major(header) == 7;
		int skipNum;
		// False, true, null and undefined have no payload; the three float forms skip 2, 4 or 8
		// bytes.
		switch (header) {
		case 244:
		case 245:
		case 246:
		case 247:
			skipNum = 0;
			break;
		case 249:
			skipNum = 2;
			break;
		case 250:
			skipNum = 4;
			break;
		case 251:
			skipNum = 8;
			break;
		case 255:
			throw newInvalidDataException("invalid 'break' stop code");
		default:
			throw newInvalidPrimitiveDataException(header);
		}
		skipBytes(skipNum);
	}


	private void skipString(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		int type = CBOR.major(header);
		var length = decodeLength(header);
		// For indefinite length, each fragment must have the same major type as the outer string
		// and a definite length, up to the closing BREAK.
		if (length.isPresent())
			skipBytes(length.getAsLong());
		else
			for (;;) {
				if ((header = get8()) == 255)
					break;
				if (CBOR.major(header) != type) {
					String s = type == 2 ? "byte" : "text";
					throw newInvalidDataException("%s string fragment expected, got %s", s, typeName(header));
				}
				length = decodeLength(header);
				if (length.isEmpty())
					throw newInvalidDataException("fragment must have definite length");
				skipBytes(length.getAsLong());
			}
	}


	private void skipArray(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		skipToEndOfArray(decodeLength(header));
	}


	private void skipToEndOfArray(OptionalLong length)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// Indefinite arrays are skipped item by item up to BREAK; definite ones skip exactly
		// numElems items.
		if (length.isEmpty())
			for (;;) {
				int header = get8();
				if (header == 255)
					break;
				skipItem(header);
			}
		else {
			long numElems = length.getAsLong();
			while (numElems != 0) {
				skipItem(get8());
				--numElems;
			}
		}
	}


	private void skipMap(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		skipToEndOfMap(decodeLength(header), true);
	}


	private void skipToEndOfMap(OptionalLong length, boolean atKey)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		if (length.isEmpty())
			for (;;) {
				// atKey false on entry means a value is pending, so the first pass skips only that
				// value. Each later pass skips a key and then a value, and BREAK is checked only
				// where a key would start.
				if (atKey) {
					int header = get8();
					if (header == 255)
						break;
					skipItem(header);
				}
				skipItem(get8());
				atKey = true;
			}
		else {
			long numPairs = length.getAsLong();
			while (numPairs != 0) {
				if (atKey)
					skipItem(get8());
				skipItem(get8());
				atKey = true;
				--numPairs;
			}
		}
	}


	private void skipTagged(int header)
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// A chain of tags is passed over by skipping each tag's argument and reading the next
		// header until it is not a tag; that item is then skipped.
		for (;;) {
			skipInteger(header);
			if (CBOR.major(header = get8()) != 6)
				break;
		}
		skipItem(header);
	}


	private int getHeader()
		throws GDRDataSourceException, GDRInvalidDataException
	{
		// skips all tags except bignums and decimal fractions
		for (;;) {
			// Tags are consumed here, so callers always receive either a non-tag header or one of
			// the three interpreted tags.
			int header = get8();
			if (CBOR.major(header) != 6)
				return header;
			switch (header) {
			case 194:
			case 195:
			case 196:
				return header;
			default:
				// The tag argument is skipped like an integer's, so tags with 1 to 8 byte numbers
				// are handled.
				skipInteger(header);
			}
		}
	}


	private int peek8()
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		if (!buffer.hasRemaining())
			buffer = underflow();
		// The absolute get leaves the position unchanged; at end of data underflow throws rather
		// than giving a sentinel value.
		return buffer.get(buffer.position()) & 0xff;
	}


	private int get8()
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		if (!buffer.hasRemaining())
			buffer = underflow();
		// Masking with 0xff turns the signed byte into 0 to 255.
		return buffer.get() & 0xff;
	}


	private int get16()
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		int remaining = buffer.remaining();
		// The fast path reads from one buffer. Otherwise the bytes are assembled big-endian one at
		// a time across refills: 0x12 at the end of one buffer and 0x34 at the start of the next
		// give 0x1234.
		if (remaining >= 2)
			return buffer.getShort() & 0xffff;
		int result = 0;
		int k = 0;
		for (;;) {
			if (remaining == 0) {
				buffer = underflow();
				remaining = buffer.remaining();
			}
			result = (result << 8) | (buffer.get() & 0xff);
			if (++k == 2)
				break;
			// remaining tracks bytes left in the current buffer after this read, so underflow is
			// called exactly when it reaches zero.
			--remaining;
		}
		return result;
	}


	private int get32()
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		int remaining = buffer.remaining();
		// Same byte-by-byte fallback as get16, for four bytes.
		if (remaining >= 4)
			return buffer.getInt();
		int result = 0;
		int k = 0;
		for (;;) {
			if (remaining == 0) {
				buffer = underflow();
				remaining = buffer.remaining();
			}
			result = (result << 8) | (buffer.get() & 0xff);
			if (++k == 4)
				break;
			--remaining;
		}
		return result;
	}


	private long get64()
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		int remaining = buffer.remaining();
		// Same byte-by-byte fallback as get16, for eight bytes.
		if (remaining >= 8)
			return buffer.getLong();
		long result = 0L;
		int k = 0;
		for (;;) {
			if (remaining == 0) {
				buffer = underflow();
				remaining = buffer.remaining();
			}
			result = (result << 8) | (buffer.get() & 0xff);
			if (++k == 8)
				break;
			--remaining;
		}
		return result;
	}


	private byte[] getBytes(int size)
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		// When the whole string is already buffered, it is copied in one step.
		if (size <= buffer.remaining()) {
			byte[] result = new byte[size];
			buffer.get(result);
			return result;
		}
		// the array grows with the data actually read from the source
		byte[] result = new byte[Math.min(size, Math.max(buffer.remaining(), InputBuffer.SIZE))];
		// Starting at min(size, max(buffered, 512)) and doubling keeps the allocation close to the
		// bytes that have arrived: size 1000000 with 100 bytes buffered starts at 512, grows to
		// 1024 once that is full, and so on.
		int off = 0;
		for (;;) {
			int nb = Math.min(result.length - off, buffer.remaining());
			buffer.get(result, off, nb);
			off += nb;
			if (off == size)
				break;
			if (off == result.length)
				result = Arrays.copyOf(result, (int) Math.min(size, (long) off << 1));
			if (!buffer.hasRemaining())
				buffer = underflow();
		}
		return result;
	}


	private void getBytes(byte[] b, int off, int len)
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		int nb;
		// Fills exactly len bytes, refilling between pieces; underflow throws if the data ends
		// first.
		while (len != 0) {
			nb = Math.min(len, buffer.remaining());
			buffer.get(b, off, nb);
			if ((len -= nb) == 0)
				break;
			off += nb;
			buffer = underflow();
		}
	}


	private void unget(int b)
	{
		var buffer = m_buffer;
		// Valid only directly after b was read from m_buffer, which holds because get8 reads from
		// the buffer it has just refilled.
		int p = buffer.position() - 1;
		assert (buffer.get(p) & 0xff) == b;
		buffer.position(p);
	}


	private boolean skipByteIf(int b)
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		if (!buffer.hasRemaining())
			buffer = underflow();
		final boolean result;
		// The byte is consumed only when it matches; otherwise the position moves back by one.
		if ((buffer.get() & 0xff) == b)
			result = true;
		else {
			result = false;
			buffer.position(buffer.position() - 1);
		}
		return result;
	}


	private void skipBytes(int remaining)
		throws GDRDataSourceException
	{
		assert remaining >= 0;
		var buffer = m_buffer;
		int r;
		// Whole buffers are consumed and refilled until the rest lies within one buffer; underflow
		// throws if the data ends first.
		while (remaining > (r = buffer.remaining())) {
			remaining -= r;
			buffer.position(buffer.limit());
			buffer = underflow();
		}
		buffer.position(buffer.position() + remaining);
	}


	private void skipBytes(long remaining)
		throws GDRDataSourceException
	{
		var buffer = m_buffer;
		long r;
		// The unsigned comparison means a 64-bit length above Long.MAX_VALUE keeps refilling until
		// the data ends, instead of being treated as negative. After the loop, remaining fits in
		// the current buffer, so the int cast is exact.
		while (Long.compareUnsigned(remaining, r = buffer.remaining()) > 0) {
			remaining -= r;
			buffer.position(buffer.limit());
			buffer = underflow();
			assert buffer.hasRemaining();
		}
		buffer.position(buffer.position() + (int) remaining);
	}


	private ByteBuffer underflow()
		throws GDRDataSourceException
	{
		// An empty buffer here means the data ended inside an item. It is reported as end of
		// record when the source marks records, and as end of data otherwise.
		assert !m_buffer.hasRemaining();
		var source = m_source;
		var buffer = underflow(source);
		if (!buffer.hasRemaining()) {
			if (source.supportsRecordMarking())
				throw new GDREndOfRecordException();
			else
				throw new GDREndOfDataException("unexpected end-of-data");
		}
		return buffer;
	}


	private ByteBuffer underflow(BinarySource source)
		throws GDRInputException, GDREndOfDataException, GDRFragmentationException, GDRRecordAbortedException
	{
		assert checkMarkInvariants();
		ByteBuffer result;
		try {
			// Once end of data has been seen, the source is not asked again and the empty buffer
			// is returned.
			if (m_eod)
				result = m_buffer;
			else {
				// While preserved blocks remain, reading continues from them; only past the last
				// block does the source supply new bytes.
				var buffer = m_currentInpBuf;
				if (buffer != null)
					result = inputBufferUnderflow(buffer);
				else {
					// Before the source replaces its buffer, the bytes from the mark onward are
					// copied into InputBuffers so resetToMark can replay them.
					if (isMarked())
						preserveSourceData();
					result = source.underflow();
					m_sourceBuffer = result;
					m_sourcePos0 = result.position();
				}
				m_buffer = result;
				m_eod = !result.hasRemaining();
			}
		} catch (GDRDataSourceException e) {
			// A recoverable source error leaves the decoder Failed; any other error makes it Bad
			// and resets it. A decoder that is already Bad is left as it is.
			if (getState() != GDRState.Bad) {
				if (e.isRecoverable())
					setState(GDRState.Failed);
				else {
					setState(GDRState.Bad);
					reset();
				}
			}
			throw e;
		} catch (Throwable e) {
			setState(GDRState.Bad);
			reset();
			throw e;
		}
		return result;
	}


	private ByteBuffer inputBufferUnderflow(InputBuffer current)
		throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException,
		GDRFragmentationException
	{
		// Moves to the next preserved block; past the last one, reading resumes in the source
		// buffer at m_sourcePos0, the first byte that was not copied.
		var next = current.nextBuffer;
		if (!isMarked())  // in a mark, the input buffer cannot be reused
			setFirstInputBuffer(next);
		m_currentInpBuf = next;
		ByteBuffer result;
		if (next != null)
			result = ByteBuffer.wrap(next.data, 0, next.limit);
		else {
			result = m_sourceBuffer;
			result.position(m_sourcePos0);
		}
		return result;
	}


	private void preserveSourceData()
	{
		assert isMarked();

		// On the first preservation after a mark, copying starts at the mark position, and the
		// mark is rebased to offset 0 of the first block. Later calls copy from m_sourcePos0, the
		// start of a source buffer not yet saved. Bytes are appended to the last block, and a new
		// 512-byte block is opened whenever one fills.
		var src = m_sourceBuffer;
		final int start;
		if (m_firstInpBuf != null)
			start = m_sourcePos0;
		else {
			start = ((CBORMark) getMark()).position;
			((CBORMark) getMark()).position = 0;
		}
		src.position(start);
		while (src.hasRemaining()) {
			var current = m_lastInpBuf;
			int offset;
			if (current == null) {
				m_lastInpBuf = (current = newInputBuffer());
				m_firstInpBuf = current;
				offset = 0;
			} else if ((offset = current.limit) == InputBuffer.SIZE) {
				var dest = newInputBuffer();
				current.nextBuffer = dest;
				m_lastInpBuf = (current = dest);
				offset = 0;
			}
			var dest = current.data;
			int len = Math.min(InputBuffer.SIZE - offset, src.remaining());
			src.get(dest, offset, len);
			current.limit = offset + len;
		}

		m_sourcePos0 = src.position();
	}


	private CBORMark newCBORMark()
	{
		// A single mark object is cached, so setting and clearing marks repeatedly does not
		// allocate.
		var mark = m_unusedMark;
		if (mark == null)
			mark = new CBORMark();
		else
			m_unusedMark = null;
		return mark;
	}


	private void cacheUnusedMark(CBORMark unused)
	{
		m_unusedMark = unused;
	}


	private void setFirstInputBuffer(InputBuffer buffer)
	{
		var first = m_firstInpBuf;
		// When the first block changes, the old first block goes to the one-slot cache. A null
		// first block also clears the last pointer, so the next preservation starts a new chain.
		if (buffer != first) {
			m_firstInpBuf = buffer;
			if (buffer == null)
				m_lastInpBuf = null;
			if (first != null)
				cacheUnusedInputBuffer(first);
		}
	}


	private InputBuffer newInputBuffer()
	{
		// Takes the cached block when there is one; otherwise allocates a fresh 512-byte block.
		var result = m_unusedInpBuf;
		if (result == null)
			result = new InputBuffer();
		else
			m_unusedInpBuf = null;
		return result;
	}


	private void cacheUnusedInputBuffer(InputBuffer buffer)
	{
		// Resetting limit and link makes a reused block start empty and unchained.
		buffer.limit = 0;
		buffer.nextBuffer = null;
		m_unusedInpBuf = buffer;
	}


	private boolean checkMarkInvariants()
	{
		// Always returns true so it can sit inside assert; the real checks are the nested asserts.
		// With no current block, m_buffer must be the source buffer and blocks may exist only
		// under a mark; with a current block, m_buffer must wrap that block's array up to its
		// limit.
		var buffer = m_currentInpBuf;
		if (buffer == null) {
			assert m_buffer == m_sourceBuffer;
			assert isMarked() || m_firstInpBuf == null;
		} else {
			assert m_buffer.array() == buffer.data;
			assert m_buffer.limit() == buffer.limit;
		}
		return true;
	}


	private AssertionError handleItemMismatch(int header, String typeName)
		throws GDRNoMoreElementsException, GDRInvalidDataException, GDRDataMismatchException
	{
		// The header is moved back first so the item stays unread. BREAK inside an array or
		// between map entries means more elements were asked for than exist. The method always
		// throws; the AssertionError return type lets callers write throw handleItemMismatch(...)
		// so the branch ends for the compiler.
		unget(header);
		if (header == 255) {
			if (inArray())
				throw newNoMoreElementsException("unexpected end of array");
			else if (atKey())
				throw newNoMoreElementsException("unexpected end of map");
			else
				throw newInvalidDataException("unexpected BREAK");
		} else if (isValidHeader(header))
			throw newDataMismatchException("%s expected, got %s",
				typeName, typeName(header));
		else
			throw newInvalidDataException("invalid info %d for major type %d",
				CBOR.info(header), CBOR.major(header));
	}


	private GDRInvalidDataException newInvalidPrimitiveDataException(int header)
		throws GDRDataSourceException
	{
		assert CBOR.major(header) == 7;
		int info = CBOR.info(header);
		int value;
		// Info 24 is the two-byte simple value; its following byte is read so the message can name
		// it, and values below 32 are invalid in that form. Info 28 to 30 are reserved, and other
		// infos are unassigned simple values named directly.
		switch (info) {
		case 24:
			value = get8();
			if (value < 32)
				return newInvalidDataException("simple value out of range");
			break;
		case 28:
		case 29:
		case 30:
			return newInvalidDataException("invalid info for major type %d", 7);
		default:
			value = info;
			break;
		}
		return newInvalidDataException("invalid simple value %d for major type %d", value, 7);
	}


	private static GDRInvalidDataException newInvalidDataException(String format, Object... args)
	{
		// Invalid-data messages get a "CBOR: " prefix; the other exception kinds are created
		// without it.
		return new GDRInvalidDataException("CBOR: " + format, args);
	}


	private static GDRDataMismatchException newDataMismatchException(String format, Object... args)
	{
		return new GDRDataMismatchException(format, args);
	}


	private static GDRNoMoreElementsException newNoMoreElementsException(String format, Object... args)
	{
		return new GDRNoMoreElementsException(format, args);
	}


	private static GDROutOfRangeException newOutOfRangeException(String format, Object... args)
	{
		return new GDROutOfRangeException(format, args);
	}


	private static GDRLimitExceededException newLimitExceededException(String format, Object... args)
	{
		return new GDRLimitExceededException(format, args);
	}


	private static boolean isValidHeader(int header)
	{
		int info = CBOR.info(header);
		// Integer and tag heads allow info up to 27; strings, arrays and maps also allow 31 for
		// indefinite length; for major type 7 only the listed simple values, floats and BREAK are
		// valid.
		switch (CBOR.major(header)) {
		case 0:
		case 1:
		case 6:
			return info <= 27;
		case 2:
		case 3:
		case 4:
		case 5:
			return info <= 27 || info == 31;
		default:
			switch (header) {
			case 251:
			case 250:
			case 249:
			case 244:
			case 245:
			case 246:
			case 247:
			case 255:
				return true;
			default:
				return false;
			}
		}
	}


	private static String typeName(int header)
	{
		// Gives the readable kind of a header for error messages, falling back to the raw major
		// type and info for unknown simple values.
		int major = CBOR.major(header);
		int info = CBOR.info(header);
		switch (major) {
		case 0:
			return "unsigned integer";
		case 1:
			return "negative integer";
		case 2:
			return "byte string";
		case 3:
			return "text string";
		case 4:
			return "array";
		case 5:
			return "map";
		case 6:
			return "tag";
		default:
			switch (header) {
			case 244:
				return "false";
			case 245:
				return "true";
			case 246:
				return "null";
			case 249:
				return "half-precision float";
			case 250:
				return "single-precision float";
			case 251:
				return "double-precision float";
			case 247:
				return "undefined";
			default:
				return String.format(Locale.ROOT, "invalid major=%d, info=%d", major, info);
			}
		}
	}


	/**
	 * Returns the {@code float} value corresponding to a given half-precision
	 * float value.
	 *
	 * <p>The variable {@code half} is interpreted as a bit
	 * mask. The bits are interpreted according to the IEEE 754 rules for
	 * half-precision float values.</p>
	 *
	 * @param  half
	 *         The 16 bit mask to convert.
	 *
	 * @return the float value with the same representation as the given mask.
	 */
	private static float halfBitsToFloat(int half)
	{
		// The sign moves from bit 15 to bit 31, and the exponent is rebiased from 15 to 127 by
		// adding 112: 0x3c00, with exponent 15 and fraction 0, gives 127 and so 1.0f.
		int bits = (half & 0x8000) << 16;
		int exp = half & 0x7fff;
		if (exp != 0) {
			int significand = exp & 0x3ff;
			// An all-ones exponent gives infinity when the fraction is zero, and otherwise a NaN
			// with only the quiet bit set; the half's fraction bits are not carried over.
			if (exp >= 0x7c00) {
				bits |= 0x7f800000;
				if (significand != 0)
					bits |= 0x400000;
			} else {
				exp >>>= 10;
				// A subnormal half is normalised: the fraction is shifted until its leading 1
				// reaches bit 10, that bit is dropped as implicit, and the exponent is lowered to
				// match. For 0x0001 the shift is 10, the exponent becomes -9 and the biased float
				// exponent 103, giving 2^-24.
				if (exp == 0) {
					int shift = Integer.numberOfLeadingZeros(significand) - 21;
					significand = (significand << shift) & 0x3ff;
					exp -= shift - 1;
				}
				bits |= ((exp + 112) << 23) |
					significand << 13;
			}
		}
		return Float.intBitsToFloat(bits);
	}


	/**
	 * Returns the {@code double} value corresponding to a given half-precision
	 * float value.
	 *
	 * <p>The variable {@code half} is interpreted as a bit
	 * mask. The bits are interpreted according to the IEEE 754 rules for
	 * half-precision float values.</p>
	 *
	 * @param  half
	 *         The 16 bit mask to convert.
	 *
	 * @return the double value with the same representation as the given mask.
	 */
	private static double halfBitsToDouble(int half)
	{
		// Same steps as halfBitsToFloat in the 64-bit layout: the sign goes to bit 63, the bias is
		// 1023 - 15 = 1008, and the fraction is shifted by 42.
		long bits = (half & 0x8000L) << 48;
		int exp = half & 0x7fff;
		if (exp != 0) {
			int significand = exp & 0x3ff;
			if (exp >= 0x7c00) {
				bits |= 0x7ff0000000000000L;
				if (significand != 0)
					bits |= 0x8000000000000L;
			} else {
				exp >>>= 10;
				if (exp == 0) {
					int shift = Integer.numberOfLeadingZeros(significand) - 21;
					significand = (significand << shift) & 0x3ff;
					exp -= shift - 1;
				}
				bits |= ((long) (exp + 1008) << 52) |
					((long) significand << 42);
			}
		}
		return Double.longBitsToDouble(bits);
	}


	private static BigDecimal longBitsToBigDecimal(int signum, long bits)
	{
		return new BigDecimal(longBitsToBigInteger(signum, bits));
	}


	private static BigInteger longBitsToBigInteger(int signum, long bits)
	{
		int length;
		// For a negative result the magnitude is n + 1 taken as unsigned. When n is 2^64 - 1, bits
		// + 1 wraps to 0 and a 9-byte magnitude of 1 followed by eight zeros is built, which is
		// 2^64, so the result is -2^64.
		if (signum < 0 && (bits = bits + 1) == 0)
			length = Long.BYTES + 1;
		else
			length = Long.BYTES;
		byte[] magnitude = new byte[length];
		int i = length;
		// Fills the magnitude from the right, least significant byte first; >>> makes the loop end
		// for values above Long.MAX_VALUE too.
		while (bits != 0) {
			magnitude[--i] = (byte) bits;
			bits >>>= 8;
		}
		if (length == (Long.BYTES + 1))
			magnitude[0] = 1;
		return new BigInteger(signum, magnitude);
	}


	private class CBORByteStream
		extends ByteStreamBase
	{
		/**
		 * m_remaining holds the bytes left in the current segment. A definite string is a single
		 * segment, and each fragment of an indefinite string becomes a segment read by
		 * readSegmentHeader.
		 */
		CBORByteStream(OptionalLong length)
		{
			m_defLength = length.isPresent();
			m_remaining = length.orElse(0);
		}


		@Override
		public int available()
		{
			return (int) Math.min(m_buffer.remaining(), m_remaining);
		}


		@Override
		protected int readImpl()
			throws GDRDataSourceException, GDRInvalidDataException
		{
			int result;
			// When the segment is used up, the next fragment header is read; -1 reports the end of
			// the string.
			if (m_remaining != 0 || readSegmentHeader()) {
				result = get8();
				--m_remaining;
			} else
				result = -1;
			return result;
		}


		@Override
		protected int readImpl(byte b[], int off, int len)
			throws GDRDataSourceException, GDRInvalidDataException
		{
			int r = len, n;
			do {
				// Copies at most the rest of the current segment per pass, and returns fewer than
				// len bytes only when the string ends.
				if ((n = (int) umin(r, m_remaining)) == 0) {
					if (!readSegmentHeader())
						break;
					n = (int) umin(r, m_remaining);
				}
				getBytes(b, off, n);
				off += n;
				r -= n;
				m_remaining -= n;
			} while (r != 0);
			return len - r;
		}


		@Override
		protected long skipImpl(long n)
			throws GDRDataSourceException, GDRInvalidDataException
		{
			long r = n, k;
			do {
				// Skips segment by segment in the same way as readImpl and returns how many bytes
				// were actually skipped.
				if ((k = umin(r, m_remaining)) == 0) {
					if (!readSegmentHeader())
						break;
					k = (int) umin(r, m_remaining);
				}
				skipBytes(k);
				r -= k;
				m_remaining -= k;
			} while (r != 0);
			return n - r;
		}


		@Override
		protected void closeImpl()
			throws GDRDataSourceException, GDRInvalidDataException
		{
			// Closing drains all remaining segments up to and including the BREAK, so the decoder
			// ends up positioned after the string.
			while (m_remaining != 0 || readSegmentHeader()) {
				skipBytes(m_remaining);
				m_remaining = 0;
			}
		}


		private boolean readSegmentHeader()
			throws GDRDataSourceException, GDRInvalidDataException
		{
			assert m_remaining == 0;
			boolean eos;
			// A definite string has no further segments, and an indefinite one has none after its
			// BREAK. Zero-length fragments are passed over, so a true return always leaves bytes
			// to read.
			if (!(eos = m_defLength || m_breakSeen)) {
				for (;;) {
					int header = get8();
					if (header == 255) {
						m_breakSeen = true;
						eos = true;
						break;
					}
					if (CBOR.major(header) != 2)
						throw newInvalidDataException("byte string fragment expected");
					var length = decodeLength(header);
					if (length.isEmpty())
						throw newInvalidDataException("fragment must have definite length");
					if ((m_remaining = length.getAsLong()) != 0)
						break;
				}
			}
			return !eos;
		}


		private long umin(long a, long b)
		{
			// An unsigned minimum, so a segment length above Long.MAX_VALUE is not taken as
			// smaller than the request.
			return Long.compareUnsigned(a, b) < 0 ? a : b;
		}


		/**
		 * m_breakSeen keeps readSegmentHeader from reading past the BREAK a second time.
		 */
		private final boolean m_defLength;
		private boolean m_breakSeen;
		private long m_remaining;
	}


	private static final class CBORMark
		extends Mark
	{
		/**
		 * eod copies m_eod at mark time. position is an offset into the source buffer, or, once
		 * bytes are preserved, into the first InputBuffer.
		 */
		boolean eod;
		int position;
	}


	private static final class InputBuffer
	{
		/**
		 * Fixed 512-byte block; limit counts the valid bytes, and nextBuffer links the preserved
		 * chain in stream order.
		 */
		static final int SIZE = 512;

		final byte[] data = new byte[SIZE];
		int limit;
		InputBuffer nextBuffer;
	}


	private final BinarySource m_source;

	/**
	 * m_sourceBuffer is the latest buffer from the source, and m_sourcePos0 is where its uncopied
	 * bytes start; m_buffer is the buffer all reads use.
	 */
	private ByteBuffer m_sourceBuffer;
	private int m_sourcePos0;
	private ByteBuffer m_buffer;
	/**
	 * True once the source has reported end of data, and before any decoding has begun.
	 */
	private boolean m_eod = true;
	/**
	 * The chain from m_firstInpBuf to m_lastInpBuf holds source bytes preserved under a mark;
	 * m_currentInpBuf is the block being read, and is null while reading the source buffer
	 * directly.
	 */
	private InputBuffer m_firstInpBuf, m_lastInpBuf, m_currentInpBuf;
	/**
	 * One-slot caches that reuse a released mark and a released input block.
	 */
	private CBORMark m_unusedMark;
	private InputBuffer m_unusedInpBuf;
}
