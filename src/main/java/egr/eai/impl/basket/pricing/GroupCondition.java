/*
 * Represents a condition line of a group calculation, built over the group's document calculation.
 * It changes how an item's description is chosen and how an aggregated condition amount is
 * expressed. If the group flag that matches the condition kind (header or item) asks for an amount
 * per sales unit, computeAggrCondData first tries checkCommonCondAmount. That method accepts the
 * inherited aggregation only when the counts of item conditions and item calculations match and
 * the calculation rule passes its rule-specific check. Otherwise the aggregated amount is divided
 * by the group quantity. Without that flag the inherited result is used.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.GroupingMode;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.TrStrSet;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.UUID;

final class GroupCondition
extends ItemGroupCondition
{
	private final GroupCalculation	m_groupCalc;
	
	
	GroupCondition(GroupCalculation groupCalc, PricingProcedureLine pricingProcedureLine, LineKey lineKey)
	{
		super(groupCalc.getDocumentCalculation(), pricingProcedureLine, lineKey);
		m_groupCalc = groupCalc;
	}
	
	
	@Override
	public GroupCalculation getCalculation()
	{
		return m_groupCalc;
	}
	
	
	@Override
	protected boolean mustMergeDisplayNames()
	{
		// Display names are merged for every grouping mode except EqualItems.
		return m_groupCalc.getGroupingMode() != GroupingMode.EqualItems;
	}
	
	
	@Override
	protected TrStrSet getItemDescription(ItemCondition itemCond)
	{
		TrStrSet	itemDesc		= itemCond.getItemDescription();
		GroupCalculation groupCalc	= m_groupCalc;
		
		// With this flag, the main article's description for the same line key comes first and
		// this item's description is merged into it. If there is no main item, no main
		// calculation, no matching condition or an empty main description, the item's own
		// description is returned.
		if (groupCalc.getFlags().test(GroupCalculationFlag.PreferMainArticleCondDescription)) {
			UUID	calcIdentifier	= itemCond.getCalculation().getIdentifier();
			
			try {
				UUID		mainArtCalcId	= groupCalc.getMainItemId(calcIdentifier);
				
				if (!egr.generic.Util.gIsNilUUID(mainArtCalcId)) {
					ItemCalculation	calc	= groupCalc.getItemCalculation(mainArtCalcId);
					
					if (calc != null)
					{
						/**
						 * Normally there should exist a condition, but if no condition has been
						 * implemented this leads to no operation.
						 */
						if (calc._getLine(getLineKey()) instanceof ItemCondition mainArtCond) {
							TrStrSet	mainArtItemDesc	= mainArtCond.getItemDescription();
							
							/**
							 * If the description of the main article is empty, then nothing is done.
							 */
							if (!mainArtItemDesc.isEmpty()) {
								mainArtItemDesc.merge(itemDesc);
								itemDesc	= mainArtItemDesc;
							}
						}
					}
				}
			} catch (InconsistentStateException e) {
				// An inconsistent state while resolving the main item is only logged at debug
				// level, and the item's own description is still returned.
				log().debug(e);
			}
		}
		return itemDesc;
	}
	
	
	@Override
	protected AggrCondData computeAggrCondData(Money aggrAmountPerUnit)
	throws ItemDataAccessException
	{
		AggrCondData	data;
		GroupCalculation groupCalc	= m_groupCalc;
		
		if (!computeAmountPerSalesUnit(groupCalc)) {
			// Without the per-sales-unit flag the inherited aggregation is used. For any grouping
			// mode other than EqualItems its quantity relation is then replaced by
			// Quantity.INVALID.
			data	= super.computeAggrCondData(aggrAmountPerUnit);
			if (groupCalc.getGroupingMode() != GroupingMode.EqualItems)
				data.qtyRel	= Quantity.INVALID;
		} else {
			// A null result means no common amount could be taken over, so a fresh per-group-unit
			// amount is built instead.
			if ((data= checkCommonCondAmount(aggrAmountPerUnit)) == null) {
				data= new AggrCondData();
				
				Decimal64	groupAmount	= groupCalc.getQuantity();
				
				// A zero, subnormal or non-finite group quantity skips the division and leaves
				// data with its default fields. For example, an aggregated 30.00 over a group
				// quantity of 4 gives 7.50, recorded with rule Quantity and the group's sales unit
				// size as the relation.
				if (groupAmount.isNormal()) {
					Money	aggrAmountPerGroup	= aggrAmountPerUnit.divide(groupAmount);
					
					// Every rounding rule other than NoRounding leads to round-to-nearest here,
					// whatever the condition type's own rule is.
					if (getConditionType().getRoundingRule() != RoundingRule.NoRounding) {
						aggrAmountPerGroup	= getDocumentCalculation().roundValue(
															aggrAmountPerGroup, RoundingRule.RoundToNearest);
					}
					if (aggrAmountPerGroup.isFiniteNonNull()) {
						data.calcRule	= CalculationRule.Quantity;
						data.amount		= aggrAmountPerGroup;
						data.qtyRel		= groupCalc.getSalesUnitSize();
					}
				}
			}
		}
		return data;
	}
	
	
	private boolean computeAmountPerSalesUnit(GroupCalculation groupCalc)
	{
		// Header conditions test HeaderCondAmountPerUnit and all other conditions test
		// ItemCondAmountPerUnit.
		return groupCalc.getGroupCalculationFlags().test(
					getConditionType().isHeaderCondition() ? GroupCalculationFlag.HeaderCondAmountPerUnit
															: GroupCalculationFlag.ItemCondAmountPerUnit);
	}
	
	
	private AggrCondData checkCommonCondAmount(Money totalConditionAmount)
	throws ItemDataAccessException
	{
		Collection		groupItemCondColl	= getItemConditions();
		
		// A common amount is only considered when the number of item conditions equals the number
		// of the group's item calculations.
		if (groupItemCondColl.size() != getCalculation().getItemCalculations().size())
			return	null;
		
		AggrCondData	data	= computeAggrCondData(totalConditionAmount, true);
		
		if (data == null)
			return	null;
		if (data.calcRule == CalculationRule.Invalid)
			return	null;
		
		Value value	= data.amount;
		
		if (value == null || value.isInvalid())
			return	null;
		
		Quantity	qtyRel	= data.qtyRel;
		
		// Rules that need a quantity relation are rejected when the relation is invalid.
		if (data.calcRule.needsQuantityRelation() && qtyRel.isInvalid())
			return	null;
		
		boolean	isOk;
		GroupingMode groupingMode	= getCalculation().getGroupingMode();
		
		switch (data.calcRule) {
		
		case Percent:
			isOk= isValidCommonPercentage(groupingMode);
			break;
			
		case FixedAmount:
			// A fixed amount is only taken over when exactly one item condition exists.
			isOk= groupItemCondColl.size() == 1;
			break;
			
		case Quantity:
			isOk= isValidCommonQuantityAmount(groupingMode);
			break;
			
		case GrossWeight:
		case NetWeight:
		case Volume:
			isOk= true;
			break;
			
		case Rounding:
			isOk= true;
			break;
			
		default:
			isOk= false;
			break;
		}
		
        return isOk ? data : null;
	}
	
		
	private boolean isValidCommonPercentage(GroupingMode groupingMode)
	{
		PricingProcedureLine	pricingProcLine	= getPricingProcedureLine();
		
		// Lines with a reference value, and lines outside a manual condition level, pass without
		// any scan.
		if (pricingProcLine.hasReferenceValue())
			return	true;
		if (!pricingProcLine.getLevel().isManualConditionLevel())
			return	true;
		
		LineKey	lineKey	= getLineKey();
		
		LevelRange	levelRange	= new LevelRange(lineKey.getLevel());
		
		for (ItemCalculation itemCalc : getCalculation().getItemCalculations()) {
			boolean		foundEqualLine	= false;
			
			// In each item calculation, a valid condition with a higher key before the equal line,
			// or one with a lower key after it, fails the check.
			for (ItemCalculationLine itemCalcLine : itemCalc.getLineRangeIterable(levelRange)) {
				assert itemCalcLine instanceof ItemCondition;
				
				if (itemCalcLine instanceof ItemCondition) {
					ItemCondition	itemCond	= (ItemCondition)itemCalcLine;
					
					if (itemCond.hasValidData()) {
						LineKey	condLineKey	= itemCond.getLineKey();
						int		lineCmp		= condLineKey.compareTo(lineKey);
						
						if (lineCmp == 0) {
							foundEqualLine	= true;
						} else if (foundEqualLine != (lineCmp > 0)) {
							return	false;
						}
					}
				}
			}
			// For EqualItems only the first item calculation is examined.
			if (groupingMode == GroupingMode.EqualItems)
				return	true;
		}
		return	true;
	}
	
		
	private boolean isValidCommonQuantityAmount(GroupingMode groupingMode)
	{
		// A common quantity amount is accepted only for the EqualItems and Default grouping modes.
		if (groupingMode == GroupingMode.EqualItems || groupingMode == GroupingMode.Default)
			return	true;
		
		return	false;
	}
	
	
}
