package egr.epr.ieee754;

import egr.epr.Checksum;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;

/** A 64-bit binary floating-point type.  This uses {@code double} as the
 * underlying representation.
 * <p>
 * Each instance holds a {@code double}.
 */
public final class Binary64 extends Binary<Binary64> {
    private static final long serialVersionUID = -5098763252916529043L;


    /**
     * These instances must be declared before TRAITS, which reads them during class
     * initialization. Declared after it, they would be captured as null.
     */
    public static final Binary64 POSITIVE_ZERO = bitsToBinary64(0L);
    public static final Binary64 NEGATIVE_ZERO = bitsToBinary64(0x8000_0000_0000_0000L);
    public static final Binary64 MIN_VALUE = bitsToBinary64(0x0000_0000_0000_0001L);
    public static final Binary64 MIN_NORMAL = bitsToBinary64(0x0010_0000_0000_0000L);
    public static final Binary64 MAX_VALUE = bitsToBinary64(0x7FEF_FFFF_FFFF_FFFFL);
    public static final Binary64 POSITIVE_INFINITY = bitsToBinary64(0x7FF0_0000_0000_0000L);
    public static final Binary64 NEGATIVE_INFINITY = bitsToBinary64(0xFFF0_0000_0000_0000L);
    public static final Binary64 NaN = bitsToBinary64(0x7FF8_0000_0000_0000L);

    static final int EXPONENT_BIAS = 1023;

    /** Returns the number of bits of precision in a {@code Binary64} value. */
    public static final int PRECISION = 53;

    /** Returns the largest exponent value for a {@code Binary64} value. */
    public static final int MAX_EXPONENT = 1023;

    /** Returns the smallest exponent value for a normal {@code Binary64}
     * value.
     */
    public static final int MIN_EXPONENT = -1022;

    /** Returns the number of decimal digits that can be represented in a
     * {@code Binary64} value without loss of precision.
     */
    public static final int DIGITS = 15;

    /** Returns the number of decimal digits required to uniquely distinguish
     * among all {@code Binary64} values.
     */
    public static final int MAX_DIGITS = 17;

    /** Traits of the {@code Binary64} representation. */
    public static final FloatingPointTraits<Binary64> TRAITS = new FloatingPointTraits<>(
            Binary64.class, MIN_VALUE, MIN_NORMAL, MAX_VALUE, NEGATIVE_INFINITY,
            POSITIVE_INFINITY, NaN, 2, PRECISION, DIGITS, MAX_DIGITS, MIN_EXPONENT,
            MAX_EXPONENT);


    private static final long SIGN_BIT = 0x8000_0000_0000_0000L;
    private static final long EXP_MASK = 0x7FF0_0000_0000_0000L;
    private static final long MANT_MASK = 0x000F_FFFF_FFFF_FFFFL;
    private static final long ABS_MASK = 0x7FFF_FFFF_FFFF_FFFFL;

    private static final long INF_BITS = 0x7FF0_0000_0000_0000L;
    private static final long NAN_BITS = 0x7FF8_0000_0000_0000L;


    /** The {@code double} value of this {@code Binary64}. */
    private final double m_value;

    /** Initializes the {@code Binary64} to equal positive zero. */
    public Binary64() {
        m_value = 0.0;
    }

    /** Initializes the {@code Binary64} to equal a given value.
     *
     * @param value a {@code double} value.
     */
    public Binary64(double value) {
        m_value = value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Binary64)) {
            return false;
        }
        long lhs = Double.doubleToRawLongBits(m_value);
        long thatBits = Double.doubleToRawLongBits(((Binary64)obj).m_value);

        long absLhs = lhs & ABS_MASK;
        // Both zeros count as equal, matching compareTo and hashCode.
        if (absLhs == 0)
            return (thatBits & ABS_MASK) == 0;
        // All NaNs are equal regardless of sign and payload. Other values are equal only when
        // their bits are identical.
        if (is_nan(absLhs))
            return is_nan(thatBits & ABS_MASK);
        return lhs == thatBits;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        long bits = Double.doubleToRawLongBits(m_value);

        long absBits = bits & ABS_MASK;
        // Both zeros must hash alike because equals treats them as equal.
        if (absBits == 0L)
            return 0;
        if (is_nan(absBits))
            // All NaNs hash alike, as the high word of the canonical NaN.
            return (int)(NAN_BITS >>> 32);
        return (int)bits ^ (int)(bits >>> 32);
    }

    /** Compares this {@code Binary64} with another.
     *
     * @param other the {@code Binary64} to be compared.
     * @return a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Binary64 other) {
        double lhs = m_value;
        double rhs = other.m_value;
        if (lhs < rhs)
            return -1;
        if (lhs > rhs)
            return 1;
        // This also catches +0.0 against -0.0, which compare as 0 to agree with equals.
        if (lhs == rhs)
            return 0;

        // At least one operand is NaN.  NaNs are ordered after all other
        // values and equal to each other.
        return !Double.isNaN(lhs)
                ? -1
                : (Double.isNaN(rhs) ? 0 : 1);
    }

    /** {@inheritDoc} */
    @Override
    public float floatValue() {
        // Narrowing rounds to nearest, and values beyond the float range become infinities.
        return (float)m_value;
    }

    /** {@inheritDoc} */
    @Override
    public double doubleValue() {
        return m_value;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 binary64Value() {
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Binary128 binary128Value() {
        return new Binary128(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Decimal64 decimal64Value() {
        return new Decimal64(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Decimal128 decimal128Value() {
        return new Decimal128(decimal64Value());
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal bigDecimalValue() {
        double value = m_value;
        long bits = Double.doubleToRawLongBits(value);
        // A maximal exponent field means infinity or NaN. Subtracting one from an infinity's bits
        // gives the largest finite value of the same sign, so -infinity becomes -MAX_VALUE.
        if ((bits & EXP_MASK) == INF_BITS) {
            if ((bits & MANT_MASK) != 0L)
                return null;  // NaN has no decimal value
            // Infinities are clamped to the largest finite magnitude.
            value = Double.longBitsToDouble(bits - 1L);
        }

        // DECIMAL64 rounds the exact binary value to 16 significant digits, half to even.
        return new BigDecimal(value, MathContext.DECIMAL64);
    }

    /** {@inheritDoc} */
    @Override
    public Double fmtValue() {
        return m_value;
    }


    /** Returns an {@code Binary64} instance for a given {@code int} value.
     *
     * @param value an {@code int} value.
     * @return an {@code Binary64} representing {@code value}.
     */
    public static Binary64 valueOf(int value) {
        return new Binary64(value);
    }

    /** Returns an {@code Binary64} instance for a given {@code long} value.
     *
     * @param value a {@code long} value.
     * @return an {@code Binary64} representing {@code value}.
     */
    public static Binary64 valueOf(long value) {
        // Conversion rounds to nearest once the magnitude exceeds 2^53. For example, 2^53 + 1
        // becomes 2^53.
        return new Binary64(value);
    }

    /** Returns an {@code Binary64} instance for a given {@code double} value.
     *
     * @param value a {@code double} value.
     * @return an {@code Binary64} representing {@code value}.
     */
    public static Binary64 valueOf(double value) {
        return new Binary64(value);
    }

    /** Returns an {@code Binary64} instance for a given {@code BigDecimal}
     * value.
     *
     * @param decimal a {@code BigDecimal} value.
     * @return an {@code Binary64} representing {@code decimal}.
     */
    public static Binary64 valueOf(BigDecimal decimal) {
        // BigDecimal.doubleValue rounds to nearest, and magnitudes beyond the range become
        // infinities.
        return new Binary64(decimal.doubleValue());
    }

    /** Returns the bit pattern of this {@code Binary64} in the IEEE&nbsp;754
     * binary64 interchange format.  (The sign bit is the most significant bit
     * of the result.)
     *
     * @return the {@code long} bit pattern of this value.
     * @see Double#doubleToRawLongBits(double)
     */
    public long getBits() {
        return Double.doubleToRawLongBits(m_value);
    }

    /** Returns an {@code Binary64} instance that represents a value having the
     * same IEEE&nbsp;754 binary64 interchange format bits pattern as a
     * {@code long} value.  (The sign bit of {@code bits} is the most
     * significant bit of the result.)
     *
     * @param bits a {@code long} bit pattern in binary64 format.
     * @return the {@code Binary64} reconstructed.
     * @see Double#longBitsToDouble(long)
     */
    public static Binary64 bitsToBinary64(long bits) {
        return new Binary64(Double.longBitsToDouble(bits));
    }

    /** {@inheritDoc} */
    @Override
    public int getExponent() {
        // Math.getExponent returns 1024 for infinities and NaN and -1023 for zeros and subnormals,
        // unlike logB.
        return Math.getExponent(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public FloatingPointTraits<Binary64> traits() {
        return TRAITS;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundHalfEven() {
        return new Binary64(Math.rint(m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundHalfUp() {
        double result = Math.rint(m_value);
        double residual = result - m_value;
        // Math.rint sends ties to the even neighbour, and this step moves the ties it took toward
        // zero back away from zero. For example, 2.5 becomes 2 and then 3, -2.5 becomes -3, and
        // 3.5 stays 4. Only exact ties have a residual of exactly ±0.5.
        if (residual == -0.5) {
            if (m_value > 0.0)
                result += 1.0;
        } else if (residual == 0.5) {
            if (m_value < 0.0)
                result -= 1.0;
        }
        return new Binary64(result);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundHalfDown() {
        double result = Math.rint(m_value);
        double residual = result - m_value;
        // Ties go toward zero instead. For example, 3.5 becomes 4 and then 3, -3.5 becomes -3, and
        // 2.5 stays 2.
        if (residual == -0.5) {
            if (m_value < 0.0)
                result += 1.0;
        } else if (residual == 0.5) {
            if (m_value > 0.0)
                result -= 1.0;
        }
        return new Binary64(result);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundDown() {
        // Truncate toward zero, keeping the sign.
        double result = Math.copySign(Math.floor(Math.abs(m_value)), m_value);
        return new Binary64(result);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundCeiling() {
        return new Binary64(Math.ceil(m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 roundFloor() {
        return new Binary64(Math.floor(m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 nextDown() {
        // Negating around nextUp steps toward negative infinity. For example, +0.0 gives
        // -MIN_VALUE.
        return new Binary64(-Math.nextUp(-m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 nextUp() {
        return new Binary64(Math.nextUp(m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 remainder(Binary64 divisor) {
        // The quotient is rounded to nearest even, so 5 remainder 3 is -1.
        return new Binary64(Math.IEEEremainder(m_value, divisor.m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 modulo(Binary64 divisor) {
        // Java's % truncates the quotient and keeps the dividend's sign. For example, 5 % 3 is 2
        // and -5 % 3 is -2.
        return new Binary64(m_value % divisor.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 minNum(Binary64 rhs) {
        double lhs = m_value;
        if (lhs < rhs.m_value)
            return this;
        if (rhs.m_value < lhs)
            return rhs;
        if (lhs == rhs.m_value) {
            if (lhs != 0.0)
                return this;

            // Resolve min(+0.0, -0.0) to -0.0.
            long lhsBits = Double.doubleToRawLongBits(lhs);
            long rhsBits = Double.doubleToRawLongBits(rhs.m_value);
            // A nonnegative bits value means a clear sign bit, so -0.0 is chosen only when this is
            // +0.0.
            return (lhsBits >= 0L && rhsBits < 0L) ? rhs : this;
        }

        // At least one operand is NaN; prefer the operand that is not.
        return Double.isNaN(rhs.m_value)
                ? this
                : rhs;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 maxNum(Binary64 rhs) {
        double lhs = m_value;
        if (lhs > rhs.m_value)
            return this;
        if (rhs.m_value > lhs)
            return rhs;
        if (lhs == rhs.m_value) {
            if (lhs != 0.0)
                return this;

            // Resolve max(+0.0, -0.0) to +0.0.
            long lhsBits = Double.doubleToRawLongBits(lhs);
            long rhsBits = Double.doubleToRawLongBits(rhs.m_value);
            return (lhsBits < 0L && rhsBits >= 0L) ? rhs : this;
        }

        // At least one operand is NaN; prefer the operand that is not.
        return Double.isNaN(rhs.m_value)
                ? this
                : rhs;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 minNumMag(Binary64 rhs) {
        double absLhs = Math.abs(m_value);
        double absRhs = Math.abs(rhs.m_value);
        if (absLhs < absRhs)
            return this;
        if (absRhs < absLhs)
            return rhs;
        if (absLhs == absRhs) {
            // Equal magnitudes: prefer the negative operand.
            long lhsBits = Double.doubleToRawLongBits(m_value);
            long rhsBits = Double.doubleToRawLongBits(rhs.m_value);
            // For example, 3 and -3 give -3. Two NaNs fall through and return this.
            return (lhsBits >= 0L && rhsBits < 0L) ? rhs : this;
        }

        // At least one operand is NaN; prefer the operand that is not.
        return Double.isNaN(absRhs)
                ? this
                : rhs;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 maxNumMag(Binary64 rhs) {
        double absLhs = Math.abs(m_value);
        double absRhs = Math.abs(rhs.m_value);
        if (absLhs > absRhs)
            return this;
        if (absRhs > absLhs)
            return rhs;
        if (absLhs == absRhs) {
            // Equal magnitudes: prefer the non-negative operand.
            long lhsBits = Double.doubleToRawLongBits(m_value);
            long rhsBits = Double.doubleToRawLongBits(rhs.m_value);
            return (lhsBits < 0L && rhsBits >= 0L) ? rhs : this;
        }

        // At least one operand is NaN; prefer the operand that is not.
        return Double.isNaN(absRhs)
                ? this
                : rhs;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 scaleB(int exponent2) {
        // A zero scale returns this unchanged and avoids an allocation.
        if (exponent2 == 0)
            return this;
        return new Binary64(Math.scalb(m_value, exponent2));
    }

    /** {@inheritDoc} */
    @Override
    public int logB() {
        long bits = Double.doubleToRawLongBits(m_value);
        int exp = (int)(bits >> 52) & 0x7FF;  // Biased exponent (11 bits)

        if (exp == 0) {
            // The argument is either a zero or a subnormal value.
            int leadingZeros = Long.numberOfLeadingZeros(bits & MANT_MASK);
            // A subnormal has at least 12 leading zeros. Each further zero lowers the exponent by
            // one. MIN_VALUE has 63 leading zeros, which gives -1022 - 52 = -1074. Both zeros give
            // Integer.MIN_VALUE, the same code getDecimalDigits uses.
            return leadingZeros == 64
                    ? Integer.MIN_VALUE
                    : MIN_EXPONENT - (leadingZeros - 11);
        } else if (exp == 0x7FF) {
            // Infinity yields MAX_VALUE - 1, NaN yields MAX_VALUE.
            long mant = bits & MANT_MASK;
            return mant == 0
                    ? Integer.MAX_VALUE - 1
                    : Integer.MAX_VALUE;
        }

        return exp - EXPONENT_BIAS;
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 add(Binary64 rhs) {
        return new Binary64(m_value + rhs.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 subtract(Binary64 rhs) {
        return new Binary64(m_value - rhs.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 multiply(Binary64 rhs) {
        return new Binary64(m_value * rhs.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 divide(Binary64 rhs) {
        return new Binary64(m_value / rhs.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 squareRoot() {
        return new Binary64(Math.sqrt(m_value));
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 fusedMultiplyAdd(Binary64 m, Binary64 a) {
        // This always throws, so Binary64 offers no fused multiply-add.
        throw new UnsupportedOperationException();
    }


    /** Computes a power of 10 in {@code Binary64} format.
     *
     * @param exponent the power of 10 to compute.
     * @return 10<sup>exponent</sup> in {@code Binary64} format.
     */
    public static Binary64 pow10(int exponent) {
        // Exponents outside these bounds underflow or overflow.
        if (exponent <= -324)  {
            return POSITIVE_ZERO;
        } else if (exponent > 308)  {
            return POSITIVE_INFINITY;
        }

        // Convert to internal format.
        BigBinary x = BigBinary.pow10(exponent, 53);

        // Normalize the coefficient into the hardware format.
        int expNonBias = x.getQuantumExponent() + 52;
        long mant = x.getCoefficientBits(0);

        // This is the left shift that puts the leading one at bit 52, the implicit-bit position.
        // exponentP is then the unbiased binary exponent of the value.
        int shift = Long.numberOfLeadingZeros(mant) - 11;
        int exponentP = expNonBias - shift;
        if (exponentP >= MIN_EXPONENT) {
            if (exponentP > MAX_EXPONENT)
                return POSITIVE_INFINITY;
            // The mask drops the leading one because the exponent field implies it.
            mant = (mant << shift) & MANT_MASK;
        } else {
            // Subnormal value.  Prepare mantissa for rounding.
            int kShift = shift - (MIN_EXPONENT - exponentP);
            // kShift realigns the significand to units of 2^-1074, the subnormal spacing. Biased
            // exponent 0 is written as -1023, so the exponent field ends up zero.
            exponentP = -EXPONENT_BIAS;
            if (kShift > 0) {
                mant <<= kShift;
            } else if (kShift < 0) {
                int rightShift = -kShift;
                // Beyond this the half-unit lies above every coefficient bit, so the value rounds
                // to zero. Stopping here also keeps the shift amounts under 64.
                if (rightShift > PRECISION)
                    return POSITIVE_ZERO;

                // Round half to even on the bits shifted out.
                long roundShift = 1L << (rightShift - 1);
                // Round half to even. Round up only when the half-unit bit is set and either a
                // lower bit or the lowest kept bit is set. An exact tie with an even kept bit is
                // dropped.
                if ((mant & roundShift) != 0L
                        && (mant & ((roundShift - 1L) | (roundShift << 1))) != 0L)
                    mant += roundShift;
                mant >>>= rightShift;
            }
        }

        // Create a real double, then box.
        double value = Double.longBitsToDouble(((long)(exponentP + EXPONENT_BIAS) << 52) + mant);
        return new Binary64(value);
    }


    /** {@inheritDoc} */
    @Override
    public int intValue(RoundingMode mode) {
        return round(mode).intValue();
    }

    /** {@inheritDoc} */
    @Override
    public int intValueHalfEven() {
        return roundHalfEven().intValue();
    }

    /** {@inheritDoc} */
    @Override
    public int intValueHalfUp() {
        return roundHalfUp().intValue();
    }

    /** {@inheritDoc} */
    @Override
    public int intValueDown() {
        // The cast truncates toward zero, saturates at the int limits and maps NaN to 0.
        return (int)m_value;
    }

    /** {@inheritDoc} */
    @Override
    public int intValueCeiling() {
        return roundCeiling().intValue();
    }

    /** {@inheritDoc} */
    @Override
    public int intValueFloor() {
        return roundFloor().intValue();
    }

    /** {@inheritDoc} */
    @Override
    public long longValue(RoundingMode mode) {
        return round(mode).longValue();
    }

    /** {@inheritDoc} */
    @Override
    public long longValueHalfEven() {
        return roundHalfEven().longValue();
    }

    /** {@inheritDoc} */
    @Override
    public long longValueHalfUp() {
        return roundHalfUp().longValue();
    }

    /** {@inheritDoc} */
    @Override
    public long longValueDown() {
        // The cast truncates toward zero, saturates at the long limits and maps NaN to 0.
        return (long)m_value;
    }

    /** {@inheritDoc} */
    @Override
    public long longValueCeiling() {
        return roundCeiling().longValue();
    }

    /** {@inheritDoc} */
    @Override
    public long longValueFloor() {
        return roundFloor().longValue();
    }

    /** Parses the string argument as a Binary64 value.  If the string does
     * not have the expected format, then a {@code NumberFormatException} is
     * thrown.
     *
     * @param value the {@code String} being parsed.
     * @return the {@code Binary64} represented by the string.
     * @exception NumberFormatException String does not contain a parsable
     * {@code Binary64}.
     */
    public static Binary64 parse(String value) throws NumberFormatException {
        // Double.parseDouble accepts surrounding whitespace, hexadecimal forms, "NaN" and
        // "Infinity".
        return new Binary64(Double.parseDouble(value));
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getDecimalDigits(int[] ec) {
        long bits = Double.doubleToRawLongBits(m_value);
        int exp = (int)(bits >>> 52) & 0x7FF;  // Biased exponent (11 bits)
        long mant = bits & MANT_MASK;          // Trailing significand (52 bits)

        // Get the sign for use by finite decodings.
        ec[0] = (bits < 0L) ? -1 : 1;

        // Prepare decoding strategy.
        int[] mantissa;
        // Results for infinities, NaNs and zeros are coded in ec and no digits are returned.
        // Infinity gets Integer.MAX_VALUE - 1, NaN gets Integer.MAX_VALUE with sign 0, and zero
        // gets Integer.MIN_VALUE. ec must have room for three entries.
        if (exp == 0x7FF) {
            ec[1] = 0;
            if (mant == 0) {
                ec[2] = Integer.MAX_VALUE - 1;
            } else {
                ec[0] = 0;
                ec[2] = Integer.MAX_VALUE;
            }
            return null;
        } else if (exp != 0) {
            mant |= 0x10_0000_0000_0000L;
            exp -= EXPONENT_BIAS;
        } else if (mant == 0) {
            ec[1] = 0;
            ec[2] = Integer.MIN_VALUE;
            return null;
        } else {
            // A subnormal has no implicit bit and shares the smallest normal exponent.
            exp = MIN_EXPONENT;
        }

        mantissa = new int[] { (int)mant, (int)(mant >>> 32) };

        // The significand is taken as an integer, so scale the exponent
        // to match.
        int exponent = exp - (PRECISION - 1);
        // The significand is passed as two 32-bit words, low word first. For example, 1.0 gives a
        // significand of 2^52 and an exponent of -52.
        BigBinary number = new BigBinary(exponent, mantissa);

        return getDecimalDigits(ec, number, TRAITS, MAX_DIGITS);
    }

    /** {@inheritDoc} */
    @Override
    public String toHexString() {
        return Double.toHexString(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 negate() {
        return new Binary64(-m_value);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 abs() {
        long bits = Double.doubleToRawLongBits(m_value);
        // A clear sign bit returns this, and NaNs have their sign bit cleared too.
        return (bits >= 0) ? this : bitsToBinary64(bits & ABS_MASK);
    }

    /** {@inheritDoc} */
    @Override
    public Binary64 copySign(Binary64 that) {
        long lhsBits = Double.doubleToRawLongBits(m_value);
        long thatBits = Double.doubleToRawLongBits(that.m_value);
        long resultBits = (lhsBits & ABS_MASK) | (thatBits & SIGN_BIT);
        // When the sign already matches, this is returned and no new instance is made.
        if (resultBits == lhsBits)
            return this;
        return new Binary64(Double.longBitsToDouble(resultBits));
    }

    /** {@inheritDoc} */
    @Override
    public Relation compare(Binary64 that) {
        long lhsBits = Double.doubleToRawLongBits(m_value);
        long thatBits = Double.doubleToRawLongBits(that.m_value);

        // Unordered if either operand is NaN (maximal exponent, nonzero
        // trailing significand).
        if (((lhsBits & EXP_MASK) == INF_BITS && (lhsBits & MANT_MASK) != 0)
                || ((thatBits & EXP_MASK) == INF_BITS && (thatBits & MANT_MASK) != 0))
            return Relation.Unordered;

        if ((lhsBits ^ thatBits) < 0) {
            // Signs differ; +0.0 and -0.0 compare equal.
            if (((lhsBits | thatBits) & ABS_MASK) == 0)
                return Relation.Equal;
            return (lhsBits < 0) ? Relation.LessThan : Relation.GreaterThan;
        }

        // Same sign: compare magnitudes, reversed for negative operands.
        long m = (lhsBits & ABS_MASK) - (thatBits & ABS_MASK);
        // Both masked values are at most 0x7FFF_FFFF_FFFF_FFFF, so the difference cannot overflow.
        // Raw bits grow with magnitude, so m's sign orders the operands.
        if (lhsBits < 0)
            m = -m;

        return (m == 0) ? Relation.Equal
                : ((m < 0) ? Relation.LessThan : Relation.GreaterThan);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEqual(Binary64 that) {
        return this.m_value == that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNotEqual(Binary64 that) {
        return this.m_value != that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isGreater(Binary64 that) {
        return this.m_value > that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNotGreater(Binary64 that) {
        // This is true when either operand is NaN.
        return !(this.m_value > that.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isGreaterEqual(Binary64 that) {
        return this.m_value >= that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLessUnordered(Binary64 that) {
        return !(this.m_value >= that.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLess(Binary64 that) {
        return this.m_value < that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNotLess(Binary64 that) {
        return !(this.m_value < that.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLessEqual(Binary64 that) {
        return this.m_value <= that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isGreaterUnordered(Binary64 that) {
        return !(this.m_value <= that.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUnordered(Binary64 that) {
        // Every ordered comparison is false when a NaN is involved, so both tests fail only then.
        return !(this.m_value <= that.m_value) && !(this.m_value >= that.m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOrdered(Binary64 that) {
        return this.m_value <= that.m_value || this.m_value >= that.m_value;
    }

    /** {@inheritDoc} */
    @Override
    public FPClass fpClass() {
        long bits = Double.doubleToRawLongBits(m_value);
        // The index starts at 6, then gains 1 for a set sign bit, loses 2 for a zero trailing
        // significand, loses 4 for a zero exponent field and gains 4 for a maximal one. Zeros map
        // to 0 and 1, subnormals to 2 and 3, normals to 4 through 7, infinities to 8 and 9, and
        // NaNs to 10 and 11. s_fpClasses must keep that order.
        int index = 6;     // Normal non-negative
        if (bits < 0L)
            ++index;
        if ((bits & MANT_MASK) == 0)
            index -= 2;
        int exp = (int)(bits >> 52) & 0x7FF;
        if (exp == 0)
            index -= 4;
        else if (exp == 0x7FF)
            index += 4;
        return s_fpClasses[index];
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSignMinus() {
        return Double.doubleToRawLongBits(m_value) < 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isZero() {
        return m_value == 0.0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSubnormal() {
        long absBits = Double.doubleToRawLongBits(m_value) & ABS_MASK;
        // Subnormals are exactly the magnitudes strictly between zero and MIN_NORMAL's bits.
        return absBits > 0 && absBits < MIN_NORMAL.getBits();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNormal() {
        long absBits = Double.doubleToRawLongBits(m_value) & ABS_MASK;
        return absBits >= MIN_NORMAL.getBits() && absBits < INF_BITS;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFinite() {
        // Only infinities and NaNs have an all-ones exponent field.
        return ((int)(Double.doubleToRawLongBits(m_value) >> 52) & 0x7FF) != 0x7FF;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInfinite() {
        return Double.isInfinite(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNaN() {
        return Double.isNaN(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean totalOrder(Binary64 that) {
        long lhsBits = Double.doubleToRawLongBits(m_value);
        long thatBits = Double.doubleToRawLongBits(that.m_value);

        // This gives a total order over all bit patterns. -0.0 sorts before +0.0, negative NaNs
        // sort below negative infinity and positive NaNs above positive infinity. For two negative
        // operands the larger raw bits mean the larger magnitude and so the smaller value, for
        // example -2.0 below -1.0.
        if ((lhsBits ^ thatBits) < 0) {
            // The sign bits differ; the negative operand is less.
            return lhsBits < 0;
        } else if (lhsBits >= 0) {
            // Both are non-negative.
            return lhsBits <= thatBits;
        } else {
            // Both are negative. (The order is now reversed.)
            return lhsBits >= thatBits;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean totalOrderMag(Binary64 that) {
        long lhsBits = Double.doubleToRawLongBits(m_value);
        long thatBits = Double.doubleToRawLongBits(that.m_value);

        // Compare the bit patterns with the sign bit cleared.
        return (lhsBits & ABS_MASK) <= (thatBits & ABS_MASK);
    }


    /** {@inheritDoc} */
    @Override
    public void update(Checksum ck) {
        ck.updateInt64(bitsForDigestUpdate());
    }

    /** {@inheritDoc} */
    @Override
    public void update(MessageDigest md) {
        byte[] buf = new byte[8];
        long bits = bitsForDigestUpdate();
        // Each rotation brings the next most significant byte into the low position, so the buffer
        // is big-endian.
        for (int i = 0; i < 8; ++i) {
            bits = Long.rotateLeft(bits, 8);
            buf[i] = (byte)bits;
        }
        md.update(buf);
    }

    /** Returns the bits with zeros and NaNs canonicalized. */
    private long bitsForDigestUpdate() {
        long bits = Double.doubleToRawLongBits(m_value);
        // Both zeros and every NaN are fed as one pattern each, so values that equals treats as
        // equal update a digest identically.
        if ((bits & ABS_MASK) == 0L) {
            bits = 0L;
        } else if ((bits & EXP_MASK) == INF_BITS && (bits & MANT_MASK) != 0L) {
            bits = NAN_BITS;
        }
        return bits;
    }


    private static boolean is_nan(long bits) {
        assert bits >= 0;
        // The caller must clear the sign bit first. Any magnitude pattern above INF_BITS has a
        // maximal exponent and a nonzero trailing significand.
        return bits > INF_BITS;
    }

    /**
     * Only the raw bits are serialized, so the sign of zero and the NaN payload are kept.
     */
    private Object writeReplace() {
        return new S(Double.doubleToRawLongBits(m_value));
    }

    /** A stand-in class for serialization.  This isolates serialization
     * operations so that invariants can be preserved.
     */
    private static final class S implements Externalizable {
        private static final long serialVersionUID = -7422881858309936966L;

        /** The hardware representation of the instance. */
        private long bits;

        /**
         * Externalizable needs a public no-argument constructor for deserialization.
         */
        public S() {}

        /** Creates a replacement instance for given representation.
         *
         * @param value the raw bits of an instance.
         */
        S(long value) {
            bits = value;
        }

        /** Returns the instance for deserialization.
         *
         * @return the instance that shall be exposed to readers.
         */
        Object readResolve() {
            return new Binary64(Double.longBitsToDouble(bits));
        }

        /** Saves the state of this instance.
         *
         * @param os the stream to receive the output for this instance.
         */
        @Override
        public void writeExternal(ObjectOutput os) throws IOException {
            os.writeLong(bits);
        }

        /** Restores the state of this instance.
         *
         * @param is the stream from which this instance shall be read.
         */
        @Override
        public void readExternal(ObjectInput is) throws IOException {
            bits = is.readLong();
        }
    }

    /** Floating-point classes indexed as computed by {@link #fpClass()}. */
    private static final FPClass[] s_fpClasses = new FPClass[] {
            FPClass.PositiveZero,
            FPClass.NegativeZero,
            FPClass.PositiveSubnormal,
            FPClass.NegativeSubnormal,
            FPClass.PositiveNormal,
            FPClass.NegativeNormal,
            FPClass.PositiveNormal,
            FPClass.NegativeNormal,
            FPClass.PositiveInfinity,
            FPClass.NegativeInfinity,
            FPClass.NaN,
            FPClass.NaN
    };
}
