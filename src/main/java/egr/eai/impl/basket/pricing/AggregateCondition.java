/*
 * Aggregates a set of item conditions into one condition value at calculation level, with
 * subclasses supplying the header condition group and the post-validation step. Item conditions
 * are registered through _addItemCondition and _removeItemCondition, and each change invalidates
 * the line. addInvalidDependees offers the header group or the invalid item conditions to the
 * dependency stack, so they are validated before this line. doValidate then runs preValidate,
 * merges the item descriptions into a display name and calls computeValue. computeValue sums the
 * active item values, scales them by the set article quantity, rounds them and optionally groups
 * them by percentage. It then calls postValidate and sets the outgoing value to the incoming value
 * plus the aggregate.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.eai.util.TrStrSet;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

abstract class AggregateCondition extends AggregateCalculationLine implements ICondition
{
  AggregateCondition(final DocumentCalculation calculation, final PricingProcedureLine line, final LineKey lineKey)
  {
    super(calculation, line, lineKey);
  }

  @Override
  public String getDescription(final LanguageList languages)
  {
    // validate() must run first because doInvalidate clears m_displName and only doValidate
    // rebuilds it.
    validate();
    if (m_displName != null) {
      final String name = m_displName.get(languages);
      if (!name.isEmpty()) {
        return name;
      }
    }
    // Reached when no name was merged or the merged set has an empty text for the requested
    // languages.
    return super.getDescription(languages);
  }

  @Override
  public final List<? extends ICalculationLineData> getDetailedData()
  {
    validate();
    // m_detailedData is non-null only when computeValue returned percentage groups; otherwise the
    // superclass data is used.
    return m_detailedData != null ? m_detailedData : super.getDetailedData();
  }

  @Override
  public final ConditionType getConditionType()
  {
    return getPricingProcedureLine().getConditionType();
  }

  final void _addItemCondition(final ItemCondition itemCondition)
  {
    assert itemCondition != null;
    // Adding the same item condition twice breaks the assertion; invalidate makes the next
    // validate recompute the sum.
    final boolean added = m_itemConditions.add(itemCondition);
    assert added;
    invalidate();
  }

  final boolean _removeItemCondition(final ItemCondition itemCondition)
  {
    assert itemCondition != null;
    final boolean removed = m_itemConditions.remove(itemCondition);
    assert removed;
    invalidate();
    // Returns true once the last item condition is gone, so the caller can tell the aggregate has
    // nothing left to sum.
    return m_itemConditions.isEmpty();
  }

  final Collection<ItemCondition> getItemConditions()
  {
    return Collections.unmodifiableSet(m_itemConditions);
  }

  final Money getValue(final ValueKind valueKind) throws InvalidValueException
  {
    final Money value = getValue();
    // Uses the cached value from the last validation, checked against the requested kind; this can
    // throw InvalidValueException.
    Util.checkMonetaryValue(valueKind, value, ValueKind.AggrCondValue);
    return value;
  }

  @Override
  protected void addInvalidDependees(final DependencyStack<CalculationNode> stack)
  {
    super.addInvalidDependees(stack);
    addParentLineIfInvalid(stack);

    final HashSet<ItemCondition> itemConditions = m_itemConditions;

    // With no item conditions the value depends only on the header condition group; otherwise each
    // invalid item condition must be validated before this line.
    if (itemConditions.isEmpty()) {
      final ConditionGroup conditionGroup = getHeaderConditionGroup();
      if (conditionGroup != null) {
        if (!conditionGroup.isValid()) {
          stack.offer(conditionGroup);
        }
      }
    }
    else {
      for (final ItemCondition itemCondition : itemConditions) {
        if (!itemCondition.isValid()) {
          stack.offer(itemCondition);
        }
      }
    }
  }

  @Override
  protected void doInvalidate()
  {
    // Both caches must be cleared, since doValidate assigns m_detailedData only when percentage
    // groups exist; without this, stale groups would survive a recompute.
    m_displName = null;
    m_detailedData = null;

    super.doInvalidate();
  }

  @Override
  protected void doValidate() throws ValidationException
  {
    // Runs before any computation so a header group failure aborts validation first.
    preValidate();

    m_displName = mergeDisplayNames(m_itemConditions);

    Pair<Money, SortedMap<Percentage, DetailedData>> computedValue;
    computedValue = computeValue();

    final Money value = computedValue.getFirst();
    final SortedMap<Percentage, DetailedData> rawDetailedData = computedValue.getSecond();

    setValue(value);

    if (rawDetailedData != null) {
      // The TreeMap iterates by ascending percentage; reversing lists the highest percentage
      // first.
      final ArrayList<DetailedData> detailedData = new ArrayList<>(rawDetailedData.values());
      Collections.reverse(detailedData);
      m_detailedData = Immutable.copy(detailedData);
    }

    postValidate(m_detailedData, value);

    // Chains the lines: outgoing equals the incoming value from the preceding line plus this
    // aggregate.
    final Money incomingValue = getIncomingValue(false);
    setOutgoingValue(Util.add(ValueKind.AggrOutgoing, incomingValue, value));
  }


  /**
   * Pre-validation.
   *
   * @exception ValidationException Thrown if invalid.
   **/
  protected void preValidate() throws ValidationException
  {
    final ConditionGroup conditionGroup = getHeaderConditionGroup();
    if (conditionGroup != null) {
      // Lets the header condition group rethrow its validation failure, if any, as this line's
      // failure.
      conditionGroup.rethrowValidationException(null);
    }
  }


  protected abstract ConditionGroup getHeaderConditionGroup();

  /**
   * Subclasses return false to keep the first item's description without intersecting it with the
   * others.
   */
  protected boolean mustMergeDisplayNames()
  {
    return true;
  }

  @SuppressWarnings("UnusedParameters")
  protected TrStrSet getItemDescription(final ItemCondition itemCondition)
  {
    return itemCondition.getItemDescription();
  }

  /**
   * Calculate aggregate value.
   *
   * @return The aggregate value and detailed, optional data.
   * @throws ValidationException if the computation fails.
   **/
  protected Pair<Money, SortedMap<Percentage, DetailedData>> computeValue() throws ValidationException
  {
    final DocumentCalculation documentCalculation = getDocumentCalculation();
    // The map is keyed by percentage and exists only when needDetailedData is true, by default for
    // relative tax conditions.
    SortedMap<Percentage, DetailedData> detailedData = needDetailedData() ? new TreeMap<Percentage, DetailedData>() : null;

    final CalculationLevel level = getCalculationLevel();

    final Money monetaryZero = documentCalculation.getMonetaryZero();
    Money totalValue = monetaryZero;

    final ConditionType conditionType = getConditionType();
    // Rounding conditions are never rounded per item; their sum is adjusted at the end instead.
    final boolean aggregateRoundingConditions = conditionType.isRoundingCondition();
    final boolean itemConditionValuesRounded = conditionType.isItemConditionValueRounded() && !aggregateRoundingConditions;

    for (final ItemCondition itemCondition : m_itemConditions) {
      if (itemCondition.isActive(level)) {
        final ValueKind valueKind = ValueKind.AggrCondValue;
        Money conditionValue = itemCondition.getValue(valueKind);

        // A NaN set article quantity leaves the item condition value unscaled and unrounded
        final Decimal64 setArticleQuantity = getSetArticleQuantity(itemCondition.getCalculation(), valueKind);
        // Example: an item value of 2.50 with a set article quantity of 3 becomes 7.50, which is
        // then rounded only when item values are rounded individually.
        if (!setArticleQuantity.isNaN()) {
          conditionValue = Util.multiply(valueKind, conditionValue, setArticleQuantity);
          if (itemConditionValuesRounded) {
            conditionValue = round(documentCalculation, conditionValue);
          }
        }

        totalValue = Util.add(valueKind, totalValue, conditionValue);

        if (detailedData != null) {
          final Value conditionValueBasis = itemCondition.getAmount();
          // One item with a non-percentage or invalid amount drops the whole breakdown, and later
          // items skip it because detailedData is then null.
          if (conditionValueBasis instanceof Percentage && !conditionValueBasis.isInvalid()) {
            final Percentage percentage = (Percentage) conditionValueBasis;
            DetailedData data = detailedData.get(percentage);
            if (data == null) {
              data = new DetailedData(conditionValueBasis, monetaryZero);
              detailedData.put(percentage, data);
            }
            data.add(conditionValue);
          }
          else {
            detailedData = null; // cancel percentage summation
          }
        }

      }
    }

    // Skipped when item values were already rounded individually, so they are never rounded twice.
    if (!itemConditionValuesRounded) {

      if (conditionType.getRoundingRule() != RoundingRule.NoRounding) {
        if (aggregateRoundingConditions) {
          totalValue = adjustAggregatedRoundingConditionValue(totalValue);
        }
        else if (detailedData == null) {
          totalValue = roundAggregatedConditionValue(totalValue);
        }
        else {
          // Round each percentage group separately and sum the rounded values
          totalValue = documentCalculation.getMonetaryZero();
          // Each group's stored value is replaced by its rounded value, so the total can differ
          // from rounding the raw sum once.
          for (final DetailedData data : detailedData.values()) {
            final Money rawValue = data.getValue();
            final Money roundedValue = round(documentCalculation, rawValue);
            data.setValue(roundedValue);
            totalValue = Util.add(ValueKind.AggrCondValue, totalValue, roundedValue);
          }
        }
      }
    }

    return new Pair<>(totalValue, detailedData);
  }


  /**
   * Post-validation.
   *
   * @param detailedData Detailed, optional data.
   **/
  protected abstract void postValidate(List<? extends ICalculationLineData> detailedData, Money value) throws ValidationException;

  /**
   * Detailed data is needed for relative tax conditions.
   **/
  protected boolean needDetailedData()
  {
    final ConditionType conditionType = getConditionType();
    // The null check lets this be called even when no condition type is set, unlike the other
    // methods here.
    return conditionType != null && conditionType.isRelativeTaxCondition();
  }


  /**
   * @param value The aggregated value.
   * @return The value rounded according to the rounding rule of the condition type.
   **/
  protected Money roundAggregatedConditionValue(final Money value)
  {
    final DocumentCalculation documentCalculation = getDocumentCalculation();
    // Rounding conditions go through adjustAggregatedRoundingConditionValue instead.
    assert !getConditionType().isRoundingCondition();
    return round(documentCalculation, value);
  }


  protected final Money round(final Money value)
  {
    return round(getDocumentCalculation(), value);
  }


  protected final Money round(final DocumentCalculation documentCalculation, final Money value)
  {
    // The document calculation performs the rounding with the condition type's rounding rule.
    return documentCalculation.roundValue(value, getConditionType().getRoundingRule());
  }


  private TrStrSet mergeDisplayNames(final Set<ItemCondition> itemConditions)
  {
    final ConditionType conditionType = getConditionType();
    // Header and multi-result conditions get no merged name, so getDescription falls back to the
    // superclass.
    if (conditionType.isHeaderCondition() || conditionType.isMultiResult()) {
      return null;
    }

    final Iterator<ItemCondition> iterator = itemConditions.iterator();
    if (!iterator.hasNext()) {
      return null;
    }

    // m_itemConditions is a HashSet, so which item comes first is unspecified; with merging on,
    // the intersection does not depend on it.
    final TrStrSet displName = getItemDescription(iterator.next());
    if (mustMergeDisplayNames()) {
      // Keep only the texts shared by all item conditions
      while (iterator.hasNext() && !displName.isEmpty()) {
        final TrStrSet entryDisplName = getItemDescription(iterator.next());
        // A language is dropped when the next item's text for it differs, so only texts shared by
        // all items remain, and the loop stops early once none remain.
        displName.removeIf((lang, text) -> !entryDisplName.get(lang, false).equals(text));
      }
    }
    // An empty result becomes null so getDescription falls back instead of returning empty names.
    return displName.isEmpty() ? null : displName;
  }


  @SuppressWarnings("UnusedParameters")
  private Money adjustAggregatedRoundingConditionValue(final Money computedValue) throws ValidationException
  {
    final Money roundingPrecision = getRoundingPrecision();
    if (roundingPrecision == null) {
      // Without a usable precision, the unrounded sum is returned unchanged.
      return computedValue;
    }

    assert roundingPrecision.isFiniteNonZero();

    final Money baseValue = getBaseValue(false);

    // The remainder of the base value modulo the precision is what the rounding condition should
    // add; it is kept when it equals the computed sum.
    Money value = Util.remainder(this, ValueKind.AggrCondValue, baseValue, roundingPrecision);
    if (!value.equals(computedValue)) {
      final Money delta = computedValue.subtract(value);
      // Otherwise the difference from the sum is expressed as a ratio of the precision, and the
      // remainder is shifted by that ratio, rounded with round(-2), times the precision.
      final Percentage ratio = delta.divide(roundingPrecision);
      value = value.add(roundingPrecision.multiply(ratio.round(-2)));
      // A non-finite result, such as one from an invalid operand, falls back to the computed sum.
      if (!value.isFinite()) {
        value = computedValue;
      }
    }
    return value;
  }

  private Money getRoundingPrecision() throws ItemDataAccessException
  {
    if (getConditionType().isHeaderCondition()) {
      // Header conditions take their precision from the header group's condition amount.
      final ConditionGroup headerConditionGroup = getDocumentCalculation().getHeaderConditionGroup(getLineKey());
      return amountToRoundingPrecision(headerConditionGroup.getConditionAmount());
    }

    final CalculationLevel level = getCalculationLevel();
    Money precision = null;
    boolean varies = false;
    for (final ItemCondition itemCondition : m_itemConditions) {
      if (itemCondition.isActive(level)) {
        final Money nextPrecision = amountToRoundingPrecision(itemCondition.getAmount());
        // Any active item without a finite, non-zero monetary amount makes the whole precision
        // unusable.
        if (nextPrecision == null) {
          return null;
        }
        if (precision == null) {
          precision = nextPrecision;
        }
        else if (!varies && !precision.equals(nextPrecision)) {
          varies = true;
        }
      }
    }
    // Example: active items with precisions 0.05 and 0.10 differ, so the document's unit of least
    // precision is used.
    return varies ? getDocumentCalculation().getUnitOfLeastPrecision() : precision;
  }


  private static Money amountToRoundingPrecision(final Value conditionAmount)
  {
    if (conditionAmount == null) {
      return null;
    }
    // Amounts that are not monetary become Money.INVALID, which, like zero or infinite amounts,
    // yields null.
    final Money precision = conditionAmount.as(Money.class, Money.INVALID);
    return precision.isFiniteNonZero() ? precision : null;
  }


  /**
   * One percentage group of the breakdown: the amount is the shared percentage, and the value
   * accumulates the item values with that percentage.
   */
  protected final class DetailedData implements ICalculationLineData
  {
    DetailedData(final Value baseAmount, final Money zero)
    {
      assert baseAmount != null;
      // The start value must be a real zero, not a null money, so that add can accumulate from it.
      assert zero.isZero() && !zero.isNull();
      m_amount = baseAmount;
      m_value = zero;
    }

    public String getDescription(final LanguageList languages)
    {
      // Every group shows the aggregate's own description.
      return AggregateCondition.this.getDescription(languages);
    }

    @Override
    public Value getAmount()
    {
      return m_amount;
    }

    public Money getValue()
    {
      return m_value;
    }

    void setValue(final Money value)
    {
      assert value != null;
      m_value = value;
    }

    void add(final Money value)
    {
      m_value = m_value.add(value);
    }

    private final Value m_amount;
    private Money m_value;
  }


  /**
   * Hash-based, so iteration order in computeValue, mergeDisplayNames and getRoundingPrecision is
   * unspecified.
   */
  private final HashSet<ItemCondition> m_itemConditions = new HashSet<>();
  private TrStrSet m_displName;
  private ImmutableList<DetailedData> m_detailedData;
}
