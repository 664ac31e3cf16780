package egr.eai.impl.basket.pricing;

/**
 * This class represents a very simple pricing procedure line.
 */
final class ItemBreakLine
extends ItemCalculationLine
{
	ItemBreakLine(ItemCalculation itemCalculation, PricingProcedureLine procLine)
	{
		super(itemCalculation, procLine, procLine.getKey());
	}
	
	
	/**
	 * Nothing to validate. The line's key is always the procedure line's own key.
	 */
	@Override
	protected void doValidate()
	{
	}
	
	
	@Override
	protected String getElementTag()
	{
		return	"itemBreakLine";
	}
	
	
}
