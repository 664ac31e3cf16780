/*
 * Unsigned multi-word arithmetic built from a few layers. Word-pair helpers compute carries and
 * bit positions for 128-bit values, and bit queries and shifts work over the word arrays. Add,
 * subtract and multiply loops return the carry or borrow out of the top word so callers can detect
 * overflow. Division converts to BigInteger, divides there, and stores the quotient and remainder
 * back, cut to their destinations. The only shared state is a table of 10^0..10^127 filled once at
 * class load; ilog10 combines highestSetBit, log10est, pow10 and compare to find decimal
 * magnitudes.
 */
package egr.epr.ieee754;

import java.math.BigInteger;

/**
 * Multi-precision unsigned integer arithmetic on {@code int[]} words, least significant word
 * first. A value has the length of its array; missing words of a shorter operand count as zero,
 * and a result that doesn't fit its destination is cut to the destination's length. Destinations
 * may be the same arrays as operands.
 */
final class MPU {
    /**
     * Masking with this widens a word to long without sign extension, so every word counts as
     * 0..2^32-1.
     */
    private static final long MASK = 0xffffffffL;

    private MPU() { }

    //region Unsigned comparisons of single words

    static boolean greaterThan(long x, long y) {
        return Long.compareUnsigned(x, y) > 0;
    }

    static boolean lessThan(long x, long y) {
        return Long.compareUnsigned(x, y) < 0;
    }

    static boolean lessThanOrEqual(long x, long y) {
        return Long.compareUnsigned(x, y) <= 0;
    }

    static boolean greaterThanOrEqual(int x, int y) {
        return Integer.compareUnsigned(x, y) >= 0;
    }

    /**
     * Returns the high word of the sum of (x1:x0) and (y1:y0), given the low word s0 = x0 + y0.
     */
    static long addWithCarry(long x1, long y1, long s0, long x0, long y0) {
        // The unsigned low sum wrapped exactly when it came out below x0. For example, x0 = 2^64-1
        // and y0 = 1 give s0 = 0 < x0, so the carry is 1.
        return x1 + y1 + (Long.compareUnsigned(s0, x0) < 0 ? 1 : 0);
    }

    /**
     * Returns the high word of the difference (x1:x0) - (y1:y0), given the low word d0 = x0 - y0.
     */
    static long subtractWithBorrow(long x1, long y1, long d0, long x0, long y0) {
        // A borrow is taken exactly when x0 < y0 unsigned. For example, x0 = 0 and y0 = 1 make d0
        // wrap to all ones and subtract 1 from the high word.
        return x1 - y1 - (Long.compareUnsigned(x0, y0) < 0 ? 1 : 0);
    }

    /**
     * Returns the index of the highest set bit of the 128-bit value (hi:lo), or -1 for zero.
     */
    static int highestSetBit(long hi, long lo) {
        // A set bit k of hi stands for bit 64+k, and 127 - nlz(hi) = 64 + (63 - nlz(hi)). When lo
        // is also zero, nlz(lo) is 64 and the result is -1.
        if (hi != 0)
            return 127 - Long.numberOfLeadingZeros(hi);
        return 63 - Long.numberOfLeadingZeros(lo);
    }

    //endregion

    //region Bits

    static boolean isZero(int[] x) {
        for (int w : x)
            if (w != 0)
                return false;
        return true;
    }

    static int highestSetBit(int[] x) {
        // Scans from the top word down, and bit k of word i is bit 32i+k. For example, {0, 5}: i =
        // 1 and nlz(5) = 29, so 32 + 31 - 29 = 34.
        for (int i = x.length; --i >= 0; )
            if (x[i] != 0)
                return (i << 5) + 31 - Integer.numberOfLeadingZeros(x[i]);
        return -1;
    }

    static int bitLength(int[] x) {
        return highestSetBit(x) + 1;
    }

    static int lowestSetBit(int[] x) {
        // Scans from the bottom word up, so an empty or all-zero array gives -1.
        for (int i = 0; i < x.length; ++i)
            if (x[i] != 0)
                return (i << 5) + Integer.numberOfTrailingZeros(x[i]);
        return -1;
    }

    static boolean testBit(int[] x, int n) {
        int i = n >>> 5;
        // Java masks an int shift count to its low five bits, so 1 << n picks bit n & 31 within
        // word n/32. Bits past the array read as zero.
        return i < x.length && (x[i] & (1 << n)) != 0;
    }

    static void setBit(int[] x, int n) {
        // The array is not grown, so an n past its last word throws
        // ArrayIndexOutOfBoundsException.
        x[n >>> 5] |= 1 << n;
    }

    static void complement(int[] x) {
        for (int i = 0; i < x.length; ++i)
            x[i] = ~x[i];
    }

    /**
     * Tells how the low n bits of x, if dropped, compare with half a unit of the bit above them: 0
     * exact, 1 below half, 2 exactly half, 3 above half.
     */
    static int computeRoundingInfo(int[] x, int n) {
        // Nothing is dropped for n <= 0. Otherwise bit n-1 is the half bit, and any set bit below
        // it makes the dropped part more than exactly half or above zero. For example, 0b1101 with
        // n = 3 gives 2|1 = 3, 0b0100 gives 2, and 0b0001 gives 1.
        if (n <= 0)
            return 0;
        int info = testBit(x, n - 1) ? 2 : 0;
        int low = lowestSetBit(x);
        if (low >= 0 && low < n - 1)
            info |= 1;
        return info;
    }

    //endregion

    //region Shifts

    static void shiftLeft(int[] x) {
        shiftLeft(x, x, 1);
    }

    static void shiftLeft(int[] x, int n) {
        shiftLeft(x, x, n);
    }

    /**
     * Stores x shifted left by n bits (right for a negative n) into z.
     */
    static void shiftLeft(int[] z, int[] x, int n) {
        if (n < 0) {
            shiftRight(z, x, -n);
            return;
        }
        int words = n >>> 5, bits = n & 31;
        // When z and x are the same array, the words come from a copy, so each word read is its
        // value before the shift whatever the order of writes.
        int[] src = z == x ? x.clone() : x;
        for (int i = z.length; --i >= 0; ) {
            int j = i - words;
            long w = j >= 0 && j < src.length ? src[j] & MASK : 0;
            long lower = j - 1 >= 0 && j - 1 < src.length ? src[j - 1] & MASK : 0;
            // Each result word takes its source word moved up by bits and fills the low end with
            // the top bits of the next lower source word. For example, n = 36 gives words = 1 and
            // bits = 4, so z[i] = src[i-1] << 4 | src[i-2] >>> 28. Words pushed past z's top are
            // lost.
            z[i] = bits == 0 ? (int) w : (int) ((w << bits) | (lower >>> (32 - bits)));
        }
    }

    static void shiftRight(int[] x) {
        shiftRight(x, x, 1);
    }

    static void shiftRight(int[] x, int n) {
        shiftRight(x, x, n);
    }

    /**
     * Stores x shifted right by n bits (left for a negative n) into z; the bits shifted out are
     * dropped.
     */
    static void shiftRight(int[] z, int[] x, int n) {
        if (n < 0) {
            shiftLeft(z, x, -n);
            return;
        }
        int words = n >>> 5, bits = n & 31;
        // Reads come from a copy when z and x are the same array, so words still to be read are
        // not already overwritten.
        int[] src = z == x ? x.clone() : x;
        for (int i = 0; i < z.length; ++i) {
            int j = i + words;
            long w = j < src.length ? src[j] & MASK : 0;
            long upper = j + 1 < src.length ? src[j + 1] & MASK : 0;
            // Each result word takes its source word moved down by bits, and its top bits come
            // from the next higher source word. Source words past the end read as zero, so the top
            // fills with zeros.
            z[i] = bits == 0 ? (int) w : (int) ((w >>> bits) | (upper << (32 - bits)));
        }
    }

    //endregion

    //region Comparison

    /**
     * Compares two values of any lengths: -1, 0 or 1 as x is less than, equal to or greater than
     * y.
     */
    static int compare(int[] x, int[] y) {
        // Starts at the top index of the longer operand and treats missing words as zero, so {5,
        // 0} compares equal to {5}.
        for (int i = Math.max(x.length, y.length); --i >= 0; ) {
            int a = i < x.length ? x[i] : 0;
            int b = i < y.length ? y[i] : 0;
            if (a != b)
                return Integer.compareUnsigned(a, b) < 0 ? -1 : 1;
        }
        return 0;
    }

    //endregion

    //region Addition and subtraction

    /**
     * Adds the unsigned word v to x in place and returns the carry out of the top word.
     */
    static int add(int[] x, int v) {
        long carry = v & MASK;
        // Stops once the carry is zero. The carry never exceeds 1, because a word plus v is below
        // 2^33.
        for (int i = 0; i < x.length && carry != 0; ++i) {
            long s = (x[i] & MASK) + carry;
            x[i] = (int) s;
            carry = s >>> 32;
        }
        return (int) carry;
    }

    /**
     * Stores x + y into z and returns the carry out of z's top word.
     */
    static int add(int[] z, int[] x, int[] y) {
        long carry = 0;
        for (int i = 0; i < z.length; ++i) {
            // The sum is at most 2(2^32-1)+1, below 2^33, so the carry is 0 or 1. Words of x and y
            // past z's length are ignored and do not count toward the returned carry.
            long s = (i < x.length ? x[i] & MASK : 0) + (i < y.length ? y[i] & MASK : 0) + carry;
            z[i] = (int) s;
            carry = s >>> 32;
        }
        return (int) carry;
    }

    static int increment(int[] x) {
        return add(x, 1);
    }

    /**
     * Subtracts one from x in place and returns -1 if x was zero (and wrapped), else 0.
     */
    static int decrement(int[] x) {
        for (int i = 0; i < x.length; ++i)
            if (x[i]-- != 0)
                return 0;
        return -1;
    }

    static int subtract(int[] x, int[] y) {
        return subtract(x, x, y);
    }

    /**
     * Stores x - y into z and returns -1 if y exceeds x (z then holds the difference modulo
     * 2^(32 z.length)), else 0.
     */
    static int subtract(int[] z, int[] x, int[] y) {
        long borrow = 0;
        // Runs over the longest of the three arrays, so words of x and y above z's length still
        // decide the returned borrow, while z keeps only its low words.
        int n = Math.max(z.length, Math.max(x.length, y.length));
        for (int i = 0; i < n; ++i) {
            long d = (i < x.length ? x[i] & MASK : 0) - (i < y.length ? y[i] & MASK : 0) - borrow;
            if (i < z.length)
                z[i] = (int) d;
            // d lies between -2^32 and 2^32-1. Casting it to int keeps the correct wrapped word,
            // and a negative d means a borrow from the next word.
            borrow = d < 0 ? 1 : 0;
        }
        return borrow != 0 ? -1 : 0;
    }

    //endregion

    //region Multiplication and division

    /**
     * Multiplies x in place by the unsigned word m and returns the word carried out of the top.
     */
    static int multiply(int[] x, int m) {
        long f = m & MASK, carry = 0;
        for (int i = 0; i < x.length; ++i) {
            // p can reach 2^64-2^32, above Long.MAX_VALUE, but it is exact as an unsigned 64-bit
            // value, which the unsigned shift >>> 32 reads correctly.
            long p = (x[i] & MASK) * f + carry;
            x[i] = (int) p;
            carry = p >>> 32;
        }
        return (int) carry;
    }

    static int multiplyBy10(int[] x) {
        return multiply(x, 10);
    }

    static int multiplyBy100(int[] x) {
        return multiply(x, 100);
    }

    /**
     * Stores x * y into z.
     */
    static void multiply(int[] z, int[] x, int[] y) {
        // The full-length scratch product loses no words before being cut into z. Because it is a
        // separate array, z may also be x or y.
        int[] p = new int[x.length + y.length];
        for (int i = 0; i < x.length; ++i) {
            long a = x[i] & MASK, carry = 0;
            if (a == 0)
                continue;
            for (int j = 0; j < y.length; ++j) {
                // t is at most (2^32-1)^2 + 2(2^32-1) = 2^64-1, so it fits as an unsigned long and
                // needs the unsigned shift.
                long t = a * (y[j] & MASK) + (p[i + j] & MASK) + carry;
                p[i + j] = (int) t;
                carry = t >>> 32;
            }
            // Row i-1 wrote no higher than p[i+y.length-1], so this slot is still zero and is
            // assigned rather than added to.
            p[i + y.length] = (int) carry;
        }
        for (int i = 0; i < z.length; ++i)
            z[i] = i < p.length ? p[i] : 0;
    }

    /**
     * Divides x in place by ten and returns the remainder.
     */
    static int divideBy10(int[] x) {
        long r = 0;
        for (int i = x.length; --i >= 0; ) {
            // The running remainder is below 10, so d stays below 10 * 2^32. This is schoolbook
            // long division from the top word down.
            long d = (r << 32) | (x[i] & MASK);
            x[i] = (int) (d / 10);
            r = d % 10;
        }
        return (int) r;
    }

    /**
     * Stores the quotient x / y into q and, unless r is null, the remainder into r.
     */
    static void divide(int[] q, int[] r, int[] x, int[] y) {
        divide(q, r, x, x.length, y, y.length);
    }

    /**
     * Divides the low xwords words of x by the low ywords words of y, storing the quotient into q
     * and, unless r is null, the remainder into r.
     */
    static void divide(int[] q, int[] r, int[] x, int xwords, int[] y, int ywords) {
        // Division happens in BigInteger, so a zero divisor throws ArithmeticException. Quotient
        // and remainder are cut to the lengths of q and r.
        BigInteger[] qr = toBigInteger(x, xwords).divideAndRemainder(toBigInteger(y, ywords));
        store(q, qr[0]);
        if (r != null)
            store(r, qr[1]);
    }

    //endregion

    //region Powers of ten and decimal logarithms

    private static final int PRECOMPUTED = 128;
    private static final int[][] s_pow10 = new int[PRECOMPUTED][];

    static {
        BigInteger p = BigInteger.ONE;
        // Entry n holds 10^n in the fewest words, at least one.
        for (int n = 0; n < PRECOMPUTED; ++n, p = p.multiply(BigInteger.TEN))
            s_pow10[n] = newBigInt(p, 1);
    }

    /**
     * Returns 10^n in the fewest words, or null if that power is not held precomputed.
     */
    static int[] precomputedPow10(int n) {
        // Returns a copy so callers can change the result without altering the shared table.
        return n >= 0 && n < PRECOMPUTED ? s_pow10[n].clone() : null;
    }

    /**
     * Returns 10^n (n >= 0) in the fewest words.
     */
    static int[] pow10(int n) {
        int[] p = precomputedPow10(n);
        // Powers from 10^128 up are computed anew on every call.
        return p != null ? p : newBigInt(BigInteger.TEN.pow(n), 1);
    }

    /**
     * Estimates the decimal logarithm of numbers whose highest set bit is bit b. Where all of them
     * have the same floor(log10), that value is returned; otherwise the larger candidate is
     * returned negated, and the numbers below 10 to its power have one less.
     */
    static int log10est(int b) {
        // Numbers whose highest bit is b lie in [2^b, 2^(b+1)), so their floor(log10) is lo or hi.
        // For example, b = 3 (8..15) gives lo = 0 and hi = 1, so the result is -1: 8 and 9 have 0,
        // and 10..15 have 1. b = 4 (16..31) gives 1 and 1.
        final double log10of2 = 0.30102999566398119521;
        int lo = (int) Math.floor(b * log10of2);
        int hi = (int) Math.floor((b + 1) * log10of2);
        return lo == hi ? lo : -hi;
    }

    /**
     * Returns floor(log10(x)), or -1 for zero.
     */
    static int ilog10(int[] x) {
        int b = highestSetBit(x);
        if (b < 0)
            return -1;
        int e = log10est(b);
        // A negative estimate means the range straddles 10^e, and one comparison settles it. For
        // example, x = 9: b = 3, e = 1, and 9 < 10 gives 0.
        if (e < 0) {
            e = -e;
            if (compare(x, pow10(e)) < 0)
                --e;
        }
        return e;
    }

    //endregion

    //region Conversions

    /**
     * Returns the words of the magnitude of v, at least two.
     */
    static int[] newBigInt(BigInteger v) {
        // Takes the magnitude, so the sign of v is dropped.
        return newBigInt(v.abs(), 2);
    }

    private static int[] newBigInt(BigInteger v, int minWords) {
        // The word count is ceil(bitLength/32), raised to minWords, so zero still gets minWords
        // words.
        int[] x = new int[Math.max((v.bitLength() + 31) >>> 5, minWords)];
        store(x, v);
        return x;
    }

    /**
     * Returns the words of a big-endian byte array, at least two: a two's complement value,
     * sign-extended to whole words, if {@code twosComplement} is set, else an unsigned magnitude.
     */
    static int[] newBigInt(byte[] bytes, boolean twosComplement) {
        int[] x = new int[Math.max((bytes.length + 3) >>> 2, 2)];
        // Filling with all ones makes words above the given bytes carry the sign of a negative
        // two's complement value.
        if (twosComplement && bytes.length > 0 && bytes[0] < 0)
            java.util.Arrays.fill(x, -1);
        for (int i = 0; i < bytes.length; ++i) {
            int k = bytes.length - 1 - i;
            int shift = (k & 3) << 3;
            // bytes[0] is the most significant byte, and byte k counted from the low end goes to
            // word k/4 at bit 8(k%4). The mask clears that byte of a sign fill before the OR. For
            // example, with five bytes, bytes[0] lands in the low byte of word 1.
            x[k >>> 2] = (x[k >>> 2] & ~(0xff << shift)) | ((bytes[i] & 0xff) << shift);
        }
        return x;
    }

    /**
     * Returns x as a long, or -1 if it doesn't fit in 63 bits.
     */
    static long toLong(int[] x) {
        // A highest bit above 62 would make the long negative, so -1 marks values that do not fit.
        // After this check only words 0 and 1 can be nonzero.
        if (highestSetBit(x) > 62)
            return -1L;
        long v = x.length > 0 ? x[0] & MASK : 0;
        if (x.length > 1)
            v |= (long) x[1] << 32;
        return v;
    }

    static BigInteger toBigInteger(int[] x) {
        return toBigInteger(x, x.length);
    }

    private static BigInteger toBigInteger(int[] x, int words) {
        // The extra leading byte stays zero, so BigInteger reads a non-negative value even when
        // the top word's sign bit is set. The low byte of word i goes to index b.length-1-4i,
        // since BigInteger expects big-endian order.
        byte[] b = new byte[(words << 2) + 1];
        for (int i = 0; i < words; ++i) {
            int w = x[i];
            int p = b.length - 1 - (i << 2);
            b[p] = (byte) w;
            b[p - 1] = (byte) (w >>> 8);
            b[p - 2] = (byte) (w >>> 16);
            b[p - 3] = (byte) (w >>> 24);
        }
        return new BigInteger(b);
    }

    /**
     * Stores the low words of the non-negative v into x.
     */
    private static void store(int[] x, BigInteger v) {
        for (int i = 0; i < x.length; ++i)
            x[i] = v.shiftRight(i << 5).intValue();
    }

    //endregion
}
