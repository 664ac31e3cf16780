/*
 * Decodes the composite GDR values that the CBOR format writes as arrays or opaque bytes into
 * enums, java.time values, UUIDs and language tags, all through the single shared INSTANCE. Each
 * method first checks the value's shape: an array of a fixed size, or 16 opaque bytes. A wrong
 * shape throws GDRDataMismatchException. The method then decodes the parts with the inherited
 * integer and string decoders and lets the java.time factory validate the fields, rewrapping its
 * range errors as GDROutOfRangeException.
 */
package egr.generic.gdr.cbor;

import egr.epr.LanguageTag;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDROpaque;
import egr.generic.gdr.GDROutOfRangeException;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.GDRValueFormat;

import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

final class CBORValueFormat extends GDRValueFormat {
	static final CBORValueFormat INSTANCE = new CBORValueFormat();
	
	private CBORValueFormat() {
	}
	
	/**
	 * The enum arrives as an integer key that EnumValueMap maps to a constant; a key with no
	 * mapped constant is treated as a range error rather than a shape error.
	 */
	@Override public <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> enumClass) throws GDRDataMismatchException {
		int ordinal = decodeInt(value);
		Enum<E> ev = EnumValueMap.get(enumClass).getValue(ordinal);
		if(ev == null) {
			throw new GDROutOfRangeException("enum value %d out of range",ordinal);
		}
		return enumClass.cast(ev);
	}
	/**
	 * Same lookup, but an unmapped key yields defaultValue instead of an exception; a value that
	 * is not an integer still throws from decodeInt.
	 */
	@Override public <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> enumClass, E defaultValue) throws GDRDataMismatchException {
		int ordinal = decodeInt(value);
		Enum<E> ev = EnumValueMap.get(enumClass).getValue(ordinal);
		return enumClass.cast(ev != null ? ev : defaultValue);
	}

	/**
	 * Expects [year, month, day]; values such as month 13 or day 30 in February pass the array
	 * checks but are rejected by LocalDate.of.
	 */
	@Override public LocalDate decodeDate(GDRValue value) throws GDRDataMismatchException {
		GDRArray array = value.asArray();
		if(array == null || array.size() != 3) {
			throw new GDRDataMismatchException("array of size 3 expected for local date");
		}
		
		int year = decodeInt(array.get(0));
		int month = decodeInt(array.get(1));
		int day = decodeInt(array.get(2));
		
		try {
			return LocalDate.of(year,month,day);
		} catch(DateTimeException ex) {
			throw new GDROutOfRangeException("date field(s) out of range (%s)", ex.getMessage());
		}
	}
	/**
	 * Expects [epochSecond, nano]. Instant.ofEpochSecond carries a nano value outside
	 * 0..999,999,999 into the seconds, so [10, 1500000000] gives 11.5 s after the epoch. Overflow,
	 * or leaving the Instant range, surfaces as the caught exceptions.
	 */
	@Override public Instant decodeInstant(GDRValue value) throws GDRDataMismatchException {
		GDRArray array = value.asArray();
		if(array == null || array.size() != 2) {
			throw new GDRDataMismatchException("array of size 2 expected for instant");
		}

		long epochSecond = decodeLong(array.get(0));
		int nano = decodeInt(array.get(1));

		try {
			return Instant.ofEpochSecond(epochSecond,nano);
		} catch(DateTimeException | ArithmeticException ex) {
			throw new GDROutOfRangeException("instant out of range (%s)", ex.getMessage());
		}
	}
	/**
	 * Expects eight integers in the order year, month, day, hour, minute, second, nano, offset.
	 * The offset is in total seconds, so 3600 gives +01:00. ZoneOffset rejects anything beyond ±18
	 * hours inside the same try.
	 */
	@Override public OffsetDateTime decodeOffsetDateTime(GDRValue value) throws GDRDataMismatchException {
		GDRArray array = value.asArray();
		if(array == null || array.size() != 8) {
			throw new GDRDataMismatchException("array of size 8 expected for offset date-time");
		}

		int year = decodeInt(array.get(0));
		int month = decodeInt(array.get(1));
		int day = decodeInt(array.get(2));
		int hour = decodeInt(array.get(3));
		int minute = decodeInt(array.get(4));
		int second = decodeInt(array.get(5));
		int nano = decodeInt(array.get(6));
		int offset = decodeInt(array.get(7));

		try {
			return OffsetDateTime.of(year,month,day,hour,minute,second,nano,ZoneOffset.ofTotalSeconds(offset));
		} catch(DateTimeException ex) {
			throw new GDROutOfRangeException("offset date-time field(s) out of range (%s)", ex.getMessage());
		}
	}
	/**
	 * Expects [seconds, nanos]; as with instants, nanos beyond one second are carried into the
	 * seconds, and only arithmetic overflow fails here.
	 */
	@Override public Duration decodeDuration(GDRValue value) throws GDRDataMismatchException {
		GDRArray array = value.asArray();
		if(array == null || array.size() != 2) {
			throw new GDRDataMismatchException("array of size 2 expected for duration");
		}
		long seconds = decodeLong(array.get(0));
		int nanos = decodeInt(array.get(1));
		try {
			return Duration.ofSeconds(seconds,nanos);
		} catch(ArithmeticException ex) {
			throw new GDROutOfRangeException("duration out of range (%s)", ex.getMessage());
		}
	}
	/**
	 * The sixteen bytes from getData are read as two longs, the most significant half first; any
	 * other length, or a value that is not opaque, is a mismatch.
	 */
	@Override public UUID decodeUUID(GDRValue value) throws GDRDataMismatchException {
		GDROpaque opaque = value.asOpaque();
		if(opaque != null && opaque.getLength() == 16) {
			ByteBuffer bb = opaque.getData();
			long h = bb.getLong();
			long l = bb.getLong();
			return new UUID(h,l);
		}
		throw new GDRDataMismatchException("opaque data of size 16 expected for UUID");
	}
	/**
	 * The tag arrives as a text string, and a string that LanguageTag rejects counts as a data
	 * mismatch, not a range error.
	 */
	@Override public LanguageTag decodeLanguageTag(GDRValue value) throws GDRDataMismatchException {
		String tag = decodeString(value);
		try {
			return LanguageTag.getInstance(tag);
		} catch(IllegalArgumentException ex) {
			throw new GDRDataMismatchException("invalid language tag (%s)", ex.getMessage());
		}
	}
}
