/*
 * Declares the pull side of the GDR. A caller opens a record with beginDecoding, then takes items
 * one at a time in the order they were written. It enters arrays and maps with their begin methods
 * and leaves them with the end or tryEnd methods, then closes the record with endDecoding or
 * abortDecoding. Nullable and optional helpers first ask tryDecodeNull and otherwise hand the same
 * item to a DecodingFunction, so they combine with any element decoder. getState and the mark let
 * a caller see whether the decoder can still be used after a failure, or return to an earlier
 * point.
 */
package egr.generic.gdr;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.ImmutableList;
import egr.generic.ImmutableMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * A decoder of the generic data representation (GDR): a stream of records, each made of data items
 * (null, booleans, numbers, strings, byte strings) that arrays and maps nest. {@code CBORDecoder}
 * and {@code JSONDecoder} implement it on their formats.<br>
 * <br>
 * A record is decoded between {@link #beginDecoding()} and {@link #endDecoding(boolean)} (or
 * {@link #abortDecoding()}); {@link #getState()} tells where the decoder stands (see
 * {@link GDRState}). Within a map, keys and values are decoded in turn. A mark
 * ({@link #setMark()}) lets a caller decode a part again.
 */
public interface GDRDecoder {

	// --- state and record

	GDRState getState();

	/**
	 * @return {@code true} between the start and the end of a record's decoding, also after a
	 * recoverable failure
	 */
	boolean isDecoding();

	/** @return whether the format is binary (CBOR) rather than text (JSON) */
	boolean isBinaryEncoding();

	boolean sourceSupportsRecordMarking();

	/**
	 * Begins decoding the next record.
	 *
	 * @return {@code false} if the source holds no more data
	 */
	boolean beginDecoding() throws GDRInputException, GDREndOfDataException, GDRFragmentationException;

	/**
	 * Ends decoding the record; the decoder becomes {@link GDRState#Idle}.
	 *
	 * @param force {@code true} to skip whatever is left of the record (open arrays and maps
	 * included); {@code false} if the record must have been decoded to its end
	 * @throws IllegalStateException if not {@code force} and the record is not decoded to its end
	 */
	void endDecoding(boolean force) throws GDRDecodingException;

	/**
	 * Abandons the record's decoding, also after a failure. The decoder becomes
	 * {@link GDRState#Idle}, unless it is {@link GDRState#Bad}, which it stays.
	 */
	void abortDecoding() throws GDRDecodingException;

	GDRValueFormat getValueFormat();

	// --- marks

	/** Marks the current position, so that {@link #resetToMark(boolean)} can return to it. */
	void setMark();

	/**
	 * Returns to the mark, restoring the decoding state as it was there (a failure after the mark
	 * is undone too).
	 *
	 * @param releaseMark whether the mark is released at the same time
	 * @throws IllegalStateException if no mark is set
	 */
	void resetToMark(boolean releaseMark);

	/** Releases the mark, if any. */
	void clearMark();

	// --- items

	/**
	 * @return {@code true} and skips the item if it is null; {@code false} and leaves it otherwise
	 */
	boolean tryDecodeNull() throws GDRDecodingException;

	/**
	 * @return {@code null} for a null item, else what {@code func} decodes
	 */
	<T> T decodeNullable(DecodingFunction<T> func) throws GDRDecodingException;

	/**
	 * @return an empty optional for a null item, else what {@code func} decodes
	 */
	<T> Optional<T> decodeOptional(DecodingFunction<T> func) throws GDRDecodingException;

	/**
	 * Null gives an empty OptionalInt; any other item must still decode as an int, so a mismatched
	 * item throws rather than giving empty.
	 */
	OptionalInt decodeOptionalInt() throws GDRDecodingException;

	OptionalLong decodeOptionalLong() throws GDRDecodingException;

	/**
	 * Same pattern as decodeOptionalInt: null gives empty, anything else goes through
	 * decodeDouble.
	 */
	OptionalDouble decodeOptionalDouble() throws GDRDecodingException;

	boolean decodeBoolean() throws GDRDecodingException;

	short decodeShort() throws GDRDecodingException;

	int decodeInt() throws GDRDecodingException;

	long decodeLong() throws GDRDecodingException;

	/**
	 * The unbounded counterpart of decodeShort, decodeInt and decodeLong, for integers beyond the
	 * range of a long.
	 */
	BigInteger decodeBigInteger() throws GDRDecodingException;

	float decodeFloat() throws GDRDecodingException;

	double decodeDouble() throws GDRDecodingException;

	/**
	 * Decimal64, Decimal128 and BigDecimal keep base-ten digits that float and double would round
	 * to binary.
	 */
	Decimal64 decodeDecimal64() throws GDRDecodingException;

	Decimal128 decodeDecimal128() throws GDRDecodingException;

	BigDecimal decodeBigDecimal() throws GDRDecodingException;

	/** @return the bytes of a byte string, from the buffer's position to its limit */
	ByteBuffer decodeBytes() throws GDRDecodingException;

	/**
	 * Opens a byte string as a stream. The item ends when the stream is closed; until then
	 * nothing else may be decoded.
	 */
	ByteStream decodeByteStream() throws GDRDecodingException;

	String decodeString() throws GDRDecodingException;

	<E extends Enum<E>> E decodeEnum(Class<E> cls) throws GDRDecodingException;

	/**
	 * @return the constant, or {@code null} if the value names none of {@code cls}
	 */
	<E extends Enum<E>> E tryDecodeEnum(Class<E> cls) throws GDRDecodingException;

	/**
	 * Dates, instants, offsets and durations come back as java.time types; UUID and LanguageTag
	 * follow the same one-item pattern.
	 */
	LocalDate decodeDate() throws GDRDecodingException;

	Instant decodeInstant() throws GDRDecodingException;

	OffsetDateTime decodeOffsetDateTime() throws GDRDecodingException;

	Duration decodeDuration() throws GDRDecodingException;

	UUID decodeUUID() throws GDRDecodingException;

	LanguageTag decodeLanguageTag() throws GDRDecodingException;

	/** Decodes any item, arrays and maps with all they hold. */
	GDRValue decodeGDRValue() throws GDRDecodingException;

	// --- composites

	void beginOfArray() throws GDRDataSourceException, GDRDataMismatchException, GDRInvalidDataException;

	/**
	 * @throws GDRDataMismatchException if the array holds more elements
	 */
	void endOfArray() throws GDRDataSourceException, GDRDataMismatchException;

	/**
	 * @return {@code true} and ends the array if no element follows
	 */
	boolean tryEndOfArray() throws GDRDataSourceException;

	/**
	 * After this call, decodes alternate between a key and its value until tryEndOfMap or endOfMap
	 * closes the map; decodeMap in the base follows that loop.
	 */
	void beginOfMap() throws GDRDataSourceException, GDRDataMismatchException, GDRInvalidDataException;

	/**
	 * @throws GDRDataMismatchException if the map holds more entries
	 */
	void endOfMap() throws GDRDataSourceException, GDRDataMismatchException;

	/**
	 * @return {@code true} and ends the map if no entry follows
	 */
	boolean tryEndOfMap() throws GDRDataSourceException;

	/**
	 * @return whether another item follows in the current array, map or record
	 */
	boolean hasNext() throws GDRDataSourceException;

	/**
	 * Consumes one whole item, nested arrays and maps included, and throws
	 * GDRNoMoreElementsException when the current composite or record has nothing left.
	 */
	void skipItem() throws GDRDataSourceException, GDRNoMoreElementsException, GDRInvalidDataException;

	/** Skips the rest of the current array and ends it. */
	void skipToEndOfArray() throws GDRDataSourceException, GDRInvalidDataException;

	/** Skips the rest of the current map and ends it. */
	void skipToEndOfMap() throws GDRDataSourceException, GDRInvalidDataException;

	/** Decodes an array whose elements {@code func} decodes. */
	<T> ImmutableList<T> decodeArray(DecodingFunction<T> func) throws GDRDecodingException;

	/**
	 * Shorthand for decodeArray with decodeString as the element function.
	 */
	ImmutableList<String> decodeStringArray() throws GDRDecodingException;

	/** Decodes a map whose keys and values the functions decode, in the order of the data. */
	<K, V> ImmutableMap<K, V> decodeMap(DecodingFunction<K> keyFunc, DecodingFunction<V> valueFunc)
			throws GDRDecodingException;
}
