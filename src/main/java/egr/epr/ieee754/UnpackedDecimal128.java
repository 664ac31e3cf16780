/*
 * Unpacks the two 64-bit halves of a decimal128 value into a flag byte, an exponent field and a
 * two-long coefficient, flagging noncanonical encodings instead of rejecting them. canonicalize
 * rewrites flagged fields into canonical form, encode packs the fields back into a Decimal128, and
 * coeff gives the coefficient as four 32-bit words, least significant first.
 */
package egr.epr.ieee754;

final
class UnpackedDecimal128 {
    // Flags: 0x80 negative, 0x04 NaN, 0x02 infinity, 0x01 noncanonical
    byte clazz;
    short qexp;
    long coeff_hi;
    long coeff_lo;

    UnpackedDecimal128(long hi, long lo) {
        int hword = (int)(hi >> 32);
        long coeff;
        if (hword < 0) {
            // A set sign bit makes hword negative; -128 is the 0x80 flag as a signed byte.
            clazz = -128;
        }
        if ((hword & 0x60000000) != 0x60000000) {
            // Finite number, small coefficient form
            qexp = (short)(((hword >> 17) & 0x3fff) - 6176);
            coeff = hi & 0x1ffffffffffffL;
            if (Decimal128.isGreaterCmax(coeff, lo)) {
                clazz |= 1;
            }
        } else if ((hword & 0x18000000) != 0x18000000) {
            // Finite number, large coefficient form: always beyond the maximum coefficient
            qexp = (short)(((hword >> 15) & 0x3fff) - 6176);
            coeff = hi & 0x7fffffffffffL | 0x2000000000000L;
            clazz |= 1;
        } else {
            qexp = (short)((hword >>> 14) & 0xfff);
            coeff = hi & 0x3fffffffffffL;

            if ((hword & 0x4000000) == 0) {
                // Infinity
                clazz |= 2;
                if ((coeff & 0x3ffffffffffffffL | lo) != 0) {
                    clazz |= 1;
                }
            } else {
                // NaN
                clazz |= 4;
                // A NaN is noncanonical when any of the low 11 bits of its 12-bit field are set or
                // its payload exceeds the limit in Tmax_hi and Tmax_lo.
                if ((qexp & 0x07ff) != 0 ||
                    coeff > Tmax_hi ||
                    (coeff == Tmax_hi && MPU.greaterThan(lo, Tmax_lo))) {
                    clazz |= 1;
                }
            }
        }

        coeff_hi = coeff;
        coeff_lo = lo;
    }

    /**
     * Returns false when already canonical; otherwise finite values get a zero coefficient,
     * infinities a zero exponent and coefficient, and NaNs keep only bit 0x800 of the field, with
     * a payload over the limit zeroed.
     */
    boolean canonicalize() {
        if ((clazz & 1) == 0) {
            return false;
        }

        if ((clazz & 6) == 0) {
            coeff_hi = 0;
            coeff_lo = 0;
        } else {
            if ((clazz & 2) != 0) {
                qexp = 0;
                coeff_hi = 0;
                coeff_lo = 0;
            } else {
                qexp &= 0x800;
                if (coeff_hi > Tmax_hi || (coeff_hi == Tmax_hi && MPU.greaterThan(coeff_lo, Tmax_lo))) {
                    coeff_hi = 0;
                    coeff_lo = 0;
                }
            }
        }

        clazz &= ~1;
        return true;
    }

    Decimal128 encode() {
        byte clazz = this.clazz;

        assert coeff_hi >= 0;
        // The byte flag sign-extends, so -128 ANDed with Long.MIN_VALUE keeps only bit 63 as the
        // sign.
        long t = clazz & Long.MIN_VALUE | coeff_hi;
        long hi;
        if ((clazz & 6) != 0) {
            assert (qexp & ~0xfff) == 0;
            assert (t & 0x7fffc00000000000L /* 0x7fffc << 44 */) == 0;

            hi = t |
                 ((clazz & 2) != 0 ? 0x7800000000000000L : 0x7C00000000000000L) |
                 (long)qexp << 46;
        } else {
            assert (qexp + 6176 & ~0x3fff) == 0;
            assert (qexp + 6176 & 0x3000) != 0x3000;

            if ((t & 0x7ffe000000000000L) == 0) {
                hi = t | (long)(qexp + 6176) << 49;
            } else {
                assert (t & 0x7fff800000000000L) == 0x2000000000000L;

                // Coefficients wider than 49 bits use the large form: bits 47 to 49 are cleared,
                // and the 11 prefix plus the biased exponent at bit 47 take their place.
                hi = (t & ~0x3800000000000L) |
                     (0x6000000000000000L | ((long)(qexp + 6176) << 47));
            }
        }

        return new Decimal128(hi, coeff_lo);
    }

    int[] coeff() {
        return new int[] {
            (int)coeff_lo, (int)(coeff_lo >> 32),
            (int)coeff_hi, (int)(coeff_hi >> 32),
        };
    }

    //region Constants

    private static final long Tmax_hi = 0x0000314dc6448d93L;
    private static final long Tmax_lo = 4089650035136921599L;

    //endregion Constants
}
