/*
 * Item-level pricing condition line that finds a condition amount, a quantity relation and a
 * condition value, then adds that value to the incoming value to produce the outgoing value. The
 * amount comes from a manual override, a condition record or a shared condition group. When a
 * condition group is attached, it takes priority: most queries and edits are forwarded to it, and
 * validation takes the amount and value the group has pushed in. Every change goes through
 * stateChanged, which invalidates the node, drops the cached inactive flags and queues one
 * state-change notification. The inactive flags are rebuilt lazily along the item's chain of
 * conditions, because the subsequent-price flag depends on the preceding condition. The class also
 * feeds checksums, reads and writes its state as XML, inverts its own computation, and applies
 * undoable adjustments recorded in a transaction log.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.NonDiscountableMode;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.UndefinedOperationException;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.eai.util.MsgStr;
import egr.eai.util.TrStrSet;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds the record, group and manual state of one condition line. Subclasses supply the concrete
 * kind; PriceCondition is one of them, and it drives the subsequent-price flag.
 */
abstract class ItemCondition extends ItemCalculationLine implements IItemCondition {

    /**
     * Snapshot of the three manual override fields. prepareAdjustItemSubtotal captures it so an
     * undo action can restore all three at once through setManualConditionData.
     */
    record ManualData(CalculationRule calcRule, Value amount, Quantity qtyRel) {
    }

    /**
     * Set only for condition types that are not group conditions. When a group is attached,
     * getConditionRecord returns the group's record instead.
     */
    private IConditionRecord m_condRec;
    /**
     * Calculation rule cached from m_condRec when the record is assigned. It may be null, and then
     * getCalculationRule falls back to the condition type's own rule.
     */
    private CalculationRule m_condRecCalcRule;
    private ConditionGroup m_condGroup;

    /**
     * Manual overrides. A null field means no override, so the record value or a default is used
     * for that part.
     */
    private CalculationRule m_manualCalcRule;
    private Value m_manualAmount;
    private Quantity m_manualQtyRel;

    /**
     * Amount and value pushed in by the condition group. doValidate uses them instead of computing
     * its own when the line belongs to a group.
     */
    private Value m_groupAmount;
    private Money m_groupValue;

    /**
     * Cached inactive flags. Null means the cached state is invalid and must be rebuilt through
     * validateCachedState; isCachedStateValid tests exactly this.
     */
    private Flags<InactiveFlag> m_inactive = Flags.empty();
    /**
     * Set by the Delete adjustment until the transaction commits. It makes hasNoData report true
     * and makes the determine methods skip the selected values.
     */
    private boolean m_forceNoData;

    private TrStrSet m_displName;

    /**
     * True while a notification for this line is queued at the document calculation, so a second
     * one is not queued.
     */
    private boolean m_stateChangedNotificationPending;

    ItemCondition(
        final ItemCalculation calculation,
        final PricingProcedureLine pricingProcLine,
        final LineKey key)
    {
        super(calculation, pricingProcLine, key);
    }

    /**
     * Each source is tried in turn: item display name, then condition record description, then the
     * inherited default. An empty result is skipped, so a blank translation does not hide the next
     * source.
     */
    @Override
    public String getDescription(LanguageList langs) {
        // 1) return item calculation line display name
        TrStrSet displName = m_displName;
        if (displName != null) {
            String name = displName.get(langs);
            if (!name.isEmpty()) {
                return name;
            }
        }

        // 2) return condition record description
        IConditionRecord condRec = getConditionRecord();
        if (condRec != null) {
            String descr = condRec.getDescription(langs);
            if (!descr.isEmpty()) {
                return descr;
            }
        }

        // 3) fall back to the default description
        return super.getDescription(langs);
    }

    @Override
    public ConditionType getConditionType() {
        return getPricingProcedureLine().getConditionType();
    }

    public IConditionRecord getConditionRecord() {
        checkDisposed();
        // With a group attached, m_condRec is not filled (see initConditionRecord), so the group's
        // record is the one that applies.
        return m_condGroup != null ? m_condGroup.getConditionRecord() : m_condRec;
    }

    @Override
    public ConditionGroup getConditionGroup() {
        checkDisposed();
        return m_condGroup;
    }

    /**
     * The type's edit mode decides whether the manual rule counts. Example: with mode
     * IfCondRecFound and no record, the manual rule is ignored, m_condRecCalcRule is null as well,
     * and the condition type's default rule is returned. With mode Manual the manual rule wins
     * whenever it is set.
     */
    @Override
    public CalculationRule getCalculationRule() {
        checkDisposed();

        // condition group calculation rule has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.getCalculationRule();
        }

        CalculationRule calculationRule;

        var condType = getConditionType();
        switch (condType.getEditMode()) {
            case Never:
                calculationRule = null;
                break;
            case IfCondRecFound:
                calculationRule = m_condRec != null ? m_manualCalcRule : null;
                break;
            case IfCondRecNotFound:
                calculationRule = m_condRec == null ? m_manualCalcRule : null;
                break;
            case ManualWithDefault:
            case Manual:
                calculationRule = m_manualCalcRule;
                break;
            default:
                throw new MatchException(null, null);
        }
        // A null result from the switch falls back first to the record's rule and then to the
        // type's rule, so the method returns a rule even when no manual or record rule is set.
        if (calculationRule == null) {
            calculationRule = m_condRecCalcRule;
            if (calculationRule == null) {
                calculationRule = condType.getCalculationRule();
            }
        }

        return calculationRule;
    }

    /**
     * Public accessor that asks for the base with exceptions enabled. Any ValidationException is
     * turned into an AssertionError, so callers never see a checked exception here.
     */
    public final Value getConditionBase() {
        checkDisposed();
        try {
            return getConditionBase(true);
        } catch (ValidationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Header conditions are never removable, whatever the type's deletable setting says. The
     * assertion states that a removable line was not inserted automatically.
     */
    public boolean isRemovable() {
        checkDisposed();

        var line = getPricingProcedureLine();
        var condType = line.getConditionType();

        var removable = !condType.isHeaderCondition() &&
            condType.isConditionDeletable();

        assert (!removable || line.getInsertMode() != LineInsertMode.Auto);

        return removable;
    }

    /**
     * validate() runs first so the checks below see the current group and record state. The order
     * matters: the header check comes before the group check, and the group answer overrides the
     * non-discountable and edit-mode checks.
     */
    public boolean isEditable() {
        validate();

        ConditionType condType = getConditionType();
        if (condType.isHeaderCondition()) {
            // header conditions are not editable
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.isEditable();
        }

        // condition with a non discountable base item are not editable
        if (!getCalculation().isDiscountable() && getPricingProcedureLine().getNonDiscountableMode() != NonDiscountableMode.Ignore) {
            return false;
        }

        // Same edit-mode mapping as in getCalculationRule. IfCondRecFound and IfCondRecNotFound
        // depend only on whether a condition record is attached.
        return switch (condType.getEditMode()) {
            case Never -> false;
            case IfCondRecFound -> m_condRec != null;
            case IfCondRecNotFound -> m_condRec == null;
            case ManualWithDefault, Manual -> true;
            default -> throw new AssertionError();
        };
    }

    @Override
    public boolean isCalculationRuleEditable() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.isCalculationRuleEditable();
        }

        return getConditionType().isCalculationRuleEditable();
    }

    @Override
    public void setManualCalculationRule(CalculationRule calcRule)
        throws ReadOnlyPropertyException, ArgumentException
    {
        // Null is rejected before validate() and the editability check, so a null argument fails
        // even on a read-only line.
        if (calcRule == null) {
            throw new NullArgumentException("calcRule");
        }
        validate();
        checkEditable();

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.setManualCalculationRule(calcRule);
            return;
        }

        ConditionType condType = getConditionType();
        if (!condType.isCalculationRuleEditable()) {
            throw new ReadOnlyPropertyException("calculation rule can not be edited");
        } else if (!condType.getAllowedCalculationRules().test(calcRule)) {
            throw new ArgumentException("calcRule", "calculation rule is not allowed for conditions of this type");
        } else if (calcRule == m_manualCalcRule) {
            return; // nothing to do
        }

        // The current amount and quantity relation are only kept if the
        // effective calculation rule does not change; otherwise defaults are used.

        Value amount;
        Quantity qtyRel;
        // The existing amount and quantity relation are kept only when the new rule equals the
        // current effective rule. Example: switching from Percent to Quantity gives the document's
        // monetary zero as the amount and the sales unit size as the quantity relation, or one
        // piece if that size is not positive.
        if (calcRule != getCalculationRule()) {
            amount = null;
            qtyRel = null;
        } else {
            try {
                // An InvalidValueException while selecting the current amount is swallowed, and
                // the zero amount below is used instead.
                amount = selectConditionAmount();
            } catch (InvalidValueException e) {
                amount = null;
            }
            qtyRel = calcRule.needsQuantityRelation() ? selectQuantityRelation() : null;
        }
        if (amount == null) {
            amount = getZeroAmount(calcRule);
        }
        if (qtyRel == null && calcRule.needsQuantityRelation()) {
            qtyRel = getDefaultManualQuantityRelation(calcRule);
        }

        // All three manual fields are written together, so the stored amount and quantity relation
        // always match the stored rule.
        m_manualCalcRule = calcRule;
        m_manualAmount = amount;
        m_manualQtyRel = qtyRel;

        stateChanged();
    }

    /**
     * Unlike the setters, the reset methods silently do nothing on a read-only line instead of
     * throwing.
     */
    public void resetManualCalculationRule() {
        if (!isEditable()) {
            return;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.resetManualCalculationRule();
            return;
        }

        // stateChanged runs only when something was actually cleared, so a repeated reset causes
        // no invalidation.
        if (m_manualCalcRule != null) {
            m_manualCalcRule = null;
            m_manualAmount = null;
            m_manualQtyRel = null;
            stateChanged();
        }
    }

    public boolean hasManualCalculationRule() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.hasManualCalculationRule();
        }

        return m_manualCalcRule != null;
    }

    @Override
    public boolean isAmountEditable() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.isAmountEditable();
        }

        return getConditionType().isAmountEditable();
    }

    @Override
    public void setManualConditionAmount(Value amount)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException
    {
        if (amount == null) {
            throw new NullArgumentException("amount");
        }
        validate();
        checkEditable();

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.setManualConditionAmount(amount);
            return;
        }

        ConditionType condType = getConditionType();
        if (!condType.isAmountEditable()) {
            throw new ReadOnlyPropertyException("amount/percentage can not be edited");
        }

        // validate amount argument
        if (amount.isInvalid()) {
            throw new ArgumentException("amount", "invalid value");
        }
        // The expected type follows the effective rule: Percent needs a Percentage, and every
        // other rule needs Money. A Percentage given to a Quantity rule is rejected here.
        if (getCalculationRule() == CalculationRule.Percent) {
            if (!(amount instanceof Percentage)) {
                throw new ArgumentException("amount", "percentage expected");
            }
        } else {
            if (!(amount instanceof Money)) {
                throw new ArgumentException("amount", "monetary value expected");
            }
        }

        // validate amount range
        getDocumentCalculation().checkRangeOfConditionAmount(condType, m_condRec, amount);

        // set condition amount
        m_manualAmount = amount;
        stateChanged();
    }

    public void resetManualConditionAmount() {
        if (!isEditable()) {
            return;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.resetManualConditionAmount();
            return;
        }

        if (m_manualAmount != null) {
            m_manualAmount = null;
            stateChanged();
        }
    }

    @Override
    public boolean hasManualConditionAmount() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.hasManualConditionAmount();
        }

        return m_manualAmount != null;
    }

    /**
     * The relation is editable only for rules that use one. Percent, FixedAmount and Rounding
     * return false even when the type allows editing it.
     */
    @Override
    public boolean isQuantityRelationEditable() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.isQuantityRelationEditable();
        }

        if (!getConditionType().isQuantityRelationEditable()) {
            return false;
        }
        return getCalculationRule().needsQuantityRelation();
    }

    @Override
    public void setManualQuantityRelation(Quantity qtyRel)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException, 
            ArgumentException, OperationNotSupportedException
    {
        validate();
        checkEditable();

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.setManualQuantityRelation(qtyRel);
            return;
        }

        ConditionType condType = getConditionType();
        if (!condType.isQuantityRelationEditable()) {
            throw new ReadOnlyPropertyException("quantity relation can not be edited");
        }

        // validate quantity argument
        if (qtyRel.isInvalid()) {
            throw new ArgumentException("qtyRelation", "invalid value");
        } else if (!qtyRel.isPositive()) {
            throw new ArgumentOutOfRangeException("qtyRelation", qtyRel, "quantity relation must be positive");
        }

        UnitOfMeasure unit;
        CalculationRule calcRule = getCalculationRule();
        // The target unit is used only to check that the unit is convertible; the stored relation
        // keeps its own unit. For Quantity, the unit comes from the sales unit size, with ZZ
        // replaced by C62 before the check. A rule without a quantity relation throws
        // ReadOnlyPropertyException.
        switch (calcRule) {
        case Quantity:
            unit = getCalculation().getSalesUnitSize().getUnit();
            if (unit == UnitOfMeasure.ZZ) {
                unit = UnitOfMeasure.C62;
            }
            break;
        case GrossWeight:
        case NetWeight:
            unit = UnitOfMeasure.KGM; // kg
            break;
        case Volume:
            unit = UnitOfMeasure.MTQ; // cbm
            break;
        default:
            throw new ReadOnlyPropertyException("quantity relation can not be edited");
        }
        if (!Quantity.isConvertible(qtyRel.getUnit(), unit)) {
            throw new ArgumentException("quantity", "incompatible unit");
        }

        // set quantity relation
        m_manualQtyRel = qtyRel;
        stateChanged();
    }

    public void resetManualQuantityRelation() {
        if (!isEditable()) {
            return;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.resetManualQuantityRelation();
            return;
        }

        if (m_manualQtyRel != null) {
            m_manualQtyRel = null;
            stateChanged();
        }
    }

    public boolean hasManualQuantityRelation() {
        if (!isEditable()) {
            return false;
        }

        // condition group has priority
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            return condGroup.hasManualQuantityRelation();
        }

        return m_manualQtyRel != null;
    }

    /**
     * The value can be edited only when it can be turned back into an amount. Group members,
     * Rounding, a zero or non-finite quantity relation, or a zero or non-finite base all make it
     * read-only. FixedAmount is always editable here, because the value equals the amount.
     */
    public boolean isValueEditable() {
        if (!isAmountEditable() || m_condGroup != null) {
            return false;
        }

        // A condition value is editable if the condition type allows it, and it is meaningful.
        if (!getConditionType().isValueEditable()) {
            return false;
        }

        switch (getCalculationRule()) {
        case Quantity:
        case GrossWeight:
        case NetWeight:
        case Volume:
            if (!getQuantityRelation().isFiniteNonZero()) {
                return false;
            }
            break;
        case FixedAmount:
            return true;
        case Rounding:
            return false;
        case Percent:
            break;
        default:
            throw new AssertionError(getCalculationRule());
        }

        try {
            return getConditionBase(true).isFiniteNonZero();
        } catch (ValidationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns a target condition value back into a manual amount and stores it through
     * setManualConditionAmount, so the usual type, editability and range checks still apply.
     */
    public void adjustManualConditionValue(Money value)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException,
            ArgumentException, ValidationException
    {
        // A pending validation error of this line is rethrown as a clone, so the cached exception
        // object itself is never thrown.
        ValidationException ex = getValidationException();
        if (ex != null) {
            throw ex.clone();
        }

        checkEditable();

        if (!isValueEditable()) {
            throw new ReadOnlyPropertyException("value can not be edited");
        }

        DocumentCalculation docCalc = getDocumentCalculation();
        if (!value.isFiniteNonNull()) {
            throw new ArgumentException("value", "invalid value");
        } else if (value.getCurrency() != docCalc.getDocumentCurrency()) {
            throw new ArgumentException("value", "currency does not match document currency");
        }

        // When the type rounds item condition values, the target is rounded first.
        // computeOptimalAmount then looks for the shortest amount that reproduces that rounded
        // value.
        boolean roundValue = getConditionType().isItemConditionValueRounded();
        if (roundValue) {
            value = round(docCalc, value);
        }

        Value amount;
        CalculationRule calcRule = getCalculationRule();
        switch (calcRule) {
            case GrossWeight:
            case NetWeight:
            case Volume:
            // Worked example: base 10 pieces and quantity relation 1 piece give a ratio of 10, so
            // a target value of 25.00 yields an amount of 2.50 per piece.
            case Quantity: {
                Quantity base = (Quantity)getConditionBase(false);
                Quantity qtyRel = getQuantityRelation();

                // check condition base and quantity relation
                Util.check(ValueKind.CondBaseQtyRelRatio, qtyRel, ValueKind.QuantityRelation);
                Decimal64 ratio = Util.divide(ValueKind.CondBaseQtyRelRatio, base, qtyRel);

                // compute cond amount
                Money tmpAmount = Util.divide(ValueKind.CondTargetAmount, value, ratio);
                amount = roundValue ? computeOptimalAmount(tmpAmount) : tmpAmount.normalize();
                break;
            }
            case FixedAmount: {
                amount = value.normalize();
                break;
            }
            case Percent: {
                // For Percent, the amount is the target value divided by the monetary base,
                // produced as a Percentage.
                Money base = getBaseValue(false);

                // compute cond percentage
                Percentage tmpPerc = Util.divide(ValueKind.CondTargetAmount, value, base);
                amount = roundValue ? computeOptimalAmount(tmpPerc) : tmpPerc.normalize();
                break;
            }
            default:
                throw new AssertionError(getCalculationRule());
        }

        setManualConditionAmount(amount);
    }

    @Override
    public final boolean isActive() {
        return getInactiveFlags().isEmpty();
    }

    /**
     * Aggregate is not a valid level here. At ConditionGroup level the NoData flag is ignored, so
     * a group member with no data of its own can still count as active. Both ConditionGroup and
     * the remaining levels also ask the item whether it is inactive at that level.
     */
    public final boolean isActive(CalculationLevel calcLevel) throws ItemDataAccessException {
        if (calcLevel == null) {
            throw new NullArgumentException("level");
        } else if (calcLevel == CalculationLevel.Aggregate) {
            throw new IllegalArgumentException("level: must not be 'Aggregate'");
        }

        Flags<InactiveFlag> flags = getInactiveFlags();
        return switch (calcLevel) {
            case Item -> flags.isEmpty();
            case ConditionGroup -> flags.reset(InactiveFlag.NoData).isEmpty() &&
                !getCalculation().isInactiveItem(calcLevel);
            default -> flags.isEmpty() &&
                !getCalculation().isInactiveItem(calcLevel);
        };
    }

    /**
     * Reading the flags may rebuild the cached state of the item's conditions first.
     */
    public final Flags<InactiveFlag> getInactiveFlags() {
        validateCachedState();
        return m_inactive;
    }

    /**
     * Automatically inserted lines and group conditions keep the name from the record.
     */
    @Override
    public boolean isDisplayNameEditable() {
        return getPricingProcedureLine().getInsertMode() != LineInsertMode.Auto &&
            !getConditionType().isGroupCondition();
    }

    /**
     * An empty name removes that language instead of storing an empty string. Any
     * IllegalArgumentException from the set is reported as an invalid language code.
     */
    public void setDisplayName(String lang, String name)
        throws ReadOnlyPropertyException, ArgumentException
    {
        if (!isDisplayNameEditable()) {
            throw new ReadOnlyPropertyException("display name cannot be edited");
        }

        try {
            TrStrSet displName = m_displName;
            if (name.isEmpty()) {
                if (displName != null) {
                    displName.reset(lang); // throws IllegalArgumentException
                }
            } else {
                if (displName == null) {
                    displName = new TrStrSet(); // we must lazily initialize the field
                    m_displName = displName;
                }
                displName.set(lang, name); // throws IllegalArgumentException
            }
        } catch (IllegalArgumentException ex) {
            throw new ArgumentException("lang", "invalid ISO 639-1 (Alpha-2) language code");
        }
    }

    @Override
    public void setDisplayName(Map<String, String> names)
        throws ReadOnlyPropertyException, ArgumentException
    {
        if (!isDisplayNameEditable()) {
            throw new ReadOnlyPropertyException("display name cannot be edited");
        }

        try {
            // An empty map clears the field to null. Otherwise a new set is built, which replaces
            // every language previously set on this line.
            m_displName = names.isEmpty() ? null : new TrStrSet(names); // throws IllegalArgumentException
        } catch (IllegalArgumentException ex) {
            throw new ArgumentException("name", "invalid ISO 639-1 (Alpha-2) language code");
        }
    }

    public Map<String, String> getDisplayNames() {
        TrStrSet displName = m_displName;
        return displName != null ? displName.toMap() : Immutable.emptyMap();
    }

    /**
     * Unregisters from the group, the item group aggregates and the document conditions, the
     * places where doInitialize registered it. The finally block makes super.dispose run even if
     * one of these steps throws. The assertion requires the line to be invalid already.
     */
    @Override
    void dispose() {
        try {
            assert (!isValid());

            // remove from condition group (if any)
            ConditionGroup condGroup = m_condGroup;
            if (condGroup != null) {
                condGroup.removeCondition(this);
                m_condGroup = null;
            }

            // remove from item group aggregate conditions
            ItemCalculation calculation = getCalculation();
            for (ItemGroupCalculation itemGroupCalculation: calculation.getItemGroupCalculations()) {
                itemGroupCalculation.removeFromAggregateCondition(this);
            }

            // remove from document conditions
            DocumentCalculation documentCalculation = getDocumentCalculation();
            documentCalculation.removeFromDocumentCondition(this);
        } finally {
            super.dispose();
        }
    }

    /**
     * Same as getValue(), but it fails with an InvalidValueException tagged with the given kind
     * when the value is not usable money.
     */
    Money getValue(ValueKind kind) throws InvalidValueException {
        Money value = getValue();
        Util.checkMonetaryValue(kind, value, ValueKind.CondValue);
        return value;
    }

    /**
     * Walks backward over non-condition lines and stops at a break line. This confines the
     * subsequent-price chain to one segment, so a condition after a break gets null.
     */
    final ItemCondition getPreviousCondition() {
        ItemCalculationLine line = this;
        while ((line = line.getPreviousLine()) != null) {
            assert (line != null);
            if (line instanceof ItemBreakLine) {
                break;
            } else if (line instanceof ItemCondition condition) {
                return condition;
            }
        }

        return null;
    }

    final ItemCondition getNextCondition() {
        ItemCalculationLine line = this;
        while ((line = line.getNextLine()) != null) {
            assert (line != null);
            if (line instanceof ItemBreakLine) {
                break;
            } else if (line instanceof ItemCondition condition) {
                return condition;
            }
        }

        return null;
    }

    /**
     * initConditionRecord only assigns. This variant also joins the group and marks the state
     * changed, for use once the line is already set up.
     */
    void setConditionRecord(IConditionRecord condRec) {
        initConditionRecord(condRec);
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            condGroup.addCondition(this);
        }
        stateChanged();
    }

    void initConditionRecord(IConditionRecord condRec) {
        // Precondition: a line gets a record or a group exactly once, starting from neither.
        assert (condRec != null);
        assert (m_condRec == null);
        assert (m_condGroup == null);

        // Group condition types keep no record of their own. They share a group obtained from the
        // document calculation for this record, and that group is joined later by
        // setConditionRecord or doInitialize.
        if (!getConditionType().isGroupCondition()) {
            m_condRec = condRec;
            m_condRecCalcRule = condRec.getCalculationRule();
        } else {
            DocumentCalculation docCalc = getDocumentCalculation();
            m_condGroup = docCalc.getConditionGroup(this, condRec);
        }
    }

    @Override
    boolean update(Checksum checksum) {
        boolean updated = super.update(checksum);

        // The order of the fields written here fixes the checksum layout. Each nullable part is
        // prefixed with a 0 or 1 marker, so a missing field and an empty one hash differently.
        checksum.updateInt32(getLineKey().getLineIndex());

        ItemCondition.updateNullable(checksum, m_condRec, ItemCondition::update);
        ItemCondition.updateNullable(checksum, m_condGroup, ItemCondition::update);
        ItemCondition.updateNullable(checksum, m_manualCalcRule, ItemCondition::update);
        ItemCondition.updateNullable(checksum, m_manualAmount, ItemCondition::update);
        ItemCondition.updateNullable(checksum, m_manualQtyRel, ItemCondition::update);

        TrStrSet displName = m_displName;
        TrStrSet.update(displName, checksum);

        // Returns true for a FixedAmount condition that is not a group condition, even when the
        // inherited update reported no change.
        return updated || getCalculationRule() == CalculationRule.FixedAmount &&
            !getConditionType().isGroupCondition();
    }

    @Override
    void resetConditionRecord() {
        // Only acts when a record or group is attached, and then clears both along with the cached
        // record rule.
        if (m_condRec != null || m_condGroup != null) {
            m_condRec = null;
            m_condRecCalcRule = null;

            if (m_condGroup != null) {
                m_condGroup.removeCondition(this);
                m_condGroup = null;
            }

            stateChanged();
        }
    }

    final boolean isCachedStateValid() {
        return (m_inactive != null);
    }

    /**
     * The item is invalidated only when this line actually held cached flags, so repeated calls do
     * not cascade.
     */
    void invalidateCachedState() {
        if (resetCachedState()) {
            getCalculation().invalidateCachedState();
        }
    }

    final boolean resetCachedState() {
        // Returns whether flags were cached, which tells invalidateCachedState whether to pass the
        // invalidation on to the item.
        assert (!isValid());

        boolean stateChanged = (m_inactive != null);
        m_inactive = null;
        return stateChanged;
    }

    /**
     * When the cache is empty, the item calculation is asked to rebuild the condition state. The
     * flags themselves are computed by the overload that takes the previous condition.
     */
    final void validateCachedState() {
        if (m_inactive == null) {
            getCalculation().validateCachedConditionState();
        }
    }

    /**
     * The group is validated first because hasNoData reads the group's valid-data state. The
     * assertion checks that flags which are already cached still match a fresh computation.
     */
    final void validateCachedState(ItemCondition prevCond) {
        assert(m_inactive == null || m_inactive.equals(computeInactiveFlags(prevCond)));

        if (m_inactive == null) {
            ConditionGroup condGroup = m_condGroup;
            if (condGroup != null) {
                condGroup.validateCachedState();
            }
            m_inactive = computeInactiveFlags(prevCond);
        }
    }

    /**
     * The pending flag keeps more than one notification from being queued. It takes whatever the
     * document calculation returns and is cleared in doNotifyStateChanged, which passes the
     * notification on to the item.
     */
    final void triggerNotifyStateChanged() {
        if (!m_stateChangedNotificationPending) {
            DocumentCalculation docCalc = getDocumentCalculation();
            m_stateChangedNotificationPending = docCalc.triggerNotifyStateChanged(this);
        }
    }

    final void doNotifyStateChanged() {
        m_stateChangedNotificationPending = false;
        getCalculation().triggerNotifyStateChanged();
    }

    /**
     * Quantity-based rules use the base quantity for the rule, and the monetary rules use the base
     * value. An unknown rule yields Money.INVALID.
     */
    final Value getConditionBase(boolean throwExceptionIfInvalid) throws ValidationException {
        Value condBase;
        CalculationRule calcRule = getCalculationRule();
        switch (calcRule) {
        case GrossWeight:
        case NetWeight:
        case Quantity:
        case Volume:
            condBase = getBaseQuantity(calcRule, throwExceptionIfInvalid);
            break;
        case FixedAmount:
        case Rounding:
        case Percent:
            condBase = getBaseValue(throwExceptionIfInvalid);
            break;
        default:
            condBase = Money.INVALID;
            break;
        }

        return condBase;
    }

    /**
     * Called by the condition group before this line validates. doValidate asserts that the amount
     * is present when a group is attached.
     */
    final void setGroupConditionAmount(Value amount) {
        assert (amount != null);
        assert (amount.isValid());
        m_groupAmount = amount;
    }

    final Money getGroupConditionValue() {
        return m_groupValue;
    }

    final void setGroupConditionValue(Money value) {
        assert (value != null);
        m_groupValue = value;
    }

    /**
     * Adds to the group value through Util.add, which can throw a ValidationException.
     */
    final void adjustGroupConditionValue(Money value) throws ValidationException {
        m_groupValue = Util.add(ValueKind.CondValue, m_groupValue, value);
    }

    final void resetGroupConditionValues() {
        m_groupAmount = null;
        m_groupValue = null;
    }

    final boolean hasValidData() {
        return !getInactiveFlags().test(InactiveFlag.NoData);
    }

    final boolean hasSubsequentPrice() {
        return getInactiveFlags().test(InactiveFlag.SubsequentPrice);
    }

    /**
     * The manual amount is written only when it is valid, and the quantity relation only when one
     * is set. The calculation rule is written as an attribute instead.
     */
    final void writeChangedConditionData(IXMLWriter writer) throws IOException {
        Value.writeIfValid(writer, "manualAmount", m_manualAmount);
        if (m_manualQtyRel != null) {
            m_manualQtyRel.write(writer, "manualQtyRel");
        }
    }

    /**
     * An invalid manual amount does not count as manual data, while any set rule or quantity
     * relation does.
     */
    final boolean hasManualConditionData() {
        return m_manualCalcRule != null ||
            m_manualAmount != null && m_manualAmount.isValid() ||
            m_manualQtyRel != null;
    }

    final ManualData getManualConditionData() {
        return new ManualData(m_manualCalcRule, m_manualAmount, m_manualQtyRel);
    }

    /**
     * Each field is compared separately and stateChanged runs at most once. Restoring an unchanged
     * snapshot on undo therefore causes no invalidation.
     */
    final void setManualConditionData(ManualData data) {
        boolean changed = false;

        CalculationRule calcRule = data.calcRule;
        if (m_manualCalcRule != calcRule) {
            m_manualCalcRule = calcRule;
            changed = true;
        }
        Value amount = data.amount;
        if (!Objects.equals(m_manualAmount, amount)) {
            m_manualAmount = amount;
            changed = true;
        }
        Quantity qtyRel = data.qtyRel;
        if (!Objects.equals(m_manualQtyRel, qtyRel)) {
            m_manualQtyRel = qtyRel;
            changed = true;
        }

        if (changed) {
            stateChanged();
        }
    }

    final void resetManualConditionData() {
        boolean changed = false;

        if (m_manualCalcRule != null) {
            m_manualCalcRule = null;
            changed = true;
        }
        if (m_manualAmount != null) {
            m_manualAmount = null;
            changed = true;
        }
        if (m_manualQtyRel != null) {
            m_manualQtyRel = null;
            changed = true;
        }

        if (changed) {
            stateChanged();
        }
    }

    final boolean hasItemDisplayName() {
        TrStrSet displName = m_displName;
        return displName != null && !displName.isEmpty();
    }

    /**
     * Returns null instead of an empty set, so callers can tell that no name is set.
     */
    final TrStrSet getItemDisplayName() {
        TrStrSet displName = m_displName;
        if (displName == null || displName.isEmpty()) {
            displName = null;
        }
        return displName;
    }

    /**
     * Example: display names {de: "Rabatt", en: ""} and record descriptions {en: "Discount", fr:
     * "Remise"} give de "Rabatt", en "Discount" and fr "Remise". The empty English name is
     * replaced, and the missing French one is filled in.
     */
    final TrStrSet getItemDescription() {
        // The description is determined in the following way:
        // For each language of the display name set the display name.
        // For each other language that does not have a display name yet, use the description instead.
        // If there is no display name, use the description as the item description.

        TrStrSet displName = m_displName;

        IConditionRecord condRec = getConditionRecord();
        Map<String, String> descriptions = condRec != null ? condRec.getDescription() : Immutable.emptyMap();

        TrStrSet descr;
        if (displName == null || displName.isEmpty()) {
            descr = !descriptions.isEmpty() ? new TrStrSet(descriptions) : new TrStrSet();
        } else {
            descr = displName.clone();
            if (!descriptions.isEmpty()) {
                for (Map.Entry<String, String> desc: descriptions.entrySet()) {
                    String lang = desc.getKey();
                    String text = desc.getValue();
                    // The returned name is the text already stored for the language. It is
                    // non-null only when that language existed, which is when it needs the empty
                    // check below.
                    String name = descr.insert(lang, text); // insert into descr only, if lang does not exist
                    if (name != null && name.isEmpty()) {
                        descr.set(lang, text); // already existing display name is empty -> set to description
                    }
                }
            }
        }
        return descr;
    }

    /**
     * A manual amount forces ClearManualData whatever the type's adjustment mode says. Each case
     * that changes state registers an undo action first. Group conditions are left untouched.
     */
    final void prepareAdjustItemSubtotal(
        TransactionLog log,
        PricingProcedureLine pricProcLine,
        boolean hasManualAmount)
    {
        ConditionType condType = getConditionType();
        if (condType.isGroupCondition()) {
            return;
        }

        AdjustmentMode adjustMode = hasManualAmount
            ? AdjustmentMode.ClearManualData
            : condType.getAdjustmentMode(pricProcLine);
        switch (adjustMode) {
        case DoNothing:
            break;
        case Delete:
            // Delete is deferred. The line is marked as having no data at once, and it is removed
            // only when the log commits. Undo just clears the mark.
            log.onUndo(() -> {
                m_forceNoData = false;
                stateChanged();
            });
            log.onCommit(() -> {
                try {
                    getCalculation().removeCondition(getLineKey());
                } catch (ArgumentException ex) {
                    log().debug(ex);
                }
            });
            m_forceNoData = true;
            stateChanged();
            break;
        case SetToZero: {
            // The snapshot is taken before the change, so undo restores the previous manual rule,
            // amount and quantity relation.
            ManualData data = getManualConditionData();
            log.onUndo(() -> {
                setManualConditionData(data);
            });

            // The zero matches the effective rule: a Percentage zero for Percent, and the
            // document's monetary zero otherwise.
            Value zero = getZeroAmount(getCalculationRule());
            if (!Objects.equals(m_manualAmount, zero)) {
                m_manualAmount = zero;
                stateChanged();
            }
            break;
        }
        case ClearManualData: {
            ManualData data = getManualConditionData();
            log.onUndo(() -> {
                setManualConditionData(data);
            });
            resetManualConditionData();
            break;
        }
        default:
            throw new AssertionError(adjustMode);
        }
    }

    /**
     * Computes the incoming value from a given outgoing value. Lines without valid data and
     * Rounding lines pass the value through unchanged, and a group's validation error is rethrown
     * as a clone.
     */
    @Override
    Money inverseCompute(Money value) throws ValidationException {
        if (m_condGroup != null) {
            ValidationException ex = m_condGroup.getValidationException();
            if (ex != null) {
                throw ex.clone();
            }
        }

        if (!hasValidData()) {
            return value; // Obviously, we cannot get a reverse computation for void conditions
        }

        CalculationRule calcRule = getCalculationRule();
        if (calcRule == CalculationRule.Rounding) {
            return value;
        }

        ValueKind objKind = ValueKind.Incoming;
        Value amount;
        if (m_condGroup != null) {
            assert (getConditionType().isHeaderCondition());
            amount = m_condGroup.getConditionAmount();
            if (amount.isZero()) {
                return value;
            }

            // With a reference value, the group's value is subtracted. Without one, only Percent
            // can be inverted, and any other rule throws UndefinedOperationException.
            if (getPricingProcedureLine().hasReferenceValue()) {
                return Util.subtract(objKind, value, m_groupValue);
            } else if (calcRule != CalculationRule.Percent) {
                ErrorCode errCode = ErrorCode.UndefinedInverseGroupConditionCalculation;
                throw new UndefinedOperationException(objKind, errCode, calcRule);
            }

            // value = base + percent(base)
            Percentage perc = (Percentage)amount;
            // Example: outgoing 110 with 10 percent gives 110 / (1 + 10 × 10^-2) = 100. scaleB(-2)
            // turns the percentage into a fraction.
            value = Util.divide(objKind, value, Decimal64.ONE.add(perc.getValue().scaleB(-2)));
        } else {
            amount = determineConditionAmount();

            if (calcRule == CalculationRule.Percent &&
                !getPricingProcedureLine().hasReferenceValue())
            {
                // value = base + percent(base)
                Percentage perc = (Percentage)amount;
                value = Util.divide(objKind, value, Decimal64.ONE.add(perc.getValue().scaleB(-2)));
            } else {
                // For the other rules, the condition value is computed and subtracted. Example:
                // outgoing 110 and condition value 10 give incoming 100.
                Quantity qtyRel = determineQuantityRelation();
                Money condVal = computeConditionValue(amount, qtyRel);
                value = Util.subtract(objKind, value, condVal);
            }
        }

        return value;
    }

    /**
     * Applies the type's rounding rule when the type rounds item condition values, and otherwise
     * only normalizes. Rounding conditions must not reach this method, as the assertion states.
     */
    final Money roundConditionValue(Money value) {
        ConditionType condType = getConditionType();
        assert(!condType.isRoundingCondition());

        if (condType.isItemConditionValueRounded()) {
            DocumentCalculation docCalc = getDocumentCalculation();
            value = round(docCalc, value);
        } else {
            value = value.normalize();
        }

        return value;
    }

    /**
     * Only item-level rounding counts. A rounding condition counts as rounded only when it has
     * valid data and a finite non-zero amount. Other types count as rounded whenever their rule is
     * not NoRounding.
     */
    final boolean isRounded() {
        ConditionType condType = getConditionType();
        if (condType.getRoundingLevel() != CalculationLevel.Item) {
            return false;
        } else if (condType.isRoundingCondition()) {
            if (!hasValidData()) {
                return false;
            }
            Money value = getAmount().as(Money.class, Money.INVALID);
            return value.isFiniteNonZero();
        }
        return condType.getRoundingRule() != RoundingRule.NoRounding;
    }

    @Override
    protected void addInvalidDependees(DependencyStack<CalculationNode> invalidNodes)
    {
        super.addInvalidDependees(invalidNodes);
        addParentLineIfInvalid(invalidNodes);
        addInvalidReferenceDependees(invalidNodes);

        // An invalid group is queued as a dependee, so it validates before this line. doValidate
        // asserts that the group is valid.
        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null && !condGroup.isValid()) {
            invalidNodes.offer(condGroup);
        }

        addInvalidValueFormulaDependees(invalidNodes);
    }

    /**
     * Invalidates the aggregate line with this condition's aggregate key at the document level and
     * in every item group. Lines that are already invalid are not queued again.
     */
    @Override
    protected void addValidDependents(DependencyStack<CalculationNode> invalidNodes)
    {
        // We invalidate the corresponding aggregate calculation nodes on the item and document level.
        LineKey aggCalcKey = getLineKey().getAggregateCalculationKey();

        AggregateCalculationLine aggLine;
        DocumentCalculation docCalc = getDocumentCalculation();
        aggLine = docCalc._getLine(aggCalcKey);
        if (aggLine.isValid()) {
            invalidNodes.offer(aggLine);
        }

        ItemCalculation calc = getCalculation();
        for (ItemGroupCalculation groupCalc: calc.getItemGroupCalculations()) {
            aggLine = groupCalc._getLine(aggCalcKey);
            if (aggLine.isValid()) {
                invalidNodes.offer(aggLine);
            }
        }

        super.addValidDependents(invalidNodes);
    }

    /**
     * Without valid data, the outgoing value is first set to the incoming value, and the amount,
     * quantity relation and value are still computed for display. If that computation fails, the
     * exception is marked ignorable, because the line does not change the result anyway.
     */
    @Override
    protected void doValidate() throws ValidationException {
        final boolean validData = hasValidData();
        Money outValue = null;

        try {
            // Conditions without valid data pass the incoming value through.
            if (!validData) {
                outValue = getIncomingValue(false);
                setOutgoingValue(outValue);
            }

            // Determine condition amount, quantity relation, and condition value.

            Value condAmount;
            Quantity qtyRel;
            Money condValue;

            if (m_condGroup == null) {
                condAmount = determineConditionAmount();
                condValue = null;
            } else {
                assert (m_condGroup.isValid());
                assert (m_condGroup.isMember(this));
                // A group's validation error is rethrown for this member before the group's cached
                // amount and value are used.
                m_condGroup.rethrowValidationException(this);
                // Use the condition group cached condition amount and value.
                assert (m_groupAmount != null);
                condAmount = m_groupAmount;
                condValue = m_groupValue;
            }
            setAmount(condAmount);
            qtyRel = determineQuantityRelation();
            setQuantityRelation(qtyRel);

            // A group supplies its value directly. Otherwise the value is derived from the amount
            // and quantity relation.
            if (condValue == null) {
                condValue = computeConditionValue(condAmount, qtyRel);
            }
            setValue(condValue);

            if (validData) {
                outValue = computeOutgoingValue(applyValueFormula());
                setOutgoingValue(outValue);
            }

            assert (outValue != null);
        } catch (ValidationException ex) {
            if (!validData) {
                ex.setIgnorable(true);
            }
            throw ex;
        }
    }

    /**
     * Registers with the document conditions, with every item group aggregate and, for group
     * condition types, with the condition group. stateChanged then forces a first validation.
     */
    @Override
    protected void doInitialize() {
        super.doInitialize();

        DocumentCalculation docCalc = getDocumentCalculation();
        LineKey lineKey = getLineKey();

        // Register at the document condition collection.
        docCalc.addToDocumentCondition(this);

        // Register at the item group conditions.
        ItemCalculation calc = getCalculation();
        for (ItemGroupCalculation groupCalc: calc.getItemGroupCalculations()) {
            groupCalc.addToAggregateCondition(this);
        }

        // Register at the condition group; header conditions use the header condition group.
        ConditionType condType = getConditionType();
        if (condType.isGroupCondition()) {
            ConditionGroup condGroup = m_condGroup;
            // A header condition without a record-based group gets the document's header group for
            // its line key.
            if (condGroup == null && condType.isHeaderCondition()) {
                condGroup = docCalc.getHeaderConditionGroup(lineKey);
                m_condGroup = condGroup;
            }
            if (condGroup != null) {
                condGroup.addCondition(this);
            }
        }

        stateChanged();
    }

    protected Money computeOutgoingValue(Money condValue) throws ValidationException {
        Money inValue = getIncomingValue(false);
        Money outValue = Util.add(ValueKind.Outgoing, inValue, condValue);

        // A Rounding line whose type rounds item values has its outgoing sum normalized. Other
        // rules return the sum as it is.
        if (getCalculationRule() == CalculationRule.Rounding &&
            getConditionType().isItemConditionValueRounded())
        {
            outValue = outValue.normalize();
        }

        return outValue;
    }

    /**
     * The order is invalidate the node, drop the cached flags, then queue the notification, so
     * listeners run against invalidated state.
     */
    final protected void stateChanged() {
        invalidate();
        invalidateCachedState();
        triggerNotifyStateChanged();
    }

    @Override
    protected final String getElementTag() {
        return "itemCondition";
    }

    /**
     * Records and groups are written as identifiers issued by the writer, which the reader
     * resolves back through its own lookup.
     */
    @Override
    protected void writeAttributes(CalculationWriter writer) throws IOException {
        super.writeAttributes(writer);

        IConditionRecord condRec = m_condRec;
        if (condRec != null) {
            writer.attribute("condRecord", writer.getConditionRecordIdentifier(condRec));
        }

        ConditionGroup condGroup = m_condGroup;
        if (condGroup != null) {
            writer.attribute("condGroup", writer.getConditionGroupIdentifier(condGroup));
        }

        CalculationRule calcRule = m_manualCalcRule;
        if (calcRule != null) {
            writer.attribute("manualCalcRule", calcRule.toOBXString());
        }
    }

    @Override
    protected void writeElements(CalculationWriter writer) throws IOException {
        super.writeElements(writer);

        writeChangedConditionData(writer);

        Flags<InactiveFlag> flags = getInactiveFlags();
        // Flags are written as one element each, in the enum's declaration order.
        for (InactiveFlag flag: InactiveFlag.values()) {
            if (flags.isSet(flag)) {
                writer.startElement("inactiveFlag", ElementFormat.SingleLine);
                writer.attribute("value", flag.toOBXString());
                writer.endElement();
            }
        }

        TrStrSet names = m_displName;
        if (names != null) {
            names.write(writer, "name");
        }
    }

    /**
     * Fields are assigned directly, without stateChanged or group registration. An unknown record
     * or group identifier is a schema error, and so is a manual rule the condition type does not
     * allow.
     */
    @Override
    protected void readAttributes(CalculationReader reader)
        throws XMLStreamException, XMLSchemaException
    {
        super.readAttributes(reader);

        XMLStreamReader xmlReader = reader.getStreamReader();
        Integer condRecIdent  = XML.getIntegerAttribute(xmlReader, "condRecord", null);
        Integer condGroupIdent = XML.getIntegerAttribute(xmlReader, "condGroup", null);
        CalculationRule calcRule = XML.getAttribute(xmlReader, "manualCalcRule", CalculationRule.parser(), null);

        if (condRecIdent != null) {
            IConditionRecord condRec = reader.getConditionRecord(condRecIdent);
            if (condRec == null) {
                throw XML.newSchemaException(xmlReader, "unknown condition record identifier");
            }
            m_condRec = condRec;
            m_condRecCalcRule = condRec.getCalculationRule();
        }

        if (condGroupIdent != null) {
            ConditionGroup condGroup = reader.getConditionGroup(condGroupIdent);
            if (condGroup == null) {
                throw XML.newSchemaException(xmlReader, "unknown condition group identifier");
            }
            m_condGroup = condGroup;
        }

        if (calcRule != null) {
            ConditionType condType = getConditionType();
            if (!condType.getAllowedCalculationRules().test(calcRule)) {
                throw XML.newSchemaException(xmlReader, "invalid calculation rule");
            }
            m_manualCalcRule = calcRule;
        }
    }

    @Override
    protected boolean readElement(CalculationReader reader, String localName)
        throws XMLStreamException, XMLSchemaException
    {
        XMLStreamReader xmlReader = reader.getStreamReader();

        switch (localName) {
        case "manualAmount": {
            // Format versions below 2 are read with the legacy flag of Value.read. Only valid
            // Money or Percentage amounts are accepted.
            Value value = Value.read(xmlReader, reader.getFormatVersion() < 2);
            if (value == null || value.isInvalid() ||
                (!(value instanceof Money) && !(value instanceof Percentage)))
            {
                throw XML.newSchemaException(xmlReader, "invalid manual condition amount");
            }
            m_manualAmount = value;
            break;
        }
        case "manualQtyRel":
            m_manualQtyRel = Quantity.read(reader.getStreamReader());
            if (m_manualQtyRel.isInvalid()) {
                throw XML.newSchemaException(xmlReader, "invalid manual quantity relation");
            } else if (m_manualQtyRel.isNull()) {
                throw XML.newSchemaException(xmlReader, "manual quantity relation is null");
            }
            break;
        case "inactiveFlag": {
            // A flag is collected only when the cached flags are present. Either way the element
            // is skipped.
            Flags<InactiveFlag> flags = m_inactive;
            if (flags != null) {
                InactiveFlag flag = XML.getAttribute(xmlReader, "value", InactiveFlag.parser());
                m_inactive = flags.set(flag);
            }
            XML.skipElement(xmlReader);
            break;
        }
        case "name": {
            TrStrSet displName = m_displName;
            if (displName == null) {
                displName = new TrStrSet(); // we must lazily initialize the field
                m_displName = displName;
            }
            displName.read(xmlReader);
            break;
        }
        default:
            return super.readElement(reader, localName);
        }

        return true;
    }

    /**
     * Combines the two conditions into one of four flag sets: both set gives ALL, only no data
     * gives NO_DATA, only a subsequent price gives SUBSEQUENT_PRICE, and neither gives empty
     * flags.
     */
    private Flags<InactiveFlag> computeInactiveFlags(ItemCondition prevCond) {
        boolean noData = hasNoData();
        boolean subsPrice = hasSubsequentPrice(prevCond);

        Flags<InactiveFlag> flags;
        if (noData) {
            flags = subsPrice ? InactiveFlag.ALL : InactiveFlag.NO_DATA;
        } else {
            flags = subsPrice ? InactiveFlag.SUBSEQUENT_PRICE : Flags.empty();
        }
        return flags;
    }

    /**
     * A forced no-data mark wins. A group member follows the group, and a standalone line has data
     * when it has a record or a manual amount.
     */
    private boolean hasNoData() {
        boolean noData;

        if (m_forceNoData) {
            noData = true;
        } else if (m_condGroup != null) {
            noData = !m_condGroup.hasValidData();
        } else {
            noData = m_condRec == null && m_manualAmount == null;
        }

        return noData;
    }

    /**
     * The flag spreads down the segment. Example: an active price condition P followed by A and
     * then B. A gets the flag because P is an active price condition, and B gets it because A
     * carries it.
     */
    private boolean hasSubsequentPrice(ItemCondition prevCond) {
        boolean subsPrice;

        if (prevCond == null) {
            subsPrice = false;
        } else if (isActivePriceCondition(prevCond)) {
            subsPrice = true;
        } else {
            subsPrice = prevCond.getInactiveFlags().isSet(InactiveFlag.SubsequentPrice);
        }

        return subsPrice;
    }

    /**
     * Binary search for the fewest decimal places, at least 3, that still round to the same
     * condition value as the full amount. Example: minPrec 3 and maxPrec 6 try 4 first; if that
     * matches, 3 is tried next; if 3 differs, the 4-place amount is returned.
     */
    private Percentage computeOptimalAmount(Percentage amount) {
        assert (getCalculationRule() == CalculationRule.Percent);
        assert (getConditionType().isItemConditionValueRounded());

        if (!amount.isFinite()) {
            return amount;
        }

        DocumentCalculation docCalc = getDocumentCalculation();
        amount = amount.normalize();

        int minPrec = 3; // minimum number of decimal places
        int maxPrec = -amount.getValue().quantexp();
        // When the amount has no more than the minimum number of decimal places, there is nothing
        // to shorten.
        if (maxPrec <= minPrec) {
            return amount;
        }

        try {
            RoundingMode halfWayRoundingMode = getPricingProcedure().getHalfWayRoundingMode();
            Money c0 = round(docCalc, applyPercentCalculationRule(amount));
            Percentage ret = amount;

            do {
                int prec = (minPrec + maxPrec) >>> 1;
                Percentage a = amount.round(prec, halfWayRoundingMode);
                Money c = round(docCalc, applyPercentCalculationRule(a));
                if (!c.equals(c0)) {
                    minPrec = prec + 1; // lower precision violates condition, try higher precision
                } else {
                    ret = a; // keep upper end of our lower half interval
                    maxPrec = prec;
                }
            } while (minPrec != maxPrec);

            return ret;
        } catch (ValidationException ex) {
            // If a trial computation fails, the normalized full amount is returned unchanged.
            return amount;
        }
    }

    /**
     * Same search as the percentage variant, but over a money amount. The lower bound is the
     * currency's default fraction digits, and the value is recomputed with the current quantity
     * relation.
     */
    private Money computeOptimalAmount(Money amount) {
        assert (getCalculationRule().needsQuantityRelation());
        assert (getConditionType().isItemConditionValueRounded());

        if (!amount.isFinite()) {
            return amount;
        }

        DocumentCalculation docCalc = getDocumentCalculation();
        amount = amount.normalize();

        int minPrec = amount.getCurrency().getDefaultFractionDigits(); // 2 in most cases
        int maxPrec = -amount.getValue().quantexp();
        if (maxPrec <= minPrec) {
            // there exists no amount rounded to 'minPrec' that has less precision as 'amount'
            return amount;
        }

        try {
            Quantity qtyRel = getQuantityRelation();
            RoundingMode halfWayRoundingMode = getPricingProcedure().getHalfWayRoundingMode();
            Money c0 = round(docCalc, applyQuantityCalculationRule(amount, qtyRel));
            Money ret = amount;

            do {
                int prec = (minPrec + maxPrec) >>> 1;
                Money a = amount.round(prec, halfWayRoundingMode);
                Money c = round(docCalc, applyQuantityCalculationRule(a, qtyRel));
                if (!c.equals(c0)) {
                    minPrec = prec + 1; // lower precision violates condition, try higher precision
                } else {
                    ret = a; // keep upper end of our lower half interval
                    maxPrec = prec;
                }
            } while (minPrec != maxPrec);

            return ret;
        } catch (ValidationException ex) {
            return amount;
        }
    }

    /**
     * The message tells apart a header condition whose group is editable from other read-only
     * cases.
     */
    private void checkEditable() throws ReadOnlyPropertyException {
        if (!isEditable()) {
            String msg = getConditionType().isHeaderCondition() &&
                m_condGroup.isEditable() ? "header condition can not be edited at position"
                                         : "condition can not be edited";
            throw new ReadOnlyPropertyException(msg);
        }
    }

    /**
     * A forced no-data line and a missing selection both end up with the zero amount for the
     * effective rule.
     */
    private Value determineConditionAmount() throws InvalidValueException {
        assert (m_condGroup == null);
        Value amount = m_forceNoData ? null : selectConditionAmount();
        if (amount == null) {
            CalculationRule calcRule = getCalculationRule();
            amount = getZeroAmount(calcRule);
        }
        return amount;
    }

    private Quantity determineQuantityRelation() throws InvalidValueException {
        Quantity qtyRel;

        CalculationRule calcRule = getCalculationRule();
        // Rules with a monetary base use no quantity relation, and Quantity.INVALID stands in for
        // one.
        if (calcRule.needsMonetaryConditionBase()) {
            qtyRel = Quantity.INVALID;
        } else if (m_condGroup != null) {
            qtyRel = m_condGroup.getQuantityRelation();
        } else {
            // No manual or record relation, or a forced no-data line, uses the default from the
            // item's sales unit data. That default throws when the data is invalid.
            qtyRel = m_forceNoData ? null : selectQuantityRelation();
            if (qtyRel == null) {
                qtyRel = getDefaultQuantityRelation(calcRule);
            }
        }

        return qtyRel;
    }

    private Money computeConditionValue(Value amount, Quantity qtyRel)
        throws ValidationException
    {
        Money condVal;

        switch (getCalculationRule()) {
        case GrossWeight:
        case NetWeight:
        case Volume:
        case Quantity:
            condVal = applyQuantityCalculationRule(amount, qtyRel);
            break;
        case FixedAmount:
            condVal = applyFixedAmountCalculationRule(amount);
            break;
        // Rounding returns early because the remainder is already rounded, and roundConditionValue
        // asserts that it is never used for rounding conditions.
        case Rounding:
            return applyRoundingCalculationRule(amount); // already rounded
        case Percent:
            condVal = applyPercentCalculationRule(amount);
            break;
        default:
            return Money.INVALID;
        }

        return roundConditionValue(condVal);
    }

    /**
     * Condition value is base × percentage. Both inputs are type-checked first, and mismatches are
     * reported with the given value kinds.
     */
    private Money applyPercentCalculationRule(Value amount) throws ValidationException {
        Percentage perc = Util.checkPercentage(ValueKind.CondValue, amount, ValueKind.CondAmount);
        Money base = Util.checkMonetaryBase(ValueKind.CondValue, getConditionBase(false), ValueKind.CondBase);
        return Util.multiply(ValueKind.CondValue, base, perc);
    }

    private Money applyFixedAmountCalculationRule(Value amount)
        throws ValidationException
    {
        Money value = Util.checkMonetaryAmount(ValueKind.CondValue, amount, ValueKind.CondAmount);
        DocumentCalculation docCalc = getDocumentCalculation();
        return docCalc.convertValueToDocumentCurrency(value, ValueKind.CondValue);
    }

    /**
     * The value is the remainder of the monetary base by the rounding amount, computed by
     * Util.remainder.
     */
    private Money applyRoundingCalculationRule(Value amount) throws ValidationException {
        assert (getConditionType().isItemConditionValueRounded());
        ValueKind objKind = ValueKind.CondValue;
        Money base = Util.checkMonetaryBase(objKind, getConditionBase(false), ValueKind.CondBase);
        amount = Util.checkMonetaryAmount(objKind, amount, ValueKind.CondAmount);
        return Util.remainder(this, objKind, base, (Money)amount);
    }

    /**
     * Example: amount 2.00 per 5 kg with a base of 20 kg gives a ratio of 4 and a value of 8.00.
     * Both the amount and the result are converted to the document currency.
     */
    private Money applyQuantityCalculationRule(Value amount, Quantity qtyRel)
        throws ValidationException
    {
        amount = Util.checkMonetaryAmount(ValueKind.CondValue, amount, ValueKind.CondAmount);

        // check condition base and quantity relation
        Util.check(ValueKind.CondBaseQtyRelRatio, qtyRel, ValueKind.QuantityRelation);

        DocumentCalculation docCalc = getDocumentCalculation();
        Money convAmount = docCalc.convertAmountToDocumentCurrency(
            getConditionType(), (Money)amount, ValueKind.CondAmount);

        Quantity base = Util.checkQuantityBase(ValueKind.CondBaseQtyRelRatio, getConditionBase(false), ValueKind.CondBase);
        Decimal64 ratio = Util.divide(ValueKind.CondBaseQtyRelRatio, base, qtyRel);

        Money condVal = Util.multiply(ValueKind.CondValue, convAmount, ratio);
        return docCalc.convertValueToDocumentCurrency(condVal, ValueKind.CondValue);
    }

    /**
     * The condition type decides which of the manual amount and the record amount wins.
     */
    private Value selectConditionAmount() throws InvalidValueException {
        assert (m_condGroup == null);

        ConditionType condType = getConditionType();
        IConditionRecord condRec = m_condRec;
        assert (condRec == null || !condType.isGroupCondition());

        return condType.selectConditionAmount(m_manualAmount, condRec, ValueKind.CondAmount);
    }

    /**
     * A record must carry a quantity relation. A null one throws NullPointerException instead of
     * being treated as missing.
     */
    private Quantity selectQuantityRelation() {
        assert (m_condGroup == null);

        ConditionType condType = getConditionType();
        Quantity manualQtyRel = m_manualQtyRel;
        Quantity condRecQtyRel = null;
        IConditionRecord condRec = m_condRec;
        if (condRec != null) {
            assert (!condType.isGroupCondition());
            condRecQtyRel = condRec.getQuantityRelation();
            if (condRecQtyRel == null) {
                throw new NullPointerException("cond rec qty rel is null");
            }
        }

        return condType.selectValue(manualQtyRel, condRecQtyRel);
    }

    private Value getZeroAmount(CalculationRule calcRule) {
        return calcRule == CalculationRule.Percent ? Percentage.ZERO :
            getDocumentCalculation().getMonetaryZero();
    }

    /**
     * Strict default used during calculation: the sales unit data for the rule must pass
     * Util.checkQuantity, or an InvalidValueException is thrown. Only the four quantity rules are
     * valid here.
     */
    private Quantity getDefaultQuantityRelation(CalculationRule calcRule) throws InvalidValueException {
        Quantity qtyRel;

        ItemCalculation calc = getCalculation();
        switch (calcRule) {
        case Quantity:
            qtyRel = calc.getSalesUnitSize();
            Util.checkQuantity(ValueKind.DefaultQtyRel, qtyRel, ValueKind.SalesUnitSize);
            break;
        case GrossWeight:
            qtyRel = calc.getSalesUnitGrossWeight();
            Util.checkQuantity(ValueKind.DefaultQtyRel, qtyRel, ValueKind.SalesUnitGrossWeight);
            break;
        case NetWeight:
            qtyRel = calc.getSalesUnitNetWeight();
            Util.checkQuantity(ValueKind.DefaultQtyRel, qtyRel, ValueKind.SalesUnitNetWeight);
            break;
        case Volume:
            qtyRel = calc.getSalesUnitVolume();
            Util.checkQuantity(ValueKind.DefaultQtyRel, qtyRel, ValueKind.SalesUnitVolume);
            break;
        default:
            throw new AssertionError();
        }

        return qtyRel;
    }

    /**
     * Lenient default used when a manual rule is chosen. Invalid or non-positive sales data falls
     * back to one piece, 1 kg or 1 m³. For the weight and volume rules, the value is reset to 1 in
     * its unit, so a 2.5 kg gross weight becomes 1 kg, while Quantity keeps a sales unit size of,
     * say, 6 pieces.
     */
    private Quantity getDefaultManualQuantityRelation(CalculationRule calcRule) {
        assert (calcRule != null);

        Quantity qtyRel;

        ItemCalculation calc = getCalculation();
        switch (calcRule) {
        case Quantity:
            qtyRel = calc.getSalesUnitSize();
            break;
        case GrossWeight:
            qtyRel = calc.getSalesUnitGrossWeight();
            break;
        case NetWeight:
            qtyRel = calc.getSalesUnitNetWeight();
            break;
        case Volume:
            qtyRel = calc.getSalesUnitVolume();
            break;
        default:
            throw new AssertionError();
        }

        if (qtyRel.isInvalid() || !qtyRel.isPositive()) {
            switch (calcRule) {
            case Quantity:
                qtyRel = Quantity.ONE_PIECE;
                break;
            case GrossWeight:
            case NetWeight:
                qtyRel = new Quantity(Decimal64.ONE, UnitOfMeasure.KGM);
                break;
            case Volume:
                qtyRel = new Quantity(Decimal64.ONE, UnitOfMeasure.MTQ);
                break;
            default:
                throw new AssertionError();
            }
        } else if (calcRule != CalculationRule.Quantity &&
            !qtyRel.getValue().equals(Decimal64.ONE))
        {
            qtyRel = new Quantity(Decimal64.ONE, qtyRel.getUnit());
        }

        return qtyRel;
    }

    /**
     * Rounds with the condition type's rule through the document calculation.
     */
    private Money round(DocumentCalculation docCalc, Money value) {
        ConditionType condType = getConditionType();
        RoundingRule roundingRule = condType.getRoundingRule();
        return docCalc.roundValue(value, roundingRule);
    }

    // update checksum

    private static <T> void updateNullable(
        Checksum checksum,
        T value,
        BiConsumer<Checksum,T> updater)
    {
        // Writes a 0 marker for null, or a 1 marker followed by the value, so null and present
        // values never hash alike.
        if (value == null) {
            checksum.update(0);
        } else {
            checksum.update(1);
            updater.accept(checksum, value);
        }
    }

    /**
     * Hashes every record field that affects the calculation. The quantity relation is included
     * only for monetary amounts, and the scale is prefixed with its size so entries cannot shift
     * between fields.
     */
    private static void update(Checksum checksum, IConditionRecord condRec) {
        update(checksum, condRec.getValidFrom());
        update(checksum, condRec.getValidTo());
        checksum.update(condRec.hasErrorMessage() ? 1 : 0);
        ItemCondition.<CalculationRule>updateNullable(checksum, condRec.getCalculationRule(), ItemCondition::update);

        Value amount = condRec.getAmount();
        if (amount == null) {
            checksum.update(0);
        } else {
            checksum.update(1);
            update(checksum, amount);
            if (amount instanceof Money) {
                condRec.getQuantityRelation().update(checksum);
            }
        }

        ItemCondition.updateNullable(checksum, condRec.getLowerBound(), ItemCondition::update);
        ItemCondition.updateNullable(checksum, condRec.getUpperBound(), ItemCondition::update);

        checksum.update(condRec.getScaleBaseType().ordinal());
        checksum.update(condRec.getScaleType().ordinal());

        List<Pair<? extends Value, Value>> scale = condRec.getScale();
        checksum.updateInt32(scale.size());
        for (Pair<? extends Value,Value> entry: scale) {
            update(checksum, entry.getFirst());
            update(checksum, entry.getSecond());
        }
    }

    private static void update(Checksum checksum, CalculationRule calcRule) {
        checksum.update((byte)calcRule.ordinal());
    }

    /**
     * A date is hashed as its year and day of year, each as a 16-bit value.
     */
    private static void update(Checksum checksum, LocalDate date) {
        checksum.updateInt16((short)date.getYear());
        checksum.updateInt16((short)date.getDayOfYear());
    }

    /**
     * A type tag comes before the value, so equal digits of different value types hash
     * differently. Any other Value subtype fails the assertion.
     */
    private static void update(Checksum checksum, Value value) {
        if (value instanceof Money) {
            checksum.update(0);
        } else if (value instanceof Percentage) {
            checksum.update(1);
        } else if (value instanceof Quantity) {
            checksum.update(2);
        } else {
            throw new AssertionError(value);
        }
        value.update(checksum);
    }

    /**
     * A group is identified by its key, meaning line key level, counter and access key, rather
     * than by object identity, so the checksum stays stable.
     */
    private static void update(Checksum checksum, ConditionGroup condGroup) {
        GroupKeyImpl groupKey = condGroup.getGroupKey();

        // update line key in deterministic manner
        LineKey lineKey = groupKey.getLineKey();
        checksum.updateInt16((short)lineKey.getLevel());
        checksum.updateInt16((short)lineKey.getCounter());

        // update access key
        checksum.updateUTF16(groupKey.getAccessKey());
    }

    /**
     * Only active price conditions start the subsequent-price chain.
     */
    private static boolean isActivePriceCondition(ItemCondition cond) {
        return cond instanceof PriceCondition ? cond.isActive() : false;
    }

    /**
     * Looks up the translatable message template for this class through Translator.
     */
    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    private static MsgStr i18n(String template) {
        return Translator.i18n(ItemCondition.class, template);
    }
}
