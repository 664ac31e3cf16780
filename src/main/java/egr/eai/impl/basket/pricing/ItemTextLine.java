package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ValidationException;
import egr.generic.DependencyStack;

/**
 * Implementation of item-level text lines.
 */
final class ItemTextLine extends ItemCalculationLine
{
	/**
	 * @param calculation the calculation to which this object will belong
	 * @param pricingProcedureLine the underlying pricing procedure line
	 */
	ItemTextLine(ItemCalculation calculation, PricingProcedureLine pricingProcedureLine)
	{
		super(calculation, pricingProcedureLine, pricingProcedureLine.getKey());
	}

	@Override
	protected String getElementTag()
	{
		return "itemTextLine";
	}

	@Override
	protected void addInvalidDependees(DependencyStack<CalculationNode> newDependees)
	{
		super.addInvalidDependees(newDependees);
		// The only dependence of a text line is its parent line.
		addParentLineIfInvalid(newDependees);
	}

	@Override
	protected void doValidate() throws ValidationException
	{
		// A text line passes the running value through unchanged, so it never alters later values.
		setOutgoingValue(getIncomingValue(true));
	}
}
