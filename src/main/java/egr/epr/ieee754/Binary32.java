/*
 * Wraps a Java float as an IEEE 754 binary32 value and supplies the identity, ordering,
 * conversion, decimal-digit and hashing behaviour of the floating-point hierarchy. Equality and
 * hashing work on the raw bit pattern, but both zeros fall into one class and every NaN payload
 * into another, so equal objects hash alike. compareTo orders by numeric value and puts NaN last.
 * getDecimalDigits unpacks the bit fields into an integer significand and a power-of-two exponent,
 * then hands them to the shortest-digits generator inherited from Binary, bounded by MAX_DIGITS.
 * The checksum and digest updates use the same normalised bits as equality, so equal values give
 * identical input.
 */
package egr.epr.ieee754;

import egr.epr.Checksum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;

/**
 * Binary IEEE 754-2008 binary32 floating-point number.
 *
 */
public final class Binary32 extends Binary<Binary32> {
   
   private static final long serialVersionUID = 4596084923491746973L;
   
   /**
    * Positive zero.
    */
   public static final Binary32 POSITIVE_ZERO = new Binary32(+0.0f);
   
   /**
    * Negative zero.
    */
   public static final Binary32 NEGATIVE_ZERO = new Binary32(-0.0f);
   
   /**
    * The smallest subnormal value (total ordering).
    */
   public static final Binary32 MIN_VALUE = new Binary32(Float.MIN_VALUE);
   
   /**
    * The smallest normal value (total ordering).
    */
   public static final Binary32 MIN_NORMAL = new Binary32(Float.MIN_NORMAL);
   
   /**
    * The largest finite value (total ordering).
    */
   public static final Binary32 MAX_VALUE = new Binary32(Float.MAX_VALUE);
   
   /**
    * A value representing negative infinity.
    */
   public static final Binary32 NEGATIVE_INFINITY = new Binary32(Float.NEGATIVE_INFINITY);
   
   /**
    * A value representing positive infinity.
    */
   public static final Binary32 POSITIVE_INFINITY = new Binary32(Float.POSITIVE_INFINITY);
   
   /**
    * A value representing NaN.
    */
   public static final Binary32 NaN = new Binary32(Float.NaN);
   
   /**
    * Exponent bias.
    */
   static final int EXPONENT_BIAS = 127;
   
   /**
    * The precision <var>p</var> in digits for this format.
    */
   public static final int PRECISION = 24;
   
   /**
    * The maximum exponent for this format.
    */
   public static final int MAX_EXPONENT = +EXPONENT_BIAS;
   
   /**
    * The minimum exponent for this format.
    */
   public static final int MIN_EXPONENT = -EXPONENT_BIAS + 1;
   
   /**
    * Maximum number of significant decimal digits.
    */
   public static final int DIGITS = 6;
   
   /**
    * Maximum number of decimal digits needed for exact preservation.
    */
   public static final int MAX_DIGITS = 9;
   
   /**
    * Type-specific traits.
    */
   public static final FloatingPointTraits<Binary32> TRAITS = 
         new FloatingPointTraits<>(Binary32.class,
                                   MIN_VALUE, MIN_NORMAL, MAX_VALUE,
                                   NEGATIVE_INFINITY, POSITIVE_INFINITY, NaN,
                                   2,
                                   PRECISION, DIGITS, MAX_DIGITS,
                                   MIN_EXPONENT, MAX_EXPONENT);
   
   private static final int SIGN_BIT = 0x80000000;
   
   /**
    * Exponent field of the bit pattern; when a pattern's field equals INF_BITS, the exponent is
    * all ones and the value is infinity or NaN.
    */
   private static final int EXP_MASK = 0x7F800000;
   
   /**
    * Fraction field; a non-zero fraction together with an all-ones exponent marks a NaN.
    */
   private static final int MANT_MASK = 0x007FFFFF;
   
   /**
    * Clears the sign bit so that the zero, infinity and NaN tests ignore sign; the masked value is
    * never negative as an int, which is_nan asserts.
    */
   private static final int ABS_MASK = 0x7FFFFFFF;
   
   /**
    * Bit pattern of positive infinity; once the sign is cleared, every pattern above it
    * (0x7F800001 up to 0x7FFFFFFF) is a NaN.
    */
   private static final int INF_BITS = 0x7F800000;
   
   private static final int NAN_BITS = 0x7FC00000; // a quiet NaN
   
   /**
    * The wrapped value, fixed at construction; the bit-level methods read it through
    * Float.floatToRawIntBits, which keeps NaN payloads and the sign of zero visible.
    */
   private final float m_value;
   
   /**
    * Constructor for a Binary32 representation.
    *
    */
   public Binary32() {
      // The no-argument form yields positive zero.
      m_value = +0.0f;
   }
   
   /**
    * Constructor for a Binary32 representation.
    *
    * @param value a float value
    */
   public Binary32(float value) {
      super();
      m_value = value;
   }
   
   @Override
   public int getExponent() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public String toHexString() {
      return Float.toHexString(m_value);
   }
   
   @Override
   public boolean equals(Object other) {
      if (!(other instanceof Binary32)) {
         return false;
      }
      
      // Raw bits are used so the sign of zero and the NaN payload stay visible; the tests below
      // decide which of these differences count.
      int a = Float.floatToRawIntBits(m_value);
      int b = Float.floatToRawIntBits(((Binary32)other).m_value);
      
      int x = (a & ABS_MASK);
      
      // Both zeros are equal, matching compareTo, where -0.0f == +0.0f yields 0.
      if (x == 0) { // +0 or -0
         return (b & ABS_MASK) == 0; // +/- 0 == +/- 0
      } else if (is_nan(x)) { // NaN
         // Any NaN equals any other NaN, whatever its sign or payload, so equals is reflexive for
         // NaN even though NaN != NaN for primitives.
         return is_nan(b & ABS_MASK); // NaN == any other NaN
      }
      
      // The remaining finite and infinite values are equal only when their full bit patterns, sign
      // included, match.
      return a == b;
   }
   
   @Override
   public int hashCode() {
      int result;
      
      // make sure all NaN patterns produce the same hash code
      int a = Float.floatToRawIntBits(m_value);
      int x = a & ABS_MASK;
      
      if (x == 0) { // +0 or -0
         // x is 0 here, so +0.0f and -0.0f both hash to 0, keeping hashCode consistent with
         // equals.
         result = x;
      } else if (is_nan(x)) { // NaN
         result = NAN_BITS; // the quiet NaN
      } else {
         // Ordinary values hash to their own bit pattern, which equals also compares exactly.
         result = a;
      }
      
      return result;
   }
   
   @Override
   public int compareTo(Binary32 other) {
      // The three primitive comparisons settle every case that has no NaN; because -0.0f == +0.0f,
      // the two zeros return 0. Control falls through only when at least one operand is NaN.
      final float val0 = m_value;
      final float val1 = other.m_value;
      
      // special case NaN
      
      if (val0 < val1) {
         return -1;
      } else if (val0 > val1) {
         return 1;
      } else if (val0 == val1) {
         return 0;
      }
      
      // At least one side is NaN here; if val0 is not NaN then val1 is, so val0 sorts first. For
      // example, 1.0f against NaN returns -1, and NaN against 1.0f returns 1.
      if (!Float.isNaN(val0)) {
         return -1; // sort normal values before NaN
      }
      
      if (Float.isNaN(val1)) {
         return 0; // all NaNs are equal
      }
      
      return 1; // sort NaN after normal values
   }
   
   @Override
   public float floatValue() {
      return m_value;
   }
   
   @Override
   public double doubleValue() {
      // Widening float to double is exact, so no rounding happens here.
      return m_value;
   }
   
   @Override
   public Binary128 binary128Value() {
      return new Binary128(m_value);
   }
   
   @Override
   public Decimal64 decimal64Value() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Decimal128 decimal128Value() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public BigDecimal bigDecimalValue() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Number fmtValue() {
      throw new UnsupportedOperationException();
   }
   
   // /////////////////////////////////////////////////////////////////////////
   // Interface FloatingPoint implementation:
   
   @Override
   public FloatingPointTraits<Binary32> traits() {
      return TRAITS;
   }
   
   @Override
   public Binary32 roundHalfEven() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 roundHalfUp() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 roundHalfDown() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 roundDown() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 roundCeiling() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 roundFloor() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 nextDown() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 nextUp() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 remainder(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 modulo(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 minNum(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 maxNum(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 minNumMag(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 maxNumMag(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 scaleB(int n) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int logB() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 add(Binary32 augend) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 subtract(Binary32 subtrahend) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 multiply(Binary32 multiplicand) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 divide(Binary32 divisor) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 squareRoot() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 fusedMultiplyAdd(Binary32 b, Binary32 c) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValue(RoundingMode rounding) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValueHalfEven() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValueHalfUp() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValueDown() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValueCeiling() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public int intValueFloor() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValue(RoundingMode rounding) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValueHalfEven() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValueHalfUp() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValueDown() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValueCeiling() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public long longValueFloor() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public byte[] getDecimalDigits(int[] info) {
      int bits = Float.floatToRawIntBits(m_value);
      
      // exp is the biased 8-bit exponent field and sig holds the 23 stored fraction bits.
      int exp = (bits >>> 23) & 0xFF, sig = (bits & 0x007FFFFF);
      
      // info[0] carries the sign: -1 when the sign bit is set (the int is negative), otherwise 1.
      // -0.0f gives -1, and the NaN branch below overrides the sign to 0.
      info[0] = (bits < 0) ? -1 : 1;
      
      // An all-ones exponent marks infinity or NaN. Neither has digits, so info[1] is 0, info[2]
      // receives the branch's marker, and null is returned in place of a digit array.
      if (exp == 255) {
         info[1] = 0;
         
         if (sig == 0) {
            // infinity
            info[2] = 0x7FFFFFFE;
         } else {
            // NaN
            info[0] = 0;
            info[2] = 0x7FFFFFFF;
         }
         
         return null;
      }
      
      // Normal numbers gain the hidden leading bit and an unbiased exponent. For 1.0f, bits
      // 0x3F800000 give exponent field 127 and fraction 0, so sig becomes 0x800000 and exp 0, and
      // sig × 2^(exp − 23) = 1.
      if (exp != 0) {
         sig |= 0x800000; // implied bit
         exp -= EXPONENT_BIAS; // bias
      } else {
         // Zero is answered here, before any BigBinary is built, because the shared generator
         // requires a non-zero value.
         if (sig == 0) {
            // zero
            info[1] = 0;
            info[2] = 0x80000000;
            return null;
         }
         
         // Subnormals have no hidden bit and share the smallest normal exponent. Float.MIN_VALUE
         // has sig 1 and exp -126, which gives 1 × 2^(-126 − 23) = 2^-149.
         exp = MIN_EXPONENT;
      }
      
      // The significand is at most 24 bits (0xFFFFFF), so it fits in one int word. Subtracting 23
      // from the exponent turns the integer significand into the value sig × 2^(exp − 23).
      BigBinary b = new BigBinary(exp - 23, new int[] {sig});
      
      // MAX_DIGITS (9) caps the digit count. The generator fills info[1] and info[2] and returns
      // the digits, one per byte.
      return getDecimalDigits(info, b, TRAITS, MAX_DIGITS);
   }
   
   @Override
   public Binary32 negate() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 abs() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Binary32 copySign(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Relation compare(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isEqual(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isNotEqual(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isGreater(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isNotGreater(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isGreaterEqual(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isLessUnordered(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isLess(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isNotLess(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isLessEqual(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isGreaterUnordered(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isUnordered(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isOrdered(Binary32 b) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public FPClass fpClass() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isSignMinus() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isZero() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isSubnormal() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isNormal() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isFinite() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isInfinite() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean isNaN() {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean totalOrder(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public boolean totalOrderMag(Binary32 y) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public void update(Checksum checksum) {
      // The checksum receives the same normalised 32-bit pattern as the digest path.
      checksum.updateInt32(bitsForDigestUpdate());
   }
   
   @Override
   public void update(MessageDigest digest) {
      int bits = bitsForDigestUpdate();
      
      // Each left rotation by 8 brings the next most significant byte into the low byte, so bytes
      // go out big-endian: 0x11223344 feeds 0x11, 0x22, 0x33, 0x44. After four rotations, bits is
      // back to its starting value.
      for (int b = 0; b < 4; ++b) {
         bits = Integer.rotateLeft(bits, 8);
         digest.update((byte)bits);
      }
   }
   
   // /////////////////////////////////////////////////////////////////////////
   
   private int bitsForDigestUpdate() {
      int result;
      
      // make sure all zeros and all NaN patterns produce the same digest input
      int a = Float.floatToRawIntBits(m_value);
      int x = a & ABS_MASK;
      
      // Both zeros give 0, so +0.0f and -0.0f, which equals treats as equal, produce the same
      // digest input.
      if (x == 0) { // +0 or -0
         result = 0;
      } else if ((a & EXP_MASK) == INF_BITS && (a & MANT_MASK) != 0) { // NaN
         result = NAN_BITS;
      } else {
         result = a;
      }
      
      return result;
   }
   
   // /////////////////////////////////////////////////////////////////////////
   
   private static boolean is_nan(int abs_bits) {
      // Callers pass bits with the sign already cleared through ABS_MASK; the assertion checks
      // this, because the signed range test below relies on a non-negative input.
      assert abs_bits >= 0;
      
      // Infinity is exactly INF_BITS. Anything above it has an all-ones exponent and a non-zero
      // fraction, which makes it a NaN.
      return abs_bits > INF_BITS;
   }
}
