package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.IPriceCondition;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.UndefinedOperationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.types.Money;

/**
 * Passes its value through unchanged; removing or invalidating it invalidates the preceding
 * conditions.
 */
final class PriceCondition
extends ItemCondition
implements IPriceCondition
{
	PriceCondition(ItemCalculation calc, PricingProcedureLine line, LineKey lineKey)
	{
		super(calc, line, lineKey);
	}

	@Override
	void aboutToBeRemoved()
	{
		super.aboutToBeRemoved();

		// Removing this condition invalidates the cached state of the
		// preceding conditions and of the calculation.
		invalidateCachedState();
	}

	@Override
	void invalidateCachedState()
	{
		boolean resetPrevious = resetCachedState(); // invalidate this condition
		// If this condition's state was already invalid, nothing preceding is reset and the item
		// calculation is left alone.
		boolean invalidateItemCalculation = resetPrevious;

		ItemCondition cond = this;

		// Invalidate all preceding conditions; reset their cached state until
		// a price condition is found whose state was already invalid.
		while ((cond = cond.getPreviousCondition()) != null)
		{
			// Every preceding condition is invalidated; only the cached-state reset stops early.
			cond.invalidate();
			if (resetPrevious && !cond.resetCachedState())
			{
				if (cond instanceof PriceCondition)
				{
					assert cachedStateOfPreviousConditionsIsInvalid(cond);
					// Every price condition depends on all preceding condition lines,
					// so those were already invalid as well.
					resetPrevious = false;
				}
				// An already-invalid predecessor implies the calculation's cache is invalid too,
				// so it need not be invalidated again.
				assert !getCalculation().isCachedStateValid();
				invalidateItemCalculation = false;
			}
		}

		if (invalidateItemCalculation)
		{
			getCalculation().invalidateCachedState();
		}
	}

	/**
	 * Price conditions pass the value through unchanged. An inverse
	 * computation is not supported while the condition has valid data.
	 */
	@Override
	Money inverseCompute(Money outgoingValue)
	throws UndefinedOperationException
	{
		// With valid data, the incoming value cannot be derived back from the outgoing one.
		if (hasValidData())
		{
			throw new UndefinedOperationException(ValueKind.Incoming, ErrorCode.NoInversePriceCalculation);
		}
		return outgoingValue;
	}

	@Override
	protected Money computeOutgoingValue(Money incomingValue)
	{
		return incomingValue; // Price conditions are neutrally converted
	}

	private static boolean cachedStateOfPreviousConditionsIsInvalid(ItemCondition cond)
	{
		while ((cond = cond.getPreviousCondition()) != null)
		{
			if (cond.isCachedStateValid())
			{
				return false;
			}
		}
		return true;
	}
}
