/*
 * Holds a non-negative binary number as an unsigned coefficient of 32-bit words, least significant
 * word first, multiplied by two to the power qexp. Arithmetic aligns exponents by shifting the
 * coefficient that has the larger exponent to the left, works on the word arrays through MPU, and
 * hands the result to the three-argument constructor. That constructor rounds to a given bit
 * width, with ties going to the even coefficient. Powers of ten are built from
 * MPU.precomputedPow10 by repeated squaring. For widths 64, 128 and 256 they are kept in lazily
 * filled tables indexed by exponent plus 100.
 */
package egr.epr.ieee754;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

final class BigBinary implements Comparable<BigBinary> {
   /**
    * Power-of-two exponent applied to the coefficient.
    */
   private final int qexp;
   /**
    * Unsigned magnitude in 32-bit words, with the least significant word at index 0.
    */
   private final int[] coeff;
   /**
    * Shared values for 1 and 10, which pow10 returns directly for exponents 0 and 1.
    */
   static final BigBinary ONE = new BigBinary(new int[]{1});
   static final BigBinary TEN = new BigBinary(new int[]{10});
   /**
    * Each table serves one precision; entry p + 100 holds 10^p, so exponents -100 to 100 are
    * cached.
    */
   static final BigBinary[] s_pow10_64 = new BigBinary[201];
   static final BigBinary[] s_pow10_128 = new BigBinary[201];
   static final BigBinary[] s_pow10_256 = new BigBinary[201];

   BigBinary(int[] coeff) {
      this.qexp = 0;
      this.coeff = coeff;
   }

   /**
    * A zero coefficient forces qexp to 0, so every zero has the same exponent.
    */
   BigBinary(int qexp, int[] coeff) {
      this.qexp = MPU.highestSetBit(coeff) == -1 ? 0 : qexp;
      this.coeff = coeff;
   }

   /**
    * Rounds to at most maxBits significant bits, half to even, and may shift the passed array in
    * place, so callers pass arrays they own. With maxBits 4, coefficient 31 (five bits) shifts by
    * 1 to 15. The dropped bit is a tie and 15 is odd, so it rounds up to 16. That has five bits,
    * so it is shifted once more to 8 with qexp raised by 2, giving 32.
    */
   BigBinary(int qexp, int[] coeff, int maxBits) {
      int bits = MPU.highestSetBit(coeff) + 1;
      if (bits == 0) {
         qexp = 0;
         coeff = new int[1];
      } else {
         int shift = bits - maxBits;
         if (shift > 0) {
            boolean roundUp = testRoundUp(coeff, shift);
            // Enough words for maxBits + 1 bits, which leaves room for the carry of the rounding
            // increment. An array less than two words larger than that is shifted in place rather
            // than copied.
            int nwords = maxBits + 32 >>> 5;
            if (coeff.length - nwords < 2) {
               MPU.shiftRight(coeff, shift);
            } else {
               int[] ncoeff = new int[nwords];
               MPU.shiftRight(ncoeff, coeff, shift);
               coeff = ncoeff;
            }

            qexp += shift;
            if (roundUp) {
               MPU.increment(coeff);
               bits = MPU.highestSetBit(coeff) + 1;
               if (bits > maxBits) {
                  MPU.shiftRight(coeff);
                  ++qexp;
               }
            }
         }
      }

      this.qexp = qexp;
      this.coeff = coeff;
   }

   public String toString() {
      if (this.coeff == null) {
         return "{ exp = " + this.qexp + ", coeff = null }";
      } else {
         int bits = MPU.highestSetBit(this.coeff) + 1;
         if (bits == 0) {
            return "0";
         } else {
            // decimal digits needed for the binary precision (bits / log2(10))
            int digits = (int)Math.ceil(Math.max(bits, 31) / 3.321928094887362);
            MathContext mc = new MathContext(digits, RoundingMode.HALF_EVEN);
            BigInteger bint = MPU.toBigInteger(this.coeff);
            BigDecimal bdec;
            if (this.qexp == 0) {
               bdec = new BigDecimal(bint, mc);
            } else {
               // Powers of two are computed in the same digit context, so the printed value is
               // rounded to that many digits.
               BigDecimal ltwo = new BigDecimal(2);
               if (this.qexp > 0) {
                  bdec = (new BigDecimal(bint)).multiply(ltwo.pow(this.qexp, mc), mc);
               } else {
                  bdec = (new BigDecimal(bint)).divide(ltwo.pow(-this.qexp, mc), mc);
               }
            }

            return bdec.toString();
         }
      }
   }

   /**
    * Zero has logB Integer.MIN_VALUE and so orders below every non-zero value. When the top-bit
    * positions are equal, the coefficient with the larger exponent is shifted left so that both
    * share the smaller exponent before the words are compared.
    */
   public int compareTo(BigBinary that) {
      int thisLogb = this.logB();
      int thatLogb = that.logB();
      if (thisLogb != thatLogb) {
         return thisLogb < thatLogb ? -1 : 1;
      } else {
         int[] a;
         int[] b;
         int shift;
         if ((shift = this.qexp - that.qexp) > 0) {
            a = new int[MPU.bitLength(this.coeff) + shift + 31 >>> 5];
            MPU.shiftLeft(a, this.coeff, shift);
            b = that.coeff;
         } else if (shift < 0) {
            a = this.coeff;
            b = new int[MPU.bitLength(that.coeff) - shift + 31 >>> 5];
            MPU.shiftLeft(b, that.coeff, -shift);
         } else {
            a = this.coeff;
            b = that.coeff;
         }

         return MPU.compare(a, b);
      }
   }

   int getQuantumExponent() {
      return this.qexp;
   }

   /**
    * Returns a copy, so callers cannot change this value's array.
    */
   int[] getCoefficient() {
      return this.coeff.clone();
   }

   /**
    * Returns the coefficient in an array of exactly ceil(precision / 32) words, zero-padded. When
    * the stored array is longer, only the words up to the highest set bit are copied.
    */
   int[] getCoefficient(int precision) {
      int ncoeffwords = precision + 31 >>> 5;
      int[] mcoeff = new int[ncoeffwords];
      int ncopy = this.coeff.length;
      if (ncopy > ncoeffwords) {
         ncopy = MPU.bitLength(this.coeff) + 31 >>> 5;
      }

      System.arraycopy(this.coeff, 0, mcoeff, 0, ncopy);
      return mcoeff;
   }

   /**
    * Returns 64 bits starting at the word that holds bit offset. offset is rounded down to a
    * multiple of 32, so offset 40 yields words 1 and 2. Words past the end read as zero.
    */
   long getCoefficientBits(int offset) {
      int woff = offset >>> 5;
      if (this.coeff.length > woff + 1) {
         return (long)this.coeff[woff + 1] << 32 | (long)this.coeff[woff] & 4294967295L;
      } else if (this.coeff.length > woff) {
         return (long)this.coeff[woff] & 4294967295L;
      } else {
         return 0L;
      }
   }

   /**
    * Scans down to the highest non-zero word, checks that it has a single set bit, then checks
    * that every lower word is zero. A zero coefficient returns false.
    */
   boolean coefficientIsPowerOf2() {
      int i = this.coeff.length - 1;

      int w;
      for(w = 0; i >= 0 && (w = this.coeff[i]) == 0; --i) {
      }

      if (i < 0) {
         return false;
      } else if ((w & w - 1) != 0) {
         return false;
      } else {
         --i;

         while(i >= 0 && this.coeff[i] == 0) {
            --i;
         }

         return i < 0;
      }
   }

   /**
    * Gives the exponent of the top set bit in absolute terms: coefficient 5 with qexp -3 gives 2 -
    * 3 = -1, since 0.625 lies in [0.5, 1). Zero gives Integer.MIN_VALUE.
    */
   int logB() {
      int index = MPU.highestSetBit(this.coeff);
      return index < 0 ? Integer.MIN_VALUE : this.qexp + index;
   }

   /**
    * Multiplies by 2^n, and the result shares this value's coefficient array.
    */
   BigBinary scaleB(int n) {
      return new BigBinary(this.qexp + n, this.coeff);
   }

   BigBinary add(BigBinary that) {
      return this.add(that, Integer.MAX_VALUE);
   }

   /**
    * If one operand is zero, the other is returned, cloned before rounding because the constructor
    * may shift the array in place. Otherwise the sum is taken at the smaller exponent: 3×2^2 plus
    * 1×2^0 shifts 3 left by 2 and adds, giving 13×2^0. The +32 in the word count leaves a spare
    * bit for the carry.
    */
   BigBinary add(BigBinary that, int maxBits) {
      int[] a = this.coeff;
      int[] b = that.coeff;
      int thisBits = MPU.highestSetBit(a) + 1;
      int thatBits = MPU.highestSetBit(b) + 1;
      if (thisBits == 0) {
         return new BigBinary(that.qexp, that.coeff.clone(), maxBits);
      } else if (thatBits == 0) {
         return new BigBinary(this.qexp, this.coeff.clone(), maxBits);
      } else {
         int[] sum;
         int msexp;
         int shift;
         if ((shift = this.qexp - that.qexp) > 0) {
            msexp = that.qexp;
            sum = new int[Math.max(thisBits + shift, thatBits) + 32 >>> 5];
            MPU.shiftLeft(sum, this.coeff, shift);
            MPU.add(sum, sum, that.coeff);
         } else if (shift < 0) {
            msexp = this.qexp;
            sum = new int[Math.max(thisBits, thatBits - shift) + 32 >>> 5];
            MPU.shiftLeft(sum, that.coeff, -shift);
            MPU.add(sum, this.coeff, sum);
         } else {
            msexp = this.qexp;
            sum = new int[Math.max(thisBits, thatBits) + 32 >>> 5];
            MPU.add(sum, this.coeff, that.coeff);
         }

         return new BigBinary(msexp, sum, maxBits);
      }
   }

   BigBinary subtract(BigBinary that) {
      return this.subtract(that, Integer.MAX_VALUE);
   }

   /**
    * Requires this >= that: a zero minuend with a non-zero subtrahend, or a negative result,
    * throws AssertionError. The new array made for the shifted operand also serves as the result
    * array.
    */
   BigBinary subtract(BigBinary that, int maxBits) {
      int[] a = this.coeff;
      int[] b = that.coeff;
      int thisBits = MPU.highestSetBit(a) + 1;
      int thatBits = MPU.highestSetBit(b) + 1;
      int msexp;
      int[] diff;
      if (thatBits == 0) {
         msexp = this.qexp;
         diff = a.clone();
      } else {
         if (thisBits == 0) {
            throw new AssertionError();
         }

         int shift = this.qexp - that.qexp;
         if (shift > 0) {
            msexp = that.qexp;
            a = new int[Math.max(thisBits + shift, thatBits) + 31 >>> 5];
            MPU.shiftLeft(a, this.coeff, shift);
            diff = a;
         } else if (shift < 0) {
            msexp = this.qexp;
            b = new int[Math.max(thisBits, thatBits - shift) + 31 >>> 5];
            MPU.shiftLeft(b, that.coeff, -shift);
            diff = b;
         } else {
            msexp = this.qexp;
            diff = new int[Math.max(thisBits, thatBits) + 31 >>> 5];
         }
      }

      if (MPU.subtract(diff, a, b) < 0) {
         throw new AssertionError();
      } else {
         return new BigBinary(msexp, diff, maxBits);
      }
   }

   BigBinary multiply(BigBinary that) {
      return this.multiply(that, Integer.MAX_VALUE);
   }

   /**
    * The product needs at most a.length + b.length words, and the exponents add.
    */
   BigBinary multiply(BigBinary that, int maxBits) {
      int[] a = this.coeff;
      int[] b = that.coeff;
      int[] product = new int[a.length + b.length];
      MPU.multiply(product, a, b);
      return new BigBinary(this.qexp + that.qexp, product, maxBits);
   }

   /**
    * Pre-shifts the dividend to ys + maxBits bits, so the quotient is maxBits or maxBits + 1 bits
    * long, then rounds half to even using the remainder. If the dividend is already longer, no
    * shift is done and the longer quotient is rounded by the constructor.
    */
   BigBinary divide(BigBinary that, int maxBits) {
      int ys = MPU.highestSetBit(that.coeff) + 1;
      int xs = MPU.highestSetBit(this.coeff) + 1;
      if (ys == 0) {
         throw new ArithmeticException("divide by zero");
      } else {
         int qsexp = this.qexp - that.qexp;
         int shift = ys - xs + maxBits;
         int[] x;
         if (shift <= 0) {
            shift = 0;
            x = this.coeff;
         } else {
            x = new int[xs + shift + 31 >>> 5];
            MPU.shiftLeft(x, this.coeff, shift);
            qsexp -= shift;
         }

         xs += shift;
         int xwords = xs + 31 >>> 5;
         int ywords = ys + 31 >>> 5;
         int[] q = new int[xwords - ywords + 1];
         // One spare word lets the remainder be doubled below without losing its top bit.
         int[] r = new int[that.coeff.length + 1];
         MPU.divide(q, r, x, xwords, that.coeff, ywords);
         int bits = MPU.bitLength(q);
         if (bits > maxBits + 1) {
            // Two or more bits lie below maxBits, so bit 0 can carry the remainder as a sticky bit.
            if (!MPU.isZero(r)) {
               q[0] |= 1;
            }

            return new BigBinary(qsexp, q, maxBits);
         }

         boolean roundUp;
         // With exactly maxBits bits, twice the remainder is compared with the divisor: greater
         // means more than half, and equal is a tie broken toward an even quotient.
         if (bits == maxBits) {
            MPU.shiftLeft(r);
            int cmp = MPU.compare(r, that.coeff);
            roundUp = cmp > 0 || cmp == 0 && MPU.testBit(q, 0);
         } else {
            // With one extra bit, quotient bit 0 is the half bit. If it is clear, round down. If
            // it is set, round up when the remainder is non-zero or bit 1 is set (a tie with an
            // odd result), then drop bit 0.
            assert bits == maxBits + 1;

            if (!MPU.testBit(q, 0)) {
               roundUp = false;
            } else {
               roundUp = !MPU.isZero(r) || MPU.testBit(q, 1);
            }

            MPU.shiftRight(q);
            ++qsexp;
         }

         if (roundUp) {
            MPU.increment(q);
            // An increment that carries to maxBits + 1 bits, such as all ones becoming a power of
            // two, is shifted back by one.
            if (MPU.highestSetBit(q) >= maxBits) {
               MPU.shiftRight(q);
               ++qsexp;
            }
         }

         return new BigBinary(qsexp, q);
      }
   }

   /**
    * Picks the cached width at or above bits: 53 maps to 64, 100 maps to 128, and anything over
    * 256 is returned unchanged.
    */
   static int roundUpPrecision(int bits) {
      if (bits <= 64) {
         return 64;
      } else if (bits <= 128) {
         return 128;
      } else {
         return bits <= 256 ? 256 : bits;
      }
   }

   /**
    * Only these three widths have tables; any other precision returns null and its powers are not
    * cached.
    */
   private static BigBinary[] getPow10Cache(int precision) {
      switch(precision) {
      case 64:
         return s_pow10_64;
      case 128:
         return s_pow10_128;
      case 256:
         return s_pow10_256;
      default:
         return null;
      }
   }

   /**
    * A fixed-point product of logB and a constant, shifted right by 32 bits, gives a starting
    * guess. The loop raises e until the next power of ten exceeds this value, and the result is
    * the last e whose power does not. For 1000, logB is 9 and the guess is 2; 10^3 is not above
    * 1000 but 10^4 is, so the result is 3.
    */
   int ilog10(int precision) {
      int b = this.logB();
      int e = b == 0 ? 0 : (int)((long)b * (b < 0 ? 1292913987L : 1292913986L) >> 32);

      while(true) {
         ++e;
         if (pow10(e, precision).compareTo(this) > 0) {
            --e;
            break;
         }
      }

      return e;
   }

   /**
    * Exponents -100 to 100 at widths 64, 128 and 256 are computed once and stored; all others are
    * computed on every call. computePow10 gives null when |p| is 8192 or more, and that null is
    * returned to the caller.
    */
   static BigBinary pow10(int p, int maxBits) {
      if (p == 0) {
         return ONE;
      } else if (p == 1) {
         return TEN;
      } else {
         BigBinary[] cache = getPow10Cache(maxBits);
         if (cache == null) {
            return computePow10(p, maxBits);
         } else {
            int index = p + (cache.length >>> 1);
            if (index >= 0 && index < cache.length) {
               BigBinary pow10 = cache[index];
               if (pow10 == null) {
                  pow10 = computePow10(p, maxBits);
                  cache[index] = pow10;
               }

               return pow10;
            } else {
               return computePow10(p, maxBits);
            }
         }
      }
   }

   /**
    * Works like pow10, but returns null instead of computing when the width or the exponent falls
    * outside the tables.
    */
   static BigBinary getCacheablePow10(int p, int maxBits) {
      if (p == 0) {
         return ONE;
      } else if (p == 1) {
         return TEN;
      } else {
         BigBinary[] cache = getPow10Cache(maxBits);
         if (cache == null) {
            return null;
         } else {
            int index = p + (cache.length >>> 1);
            if (index >= 0 && index < cache.length) {
               BigBinary pow10 = cache[index];
               if (pow10 == null) {
                  pow10 = computePow10(p, maxBits);
                  cache[index] = pow10;
               }

               return pow10;
            } else {
               return null;
            }
         }
      }
   }

   /**
    * Returns 10^p rounded to maxBits bits, or null when |p| is 8192 or more. A negative p is built
    * as 10^|p| and then divided into one.
    */
   static BigBinary computePow10(int p, int maxBits) {
      boolean inv = p < 0;
      int n = Math.abs(p);
      if (n >= 8192) {
         return null;
      } else {
         int e = 0;
         int expo = 0;

         // halve the exponent until a precomputed power is available, remembering the dropped bits
         int[] coeff;
         while((coeff = MPU.precomputedPow10(n)) == null) {
            // e collects the dropped bits, with the last one dropped in its lowest bit. Suppose
            // the table holds 10^25 but not 10^51 or 10^102. For n = 102, bit 0 and then bit 1 are
            // dropped, leaving e = 1, expo = 2 and n = 25. The first squaring gives 10^50, times
            // 10 gives 10^51, and the second squaring gives 10^102 with no extra factor.
            e = e << 1 | n & 1;
            ++expo;
            n >>>= 1;
         }

         int lb = MPU.highestSetBit(coeff);
         int precision = maxBits;
         int[] cmx;
         int qexp;
         // A single table entry that already fits is exact and is used as it stands.
         if (expo == 0 && lb < precision) {
            cmx = coeff;
            qexp = 0;
         } else {
            // Each squaring can add rounding error, so four guard bits per squaring are kept on
            // top of a base of seven.
            int guard = 7 + expo * 4;
            int nbits = precision + guard;
            cmx = new int[nbits + 31 >>> 5];
            int tz = MPU.lowestSetBit(coeff);
            // Powers of ten carry trailing zero bits. If the remaining bits fit in nbits, those
            // zeros move into qexp exactly; otherwise the value is rounded to nbits.
            if (lb - tz < nbits) {
               MPU.shiftRight(cmx, coeff, tz);
               qexp = tz;
            } else {
               int shift = lb + 1 - nbits;
               boolean roundUp = testRoundUp(coeff, shift);
               MPU.shiftRight(cmx, coeff, shift);
               if (roundUp) {
                  MPU.increment(cmx);
               }
               qexp = shift;
            }

            if (expo != 0) {
               // Sized for a squared nbits-wide value plus four bits for the ×10 step.
               int[] mxa = new int[Math.max((nbits << 1) + 4 + 31 >>> 5, cmx.length << 1)];

               // square back up, multiplying by ten for each dropped odd bit
               for(; expo != 0; --expo) {
                  MPU.multiply(mxa, cmx, cmx);
                  qexp <<= 1;
                  if ((e & 1) != 0) {
                     MPU.multiplyBy10(mxa);
                  }

                  e >>>= 1;
                  // After each step the product is rounded back to nbits, and the excess shift is
                  // added to qexp, which was doubled by the squaring.
                  int shift = MPU.highestSetBit(mxa) + 1 - nbits;
                  if (shift <= 0) {
                     System.arraycopy(mxa, 0, cmx, 0, cmx.length);
                  } else {
                     boolean roundUp = testRoundUp(mxa, shift);
                     MPU.shiftRight(cmx, mxa, shift);
                     qexp += shift;
                     if (roundUp) {
                        MPU.increment(cmx);
                     }
                  }
               }
            }

            precision = nbits - guard;
         }

         // Only here is the result rounded to the requested width, and the guard bits are dropped.
         return inv ? ONE.divide(new BigBinary(qexp, cmx), precision) : (MPU.highestSetBit(cmx) < precision ? new BigBinary(qexp, cmx) : new BigBinary(qexp, cmx, precision));
      }
   }

   /**
    * Half-to-even test for dropping the low shift bits: round up when the top dropped bit is set
    * and either a lower dropped bit is set or the lowest kept bit is odd. With shift 2 and dropped
    * bits 10, the value rounds up only if bit 2 is set.
    */
   private static boolean testRoundUp(int[] coeff, int shift) {
      return !MPU.testBit(coeff, shift - 1) ? false : MPU.lowestSetBit(coeff) < shift - 1 || MPU.testBit(coeff, shift);
   }
}
