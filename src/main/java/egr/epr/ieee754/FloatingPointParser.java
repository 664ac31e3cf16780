/*
 * Parses a numeric literal from a CharacterIterator into a sign, radix, multi-word integer
 * coefficient, rounding information and exponent, kept in fields that the getters return after
 * parse. It skips whitespace and an optional sign, then reads either an infinity or NaN word, or a
 * decimal or 0x-prefixed hexadecimal significand followed by its exponent. Each parse overwrites
 * the fields, and a ParseException can leave them partly updated.
 */
package egr.epr.ieee754;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.Arrays;

final
class FloatingPointParser {
    private final int m_maxDecDigits;
    private final int m_maxHexDigits;

    private boolean m_neg;
    /**
     * 0 for infinity and NaN, 10 for decimal input, and 2 for hexadecimal input, whose exponent
     * then counts powers of two.
     */
    private int m_radix;
    /**
     * Coefficient words built through shiftDigitsLeft and add; null for infinity and NaN.
     */
    private int[] m_coeff;
    /**
     * Summarizes digits past the limit: the first dropped digit gives 0 for zero, 1 below half, 2
     * exactly half and 3 above half; later nonzero digits set bit 0, so half followed by more
     * becomes 3.
     */
    private int m_rndInfo;
    private int m_exp;

    FloatingPointParser(int maxDecDigits, int maxHexDigits) {
        assert maxDecDigits > 0 && maxDecDigits >= 0;

        m_maxDecDigits = maxDecDigits;
        m_maxHexDigits = maxHexDigits;
    }

    void parse(CharacterIterator it) throws ParseException {
        char c = it.current();
        while (Character.isWhitespace(c)) {
            c = it.next();
        }

        if (c == '-' || c == '+') {
            m_neg = c == '-';
            c = it.next();
        } else {
            m_neg = false;
        }

        if (c == 'I' || c == 'i') {
            parseInfinity(it);
            return;
        } else if (c == 'N' || c == 'n') {
            parseNaN(it);
            return;
        }

        c = parseRadix(it, c);
        c = parseCoefficient(it, c);

        // A hexadecimal significand requires a p exponent, but the decimal e exponent is optional,
        // and without it the exponent from parseCoefficient stands.
        boolean rexp;
        if (m_radix == 10) {
            rexp = c == 'e' || c == 'E';
        } else {
            assert m_radix == 2;

            if (c != 'p' && c != 'P') {
                throw new ParseException("exponent expected after " +
                                         "hexadecimal significand",
                                         it.getIndex());
            }
            rexp = true;
        }

        if (rexp) {
            parseExponent(it, it.next());
        }
    }

    boolean isNegative() {
        return m_neg;
    }

    int getRadix() {
        return m_radix;
    }

    int[] getCoefficient() {
        return m_coeff;
    }

    int getRoundingInfo() {
        return m_rndInfo;
    }

    int getExponent() {
        return m_exp;
    }

    private void parseInfinity(CharacterIterator it) throws ParseException {
        // Accepts inf or infinity in any case, 3 being the shortest match; radix 0 with exponent
        // Integer.MAX_VALUE marks infinity, while NaN keeps exponent 0.
        consume(it, "infinity", 3);
        m_radix = 0;
        m_exp = Integer.MAX_VALUE;
        m_coeff = null;
        m_rndInfo = 0;
    }

    private void parseNaN(CharacterIterator it) throws ParseException {
        consume(it, "nan", -1);
        m_radix = 0;
        m_exp = 0;
        m_coeff = null;
        m_rndInfo = 0;
    }

    private char parseRadix(CharacterIterator it, char c) {
        // A leading 0 is probed for an x only when hexadecimal input is enabled; without an x the
        // iterator steps back so the 0 is read as a digit.
        if (m_maxHexDigits != 0 && c == '0') {
            c = it.next();
            if (c == 'x' || c == 'X') {
                m_radix = 2;
                return it.next();
            }

            m_radix = 10;
            return it.previous();
        }

        m_radix = 10;
        return c;
    }

    private char parseCoefficient(CharacterIterator it, char c) throws ParseException {
        boolean dec = m_radix == 10;
        int maxDigits = dec ? m_maxDecDigits : m_maxHexDigits;

        int[] coeff = new int[1];

        boolean digitSeq = false, passedPoint = false;

        int numDigits = 0, fracDigits = 0;
        int rndInfo = 0;

        int chunk = 0, chunkDigits = 0;

        int d;
        while ((d = digit(c)) >= 0 || (!passedPoint && c == '.')) {
            if (c == '.') {
                passedPoint = true;
            } else {
                digitSeq = true;
                if (passedPoint) {
                    ++fracDigits;
                }

                // Leading zeros use no digit slots, but zeros after the point still count in
                // fracDigits: 0.05 gives coefficient 5, fracDigits 2 and exponent -2.
                if (d != 0 || numDigits != 0) {
                    if (++numDigits > maxDigits) {
                        // With maxDigits 3, input 12375 keeps 123; the dropped 7 gives 3, the
                        // following 5 sets bit 0, and the exponent becomes 5 - 3 = 2.
                        if (numDigits == maxDigits + 1) {
                            int half = dec ? 5 : 8;
                            rndInfo = d < half ? d == 0 ? 0 : 1 :
                                                 d == half ? 2 : 3;
                        } else if (d != 0) {
                            rndInfo |= 0x1;
                        }
                    } else {
                        // Digits are packed eight per chunk, so the coefficient is shifted and
                        // added once per eight digits; eight digits fit in 32 bits in either
                        // radix.
                        if (chunkDigits == 8) {
                            coeff = add(shiftDigitsLeft(coeff, 8), chunk);

                            chunk = 0;
                            chunkDigits = 0;
                        }

                        chunk = (dec ? (chunk << 3) + (chunk << 1) :
                                       (chunk << 4)) + d;
                        ++chunkDigits;
                    }
                }
            }

            c = it.next();
        }

        if (!digitSeq) {
            throw new ParseException("decimal digit expected", it.getIndex());
        }

        if (chunkDigits != 0) {
            coeff = add(shiftDigitsLeft(coeff, chunkDigits), chunk);
        }

        m_coeff = coeff;
        m_rndInfo = rndInfo;

        // Dropped digits raise the exponent and fraction digits lower it; each hexadecimal digit
        // is four bits, hence the shift by 2.
        int exp = Math.max(numDigits - maxDigits, 0) - fracDigits;
        m_exp = dec ? exp : exp << 2;

        return c;
    }

    private char parseExponent(CharacterIterator it, char c) throws ParseException {
        boolean exp_neg = false;
        if (c == '-' || c == '+') {
            exp_neg = c == '-';
            c = it.next();
        }

        if (c < '0' || c > '9') {
            throw new ParseException("exponent digit expected", it.getIndex());
        }

        boolean overflow = false;
        int exp = c - '0';
        while ((c = it.next()) >= '0' && c <= '9') {
            exp = (exp << 3) + (exp << 1) + (c - '0');

            if (exp > Short.MAX_VALUE) {
                overflow = true;
            }
        }

        // Beyond Short.MAX_VALUE the exponent saturates; otherwise it adjusts the one from
        // parseCoefficient, e.g. 1.5e3 gives -1 + 3 = 2 with coefficient 15.
        if (overflow) {
            m_exp = exp_neg ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        } else {
            m_exp += exp_neg ? -exp : exp;
        }

        return c;
    }

    private int digit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }

        if (m_radix == 2) {
            if (c >= 'A' && c <= 'F') {
                return 10 + (c - 'A');
            } else if (c >= 'a' && c <= 'f') {
                return 10 + (c - 'a');
            }
        }

        return -1;
    }

    private int[] shiftDigitsLeft(int[] qw, int numDigits) {
        if (m_radix == 2) {
            // Shifts by four bits per digit; rlen rounds the new bit length up to whole 32-bit
            // words, and the array is reused when it is already long enough.
            int qlen = MPU.bitLength(qw) + (numDigits << 2);
            int rlen = qlen + Integer.SIZE - 1 >>> 5;

            int[] rw = rlen > qw.length ? new int[rlen] : qw;
            MPU.shiftLeft(rw, qw, numDigits << 2);

            return rw;
        }

        // Decimal
        while (numDigits > 0) {
            // Multiplies by 10^numDigits in steps of at most eight digits, e.g. 10 digits as 10^8
            // then 100; each nonzero returned word is appended to the array.
            int w;
            if (numDigits == 1) {
                w = MPU.multiplyBy10(qw);
            } else if (numDigits == 2) {
                w = MPU.multiplyBy100(qw);
            } else if (numDigits < 8) {
                w = MPU.multiply(qw, s_ipow10[numDigits]);
            } else {
                w = MPU.multiply(qw, 100000000);
            }

            if (w != 0) {
                int oldLen = qw.length;
                qw = Arrays.copyOf(qw, oldLen + 1);
                qw[oldLen] = w;
            }

            numDigits -= 8;
        }

        return qw;
    }

    private
    static int[] add(int[] qw, int value) {
        int w = MPU.add(qw, value);
        if (w != 0) {
            int oldLen = qw.length;
            qw = Arrays.copyOf(qw, oldLen + 1);
            qw[oldLen] = w;
        }

        return qw;
    }

    private
    static void consume(CharacterIterator it, String expected, int minMatch) throws ParseException {
        int index = it.getIndex();

        int n = 0, numChars = expected.length();
        char c = it.current();
        while (n < numChars && Character.toLowerCase(c) == expected.charAt(n)) {
            ++n;
            c = it.next();
        }

        // Either the whole word or exactly minMatch characters must match, followed by a
        // non-identifier character, so infinit and nanx fail; a minMatch of -1 therefore demands
        // the whole word.
        if ((n == numChars || n == minMatch) && !Character.isUnicodeIdentifierPart(c)) {
            return;
        }

        throw new ParseException('\'' + expected + "' expected", index);
    }

    //region Constants

    private static final int[] s_ipow10 = new int[] {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
    };

    //endregion Constants
}
