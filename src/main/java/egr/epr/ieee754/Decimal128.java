/*
 * Implements decimal128 arithmetic on a two-long BID encoding. Each operation unpacks its operands
 * through UnpackedDecimal128, which canonicalizes them, and settles the NaN, infinity and zero
 * cases by class bits. It then computes the exact result with BigInteger or BigDecimal and rounds
 * it once through fit, which enforces the 34-digit coefficient and the Qmin..Qmax quantum range
 * before pack re-encodes it. In clazz, 4 marks NaN, 2 infinity and a negative byte the sign. Sign
 * operations flip the top encoding bit directly, while comparisons, total order and digests all go
 * through the exact values.
 */
package egr.epr.ieee754;

import egr.epr.Checksum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/**
 * Represents a value in the decimal128 format of IEEE 754 decimal floating-point arithmetic, in
 * the binary integer significand (BID) encoding that {@link UnpackedDecimal128} splits.
 * <p>
 * Arithmetic works on the exact values and rounds the result once, half-even, to 34 digits and
 * to the format's exponent range.
 */
public final class Decimal128
    extends Decimal<Decimal128>
{
    private static final long serialVersionUID = -4318006716326462447L;

    //
    // Constants that describe the format.
    //

    /** Decimal digits of precision of <code>Decimal128</code> values (34). */
    public static final int PRECISION = 34;

    /** Decimal digits of precision of <code>Decimal128</code> values (34). */
    public static final int DIGITS = 34;

    /** Maximum decimal digits of precision of <code>Decimal128</code> (34). */
    public static final int MAX_DIGITS = 34;

    static final int Emax = 6144;
    static final int Emin = -6143;
    /**
     * 6176 is -Qmin, so a biased exponent of 0 stands for the smallest quantum.
     */
    static final int EXPONENT_BIAS = 6176;
    /** Qmin = -6143 - 34 + 1 = -6176 and Qmax = 6144 - 34 + 1 = 6111. */
    static final int Qmin = Emin - DIGITS + 1;
    static final int Qmax = Emax - DIGITS + 1;

    /** Highest natural exponent of any normal finite value, 6144. */
    public static final int MAX_EXPONENT = Emax;

    /** Lowest natural exponent of any normal finite value, -6143. */
    public static final int MIN_EXPONENT = Emin;

    /** Thirty-four nines, the largest canonical coefficient, in two words. */
    private static final long Cmax_hi = 0x0001ed09bead87c0L;
    /**
     * Cmax_hi:Cmax_lo is the same number as CMAX, split into the two 64-bit halves that
     * isGreaterCmax compares against.
     */
    private static final long Cmax_lo = 0x378d8e63ffffffffL;

    /**
     * CMAX bounds a coefficient for pack and quantize. B10P34 is the smallest 35-digit
     * coefficient, which fit and step detect after a carry and replace by B10P33 at the next
     * exponent, so 34 nines plus 1 becomes 10^33 one exponent higher. MC rounds half-even to 34
     * digits for divide and squareRoot.
     */
    private static final BigInteger CMAX = BigInteger.TEN.pow(MAX_DIGITS).subtract(BigInteger.ONE);
    private static final BigInteger B10P34 = BigInteger.TEN.pow(MAX_DIGITS);
    private static final BigInteger B10P33 = BigInteger.TEN.pow(MAX_DIGITS - 1);
    private static final MathContext MC = new MathContext(MAX_DIGITS, RoundingMode.HALF_EVEN);

    /** The positive zero value, 0. */
    public static final Decimal128 POSITIVE_ZERO = pack(false, BigInteger.ZERO, 0);

    /** The negative zero value, -0. */
    public static final Decimal128 NEGATIVE_ZERO = pack(true, BigInteger.ZERO, 0);

    /** The positive minimum subnormal value, 1e-6176. */
    public static final Decimal128 MIN_VALUE = pack(false, BigInteger.ONE, Qmin);

    /** The positive minimum normal value, 1e-6143. */
    public static final Decimal128 MIN_NORMAL = pack(false, BigInteger.ONE, Emin);

    /** The positive maximum finite value, (10^34 - 1)e6111. */
    public static final Decimal128 MAX_VALUE = pack(false, CMAX, Qmax);

    /** The positive infinity value, +Infinity. */
    public static final Decimal128 POSITIVE_INFINITY = special(2);

    /** The negative infinity value, -Infinity. */
    public static final Decimal128 NEGATIVE_INFINITY = special(-126);

    /** The Not-A-Number (NaN) value. */
    public static final Decimal128 NaN = special(4);

    /** The value 0. */
    public static final Decimal128 ZERO = POSITIVE_ZERO;

    /** The value 1. */
    public static final Decimal128 ONE = pack(false, BigInteger.ONE, 0);

    /** The value 10. */
    public static final Decimal128 TEN = pack(false, BigInteger.TEN, 0);

    /** The <code>FloatingPointTraits</code> object for this class. */
    public static final FloatingPointTraits<Decimal128> TRAITS =
        new FloatingPointTraits<Decimal128>(Decimal128.class,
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
    // Implementation data: the encoding, high word first.
    //

    private final long m_hi;
    /**
     * The sign sits in the top bit of m_hi, which is why negate, abs, copySign and isSignMinus
     * work on that bit alone; the rest of the encoding is read only through UnpackedDecimal128.
     */
    private final long m_lo;

    //
    // Constructors.
    //

    /**
     * Constructs a value from its encoding.
     */
    Decimal128(long hi, long lo)
    {
        // Any bit pattern is accepted as it is; a non-canonical encoding is only resolved when
        // unpack canonicalizes it.
        m_hi = hi;
        m_lo = lo;
    }

    private Decimal128(long[] bits)
    {
        this(bits[0], bits[1]);
    }

    /**
     * Constructs a <code>Decimal128</code> with the exact value, quantum and sign of
     * {@code dvalue}; a NaN keeps its sign and payload.
     *
     * @param dvalue <code>Decimal64</code> value
     */
    public Decimal128(Decimal64 dvalue)
    {
        this(fromDecimal64(dvalue));
    }

    private static long[] fromDecimal64(Decimal64 d)
    {
        // The class bits are tested the way this class reads its own: 4 for NaN, 2 for infinity, a
        // negative value for the sign, and bit 1, which isCanonical treats as non-canonical, for a
        // finite value whose coefficient is then taken as zero. A NaN keeps the low 50 bits of its
        // payload only while they are at most 999999999999999, otherwise its payload becomes 0. A
        // finite value keeps its coefficient and exponent exactly.
        int cls = d._class();
        boolean neg = cls < 0;
        Decimal128 r;
        if ((cls & 4) != 0)
            r = special((neg ? -128 : 0) | 4, (d._coeff() & 0x3ffffffffffffL) <= 999999999999999L ? d._coeff() & 0x3ffffffffffffL : 0L);
        else if ((cls & 2) != 0)
            r = neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        else
            r = pack(neg, BigInteger.valueOf((cls & 1) != 0 ? 0L : d._coeff()), d._qexp());
        return r.getBits();
    }

    //
    // Packing and unpacking.
    //

    private static Decimal128 special(int cls)
    {
        // The codes used by the constants are 2 for positive infinity, -126 (0x80 | 2 as a byte)
        // for negative infinity and 4 for a positive NaN.
        return special(cls, 0L);
    }

    private static Decimal128 special(int cls, long payload)
    {
        // The payload goes into the low coefficient word and qexp stays 0, so the 0x800 flag of
        // qexp that totalOrderMag reads for signaling NaNs is clear.
        UnpackedDecimal128 u = new UnpackedDecimal128(0L, 0L);
        u.clazz = (byte) cls;
        u.qexp = 0;
        u.coeff_hi = 0L;
        u.coeff_lo = payload;
        return u.encode();
    }

    /**
     * Packs a canonical finite value: coeff at most Cmax and qexp within Qmin..Qmax.
     */
    private static Decimal128 pack(boolean neg, BigInteger coeff, int qexp)
    {
        // The bits of the BigInteger above 64 go to coeff_hi, and longValue keeps the low 64 bits,
        // top bit included, for coeff_lo; the sign comes only from the clazz byte -128 (0x80),
        // never from the coefficient.
        UnpackedDecimal128 u = new UnpackedDecimal128(0L, 0L);
        u.clazz = (byte) (neg ? -128 : 0);
        u.qexp = (short) qexp;
        u.coeff_hi = coeff.shiftRight(64).longValue();
        u.coeff_lo = coeff.longValue();
        return u.encode();
    }

    private UnpackedDecimal128 unpack()
    {
        // Every operation starts here, so it always works on the canonical class, exponent and
        // coefficient and never on raw non-canonical bits; isCanonical is the only method that
        // reads the raw class.
        UnpackedDecimal128 u = new UnpackedDecimal128(m_hi, m_lo);
        u.canonicalize();
        return u;
    }

    /** Class and sign bits of the canonical value: 0x80 sign, 4 NaN, 2 infinity. */
    private int cls()
    {
        return unpack().clazz;
    }

    private static BigInteger coeffOf(UnpackedDecimal128 u)
    {
        // coeff_lo is unsigned: its top bit is cleared for valueOf and set again afterwards, so a
        // low word of -1 reads as 2^64 - 1 and the result is never negative.
        BigInteger lo = BigInteger.valueOf(u.coeff_lo & Long.MAX_VALUE);
        if (u.coeff_lo < 0)
            lo = lo.setBit(63);
        return u.coeff_hi == 0 ? lo : BigInteger.valueOf(u.coeff_hi).shiftLeft(64).or(lo);
    }

    /**
     * Returns the exact value of a finite number as a <code>BigDecimal</code>; a zero loses its
     * sign.
     */
    private static BigDecimal exact(UnpackedDecimal128 u)
    {
        BigInteger c = coeffOf(u);
        // The scale is the negated quantum exponent, so coefficient 125 with qexp -2 gives 1.25,
        // and 5 with qexp 3 gives 5E+3 with its quantum kept.
        return new BigDecimal(u.clazz < 0 ? c.negate() : c, -u.qexp);
    }

    /**
     * Rounds the exact value coeff * 10^qexp half-even to 34 digits and to the exponent range.
     * A coefficient that rounds to zero keeps the sign.
     */
    private static Decimal128 fit(boolean neg, BigInteger coeff, long qexp)
    {
        // A zero needs no rounding: its exponent is only clamped into Qmin..Qmax, so 0e7000
        // becomes 0e6111 with its sign kept.
        if (coeff.signum() == 0)
            return pack(neg, coeff, (int) Math.max(Math.min(qexp, Qmax), Qmin));
        int digits = new BigDecimal(coeff).precision();
        // target is the smallest exponent at which the coefficient has at most 34 digits, raised
        // to Qmin for values below the subnormal range. For example, a 35-digit coefficient at
        // qexp 0 gives target 1, and a one-digit coefficient at qexp -6180 gives target -6176.
        long target = digits > MAX_DIGITS ? qexp + (digits - MAX_DIGITS) : qexp;
        if (target < Qmin)
            target = Qmin;
        if (target > qexp) {
            long drop = target - qexp;
            // When more digits are dropped than the coefficient has, the value is below half a
            // unit at the target and becomes zero. When drop equals digits, the quotient is 0 and
            // the half-even test below decides between 0 and 1.
            if (drop > digits)
                coeff = BigInteger.ZERO;
            else {
                BigInteger div = BigInteger.TEN.pow((int) drop);
                BigInteger[] qr = coeff.divideAndRemainder(div);
                // Doubling the remainder compares it with half the divisor without a fraction. For
                // example, 12345678901234567890123456789012345 at qexp 0 drops one digit with
                // remainder 5, which is a tie, so the even quotient ending in 4 is kept.
                int cmp = qr[1].shiftLeft(1).compareTo(div);
                coeff = qr[0];
                if (cmp > 0 || cmp == 0 && coeff.testBit(0))
                    coeff = coeff.add(BigInteger.ONE);
                // Rounding 35 nines up gives 10^34, one digit too many; it becomes 10^33 at the
                // next exponent, which is the same value.
                if (coeff.equals(B10P34)) {
                    coeff = B10P33;
                    ++target;
                }
            }
            qexp = target;
        }
        // Above Qmax a value can still be exact by moving digits into the coefficient: coefficient
        // 1 at qexp 6112 becomes 10 at 6111. A pad that would push the coefficient past 34 digits
        // overflows to the infinity of the value's sign.
        if (qexp > Qmax) {
            if (coeff.signum() == 0)
                return pack(neg, coeff, Qmax);
            long pad = qexp - Qmax;
            if (pad >= MAX_DIGITS || new BigDecimal(coeff).precision() + pad > MAX_DIGITS)
                return neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
            coeff = coeff.multiply(BigInteger.TEN.pow((int) pad));
            qexp = Qmax;
        }
        return pack(neg, coeff, (int) qexp);
    }

    private static Decimal128 fit(boolean neg, BigDecimal v)
    {
        // Splits a BigDecimal into magnitude and quantum exponent, so 1.25 gives 125 and -2; the
        // long keeps the negation of a scale of Integer.MIN_VALUE from overflowing.
        return fit(neg, v.unscaledValue().abs(), -(long) v.scale());
    }

    /**
     * Returns whether the coefficient (hi:lo) is above the largest canonical coefficient,
     * 10^34 - 1.
     */
    static boolean isGreaterCmax(long hi, long lo)
    {
        return hi > Cmax_hi || hi == Cmax_hi && MPU.greaterThan(lo, Cmax_lo);
    }

    /**
     * Returns the NaN operand, this one preferred, canonical and quiet.
     */
    private Decimal128 propagateNaN(Decimal128 y)
    {
        // This operand wins when it is a NaN, otherwise y, and every caller checks first that one
        // of the two is NaN. Resetting qexp clears the 0x800 flag that totalOrderMag reads as
        // signaling, so the result is quiet, while its sign and payload stay.
        UnpackedDecimal128 u = unpack();
        if ((u.clazz & 4) == 0)
            u = y.unpack();
        u.qexp = 0;
        return u.encode();
    }

    //
    // Object methods.
    //

    /**
     * Two values are equal if they are both NaN or numerically equal, so 10e-1 equals 1e0.
     */
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Decimal128))
            return false;
        Decimal128 y = (Decimal128) object;
        // NaN equals NaN here, unlike isEqual, so a NaN can serve as a key. Numerically equal
        // values of different quanta, such as 1.0 and 1, are equal, and so are -0 and +0.
        return isNaN() && y.isNaN() || isEqual(y);
    }

    /**
     * Numerically equal values have equal hash codes; all zeros give 0.
     */
    @Override
    public int hashCode()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        // Infinities hash to their class code, 2 or -126, and every NaN hashes to 4.
        if ((cls & 6) != 0)
            return (cls & 4) != 0 ? 4 : cls;
        BigInteger c = coeffOf(u);
        if (c.signum() == 0)
            return 0;
        // stripTrailingZeros makes 10e-1 and 1e0 hash alike, matching equals, while the class byte
        // still separates 5 from -5.
        return cls ^ exact(u).stripTrailingZeros().hashCode();
    }

    /**
     * NaN values are ordered after all other values and equal to each other.
     */
    @Override
    public int compareTo(Decimal128 y)
    {
        switch (compare(y)) {
        case LessThan:
            return -1;
        case Equal:
            return 0;
        case GreaterThan:
            return 1;
        default:
            // Reached only when a NaN is involved: a non-NaN comes before a NaN, two NaNs are
            // equal, and a NaN comes after anything else.
            return !isNaN() ? -1 : (y.isNaN() ? 0 : 1);
        }
    }

    //
    // Conversions.
    //

    @Override
    public float floatValue()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return Float.NaN;
        if ((cls & 2) != 0)
            return cls < 0 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
        float f = exact(u).floatValue();
        // A BigDecimal zero has no sign, so a zero result for a negative operand is turned into
        // -0.0f here.
        return f == 0 && cls < 0 ? -0.0f : f;
    }

    @Override
    public double doubleValue()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return Double.NaN;
        if ((cls & 2) != 0)
            return cls < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        double d = exact(u).doubleValue();
        return d == 0 && cls < 0 ? -0.0 : d;
    }

    @Override
    public Binary128 binary128Value()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return Binary128.NaN;
        if ((cls & 2) != 0)
            return cls < 0 ? Binary128.NEGATIVE_INFINITY : Binary128.POSITIVE_INFINITY;
        if (coeffOf(u).signum() == 0)
            return cls < 0 ? Binary128.NEGATIVE_ZERO : Binary128.POSITIVE_ZERO;
        // The coefficient is scaled by 10^qexp in BigBinary arithmetic: it is multiplied for a
        // positive exponent, and for a negative one it is multiplied by the power that
        // getCacheablePow10 returns, or divided when that returns null. Binary128.pack then fits
        // the result to the binary format.
        BigBinary bb = new BigBinary(u.coeff());
        int qexp = u.qexp;
        if (qexp > 0)
            bb = bb.multiply(BigBinary.pow10(qexp, 226));
        else if (qexp < 0) {
            BigBinary bp = BigBinary.getCacheablePow10(qexp, 226);
            bb = bp != null ? bb.multiply(bp) : bb.divide(BigBinary.pow10(-qexp, 226), 226);
        }
        return Binary128.pack(cls < 0, bb);
    }

    /**
     * Returns this value rounded half-even to the nearest <code>Decimal64</code>.
     */
    @Override
    public Decimal64 decimal64Value()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return cls < 0 ? Decimal64.NaN.negate() : Decimal64.NaN;
        if ((cls & 2) != 0)
            return cls < 0 ? Decimal64.NEGATIVE_INFINITY : Decimal64.POSITIVE_INFINITY;
        if (coeffOf(u).signum() == 0) {
            // A zero keeps its quantum as far as the Decimal64 exponent range allows, so 0e-6000
            // becomes 0 at Decimal64.Qmin, and its sign is restored through negate.
            Decimal64 z = Decimal64.valueOf(0L, Math.max(Math.min(u.qexp, Decimal64.Qmax), Decimal64.Qmin));
            return cls < 0 ? z.negate() : z;
        }
        return Decimal64.valueOf(exact(u));
    }

    @Override
    public Decimal128 decimal128Value()
    {
        return this;
    }

    /**
     * Infinities are converted to the largest finite value of the same sign; NaN gives
     * {@code null}.
     */
    @Override
    public BigDecimal bigDecimalValue()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return null;
        // Infinities map to plus or minus (10^34 - 1)e6111, the value of MAX_VALUE.
        if ((cls & 2) != 0)
            return new BigDecimal(cls < 0 ? CMAX.negate() : CMAX, -Qmax);
        return exact(u);
    }

    /**
     * Returns a {@code BigDecimal} for finite non-zero values, or a {@code Double} for zeros,
     * infinities and NaN.
     */
    @Override
    public Number fmtValue()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 6) != 0 || coeffOf(u).signum() == 0)
            return doubleValue();
        return exact(u);
    }

    @Override
    public FloatingPointTraits<Decimal128> traits()
    {
        return TRAITS;
    }

    //
    // Construction from other values.
    //

    public static Decimal128 valueOf(int ivalue)
    {
        return valueOf((long) ivalue);
    }

    public static Decimal128 valueOf(long lvalue)
    {
        // Any long has at most 19 digits at exponent 0, so it is packed without rounding;
        // BigInteger.abs also handles Long.MIN_VALUE, whose negation overflows a long.
        return pack(lvalue < 0, BigInteger.valueOf(lvalue).abs(), 0);
    }

    public static Decimal128 valueOf(BigInteger ivalue)
    {
        // An integer of more than 34 digits is rounded half-even by fit, which raises its
        // exponent.
        return fit(ivalue.signum() < 0, ivalue.abs(), 0);
    }

    public static Decimal128 valueOf(Decimal64 dvalue)
    {
        return new Decimal128(dvalue);
    }

    /**
     * Returns the value nearest to {@code coefficient * 10^exponent}.
     */
    public static Decimal128 valueOf(long coefficient, int exponent)
    {
        // A long never has more than 34 digits, but the exponent may leave Qmin..Qmax: (1, 7000)
        // overflows to infinity, and (5, -6177) is a tie between 0 and 1e-6176 that rounds to the
        // even 0.
        return fit(coefficient < 0, BigInteger.valueOf(coefficient).abs(), exponent);
    }

    /**
     * Returns the value nearest to {@code bigDecimal}, or NaN for {@code null}.
     */
    public static Decimal128 valueOf(BigDecimal bigDecimal)
    {
        if (bigDecimal == null)
            return NaN;
        return fit(bigDecimal.signum() < 0, bigDecimal);
    }

    /**
     * Returns the value nearest to the magnitude {@code bytes} (big-endian) with sign
     * {@code signum} and quantum exponent {@code scale}; for a signum of 0, {@code bytes} holds a
     * two's complement signed value.
     */
    public static Decimal128 valueOf(int signum, byte[] bytes, int scale)
    {
        // With signum 0 the bytes are two's complement, so {0xFF} is -1; otherwise they are a
        // magnitude, so signum -1 with {0xFF} gives -255.
        BigInteger v = signum == 0 ? new BigInteger(bytes) : new BigInteger(1, bytes);
        boolean neg = signum == 0 ? v.signum() < 0 : signum < 0;
        return fit(neg, v.abs(), scale);
    }

    public static Decimal128 valueOf(float fvalue)
    {
        int fbits = Float.floatToRawIntBits(fvalue);
        int exp = (fbits >>> 23) & 0xff;
        int mant = fbits & ((1 << 23) - 1);
        if (exp == 0xff)
            return mant != 0 ? NaN : (fbits < 0 ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
        // A normal float gets its hidden bit and the unbiased exponent, and a subnormal gets the
        // fixed exponent -126. The mantissa is an integer holding the 23 fraction bits, so its
        // binary exponent is exp - 23: 1.0f gives 2^23 with exponent -23.
        if (exp != 0) {
            mant |= 1 << 23;
            exp -= 127;
        }
        else if (mant == 0)
            return fbits < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO;
        else
            exp = -126;
        return valueOf(fbits < 0, new BigBinary(exp - 23, new int[]{ mant }), Binary32.TRAITS);
    }

    public static Decimal128 valueOf(double dvalue)
    {
        long dbits = Double.doubleToRawLongBits(dvalue);
        int exp = (int) (dbits >>> 52) & 0x7ff;
        long mant = dbits & ((1L << 52) - 1);
        if (exp == 0x7ff)
            return mant != 0 ? NaN : (dbits < 0 ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
        if (exp != 0) {
            mant |= 1L << 52;
            exp -= 1023;
        }
        else if (mant == 0)
            return dbits < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO;
        else
            exp = -1022;
        // The 53-bit mantissa is passed as two ints, low word first.
        return valueOf(dbits < 0, new BigBinary(exp - 52, new int[]{ (int) mant, (int) (mant >>> 32) }),
                Binary64.TRAITS);
    }

    public static Decimal128 valueOf(Binary16 bvalue)
    {
        short ibits = bvalue.getRawBits();
        int exp = (ibits >>> 10) & 0x1f;
        int mant = ibits & ((1 << 10) - 1);
        if (exp == 0x1f)
            return mant != 0 ? NaN : (ibits < 0 ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
        if (exp != 0) {
            mant |= 1 << 10;
            exp -= 15;
        }
        else if (mant == 0)
            return ibits < 0 ? NEGATIVE_ZERO : POSITIVE_ZERO;
        else
            exp = -14;
        return valueOf(ibits < 0, new BigBinary(exp - 10, new int[]{ mant }), Binary16.TRAITS);
    }

    /**
     * Returns the shortest decimal that the binary format reads back as the same value, as
     * Decimal64 does: a positive exponent is lowered by appending zeros up to the source format's
     * digit count.
     */
    private static Decimal128 valueOf(boolean negative, BigBinary binary, FloatingPointTraits<?> traits)
    {
        final int[] counts = new int[3];
        final byte[] digits = Binary.getDecimalDigits(counts, binary, traits, MAX_DIGITS);
        final int ndigits = counts[1];
        // counts[2] is taken as the exponent of the leading digit, so the quantum exponent is that
        // minus the remaining digits: the digits 1, 2, 5 with counts[2] = 0 give 125e-2.
        int qexp = counts[2] - (ndigits - 1);
        BigInteger coeff = BigInteger.ZERO;
        for (int i = 0; i < ndigits; i++)
            coeff = coeff.multiply(BigInteger.TEN).add(BigInteger.valueOf(digits[i]));
        if (coeff.signum() == 0)
            qexp = 0;
        else if (qexp > 0) {
            // A positive exponent is lowered by appending zeros until the coefficient has as many
            // digits as the source format, at most 34, or the exponent reaches 0. With one digit
            // at exponent 20 and a format of D digits, min(D - 1, 20) zeros are appended.
            int disparity = Math.min(Math.max(Math.min(MAX_DIGITS, traits.DIGITS) - ndigits, 0), qexp);
            if (disparity != 0) {
                qexp -= disparity;
                coeff = coeff.multiply(BigInteger.TEN.pow(disparity));
            }
        }
        return fit(negative, coeff, qexp);
    }

    //
    // Parsing.
    //

    /**
     * Parses a string to the correctly rounded value nearest to the value it represents. Trailing
     * whitespace is allowed.
     *
     * @throws NumberFormatException if the string cannot be parsed
     */
    public static Decimal128 parse(String s) throws NumberFormatException
    {
        FloatingPointParser parser = new FloatingPointParser(MAX_DIGITS, 0);
        try {
            CharacterIterator it = new StringCharacterIterator(s);
            parser.parse(it);
            char c = it.current();
            // Only trailing whitespace is skipped, and any other leftover character makes the
            // whole string invalid; a ParseException from the parser is rethrown as a
            // NumberFormatException that names the input.
            while (Character.isWhitespace(c))
                c = it.next();
            if (c != CharacterIterator.DONE)
                throw new NumberFormatException("input: " + s);
        }
        catch (ParseException pe) {
            throw new NumberFormatException("input: " + s);
        }
        return parseResult(parser);
    }

    /**
     * Parses the beginning of the text iterator {@code it}.
     *
     * @throws ParseException if the text cannot be parsed
     */
    public static Decimal128 parse(CharacterIterator it) throws ParseException
    {
        FloatingPointParser parser = new FloatingPointParser(MAX_DIGITS, 0);
        parser.parse(it);
        return parseResult(parser);
    }

    private static Decimal128 parseResult(FloatingPointParser fpp)
    {
        boolean neg = fpp.isNegative();
        int qexp = fpp.getExponent();
        int[] mant = fpp.getCoefficient();
        int roundInfo = fpp.getRoundingInfo();
        // A null coefficient with exponent 0 marks NaN; MAX_VALUE marks infinity.
        if (mant == null && qexp == 0)
            return NaN;
        if (qexp == Integer.MAX_VALUE)
            return neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        BigInteger coeff = MPU.toBigInteger(mant);
        if (roundInfo != 0 && coeff.signum() != 0) {
            // The digits beyond the 34 kept ones count as a fraction of the last: the exact
            // value lies strictly between coeff and coeff + 1 (or at the half for 2), so one
            // more digit, 5 for a half and 1 or 9 around it, stands in for them.
            int digit = roundInfo == 2 ? 5 : roundInfo == 1 ? 1 : 9;
            // For coeff 12 and qexp 0: roundInfo 2 gives 125e-1, exactly the half; 1 gives 1211e-2
            // and any other value gives 1291e-2, which lie strictly below and above the half. With
            // a full 34-digit coefficient, fit then rounds these down, half-even, or up.
            BigInteger extended = coeff.multiply(BigInteger.TEN).add(BigInteger.valueOf(digit));
            if (roundInfo != 2)
                extended = extended.multiply(BigInteger.TEN).add(BigInteger.ONE);
            return fit(neg, extended, (long) qexp - (roundInfo == 2 ? 1 : 2));
        }
        return fit(neg, coeff, qexp);
    }

    //
    // Rounding to integral values.
    //

    private Decimal128 roundIntegral(RoundingMode mode)
    {
        UnpackedDecimal128 u = unpack();
        // Infinities, NaNs and values whose quantum is already at least 1 come back unchanged but
        // canonical. Other values are rounded to an integer at exponent 0 with their sign kept, so
        // -0.4 rounded half-even gives -0 and 2.5 gives 2.
        if ((u.clazz & 6) != 0 || u.qexp >= 0)
            return u.encode();
        BigDecimal r = exact(u).setScale(0, mode);
        return pack(u.clazz < 0, r.unscaledValue().abs(), 0);
    }

    @Override
    public Decimal128 roundHalfEven()
    {
        return roundIntegral(RoundingMode.HALF_EVEN);
    }

    @Override
    public Decimal128 roundHalfUp()
    {
        return roundIntegral(RoundingMode.HALF_UP);
    }

    @Override
    public Decimal128 roundHalfDown()
    {
        return roundIntegral(RoundingMode.HALF_DOWN);
    }

    @Override
    public Decimal128 roundDown()
    {
        return roundIntegral(RoundingMode.DOWN);
    }

    @Override
    public Decimal128 roundCeiling()
    {
        return roundIntegral(RoundingMode.CEILING);
    }

    @Override
    public Decimal128 roundFloor()
    {
        return roundIntegral(RoundingMode.FLOOR);
    }

    //
    // Neighbours.
    //

    @Override
    public Decimal128 nextUp()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return propagateNaN(this);
        if ((cls & 2) != 0)
            return cls < 0 ? MAX_VALUE.negate() : POSITIVE_INFINITY;
        // Both zeros step up to the smallest subnormal value, 1e-6176.
        if (coeffOf(u).signum() == 0)
            return MIN_VALUE;
        // For a negative value, the next value up is its magnitude one step down, negated.
        return cls < 0 ? step(u, false).negate() : step(u, true);
    }

    @Override
    public Decimal128 nextDown()
    {
        return negate().nextUp().negate();
    }

    /**
     * Returns the magnitude of a finite nonzero value one unit in the last place up or down.
     */
    private static Decimal128 step(UnpackedDecimal128 u, boolean up)
    {
        BigInteger c = coeffOf(u);
        int qexp = u.qexp;
        // Widen the coefficient to 34 digits as far as the exponent allows, so the unit is the
        // smallest possible.
        int room = Math.min(MAX_DIGITS - new BigDecimal(c).precision(), qexp - Qmin);
        if (room > 0) {
            c = c.multiply(BigInteger.TEN.pow(room));
            qexp -= room;
        }
        // For 1 (coefficient 1, qexp 0) room is 33, so the unit becomes 1e-33 and up gives 1 +
        // 1e-33. Down meets the special case for 10^33 and gives 34 nines at qexp -34, which is
        // 0.999...9.
        if (up) {
            c = c.add(BigInteger.ONE);
            if (c.equals(B10P34)) {
                // A carry to 35 digits at Qmax leaves no larger finite value, so MAX_VALUE steps
                // up to infinity.
                if (qexp == Qmax)
                    return POSITIVE_INFINITY;
                c = B10P33;
                ++qexp;
            }
        }
        else {
            // At Qmin, 10^33 cannot lower its exponent and simply becomes 10^33 - 1.
            if (c.equals(B10P33) && qexp > Qmin) {
                c = CMAX;
                --qexp;
            }
            else
                c = c.subtract(BigInteger.ONE);
        }
        return pack(false, c, qexp);
    }

    //
    // Remainders.
    //

    /**
     * Returns the IEEE 754 remainder: this minus {@code y} times the quotient rounded half-even
     * to an integer.
     */
    @Override
    public Decimal128 remainder(Decimal128 y)
    {
        return rem(y, true);
    }

    /**
     * Returns the remainder of this number divided by {@code y}, truncating the quotient.
     */
    @Override
    public Decimal128 modulo(Decimal128 y)
    {
        return rem(y, false);
    }

    private Decimal128 rem(Decimal128 y, boolean nearest)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        int cls = ux.clazz | uy.clazz;
        if ((cls & 4) != 0)
            return propagateNaN(y);
        // An infinite dividend gives NaN, as does a zero divisor below, while a finite dividend
        // over an infinite divisor comes back unchanged.
        if ((ux.clazz & 2) != 0)
            return NaN;
        if ((uy.clazz & 2) != 0)
            return ux.encode();
        BigDecimal by = exact(uy);
        if (by.signum() == 0)
            return NaN;
        BigDecimal bx = exact(ux);
        // divideAndRemainder truncates the quotient, which is what modulo needs; the nearest
        // variant corrects the remainder next.
        BigDecimal[] qr = bx.divideAndRemainder(by);
        BigDecimal r = qr[1];
        if (nearest && r.signum() != 0) {
            // If twice the remainder exceeds the divisor, or equals it while the quotient is odd,
            // the remainder moves by one divisor to the other sign. For 7 rem 2 the quotient is 3
            // and the remainder 1, a tie with an odd quotient, so the result is 1 - 2 = -1, while
            // 5 rem 2 keeps 1.
            int cmp = r.abs().multiply(BigDecimal.valueOf(2)).compareTo(by.abs());
            if (cmp > 0 || cmp == 0 && qr[0].toBigInteger().testBit(0))
                r = r.signum() == by.signum() ? r.subtract(by) : r.add(by);
        }
        // The result takes the smaller quantum of the two operands; setScale below only widens the
        // scale, so it never rounds. A zero remainder takes the dividend's sign.
        int qexp = Math.min(ux.qexp, uy.qexp);
        if (r.signum() == 0)
            return pack(ux.clazz < 0, BigInteger.ZERO, qexp);
        return fit(r.signum() < 0, r.setScale(Math.max(r.scale(), -qexp)));
    }

    //
    // Minimum and maximum.
    //

    @Override
    public Decimal128 minNum(Decimal128 y)
    {
        return pick(y, false, false);
    }

    @Override
    public Decimal128 maxNum(Decimal128 y)
    {
        return pick(y, true, false);
    }

    @Override
    public Decimal128 minNumMag(Decimal128 y)
    {
        return pick(y, false, true);
    }

    @Override
    public Decimal128 maxNumMag(Decimal128 y)
    {
        return pick(y, true, true);
    }

    /**
     * A NaN operand gives the other operand. Equal values are ordered by {@link #totalOrder}.
     */
    private Decimal128 pick(Decimal128 y, boolean max, boolean mag)
    {
        boolean xnan = isNaN(), ynan = y.isNaN();
        if (xnan || ynan)
            return xnan && ynan ? propagateNaN(y) : (xnan ? y.unpack().encode() : unpack().encode());
        int cmp = mag ? abs().compare0(y.abs()) : compare0(y);
        if (cmp == 0)
            cmp = totalOrder(y) ? (y.totalOrder(this) ? 0 : -1) : 1;
        return (cmp <= 0) != max ? unpack().encode() : y.unpack().encode();
    }

    //
    // Quantum.
    //

    /**
     * Returns the quantum exponent, or {@code Integer.MIN_VALUE} for infinities and NaN.
     */
    @Override
    public int quantexp()
    {
        UnpackedDecimal128 u = unpack();
        return (u.clazz & 6) != 0 ? Integer.MIN_VALUE : u.qexp;
    }

    /**
     * Returns the coefficient, or {@code null} for infinities and NaN.
     */
    public BigInteger coefficient()
    {
        UnpackedDecimal128 u = unpack();
        return (u.clazz & 6) != 0 ? null : coeffOf(u);
    }

    /**
     * Returns this number rounded half-even to the quantum exponent of {@code y}, or NaN if the
     * coefficient would not fit.
     */
    @Override
    public Decimal128 quantize(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        int both = ux.clazz | uy.clazz;
        if ((both & 4) != 0)
            return propagateNaN(y);
        // Two infinities give this one; a single infinite operand gives NaN.
        if ((both & 2) != 0)
            return (ux.clazz & uy.clazz & 2) != 0 ? ux.encode() : NaN;
        // setScale moves the value to the quantum exponent of y: with the quantum of 0.01, 1.235
        // gives 1.24 half-even and 1.225 gives 1.22. If the coefficient then exceeds 34 digits,
        // that quantum cannot be held and the result is NaN.
        BigDecimal r = exact(ux).setScale(-uy.qexp, RoundingMode.HALF_EVEN);
        BigInteger c = r.unscaledValue().abs();
        if (c.compareTo(CMAX) > 0)
            return NaN;
        return pack(ux.clazz < 0, c, uy.qexp);
    }

    /**
     * Returns this number with its quantum exponent moved as close to {@code expHint} as possible
     * without changing its value.
     */
    @Override
    public Decimal128 normalize(int expHint)
    {
        expHint = Math.max(Math.min(expHint, Qmax), Qmin);
        UnpackedDecimal128 u = unpack();
        if ((u.clazz & 6) != 0)
            return u.encode();
        BigInteger c = coeffOf(u);
        // A zero takes the clamped hint as its exponent outright and keeps its sign.
        if (c.signum() == 0)
            return pack(u.clazz < 0, c, expHint);
        int qexp = u.qexp;
        if (expHint < qexp) {
            // Lowering the exponent appends zeros only while the coefficient stays within 34
            // digits, so 1200e0 with hint -3 becomes 1200000e-3. Raising it strips trailing zeros
            // only, so with hint 5 the same value stops at 12e2.
            int shift = Math.min(MAX_DIGITS - new BigDecimal(c).precision(), qexp - expHint);
            c = c.multiply(BigInteger.TEN.pow(shift));
            qexp -= shift;
        }
        else {
            while (qexp < expHint) {
                BigInteger[] qr = c.divideAndRemainder(BigInteger.TEN);
                if (qr[1].signum() != 0)
                    break;
                c = qr[0];
                ++qexp;
            }
        }
        return pack(u.clazz < 0, c, qexp);
    }

    @Override
    public boolean sameQuantum(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        int c1 = ux.clazz, c2 = uy.clazz;
        // Two infinities, or two NaNs, count as the same quantum, while a special value never
        // matches a finite one.
        return ((c1 | c2) & 6) != 0 ? (c1 & 6) == (c2 & 6) : ux.qexp == uy.qexp;
    }

    /**
     * Returns this number multiplied by 10 to the power {@code n}.
     */
    @Override
    public Decimal128 scaleB(int n)
    {
        UnpackedDecimal128 u = unpack();
        if ((u.clazz & 4) != 0)
            return propagateNaN(this);
        if ((u.clazz & 2) != 0)
            return u.encode();
        // The exponent sum is formed in a long so that a large n cannot wrap, and fit rounds or
        // overflows the result: 5e6111 scaled by 1 becomes 50e6111, and scaled by 40 becomes
        // infinity.
        return fit(u.clazz < 0, coeffOf(u), (long) u.qexp + n);
    }

    /**
     * Returns the exponent of the most significant digit: {@code Integer.MAX_VALUE} for NaN,
     * {@code Integer.MAX_VALUE - 1} for infinities and {@code Integer.MIN_VALUE} for zeros.
     */
    @Override
    public int logB()
    {
        UnpackedDecimal128 u = unpack();
        if ((u.clazz & 4) != 0)
            return Integer.MAX_VALUE;
        if ((u.clazz & 2) != 0)
            return Integer.MAX_VALUE - 1;
        BigInteger c = coeffOf(u);
        if (c.signum() == 0)
            return Integer.MIN_VALUE;
        // For example, 123e-2 (1.23) gives -2 + 3 - 1 = 0.
        return u.qexp + new BigDecimal(c).precision() - 1;
    }

    //
    // Arithmetic.
    //

    @Override
    public Decimal128 add(Decimal128 y)
    {
        return addSub(y, false);
    }

    @Override
    public Decimal128 subtract(Decimal128 y)
    {
        return addSub(y, true);
    }

    private Decimal128 addSub(Decimal128 y, boolean sub)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        if (((ux.clazz | uy.clazz) & 4) != 0)
            return propagateNaN(y);
        boolean xneg = ux.clazz < 0, yneg = (uy.clazz < 0) != sub;
        if ((ux.clazz & 2) != 0) {
            // Infinities of opposite signs, once the subtraction has flipped the sign of y, give
            // NaN; otherwise any infinite operand decides the result.
            if ((uy.clazz & 2) != 0 && xneg != yneg)
                return NaN;
            return xneg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        }
        if ((uy.clazz & 2) != 0)
            return yneg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        BigDecimal bx = exact(ux), by = exact(uy);
        BigDecimal sum = sub ? bx.subtract(by) : bx.add(by);
        // The zero takes the smaller quantum of the two addends, so 1.0 - 1 gives 0.0.
        if (sum.signum() == 0) {
            // An exact zero sum is negative only if both addends are.
            return pack(xneg && yneg, BigInteger.ZERO, Math.min(ux.qexp, uy.qexp));
        }
        return fit(sum.signum() < 0, sum);
    }

    @Override
    public Decimal128 multiply(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        if (((ux.clazz | uy.clazz) & 4) != 0)
            return propagateNaN(y);
        boolean neg = (ux.clazz < 0) != (uy.clazz < 0);
        if (((ux.clazz | uy.clazz) & 2) != 0) {
            // Zero times infinity is NaN; any other product with an infinity is an infinity whose
            // sign is the xor of the two signs.
            if ((ux.clazz & 2) == 0 && coeffOf(ux).signum() == 0 || (uy.clazz & 2) == 0 && coeffOf(uy).signum() == 0)
                return NaN;
            return neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        }
        // The coefficients multiply exactly into up to 68 digits and the exponents add as longs,
        // so fit sees the exact product.
        return fit(neg, coeffOf(ux).multiply(coeffOf(uy)), (long) ux.qexp + uy.qexp);
    }

    @Override
    public Decimal128 divide(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        if (((ux.clazz | uy.clazz) & 4) != 0)
            return propagateNaN(y);
        boolean neg = (ux.clazz < 0) != (uy.clazz < 0);
        if ((ux.clazz & 2) != 0)
            return (uy.clazz & 2) != 0 ? NaN : (neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
        // A finite value over infinity gives a zero of the combined sign at the smallest exponent.
        if ((uy.clazz & 2) != 0)
            return pack(neg, BigInteger.ZERO, Qmin);
        BigInteger cy = coeffOf(uy);
        BigInteger cx = coeffOf(ux);
        if (cy.signum() == 0)
            return cx.signum() == 0 ? NaN : (neg ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
        // Zero over a non-zero value keeps the ideal exponent, the dividend's minus the divisor's,
        // which fit clamps.
        if (cx.signum() == 0)
            return fit(neg, cx, (long) ux.qexp - uy.qexp);
        BigDecimal bx = exact(ux).abs(), by = exact(uy).abs();
        // MC rounds to 34 significant digits, which is final while the quantum stays at or above
        // Qmin; for example, 1/3 gives 34 threes at qexp -34.
        BigDecimal q = bx.divide(by, MC);
        // Below the normal range the quotient is rounded once, at the smallest quantum.
        if (-(long) q.scale() < Qmin)
            q = bx.divide(by, -Qmin, RoundingMode.HALF_EVEN);
        return fit(neg, q);
    }

    /**
     * Returns this number multiplied by a <code>Decimal64</code>, which is widened first.
     */
    public Decimal128 multiply(Decimal64 multiplicand)
    {
        return multiply(new Decimal128(multiplicand));
    }

    /**
     * Returns this number divided by a <code>Decimal64</code>, which is widened first.
     */
    public Decimal128 divide(Decimal64 divisor)
    {
        return divide(new Decimal128(divisor));
    }

    @Override
    public Decimal128 squareRoot()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        if ((cls & 4) != 0)
            return propagateNaN(this);
        BigInteger c = (cls & 2) != 0 ? null : coeffOf(u);
        if (c != null && c.signum() == 0)
            return pack(cls < 0, c, u.qexp >> 1);
        // Any other negative operand, -Infinity included, gives NaN.
        if (cls < 0)
            return NaN;
        if (c == null)
            return POSITIVE_INFINITY;
        return fit(false, exact(u).sqrt(MC));
    }

    /**
     * Returns this times {@code y} plus {@code z}, rounded once.
     */
    @Override
    public Decimal128 fusedMultiplyAdd(Decimal128 y, Decimal128 z)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack(), uz = z.unpack();
        if (((ux.clazz | uy.clazz | uz.clazz) & 4) != 0)
            return (ux.clazz & 4) != 0 || (uy.clazz & 4) != 0 ? propagateNaN(y) : z.propagateNaN(z);
        if (((ux.clazz | uy.clazz) & 2) != 0 || (uz.clazz & 2) != 0)
            return multiply(y).add(z);
        boolean pneg = (ux.clazz < 0) != (uy.clazz < 0);
        BigDecimal p = exact(ux).multiply(exact(uy));
        BigDecimal sum = p.add(exact(uz));
        if (sum.signum() == 0) {
            boolean zneg = uz.clazz < 0;
            // An exact zero is negative only if the product and z both are, and it takes the
            // smaller of the product's quantum and z's quantum, clamped into range.
            return pack(pneg && zneg, BigInteger.ZERO,
                    (int) Math.max(Math.min(Math.min((long) ux.qexp + uy.qexp, uz.qexp), Qmax), Qmin));
        }
        return fit(sum.signum() < 0, sum);
    }

    //
    // Conversion to integers.
    //

    private long toLong(RoundingMode mode, long min, long max)
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        // NaN converts to 0, and infinities convert to the bound of their sign.
        if ((cls & 4) != 0)
            return 0;
        if ((cls & 2) != 0)
            return cls < 0 ? min : max;
        BigDecimal v = exact(u);
        if (v.signum() == 0)
            return 0;
        // More than 20 integer digits cannot fit in a long, so the bound is returned without
        // building the integer; values just outside the range are caught by the comparisons below,
        // so 1e19 saturates to Long.MAX_VALUE.
        if (v.precision() - v.scale() > 20)
            return cls < 0 ? min : max;
        BigInteger i = v.setScale(0, mode).toBigInteger();
        if (i.compareTo(BigInteger.valueOf(max)) > 0)
            return max;
        if (i.compareTo(BigInteger.valueOf(min)) < 0)
            return min;
        return i.longValue();
    }

    @Override
    public int intValue(RoundingMode mode)
    {
        // The rounding and saturation happen in toLong at int bounds, so the cast never truncates.
        return (int) toLong(mode, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public int intValueHalfEven()
    {
        return intValue(RoundingMode.HALF_EVEN);
    }

    @Override
    public int intValueHalfUp()
    {
        return intValue(RoundingMode.HALF_UP);
    }

    @Override
    public int intValueDown()
    {
        return intValue(RoundingMode.DOWN);
    }

    @Override
    public int intValueCeiling()
    {
        return intValue(RoundingMode.CEILING);
    }

    @Override
    public int intValueFloor()
    {
        return intValue(RoundingMode.FLOOR);
    }

    @Override
    public long longValue(RoundingMode mode)
    {
        return toLong(mode, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public long longValueHalfEven()
    {
        return longValue(RoundingMode.HALF_EVEN);
    }

    @Override
    public long longValueHalfUp()
    {
        return longValue(RoundingMode.HALF_UP);
    }

    @Override
    public long longValueDown()
    {
        return longValue(RoundingMode.DOWN);
    }

    @Override
    public long longValueCeiling()
    {
        return longValue(RoundingMode.CEILING);
    }

    @Override
    public long longValueFloor()
    {
        return longValue(RoundingMode.FLOOR);
    }

    //
    // Decimal digits.
    //

    /**
     * Returns the decimal digits, most significant first, one per byte; {@code info[0]} receives
     * the sign (0 for NaN), {@code info[1]} the number of digits and {@code info[2]} the exponent
     * of the most significant digit. NaN and infinities give {@code null}.
     */
    @Override
    public byte[] getDecimalDigits(int[] info)
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        info[0] = cls >= 0 ? 1 : -1;
        if ((cls & 4) != 0) {
            info[0] = 0;
            info[1] = 0;
            info[2] = Integer.MAX_VALUE;
            return null;
        }
        if ((cls & 2) != 0) {
            info[1] = 0;
            info[2] = Integer.MAX_VALUE - 1;
            return null;
        }
        String s = coeffOf(u).toString();
        int n = s.length();
        byte[] digits = new byte[n];
        for (int i = 0; i < n; i++)
            digits[i] = (byte) (s.charAt(i) - '0');
        info[1] = n;
        // For 123e-2 the digits are 1, 2, 3 and info[2] is 0; a zero gives the single digit 0 with
        // its quantum exponent.
        info[2] = u.qexp + (digits[0] == 0 ? 0 : n - 1);
        return digits;
    }

    //
    // Sign.
    //

    @Override
    public Decimal128 negate()
    {
        // Flipping the top bit of the encoding changes the sign of any value, NaNs and infinities
        // included, without unpacking it.
        return new Decimal128(m_hi ^ Long.MIN_VALUE, m_lo);
    }

    @Override
    public Decimal128 abs()
    {
        return new Decimal128(m_hi & Long.MAX_VALUE, m_lo);
    }

    @Override
    public Decimal128 copySign(Decimal128 x)
    {
        // The result takes the sign bit of x even when x is a NaN.
        return new Decimal128(m_hi & Long.MAX_VALUE | x.m_hi & Long.MIN_VALUE, m_lo);
    }

    //
    // Encoding.
    //

    /**
     * Returns the encoding, high word first.
     */
    public long[] getBits()
    {
        return new long[] { m_hi, m_lo };
    }

    /**
     * Returns the value of an encoding, high word first.
     */
    public static Decimal128 bitsToDecimal128(long hi, long lo)
    {
        return new Decimal128(hi, lo);
    }

    //
    // Comparison.
    //

    /** -1, 0 or 1 for ordered values, 2 when a NaN is involved. */
    private int compare0(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        if (((ux.clazz | uy.clazz) & 4) != 0)
            return 2;
        // Infinities rank -1 or +1 and finite values 0, so -Infinity is below any finite value,
        // any finite value is below +Infinity, and two equal infinities compare as equal; only
        // finite pairs reach the exact comparison, where -0 equals +0.
        int ix = (ux.clazz & 2) != 0 ? (ux.clazz < 0 ? -1 : 1) : 0;
        int iy = (uy.clazz & 2) != 0 ? (uy.clazz < 0 ? -1 : 1) : 0;
        if (ix != 0 || iy != 0)
            return Integer.compare(ix, iy);
        return exact(ux).compareTo(exact(uy));
    }

    @Override
    public Relation compare(Decimal128 y)
    {
        switch (compare0(y)) {
        case -1:
            return Relation.LessThan;
        case 0:
            return Relation.Equal;
        case 1:
            return Relation.GreaterThan;
        default:
            return Relation.Unordered;
        }
    }

    @Override
    public boolean isEqual(Decimal128 y)
    {
        return compare0(y) == 0;
    }

    @Override
    public boolean isNotEqual(Decimal128 y)
    {
        return compare0(y) != 0;
    }

    @Override
    public boolean isGreater(Decimal128 y)
    {
        return compare0(y) == 1;
    }

    @Override
    public boolean isNotGreater(Decimal128 y)
    {
        return compare0(y) != 1;
    }

    @Override
    public boolean isGreaterEqual(Decimal128 y)
    {
        int c = compare0(y);
        return c == 0 || c == 1;
    }

    @Override
    public boolean isLessUnordered(Decimal128 y)
    {
        int c = compare0(y);
        return c == -1 || c == 2;
    }

    @Override
    public boolean isLess(Decimal128 y)
    {
        return compare0(y) == -1;
    }

    @Override
    public boolean isNotLess(Decimal128 y)
    {
        return compare0(y) != -1;
    }

    @Override
    public boolean isLessEqual(Decimal128 y)
    {
        int c = compare0(y);
        return c == 0 || c == -1;
    }

    @Override
    public boolean isGreaterUnordered(Decimal128 y)
    {
        int c = compare0(y);
        return c == 1 || c == 2;
    }

    @Override
    public boolean isUnordered(Decimal128 y)
    {
        return compare0(y) == 2;
    }

    @Override
    public boolean isOrdered(Decimal128 y)
    {
        return compare0(y) != 2;
    }

    //
    // Classification.
    //

    @Override
    public FPClass fpClass()
    {
        UnpackedDecimal128 u = unpack();
        int cls = u.clazz;
        boolean neg = cls < 0;
        if ((cls & 4) != 0)
            return FPClass.NaN;
        if ((cls & 2) != 0)
            return neg ? FPClass.NegativeInfinity : FPClass.PositiveInfinity;
        if (coeffOf(u).signum() == 0)
            return neg ? FPClass.NegativeZero : FPClass.PositiveZero;
        // A value is subnormal when the exponent of its leading digit is below Emin, so 1e-6144 is
        // subnormal and 1e-6143 is normal.
        if (logB() < Emin)
            return neg ? FPClass.NegativeSubnormal : FPClass.PositiveSubnormal;
        return neg ? FPClass.NegativeNormal : FPClass.PositiveNormal;
    }

    @Override
    public boolean isSignMinus()
    {
        return m_hi < 0;
    }

    @Override
    public boolean isZero()
    {
        UnpackedDecimal128 u = unpack();
        // Reads the coefficient words of the canonical form directly, without building a
        // BigInteger.
        return (u.clazz & 6) == 0 && u.coeff_hi == 0 && u.coeff_lo == 0;
    }

    @Override
    public boolean isSubnormal()
    {
        FPClass c = fpClass();
        return c == FPClass.NegativeSubnormal || c == FPClass.PositiveSubnormal;
    }

    @Override
    public boolean isNormal()
    {
        FPClass c = fpClass();
        return c == FPClass.NegativeNormal || c == FPClass.PositiveNormal;
    }

    @Override
    public boolean isFinite()
    {
        return (cls() & 6) == 0;
    }

    @Override
    public boolean isInfinite()
    {
        return (cls() & 2) != 0;
    }

    @Override
    public boolean isNaN()
    {
        return (cls() & 4) != 0;
    }

    @Override
    public boolean isCanonical()
    {
        // Bit 1 of the raw class, read before any canonicalization, marks a non-canonical
        // encoding.
        return (new UnpackedDecimal128(m_hi, m_lo).clazz & 1) == 0;
    }

    /**
     * The IEEE 754 total order: negative NaNs, negative infinity, negative values (larger
     * exponents first among equal ones), zeros, positive values (smaller exponents first),
     * positive infinity, positive NaNs (by payload).
     */
    @Override
    public boolean totalOrder(Decimal128 y)
    {
        UnpackedDecimal128 ux = unpack(), uy = y.unpack();
        boolean xneg = ux.clazz < 0, yneg = uy.clazz < 0;
        // Any negative value, -NaN included, orders before any positive one; among negative values
        // the order of magnitudes is reversed.
        if (xneg != yneg)
            return xneg;
        int c = totalOrderMag(ux, uy);
        return xneg ? c >= 0 : c <= 0;
    }

    @Override
    public boolean totalOrderMag(Decimal128 y)
    {
        return totalOrderMag(unpack(), y.unpack()) <= 0;
    }

    private static int totalOrderMag(UnpackedDecimal128 ux, UnpackedDecimal128 uy)
    {
        // The kinds rank finite values 0, infinities 1 and NaNs 2, so any NaN lies above infinity
        // in magnitude.
        int kx = (ux.clazz & 4) != 0 ? 2 : (ux.clazz & 2) != 0 ? 1 : 0;
        int ky = (uy.clazz & 4) != 0 ? 2 : (uy.clazz & 2) != 0 ? 1 : 0;
        if (kx != ky)
            return Integer.compare(kx, ky);
        if (kx == 1)
            return 0;
        if (kx == 2) {
            // Signaling NaNs come before quiet ones, then by payload.
            int sx = (ux.qexp & 0x800) != 0 ? 0 : 1, sy = (uy.qexp & 0x800) != 0 ? 0 : 1;
            return sx != sy ? Integer.compare(sx, sy) : coeffOf(ux).compareTo(coeffOf(uy));
        }
        int c = exact(ux).abs().compareTo(exact(uy).abs());
        // Equal values are ordered by quantum exponent, so 10e-1 (1.0) comes before 1e0 among
        // positive values and after it among negative ones, through the reversal in totalOrder.
        return c != 0 ? c : Integer.compare(ux.qexp, uy.qexp);
    }

    //
    // Digests.
    //

    /**
     * Updates the checksum with the encoding of this value normalized toward the quantum
     * exponent {@code canonicalExp}, high word first. Zeros digest without their sign, and all
     * NaNs alike.
     */
    @Override
    public void update(Checksum checksum, int canonicalExp)
    {
        long[] bits = bitsForDigestUpdate(canonicalExp);
        checksum.updateInt64(bits[0]);
        checksum.updateInt64(bits[1]);
    }

    @Override
    public void update(MessageDigest digest, int canonicalExp)
    {
        long[] bits = bitsForDigestUpdate(canonicalExp);
        byte[] buf = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Each word goes out most significant byte first, high word first, 16 bytes in all.
            buf[i] = (byte) (bits[0] >>> (56 - 8 * i));
            buf[8 + i] = (byte) (bits[1] >>> (56 - 8 * i));
        }
        digest.update(buf);
    }

    private long[] bitsForDigestUpdate(int canonicalExp)
    {
        UnpackedDecimal128 u = unpack();
        // All NaNs digest as the NaN constant, whatever their sign or payload.
        if ((u.clazz & 4) != 0)
            return NaN.getBits();
        if ((u.clazz & 2) != 0)
            return u.encode().getBits();
        // Normalizing toward one exponent lets equal values with different quanta digest alike:
        // with canonicalExp 0, both 10e-1 and 1e0 become 1e0. A zero is digested with its sign bit
        // cleared.
        Decimal128 d = u.qexp != canonicalExp ? normalize(canonicalExp) : u.encode();
        return d.isZero() ? d.abs().getBits() : d.getBits();
    }
}
