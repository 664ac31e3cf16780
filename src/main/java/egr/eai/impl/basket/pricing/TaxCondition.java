/*
 * An ItemCondition typed as ITaxCondition that adds no state or behaviour of its own.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ITaxCondition;
import egr.eai.basket.pricing.LineKey;

final class TaxCondition extends ItemCondition implements ITaxCondition {
    TaxCondition(ItemCalculation itemCalculation, PricingProcedureLine line, LineKey key) {
        super(itemCalculation, line, key);
    }
}
