/*
 * Mirrors GDRDecoder for writing. A caller opens a record, writes items in the order a decoder
 * will read them, brackets arrays and maps with begin and end calls, and then ends or abandons the
 * record. The typed methods overload by Java type rather than by width, so int, long and
 * BigInteger all go through encodeInteger, and float through BigDecimal go through
 * encodeFloatingPoint. The nullable and optional helpers write null for a missing value and
 * otherwise delegate to an EncodingFunction, the counterpart of the decoder's helpers. A count
 * given when an array or map begins lets the format write a definite length.
 */
package egr.generic.gdr;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * An encoder of the generic data representation (GDR): records made of data items (null,
 * booleans, numbers, strings, byte strings) that arrays and maps nest. {@code CBOREncoder} and
 * {@code JSONEncoder} implement it on their formats.<br>
 * <br>
 * A record is encoded between {@link #beginEncoding()} and {@link #endEncoding()} (or
 * {@link #abortEncoding()}); {@link #getState()} tells where the encoder stands (see
 * {@link GDRState}). An array or a map is begun with its count, or without one for an encoding
 * of indefinite length, and ended; in a map, keys and values are encoded in turn.
 */
public interface GDREncoder {

	// --- state and record

	GDRState getState();

	/**
	 * @return {@code true} between the start and the end of a record's encoding, also after a
	 * recoverable failure
	 */
	boolean isEncoding();

	/** @return whether the format is binary (CBOR) rather than text (JSON) */
	boolean isBinaryEncoding();

	boolean sinkSupportsRecordMarking();

	void beginEncoding() throws GDREncodingException;

	/**
	 * Ends the record; the encoder becomes {@link GDRState#Idle}.
	 *
	 * @throws IllegalStateException if arrays or maps are still open, or items are missing
	 */
	void endEncoding() throws GDROutputException, GDRBufferOverflowException;

	/** Abandons the record. */
	void abortEncoding() throws GDROutputException;

	GDRValueFormat getValueFormat();

	// --- items

	void encodeNull() throws GDREncodingException;

	/** Encodes null for a {@code null} value, else the value with {@code func}. */
	<T> void encodeNullable(T value, EncodingFunction<T> func) throws GDREncodingException;

	/** Encodes null for an empty optional, else its value with {@code func}. */
	<T> void encodeOptional(Optional<T> value, EncodingFunction<T> func) throws GDREncodingException;

	/**
	 * Primitive optionals need no function: an empty one is encoded as null, like encodeOptional
	 * with a function.
	 */
	void encodeOptional(OptionalInt value) throws GDREncodingException;

	void encodeOptional(OptionalLong value) throws GDREncodingException;

	void encodeOptional(OptionalDouble value) throws GDREncodingException;

	void encodeBoolean(boolean value) throws GDREncodingException;

	/**
	 * A short or byte argument binds to this int overload by widening, not to the long one.
	 */
	void encodeInteger(int value) throws GDREncodingException;

	void encodeInteger(long value) throws GDREncodingException;

	void encodeInteger(BigInteger value) throws GDREncodingException;

	void encodeFloatingPoint(float value) throws GDREncodingException;

	/**
	 * A float argument binds to the float overload, so a caller who wants a double encoding must
	 * widen the value first.
	 */
	void encodeFloatingPoint(double value) throws GDREncodingException;

	void encodeFloatingPoint(Decimal64 value) throws GDREncodingException;

	void encodeFloatingPoint(Decimal128 value) throws GDREncodingException;

	void encodeFloatingPoint(BigDecimal value) throws GDREncodingException;

	void encodeBytes(byte[] bytes) throws GDREncodingException;

	/**
	 * The third argument here is a length counted from offset, unlike encodeString(CharSequence,
	 * int, int), whose third argument is an end index.
	 */
	void encodeBytes(byte[] bytes, int offset, int length) throws GDREncodingException;

	/** Encodes the bytes the stream reads to its end as one byte string. */
	void encodeByteStream(InputStream stream) throws GDREncodingException;

	void encodeString(CharSequence string) throws GDREncodingException;

	/** Encodes {@code string} from {@code start} to {@code end} (exclusive). */
	void encodeString(CharSequence string, int start, int end) throws GDREncodingException;

	void encodeString(char[] chars) throws GDREncodingException;

	/**
	 * Takes offset and length, as encodeBytes does, not start and end.
	 */
	void encodeString(char[] chars, int offset, int length) throws GDREncodingException;

	<E extends Enum<E>> void encodeEnum(E value) throws GDREncodingException;

	void encodeDate(LocalDate date) throws GDREncodingException;

	void encodeDateTime(Instant dateTime) throws GDREncodingException;

	void encodeDateTime(OffsetDateTime dateTime) throws GDREncodingException;

	void encodeDuration(Duration duration) throws GDREncodingException;

	void encodeUUID(UUID uuid) throws GDREncodingException;

	void encodeLanguageTag(LanguageTag tag) throws GDREncodingException;

	/** Encodes a value with all it holds. */
	void encodeGDRValue(GDRValue value) throws GDREncodingException;

	// --- composites

	/** Begins an array of indefinite length. */
	void beginOfArray() throws GDREncodingException;

	/** Begins an array of {@code count} elements. */
	void beginOfArray(int count) throws GDREncodingException;

	/**
	 * Pairs with either beginOfArray overload; nested arrays and maps close innermost first.
	 */
	void endOfArray() throws GDREncodingException;

	/** Begins a map of indefinite length. */
	void beginOfMap() throws GDREncodingException;

	/** Begins a map of {@code count} entries. */
	void beginOfMap(int count) throws GDREncodingException;

	/**
	 * Pairs with either beginOfMap overload, after the keys and values have been written in turn.
	 */
	void endOfMap() throws GDREncodingException;

	<T> void encodeArray(Collection<T> values, EncodingFunction<T> func) throws GDREncodingException;

	<T> void encodeArray(Stream<T> values, EncodingFunction<T> func) throws GDREncodingException;

	/**
	 * Collection and Stream forms both exist; a Stream's element count is not known before it is
	 * consumed.
	 */
	void encodeStringArray(Collection<String> values) throws GDREncodingException;

	void encodeStringArray(Stream<String> values) throws GDREncodingException;

	<K, V> void encodeMap(Map<K, V> values, EncodingFunction<K> keyFunc, EncodingFunction<V> valueFunc)
			throws GDREncodingException;

	/** Encodes a map with string keys. */
	<V> void encodeMap(Map<String, V> values, EncodingFunction<V> valueFunc) throws GDREncodingException;
}
