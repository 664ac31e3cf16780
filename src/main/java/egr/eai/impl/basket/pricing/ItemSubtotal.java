package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.ConditionEditMode;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineNotFoundException;
import egr.eai.basket.pricing.NonDiscountableMode;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;

import java.util.ArrayDeque;
import java.util.Set;

/**
 * Implementation of item-level subtotal lines.
 */
final class ItemSubtotal extends ItemCalculationLine implements ISubtotal
{
	/**
	 * Determines if the subtotal line can be adjusted.
	 * 
	 * <p>This is initialized during {@link #doValidate()}, together with
	 * {@link #m_valueEditable}.
	 */
	private Editability m_amountEditable = Editability.Never;

	/**
	 * Determines if the subtotal line can be adjusted in document currency.
	 * 
	 * <p>This is initialized during {@link #doValidate()}, together with
	 * {@link #m_amountEditable}.
	 */
	private Editability m_valueEditable = Editability.Never;


	/**
	 * Creates an item-level subtotal line.
	 * 
	 * @param calculation the calculation to which this object will belong
	 * @param line the underlying pricing procedure line
	 */
	ItemSubtotal(ItemCalculation calculation, PricingProcedureLine line)
	{
		// The line key is taken from the procedure line; addValidDependents finds the matching
		// aggregate lines by this same key.
		super(calculation, line, line.getKey());
	}

	@Override
	public SubtotalType getSubtotalType()
	{
		return getPricingProcedureLine().getSubtotalType();
	}

	public boolean isMargin()
	{
		return getSubtotalType().isMargin();
	}

	public boolean isAmountEditable()
	{
		validate();
		// Header editability counts as not editable here; only Always lets adjustAmount proceed.
		return m_amountEditable == Editability.Always;
	}

	public void adjustAmount(Value newAmount) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		if (!isAmountEditable())
			    throw new ReadOnlyPropertyException("amount can not be adjusted");

		// Rejecting non-finite amounts here keeps the finiteness asserts in adjustPercentAmount
		// and adjustQuantityAmount true.
		if (!newAmount.isFinite())
			throw new ArgumentException("amount", "invalid value");

		// The subtotal type's rule decides which Value subclass is accepted: Percent needs a
		// Percentage, Quantity needs Money per unit of quantity.
		CalculationRule baseLineCondition = getSubtotalType().getCalculationRule();
		switch (baseLineCondition)
		{
			case Percent:
				if (!(newAmount instanceof Percentage))
					throw new ArgumentException("amount", "percentage expected");

				adjustPercentAmount((Percentage)newAmount);
				break;

			case Quantity:
				if (!(newAmount instanceof Money))
					    throw new ArgumentException("amount", "monetary value expected");

				adjustQuantityAmount((Money)newAmount);
				break;

			default:
				throw new AssertionError(baseLineCondition);
		}
	}

	public boolean isValueEditable()
	{
		validate();
		return m_valueEditable == Editability.Always;
	}

	public void adjustValue(Money newValue) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		if (!isValueEditable())
			throw new ReadOnlyPropertyException("value can not be adjusted");

		DocumentCalculation documentCalculation = getDocumentCalculation();

		if (!newValue.isFiniteNonNull())
		    throw new ArgumentException("value", "invalid value");

		if (newValue.getCurrency() != documentCalculation.getDocumentCurrency())
			throw new ArgumentException("value", "currency does not match document currency");

		// Rounding first makes the target representable in document currency, so the optimization
		// measures its error against a reachable value.
		newValue = documentCalculation.roundValue(newValue, RoundingRule.RoundToNearest);
		adjustSubtotal(documentCalculation, newValue);
	}

	boolean isActive(CalculationLevel level) throws ItemDataAccessException
	{
		return hasActiveBaseValue() && !getCalculation().isInactiveItem(level);
	}

	Money getValue(ValueKind target) throws InvalidValueException
	{
		Money result = getValue();
		Util.checkMonetaryValue(target, result, ValueKind.SubtotalValue);
		return result;
	}

	/**
	 * Returns the current value of {@code m_valueEditable}.
	 */
	Editability getValueEditability()
	{
		// Editability is computed only by doValidate; on an invalid line it would still hold the
		// reset value Never.
		assert isValid();
		return m_valueEditable;
	}

	@Override
	protected String getElementTag()
	{
		return "itemSubtotal";
	}

	@Override
	protected void addInvalidDependees(DependencyStack<CalculationNode> newDependees)
	{
		super.addInvalidDependees(newDependees);
		addParentLineIfInvalid(newDependees);
		addInvalidReferenceDependees(newDependees);
		addInvalidAdjustmentLineDependees(newDependees);
		addInvalidValueFormulaDependees(newDependees);
	}

	@Override
	protected void addValidDependents(DependencyStack<CalculationNode> newInvalidLines)
	{
		super.addValidDependents(newInvalidLines);

		// The document calculation and every item group have an aggregate line with this key that
		// depends on this subtotal; lines that are already invalid are not queued again.
		AggregateCalculationLine aggregateCalculationLine = getDocumentCalculation()._getLine(getLineKey());
		if (aggregateCalculationLine.isValid())
			newInvalidLines.offer(aggregateCalculationLine);

		for (ItemGroupCalculation itemGroupCalculation : getCalculation().getItemGroupCalculations())
		{
			aggregateCalculationLine = itemGroupCalculation._getLine(getLineKey());
			if (aggregateCalculationLine.isValid())
				newInvalidLines.offer(aggregateCalculationLine);
		}
	}

	@Override
	protected void doInvalidate()
	{
		// Reset before super.doInvalidate so an invalid line never reports stale editability.
		m_amountEditable = Editability.Never;
		m_valueEditable = Editability.Never;
		super.doInvalidate();
	}

	@Override
	protected void doValidate() throws ValidationException
	{
		Money incomingValue = getIncomingValue(true);
		// A subtotal does not change the running value: the incoming value goes out unchanged.
		setOutgoingValue(incomingValue);

		SubtotalType subtotalType = getSubtotalType();

		Money baseValue = getBaseValue(false);
		Money value;
		if (!subtotalType.isMargin())
		{
			value = baseValue;
		}
		else
		{
			// Margin is incoming minus base. Example: incoming 200, base 150 gives a margin of 50;
			// with the Percent rule the amount below becomes 50 / 200 = 25%.
			Util.check(ValueKind.SubtotalValue, incomingValue, ValueKind.Incoming);
			Money margin = Util.subtract(ValueKind.SubtotalValue, incomingValue, baseValue);
			value = round(subtotalType, margin);
		}

		setValue(value);

		CalculationRule calculationRule = subtotalType.getCalculationRule();
		Value amount = null;
		Decimal64 quantity = Decimal64.NaN;
		Quantity amountUnit = Quantity.INVALID;

		if (value.isFinite())
		{
			switch (calculationRule)
			{
				case Percent:
				{
					Percentage percentage = value.divide(incomingValue);
					amount = round(subtotalType, percentage);
					break;
				}

				case Quantity:
				{
					ItemCalculation calculation = getCalculation();
					// Example: a value of 10.00 and a quantity of 4 give an amount of 2.50 per
					// unit; the sales unit size is recorded as the quantity relation.
					quantity = calculation.getQuantity();
					amount = round(subtotalType, value.divide(quantity));
					amountUnit = calculation.getSalesUnitSize();
					break;
				}

				case Invalid:
					break;

				default:
					throw new AssertionError(calculationRule);
			}
		}

		// amount stays null for a non-finite value or the Invalid rule, and the previous amount
		// and quantity relation are then left untouched.
		if (amount != null)
		{
			setAmount(amount);
			setQuantityRelation(amountUnit);
		}

		Editability updateAmount = Editability.Never;
		// Editing needs a finite base value, and the value's editability also caps that of the
		// amount.
		Editability updateValue = baseValue.isFinite() ? isEditable() : Editability.Never;
		switch (calculationRule)
		{
			case Percent:
				// A percent amount works by scaling a base, so with a zero base no rate can change
				// the value.
				updateAmount = baseValue.isFiniteNonZero() ? updateValue : Editability.Never;
				break;
			case Quantity:
				// isNormal rules out zero, subnormal, infinite and NaN quantities, so amount ×
				// quantity can reach a target.
				updateAmount = quantity.isNormal() ? updateValue : Editability.Never;
				break;

			case Invalid:
				break;

			default:
				throw new AssertionError(calculationRule);
		}

		m_amountEditable = updateAmount;
		m_valueEditable = updateValue;

		// The value formula runs last, after value, amount and editability are set.
		applyValueFormula();
	}

	/**
	 * Adjusts the amount of a percentage-based subtotal.
	 * 
	 * @param newAmount the new percentage
	 * @throws ReadOnlyPropertyException if the adjustment condition can not be changed
	 * @throws ArgumentException if the resulting rate is invalid or out of range
	 * @throws ValidationException if an error occurs during validation
	 */
	private void adjustPercentAmount(Percentage newAmount) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		assert isValid();
		assert newAmount.isFinite();

		final Money newValue;

		if (!isMargin())
		{
			Money baseValue = getIncomingValue(false);
			newValue = Util.multiply(ValueKind.SubtotalTargetValue, baseValue, newAmount);
		}
		else
		{
			/*
			 * A margin of p% of the incoming value equals q% of the base value,
			 * with q = p / (1 - p).
			 */
			Percentage q = newAmount.divide(Percentage.ONE_HUNDRED.subtract(newAmount));
			if (!q.isFinite())
			    throw new ArgumentException("amount", "invalid or out-of-range value");

			Money base = getBaseValue(false);
			newValue = Util.multiply(ValueKind.SubtotalTargetValue, base, q);
		}

		adjustSubtotal(getDocumentCalculation(), newValue);
	}

	/**
	 * Adjusts the amount of a quantity-based subtotal.
	 * 
	 * <p>The adjustment amount, when multiplied by the calculation quantity, should match
	 * the subtotal value to be adjusted.
	 * 
	 * @param newAmount the quantity-based monetary amount, in document currency
	 * @throws ReadOnlyPropertyException if the adjustment condition can not be changed
	 * @throws ArgumentException if {@code newAmount} is null or not in document
	 *   currency
	 * @throws ValidationException if an error occurs during validation
	 */
	private void adjustQuantityAmount(Money newAmount) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		assert newAmount.isFinite();

		DocumentCalculation documentCalculation = getDocumentCalculation();

		// Money.NULL is rejected here; adjustAmount only checked finiteness.
		if (!newAmount.isNull())
		{
			if (newAmount.getCurrency() != documentCalculation.getDocumentCurrency())
			    throw new ArgumentException("amount", "currency does not match document currency");
		}
		else
		{
			throw new ArgumentException("amount", "invalid value");
		}

		Decimal64 quantity = getCalculation().getQuantity();

		// The target value is amount × calculation quantity, e.g. 2.50 × 4 = 10.00.
		Money newValue = Util.multiply(ValueKind.SubtotalTargetValue, newAmount, quantity);
		adjustSubtotal(documentCalculation, newValue);
	}

	/**
	 * Adjusts the value of the subtotal line.
	 * 
	 * <p>The value is reached by changing the manual value of the adjustment condition.
	 * If no such condition exists yet, one is created.
	 * 
	 * <p>After the initial adjustment, an attempt is made to find the adjustment amount
	 * that results in the smallest error relative to the target value.
	 * 
	 * @param documentCalculation the document calculation
	 * @param newValue the new value of the subtotal line
	 * @throws ReadOnlyPropertyException if the adjustment condition can not be changed
	 * @throws ArgumentException if the subtotal value cannot be adjusted to {@code newValue}
	 * @throws ValidationException if an error occurs during validation
	 */
	private void adjustSubtotal(DocumentCalculation documentCalculation, Money newValue) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		assert newValue.isFinite();

		// Everything up to log.commit is one transaction; an exception before the commit leaves it
		// uncommitted, so an adjustment condition added by prepareAdjustSubtotal is removed again.
		try (TransactionLog log = new TransactionLog())
		{
			ItemCondition lastCondition = prepareAdjustSubtotal(log);
			Money amount = computeSubtotalAdjustment(documentCalculation, newValue, lastCondition);
			// The amount is meant for the condition type's own rule, so a condition that was
			// switched to another rule is set back before the value is applied.
			CalculationRule adjustmentCalculationRule = lastCondition.getConditionType().getCalculationRule();
			if (lastCondition.getCalculationRule() != adjustmentCalculationRule)
			{
				lastCondition.setManualCalculationRule(adjustmentCalculationRule);
			}

			lastCondition.adjustManualConditionValue(amount);
			try
			{
				// A failure while optimizing does not fail the adjustment: the initial amount is
				// restored and the transaction still commits.
				optimizeAdjustment(newValue, lastCondition, amount);
			}
			catch (ReadOnlyPropertyException | ArgumentException | ValidationException ex)
			{
				/*
				 * Error in the optimization phase, i.e. after the initial adjustment:
				 * restore the initial adjustment amount, then commit the transaction.
				 */
				lastCondition.adjustManualConditionValue(amount);
			}

			log.commit();
		}
	}

	/**
	 * Performs preliminary steps before computing and applying an adjustment.
	 * 
	 * <p>All item conditions on the inverse path from this subtotal line are prepared
	 * for the adjustment.
	 * 
	 * <p>If no item condition exists for the subtotal adjustment line, a manual condition
	 * of the adjustment condition type is added. It is removed again when the transaction
	 * log is rolled back.
	 * 
	 * @param log the caller's transaction log
	 * @return the last item condition of the adjustment line (dynamically created if
	 *   necessary)
	 */
	ItemCondition prepareAdjustSubtotal(TransactionLog log)
	{
		assert getCalculation().hasValidSetOfLines();

		PricingProcedureLine pricingProcedureLine = getPricingProcedureLine();
		// Looked up before the loop: null means no condition exists yet, and only this line is
		// flagged as the adjustment condition while preparing.
		ItemCalculationLine lastCondition = getLastCalculationLine(pricingProcedureLine.getSubtotalAdjustmentLine());

		// Walks from this subtotal up through the parent lines; lines that are not item conditions
		// need no preparation.
		for (CalculationLine calculationIter = getFirstInverseCalculationLine();
				calculationIter != null;
				calculationIter = calculationIter.getParentLine())
		{
			if (!(calculationIter instanceof ItemCondition condition))
				continue;

			condition.prepareAdjustItemSubtotal(log, pricingProcedureLine, condition == lastCondition);
		}

		if (lastCondition == null)
		{
			try
			{
				ItemCalculation calculation = getCalculation();
				SubtotalType subtotalType = pricingProcedureLine.getSubtotalType();
				LineKey conditionKey = calculation.addManualCondition(subtotalType.getAdjustmentConditionType(), null);
				// Registered right after the add so a rollback removes the condition; an undo
				// action can not throw, so a failed removal is only logged.
				log.onUndo(() ->
				{
					try
					{
						calculation.removeCondition(conditionKey);
					}
					catch (ArgumentException ex)
					{
						log().debug(ex);
					}
				});

				lastCondition = calculation._getLine(conditionKey);
			}
			catch (ArgumentException | NameNotFoundException ex)
			{
				// Adding the adjustment condition is not expected to fail once the subtotal has
				// been found editable.
				throw new AssertionError(ex);
			}
		}

		// The adjustment line is expected to yield an item condition; any other line type fails
		// this cast.
		return (ItemCondition)lastCondition;
	}

	/**
	 * Computes the adjustment amount for a subtotal.
	 * 
	 * <p>If the subtotal is a margin, the base value is added to the target value first.
	 * 
	 * <p>If the adjustment condition type's {@link ConditionType#getConditionClass() class}
	 * is {@link ConditionClass#Price Price}, the inversely computed value is the amount;
	 * otherwise the condition's incoming value is subtracted from it.
	 * 
	 * <p>If {@link ItemCondition#isRounded()} returns {@code true}, the amount is rounded
	 * to the nearest unit in document currency. Otherwise, it is rounded with the
	 * additional precision given by
	 * {@link PricingProcedure#getUnroundedAdjustmentPrecisionIncrement()}.
	 * 
	 * @param documentCalculation the document calculation
	 * @param targetValue the new subtotal value for which the adjustment amount is computed
	 * @param condition the adjustment condition
	 * @return the adjustment amount needed to obtain {@code targetValue} as the new
	 *   subtotal value
	 * @throws ValidationException if an error occurs during validation
	 */
	Money computeSubtotalAdjustment(DocumentCalculation documentCalculation, Money targetValue, ItemCondition condition) throws ValidationException
	{
		validate();

		Money result = targetValue;
		// Since the margin is incoming minus base, the incoming value to reach is base plus
		// target; e.g. base 80 and target margin 20 give 100.
		if (isMargin())
		{
			Money baseValue = getBaseValue(false);
			result = Util.add(ValueKind.TargetRevenue, baseValue, result);
		}

		// Each line between this subtotal and the condition is inverted in turn, turning the
		// subtotal target into the value needed at the condition.
		for (CalculationLine chainLine = getFirstInverseCalculationLine();
				chainLine != condition;
				chainLine = chainLine.getParentLine())
		{
			result = ((ItemCalculationLine)chainLine).inverseCompute(result);
		}

		Money adjustment;
		// For a price condition the inverse result is the condition's own value; other classes use
		// the difference to their incoming value.
		if (condition.getConditionType().getConditionClass() == ConditionClass.Price)
		{
			adjustment = result;
		}
		else
		{
			Money incomingValue = condition.getIncomingValue(false);
			adjustment = Util.subtract(ValueKind.SubtotalAdjustment, result, incomingValue);
		}

		final Money value;
		if (condition.isRounded())
		{
			value = documentCalculation.roundValue(adjustment, RoundingRule.RoundToNearest);
		}
		else
		{
			// Scaling by 10^k, rounding to currency units and scaling back keeps k more decimals.
			// Example with k = 2 and cents: 12.34567 becomes 1234.567, then 1234.57, then 12.3457.
			int unroundedAdjustmentPrecisionIncrement = getPricingProcedure().getUnroundedAdjustmentPrecisionIncrement();
			value = documentCalculation.roundValue(adjustment.scaleB(unroundedAdjustmentPrecisionIncrement), RoundingRule.RoundToNearest)
					.scaleB(-unroundedAdjustmentPrecisionIncrement);
		}

		return value;
	}

	/**
	 * Computes the simulated value of the subtotal line for a given amount of the
	 * adjustment line.
	 * 
	 * @param adjustmentAmount the proposed adjustment value, not necessarily rounded in
	 *   document currency
	 * @return the simulated value of this subtotal line
	 * @throws IllegalStateException if an active price condition lies between the
	 *   adjustment line and this subtotal line
	 */
	Money simulateValueComputationBasedOnAdjustmentValue(Money adjustmentAmount)
	{
		assert isValid();

		PricingProcedureLine pricingProcedureLine = getPricingProcedureLine();
		ItemCondition adjustmentCondition = (ItemCondition)getLastCalculationLine(pricingProcedureLine.getSubtotalAdjustmentLine());

		ArrayDeque<ItemCondition> subtotalConditions = new ArrayDeque<>();
		for (CalculationLine calculationIter = getFirstInverseCalculationLine();
				calculationIter != adjustmentCondition;
				calculationIter = calculationIter.getParentLine())
		{
			if (!(calculationIter instanceof ItemCondition condition)
					|| !condition.hasValidData())
			{
				continue;
			}

			// push adds at the front, so the loop below replays the conditions from the adjustment
			// condition forward to this subtotal.
			subtotalConditions.push(condition);
		}

		// The simulated running value starts as the adjustment condition's incoming value plus the
		// proposed amount.
		Money result = adjustmentCondition.getIncomingValue().add(adjustmentAmount);

		for (ItemCondition condition : subtotalConditions)
		{
			ConditionType conditionType = condition.getConditionType();
			if (conditionType.getConditionClass() == ConditionClass.Price)
			{
				// The replay only adds condition values, so a price condition in between can not
				// be simulated.
				throw new IllegalStateException("active price condition");
			}

			final Money conditionValue;

			if (condition.getPricingProcedureLine().hasReferenceValue())
			{
				/*
				 * Values based on a reference value are taken as they are.
				 */
				conditionValue = condition.getValue();
			}
			else
			{
				/*
				 * Percentage-based and item-level rounding conditions are recomputed
				 * from the simulated value; all other values are taken as they are.
				 */
				switch (condition.getCalculationRule())
				{
					case Percent:
						// A rate r adds result × r, so the running value is scaled by (1 + r).
						conditionValue = condition.roundConditionValue(result.multiply(condition.getAmount().as(Percentage.class, Percentage.INVALID)));
						break;

					case Rounding:
					{
						if (conditionType.getRoundingLevel() == CalculationLevel.Item)
						{
							Money amount = condition.getAmount().as(Money.class, Money.INVALID);
							// Item-level rounding adds the remainder of the running value for its
							// amount; rounding on another level adds nothing at item level.
							conditionValue = Util.remainder(condition, result, amount);
						}
						else
						{
							conditionValue = Money.NULL;
						}
						break;
					}

					default:
						conditionValue = condition.getValue();
						break;
				}
			}

			result = result.add(conditionValue);
		}

		if (isMargin())
		{
			result = result.subtract(getReferenceValue());
		}

		return result;
	}

	/**
	 * Optimizes the adjustment amount after rounding.
	 * 
	 * <p>Starting with the smallest unit in document currency (or a finer unit for
	 * unrounded conditions), the adjustment amount is changed step by step. The step
	 * size doubles until the error changes its sign; from then on it is halved and the
	 * direction is reversed whenever the sign changes again. The search stops when the
	 * error grows or the step size is exhausted. The amount with the smallest error
	 * relative to the target value is applied at the end.
	 * 
	 * @param newValue the target subtotal value
	 * @param lastCondition the adjustment condition
	 * @param amount the current adjustment amount of {@code lastCondition}
	 * @throws ReadOnlyPropertyException if the condition value is read-only
	 * @throws ArgumentException if the condition value cannot be changed
	 * @throws ValidationException if an error occurs during validation
	 */
	private void optimizeAdjustment(Money newValue, ItemCondition lastCondition, Money amount) throws ReadOnlyPropertyException, ArgumentException, ValidationException
	{
		Money actualValue = getValue(ValueKind.SubtotalAdjError);
		Money initialError = Util.subtract(ValueKind.SubtotalAdjError, actualValue, newValue);
		if (!initialError.isFiniteNonZero())
		{
			/*
			 * Nothing to optimize if there is no error or the error is not finite.
			 */
			return;
		}

		Money valueError = initialError;

		/*
		 * This is the adjustment step size. It may be positive or negative.
		 */
		Money adjustmentStep = Money.unitOfLeastPrecision(amount.getCurrency());
		if (!lastCondition.isRounded())
		{
			PricingProcedure pricingProcedure = getPricingProcedure();
			adjustmentStep = adjustmentStep.scaleB(-pricingProcedure.getUnroundedAdjustmentPrecisionIncrement());
		}

		if (valueError.isPositive())
		{
			/*
			 * The subtotal value is too high, thus the adjustment amount must be lower.
			 */
			adjustmentStep = adjustmentStep.negate();
		}

		// The starting amount and its error are the best result so far, at a net step count of 0.
		Money bestAmount = amount;
		Money lowestError = valueError.abs();

		/*
		 * The step size grows until the target is passed, then shrinks again.
		 */
		boolean backtracking = false;
		boolean increase = true;
		// numSteps is the current step size in starting steps; nSteps is the signed net number of
		// starting steps away from the initial amount and identifies the best amount.
		long numSteps = 1;
		long nSteps = 0;
		long lowestErrorNSteps = 0;
		// Example with a positive initial error: the offsets from the start are −1, −3, −7, −15
		// starting steps while the error keeps its sign; once it flips, the direction reverses and
		// the step halves each round back down to one starting step.
		optimization:
		for (;;)
		{
			Money oldValueError = valueError;

			if (backtracking)
			{
				nSteps -= numSteps;
				amount = Util.subtract(ValueKind.SubtotalAdjustment, amount, adjustmentStep);
			}
			else
			{
				nSteps += numSteps;
				amount = Util.add(ValueKind.SubtotalAdjustment, amount, adjustmentStep);
			}

			lastCondition.adjustManualConditionValue(amount);

			actualValue = getValue(ValueKind.SubtotalAdjError);
			valueError = Util.subtract(ValueKind.SubtotalAdjError, actualValue, newValue);
			Money valueErrorAbs = valueError.abs();
			if (nSteps < lowestErrorNSteps
					? valueErrorAbs.isLessEqual(lowestError)
					: valueErrorAbs.isLess(lowestError))
			{
				/*
				 * On equal errors, the amount reached with fewer steps is preferred.
				 */
				lowestErrorNSteps = nSteps;
				bestAmount = amount;
				lowestError = valueErrorAbs;
			}

			switch (valueError.signum())
			{
				case 0:
					/*
					 * No error; continue backtracking with decreasing step sizes.
					 */
					increase = false;
					backtracking = true;
					break;

				default:
					if (valueError.signum() != oldValueError.signum())
					{
						/*
						 * The target was passed: reverse the direction and decrease the
						 * step size from now on.
						 */
						increase = false;
						backtracking = !backtracking;
						break;
					}

					if (valueErrorAbs.isGreater(oldValueError.abs()))
					{
						/*
						 * The error grows, thus the search ends here.
						 */
						break optimization;
					}
					break;
			}

			if (increase)
			{
				// numSteps doubles up to 2^63, held as Long.MIN_VALUE; one more shift would give
				// 0, so the search stops there instead of wrapping.
				if (numSteps << 1 != 0)
				{
					numSteps <<= 1;
					adjustmentStep = adjustmentStep.multiply(Util.TWO);
				}
				else
				{
					/*
					 * The step count can not grow any further.
					 */
					break;
				}
			}
			else
			{
				// An unsigned shift, so a step count held as Long.MIN_VALUE halves to 2^62 instead
				// of staying negative.
				numSteps >>>= 1;
				if (numSteps == 0)
				{
					/*
					 * The smallest step size has been tried.
					 */
					break;
				}

				adjustmentStep = adjustmentStep.multiply(Util.ONE_HALF);
			}
		}

		// If the search ended on the best position, the condition already holds bestAmount;
		// otherwise it is set back to it.
		if (nSteps != lowestErrorNSteps)
		{
			lastCondition.adjustManualConditionValue(bestAmount);
		}
	}

	/**
	 * Adds the invalid lines on which a percentage-based adjustment line depends.
	 * 
	 * <p>Nothing is added if there is no adjustment line, if it is not percentage-based,
	 * or if a percentage-based condition already exists for it. Otherwise, the reference
	 * dependees of the adjustment line are added; if there are none, the last line on the
	 * adjustment level or the closest parent level is added if it is invalid.
	 * 
	 * @param newDependees the stack on which dependees must be pushed
	 */
	private void addInvalidAdjustmentLineDependees(DependencyStack<CalculationNode> newDependees)
	{
		PricingProcedureLine adjustmentLine = getPricingProcedureLine().getSubtotalAdjustmentLine();
		if (adjustmentLine == null)
			return;

		if (adjustmentLine.getConditionType().getCalculationRule() != CalculationRule.Percent)
			return;

		if (getLastCalculationLine(adjustmentLine) instanceof ItemCondition condition
				&& condition.getCalculationRule() == CalculationRule.Percent)
		{
			return;
		}

		if (addInvalidReferenceDependees(newDependees, adjustmentLine))
			return;

		ItemCalculation calculation = getCalculation();
		PricingProcedureLevel level = adjustmentLine.getLevel();

		// continue inside do-while jumps to the while test, so an empty level moves on to its
		// parent; the first level that has a line ends the loop.
		do
		{
			ItemCalculationLine lastLine = calculation.getLastLineOnLevel(level.getLevelNumber());
			if (lastLine == null)
				continue;

			if (!lastLine.isValid())
				newDependees.offer(lastLine);

			break;
		}
		while ((level = level.getParentLevel()) != null);
	}

	/**
	 * Indicates whether the subtotal can be adjusted.
	 * 
	 * <p>A subtotal can be adjusted if it has an editable adjustment line and none of the
	 * conditions between the adjustment line and the subtotal line prevents it.
	 * 
	 * @return {@link Editability#Never never} if the subtotal can not be adjusted,
	 *   {@link Editability#Header Header} if a header condition prevents the adjustment,
	 *   or {@link Editability#Always always} otherwise
	 */
	private Editability isEditable()
	{
		PricingProcedureLine pricingProcedureLine = getPricingProcedureLine();
		PricingProcedureLine adjustmentLine = pricingProcedureLine.getSubtotalAdjustmentLine();
		if (adjustmentLine == null)
		{
			return Editability.Never;
		}

		ItemCondition adjustmentCondition = (ItemCondition)getLastCalculationLine(adjustmentLine);
		if (!isAdjustmentLineEditable(adjustmentLine, adjustmentCondition))
		{
			return Editability.Never;
		}

		int adjustmentLevel = adjustmentLine.getLevelNumber();
		boolean headerBlocked = false;

		Set<String> headerConditionsPreventingAdjustment = pricingProcedureLine.getHeaderConditionsPreventingItemSubtotalAdjustment();

		// Without an adjustment condition, the walk stops at the first line whose level number is
		// not greater than the adjustment level.
		for (CalculationLine _elemIter = getFirstInverseCalculationLine();
				_elemIter != null && (adjustmentCondition != null ? _elemIter != adjustmentCondition : _elemIter.getLevel() > adjustmentLevel);
				_elemIter = _elemIter.getParentLine())
		{
			if (!(_elemIter instanceof ItemCondition condition)
					|| !condition.hasValidData())
				continue;

			ConditionType conditionType = condition.getConditionType();
			if (conditionType.getConditionClass() != ConditionClass.Price)
			{
				// A non-finite value blocks adjustment; non-price conditions with a zero value
				// skip all checks below.
				Money baseValue = condition.getValue();
				if (!baseValue.isFinite())
					return Editability.Never;

				if (baseValue.isZero())
					continue;
			}

			if (conditionType.isHeaderCondition())
			{
				// A listed header condition only downgrades the result to Header; the walk goes on
				// because a later line may still return Never.
				if (headerConditionsPreventingAdjustment.contains(conditionType.getName()))
				    headerBlocked = true;
			}
			else if (conditionType.isResetBySubtotalAdjustment())
			{
				// Conditions reset by the subtotal adjustment impose no limit on it.
				continue;
			}

			ItemCondition conditionInstance = (ItemCondition)_elemIter;

			if (conditionInstance.getCalculationRule() == CalculationRule.Percent
					&& !condition.getPricingProcedureLine().hasReferenceValue())
			{
				// A rate r scales its base by (1 + r); at −100% every base gives zero and the
				// target can not be traced back. Requiring at least −99% keeps the factor at 0.01
				// or more.
				Percentage rate = condition.getAmount().as(Percentage.class, Percentage.INVALID);
				/*
				 * rate >= -99%
				 */
				if (!rate.isGreaterEqual(Util.MINUS_99_PERCENT))
					return Editability.Never;
			}
		}

		return headerBlocked
				? Editability.Header
				: Editability.Always;
	}

	/**
	 * Returns the last calculation line that is linked to a pricing procedure line.
	 * 
	 * <p>If a procedure line supports multiple occurrences, only the final line that is
	 * linked to the procedure line is returned.
	 * 
	 * @param pricingProcedureLine a pricing procedure line
	 * @return the last calculation line linked to {@code pricingProcedureLine}, or
	 *   {@code null} if none is linked
	 */
	private ItemCalculationLine getLastCalculationLine(PricingProcedureLine pricingProcedureLine)
	{
		int level = pricingProcedureLine.getLevelNumber();

		/*
		 * Start at the last line on the level and walk back while staying on the level.
		 */
		ItemCalculationLine result = getCalculation().getLastLineOnLevel(level);

		// Returns null as soon as the walk leaves the level or runs out of lines.
		while (result != null && result.getPricingProcedureLine() != pricingProcedureLine)
		{
			if ((result = result.getPreviousLine()) == null
					|| result.getLevel() != level)
			{
				result = null;
				break;
			}
		}

		return result;
	}

	/**
	 * Indicates whether the adjustment line can be modified.
	 * 
	 * @param adjustmentLine the adjustment line
	 * @param adjustmentCondition the condition line derived from the adjustment line (or
	 *   {@code null} if none exists)
	 * @return {@code true} if {@code adjustmentCondition} can be modified (added or changed)
	 */
	private boolean isAdjustmentLineEditable(PricingProcedureLine adjustmentLine, ItemCondition adjustmentCondition)
	{
		ConditionType adjustmentConditionType = adjustmentLine.getConditionType();
		assert adjustmentConditionType.getEditMode() == ConditionEditMode.Manual
				|| adjustmentConditionType.getEditMode() == ConditionEditMode.ManualWithDefault;

		assert !adjustmentConditionType.isGroupCondition();
		assert !adjustmentConditionType.isRoundingCondition();

		CalculationRule adjustmentRule = adjustmentConditionType.getCalculationRule();

		// A condition with a different rule is set back to the type's rule by adjustSubtotal, so
		// it is judged like a new one below.
		if (adjustmentCondition != null
				&& adjustmentCondition.getCalculationRule() == adjustmentRule)
		{
			/*
			 * The condition already exists. The overall editability depends on the
			 * editability of the existing condition.
			 */
			return adjustmentCondition.isValueEditable();
		}

		// In a non-discountable calculation a new condition is blocked unless the line's mode is
		// Ignore.
		if (!getCalculation().isDiscountable()
				&& adjustmentLine.getNonDiscountableMode() != NonDiscountableMode.Ignore)
		{
			return false;
		}

		/*
		 * Conditions other than fixed amounts need a finite, non-zero base.
		 */
		if (adjustmentConditionType.getCalculationRule() != CalculationRule.FixedAmount)
		{
			Value base = getAdjustmentConditionBase(adjustmentLine);
			if (!base.isFiniteNonZero())
				return false;
		}

		return true;
	}

	/**
	 * Returns the base of a possible adjustment condition.
	 * 
	 * <p>For percentage-based conditions, this is the base value; for quantity-, weight-
	 * and volume-based conditions, it is the base quantity. For all other calculation
	 * rules, {@link Money#INVALID} is returned.
	 * 
	 * @param adjustmentLine the adjustment line for this subtotal line
	 * @return the base of the adjustment condition
	 */
	private Value getAdjustmentConditionBase(PricingProcedureLine adjustmentLine)
	{
		try
		{
			CalculationRule baseLineCondition = adjustmentLine.getConditionType().getCalculationRule();

			final Money result;
			switch (baseLineCondition)
			{
				case Percent:
					// Lenient: without a preceding line Money.INVALID comes back, which fails the
					// finite non-zero test in isAdjustmentLineEditable.
					result = getBaseValue(adjustmentLine, true);
					break;

				case Quantity:
				case GrossWeight:
				case NetWeight:
				case Volume:
					// Quantity-like rules yield a quantity rather than Money, hence the direct
					// return.
					return getBaseQuantity(baseLineCondition, true);

				default:
					result = Money.INVALID;
					break;
			}

			return result;
		}
		catch (ValidationException ex)
		{
			// Both lookups are lenient, so a ValidationException here breaks an invariant.
			throw new AssertionError(ex);
		}
	}

	/**
	 * Returns the base value that a condition for a procedure line would have.
	 * 
	 * <p>If the procedure line has a reference value, that value is returned. Otherwise,
	 * the value is taken from the preceding line, depending on the insert mode of the
	 * procedure line.
	 *   
	 * @param pricingProcedureLine a pricing procedure line
	 * @param lenient if {@code true}, {@link Money#INVALID} is returned when there is no
	 *   previous line; if {@code false}, an exception is thrown instead
	 * @return the base value for {@code pricingProcedureLine}
	 * @throws ValidationException if an error occurs during validation
	 */
	private Money getBaseValue(PricingProcedureLine pricingProcedureLine, boolean lenient) throws ValidationException
	{
		Money result = getReferenceValue(pricingProcedureLine, false);
		if (result != null)
			return result;

		ItemCalculation calculation = getCalculation();
		PricingProcedureLevel level = pricingProcedureLine.getLevel();

		switch (pricingProcedureLine.getInsertMode())
		{
			case Always:
			{
				ItemCalculationLine baseLine = null;
				boolean incoming = false;
				int linesOnLevel = level.getLevelNumber();
				int procedureLineCounter = pricingProcedureLine.getCounter();
				for (ItemCalculationLine calculationLineIter = calculation.getLastLineOnLevel(linesOnLevel);
						calculationLineIter != null && calculationLineIter.getLevel() == linesOnLevel;
						calculationLineIter = calculationLineIter.getPreviousLine())
				{
					// No line on the level may already stem from this procedure line, and counters
					// must fall strictly while walking back.
					assert calculationLineIter.getCounter() != procedureLineCounter;
					assert baseLine == null || baseLine.getCounter() > calculationLineIter.getCounter();

					baseLine = calculationLineIter;
					if (calculationLineIter.getCounter() >= procedureLineCounter)
						continue;

					incoming = true;
					break;
				}

				if (baseLine == null)
				{
					// An empty level falls back to the last line on the parent levels.
					level = level.getParentLevel();
					break;
				}

				return incoming
						? baseLine.getOutgoingValue()
						: baseLine.getIncomingValue();
			}

			case Auto:
				// Auto mode skips its own level and starts at the parent.
				level = level.getParentLevel();
				break;

			default:
				// Other insert modes start with the last line on the line's own level.
				break;
		}

		while (level != null)
		{
			ItemCalculationLine lastLine = calculation.getLastLineOnLevel(level.getLevelNumber());
			if (lastLine != null)
				return lastLine.getOutgoingValue();

			level = level.getParentLevel();
		}

		// Reached only when no level up to the top has a line.
		if (!lenient)
			throw new LineNotFoundException(ValueKind.Incoming, ErrorCode.NoPreviousLine);

		return Money.INVALID;
	}

	/**
	 * Rounds the specified money value.
	 * 
	 * @param subtotalType subtotal type (determines the rounding mode)
	 * @param amount the value to round
	 * @return the rounded value
	 */
	private Money round(SubtotalType subtotalType, Money amount)
	{
		return getDocumentCalculation().roundValue(amount, subtotalType.getRoundingRule());
	}

	/**
	 * Rounds a percentage rate.
	 * 
	 * @param baseLineType subtotal type (determines the rounding mode)
	 * @param amount the value to round
	 * @return the rounded value
	 */
	private Percentage round(SubtotalType baseLineType, Percentage amount)
	{
		return getDocumentCalculation().roundValue(amount, baseLineType.getRoundingRule());
	}


	/**
	 * Lists possible levels of editability.
	 */
	enum Editability
	{
		/**
		 * Subtotal line is never editable.
		 */
		Never,

		/**
		 * Subtotal line can be edited based on adjustable header conditions.
		 */
		Header,

		/**
		 * Subtotal line is always editable.
		 */
		Always
	}
}
