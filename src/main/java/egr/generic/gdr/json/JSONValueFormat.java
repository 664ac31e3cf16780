/*
 * Decodes GDR values read from JSON into Java types through one shared instance of a
 * GDRValueFormat subclass. JSON numbers have no literal for NaN or the infinities, so each of the
 * four floating-point decoders first accepts the strings NaN, Infinity and -Infinity and passes
 * every other value to the base class. Binary data, dates, times, durations, UUIDs and language
 * tags are taken from text and parsed here. Parse failures are rethrown as
 * GDRDataMismatchException, carrying the parser's message where one is given, and enum constants
 * are found by string through EnumValueMap.
 */
package egr.generic.gdr.json;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Base64;
import egr.generic.Base64ParseFlag;
import egr.generic.CharSequenceIterator;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDROutOfRangeException;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.GDRValueFormat;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.UUID;

final class JSONValueFormat extends GDRValueFormat {
    /**
     * The constructor is private, so this field holds the only instance.
     */
    static final JSONValueFormat INSTANCE = new JSONValueFormat();
    /**
     * Spellings that mark non-finite numbers in string form; the decoders below use the same
     * constants as switch labels.
     */
    static final String NAN_REPR = "NaN";
    static final String POSITIVE_INFINITY_REPR = "Infinity";
    static final String NEGATIVE_INFINITY_REPR = "-Infinity";
    
    static {
        // These checks run only when assertions are enabled, and they require each spelling to
        // equal what Float, Double, Decimal64 and Decimal128 print for the same value.
        assert NAN_REPR.equals(Float.toString(Float.NaN));
        assert NAN_REPR.equals(Double.toString(Double.NaN));
        assert NAN_REPR.equals(Decimal64.NaN.toString());
        assert NAN_REPR.equals(Decimal128.NaN.toString());
        assert POSITIVE_INFINITY_REPR.equals(Float.toString(Float.POSITIVE_INFINITY));
        assert POSITIVE_INFINITY_REPR.equals(Double.toString(Double.POSITIVE_INFINITY));
        assert POSITIVE_INFINITY_REPR.equals(Decimal64.POSITIVE_INFINITY.toString());
        assert POSITIVE_INFINITY_REPR.equals(Decimal128.POSITIVE_INFINITY.toString());
        assert NEGATIVE_INFINITY_REPR.equals(Float.toString(Float.NEGATIVE_INFINITY));
        assert NEGATIVE_INFINITY_REPR.equals(Double.toString(Double.NEGATIVE_INFINITY));
        assert NEGATIVE_INFINITY_REPR.equals(Decimal64.NEGATIVE_INFINITY.toString());
        assert NEGATIVE_INFINITY_REPR.equals(Decimal128.NEGATIVE_INFINITY.toString());
    }
    
    private JSONValueFormat() {
    }
    
    @Override
    public float decodeFloat(GDRValue value) throws GDRDataMismatchException {
        // A string operand is matched against the three spellings, so "Infinity" yields
        // POSITIVE_INFINITY; any other string, such as "1.5", and any non-string value are left
        // unchanged to super.decodeFloat.
        GDRString str = value.asString();
        if (str != null) {
            switch (str.getString()) {
            case NAN_REPR:
                return Float.NaN;
            case POSITIVE_INFINITY_REPR:
                return Float.POSITIVE_INFINITY;
            case NEGATIVE_INFINITY_REPR:
                return Float.NEGATIVE_INFINITY;
            }
        }
        return super.decodeFloat(value);
    }
    
    @Override
    public double decodeDouble(GDRValue value) throws GDRDataMismatchException {
        // Same rule as decodeFloat, returning the double constants.
        GDRString str = value.asString();
        if (str != null) {
            switch (str.getString()) {
            case NAN_REPR:
                return Double.NaN;
            case POSITIVE_INFINITY_REPR:
                return Double.POSITIVE_INFINITY;
            case NEGATIVE_INFINITY_REPR:
                return Double.NEGATIVE_INFINITY;
            }
        }
        return super.decodeDouble(value);
    }
    
    @Override
    public Decimal64 decodeDecimal64(GDRValue value) throws GDRDataMismatchException {
        // Same rule as decodeFloat, returning the Decimal64 constants.
        GDRString str = value.asString();
        if (str != null) {
            switch (str.getString()) {
            case NAN_REPR:
                return Decimal64.NaN;
            case POSITIVE_INFINITY_REPR:
                return Decimal64.POSITIVE_INFINITY;
            case NEGATIVE_INFINITY_REPR:
                return Decimal64.NEGATIVE_INFINITY;
            }
        }
        return super.decodeDecimal64(value);
    }
    
    @Override
    public Decimal128 decodeDecimal128(GDRValue value) throws GDRDataMismatchException {
        // Same rule as decodeFloat, returning the Decimal128 constants.
        GDRString str = value.asString();
        if (str != null) {
            switch (str.getString()) {
            case NAN_REPR:
                return Decimal128.NaN;
            case POSITIVE_INFINITY_REPR:
                return Decimal128.POSITIVE_INFINITY;
            case NEGATIVE_INFINITY_REPR:
                return Decimal128.NEGATIVE_INFINITY;
            }
        }
        return super.decodeDecimal128(value);
    }

    @Override
    public ByteBuffer decodeBytes(GDRValue value) throws GDRDataMismatchException {
        CharSequence enc = decodeChars(value);
        try {
            // Padding at the end of the Base64 text may be left out; a ParseException becomes a
            // mismatch, and its detail is not passed on.
            return ByteBuffer.wrap(Base64.parse(new CharSequenceIterator(enc), Base64ParseFlag.OptionalPadding.flags()));
        } catch (ParseException e) {
            throw new GDRDataMismatchException("not a base64 encoded string");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> cls) throws GDRDataMismatchException {
        String val = decodeString(value);
        // The map gives the constant of cls for this string, or null when none matches.
        Enum<E> en = EnumValueMap.get(cls).getValue(val);
        if (en != null)
            return (E) en;
        // An unknown name counts as out of range rather than as a type mismatch, whereas the
        // overload below returns the caller's default instead.
        throw new GDROutOfRangeException("unknown enum value '%s'", val);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E decodeEnum(GDRValue value, Class<E> cls, E def) throws GDRDataMismatchException {
        String val = decodeString(value);
        Enum<E> en = EnumValueMap.get(cls).getValue(val);
        // The default is returned as given, so a null def yields null for unknown names.
        return en != null ? (E) en : def;
    }

    @Override
    public LocalDate decodeDate(GDRValue value) throws GDRDataMismatchException {
        CharSequence enc = decodeChars(value);
        try {
            // LocalDate.parse takes the ISO-8601 local date form of year, month and day.
            return LocalDate.parse(enc);
        } catch (DateTimeParseException e) {
            throw new GDRDataMismatchException("invalid date (%s)", e.getMessage());
        }
    }

    @Override
    public Instant decodeInstant(GDRValue value) throws GDRDataMismatchException {
        CharSequence enc = decodeChars(value);
        try {
            // Instant.parse takes the ISO-8601 instant form.
            return Instant.parse(enc);
        } catch (DateTimeParseException e) {
            throw new GDRDataMismatchException("invalid instant (%s)", e.getMessage());
        }
    }

    @Override
    public OffsetDateTime decodeOffsetDateTime(GDRValue value) throws GDRDataMismatchException {
        CharSequence enc = decodeChars(value);
        try {
            // Unlike decodeDate, the text must carry a date, a time and a UTC offset.
            return OffsetDateTime.parse(enc);
        } catch (DateTimeParseException e) {
            throw new GDRDataMismatchException("invalid offset date-time (%s)", e.getMessage());
        }
    }

    @Override
    public Duration decodeDuration(GDRValue value) throws GDRDataMismatchException {
        CharSequence enc = decodeChars(value);
        try {
            // Duration.parse takes ISO-8601 durations, for example PT1H30M for ninety minutes.
            return Duration.parse(enc);
        } catch (DateTimeParseException e) {
            throw new GDRDataMismatchException("invalid duration (%s)", e.getMessage());
        }
    }

    @Override
    public UUID decodeUUID(GDRValue value) throws GDRDataMismatchException {
        String s = decodeString(value);
        try {
            // UUID.fromString reports malformed text with IllegalArgumentException, which is
            // converted here.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new GDRDataMismatchException("invalid UUID (%s)", e.getMessage());
        }
    }

    @Override
    public LanguageTag decodeLanguageTag(GDRValue value) throws GDRDataMismatchException {
        String s = decodeString(value);
        try {
            // Only IllegalArgumentException from getInstance is converted; anything else thrown
            // there propagates unchanged.
            return LanguageTag.getInstance(s);
        } catch (IllegalArgumentException e) {
            throw new GDRDataMismatchException("invalid language tag (%s)", e.getMessage());
        }
    }
}
