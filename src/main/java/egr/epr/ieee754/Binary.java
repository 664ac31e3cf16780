package egr.epr.ieee754;

import java.math.BigDecimal;

/**
 * Binary IEEE 754-2008 floating-point number.
 *
 */
public abstract class Binary<T extends Binary<T>>
                   extends FloatingPointNumber<T> {
   private static final long serialVersionUID = -4468941717434135601L;
   
   /**
    * The value two.
    */
   protected static final BigDecimal TWO = BigDecimal.valueOf(2);
   
   /**
    * Constructs an instance of {@code Binary}.
    */
   protected Binary() {
      // nothing to do
   }
   
   public abstract int getExponent();
   
   public abstract String toHexString();
   
   @Override
   public boolean isCanonical() {
      return true; // binary NaNs are always canonical
   }
   
   @Override
   public int radix() {
      return 2;
   }
   
   /**
    * Generates the shortest decimal digit string that identifies the binary
    * value {@code b} within its format, using at most {@code maxDigits}
    * digits.
    *
    * @param info receives the number of digits in {@code info[1]} and the
    *        decimal exponent of the first digit in {@code info[2]}
    * @param b binary floating-point value, finite and non-zero
    * @param traits type-specific traits
    * @param maxDigits maximum number of digits to generate
    * @return the decimal digits, one per byte
    */
   static byte[] getDecimalDigits(int[] info,
                                  BigBinary b,
                                  FloatingPointTraits<?> traits,
                                  int maxDigits) {
      // The input must be finite and non-zero. Working precision is about twice the format
      // precision so that scaling by a power of ten keeps the digit and margin tests exact enough.
      // For binary32 that means requesting 48 bits, rounded up by roundUpPrecision.
      final int PRECISION = traits.PRECISION;
      final int MIN_EXPONENT = traits.MIN_EXPONENT;
      
      int precision = BigBinary.roundUpPrecision(PRECISION * 2);
      
      // ties on the rounding boundaries are accepted for even coefficients
      boolean acceptBounds = ((b.getCoefficientBits(0) & 1L) == 0L);
      
      int N = b.logB();
      
      // half the distance to the neighbouring values
      int boundaryShift = N - PRECISION;
      // Stays true only for a power-of-two coefficient that is not clamped below.
      boolean boundaryIsCloser = false;
      
      if (b.coefficientIsPowerOf2()) {
         // the lower neighbour is only half as far away as the upper one
         boundaryShift--;
         boundaryIsCloser = true;
      }
      
      // Below this floor the value spacing no longer shrinks, so the half-spacing is fixed. For
      // binary32 the floor is -126 - 24 = -150, which is half the subnormal step 2^-149.
      int MinFloor = MIN_EXPONENT - PRECISION;
      
      // Clamped margins are symmetric, so the closer-lower-neighbour case no longer applies.
      if (boundaryShift <= MinFloor) {
         boundaryShift = MinFloor;
         boundaryIsCloser = false;
      }
      
      BigBinary BoundaryShiftPower = BigBinary.ONE.scaleB(boundaryShift);
      
      // estimate of the decimal exponent, N * log10(2) in 32.32 fixed point
      int c = (N == 0) ? 0 : 
              (int)(N * ((N < 0) ? 1292913987L : 1292913986L) >> 32);
      // The loop below only raises c, so this estimate must not exceed the true exponent. The
      // constant is one larger for negative N so that the flooring shift stays low.
      BigBinary CurrentPowerOfTen = BigBinary.pow10(c, precision);
      
      // find the largest power of ten not greater than b
      for (;;) {
         // Ends with 10^c <= b < 10^(c+1), so after scaling b lies in [1, 10).
         BigBinary TempPowerOfTen = BigBinary.pow10(c + 1, precision);
         if (TempPowerOfTen.compareTo(b) > 0) {
            break;
         }
         CurrentPowerOfTen = TempPowerOfTen;
         ++c;
      }
      
      if (c != 0) {
         BigBinary PowerOfTen_k;
         // b and the margin are scaled by the same factor, which keeps their ratio. A cached 10^-c
         // turns the division into a multiplication.
         if (c < 0 && (PowerOfTen_k = BigBinary.getCacheablePow10(-c, precision)) != null) {
            b = b.multiply(PowerOfTen_k, precision);
            BoundaryShiftPower = BoundaryShiftPower.multiply(PowerOfTen_k, precision);
         } else {
            b = b.divide(CurrentPowerOfTen, precision);
            BoundaryShiftPower = BoundaryShiftPower.divide(CurrentPowerOfTen, precision);
         }
      }
      
      int[] F = b.getCoefficient(precision);
      int[] FN1 = BoundaryShiftPower.getCoefficient(precision);
      
      int FractionPower = -b.getQuantumExponent();
      int E1 = -BoundaryShiftPower.getQuantumExponent();
      
      // fixed-point format: 8 integer bits holding the current digit above
      // the fraction bits, rounded up to whole 32-bit words
      int totalBits = (8 + Math.max(FractionPower - MPU.lowestSetBit(F),
                                    E1 - MPU.lowestSetBit(FN1)) + 31) & ~0x1F;
      int fractionBits = totalBits - 8;
      int words = totalBits >>> 5;
      int top = words - 1;
      
      F = adjustFixedPointNumber(F, FractionPower, fractionBits, words);
      int[] marginLow = adjustFixedPointNumber(FN1, E1, fractionBits, words);
      int[] marginHigh;
      
      if (boundaryIsCloser) {
         marginHigh = marginLow.clone();
         MPU.shiftLeft(marginHigh);
      } else {
         // marginHigh aliases marginLow here. That is why marginHigh is multiplied separately only
         // when boundaryIsCloser.
         marginHigh = marginLow;
      }
      
      // 1.0 in the fixed-point format
      int[] one = new int[words];
      MPU.setBit(one, fractionBits);
      
      // tolerance of the comparisons in bits, 16.16 fixed point
      int eps = (MPU.bitLength(F) - precision) << 16;
      
      byte[] output_extract_digits = new byte[maxDigits];
      int wOutputLength = 0;
      
      for (;;) {
         int word = F[top];
         // b is in [1, 10) and the fraction stays below 1, so the digit is 0..9.
         int digit = word >>> 24;
         output_extract_digits[wOutputLength++] = (byte)digit;
         int fraction = word & 0x00FFFFFF;
         F[top] = fraction;
         
         next: {
            // the first digit is always emitted
            if (wOutputLength == 1) {
               break next;
            }
            
            int[] complement = null;
            int lowWord = marginLow[top];
            int highWord = marginHigh[top];
            int epsPower = eps >> 16;
            
            // is the remainder within the lower margin?
            boolean low;
            // The top word decides unless it is within one unit of the margin; only then are all
            // words compared.
            if (fraction > lowWord + 1) {
               low = false;
            } else if (fraction + 1 < lowWord) {
               low = true;
            } else {
               int cmp = compareWithEps(F, marginLow, epsPower);
               low = cmp < 0 || (cmp == 0 && acceptBounds);
            }
            
            // is the distance to the next digit within the upper margin?
            int upWord = 0x01000000 - fraction;
            boolean high;
            if (upWord > highWord + 2) {
               high = false;
            } else if (upWord < highWord) {
               high = true;
            } else {
               complement = one.clone();
               MPU.subtract(complement, F);
               int cmp = compareWithEps(complement, marginHigh, epsPower);
               high = cmp < 0 || (cmp == 0 && acceptBounds);
            }
            
            boolean roundUp;
            
            decide: {
               // The upper margin is twice the lower one here. Round up only when the remainder is
               // above one half, or exactly one half with an odd digit.
               if (!low && high && boundaryIsCloser) {
                  if (complement == null) {
                     complement = one.clone();
                     MPU.subtract(complement, F);
                  }
                  int cmp = compareWithEps(F, complement, epsPower);
                  if (cmp > 0 || (cmp == 0 && (digit & 1) != 0)) {
                     roundUp = true;
                     break decide;
                  }
                  high = false;
               }
               
               // When maxDigits is reached a decision is forced, so the output never exceeds the
               // buffer.
               if (!low && !high && wOutputLength != maxDigits) {
                  // not yet unique, generate another digit
                  break next;
               }
               
               if (low != high) {
                  roundUp = high;
               } else {
                  // round to the nearer digit, ties to an odd digit go up
                  if (complement == null) {
                     complement = one.clone();
                     MPU.subtract(complement, F);
                  }
                  int cmp = compareWithEps(F, complement, epsPower);
                  if (cmp < 0) {
                     roundUp = false;
                  } else if (cmp > 0) {
                     roundUp = true;
                  } else {
                     roundUp = (digit & 1) != 0;
                  }
               }
            }
            
            if (roundUp) {
               // propagate the carry, dropping digits that overflow to 10
               for (; wOutputLength > 0; wOutputLength--) {
                  int d = output_extract_digits[wOutputLength - 1];
                  if (++d != 10) {
                     output_extract_digits[wOutputLength - 1] = (byte)d;
                     break;
                  }
               }
               
               if (wOutputLength == 0) {
                  // 99.x becomes 100, which is emitted as the single digit 1 one decade higher.
                  output_extract_digits[wOutputLength++] = 1;
                  c++;
               }
            } else {
               // Remove trailing zeroes
               while (wOutputLength > 1 &&
                      output_extract_digits[wOutputLength - 1] == 0) {
                  --wOutputLength;
               }
            }
            
            // info[0] is left to the caller.
            info[1] = wOutputLength;
            info[2] = c;
            
            return output_extract_digits;
         }
         
         MPU.multiplyBy10(F);
         MPU.multiplyBy10(marginLow);
         if (boundaryIsCloser) {
            MPU.multiplyBy10(marginHigh);
         }
         
         // each digit widens the tolerance by log2(10) bits
         eps += 217706;
      }
   }
   
   // MPU utility functions
   
   private static int[] adjustFixedPointNumber(int[] x,
                                               int exp,
                                               int newScale,
                                               int newLimbs) {
      // Rescales x from exp to newScale fraction bits. A new array is returned when the word count
      // differs; otherwise x is changed in place and returned.
      newScale = exp - newScale;
      
      if (x.length != newLimbs) {
         int[] result;
         
         result = new int[newLimbs];
         if (newScale > 0) {
            MPU.shiftRight(result, x, newScale);
         } else if (newScale < 0) {
            MPU.shiftLeft(result, x, -newScale);
         } else {
            // When shrinking, words above newLimbs are dropped.
            System.arraycopy(x, 0, result, 0, Math.min(x.length, newLimbs));
         }
         
         return result;
      }
      
      if (newScale > 0) {
         MPU.shiftRight(x, newScale);
      } else if (newScale < 0) {
         MPU.shiftLeft(x, -newScale);
      }
      
      return x;
   }
   
   /**
    * Compare the magnitude of two arrays of digits.
    * Given {@code val1[]} and {@code val2[]}, return -1, 0, 1, whether
    * {@code |val1| < |val2|}, {@code |val1| = |val2|}, or {@code |val1| > |val2|}, respectively.
    * If {@code epsPower} is not negative, a difference whose highest set bit
    * is at or below bit {@code epsPower} counts as equal.
    * 
    * @return -1, 0, 1, depending on {@code |val1|} vs. {@code |val2|}
    */
   private static int compareWithEps(int[] val1, int[] val2, int epsPower) {
      // With a negative epsPower the comparison is exact.
      final int intLength = val1.length;
      
      assert intLength == val2.length;
      
      int wSign = 0;
      boolean wSignCare = false;
      
      for (int k = intLength - 1; k >= 0; k--) {
         long x = val1[k] & 0xFFFFFFFFL; // MPU
         long y = val2[k] & 0xFFFFFFFFL;
         
         if (x != y) {
            wSignCare = true;
            
            if (x > y) {
               wSign = 1;
            } else {
               wSign = -1;
               // The larger operand is moved into val1 so the subtraction below never goes
               // negative.
               final int[] temp = val1;
               val1 = val2;
               val2 = temp;
            }
            
            break;
         }
      }
      
      if (wSignCare && epsPower >= 0) {
         long k = 0;
         int wLastDiff = 0;
         int wSignPosOut = 0;
         
         for (int i = 0; i < intLength; i++) {
            // k >> 32 is 0 or -1, which carries the borrow into the next word.
            k = (k >> 32) + (val1[i] & 0xFFFFFFFFL) - (val2[i] & 0xFFFFFFFFL); // MPU
            if ((int)k != 0) {
               wLastDiff = (int)k;
               wSignPosOut = i;
            }
         }
         
         assert wLastDiff != 0;
         // This is the bit index of the difference's highest set bit; the last non-zero word seen
         // is the top one.
         final int wPower = ((31 - Integer.numberOfLeadingZeros(wLastDiff)) +
                             (wSignPosOut << 5));
         
         if (wPower <= epsPower) {
            wSign = 0;
         }
      }
      
      return wSign;
   }
}
