package egr.epr.ieee754;

import egr.epr.Checksum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/**
 * Represents a value in the decimal64 format of IEEE 754 decimal
 * floating-point arithmetic.
 */
public final class Decimal64
    extends Decimal<Decimal64>
{
    /**
     * for serialization compatibility.
     */
    private static final long serialVersionUID = 3401533183701803917L;

    //
    // Constants that describe the format.
    //

    /** Decimal digits of precision of <code>Decimal64</code> values (16). */
    public static final int PRECISION = 16;

    /**
     * Decimal digits of precision of <code>Decimal64</code> values (16).
     */
    public static final int DIGITS = 16;

    /**
     * Maximum decimal digits of precision of <code>Decimal64</code> (16).
     */
    public static final int MAX_DIGITS = 16;

    // Package access for other Decimal implementation classes.
    static final int Emax = 384;
    static final int Emin = -383;
    /**
     * Adding 398 maps Qmin..Qmax onto 0..767 in the encoded exponent field.
     */
    static final int EXPONENT_BIAS = 398;
    /**
     * Qmin = -383 - 16 + 1 = -398 and Qmax = 384 - 16 + 1 = 369. These are the exponents of the
     * last digit of a 16-digit coefficient whose leading digit sits at Emin or Emax.
     */
    static final int Qmin = Emin - DIGITS + 1;
    static final int Qmax = Emax - DIGITS + 1;
    /**
     * Sixteen nines, the largest canonical coefficient.
     */
    static final long Cmax = 9999999999999999L;

    /**
     * Highest natural exponent of any normal finite value of
     * <code>Decimal64</code>, 384.
     */
    public static final int MAX_EXPONENT = Emax;

    /**
     * Lowest natural exponent of any normal finite value of
     * <code>Decimal64</code>, -383.
     */
    public static final int MIN_EXPONENT = Emin;

    /**
     * The positive zero <code>Decimal64</code> value, 0.
     */
    public static final Decimal64 POSITIVE_ZERO = new Decimal64(0, 0, 0L);

    /**
     * The negative zero <code>Decimal64</code> value, -0.
     */
    public static final Decimal64 NEGATIVE_ZERO = new Decimal64(-128, 0, 0L);

    /**
     * The positive minimum <code>Decimal64</code> subnormal value, 1e-398.
     */
    public static final Decimal64 MIN_VALUE = new Decimal64(0, Qmin, 1L);

    /**
     * The positive minimum <code>Decimal64</code> normal value, 1e-383.
     */
    public static final Decimal64 MIN_NORMAL = new Decimal64(0, Emin, 1L);

    /**
     * The positive maximum finite <code>Decimal64</code> value,
     * 9999999999999999e369.
     */
    public static final Decimal64 MAX_VALUE = new Decimal64(0, Qmax, Cmax);

    /**
     * The positive infinity <code>Decimal64</code> value, +Infinity.
     */
    public static final Decimal64 POSITIVE_INFINITY =
        new Decimal64(2, 0, 0L);

    /**
     * The negative infinity <code>Decimal64</code> value, -Infinity.
     */
    public static final Decimal64 NEGATIVE_INFINITY = new Decimal64(
        -126, 0, 0L);

    /**
     * The Not-A-Number (NaN) <code>Decimal64</code> value.
     */
    public static final Decimal64 NaN =
        new Decimal64(4, 0, 0L);

    //
    // Other useful constants.
    //

    /** The value 0.1 as an <code>Decimal64</code>. */
    public static final Decimal64 ONE_TENTH = new Decimal64(0, -1, 1L);

    /** The value 0 as an <code>Decimal64</code>. */
    public static final Decimal64 ZERO = POSITIVE_ZERO;

    /** The value 1 as an <code>Decimal64</code>. */
    public static final Decimal64 ONE = new Decimal64(1, 0);

    /** The value 10 as an <code>Decimal64</code>. */
    public static final Decimal64 TEN = new Decimal64(10, 0);

    /** The value 100 as an <code>Decimal64</code>. */
    public static final Decimal64 ONE_HUNDRED = new Decimal64(100, 0);

    /** The value 1000 as an <code>Decimal64</code>. */
    public static final Decimal64 ONE_THOUSAND = new Decimal64(1000, 0);

    /**
     * The <code>FloatingPointTraits</code> object for this class.
     */
    public static final FloatingPointTraits<Decimal64> TRAITS =
        new FloatingPointTraits<Decimal64>(Decimal64.class,
                                           MIN_VALUE, MIN_NORMAL,
                                           MAX_VALUE,
                                           NEGATIVE_INFINITY,
                                           POSITIVE_INFINITY,
                                           NaN,
                                           10,
                                           PRECISION,
                                           MAX_DIGITS,
                                           DIGITS,
                                           Emin, Emax);

    //
    // Implementation data.
    //

    /**
     * Class and sign bits: bit 0 marks a noncanonical encoding, bit 1 an
     * infinity, bit 2 a NaN and bit 7 the sign.
     */
    private final byte          m_class;

    /**
     * Binary representation of the quantum exponent or raw exponent continuation for NaN,
     * cleared for infinities.
     */
    private final short         m_qexp;

    /**
     * Coefficient or raw coefficient continuation.
     */
    private final long          m_coeff;

    /**
     * Cached decimal64 values for -10 through 10.
     */
    private static final Decimal64[] s_cached =
    {
        new Decimal64(-10),
        new Decimal64(-9),
        new Decimal64(-8),
        new Decimal64(-7),
        new Decimal64(-6),
        new Decimal64(-5),
        new Decimal64(-4),
        new Decimal64(-3),
        new Decimal64(-2),
        new Decimal64(-1),
        new Decimal64(0),
        new Decimal64(1),
        new Decimal64(2),
        new Decimal64(3),
        new Decimal64(4),
        new Decimal64(5),
        new Decimal64(6),
        new Decimal64(7),
        new Decimal64(8),
        new Decimal64(9),
        new Decimal64(10),
    };

    /**
     * Decimal64 representation of constant -100.
     */
    private static final Decimal64 s_m100 = new Decimal64(-100);

    /**
     * Decimal64 representation of constant 100.
     */
    private static final Decimal64 s_p100 = new Decimal64(100);

    /**
     * Decimal64 representation of constant -1000.
     */
    private static final Decimal64 s_m1000 = new Decimal64(-1000);

    /**
     * Decimal64 representation of constant 1000.
     */
    private static final Decimal64 s_p1000 = new Decimal64(1000);

    /**
     * Maps decimal floating-point classes to FPClass entries.
     */
    private static final FPClass s_fpClasses[] =
    {
        /* 0x0 */ FPClass.PositiveNormal,
        /* 0x1 */ FPClass.PositiveZero,
        /* 0x2 */ FPClass.PositiveInfinity,
        /* 0x3 */ FPClass.PositiveInfinity,       // noncanonical infinity
        /* 0x4 */ FPClass.NaN,
        /* 0x5 */ FPClass.NaN,                    // noncanonical NaN
        /* 0x6 */ FPClass.PositiveSubnormal,
        null,
        /* 0x8 */ FPClass.NegativeNormal,
        /* 0x9 */ FPClass.NegativeZero,
        /* 0xa */ FPClass.NegativeInfinity,
        /* 0xb */ FPClass.NegativeInfinity,       // noncanonical infinity
        /* 0xc */ FPClass.NaN,
        /* 0xd */ FPClass.NaN,                    // noncanonical NaN
        /* 0xe */ FPClass.NegativeSubnormal,
        null,
    };

    //
    // Constructors.
    //

    /**
     * Constructs a new positive zero <code>Decimal64</code> value.
     */
    public Decimal64()
    {
        m_class = 0;
        m_qexp = 0;
        m_coeff = 0;
    }

    /**
     * Constructs a <code>Decimal64</code> value from the given int.
     * 
     * @param ivalue int value
     * @see #valueOf(int)
     */
    public Decimal64(
            int ivalue)
    {
        if (ivalue >= 0) {
            m_class = 0;
            m_coeff = ivalue;
        }
        else {
            m_class = -128;
            // Widening to long before negating keeps Integer.MIN_VALUE from overflowing. Its
            // magnitude 2147483648 easily fits in 16 digits.
            m_coeff = -(long)ivalue;
        }
        m_qexp = 0;
    }

    /**
     * Constructs a <code>Decimal64</code> value from the combination of the
     * given coefficient and quantum exponent.
     * 
     * <p>
     * If {@code exponent > Qmax}, the coefficient is scaled up if possible,
     * otherwise the result is Infinity. If {@code exponent < Qmin}, the
     * coefficient is rounded half-even to subnormal or zero.
     * 
     * @param coefficient the coefficient
     * @param exponent base-10 exponent of the quantum unit
     * 
     * @see #valueOf(long, int)
     */
    public Decimal64(
            int coefficient,
            int exponent)
    {
        if (exponent >= Qmin && exponent <= Qmax) {
            if (coefficient >= 0) {
                m_class = 0;
                m_coeff = coefficient;
            } else {
                m_class = -128;
                m_coeff = -(long)coefficient;
            }
            m_qexp = (short)exponent;
        }
        else {
            if (exponent > Integer.MAX_VALUE - 3)
                exponent = Integer.MAX_VALUE - 3;
            int cls;
            long coeff;
            if (coefficient >= 0) {
                cls = 0;
                coeff = coefficient;
            } else {
                cls = -128;
                coeff = -(long)coefficient;
            }
            if (exponent < Qmin) {
                int diff = Qmin - exponent;
                exponent = Qmin;
                // A coefficient with fewer digits than are being dropped is under a tenth of the
                // smallest unit and rounds to zero. The bound also keeps the index within s_pow10.
                if (diff <= MAX_DIGITS &&
                    coeff >= s_pow10[diff - 1]) {
                    long scale = s_pow10[diff];
                    long quo = coeff / scale;
                    long rem = (coeff - quo * scale) << 1;
                    coeff = quo;
                    // Doubling the remainder lets it be compared with the divisor instead of half
                    // of it. Example: 15e-399 gives scale 10, quo 1 and a doubled remainder of 10
                    // equal to scale. Since 1 is odd, the result rounds to 2e-398.
                    if (rem > scale || rem == scale && (coeff & 0x1) != 0)
                        coeff++;
                }
                else
                    coeff = 0;
            }
            if (exponent > Qmax) {
                if (coeff == 0)
                    exponent = Qmax;
                else {
                    int diff = exponent - Qmax;
                    // The coefficient can absorb the excess exponent only if diff more digits
                    // still fit in 16. Example: 5e380 has diff 11, and 5 < 10^5, so it is stored
                    // as 500000000000e369.
                    if (diff < MAX_DIGITS &&
                        coeff < s_pow10[MAX_DIGITS - diff]) {
                        exponent = Qmax;
                        coeff = scaleUp(coeff, diff);
                    }
                    else {
                        // Too large to absorb, so the result is an infinity of the same sign.
                        // Infinities keep their exponent and coefficient at zero.
                        cls |= 2;
                        exponent = 0;
                        coeff = 0;
                    }
                }
            }
            m_class = (byte)cls;
            m_qexp = (short)exponent;
            m_coeff = coeff;
        }
    }

    /**
     * Constructs a <code>Decimal64</code> value from the given
     * <code>float</code>, rounded to 16 decimal digits.
     * 
     * @param fvalue <code>float</code> value
     * @see #valueOf(float)
     */
    public Decimal64(
        float fvalue)
    {
        this(fvalue, DIGITS);
    }

    /**
     * Constructs a <code>Decimal64</code> value from the given
     * <code>double</code>, rounded to 16 decimal digits.
     * 
     * @param dvalue <code>double</code> value
     * @see #valueOf(double)
     */
    public Decimal64(
        double dvalue)
    {
        this(dvalue, DIGITS);
    }

    /**
     * Constructs a <code>Decimal64</code> value from the given
     * <code>double</code>.
     * 
     * <p>
     * This constructor allows specification of the precision of the result.
     * 
     * @param dvalue <code>double</code> value
     * @param prec decimal precision to which the value {@code dvalue} is
     *        rounded (1 ≤ {@code prec} ≤ 16)
     * 
     * @throws IllegalArgumentException if {@code prec < 1 || prec > 16}
     * 
     * @see #valueOf(double)
     */
    public Decimal64(
            double dvalue,
            int prec)
    {
        if (prec < 1 || prec > 16)
            throw new IllegalArgumentException("prec: out of range: " + prec);

        // The sign goes straight into bit 7 of the class. The remaining bits split into the biased
        // exponent and the 52 fraction bits.
        long dbits = Double.doubleToRawLongBits(dvalue);
        int cls = (dbits >= 0 ? 0 : -128);
        dbits &= 0x7fffffffffffffffL;
        int exp = (int)(dbits >>> 52);
        long mant = dbits & 0xfffffffffffffL;
        int qexp;
        long result;
        // Exponent 2047 marks an infinity (zero fraction) or a NaN. The binary NaN payload is not
        // carried over.
        if (exp == 2047) {
            cls |= (mant == 0 ? 2 : 4);
            qexp = 0;
            result = 0;
        }
        else if (exp == 0 && mant == 0) {
            qexp = 0;
            result = 0;
        }
        else {
            // This is the largest coefficient allowed at precision prec. For prec 16 it equals
            // Cmax.
            long cmax = s_pow10[prec] - 1;
            if (exp == 0)
                exp = -1074;
            else {
                // 1075 is the bias 1023 plus the 52 fraction bits, so the value is mant * 2^exp
                // with mant an integer that includes the restored implicit bit. Subnormals use
                // -1074 without that bit.
                exp -= 1075;
                mant |= 0x10000000000000L;
            }
            if (exp != 0) {
                if (exp < 0) {
                    // Dropping trailing zero bits keeps the value exact and lets more values
                    // become plain integers.
                    int units = Math.min(Long.numberOfTrailingZeros(mant), -exp);
                    if (units != 0) {
                        exp += units;
                        mant >>>= units;
                    }
                }
                else {
                    // A 53-bit mantissa gains at most 10 more bits and still fits in 63, so the
                    // long stays nonnegative.
                    int units = Math.min(10, exp);
                    exp -= units;
                    mant <<= units;
                }
            }
            // exp is zero here only when the value is an integer held entirely in mant.
            if (exp == 0) {
                if (mant <= cmax) {
                    qexp = 0;
                    result = mant;
                }
                else {
                    // The value is cut to prec digits. Example: with prec 16, mant = 2^62 has 19
                    // digits, so qexp is 3.
                    qexp = ilog10(mant) - (prec - 1);
                    long scale = s_pow10[qexp];
                    result = mant / scale;
                    long rem = (mant - result * scale) << 1;
                    if (rem > scale || rem == scale && (result & 1) != 0) {
                        // A carry out of the top digit gives cmax + 1 = 10^prec. It is rewritten
                        // as 10^(prec-1) at the next exponent.
                        if (result++ == cmax) {
                            qexp++;
                            result = s_pow10[prec - 1];
                        }
                    }
                }
            }
            else {
                int highBit = 63 - Long.numberOfLeadingZeros(mant);
                // Estimate of the decimal exponent: log10(2) is about 315652 / 2^20.
                qexp = ((highBit + exp) * 315652 >> 20) - (prec - 1);
                // The array needs room for the integer part (at least 64 bits) and for -exp
                // fraction bits, each rounded up to whole 32-bit words.
                int intWords = Math.max(highBit + 1 + exp, 64) + 31 >>> 5;
                final int esize = Math.max(-exp, 0) + 31 >>> 5;
                int[] scratch = new int[intWords + esize];
                scratch[0] = (int)mant;
                scratch[1] = (int)(mant >>> 32);
                // For a negative exp, shifting by exp & 0x1f puts the binary point at bit 32 *
                // esize. Example: exp -33 gives esize 2 and a shift of 31, so the array holds mant
                // * 2^31, which is the value times 2^64.
                if (exp >= 0)
                    MPU.shiftLeft(scratch, exp);
                else
                    MPU.shiftLeft(scratch, exp & 0x1f);
                // roundInfo uses the code found throughout this class: 0 exact, 1 below half a
                // unit, 2 exactly half, 3 above half.
                int roundInfo;
                if (qexp < 0) {
                    int[] xp;
                    // The estimate can be one below the true decimal exponent. Scaling by the
                    // power for qexp + 1 gives prec digits in that case. Otherwise it gives prec -
                    // 1 digits, and the one multiplication by ten below restores the missing
                    // digit.
                    if (++qexp == 0)
                        xp = scratch;
                    else {
                        int[] pow = MPU.pow10(-qexp);
                        xp = new int[Math.max(scratch.length + pow.length,
                                esize + 2)];
                        MPU.multiply(xp, scratch, pow);
                    }
                    // Words esize and esize + 1 hold the integer part of the scaled value.
                    result = ((long)xp[esize + 1] << 32) |
                             (xp[esize] & 0xffffffffL);
                    if (result < s_pow10[prec - 1]) {
                        qexp--;
                        MPU.multiplyBy10(xp);
                        result = ((long)xp[esize + 1] << 32) |
                                 (xp[esize] & 0xffffffffL);
                    }
                    roundInfo = MPU.computeRoundingInfo(xp, esize << 5);
                    if (roundInfo == 0) {
                        // An exact result sheds trailing decimal zeros, but the exponent never
                        // rises above 0.
                        int units =
                            Math.min(numberOfTrailingDecimalZeros(result), -qexp);
                        if (units > 0) {
                            qexp += units;
                            result /= s_pow10[units];
                        }
                    }
                }
                else {
                    int[] qp;
                    if (qexp == 0) {
                        qp = scratch;
                        roundInfo = MPU.computeRoundingInfo(qp, esize << 5);
                    }
                    else {
                        int[] xp = MPU.pow10(qexp);
                        qp = new int[Math.max(scratch.length - xp.length + 1,
                                esize + 2)];
                        int[] rem = new int[xp.length + 1];
                        MPU.divide(qp, rem, scratch, xp);
                        // With no fraction words, the remainder alone decides the rounding: it is
                        // doubled and compared with the divisor.
                        if (esize == 0) {
                            if (MPU.isZero(rem))
                                roundInfo = 0;
                            else {
                                MPU.shiftLeft(rem);
                                int cmp = MPU.compare(rem, xp);
                                roundInfo = (cmp == 0 ? 2 : cmp < 0 ? 1 : 3);
                            }
                        }
                        else {
                            roundInfo = MPU.computeRoundingInfo(qp, esize << 5);
                            // A nonzero division remainder is folded in as a sticky bit.
                            if ((roundInfo & 1) == 0 && !MPU.isZero(rem))
                                roundInfo |= 0x1;
                        }
                    }
                    result = ((long)qp[esize + 1] << 32) |
                             (qp[esize] & 0xffffffffL);
                    // When the estimate was one low, the quotient has one digit too many. That
                    // digit is dropped and merged into roundInfo as half and sticky information.
                    if (result > cmax) {
                        qexp++;
                        long quo = result / 10;
                        int iquo = (int)quo;
                        // This computes result - 10 * quo in int arithmetic. The wrapped high bits
                        // cancel because the difference is a single digit.
                        int digit = (int)result - (iquo << 3) - (iquo << 1);
                        roundInfo = (digit < 5 ?
                                               (digit + roundInfo == 0 ? 0 : 1) :
                                     digit + roundInfo == 5 ? 2 : 3);
                        result = quo;
                    }
                }
                // Round half even. A carry to 10^prec becomes 10^(prec-1) at the next exponent.
                if (roundInfo == 3 || roundInfo == 2 && (result & 1) != 0) {
                    if (result++ == cmax) {
                        qexp++;
                        result = s_pow10[prec - 1];
                    }
                }
            }
        }
        // Binary64 magnitudes lie between about 4.9e-324 and 1.8e308, so qexp stays well inside
        // Qmin..Qmax (-398..369) and needs no clamping here.
        m_class = (byte)cls;
        m_qexp = (short)qexp;
        m_coeff = result;
    }

    /**
     * Constructs a <code>Decimal64</code> value from the given
     * <code>Binary128</code> value.
     * 
     * @param bvalue <code>Binary128</code> value
     * @see #valueOf(Binary128)
     */
    public Decimal64(
            Binary128 bvalue)
    {
        Decimal64 dval = valueOf(bvalue.bigDecimalValue());
        m_class = dval.m_class;
        m_qexp = dval.m_qexp;
        m_coeff = dval.m_coeff;
    }

    /**
     * Creates a packed representation of <code>Decimal64</code> from the given
     * class, quantum exponent and coefficient parameters.
     * 
     * @param cls floating-point class of the number to pack
     * @param qexp the quantum exponent of the number to pack
     * @param coeff the coefficient of the number to pack
     * 
     * @see #getBits()
     */
    Decimal64(
            int cls,
            int qexp,
            long coeff)
    {
        // This constructor stores the fields as given, and the assertions in check are its only
        // validation. Callers must pass an already rounded coefficient and an in-range exponent or
        // a raw special continuation.
        assert check(cls, qexp, coeff);

        m_class = (byte)cls;
        m_qexp = (short)qexp;
        m_coeff = coeff;
    }

    //
    // Identity.
    //

    /**
     * Indicates whether this object is equal to the given object.
     * 
     * <p>
     * For this <code>Decimal64</code> value to be equal to {@code object}, it
     * must be an instance of <code>Decimal64</code> and must represent the same
     * numeric value. NaN values are considered to be equal to each other.
     * 
     * @param object object to test for equality
     * 
     * @return {@code true} if this object and the argument are equal
     *         decimal floating-point values; {@code false} otherwise
     */
    @Override
    public boolean equals(
            Object object)
    {
        if (!(object instanceof Decimal64))
            return false;

        Decimal64 dval = (Decimal64)object;
        // Two NaNs are equal here, unlike in isEqual. Everything else compares numerically, so
        // 10e-1 equals 1e0.
        return (((m_class & dval.m_class) & 4) != 0 ?
                true :
                isEqual(dval));
    }

    /**
     * Computes a hash code for this object. Numerically equal values have
     * equal hash codes, and 0 is returned for all zeros.
     * 
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
        final int cls = m_class;
        // Infinities keep their sign but drop the noncanonical bit. NaNs and noncanonical finite
        // values keep only bits 1 to 6, which yields 4 for NaN and 0 for those zeros.
        if ((cls & 7) != 0)
            return cls & ((cls & 2) != 0 ? ~1 : 0x7e);

        long d = m_coeff;
        if (d == 0)
            return 0;

        int qexp = m_qexp;
        // Scaling every coefficient to 16 digits makes numerically equal values with different
        // quanta hash alike. Example: 1e0 and 10e-1 both become 1000000000000000e-15.
        int disparity = (MAX_DIGITS - 1) - ilog10(d);
        if (disparity != 0) {
            d = scaleUp(d, disparity);
            qexp -= disparity;
        }
        return (cls ^ qexp ^ (int)d ^ (int)(d >>> 32));
    }

    //
    // Comparison.
    //

    /**
     * Compares this <code>Decimal64</code> value with the specified
     * <code>Decimal64</code> value. NaN values are ordered after all other
     * values and equal to each other.
     * 
     * @param dval <code>Decimal64</code> value to compare
     * @return 0 if {@code this == dval}; -1 if {@code this < dval}; 1 if
     *         {@code this > dval}
     */
    @Override
    public int compareTo(
            Decimal64 dval)
    {
        switch (compare(dval)) {
        case LessThan:
            return -1;
        case Equal:
            return 0;
        case GreaterThan:
            return 1;
        case Unordered:
            // Unordered means at least one operand is NaN. NaN sorts after everything else, and
            // two NaNs compare equal.
            return (!isNaN() ? -1 : (dval.isNaN() ? 0 : 1));
        }
        throw new AssertionError();
    }

    //
    // Conversion back to native numerics.
    //

    /**
     * Converts this <code>Decimal64</code> value to a correctly rounded
     * <code>float</code>.
     * 
     * @return this <code>Decimal64</code> value converted to {@code float}
     */
    @Override
    public float floatValue()
    {
        final int cls = m_class;
        long coeff = m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return Float.NaN;
            if ((cls & 2) != 0)
                return (cls >= 0 ?
                                 Float.POSITIVE_INFINITY :
                                 Float.NEGATIVE_INFINITY);
            // Noncanonical finite encodings read as zero.
            assert (cls & 7) == 1;
            coeff = 0;
        }
        if (coeff == 0)
            return (cls >= 0 ? 0.0f : -0.0f);

        final int qexp = m_qexp;
        int bits;
        // Negative exponents, and integers of 10^19 or more, take the multi-word paths. The rest
        // is formed as an integer here.
        if (qexp < 0)
            bits = floatValueNegExp(qexp, coeff);
        else if (qexp > 19 - (ilog10(coeff) + 1))
            bits = floatValuePosExp(qexp, coeff);
        else {
            // The value is an integer that fits in a long.
            if (qexp != 0) {
                if (qexp == 1)
                    coeff = (coeff << 3) + (coeff << 1);
                else
                    coeff *= s_pow10[qexp];
            }
            // Below the bound the integer is under 10^19, which is less than 2^64. The unsigned
            // shift and masks below read it correctly even when the long has turned negative.
            final int highBit = 63 - Long.numberOfLeadingZeros(coeff);
            // The leading bit lands on bit 23 and adds one to the exponent field, hence highBit -
            // 1 + 127. Example: coeff 1 gives 127 << 23, the bits of 1.0f.
            if (highBit <= 23)
                bits = ((int)coeff << 23 - highBit) + (highBit - 1 + 127 << 23);
            else {
                final int shift = highBit - 23;
                bits = (int)(coeff >>> shift) + (highBit - 1 + 127 << 23);
                final long half = 1L << shift - 1;
                // Round half even on the dropped bits. A carry out of the mantissa raises the
                // exponent field by one, as it should.
                if ((coeff & half) != 0 &&
                    ((coeff & half - 1) != 0 || (bits & 1) != 0))
                    bits++;
            }
        }
        if (cls < 0)
            bits |= 0x80000000;
        return Float.intBitsToFloat(bits);
    }

    /**
     * Converts this <code>Decimal64</code> value to a correctly rounded
     * <code>double</code>.
     * 
     * @return this <code>Decimal64</code> value converted to {@code double}
     */
    @Override
    public double doubleValue()
    {
        final int cls = m_class;
        long coeff = m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return Double.NaN;
            if ((cls & 2) != 0)
                return (cls >= 0 ?
                                 Double.POSITIVE_INFINITY :
                                 Double.NEGATIVE_INFINITY);
            assert (cls & 7) == 1;
            coeff = 0;
        }
        if (coeff == 0)
            return (cls >= 0 ? 0.0 : -0.0);

        final int qexp = m_qexp;
        long bits;
        if (qexp < 0)
            bits = doubleValueNegExp(qexp, coeff);
        else if (qexp > 19 - (ilog10(coeff) + 1))
            bits = doubleValuePosExp(qexp, coeff);
        else {
            // The value is an integer that fits in a long.
            if (qexp != 0) {
                if (qexp == 1)
                    coeff = (coeff << 3) + (coeff << 1);
                else
                    coeff *= s_pow10[qexp];
            }
            final int highBit = 63 - Long.numberOfLeadingZeros(coeff);
            // Same layout as the float case, with the leading bit on bit 52.
            if (highBit <= 52)
                bits = (coeff << 52 - highBit) + ((long)(highBit - 1 + 1023) << 52);
            else {
                final int shift = highBit - 52;
                bits = (coeff >>> shift) + ((long)(highBit - 1 + 1023) << 52);
                final long half = 1L << shift - 1;
                if ((coeff & half) != 0 &&
                    ((coeff & half - 1) != 0 || (bits & 1) != 0))
                    bits++;
            }
        }
        if (cls < 0)
            bits |= 0x8000000000000000L;
        return Double.longBitsToDouble(bits);
    }

    /**
     * Convert this <code>Decimal64</code> back into a
     * <code>Binary128</code>.
     * 
     * @return an approximate of this <code>Decimal64</code> value as a
     *         <code>Binary128</code>.
     */
    @Override
    public Binary128 binary128Value()
    {
        final int cls = m_class;
        long coeff;
        if ((cls & 7) == 0)
            coeff = m_coeff;
        else {
            if ((cls & 4) != 0)
                return Binary128.NaN;
            if ((cls & 2) != 0)
                return (cls >= 0 ?
                                 Binary128.POSITIVE_INFINITY :
                                 Binary128.NEGATIVE_INFINITY);
            assert (cls & 1) != 0;
            coeff = 0;
        }
        if (coeff == 0)
            return (cls >= 0 ?
                             Binary128.POSITIVE_ZERO :
                             Binary128.NEGATIVE_ZERO);
        BigBinary bb = new BigBinary(new int[]{(int)coeff, (int)(coeff >>> 32)});
        int qexp = m_qexp;
        if (qexp != 0)
            if (qexp > 0) {
                bb = bb.multiply(BigBinary.pow10(qexp, 226));
            }
            else {
                BigBinary bp = BigBinary.getCacheablePow10(qexp, 226);
                if (bp != null)
                    bb = bb.multiply(bp);
                else
                    bb = bb.divide(BigBinary.pow10(-qexp, 226), 226);
            }
        return Binary128.pack(cls < 0, bb);
    }

    //
    // Conversion to other decimal floating-point forms.
    //

    /**
     * Returns this <code>Decimal64</code> instance.
     * 
     * @return this <code>Decimal64</code> instance
     */
    @Override
    public Decimal64 decimal64Value()
    {
        return this;
    }

    /**
     * Returns a <code>Decimal128</code> which has this
     * <code>Decimal64</code> instance's converted value.
     * 
     * @return a <code>Decimal128</code> which has this
     *         <code>Decimal64</code> instance's converted value.
     */
    @Override
    public Decimal128 decimal128Value()
    {
        return new Decimal128(this);
    }

    //
    // Other conversions.
    //

    /**
     * Converts this <code>Decimal</code> value to a <code>BigDecimal</code>.
     * Infinities are converted to the largest finite value of the same sign.
     * 
     * @return this <code>Decimal</code> as a <code>BigDecimal</code>, or
     *         {@code null} if the value is a NaN.
     * 
     * @see BigDecimal
     */
    @Override
    public BigDecimal bigDecimalValue()
    {
        int qexp = m_qexp;
        long coeff = m_coeff;
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return null;
            else if ((cls & 2) != 0) {
                // BigDecimal has no infinity, so infinities map to plus or minus MAX_VALUE. NaN
                // maps to null.
                qexp = Qmax;
                coeff = Cmax;
            }
            else {
                assert (cls & 7) == 1;
                coeff = 0L;
            }
        }
        return BigDecimal.valueOf((cls >= 0 ? coeff : -coeff), -qexp);
    }

    /**
     * Returns a {@code BigDecimal} for finite non-zero values, or a
     * {@code Double} for zeros, infinities and NaN.
     * 
     * @return a numeric object representing the numeric value
     */
    @Override
    public Number fmtValue()
    {
        final int cls = m_class;
        long coeff;
        if ((cls & 7) == 0)
            coeff = m_coeff;
        else {
            if ((cls & 4) != 0) {
                return Double.NaN;
            }
            if ((cls & 2) != 0) {
                return (cls < 0 ?
                                Double.NEGATIVE_INFINITY :
                                Double.POSITIVE_INFINITY);
            }
            assert (cls & 7) == 1;
            coeff = 0;
        }
        // Zeros are returned as Double so that the sign of -0 survives; BigDecimal has no negative
        // zero.
        if (coeff == 0) {
            return (cls < 0 ? -0.0 : 0.0);
        }
        return BigDecimal.valueOf(cls < 0 ? -coeff : coeff, -m_qexp);
    }

    //
    // Construct canonical decimal64 values from integer and real values.
    //

    /**
     * Returns a <code>Decimal64</code> value representing {@code ivalue}.
     * 
     * @param ivalue int value
     * @return a <code>Decimal64</code> value representing {@code ivalue}
     */
    public static Decimal64 valueOf(
            int ivalue)
    {
        if (ivalue >= 0) {
            // Values from -10 to 10, plus and minus 100, and plus and minus 1000 return shared
            // instances. s_cached is indexed by the value plus 10.
            if (ivalue <= 10)
                return s_cached[10 + ivalue];
            if (ivalue == 100)
                return s_p100;
            if (ivalue == 1000)
                return s_p1000;
        }
        else {
            if (ivalue >= -10)
                return s_cached[10 + ivalue];
            if (ivalue == -100)
                return s_m100;
            if (ivalue == -1000)
                return s_m1000;
        }
        return new Decimal64(ivalue);
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code lvalue}.
     * 
     * @param lvalue long value
     * @return a <code>Decimal64</code> value representing {@code lvalue}
     */
    public static Decimal64 valueOf(
            long lvalue)
    {
        int cls;
        int qexp;
        long coeff;
        // Long.MIN_VALUE cannot be negated. Its magnitude 9223372036854775808 rounds to
        // 9223372036854776e3, because the remainder 808 is above half.
        if (lvalue == Long.MIN_VALUE) {
            cls = -128;
            qexp = 3;
            coeff = 9223372036854776L;
        }
        else {
            if (lvalue >= 0)
                cls = 0;
            else {
                cls = -128;
                lvalue = -lvalue;
            }
            // Up to 16 digits the value is exact. Longer values, which have at most 19 digits,
            // drop 1, 2 or 3 digits.
            if (lvalue < Cmax + 1) {
                qexp = 0;
                coeff = lvalue;
            }
            else {
                int cmp;
                if (lvalue < 100000000000000000L) {
                    qexp = 1;
                    coeff = lvalue / 10;
                    // cmp compares the dropped digits with half a unit: negative means below half,
                    // zero exactly half, positive above.
                    cmp = (int)(lvalue % 10) - 5;
                }
                else if (lvalue < 1000000000000000000L) {
                    qexp = 2;
                    coeff = lvalue / 100;
                    cmp = (int)(lvalue % 100) - 50;
                }
                else {
                    qexp = 3;
                    coeff = lvalue / 1000;
                    cmp = (int)(lvalue % 1000) - 500;
                }
                if (cmp > 0 || cmp == 0 && (coeff & 0x1) != 0) {
                    coeff++;
                    // Example: 99999999999999995 has remainder 5 on the odd coefficient
                    // 9999999999999999. It rounds up to 10^16 and is stored as 10^15e2.
                    if (coeff > Cmax) {
                        coeff /= 10;
                        qexp++;
                    }
                }
            }
        }
        return new Decimal64(cls, qexp, coeff);
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code fvalue}.
     * 
     * @param fvalue float value
     * @return a <code>Decimal64</code> value representing {@code fvalue}
     */
    public static Decimal64 valueOf(
            float fvalue)
    {
        int fbits = Float.floatToRawIntBits(fvalue);
        int exp = (fbits >>> 23) & 0xff;
        int mant = fbits & ((1 << 23) - 1);
        if (exp == 0xff)
            return ((mant != 0) ? NaN :
                                ((fbits < 0) ?
                                             NEGATIVE_INFINITY :
                                             POSITIVE_INFINITY));

        // The implicit leading bit is restored, so exp - 23 below is the exponent of the integer
        // mantissa. Subnormals use -126 without that bit.
        if (exp != 0) {
            mant |= (1 << 23);
            exp -= 127;
        }
        else if (mant == 0)
            return ((fbits < 0) ?
                                NEGATIVE_ZERO :
                                POSITIVE_ZERO);
        else
            exp = -126;
        return valueOf(fbits < 0, new BigBinary(exp - 23, new int[]{ mant }),
                Binary32.TRAITS);
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code dvalue}.
     * 
     * @param dvalue double value
     * @return a <code>Decimal64</code> value representing {@code dvalue}
     */
    public static Decimal64 valueOf(
            double dvalue)
    {
        long dbits = Double.doubleToRawLongBits(dvalue);
        int exp = (int)(dbits >>> 52) & 0x7ff;
        long mant = dbits & ((1L << 52) - 1);
        if (exp == 0x7ff)
            return ((mant != 0) ? NaN :
                                ((dbits < 0) ?
                                             NEGATIVE_INFINITY :
                                             POSITIVE_INFINITY));

        // Same as the float case, with 52 fraction bits.
        if (exp != 0) {
            mant |= (1L << 52);
            exp -= 1023;
        }
        else if (mant == 0)
            return ((dbits < 0) ?
                                NEGATIVE_ZERO :
                                POSITIVE_ZERO);
        else
            exp = -1022;
        return valueOf(dbits < 0, new BigBinary(exp - 52, new int[]{
            (int)mant, (int)(mant >>> 32) }), Binary64.TRAITS);
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code bvalue}.
     * 
     * @param bvalue <code>Binary16</code> value
     * @return a <code>Decimal64</code> value representing {@code bvalue}
     */
    public static Decimal64 valueOf(
            Binary16 bvalue)
    {
        short ibits = bvalue.getRawBits();
        int exp = (ibits >>> 10) & 0x1f;
        int mant = ibits & ((1 << 10) - 1);
        if (exp == 0x1f)
            return ((mant != 0) ? NaN :
                                ((ibits < 0) ?
                                             NEGATIVE_INFINITY :
                                             POSITIVE_INFINITY));

        // Same as the float case, with 10 fraction bits and bias 15.
        if (exp != 0) {
            mant |= (1 << 10);
            exp -= 15;
        }
        else if (mant == 0)
            return ((ibits < 0) ?
                                NEGATIVE_ZERO :
                                POSITIVE_ZERO);
        else
            exp = -14;
        return valueOf(ibits < 0, new BigBinary(exp - 10, new int[]{ mant }),
                Binary16.TRAITS);
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code bvalue}.
     * 
     * @param bvalue <code>Binary32</code> value
     * @return a <code>Decimal64</code> value representing {@code bvalue}
     */
    public static Decimal64 valueOf(
            Binary32 bvalue)
    {
        // Binary32 and Binary64 values go through float and double.
        return valueOf(bvalue.floatValue());
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code bvalue}.
     * 
     * @param bvalue <code>Binary64</code> value
     * @return a <code>Decimal64</code> value representing {@code bvalue}
     */
    public static Decimal64 valueOf(
            Binary64 bvalue)
    {
        return valueOf(bvalue.doubleValue());
    }

    /**
     * Returns a <code>Decimal64</code> value representing {@code bvalue}.
     * 
     * @param bvalue <code>Binary128</code> value
     * @return a <code>Decimal64</code> value representing {@code bvalue}
     */
    public static Decimal64 valueOf(
            Binary128 bvalue)
    {
        long qbits = bvalue.getMostSignificantBits();
        long lbits = bvalue.getLeastSignificantBits();
        boolean negative = (qbits < 0);
        int exp = (int)(qbits >>> 48) & 0x7fff;
        long mant = qbits & ((1L << 48) - 1);
        if (exp == 0x7fff)
            return ((mant | lbits) != 0 ? NaN :
                                        (negative ?
                                                  NEGATIVE_INFINITY :
                                                  POSITIVE_INFINITY));

        // The 112 fraction bits are the low 48 bits of qbits plus all of lbits.
        if (exp != 0) {
            mant |= (1L << 48);
            exp -= 16383;
        }
        else if ((mant | lbits) == 0)
            return (negative ?
                             NEGATIVE_ZERO :
                             POSITIVE_ZERO);
        else
            exp = -16382;
        return valueOf(negative, new BigBinary(exp - 112, new int[]{
            (int)lbits, (int)(lbits >>> 32), (int)mant, (int)(mant >>> 32) }),
                Binary128.TRAITS);
    }

    //
    // Construct a decimal64 value from a Binary value.
    //

    /**
     * Returns the <code>Decimal64</code> value nearest to the given binary
     * floating-point magnitude.
     * 
     * @param negative {@code true} if and only if the value is negative
     * @param binary magnitude of the value
     * @param traits the traits of the binary format the value comes from
     *        
     * @return a <code>Decimal64</code> value nearest to the given value
     */
    private static Decimal64 valueOf(
            boolean negative,
            BigBinary binary,
            FloatingPointTraits<?> traits)
    {
        final int[] counts = new int[3];
        final byte[] digits =
            Binary.getDecimalDigits(counts, binary, traits, 16);
        final int ndigits = counts[1];
        // counts[2] is the exponent of the first digit, so the quantum exponent, which belongs to
        // the last digit, is counts[2] - (ndigits - 1).
        int qexp = counts[2] - (ndigits - 1);
        long coeff = digits[0];
        for (int i = 1; i < ndigits; i++) {
            coeff = (coeff * 10) + digits[i];
        }
        if (coeff == 0)
            qexp = 0;
        else if (qexp <= 0) {
            if (qexp < Qmin) {
                final int dscale = Qmin - qexp;
                // A coefficient with fewer digits than are dropped is under a tenth of the
                // smallest unit, so it becomes zero at Qmin.
                if (dscale <= MAX_DIGITS &&
                    coeff >= s_pow10[dscale - 1]) {
                    coeff = scaleDown(coeff, dscale);
                }
                else
                    coeff = 0L;
                qexp = Qmin;
            }
        }
        else {
            // A positive exponent is lowered by appending zeros up to the source format's digit
            // count, capped at 16. The exponent never goes below 0.
            int disparity =
                Math.min(Math.max(Math.min(MAX_DIGITS, traits.DIGITS) -
                        ndigits, 0), qexp);
            // If the exponent still exceeds Qmax, the coefficient is padded to the full 16 digits.
            // Beyond that the value overflows to infinity.
            if (qexp - disparity > Qmax) {
                disparity = MAX_DIGITS - ndigits;
                if (qexp - disparity > Qmax) {
                    return (negative ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
                }
            }
            if (disparity != 0) {
                qexp -= disparity;
                coeff *= s_pow10[disparity];
            }
        }
        int cls = (negative ? -128 : 0);
        return new Decimal64(cls, qexp, coeff);
    }

    //
    // Construct a decimal64 value from another decimal format.
    //

    /**
     * Returns a <code>Decimal64</code> of {@code dvalue}.
     * 
     * @param dvalue Decimal128 value
     * @return a <code>Decimal64</code> of {@code dvalue}.
     */
    public static Decimal64 valueOf(
            Decimal128 dvalue)
    {
        return dvalue.decimal64Value();
    }

    //
    // Construct a canonical decimal64 value from the given unnormalized real
    // signed coefficient and quantum exponent.
    //

    /**
     * Returns a <code>Decimal64</code> with coefficient {@code coefficient}
     * and quantum exponent {@code exponent}, rounded half-even if necessary.
     * 
     * @param coefficient the coefficient
     * @param exponent a signed decimal number expressed a quantum exponent
     *        which denotes the base 10 scaling for the coefficient value
     *        
     * @return a <code>Decimal64</code> with coefficient {@code coefficient}
     */
    public static Decimal64 valueOf(
            long coefficient,
            int exponent)
    {
        // A coefficient of at most 16 digits with an in-range exponent needs no rounding.
        if (coefficient >= -Cmax && coefficient <= Cmax &&
            exponent >= Qmin && exponent <= Qmax) {
            if (coefficient >= 0)
                return new Decimal64(0, exponent, coefficient);
            else
                return new Decimal64(-128, exponent,
                        -coefficient);
        }
        // The exponent can grow by up to 3 below, and capping it keeps that addition from
        // wrapping.
        if (exponent > Integer.MAX_VALUE - 3)
            exponent = Integer.MAX_VALUE - 3;
        int cls;
        int cmp;
        // Long.MIN_VALUE has no positive counterpart. Its magnitude drops three digits to
        // 9223372036854775, and the remainder 808 is above half, so cmp is 3.
        if (coefficient == Long.MIN_VALUE) {
            cls = -128;
            cmp = 3;
            exponent += 3;
            coefficient = 9223372036854775L;
        }
        else {
            if (coefficient >= 0)
                cls = 0;
            else {
                cls = -128;
                coefficient = -coefficient;
            }
            if (coefficient <= Cmax)
                cmp = 0;
            else {
                long quo;
                if (coefficient < 100000000000000000L) {
                    quo = coefficient / 10;
                    // rem is coefficient - 10 * quo computed in int. The wrapped high bits cancel
                    // because the result is a single digit.
                    int rem = (int)coefficient - ((int)quo << 3) -
                              ((int)quo << 1);
                    cmp = (rem < 5 ?
                                   (rem == 0 ? 0 : 1) :
                           rem == 5 ? 2 : 3);
                    exponent++;
                }
                else if (coefficient < 1000000000000000000L) {
                    quo = coefficient / 100;
                    // (quo << 6) + (quo << 5) + (quo << 2) is 100 * quo, again exact in int
                    // because the difference is below 100.
                    int rem =
                        (int)coefficient - ((int)quo << 6) - ((int)quo << 5) -
                                ((int)quo << 2);
                    cmp = (rem < 50 ?
                                    (rem == 0 ? 0 : 1) :
                            rem == 50 ? 2 : 3);
                    exponent += 2;
                }
                else {
                    quo = coefficient / 1000;
                    int rem = (int)coefficient - (int)quo * 1000;
                    cmp = (rem < 500 ?
                                     (rem == 0 ? 0 : 1) :
                            rem == 500 ? 2 : 3);
                    exponent += 3;
                }
                coefficient = quo;
            }
        }
        if (exponent < Qmin) {
            int scale = Qmin - exponent;
            exponent = Qmin;
            if (scale <= MAX_DIGITS && coefficient >= s_pow10[scale - 1]) {
                long div = s_pow10[scale];
                long quo = coefficient / div;
                long rem = (coefficient - quo * div) << 1;
                coefficient = quo;
                // Digits already dropped make the result inexact. An exact half becomes above half
                // (2 | 1 = 3), and an exact zero becomes below half (0 | 1 = 1).
                cmp = (rem < div ?
                                 (rem == 0 ? 0 : 1) :
                       rem == div ? 2 : 3) | (cmp == 0 ? 0 : 1);
            }
            else {
                // A nonzero value too small to reach a tenth of the smallest unit becomes zero but
                // is still marked inexact.
                if (coefficient != 0)
                    cmp |= 1;
                coefficient = 0L;
            }
        }
        if (cmp == 3 || cmp == 2 && (coefficient & 0x1) != 0) {
            coefficient++;
            // Rounding 9999999999999999 up gives 10^16, which is stored as 10^15 at the next
            // exponent.
            if (coefficient > Cmax) {
                coefficient /= 10;
                exponent++;
            }
        }
        // An exponent above Qmax is absorbed into trailing zeros if 16 digits allow; otherwise the
        // result is infinity. A zero simply clamps to Qmax.
        if (exponent > Qmax) {
            if (coefficient == 0)
                exponent = Qmax;
            else {
                int diff = exponent - Qmax;
                if (diff < MAX_DIGITS &&
                    coefficient < s_pow10[MAX_DIGITS - diff]) {
                    exponent = Qmax;
                    coefficient = scaleUp(coefficient, diff);
                }
                else {
                    cls |= 2;
                    exponent = 0;
                    coefficient = 0;
                }
            }
        }
        return new Decimal64(cls, exponent, coefficient);
    }

    /**
     * Returns a <code>Decimal64</code> value representing
     * {@code bigDecimal}, rounded half-even if necessary.
     * 
     * @param bigDecimal <code>BigDecimal</code> value
     * 
     * @return a <code>Decimal64</code> nearest to {@code bigDecimal}, or NaN
     *         if {@code bigDecimal} is {@code null}
     * 
     * @see #bigDecimalValue()
     */
    public static Decimal64 valueOf(
            BigDecimal bigDecimal)
    {
        if (bigDecimal == null)
            return NaN;
        int scale = bigDecimal.scale();
        int exp;
        int dscale;
        // -Integer.MIN_VALUE overflows, so the exponent 2^31 is held as MAX_VALUE plus one in
        // dscale.
        if (scale == Integer.MIN_VALUE) {
            exp = Integer.MAX_VALUE;
            dscale = 1;
        }
        else {
            exp = -scale;
            // dscale counts digits dropped from the coefficient, so the true exponent is exp +
            // dscale. The checks below move dscale to the other side so the sum never wraps.
            dscale = 0;
        }
        int signum = bigDecimal.signum();
        int cls, qexp;
        long coefficient;
        if (signum == 0) {
            cls = 0;
            // BigDecimal has no negative zero. A zero keeps its exponent, clamped into range.
            qexp = Math.min(Math.max(exp, Qmin), Qmax);
            coefficient = 0L;
        }
        else {
            cls = (signum > 0 ? 0 : -128);
            BigInteger ival = bigDecimal.unscaledValue();
            int cmp;
            // Long.MIN_VALUE is excluded because negating it overflows; it takes the multi-word
            // path.
            if (ival.bitLength() < Long.SIZE &&
                (coefficient = ival.longValue()) != Long.MIN_VALUE) {
                if (cls < 0)
                    coefficient = -coefficient;
                int disparity = ilog10(coefficient) + 1 - MAX_DIGITS;
                if (disparity <= 0)
                    cmp = 0;
                else {
                    dscale += disparity;
                    long div = s_pow10[disparity];
                    long quo = coefficient / div;
                    long rem = (coefficient - quo * div) << 1;
                    coefficient = quo;
                    cmp = (rem < div ?
                                     (rem == 0 ? 0 : 1) :
                           rem == div ? 2 : 3);
                }
            }
            else {
                if (cls < 0) {
                    ival = ival.negate();
                }
                int[] coeff = MPU.newBigInt(ival);
                int disparity = MPU.ilog10(coeff) + 1 - MAX_DIGITS;
                dscale += disparity;
                int[] scale_coeff = MPU.pow10(disparity);
                int[] quotient = new int[coeff.length - scale_coeff.length + 1];
                int[] rem = new int[scale_coeff.length + 1];
                MPU.divide(quotient, rem, coeff, scale_coeff);
                coefficient =
                    ((long)quotient[1] << 32) | (quotient[0] & 0xffffffffL);
                MPU.shiftLeft(rem);
                cmp = MPU.compare(rem, scale_coeff);
                cmp = (cmp < 0 ?
                                (MPU.isZero(rem) ? 0 : 1) :
                       cmp == 0 ? 2 : 3);
            }
            // This is exp + dscale < Qmin, written without overflow.
            if (exp < Qmin - dscale) {
                int disparity = Qmin - dscale - exp;
                exp = Qmin - dscale;
                if (disparity <= MAX_DIGITS &&
                    coefficient >= s_pow10[disparity - 1]) {
                    long div = s_pow10[disparity];
                    long quo = coefficient / div;
                    long rem = (coefficient - quo * div) << 1;
                    coefficient = quo;
                    cmp = (rem < div ?
                                     (rem == 0 ? 0 : 1) :
                           rem == div ? 2 : 3) | (cmp == 0 ? 0 : 1);
                }
                else {
                    coefficient = 0L;
                    cmp = 1;
                }
            }
            if (cmp == 3 || cmp == 2 && (coefficient & 0x1) != 0) {
                coefficient++;
                if (coefficient > Cmax) {
                    coefficient /= 10;
                    dscale++;
                }
            }
            // This is exp + dscale <= Qmax, written without overflow.
            if (exp <= Qmax - dscale) {
                qexp = exp + dscale;
            }
            else {
                int disparity = exp - (Qmax - dscale);
                if (coefficient == 0)
                    qexp = Qmax;
                else if (disparity < MAX_DIGITS &&
                         coefficient < s_pow10[MAX_DIGITS - disparity]) {
                    qexp = Qmax;
                    coefficient = scaleUp(coefficient, disparity);
                }
                else {
                    cls |= 2;
                    qexp = 0;
                    coefficient = 0;
                }
            }
        }
        return new Decimal64(cls, qexp, coefficient);
    }

    /**
     * Returns a <code>Decimal64</code> value representing the given
     * unnormalized real value, which is provided as a big-endian array of
     * bytes, a signum, and an exponent parameter describing the power of 10 by
     * which the value is scaled. The value returned is the nearest decimal
     * floating-point representation for the given sign and magnitude.
     * 
     * @param signum signum of the value; if 0, {@code bytes} holds a
     *        two's complement signed value
     * @param bytes big-endian bytes of the coefficient
     * @param scale scaling factor, in the form of a power of 10, to be
     *        applied to the coefficient
     *        
     * @return a <code>Decimal64</code> value representing the given unnormalized
     *         real value
     */
    public static Decimal64 valueOf(
            int signum,
            byte[] bytes,
            int scale)
    {
        // Two's complement input, an out-of-range scale or a coefficient above Cmax take the
        // general path. Anything else is represented exactly.
        if (signum == 0 ||
            scale < Qmin ||
            scale > Qmax ||
            !isLessEqualCmax(bytes))
            return valueOf(signum, MPU.newBigInt(bytes, signum == 0), scale);
        long val = 0L;
        int len = bytes.length;
        int maxLen = 7;
        // isLessEqualCmax has proven that all bytes before the last seven are zero, and Cmax fits
        // in seven bytes.
        for (int i = Math.max(len - maxLen, 0); i < len; i++)
            val = (val << 8) | (bytes[i] & 0xff);
        return new Decimal64(signum < 0 ? -128 : 0, scale, val);
    }

    /**
     * Returns a <code>Decimal64</code> of sign {@code signum}, magnitude
     * {@code value}, and exponent {@code scale}.
     * 
     * @param signum signum of the decimal64 returned; if 0, {@code value} is
     *        a two's complement signed value
     * @param value the coefficient
     * @param scale the quantum exponent
     *        
     * @return a <code>Decimal64</code> of sign {@code signum}, magnitude
     *         {@code value}, and exponent {@code scale}
     */
    private static Decimal64 valueOf(
            int signum,
            int[] value,
            int scale)
    {
        // Signum 0 means two's complement. A value with its top bit set is negated in place before
        // its magnitude is used.
        if (signum == 0)
            if (value[value.length - 1] >= 0)
                signum = 1;
            else {
                MPU.complement(value);
                MPU.increment(value);
                signum = -1;
            }
        int cls = (signum < 0 ? -128 : 0);
        long coeff;
        int cmp;
        int disparity;
        // A negative toLong result sends the value to the multi-word path.
        if ((coeff = MPU.toLong(value)) >= 0) {
            if (coeff <= Cmax) {
                if (scale >= Qmin && scale <= Qmax)
                    return new Decimal64(cls, scale, coeff);
                disparity = 0;
                cmp = 0;
            }
            else {
                long radix;
                // Up to 19 digits, so 1, 2 or 3 are dropped to leave at most 16. Half the radix is
                // the half unit.
                if (coeff < 100000000000000000L) {
                    radix = 10;
                    disparity = 1;
                }
                else if (coeff < 1000000000000000000L) {
                    radix = 100;
                    disparity = 2;
                }
                else {
                    radix = 1000;
                    disparity = 3;
                }
                long quo = coeff / radix;
                long rem = coeff % radix;
                coeff = quo;
                long hradix = radix >>> 1;
                cmp = (rem < hradix ?
                                    (rem == 0 ? 0 : 1) :
                       rem == hradix ? 2 : 3);
            }
        }
        else {
            disparity = MPU.ilog10(value) + 1 - MAX_DIGITS;
            int[] scale_coeff = MPU.pow10(disparity);
            int[] rem = new int[scale_coeff.length];
            MPU.divide(value, rem, value, scale_coeff);
            // A set top bit in the remainder means doubling it would not fit. In that case it is
            // certainly more than half the divisor, which does fit.
            if (rem[rem.length - 1] < 0)
                cmp = 3;
            else {
                MPU.shiftLeft(rem);
                cmp = MPU.compare(rem, scale_coeff);
                cmp = (cmp < 0 ?
                                (MPU.isZero(rem) ?
                                                 0 :
                                                 1) :
                       cmp == 0 ? 2 : 3);
            }
            coeff = (((long)value[1]) << 32) | (value[0] & 0xffffffffL);
        }
        // This is scale + disparity < Qmin, written without overflow.
        if (scale < Qmin - disparity) {
            int dscale = Qmin - disparity - scale;
            // A coefficient with fewer digits than are dropped rounds to zero.
            if (dscale > MAX_DIGITS || coeff < s_pow10[dscale - 1]) {
                return new Decimal64(cls, Qmin, 0L);
            }
            long div = s_pow10[dscale];
            long quo = coeff / div;
            long rem = (coeff - quo * div) << 1;
            coeff = quo;
            cmp = (rem < div ?
                             (rem == 0 ? 0 : 1) :
                   rem == div ? 2 : 3) | (cmp == 0 ? 0 : 1);
            scale = Qmin;
            disparity = 0;
        }
        if (cmp == 3 || cmp == 2 && (coeff & 0x1) != 0) {
            coeff++;
            if (coeff > Cmax) {
                coeff /= 10;
                disparity++;
            }
        }
        if (scale > Qmax - disparity) {
            if (coeff != 0) {
                int dscale = scale - (Qmax - disparity);
                if (dscale >= MAX_DIGITS ||
                    coeff >= s_pow10[MAX_DIGITS - dscale]) {
                    return (cls >= 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY);
                }
                coeff = scaleUp(coeff, dscale);
            }
            scale = Qmax;
            disparity = 0;
        }
        return new Decimal64(cls, scale + disparity, coeff);
    }

    /**
     * Returns a <code>Decimal64</code> after conversion from the argument
     * <code>Number</code>.
     * 
     * @param number argument <code>Number</code> value
     * @return a <code>Decimal64</code> after conversion from the argument
     *         <code>Number</code>, or {@code null} if {@code number} is
     *         {@code null}
     */
    public static Decimal64 valueOf(
            Number number)
    {
        if (number == null)
            return null;
        final Class<?> ntype = number.getClass();
        // These are exact class tests, so subclasses of these types fall through to the later
        // checks.
        if (ntype == Integer.class || ntype == Short.class ||
            ntype == Byte.class) {
            return valueOf(number.intValue());
        }
        if (ntype == Double.class || ntype == Binary64.class) {
            return valueOf(number.doubleValue());
        }
        if (ntype == Long.class) {
            return valueOf(number.longValue());
        }
        if (ntype == Float.class) {
            return valueOf(number.floatValue());
        }
        if (number instanceof Decimal<?>) {
            return ((Decimal<?>)number).decimal64Value();
        }
        if (number instanceof BigDecimal) {
            return valueOf((BigDecimal)number);
        }
        final long lval = number.longValue();
        final double dval = number.doubleValue();
        // When longValue and doubleValue agree, the long path is used; otherwise the double path.
        return (lval == dval ? valueOf(lval) : valueOf(dval));
    }

    //
    // Raw traits access to the implementation.
    //

    /**
     * @return the <code>FloatingPointTraits</code> object for this class.
     */
    @Override
    public FloatingPointTraits<Decimal64> traits()
    {
        return TRAITS;
    }

    //
    // Rounding to integral-valued decimal floating-point numbers.
    //

    /**
     * Rounds this number to an integral value, with ties to even.
     * 
     * @return the nearest rounded integral value
     */
    @Override
    public Decimal64 roundHalfEven()
    {
        final int cls = m_class;
        int qexp;
        // Only finite values with a negative exponent can have a fraction. Everything else is
        // already integral and is only canonicalized.
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            // Noncanonical finite values read as zero.
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            // qexp >= -16 keeps the index within s_pow10. A coefficient below 10^(-qexp-1) is
            // under 0.1 and rounds to a zero of the same sign. Example: 25e-1 gives quotient 2 and
            // a doubled remainder equal to scale; 2 is even, so the result is 2.
            if (qexp >= -16 && coeff >= s_pow10[-qexp - 1]) {
                long scale = s_pow10[-qexp];
                long quo = coeff / scale;
                long rem = (coeff - quo * scale) << 1;
                if (rem > scale || rem == scale && (quo & 0x1) != 0)
                    quo++;
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            return (cls < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO);
        }
        return canonicalize(this);
    }

    /**
     * Rounds this number to an integral value, with ties away from zero.
     * 
     * @return the nearest rounded integral value
     */
    @Override
    public Decimal64 roundHalfUp()
    {
        final int cls = m_class;
        int qexp;
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            if (qexp >= -16 && coeff >= s_pow10[-qexp - 1]) {
                long scale = s_pow10[-qexp];
                long quo = coeff / scale;
                // Ties round away from zero, so 25e-1 gives 3.
                if ((coeff - quo * scale) << 1 >= scale)
                    quo++;
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            return (cls < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO);
        }
        return canonicalize(this);
    }

    /**
     * Rounds this number to an integral value, with ties toward zero.
     * 
     * @return the nearest rounded integral value
     */
    @Override
    public Decimal64 roundHalfDown()
    {
        final int cls = m_class;
        int qexp;
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            if (qexp >= -16 && coeff >= s_pow10[-qexp - 1]) {
                long scale = s_pow10[-qexp];
                long quo = coeff / scale;
                // Ties round toward zero, so 25e-1 gives 2 while 26e-1 gives 3.
                if ((coeff - quo * scale) << 1 > scale)
                    quo++;
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            return (cls < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO);
        }
        return canonicalize(this);
    }

    /**
     * Rounds this number to an integral value toward zero.
     * 
     * @return the rounded integral value
     */
    @Override
    public Decimal64 roundDown()
    {
        final int cls = m_class;
        int qexp;
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            // Magnitudes under 1 truncate to a zero of the same sign. At qexp -16 every
            // coefficient is under 1, since all are below 10^16.
            if (qexp > -16 && coeff >= s_pow10[-qexp]) {
                long quo = coeff / s_pow10[-qexp];
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            return (cls < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO);
        }
        return canonicalize(this);
    }

    /**
     * Rounds this number to an integral value toward positive infinity.
     * 
     * @return the rounded integral value
     */
    @Override
    public Decimal64 roundCeiling()
    {
        final int cls = m_class;
        int qexp;
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            if (qexp > -16 && coeff >= s_pow10[-qexp]) {
                long scale = s_pow10[-qexp];
                long quo = coeff / scale;
                // Positive values with a fraction go up. Negative values truncate toward zero,
                // which is their ceiling.
                if (quo * scale != coeff && cls >= 0)
                    quo++;
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            if (cls < 0)
                return NEGATIVE_ZERO;
            // A positive fraction under 1 rounds up to 1, and a negative one rounds to -0.
            return (coeff == 0 ? POSITIVE_ZERO : new Decimal64(0, 0, 1L));
        }
        return canonicalize(this);
    }

    /**
     * Rounds this number to an integral value toward negative infinity.
     * 
     * @return the rounded integral value
     */
    @Override
    public Decimal64 roundFloor()
    {
        final int cls = m_class;
        int qexp;
        if ((cls & 6) == 0 && (qexp = m_qexp) < 0) {
            long coeff = ((cls & 1) == 0 ? m_coeff : 0);
            if (qexp > -16 && coeff >= s_pow10[-qexp]) {
                long scale = s_pow10[-qexp];
                long quo = coeff / scale;
                // Negative values with a fraction move away from zero. Positive values truncate,
                // which is their floor.
                if (quo * scale != coeff && cls < 0)
                    quo++;
                assert (cls & 1) == 0;
                return new Decimal64(cls, 0, quo);
            }
            if (cls >= 0)
                return POSITIVE_ZERO;
            // A negative fraction under 1 rounds down to -1, and a positive one rounds to +0.
            return (coeff == 0 ? NEGATIVE_ZERO : new Decimal64(-128, 0, 1L));
        }
        return canonicalize(this);
    }

    //
    // Exponentwise operations.
    //

    /**
     * Returns the decimal floating-point number adjacent to this number in the
     * direction of negative infinity.
     * 
     * @return the adjacent decimal floating-point number in the direction of
     *         negative infinity
     */
    @Override
    public Decimal64 nextDown()
    {
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return canonicalize(this);
            if ((cls & 2) != 0)
                return (cls < 0 ? canonicalize(this) : MAX_VALUE);
            // Below any zero lies the smallest negative subnormal.
            assert (cls & 7) == 1;
            return new Decimal64(-128, Qmin, 1L);
        }
        int qexp = m_qexp;
        long coeff = m_coeff;
        // A 16-digit coefficient already has the smallest unit for its magnitude, so shorter ones
        // are widened first. Example: 1e0 becomes 1000000000000000e-15.
        if (coeff < 1000000000000000L) {
            int nd = ilog10(coeff) + 1;
            // A zero coefficient steps to the smallest negative subnormal.
            if (nd == 0)
                return new Decimal64(-128, Qmin, 1L);
            // Widen the coefficient to 16 digits where the exponent allows.
            int shift = Math.min(MAX_DIGITS - nd, qexp - Qmin);
            // Only at Qmin can a short coefficient not be widened. Such subnormals step by one
            // unit of 1e-398.
            if (shift == 0) {
                assert qexp == Qmin;
                return new Decimal64(cls, Qmin, coeff + (cls < 0 ? 1 : -1));
            }
            qexp -= shift;
            coeff *= s_pow10[shift];
        }
        long next;
        if (cls < 0) {
            // Moving away from zero, a carry to 10^16 becomes 10^15 at the next exponent, or
            // -Infinity past Qmax.
            if ((next = coeff + 1) == Cmax + 1) {
                if (++qexp == Qmax + 1)
                    return NEGATIVE_INFINITY;
                next = 1000000000000000L;
            }
        }
        else if ((next = coeff - 1) < 1000000000000000L && qexp > Qmin) {
            // Moving toward zero, a drop below 16 digits gains a digit. Example:
            // 1000000000000000e-15 minus one unit is 9999999999999999e-16.
            qexp--;
            next = next * 10 + 9;
        }
        return new Decimal64(cls, qexp, next);
    }

    /**
     * Returns the decimal floating-point number adjacent to this number in the
     * direction of positive infinity.
     * 
     * @return the adjacent decimal floating-point number in the direction of
     *         positive infinity
     */
    @Override
    public Decimal64 nextUp()
    {
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return canonicalize(this);
            if ((cls & 2) != 0)
                return (cls >= 0 ? canonicalize(this) :
                                 new Decimal64(-128, Qmax, Cmax));
            assert (cls & 7) == 1;
            // Above any zero lies MIN_VALUE.
            return MIN_VALUE;
        }
        int qexp = m_qexp;
        long coeff = m_coeff;
        if (coeff < 1000000000000000L) {
            int nd = ilog10(coeff) + 1;
            if (nd == 0)
                return MIN_VALUE;
            // Widen the coefficient to 16 digits where the exponent allows.
            int shift = Math.min(MAX_DIGITS - nd, qexp - Qmin);
            if (shift == 0) {
                assert qexp == Qmin;
                return new Decimal64(cls, Qmin, coeff + (cls >= 0 ? 1 : -1));
            }
            qexp -= shift;
            coeff *= s_pow10[shift];
        }
        long next;
        if (cls >= 0) {
            // Moving away from zero, a carry to 10^16 becomes 10^15 at the next exponent, or
            // +Infinity past Qmax.
            if ((next = coeff + 1) == Cmax + 1) {
                if (++qexp == Qmax + 1)
                    return POSITIVE_INFINITY;
                next = 1000000000000000L;
            }
        }
        else if ((next = coeff - 1) < 1000000000000000L && qexp > Qmin) {
            // Moving toward zero, a drop below 16 digits gains a trailing 9 at the next lower
            // exponent.
            qexp--;
            next = next * 10 + 9;
        }
        return new Decimal64(cls, qexp, next);
    }

    /**
     * Returns the IEEE 754 remainder of this number divided by {@code y}.
     * 
     * @param y the divisor
     * @return the remainder operation on this number
     */
    @Override
    public Decimal64 remainder(
            Decimal64 y)
    {
        int xcls = m_class;
        int ycls = y.m_class;
        int cls = xcls | ycls;
        short xqexp = m_qexp, yqexp = y.m_qexp;
        int qexp = Math.min(xqexp, yqexp);
        long xcoeff = m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 7) == 0) {
            if (ycoeff == 0)
                return NaN;
            // Reducing modulo 2 * y keeps the parity of the integer quotient, and that parity
            // decides ties. Example: x = 2.5, y = 1 leaves 0.5 (quotient 2, even). x = 1.5 leaves
            // 1.5 > 0.5, which becomes 0.5 and then -0.5 (quotient 2).
            long rem = modulo(xqexp, xcoeff, yqexp, (ycoeff << 1), qexp);
            if (rem != 0) {
                // rem is at exponent qexp, so y is brought down to the same quantum before the
                // comparisons.
                if (yqexp > qexp) {
                    int diff = yqexp - qexp;
                    if (diff <= MAX_DIGITS && ycoeff < s_pow10[MAX_DIGITS - diff + 1])
                        ycoeff = scaleUp(ycoeff, diff);
                    else
                        ycoeff = 100000000000000000L;
                }
                if (rem << 1 > ycoeff) {
                    rem -= ycoeff;
                    if (rem << 1 >= ycoeff)
                        rem -= ycoeff;
                    if (rem < 0) {
                        rem = -rem;
                        // XOR with 0xffffff80 flips bit 7 together with the sign-extension bits,
                        // so cls < 0 stays a valid sign test.
                        xcls ^= 0xffffff80;
                    }
                }
            }
            return new Decimal64(xcls, qexp, rem);
        }
        // NaN operands propagate, with this one preferred.
        if ((cls & 4) != 0)
            return canonicalize((xcls & 4) != 0 ? this : y);
        if ((xcls & 2) != 0)
            return NaN;
        if ((ycls & 2) != 0)
            return canonicalize(this);
        // What remains is a noncanonical zero. A zero x with a nonzero y gives a zero with x's
        // sign; a zero y gives NaN.
        if ((ycls & 1) == 0 && ycoeff != 0) {
            assert (xcls & 1) != 0;
            return new Decimal64(xcls & ~1, qexp, 0);
        }
        return NaN;
    }

    /**
     * Returns the remainder of this number divided by {@code y}, truncating
     * the quotient.
     * 
     * @param y the divisor
     * @return the modulo operation on this number
     * 
     * @see #remainder(Decimal64)
     */
    @Override
    public Decimal64 modulo(
            Decimal64 y)
    {
        final int xcls = m_class;
        final int ycls = y.m_class;
        int cls = xcls | ycls;
        short xqexp = m_qexp, yqexp = y.m_qexp;
        int qexp = Math.min(xqexp, yqexp);
        long xcoeff = m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 7) == 0) {
            if (ycoeff == 0)
                return NaN;
            // The quotient is truncated, so the remainder keeps the sign of x and needs no
            // adjustment.
            long rem = modulo(xqexp, xcoeff, yqexp, ycoeff, qexp);
            return new Decimal64(xcls, qexp, rem);
        }
        if ((cls & 4) != 0)
            return canonicalize((xcls & 4) != 0 ? this : y);
        if ((xcls & 2) != 0)
            return NaN;
        if ((ycls & 2) != 0)
            return canonicalize(this);
        if ((ycls & 1) == 0 && ycoeff != 0) {
            assert (xcls & 1) != 0;
            return new Decimal64(xcls & ~1, qexp, 0);
        }
        return NaN;
    }

    /**
     * Returns the minNum operation on this number.
     * 
     * @param y the other operand
     * @return the minNum operation on this number
     */
    @Override
    public Decimal64 minNum(
            Decimal64 y)
    {
        final int xcls = m_class;
        final int ycls = y.m_class;
        int cls = xcls | ycls;
        // A number wins over a NaN. With two NaNs, this one is returned.
        if ((cls & 4) != 0) {
            return canonicalize(((ycls & 4) == 0) ? y : this);
        }
        // With opposite signs the negative operand is smaller, so -0 is chosen over +0.
        if ((xcls ^ ycls) < 0) {
            return canonicalize((xcls < 0) ? this : y);
        }
        long xcoeff = this.m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 3) != 0) {
            if ((cls & 2) != 0) {
                // Both negative: an infinity is the smaller one. Both positive: the finite one is.
                if (xcls < 0)
                    return canonicalize(((xcls & 2) != 0) ? this : y);
                return canonicalize(((ycls & 2) == 0) ? y : this);
            }
            if ((xcls & 1) != 0)
                xcoeff = 0;
            if ((ycls & 1) != 0)
                ycoeff = 0;
        }
        short xqexp = m_qexp;
        short yqexp = y.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int disparity = xqexp - yqexp;
            if (disparity != 0) {
                int xmag = xqexp + ilog10(xcoeff);
                int ymag = yqexp + ilog10(ycoeff);
                if (xmag != ymag) {
                    // Both operands share the sign in xcls, so the XOR flips the magnitude
                    // comparison for negatives. It parses as (xmag - ymag) ^ xcls.
                    return canonicalize((xmag - ymag ^ xcls) < 0 ? this : y);
                }
                if (disparity < 0)
                    ycoeff = scaleUp(ycoeff, -disparity);
                else
                    xcoeff = scaleUp(xcoeff, disparity);
            }
        }
        // Numerically equal values return this, whatever their quanta.
        if (xcoeff == ycoeff)
            return canonicalize(this);
        return canonicalize((xcoeff - ycoeff ^ xcls) < 0 ? this : y);
    }

    /**
     * Returns the maxNum operation on this number.
     * 
     * @param y the other operand
     * @return the maxNum operation on this number
     */
    @Override
    public Decimal64 maxNum(
            Decimal64 y)
    {
        final int xcls = m_class;
        final int ycls = y.m_class;
        int cls = xcls | ycls;
        if ((cls & 4) != 0) {
            return canonicalize(((ycls & 4) == 0) ? y : this);
        }
        // With opposite signs the nonnegative operand is larger, so +0 is chosen over -0.
        if ((xcls ^ ycls) < 0) {
            return canonicalize((xcls >= 0) ? this : y);
        }
        long xcoeff = this.m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 3) != 0) {
            if ((cls & 2) != 0) {
                if (xcls >= 0)
                    return canonicalize(((xcls & 2) != 0) ? this : y);
                return canonicalize(((ycls & 2) == 0) ? y : this);
            }
            if ((xcls & 1) != 0)
                xcoeff = 0;
            if ((ycls & 1) != 0)
                ycoeff = 0;
        }
        short xqexp = m_qexp;
        short yqexp = y.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int disparity = xqexp - yqexp;
            if (disparity != 0) {
                int xmag = xqexp + ilog10(xcoeff);
                int ymag = yqexp + ilog10(ycoeff);
                if (xmag != ymag) {
                    return canonicalize((xmag - ymag ^ xcls) >= 0 ? this : y);
                }
                if (disparity < 0)
                    ycoeff = scaleUp(ycoeff, -disparity);
                else
                    xcoeff = scaleUp(xcoeff, disparity);
            }
        }
        if (xcoeff == ycoeff)
            return canonicalize(this);
        // As in minNum, the XOR with the shared sign reverses the order for negatives.
        return canonicalize((xcoeff - ycoeff ^ xcls) >= 0 ? this : y);
    }

    /**
     * Returns the minimum magnitude operation on this number.
     * 
     * @param y the other operand
     * @return the minimum magnitude operation on this number
     */
    @Override
    public Decimal64 minNumMag(
            Decimal64 y)
    {
        final int xcls = m_class;
        final int ycls = y.m_class;
        int cls = xcls | ycls;
        if ((cls & 4) != 0) {
            return canonicalize(((ycls & 4) == 0) ? y : this);
        }
        long xcoeff = this.m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 3) != 0) {
            if ((cls & 2) != 0) {
                if ((xcls & ycls & 2) != 0) {
                    return canonicalize((ycls < 0 && xcls >= 0) ? y : this);
                }
                return canonicalize(((xcls & 2) == 0) ? this : y);
            }
            if ((xcls & 1) != 0)
                xcoeff = 0;
            if ((ycls & 1) != 0)
                ycoeff = 0;
        }
        short xqexp = m_qexp;
        short yqexp = y.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int disparity = xqexp - yqexp;
            if (disparity != 0) {
                int xmag = xqexp + ilog10(xcoeff);
                int ymag = yqexp + ilog10(ycoeff);
                if (xmag != ymag) {
                    return canonicalize(xmag < ymag ? this : y);
                }
                if (disparity < 0)
                    ycoeff = scaleUp(ycoeff, -disparity);
                else
                    xcoeff = scaleUp(xcoeff, disparity);
            }
        }
        if (xcoeff != ycoeff) {
            return canonicalize((xcoeff < ycoeff) ?
                                                  this :
                                                  y);
        }
        // Equal magnitudes prefer the negative operand.
        return canonicalize((ycls < 0 && xcls >= 0) ?
                                                    y :
                                                    this);
    }

    /**
     * Returns the maxNumMag operation on this number.
     * 
     * @param y the other operand
     * @return the maxNumMag operation on this number
     */
    @Override
    public Decimal64 maxNumMag(
            Decimal64 y)
    {
        final int xcls = m_class;
        final int ycls = y.m_class;
        int cls = xcls | ycls;
        if ((cls & 4) != 0) {
            return canonicalize(((ycls & 4) == 0) ? y : this);
        }
        long xcoeff = this.m_coeff;
        long ycoeff = y.m_coeff;
        if ((cls & 3) != 0) {
            if ((cls & 2) != 0) {
                if ((xcls & ycls & 2) != 0) {
                    return canonicalize((xcls < 0 && ycls >= 0) ? y : this);
                }
                return canonicalize((xcls & 2) != 0 ?
                                                    this :
                                                    y);
            }
            if ((xcls & 1) != 0)
                xcoeff = 0;
            if ((ycls & 1) != 0)
                ycoeff = 0;
        }
        short xqexp = m_qexp;
        short yqexp = y.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int disparity = xqexp - yqexp;
            if (disparity != 0) {
                int xmag = xqexp + ilog10(xcoeff);
                int ymag = yqexp + ilog10(ycoeff);
                if (xmag != ymag) {
                    return canonicalize(xmag > ymag ? this : y);
                }
                if (disparity < 0)
                    ycoeff = scaleUp(ycoeff, -disparity);
                else
                    xcoeff = scaleUp(xcoeff, disparity);
            }
        }
        if (xcoeff != ycoeff) {
            return canonicalize((xcoeff > ycoeff) ?
                                                  this :
                                                  y);
        }
        // Equal magnitudes prefer the nonnegative operand.
        return canonicalize((xcls < 0 && ycls >= 0) ?
                                                    y :
                                                    this);
    }

    /**
     * Returns the quantum exponent of this number as an {@code int}. For
     * infinities and NaN this value is {@code Integer.MIN_VALUE}.
     * 
     * @return the quantum exponent of this number
     * 
     * @see #coefficient()
     */
    @Override
    public int quantexp()
    {
        return ((m_class & 6) != 0) ? Integer.MIN_VALUE :
                                    m_qexp;
    }

    /**
     * Returns the coefficient of this number, or -1 for infinities and NaN.
     * 
     * @return the coefficient of this number
     * 
     * @see #quantexp()
     */
    public long coefficient()
    {
        return ((m_class & 6) != 0) ? -1 :
                                    m_coeff;
    }

    /**
     * Returns this number rounded half-even to the quantum exponent of
     * {@code y}, or NaN if the coefficient would not fit.
     * 
     * @param y number whose quantum exponent is used
     * @return this number with the quantum exponent of {@code y}
     */
    @Override
    public Decimal64 quantize(
            Decimal64 y)
    {
        int cls = m_class;
        final int ycls = y.m_class;
        int both = cls | ycls;
        long xcoeff;
        if ((both & 7) == 0) {
            xcoeff = this.m_coeff;
        }
        else {
            if ((both & 4) != 0)
                return canonicalize((cls & 4) != 0 ? this : y);

            // An infinity quantizes only to an infinity. Mixing an infinity with a finite value
            // gives NaN.
            if ((both & 2) != 0)
                return ((cls & ycls & 2) != 0 ?
                                               canonicalize(this) :
                                               NaN);

            if ((cls & 1) == 0)
                xcoeff = this.m_coeff;
            else
                xcoeff = 0L;
            cls &= ~1;
        }
        short qexp = y.m_qexp;
        // disparity is the target exponent minus the current one.
        int disparity = qexp - m_qexp;
        if (disparity == 0)
            return canonicalize(this);
        if (xcoeff == 0)
            return new Decimal64(cls, qexp, 0);
        // A negative disparity adds zeros and gives NaN past 16 digits; for example, 123 at
        // exponent -14 would need 17. A positive disparity drops digits, and a coefficient below
        // 10^(disparity-1) rounds to zero.
        if (disparity < 0) {
            disparity = -disparity;
            if (disparity >= MAX_DIGITS ||
                xcoeff >= s_pow10[MAX_DIGITS - disparity])
                return NaN;
            xcoeff = scaleUp(xcoeff, disparity);
        }
        else
            // disparity > 0
            xcoeff =
                (disparity <= MAX_DIGITS &&
                        xcoeff >= s_pow10[disparity - 1] ?
                                                         scaleDown(xcoeff, disparity) :
                        0);
        return new Decimal64(cls, qexp, xcoeff);
    }

    /**
     * Returns this number with its quantum exponent moved as close to
     * {@code expHint} as possible without changing its value.
     * 
     * @param expHint the desired quantum exponent
     * @return the normalize operation on this number
     */
    @Override
    public Decimal64 normalize(
            int expHint)
    {
        // The hint is clamped so the target exponent is representable.
        expHint = expHint < Qmin ?
                                 Qmin :
                (expHint > Qmax ? Qmax : expHint);
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 6) != 0)
                return canonicalize(this);
            assert (cls & 1) != 0;
            // A noncanonical zero becomes a canonical zero at the target exponent.
            return new Decimal64(cls & ~1, expHint, 0);
        }
        int disparity = expHint - m_qexp;
        if (disparity == 0)
            return this;
        long coeff = m_coeff;
        if (coeff == 0)
            return new Decimal64(cls, expHint, 0);
        // Count the number of significant digits.
        int ndigits = ilog10(coeff) + 1;
        int qexp;
        if (disparity < 0) {
            int room = MAX_DIGITS - ndigits;
            // A coefficient that already has 16 digits leaves no room to lower the exponent.
            if (room == 0)
                return this;
            int shift = Math.min(room, -disparity);
            coeff = scaleUp(coeff, shift);
            qexp = m_qexp - shift;
        }
        else { // disparity > 0
            // At least one digit is kept, and at most disparity zeros are stripped. Since 15 = 8 +
            // 4 + 2 + 1, the binary steps cover any count. Example: 1200e0 toward exponent 5
            // strips two zeros and gives 12e2.
            disparity = Math.min(disparity, ndigits - 1);
            int idisparity = disparity;
            if (disparity >= 8 && coeff % 100000000 == 0) {
                coeff /= 100000000;
                disparity -= 8;
            }
            if (disparity >= 4 && coeff % 10000 == 0) {
                coeff /= 10000;
                disparity -= 4;
            }
            if (disparity >= 2 && coeff % 100 == 0) {
                coeff /= 100;
                disparity -= 2;
            }
            if (disparity >= 1 && coeff % 10 == 0) {
                coeff /= 10;
                disparity -= 1;
            }
            // When no trailing zero could go, this is returned unchanged.
            if (disparity == idisparity)
                return this;
            qexp = m_qexp + (idisparity - disparity);
        }
        return new Decimal64(cls, qexp, coeff);
    }

    /**
     * Returns this number multiplied by 10 to the power {@code n}.
     * 
     * @param n the power of 10
     * @return the ScaleB operation on this number.
     */
    @Override
    public Decimal64 scaleB(
            int n)
    {
        if (n == 0)
            return canonicalize(this);
        int qexp;
        long coeff;
        int cls = m_class;
        if ((cls & 7) == 0)
            coeff = this.m_coeff;
        else {
            if ((cls & 4) != 0)
                return canonicalize(this);

            if ((cls & 2) != 0)
                return canonicalize(this);

            assert (cls & 7) == 1;
            cls &= ~1;
            coeff = 0L;
        }
        if (n > 0) {
            // Any step beyond 783 (Qmax - Qmin + 16) overflows every nonzero value anyway, so
            // clamping n keeps the sum from wrapping.
            if ((qexp = m_qexp + Math.min(n, Qmax - Qmin + MAX_DIGITS)) > Qmax) {
                if (coeff != 0) {
                    int over = qexp - Qmax;
                    // The excess exponent moves into trailing zeros while 16 digits allow;
                    // otherwise the result is an infinity of the same sign. A zero simply clamps
                    // to Qmax.
                    if (over >= MAX_DIGITS ||
                        coeff >= s_pow10[MAX_DIGITS - over])
                        return (cls >= 0 ? POSITIVE_INFINITY :
                                         NEGATIVE_INFINITY);
                    coeff = scaleUp(coeff, over);
                }
                qexp = Qmax;
            }
        }
        else if ((qexp = m_qexp + Math.max(n, Qmin - Qmax - (MAX_DIGITS + 1))) < Qmin) {
            // -784 bounds the downward step the same way. Values pushed below Qmin are scaled down
            // to Qmin, or become zero when the coefficient is too short.
            int under = Qmin - qexp;
            if (under <= MAX_DIGITS && coeff >= s_pow10[under - 1])
                coeff = scaleDown(coeff, under);
            else {
                coeff = 0;
            }
            qexp = Qmin;
        }
        return new Decimal64(cls, qexp, coeff);
    }

    /**
     * Returns the exponent of the most significant digit of this number.
     * 
     * @return the LogB operation on this number.
     */
    @Override
    public int logB()
    {
        long coeff;
        final int cls = m_class;
        if ((cls & 7) == 0) {
            // This is the exponent of the leading digit: 123e-2 gives 0.
            if ((coeff = m_coeff) != 0)
                return (m_qexp + ilog10(coeff));
        }
        else {
            // NaN, infinity and zero give MAX_VALUE, MAX_VALUE - 1 and MIN_VALUE respectively.
            if ((cls & 4) != 0)
                return Integer.MAX_VALUE;
            else if ((cls & 2) != 0)
                return Integer.MAX_VALUE - 1;
            assert (cls & 7) == 1;
        }
        return Integer.MIN_VALUE;
    }

    //
    // Arithmetic operations with integer and real decimal floating-point
    // operands.
    //

    /**
     * Returns the arithmetic sum of the values of this number and
     * {@code addend}.
     * 
     * @param addend <code>Decimal64</code> operand
     *        
     * @return the arithmetic sum of the values this number and {@code addend}.
     * 
     * @see #add(Decimal128)
     */
    @Override
    public Decimal64 add(
            Decimal64 addend)
    {
        return addSub(this, addend, false);
    }

    /**
     * Returns the arithmetic sum of the values of this number and
     * {@code addend}.
     * 
     * @param addend numerical value to be added to this number
     * 
     * @return {@code this + addend}
     * 
     * @see #add(Decimal64)
     */
    public Decimal128 add(
            Decimal128 addend)
    {
        // The operand is widened first, so the mixed operation runs and rounds in Decimal128.
        return new Decimal128(this).add(addend);
    }

    /**
     * Returns the arithmetic difference of the values of this and
     * {@code subtrahend} number.
     * 
     * @param subtrahend the number to subtract
     *        
     * @return the arithmetic difference of the values of this and
     *         {@code subtrahend} number
     * 
     * @see #subtract(Decimal128)
     */
    @Override
    public Decimal64 subtract(
            Decimal64 subtrahend)
    {
        return addSub(this, subtrahend, true);
    }

    /**
     * Returns the arithmetic difference of the values of this and
     * {@code subtrahend} number.
     * 
     * @param subtrahend the number to subtract
     *        
     * @return the arithmetic difference of the values of this and
     *         {@code subtrahend} number
     * 
     * @see #subtract(Decimal64)
     */
    public Decimal128 subtract(
            Decimal128 subtrahend)
    {
        return new Decimal128(this).subtract(subtrahend);
    }

    /**
     * Returns the arithmetic product of the values of this number and
     * {@code multiplicand}.
     * 
     * @param multiplicand the other factor
     *        
     * @return the arithmetic product of the values of this number and
     *         {@code multiplicand}
     */
    @Override
    public Decimal64 multiply(
            Decimal64 multiplicand)
    {
        int xcls = m_class;
        int ycls = multiplicand.m_class;
        int cls = xcls | ycls;
        long xcoeff = m_coeff;
        long ycoeff = multiplicand.m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return canonicalize((xcls & 4) != 0 ? this :
                                                    multiplicand);
            if ((xcls & 1) != 0) {
                xcoeff = 0;
                xcls &= ~1;
            }
            if ((ycls & 1) != 0) {
                ycoeff = 0;
                ycls &= ~1;
            }
            if ((cls & 2) != 0) {
                // Infinity times zero is NaN. Otherwise the result is an infinity whose sign is
                // the XOR of the operand signs.
                if (((xcls & 2) == 0 && xcoeff == 0) ||
                    ((ycls & 2) == 0 && ycoeff == 0))
                    return NaN;
                return ((xcls ^ ycls) >= 0 ? POSITIVE_INFINITY :
                                           NEGATIVE_INFINITY);
            }
        }
        // Both classes are now 0 or -128 as ints, so their XOR is the product's sign.
        int sign = xcls ^ ycls;
        int qexp = m_qexp + multiplicand.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            long zcoeff;
            int roundInfo;
            // Bit lengths that sum to less than 64 keep the product below 2^63. Two 16-digit
            // coefficients have up to 54 bits each and take the multi-word path.
            if (Long.SIZE - Long.numberOfLeadingZeros(xcoeff) +
                (Long.SIZE - Long.numberOfLeadingZeros(ycoeff)) < Long.SIZE) {
                // The product fits in a long.
                zcoeff = xcoeff * ycoeff;
                if (zcoeff <= Cmax)
                    roundInfo = 0;
                else {
                    int half;
                    long quo;
                    int rem;
                    // The product has at most 19 digits here, so 1, 2 or 3 are dropped and
                    // compared with half a unit.
                    if (zcoeff < 100000000000000000L) {
                        half = 5;
                        qexp++;
                        quo = zcoeff / 10;
                        int iquo = (int)quo;
                        rem = (int)zcoeff - ((iquo << 3) + (iquo << 1));
                    }
                    else if (zcoeff < 1000000000000000000L) {
                        half = 50;
                        qexp += 2;
                        quo = zcoeff / 100;
                        rem = (int)zcoeff - (int)quo * 100;
                    }
                    else {
                        half = 500;
                        qexp += 3;
                        quo = zcoeff / 1000;
                        rem = (int)zcoeff - (int)quo * 1000;
                    }
                    zcoeff = quo;
                    roundInfo = (rem < half ?
                                            (rem == 0 ? 0 : 1) :
                                 rem == half ? 2 : 3);
                }
            }
            else {
                int[] xfactor = new int[]{ (int)xcoeff, (int)(xcoeff >>> 32) };
                int[] yfactor = new int[]{ (int)ycoeff, (int)(ycoeff >>> 32) };
                int[] product = new int[4];
                MPU.multiply(product, xfactor, yfactor);
                // The product has up to 32 digits, and shiftCnt digits are divided off to leave
                // 16.
                int shiftCnt = MPU.ilog10(product) + 1 - MAX_DIGITS;
                int[] scales = MPU.pow10(shiftCnt);
                int[] rem = new int[scales.length];
                MPU.divide(product, rem, product, scales);
                qexp += shiftCnt;
                // A set top bit in the remainder means its double exceeds the divisor.
                if (rem[rem.length - 1] < 0)
                    roundInfo = 3;
                else {
                    MPU.shiftLeft(rem);
                    int cmp = MPU.compare(rem, scales);
                    if (cmp < 0)
                        roundInfo = MPU.isZero(rem) ? 0 : 1;
                    else
                        roundInfo = (cmp == 0 ? 2 : 3);
                }
                zcoeff =
                    (((long)product[1]) << 32) | (product[0] & 0xffffffffL);
            }
            // Below Qmin, more digits are dropped, and the earlier rounding state is merged as
            // sticky.
            if (qexp < Qmin) {
                int shiftCnt = Qmin - qexp;
                qexp = Qmin;
                if (shiftCnt <= MAX_DIGITS && zcoeff >= s_pow10[shiftCnt - 1]) {
                    long div = s_pow10[shiftCnt];
                    long quo = zcoeff / div;
                    long rem = (zcoeff - quo * div) << 1;
                    zcoeff = quo;
                    roundInfo = (rem < div ?
                                           (rem == 0 ? 0 : 1) :
                                 rem == div ? 2 : 3) | (roundInfo == 0 ? 0 : 1);
                }
                else {
                    zcoeff = 0;
                    roundInfo = 1;
                }
            }
            if (roundInfo == 3 || roundInfo == 2 && (zcoeff & 0x1) != 0) {
                zcoeff++;
                if (zcoeff > Cmax) {
                    zcoeff /= 10;
                    qexp++;
                }
            }
            if (qexp > Qmax) {
                int shiftCnt = qexp - Qmax;
                if (shiftCnt >= MAX_DIGITS || zcoeff >= s_pow10[MAX_DIGITS - shiftCnt])
                    return (sign >= 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY);
                qexp = Qmax;
                zcoeff = scaleUp(zcoeff, shiftCnt);
            }
            return new Decimal64(sign, qexp, zcoeff);
        }
        // A zero product keeps the sum of the exponents, clamped into range.
        return new Decimal64(sign, Math.min(Math.max(qexp, Qmin), Qmax), 0L);
    }

    /**
     * Returns the arithmetic product of the values of this number and
     * {@code multiplicand}.
     * 
     * @param multiplicand the other factor
     *        
     * @return the arithmetic product of the values of this number and
     *         {@code multiplicand}
     */
    public Decimal128 multiply(
            Decimal128 multiplicand)
    {
        return new Decimal128(this).multiply(multiplicand);
    }

    /**
     * Returns the arithmetic quotient of the values of this number and
     * {@code divisor}.
     * 
     * @param divisor the divisor
     *        
     * @return the arithmetic quotient of the values of this number and
     *         {@code divisor}
     */
    @Override
    public Decimal64 divide(
            Decimal64 divisor)
    {
        int xcls = m_class;
        int ycls = divisor.m_class;
        int cls = xcls | ycls;
        // Only the sign bits of the XOR are kept.
        final int sign = (xcls ^ ycls) & ~0x7f;
        long xcoeff = this.m_coeff;
        long ycoeff = divisor.m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return canonicalize((xcls & 4) != 0 ? this :
                                                    divisor);
            if ((xcls & 1) != 0) {
                xcoeff = 0;
                xcls &= ~1;
            }
            if ((ycls & 1) != 0) {
                ycoeff = 0;
                ycls &= ~1;
            }
            if ((cls & 2) != 0) {
                // Infinity divided by infinity is NaN.
                if ((xcls & ycls & 2) != 0)
                    return NaN;
                if ((xcls & 2) != 0)
                    return (sign >= 0 ? POSITIVE_INFINITY :
                                      NEGATIVE_INFINITY);
                // A finite value divided by an infinity is a zero at Qmin.
                return new Decimal64(sign, Qmin, 0);
            }
        }
        int qexp = m_qexp - divisor.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int xdigits = ilog10(xcoeff) + 1;
            int ydigits = ilog10(ycoeff) + 1;
            int scale = 0;
            // Make the dividend at least as long as the divisor.
            if (xdigits < ydigits) {
                int up = ydigits - xdigits;
                xcoeff = scaleUp(xcoeff, up);
                scale = up;
                xdigits += up;
            }
            int[] xfactor = new int[]{ (int)xcoeff, (int)(xcoeff >>> 32), 0, 0 };
            // Scale the dividend so that the quotient has 16 digits.
            int qdigits = xdigits - ydigits + 1;
            // up lies in 1..15 here, within the range mulByPow10 accepts.
            if (MAX_DIGITS != qdigits) {
                int up = MAX_DIGITS - qdigits;
                mulByPow10(xfactor, up);
                scale += up;
            }
            int[] yfactor = new int[]{ (int)ycoeff, (int)(ycoeff >>> 32) };
            int[] rem = new int[2];
            MPU.divide(xfactor, rem, xfactor, yfactor);
            long quo = (((long)xfactor[1]) << 32) | (xfactor[0] & 0xffffffffL);
            long lrem = (((long)rem[1]) << 32) | (rem[0] & 0xffffffffL);
            // The scaling aims at 16 quotient digits but can fall one short. When the division is
            // inexact, one more long-division step restores the 16th digit.
            if (lrem != 0 && ilog10(quo) + 1 == MAX_DIGITS - 1) {
                // Produce one more quotient digit.
                long rem10 = (lrem << 3) + (lrem << 1);
                long digit = rem10 / ycoeff;
                lrem = rem10 - digit * ycoeff;
                quo = (quo << 3) + (quo << 1) + digit;
                scale++;
            }
            int roundInfo;
            if (lrem != 0) {
                // The doubled remainder compared with the divisor gives the rounding code.
                long cmp = (lrem << 1) - ycoeff;
                roundInfo = (cmp == 0 ? 2 : cmp < 0 ? 1 : 3);
            }
            else {
                // Exact quotient: drop trailing zeros introduced by scaling.
                if (scale > 0) {
                    // Example: 1/4 gives 10^15 / 4 = 250000000000000 exactly. Thirteen zeros are
                    // stripped (the limit is scale 15), which gives 25e-2.
                    int ntz = Math.min(scale, numberOfTrailingDecimalZeros(quo));
                    quo /= s_pow10[ntz];
                    scale -= ntz;
                }
                roundInfo = 0;
            }
            int rqexp = qexp - scale;
            if (rqexp < Qmin) {
                int shiftCnt = Qmin - rqexp;
                rqexp = Qmin;
                if (shiftCnt <= MAX_DIGITS && quo >= s_pow10[shiftCnt - 1]) {
                    long div = s_pow10[shiftCnt];
                    long q = quo / div;
                    long r = (quo - q * div) << 1;
                    quo = q;
                    roundInfo = (r < div ?
                                         (r == 0 ? 0 : 1) :
                                 r == div ? 2 : 3) | (roundInfo == 0 ? 0 : 1);
                }
                else {
                    quo = 0;
                    roundInfo = 1;
                }
            }
            if (roundInfo == 3 || roundInfo == 2 && (quo & 0x1) != 0) {
                quo++;
                if (quo > Cmax) {
                    quo /= 10;
                    rqexp++;
                }
            }
            if (rqexp > Qmax) {
                int shiftCnt = rqexp - Qmax;
                if (shiftCnt >= MAX_DIGITS || quo >= s_pow10[MAX_DIGITS - shiftCnt])
                    return (sign >= 0 ? POSITIVE_INFINITY :
                                      NEGATIVE_INFINITY);
                rqexp -= shiftCnt;
                quo = scaleUp(quo, shiftCnt);
            }
            return new Decimal64(sign, rqexp, quo);
        }
        // 0/0 is NaN. 0/y is a zero with the difference of the exponents, clamped. x/0 is an
        // infinity.
        if ((xcoeff | ycoeff) == 0)
            return NaN;
        if (xcoeff == 0)
            return new Decimal64(sign, Math.min(Math.max(qexp, Qmin), Qmax),
                    0L);
        return (sign >= 0 ? POSITIVE_INFINITY :
                          NEGATIVE_INFINITY);
    }

    /**
     * Returns the arithmetic quotient of the values of this number and
     * {@code divisor}.
     * 
     * @param divisor the divisor
     *        
     * @return the arithmetic quotient of the values of this number and
     *         {@code divisor}
     */
    public Decimal128 divide(
            Decimal128 divisor)
    {
        return new Decimal128(this).divide(divisor);
    }

    /**
     * Returns the square root of this number.
     * 
     * @return the square root of this number as a decimal floating-point
     *         number.
     * 
     * @see Math#sqrt
     */
    @Override
    public Decimal64 squareRoot()
    {
        int cls = m_class;
        int qexp = m_qexp;
        long sig = m_coeff;
        // cls != 0 also catches negative finite values and noncanonical zeros.
        if (cls != 0) {
            if ((cls & 4) != 0)
                return canonicalize(this);
            if ((cls & 2) != 0)
                return (cls >= 0 ? POSITIVE_INFINITY :
                                 NaN);
            if ((cls & 1) != 0) {
                cls &= ~1;
                sig = 0;
            }
            else {
                assert cls < 0;
                // The root of a negative nonzero value is NaN, while -0 keeps its sign.
                if (sig != 0)
                    return NaN;
            }
        }
        // The root of a zero takes half the exponent rounded down: 0e-3 gives 0e-2.
        if (sig == 0)
            return new Decimal64(cls, qexp >> 1, 0);
        // An even exponent halves exactly. An odd one moves a factor of ten into the coefficient.
        if ((qexp & 1) != 0) {
            qexp--;
            sig = (sig << 3) + (sig << 1);
        }
        // Estimate the root with the binary square root.
        long dsqrt = Double.doubleToRawLongBits(sig != Cmax ? Math.sqrt(sig) :
                                                            9.999999999999999E07);
        int[] ncoeff = new int[]{
            (int)dsqrt,
            (int)(dsqrt >>> 32) & 0xfffff | 0x100000,
            0,
            0 };
        MPU.shiftLeft(ncoeff, ((int)(dsqrt >>> 52) & 0x7ff) -
                                  1023 + 12);
        int fr = MAX_DIGITS -
                 (ilog10(((long)ncoeff[3] << 32) | (ncoeff[2] & 0xffffffffL)) + 1);
        mulByPow10(ncoeff, fr);
        // Round the fraction in the low words into the integer part.
        if (ncoeff[1] < 0 && ++ncoeff[2] == 0)
            ncoeff[3]++;
        int[] square = new int[]{ (int)sig, (int)(sig >>> 32), 0, 0 };
        // square is scaled by 10^(2 * fr), so the root is scaled by 10^fr.
        int rqexp = qexp - 2 * fr;
        mulByPow10(square, fr);
        mulByPow10(square, fr);
        int[] root = new int[]{ ncoeff[2], ncoeff[3] };
        int[] work = ncoeff;
        boolean exact = false;
        boolean adjust = true;
        // Step the estimate by one unit until the difference between its
        // square and the target is small enough.
        while (adjust) {
            MPU.multiply(work, root, root);
            int cmp = MPU.compare(square, work);
            if (cmp == 0) {
                exact = true;
                break;
            }
            if (cmp > 0)
                MPU.subtract(work, square, work);
            else
                MPU.subtract(work, work, square);
            int diffHi = work[1];
            int diffLo = work[0];
            int twiceHi = root[1] << 1 | root[0] >>> 31;
            int twiceLo = root[0] << 1;
            // Consecutive squares are 2r + 1 apart. Once the difference drops below 2r, the root
            // is within one step.
            adjust = diffHi > twiceHi ||
                     diffHi == twiceHi && MPU.greaterThanOrEqual(diffLo, twiceLo);
            // (r ± 1/2)^2 = r^2 ± r + 1/4, so a difference of at most r means r is already the
            // nearest root. A larger difference takes one more step.
            if (!adjust && MPU.compare(work, root) <= 0)
                continue;
            if (cmp > 0)
                MPU.increment(root);
            else
                MPU.decrement(root);
        }
        int rexp = rqexp >> 1;
        long result = (((long)root[1]) << 32) | (root[0] & 0xffffffffL);
        if (exact) {
            int ntz = numberOfTrailingDecimalZeros(result);
            if (ntz > 0) {
                // Exact roots shed trailing zeros, but the exponent stays at most half the
                // operand's exponent, rounded down.
                int strip = Math.min((m_qexp >> 1) - rexp, ntz);
                result /= s_pow10[strip];
                rexp += strip;
            }
        }
        // A root is never negative.
        return new Decimal64(0, rexp, result);
    }

    /**
     * Fused multiply-add is not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public Decimal64 fusedMultiplyAdd(
            Decimal64 multiplicand,
            Decimal64 addend)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the power-of-10 <code>Decimal64</code> value 10^{@code exponent}.
     * 
     * @param exponent the exponent of the resulting power of 10
     * @return the power-of-10 <code>Decimal64</code> value 10^{@code exponent}
     */
    public static Decimal64 pow10(
            int exponent)
    {
        if (exponent < Qmin)
            return new Decimal64(0, Qmin, 0);
        if (exponent <= Qmax)
            return new Decimal64(0, exponent, 1);
        int scp = exponent - Qmax;
        // Beyond Qmax, the power is written as 10^scp at Qmax while that fits in 16 digits.
        if (scp < MAX_DIGITS)
            return new Decimal64(0, Qmax, s_pow10[scp]);
        return POSITIVE_INFINITY;
    }

    //
    // Integer rounding operations and conversions to integer
    // representations.
    //

    /**
     * Returns this number rounded to an <code>int</code> according to the
     * specified rounding mode.
     * 
     * @param mode the rounding mode
     * @return the rounded integer value
     */
    @Override
    public int intValue(
            RoundingMode mode)
    {
        return round(mode).intValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to an
     * <code>int</code> in the ROUND_HALF_EVEN rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to an
     *         <code>int</code> in the ROUND_HALF_EVEN rounding mode
     */
    @Override
    public int intValueHalfEven()
    {
        return roundHalfEven().intValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to an
     * <code>int</code> in the ROUND_HALF_UP rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to an
     *         <code>int</code> in the round-half-up rounding mode
     */
    @Override
    public int intValueHalfUp()
    {
        return roundHalfUp().intValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to an
     * <code>int</code> in the ROUND_DOWN rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to an
     *         <code>int</code> in the ROUND_DOWN rounding mode
     */
    @Override
    public int intValueDown()
    {
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return 0;
            else if ((cls & 2) != 0)
                return (cls >= 0 ? Integer.MAX_VALUE :
                                 Integer.MIN_VALUE);
            assert (cls & 7) == 1;
            return 0;
        }
        long coeff = m_coeff;
        final int qexp = m_qexp;
        // With exponent 0, a coefficient of at most Integer.MAX_VALUE is used directly.
        if (coeff != 0 && (qexp != 0 || coeff > Integer.MAX_VALUE)) {
            final int rz10log2 = qexp + ilog10(coeff);
            // A leading digit below 10^0 means a magnitude under 1, which truncates to 0.
            if (rz10log2 < 0)
                return 0;
            // A leading digit at 10^10 or above exceeds every int, so the result saturates.
            if (rz10log2 > 9)
                return (cls >= 0 ? Integer.MAX_VALUE :
                                 Integer.MIN_VALUE);
            coeff = scale(coeff, qexp);
            if (coeff > Integer.MAX_VALUE)
                return (cls >= 0 ? Integer.MAX_VALUE :
                                 Integer.MIN_VALUE);
        }
        // A magnitude of 2147483648 saturates above to Integer.MIN_VALUE, which is the same
        // result.
        return (cls >= 0 ? (int)coeff :
                         -(int)coeff);
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to an
     * <code>int</code> in the ROUND_CEILING rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to an
     *         <code>int</code> in the ROUND_CEILING rounding mode
     */
    @Override
    public int intValueCeiling()
    {
        return roundCeiling().intValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to an
     * <code>int</code> in the ROUND_FLOOR rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to an
     *         <code>int</code> in the ROUND_FLOOR rounding mode
     */
    @Override
    public int intValueFloor()
    {
        return roundFloor().intValueDown();
    }

    /**
     * Returns this number rounded to a <code>long</code> according to the
     * specified rounding mode.
     * 
     * @param mode the rounding mode
     * @return the rounded integer value
     */
    @Override
    public long longValue(
            RoundingMode mode)
    {
        return round(mode).longValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to a
     * <code>long</code> in the ROUND_HALF_EVEN rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to a
     *         <code>long</code> in the ROUND_HALF_EVEN rounding mode
     */
    @Override
    public long longValueHalfEven()
    {
        return roundHalfEven().longValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to a
     * <code>long</code> in the ROUND_HALF_UP rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to a
     *         <code>long</code> in the round-half-up rounding mode
     */
    @Override
    public long longValueHalfUp()
    {
        return roundHalfUp().longValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to a
     * <code>long</code> in the ROUND_DOWN rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to a
     *         <code>long</code> in the ROUND_DOWN rounding mode
     */
    @Override
    public long longValueDown()
    {
        final int cls = m_class;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return 0L;
            else if ((cls & 2) != 0)
                return (cls >= 0 ? Long.MAX_VALUE :
                                 Long.MIN_VALUE);
            assert (cls & 7) == 1;
            return 0L;
        }
        long coeff = m_coeff;
        final int qexp = m_qexp;
        // With exponent 0, the coefficient is at most Cmax and always fits.
        if (coeff != 0 && qexp != 0) {
            final int rz10log2 = qexp + ilog10(coeff);
            if (rz10log2 < 0)
                return 0;
            // 10^19 and above exceed Long.MAX_VALUE, 9223372036854775807.
            if (rz10log2 > 18)
                return (cls >= 0 ? Long.MAX_VALUE :
                                 Long.MIN_VALUE);
            coeff = scale(coeff, qexp);
            if (coeff < 0)
                return (cls >= 0 ? Long.MAX_VALUE :
                                 Long.MIN_VALUE);
        }
        return (cls >= 0 ? coeff :
                         -coeff);
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to a
     * <code>long</code> in the ROUND_CEILING rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to a
     *         <code>long</code> in the ROUND_CEILING rounding mode
     */
    @Override
    public long longValueCeiling()
    {
        return roundCeiling().longValueDown();
    }

    /**
     * Returns this <code>Decimal64</code> value rounded to a
     * <code>long</code> in the ROUND_FLOOR rounding mode.
     * 
     * @return this <code>Decimal64</code> value rounded to a
     *         <code>long</code> in the ROUND_FLOOR rounding mode
     */
    @Override
    public long longValueFloor()
    {
        return roundFloor().longValueDown();
    }

    //
    // Conversion from external representations.
    //

    /**
     * Parses a string to the correctly rounded <code>Decimal64</code> value
     * nearest to the value it represents. Trailing whitespace is allowed.
     * 
     * @param s text representation of the <code>Decimal64</code> to parse
     * 
     * @return the correctly rounded <code>Decimal64</code> value represented by
     *         the string
     * @throws NumberFormatException if the string cannot be parsed
     * 
     * @see Decimal64#parse(CharacterIterator)
     */
    public static Decimal64 parse(
            String s) throws NumberFormatException
    {
        FloatingPointParser parser = new FloatingPointParser(16, 0);
        try {
            CharacterIterator it = new StringCharacterIterator(s);
            parser.parse(it);
            char c = it.current();
            // Only whitespace may follow the number; anything else rejects the whole string.
            while (Character.isWhitespace(c))
                c = it.next();
            if (c != CharacterIterator.DONE)
                throw new NumberFormatException("input: " + s);
        }
        catch (ParseException pe) {
            throw new NumberFormatException("input: " + s);
        }
        return parseResultToDecimal64(parser);
    }

    /**
     * Parses the beginning of the text iterator {@code it} to a
     * <code>Decimal64</code> value.
     * 
     * @param it text representation of the <code>Decimal64</code> to parse
     * 
     * @return the correctly rounded <code>Decimal64</code> value represented by
     *         the text
     * @throws ParseException if the text cannot be parsed
     * 
     * @see Decimal64#parse(String)
     */
    public static Decimal64 parse(
            CharacterIterator it) throws ParseException
    {
        FloatingPointParser fpp =
            new FloatingPointParser(16, 0);
        fpp.parse(it);
        return parseResultToDecimal64(fpp);
    }

    //
    // Extraction of decimal digits.
    //

    /**
     * Returns the decimal digits of this value, most significant first, one
     * digit per byte.
     * 
     * <p>
     * This method also initializes elements of the supplied array {@code
     * info}[]. The element {@code info[0]} receives the sign. The element
     * {@code info[1]} receives the number of digits. The element
     * {@code info[2]} receives the exponent of the most significant digit.
     * For NaN and infinities {@code null} is returned.
     * 
     * @param info array to store returned information on the scale of the
     *        number.
     * 
     * @return the decimal digits of this value
     */
    @Override
    public byte[] getDecimalDigits(
            int info[])
    {
        final int cls = m_class;
        // The sign is 1 or -1, and it becomes 0 for NaN.
        info[0] = (cls >= 0 ? 1 : -1);
        long coeff;
        if ((cls & 7) == 0) {
            coeff = this.m_coeff;
        }
        else {
            if ((cls & 4) != 0) {
                info[0] = 0;
                info[1] = 0;
                info[2] = Integer.MAX_VALUE;
                return null;
            }
            else if ((cls & 2) != 0) {
                info[1] = 0;
                info[2] = Integer.MAX_VALUE - 1;
                return null;
            }
            assert (cls & 1) != 0;
            coeff = 0L;
        }
        if (coeff == 0) {
            // A zero yields the single digit 0 at its quantum exponent.
            info[1] = 1;
            info[2] = m_qexp;
            return new byte[1];
        }
        int ndigits = ilog10(coeff) + 1;
        info[1] = ndigits;
        info[2] = m_qexp + (ndigits - 1);
        byte[] digits = new byte[ndigits];
        int current = ndigits - 1;
        // Coefficients over nine digits are split so that each part fits in an int. The low part
        // can have fewer than nine digits: 1000000005 gives hi 1 and lo 5, so the gap is filled
        // with zeros.
        if (ndigits > 9) {
            long hi = coeff / 1000000000L;
            int lo = (int)(coeff - hi * 1000000000L);
            coeff = hi;
            int low = ndigits - 9;
            // Zero-fill the positions of the low nine digits not produced.
            for (current = produceDigits(digits, current, lo); current >= low; current--)
                digits[current] = 0;
        }
        produceDigits(digits, current, (int)coeff);
        return digits;
    }

    //
    // Signed integer manipulation.
    //

    /**
     * Returns a <code>Decimal64</code> value whose numeric value is the
     * negation of this <code>Decimal64</code> value.
     * 
     * @return a <code>Decimal64</code> value whose numeric value is the
     *         negation of this <code>Decimal64</code> value
     */
    @Override
    public Decimal64 negate()
    {
        // XOR with 0xffffff80 flips bit 7 once the value is cast to byte. NaNs and infinities
        // change sign as well.
        return new Decimal64((m_class ^ 0xffffff80), m_qexp, m_coeff);
    }

    /**
     * Returns this value with its sign cleared.
     * 
     * @return the absolute value of this <code>Decimal64</code> value
     */
    @Override
    public Decimal64 abs()
    {
        // Positive values, including a positive NaN, return this.
        return ((m_class >= 0) ?
                               this :
                new Decimal64(m_class & 0x7f, m_qexp, m_coeff));
    }

    /**
     * Returns this value with the sign of {@code numerator}.
     * 
     * @param numerator the value whose sign is used
     *        
     * @return this value with the sign of {@code numerator}
     */
    @Override
    public Decimal64 copySign(
            Decimal64 numerator)
    {
        // Only the sign bits come from numerator; this value's class bits are kept.
        final int yflags = numerator.m_class & ~0x7f;
        final int xflags = m_class & 0x7f;
        int cls = xflags | yflags;
        if (cls == m_class)
            return this;
        return new Decimal64(cls, m_qexp, m_coeff);
    }

    /**
     * @return the 64-bit logical bit representation for this decimal64 value
     */
    public long getBits()
    {
        final int cls = m_class;
        final int qexp = m_qexp;
        final long coeff = m_coeff;
        long bits;
        if ((cls & 6) != 0) {
            // Special values have no quantum. Their 8-bit exponent continuation and 50-bit payload
            // go back into the positions bitsToDecimal64 read them from.
            assert (qexp & ~0xff) == 0 &&
                    (coeff & ~((1L << 50) - 1)) == 0;
            bits =
                ((long)qexp << 50) | coeff |
                        ((cls & 4) != 0 ? 0x7c00000000000000L :
                                        0x7800000000000000L);
        }
        else {
            // The biased exponent must fit in ten bits and must not start with binary 11, because
            // that prefix would read back as the long form. Qmax gives 369 + 398 = 767, which is
            // below 768.
            assert ((qexp + EXPONENT_BIAS) & ~((1 << 10) - 1)) == 0;
            assert ((qexp + EXPONENT_BIAS) & (3 << 8)) != (3 << 8);
            // Coefficients below 2^53 (9007199254740992) use the short form. The rest of the range
            // up to Cmax exceeds 2^53 by at most 992800745259007, which fits in the 51 low bits of
            // the long form.
            if ((coeff & ~((1L << 53) - 1)) == 0)
                bits = ((long)(qexp + EXPONENT_BIAS) << 53) | coeff;
            else {
                // The long form can only carry coefficients whose bits above the low 51 are
                // exactly 2^53.
                assert (coeff & ~((1L << 51) - 1)) == (1L << 53);
                bits =
                    (0x3L << 61) |
                            (((long)(qexp + EXPONENT_BIAS) << 51) | (coeff &
                                    ((1L << 51) - 1)));
            }
        }
        if (cls < 0)
            bits |= (1L << 63);
        return bits;
    }

    /**
     * Decodes a 64-bit logical bit representation into a
     * <code>Decimal64</code> value.
     * 
     * @param bits the bit representation
     * @return the decoded value
     * 
     * @see #getBits()
     */
    public static Decimal64 bitsToDecimal64(
            long bits)
    {
        int qexp, cls = (((int)(bits >> 32)) < 0 ? -128 :
                                                   0);
        long coeff;
        // The two bits after the sign choose the layout. Unless both are set, the biased exponent
        // is the ten bits below the sign and the coefficient is the low 53 bits.
        if ((((int)(bits >> 32)) & (3 << 29)) != (3 << 29)) {
            qexp = ((int)(bits >> 32) >> (32 - 11)) & ((1 << 10) - 1);
            coeff = bits & ((1L << 53) - 1);
            qexp -= EXPONENT_BIAS;
        }
        else if ((((int)(bits >> 32)) & (3 << 27)) != (3 << 27)) {
            // With those two bits set and the next two not both set, the exponent sits two bits
            // lower and the coefficient gets an implied 2^53 bit. A result above Cmax is kept raw
            // but marked noncanonical, and from then on it reads as zero.
            qexp = ((int)(bits >> 32) >> (32 - 13)) & ((1 << 10) - 1);
            coeff = bits & ((1L << 51) - 1);
            coeff |= (1L << 53);
            qexp -= EXPONENT_BIAS;
            if (coeff > Cmax)
                cls |= 1;
        }
        else {
            // When all four bits after the sign are set, the value is an infinity or a NaN. The
            // eight bits after them and the low 50 bits are kept as raw continuation, so getBits
            // can write them back unchanged.
            qexp = ((int)(bits >> 32) >>> (32 - 14)) & ((1 << 8) - 1);
            coeff = bits & ((1L << 50) - 1);
            // Bit 58 of the encoding tells NaN from infinity. An infinity with any nonzero
            // continuation is noncanonical. A NaN is noncanonical when exponent continuation bits
            // other than 0x80 are set or its payload exceeds 15 digits.
            if (((int)(bits >> 32) & (1 << 26)) == 0) {
                cls |= 2;
                if (qexp != 0 || coeff != 0)
                    cls |= 1;
            }
            else {
                cls |= 4;
                if ((qexp & 0x7f) != 0 || coeff > 999999999999999L)
                    cls |= 1;
            }
        }
        return new Decimal64(cls, qexp, coeff);
    }

    //
    // Decimal64 comparison.
    //

    @Override
    public Relation compare(
            Decimal64 op2)
    {
        int cls1 = m_class;
        int cls2 = op2.m_class;
        int cls = cls1 | cls2;
        short qexp1 = m_qexp;
        short qexp2 = op2.m_qexp;
        long coeff1 = this.m_coeff;
        long coeff2 = op2.m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return Relation.Unordered;
            // Infinities compare as a magnitude beyond any finite value.
            if ((cls1 & 2) != 0) {
                // Cmax + 1 at Qmax is one unit above MAX_VALUE.
                qexp1 = Qmax;
                coeff1 = Cmax + 1;
            }
            else if ((cls1 & 1) != 0)
                coeff1 = 0L;
            cls1 &= ~3;
            if ((cls2 & 2) != 0) {
                qexp2 = Qmax;
                coeff2 = Cmax + 1;
            }
            else if ((cls2 & 1) != 0)
                coeff2 = 0L;
            cls2 &= ~3;
        }
        if (coeff1 != 0L && coeff2 != 0L) {
            // When both are nonzero and the signs differ, the negative one is smaller.
            if (cls1 != cls2)
                return (cls1 < cls2 ?
                                    Relation.LessThan :
                        Relation.GreaterThan);
            int zlog10 = qexp1 - qexp2;
            if (zlog10 != 0) {
                int mag1 = qexp1 + ilog10(coeff1);
                int mag2 = qexp2 + ilog10(coeff2);
                if (mag1 != mag2) {
                    if (cls1 >= 0)
                        return (mag1 < mag2) ?
                                             Relation.LessThan :
                                Relation.GreaterThan;
                    return (mag1 < mag2) ?
                                         Relation.GreaterThan :
                            Relation.LessThan;
                }
                // One of the coefficients has to be upshifted.
                if (zlog10 < 0)
                    coeff2 = scaleUp(coeff2, -zlog10);
                else
                    coeff1 = scaleUp(coeff1, zlog10);
            }
            if (coeff1 == coeff2)
                return Relation.Equal;
            // Comparison is equivalent to that of magnitude.
            if (cls1 >= 0) {
                return (coeff1 < coeff2) ?
                                         Relation.LessThan :
                        Relation.GreaterThan;
            }
            return (coeff1 < coeff2) ?
                                     Relation.GreaterThan :
                    Relation.LessThan;
        }
        // The two zeros compare equal whatever their signs.
        if (coeff1 == 0 && coeff2 == 0)
            return Relation.Equal;
        if (coeff1 == 0)
            return ((cls2 < 0) ?
                               Relation.GreaterThan :
                    Relation.LessThan);
        return ((cls1 < 0) ?
                           Relation.LessThan :
                Relation.GreaterThan);
    }

    @Override
    public boolean isEqual(
            Decimal64 op2)
    {
        int cls1 = m_class;
        int cls2 = op2.m_class;
        int cls = cls1 | cls2;
        long coeff1 = m_coeff;
        long coeff2 = op2.m_coeff;
        if ((cls & 7) != 0) {
            if ((cls & 4) != 0)
                return false;
            if ((cls & 2) != 0)
                // Equal only if both are infinities of the same sign.
                return (cls1 & ~0x7d) == (cls2 & ~0x7d);
            if ((cls1 & 1) != 0) {
                cls1 &= ~1;
                coeff1 = 0L;
            }
            if ((cls2 & 1) != 0) {
                cls2 &= ~1;
                coeff2 = 0L;
            }
        }
        if (coeff1 != 0L && coeff2 != 0L) {
            if (cls1 != cls2)
                return false;
            short qexp1 = m_qexp;
            short qexp2 = op2.m_qexp;
            int zlog10 = qexp1 - qexp2;
            if (zlog10 != 0) {
                if (qexp1 + ilog10(coeff1) != qexp2 + ilog10(coeff2)) {
                    return false;
                }
                // One of the coefficients has to be upshifted.
                if (zlog10 < 0)
                    coeff2 = scaleUp(coeff2, -zlog10);
                else
                    coeff1 = scaleUp(coeff1, zlog10);
            }
        }
        return (coeff1 == coeff2);
    }

    //
    // Non-signaling (unordered) relations.
    //

    @Override
    public boolean isNotEqual(
            Decimal64 op2)
    {
        return !isEqual(op2);
    }

    @Override
    public boolean isGreater(
            Decimal64 op2)
    {
        return (compare(op2) == Relation.GreaterThan);
    }

    @Override
    public boolean isNotGreater(
            Decimal64 op2)
    {
        return (compare(op2) != Relation.GreaterThan);
    }

    @Override
    public boolean isGreaterEqual(
            Decimal64 op2)
    {
        Relation rval = compare(op2);
        return (rval == Relation.GreaterThan || rval == Relation.Equal);
    }

    @Override
    public boolean isLessUnordered(
            Decimal64 op2)
    {
        Relation rval = compare(op2);
        return (rval == Relation.LessThan || rval == Relation.Unordered);
    }

    @Override
    public boolean isLess(
            Decimal64 op2)
    {
        return (compare(op2) == Relation.LessThan);
    }

    @Override
    public boolean isNotLess(
            Decimal64 op2)
    {
        return (compare(op2) != Relation.LessThan);
    }

    @Override
    public boolean isLessEqual(
            Decimal64 op2)
    {
        Relation rval = compare(op2);
        return (rval == Relation.LessThan || rval == Relation.Equal);
    }

    @Override
    public boolean isGreaterUnordered(
            Decimal64 op2)
    {
        Relation rval = compare(op2);
        return (rval == Relation.GreaterThan || rval == Relation.Unordered);
    }

    @Override
    public boolean isUnordered(
            Decimal64 op2)
    {
        return (compare(op2) == Relation.Unordered);
    }

    @Override
    public boolean isOrdered(
            Decimal64 op2)
    {
        return (compare(op2) != Relation.Unordered);
    }

    //
    // Classification and testing.
    //

    /**
     * Returns the IEEE 754 floating-point class of this number. Infinities
     * and NaN values are reported the same whether canonical or not.
     * 
     * @return the floating-point class of this number
     */
    @Override
    public FPClass fpClass()
    {
        int cls = m_class;
        if ((cls & 7) == 0) {
            long coeff = m_coeff;
            // Zero sets bit 0 and a subnormal sets bits 1 and 2 of the local copy to index
            // s_fpClasses. Noncanonical finite values already carry bit 0 and read as zero.
            if (coeff == 0)
                cls |= 1;
            else if (m_qexp < Emin &&
                     coeff < s_pow10[Emin - m_qexp])
                cls |= 6;
        }
        // Fold the sign bit into bit 3 of the table index.
        return s_fpClasses[(cls | (cls & ~0x7f) >> 4) & 0xf];
    }

    /**
     * Returns a logical value indicating if the floating-point sign bit is set,
     * including for negative NaN values.
     * 
     * @return {@code true} if the sign bit is set in this number, {@code false}
     *         otherwise
     */
    @Override
    public boolean isSignMinus()
    {
        return (m_class & ~0x7f) != 0;
    }

    /**
     * Returns a logical value indicating whether the numeric value of this
     * number is zero.
     * 
     * @return {@code true} if this number is zero, {@code false} otherwise
     */
    @Override
    public boolean isZero()
    {
        switch (m_class & 7) {
        case 0:
            return (m_coeff == 0);
        case 1:
            return true;
        }
        return false;
    }

    /**
     * Returns a logical value indicating whether this is a subnormal
     * floating-point value, i.e. non-zero and smaller in magnitude than
     * 1e-383.
     * 
     * @return {@code true} if the floating-point value is Subnormal,
     *         {@code false} otherwise
     * 
     * @see Decimal#isNormal()
     */
    @Override
    public boolean isSubnormal() {
        if ((m_class & 7) == 0) {
            // Emin - m_qexp is at most 15, since m_qexp is at least Qmin.
            return (m_qexp < Emin && m_coeff != 0 && m_coeff < s_pow10[Emin - m_qexp]);
        }
        return false;
    }

    /**
     * Returns a logical value indicating whether this is a normal
     * floating-point value: not zero, subnormal, infinity, or NaN.
     * 
     * @return {@code true} if the value is Normal, {@code false} otherwise
     * 
     * @see Decimal#isSubnormal()
     */
    @Override
    public boolean isNormal()
    {
        if ((m_class & 7) != 0 ||
            m_coeff == 0)
            return false;
        return (m_qexp >= Emin || m_coeff >= s_pow10[Emin - m_qexp]);
    }

    /**
     * Returns a logical value indicating whether this is a finite value,
     * i.e. neither infinite nor NaN.
     * 
     * @return {@code true} if this value is finite, {@code false} otherwise
     * 
     * @see #isInfinite()
     * @see #isNaN()
     */
    @Override
    public boolean isFinite()
    {
        return ((m_class & 6) == 0);
    }

    /**
     * Returns a logical value indicating whether this is an infinite
     * floating-point value, meaning positive or negative infinity. This is true
     * regardless of whether the infinity is canonical or noncanonical.
     * 
     * @return {@code true} if the floating-point value is infinite,
     *         {@code false} otherwise
     * 
     * @see #isFinite()
     * @see #isNaN()
     */
    @Override
    public boolean isInfinite()
    {
        return ((m_class & 2) != 0);
    }

    /**
     * Returns a logical value indicating whether this is a Not-a-Number (NaN)
     * floating-point value.
     * 
     * @return {@code true} if this is a Not-a-Number value, {@code false}
     *         otherwise
     * 
     * @see #isFinite()
     * @see #isInfinite()
     */
    @Override
    public boolean isNaN()
    {
        return ((m_class & 4) != 0);
    }

    /**
     * Returns a logical value indicating whether the encoding is canonical.
     * 
     * @return {@code true} if the encoding is canonical, {@code false}
     *         otherwise
     */
    @Override
    public boolean isCanonical()
    {
        return ((m_class & 1) == 0);
    }

    /**
     * Returns whether this value is ordered before or equal to {@code op2}
     * in the IEEE 754 total order.
     * 
     * @param op2 the other operand
     * 
     * @return true if this <code>Decimal64</code> is ordered before or equal
     *         to {@code op2}
     */
    @Override
    public boolean totalOrder(
            Decimal64 op2)
    {
        int cls1 = m_class;
        int cls2 = op2.m_class;
        boolean yesNo = cls1 < 0;
        // When the signs differ, the negative operand comes first, NaNs included.
        if (yesNo != cls2 < 0)
            return yesNo;
        int qexp1 = m_qexp;
        int qexp2 = op2.m_qexp;
        long coeff1 = m_coeff;
        long coeff2 = op2.m_coeff;
        if (((cls1 | cls2) & 7) != 0) {
            if ((cls1 & 4) != 0) {
                // NaN sorts above infinity. At the shared exponent Qmax + 1, setting bit 62 in the
                // payload gives a larger magnitude than an infinity's Cmax. Payloads then order
                // NaNs among themselves.
                qexp1 = Qmax + 1;
                coeff1 |= 0x4000000000000000L;
            }
            else if ((cls1 & 2) != 0) {
                qexp1 = Qmax + 1;
                coeff1 = Cmax;
            }
            else if ((cls1 & 1) != 0) {
                coeff1 = 0L;
            }
            if ((cls2 & 4) != 0) {
                qexp2 = Qmax + 1;
                coeff2 |= 0x4000000000000000L;
            }
            else if ((cls2 & 2) != 0) {
                qexp2 = Qmax + 1;
                coeff2 = Cmax;
            }
            else if ((cls2 & 1) != 0) {
                coeff2 = 0L;
            }
        }
        if (coeff1 != 0 && coeff2 != 0) {
            int zlog10 = qexp1 - qexp2;
            if (zlog10 != 0) {
                int mag1 = qexp1 + ilog10(coeff1);
                int mag2 = qexp2 + ilog10(coeff2);
                if (mag1 != mag2) {
                    return (mag1 < mag2) ^ yesNo;
                }
                else {
                    // One of the coefficients has to be upshifted.
                    if (zlog10 < 0)
                        coeff2 = scaleUp(coeff2, -zlog10);
                    else
                        coeff1 = scaleUp(coeff1, zlog10);
                }
            }
        }
        if (coeff1 != coeff2)
            return (coeff1 < coeff2) ^ yesNo;
        // Equal values order by quantum. For positives the smaller exponent comes first (10e-1
        // before 1e0); for negatives the order reverses.
        return (qexp1 == qexp2 ? true :
                               (qexp1 < qexp2) ^ yesNo);
    }

    /**
     * Returns whether the magnitude of this value is ordered before or equal
     * to the magnitude of {@code op2} in the IEEE 754 total order.
     * 
     * @param op2 the other operand
     * 
     * @return true if the magnitude of this <code>Decimal64</code> is ordered
     *         before or equal to that of {@code op2}
     */
    @Override
    public boolean totalOrderMag(
            Decimal64 op2)
    {
        int cls1 = m_class;
        int cls2 = op2.m_class;
        int qexp1 = m_qexp;
        int qexp2 = op2.m_qexp;
        long coeff1 = m_coeff;
        long coeff2 = op2.m_coeff;
        if (((cls1 | cls2) & 7) != 0) {
            if ((cls1 & 4) != 0) {
                qexp1 = Qmax + 1;
                coeff1 |= 0x4000000000000000L;
            }
            else if ((cls1 & 2) != 0) {
                qexp1 = Qmax + 1;
                coeff1 = Cmax;
            }
            else if ((cls1 & 1) != 0) {
                coeff1 = 0L;
            }
            if ((cls2 & 4) != 0) {
                qexp2 = Qmax + 1;
                coeff2 |= 0x4000000000000000L;
            }
            else if ((cls2 & 2) != 0) {
                qexp2 = Qmax + 1;
                coeff2 = Cmax;
            }
            else if ((cls2 & 1) != 0) {
                coeff2 = 0L;
            }
        }
        if (coeff1 != 0 && coeff2 != 0) {
            int zlog10 = qexp1 - qexp2;
            if (zlog10 != 0) {
                int mag1 = qexp1 + ilog10(coeff1);
                int mag2 = qexp2 + ilog10(coeff2);
                if (mag1 != mag2) {
                    return (mag1 < mag2);
                }
                else {
                    // One of the coefficients has to be upshifted.
                    if (zlog10 < 0)
                        coeff2 = scaleUp(coeff2, -zlog10);
                    else
                        coeff1 = scaleUp(coeff1, zlog10);
                }
            }
        }
        // Equal magnitudes put the smaller exponent first.
        return (coeff1 != coeff2 ? coeff1 < coeff2 : qexp1 <= qexp2);
    }

    //
    // Digest updates.
    //

    /**
     * Updates the checksum with the bits of this value normalized toward
     * the quantum exponent {@code canonicalExp}.
     * 
     * @param messageDigest the checksum to update
     * @param canonicalExp the quantum exponent to normalize to
     */
    @Override
    public void update(
            Checksum messageDigest,
            int canonicalExp)
    {
        messageDigest.updateInt64(bitsForDigestUpdate(canonicalExp));
    }

    /**
     * Updates the message digest with the bits of this value normalized
     * toward the quantum exponent {@code canonicalExp}.
     * 
     * @param messageDigest the message digest to update
     * @param canonicalExp the quantum exponent to normalize to
     */
    @Override
    public void update(
            MessageDigest messageDigest,
            int canonicalExp)
    {
        long t = bitsForDigestUpdate(canonicalExp);
        /*
         * Update buffer must be in big-endian byte order.
         */
        byte[] tbuf = new byte[8]; // number of bytes needed
        for (int i = 0; i < tbuf.length; i++) {
            // Rotating left by 8 brings the next most significant byte to the low end, so the
            // bytes go out big-endian.
            t = Long.rotateLeft(t, 8);
            tbuf[i] = (byte)t;
        }
        messageDigest.update(tbuf);
    }

    /**
     * Returns whether this value and {@code y} have the same quantum
     * exponent. Infinities share a quantum with each other, as do NaNs.
     * 
     * @param y is in the same format as this <code>Decimal64</code>
     * @return true if this and {@code y} share the same quantum
     *         exponent.
     */
    @Override
    public boolean sameQuantum(
            Decimal64 y)
    {
        int cls1 = m_class;
        int cls2 = y.m_class;
        // If either operand is special, they share a quantum only if both are infinities or both
        // are NaNs.
        return (((cls1 | cls2) & 6) != 0) ? (cls1 & 6) == (cls2 & 6) :
                                          m_qexp == y.m_qexp;
    }

    //
    // Package access methods.
    //
    /**
     * Returns the decimal class of this number.
     * 
     * @return decimal class of this number
     */
    int _class()
    {
        return m_class;
    }

    /**
     * Returns the raw quantum exponent field of this number.
     * 
     * @return quantum exponent of this number
     */
    int _qexp()
    {
        return m_qexp;
    }

    /**
     * Returns the raw coefficient field of this number.
     * 
     * @return coefficient of this number
     */
    long _coeff()
    {
        return m_coeff;
    }

    //
    // Auxiliary methods.
    //
    /**
     * @return the 64-bit representation used for digest updates, with finite
     *         values normalized toward {@code canonicalExp}
     */
    private long bitsForDigestUpdate(
            int canonicalExp)
    {
        final int cls = m_class;
        long bits;
        if ((cls & 7) != 0) {
            // cls is sign-extended, so as a long its bit 63 is the sign. Infinities keep the sign,
            // while NaNs digest alike whatever their sign or payload.
            if ((cls & 2) != 0)
                bits = (cls & 0x8000000000000000L) | 0x7800000000000000L;
            else if ((cls & 4) != 0)
                bits = 0x7c00000000000000L;
            else {
                // A noncanonical zero digests as +0 at the clamped exponent.
                bits =
                    Decimal64.packBits(0L,
                            (canonicalExp < Qmin ?
                                                 Qmin :
                                    (canonicalExp > Qmax ? Qmax : canonicalExp)),
                            0L);
            }
        }
        else {
            Decimal64 d64 = this;
            // Values that normalize to the same quantum digest alike. For example, 10e-1 and 1e0
            // with canonicalExp 0 both give 1e0.
            if (d64.m_qexp != canonicalExp) {
                d64 = d64.normalize(canonicalExp);
                canonicalExp = d64.m_qexp;
            }
            long coeff = d64.m_coeff;
            // Zeros digest without their sign.
            bits =
                Decimal64.packBits(coeff != 0 ? cls & 0x8000000000000000L :
                                              0L,
                        canonicalExp, coeff);
        }
        return bits;
    }

    /**
     * Validates the arguments of the packing constructor.
     * 
     * @param cls class and sign bits
     * @param qexp quantum exponent or raw exponent continuation
     * @param coeff coefficient or raw coefficient continuation
     * 
     * @return always {@code true}
     */
    private static boolean check(
            int cls,
            int qexp,
            long coeff)
    {
        assert (cls & 0x78) == 0;
        assert (coeff >= 0);
        switch (cls & 7) {
        case 1:
            // 0x27ffffffffffff is 2^53 + 2^51 - 1, the largest coefficient the long form can
            // encode. Only such raw values can be noncanonical finite ones.
            assert coeff <= 0x27ffffffffffffL;
            assert qexp >= Qmin && qexp <= Qmax;
            break;
        case 2:
            assert qexp == 0;
            assert coeff == 0;
            break;
        case 3:
            assert (qexp & ~0xff) == 0;
            assert (coeff & ~0x3ffffffffffffL) == 0;
            break;
        case 4:
            assert (qexp & ~0x80) == 0;
            assert coeff < 1000000000000000L;
            break;
        case 5:
            assert (qexp & ~0xff) == 0;
            assert coeff <= 0x3ffffffffffffL;
            break;
        default:
            assert (cls & 7) == 0;
            assert coeff <= Cmax;
            assert qexp >= Qmin && qexp <= Qmax;
            break;
        }

        return true;
    }

    /**
     * Returns the unsigned binary32 bits of {@code coeff * 10^qexp} for a
     * large non-negative {@code qexp}.
     */
    private static int floatValuePosExp(
            int qexp,
            long coeff)
    {
        int[] xp = MPU.pow10(qexp);
        int[] x;
        if ((coeff & ~0xffffffffL) == 0)
            x = new int[]{ (int)coeff };
        else
            x = new int[]{ (int)coeff, (int)(coeff >>> 32) };
        {
            int[] ht = x;
            x = new int[ht.length + xp.length];
            MPU.multiply(x, ht, xp);
        }
        int bitLength = MPU.highestSetBit(x);
        // A highest bit at index 128 or above means at least 2^128, beyond every float.
        if (bitLength > 127)
            return 0x7f800000;

        int dscale = (bitLength + 1) - 24;
        int roundInfo;
        if (dscale > 0) {
            roundInfo = MPU.computeRoundingInfo(x, dscale);
            MPU.shiftRight(x, dscale);
        }
        else {
            roundInfo = 0;
            if (dscale < 0)
                MPU.shiftLeft(x, -dscale);
        }
        int mant = x[0] + ((bitLength - 1) + 127 << 23);
        // A carry out of the mantissa at the top exponent yields 0x7f800000, which is infinity.
        if (roundInfo == 3 || roundInfo == 2 && (mant & 0x1) != 0)
            mant++;
        return mant;
    }

    /**
     * Returns the unsigned binary32 bits of {@code coeff * 10^qexp} for a
     * negative {@code qexp}.
     */
    private static int floatValueNegExp(
            int qexp,
            long coeff)
    {
        int[] xp = MPU.pow10(-qexp);
        int bitLength = 64 - Long.numberOfLeadingZeros(coeff);
        // rscale makes the quotient 56 or 57 bits long: 24 for the mantissa plus 32 spare bits for
        // rounding.
        int rscale = 24 + MPU.bitLength(xp) - bitLength + 32;
        int[] x = new int[(bitLength + rscale + 31) >>> 5];
        x[0] = (int)coeff;
        x[1] = (int)(coeff >>> 32);
        MPU.shiftLeft(x, rscale);
        int e = 23 - (rscale - 32);
        // x/y
        int[] q = new int[x.length - xp.length + 1];
        int[] rem = new int[xp.length + 1];
        MPU.divide(q, rem, x, xp);
        int roundInfo;
        if (MPU.testBit(q, 56)) {
            // A 57-bit quotient drops 33 bits. Bit 32 is the half bit; the lower bits and the
            // remainder are sticky.
            roundInfo = ((q[1] & 0x1) << 1) | (q[0] == 0 && MPU.isZero(rem) ?
                    0 :
                    1);
            MPU.shiftRight(q, 33);
            ++e;
        }
        else {
            // Otherwise the top two bits of the dropped word give the half bit and a first sticky
            // bit.
            roundInfo = q[0] >>> 30;
            if ((roundInfo != 3) &&
                ((q[0] & 0x3fffffff) != 0 ||
                !MPU.isZero(rem))) {
                roundInfo |= 1;
            }
            MPU.shiftRight(q, 32);
        }
        // Denormalize if below the normal range.
        if (e < -126) {
            int dscale = -126 - e;
            // A subnormal shift of more than 24 bits leaves zero.
            if (dscale > 24)
                return (0);
            roundInfo = MPU.computeRoundingInfo(q, dscale) | (roundInfo == 0 ? 0 : 1);
            MPU.shiftRight(q, dscale);
            e = -126;
        }
        // The leading bit sits at bit 23 and adds one to the exponent field, hence e - 1 + 127.
        int mant = q[0] + ((e - 1) + 127 << 23);
        if (roundInfo == 3 || roundInfo == 2 && (mant & 0x1) != 0)
            mant++;

        return mant;
    }

    /**
     * Returns the unsigned binary64 bits of {@code coeff * 10^qexp} for a
     * large non-negative {@code qexp}.
     */
    private static long doubleValuePosExp(
            int qexp,
            long coeff)
    {
        int[] xp = MPU.pow10(qexp);
        int[] x;
        if ((coeff & ~0xffffffffL) == 0)
            x = new int[]{ (int)coeff };
        else
            x = new int[]{ (int)coeff, (int)(coeff >>> 32) };
        {
            int[] ht = x;
            x = new int[ht.length + xp.length];
            MPU.multiply(x, ht, xp);
        }
        int bitLength = MPU.highestSetBit(x);
        if (bitLength > 1023)
            return 0x7ff0000000000000L;

        int dscale = (bitLength + 1) - 53;
        int roundInfo;
        if (dscale > 0) {
            roundInfo = MPU.computeRoundingInfo(x, dscale);
            MPU.shiftRight(x, dscale);
        }
        else {
            roundInfo = 0;
            if (dscale < 0)
                MPU.shiftLeft(x, -dscale);
        }
        long bits =
            ((((long)x[1]) << 32) | (x[0] & 0xffffffffL)) +
                    ((long)((bitLength - 1) + 1023) << 52);
        if (roundInfo == 3 || roundInfo == 2 && (bits & 0x1) != 0)
            ++bits;
        return bits;
    }

    /**
     * Returns the unsigned binary64 bits of {@code coeff * 10^qexp} for a
     * negative {@code qexp}.
     */
    private static long doubleValueNegExp(
            int qexp,
            long coeff)
    {
        int[] xp = MPU.pow10(-qexp);
        int bitLength = 64 - Long.numberOfLeadingZeros(coeff);
        // rscale makes the quotient 53 or 54 bits long.
        int rscale = 53 + MPU.bitLength(xp) - bitLength;
        int[] x = new int[(bitLength + rscale + 31) >>> 5];
        x[0] = (int)coeff;
        x[1] = (int)(coeff >>> 32);
        MPU.shiftLeft(x, rscale);
        int e = 52 - rscale;
        // x/y
        int[] q = new int[x.length - xp.length + 1];
        int[] rem = new int[xp.length + 1];
        MPU.divide(q, rem, x, xp);
        int roundInfo = MPU.isZero(rem) ? 0 : 1;
        // A 54-bit quotient drops its low bit as the half bit, and the remainder supplies the
        // sticky part.
        if (MPU.testBit(q, 53)) {
            roundInfo += ((q[0] & 0x1) << 1);
            MPU.shiftRight(q);
            ++e;
        }
        else if (roundInfo != 0) {
            // Otherwise the doubled remainder compared with the divisor gives the half and sticky
            // information.
            MPU.shiftLeft(rem);
            int cmp = MPU.compare(rem, xp);
            roundInfo += (cmp == 0 ? 1 : cmp < 0 ? 0 : 2);
        }
        // Denormalize if below the normal range.
        if (e < -1022) {
            int dscale = -1022 - e;
            if (dscale > 53)
                return 0L;
            roundInfo = MPU.computeRoundingInfo(q, dscale) | (roundInfo == 0 ? 0 : 1);
            MPU.shiftRight(q, dscale);
            e = -1022;
        }
        long bits =
            ((((long)q[1]) << 32) | (q[0] & 0xffffffffL)) +
                    ((long)((e - 1) + 1023) << 52);
        if (roundInfo == 3 || roundInfo == 2 && (bits & 0x1L) != 0)
            ++bits;

        return bits;
    }

    /**
     * Returns the coefficient, at quantum exponent {@code qexp}, of the
     * truncated remainder of {@code xcoeff * 10^xqexp} divided by
     * {@code ycoeff * 10^yqexp}.
     * 
     * @see #remainder(Decimal64)
     */
    private static long modulo(
            int xqexp,
            long xcoeff,
            int yqexp,
            long ycoeff,
            int qexp)
    {
        int xmag = xqexp + ilog10(xcoeff);
        int ymag = yqexp + ilog10(ycoeff);
        long rem;
        // An x smaller in magnitude than y is its own remainder, expressed at qexp.
        if (xmag < ymag)
            rem = (xqexp == qexp ? xcoeff : scaleUp(xcoeff, xqexp - qexp));
        else {
            int offset = xqexp - yqexp;
            if (offset < 0)
                rem = xcoeff % scaleUp(ycoeff, -offset);
            else if (offset == 0)
                rem = xcoeff % ycoeff;
            else {
                int xdigits = xmag - xqexp + 1;
                // Below this bound, x * 10^offset has at most 18 digits and fits in a long.
                if (offset > 18 - xdigits) {
                    // Long division digit by digit to avoid overflow.
                    int align = xdigits - (ymag - yqexp + 1);
                    // y is aligned to x's digit count so that each partial x stays below 10 * y.
                    if (align != 0) {
                        if (align < 0)
                            xcoeff = scaleUp(xcoeff, -align);
                        else
                            ycoeff = scaleUp(ycoeff, align);
                        offset += align;
                    }
                    // The multiples 1 to 5 of y are precomputed. Each quotient digit from 0 to 9
                    // is at most 5 + 4, so each digit needs at most two subtractions.
                    long y2 = ycoeff << 1;
                    long y3 = y2 + ycoeff;
                    long y4 = y2 + y2;
                    long y5 = y3 + y2;
                    while (true) {
                        if (xcoeff >= y5)
                            xcoeff -= y5;
                        if (xcoeff >= y3)
                            xcoeff -= (xcoeff >= y4 ? y4 : y3);
                        else if (xcoeff >= ycoeff)
                            xcoeff -= (xcoeff >= y2 ? y2 : ycoeff);
                        if (xcoeff == 0 || offset == 0)
                            return (align <= 0 ? xcoeff : scaleDown(xcoeff, align));
                        xcoeff = scaleUp(xcoeff, 1);
                        offset--;
                    }
                }
                rem = scaleUp(xcoeff, offset) % ycoeff;
            }
        }
        return rem;
    }

    /**
     * Returns the sum, or with {@code subtract} the difference, of two values.
     */
    private static Decimal64 addSub(
            Decimal64 x,
            Decimal64 y,
            boolean subtract)
    {
        int xcls = x.m_class;
        int ycls = y.m_class;
        int cls = xcls | ycls;
        if (subtract)
            ycls ^= 0xffffff80;
        long xcoeff;
        long ycoeff;
        if ((cls & 7) == 0) {
            xcoeff = x.m_coeff;
            ycoeff = y.m_coeff;
        }
        else {
            Decimal64 special = addSpecial(xcls, x, ycls, y);
            if (special != null)
                return special;
            if ((xcls & 1) == 0)
                xcoeff = x.m_coeff;
            else {
                xcls &= ~1;
                xcoeff = 0;
            }
            if ((ycls & 1) == 0)
                ycoeff = y.m_coeff;
            else {
                ycls &= ~1;
                ycoeff = 0;
            }
        }
        int xqexp = x.m_qexp;
        int yqexp = y.m_qexp;
        if (xcoeff != 0 && ycoeff != 0) {
            int disparity = xqexp - yqexp;
            if (disparity != 0) {
                int xmag = xqexp + ilog10(xcoeff);
                int ymag = yqexp + ilog10(ycoeff);
                // Widen the operand with the larger exponent toward the other.
                if (disparity > 0) {
                    // Lowering the larger exponent by adding zeros, up to 16 digits, aligns the
                    // operands exactly whenever possible.
                    int shift = Math.min(MAX_DIGITS - (xmag - xqexp + 1), disparity);
                    if (shift > 0) {
                        xcoeff = scaleUp(xcoeff, shift);
                        xqexp -= shift;
                    }
                }
                else {
                    int shift = Math.min(MAX_DIGITS - (ymag - yqexp + 1), -disparity);
                    if (shift > 0) {
                        ycoeff = scaleUp(ycoeff, shift);
                        yqexp -= shift;
                    }
                }
                if (xqexp != yqexp) {
                    int gap = xmag - ymag;
                    if ((xcls ^ ycls) >= 0) {
                        if (gap > 0) {
                            // Same signs and unequal exponents mean x already has 16 digits. A y
                            // more than 16 digits below x's leading digit is under a tenth of x's
                            // last unit, so x alone is the rounded sum.
                            if (gap > 16)
                                return scaleTo(xcls, xqexp, xcoeff, yqexp);
                            return add(xcls, xqexp, xcoeff, yqexp, ycoeff);
                        }
                        if (gap < -16)
                            return scaleTo(ycls, yqexp, ycoeff, xqexp);
                        return add(ycls, yqexp, ycoeff, xqexp, xcoeff);
                    }
                    if (gap > 0) {
                        // Opposite signs allow one more digit of gap because sub keeps a guard
                        // digit.
                        if (gap > 17)
                            return scaleTo(xcls, xqexp, xcoeff, yqexp);
                        return sub(xcls, xqexp, xcoeff, yqexp, ycoeff);
                    }
                    if (gap < -17)
                        return scaleTo(ycls, yqexp, ycoeff, xqexp);
                    return sub(ycls, yqexp, ycoeff, xqexp, xcoeff);
                }
            }
            if ((xcls ^ ycls) >= 0) {
                long sum;
                // Equal exponents with the same sign: a 17-digit sum drops one digit at the next
                // exponent, and overflows past Qmax.
                if ((sum = xcoeff + ycoeff) > Cmax) {
                    if (xqexp++ == Qmax)
                        return (xcls >= 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY);
                    sum = scaleDown(sum, 1);
                }
                return new Decimal64(xcls, xqexp, sum);
            }
            // Exact cancellation gives +0 at the shared exponent.
            if (xcoeff == ycoeff)
                return new Decimal64(0, xqexp, 0L);
            if (xcoeff > ycoeff)
                return new Decimal64(xcls, xqexp, xcoeff - ycoeff);
            return new Decimal64(ycls, yqexp, ycoeff - xcoeff);
        }
        // Both operands are zero: the result is -0 only when both are negative, at the smaller
        // exponent.
        if (xcoeff == ycoeff)
            return new Decimal64(xcls & ycls, Math.min(xqexp, yqexp), 0L);
        // One operand is zero: the other is widened toward the smaller exponent.
        if (xcoeff != 0)
            return scaleTo(xcls, xqexp, xcoeff, Math.min(xqexp, yqexp));
        return scaleTo(ycls, yqexp, ycoeff, Math.min(xqexp, yqexp));
    }

    /**
     * Returns the result of an addition involving NaN or infinity, or
     * {@code null} if neither operand is one.
     */
    private static Decimal64 addSpecial(
            int xcls,
            Decimal64 x,
            int ycls,
            Decimal64 y)
    {
        Decimal64 result;
        // A NaN operand wins first. Infinities of opposite effective sign then give NaN.
        if ((xcls & 4) != 0)
            result = x;
        else if ((ycls & 4) != 0)
            result = y;
        else if ((xcls & ycls & 2) != 0)
            result = ((xcls ^ ycls) < 0 ? NaN : x);
        else if ((xcls & 2) != 0)
            result = x;
        else {
            if ((ycls & 2) == 0)
                return null;
            // ycls carries the effective sign after a possible subtraction.
            result = ((ycls ^ y.m_class) >= 0 ? y : y.negate());
        }
        return canonicalize(result);
    }

    /**
     * Adds two same-signed coefficients where {@code qexp > yqexp}, rounding
     * the smaller operand to the larger operand's quantum.
     */
    private static Decimal64 add(
            int cls,
            int qexp,
            long coeff,
            int yqexp,
            long ycoeff)
    {
        int disparity = qexp - yqexp;
        long quo;
        int roundInfo;
        // y is cut to x's quantum, and the dropped digits become roundInfo.
        if (disparity == 1) {
            long q = ycoeff / 10;
            int iq = (int)q;
            int digit = (int)ycoeff - ((iq << 3) + (iq << 1));
            quo = q;
            roundInfo = (digit < 5 ? (digit == 0 ? 0 : 1) : digit == 5 ? 2 : 3);
        }
        else {
            long scale = s_pow10[disparity];
            long q = ycoeff / scale;
            long rem = (ycoeff - q * scale) << 1;
            quo = q;
            roundInfo = (rem < scale ? (rem == 0 ? 0 : 1) : rem == scale ? 2 : 3);
        }
        int rqexp = qexp;
        long sum = coeff + quo;
        if (sum <= Cmax) {
            // This parses as roundInfo | (sum & 1). It equals 3 only when the dropped part is
            // above half, or exactly half on an odd sum, which is round half even.
            if ((roundInfo | (int)sum & 1) == 3) {
                if (sum++ == Cmax) {
                    if (rqexp++ == Qmax)
                        return (cls >= 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY);
                    sum = 1000000000000000L;
                }
            }
        }
        else {
            long q = sum / 10;
            int iq = (int)q;
            int digit = (int)sum - ((iq << 3) + (iq << 1));
            // A 17-digit sum drops one digit and overflows past Qmax.
            if (rqexp++ == Qmax)
                return (cls >= 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY);
            sum = q;
            // The dropped tenth digit rounds half even. Any earlier inexactness breaks a tie
            // upward, through roundInfo | (iq & 1).
            if (digit > 5 || digit == 5 && (roundInfo | iq & 1) != 0)
                sum++;
        }
        return new Decimal64(cls, rqexp, sum);
    }

    /**
     * Subtracts {@code ycoeff * 10^yqexp} from the larger magnitude
     * {@code coeff * 10^qexp} where {@code qexp > yqexp}, keeping one guard
     * digit.
     */
    private static Decimal64 sub(
            int cls,
            int qexp,
            long coeff,
            int yqexp,
            long ycoeff)
    {
        // One guard digit is kept: x is multiplied by ten at an exponent one lower, which gives at
        // most 17 digits.
        qexp--;
        long xcoeff10 = (coeff << 3) + (coeff << 1);
        int disparity = qexp - yqexp;
        long quo;
        int roundInfo;
        if (disparity == 1) {
            long q = ycoeff / 10;
            int iq = (int)q;
            int digit = (int)ycoeff - ((iq << 3) + (iq << 1));
            quo = q;
            roundInfo = (digit < 5 ? (digit == 0 ? 0 : 1) : digit == 5 ? 2 : 3);
        }
        else {
            long scale = s_pow10[disparity];
            long q = ycoeff / scale;
            long rem = (ycoeff - q * scale) << 1;
            quo = q;
            roundInfo = (rem < scale ? (rem == 0 ? 0 : 1) : rem == scale ? 2 : 3);
        }
        // Subtracting a truncated operand: borrow one unit and invert the
        // rounding information.
        if (roundInfo != 0) {
            // x - (q + f) equals (x - q - 1) + (1 - f). Borrowing one unit turns a dropped
            // fraction below half into one above half and the reverse, while exactly half stays
            // half.
            roundInfo = 4 - roundInfo;
            quo++;
        }
        int rqexp = qexp;
        long diff = xcoeff10 - quo;
        if (diff <= Cmax) {
            if ((roundInfo | (int)diff & 1) == 3) {
                if (diff++ == Cmax) {
                    rqexp++;
                    diff = 1000000000000000L;
                }
            }
        }
        else {
            long q = diff / 10;
            int iq = (int)q;
            int digit = (int)diff - ((iq << 3) + (iq << 1));
            rqexp++;
            diff = q;
            if (digit > 5 || digit == 5 && (roundInfo | iq & 1) != 0)
                diff++;
        }
        return new Decimal64(cls, rqexp, diff);
    }

    /**
     * Produces the final parsing result from a FloatingPointParser result.
     * 
     * @param fpp the parser holding the result
     * 
     * @return parse result.
     */
    private static Decimal64 parseResultToDecimal64(
            FloatingPointParser fpp)
    {
        boolean isNegative = fpp.isNegative();
        int /* signed */ qexp = fpp.getExponent();
        int[] mant = fpp.getCoefficient();
        int roundInfo = fpp.getRoundingInfo();
        // A null coefficient with exponent 0 marks NaN; with MAX_VALUE it marks infinity.
        if (mant == null) {
            if (qexp == 0)
                return NaN;
            assert qexp == Integer.MAX_VALUE;
        }
        if (qexp == Integer.MAX_VALUE)
            return isNegative ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        assert mant != null;
        long lval = 0xffffffffL & mant[0];
        if (mant.length > 1) {
            assert mant.length == 2;
            lval |= ((long)mant[1]) << 32;
        }
        int cls = isNegative ? -128 :
                             0;
        // A zero keeps its exponent, clamped into range.
        if (lval == 0)
            return new Decimal64(cls, Math.max(Math.min(qexp, Qmax), Qmin), 0);
        if (qexp < Qmin) {
            int disparity = Qmin - qexp;
            qexp = Qmin;
            if (disparity <= MAX_DIGITS && lval >= s_pow10[disparity - 1]) {
                long div = s_pow10[disparity];
                long quo = lval / div;
                long rem = (lval - quo * div) << 1;
                lval = quo;
                roundInfo = (rem < div ?
                                       (rem == 0 ? 0 : 1) :
                             rem == div ? 2 : 3) | (roundInfo == 0 ? 0 : 1);
            }
            else {
                lval = 0;
                roundInfo = 1;
            }
        }
        if (roundInfo == 3 || roundInfo == 2 && (lval & 0x1) != 0) {
            lval++;
            if (lval > Cmax) {
                lval /= 10;
                ++qexp;
            }
        }
        if (qexp > Qmax) {
            int disparity = qexp - Qmax;
            if (disparity >= MAX_DIGITS ||
                lval >= s_pow10[MAX_DIGITS - disparity])
                return isNegative ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
            qexp = Qmax;
            lval = scaleUp(lval, disparity);
        }
        return new Decimal64(cls, qexp, lval);
    }

    /**
     * Multiplies the multi-precision value {@code mant} in place by
     * 10^{@code exp10}.
     */
    private static void mulByPow10(
            int[] mant,
            int exp10)
    {
        assert exp10 > 0 && exp10 <= 18;
        // 10^9 is the largest power of ten that fits in an int, so larger exponents split into
        // 10^9 times the rest.
        if (exp10 > 9) {
            MPU.multiply(mant, 1000000000);
            exp10 -= 9;
        }
        if (exp10 == 1)
            MPU.multiplyBy10(mant);
        else if (exp10 == 2)
            MPU.multiplyBy100(mant);
        else
            MPU.multiply(mant, (int)s_pow10[exp10]);
    }

    /**
     * Returns the number of trailing decimal zeros of a non-zero long, at
     * most 15.
     * 
     * @param lval the value
     *        
     * @return number of trailing decimal zeros of {@code lval}.
     */
    private static int numberOfTrailingDecimalZeros(
            long lval)
    {
        // Determine the low-order digits of the value.
        int digits = (int)(lval % 100000000);
        int i;
        if (digits != 0)
            i = 0;
        else {
            i = 8;
            digits = (int)(lval / 100000000);
        }
        // 10^4 is a multiple of 16, so four low zero bits must be present before dividing by 10^4
        // is worth trying. Likewise two zero bits for 10^2 and one for 10. Example: 1200 yields 2.
        if ((digits & ((1 << 4) - 1)) == 0) {
            final int digits4 = digits % 10000;
            // Keeping digits mod 10^4 preserves its trailing zeros when there are fewer than four.
            if (digits4 != 0)
                digits = digits4;
            else {
                digits /= 10000;
                i += 4;
            }
        }
        if ((digits & ((1 << 2) - 1)) == 0) {
            final int digits2 = digits % 100;
            if (digits2 != 0)
                digits = digits2;
            else {
                digits /= 100;
                i += 2;
            }
        }
        if ((digits & 0x1) == 0 &&
            digits % 10 == 0)
            i++;
        return i;
    }

    /**
     * Returns a <code>Decimal64</code> of the given value with its quantum
     * exponent lowered toward {@code qexp} as far as 16 digits allow.
     */
    private static Decimal64 scaleTo(
            int cls,
            int xqexp,
            long xcoeff,
            int qexp)
    {
        assert xqexp >= qexp && qexp >= Qmin;
        assert xcoeff > 0 && (xcoeff <= Cmax);
        // Spread to fill 16 decimal digits if possible.
        int offset = Math.min(xqexp - qexp, MAX_DIGITS -
                (ilog10(xcoeff) + 1));
        if (offset > 0) {
            xqexp -= offset;
            xcoeff = scaleUp(xcoeff, offset);
        }
        return new Decimal64(cls, xqexp, xcoeff);
    }

    private static Decimal64 canonicalize(
            Decimal64 val)
    {
        int cls = val.m_class;
        return (cls & 1) == 0 ? val :
                              canonicalize(val, cls);
    }

    private static Decimal64 canonicalize(Decimal64 val, int cls)
    {
        int qexp = val.m_qexp;
        long coeff = val.m_coeff;
        // A noncanonical finite value becomes zero and keeps its exponent.
        if ((cls & 6) == 0)
            coeff = 0;
        else if ((cls & 2) != 0) {
            qexp = 0;
            coeff = 0;
        }
        else {
            // A NaN keeps only bit 0x80 of its exponent continuation, and only a payload of at
            // most 15 digits.
            qexp = qexp & 0x80;
            if (coeff > 999999999999999L)
                coeff = 0L;
        }
        return new Decimal64(cls & ~1, qexp, coeff);
    }

    private static long packBits(
            long sign,
            int qexp,
            long coeff)
    {
        assert (sign & ~Long.MIN_VALUE) == 0;
        assert qexp >= Qmin && qexp <= Qmax;
        assert coeff >= 0 && (coeff <= Cmax);
        long qexp64 = (long)(qexp + EXPONENT_BIAS);
        if ((coeff & ~((1L << 53) - 1)) == 0)
            return sign | (qexp64 << 53) | coeff;
        assert (coeff & ~((1L << 51) - 1)) == (1L << 53);
        return sign | (0x3L << 61) | (qexp64 << 51) | (coeff &
                ((1L << 51) - 1));
    }

    /**
     * Returns whether the unsigned big-endian value in {@code val} is at most
     * {@code Cmax}.
     * 
     * @return true if and only if the value is at most {@code Cmax}.
     */
    private static boolean isLessEqualCmax(
            byte[] val)
    {
        final int len = val.length;
        // Cmax is 0x2386F26FC0FFFF, which takes seven bytes.
        final int maxLen = MAX_DIGITS - 9;
        // Check for obvious short-cut cases.
        if (len <= 0)
            return true;
        // Fewer than seven bytes means a value below 2^48, far under Cmax.
        if (len < maxLen)
            return true;
        if (len == maxLen && (val[0] & 0xff) < 0x23) // below the top byte of Cmax
            return true;
        // Every byte before the last seven must be zero.
        for (int i = len - maxLen; --i >= 0;)
            if (val[i] != 0)
                return false;
        long lval = 0L;
        for (int i = len - maxLen; i < len; i++)
            lval = (lval << 8) | (val[i] & 0xffL);
        return lval <= Cmax;
    }
}
