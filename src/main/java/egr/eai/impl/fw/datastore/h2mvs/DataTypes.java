/*
 * Maps Java value classes to handlers that compare values, estimate their encoded size, write them
 * to an H2 MVStore WriteBuffer, read them back from a ByteBuffer and copy them. One registry is
 * built when the class loads. It holds one shared handler per supported class and is looked up by
 * exact Class identity. getInstance with a nullability flag also builds handlers for arrays of
 * reference types: it recurses into component types, wraps each array level in ArrayType, and can
 * wrap the result in NullableType, which adds a presence byte. Strings and URIs share one
 * encoding: a char count, then one to three bytes per char.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.epr.ieee754.Binary16;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import org.h2.mvstore.DataUtils;
import org.h2.mvstore.WriteBuffer;

import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.IdentityHashMap;
import java.util.UUID;

final class DataTypes {
    /**
     * The single registry instance. Its map is filled only by the private constructor, and the
     * static lookups below only read it afterwards.
     */
    private static final DataTypes s_types = new DataTypes();

    /**
     * IdentityHashMap keys on Class identity, so a subclass or superclass of a registered class
     * finds no handler.
     */
    private final IdentityHashMap<Class<?>, AbstractDataType<?>> m_map;

    private DataTypes() {
        m_map = new IdentityHashMap<>();
        put(Boolean.class, BooleanType.INSTANCE);
        put(Short.class, ShortType.INSTANCE);
        put(Integer.class, IntegerType.INSTANCE);
        put(Long.class, LongType.INSTANCE);
        put(Float.class, FloatType.INSTANCE);
        put(Double.class, DoubleType.INSTANCE);
        put(Binary16.class, Binary16Type.INSTANCE);
        put(Decimal64.class, Decimal64Type.INSTANCE);
        put(Decimal128.class, Decimal128Type.INSTANCE);
        put(String.class, StringType.INSTANCE);
        put(UUID.class, UUIDType.INSTANCE);
        put(URI.class, URIType.INSTANCE);
        put(Instant.class, InstantType.INSTANCE);
        put(LocalDate.class, LocalDateType.INSTANCE);
        put(LocalTime.class, LocalTimeType.INSTANCE);
        put(byte[].class, ByteArrayType.INSTANCE);
    }

    /**
     * Only directly registered classes count. For example, String[].class returns false here,
     * although getInstance(type, isNullable) can build a handler for it.
     */
    static boolean isSupported(Class<?> type) {
        return s_types.containsKey(type);
    }

    /**
     * Returns the shared singleton handler with no null handling and no array support. Any class
     * missing from the map, including String[].class, ends in AssertionError.
     */
    static <T> DataType<T> getInstance(Class<T> type) {
        AbstractDataType<T> dataType = s_types.get(type);
        if (dataType == null)
            throw new AssertionError(type);
        return dataType;
    }

    /**
     * Example: String[][].class with isNullable true is not in the map but is a reference array.
     * getArrayDataType therefore builds ArrayType(String[][], ArrayType(String[], StringType)),
     * and that is wrapped in NullableType. int[].class fails isReferenceArrayType and throws
     * AssertionError. A new ArrayType and NullableType object is created on every call.
     */
    static <T> DataType<T> getInstance(Class<T> type, boolean isNullable) {
        AbstractDataType<T> dataType = s_types.get(type);
        if (dataType == null) {
            if (!isReferenceArrayType(type))
                throw new AssertionError(type);
            dataType = (AbstractDataType<T>) getArrayDataType(type);
        }
        // A nullable column gets a wrapper that adds a one-byte flag per value. A non-nullable
        // column gets the bare handler, whose methods unbox or dereference the value directly.
        if (isNullable)
            dataType = new NullableType<>(dataType);
        return dataType;
    }

    @SuppressWarnings("unchecked")
    private <T> AbstractDataType<T> get(Class<T> type) {
        return (AbstractDataType<T>) m_map.get(type);
    }

    /**
     * The previous mapping is returned but the constructor ignores it; each class is registered
     * once there.
     */
    private <T> AbstractDataType<?> put(Class<T> type, AbstractDataType<T> type_handler) {
        return m_map.put(type, type_handler);
    }

    private boolean containsKey(Class<?> type) {
        return m_map.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    private static AbstractDataType<?> getArrayDataType(Class<?> arrayType) {
        // Recurses one array level per call until a registered component class is reached. byte[]
        // is registered, so byte[][] stops after one level with ByteArrayType as the element
        // handler.
        Class<?> elemType = arrayType.getComponentType();
        AbstractDataType<?> elemDataType = s_types.get(elemType);
        if (elemDataType == null) {
            if (!isReferenceArrayType(elemType))
                throw new AssertionError(elemType);
            elemDataType = getArrayDataType(elemType);
        }
        return new ArrayType<>((Class<Object[]>)arrayType,
                (AbstractDataType<Object>) elemDataType);
    }

    /**
     * Allows 5 bytes for the length prefix plus 2 per char. Example: "abc" gives 5 + (3 << 1) =
     * 11. This is an estimate, since writeString spends 3 bytes on chars from 0x800 upward.
     */
    private static int estimateStringSize(String value) {
        return 5 + (value.length() << 1);
    }

    /**
     * The prefix is the char count, not the byte count, so the reader must decode char by char.
     * Each UTF-16 char, surrogates included, is written on its own as 1 to 3 bytes. Example: 'é'
     * (0xE9) goes to the two-byte branch and is written as 0xC3 0xA9.
     */
    private static void writeString(WriteBuffer buf, String value) {
        int length = value.length();
        VarLengthEncoding.putUInt(buf, length);
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // Chars below 0x80, including 0, take one byte with the top bit clear. Only this
            // branch yields a non-negative lead byte, which readString relies on.
            if (c < 0x80) {
                buf.put((byte)c);
            } else if (c < 0x800) {
                buf.put((byte)(0xc0 | (c >>> 6)));
                buf.put((byte)(0x80 | (c & 0x3f)));
            } else {
                // c >>> 12 is at most 0xF for a 16-bit char, so the lead byte stays in 0xE0..0xEF.
                buf.put((byte)(0xe0 | (c >>> 12)));
                buf.put((byte)(0x80 | ((c >>> 6) & 0x3f)));
                buf.put((byte)(0x80 | (c & 0x3f)));
            }
        }
    }

    /**
     * Reads exactly the char count written by writeString and consumes 1 to 3 bytes per char,
     * chosen by the lead byte. The buffer position advances past the whole string.
     */
    private static String readString(ByteBuffer buf) {
        int length = VarLengthEncoding.getUInt(buf);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            byte b = buf.get();
            // A signed byte that is non-negative means 0x00..0x7F, the single-byte form.
            if (b >= 0) {
                chars[i] = (char)b;
            } else {
                byte c2 = buf.get();
                int lower2Bits = c2 & 0x3f;
                // Lead bits 110 mean the two-byte form. Example: 0xC3 0xA9 gives ((0xC3 & 0x1F) <<
                // 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 = 0xE9. Any other negative lead is treated as
                // the three-byte form.
                if ((b & 0xe0) == 0xc0) {
                    chars[i] = (char)(((b & 0x1f) << 6) | lower2Bits);
                } else {
                    byte c3 = buf.get();
                    chars[i] = (char)(
                            ((b & 0xf) << 12) | (lower2Bits << 6) | (c3 & 0x3f));
                }
            }
        }
        return new String(chars);
    }

    /**
     * Sorts nulls after every non-null value. With v1 = null and v2 = "x" it returns 1; with the
     * order swapped it returns -1; with both null it returns 0. Only when both values are non-null
     * is the base comparator called, so base comparators never see null from here.
     */
    private static <T> int compareNullable(AbstractDataType<T> dataType, T v1, T v2) {
        if (v1 == null || v2 == null)
            return v1 != null ? -1 : v2 != null ? 1 : 0;
        return dataType.compare(v1, v2);
    }

    /**
     * True for String[] or Object[][], false for int[] or a non-array class.
     */
    private static boolean isReferenceArrayType(Class<?> type) {
        return type.isArray() && !type.getComponentType().isPrimitive();
    }

    /**
     * Base of every handler. It holds the exact Java class the handler serves, which drives the
     * type checks in as and cast and the runtime class of arrays from newArray.
     */
    private static abstract class AbstractDataType<T> implements DataType<T> {
        private final Class<T> m_type;

        AbstractDataType(Class<T> type) {
            assert type != null;
            m_type = type;
        }

        /**
         * Identity equality from Object. Only ArrayType overrides it, so the registered singletons
         * and each NullableType wrapper are equal only to themselves.
         */
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Returns null both for a mismatched type and for null input, because isInstance(null) is
         * false. cast, by contrast, throws ClassCastException on a mismatch.
         */
        @Override
        public final T as(Object obj) {
            return m_type.isInstance(obj) ? m_type.cast(obj) : null;
        }

        @Override
        public final T cast(Object obj) {
            return m_type.cast(obj);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T[] newArray(int size) {
            // Creates an array whose runtime class matches m_type exactly, for example String[]
            // rather than Object[]. For an ArrayType element handler it creates String[][]. This
            // lets ArrayType.read return a correctly typed array.
            return (T[])Array.newInstance(m_type, size);
        }

        final Class<T> getType() {
            return m_type;
        }
    }

    /**
     * Returning the same reference from copy suits value classes such as the boxed numbers,
     * String, UUID and java.time values. ByteArrayType and ArrayType extend AbstractDataType
     * directly because their values are mutable arrays.
     */
    private static abstract class AbstractImmutableType<T> extends AbstractDataType<T> {
        AbstractImmutableType(Class<T> type) {
            super(type);
        }

        @Override
        public final T copy(T value) {
            return value/*immutable*/;
        }
    }

    /**
     * Stored as a single byte, 1 or 0.
     */
    private static final class BooleanType extends AbstractImmutableType<Boolean> {
        static final BooleanType INSTANCE = new BooleanType();

        private BooleanType() {
            super(Boolean.class);
        }

        @Override
        public int compare(Boolean v1, Boolean v2) {
            return Boolean.compare(v1, v2);
        }

        @Override
        public int estimateSize(Boolean value) {
            return 1;
        }

        @Override
        public void write(WriteBuffer buf, Boolean value) {
            buf.put(value.booleanValue() ? (byte)1 : 0);
        }

        @Override
        public Boolean read(ByteBuffer buf) {
            // Any non-zero byte reads as TRUE, not just 1. The shared Boolean constants are
            // returned rather than new objects.
            return buf.get() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Short, Integer and Long are written with fixed widths of 2, 4 and 8 bytes, so their size
     * estimates are exact. Their compare methods unbox the arguments, so null must be handled
     * before they are called.
     */
    private static final class ShortType extends AbstractImmutableType<Short> {
        static final ShortType INSTANCE = new ShortType();

        private ShortType() {
            super(Short.class);
        }

        @Override
        public int compare(Short v1, Short v2) {
            return Short.compare(v1, v2);
        }

        @Override
        public int estimateSize(Short value) {
            return 2;
        }

        @Override
        public void write(WriteBuffer buf, Short value) {
            buf.putShort(value);
        }

        @Override
        public Short read(ByteBuffer buf) {
            return buf.getShort();
        }
    }

    private static final class IntegerType extends AbstractImmutableType<Integer> {
        static final IntegerType INSTANCE = new IntegerType();

        private IntegerType() {
            super(Integer.class);
        }

        @Override
        public int compare(Integer v1, Integer v2) {
            return Integer.compare(v1, v2);
        }

        @Override
        public int estimateSize(Integer value) {
            return 4;
        }

        @Override
        public void write(WriteBuffer buf, Integer value) {
            buf.putInt(value);
        }

        @Override
        public Integer read(ByteBuffer buf) {
            return buf.getInt();
        }
    }

    private static final class LongType extends AbstractImmutableType<Long> {
        static final LongType INSTANCE = new LongType();

        private LongType() {
            super(Long.class);
        }

        @Override
        public int compare(Long v1, Long v2) {
            return Long.compare(v1, v2);
        }

        @Override
        public int estimateSize(Long value) {
            return 8;
        }

        @Override
        public void write(WriteBuffer buf, Long value) {
            buf.putLong(value);
        }

        @Override
        public Long read(ByteBuffer buf) {
            return buf.getLong();
        }
    }

    private static final class FloatType extends AbstractImmutableType<Float> {
        static final FloatType INSTANCE = new FloatType();

        private FloatType() {
            super(Float.class);
        }

        @Override
        public int compare(Float v1, Float v2) {
            float f1 = v1/*unbox*/, f2 = v2/*unbox*/;
            // Float.compare alone orders -0.0f below 0.0f. This check makes them compare as 0, for
            // example compare(-0.0f, 0.0f) = 0. write still keeps the sign bit, so the two values
            // compare equal but are stored differently. NaN still goes through Float.compare.
            if (f1 == 0 && f2 == 0) // Handle +/-0
                return 0;
            return Float.compare(f1, f2);
        }

        @Override
        public int estimateSize(Float value) {
            return 4;
        }

        @Override
        public void write(WriteBuffer buf, Float value) {
            buf.putFloat(value);
        }

        @Override
        public Float read(ByteBuffer buf) {
            return buf.getFloat();
        }
    }

    private static final class DoubleType extends AbstractImmutableType<Double> {
        static final DoubleType INSTANCE = new DoubleType();

        private DoubleType() {
            super(Double.class);
        }

        @Override
        public int compare(Double v1, Double v2) {
            double d1 = v1/*unbox*/, d2 = v2/*unbox*/;
            // Same zero handling as FloatType. NaN is left to Double.compare.
            if (d1 == 0 && d2 == 0) // Handle +/-0
                return 0;
            return Double.compare(d1, d2);
        }

        @Override
        public int estimateSize(Double value) {
            return 8;
        }

        @Override
        public void write(WriteBuffer buf, Double value) {
            buf.putDouble(value);
        }

        @Override
        public Double read(ByteBuffer buf) {
            return buf.getDouble();
        }
    }

    private static final class Binary16Type extends AbstractImmutableType<Binary16> {
        static final Binary16Type INSTANCE = new Binary16Type();

        Binary16Type() {
            super(Binary16.class);
        }

        @Override
        public int compare(Binary16 v1, Binary16 v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(Binary16 value) {
            return Short.BYTES;
        }

        @Override
        public void write(WriteBuffer buf, Binary16 value) {
            // Only the raw 16 bits are stored, so the estimate of Short.BYTES is exact. read
            // rebuilds the value from the same bits.
            buf.putShort(value.getRawBits());
        }

        @Override
        public Binary16 read(ByteBuffer buf) {
            return Binary16.bitsToBinary16(buf.getShort());
        }
    }

    private static final class Decimal64Type extends AbstractImmutableType<Decimal64> {
        static final Decimal64Type INSTANCE = new Decimal64Type();

        private Decimal64Type() {
            super(Decimal64.class);
        }

        @Override
        public int compare(Decimal64 v1, Decimal64 v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(Decimal64 value) {
            return Long.BYTES;
        }

        @Override
        public void write(WriteBuffer buf, Decimal64 value) {
            // Stores the 64-bit pattern from getBits and rebuilds the value from it in read, 8
            // bytes in total.
            buf.putLong(value.getBits());
        }

        @Override
        public Decimal64 read(ByteBuffer buf) {
            return Decimal64.bitsToDecimal64(buf.getLong());
        }
    }

    private static final class Decimal128Type extends AbstractImmutableType<Decimal128> {
        static final Decimal128Type INSTANCE = new Decimal128Type();

        private Decimal128Type() {
            super(Decimal128.class);
        }

        @Override
        public int compare(Decimal128 v1, Decimal128 v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(Decimal128 value) {
            return 2*Long.BYTES;
        }

        @Override
        public void write(WriteBuffer buf, Decimal128 value) {
            // Writes bits[0] and then bits[1]. read passes the two longs back in the same order,
            // because Java evaluates arguments left to right.
            long[] bits = value.getBits();
            buf.putLong(bits[0]);
            buf.putLong(bits[1]);
        }

        @Override
        public Decimal128 read(ByteBuffer buf) {
            return Decimal128.bitsToDecimal128(buf.getLong(), buf.getLong());
        }
    }

    private static final class StringType extends AbstractImmutableType<String> {
        static final StringType INSTANCE = new StringType();

        private StringType() {
            super(String.class);
        }

        @Override
        public int compare(String v1, String v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(String value) {
            return estimateStringSize(value);
        }

        @Override
        public void write(WriteBuffer buf, String value) {
            writeString(buf, value);
        }

        @Override
        public String read(ByteBuffer buf) {
            return readString(buf);
        }
    }

    private static final class UUIDType extends AbstractImmutableType<UUID> {
        static final UUIDType INSTANCE = new UUIDType();

        private UUIDType() {
            super(UUID.class);
        }

        @Override
        public int compare(UUID v1, UUID v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(UUID value) {
            return 2*Long.BYTES;
        }

        @Override
        public void write(WriteBuffer buf, UUID value) {
            // Most significant half first, then least significant. This matches the argument order
            // of the UUID constructor used in read, for 16 bytes in all.
            buf.putLong(value.getMostSignificantBits());
            buf.putLong(value.getLeastSignificantBits());
        }

        @Override
        public UUID read(ByteBuffer buf) {
            return new UUID(buf.getLong(), buf.getLong());
        }
    }

    private static final class URIType extends AbstractImmutableType<URI> {
        static final URIType INSTANCE = new URIType();

        private URIType() {
            super(URI.class);
        }

        @Override
        public int compare(URI v1, URI v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(URI value) {
            // A URI is stored as its string form in the same layout as StringType, so its estimate
            // uses the same formula.
            return estimateStringSize(value.toString());
        }

        @Override
        public void write(WriteBuffer buf, URI value) {
            writeString(buf, value.toString());
        }

        @Override
        public URI read(ByteBuffer buf) {
            try {
                // Parses the stored text again. A parse failure becomes an MVStore serialization
                // error instead of a checked exception.
                return new URI(readString(buf));
            } catch (URISyntaxException e) {
                throw DataUtils.newMVStoreException(DataUtils.ERROR_SERIALIZATION, "URI: {0}", e.getMessage());
            }
        }
    }

    private static final class InstantType extends AbstractImmutableType<Instant> {
        static final InstantType INSTANCE = new InstantType();

        private InstantType() {
            super(Instant.class);
        }

        @Override
        public int compare(Instant v1, Instant v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(Instant value) {
            // 14 covers 4 bytes for the fixed-width nanosecond int and leaves 10 for the
            // variable-length epoch seconds.
            return 14;
        }

        @Override
        public void write(WriteBuffer buf, Instant value) {
            VarLengthEncoding.putLong(buf, value.getEpochSecond());
            buf.putInt(value.getNano());
        }

        @Override
        public Instant read(ByteBuffer buf) {
            try {
                long second = VarLengthEncoding.getLong(buf);
                int nano = buf.getInt();
                // Rejects nanoseconds outside 0..999,999,999 before building the Instant. An
                // out-of-range second count triggers DateTimeException in ofEpochSecond, which is
                // caught below. Both cases surface as serialization errors.
                if (nano < 0 || nano > 999999999L)
                    throw DataUtils.newMVStoreException(DataUtils.ERROR_SERIALIZATION, "TIMESTAMP: nanoseconds out of range");
                return Instant.ofEpochSecond(second, nano);
            } catch (DateTimeException | ArithmeticException e) {
                throw DataUtils.newMVStoreException(DataUtils.ERROR_SERIALIZATION, "TIMESTAMP: {0}", e.getMessage());
            }
        }
    }

    private static final class LocalDateType extends AbstractImmutableType<LocalDate> {
        static final LocalDateType INSTANCE = new LocalDateType();

        private LocalDateType() {
            super(LocalDate.class);
        }

        @Override
        public int compare(LocalDate v1, LocalDate v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(LocalDate value) {
            // 7 leaves 5 bytes for the variable-length year after the one-byte month and one-byte
            // day.
            return 7;
        }

        @Override
        public void write(WriteBuffer buf, LocalDate value) {
            VarLengthEncoding.putInt(buf, value.getYear());
            buf.put((byte)value.getMonthValue());
            buf.put((byte)value.getDayOfMonth());
        }

        @Override
        public LocalDate read(ByteBuffer buf) {
            try {
                int year = VarLengthEncoding.getInt(buf);
                // The signed byte reads are fine here because months 1..12 and days 1..31 fit
                // below 0x80. Invalid combinations such as 2023-02-30 make LocalDate.of throw
                // DateTimeException, which is turned into a serialization error.
                int month = buf.get();
                int day = buf.get();
                return LocalDate.of(year, month, day);
            } catch (DateTimeException e) {
                throw DataUtils.newMVStoreException(DataUtils.ERROR_SERIALIZATION, "DATE: {0}", e.getMessage());
            }
        }
    }

    private static final class LocalTimeType extends AbstractImmutableType<LocalTime> {
        static final LocalTimeType INSTANCE = new LocalTimeType();

        private LocalTimeType() {
            super(LocalTime.class);
        }

        @Override
        public int compare(LocalTime v1, LocalTime v2) {
            return v1.compareTo(v2);
        }

        @Override
        public int estimateSize(LocalTime value) {
            // Three single bytes for hour, minute and second, leaving 5 of the 8 for the unsigned
            // variable-length nanoseconds.
            return 8;
        }

        @Override
        public void write(WriteBuffer buf, LocalTime value) {
            buf.put((byte)value.getHour());
            buf.put((byte)value.getMinute());
            buf.put((byte)value.getSecond());
            // Nanoseconds go last as an unsigned variable-length value. read decodes the fields in
            // exactly this order: hour, minute, second, nanos.
            VarLengthEncoding.putUInt(buf, value.getNano());
        }

        @Override
        public LocalTime read(ByteBuffer buf) {
            try {
                int hour = buf.get();
                int minute = buf.get();
                int second = buf.get();
                int nano = VarLengthEncoding.getUInt(buf);
                return LocalTime.of(hour, minute, second, nano);
            } catch (DateTimeException e) {
                throw DataUtils.newMVStoreException(DataUtils.ERROR_SERIALIZATION, "TIME: {0}", e.getMessage());
            }
        }
    }

    private static final class ByteArrayType extends AbstractDataType<byte[]> {
        static final ByteArrayType INSTANCE = new ByteArrayType();

        ByteArrayType() {
            super(byte[].class);
        }

        /**
         * Compares byte by byte as signed values, then by length. Example: {(byte)0xFF} vs {0x01}
         * gives -1 - 1 = -2, so 0xFF sorts first. A proper prefix sorts before the longer array,
         * so {1} < {1, 2}.
         */
        @Override
        public int compare(byte[] v1, byte[] v2) {
            int length1 = v1.length, length2 = v2.length;
            int minLength = Math.min(length1, length2);
            for (int i = 0; i < minLength; i++) {
                int cmp = v1[i] - v2[i];
                if (cmp != 0)
                    return cmp;
            }
            return Integer.compare(length1, length2);
        }

        @Override
        public int estimateSize(byte[] value) {
            // 5 bytes for the length prefix plus the raw bytes.
            return 5 + value.length;
        }

        @Override
        public void write(WriteBuffer buf, byte[] value) {
            VarLengthEncoding.putUInt(buf, value.length);
            buf.put(value);
        }

        @Override
        public byte[] read(ByteBuffer buf) {
            byte[] bytes = new byte[VarLengthEncoding.getUInt(buf)];
            buf.get(bytes);
            return bytes;
        }

        @Override
        public byte[] copy(byte[] value) {
            // A clone is needed because byte arrays are mutable, unlike the values handled by
            // AbstractImmutableType.
            return value.clone();
        }
    }

    /**
     * Handles an array of a reference type. Elements use the element handler, and null elements
     * are tracked in a bitset so they take no space beyond one bit.
     */
    private static final class ArrayType<T> extends AbstractDataType<T[]> {
        private final AbstractDataType<T> m_elemType;

        ArrayType(Class<?> type, AbstractDataType<T> elemType) {
            super(checkArrayType(type, elemType.getType()));
            m_elemType = elemType;
        }

        /**
         * Two array handlers are equal when their element handlers are equal. Element handlers are
         * shared singletons or nested ArrayTypes, so separately built handlers for the same array
         * class compare equal. hashCode below matches this.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ArrayType)) {
                return false;
            }
            ArrayType<?> arrayType = (ArrayType<?>)obj;
            return m_elemType.equals(arrayType.m_elemType);
        }

        @Override
        public int hashCode() {
            return ArrayType.class.hashCode()*31 + m_elemType.hashCode();
        }

        /**
         * Lexicographic order: elements are compared with nulls sorted last, then the shorter
         * array sorts first on a tie.
         */
        @Override
        public int compare(T[] v1, T[] v2) {
            int length1 = v1.length, length2 = v2.length;
            int minLength = Math.min(length1, length2);
            for (int i = 0; i < minLength; i++) {
                int cmp = compareNullable(m_elemType, v1[i], v2[i]);
                if (cmp != 0)
                    return cmp;
            }
            return Integer.compare(length1, length2);
        }

        @Override
        public int estimateSize(T[] value) {
            // 5 bytes for the length, one bit per element rounded up to whole bytes, plus the
            // estimates for the non-null elements. Example: 10 elements take (10 + 7) >>> 3 = 2
            // bitset bytes.
            int sizeEstimate = 5 + ((value.length + 7) >>> 3);
            for (T element : value) {
                if (element != null)
                    sizeEstimate += m_elemType.estimateSize(element);
            }
            return sizeEstimate;
        }

        @Override
        public void write(WriteBuffer buf, T[] value) {
            int length = value.length;
            VarLengthEncoding.putUInt(buf, length);
            // One bit per element, set for null entries, most significant bit first
            byte[] bitset = new byte[(length + 7) >>> 3];
            // i is the byte index and bitMask walks 0x80 down to 0x01 before moving to the next
            // byte. Example: {"a", null, "b"} gives the single bitset byte 0x40.
            for (int i = 0, bitIndex = 0, bitMask = 0x80; bitIndex < length; bitIndex++) {
                if (value[bitIndex] == null)
                    bitset[i] |= bitMask;
                if ((bitMask >>>= 1) == 0) {
                    bitMask = 0x80;
                    i++;
                }
            }
            buf.put(bitset);
            // Only non-null elements are written, in order. read uses the bitset to skip null
            // positions, so the two loops must stay in step.
            for (T element : value) {
                if (element != null)
                    m_elemType.write(buf, element);
            }
        }

        @Override
        public T[] read(ByteBuffer buf) {
            int length = VarLengthEncoding.getUInt(buf);
            byte[] bitset = new byte[(length + 7) >>> 3];
            buf.get(bitset);
            T[] array = m_elemType.newArray(length);
            // Positions whose bit is set stay null, as created by newArray. Every other position
            // consumes one element from the buffer in array order.
            for (int i = 0, bitIndex = 0, bitMask = 0x80; bitIndex < length; bitIndex++) {
                if ((bitset[i] & bitMask) == 0)
                    array[bitIndex] = m_elemType.read(buf);
                if ((bitMask >>>= 1) == 0) {
                    bitMask = 0x80;
                    i++;
                }
            }
            return array;
        }

        @Override
        public T[] copy(T[] value) {
            // Clones the array first, then replaces each non-null element with the element
            // handler's copy. Nested arrays and byte[] elements are therefore copied deeply, while
            // immutable elements are shared.
            T[] array = value.clone();
            for (int i = 0; i < array.length; i++)
                if (array[i] != null)
                    array[i] = m_elemType.copy(array[i]);
            return array;
        }

        @SuppressWarnings("unchecked")
        private static <T> Class<T[]> checkArrayType(Class<?> type, Class<T> elemType) {
            // Requires the element handler's class to be exactly the array's component type. For
            // example, a String[].class array with an Integer handler throws ClassCastException.
            if (type.getComponentType() != elemType)
                throw new ClassCastException("type mismatch");
            return (Class<T[]>)type;
        }
    }

    /**
     * Adds null support to a base handler that cannot take null itself. Each value is prefixed
     * with a presence byte: 0 for null, 1 for a value.
     */
    private static final class NullableType<T> extends AbstractDataType<T> {
        private final AbstractDataType<T> m_baseType;

        NullableType(AbstractDataType<T> baseType) {
            super(baseType.getType());
            m_baseType = baseType;
        }

        @Override
        public int compare(T v1, T v2) {
            return compareNullable(m_baseType, v1, v2);
        }

        /**
         * One byte for the flag alone when null, otherwise one byte plus the base estimate.
         */
        @Override
        public int estimateSize(T value) {
            if (value == null)
                return 1;
            return 1 + m_baseType.estimateSize(value);
        }

        @Override
        public void write(WriteBuffer buf, T value) {
            if (value == null) {
                buf.put((byte)0);
            } else {
                buf.put((byte)1);
                m_baseType.write(buf, value);
            }
        }

        @Override
        public T read(ByteBuffer buf) {
            // Any non-zero flag byte is treated as present and handed to the base reader.
            return buf.get() == 0 ? null : m_baseType.read(buf);
        }

        @Override
        public T copy(T value) {
            return value != null ? m_baseType.copy(value) : null;
        }
    }
}
