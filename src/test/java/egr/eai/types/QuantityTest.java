/*
 * Converts 10 troy ounces to kilograms: 10 × 0.0311034768 kg = 0.311034768, which the expected
 * text shows as 0.3110348. stripTrailingZeros and toPlainString make the text independent of the
 * Decimal64 scale before the unit is appended.
 */
package egr.eai.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.epr.ieee754.Decimal64;

import org.junit.jupiter.api.Test;

class QuantityTest {

    /** A troy ounce is 31.1034768 g; the conversion table holds it to seven digits. */
    @Test
    void troyOuncesConvertToKilograms() {
        Quantity ounces = new Quantity(Decimal64.valueOf(10), UnitOfMeasure.getInstance("APZ"));
        Quantity kilograms = ounces.convertTo(UnitOfMeasure.KGM);
        assertEquals("0.3110348 KGM", kilograms.getValue().bigDecimalValue().stripTrailingZeros().toPlainString()
            + " " + kilograms.getUnit());
    }
}
