/*
 * Checks Decimal128 on hand-worked values: its BID bit layout, and half-even rounding applied once
 * at the 34-digit limit and at the exponent bounds. It also covers remainder against modulo and
 * conversions to and from Decimal64 and double. The last test covers Decimal64 paths whose
 * intermediate results need more than 64 bits.
 */
package egr.epr.ieee754;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Decimal128 (BID encoding) and the multi-precision arithmetic under Decimal64, on values worked
 * by hand.
 */
class Decimal128Test {
    private static Decimal128 d(String s) {
        return Decimal128.parse(s);
    }

    @Test
    void bidEncoding() {
        // 1: biased exponent 6176 = 0x1820 at bit 49 of the high word, coefficient 1.
        assertArrayEquals(new long[] { 0x3040000000000000L, 1L }, d("1").getBits());
        // -7.50: sign, exponent -2 + 6176 = 0x181E, coefficient 750 = 0x2EE.
        assertArrayEquals(new long[] { 0xB03C000000000000L, 0x2EEL }, d("-7.50").getBits());
        assertEquals("-7.50", Decimal128.bitsToDecimal128(0xB03C000000000000L, 0x2EEL).toPlainString());
        // A coefficient above 10^34 - 1 is noncanonical and reads as zero.
        Decimal128 nc = Decimal128.bitsToDecimal128(0x3041ED09BEAD87C0L, 0x378D8E6400000000L);
        assertTrue(nc.isZero() && !nc.isCanonical());
    }

    @Test
    void arithmeticRoundsOnceHalfEven() {
        // Addition keeps the smaller exponent: 1.10 and 2.205 align at exponent -3, giving
        // 3305E-3.
        assertEquals("3.305", d("1.10").add(d("2.205")).toPlainString());
        // Multiplication adds the exponents: 110 * 2205 = 242550 at exponent -2 + -3 = -5.
        assertEquals("2.42550", d("1.10").multiply(d("2.205")).toPlainString());
        assertEquals("0.3333333333333333333333333333333333", Decimal128.ONE.divide(Decimal128.valueOf(3)).toPlainString());
        // 34 nines plus one carries into a 35th digit: 1000...0 (34 digits) at exponent 1.
        Decimal128 sum = d("9999999999999999999999999999999999").add(Decimal128.ONE);
        assertEquals(1, sum.quantexp());
        assertEquals("1.000000000000000000000000000000000E34", sum.toString());
        // Ties at the 35th digit go to the even neighbour.
        assertEquals(d("1000000000000000000000000000000002E1"), d("10000000000000000000000000000000025"));
        assertEquals(d("1000000000000000000000000000000004E1"), d("10000000000000000000000000000000035"));
        // Below the smallest quantum, 0.5E-6176 rounds to 0 and 1.5E-6176 to 2E-6176.
        assertTrue(d("1E-6176").divide(Decimal128.valueOf(2)).isZero());
        assertEquals(d("2E-6176"), d("3E-6176").divide(Decimal128.valueOf(2)));
        assertTrue(Decimal128.MAX_VALUE.nextUp().isInfinite());
        // Overflow gives infinity rather than clamping at MAX_VALUE.
        assertTrue(Decimal128.MAX_VALUE.add(Decimal128.MAX_VALUE).isInfinite());
        // Remainders: 2.5 - 2 * 1 = 0.5; 3.5 - 4 * 1 = -0.5; -7 mod 3 = -1.
        assertEquals(d("0.5"), d("2.5").remainder(Decimal128.ONE));
        // remainder takes the nearest integer quotient with ties to even, 2 for 2.5 and 4 for 3.5.
        // modulo instead truncates -7 / 3 to -2, leaving -7 + 6.
        assertEquals(d("-0.5"), d("3.5").remainder(Decimal128.ONE));
        assertEquals(d("-1"), d("-7").modulo(Decimal128.valueOf(3)));
        assertTrue(Decimal128.ONE.divide(Decimal128.ZERO).isInfinite());
        assertTrue(Decimal128.ZERO.divide(Decimal128.ZERO).isNaN());
    }

    @Test
    void conversions() {
        assertEquals(d("1.25"), new Decimal128(Decimal64.parse("1.25")));
        assertEquals(Decimal64.parse("0.3333333333333333"), Decimal128.ONE.divide(Decimal128.valueOf(3)).decimal64Value());
        // valueOf(double) yields plain 0.1, not the 34-digit rounding of the double's exact binary
        // value, which would differ from 0.1.
        assertEquals(d("0.1"), Decimal128.valueOf(0.1));
        // Decimal64 arithmetic with a Decimal128 operand gives a result equal to the Decimal128
        // sum.
        assertEquals(d("1.75"), Decimal64.parse("1.5").add(d("0.25")));
        assertEquals(0.1, d("0.1").doubleValue());
        // normalize strips trailing zeros: coefficient 100 at exponent 0 becomes 1 at exponent 2.
        assertEquals(d("1E2"), d("100").normalize(Integer.MAX_VALUE));
    }

    @Test
    void decimal64MultiPrecisionPaths() {
        // (10^16 - 1)^2 = 10^32 - 2 * 10^16 + 1, which rounds down to 9999999999999998E16.
        Decimal64 n = Decimal64.parse("9999999999999999");
        // The 32-digit square splits as 9999999999999998 and 0000000000000001. The dropped part is
        // under half, so the result truncates at exponent 16.
        assertEquals(Decimal64.parse("9999999999999998E16"), n.multiply(n));
        // 21 digits parse to 16, rounding 1234567890123456|78901 up.
        assertEquals(Decimal64.parse("1234567890123457E5"), Decimal64.parse("123456789012345678901"));
        assertEquals(1e300, Decimal64.parse("1E300").doubleValue());
        assertEquals(Decimal64.parse("0.3333333333333333"), Decimal64.ONE.divide(Decimal64.valueOf(3)));
    }
}
