/*
 * Checks PropValue equality, hashing and the three-way compare with its validity flag, for
 * case-insensitive strings, Decimal64 numbers and UNDEFINED.
 */
package egr.eai.impl.product.ocd;

import egr.epr.ieee754.Decimal64;
import egr.generic.BooleanHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The comparisons that relation conditions such as {@code W > 80} and {@code C = 'OAK'} rest on. */
class PropValueTest {

    private static PropValue number(String value) {
        return PropValue.valueOf(Decimal64.parse(value));
    }

    @Test
    void stringsIgnoreCaseWhenEitherSideDoes() {
        // The boolean asks for case to be ignored, and one side asking is enough for "Oak" to
        // equal "OAK". The equal hash codes keep hashed lookups in line with that. With both flags
        // false, case counts.
        PropValue oak = PropValue.valueOf("Oak", true);
        assertEquals(oak, PropValue.valueOf("OAK", false));
        assertEquals(oak.hashCode(), PropValue.valueOf("OAK", false).hashCode());
        assertNotEquals(PropValue.valueOf("Oak", false), PropValue.valueOf("OAK", false));
    }

    @Test
    void numbersCompareByValue() {
        // Decimal values are equal regardless of scale, so 1.5 equals 1.50.
        assertEquals(number("1.5"), number("1.50"));
        BooleanHolder valid = new BooleanHolder();
        assertTrue(number("80").compare(number("120"), valid) < 0);
        assertTrue(valid.value);
    }

    @Test
    void valuesOfOtherKindsOrUndefinedAreNoValidPair() {
        // The holder starts true so the assertion shows that compare itself cleared it for a
        // number paired with a string.
        BooleanHolder valid = new BooleanHolder(true);
        number("1").compare(PropValue.valueOf("1", false), valid);
        assertFalse(valid.value);

        valid.value = true;
        // A number still ranks above UNDEFINED, but the pair is flagged invalid. Callers must
        // check the flag, not only the sign.
        assertTrue(number("1").compare(PropValue.UNDEFINED, valid) > 0);
        assertFalse(valid.value);
    }
}
