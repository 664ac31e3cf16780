package egr.epr.ieee754;

import egr.epr.Checksum;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;

/**
 * Class {@code Binary128} represents IEEE 754 binary interchange format
 * 128-bit floating-point numbers.
 */
public final class Binary128
extends Binary<Binary128>
{
	// ------------------------------------------------------------------------
	// FIELDS
	// ------------------------------------------------------------------------

	// values
	public static final Binary128 POSITIVE_ZERO = new Binary128(0x0L, 0x0L);
	public static final Binary128 NEGATIVE_ZERO = new Binary128(0x8000_0000_0000_0000L, 0x0L);
	/**
	 * Smallest subnormal, 2^-16494: only fraction bit 0 is set.
	 */
	public static final Binary128 MIN_VALUE = new Binary128(0x0000_0000_0000_0000L, 0x1L);
	public static final Binary128 MIN_NORMAL = new Binary128(0x0001_0000_0000_0000L, 0x0L);
	/**
	 * Exponent field 0x7FFE (2^16383) with every fraction bit set.
	 */
	public static final Binary128 MAX_VALUE = new Binary128(0x7FFE_FFFF_FFFF_FFFFL, 0xFFFFFFFFFFFFFFFFL);
	public static final Binary128 POSITIVE_INFINITY = new Binary128(0x7FFF_0000_0000_0000L, 0x0L);
	public static final Binary128 NEGATIVE_INFINITY = new Binary128(0xFFFF_0000_0000_0000L, 0x0L);
	public static final Binary128 NaN = new Binary128(0x7FFF_8000_0000_0000L, 0x0L);

	// common parameters
	static final int EXPONENT_BIAS = 16383;
	/**
	 * 112 stored fraction bits plus the hidden bit.
	 */
	public static final int PRECISION = 113;
	public static final int MAX_EXPONENT = +16383;
	public static final int MIN_EXPONENT = -16382;
	public static final int DIGITS = 33;
	public static final int MAX_DIGITS = 36;
	public static final FloatingPointTraits<Binary128> TRAITS = new FloatingPointTraits<>(Binary128.class,
			MIN_VALUE, MIN_NORMAL, MAX_VALUE, NEGATIVE_INFINITY, POSITIVE_INFINITY, NaN,
			/*RADIX*/ 2, PRECISION, DIGITS, MAX_DIGITS, MIN_EXPONENT, MAX_EXPONENT);

	// bit fields
	private static final long SIGN_BIT = 0x8000_0000_0000_0000L;
	/**
	 * m_msb holds the sign (bit 63), the biased exponent (bits 48..62, bias 16383) and the top 48
	 * of the 112 fraction bits. Exponent field 0 marks zero or subnormal; 0x7FFF marks infinity
	 * with a zero fraction, otherwise NaN.
	 */
	private static final long EXP_MASK = 0x7FFF_0000_0000_0000L;
	private static final long MANT_MASK = 0x0000_FFFF_FFFF_FFFFL;
	private static final long ABS_MASK = 0x7FFF_FFFF_FFFF_FFFFL;

	// special values
	private static final long INF_BITS = 0x7FFF_0000_0000_0000L;
	private static final long NAN_BITS = 0x7FFF_8000_0000_0000L;

	/**
	 * 40 decimal digits are about 132 bits, more than the 113 kept.
	 */
	private static final MathContext MC40 = new MathContext(40, RoundingMode.HALF_EVEN);

	// data
	private final long m_msb;
	/**
	 * The low 64 fraction bits, unsigned.
	 */
	private final long m_lsb;

	// ------------------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------------------

	/**
	 * Constructs a {@code Binary128} with the value +0.0.
	 */
	public Binary128()
	{
		m_msb = 0L;
		m_lsb = 0L;
	}

	/**
	 * Constructs a {@code Binary128} from a {@code double}.
	 */
	public Binary128(double d)
	{
		// unpack the value
		final long db = Double.doubleToRawLongBits(d);
		// The top 48 of binary64's 52 fraction bits go to bits 0..47 of m_msb, and the low 4 to
		// the top of m_lsb.
		long mant = db & 0x000F_FFFF_FFFF_FFFFL;	// -> 52 bits
		int exp = (int)(db >>> 52) & 0x7FF;

		// normalize the value
		if (exp == 0x7FF)
		{
			// infinity or NaN
			exp = 0x7FFF;
		}
		else if (exp != 0)
		{
			// normal
			exp += (EXPONENT_BIAS - 1023);
		}
		else if (mant != 0)
		{
			// subnormal
			int shift = Long.numberOfLeadingZeros(mant) - 11;
			// Every binary64 subnormal is normal in binary128: the leading bit is moved to bit 52
			// and dropped as the hidden bit. E.g. mant 1 (2^-1074) shifts by 52 and gets unbiased
			// exponent -1074.
			mant = (mant << shift) & 0x000F_FFFF_FFFF_FFFFL;
			exp = -1022 - shift + EXPONENT_BIAS;
		}

		// construct the value
		m_msb = (db & SIGN_BIT) | ((long)exp << (52 - 4)) | (mant >> 4);
		// 1.0 has exponent 1023 + 16383 - 1023 = 0x3FFF, so m_msb is 0x3FFF_0000_0000_0000. A NaN
		// keeps its fraction bits, shifted the same way.
		m_lsb = mant << (64 - 4);
	}

	/**
	 * Constructs a {@code Binary128} from a {@code Binary64} value.
	 * @param binary64 a 64-bit binary floating-point value
	 */
	public Binary128(Binary64 binary64)
	{
		this(binary64.doubleValue());
	}

	/**
	 * 
	 * @param higher the most significant 64 bits
	 * @param lower the least significant 64 bits
	 */
	private Binary128(long higher, long lower)
	{
		m_msb = higher;
		m_lsb = lower;
	}

	// ------------------------------------------------------------------------
	// OVERRIDDEN OBJECT METHODS
	// ------------------------------------------------------------------------

	/**
	 * Determines if this {@code Binary128} object is mathematically
	 * equal to the specified value. This method is used for Java
	 * {@code Collection} members.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Zeros of either sign are equal, and every NaN equals every NaN. This keeps equals()
		// consistent with hashCode().
		if (!(obj instanceof Binary128))
		{
			return false;
		}
		long x1 = m_msb;
		long x0 = m_lsb;
		long y1 = ((Binary128)obj).m_msb;
		long y0 = ((Binary128)obj).m_lsb;
		long x1mc = x1 & 0x7FFF_FFFF_FFFF_FFFFL;  // clear sign bit
		if ((x1mc | x0) == 0x0L)
		{
			// x1,x0 is +/- 0.0
			return (y1 & 0x7FFF_FFFF_FFFF_FFFFL) == 0x0L && y0 == 0x0L;
		}
		if (is_nan(x1mc, x0))
		{
			// x is a NaN
			y1 &= 0x7FFF_FFFF_FFFF_FFFFL;
			// is_nan needs the sign bit cleared, hence the mask on y1.
			return is_nan(y1, y0);
		}
		return x1 == y1 && x0 == y0;
	}

	/**
	 * Returns a hash code for this value.
	 */
	@Override
	public int hashCode()
	{
		final long x1 = m_msb;
		final long x0 = m_lsb;

		final long x1mc = x1 & 0x7FFF_FFFF_FFFF_FFFFL;  // clear sign bit
		// Both zeros hash to 0 and all NaNs hash to one constant, matching equals().
		if ((x1mc | x0) == 0x0L)
		{
			// x1,x0 is +/- 0.0
			return 0;
		}
		if (is_nan(x1mc, x0))
		{
			// x is a NaN
			return 0x7FFF_8000;
		}
		// hash the value
		return (((int)(x1 >>> 32) ^ (int)x1) ^ ((int)(x0 >>> 32) ^ (int)x0));
	}

	// ------------------------------------------------------------------------
	// INTERFACE Comparable (partial)
	// ------------------------------------------------------------------------

	/**
	 * Compares two value objects numerically.
	 * NaN values compare equal to each other and greater than all other
	 * values; +0.0 and -0.0 compare equal.
	 * 
	 * @param x a 128-bit floating point value
	 * @return -1, 0 or +1 as this value is less than, equal to or
	 * 		greater than {@code x}
	 */
	@Override
	public int compareTo(Binary128 x)
	{
		long x1 = m_msb;
		long y1 = x.m_msb;
		boolean signX = x1 < 0L;
		boolean signY = y1 < 0L;
		long mantX = x1 & 0x7FFF_FFFF_FFFF_FFFFL;
		long mantY = y1 & 0x7FFF_FFFF_FFFF_FFFFL;
		boolean nanX = mantX >= 0x7FFF_0000_0000_0000L &&
				(mantX & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0x0L;
		boolean nanY = mantY >= 0x7FFF_0000_0000_0000L &&
				(mantY & 0x0000_FFFF_FFFF_FFFFL | x.m_lsb) != 0x0L;
		if (nanX)
		{
			return nanY ? 0 : +1;
		}
		if (nanY)
		{
			return -1;
		}
		if ((mantX | mantY) == 0x0L && (m_lsb | x.m_lsb) == 0x0L)
		{
			// +/- 0.0
			return 0;
		}
		if (signX != signY)
		{
			return signX ? -1 : +1;
		}
		boolean lt;
		// With the sign cleared, the high words order magnitudes by exponent, then top fraction.
		// The low words go through MPU.lessThan because their top bit is a fraction bit.
		if (mantX != mantY)
		{
			lt = mantX < mantY;
		}
		else if (m_lsb == x.m_lsb)
		{
			return 0;
		}
		else
		{
			lt = MPU.lessThan(m_lsb, x.m_lsb);
		}
		// For negatives the larger magnitude is the smaller value, so the sign flips the result.
		return lt^signX ? -1 : +1;
	}

	// ------------------------------------------------------------------------
	// INTERFACE Number
	// ------------------------------------------------------------------------

	/**
	 * Converts this object to its 32-bit floating point representation
	 * as a Java {@code float}.
	 * 
	 * @return a Java 32-bit {@code float} representation of this object
	 */
	@Override
	public float floatValue()
	{
		return (float)doubleValue();
	}

	/**
	 * Converts this object to its 64-bit floating point representation
	 * as a Java {@code double}. The rounding mode used is
	 * {@link java.math.RoundingMode#HALF_EVEN RoundingMode.HALF_EVEN}.
	 * 
	 * @return a Java 64-bit {@code double} representation of this object
	 */
	@Override
	public double doubleValue()
	{
		long mb = m_msb & 0x7FFF_FFFF_FFFF_FFFFL;   // clear sign bit
		long lb = m_lsb;                            // alias
		// 0x43FF is the biased exponent 16383 + 1024. From 2^1024 up, no double is finite.
		if (mb >= 0x43FF_0000_0000_0000L)
		{
			// magnitude of at least 2^1024, infinity or NaN
			if (mb <= 0x7FFF_0000_0000_0000L &&
					(mb != 0x7FFF_0000_0000_0000L || lb == 0L))
			{
				// +/- infinity
				return m_msb >= 0L
						? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
			}
			// NaN
			return Double.NaN;
		}
		if ((mb | lb) == 0L)
		{
			// +/- 0.0
			return m_msb >= 0L ? 0.0d : -0.0d;
		}
		// finite non-zero
		int x = (int)(mb >>> 48) - EXPONENT_BIAS;
		mb &= 0x0000_FFFF_FFFF_FFFFL;
		// im gets the top 52 fraction bits: 48 from the high word and 4 from the top of lb. lb's
		// other 60 bits decide rounding.
		long im = mb << 4 | lb >>> 60;
		long jm;
		if (x >= -1022)
		{
			// normal
			if ((lb & 0x0800_0000_0000_0000L) != 0 &&
					((lb & 0x07FF_FFFF_FFFF_FFFFL) != 0 || (im & 0x1L) != 0))
			{
				// Half to even: bit 59 of lb is the half bit, bits 0..58 are sticky, and im's bit
				// 0 breaks ties. A carry out of the fraction bumps the exponent added below, up to
				// infinity.
				++im;
			}
			jm = im + ((long)(x + 1023) << 52);
		}
		else
		{
			// subnormal
			int shift = -1022 - x;
			// The value is below 2^-1075, under half the smallest subnormal, so it becomes zero.
			if (shift > 53)
			{
				jm = 0x0L;
			}
			else
			{
				// The hidden bit is restored so it shifts into the subnormal fraction. E.g. x =
				// -1023 gives shift 1.
				im |= 0x0010_0000_0000_0000L;
				final long half_bit = 0x1L << (shift - 1);
				// half_bit is the last bit shifted out, and the sticky bits include lb's low 60
				// bits. At shift 53 the hidden bit itself is the half bit.
				if ((im & half_bit) != 0L && ((im & (half_bit - 1L) | (lb & 0x0FFF_FFFF_FFFF_FFFFL)) != 0 ||
									(im & (half_bit << 1)) != 0))
				{
					im += half_bit;
				}
				// If rounding carried into bit 52, the bits read as the smallest normal double,
				// which is the right result.
				jm = im >> shift;
			}
		}
		return Double.longBitsToDouble((jm | (m_msb & SIGN_BIT)));
	}

	/**
	 * Returns this value.
	 * 
	 * @return this value
	 */
	@Override
	public Binary128 binary128Value()
	{
		return this;
	}

	/**
	 * Conversion to {@code Decimal64} is not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Decimal64 decimal64Value()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Conversion to {@code Decimal128} is not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Decimal128 decimal128Value()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts this object to its floating decimal
	 * {@code BigDecimal} representation, rounded to
	 * {@link MathContext#DECIMAL128}. Infinities are converted as the
	 * largest finite magnitude; NaN yields {@code null}.
	 * 
	 * @return a {@code BigDecimal} representation of this value
	 */
	@Override
	public BigDecimal bigDecimalValue()
	{
		// logB codes zero as Integer.MIN_VALUE, infinity as MAX_VALUE - 1 and NaN as MAX_VALUE.
		final int x = logB();
		if (x == Integer.MIN_VALUE)
		{
			return BigDecimal.ZERO;
		}
		if (x >= Integer.MAX_VALUE - 1)
		{
			if (x == Integer.MAX_VALUE)
				return null;
			// Subtracting one from both words turns an infinity into the largest finite magnitude
			// of the same sign: 0x7FFF_0000... becomes 0x7FFE_FFFF..., with lsb all ones.
			return bitsToBinary128(m_msb - 1, -1).bigDecimalValue();
		}

		int li;
		long hi = m_msb & 0x0000_FFFF_FFFF_FFFFL;
		long lo = m_lsb;
		if (x >= Binary128.MIN_EXPONENT)
		{
			li = x;
			hi |= 0x0001_0000_0000_0000L;
		}
		else
		{
			li = Binary128.MIN_EXPONENT;
		}

		// Stripping trailing zero bits shrinks the integer and raises li. For a non-zero value, hi
		// is never zero when lo is zero.
		int ntz = Long.numberOfTrailingZeros(lo);
		if (ntz == 64)
		{
			lo = hi;
			hi = 0L;
			li += 64;
			ntz = Long.numberOfTrailingZeros(lo);
		}
		if (ntz != 0)
		{
			lo = (lo >>> ntz) | (hi << (64 - ntz));
			hi >>>= ntz;
			li += ntz;
		}

		// 15 bytes (120 bits) hold the at most 113 significand bits: lo fills bytes 7..14 and hi
		// bytes 0..6.
		final byte[] bytes = new byte[15];
		for (int i = 14; i > 6; lo >>>= 8, --i)
		{
			bytes[i] = (byte)lo;
		}
		for (int i = 6; i >= 0; hi >>>= 8, --i)
		{
			bytes[i] = (byte)hi;
		}
		final BigInteger bi = new BigInteger((m_msb < 0L) ? -1 : +1, bytes);
		final BigDecimal bd = new BigDecimal(bi);
		// value = integer × 2^(li - 112). E.g. 1.0 has li 0 and only bit 112 set; stripping leaves
		// integer 1 with li 112, so the factor is 2^0.
		return bd.multiply(TWO.pow(li - 112, MC40), MathContext.DECIMAL128);
	}

	/**
	 * Returns a Double for infinities, NaN and zeros (keeping -0.0), else bigDecimalValue().
	 */
	@Override
	public Number fmtValue()
	{
		long mb = m_msb & 0x7FFF_FFFF_FFFF_FFFFL;   // clear sign bit
		long lb = m_lsb;                            // alias
		if (mb >= 0x7FFF_0000_0000_0000L)
		{
			if (mb <= 0x7FFF_0000_0000_0000L && lb == 0L)
			{
				// +/- infinity
				return m_msb < 0L ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			}
			// NaN
			return Double.NaN;
		}
		if ((mb | lb) == 0L)
		{
			// +/- 0.0
			return m_msb < 0L ? -0.0d : 0.0d;
		}
		return bigDecimalValue();
	}

	// ------------------------------------------------------------------------
	// OVERRIDDEN APFloatingPoint METHODS
	// ------------------------------------------------------------------------

	/**
	 * Converts the exact mathematical integer value specified as an
	 * {@code int} to an exact {@code Binary128} value.
	 * The result is always exactly representable.
	 * 
	 * @param i an {@code int} integer value
	 * @return a {@code Binary128} representing the exact value of {@code i}
	 */
	public static Binary128 valueOf(int i)
	{
		long s1;
		if (i >= 0)
		{
			if (i == 0)
				return POSITIVE_ZERO;
			s1 = 0x0000_0000_0000_0000L;
		}
		else if ((i = -i) >= 0)
		{
			// -i stays negative only for Integer.MIN_VALUE, which is built directly below: 0xC01E
			// is the sign plus exponent 16383 + 31.
			s1 = 0x8000_0000_0000_0000L;
		}
		else
		{
			// Integer.MIN_VALUE
			return new Binary128(0xC01E_0000_0000_0000L, 0x0L);
		}
		final int n = 32 - Integer.numberOfLeadingZeros(i);  // number of bits in the integer
		final long ex = (long)(n - 1 + EXPONENT_BIAS);
		// The leading bit moves to bit 48, where the mask drops it as the hidden bit. E.g. 5 (n =
		// 3) gets exponent 16385 and fraction .01, i.e. 1.25 × 4.
		long s0 = (long)i << (49 - n);
		s1 |= (ex << 48) | (s0 & 0x0000_FFFF_FFFF_FFFFL);

		return new Binary128(s1, 0x0L);
	}

	/**
	 * Converts the exact mathematical integer value specified as a
	 * {@code long} to an exact {@code Binary128} value.
	 * The result is always exactly representable.
	 * 
	 * @param l a {@code long} integer value
	 * @return a {@code Binary128} representing the exact value of {@code l}
	 */
	public static Binary128 valueOf(long l)
	{
		long s1;
		if (l >= 0)
		{
			if (l == 0)
				return POSITIVE_ZERO;
			s1 = 0x0000_0000_0000_0000L;
		}
		else if ((l = -l) >= 0)
		{
			// Long.MIN_VALUE is built below: 0xC03E is the sign plus exponent 16383 + 63.
			s1 = 0x8000_0000_0000_0000L;
		}
		else
		{
			// Long.MIN_VALUE
			return new Binary128(0xC03E_0000_0000_0000L, 0x0L);
		}
		final int n = 64 - Long.numberOfLeadingZeros(l);  // number of bits in the integer
		final long ex = (long)(n - 1 + EXPONENT_BIAS);
		s1 |= (ex << 48);
		final long s0;
		if (n <= 49)
		{
			// the value fits in the 48 fraction bits of s1 plus the hidden bit;
			// the least significant 64 bits s0 are zero
			s1 |= (l << (49 - n)) & 0x0000_FFFF_FFFF_FFFFL;
			s0 = 0L;
		}
		else
		{
			// the least significant bits of the 64-bit quantity are coded in s0
			final int loBits = n - 49;
			// The top 49 bits fill the high word, and the low n - 49 bits go left-aligned into s0.
			// E.g. 2^60 + 1 keeps 12 low bits, and its last bit lands at bit 52 of s0.
			s1 |= (l >> loBits) & 0x0000_FFFF_FFFF_FFFFL;
			s0 = l << (64 - loBits);
		}
		return new Binary128(s1, s0);
	}

	/**
	 * Converts the 64-bit floating-point value specified as a
	 * {@code double} to an exact {@code Binary128} value.
	 * The result is always exactly representable.
	 * 
	 * @param x a {@code double} 64-bit floating point value
	 * @return a {@code Binary128} representing the exact value of {@code x}
	 */
	public static Binary128 valueOf(double x)
	{
		return new Binary128(x);
	}

	/**
	 * Converts the 64-bit floating-point decimal value specified as a
	 * {@code Decimal64} to a {@code Binary128} value.
	 * 
	 * @param x a {@code Decimal64} 64-bit decimal floating point value
	 * @return a {@code Binary128} representing the value of {@code x}
	 */
	public static Binary128 valueOf(Decimal64 x)
	{
		return x.binary128Value();
	}

	/**
	 * Converts the decimal value specified as a {@code BigDecimal} to a
	 * {@code Binary128} value, rounded to nearest with ties to even.
	 * Values below the normal range become zero.
	 *
	 * @param x a {@code BigDecimal} value
	 * @return a {@code Binary128} representing the rounded value of {@code x}
	 */
	public static Binary128 valueOf(BigDecimal x)
	{
		long m1;
		long m0;
		if (x.signum() == 0)
		{
			m1 = 0x0L;
			m0 = 0x0L;
		}
		else
		{
			// unpack the input
			boolean sign = x.signum() < 0;
			if (sign)
			{
				x = x.negate();
			}
			// estimate the binary exponent
			int ex =
					(int)Math.floor(-x.scale() / 0.3010299956639812) +
					(x.unscaledValue().bitLength() - 1);
			// ex estimates floor(log2 x) as bitLength(unscaled) - 1 - scale·log2(10), since
			// 1/0.30103 is log2(10). Dividing by 2^(ex-125) and rounding to an integer is meant to
			// leave 126 or 127 bits, as the asserts check.
			final BigDecimal bd = x.divide(TWO.pow(ex - 125, MC40), MC40).
					setScale(0, RoundingMode.HALF_EVEN);
			final byte[] b = bd.toBigInteger().toByteArray();
			// the scaled value has 126 or 127 significant bits
			assert b.length == 16;
			assert (b[0] & 0x80) == 0;
			assert (b[0] & 0x60) != 0x0;
			m0 = (b[15] & 0xFFL) | ((b[14] & 0xFFL) << 8) |
					((b[13] & 0xFFL) << 16) | ((b[12] & 0xFFL) << 24) |
					((b[11] & 0xFFL) << 32) | ((b[10] & 0xFFL) << 40) |
					((b[9] & 0xFFL) << 48) | ((b[8] & 0xFFL) << 56);
			m1 = (b[7] & 0xFFL) | ((b[6] & 0xFFL) << 8) |
					((b[5] & 0xFFL) << 16) | ((b[4] & 0xFFL) << 24) |
					((b[3] & 0xFFL) << 32) | ((b[2] & 0xFFL) << 40) |
					((b[1] & 0xFFL) << 48) | ((b[0] & 0xFFL) << 56);
			int shift;
			// A 126-bit value has its leading bit at bit 61 of m1, so a shift of 13 moves it to
			// bit 48. A 127-bit value needs a shift of 14 and is twice as large.
			if ((m1 & 0x4000_0000_0000_0000L) == 0x0L)
			{
				shift = 13;
			}
			else
			{
				// one more significant bit; correct the exponent
				shift = 14;
				ex += 1;
			}
			final long half_bit_mask = 0x1L << (shift - 1);
			final boolean half_bit = (m0 & half_bit_mask) != 0L;
			final boolean sticky_bits = (m0 & (half_bit_mask - 1L)) != 0L;
			final boolean shift_up = (m0 & (half_bit_mask << 1)) != 0L;
			boolean round = false;
			if (half_bit)
			{
				round = sticky_bits || shift_up;
			}

			// check the limits
			if (ex > MAX_EXPONENT)
			{
				// overflow
				m1 = INF_BITS;
				m0 = 0x0L;
			}
			else if (ex < MIN_EXPONENT)
			{
				// underflow
				m1 = 0x0L;
				m0 = 0x0L;
			}
			else
			{
				// pack the value
				m0 = (m0 >>> shift) | (m1 << (64 - shift));
				m1 = (m1 >>> shift) & MANT_MASK;
				// The mask already removed the hidden bit, so the exponent field is simply ORed
				// in.
				m1 |= ((long)(ex + EXPONENT_BIAS) << 48);
				if (round)
				{
					// A carry out of m0 moves into m1 and may raise the exponent field, reaching
					// infinity from MAX_VALUE's binade.
					m1 += (m0 == 0xFFFFFFFFFFFFFFFFL) ? 0x1L : 0x0L;
					m0 += 0x1L;
				}
			}

			if (sign)
			{
				m1 |= SIGN_BIT;
			}
		}

		return new Binary128(m1, m0);
	}

	/*
	 * Returns the most significant bits of this Binary128.
	 * @return the most significant bits of the value represented by this object
	 */
	public long getMostSignificantBits()
	{
		return m_msb;
	}

	/*
	 * Returns the least significant bits of this Binary128.
	 * @return the least significant bits of the value represented by this object
	 */
	public long getLeastSignificantBits()
	{
		return m_lsb;
	}

	/*
	 * Returns a Binary128 with the bit pattern of the specified most-
	 * and least-significant 64-bit values.
	 * @return a new Binary128 value
	 */
	public static Binary128 bitsToBinary128(long msb, long lsb)
	{
		return new Binary128(msb, lsb);
	}

	// ------------------------------------------------------------------------
	// METHODS SPECIFIC TO IEEE 754 FLOATING-POINT OBJECTS
	// ------------------------------------------------------------------------

	@Override
	public int getExponent()
	{
		// Raw field minus bias: zero and subnormals give -16383, infinities and NaN give 16384.
		return ((int)(m_msb >> 48) & 0x7FFF) - EXPONENT_BIAS;
	}

	@Override
	public FloatingPointTraits<Binary128> traits()
	{
		return TRAITS;
	}

	/**
	 * Rounds to an integral value, ties to even. From ex 112 on every stored bit is integral;
	 * below 0 the magnitude is under 1. While ex < 48, the bit of weight 2^-1 is bit 47 - ex of
	 * the high word; otherwise it is in the low word.
	 */
	@Override
	public Binary128 roundHalfEven()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// (1) NaN or +/- infinity
			// (2) already rounded
			return this;
		}
		if (ex < 0)
		{
			long s1 = a1 & 0x8000_0000_0000_0000L;
			// ex -1 is [0.5, 1): exactly 0.5 ties to 0, and anything above becomes 1 (0x3FFF is
			// 1.0).
			if (ex < -1 || (a1 & 0x0000_FFFF_FFFF_FFFFL) == 0L && m_lsb == 0L)
			{
				return new Binary128(s1, 0x0L);
			}
			return new Binary128((s1 | 0x3FFF_0000_0000_0000L), 0x0L);
		}
		long s0;
		if (ex < 48)
		{
			long mask = 0x0000_8000_0000_0000L >> ex;
			int cmp = 0;
			// cmp is 2 for the half bit and 1 for any lower bit, so 3 is above half and 2 an exact
			// tie.
			if ((a1 & mask) != 0)
			{
				cmp += 2;
			}
			if ((a1 & (mask - 1) | m_lsb) != 0)
			{
				++cmp;
			}
			a1 &= (0xFFFF_0000_0000_0000L >> ex);
			s0 = 0x0L;
			mask <<= 1;
			// mask is now the units bit. At ex 0 the units bit is the hidden bit, always odd, and
			// mask would test the exponent field instead. E.g. 2.5 has a tie and an even units
			// bit, so it stays 2.
			if (cmp == 3 || (cmp == 2 && (ex == 0 || (a1 & mask) != 0)))
			{
				// A carry out of the fraction raises the exponent, e.g. 1.5 becomes 2.0.
				a1 += mask;
			}
		}
		else
		{
			long mask = 0x8000_0000_0000_0000L >>> (ex - 48);
			int cmp = 0;
			final long a0 = m_lsb;
			if ((a0 & mask) != 0)
			{
				cmp += 2;
			}
			if ((a0 & (mask - 1)) != 0)
			{
				++cmp;
			}
			// At ex 48 the half bit is bit 63 of the low word and the units bit is bit 0 of the
			// high word.
			if (ex == 48)
			{
				s0 = 0x0L;
				if (cmp == 3 || (cmp == 2 && (a1 & 1) != 0))
				{
					++a1;
				}
			}
			else
			{
				// The arithmetic shift keeps the top ex - 48 bits of the low word; e.g. ex 49
				// keeps bit 63 only.
				s0 = a0 & (0x8000_0000_0000_0000L >> (ex - 49));
				mask <<= 1;
				if (cmp == 3 || (cmp == 2 && (s0 & mask) != 0))
				{
					s0 += mask;
					if (s0 == 0x0L)
					{
						++a1;
					}
				}
			}
		}
		return new Binary128(a1, s0);
	}

	/**
	 * Same layout as roundHalfEven, but a set half bit always rounds away from zero, so [0.5, 1)
	 * gives ±1.
	 */
	@Override
	public Binary128 roundHalfUp()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// (1) NaN or +/- infinity
			// (2) already rounded
			return this;
		}
		if (ex < 0)
		{
			long s1 = a1 & 0x8000_0000_0000_0000L;   // save sign bit
			if (ex < -1)
				return new Binary128(s1, 0x0L);
			return new Binary128((s1 | 0x3FFF_0000_0000_0000L), 0x0L);
		}
		long s0;
		if (ex < 48)
		{
			long mask = 0x0000_8000_0000_0000L >> ex;
			boolean round = (a1 & mask) != 0;
			a1 &= (0xFFFF_0000_0000_0000L >> ex);
			s0 = 0x0L;
			if (round)
			{
				a1 += (mask << 1);
			}
		}
		else
		{
			long mask = 0x8000_0000_0000_0000L >>> (ex - 48);
			boolean round = (m_lsb & mask) != 0;
			if (ex == 48)
			{
				s0 = 0x0L;
				if (round)
				{
					++a1;
				}
			}
			else
			{
				s0 = m_lsb & (0x8000_0000_0000_0000L >> (ex - 49));
				if (round)
				{
					s0 += mask << 1;
					if (s0 == 0x0L)
					{
						++a1;
					}
				}
			}
		}
		return new Binary128(a1, s0);
	}

	/**
	 * Rounds away from zero only when the dropped part exceeds half; an exact half truncates.
	 */
	@Override
	public Binary128 roundHalfDown()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// (1) NaN or +/- infinity
			// (2) already rounded
			return this;
		}
		if (ex < 0)
		{
			long s1 = a1 & 0x8000_0000_0000_0000L;
			if (ex < -1 || (a1 & 0x0000_FFFF_FFFF_FFFFL) == 0L && m_lsb == 0L)
			{
				return new Binary128(s1, 0x0L);
			}
			return new Binary128((s1 | 0x3FFF_0000_0000_0000L), 0x0L);
		}
		long s0;
		if (ex < 48)
		{
			long mask = 0x0000_8000_0000_0000L >> ex;
			boolean round = (a1 & mask) != 0 && (a1 & (mask - 1) | m_lsb) != 0;
			a1 &= (0xFFFF_0000_0000_0000L >> ex);
			s0 = 0x0L;
			if (round)
			{
				a1 += (mask << 1);
			}
		}
		else
		{
			long mask = 0x8000_0000_0000_0000L >>> (ex - 48);
			boolean round = (m_lsb & mask) != 0 && (m_lsb & (mask - 1)) != 0;
			if (ex == 48)
			{
				s0 = 0x0L;
				if (round)
				{
					++a1;
				}
			}
			else
			{
				s0 = m_lsb & (0x8000_0000_0000_0000L >> (ex - 49));
				if (round)
				{
					s0 += (mask << 1);
					if (s0 == 0x0L)
					{
						++a1;
					}
				}
			}
		}
		return new Binary128(a1, s0);
	}

	/**
	 * Truncates toward zero. At ex 48 the whole high word is integral and the low word is cleared.
	 */
	@Override
	public Binary128 roundDown()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// (1) NaN or +/- infinity
			// (2) already rounded
			return this;
		}
		long s0;
		if (ex < 0)
		{
			return new Binary128(a1 & 0x8000_0000_0000_0000L, 0x0L);
		}
		if (ex <= 48)
		{
			a1 &= (0xFFFF_0000_0000_0000L >> ex);
			s0 = 0x0L;
		}
		else
		{
			s0 = m_lsb & (0x8000_0000_0000_0000L >> (ex - 49));
		}
		return new Binary128(a1, s0);
	}

	/**
	 * Positive values with any fraction round up, and negatives truncate: (-1, 0) gives -0.0 and
	 * (0, 1) gives 1.0. Zero keeps its sign.
	 */
	@Override
	public Binary128 roundCeiling()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// NaN or +/- infinity
			return this;
		}
		long a0 = m_lsb;
		if (ex < 0)
		{
			if (a1 < 0L)
			{
				a1 = 0x8000_0000_0000_0000L;    // -0.0
				a0 = 0x0L;
			}
			else if ((a1 | a0) != 0L)
			{
				a1 = 0x3FFF_0000_0000_0000L;  // +0x1.p0
				a0 = 0x0L;
			}
		}
		else if (ex <= 48)
		{
			final long mask = 0xFFFF_0000_0000_0000L >> ex;
			if (a1 < 0L)
			{
				a1 &= mask;
			}
			else
			{
				final boolean round = ((a1 & ~mask) | a0) != 0;
				a1 &= mask;
				if (round)
				{
					// ~mask + 1 is the weight of the lowest kept bit. E.g. at ex 0 it is
					// 0x0001_0000..., so 1.5 becomes 2.0.
					a1 += (~mask + 1);
				}
			}
			a0 = 0x0L;
		}
		else
		{
			final long mask = 0x8000_0000_0000_0000L >> (ex - 49);
			if (a1 < 0L)
			{
				a0 &= mask;
			}
			else
			{
				final boolean round = (a0 & ~mask) != 0;
				a0 &= mask;
				if (round)
				{
					a0 += (~mask + 1);
					if (a0 == 0x0L)
					{
						++a1;
					}
				}
			}
		}
		return new Binary128(a1, a0);
	}

	/**
	 * Mirror of roundCeiling: (-1, 0) gives -1.0, (0, 1) gives +0.0, and negatives with any
	 * fraction move away from zero.
	 */
	@Override
	public Binary128 roundFloor()
	{
		long a1 = m_msb;
		int ex = ((int)(a1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (ex >= 112)
		{
			// NaN or +/- infinity
			return this;
		}
		long a0 = m_lsb;
		if (ex < 0)
		{
			if (a1 >= 0L)
			{
				a1 = 0x0L;
				a0 = 0x0L;
			}
			else if ((a1 & 0x7FFF_FFFF_FFFF_FFFFL | a0) != 0L)
			{
				a1 = 0xBFFF_0000_0000_0000L;   // -0x1.0p0
				a0 = 0x0L;
			}
		}
		else if (ex <= 48)
		{
			final long mask = 0xFFFF_0000_0000_0000L >> ex;
			if (a1 >= 0L)
			{
				a1 &= mask;
			}
			else
			{
				final boolean round = ((a1 & ~mask) | a0) != 0;
				a1 &= mask;
				if (round)
				{
					a1 += (~mask + 1);
				}
			}
			a0 = 0x0L;
		}
		else
		{
			final long mask = 0x8000_0000_0000_0000L >> (ex - 49);
			if (a1 >= 0L)
			{
				a0 &= mask;
			}
			else
			{
				final boolean round = (a0 & ~mask) != 0;
				a0 &= mask;
				if (round)
				{
					a0 += (~mask + 1);
					if (a0 == 0x0L)
					{
						++a1;
					}
				}
			}
		}
		return new Binary128(a1, a0);
	}

	/**
	 * Steps the bit pattern: a negative gets one unit more magnitude, a positive one unit less,
	 * and carries cross into the exponent. -MAX_VALUE steps to -infinity and +infinity to
	 * MAX_VALUE.
	 */
	@Override
	public Binary128 nextDown()
	{
		long a1 = m_msb;                // b[127:64]
		long a0 = m_lsb;                // b[63:0]
		// As a signed int, -1 is the sign plus field 0x7FFF, and 0x7FFF is +infinity or NaN.
		int ex = (int)(a1 >> 48);       // sign and exponent
		if (ex < 0)
		{
			// negative sign
			if (ex == -1)
			{
				// -infinity or NaN
				return this;
			}
			if ((a0 = (a0 + 1)) == 0x0L)
			{
				++a1;
			}
		}
		else
		{
			// positive sign
			if (ex == 0x7FFF)
			{
				if ((a1 & 0x0000_FFFF_FFFF_FFFFL | a0) != 0x0L)
				{
					return this;
				}
			}
			else if (ex == 0)
			{
				// +0.0 steps to the negative smallest subnormal. -0.0 (ex -32768) reaches the same
				// value through the increment above.
				if (((a1 | a0)) == 0x0L)
				{
					// smallest magnitude negative value
					return new Binary128(0x8000_0000_0000_0000L, 0x1L);
				}
			}
			a0 = a0 - 1L;
			// A borrow from the high word is needed exactly when the low word was zero.
			if (m_lsb == 0x0L)
			{
				--a1;
			}
		}
		return new Binary128(a1, a0);
	}

	/**
	 * Mirror of nextDown. -0.0 (ex -32768, nothing else set) and +0.0 both step to MIN_VALUE, and
	 * -infinity steps to -MAX_VALUE.
	 */
	@Override
	public Binary128 nextUp()
	{
		long a1 = m_msb;
		long a0 = m_lsb;
		int ex = (int)(a1 >> 48);
		if (ex >= 0)
		{
			// positive sign
			if (ex == 0x7FFF)
			{
				// +infinity or NaN
				return this;
			}
			if ((a0 = (a0 + 1)) == 0x0L)
			{
				++a1;
			}
		}
		else
		{
			// negative sign
			if (ex == -1)
			{
				if ((a1 & 0x0000_FFFF_FFFF_FFFFL | a0) != 0x0L)
					return this;
			}
			else if (ex == -32768)
			{
				if ((a1 & 0x0000_FFFF_FFFF_FFFFL | a0) == 0x0L)
				{
					// smallest magnitude positive value
					return MIN_VALUE;
				}
			}
			a0 = a0 - 1L;
			if (m_lsb == 0x0L)
			{
				--a1;
			}
		}
		return new Binary128(a1, a0);
	}

	/**
	 * Remainder with the sign of this, reduced to at most half the divisor in magnitude. Here y
	 * names this and x the divisor. An infinite divisor leaves this unchanged. A zero divisor, an
	 * infinite dividend or a NaN gives NaN.
	 */
	@Override
	public Binary128 remainder(Binary128 x)
	{
		Binary128 y = this;
		long x1 = y.m_msb;
		long x0 = y.m_lsb;
		long y1 = x.getMostSignificantBits();
		long y0 = x.getLeastSignificantBits();
		boolean signX = x1 < 0L;
		x1 &= 0x7FFF_FFFF_FFFF_FFFFL;
		y1 &= 0x7FFF_FFFF_FFFF_FFFFL;
		if ((y1 | y0) == 0x0L)
		{
			// y is 0
			return NaN;
		}
		if (x1 >= 0x7FFF_0000_0000_0000L ||
				(y1 >= 0x7FFF_0000_0000_0000L &&
				((y1 - 0x7FFF_0000_0000_0000L) | y0) != 0x0L))
		{
			// x is infinite or NaN
			// y is NaN
			return NaN;
		}

		// reduce in stages
		if (y1 <= 0x7FFD_FFFF_FFFF_FFFFL)
		{
			// With the divisor's exponent field at most 0x7FFD, 2|x| is finite. Reducing modulo
			// 2|x| first leaves |this| below twice the divisor, so at most two subtractions remain
			// below.
			y = y.modulo(x.add(x));
		}

		// construct absolute values for remainder loop
		y = y.abs();
		// Divisors with exponent field 0 or 1 lose their last bit when halved, so for them the
		// doubled remainder is compared with the divisor instead. For larger divisors 0.5·|x| is
		// exact.
		Binary128 yy = x.abs();

		// reduce the remainder to at most half of the divisor
		if (y1 < 0x0002_0000_0000_0000L)
		{
			// small divisor: compare against the doubled remainder
			if (y.add(y).isGreater(yy))
			{
				y = y.subtract(yy);
				if (y.add(y).isGreaterEqual(yy))
				{
					y = y.subtract(yy);
				}
			}
		}
		else
		{
			Binary128 hyy = s0_5.multiply(yy);
			if (y.isGreater(hyy))
			{
				y = y.subtract(yy);
				if (y.isGreaterEqual(hyy))
				{
					y = y.subtract(yy);
				}
			}
		}

		return (signX ? y.negate() : y);
	}

	/**
	 * Truncated remainder by exact binary long division, with the sign of this. An infinite this
	 * gives NaN, a NaN operand is returned (this first), a zero divisor gives NaN, and an infinite
	 * divisor leaves this unchanged.
	 */
	@Override
	public Binary128 modulo(Binary128 x)
	{
		long a1 = m_msb;
		long a0 = m_lsb;
		long b1 = x.m_msb;
		long b0 = x.m_lsb;

		// unpack the values
		int ea = (int)(a1 >>> 48) & 0x7FFF;
		int eb = (int)(b1 >>> 48) & 0x7FFF;
		long ma = a1 & MANT_MASK;
		long mb = b1 & MANT_MASK;

		// handle special values
		if (ea == 0x7FFF)
		{
			// a is NaN or infinity => result is NaN
			return ((ma | a0) == 0x0L) ? NaN : this;
		}
		if (eb == 0x7FFF && (mb | b0) != 0x0L)
		{
			// b is NaN => result is NaN
			return x;
		}
		if ((eb | mb | b0) == 0x0L)
		{
			// b is zero => result is NaN
			return NaN;
		}

		int[] xa = new int[4];
		int[] xb = new int[4];

		// normalize the values
		int qa = unpack(ea, ma, a0, xa);
		int qb = unpack(eb, mb, b0, xb);
		// The shorter significand is shifted up to equal bit length. qa and qb keep each bit 0's
		// weight, so the values do not change.
		int delta = MPU.bitLength(xa) - MPU.bitLength(xb);
		if (delta < 0)
		{
			MPU.shiftLeft(xa, -delta);
			qa -= -delta;
		}
		else if (delta > 0)
		{
			MPU.shiftLeft(xb, delta);
			qb -= delta;
		}

		// compare the magnitudes
		int n = qa - qb;
		// With equal lengths, n = qa - qb is the number of quotient bits below the leading one; at
		// n = 0 the significands decide.
		int cmp = (n == 0) ? MPU.compare(xa, xb) : n;
		if (cmp < 0)
		{
			// |this| < |x|
			// there is no reduction
			return this;
		}
		else if (cmp == 0)
		{
			return (a1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}
		int[] sa = new int[4];
		for (delta = n; delta != 0; --delta)
		{
			// Each step keeps xa - xb if it is non-negative, then doubles for the next quotient
			// bit. The weight drops one bit per step and ends at qb.
			if (MPU.subtract(sa, xa, xb) < 0)
			{
				MPU.add(xa, xa, xa);
			}
			else
			{
				if (MPU.isZero(sa))
				{
					// remainder is zero
					return (a1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
				}
				MPU.add(xa, sa, sa);
			}
		}

		// finish
		if (MPU.subtract(sa, xa, xb) < 0)
		{
			// The last step is at weight qb. The remainder is exact, so pack() gets no rounding
			// info.
			sa = xa;
		}
		return pack(a1 < 0L, qb, sa, 0);
	}

	/**
	 * Returns the smaller operand, ignoring a NaN operand. With differing signs the negative
	 * operand wins, so -0.0 beats +0.0; on a tie, this is returned.
	 */
	@Override
	public Binary128 minNum(Binary128 x)
	{
		int ex = (int)(m_msb >> 48) & 0x7FFF;    // exponent of this
		int ey = (int)(x.m_msb >> 48) & 0x7FFF;  // exponent of x
		if (ey == 0x7FFF && (x.m_msb & 0x0000_FFFF_FFFF_FFFFL | x.m_lsb) != 0)
		{
			// x is NaN
			return this;
		}
		if (ex == 0x7FFF && (m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0)
		{
			// this is NaN
			return x;
		}
		long delta;
		if ((m_msb ^ x.m_msb) < 0L)
		{
			delta = m_msb;
			return (delta < 0L) ? this : x;
		}
		if (ex != ey)
		{
			delta = ex - ey;
		}
		else
		{
			delta = (m_msb & 0x0000_FFFF_FFFF_FFFFL) - (x.m_msb & 0x0000_FFFF_FFFF_FFFFL);
			if (delta == 0L)
			{
				// Halving both low words before subtracting keeps the difference of two unsigned
				// 64-bit values within a signed long. Bit 0 decides only when the rest agree.
				delta = (m_lsb >>> 1) - (x.m_lsb >>> 1);
				if (delta == 0L)
				{
					delta = (m_lsb & 0x1L) - (x.m_lsb & 0x1L);
				}
			}
		}
		if (m_msb < 0L)
		{
			// For negatives a larger magnitude is the smaller value.
			delta = -delta;
		}
		return (delta <= 0L) ? this : x;
	}

	/**
	 * Mirror of minNum: +0.0 beats -0.0, a NaN operand is ignored, and a tie returns this.
	 */
	@Override
	public Binary128 maxNum(Binary128 x)
	{
		int ex = (int)(m_msb >> 48) & 0x7FFF;    // exponent of this
		int ey = (int)(x.m_msb >> 48) & 0x7FFF;  // exponent of x
		if (ey == 0x7FFF && (x.m_msb & 0x0000_FFFF_FFFF_FFFFL | x.m_lsb) != 0)
		{
			// x is NaN
			return this;
		}
		if (ex == 0x7FFF && (m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0)
		{
			// this is NaN
			return x;
		}
		long delta;
		if ((m_msb ^ x.m_msb) < 0L)
		{
			delta = m_msb;
			return (delta >= 0L) ? this : x;
		}
		if (ex != ey)
		{
			delta = ex - ey;
		}
		else
		{
			delta = (m_msb & 0x0000_FFFF_FFFF_FFFFL) - (x.m_msb & 0x0000_FFFF_FFFF_FFFFL);
			if (delta == 0L)
			{
				delta = (m_lsb >>> 1) - (x.m_lsb >>> 1);
				if (delta == 0L)
				{
					delta = (m_lsb & 0x1L) - (x.m_lsb & 0x1L);
				}
			}
		}
		if (m_msb < 0L)
		{
			delta = -delta;
		}
		return (delta >= 0L) ? this : x;
	}

	/**
	 * Compares magnitudes only; between equal magnitudes of opposite sign, the negative operand is
	 * returned.
	 */
	@Override
	public Binary128 minNumMag(Binary128 x)
	{
		int ex = (int)(m_msb >> 48) & 0x7FFF;    // exponent of this
		int ey = (int)(x.m_msb >> 48) & 0x7FFF;  // exponent of x
		if (ey == 0x7FFF && (x.m_msb & 0x0000_FFFF_FFFF_FFFFL | x.m_lsb) != 0)
		{
			// x is NaN
			return this;
		}
		if (ex == 0x7FFF && (m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0)
		{
			// this is NaN
			return x;
		}
		long cmp;
		if (ex != ey)
		{
			cmp = ex - ey;
		}
		else
		{
			cmp = (m_msb & 0x0000_FFFF_FFFF_FFFFL) - (x.m_msb & 0x0000_FFFF_FFFF_FFFFL);
			if (cmp == 0L)
			{
				cmp = (m_lsb >>> 1) - (x.m_lsb >>> 1);
				if (cmp == 0L)
				{
					cmp = (m_lsb & 0x1L) - (x.m_lsb & 0x1L);
				}
			}
		}
		if (cmp < 0L)
		{
			return this;
		}
		if (cmp > 0L)
		{
			return x;
		}

		return (m_msb >= 0L && x.m_msb < 0L) ? x : this;
	}

	/**
	 * Between equal magnitudes of opposite sign, the positive operand is returned.
	 */
	@Override
	public Binary128 maxNumMag(Binary128 x)
	{
		int ex = (int)(m_msb >> 48) & 0x7FFF;    // exponent of this
		int ey = (int)(x.m_msb >> 48) & 0x7FFF;  // exponent of x
		if (ey == 0x7FFF && (x.m_msb & 0x0000_FFFF_FFFF_FFFFL | x.m_lsb) != 0)
		{
			// x is NaN
			return this;
		}
		if (ex == 0x7FFF && (m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0)
		{
			// this is NaN
			return x;
		}
		long cmp;
		if (ex != ey)
		{
			cmp = ex - ey;
		}
		else
		{
			cmp = (m_msb & 0x0000_FFFF_FFFF_FFFFL) - (x.m_msb & 0x0000_FFFF_FFFF_FFFFL);
			if (cmp == 0L)
			{
				cmp = (m_lsb >>> 1) - (x.m_lsb >>> 1);
				if (cmp == 0L)
				{
					cmp = (m_lsb & 0x1L) - (x.m_lsb & 0x1L);
				}
			}
		}
		if (cmp > 0L)
		{
			return this;
		}
		if (cmp < 0L)
		{
			return x;
		}

		return (m_msb < 0L && x.m_msb >= 0L) ? x : this;
	}

	@Override
	public Binary128 scaleB(int n)
	{
		if (n == 0)
		{
			return this;
		}
		long a1 = m_msb;
		long a0 = m_lsb;
		long m1 = a1 & 0x7FFF_FFFF_FFFF_FFFFL;
		if ((m1 | a0) == 0 || m1 >= 0x7FFF_0000_0000_0000L)
		{
			// +/- 0.0, +/- inf, NaN
			return this;
		}

		// scale factors beyond this range always overflow or underflow
		if (Math.abs(n) > 32878)
		{
			// Beyond ±32878 no result is finite and non-zero: 2^-16494 to 2^16383 spans 32877
			// binades.
			if (n > 0)
			{
				return (a1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
			}
			return (a1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}

		// normal path
		long mb;
		int px = (int)(m1 >> 48) - EXPONENT_BIAS;
		int nlz;
		int k;
		if (px < MIN_EXPONENT)
		{
			// subnormal: count the bits needed to normalize
			mb = m1 & 0x0000_FFFF_FFFF_FFFFL;
			if (mb != 0)
			{
				// nlz moves a subnormal's leading bit to bit 48 (15 leading zeros).
				nlz = Long.numberOfLeadingZeros(mb) - 15;
			}
			else
			{
				// Bit 63 of the low word is 49 places below bit 48 of the high word.
				nlz = 49 + Long.numberOfLeadingZeros(a0);
			}
			k = MIN_EXPONENT - nlz + n;
		}
		else
		{
			k = px + n;
			if (k >= MIN_EXPONENT && k <= MAX_EXPONENT)
			{
				// normal result: replace the exponent
				m1 = (a1 & (SIGN_BIT | ~EXP_MASK)) | ((long)(k + EXPONENT_BIAS) << 48);
				// An in-range result only swaps the exponent field; the fraction is exact.
				return new Binary128(m1, a0);
			}
			mb = (m1 & 0x0000_FFFF_FFFF_FFFFL) | 0x0001_0000_0000_0000L;
			nlz = 0;
		}
		if (k > MAX_EXPONENT)
		{
			// overflow
			return (a1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		int e = 0;
		if (k < MIN_EXPONENT)
		{
			if (k < MIN_EXPONENT - PRECISION)
			{
				return (a1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
			}
			// e is the right shift that places the leading bit for a subnormal result. k becomes
			// MIN_EXPONENT - 1 so the field reads 0.
			e = MIN_EXPONENT - k;
			k = MIN_EXPONENT - 1;
		}
		// A subnormal input first needs nlz bits of left shift, and e nets the two. E.g. MIN_VALUE
		// × 2^100 has nlz 112 and k -16394, so e = 12 - 112 = -100: a left shift of 100.
		e -= nlz;
		if (e < 0)
		{
			// shift the significand up
			int shift = -e;
			if (shift >= 64)
			{
				mb = a0;
				a0 = 0L;
				shift -= 64;
			}
			mb = (mb << shift) | (a0 >>> (64 - shift));
			a0 <<= shift;
		}
		else if (e > 0)
		{
			// shift the significand down and round half to even
			int inexact;
			if (e <= 64)
			{
				long half_bit_mask = 0x1L << (e - 1);
				// Only 3 (above half) and 2 (an exact tie) round up; 1 stands for anything below
				// half, exact included.
				inexact = (((a0 & half_bit_mask) != 0L) ? 2 : 1) |
						(((a0 & (half_bit_mask - 1L)) != 0L) ? 1 : 0);
			}
			else
			{
				long half_bit_mask = 0x1L << (e - 65);
				int half_bit = ((mb & half_bit_mask) != 0L) ? 2 : 1;
				if (e != 65)
				{
					inexact = half_bit | ((((mb & (half_bit_mask - 1L)) | a0) != 0L) ? 1 : 0);
				}
				else
				{
					// At e 65 the half bit is mb's bit 0, and only a0 lies below it.
					inexact = half_bit | ((a0 != 0L) ? 1 : 0);
				}
			}
			if (e >= 64)
			{
				a0 = mb;
				mb = 0L;
				e -= 64;
			}
			a0 = (mb << (64 - e)) | (a0 >>> e);
			mb >>>= e;
			if (inexact == 0x3 || (inexact == 0x2 && (a0 & 0x1L) != 0L))
			{
				if (++a0 == 0L)
				{
					// A carry into bit 48 makes the smallest normal: exponent MIN_EXPONENT, with
					// the hidden bit dropped.
					if (++mb == 0x0001_0000_0000_0000L)
					{
						k = MIN_EXPONENT;
						mb = 0x0L;
					}
				}
			}
		}
		m1 = ((mb | (a1 & SIGN_BIT)) & (SIGN_BIT | MANT_MASK)) | ((long)(k + EXPONENT_BIAS) << 48);

		return new Binary128(m1, a0);
	}

	/**
	 * Exponent of the leading bit; subnormals count their actual leading bit. Zero gives
	 * Integer.MIN_VALUE, infinity MAX_VALUE - 1 and NaN MAX_VALUE.
	 */
	@Override
	public int logB()
	{
		long m1 = m_msb;
		int x = ((int)(m1 >>> 48) & 0x7FFF) - EXPONENT_BIAS;
		if (x < MIN_EXPONENT)
		{
			long m1bits = m1 & 0x0000_FFFF_FFFF_FFFFL;
			if ((m1bits | m_lsb) == 0)
			{
				return Integer.MIN_VALUE;
			}
			if (m1bits != 0L)
			{
				return MIN_EXPONENT - 1 - (Long.numberOfLeadingZeros(m1bits) - 16);
			}
			// E.g. with only low-word bit 0 set: -16383 - (48 + 63) = -16494.
			return MIN_EXPONENT - 1 - (48 + Long.numberOfLeadingZeros(m_lsb));
		}
		if (x > MAX_EXPONENT)
		{
			long m1bits = m1 & 0x0000_FFFF_FFFF_FFFFL;
			if ((m1bits | m_lsb) == 0)
			{
				return Integer.MAX_VALUE - 1;
			}
			return Integer.MAX_VALUE;
		}
		return x;
	}

	@Override
	public Binary128 add(Binary128 y)
	{
		return addsub(this, y, false);
	}

	@Override
	public Binary128 subtract(Binary128 y)
	{
		return addsub(this, y, true);
	}

	@Override
	public Binary128 multiply(Binary128 y)
	{
		// unpack the values
		final long x1 = m_msb;
		final long y1 = y.m_msb;
		final long s1 = x1 ^ y1;
		final int ex = (int)(x1 >>> 48) & 0x7FFF;
		final int ey = (int)(y1 >>> 48) & 0x7FFF;
		final long mx = x1 & 0x0000_FFFF_FFFF_FFFFL;
		final long my = y1 & 0x0000_FFFF_FFFF_FFFFL;
		final long x0 = m_lsb;
		final long y0 = y.m_lsb;

		// handle special values
		if (ex == 0x7FFF)
		{
			// x is inf or NaN
			// => check for NaN
			if ((mx | x0) != 0x0L)
			{
				return this;
			}
			if ((ey | my | y0) == 0x0L)
			{
				// inf * 0
				return NaN;
			}
			if (ey == 0x7FFF && (my | y0) != 0x0L)
			{
				return y;
			}
			return (s1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		if (ey == 0x7FFF)
		{
			// y is inf or NaN
			// => check for NaN
			if ((my | y0) != 0x0L)
			{
				return y;
			}
			if ((ex | mx | x0) == 0x0L)
			{
				// 0 * inf
				return NaN;
			}
			return (s1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		if ((ex | mx | x0) == 0x0L || (ey | my | y0) == 0x0L)
		{
			// +/- 0.0
			return (s1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}

		// finite nonzero subnormals and normals
		int[] xmsa = new int[4];
		int[] xmsb = new int[4];
		int xp = unpack(ex, mx, x0, xmsa);
		// xp and yp are the weights of each significand's bit 0. Their sum exceeds 16271 only when
		// both operands are normal; the significands are then at least 2^112, so the product is at
		// least 2^(xp+yp+224) and overflows. The product is below 2^(xp+yp+226), so a sum under
		// -16720 leaves it below 2^-16495, half of MIN_VALUE, which rounds to zero.
		int yp = unpack(ey, my, y0, xmsb);

		// overflow check
		if ((xp + yp) > EXPONENT_BIAS - (PRECISION - 1))
		{
			// overflows for sure
			return (s1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		// underflow check
		if (xp + yp + 2 * PRECISION - 1 < MIN_EXPONENT - PRECISION)
		{
			// underflows for sure
			return (s1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}

		// compute product msa*msb
		int[] msp = new int[8];
		// The product has up to 226 bits, which pack() rounds to 113.
		MPU.multiply(msp, xmsa, xmsb);

		return pack(s1 < 0L, xp + yp, msp, 0);
	}

	@Override
	public Binary128 divide(Binary128 y)
	{
		// unpack the values
		final long x1 = m_msb;
		final long y1 = y.m_msb;
		final long s1 = x1 ^ y1;
		final int ex = (int)(x1 >>> 48) & 0x7FFF;
		final int ey = (int)(y1 >>> 48) & 0x7FFF;
		final long mx = x1 & 0x0000_FFFF_FFFF_FFFFL;
		final long my = y1 & 0x0000_FFFF_FFFF_FFFFL;
		final long x0 = m_lsb;
		final long y0 = y.m_lsb;

		// handle special values
		if (ex == 0x7FFF)
		{
			// x is inf or NaN
			// check for NaN
			if ((mx | x0) != 0x0L)
			{
				return this;
			}
			if (ey == 0x7FFF)
			{
				// y is also infinite or NaN
				return ((my | y0) == 0x0L) ? NaN : y;
			}
			return (s1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		if (ey == 0x7FFF)
		{
			// y is inf or NaN && x is finite
			// => check for NaN
			if ((my | y0) != 0x0L)
			{
				return y;
			}
			// => y is infinite
			return (s1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}
		// For finite non-zero x, x/0 is ±infinity; 0/0 is NaN.
		if ((ey | my | y0) == 0x0L)
		{
			// y is zero, x is finite
			if ((ex | mx | x0) == 0x0L)
			{
				return NaN;
			}
			return (s1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		if ((ex | mx | x0) == 0x0L)
		{
			// x is zero
			// y is neither inf nor NaN
			return (s1 < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}

		// finite nonzero normals and subnormals
		int[] xmsa = new int[8];
		int[] xmsb = new int[4];

		int xp = unpack(ex, mx, x0, xmsa);
		int yp = unpack(ey, my, y0, xmsb);

		// shift the dividend so that the quotient has at least 113 bits
		final int k = 113 - (MPU.bitLength(xmsa) - MPU.bitLength(xmsb));
		// k makes the dividend 113 bits longer than the divisor, so the quotient has 113 or 114
		// bits. k runs from 1 (a 113-bit dividend over a 1-bit subnormal divisor) to 225, which
		// keeps the dividend within 226 bits of the 8-int array.
		MPU.shiftLeft(xmsa, k);

		// perform division
		final int qp = xp - k - yp;
		final int[] mpq = new int[8];
		final int[] msr = new int[4];
		MPU.divide(mpq, msr, xmsa, xmsb);
		int sticky;
		if (MPU.isZero(msr))
		{
			sticky = 0x0;
		}
		else
		{
			// Twice the remainder against the divisor gives the info: 3 above half, 2 an exact
			// half, 1 below.
			MPU.shiftLeft(msr);
			final int r = MPU.compare(msr, xmsb);
			if (r < 0)
			{
				sticky = 0x1;
			}
			else if (r == 0)
			{
				sticky = 0x2;
			}
			else
			{
				sticky = 0x3;
			}
		}
		// A 114-bit quotient drops one more bit: that bit becomes the half bit, and any remainder
		// becomes sticky.
		if (MPU.testBit(mpq, 113))
		{
			sticky = (sticky != 0) ? 0x1 : 0x0;
			sticky |= ((mpq[0] & 0x1) << 1);
			MPU.shiftRight(mpq);
			return pack(s1 < 0L, qp + 1, mpq, sticky);
		}

		return pack(s1 < 0L, qp, mpq, sticky);
	}

	// 0.5, used by remainder()
	private static final Binary128 s0_5 = new Binary128(0.5d);
	// square root seeds indexed by the top 6 bits of a 60-bit value
	private static short[] s_sqrtSeed =
		{
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		8319, 8567, 8809, 9044, 9273, 9496, 9715, 9928,
		10137, 10342, 10543, 10740, 10933, 11123, 11310, 11494,
		11675, 11854, 12029, 12202, 12373, 12541, 12708, 12871,
		13033, 13193, 13351, 13507, 13662, 13815, 13965, 14115,
		14263, 14409, 14554, 14697, 14839, 14980, 15119, 15257,
		15394, 15530, 15664, 15798, 15930, 16061, 16191, 16320 };

	/**
	 * -0.0 returns -0.0; any other negative gives NaN.
	 */
	@Override
	public Binary128 squareRoot()
	{
		// unpack the value
		final long x1 = m_msb;
		final long x0 = m_lsb;
		final int ex = (int)(x1 >>> 48) & 0x7FFF;
		final long mx = x1 & 0x0000_FFFF_FFFF_FFFFL;

		// handle special values
		if (ex == 0x7FFF)
		{
			// -infinity => NaN; +infinity and NaN are returned unchanged
			return ((mx | x0) == 0x0L && this.m_msb < 0L) ? NaN : this;
		}
		if ((ex | mx | x0) == 0x0L)
		{
			// x is +/- 0.0
			return this;
		}
		if (this.m_msb < 0L)
		{
			// x is negative nonzero number
			return NaN;
		}

		// normalize the value
		final int[] xms = new int[8];
		final int qx = unpack(ex, mx, x0, xms);

		// shift xms up to 226 bits so that the exponent becomes even
		int delta = 226 - MPU.bitLength(xms);
		int qe;
		// 226 bits give a root of about 113 bits. qe must be even for the root's exponent qe/2, so
		// an odd qe takes one bit less shift.
		if (((qe = qx - delta) & 0x1) != 0)
		{
			--delta;
			++qe;
		}

		MPU.shiftLeft(xms, delta);

		// seed the square root from the top 60 bits
		int r60 = assignSeed((xms[7] & 3L) << 58 | (xms[6] & 0xFFFF_FFFFL) << 26 | xms[5] >>> 6);

		// r60 approximates the root of the top 60 bits, whose leading bit is bit 59 or 58. Those
		// bits weigh 2^166, so the root of the whole value is r60 × 2^83: z gets r60 at bits
		// 83..112.
		int[] z = new int[4];
		z[3] = r60 >>> 13;
		z[2] = (r60 << 19);
		// Newton iteration (2 iters)
		// z1 = 0.5*(z0 + r/z0)
		int[] zz = new int[8];
		// Each Newton step roughly doubles the correct bits of the 30-bit seed.
		for (int i = 0; i < 2; ++i)
		{
			MPU.divide(zz, null, xms, z);	// r/z0
			MPU.add(zz, zz, z);				// z0 + r/z0
			MPU.shiftRight(zz);
			z[3] = zz[3];
			z[2] = zz[2];
			z[1] = zz[1];
			z[0] = zz[0];
		}

		// correct the last bit by comparing z*z with the value
		MPU.multiply(zz, z, z);
		// (z ± 1)² differs from z² by about 2z, so a gap larger than z means the neighbour is
		// closer.
		int r = MPU.compare(zz, xms);
		if (r != 0)
		{
			if (r < 0)
			{
				MPU.subtract(zz, xms, zz);
			}
			else
			{
				MPU.subtract(zz, zz, xms);
			}
			if (MPU.compare(zz, z) > 0)
			{
				if (r < 0)
					MPU.increment(z);
				else
					MPU.decrement(z);
			}
		}

		return pack(false, qe >> 1, z, 0);
	}

	/**
	 * Integer square root of a 60-bit value from a table seed
	 * followed by Newton iterations.
	 */
	private static int assignSeed(long x)
	{
		// The leading bit must be bit 59 or 58, so the index x >> 54 is 16..63 and table entries
		// 0..15 are never read.
		assert((x & 0x0C00_0000_0000_0000L) != 0);

		// The table entry << 16 is the first estimate of the 30-bit root. Two Newton steps refine
		// it, and the last line takes one more in the form s - (s - x/s)/2.
		final long seed = s_sqrtSeed[(int)(x >> 54)] << 16;
		long s = (seed + x / seed) >> 1;
		s = (s + x / s) >> 1;
		return (int)(s - (s - x / s) / 2L);
	}

	@Override
	public Binary128 fusedMultiplyAdd(Binary128 y, Binary128 z)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the 128-bit floating-point number of value 10<sup>exp</sup>.
	 * @param exp the decimal exponent
	 * @return 10<sup>exp</sup>
	 */
	public static Binary128 pow10(int exp)
	{
		// 10^-4966 is below half of MIN_VALUE (about 6.5e-4966), and 10^4933 exceeds MAX_VALUE
		// (about 1.19e4932).
		if (exp <= -4966)
			return POSITIVE_ZERO;
		if (exp > +4932)
			return POSITIVE_INFINITY;
		return pack(false, BigBinary.pow10(exp, PRECISION));
	}

	@Override
	public int intValue(RoundingMode rm)
	{
		return round(rm).intValueDown();
	}

	@Override
	public int intValueHalfEven()
	{
		return roundHalfEven().intValueDown();
	}

	@Override
	public int intValueHalfUp()
	{
		return roundHalfUp().intValueDown();
	}

	@Override
	public int intValueDown()
	{
		int expon = logB();
		// Zero (MIN_VALUE) and |x| < 1 give negative expon; infinity (MAX_VALUE - 1) saturates
		// below.
		if (expon < 0 || expon == Integer.MAX_VALUE)
		{
			// +/- 0.0, NaN, value magnitude < 1.0
			return 0;
		}
		if (expon > 30)
		{
			// too large to represent
			return (m_msb < 0L) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
		// The hidden bit is at 48, so shifting right by 48 - expon leaves the integer part. E.g.
		// 5.0 has expon 2, and 1.01b >> 46 gives 101b.
		final int mant = (int)(((m_msb & 0x0000_FFFF_FFFF_FFFFL) | 0x0001_0000_0000_0000L) >> (48 - expon));
		return (m_msb >= 0L) ? +mant : -mant;
	}

	@Override
	public int intValueCeiling()
	{
		return roundCeiling().intValueDown();
	}

	@Override
	public int intValueFloor()
	{
		return roundFloor().intValueDown();
	}

	@Override
	public long longValue(RoundingMode rm)
	{
		return round(rm).longValueDown();
	}

	@Override
	public long longValueHalfEven()
	{
		return roundHalfEven().longValueDown();
	}

	@Override
	public long longValueHalfUp()
	{
		return roundHalfUp().longValueDown();
	}

	@Override
	public long longValueDown()
	{
		int expon = logB();
		if (expon < 0 || expon == Integer.MAX_VALUE)
		{
			// +/- 0.0, NaN, value magnitude < 1.0
			return 0;
		}
		if (expon > 62)
		{
			// too large to represent
			return (m_msb < 0L) ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
		long mant = m_msb & 0x0000_FFFF_FFFF_FFFFL;
		mant |= 0x0001_0000_0000_0000L;
		// The hidden bit moves to bit 62, with the top 14 low-word bits below it; shifting right
		// by 62 - expon then keeps the integer part.
		mant = ((mant << 14) | (m_lsb >>> 50));
		mant >>= (62 - expon);
		return (m_msb >= 0L) ? +mant : -mant;
	}

	@Override
	public long longValueCeiling()
	{
		return roundCeiling().longValueDown();
	}

	@Override
	public long longValueFloor()
	{
		return roundFloor().longValueDown();
	}

	/**
	 * Parses a decimal or hexadecimal floating-point string.
	 * 
	 * @param ID the string to parse
	 * @return the parsed value
	 * @throws NumberFormatException if the string is not a valid number
	 */
	public static Binary128 parse(String ID)
		throws NumberFormatException
	{
		final FloatingPointParser fpp = new FloatingPointParser(39, 29);

		// validate input string
		try
		{
			final StringCharacterIterator sci = new StringCharacterIterator(ID);
			// parse the input into a magnitude
			fpp.parse(sci);
			// move to the end of the input
			char ch = sci.current();
			// Trailing whitespace is accepted; anything else after the number is an error.
			while (Character.isWhitespace(ch))
			{
				ch = sci.next();
			}
			// must be at the end of the string
			if (ch != CharacterIterator.DONE)
			{
				throw new NumberFormatException("input: " + ID);
			}
		}
		catch (ParseException px)
		{
			throw new NumberFormatException("input: " + ID);
		}

		Binary128 r = NaN;
		switch (fpp.getRadix())
		{
		// Radix 0 marks infinity or NaN. A non-zero exponent means infinity; otherwise r stays
		// NaN.
		case 0:
			// +/- infinity or NaN
			if (fpp.getExponent() != 0)
			{
				// +/- infinity
				r = fpp.isNegative() ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
			}
			break;
		case 2:
			r = parsedHexadecimalFloatToBinary(fpp);
			break;
		case 10:
			r = parsedDecimalFloatToBinary(fpp);
			break;
		default:
			throw new AssertionError();
		}

		return r;
	}

	/**
	 * 
	 * @param fpp the parser holding a decimal value
	 * @return the rounded binary value
	 */
	private static Binary128 parsedDecimalFloatToBinary(FloatingPointParser fpp)
	{
		final boolean sign = fpp.isNegative();
		int exp = fpp.getExponent();
		int[] coe = fpp.getCoefficient();
		int inexact = fpp.getRoundingInfo();

		// check if the truncated exponent overflowed
		final boolean overflow = (exp == Integer.MAX_VALUE);
		final boolean underflow = (exp == Integer.MIN_VALUE);

		// detect any possible over or underflow
		boolean sofo = overflow;
		boolean sufo = underflow;
		if (!sofo && !sufo)
		{
			// estimate the decimal magnitude of the value
			final int ic10 = MPU.ilog10(coe);
			if (ic10 < 0)
			{
				sufo = true;
			}
			else
			{
				final int qp = ic10 + exp;
				// qp estimates the decimal exponent of the leading digit; the bounds match
				// pow10().
				sofo = (qp > +4932);
				sufo = (qp < -4966);
			}
		}
		final Binary128 r;
		if (sufo)
		{
			// underflow
			r = fpp.isNegative() ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}
		else if (sofo)
		{
			// overflow
			r = fpp.isNegative() ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		else if (exp == 0)
		{
			// pack the coefficient & sign and return
			// note that pack() will handle any inexactness
			r = pack(sign, 0, coe, inexact);
		}
		else
		{
			// exp != 0
			// round the coefficient first
			if (inexact == 0x3 || (inexact == 0x2 && MPU.testBit(coe, 0)))
			{
				// The parser's rounding info belongs to the last kept digit, so it is folded into
				// coe before scaling. A carry out of the top word lengthens the array.
				int carry = MPU.increment(coe);
				if (carry != 0)
				{
					int v[] = new int[coe.length + 1];
					System.arraycopy(coe, 0, v, 0, coe.length);
					v[v.length - 1] = carry;
					coe = v;
				}
			}

			if (exp > 0)
			{
				// multiply coe by precomputed 10^exp
				final int[] pp = MPU.precomputedPow10(exp);
				if (pp != null)
				{
					int[] c = new int[coe.length + pp.length];
					MPU.multiply(c, coe, pp);
					r = pack(sign, 0, c, 0);
				}
				else
				{
					// the multiplier is not precomputed
					// compute 10^exp with a large enough significand
					final BigBinary bb = BigBinary.pow10(exp, PRECISION + 113);
					r = pack(sign, new BigBinary(coe).multiply(bb));
				}
			}
			else
			{
				// divide coe by precomputed 10^(-exp)
				int[] pp = MPU.precomputedPow10(-exp);
				if (pp != null)
				{
					// the math is all integers; scale the numerator
					// by a power of 2 to create enough bits of precision,
					// then divide by the denominator using integer arithmetic
					int qp = PRECISION + MPU.bitLength(pp);
					// A numerator of 113 + bitLength(10^k) bits gives a quotient of 113 or 114
					// bits. The shift applied is msbDelta, so -msbDelta is the quotient's binary
					// exponent.
					int[] n = new int[(qp + 31) >>> 5];
					final int msbDelta = qp - MPU.bitLength(coe);
					if (msbDelta > 0)
					{
						MPU.shiftLeft(n, coe, msbDelta);
					}
					else if (msbDelta < 0)
					{
						MPU.shiftRight(n, coe, -msbDelta);
					}
					else
					{
						for (int i = Math.min(n.length, coe.length) - 1; i >= 0; --i)
						{
							n[i] = coe[i];
						}
					}
					qp = -msbDelta;

					// divide by the power of 10
					int c[] = new int[n.length];	// the exact quotient
					int rem[] = new int[pp.length + 1];	// the exact remainder
					// The parser's info was already folded into coe, so only this division's
					// remainder counts.
					inexact = 0;
					MPU.divide(c, rem, n, pp);

					// Bit 113 set means 114 bits: the extra bit becomes the half bit and the
					// remainder the sticky bit.
					if (MPU.testBit(c, PRECISION))
					{
						// the quotient has one bit too many; shift it out
						// into the rounding information
						inexact = (MPU.isZero(rem)) ? 0x0 : 0x1;
						inexact |= ((c[0] & 0x1) << 1);
						MPU.shiftRight(c);
						++qp;
					}
					else
					{
						// compare twice the remainder with the divisor
						MPU.shiftLeft(rem);
						final int rcmp = MPU.compare(rem, pp);
						if (rcmp > 0)
						{
							inexact = 0x3;
						}
						else if (rcmp == 0)
						{
							inexact = 0x2;
						}
						else if (MPU.isZero(rem))
						{
							inexact = 0x0;
						}
						else
						{
							inexact = 0x1;
						}
					}

					// at this point, c[] contains the significand and
					// _qp_ contains its binary exponent
					r = pack(sign, qp, c, inexact);
				}
				else
				{
					// the power of 10 is not precomputed
					BigBinary bb = BigBinary.pow10(exp, PRECISION + 113);
					r = pack(sign, new BigBinary(coe).multiply(bb));
				}
				return r;
			}
		}

		return r;
	}

	/**
	 * 
	 * @param fpp the parser holding a hexadecimal value
	 * @return the rounded binary value
	 */
	private static Binary128 parsedHexadecimalFloatToBinary(FloatingPointParser fpp)
	{
		return pack(
				fpp.isNegative(),
				fpp.getExponent(),
				fpp.getCoefficient(),
				fpp.getRoundingInfo());
	}

	/*
	 * Stores sign and exponent information in exp and returns the decimal digits.
	 */
	@Override
	public byte[] getDecimalDigits(int[] exp)
	{
		final long mb = m_msb;
		final long lb = m_lsb;
		// set the sign
		exp[0] = (mb < 0) ? -1 : +1;
		// set the exponent
		int ex2 = (int)(mb >>> 48) & 0x7FFF;
		long m = mb & 0x0000_FFFF_FFFF_FFFFL;
		// exp[0] gets the sign (0 for NaN). exp[2] gets MAX_VALUE - 1 for infinity, MAX_VALUE for
		// NaN and MIN_VALUE for zero, and no digits are returned for these.
		if (ex2 == 0x7FFF)
		{
			// infinity or NaN
			exp[1] = 0;
			if ((m | lb) == 0)
			{
				// infinity
				exp[2] = Integer.MAX_VALUE - 1;
			}
			else
			{
				// nan
				exp[0] = 0;
				exp[2] = Integer.MAX_VALUE;
			}
			return null;
		}
		if (ex2 != 0)
		{
			// normal
			m |= 0x0001_0000_0000_0000L;
			ex2 -= 0x3FFF;
		}
		else if ((m | lb) == 0)
		{
			// 0.0
			exp[1] = 0;
			exp[2] = Integer.MIN_VALUE;
			return null;
		}
		else
		{
			// subnormal
			ex2 = 1 - 0x3FFF;
		}

		final int[] x = new int[4];
		x[0] = (int)lb;
		x[1] = (int)(lb >>> 32);
		x[2] = (int)(m);
		x[3] = (int)(m >>> 32);
		// The weight of bit 0 is the leading exponent minus 112; a subnormal uses -16382 with no
		// hidden bit.
		BigBinary b = new BigBinary(ex2 - (Binary128.PRECISION - 1), x);

		return getDecimalDigits(exp, b, Binary128.TRAITS, MAX_DIGITS);
	}

	@Override
	public String toHexString()
	{
		long msb = m_msb;
		long lsb = m_lsb;
		long x1 = msb;
		long x2 = msb & 0x7FFF_FFFF_FFFF_FFFFL;
		if ((x2 | lsb) == 0)
		{
			// zero
			return (x1 >= 0) ? "0x0.0p0" : "-0x0.0p0";
		}
		int ex = (int)(x2 >>> 48) & 0x7FFF;
		long mx = x2 & 0x0000_FFFF_FFFF_FFFFL;
		if (ex == 0x7FFF)
		{
			// infinity or NaN
			if ((mx | lsb) != 0)
			{
				// NaN
				return "NaN";
			}
			else
			{
				// infinity
				return (m_msb >= 0) ? "Infinity" : "-Infinity";
			}
		}

		// Sign, "0x", "1.", up to 12 or 28 hex digits, 'p' and up to six exponent characters: 24
		// characters when the low word is zero, 40 otherwise.
		final char[] buf = new char[(lsb == 0L) ? 24 : 40];
		int fe;
		int i = 0;
		if (x1 < 0)
			buf[i++] = '-';
		buf[i++] = '0';
		buf[i++] = 'x';
		if (ex == 0)
		{
			// Subnormals print as 0.xxx with exponent -16382.
			fe = -0x3FFE;
			buf[i++] = '0';
		}
		else
		{
			fe = ex - 0x3FFF;
			buf[i++] = '1';
		}
		buf[i++] = '.';
		for (;;)
		{
			// process the hexadecimal digits
			long u = mx >>> 44;
			// The top hex digit of the 48-bit fraction; +48 and +87 map 0..9 to '0'..'9' and
			// 10..15 to 'a'..'f'.
			if (u < 10)
				u += 48;
			else
				u += 87;
			buf[i++] = (char)u;
			// Stops once no fraction bits remain, after at least one digit: 1.0 gives 0x1.0p0.
			if (((mx = (mx & 0x0000_0FFF_FFFF_FFFFL)) | lsb) == 0L)
				break;
			mx = (mx << 4) | (lsb >>> 60);
			lsb <<= 4;
		}
		i = formatExponent(buf, i, 'p', fe, 1);
		return new String(buf, 0, i);
	}

	/**
	 * Returns {@code -x}.
	 * <p>
	 * <p>Special cases:
	 *    negate(&plusmn;0) = &mp;0
	 *    negate(&plusmn;&infin;) = &mp;&infin;
	 *    negate(NaN) = NaN
	 */
	@Override
	public Binary128 negate()
	{
		// Flips the sign bit even for NaN and zero.
		return new Binary128(m_msb ^ SIGN_BIT, m_lsb);
	}

	/**
	 * Returns {@code |value|}.
	 * <p>
	 * <p>Special cases:
	 *      abs(&plusmn;0) = +0
	 *      abs(&plusmn;&infin;) = +&infin;
	 *      abs(NaN) = NaN
	 */
	@Override
	public Binary128 abs()
	{
		return (m_msb >= 0) ? this : bitsToBinary128(m_msb & Binary128.ABS_MASK, m_lsb);
	}

	/**
	 * Returns a value with the magnitude of this value and the sign of
	 * the {@code src} operand.
	 * 
	 * @param src the value supplying the sign
	 */
	@Override
	public Binary128 copySign(Binary128 src)
	{
		final long bits = (m_msb & Binary128.ABS_MASK) | (src.m_msb & SIGN_BIT);
		// Returns this when the sign already matches, avoiding an allocation.
		return (bits == m_msb) ? this : new Binary128(bits, m_lsb);
	}

	@Override
	public Relation compare(Binary128 y)
	{
		int xe = (int)(m_msb >> 48) & 0x7FFF;    // exponent of this
		int ey = (int)(y.m_msb >> 48) & 0x7FFF;  // exponent of y
		if (xe == 0x7FFF && (m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0 ||
				ey == 0x7FFF && (y.m_msb & 0x0000_FFFF_FFFF_FFFFL | y.m_lsb) != 0)
		{
			// x is NaN || y is NaN
			return Relation.Unordered;
		}
		long delta;
		if ((m_msb ^ y.m_msb) < 0L)
		{
			// With opposite signs, only two zeros compare equal.
			if (((m_msb | y.m_msb) & Binary128.ABS_MASK | m_lsb | y.m_lsb) == 0L)
			{
				return Relation.Equal;
			}
			return (m_msb < 0L) ? Relation.LessThan : Relation.GreaterThan;
		}
		if (xe != ey)
		{
			delta = xe - ey;
		}
		else
		{
			delta = (m_msb & 0x0000_FFFF_FFFF_FFFFL) - (y.m_msb & 0x0000_FFFF_FFFF_FFFFL);
			if (delta == 0L)
			{
				delta = (m_lsb >>> 1) - (y.m_lsb >>> 1);
				if (delta == 0L)
				{
					delta = (m_lsb & 0x1L) - (y.m_lsb & 0x1L);
				}
			}
		}
		if (m_msb < 0L)
		{
			delta = -delta;
		}
		return (delta == 0L) ? Relation.Equal : (delta < 0L) ? Relation.LessThan : Relation.GreaterThan;
	}

	@Override
	public boolean isEqual(Binary128 y)
	{
		long bc = (m_msb ^ y.m_msb);
		if (((bc & Binary128.ABS_MASK) | ((m_lsb ^ y.m_lsb))) != 0L)
		{
			return false;
		}
		// +0.0 equals -0.0.
		if (((m_msb & Binary128.ABS_MASK) | m_lsb) == 0L)
		{
			return true;
		}
		if (bc < 0L)
		{
			return false;
		}
		// Identical NaN bit patterns are still not equal.
		if ((m_msb & 0x7FFF_0000_0000_0000L) == 0x7FFF_0000_0000_0000L)
		{
			if ((m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) != 0L)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isNotEqual(Binary128 y)
	{
		return !isEqual(y);
	}

	@Override
	public boolean isGreater(Binary128 y)
	{
		return compare(y) == Relation.GreaterThan;
	}

	@Override
	public boolean isNotGreater(Binary128 y)
	{
		return compare(y) != Relation.GreaterThan;
	}

	@Override
	public boolean isGreaterEqual(Binary128 y)
	{
		Relation r = compare(y);
		return r == Relation.GreaterThan || r == Relation.Equal;
	}

	@Override
	public boolean isLessUnordered(Binary128 y)
	{
		Relation r = compare(y);
		return r == Relation.LessThan || r == Relation.Unordered;
	}

	@Override
	public boolean isLess(Binary128 y)
	{
		return compare(y) == Relation.LessThan;
	}

	@Override
	public boolean isNotLess(Binary128 y)
	{
		return compare(y) != Relation.LessThan;
	}

	@Override
	public boolean isLessEqual(Binary128 y)
	{
		Relation r = compare(y);
		return r == Relation.LessThan || r == Relation.Equal;
	}

	@Override
	public boolean isGreaterUnordered(Binary128 y)
	{
		Relation r = compare(y);
		return r == Relation.GreaterThan || r == Relation.Unordered;
	}

	@Override
	public boolean isUnordered(Binary128 y)
	{
		return compare(y) == Relation.Unordered;
	}

	@Override
	public boolean isOrdered(Binary128 y)
	{
		return compare(y) != Relation.Unordered;
	}

	/*
	 * FPClass values indexed by fpClass()
	 */
	private static final FPClass[] s_fpClasses =
	{
		FPClass.PositiveZero, FPClass.NegativeZero,
		FPClass.PositiveSubnormal, FPClass.NegativeSubnormal,
		FPClass.PositiveNormal, FPClass.NegativeNormal,
		FPClass.PositiveNormal, FPClass.NegativeNormal,
		FPClass.PositiveInfinity, FPClass.NegativeInfinity,
		FPClass.NaN, FPClass.NaN
	};

	@Override
	public FPClass fpClass()
	{
		// The index starts at 6 (positive normal): +1 for the sign, -2 for a zero fraction, -4 for
		// exponent field 0 and +4 for 0x7FFF. E.g. +0.0 is 6 - 2 - 4 = 0, -infinity is 6 + 1 - 2 +
		// 4 = 9, and a NaN is 10 or 11. Normals with a zero fraction land on 4 or 5, hence the
		// repeated entries.
		int idx = 6;
		if (m_msb < 0L)
		{
			++idx;
		}
		if ((m_msb & 0x0000_FFFF_FFFF_FFFFL | m_lsb) == 0L)
		{
			// significand == 0
			idx -= 2;
		}
		int ex = (int)(m_msb >> 48) & 0x7FFF;
		if (ex == 0x0)
		{
			// subnormal or zero
			idx -= 4;
		}
		else if (ex == 0x7FFF)
		{
			// inf or Nan
			idx += 4;
		}
		return s_fpClasses[idx];
	}

	@Override
	public boolean isSignMinus()
	{
		return m_msb < 0L;
	}

	@Override
	public boolean isZero()
	{
		return (m_msb & 0x7FFF_FFFF_FFFF_FFFFL | m_lsb) == 0L;
	}

	@Override
	public boolean isSubnormal()
	{
		long vb = m_msb & 0x7FFF_FFFF_FFFF_FFFFL;	// clear sign bit
		return vb <= 0x0000_FFFF_FFFF_FFFFL && (vb > 0L || m_lsb != 0L);
	}

	@Override
	public boolean isNormal()
	{
		long vb = m_msb & 0x7FFF_FFFF_FFFF_FFFFL;	// clear sign bit
		return vb >= 0x0001_0000_0000_0000L && vb < 0x7FFF_0000_0000_0000L;
	}

	@Override
	public boolean isFinite()
	{
		long vb = m_msb;
		return ((int)(vb >> 48) & 0x7FFF) != 0x7FFF;
	}

	@Override
	public boolean isInfinite()
	{
		return (m_msb & ABS_MASK) == INF_BITS && m_lsb == 0L;
	}

	@Override
	public boolean isNaN()
	{
		return (m_msb & EXP_MASK) == INF_BITS && (m_msb & MANT_MASK | m_lsb) != 0L;
	}

	/**
	 * True when this does not come after y. A negative sign comes first, so -0.0 precedes +0.0;
	 * then magnitude bit patterns decide, reversed for negatives, and identical bits give true. gt
	 * is true when this magnitude is the smaller.
	 */
	@Override
	public boolean totalOrder(Binary128 y)
	{
		long x1 = m_msb;
		long y1 = y.m_msb;
		boolean signX = x1 < 0L;
		boolean signY = y1 < 0L;
		long mantX = x1 & ABS_MASK;
		long mantY = y1 & ABS_MASK;
		if (signX != signY)
		{
			return (signX);
		}
		boolean gt;
		if (mantX != mantY)
		{
			gt = mantX < mantY;
		}
		else if (m_lsb == y.m_lsb)
		{
			return true;
		}
		else
		{
			gt = MPU.lessThan(m_lsb, y.m_lsb);
		}
		return (gt ^ signX);
	}

	/**
	 * Compares absolute bit patterns, so NaNs order above infinity.
	 */
	@Override
	public boolean totalOrderMag(Binary128 y)
	{
		long mantX = m_msb & ABS_MASK;
		long mantY = y.m_msb & ABS_MASK;
		if (mantX != mantY)
		{
			return mantX < mantY;
		}
		return MPU.lessThanOrEqual(this.m_lsb, y.m_lsb);
	}

	@Override
	public void update(Checksum hc)
	{
		hc.update(bytesForDigestUpdate());
	}

	@Override
	public void update(MessageDigest md)
	{
		md.update(bytesForDigestUpdate());
	}

	/*
	 * Big-endian bytes of the value with zeros and NaNs canonicalized.
	 */
	private byte[] bytesForDigestUpdate()
	{
		long x1 = m_msb;
		long x0 = m_lsb;
		// Zeros and NaNs are canonicalized so that values equal under equals() feed the same
		// bytes.
		if (((x1 & Binary128.ABS_MASK) | x0) == 0L)
		{
			// +/- 0.0
			// set to +0.0
			x1 = 0L;
		}
		else if ((x1 & Binary128.EXP_MASK) == Binary128.INF_BITS &&
				(x1 & Binary128.MANT_MASK | x0) != 0L)
		{
			// x is NaN
			// set to NaN
			x1 = NAN_BITS;
			x0 = 0L;
		}
		final byte[] b = new byte[16];
		for (int i = 0; i < 8; ++i)
		{
			// Rotating left by 8 brings the next byte down, so each word is emitted big-endian,
			// high word first.
			x1 = Long.rotateLeft(x1, 8);
			b[i] = (byte)x1;
		}
		for (int i = 8; i < 16; ++i)
		{
			x0 = Long.rotateLeft(x0, 8);
			b[i] = (byte)x0;
		}

		return b;
	}

	// ------------------------------------------------------------------------
	// Helper routines
	// ------------------------------------------------------------------------

	/**
	 * 
	 * @param x the first operand
	 * @param y the second operand
	 * @param sub {@code true} to compute x - y, {@code false} for x + y
	 * @return the rounded sum or difference
	 */
	private static Binary128 addsub(Binary128 x, Binary128 y, boolean sub)
	{
		// unpack the values; only the sign bit of y1 is used
		final long x1 = x.m_msb;
		// Complementing flips y's sign bit, turning x - y into x + (-y) for every sign test below.
		final long y1 = sub ? ~y.m_msb : y.m_msb;
		final int ex = (int)(x1 >>> 48) & 0x7FFF;
		final int ey = (int)(y.m_msb >>> 48) & 0x7FFF;
		long mx = x1 & 0x0000_FFFF_FFFF_FFFFL;
		long my = y.m_msb & 0x0000_FFFF_FFFF_FFFFL;
		final long x0 = x.m_lsb;
		final long y0 = y.m_lsb;

		// handle special values
		if (ex == 0x7FFF)
		{
			// x is inf or NaN
			// => return x
			if (ey == 0x7FFF && (mx | x0) == 0L)
			{
				// x is infinite and y is inf or NaN
				if ((my | y0) != 0L)
				{
					return y;
				}
				// => return NaN if signs differ
				// => return inf with correct sign
				return ((x1 ^ y1) < 0L) ? NaN : x;
			}
			// A NaN x is returned before y is examined, so a NaN x wins over a NaN y.
			return x;
		}
		// An infinite y takes its effective sign from y1, so x - (+inf) gives -inf. A NaN y is
		// returned as it is.
		if (ey == 0x7FFF)
		{
			// y is inf or NaN
			// => return y
			return ((my | y0) != 0L) ? y : ((y1 < 0L) ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
		}

		// insert the hidden bits of normal values;
		// subnormals are treated as having exponent 1
		final int ex0;
		final int ey0;
		if (ex != 0)
		{
			if (ey != 0)
			{
				mx |= 0x0001_0000_0000_0000L;
				my |= 0x0001_0000_0000_0000L;
				ex0 = ex;
				ey0 = ey;
			}
			else
			{
				if ((my | y0) == 0L)
				{
					// y is 0.0
					// => return x
					return x;
				}
				mx |= 0x0001_0000_0000_0000L;
				ex0 = ex;
				// A subnormal scales like exponent field 1 without a hidden bit, which lines it up
				// with normals.
				ey0 = 1;
			}
		}
		else if (ey != 0)
		{
			if ((mx | x0) == 0L)
			{
				// x is +/- 0.0; y is non-zero
				// return -y if sub-eq else y
				return (sub) ? y.negate() : y;
			}
			my |= 0x0001_0000_0000_0000L;
			ex0 = 1;
			ey0 = ey;
		}
		else
		{
			// exponents for x, y are 0
			// both values are either subnormal or +/- 0.0
			if ((mx | x0) == 0L)
			{
				// x is +/- 0.0
				if ((my | y0) != 0L)
				{
					// y is non-zero
					// => return -y if sub-eq else y
					return (sub) ? y.negate() : y;
				}
				// A sum of two zeros is -0.0 only when both effective signs are negative, e.g.
				// -0.0 - (+0.0). y1 already carries the flipped sign for subtraction.
				return ((x1 & y1) < 0L) ? NEGATIVE_ZERO : POSITIVE_ZERO;
			}
			if ((my | y0) == 0L)
			{
				// y is 0.0; x is non-zero
				// => return x
				return x;
			}
			ex0 = ey0 = 1;
		}

		// Equal effective signs add magnitudes. The larger exponent goes first because add()
		// requires ea ≥ eb.
		if ((x1 ^ y1) >= 0L)
		{
			// same effective signs: add the magnitudes
			if (ex0 >= ey0)
			{
				return add(x1, ex0, mx, x0, ey0, my, y0);
			}
			return add(y1, ey0, my, y0, ex0, mx, x0);
		}

		// opposite effective signs: subtract the smaller magnitude
		if (ex0 == ey0)
		{
			if (mx != my)
			{
				if (mx > my)
				{
					return sub(x1, ex0, mx, x0, my, y0);
				}
				return sub(y1, ey0, my, y0, mx, x0);
			}
			if (x0 != y0)
			{
				// The low words are unsigned fraction bits, so they are compared with
				// MPU.greaterThan rather than >.
				if (MPU.greaterThan(x0, y0))
				{
					return sub(x1, ex0, mx, x0, my, y0);
				}
				return sub(y1, ey0, my, y0, mx, x0);
			}
			// Equal magnitudes with opposite effective signs cancel to +0.0, as rounding to
			// nearest requires.
			return POSITIVE_ZERO;
		}
		if (ex0 > ey0)
		{
			// Exponents two or more apart use the aligned subtraction. Exactly one apart, the
			// larger operand is shifted up one bit to the smaller exponent; the same-exponent
			// sub() then handles a leading bit at bit 113 (nlz -1).
			if (ex0 > ey0 + 1)
			{
				return sub(x1, ex0, mx, x0, ey0, my, y0);
			}
			// exponents differ by one: shift x up one bit
			return sub(x1, ey0, (mx << 1) | (x0 >>> 63), x0 << 1, my, y0);
		}
		if (ey0 > ex0 + 1)
		{
			return sub(y1, ey0, my, y0, ex0, mx, x0);
		}
		// exponents differ by one: shift y up one bit
		return sub(y1, ex0, (my << 1) | (y0 >>> 63), y0 << 1, mx, x0);
	}

	/**
	 * Adds the magnitude b (exponent eb) to the magnitude a (exponent ea),
	 * rounding half to even. Only the sign bit of {@code a1} is used.
	 */
	private static Binary128 add(long a1, int ea, long ma, long a0,
			int eb, long mb, long b0)
	{
		assert(ea >= eb);
		int shift = ea - eb;
		int inexact;
		if (shift == 0)
		{
			inexact = 0;
		}
		else
		{
			if (shift <= 64)
			{
				// Rounding info: 2 for the half bit (the first bit shifted out) and 1 for any
				// lower bit. So 3 is above half, 2 an exact tie, 1 below half and 0 exact.
				long half_bit_mask = 0x1L << (shift - 1);
				boolean half_bit = (b0 & half_bit_mask) != 0L;
				boolean sticky = (b0 & (half_bit_mask - 1L)) != 0L;
				inexact = ((half_bit ? 2 : 0) | (sticky ? 1 : 0));
				// shift right by the specified number of bits
				if (shift < 64)
				{
					// shift is 1..63 here. At 64 the Java shift counts would wrap to 0, hence the
					// separate branch.
					b0 = (mb << (64 - (shift))) | (b0 >>> shift);
					mb = mb >>> shift;
				}
				else
				{
					b0 = mb;
					mb = 0L;
				}
			}
			else if (shift > 113)
			{
				// nothing to add
				return bitsToBinary128(ma + ((long)(ea - 1) << 48) | (a1 & 0x8000_0000_0000_0000L), a0);
			}
			else
			{
				// shift is 65..113, so all of b0 lies below the half bit and counts only as
				// sticky.
				long half_bit_mask = 0x1L << (shift - 65);
				boolean half_bit = (mb & half_bit_mask) != 0L;
				inexact = ((half_bit ? 2 : 0) | (((mb & ((half_bit_mask) - 1)) != 0L || b0 != 0L) ? 1 : 0));
				// shift right by the specified number of bits
				b0 = mb >>> (shift - 64);
				mb = 0L;
			}
		}

		// add the shifted value
		long s0 = a0 + b0;
		// s1 is the high-word sum plus the carry out of s0. Two significands below 2 sum below 4,
		// so at most bit 49 is set. In that case the sum is shifted right one bit: the dropped bit
		// becomes the half bit, and the old half and sticky bits fold into sticky.
		long s1 = MPU.addWithCarry(ma, mb, s0, a0, b0);

		// normalize down
		if ((s1 & 0x0002_0000_0000_0000L) != 0L)
		{
			// re-compute the rounding bits and right-shift the result
			inexact = (((int)s0 & 1) << 1) | ((inexact >> 1) | inexact) & 1;
			s0 = (s1 << 63) | (s0 >>> 1);
			s1 >>>= 1;
			// Stepping the exponent field up to 0x7FFF is overflow.
			if (++ea == 0x7FFF)
			{
				return a1 < 0L ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
			}
		}
		if (inexact == 0x3 || (inexact == 0x2 && (s0 & 0x1L) != 0L))
		{
			if (++s0 == 0L)
			{
				++s1;
			}
		}
		// ma still holds the hidden bit at bit 48, so adding (ea - 1) << 48 gives exponent field
		// ea. A subnormal sum has ea 1 and no hidden bit, so its field stays 0. A rounding carry
		// into bit 48 or 49 therefore lands in the exponent: the next binade, or infinity from
		// field 0x7FFE.
		return bitsToBinary128(s1 + ((long)(ea - 1) << 48) | (a1 & 0x8000_0000_0000_0000L), s0);
	}

	/**
	 * Subtracts the smaller magnitude b from a when both are at exponent ea.
	 * Only the sign bit of {@code a1} is used.
	 */
	private static Binary128 sub(long a1, int ea, long ma, long a0, long b1, long b0)
	{
		assert(ma != b1 || a0 != b0);

		// subtract and find the highest set bit
		long d0 = a0 - b0;
		long d1 = MPU.subtractWithBorrow(ma, b1, d0, a0, b0);
		// nlz is the left shift that brings the leading bit to bit 112, the hidden-bit position.
		// It is -1 when a caller passes a value shifted up one bit that kept bit 113.
		int nlz = 112 - MPU.highestSetBit(d1, d0);
		// The exponent may not fall below 1. A result needing more shift stays subnormal,
		// normalized only as far as exponent 1.
		if ((ea -= nlz) <= 0)
		{
			// subnormal result: normalize only down to exponent 1
			nlz += (ea - 1);
			ea = 1;
		}
		if (nlz != 0)
		{
			if (nlz < 0)
			{
				assert(nlz == -1);
				// shift right by one bit, rounding ties to even
				boolean round = (d0 & 3L) == 3L;
				// The dropped bit is an exact tie, since nothing lies below it. The result rounds
				// up only when its new last bit is odd, i.e. d0 & 3 == 3.
				d0 = (d1 << 63) | (d0 >>> 1);
				d1 = (d1 >>> 1);
				if (round)
				{
					if (++d0 == 0L)
					{
						++d1;
					}
				}
			}
			else if (nlz < 64)
			{
				// shift left to normalize the value
				d1 = (d1 << nlz) | (d0 >>> (64 - nlz));
				d0 = (d0 << nlz);
			}
			else
			{
				// nlz is 64..112 here. Java uses only the low six bits of a long shift count, so
				// d0 << nlz moves d0 up by nlz - 64 into the high word.
				d1 = (d0 << nlz);
				d0 = 0L;
			}
		}

		// Same packing as in add(): the leading bit sits at bit 48 after normalizing, so adding
		// (ea - 1) << 48 restores field ea. A subnormal result at ea 1 has bit 48 clear and keeps
		// field 0.
		return bitsToBinary128(d1 + ((long)(ea - 1) << 48) | (a1 & SIGN_BIT), d0);
	}

	/**
	 * Subtracts the magnitude b (exponent eb) from the larger magnitude a
	 * (exponent ea, more than one above eb), rounding half to even.
	 * Only the sign bit of {@code a1} is used.
	 */
	private static Binary128 sub(long a1, int ea, long ma, long a0, int eb, long mb, long b0)
	{
		assert(ea > eb + 1);

		// align b with a shifted up by one bit
		int inexact;
		long s1;
		long s0;
		int shift = ea - 1 - eb;
		if (shift <= 64)
		{
			long half_bit_mask = 0x1L << (shift - 1);
			inexact = (((b0 & half_bit_mask) != 0L) ? 2 : 0) | (((b0 & (half_bit_mask - 1L)) != 0L) ? 1 : 0);
			// shift right by the specified number of bits
			if (shift < 64)
			{
				s0 = (mb << (64 - shift)) | (b0 >>> shift);
				s1 = (mb >>> shift);
			}
			else
			{
				s0 = mb;
				s1 = 0L;
			}
		}
		else if (shift > 113)
		{
			// nothing to subtract
			return bitsToBinary128(ma + ((long)(ea - 1) << 48) | (a1 & 0x8000_0000_0000_0000L), a0);
		}
		else
		{
			long half_bit_mask = 0x1L << (shift - 65);
			inexact = (((mb & half_bit_mask) != 0L) ? 2 : 0) |
					((((mb & (half_bit_mask - 1L)) | b0) != 0L) ? 1 : 0);
			// shift right by the specified number of bits
			s0 = mb >>> (shift - 64);
			s1 = 0L;
		}

		if (inexact != 0)
		{
			// the truncated subtrahend is rounded up, which complements
			// the rounding information
			inexact = 4 - inexact;
			// The truncated subtrahend is rounded up by one unit, so the part it dropped flips: 1
			// becomes 3, a tie 2 stays 2, and 3 becomes 1. E.g. b = 5.75 units (info 3) becomes 6,
			// and a - 5.75 = (a - 6) + 0.25, which is below half (info 1).
			if (++s0 == 0L)
			{
				++s1;
			}
		}

		// subtract from a shifted up by one bit
		long v1 = (ma << 1) | (a0 >>> 63);
		// a is taken one bit up (ea drops by one) to keep a guard bit. Since ea > eb + 1, the
		// difference exceeds 2^(ea-1), so at most one leading bit is lost.
		long v0 = a0 << 1;
		--ea;
		long d0 = v0 - s0;
		long d1 = MPU.subtractWithBorrow(v1, s1, d0, v0, s0);

		// No leading bit was lost, so shift back down: the dropped bit becomes the half bit, and
		// the old half and sticky fold into sticky.
		if ((d1 & 0x0002_0000_0000_0000L) != 0)
		{
			inexact = ((int)d0 & 0x1) << 1 | (inexact >> 1 | inexact) & 0x1;
			d0 = (d1 << 63) | (d0 >>> 1);
			d1 = (d1 >>> 1);
			++ea;
		}

		// round to nearest; ties are rounded to even
		if (inexact == 0x3 || (inexact == 0x2 && (d0 & 0x1L) != 0L))
		{
			if (++d0 == 0L) ++d1;
		}

		return bitsToBinary128(d1 + ((long)(ea - 1) << 48) | (a1 & 0x8000_0000_0000_0000L), d0);
	}

	static Binary128 pack(boolean sign, BigBinary bb)
	{
		return pack(sign, bb.getQuantumExponent(), bb.getCoefficient(), 0);
	}

	/**
	 * Pack the coefficient and exponent into a Binary128 value.
	 * 
	 * @param sign sign
	 * @param exp exponent of the least significant bit
	 * @param x coefficient
	 * @param inexact rounding information of bits below the coefficient
	 * @return binary128 value
	 */
	private static Binary128 pack(boolean sign, int exp, int[] x, int inexact)
	{
		// exp is the weight of x's bit 0, and adding 112 gives the weight bit 112 would have. E.g.
		// x = 1, exp = 0: nbits is 1, shift is -112 and binaryExponent is 0, giving 1.0.
		final int q1 = PRECISION - 1;
		exp += q1;

		final int nbits = MPU.bitLength(x);

		// set the base value
		if (nbits == 0)
		{
			return sign ? NEGATIVE_ZERO : POSITIVE_ZERO;
		}

		// compute the shift for the exponent adjust
		int shift = nbits - (q1 + 1);
		// compute the unbiased exponent
		int binaryExponent = exp + shift;
		// binaryExponent is the exponent of the leading bit, and above 16383 the value overflows.
		// A value that only rounds past MAX_VALUE is caught by the rounding carry into the
		// exponent below.
		if (binaryExponent > EXPONENT_BIAS)
		{
			// overflow
			return sign ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		// Below the normal range the extra shift leaves biased exponent 0. E.g. a leading bit at
		// 2^-16390 is shifted 8 places further right.
		if (binaryExponent < MIN_EXPONENT)
		{
			// subnormal => shift down to 0
			shift += MIN_EXPONENT - binaryExponent;
			binaryExponent = MIN_EXPONENT - 1;
		}
		// shift down to [PRECISION-1 .. 0]
		if (x.length < 4)
		{
			// The packing reads x[0..3], so a shorter coefficient is first copied into a 4-int
			// array.
			x = Arrays.copyOf(x, 4);
		}
		if (shift != 0)
		{
			if (shift < 0)
			{
				MPU.shiftLeft(x, -shift);
			}
			else
			{
				// The bits shifted out supply the half and sticky bits. Rounding info passed in
				// lies below them and counts only as sticky.
				inexact = MPU.computeRoundingInfo(x, shift) | ((inexact == 0) ? 0 : 1);
				MPU.shiftRight(x, shift);
			}
		}

		// compute the significand magnitude
		final long msb = (((long)((sign ? 0x8000_0000 : 0) | ((binaryExponent + EXPONENT_BIAS) << 16)) | (x[3] & 0xFFFF)) << 32 |
							(x[2] & 0xFFFFFFFFL));
		// msb above holds the sign, the biased exponent at bits 48..62 and the low 16 bits of
		// x[3]; masking drops the hidden bit (x[3] bit 16).
		final long lsb = (((long)x[1]) << 32) | (x[0] & 0xFFFFFFFFL);

		// check for rounding
		final long msbRounded;
		final long lsbRounded;
		// A carry out of lsb runs through the fraction into the exponent. This is how rounding
		// reaches the next binade, the smallest normal, or infinity.
		if ((inexact == 0x3) || (inexact == 0x2 && (lsb & 0x1L) != 0L))
		{
			if ((lsbRounded = lsb + 1) == 0L)
			{
				msbRounded = msb + 1;
			}
			else
			{
				msbRounded = msb;
			}
		}
		else
		{
			lsbRounded = lsb;
			msbRounded = msb;
		}

		return new Binary128(msbRounded, lsbRounded);
	}

	/**
	 * Unpacks the significand into x and returns the exponent of its
	 * least significant bit.
	 */
	private static int unpack(int exp, long m1, long m0, int[] x)
	{
		// Returns the weight of bit 0. Subnormals have no hidden bit and weight 2^-16494. E.g. 1.0
		// (field 0x3FFF) unpacks to x = 2^112 with exponent -112.
		if (exp == 0)
		{
			// subnormal
			exp = MIN_EXPONENT - (PRECISION - 1);
		}
		else
		{
			// normal
			exp -= (EXPONENT_BIAS + (PRECISION - 1));
			m1 |= 0x0001_0000_0000_0000L;	// insert the hidden bit
		}

		x[3] = (int)(m1 >>> 32);
		x[2] = (int)m1;
		x[1] = (int)(m0 >>> 32);
		x[0] = (int)(m0);

		return exp;
	}

	/**
	 * Tests if the specified unsigned value has a NaN encoding.
	 * 
	 * @param a1 MSB 64-bits of the unsigned value
	 * @param a0 LSB 64-bits of the unsigned value
	 * @return {@code true} if the specified unsigned value has a NaN encoding;
	 *      {@code false}, otherwise
	 */
	private static boolean is_nan(long a1, long a0)
	{
		// The caller must clear the sign bit: with it set, a1 is negative and never tests as NaN.
		assert(a1 >= 0L);
		return (a1 >= 0x7FFF_0000_0000_0000L && (a1 > 0x7FFF_0000_0000_0000L || a0 != 0L));
	}

	// ========================================================================
	// SERIALIZATION
	// ========================================================================

	private static final long serialVersionUID = -8262880604738375022L;

	/**
	 * The proxy S writes two longs, high word first, and readResolve rebuilds the value.
	 */
	private Object writeReplace()
	{
		return new S(m_msb, m_lsb);
	}

	private final static class S
	implements Externalizable
	{
		private static final long serialVersionUID = 8959480729523929622L;
		private long msb;
		private long lsb;

		/**
		 * Externalizable needs a public no-argument constructor.
		 */
		public S()
		{}

		S(long msb, long lsb)
		{
			this.msb = msb;
			this.lsb = lsb;
		}

		Object readResolve()
		{
			return new Binary128(msb, lsb);
		}

		@Override
		public void writeExternal(ObjectOutput out)
			throws IOException
		{
			out.writeLong(msb);
			out.writeLong(lsb);
		}

		@Override
		public void readExternal(ObjectInput in)
			throws IOException
		{
			this.msb = in.readLong();
			this.lsb = in.readLong();
		}

	}

}
