/*
 * A calculation line holding a subtotal, with its subtotal type and margin flag; each adjustment
 * is paired with an editability query, and both adjustments declare ReadOnlyPropertyException,
 * ArgumentException and ValidationException.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Value;

public interface ISubtotal extends ICalculationLine {

    /**
     * Zwischensummenschl&uuml;ssel dieser Zwischensumme.
     */
    ISubtotalType getSubtotalType();

    boolean isMargin();

    boolean isAmountEditable();

    /**
     * Takes a Value that may be relative or monetary, whereas adjustValue accepts Money only.
     */
    void adjustAmount(Value relOrMonetaryValue)
        throws ReadOnlyPropertyException, ArgumentException, ValidationException;

    boolean isValueEditable();

    void adjustValue(Money monetaryValue)
        throws ReadOnlyPropertyException, ArgumentException, ValidationException;
}
