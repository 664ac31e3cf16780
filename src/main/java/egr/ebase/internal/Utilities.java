package egr.ebase.internal;

import egr.epr.IANACharset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The general utility functions.
 */
public final class Utilities {

    private Utilities() {}  // uninstantiable

    /**
     * Generates 32-bit key hash for the specified byte array.
     * @param key the byte array to generate hash for.
     * @return the 32-bit hash of the byte array.
     */
    public static int hash32(byte[] key) {
        // Each byte is folded in by XOR-ing the hash with itself shifted left 4; bits pushed past
        // bit 31 are lost. An empty array hashes to 0.
        int len = key.length;
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash ^ (hash << 4)) ^ (key[i] & 0xFF);
        }
        // The loop leaves the last bytes only in the low bits; this fold carries them into the
        // upper half as well.
        return hash ^ (hash << 16);
    }

    /**
     * Generates 64-bit key hash for the specified byte array.
     * Same as <code>{@link #hash64(byte[] key, int len)} (key, key.length)</code>
     * @param key the byte array to generate hash for.
     * @return the 64-bit hash of the byte array.
     */
    public static long hash64(byte[] key) {
        return hash64(key, key.length);
    }

    /**
     * Generates 64-bit key hash for the specified byte array, but not
     * longer than len bytes.
     * @param key the byte array to generate hash for.
     * @param len the length of array.
     * @return the 64-bit hash of the byte array.
     */
    public static long hash64(byte[] key, int len) {
        long hash = 0;
        // len must not exceed key.length, or indexing throws. Bytes past len are ignored, so a
        // reused buffer hashes only its filled part. A len of 0 gives 0.
        for (int i = 0; i < len; i++) {
            hash = (hash ^ (hash << 4)) ^ (key[i] & 0xFF);
        }
        // The same final fold as hash32, over the two 32-bit halves.
        return hash ^ (hash << 32);
    }

    /**
     * Checks whether specified value is a power of 2.
     * @param value the value to check if its power of 2.
     * @return <code>true</code> if value is power of 2,
     *         <code>false</code> otherwise.
     */
    public static boolean isPowerOf2(int value) {
        // Zero also yields true, because 0 & -1 is 0, and so does Integer.MIN_VALUE.
        return (value & (value-1)) == 0;
    }

    /**
     * Rounds up the integer <code>value</code> to the nearest multiple
     * of <code>alignment</code>.
     * @param value an integer value to round up.
     * @param alignment the aligment of the rounding.
     *        It is preferable if this value is a power of 2,
     *        but not required.
     * @return the <code>value</code> rounded up to the nearest multiple of
     *         the <code>alignment</code>.
     */
    public static int roundUp(int value, int alignment) {
        int mask = alignment - 1;
        if ((alignment & mask) == 0) { // power of 2
            // Adding mask and then clearing the low bits rounds up. For value 13 and alignment 8:
            // (13 + 7) & ~7 = 16. An alignment of 1 returns value unchanged.
            return (value + mask) & ~mask;
        }
        // Other alignments use integer division. For value 13 and alignment 6: (13 + 5) / 6 * 6 =
        // 18. The sum value + mask must fit in an int.
        return ((value + mask) / alignment) * alignment;
    }

    /**
     * Rounds up the long integer <code>value</code> to the nearest multiple
     * of <code>alignment</code>.
     * @param value a long value to round up.
     * @param alignment the aligment of the rounding.
     *        It is preferable if this value is a power of 2,
     *        but not required.
     * @return the <code>value</code> rounded up to the nearest multiple of
     *         the <code>alignment</code>.
     */
    public static long roundUp(long value, int alignment) {
        int mask = alignment - 1;
        if ((alignment & mask) == 0) { // power of 2
            // mask is an int, and ~mask widens to long with sign extension, so only the low bits
            // are cleared. For example, ~7 becomes 0xFFFFFFFFFFFFFFF8L.
            return (value + mask) & ~mask;
        }
        return ((value + mask) / alignment) * alignment;
    }

    /**
     * Returns next prime number greater then or equal to specified.
     * @param min - the minimal value of number to return.
     * @return the next prime number greater then or equal to <code>min</code>
     *         value.
     */
    public static int nextPrime(int min) {
        while (true) {
            // Every value of 2 or less, negatives included, maps to 2.
            if (min <= 2) {
                return 2;
            }
            // Trial division only needs divisors up to floor(sqrt(min)). For min 3 the bound is 1,
            // so the loop is skipped and 3 is returned.
            int n, max = (int)Math.floor(Math.sqrt(min));
            for (n = 2; n <= max; ++n) {
                if ((min % n) == 0) {
                    break;
                }
            }
            // n passes max only if no divisor was found. From 24: 24 fails on 2, 25 on 5, and so
            // on until 29 is returned.
            if (n > max) {
                return min;
            }
            // This cannot wrap, because Integer.MAX_VALUE (2^31 - 1) is prime and is returned
            // first.
            ++min;
        }
    }

    /**
     * Returns value of <code>a % b</code> using unsigned int semantics.
     * @param a the dividend
     * @param b the divisor
     * @return the result of <code>a % b</code> using unsigned int semantics.
     */
    public static int umod(int a, int b) {
        // With neither sign bit set, the signed and unsigned remainders agree.
        if ((a | b) >= 0) {
            return a % b;
        }
        // Both operands are widened to their unsigned 32-bit values, so umod(-1, 10) = 4294967295
        // % 10 = 5. The result is below the divisor, so it fits back into 32 bits. A divisor of 0
        // throws ArithmeticException on either path.
        return (int)((a & 0x00000000FFFFFFFFL) % (b & 0x00000000FFFFFFFFL));
    }

    /**
     * Treats <code>a</code> and <code>b</code> as unsigned long values
     * and compares them.
     * @param a the first long value to compare.
     * @param b the second long value to compare.
     * @return the value <code>0</code> if <code>x == y</code>; a value less
     *         than <code>0</code> if <code>x < y</code>; and a value
     *         greater than <code>0</code> if <code>x > y</code>, where
     *         <code>x</code> is unsigned long equivalent of <code>a</code>,
     *         and <code>y</code> is unsigned long equivalent of <code>b</code>.
     */
    public static int ucmp(long a, long b) {
        // The unsigned shift drops the low bit and leaves two non-negative longs that signed
        // operators compare correctly. For a = -1 and b = 1: ha = Long.MAX_VALUE and hb = 0, so a
        // is greater.
        long ha = a >>> 1, hb = b >>> 1;
        if (ha < hb) {
            return -1; // a < b
        }
        if (ha > hb) {
            return 1; // a > b
        }
        // The upper 63 bits are equal, so the low bit decides; the result is -1, 0 or 1.
        return (int)(a & 1) - (int)(b & 1);
    }

    /**
     * Parses specified string as <code>int</code> value.
     * @param s the string containing numeric decimal or hexadecimal
     *        representation of the integer value.
     * @param min the minimal value that returning value can have.
     * @param max the maximal value that returning value can have.
     * @return The integer value represented by string <code>s</code>
     *         in decimal (radix 10) or hexadecimal (radix 16) value.
     * @throws NumberFormatException If the string <code>s</code> is not a valid
     *         representation of an <code>int</code> value, or the value
     *         it represents is out of range [min, max].
     */
    public static int parseInt(String s, int min, int max)
            throws NumberFormatException {
        int i = 0, len = s.length();
        char ch = 0;
        // ch keeps the last character read, which the sign check relies on. For empty input it
        // stays 0, and the string is rejected for having no digits.
        while (i < len && Character.isWhitespace(ch = s.charAt(i))) {
            ++i;
        }
        boolean neg;
        if (ch == '-' || ch == '+') {
            neg = (ch == '-');
            // A bare sign leaves ch at 0, so no digits are found and the string is rejected.
            ch = (++i < len) ? s.charAt(i) : 0;
        } else {
            neg = false;
        }
        int radix;
        // The 0x prefix is checked after the sign, so "-0x10" parses as -16. A lone "0x" has no
        // digits and is rejected.
        if (i < len-1 && ch == '0'
                && ((ch=s.charAt(i+1)) == 'x' || ch == 'X')) {
            radix = 16;  // let's support hexadecimal numbers
            i += 2;
        } else {
            radix = 10;
        }
        boolean overflow = false;
        int digit;
        int start = i;
        int value = 0;
        while (i < len && (digit=Character.digit(s.charAt(i), radix)) != -1) {
            // The value is accumulated as a negative number because the negative range is one
            // larger, so "-2147483648" fits.
            // A value below this bound would pass Integer.MIN_VALUE on this step.
            if (value < (Integer.MIN_VALUE + digit) / radix) {
                overflow = true;
            }
            value = value*radix - digit;
            // Only a wrap-around can make the negative accumulator positive.
            if (value > 0) {
                overflow = true;
            }
            ++i;
        }
        int end = i;
        while (i < len && Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        // Trailing whitespace is allowed. Any other leftover character, as in "12a" or "1 2",
        // rejects the string.
        if (start == end || i < len) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is not a valid number", s));
        }
        // Negating restores the sign of unsigned input. -Integer.MIN_VALUE stays negative, so
        // "2147483648" is out of range while "-2147483648" is accepted.
        if (overflow || (!neg && (value=-value) < 0)
                     || value < min || value > max) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is out of range [%d, %d]", s, min, max));
        }
        return value;
    }

    /**
     * Parses specified string as <code>int</code> value, but treats it
     * as unsigned value.
     * @param s the string containing numeric decimal or hexadecimal
     *        representation of the integer value.
     * @param min the minimal value that returning value can have.
     * @param max the maximal value that returning value can have.
     * @return The integer value represented by string <code>s</code>
     *         in decimal (radix 10) or hexadecimal (radix 16) value.
     * @throws NumberFormatException If the string <code>s</code> is not a valid
     *         representation of an <code>unsigned int</code> value, or the
     *         value it represents is out of range [min, max].
     */
    public static int parseUInt(String s, int min, int max)
            throws NumberFormatException {
        int i = 0, len = s.length();
        char ch = 0;
        while (i < len && Character.isWhitespace(ch = s.charAt(i))) {
            ++i;
        }
        int radix;
        // No sign is accepted, so "-5" or "+5" yields no digits and is rejected.
        if (i < len-1 && ch == '0'
                && ((ch=s.charAt(i+1)) == 'x' || ch == 'X')) {
            radix = 16;  // let's support hexadecimal numbers
            i += 2;
        } else {
            radix = 10;
        }
        boolean overflow = false;
        int digit;
        int start = i;
        int value = 0;
        while (i < len && (digit=Character.digit(s.charAt(i), radix)) != -1) {
            if (value > (Integer.MAX_VALUE - digit) / radix) {
                overflow = true;
            }
            value = value*radix + digit;
            // A negative result is never returned, because value < 0 raises the flag. Once raised,
            // the flag stays set.
            if (value < 0 || value > max) {
                overflow = true;
            }
            ++i;
        }
        int end = i;
        while (i < len && Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        if (start == end || i < len) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is not a valid number", s));
        }
        // min is checked only after parsing. Overflow and values below min get the same message.
        if (overflow || value < min) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is out of range [%d, %d]", s, min, max));
        }
        return value;
    }

    /**
     * Parses specified string as <code>long</code> value, but treats it
     * as unsigned value.
     * @param s the string containing numeric decimal or hexadecimal
     *        representation of the integer value.
     * @param min the minimal value that returning value can have.
     * @param max the maximal value that returning value can have.
     * @return The integer value represented by string <code>s</code>
     *         in decimal (radix 10) or hexadecimal (radix 16) value.
     * @throws NumberFormatException If the string <code>s</code> is not a valid
     *         representation of an <code>unsigned int</code> value, or the
     *         value it represents is out of range [min, max].
     */
    public static long parseUInt(String s, long min, long max)
            throws NumberFormatException {
        int i = 0, len = s.length();
        char ch = 0;
        while (i < len && Character.isWhitespace(ch = s.charAt(i))) {
            ++i;
        }
        int radix;
        if (i < len-1 && ch == '0'
                && ((ch=s.charAt(i+1)) == 'x' || ch == 'X')) {
            radix = 16;  // let's support hexadecimal numbers
            i += 2;
        } else {
            radix = 10;
        }
        boolean overflow = false;
        int digit;
        int start = i;
        long value = 0;
        while (i < len && (digit=Character.digit(s.charAt(i), radix)) != -1) {
            if (value > (Long.MAX_VALUE - digit) / radix) {
                overflow = true;
            }
            value = value*radix + digit;
            // As in the int version, a negative result is never returned, so accepted values end
            // at Long.MAX_VALUE.
            if (value < 0 || value > max) {
                overflow = true;
            }
            ++i;
        }
        int end = i;
        while (i < len && Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        if (start == end || i < len) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is not a valid number", s));
        }
        if (overflow || value < min) {
            throw new NumberFormatException(
                String.format(Locale.ROOT,
                              "'%s' is out of range [%d, %d]", s, min, max));
        }
        return value;
    }

    /**
     * Converts the numeric IANA charset identifer
     * to the java.nio.charset.Charset object.
     * @param charsetId the numeric identifier of the IANA charset.
     * @return the java.nio.charset.Charset object,
     *         or <code>null</code> if its not available on the platform.
     * @throws IllegalArgumentException if <code>charsetId</code> is 0.
     */
    public static Charset charsetIdToCharset(int charsetId) {
        if (charsetId == 0) {
            throw new IllegalArgumentException("charsetId: must not be 0");
        }
        // lookup by IANA Charset ID first.
        IANACharset iana = IANACharset.forMIBenum(charsetId);
        // The registry lookup wins. The 8859 cases below are reached only for ids it does not
        // know.
        if (iana != null) {
            return iana.getJavaCharset();
        }
        // ISO/IEC 8859-X charsets not found in the IANA list are
        // identified as 885900 + X.
        switch (charsetId) {
            case 885901:
                return StandardCharsets.ISO_8859_1;
            case 885902:
                return Charset.forName("ISO-8859-2");
            case 885903:
                return Charset.forName("ISO-8859-3");
            case 885904:
                return Charset.forName("ISO-8859-4");
            case 885905:
                return Charset.forName("ISO-8859-5");
            case 885906:
                return Charset.forName("ISO-8859-6");
            case 885907:
                return Charset.forName("ISO-8859-7");
            case 885908:
                return Charset.forName("ISO-8859-8");
            case 885909:
                return Charset.forName("ISO-8859-9");
            case 885910:
                return Charset.isSupported("ISO-8859-10") ? Charset.forName("ISO-8859-10") : null;
            case 885913:
                return Charset.forName("ISO-8859-13");
            case 885914:
                return Charset.isSupported("ISO-8859-14") ? Charset.forName("ISO-8859-14") : null;
            case 885915:
                return Charset.forName("ISO-8859-15");
            // Ids 885911 and 885912 have no case and, like any other unlisted id, give null.
            default:
                break;
        }
        return null; // nothing found
    }

    /**
     * Converts java.nio.charset.Charset to numeric IANA charset identifier.
     * @param cs the charset to be converted to numeric IANA identifier.
     * @return the numerical identifier of the IANA charset for
     *         a given java.nio.charset.Charset, or <code>3</code> (the ASCII)
     *         if correspondence for <code>cs</code> was not found.
     */
    public static int charsetToCharsetId(Charset cs) {
        IANACharset iana = IANACharset.forName(cs.name());
        // The lookup goes by the canonical name. A miss maps to 3, not null, so a caller cannot
        // tell it from a real match on 3.
        return (iana != null) ? iana.getMIBenum() : 3;
    }
}
