package egr.generic.gdr;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;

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
 * {@code GDRValueFormat} defines how to decode data from {@link GDRValue}s.
 * <p>Integral types ({@code short}, {@code int}, {@code long} and {@link BigInteger}) decode from integral
 * {@link GDRNumber} values only; floating point and decimal types decode from any {@code GDRNumber} value.</p>
 * <p>Date, time, duration, {@link UUID}, {@link LanguageTag} and {@link Enum} decoding is defined by subclasses.</p>
 */
public abstract class GDRValueFormat {

    /**
     * Base constructor for {@code GDRValueFormat} implementations.
     */
    protected GDRValueFormat() {
    }


    /**
     * Returns whether the provided {@code GDRValue} is <i>{@code null}</i>.
     * 
     * @param value a GDR value.
     * @return {@code true} if the provided {@code GDRValue} is <i>{@code null}</i>
     * ({@code value.isNull()}, essentially); otherwise, returns {@code false}
     */
    public final boolean tryDecodeNull(GDRValue value) {
        // Only a GDR null counts; a Java null here throws NullPointerException.
        return value.isNull();
    }


    /**
     * Decodes a {@code T} instance possibly nullable from the provided {@code GDRValue}.
     * 
     * @param <T> the type to decode.
     * @param value a GDR value.
     * @param decodingFunction the actual value decoding function.
     * @return {@code null} if {@code value} is <i>{@code null}</i>; otherwise, returns the result
     * of {@code decodingFunction.}{@link ValueDecodingFunction#decode(GDRValueFormat, GDRValue) decode(this, value)}.
     * @throws GDRDataMismatchException if the specified decoding function triggers such an exception.
     */
    public final <T> T decodeNullable(GDRValue value, ValueDecodingFunction<T> decodingFunction) throws GDRDataMismatchException {
        // The decoding function is called only for non-null values, so it never has to handle GDR
        // null.
        return value.isNull() ? null : decodingFunction.decode(this, value);
    }


    /**
     * Decodes a {@code T} instance possibly optional from the provided {@code GDRValue}.
     * 
     * @param <T> the type to decode.
     * @param value a GDR value.
     * @param decodingFunction the actual value decoding function.
     * @return {@link Optional#empty()} if {@code value} is <i>{@code null}</i>; otherwise, returns
     * {@link Optional#of(Object) Optional.of(}
     * {@code decodingFunction.}{@link ValueDecodingFunction#decode(GDRValueFormat, GDRValue) decode(this, value)}
     * {@link Optional#of(Object) )}.
     * @throws GDRDataMismatchException if the specified decoding function triggers such an exception.
     */
    public final <T>Optional<T> decodeOptional(GDRValue value, ValueDecodingFunction<T> decodingFunction) throws GDRDataMismatchException {
        // Optional.of throws NullPointerException if the function returns null, so the function
        // must return a value here.
        return value.isNull() ? Optional.empty() : Optional.of(decodingFunction.decode(this, value));
    }


    /**
     * Decodes an {@code int} instance possibly optional from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return {@link OptionalInt#empty()} if {@code value} is <i>{@code null}</i>; otherwise, returns
     * {@link OptionalInt}{@code .of(}{@link #decodeInt(GDRValue) decodeInt(value)}{@code )}.
     * @throws GDRDataMismatchException if a data type mismatch occurs between the provided {@code GDRValue} and
     * an {@code int}.
     */
    public final OptionalInt decodeOptionalInt(GDRValue value) throws GDRDataMismatchException {
        // Same integral and range rules as decodeInt; only a GDR null maps to empty.
        return value.isNull() ? OptionalInt.empty() : OptionalInt.of(this.decodeInt(value));
    }


    /**
     * Decodes a {@code long} instance possibly optional from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return {@link OptionalLong#empty()} if {@code value} is <i>{@code null}</i>; otherwise, returns
     * {@link OptionalLong}{@code .of(}{@link #decodeLong(GDRValue) decodeLong(value)}{@code )}.
     * @throws GDRDataMismatchException if a data type mismatch occurs between the provided {@code GDRValue} and
     * a {@code long}.
     */
    public final OptionalLong decodeOptionalLong(GDRValue value) throws GDRDataMismatchException {
        // Same integral and range rules as decodeLong; only a GDR null maps to empty.
        return value.isNull() ? OptionalLong.empty() : OptionalLong.of(this.decodeLong(value));
    }


    /**
     * Decodes a {@code double} instance possibly optional from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return {@link OptionalDouble#empty()} if {@code value} is <i>{@code null}</i>; otherwise, returns
     * {@link OptionalDouble}{@code .of(}{@link #decodeDouble(GDRValue) decodeDouble(value)}{@code )}.
     * @throws GDRDataMismatchException if a data type mismatch occurs between the provided {@code GDRValue} and
     * a {@code double}.
     */
    public final OptionalDouble decodeOptionalDouble(GDRValue value) throws GDRDataMismatchException {
        // Any number is accepted, integral or not; only a GDR null maps to empty.
        return value.isNull() ? OptionalDouble.empty() : OptionalDouble.of(this.decodeDouble(value));
    }


    /**
     * Decodes a {@code boolean} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code boolean} value decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isBoolean()}{@code == false}.
     */
    public final boolean decodeBoolean(GDRValue value) throws GDRDataMismatchException {
        GDRBoolean bValue = value.asBoolean();
        // Any non-boolean value, GDR null included, is a mismatch rather than false.
        if (bValue == null)
            throw new GDRDataMismatchException("not a boolean value");
        return bValue.getValue();
    }


    /**
     * Decodes a {@code short} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code short} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value} is not an integral number or if its value
     * exceeds {@code short} range.
     */
    public final short decodeShort(GDRValue value) throws GDRDataMismatchException {
        try {
            // A non-integral number fails first with a plain data mismatch. Values beyond int
            // range fail the exact conversion; the check below narrows further, e.g. 40000 fits an
            // int but exceeds 32767.
            int v = this.decodeIntegralNumber(value).intValueExact();
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE)
                throw new GDROutOfRangeException("integral value out of range");
            return (short) v;
        }
        catch (ArithmeticException ex) {
            throw new GDROutOfRangeException("integral value out of range");
        }
    }


    /**
     * Decodes an {@code int} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code int} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value} is not an integral number or if its value
     * exceeds {@code int} range.
     */
    public final int decodeInt(GDRValue value) throws GDRDataMismatchException {
        try {
            // e.g. 2147483648 is integral but beyond int range, so the exact conversion fails and
            // is reported as out of range.
            return this.decodeIntegralNumber(value).intValueExact();
        }
        catch (ArithmeticException ex) {
            throw new GDROutOfRangeException("integral value out of range");
        }
    }


    /**
     * Decodes a {@code long} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code long} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value} is not an integral number or if its value
     * exceeds {@code long} range.
     */
    public final long decodeLong(GDRValue value) throws GDRDataMismatchException {
        try {
            // e.g. 9223372036854775808 is integral but beyond long range, so it is reported as out
            // of range.
            return this.decodeIntegralNumber(value).longValueExact();
        }
        catch (ArithmeticException ex) {
            throw new GDROutOfRangeException("integral value out of range");
        }
    }


    /**
     * Decodes a {@link BigInteger} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link BigInteger} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value} is not an integral number.
     */
    public final BigInteger decodeBigInteger(GDRValue value) throws GDRDataMismatchException {
        // No range limit applies, so only a non-number or a non-integral value fails.
        return this.decodeIntegralNumber(value).bigIntegerValue();
    }


    /**
     * Decodes a {@code float} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code float} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isNumber()}{@code == false}.
     */
    public float decodeFloat(GDRValue value) throws GDRDataMismatchException {
        // Accepts any number, integral or not; the conversion is left to GDRNumber. Not final, so
        // a subclass may override it.
        return this.decodeNumber(value).floatValue();
    }


    /**
     * Decodes a {@code double} from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code double} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isNumber()}{@code == false}.
     */
    public double decodeDouble(GDRValue value) throws GDRDataMismatchException {
        // Accepts any number, integral or not; overridable like decodeFloat.
        return this.decodeNumber(value).doubleValue();
    }


    /**
     * Decodes a {@link Decimal64} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link Decimal64} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isNumber()}{@code == false}.
     */
    public Decimal64 decodeDecimal64(GDRValue value) throws GDRDataMismatchException {
        // Any numeric value is accepted; overridable like the other non-integral decoders.
        return this.decodeNumber(value).decimal64Value();
    }


    /**
     * Decodes a {@link Decimal128} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link Decimal128} decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isNumber()}{@code == false}.
     */
    public Decimal128 decodeDecimal128(GDRValue value) throws GDRDataMismatchException {
        return this.decodeNumber(value).decimal128Value();
    }


    /**
     * Decodes a {@link BigDecimal} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link BigDecimal} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isNumber()}{@code == false}.
     */
    public final BigDecimal decodeBigDecimal(GDRValue value) throws GDRDataMismatchException {
        // Final, unlike the other non-integral decoders.
        return this.decodeNumber(value).bigDecimalValue();
    }


    /**
     * Decodes a {@link ByteBuffer} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@code ByteBuffer} instance decoded from the provided {@link GDROpaque} {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isOpaque()}{@code == false}.
     */
    public ByteBuffer decodeBytes(GDRValue value) throws GDRDataMismatchException {
        GDROpaque opaque = value.asOpaque();
        if (opaque == null)
            throw new GDRDataMismatchException("not an opaque value");
        // Returns the buffer exactly as getData provides it; no copy is made here.
        return opaque.getData();
    }


    /**
     * Decodes a {@link String} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link String} instance decoded from the provided {@link GDRString} {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isString()}{@code == false}.
     */
    public final String decodeString(GDRValue value) throws GDRDataMismatchException {
        GDRString strValue = value.asString();
        if (strValue == null)
            throw new GDRDataMismatchException("not a string");
        // For a sequence-backed GDRString this converts once and caches the String.
        return strValue.getString();
    }


    /**
     * Decodes a {@link CharSequence} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link CharSequence} instance decoded from the provided {@link GDRString} {@code GDRValue}.
     * @throws GDRDataMismatchException if {@code value.isString()}{@code == false}.
     */
    public final CharSequence decodeChars(GDRValue value) throws GDRDataMismatchException {
        GDRString strValue = value.asString();
        if (strValue == null)
            throw new GDRDataMismatchException("not a string");
        // Returns the held sequence without conversion; use this when a String is not needed.
        return strValue.getChars();
    }


    /**
     * Decodes an {@link Enum} instance from the provided {@code GDRValue}, with a default value.
     * 
     * @param <E> the enum constant type.
     * @param value a GDR value.
     * @param enumType the enum class.
     * @param defaultValue the default enum constant.
     * @return the {@link Enum} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     * @see #decodeEnum(GDRValue, Class)
     */
    public abstract <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> enumType, E defaultValue) throws GDRDataMismatchException;


    /**
     * Decodes an {@link Enum} instance from the provided {@code GDRValue}.
     * 
     * @param <E> the enum constant type.
     * @param value a GDR value.
     * @param enumType the enum class.
     * @return the {@link Enum} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     * @see #decodeEnum(GDRValue, Class, Enum)
     */
    public abstract <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> enumType) throws GDRDataMismatchException;


    /**
     * Decodes a {@link LocalDate} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link LocalDate} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract LocalDate decodeDate(GDRValue value) throws GDRDataMismatchException;


    /**
     * Decodes an {@link Instant} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link Instant} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract Instant decodeInstant(GDRValue value) throws GDRDataMismatchException;


    /**
     * Decodes an {@link OffsetDateTime} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link OffsetDateTime} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract OffsetDateTime decodeOffsetDateTime(GDRValue value) throws GDRDataMismatchException;


    /**
     * Decodes a {@link Duration} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link Duration} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract Duration decodeDuration(GDRValue value) throws GDRDataMismatchException;


    /**
     * Decodes a {@link UUID} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link UUID} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract UUID decodeUUID(GDRValue value) throws GDRDataMismatchException;


    /**
     * Decodes a {@link LanguageTag} instance from the provided {@code GDRValue}.
     * 
     * @param value a GDR value.
     * @return the {@link LanguageTag} instance decoded from the provided {@code GDRValue}.
     * @throws GDRDataMismatchException if this decoding fails.
     */
    public abstract LanguageTag decodeLanguageTag(GDRValue value) throws GDRDataMismatchException;


    private static GDRNumber decodeIntegralNumber(GDRValue value) throws GDRDataMismatchException {
        // Number test first, so a non-number reports "not a number" rather than "not an integral
        // number". Static, so subclasses cannot change the integral rules.
        GDRNumber nValue = decodeNumber(value);
        if (!nValue.isIntegral())
            throw new GDRDataMismatchException("not an integral number");
        return nValue;
    }


    private static GDRNumber decodeNumber(GDRValue value) throws GDRDataMismatchException {
        // A Java null value throws NullPointerException here; only GDR values are accepted.
        GDRNumber nValue = value.asNumber();
        if (nValue == null)
            throw new GDRDataMismatchException("not a number");
        return nValue;
    }

}
