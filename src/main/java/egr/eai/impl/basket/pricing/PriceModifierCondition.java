/*
 * Price-modifier item condition with no behaviour of its own; its constructor passes everything to
 * ItemCondition.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IPriceModifierCondition;
import egr.eai.basket.pricing.LineKey;

final class PriceModifierCondition
extends ItemCondition
implements IPriceModifierCondition
{
	PriceModifierCondition(ItemCalculation calc, PricingProcedureLine line, LineKey lineKey)
	{
		super(calc, line, lineKey);
	}
}
