package egr.epr.ieee754;

import egr.epr.Checksum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;

/**
 * <p>Represents an IEEE 754 binary16 (half-precision) floating point number, providing
 * conversions between other numeric formats.</p>
 *
 * <p>This class is immutable.</p>
 */
public final class Binary16 extends Binary<Binary16>
{
   /* Version ID for serialization. */
   private static final long serialVersionUID = 6831964302628843771L;
   
   //+[misc.binary16.constants]
   /**
    * A positive zero (+0) value of type {@code Binary16}.
    */
   public static final Binary16 POSITIVE_ZERO = new Binary16((short)0x0000); //< +0

   /**
    * A negative zero (–0) value of type {@code Binary16}.
    */
   public static final Binary16 NEGATIVE_ZERO = new Binary16((short)0x8000); //< -0

   // + 6.10^-8
   /**
    * A minimum positive subnormal value, {@code (2^-14)*(2^-10)} ≅ {@code 6.10^-8}, of type {@code Binary16}.
    */
   public static final Binary16 MIN_VALUE = new Binary16((short)0x0001);

   // + 6.10^-5
   /**
    * A minimum positive normal value, {@code (2^-14)}  ≅ {@code 6.10^-5}, of type {@code Binary16}.
    */
   public static final Binary16 MIN_NORMAL = new Binary16((short)0x0400);

   /**
    * The largest finite positive value of type {@code Binary16}, {@code 65504}.
    */
   public static final Binary16 MAX_VALUE = new Binary16((short)0x7bff);

   // + infinity
   /**
    * A positive infinity (+∞) value of type {@code Binary16}.
    */
   public static final Binary16 POSITIVE_INFINITY = new Binary16((short)0x7c00); //< +inf

   // - infinity
   /**
    * A negative infinity (–∞) value of type {@code Binary16}.
    */
   public static final Binary16 NEGATIVE_INFINITY = new Binary16((short)0xfc00); //< -inf

   /**
    * A quiet not-a-number (qNaN) value of type {@code Binary16}.
    */
   public static final Binary16 NaN = new Binary16((short)0x7e00); //< NaN
   //-[misc.binary16.constants]

   static final int EXPONENT_BIAS = 15;

   //+[misc.binary16.attributes]
   /**
    * The precision of the format, in bits.
    */
   public static final int PRECISION = 11;

   /**
    * The maximum binary exponent (emax). Exponent field {@code 11110} represents a normal number,
    * exponent field {@code 11111} represents infinity and NaN.
    */
   public static final int MAX_EXPONENT = 15;

   /**
    * The minimum normal binary exponent.
    */
   public static final int MIN_EXPONENT = -14;

   /**
    * The maximum number of digits (precision) which may be represented in a decimal string
    * and then read back to produce the original floating point number.
    */
   public static final int DIGITS = 3;

   /**
    * The maximum number of decimal digits required, in the most general case, to represent a
    * finite value.
    */
   public static final int MAX_DIGITS = 5;
   
   /**
    * The {@link FloatingPointTraits} for this floating point format.
    */
   public static final FloatingPointTraits<Binary16> TRAITS =
      new FloatingPointTraits<Binary16>(Binary16.class,
                                        MIN_VALUE,
                                        MIN_NORMAL,
                                        MAX_VALUE,
                                        NEGATIVE_INFINITY,
                                        POSITIVE_INFINITY,
                                        NaN,
                                        2,
                                        Binary16.PRECISION,
                                        Binary16.DIGITS,
                                        Binary16.MAX_DIGITS,
                                        Binary16.MIN_EXPONENT,
                                        Binary16.MAX_EXPONENT);
   //-[misc.binary16.attributes]
   
   private static final int SIGN_BIT      = 0b10000000_00000000;
   /**
    * Bits 10..14 hold the biased exponent.
    */
   private static final int EXP_MASK      = 0b01111100_00000000;
   /**
    * Bits 0..9 hold the stored fraction. PRECISION 11 also counts the implicit leading one.
    */
   private static final int MANT_MASK     = 0b00000011_11111111;
   /**
    * Everything but the sign. A masked value is never negative, which is_nan asserts.
    */
   private static final int ABS_MASK      = 0b01111111_11111111;

   /**
    * All-ones exponent with a zero fraction is +infinity, the largest magnitude pattern that is
    * not NaN.
    */
   private static final int INF_BITS = 0x7c00;

   /* [FMT] Platform-independent bit representation for NaN. */
   private static final int NAN_BITS = 0x7e00;
   
   /* Bit representation. */
   private final short m_bits;

   /**
    * Construct a new {@code Binary16} equal to the given byte value.
    *
    * @param value A byte value.
    */
   public Binary16(byte value)
   {
      // The byte is sign-extended, so a negative value has bit 15 set and it becomes the sign bit
      // below. Every byte from -128 to 127 has at most 8 significant bits, so the conversion is
      // exact and needs no rounding.
      int abs = value;
      final int bits;
      if (abs == 0)
         bits = 0;
      else
      {
         final int sign = abs & SIGN_BIT;
         if (sign != 0)
            abs = -abs;

         // Move the leading one to bit 10; that implicit bit carries one into the exponent field.
         final int shift = Integer.numberOfLeadingZeros(abs) - 21;
         // The exponent added is one less than the biased exponent 15 + (10 - shift), because the
         // leading one at bit 10 supplies the missing one. For 1, shift is 10 and 0x400 + (14 <<
         // 10) gives 0x3c00, which is 1.0. For -128, shift is 3 and the exponent field comes out
         // as 22, which is 2^7.
         bits = (sign | (abs << shift)) + ((24 - shift) << 10);
      }
      m_bits = (short)bits;
   }

   /**
    * Construct a new {@code Binary16}.
    *
    * @param bits The bit representation of the new instance.
    */
   private Binary16(short bits)
   {
      // Bits are kept as given, NaN payloads and signalling NaNs included. getBits, equals,
      // hashCode and the digest updates collapse NaNs to NAN_BITS.
      m_bits = bits;
   }

   /**
    * Check two binary16 values for equality.
    *
    * @param obj An object.
    *
    * @return True if the specified object has the same value as this value, where ±0 are equal
    *  and all NaN values are equal, false otherwise.
    */
   @Override
   public boolean equals(Object obj)
   {
      //[1] Ensure the other object is a Binary16.
      if (!(obj instanceof Binary16))
         return false;

      //[2] Compare IEEE 754 representations.
      final short bits1 = m_bits;
      final short bits2 = ((Binary16) obj).m_bits;
      // Zeros of either sign are equal, and all NaN patterns are equal whatever their sign or
      // payload. Every other value has exactly one bit pattern, so the raw compare is enough.
      final int abs = bits1 & ABS_MASK;
      if (abs == 0)
         return (bits2 & ABS_MASK) == 0; //< handle ±0
      else if (is_nan(abs))
         return is_nan(bits2 & ABS_MASK); //< handle NaN (all NaN values are equal)
      return bits1 == bits2; //< use standard comparison for everything else
   }

   /**
    * The hash code for this instance.
    *
    * @return The hash code.
    */
   @Override
   public int hashCode()
   {
      final short bits = m_bits;
      final int abs = bits & ABS_MASK;

      // This mirrors equals: both zeros hash to 0 and every NaN to NAN_BITS, so equal objects
      // share a hash. Negative values hash to their sign-extended, negative bits.
      return abs == 0    ? abs :
             is_nan(abs) ? NAN_BITS :
                           bits;
   }

   /**
    * <p>Compare this value for ordering with another {@code Binary16}.</p>
    *
    * <p>The floating point values –0 and +0 are considered equal, all NaN values are considered
    * equal, and all values other than NaN are considered less than NaN.</p>
    *
    * @param that Another {@code Binary16} value.
    *
    * @return Negative value if this value is less than {@code that}, zero if this value is equal to
    *  {@code that}, or a positive value if this value is greater than {@code that}.
    */
   @Override
   public int compareTo(Binary16 that)
   {
      // order() stays within about ±32768, so this subtraction cannot overflow. Both zeros compare
      // equal and NaN sorts above +infinity.
      return order(m_bits) - order(that.m_bits);
   }

   /**
    * Return the value of this {@code Binary16} as a {@code float}. The numeric value represented by
    * this {@code Binary16} is converted to an {@code float}, as described by the
    * {@code convertFormat} operation defined in the IEEE 754 standard.
    *
    * @return The {@code float} value nearest to this {@code Binary16}.
    */
   @Override
   public float floatValue()
   {
      final short binary16 = m_bits;
      final int sign = binary16 & 0x80000000; //< sign extension places the sign in bit 31
      final int abs = binary16 & ABS_MASK;
      // Exponent field 31 gives 16, above MAX_EXPONENT. Field 0 (zeros and subnormals) gives -15,
      // below MIN_EXPONENT. Float.MAX_EXPONENT is 127, the float exponent bias used in the result.
      int exp = (abs >>> 10) - EXPONENT_BIAS;
      int mant = abs & 0b00000011_11111111;

      //[1] Infinity, NaN.
      if (exp > MAX_EXPONENT)
      {
         // Every NaN maps to Float.NaN, so its sign and payload are not carried over.
         if (mant != 0)
            return Float.NaN;
         else
            return sign == 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
      }

      //[2] Normal, subnormal, zero.
      mant <<= 13;
      // Shifted left by 13, the 10-bit fraction fills the top of the float's 23-bit fraction, so
      // every binary16 value converts exactly.
      if (exp < MIN_EXPONENT)
      {
         if (mant == 0)
            return sign == 0 ? 0.0f : -0.0f;
         else
         {
            // fcls is how far the leading one must move to reach bit 23, the float's implicit bit,
            // which the XOR then clears. MIN_VALUE has mant 1 << 13 and fcls 10, so exp becomes
            // -24 and the result is 2^-24.
            final int fcls = Integer.numberOfLeadingZeros(mant) - 8;
            exp = MIN_EXPONENT - fcls;
            mant = (mant << fcls) ^ 0x00800000;
         }
      }

      //[3] Return.
      return Float.intBitsToFloat(sign | mant | ((exp + Float.MAX_EXPONENT) << 23));
   }

   /**
    * Return the value of this {@code Binary16} as a {@code double}. The numeric value represented
    * by this {@code Binary16} is converted to a {@code double}, as described by the
    * {@code convertFormat} operation defined in the IEEE 754 standard.
    *
    * @return The {@code double} value nearest to this {@code Binary16}.
    */
   @Override
   public double doubleValue()
   {
      // The int sign widens to a long with sign extension, but shifting it left by 32 leaves only
      // bit 63. Double.MAX_EXPONENT is 1023, the double exponent bias.
      final short binary16 = m_bits;
      final int sign = binary16 & 0x80000000; //< sign extension places the sign in bit 31
      final int abs = binary16 & ABS_MASK;
      int exp = (abs >>> 10) - EXPONENT_BIAS;
      int mant = abs & 0b00000011_11111111;

      //[1] Infinity, NaN.
      if (exp > MAX_EXPONENT)
      {
         if (mant != 0)
            return Double.NaN;
         else
            return sign == 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
      }

      //[2] Normal, subnormal, zero.
      long mantl = ((long)mant) << 42;
      // Shifted left by 42, the fraction fills the top of the double's 52-bit fraction.
      if (exp < MIN_EXPONENT)
      {
         if (mantl == 0)
            return sign == 0 ? 0.0 : -0.0;
         else
         {
            // fcls moves the leading one to bit 52, the implicit bit, which the XOR clears.
            final int fcls = Long.numberOfLeadingZeros(mantl) - 11;
            exp = MIN_EXPONENT - fcls;
            mantl = (mantl << fcls) ^ 0x00100000_00000000l;
         }
      }

      //[3] Return.
      return Double.longBitsToDouble(((long)sign << 32) | mantl | ((long)(exp + Double.MAX_EXPONENT) << 52));
   }

   /**
    * Return the value of this {@code Binary16} as a {@code Binary128}. The numeric value
    * represented by this {@code Binary16} is converted to a {@code Binary128}, as described by the
    * {@code convertFormat} operation defined in the IEEE 754 standard.
    *
    * @return The {@code Binary128} value nearest to this {@code Binary16}.
    */
   @Override
   public Binary128 binary128Value()
   {
      // The first word passed holds the sign at bit 63, the exponent biased by 0x3fff at bits
      // 48..62 and the top 48 fraction bits. The 10 binary16 fraction bits fit there, so the
      // second word is 0.
      final short binary16 = m_bits;
      final int sign = binary16 & 0x80000000; //< sign extension places the sign in bit 31
      final int abs = binary16 & ABS_MASK;
      int exp = (abs >>> 10) - EXPONENT_BIAS;
      int mant = abs & 0b00000011_11111111;

      //[1] Infinity, NaN.
      if (exp > MAX_EXPONENT)
      {
         if (mant != 0)
            return Binary128.NaN;
         else
            return sign == 0 ? Binary128.POSITIVE_INFINITY : Binary128.NEGATIVE_INFINITY;
      }

      //[2] Normal, subnormal, zero.
      long mantl = ((long)mant) << 38;
      // Shifted left by 38, the fraction occupies bits 38..47, the top of the 48 fraction bits in
      // that word.
      if (exp < MIN_EXPONENT)
      {
         if (mantl == 0)
            return sign == 0 ? Binary128.POSITIVE_ZERO : Binary128.NEGATIVE_ZERO;
         else
         {
            // fcls moves the leading one to bit 48, the implicit bit, which the XOR clears.
            final int fcls = Long.numberOfLeadingZeros(mantl) - 15;
            exp = MIN_EXPONENT - fcls;
            mantl = (mantl << fcls) ^ 0x00010000_00000000l;
         }
      }

      //[3] Return.
      return Binary128.bitsToBinary128(mantl | ((long)sign << 32) | ((long)(exp + 0x00003fff) << 48), 0l);
   }

   /**
    * Conversion to {@code Decimal64} is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Decimal64 decimal64Value()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code Decimal128} is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Decimal128 decimal128Value()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code BigDecimal} is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public BigDecimal bigDecimalValue()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Return the value of this {@code Binary16} as the format-specific number type associated
    * with this type (in this case, {@code Float}).
    *
    * @return The {@code float} value nearest to this {@code Binary16}.
    */
   @Override
   public Number fmtValue()
   {
      return floatValue();
   }

   /**
    * Create a new {@code Binary16} from the given a 32-bit integer value.
    *
    * @param value A 32-bit integer value.
    *
    * @return The {@code Binary16} value nearest to the given value.
    */
   public static Binary16 valueOf(int value)
   {
      //[1] Zero.
      if (value == 0)
         return POSITIVE_ZERO;

      //[2] Extract sign and extract/normalize the magnitude.
      int sign;
      if (value > 0)
         sign = 0;
      else
      {
         sign = SIGN_BIT;
         // Negating Integer.MIN_VALUE leaves it unchanged. The unsigned shift in
         // shiftRightAndRound then reads it as 2^31, which overflows to infinity.
         value = -value;
      }
      final int msb = 31 - Integer.numberOfLeadingZeros(value);

      final int pivot = PRECISION - 1;
      // The significand keeps its leading one at bit pivot = 10, so value = significand *
      // 2^(exponent - 10). Starting exponent at 10 makes both sides agree before any shift.
      int exponent = pivot;
      int significand = value;
      final int shift = pivot - msb;
      if (shift != 0)
      {
         if (shift > 0)
         {
            // Small magnitudes are exact. For example, 3 has msb 1, is shifted left by 9 to 1536
            // with exponent 1, and encodes as 0x4200.
            significand <<= shift;
            exponent -= shift;
         }
         else
         {
            final int rshift = -shift;
            // Magnitudes of 2048 and above lose bits here. Rounding ties to even may carry the
            // significand up to 2048 (bit 11), and the final addition moves that carry into the
            // exponent.
            significand = shiftRightAndRound(significand, rshift);
            exponent += rshift;

            // Only the shift is checked here. A rounding carry at exponent 15 still gives infinity
            // below: 65520 rounds to significand 2048 with exponent 15, and 1024 + (30 << 10) is
            // 0x7c00.
            if (exponent > MAX_EXPONENT)
               return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
         }
      }
      // A nonzero integer always has exponent 0 or more, so no subnormal result can arise from
      // this method.
      assert (exponent <= MAX_EXPONENT) && (exponent >= MIN_EXPONENT);
      assert (Integer.numberOfLeadingZeros(significand) + PRECISION == Integer.SIZE) ||
              (significand == (1 << PRECISION));

      //[3] Combine sign and significand.
      final int result = sign | significand;

      //[4] Drop the implicit bit and add the biased exponent (a rounding carry moves into the exponent).
      return new Binary16((short)((result - (1 << pivot)) + ((exponent + EXPONENT_BIAS) << pivot)));
   }

   /**
    * Create a new {@code Binary16} from the given a 64-bit integer value.
    *
    * @param value A 64-bit integer value.
    *
    * @return The {@code Binary16} value nearest to the given value.
    */
   public static Binary16 valueOf(long value)
   {
      //[1] Zero.
      if (value == 0)
         return POSITIVE_ZERO;

      //[2] Extract sign and extract/normalize the magnitude.
      int sign;
      if (value > 0)
         sign = 0;
      else
      {
         sign = SIGN_BIT;
         // As in valueOf(int): Long.MIN_VALUE stays negative after negation and is read as 2^63 by
         // the unsigned shift, giving infinity.
         value = -value;
      }
      final int msb = 63 - Long.numberOfLeadingZeros(value);

      final int pivot = PRECISION - 1;
      int exponent = pivot;
      long significand = value;
      final int shift = pivot - msb;
      if (shift != 0)
      {
         if (shift > 0)
         {
            significand <<= shift;
            exponent -= shift;
         }
         else
         {
            final int rshift = -shift;
            // The same rounding and carry rules as valueOf(int) apply. After rounding the
            // significand is at most 2048, so the later int cast keeps all its bits.
            significand = shiftRightAndRound(significand, rshift);
            exponent += rshift;

            // A carry at exponent 15 still produces the infinity pattern through the addition
            // below.
            if (exponent > MAX_EXPONENT)
               return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
         }
      }
      assert (exponent <= MAX_EXPONENT) && (exponent >= MIN_EXPONENT);
      assert (Long.numberOfLeadingZeros(significand) + PRECISION == Long.SIZE) ||
              (significand == (1l << PRECISION));

      //[3] Combine sign and significand.
      final int result = sign | (int)significand;

      //[4] Drop the implicit bit and add the biased exponent (a rounding carry moves into the exponent).
      return new Binary16((short)((result - (1 << pivot)) + ((exponent + EXPONENT_BIAS) << pivot)));
   }

   /**
    * Create a new {@code Binary16} from the given a {@code float}.
    *
    * @param value A {@code float}.
    *
    * @return The {@code Binary16} value nearest to {@code value}.
    */
   public static Binary16 valueOf(float value)
   {
      final int f32 = Float.floatToRawIntBits(value);
      // Shifting right by 16 moves the float sign from bit 31 to bit 15.
      final int sign = (f32 >> 16) & SIGN_BIT;
      final int abs = f32 & 0b01111111_11111111_11111111_11111111;
      // Float.MAX_EXPONENT is 127, the float exponent bias, so exp32 is unbiased. Float zeros and
      // subnormals give -127 and round to signed zero, because anything below 2^-25 (half of
      // MIN_VALUE) does.
      final int exp32 = (abs >>> 23) - Float.MAX_EXPONENT;
      final int large32 = abs & 0b00000000_01111111_11111111_11111111;

      //[1] Zero.
      if (exp32 < -25)
         return sign == 0 ? POSITIVE_ZERO : NEGATIVE_ZERO;

      //[2] Infinity or NaN.
      if (exp32 > MAX_EXPONENT)
      {
         // exp32 exceeds 127 only for the all-ones float exponent. Finite floats of 2^16 and above
         // become infinity. Every NaN becomes the single quiet NaN, losing its sign and payload.
         if ((exp32 > Float.MAX_EXPONENT) && (large32 != 0))
            return NaN;
         else
            return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
      }

      //[3] Normal or subnormal results.
      final int small32, round32, result;
      if (exp32 >= MIN_EXPONENT)
      {
         // The top 10 of the float's 23 fraction bits become the binary16 fraction. The 13 bits
         // below decide rounding, with bit 12 as the guard bit.
         small32 = large32 >>> 13;

         // Lowest kept bit and the bits below the guard bit, for rounding ties to even.
         round32 = large32 & 0b00000000_00000000_00101111_11111111;
         if (((large32 & 0b00000000_00000000_00010000_00000000) != 0) && (round32 != 0))
            result = small32 + 1;
         else
            result = small32;

         // Adding rather than OR-ing lets a carry from fraction 0x3ff increment the exponent
         // field. At exp32 = 15 this yields 0x7c00, which is infinity. The sign is OR-ed in after
         // the carry.
         return new Binary16((short)((result + ((exp32 + EXPONENT_BIAS) << 10)) | sign));
      }
      else
      {
         // Here exp32 runs from -25 to -15 and the result is subnormal. lshift is how far the
         // value lies below 2^-14, so the 24-bit significand drops 13 + lshift bits.
         final int lshift = -14 - exp32;
         assert (lshift > 0) && (lshift <= 11);

         // The implicit one is made explicit, because a subnormal stores it inside the fraction
         // field.
         final int mant32 = large32 | 0b00000000_10000000_00000000_00000000;

         final int result32 = mant32 >> (13 + lshift);
         // Ties to even: round up when guard bit 12 + lshift is set and either the lowest kept bit
         // or a lower bit is set. At exp32 = -25 the guard bit is the implicit one, so exactly
         // 2^-25 gives 0 and anything larger gives MIN_VALUE.
         result = ((mant32 & (1 << (13 + lshift - 1))) != 0) && ((mant32 & ((1 << (13 + lshift)) | ((1 << (13 + lshift - 1)) - 1))) != 0) ? (result32 + 1) : result32;
         // A carry to 0x400 at exp32 = -15 produces MIN_NORMAL's pattern with no special case.
         return new Binary16((short)(result | sign));
      }
   }

   /**
    * Create a new {@code Binary16} from the given a {@code double}.
    *
    * @param value A {@code double}.
    *
    * @return The {@code Binary16} value nearest to {@code value}.
    */
   public static Binary16 valueOf(double value)
   {
      final long f64 = Double.doubleToRawLongBits(value);
      // Shifting right by 48 moves the double sign from bit 63 to bit 15.
      final int sign = ((int)(f64 >> 48)) & SIGN_BIT;
      final long abs = f64 & 0b01111111_11111111_11111111_11111111_11111111_11111111_11111111_11111111l;
      // Double.MAX_EXPONENT is 1023, the double exponent bias. Double zeros and subnormals give
      // -1023 and become signed zero.
      final int exp64 = (int)(abs >>> 52) - Double.MAX_EXPONENT;
      final long large64 = abs & 0b00000000_00001111_11111111_11111111_11111111_11111111_11111111_11111111l;

      //[1] Zero.
      if (exp64 < -25)
         return sign == 0 ? POSITIVE_ZERO : NEGATIVE_ZERO;

      //[2] Infinity or NaN.
      if (exp64 > MAX_EXPONENT)
      {
         // exp64 exceeds 1023 only for the all-ones double exponent. Every NaN becomes the single
         // quiet NaN, and finite doubles of 2^16 and above become infinity.
         if ((exp64 > Double.MAX_EXPONENT) && (large64 != 0))
            return NaN;
         else
            return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
      }

      //[3] Normal or subnormal results.
      final int small64, result;
      final long round64;
      if (exp64 >= MIN_EXPONENT)
      {
         // The top 10 of the 52 fraction bits are kept. The 42 bits below decide rounding, with
         // bit 41 as the guard bit.
         small64 = (int)(large64 >>> 42);

         // Lowest kept bit and the bits below the guard bit, for rounding ties to even.
         round64 = large64 & 0b00000000_00000000_00000101_11111111_11111111_11111111_11111111_11111111l;
         if (((large64 & 0b00000000_00000000_00000010_00000000_00000000_00000000_00000000_00000000l) != 0l) && (round64 != 0l))
            result = small64 + 1;
         else
            result = small64;

         // A carry from fraction 0x3ff moves into the exponent field, giving infinity at exp64 =
         // 15. The sign is applied last.
         return new Binary16((short)((result + ((exp64 + EXPONENT_BIAS) << 10)) | sign));
      }
      else
      {
         // exp64 runs from -25 to -15 here, so lshift is 1 to 11 and the 53-bit significand drops
         // 42 + lshift bits.
         final int lshift = -14 - exp64;
         assert (lshift > 0) && (lshift <= 11);

         // The implicit bit 52 is made explicit for the subnormal result.
         final long mant64 = large64 | 0b00000000_00010000_00000000_00000000_00000000_00000000_00000000_00000000l;

         final int result64 = (int)(mant64 >>> (42 + lshift));
         // Ties to even, with the guard bit at 41 + lshift. At lshift 11 the guard bit is the
         // implicit one, so exactly 2^-25 rounds to 0.
         result = (mant64 & (1l << (42 + lshift - 1))) != 0l && (mant64 & ((1l << (42 + lshift)) | ((1l << (42 + lshift - 1)) - 1l)) ) != 0l ? (result64 + 1) : result64;
         return new Binary16((short)(result | sign));
      }
   }

   /**
    * Conversion from {@code BigDecimal} is not supported by this format.
    *
    * @param value The {@code BigDecimal} value to convert.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   public static Binary16 valueOf(BigDecimal value)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the 16-bit IEEE 754 binary16 (half-precision) bit representation for this {@code
    * Binary16} value, with all NaN values mapped to a single representation.
    *
    * @return The 16-bit IEEE 754 binary16 bit representation for this {@code Binary16} value.
    */
   public short getBits()
   {
      final short bits = m_bits;
      // Every NaN, signalling or negative included, becomes 0x7e00.
      return is_nan(bits & ABS_MASK)
      ? (short)NAN_BITS
      : bits;
   }

   /**
    * Returns the 16-bit IEEE 754 binary16 (half-precision) raw bit representation for this {@code
    * Binary16} value. Unlike the {@link #getBits()} method, this method does not normalize NaN
    * payload combinations and may return signalling NaN.
    *
    * @return The 16-bit IEEE 754 binary16 bit representation for this {@code Binary16} value.
    */
   public short getRawBits()
   {
      return m_bits;
   }

   /**
    * Returns a {@code Binary16} instance from the given 16-bit IEEE 754 binary16 (half-precision)
    * formatted bit representation.
    *
    * @param bits A 16-bit IEEE 754 binary16 formatted bit representation.
    *
    * @return A {@code Binary16} instance.
    */
   public static Binary16 bitsToBinary16(short bits)
   {
      return new Binary16(bits);
   }

   /**
    * Returns the unbiased exponent field of this value.
    *
    * @return The exponent field minus the exponent bias.
    */
   @Override
   public int getExponent()
   {
      // Unlike logB, no normalization is done: zeros and subnormals give -15, and infinities and
      // NaN give 16.
      return ((m_bits & ABS_MASK) >> 10) - EXPONENT_BIAS;
   }

   /**
    * Return a string containing the hexadecimal representation of this {@code Binary16}.
    *
    * @return The {@code String} hexadecimal representation of this {@code Binary16}.
    */
   @Override
   public String toHexString()
   {
      final short bits = m_bits;
      final int abs = bits & ABS_MASK;

      //[1] Zeros.
      if (abs == 0)
         return bits >= 0 ? "0x0.0p0" : "-0x0.0p0";
      int exp = (abs >>> 10) - EXPONENT_BIAS;
      int mant = abs & 0b00000011_11111111;

      //[2] Infinities and NaN.
      if (exp > MAX_EXPONENT)
      {
         if (mant != 0)
            return "NaN";
         else
            return bits >= 0 ? "Infinity" : "-Infinity";
      }

      //[3] Standard
      int loc = 0;
      // Twelve chars hold the longest form: sign, "0x", leading digit, point and at most three
      // fraction digits for 10 bits, leaving four for the exponent part. The printed exponent lies
      // between -14 and 15.
      char[] chars = new char[12];
      if (bits < 0)
         chars[loc++] = '-';
      chars[loc++] = '0';
      chars[loc++] = 'x';

      // Subnormals print a leading 0 with exponent -14, and their fraction is printed the same way
      // as for normals.
      if (exp >= MIN_EXPONENT)
      {
         chars[loc++] = '1';
      }
      else
      {
         exp = MIN_EXPONENT;
         chars[loc++] = '0';
      }
      chars[loc++] = '.';

      // Emit the fraction four bits at a time, taken from bits 6..9.
      for (;;)
      {
         final int t = (mant >>> 6) & 0xf;
         chars[loc++] = (char)((t < 10) ? '0' + t : 'a' + t - 10);
         // Clear the bits just emitted. The loop ends once no fraction bits remain, so trailing
         // zero digits are dropped, but one digit is always printed. The 10 bits are read as if
         // padded to 12: 1.5 has fraction 0x200 and prints the single digit 8.
         final int rest = mant & ~0b00000011_11000000;
         if (rest != 0)
         {
            mant = rest << 4;
         }
         else
            break;
      }

      loc = formatExponent(chars, loc, 'p', exp, 1);
      return new String(chars, 0, loc);
   }

   /**
    * Get the floating point format traits for this floating point type.
    *
    * @return The {@code FloatingPointTraits} for this instance's floating point format.
    */
   @Override
   public FloatingPointTraits<Binary16> traits()
   {
      return TRAITS;
   }

   /**
    * Rounding to an integral value (TIES_TO_EVEN) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundHalfEven()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Rounding to an integral value (TIES_TO_AWAY) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundHalfUp()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Rounding to an integral value (TIES_TO_ZERO) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundHalfDown()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Rounding to an integral value (TOWARD_ZERO) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundDown()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Rounding to an integral value (TOWARD_POSITIVE) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundCeiling()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Rounding to an integral value (TOWARD_NEGATIVE) is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 roundFloor()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The nextDown operation is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 nextDown()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The nextUp operation is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 nextUp()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The remainder operation is not supported by this format.
    *
    * @param rhs The divisor.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 remainder(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The modulo operation is not supported by this format.
    *
    * @param rhs The divisor.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 modulo(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * <p>If both this and {@code rhs} are numbers, return the smaller of the two values.</p>
    *
    * <p>If one argument is a number and the other is a NaN then the number is returned. If both
    * arguments are NaN, {@code rhs} is returned.</p>
    *
    * <p>The floating point values –0 and +0 are considered equal, in which case this value is
    * returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return The lesser of the two given values.
    */
   @Override
   public Binary16 minNum(Binary16 rhs)
   {
      final Relation rel = compare(m_bits, rhs.m_bits);

      switch (rel)
      {
         case LessThan:
            return this;

         // Covers -0 against +0: this is returned whichever zero it is.
         case Equal:
            return this;

         case GreaterThan:
            return rhs;

         // A NaN rhs makes this the result, and this may be NaN too. Otherwise only this is NaN
         // and rhs is returned.
         case Unordered:
            if (rhs.isNaN())
               return this;
            return rhs;

         default:
            throw new AssertionError(rel);
      }
   }

   /**
    * <p>If both this and {@code rhs} are numbers, return the larger of the two values.</p>
    *
    * <p>If one argument is a number and the other is a NaN then the number is returned. If both
    * arguments are NaN, {@code rhs} is returned.</p>
    *
    * <p>The floating point values –0 and +0 are considered equal, in which case this value is
    * returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return The greater of the two given values.
    */
   @Override
   public Binary16 maxNum(Binary16 rhs)
   {
      final Relation rel = compare(m_bits, rhs.m_bits);

      switch (rel)
      {
         case LessThan:
            return rhs;

         case Equal:
            return this;

         case GreaterThan:
            return this;

         // The same NaN rule as minNum applies.
         case Unordered:
            if (rhs.isNaN())
               return this;
            return rhs;

         default:
            throw new AssertionError(rel);
      }
   }

   /**
    * <p>If both this and {@code rhs} are numbers, return the smaller of the two values based on
    * their magnitude.</p>
    *
    * <p>If one argument is a number and the other is a NaN then the number is returned. If both
    * arguments are NaN, {@code rhs} is returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return The lesser of the two given values, by magnitude.
    */
   @Override
   public Binary16 minNumMag(Binary16 rhs)
   {
      final short bits1 = m_bits;
      final short bits2 = rhs.m_bits;

      // Magnitudes are compared, so a negative value can beat a positive one of smaller size.
      final Relation rel = compare(bits1 & ABS_MASK, bits2 & ABS_MASK);

      switch (rel)
      {
         case LessThan:
            return this;

         case Equal:
            // Equal magnitudes differ only in sign. As signed shorts the negative one is smaller,
            // so -2 is chosen over 2 here.
            return bits1 <= bits2 ? this : rhs;

         case GreaterThan:
            return rhs;

         case Unordered:
            if (rhs.isNaN())
               return this;
            return rhs;

         default:
            throw new AssertionError(rel);
      }
   }

   /**
    * <p>If both this and {@code rhs} are numbers, return the larger of the two values based on
    * their magnitude.</p>
    *
    * <p>If one argument is a number and the other is a NaN then the number is returned. If both
    * arguments are NaN, {@code rhs} is returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return The greater of the two given values, by magnitude.
    */
   @Override
   public Binary16 maxNumMag(Binary16 rhs)
   {
      final short bits1 = m_bits;
      final short bits2 = rhs.m_bits;

      final Relation rel = compare(bits1 & ABS_MASK, bits2 & ABS_MASK);

      switch (rel)
      {
         case LessThan:
            return rhs;

         case Equal:
            // Of two equal magnitudes the non-negative one has the larger signed short, so 2 is
            // chosen over -2.
            return bits1 >= bits2 ? this : rhs;

         case GreaterThan:
            return this;

         case Unordered:
            if (rhs.isNaN())
               return this;
            return rhs;

         default:
            throw new AssertionError(rel);
      }
   }

   /**
    * Scale this value by a power of 2.
    *
    * <p>This (and the {@link #logB()} method below) are modeled after the {@code scalb} and
    * {@code logb} operations recommended by the IEEE 754 specification.
    *
    * @param scale The exponent.
    *
    * @return A {@code Binary16} value equal to {@code this * 2^scale}.
    */
   @Override
   public Binary16 scaleB(int scale)
   {
      // A zero scale returns this unchanged, NaN payloads included.
      if (scale == 0)
         return this;

      //[1] Bits and internal representation, extract sign and magnitude.
      final short bits = m_bits;
      final int sign = bits & SIGN_BIT;
      final int abs = bits & ABS_MASK;

      //[2] Values which are zero, infinity, or NaN are unaffected by scaling.
      if ((abs == 0) || ((abs & EXP_MASK) == INF_BITS))
         return this;

      //[3] Scales beyond the format's whole exponent range always overflow or underflow.
      int exp;
      int val; //< note: unsigned
      // Negating Math.abs keeps Integer.MIN_VALUE on the right side: Math.abs leaves it negative,
      // and the test still holds. Finite nonzero exponents span -24 to 15, so any scale beyond 40
      // leaves that range, and exp + scale below cannot overflow.
      if (-Math.abs(scale) < -40)
      {
         if (scale > 0)
            return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
         else
            return sign == 0 ? POSITIVE_ZERO : NEGATIVE_ZERO;
      }
      exp = ((abs & EXP_MASK) >>> 10) - EXPONENT_BIAS;
      val = abs & MANT_MASK;

      //[4] Normalize the value before scaling.
      if (exp >= MIN_EXPONENT)
         val |= 0b00000100_00000000;
      else
      {
         // fcls moves the leading one to bit 10, the implicit-bit position, and lowers exp to
         // match. MIN_VALUE (val 1) gets fcls 10 and exp -24.
         final int fcls = Integer.numberOfLeadingZeros(val) - 21;
         exp = MIN_EXPONENT - fcls;
         val = val << fcls;
      }

      //[5] Scale and return if in range.
      exp += scale;
      // Scaling leaves the significand untouched, so an in-range normal result is exact. Only the
      // subnormal path below rounds.
      if (exp > MAX_EXPONENT)
         return sign == 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;

      //[6] Denormalized or overflow bits.
      if (exp < MIN_EXPONENT)
      {
         // lshift is how many bits the 11-bit significand drops to fit exponent field 0. At 11 the
         // guard bit is the leading one, so exactly 2^-25 rounds to zero. At 12 the guard bit is
         // clear and the result is zero, and larger shifts return zero directly.
         final int lshift = -14 - exp;
         if (lshift > 12)
         {
            return sign == 0 ? POSITIVE_ZERO : NEGATIVE_ZERO;
         }
         
         final boolean guard = (val & (1 << (lshift - 1))) != 0;
         final boolean round0 = (val & ((1 << (lshift - 1)) - 1)) != 0;
         final boolean round1 = (val & (1 << lshift)) != 0;

         val >>>= lshift;
         // MIN_EXPONENT - 1 makes the exponent field 0. A rounding carry to 0x400 then becomes
         // MIN_NORMAL through the addition in the result.
         exp = MIN_EXPONENT - 1;
         
         if (guard && (round0 || round1))
            ++val;
      }
      else
         val &= MANT_MASK;

      //[7] Result.
      return new Binary16((short)(sign | (((exp + EXPONENT_BIAS) << 10) + val)));
   }

   /**
    * Extract the unbiased exponent from the format. This (and the {@link #scaleB} method above)
    * are modeled after the {@code logb} and {@code scalb} operations recommended by the IEEE 754
    * specification.
    *
    * @return The unbiased exponent from the format, {@code Integer.MIN_VALUE} for zero,
    *  {@code Integer.MAX_VALUE - 1} for infinity, or {@code Integer.MAX_VALUE} for NaN.
    */
   @Override
   public int logB()
   {
      //[1] Extract exponent and mantissa.
      final short bits = m_bits;
      // EXP_MASK drops the sign extension. Field 0 gives -15 and field 31 gives 16.
      final int exp = ((bits & EXP_MASK) >>> 10) - EXPONENT_BIAS;

      if (exp < MIN_EXPONENT)
      {
         final int val = bits & MANT_MASK;
         // Subnormals report the exponent of their leading one. val 1 has 31 leading zeros, giving
         // -14 - 10 = -24.
         return val == 0 ? Integer.MIN_VALUE : MIN_EXPONENT - (Integer.numberOfLeadingZeros(val) - 21);
      }
      else if (exp > MAX_EXPONENT)
         return (bits & MANT_MASK) == 0 ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
      else
         return exp;
   }

   /**
    * Addition is not supported by this format.
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 add(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Subtraction is not supported by this format.
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 subtract(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Multiplication is not supported by this format.
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 multiply(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Division is not supported by this format.
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 divide(Binary16 rhs)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The square root is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 squareRoot()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Fused multiply-add is not supported by this format.
    *
    * @param x      An {@code Binary16} value.
    * @param y      An {@code Binary16} value.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public Binary16 fusedMultiplyAdd(Binary16 x, Binary16 y)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code int} with a given rounding mode is not supported by this format.
    *
    * @param rm The rounding mode to use for rounding.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public int intValue(RoundingMode rm)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code int} with HALF_EVEN rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public int intValueHalfEven()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code int} with HALF_UP rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public int intValueHalfUp()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Converts this {@code Binary16} to type {@code int}, after rounding using the
    * DOWN rounding mode.
    *
    * @return A {@code int} value converted from this {@code Binary16}.
    */
   @Override
   public int intValueDown()
   {
      final short bits = m_bits;
      final int product = bits < 0 ? -1 : 1;
      final int abs = bits & ABS_MASK;

      final int exp = (abs >>> 10) - EXPONENT_BIAS;
      // Magnitudes below 1, zeros and subnormals included, truncate to 0.
      if (exp < 0)
         return 0;
      final int mant = abs & MANT_MASK;

      // NaN gives 0. Infinities saturate to the ends of the int range.
      if (exp > MAX_EXPONENT)
         return mant != 0 ? 0 : product < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;

      // Shift binds looser than minus, so this is 1 << 10, the implicit bit.
      final int mantRounded = mant | (1 << PRECISION - 1);
      // value = mantRounded * 2^(exp - 10). The largest, 65504, is 2047 << 5, well inside int. A
      // right shift truncates the fraction toward zero (2.5 is 1280 >>> 9 = 2), and the sign is
      // applied afterwards so negatives also truncate toward zero.
      final int shift = exp - (PRECISION - 1);

      final int roundedVal;
      if (shift == 0)
         roundedVal = mantRounded;
      else if (shift > 0)
         roundedVal = mantRounded << shift;
      else
         roundedVal = mantRounded >>> -shift;

      return product < 0 ?
             -roundedVal :
             roundedVal;
   }

   /**
    * Conversion to {@code int} with CEILING rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public int intValueCeiling()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code int} with FLOOR rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public int intValueFloor()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code long} with a given rounding mode is not supported by this format.
    *
    * @param rm The rounding mode to use for rounding.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public long longValue(RoundingMode rm)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code long} with HALF_EVEN rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public long longValueHalfEven()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code long} with HALF_UP rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public long longValueHalfUp()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Converts this {@code Binary16} to type {@code long}, after rounding using the
    * DOWN rounding mode.
    *
    * @return A {@code long} value converted from this {@code Binary16}.
    */
   @Override
   public long longValueDown()
   {
      final short bits = m_bits;
      final int product = bits < 0 ? -1 : 1;
      final int abs = bits & ABS_MASK;

      final int exp = (abs >>> 10) - EXPONENT_BIAS;
      // As in intValueDown; int arithmetic suffices because the largest finite result is 65504.
      if (exp < 0)
         return 0;
      final int mant = abs & MANT_MASK;

      // NaN gives 0. Infinities saturate to the ends of the long range.
      if (exp > MAX_EXPONENT)
         return mant != 0 ? 0 : product < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;

      final int mantRounded = mant | (1 << PRECISION - 1);
      final int shift = exp - (PRECISION - 1);

      final int roundedVal;
      if (shift == 0)
         roundedVal = mantRounded;
      else if (shift > 0)
         roundedVal = mantRounded << shift;
      else
         roundedVal = mantRounded >>> -shift;

      return (long)(product < 0 ?
                    -roundedVal :
                    roundedVal);
   }

   /**
    * Conversion to {@code long} with CEILING rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public long longValueCeiling()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Conversion to {@code long} with FLOOR rounding is not supported by this format.
    *
    * @return Never returns normally.
    *
    * @throws UnsupportedOperationException Always.
    */
   @Override
   public long longValueFloor()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * <p>Returns the decimal digits of this value. The sign is stored in {@code digits[0]}
    * (-1 or 1, or 0 for NaN).</p>
    *
    * <p>For zeros, infinities and NaN no digits are produced: {@code digits[1]} is set to 0 and
    * {@code digits[2]} is set to {@code Integer.MIN_VALUE} (zero), {@code Integer.MAX_VALUE - 1}
    * (infinity) or {@code Integer.MAX_VALUE} (NaN).</p>
    *
    * @param  digits An array receiving the sign and further information about the value.
    *
    * @return The decimal digits of this value, or {@code null} for zeros, infinities and NaN.
    */
   @Override
   public byte[] getDecimalDigits(int[] digits)
   {
      // digits needs at least three elements.
      final short bits = m_bits;

      // The sign is set first and overwritten with 0 below if the value is NaN.
      digits[0] = bits < 0 ? -1 : 1;
      final int abs = bits & ABS_MASK;

      final int exp = (abs >>> 10) - EXPONENT_BIAS;
      int mant = abs & MANT_MASK;

      if (exp > MAX_EXPONENT)
      {
         digits[1] = 0;
         if (mant == 0)
            digits[2] = Integer.MAX_VALUE - 1;
         else
         {
            digits[0] = 0;
            digits[2] = Integer.MAX_VALUE;
         }
         return null;
      }

      final int rawExp;
      if (exp >= MIN_EXPONENT)
      {
         mant |= 0b00000100_00000000;
         rawExp = exp;
      }
      else
      {
         if (mant == 0)
         {
            digits[1] = 0;
            digits[2] = Integer.MIN_VALUE;
            return null;
         }
         // Subnormals keep exponent -14 with no implicit bit, so their value is mant * 2^-24.
         rawExp = MIN_EXPONENT;
      }

      final int[] newMant = new int[1];
      newMant[0] = mant;

      // The 11-bit integer significand is paired with exponent rawExp - 10. 1.0 is passed as 1024
      // with -10, and MIN_VALUE as 1 with -24.
      return getDecimalDigits(digits, new BigBinary(rawExp - (PRECISION - 1), newMant), TRAITS, MAX_DIGITS);
   }

   /**
    * Return an object with the opposite sign of this number.
    *
    * @return An {@code Binary16} which represents the {@code -this}.
    */
   @Override
   public Binary16 negate()
   {
      // Only the sign bit flips, so zeros and NaNs change sign as well.
      return new Binary16((short)(m_bits ^ SIGN_BIT));
   }

   /**
    * Return an object with the absolute value of this number.
    *
    * @return A {@code Binary16} which represents the {@code abs(this)}.
    */
   @Override
   public Binary16 abs()
   {
      final short bits = m_bits;
      return (bits & SIGN_BIT) == 0 ?
             this :
             new Binary16((short)(bits & ABS_MASK));
   }

   /**
    * Return an object with the magnitude of this number and the sign of the specified value.
    *
    * @param y The value whose sign is copied.
    *
    * @return A {@code Binary16} representing this value with the sign of {@code y}.
    */
   @Override
   public Binary16 copySign(Binary16 y)
   {
      final short bits1 = m_bits;
      final short bits2 = y.m_bits;

      // Flipping the sign bit when the signs differ equals copying y's sign, NaN included.
      return (bits1 & SIGN_BIT) == (bits2 & SIGN_BIT) ?
             this :
             new Binary16((short)(bits1 ^ SIGN_BIT));
   }

   /**
    * <p>Compare this value with another for an ordered relation.</p>
    *
    * <p>If either this or {@code rhs} is NaN, then {@code Unordered} is returned. The values
    * –0 and +0 are equal.</p>
    *
    * @param rhs Another {@code Binary16} value.
    *
    * @return {@code Relation.Equal} if {@code this==rhs}, {@code Relation.LessThan} if
    *  {@code this<rhs}, {@code Relation.GreaterThan} if {@code this>rhs}, or
    *  {@code Relation.Unordered} if either {@code this} or {@code rhs} is NaN.
    */
   @Override
   public Relation compare(Binary16 rhs)
   {
      return compare(m_bits, rhs.m_bits);
   }

   /**
    * Compare for equality.
    *
    * <p>The floating point value –0 is considered to be equal to +0. The result of comparing any
    * value to a NaN is false.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this} is mathematically equal to {@code rhs}.
    */
   @Override
   public boolean isEqual(Binary16 rhs)
   {
      return compare(rhs) == Relation.Equal;
   }

   /**
    * Compare for inequality.
    *
    * <p>The result of comparing any value to a NaN is true.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this} is not equal to {@code rhs}.
    */
   @Override
   public boolean isNotEqual(Binary16 rhs)
   {
      return compare(rhs) != Relation.Equal;
   }

   /**
    * Compare for greater than.
    *
    * <p>If either {@code this} or {@code rhs} are infinities of the same sign then false
    * will be returned.</p>
    *
    * <p>The result of comparing any value to a NaN is false.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this > rhs}.
    */
   @Override
   public boolean isGreater(Binary16 rhs)
   {
      return compare(rhs) == Relation.GreaterThan;
   }

   /**
    * Compare for not greater than.
    *
    * <p>If either this or {@code rhs} is NaN, then true will be returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this} is not greater than {@code rhs}.
    */
   @Override
   public boolean isNotGreater(Binary16 rhs)
   {
      return compare(rhs) != Relation.GreaterThan;
   }

   /**
    * Compare for greater than or equal.
    *
    * <p>If either this or {@code rhs} are NaN, then false will be returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this >= rhs}.
    */
   @Override
   public boolean isGreaterEqual(Binary16 rhs)
   {
      Relation r = compare(rhs);
      return r == Relation.GreaterThan || r == Relation.Equal;
   }

   /**
    * Compare for less than or unordered.
    *
    * <p>If either this or {@code rhs} are NaN, then true will be returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this < rhs} or the values are unordered.
    */
   @Override
   public boolean isLessUnordered(Binary16 rhs)
   {
      Relation r = compare(rhs);
      return r == Relation.LessThan || r == Relation.Unordered;
   }

   /**
    * Compare for less than.
    *
    * <p>If either this or {@code rhs} are infinities of the same sign then false will
    * be returned.</p>
    *
    * <p>The result of comparing any value to a NaN is false.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this < rhs}.
    */
   @Override
   public boolean isLess(Binary16 rhs)
   {
      return compare(rhs) == Relation.LessThan;
   }

   /**
    * Compare for not less than.
    *
    * <p>The result of comparing any value to a NaN is true.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this ¬< rhs}.
    */
   @Override
   public boolean isNotLess(Binary16 rhs)
   {
      return compare(rhs) != Relation.LessThan;
   }

   /**
    * Compare for less than or equal.
    *
    * <p>If either this or {@code rhs} are NaN, then false will be returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this <= rhs}.
    */
   @Override
   public boolean isLessEqual(Binary16 rhs)
   {
      Relation r = compare(rhs);
      return r == Relation.LessThan || r == Relation.Equal;
   }

   /**
    * Compare for greater than or unordered.
    *
    * <p>If either this or {@code rhs} are NaN, then true will be returned.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this > rhs} or the values are unordered.
    */
   @Override
   public boolean isGreaterUnordered(Binary16 rhs)
   {
      Relation r = compare(rhs);
      return r == Relation.GreaterThan || r == Relation.Unordered;
   }

   /**
    * Compare for unordered.
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this} and {@code rhs} are unordered.
    */
   @Override
   public boolean isUnordered(Binary16 rhs)
   {
      return compare(rhs) == Relation.Unordered;
   }

   /**
    * Compare for ordered.
    *
    * <p>Return {@code true} if {@code this} and {@code rhs} are ordered with respect to each
    * other.</p>
    *
    * @param rhs A {@code Binary16} value.
    *
    * @return True if {@code this} and {@code rhs} are ordered.
    */
   @Override
   public boolean isOrdered(Binary16 rhs)
   {
      return compare(rhs) != Relation.Unordered;
   }

   /**
    * Get the floating point class of this value.
    *
    * @return A {@code FPClass} representing the class of this value.
    */
   @Override
   public FPClass fpClass()
   {
      final short bits = m_bits;
      // An all-ones exponent field means infinity or NaN, zero means zero or subnormal, and
      // anything else is normal. The sign comes from the sign-extended short.
      switch (bits & EXP_MASK)
      {
         case EXP_MASK:
            return (bits & MANT_MASK) == 0 ?
                   (bits < 0 ? FPClass.NegativeInfinity : FPClass.PositiveInfinity) :
                   FPClass.NaN;

         case 0:
            return (bits & MANT_MASK) == 0 ?
                   (bits < 0 ? FPClass.NegativeZero : FPClass.PositiveZero) :
                   (bits < 0 ? FPClass.NegativeSubnormal : FPClass.PositiveSubnormal);

         default:
            return bits < 0 ?
                   FPClass.NegativeNormal :
                   FPClass.PositiveNormal;
      }
   }

   /**
    * Check if the value is negative.
    *
    * <p>Returns {@code true} for values that have the sign bit set, including –0 and NaNs with
    * the sign bit set.</p>
    *
    * @return True if the value is negative.
    */
   @Override
   public boolean isSignMinus()
   {
      return (m_bits & SIGN_BIT) != 0;
   }

   /**
    * Returns {@code true} if the value is a zero (i.e., +0 or –0).
    *
    * @return True if the value is a zero.
    */
   @Override
   public boolean isZero()
   {
      return (m_bits & ABS_MASK) == 0;
   }

   /**
    * Returns {@code true} if this {@code Binary16} is denormal or subnormal.
    *
    * @return True if this {@code Binary16} is a denormal or subnormal.
    */
   @Override
   public boolean isSubnormal()
   {
      final short bits = m_bits;
      return ((bits & EXP_MASK) == 0) &&
             ((bits & MANT_MASK) != 0);
   }

   /**
    * Returns {@code true} this {@code Binary16} is normal.
    *
    * @return True if this {@code Binary16} is normal.
    */
   @Override
   public boolean isNormal()
   {
      final int exp = m_bits & EXP_MASK;
      return (exp != 0) &&
             (exp != EXP_MASK);
   }

   /**
    * Returns {@code true} if this {@code Binary16} is finite.
    *
    * @return True if this {@code Binary16} is finite.
    */
   @Override
   public boolean isFinite()
   {
      return (m_bits & EXP_MASK) != EXP_MASK;
   }

   /**
    * Returns {@code true} if this {@code Binary16} is ±infinity.
    *
    * @return True if this {@code Binary16} is ±infinity.
    */
   @Override
   public boolean isInfinite()
   {
      return (m_bits & ABS_MASK) == EXP_MASK;
   }

   /**
    * Returns {@code true} if this {@code Binary16} is NaN.
    *
    * @return True if this {@code Binary16} is NaN.
    */
   @Override
   public boolean isNaN()
   {
      // Magnitude patterns above 0x7c00 have an all-ones exponent and a nonzero fraction.
      return (m_bits & ABS_MASK) > EXP_MASK;
   }

   /**
    * Compare the total ordering between this value and another.
    *
    * <p>Returns {@code true} if {@code this} precedes or equals {@code that} in the total order,
    * in which sign bits are observed (–0 precedes +0) and NaNs are ordered by sign and
    * payload.</p>
    *
    * @param that A {@code Binary16} value.
    *
    * @return true if {@code this} precedes or equals {@code that} in the total order.
    */
   @Override
   public boolean totalOrder(Binary16 that)
   {
      final short bits1 = m_bits;
      final short bits2 = that.m_bits;

      // XOR of two sign-extended shorts is negative exactly when the signs differ, and then the
      // negative one precedes. Among negatives a larger magnitude has the larger signed value
      // (-2.0 is -16384, -1.0 is -17408), so that comparison is reversed. Raw bits are used, so -0
      // precedes +0 and NaNs order by sign and payload.
      return ((bits1 ^ bits2) < 0) ?
             (bits1 < 0) :
             bits1 >= 0 ?
             bits1 <= bits2 :
             bits2 <= bits1;
   }

   /**
    * Compare the total ordering between the magnitude of two values.
    *
    * <p>Returns {@code true} if the magnitude of {@code this} is less than the magnitude
    * of {@code that}.</p>
    *
    * @param that A {@code Binary16} value.
    *
    * @return true if {@code abs(this) < abs(that)}.
    */
   @Override
   public boolean totalOrderMag(Binary16 that)
   {
      // This is a strict compare of the 15 magnitude bits, so equal magnitudes give false.
      return (m_bits & ABS_MASK) < (that.m_bits & ABS_MASK);
   }

   /**
    * Updates a checksum instance with a encoded representation of this value.
    *
    * @param chk A non-{@code null} checksum instance.
    */
   @Override
   public void update(Checksum chk)
   {
      chk.updateInt16(bitsForDigestUpdate());
   }

   /**
    * Updates a message digest instance with a encoded representation of this value.
    *
    * @param digest
    *    A non-null message digest instance.
    * 
    * @throws NullPointerException
    *    If {@code digest} is null.
    */
   @Override
   public void update(MessageDigest digest)
   {
      final short n = bitsForDigestUpdate();
      // Big-endian, high byte first. The byte cast keeps only bits 8..15 of the sign-extended
      // shift.
      digest.update((byte)(n >>> 8));
      digest.update((byte)n);
   }

   /**
    * Returns the bits this {@code Binary} value that will be used to update a message
    * digest.
    *
    * @return The 16-bit representation updated to a message digest.
    */
   private short bitsForDigestUpdate()
   {
      short bits = getBits();

      // Both zeros are written as 0, so values equal under equals feed a digest the same bytes.
      if ((bits & ABS_MASK) == 0)
         bits = 0;
      else if ((bits & EXP_MASK) == EXP_MASK && (bits & MANT_MASK) != 0)
         bits = (short)NAN_BITS;

      return bits;
   }

   /**
    * Maps the raw bits of a {@code Binary16} to an integer preserving numeric order.
    *
    * <p>Both zeros map to the same value and all NaN values map to a single value greater than
    * that of any other value.</p>
    *
    * @param bits {@code Binary16} raw bit pattern.
    *
    * @return An integer whose ordering matches the numeric ordering of the values.
    */
   private static int order(short bits)
   {
      // Negative values have their low 15 bits flipped so larger magnitudes become more negative
      // ints. -1.0 (0xbc00) maps to -15361 and -infinity (0xfc00) to -31745, while +infinity stays
      // 31744 and NaN maps to 32256. -0 is caught first and maps to 0, like +0.
      final int abs = bits & ABS_MASK;
      if (abs == 0)
         return 0;
      else if (is_nan(abs))
         return NAN_BITS; //< NaN is mapped to a specific and unique value
      else
         return bits >= 0 ?
                bits :
                bits ^ ABS_MASK;
   }

   /**
    * <p>Returns an ordered comparison of the two {@code Binary16} values represented by the given
    * raw bit patterns.</p>
    *
    * @param bits1 Raw bit pattern of the first value.
    * @param bits2 Raw bit pattern of the second value.
    *
    * @return {@code Relation.Equal} if {@code bits1 == bits2} numerically, {@code Relation.LessThan}
    *  if {@code bits1 < bits2}, {@code Relation.GreaterThan} if {@code bits1 > bits2},
    *  or {@code Relation.Unordered} if either {@code bits1} or {@code bits2} is a NaN value.
    */
   private static Relation compare(int bits1, int bits2)
   {
      // Callers pass either sign-extended shorts or non-negative ABS_MASK-ed values, which the
      // flip below relies on. NaN is tested first, so a NaN is unordered even against itself.
      if (((bits1 & EXP_MASK) == EXP_MASK) && ((bits1 & MANT_MASK) != 0) ||
          ((bits2 & EXP_MASK) == EXP_MASK) && ((bits2 & MANT_MASK) != 0) )
         return Relation.Unordered;

      // NOTE: zeros not bit-equivalent, but comparison effectively is.
      if ((bits1 != bits2) && (((bits1 | bits2) & ABS_MASK) != 0))
      {
         // bits >> 15 is -1 for negative patterns and 0 otherwise, so only negatives get their low
         // 15 bits flipped, making signed int order match numeric order. -1.0 becomes -15361,
         // below -0.5's -14337.
         bits1 = bits1 ^ ((bits1 >> 15) & ABS_MASK);
         bits2 = bits2 ^ ((bits2 >> 15) & ABS_MASK);

         return (bits1 < bits2) ?
                Relation.LessThan :
                Relation.GreaterThan;
      }

      return Relation.Equal;
   }

   /**
    * Shifts the provided integer right by {@code shift}, rounding the result to nearest, ties to
    * even, if it is not exact.
    *
    * @param val The value to shift.
    * @param shift The number of bits to shift it.
    *
    * @return The shifted value.
    */
   private static int shiftRightAndRound(int val, int shift)
   {
      // The unsigned shift reads Integer.MIN_VALUE, which negation leaves unchanged, as 2^31. The
      // increment can carry into a new top bit, which the callers absorb.
      int retval = val >>> shift;
      final boolean roundUp = mustRoundUp(val, shift);

      if (roundUp)
         retval += 1;

      return retval;
   }

   /**
    * Shifts the provided long bit pattern right by {@code shift}, rounding the result to nearest,
    * ties to even, if it is not exact.
    *
    * @param val The value to shift.
    * @param shift The number of bits to shift it.
    *
    * @return The shifted value.
    */
   private static long shiftRightAndRound(long val, int shift)
   {
      // The unsigned shift reads Long.MIN_VALUE as 2^63. The increment can carry into a new top
      // bit.
      long retval = val >>> shift;
      final boolean roundUp = mustRoundUp(val, shift);

      if (roundUp)
         retval += 1;

      return retval;
   }

   /**
    * Returns {@code true} if rounding to nearest, ties to even, increments the result of shifting
    * the given value right by {@code shift} bits.
    *
    * @param val The value to test.
    * @param shift The number of bits lost by the shift.
    *
    * @return True if the shifted value must be incremented.
    */
   private static boolean mustRoundUp(int val, int shift)
   {
      assert shift > 0;

      // Round up when the guard bit (highest lost bit) is set and either a lower lost bit is set
      // or the lowest kept bit is set (tie rounded to even).
      final int guard = 1 << (shift - 1);
      // Shifting 0b1011 by 2 has its guard bit and a lower bit set, so it rounds up to 0b11.
      // 0b1010 by 2 is a tie with an even kept bit and stays 0b10. 0b1110 by 2 is a tie with an
      // odd kept bit and becomes 0b100.
      return ((val & guard) != 0) && (((val & (guard - 1)) != 0) || ((val & (guard << 1)) != 0));
   }

   /**
    * Returns {@code true} if rounding to nearest, ties to even, increments the result of shifting
    * the given value right by {@code shift} bits.
    *
    * @param val The value to test.
    * @param shift The number of bits lost by the shift.
    *
    * @return True if the shifted value must be incremented.
    */
   private static boolean mustRoundUp(long val, int shift)
   {
      assert shift > 0;

      // Round up when the guard bit (highest lost bit) is set and either a lower lost bit is set
      // or the lowest kept bit is set (tie rounded to even).
      final long guard = 1l << (shift - 1);
      return ((val & guard) != 0l) && (((val & (guard - 1l)) != 0l) || ((val & (guard << 1)) != 0l));
   }

   /**
    * Test for nan using absolute value bits.
    *
    * @param abs Absolute value bits.
    *
    * @return True if the given absolute value bits represent a NaN value.
    */
   private static boolean is_nan(int abs)
   {
      // Callers pass ABS_MASK-ed bits, and anything above the infinity pattern is NaN.
      assert abs >= 0;

      return abs > INF_BITS;
   }
}
