/*
 * Wraps one numeric value of a fixed kind (int, long, BigInteger, float, double, Decimal64,
 * Decimal128 or BigDecimal) behind a common interface that converts it to any of those kinds and
 * compares values across kinds. The static of factories check the input and pick the private
 * subclass. Equality first tries fastEquals, a double dispatch in which the left operand hands its
 * raw value to the right operand's typed overload. When that overload can't decide exactly, it
 * returns null and equality falls back to comparing a cached, trailing-zero-stripped BigDecimal,
 * which hashCode also uses.
 */
package egr.generic.gdr;

import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * GDR representation of a number.
 */
public abstract class GDRNumber extends GDRValue {
    /**
     * Package-private, so only classes in this package can add further number kinds.
     */
    GDRNumber() {}

    @Override
    public final boolean equals(Object obj) {
        // Any non-number, including null, is unequal; numbers of different kinds can still be
        // equal.
        if (!(obj instanceof GDRNumber thatNum)) {
            return false;
        }

        // Null means "undecided", not "unequal". Example: of(1) against of(1L) reaches
        // LongNumber.fastEquals(int 1) and returns true without building a BigDecimal, while
        // of(0.1f) against of(0.1) compares 0.1 with the widened float and returns false.
        final Boolean fastEqResult = fastEquals(thatNum);

        // Example of the fallback: of(1) against of(new BigDecimal("1.00")) gets null because
        // BigDecimalNumber has no typed overload, then both sides normalize to 1 with scale 0 and
        // compare equal.
        return (fastEqResult != null) ? fastEqResult : this.normalizedValue().equals(thatNum.normalizedValue());
    }

    @Override
    public final int hashCode() {
        // Hashes the same normalized BigDecimal the fallback compares, so 1, 1L, 1.0 and 1.00 all
        // hash to the same value as well as being equal.
        return normalizedValue().hashCode();
    }

    @Override
    public final Type getType() {
        return Type.Number;
    }

    @Override
    public final boolean isNumber() {
        return true;
    }

    @Override
    public final GDRNumber asNumber() {
        return this;
    }

    public abstract boolean isIntegral();

    public abstract int intValue();

    public abstract int intValueExact() throws ArithmeticException;

    public abstract long longValue();

    public abstract long longValueExact() throws ArithmeticException;

    public abstract BigInteger bigIntegerValue();

    public abstract BigInteger bigIntegerValueExact() throws ArithmeticException;

    public abstract float floatValue();

    public abstract double doubleValue();

    public abstract Decimal64 decimal64Value();

    public abstract Decimal128 decimal128Value();

    public abstract BigDecimal bigDecimalValue();

    public abstract Number numberValue();

    public abstract boolean isZero();

    public static GDRNumber of(int value) {
        return new IntNumber(value);
    }

    public static GDRNumber of(long value) {
        return new LongNumber(value);
    }

    public static GDRNumber of(BigInteger value) throws NullArgumentException {
        if (value == null) {
            throw new NullArgumentException("value");
        }

        return new BigIntegerNumber(value);
    }

    /**
     * Infinities and NaN have no BigDecimal form, so they are rejected here; normalizedValue then
     * never needs to handle them.
     */
    public static GDRNumber of(float value) throws NumberFormatException {
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            throw new NumberFormatException("GDR numbers must be neither infinite nor NaN");
        }

        return new FloatNumber(value);
    }

    public static GDRNumber of(double value) throws NumberFormatException {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw new NumberFormatException("GDR numbers must be neither infinite nor NaN");
        }

        return new DoubleNumber(value);
    }

    public static GDRNumber of(Decimal64 value) throws NullArgumentException, NumberFormatException {
        if (value == null) {
            throw new NullArgumentException("value");
        }

        if (value.isInfinite() || value.isNaN()) {
            throw new NumberFormatException("GDR numbers must be neither infinite nor NaN");
        }

        return new Decimal64Number(value);
    }

    public static GDRNumber of(Decimal128 value) throws NullArgumentException, NumberFormatException {
        if (value == null) {
            throw new NullArgumentException("value");
        }

        if (value.isInfinite() || value.isNaN()) {
            throw new NumberFormatException("GDR numbers must be neither infinite nor NaN");
        }

        return new Decimal128Number(value);
    }

    public static GDRNumber of(BigDecimal value) throws NullArgumentException {
        if (value == null) {
            throw new NullArgumentException("value");
        }

        return new BigDecimalNumber(value);
    }

    public static GDRNumber of(Number value) throws NullArgumentException, NumberFormatException {
        if (value == null) {
            throw new NullArgumentException("value");
        }

        // The map is keyed by exact class, so subclasses and other Number types such as Short or
        // AtomicLong find no entry.
        final var convFunc = s_convFuncs.get(value.getClass());

        // Unmapped types go through doubleValue, so a Short holding 5 becomes a DoubleNumber of
        // 5.0, which reports isIntegral false, and a NaN or infinite result makes of(double) throw
        // NumberFormatException.
        return (convFunc != null) ? convFunc.apply(value) : of(value.doubleValue());
    }

    /**
     * First half of the double dispatch: an override passes its own raw value to obj's typed
     * overload, which does the comparison. This base version returns null, sending equals straight
     * to the BigDecimal comparison.
     */
    protected Boolean fastEquals(GDRNumber obj) {
        return null;
    }

    /**
     * The typed overloads all default to null, so any kind pair without an override is compared
     * through normalizedValue.
     */
    protected Boolean fastEquals(int intValue) {
        return null;
    }

    protected Boolean fastEquals(long longValue) {
        return null;
    }

    protected Boolean fastEquals(float floatValue) {
        return null;
    }

    protected Boolean fastEquals(double doubleValue) {
        return null;
    }

    protected Boolean fastEquals(Decimal64 d64Value) {
        return null;
    }

    protected Boolean fastEquals(Decimal128 d128Value) {
        return null;
    }

    /**
     * Every int with magnitude up to 2^24 (16777216) is exactly representable as a float, so the
     * promoted comparison is exact there. Example: 16777217 rounds to the float 16777216, which
     * would falsely match, so larger magnitudes return null instead.
     */
    protected static Boolean fastEquals(int a, float b) {
        return (Math.abs(a) <= MAX_INT_FLOAT) ? (a == b) : null;
    }

    protected static Boolean fastEquals(long a, float b) {
        return (Math.abs(a) <= MAX_INT_FLOAT) ? (a == b) : null;
    }

    /**
     * Same idea with 2^53, the largest power of two under which every long converts to double
     * without rounding; beyond it the result is left to the exact comparison.
     */
    protected static Boolean fastEquals(long a, double b) {
        return (Math.abs(a) <= MAX_INT_DOUBLE) ? (a == b) : null;
    }

    /**
     * Below the MAX_INT_DECIMAL64 bound, the long is turned into a Decimal64 and compared with
     * Decimal64.equals; above it the method returns null.
     */
    protected static Boolean fastEquals(long a, Decimal64 b) {
        return (Math.abs(a) <= MAX_INT_DECIMAL64) ? Decimal64.valueOf(a).equals(b) : null;
    }

    /**
     * Computed lazily and cached. Two threads may both compute it, but each produces an equal
     * value, and the volatile field makes the stored reference visible to other threads.
     */
    private BigDecimal normalizedValue() {
        BigDecimal result = m_normalizedValue;

        if (result == null) {
            // Float and double kinds use the exact binary value rather than bigDecimalValue, which
            // goes through a shortest decimal string. So 0.1f normalizes to
            // 0.100000001490116119384765625 and stays unequal to the double 0.1, matching the ==
            // checks in fastEquals. stripTrailingZeros makes 1.0 and 1 both scale 0, which
            // BigDecimal.equals requires.
            result = ((this instanceof FloatNumber || this instanceof DoubleNumber)
                    ? new BigDecimal(doubleValue()) : bigDecimalValue()).stripTrailingZeros();
            m_normalizedValue = result;
        }

        return result;
    }

    /**
     * Groups the int, long and BigInteger kinds, which report isIntegral true by kind.
     */
    private abstract static class IntegralNumber extends GDRNumber {
        @Override
        public final boolean isIntegral() {
            return true;
        }
    }

    private static final class IntNumber extends IntegralNumber {
        IntNumber(int value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return m_value;
        }

        @Override
        public int intValueExact() {
            return m_value;
        }

        @Override
        public long longValue() {
            return m_value;
        }

        @Override
        public long longValueExact() {
            return m_value;
        }

        @Override
        public BigInteger bigIntegerValue() {
            return BigInteger.valueOf(m_value);
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return bigIntegerValue();
        }

        @Override
        public float floatValue() {
            return m_value;
        }

        @Override
        public double doubleValue() {
            return m_value;
        }

        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(m_value);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(m_value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return BigDecimal.valueOf(m_value);
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return (m_value == 0);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeInteger(m_value);
        }

        /**
         * Sends the int to obj's int overload, so the overload of the other operand's kind decides
         * the comparison.
         */
        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            return (m_value == intValue);
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return (m_value == longValue);
        }

        /**
         * int to float can round, so this uses the guarded helper; the double overload below needs
         * no guard because every int widens to double exactly.
         */
        @Override
        protected Boolean fastEquals(float floatValue) {
            return fastEquals(m_value, floatValue);
        }

        @Override
        protected Boolean fastEquals(double doubleValue) {
            return (m_value == doubleValue);
        }

        @Override
        protected Boolean fastEquals(Decimal64 d64Value) {
            // Compares through Decimal64.valueOf(int) and Decimal64.equals, without a range guard.
            return Decimal64.valueOf(m_value).equals(d64Value);
        }

        @Override
        protected Boolean fastEquals(Decimal128 d128Value) {
            return Decimal128.valueOf(m_value).equals(d128Value);
        }

        private final int m_value;
    }

    private static final class LongNumber extends IntegralNumber {
        LongNumber(long value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return (int) m_value;
        }

        /**
         * Java's narrowing cast keeps only the low 32 bits, so widening it back and comparing
         * detects any loss. Example: 4294967297 (2^32 + 1) casts to 1, 1 != 4294967297, so this
         * throws.
         */
        @Override
        public int intValueExact() {
            final var value = m_value;
            final var intValue = (int) value;

            if (intValue != value) {
                throw new ArithmeticException("long out of int range");
            }

            return intValue;
        }

        @Override
        public long longValue() {
            return m_value;
        }

        @Override
        public long longValueExact() {
            return m_value;
        }

        @Override
        public BigInteger bigIntegerValue() {
            return BigInteger.valueOf(m_value);
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return bigIntegerValue();
        }

        @Override
        public float floatValue() {
            return m_value;
        }

        @Override
        public double doubleValue() {
            return m_value;
        }

        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(m_value);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(m_value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return BigDecimal.valueOf(m_value);
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return (m_value == 0);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeInteger(m_value);
        }

        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            return (m_value == intValue);
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return (m_value == longValue);
        }

        @Override
        protected Boolean fastEquals(float floatValue) {
            return fastEquals(m_value, floatValue);
        }

        /**
         * Unlike IntNumber, a long can lose precision as a double, so this goes through the
         * guarded helper.
         */
        @Override
        protected Boolean fastEquals(double doubleValue) {
            return fastEquals(m_value, doubleValue);
        }

        @Override
        protected Boolean fastEquals(Decimal64 d64Value) {
            return fastEquals(m_value, d64Value);
        }

        @Override
        protected Boolean fastEquals(Decimal128 d128Value) {
            // No range guard here; the long is converted with Decimal128.valueOf and compared with
            // Decimal128.equals.
            return Decimal128.valueOf(m_value).equals(d128Value);
        }

        private final long m_value;
    }

    /**
     * Overrides no fastEquals overload, so every comparison involving this kind is decided by the
     * normalized BigDecimal.
     */
    private static final class BigIntegerNumber extends IntegralNumber {
        BigIntegerNumber(BigInteger value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return m_value.intValue();
        }

        @Override
        public int intValueExact() {
            return m_value.intValueExact();
        }

        @Override
        public long longValue() {
            return m_value.longValue();
        }

        @Override
        public long longValueExact() {
            return m_value.longValueExact();
        }

        @Override
        public BigInteger bigIntegerValue() {
            return m_value;
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return m_value;
        }

        @Override
        public float floatValue() {
            return m_value.floatValue();
        }

        @Override
        public double doubleValue() {
            return m_value.doubleValue();
        }

        /**
         * Passes the BigInteger's big-endian two's-complement bytes from toByteArray, with zero
         * for both int arguments.
         */
        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(0, m_value.toByteArray(), 0);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(0, m_value.toByteArray(), 0);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return new BigDecimal(m_value);
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return (m_value.signum() == 0);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeInteger(m_value);
        }

        private final BigInteger m_value;
    }

    /**
     * isIntegral is fixed by kind, not by value: a BigDecimal, Decimal64 or double holding 2 still
     * reports false.
     */
    private abstract static class FloatingPointNumber extends GDRNumber {
        @Override
        public final boolean isIntegral() {
            return false;
        }
    }

    private static final class FloatNumber extends FloatingPointNumber {
        FloatNumber(float value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return (int) m_value;
        }

        @Override
        public int intValueExact() {
            // The cast truncates toward zero, and the comparison promotes the int back to float to
            // detect a lost fraction. Example: 3.5f casts to 3, 3 != 3.5f, so this throws.
            final var value = m_value;
            final var intValue = (int) value;

            if (intValue != value) {
                throw new ArithmeticException("float out of int range/precision");
            }

            return intValue;
        }

        @Override
        public long longValue() {
            return (long) m_value;
        }

        @Override
        public long longValueExact() {
            final var value = m_value;
            final var longValue = (long) value;

            if (longValue != value) {
                throw new ArithmeticException("float out of long range/precision");
            }

            return longValue;
        }

        @Override
        public BigInteger bigIntegerValue() {
            // new BigDecimal(float) widens to double, which is exact, and toBigInteger drops the
            // fraction toward zero, so -2.7f gives -2; the Exact variant throws
            // ArithmeticException on any fraction instead.
            return new BigDecimal(m_value).toBigInteger();
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return new BigDecimal(m_value).toBigIntegerExact();
        }

        @Override
        public float floatValue() {
            return m_value;
        }

        @Override
        public double doubleValue() {
            return m_value;
        }

        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(m_value);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(m_value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            // Goes through Float.toString so 0.1f yields 0.1 rather than
            // 0.100000001490116119384765625. Normalization and hashCode use the exact value instead.
            return new BigDecimal(Float.toString(m_value));
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            // Primitive == treats -0.0f as equal to 0.0f, so both signs of zero count as zero.
            return (m_value == 0.0f);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeFloatingPoint(m_value);
        }

        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            // Reuses the static helper with its 2^24 guard, because comparing an int with a float
            // promotes the int to float.
            return fastEquals(intValue, m_value);
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return fastEquals(longValue, m_value);
        }

        @Override
        protected Boolean fastEquals(float floatValue) {
            return (m_value == floatValue);
        }

        @Override
        protected Boolean fastEquals(double doubleValue) {
            // Widening float to double is exact, so this compares the float's true value with the
            // double.
            return (m_value == doubleValue);
        }

        private final float m_value;
    }

    private static final class DoubleNumber extends FloatingPointNumber {
        DoubleNumber(double value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return (int) m_value;
        }

        @Override
        public int intValueExact() {
            final var value = m_value;
            final var intValue = (int) value;

            if (intValue != value) {
                throw new ArithmeticException("double out of int range/precision");
            }

            return intValue;
        }

        @Override
        public long longValue() {
            return (long) m_value;
        }

        @Override
        public long longValueExact() {
            final var value = m_value;
            final var longValue = (long) value;

            if (longValue != value) {
                throw new ArithmeticException("double out of lange range/precision");
            }

            return longValue;
        }

        @Override
        public BigInteger bigIntegerValue() {
            return new BigDecimal(m_value).toBigInteger();
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return new BigDecimal(m_value).toBigIntegerExact();
        }

        @Override
        public float floatValue() {
            return (float) m_value;
        }

        @Override
        public double doubleValue() {
            return m_value;
        }

        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(m_value);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(m_value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 yields 0.1 here,
            // while normalizedValue uses the exact binary expansion.
            return BigDecimal.valueOf(m_value);
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return (m_value == 0.0);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeFloatingPoint(m_value);
        }

        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            return (m_value == intValue);
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return fastEquals(longValue, m_value);
        }

        @Override
        protected Boolean fastEquals(float floatValue) {
            return (m_value == floatValue);
        }

        @Override
        protected Boolean fastEquals(double doubleValue) {
            return (m_value == doubleValue);
        }

        private final double m_value;
    }

    private static final class Decimal64Number extends FloatingPointNumber {
        Decimal64Number(Decimal64 value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return m_value.intValue();
        }

        @Override
        public int intValueExact() {
            // The exact conversions go through BigDecimal, so a fraction or an out-of-range value
            // raises BigDecimal's ArithmeticException.
            return bigDecimalValue().intValueExact();
        }

        @Override
        public long longValue() {
            return m_value.longValue();
        }

        @Override
        public long longValueExact() {
            return bigDecimalValue().longValueExact();
        }

        @Override
        public BigInteger bigIntegerValue() {
            return bigDecimalValue().toBigInteger();
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return bigDecimalValue().toBigIntegerExact();
        }

        @Override
        public float floatValue() {
            return m_value.floatValue();
        }

        @Override
        public double doubleValue() {
            return m_value.doubleValue();
        }

        @Override
        public Decimal64 decimal64Value() {
            return m_value;
        }

        @Override
        public Decimal128 decimal128Value() {
            return m_value.decimal128Value();
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return m_value.bigDecimalValue();
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return m_value.isZero();
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeFloatingPoint(m_value);
        }

        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            return m_value.equals(Decimal64.valueOf(intValue));
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return fastEquals(longValue, m_value);
        }

        @Override
        protected Boolean fastEquals(Decimal64 d64Value) {
            // Compares with Decimal64.equals; any other result, such as from a float or double
            // operand, is left to the base null.
            return m_value.equals(d64Value);
        }

        @Override
        protected Boolean fastEquals(Decimal128 d128Value) {
            // Widens to Decimal128 so both operands are compared at the same format.
            return new Decimal128(m_value).equals(d128Value);
        }

        private final Decimal64 m_value;
    }

    private static final class Decimal128Number extends FloatingPointNumber {
        Decimal128Number(Decimal128 value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return m_value.intValue();
        }

        @Override
        public int intValueExact() {
            return bigDecimalValue().intValueExact();
        }

        @Override
        public long longValue() {
            return m_value.longValue();
        }

        @Override
        public long longValueExact() {
            return bigDecimalValue().longValueExact();
        }

        @Override
        public BigInteger bigIntegerValue() {
            return bigDecimalValue().toBigInteger();
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return bigDecimalValue().toBigIntegerExact();
        }

        @Override
        public float floatValue() {
            return m_value.floatValue();
        }

        @Override
        public double doubleValue() {
            return m_value.doubleValue();
        }

        @Override
        public Decimal64 decimal64Value() {
            return m_value.decimal64Value();
        }

        @Override
        public Decimal128 decimal128Value() {
            return m_value;
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return m_value.bigDecimalValue();
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return m_value.isZero();
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeFloatingPoint(m_value);
        }

        @Override
        protected Boolean fastEquals(GDRNumber obj) {
            return obj.fastEquals(m_value);
        }

        @Override
        protected Boolean fastEquals(int intValue) {
            return m_value.equals(Decimal128.valueOf(intValue));
        }

        @Override
        protected Boolean fastEquals(long longValue) {
            return m_value.equals(Decimal128.valueOf(longValue));
        }

        @Override
        protected Boolean fastEquals(Decimal64 d64Value) {
            return m_value.equals(new Decimal128(d64Value));
        }

        @Override
        protected Boolean fastEquals(Decimal128 d128Value) {
            return m_value.equals(d128Value);
        }

        private final Decimal128 m_value;
    }

    /**
     * Overrides no fastEquals overload, so it is always compared by its stripped BigDecimal, which
     * is its own value, so equal values at any scale match.
     */
    private static final class BigDecimalNumber extends FloatingPointNumber {
        BigDecimalNumber(BigDecimal value) {
            m_value = value;
        }

        @Override
        public int intValue() {
            return m_value.intValue();
        }

        @Override
        public int intValueExact() {
            return m_value.intValueExact();
        }

        @Override
        public long longValue() {
            return m_value.longValue();
        }

        @Override
        public long longValueExact() {
            return m_value.longValueExact();
        }

        @Override
        public BigInteger bigIntegerValue() {
            return m_value.toBigInteger();
        }

        @Override
        public BigInteger bigIntegerValueExact() {
            return m_value.toBigIntegerExact();
        }

        @Override
        public float floatValue() {
            return m_value.floatValue();
        }

        @Override
        public double doubleValue() {
            return m_value.doubleValue();
        }

        @Override
        public Decimal64 decimal64Value() {
            return Decimal64.valueOf(m_value);
        }

        @Override
        public Decimal128 decimal128Value() {
            return Decimal128.valueOf(m_value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return m_value;
        }

        @Override
        public Number numberValue() {
            return m_value;
        }

        @Override
        public boolean isZero() {
            return (m_value.signum() == 0);
        }

        @Override
        void encode(GDREncoder encoder) throws GDREncodingException {
            encoder.encodeFloatingPoint(m_value);
        }

        private final BigDecimal m_value;
    }

    /**
     * Cache for normalizedValue; null until first used by equals or hashCode.
     */
    private volatile BigDecimal m_normalizedValue;

    /**
     * Double-brace initialization: an anonymous IdentityHashMap subclass fills itself in an
     * instance initializer. Each function casts to its key's class and calls the typed of
     * overload, so null, NaN and infinity checks still apply.
     */
    private static final Map<Class<? extends Number>, Function<Number, GDRNumber>> s_convFuncs = new IdentityHashMap<>() {{
        put(Integer.class, (Number value) -> of(((Integer) value).intValue()));
        put(Long.class, (Number value) -> of(((Long) value).longValue()));
        put(BigInteger.class, (Number value) -> of((BigInteger) value));
        put(Float.class, (Number value) -> of(((Float) value).floatValue()));
        put(Double.class, (Number value) -> of(((Double) value).doubleValue()));
        put(Decimal64.class, (Number value) -> of((Decimal64) value));
        put(Decimal128.class, (Number value) -> of((Decimal128) value));
        put(BigDecimal.class, (Number value) -> of((BigDecimal) value));
    }};

    /**
     * 2^24 = 16777216; each int or long of at most this magnitude converts to float exactly.
     */
    private static final int MAX_INT_FLOAT = 1 << 24;
    /**
     * 2^53 = 9007199254740992; each long of at most this magnitude converts to double exactly.
     */
    private static final long MAX_INT_DOUBLE = 1L << 53;
    /**
     * The bound used by fastEquals(long, Decimal64); longs of greater magnitude skip the Decimal64
     * comparison and fall back to normalizedValue.
     */
    private static final long MAX_INT_DECIMAL64 = new Decimal64(1, 16).longValue();
}
