/*
 * Holds the item conditions that share one condition type and group key, derives one group value
 * from their combined figures, and shares it back out to the members. Validation runs in a fixed
 * order: scale base, accumulated condition base, group condition base, condition amount, group
 * value, then apportioning with optional rounding-difference compensation. Manual rule and amount
 * setters, member changes and record updates all go through stateChanged, which clears computed
 * values, drops the cached validity for the group and its members, and queues a state-changed
 * notification on the document calculation. The cached fields are filled by doValidate and cleared
 * by doInvalidate. write and read store and restore the group's key, type, record reference and
 * manual settings as XML.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.IConditionGroup;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.RndDiffCompMode;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ScaleBaseType;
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
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A group of item conditions.
 * 
 */
final class ConditionGroup extends CalculationNode implements IConditionGroup {
    
    /** The group key of the condition group. */
    private final GroupKeyImpl m_groupKey;
    
    /** The condition type of the condition group. */
    private final ConditionType m_condType;
    
    /** The condition record associated with this condition group. */
    private IConditionRecord m_condRec;
    
    /** The calculation rule specified by the condition record. */
    private CalculationRule m_condRecCalcRule;
    
    /** Manual calculation rule. */
    private CalculationRule m_manualCalcRule;
    
    /** Manual condition amount. */
    private Value m_manualAmount;
    
    /** The member conditions. */
    private final HashSet<ItemCondition> m_conditions;

    /**
     * Cached sum of the active members' base values, each scaled by its set article quantity. The
     * value scale base and the accumulated condition base both use it within one validation pass,
     * so the members are summed only once. doInvalidate clears it.
     */
    private Money m_condBaseValue;
    
    /**
     * Null when the effective scale base type is None or Invalid; getScaleBase throws in that
     * case. Otherwise it holds a Money for a value scale base or a Quantity in the type's scale
     * base unit.
     */
    private Value m_scaleBase;
    
    /**
     * Null unless the effective calculation rule needs a monetary condition base. It is the
     * denominator of each member's share of the group value.
     */
    private Money m_accCondBase;             // accumulated condition base across the members

    /**
     * The base that the Percent and Rounding rules apply to. It is the accumulated member base, or
     * the document condition's base value when the type enables use of the header condition
     * document base.
     */
    private Money m_grpCondBase;

    /**
     * The amount in effect after validation: the manual amount, the record's amount or a zero. It
     * is a Percentage under the Percent rule and a Money otherwise, and it is pushed to every
     * member.
     */
    private Value m_condAmount;
    
    /**
     * Stays null for calculation rules other than Percent, FixedAmount and Rounding. In that case
     * no apportioning happens and m_condValue stays null as well.
     */
    private Money m_groupValue;
    
    /**
     * The group value minus whatever rounding residue could not be placed on a member. It
     * therefore equals the group value when member values are not rounded or when compensation
     * clears the whole residue.
     */
    private Money m_condValue;

    /**
     * Validation failures of inactive members during apportioning, keyed by the member's item
     * calculation identifier. They do not fail the group, but rethrowValidationException raises
     * them when that member asks. doInvalidate clears the map.
     */
    private final HashMap<UUID, ValidationException> m_inactiveValidationExceptions = new HashMap<UUID, ValidationException>();
    
    /** At least one pending notifyStateChanged trigger for this condition group. */
    private boolean m_stateChangedNotificationPending;

    /**
     * Three states: null means the cached state must be decided again; true means a condition
     * record or a manual amount exists; false means neither exists.
     */
    private Boolean m_validData;
 
    /**
     * Initializes a new instance of the {@code ConditionGroup} class with the
     * specified parameter values.
     * 
     * @param calculation
     *            The document calculation to which the condition group belongs.
     * @param groupKey
     *            The group key of the condition group.
     * @param condType
     *            The condition type of the condition group.
     * @param condRec
     *            The condition record associated with this condition group.
     */
    ConditionGroup(final DocumentCalculation calculation, final GroupKeyImpl groupKey, final ConditionType condType, final IConditionRecord condRec) {
        // The record's calculation rule is cached here and refreshed in setConditionRecord, so
        // getCalculationRule can pick a rule without querying the record.
        super(calculation);
        assert groupKey != null;
        assert condType != null;
        
        m_groupKey = groupKey;
        m_condType = condType;
        m_condRec = condRec;
        if (condRec != null)
            m_condRecCalcRule = condRec.getCalculationRule();
        m_conditions = new HashSet<ItemCondition>();
    }
    
    /**
     * Used only by read to rebuild a stored group. The cached state is decided at once, so a
     * loaded group starts out valid even though stateChanged was never called.
     */
    private ConditionGroup(final DocumentCalculation calculation, final GroupKeyImpl groupKey, final ConditionType condType, final IConditionRecord condRec, final CalculationRule manualCalcRule, final Value manualAmount) {
        this(calculation, groupKey, condType, condRec);
        m_manualCalcRule = manualCalcRule;
        m_manualAmount = manualAmount;
        validateCachedState();
    }

    @Override
    public GroupKeyImpl getGroupKey() {
        return m_groupKey;
    }

    @Override
    public ConditionType getConditionType() {
        return m_condType;
    }

    @Override
    public IConditionRecord getConditionRecord() {
        return m_condRec;
    }
    
    @Override
    public Set<ItemCondition> getConditions() {
        return Collections.unmodifiableSet(m_conditions);
    }

    /**
     * Combines the type's scale base type with the record's. For example, type Quantity with
     * record None gives None, type Quantity with record Value gives Invalid, and type Quantity
     * with record Quantity stays Quantity. A type of None, or a missing record, always yields
     * None.
     */
    @Override
    public ScaleBaseType getScaleBaseType() {
        final IConditionRecord condRec = m_condRec;
        if (condRec == null)
            return ScaleBaseType.None;

        ScaleBaseType result = m_condType.getScaleBaseType();
        if (result != ScaleBaseType.None) {
            final ScaleBaseType scaleBaseType = condRec.getScaleBaseType();
            if (scaleBaseType == ScaleBaseType.None)
                result = scaleBaseType;
            else if (scaleBaseType != result)
                result = ScaleBaseType.Invalid;
        }
        
        return result;
    }

    @Override
    public Value getScaleBase() throws OperationNotSupportedException {
        // Runs validation first so that the cached scale base reflects the current state before it
        // is read.
        validate();
        
        final Value result = m_scaleBase;
        if (result == null) {
            final String message = String.format(Locale.ROOT, "no scale base computed as the effective scale base type of group condition '%s' is either 'none' or 'invalid'", m_condType.getName());
            throw new OperationNotSupportedException(IConditionGroup.class, "getScaleBase", message);
        }
        return result;
    }

    @Override
    public Money getConditionBase() throws OperationNotSupportedException {
        // m_grpCondBase is only set when a monetary condition base is accumulated, so any other
        // rule ends in the exception below.
        validate();
        
        final Money result = m_grpCondBase;
        if (result == null) {
            final String message = String.format(Locale.ROOT, "no condition base computed as the effective calculation rule of group condition '%s' is neither 'percent', 'fixed amount' nor 'rounding'", m_condType.getName());
            throw new OperationNotSupportedException(IConditionGroup.class, "getConditionBase", message);
        }
        return result;
    }

    @Override
    public Value getConditionAmount() {
        validate();
        return m_condAmount;
    }

    @Override
    public Money getGroupValue() {
        validate();
        return m_groupValue;
    }

    @Override
    public Money getConditionValue() {
        validate();
        return m_condValue;
    }

    @Override
    public Quantity getQuantityRelation() {
        final IConditionRecord condRec = m_condRec;
        // Without a condition record there is no quantity relation, and the INVALID marker is
        // returned instead of null.
        if (condRec == null)
            return Quantity.INVALID;
        
        final Quantity result = condRec.getQuantityRelation();
        if (result == null)
            throw new NullPointerException("cond rec qty rel is null");
        
        return result;
    }

    @Override
    public boolean isEditable() {
        boolean result;
        // The edit mode decides editability. IfCondRecFound and IfCondRecNotFound depend on
        // whether a record is attached right now, so setConditionRecord can change the answer.
        // Manual and ManualWithDefault are always editable.
        switch (m_condType.getEditMode()) {
            case Never:
                result = false;
                break;
            case IfCondRecFound:
                result = m_condRec != null;
                break;
            case IfCondRecNotFound:
                result = m_condRec == null;
                break;
            case ManualWithDefault:
            case Manual:
                result = true;
                break;
            default:
                throw new AssertionError();
        }
        return result;
    }

    @Override
    public boolean isCalculationRuleEditable() {
        return isEditable() &&
               m_condType.isCalculationRuleEditable();
    }

    @Override
    public void setManualCalculationRule(final CalculationRule calcRule) throws ReadOnlyPropertyException, ArgumentException {
        // The checks run in order: null, group editable, rule editable for this type, rule allowed
        // for this type. Only after all of them pass is state touched.
        if (calcRule == null)
            throw new NullArgumentException("calcRule");
        
        final ConditionType condType = m_condType;
        
        if (!isEditable())
            throw new ReadOnlyPropertyException("condition can not be edited");
        
        if (!condType.isCalculationRuleEditable())
            throw new ReadOnlyPropertyException("calculation rule can not be edited");
        
        if (!condType.getAllowedCalculationRules().test(calcRule))
            throw new ArgumentException("calcRule", "calculation rule is not allowed for conditions of this type");
        
        // Setting the same manual rule again changes nothing and fires no notification.
        if (calcRule == m_manualCalcRule)
            return;
        
        // If the new rule matches the rule already in effect, the amount now in use is kept as the
        // manual amount, so pinning the rule does not reset the figure. If that amount cannot be
        // selected, or the rule differs, a zero of the matching kind is used: Percentage.ZERO for
        // Percent, the document's monetary zero otherwise.
        Value amount = null;
        if (calcRule == getCalculationRule()) {
            try {
                amount = selectConditionAmount();
            } catch (final InvalidValueException ex) {
                ;
            }
        }
        if (amount == null) {
            amount = getZeroAmount(calcRule);
        }
        
        m_manualCalcRule = calcRule;
        m_manualAmount = amount;
        
        stateChanged();
    }
    
    @Override
    public void resetManualCalculationRule() {
        if (m_manualCalcRule != null) {
            m_manualCalcRule = null;
            m_manualAmount = null;
            stateChanged();
        }
    }

    @Override
    public boolean hasManualCalculationRule() {
        return m_manualCalcRule != null;
    }

    @Override
    public boolean isAmountEditable() {
        return isEditable() &&
               m_condType.isAmountEditable();
    }

    @Override
    public void setManualConditionAmount(final Value amount) throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException {
        if (amount == null)
            throw new NullArgumentException("amount");
        
        final ConditionType condType = m_condType;
        
        if (!isEditable())
            throw new ReadOnlyPropertyException("condition can not be edited");
        
        if (!condType.isAmountEditable())
            throw new ReadOnlyPropertyException("amount/percentage can not be edited");
        
        // The amount's kind must match the effective rule: a Percentage for Percent, a Money for
        // every other rule. The range check is left to the document calculation, which gets the
        // type and record for that purpose.
        if (amount.isInvalid())
            throw new ArgumentException("amount", "invalid value");
        
        if (getCalculationRule() == CalculationRule.Percent) {
            if (!(amount instanceof Percentage))
                throw new ArgumentException("amount", "percentage expected");
        } else {
            if (!(amount instanceof Money))
                throw new ArgumentException("amount", "monetary value expected");
        }
        
        getDocumentCalculation().checkRangeOfConditionAmount(condType, m_condRec, amount);
        
        // Equal amounts are ignored, so re-entering the same value fires no state change.
        if (!amount.equals(m_manualAmount)) {
            m_manualAmount = amount;
            stateChanged();
        }
    }
    
    @Override
    public void resetManualConditionAmount() {
        if (m_manualAmount != null) {
            m_manualAmount = null;
            stateChanged();
        }
    }

    @Override
    public boolean hasManualConditionAmount() {
        return m_manualAmount != null;
    }

    @Override
    public boolean isValueEditable() {
        if (!isAmountEditable())
            return false;
        // A group with a pending validation failure has no reliable group condition base, so it
        // cannot be edited by value.
        if (getValidationException() != null)
            return false;
        
        boolean result;
        // Only Percent and FixedAmount allow editing by value. The final check also requires, for
        // both rules, a finite non-zero group condition base to turn a value back into an amount.
        switch (getCalculationRule()) {
            case Percent:
                result = m_grpCondBase.isFiniteNonZero();
                break;
            case FixedAmount:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        
        return result && m_grpCondBase.isFiniteNonZero();
    }

    @Override
    public void adjustManualConditionValue(Money value) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        if (!isValueEditable())
            throw new ReadOnlyPropertyException("value can not be edited");
        
        final DocumentCalculation documentCalculation = getDocumentCalculation();
        // The target value must be finite and non-null and in the document currency. When the type
        // rounds group values, the target is rounded first so it can match what validation will
        // produce.
        if (!value.isFiniteNonNull())
            throw new ArgumentException("value", "invalid value");
            
        if (value.getCurrency() != documentCalculation.getDocumentCurrency())
            throw new ArgumentException("value", "currency does not match document currency");
        
        if (m_condType.isGroupValueRounded())
            value = round(documentCalculation, value);

        // Under FixedAmount the value is the amount itself. Under Percent a matching percentage
        // has to be searched for, because of rounding.
        switch (getCalculationRule()) {
            case Percent:
                adjustPercentAmountForValue(value);
                break;
            case FixedAmount:
                setManualConditionAmount(value);
                break;
            default:
                throw new AssertionError(getCalculationRule());
        }
    }

    @Override
    public boolean isQuantityRelationEditable() {
        return false;
    }

    @Override
    public void setManualQuantityRelation(final Quantity qtyReln) throws ReadOnlyPropertyException {
        // The quantity relation always comes from the condition record, so every edit attempt is
        // refused.
        throw new ReadOnlyPropertyException("quantity relation can not be edited");
    }

    @Override
    public void resetManualQuantityRelation() {
        // Nothing to reset as the quantity relation can not be edited.
    }

    @Override
    public boolean hasManualQuantityRelation() {
        return false;
    }

    /**
     * Gets the level of this condition group.
     * 
     * @return The level of this condition group.
     */
    @Override
    int getLevel() {
        // The level is that of the line key inside the group key.
        return m_groupKey.getLineKey().getLevel();
    }
    
    /**
     * Updates the condition record associated with this condition group.
     * 
     * @param condRec
     *            The updated condition record.
     */
    void setConditionRecord(final IConditionRecord condRec) {
        // A replacement record must have the same access key. Its calculation rule is cached again
        // and the whole group is recomputed.
        assert m_condRec.getAccessKey().equals(condRec.getAccessKey());
        m_condRec = condRec;
        m_condRecCalcRule = condRec.getCalculationRule();
        stateChanged();
    }
    
    /**
     * Gets the effective calculation rule.
     * 
     * @return The effective calculation rule.
     */
    CalculationRule getCalculationRule() {
        // Precedence: manual rule, then the record's rule, then the condition type's default.
        CalculationRule calcRule = m_manualCalcRule;
        if (calcRule == null) {
            calcRule = m_condRecCalcRule;
            if (calcRule == null)
                calcRule = m_condType.getCalculationRule();
        }
        return calcRule;
    }

    /**
     * Gets a boolean value indicating whether this condition group has been
     * validated.
     * 
     * @return {@code true} if the condition group has been validated;
     *         {@code false} otherwise.
     */
    boolean isCachedStateValid() {
        return m_validData != null;
    }
    
    /**
     * Invalidates the cached state of this condition group and its members.
     */
    void invalidateCachedState() {
        // Members are only invalidated when the group actually turns from valid to invalid.
        // Repeated calls while already invalid do not cascade to the members again.
        if (resetCachedState()) {
            for (final ItemCondition cond : m_conditions)
                cond.invalidateCachedState();
        }
    }
    
    /**
     * Resets the cached state.
     * 
     * @return {@code true} if the condition group transitioned from being valid to
     *         invalid; {@code false} if the condition group remained invalid.
     */
    boolean resetCachedState() {
        final boolean result = isCachedStateValid();
        m_validData = null;
        return result;
    }
    
    /**
     * Validates the cached state.
     */
    void validateCachedState() {
        // Only decides when undecided, so an existing true or false stays until resetCachedState
        // clears it.
        if (m_validData == null)
            m_validData = m_condRec != null || m_manualAmount != null;
    }
    
    /**
     * Processes a {@code notifyStateChanged} trigger.
     */
    void doNotifyStateChanged() {
        // The pending flag is cleared before forwarding, so a state change caused while members
        // handle the trigger can queue a new notification.
        m_stateChangedNotificationPending = false;
        for (final ItemCondition cond : m_conditions)
            cond.triggerNotifyStateChanged();
    }
    
    /**
     * Adds a condition to the condition group.
     * 
     * @param cond
     *            The condition to be added.
     */
    void addCondition(final ItemCondition cond) {
        if (cond == null)
            throw new NullArgumentException("cond");
        
        // A member joining a group whose cached state is undecided is invalidated too, so it does
        // not keep values computed before it joined. This happens before the duplicate check.
        if (m_validData == null) {
            cond.invalidate();
            cond.invalidateCachedState();
        }
        
        if (!m_conditions.add(cond))
            throw new IllegalArgumentException("cond: already part of group");
        
        stateChanged();
    }
    
    /**
     * Removes a condition from the condition group.
     * 
     * @param cond
     *            The condition to be removed.
     */
    void removeCondition(final ItemCondition cond) {
        if (cond == null)
            throw new NullArgumentException("cond");
        
        if (!m_conditions.remove(cond))
            throw new IllegalArgumentException("cond: not part of group");
        
        // Removing the last member of an item-level group removes the whole group from the
        // document calculation, without a state change on this group. Header groups stay even when
        // they have no members.
        if (m_conditions.isEmpty() && !m_condType.isHeaderCondition()) {
            getDocumentCalculation().removeConditionGroup(m_groupKey);
        } else {
            stateChanged();
        }
    }
    
    /**
     * Gets a boolean value indicating whether a condition is a member of the
     * condition group.
     * 
     * @param cond
     *            The condition to be checked.
     * @return {@code true} if the condition is a member of the condition group;
     *         {@code false} otherwise.
     */
    boolean isMember(final ItemCondition cond) {
        return m_conditions.contains(cond);
    }
    
    /**
     * Gets a value indicating whether this group condition needs to be
     * invalidated whenever the reference values of its members change.
     * 
     * @return {@code true} if this group condition needs to be invalidated
     *         whenever the reference values of its members change;
     *         {@code false} otherwise.
     */
    boolean dependsOnMemberReferenceValue() {
        // on value
        if (getScaleBaseType() == ScaleBaseType.Value)
            return true;
        
        // on member condition base values
        if (getCalculationRule().needsMonetaryConditionBase())
            return true; 
        
        return false;
    }
    
    /**
     * Gets a value indicating whether the properties {@code scaleBaseType},
     * {@code scaleBase}, {@code conditionBase}, {@code conditionAmount},
     * {@code groupValue} and {@code conditionValue} are valid.
     * 
     * @return {@code true} if the properties are valid; {@code false}
     *         otherwise.
     */
    final boolean hasValidData() {
        // Deciding the state first means the unboxing on return never sees null.
        validateCachedState();
        return m_validData;
    }

    /**
     * Clears manual calculation rule and manual amount if adjustment mode is
     * 'clear manual data', or sets the manual amount to zero if adjustment
     * mode is 'set to zero'. If adjustment mode is 'delete condition', the
     * condition is removed on commit. If necessary, the value assignments are
     * undone if the transaction is rolled back.
     * 
     * @param trans
     *            The currently open pricing transaction.
     * @param procLine
     *            The pricing procedure step to which the condition record
     *            belongs.
     * @param groupKey
     *            The key of the condition to be removed.
     * @return {@code true} if the condition group contains no manual condition
     *         amount other than zero after the adjustment; {@code false} otherwise.
     */
    boolean prepareAdjustDocumentSubtotal(final TransactionLog trans, final PricingProcedureLine procLine, final LineKey groupKey) {
        // Only header groups without a condition record take part in subtotal adjustment. Each
        // adjustment mode produces a new manual rule and amount, and the group is only changed
        // when one of them differs.
        final ConditionType condType = m_condType;
        assert condType.isHeaderCondition();
        assert m_condRec == null;
        
        final AdjustmentMode adjustmentMode = condType.getAdjustmentMode(procLine);
        CalculationRule newManualCalcRule;
        Value newManualAmount;

        switch (adjustmentMode) {
            case Delete:
                // Deletion is deferred to commit, so a rolled-back transaction leaves the
                // condition in place. A failure to remove is only logged.
                trans.onCommit(() -> {
                    try {
                        getDocumentCalculation().removeCondition(groupKey);
                    } catch (final ArgumentException ex) {
                        log().debug(ex);
                    }
                });
                newManualCalcRule = null;
                newManualAmount = null;
                break;
            case ClearManualData:
                newManualCalcRule = null;
                newManualAmount = null;
                break;
            case SetToZero:
                newManualCalcRule = m_manualCalcRule;
                // The manual rule is kept, and the amount becomes a zero of the kind the effective
                // rule expects.
                newManualAmount = getZeroAmount(getCalculationRule());
                break;
            case DoNothing:
                newManualCalcRule = m_manualCalcRule;
                newManualAmount = m_manualAmount;
                break;
            default:
                throw new AssertionError(adjustmentMode);
        }
        
        // The old values are captured before being replaced, so the undo action restores exactly
        // the state before this adjustment and recomputes.
        if (m_manualCalcRule != newManualCalcRule || !Objects.equals(m_manualAmount, newManualAmount)) {
            final CalculationRule oldManualCalcRule = m_manualCalcRule;
            final Value oldManualAmount = m_manualAmount;
            trans.onUndo(() -> {
                m_manualCalcRule = oldManualCalcRule;
                m_manualAmount = oldManualAmount;
                stateChanged();
            });
            m_manualCalcRule = newManualCalcRule;
            m_manualAmount = newManualAmount;
            stateChanged();
        }
        
        // Returns true when no manual amount is left, or when the one left is zero.
        return newManualAmount == null || newManualAmount.isZero();
    }
    
    /**
     * Rethrows the cached validation exception of this condition group.
     * 
     * @param cond
     *            The condition that accesses this condition group, or
     *            {@code null} if an arbitrary member of this group is to be
     *            accessed.
     */
    void rethrowValidationException(final ItemCondition cond) throws ValidationException {
        // The group's own failure comes first. Only without one is the failure stored for the
        // asking member's item raised. A clone is thrown rather than the cached instance.
        ValidationException ex = getValidationException();
        if (ex == null && cond != null && !m_inactiveValidationExceptions.isEmpty())
            ex = m_inactiveValidationExceptions.get(cond.getCalculation().getIdentifier());
        if (ex != null)
            throw ex.clone();
    }

    /**
     * Writes out the condition group.
     * 
     * @param writer
     *            The writer to be used for output.
     */
    void write(final CalculationWriter writer) throws IOException {
        writer.startElement("condGroup", ElementFormat.MultiLine);
        writer.attribute("id", writer.getConditionGroupIdentifier(this));
        writer.attribute("condType", m_condType.getName());
        // The condRecord attribute is only written when a record exists, matching read, which
        // rejects it for header groups and requires it for all others.
        if (m_condRec != null)
            writer.attribute("condRecord", writer.getConditionRecordIdentifier(m_condRec));
        if (m_manualCalcRule != null)
            writer.attribute("manualCalcRule", m_manualCalcRule.toOBXString());
        m_groupKey.write(writer, "groupKey");
        Value.writeIfValid(writer, "manualAmount", m_manualAmount);
        writer.endElement();
    }

    /**
     * Reads a condition group.
     * 
     * @param reader
     *            The reader to be used for input.
     */
    static void read(final CalculationReader reader) throws XMLStreamException, XMLSchemaException {
        // Attributes are read first. The id must be non-negative and not yet used, and the
        // condition type must be known to the reader.
        final XMLStreamReader xmlReader = reader.getStreamReader();
        assert xmlReader.isStartElement() && xmlReader.getLocalName().equals("condGroup");
        
        final Integer id = XML.getIntegerAttribute(xmlReader, "id");
        final String condTypeName = XML.getAttribute(xmlReader, "condType", XML.unicodeIdentifierParser());
        final Integer condRecId = XML.getIntegerAttribute(xmlReader, "condRecord", null);
        final CalculationRule manualCalcRule = XML.getAttribute(xmlReader, "manualCalcRule", CalculationRule.parser(), null);
        
        if (id < 0)
            throw XML.newSchemaException(xmlReader, "negative 'id'");
        if (reader.getConditionGroup(id) != null)
            throw XML.newSchemaException(xmlReader, "duplicate 'id'");

        final ConditionType condType = reader.getConditionType(condTypeName);
        if (condType == null)
            throw XML.newSchemaException(xmlReader, "unknown condition type name");
        
        IConditionRecord condRec = null;
        // Header condition groups must not reference a condition record; every other group must
        // reference one the reader already knows.
        if (condType.isHeaderCondition()) {
            if (condRecId != null)
                throw XML.newSchemaException(xmlReader, "'condRecord' attribute not allowed for header condition groups");
        } else {
            if (condRecId == null)
                throw XML.newSchemaException(xmlReader, "'condRecord' attribute missing");
            condRec = reader.getConditionRecord(condRecId);
            if (condRec == null)
                throw XML.newSchemaException(xmlReader, "unknown condition record identifier");
        }
        
        GroupKeyImpl groupKey = null;
        Value manualAmount = null;
        
        String name;
        // Child elements may come in any order. groupKey is required and manualAmount is optional,
        // each at most once. Unknown elements are skipped.
        while ((name = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (name) {
                case "groupKey":
                    if (groupKey != null)
                        throw XML.newSchemaException(xmlReader, "duplicate <%s> element", name);
                    groupKey = GroupKeyImpl.read(xmlReader, reader.getPricingProcedure());
                    break;
                case "manualAmount":
                    if (manualAmount != null)
                        throw XML.newSchemaException(xmlReader, "duplicate <%s> element", name);
                    // The flag tells Value.read whether the document's format version is below 2.
                    // A manual amount must be valid and either a Money or a Percentage.
                    manualAmount = Value.read(xmlReader, reader.getFormatVersion() < 2);
                    if (manualAmount == null || manualAmount.isInvalid() || !(manualAmount instanceof Money || manualAmount instanceof Percentage))
                        throw XML.newSchemaException(xmlReader, "invalid manual condition amount");
                    break;
                default:
                    XML.skipElement(xmlReader);
                    break;
            }
        }
        
        if (groupKey == null)
            throw XML.newSchemaException(xmlReader, "<groupKey> element missing");
        
        final DocumentCalculation calculation = reader.getDocumentCalculation();
        // The private constructor decides the cached state. The group is registered with the
        // document calculation, then with the reader's id map so later elements can refer to it.
        final ConditionGroup condGroup = new ConditionGroup(calculation, groupKey, condType, condRec, manualCalcRule, manualAmount);
        calculation.addConditionGroup(xmlReader, condGroup);
        reader.addConditionGroup(id, condGroup);
    }

    @Override
    protected void addInvalidDependees(final DependencyStack<CalculationNode> stack) {
        super.addInvalidDependees(stack);
        // When the group reads member base values, each member's base-value dependees are added so
        // the group is recomputed when they change.
        if (dependsOnMemberReferenceValue()) {
            for (final ItemCondition cond : m_conditions)
                cond.addInvalidBaseValueDependees(stack);
        }
        
        // reverse dependence for use of header condition document base
        if (m_condType.isUseOfHeaderConditionDocumentBaseEnabled()) {
            // The group condition base is then taken from the document condition on the group's
            // own line, so that condition's base-value dependees must invalidate this group as
            // well.
            final LineKey lineKey = m_groupKey.getLineKey();
            final DocumentCondition docCond = (DocumentCondition)getDocumentCalculation().getLine(lineKey);
            assert docCond.getConditionGroup() == this;
            docCond.addInvalidBaseValueDependees(stack);
        }
    }

    @Override
    protected void addValidDependents(final DependencyStack<CalculationNode> stack) {
        super.addValidDependents(stack);
        // Only dependents that are still valid are offered. Members receive the group amount and
        // value, and the aggregate line for this line key may read the group, when such a line
        // exists.
        for (final ItemCondition cond : m_conditions) {
            if (cond.isValid())
                stack.offer(cond);
        }
        final AggregateCalculationLine aggr =
            getDocumentCalculation()._getLine(m_groupKey.getLineKey().getAggregateCalculationKey());
        if (aggr != null && aggr.isValid())
            stack.offer(aggr);
    }
    
    @Override
    protected void doInvalidate() {
        // Every computed value, including the member-base cache, is dropped, so the next
        // validation recomputes the whole chain.
        m_condBaseValue = null;
        m_scaleBase = null;
        m_accCondBase = null;
        m_grpCondBase = null;
        m_condAmount = null;
        m_groupValue = null;
        m_condValue = null;

        m_inactiveValidationExceptions.clear();
        
        // The group values pushed into members are reset too, so no member keeps a share of a
        // stale group value.
        for (final ItemCondition cond : m_conditions)
            cond.resetGroupConditionValues();
        
        super.doInvalidate();
    }
    
    @Override
    protected void doValidate() throws ValidationException {
        // The order matters. The group condition base asserts on m_accCondBase, and the rule
        // application reads the base and m_condAmount set just before it.
        m_scaleBase = accumulateScaleBase();
        m_accCondBase = accumulateConditionBase();
        m_grpCondBase = getGroupConditionBase();
        m_condAmount = computeConditionAmount();
        
        m_groupValue = applyCalculationRule();
        // Apportioning only runs for rules that produced a group value.
        if (m_groupValue != null)
            m_condValue = apportionGroupValue(m_groupValue);
    }

    /**
     * Finds a percentage whose resulting condition value equals the target. The first try uses
     * Percentage.round(). If the validated condition value still differs, the loop tries finer
     * roundings of the exact quotient from precision 4 upward and keeps the one with the smallest
     * absolute error. It stops on a zero error, a non-finite or other-currency error, or when the
     * rounded value reaches the exact quotient. For example, base 300.00 and target 10.00 give
     * 3.333…%, which is refined until the computed value reaches 10.00 or stops improving.
     */
    private void adjustPercentAmountForValue(final Money value) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        assert isValid();
        
        final Value prevManualAmount = m_manualAmount;
        try {
            final Money base = getMonetaryBase(ValueKind.CondTargetAmount);
            final Percentage percent = Util.divide(ValueKind.CondTargetAmount, value, base);
            Percentage roundedPercent = percent.round();
            setManualConditionAmount(roundedPercent);
            // getConditionValue validates, so each trial amount is fully recomputed before its
            // error is measured.
            Money minErrMoney = getConditionValue().subtract(value);
            if (minErrMoney.isFiniteNonZero()) {
                // Try finer precisions until the error vanishes or the exact percentage is reached.
                for (int prec = 4; ; ++prec) {
                    final Percentage newRoundedPercent = percent.round(prec);
                    setManualConditionAmount(newRoundedPercent);
                    final Money errMoney = getConditionValue().subtract(value);
                    if (errMoney.isZero()) {
                        roundedPercent = newRoundedPercent;
                    } else if (errMoney.isFinite() && errMoney.getCurrency().equals(minErrMoney.getCurrency())) {
                        if (minErrMoney.getValue().abs().isGreater(errMoney.getValue().abs())) {
                            roundedPercent = newRoundedPercent;
                            minErrMoney = errMoney;
                        }
                        if (!newRoundedPercent.equals(percent))
                            continue;
                    }
                    // The last amount tried may not be the best one, so the best percentage is set
                    // again before leaving.
                    if (!roundedPercent.equals(newRoundedPercent))
                        setManualConditionAmount(roundedPercent);
                    break;
                }
            }
        } catch (final Throwable ex) {
            // Any failure restores the manual amount that was in place before, recomputing only if
            // a trial had changed it, and then rethrows.
            if (!Objects.equals(m_manualAmount, prevManualAmount)) {
                m_manualAmount = prevManualAmount;
                stateChanged();
            }
            throw ex;
        }
    }

    private void stateChanged() {
        // Computed values are cleared first, then the cached validity of the group and its
        // members, then the notification is queued.
        invalidate();
        invalidateCachedState();
        triggerNotifyStateChanged();
    }
    
    private void triggerNotifyStateChanged() {
        // Only one notification is requested while one is pending. The flag takes the document
        // calculation's answer, so a refused request is retried on the next change.
        if (!m_stateChangedNotificationPending)
            m_stateChangedNotificationPending = getDocumentCalculation().triggerNotifyStateChanged(this);
    }

    private Value accumulateScaleBase() throws ValidationException {
        Value result = null;
        final ScaleBaseType scaleBaseType = getScaleBaseType();
        // None and Invalid leave the scale base null, which makes getScaleBase throw.
        switch (scaleBaseType) {
            case None:
            case Invalid:
                break;      // result = null
            case Value:
                result = accumulateValueScaleBase();
                break;
            case Quantity:
            case GrossWeight:
            case NetWeight:
            case Volume:
                result = accumulateQuantityScaleBase(scaleBaseType);
                break;
            default:
                throw new AssertionError();
        }
        return result;
    }
    
    private Money accumulateValueScaleBase() throws ValidationException {
        return accumulateConditionBaseValue(ValueKind.GroupScaleBase);
    }
    
    private Quantity accumulateQuantityScaleBase(final ScaleBaseType scaleBaseType) throws ValidationException {
        final UnitOfMeasure scaleBaseUnit = m_condType.getScaleBaseQuantityUnit();
        // The sum starts at zero in the type's scale base unit, so a group with no active members
        // gets a zero scale base. Each active member adds its per-sales-unit measure times the
        // item quantity, times the set article quantity unless that is NaN, converted to the scale
        // base unit. For example, 2 kg per unit, quantity 3 and set quantity 2 add 12 kg.
        Quantity result = new Quantity(Decimal64.ZERO, scaleBaseUnit);
        for (final ItemCondition cond : m_conditions) {
            if (!cond.isActive(CalculationLevel.ConditionGroup))
                continue;
            
            final ItemCalculation item = cond.getCalculation();
            Quantity unitQty;   // = qty per sales unit
            switch (scaleBaseType) {
                case Quantity:
                    unitQty = item.getSalesUnitSize();
                    Util.checkQuantity(ValueKind.ScaleBase, unitQty, ValueKind.SalesUnitSize);
                    break;
                case GrossWeight:
                    unitQty = item.getSalesUnitGrossWeight();
                    Util.checkQuantity(ValueKind.ScaleBase, unitQty, ValueKind.SalesUnitGrossWeight);
                    break;
                case NetWeight:
                    unitQty = item.getSalesUnitNetWeight();
                    Util.checkQuantity(ValueKind.ScaleBase, unitQty, ValueKind.SalesUnitNetWeight);
                    break;
                case Volume:
                    unitQty = item.getSalesUnitVolume();
                    Util.checkQuantity(ValueKind.ScaleBase, unitQty, ValueKind.SalesUnitVolume);
                    break;
                default:
                    throw new AssertionError();
            }
            final Decimal64 qty = item.getQuantity();
            Util.check(ValueKind.ScaleBase, (Decimal) qty, ValueKind.ItemQuantity);
            Quantity qtyQty = Util.multiply(ValueKind.ScaleBase, unitQty, qty);
            final Decimal64 setArtQty = getSetArticleQuantity(item, ValueKind.GroupScaleBase);
            if (!setArtQty.isNaN())
                qtyQty = Util.multiply(ValueKind.GroupScaleBase, qtyQty, setArtQty);
            final Quantity qtyScaleBase = Util.convert(ValueKind.GroupScaleBase, qtyQty, scaleBaseUnit);
            result = Util.add(ValueKind.GroupScaleBase, result, qtyScaleBase);
        }
        return result;
    }
    
    private Money accumulateConditionBase() throws ValidationException {
        Money result = null;
        // Rules that do not need a monetary condition base leave the accumulated base null.
        if (getCalculationRule().needsMonetaryConditionBase())
            result = accumulateConditionBaseValue(ValueKind.GroupCondBase);
        return result;
    }
    
    private Money accumulateConditionBaseValue(final ValueKind scope) throws ValidationException {
        // The cached sum is returned whatever the scope, so the scope only labels failures during
        // the first computation in a validation pass.
        Money result = m_condBaseValue;
        if (result == null) {
            // Starting from the document's monetary zero gives a zero base when no member is
            // active. Inactive members are skipped entirely.
            result = getDocumentCalculation().getMonetaryZero();
            for (final ItemCondition cond : m_conditions) {
                if (!cond.isActive(CalculationLevel.ConditionGroup))
                    continue;
                
                final Money condBaseValue = cond.getBaseValue(true);
                Util.checkMonetaryValue(scope, condBaseValue, ValueKind.CondBase);

                Money qtyCondBaseValue = condBaseValue;
                final ItemCalculation item = cond.getCalculation();
                final Decimal64 setArtQty = getSetArticleQuantity(item, scope);
                if (!setArtQty.isNaN()) {
                    qtyCondBaseValue = Util.multiply(scope, qtyCondBaseValue, setArtQty);
                }
                result = Util.add(scope, result, qtyCondBaseValue);
            }
            m_condBaseValue = result;
        }
        return result;
    }
    
    private Money getGroupConditionBase() throws ValidationException {
        assert m_accCondBase != null;
        // Without document-base use, the accumulated member base is the group base.
        if (!m_condType.isUseOfHeaderConditionDocumentBaseEnabled())
            return m_accCondBase;
        
        final LineKey lineKey = m_groupKey.getLineKey();
        final DocumentCondition docCond = (DocumentCondition)getDocumentCalculation().getLine(lineKey);
        assert docCond.getConditionGroup() == this;
        return docCond.getBaseValue(false);
    }
    
    private Value computeConditionAmount() throws ValidationException {
        // Without a manual or record amount, a zero of the rule's kind is used. The amount is
        // pushed to all members, inactive ones included.
        Value condAmount = selectConditionAmount();
        if (condAmount == null)
            condAmount = getZeroAmount(getCalculationRule());
        
        for (final ItemCondition cond : m_conditions)         // yes, even if !cond.isActive(...)
            cond.setGroupConditionAmount(condAmount);
        
        return condAmount;
    }

    private Money applyCalculationRule() throws ValidationException {
        Money result = null;
        // Rules other than these three leave the group value null.
        switch (getCalculationRule()) {
            case Percent:
                result = applyPercentCalculationRule();
                break;
            case FixedAmount:
                result = applyFixedAmountCalculationRule();
                break;
            case Rounding:
                result = applyRoundingCalculationRule();
                break;
        }
        return result;
    }
    
    private Money applyPercentCalculationRule() throws ValidationException {
        // Group value is base times percentage, rounded with the type's rounding rule when
        // enabled. For example, 250.00 at 4% gives 10.00.
        final Percentage percent = getPercentageGroupAmount(ValueKind.GroupValue);
        final Money base = getMonetaryBase(ValueKind.GroupValue);
        Money groupValue = Util.multiply(ValueKind.GroupValue, base, percent);
        if (m_condType.isGroupValueRounded())
            groupValue = round(groupValue);
        return groupValue;
    }
    
    private Money applyFixedAmountCalculationRule() throws ValidationException {
        // A fixed amount may be in another currency, so it is converted to the document currency
        // before the optional rounding.
        Money groupValue = getMonetaryGroupAmount(ValueKind.GroupValue);
        final DocumentCalculation documentCalculation = getDocumentCalculation();
        groupValue = documentCalculation.convertValueToDocumentCurrency(groupValue, ValueKind.GroupValue);
        if (m_condType.isGroupValueRounded())
            groupValue = round(documentCalculation, groupValue);
        return groupValue;
    }
    
    private Money applyRoundingCalculationRule() throws ValidationException {
        // The Rounding rule gets its group value from Util.remainder, applied to the group base
        // and the group amount.
        final Money base = getMonetaryBase(ValueKind.GroupValue);
        final Money target = getMonetaryGroupAmount(ValueKind.GroupValue);
        return Util.remainder(this, ValueKind.GroupValue, base, target);
    }
    
    private Money apportionGroupValue(final Money groupValue) throws ValidationException {
        // Determine whether we need to keep track of item data.
        final ConditionType condType = m_condType;
        // Tracking is only needed to compensate rounding residue: a compensation mode must be set,
        // member values must be rounded, and the group value must be finite and non-zero. The
        // Rounding rule may have a zero group value.
        final CalculationRule calcRule = getCalculationRule();
        final boolean rndCondValues = condType.isItemConditionValueRounded();
        final RndDiffCompMode compMode = condType.getRoundingDifferenceCompensationMode();
        final boolean tracking = compMode != RndDiffCompMode.None &&
                                 rndCondValues &&
                                 groupValue.isFinite() &&
                                 (!groupValue.isZero() || calcRule == CalculationRule.Rounding);
        
        // Allocate group value to member conditions.
        Money value_remainder = rndCondValues ? groupValue : getDocumentCalculation().getMonetaryZero();     // scope depends on rounding indicator
        // The residue starts at the group value only when member values are rounded. Each active
        // member's share, scaled by its set article quantity, is subtracted from it. Otherwise it
        // stays zero and the condition value equals the group value.
        final List<ItemData> itemData = tracking ? new ArrayList<>(m_conditions.size()) : Immutable.emptyList();
        for (final ItemCondition cond : m_conditions) {
            final boolean isActive = cond.isActive(CalculationLevel.ConditionGroup);
            try {
                final ApportionedCondValue condValues = apportionedConditionValue(groupValue, cond, isActive);
                final Money condBase = condValues.condBase;
                Money condValue = condValues.condValue;
                final Money rndDiff = condValues.rndDiff;
                cond.setGroupConditionValue(condValue);
                if (rndCondValues) {                    // see apportionedConditionValue
                    if (isActive) {
                        Decimal64 setArtQty = getSetArticleQuantity(cond.getCalculation(), ValueKind.GroupValueResidue);
                        int setArtQtyQExp;
                        // A NaN set quantity, or a set quantity of exactly one, means no scaling.
                        // Otherwise the share is multiplied by the set quantity. If that quantity
                        // has fractional digits, the product is rounded again, except under the
                        // Rounding rule, because a value like 3.33 × 1.5 = 4.995 would leave
                        // sub-cent residue.
                        if (setArtQty.isNaN()) {
                            setArtQtyQExp = 0;
                        } else if (setArtQty.equals(Decimal64.ONE)) {
                            setArtQty = Decimal64.NaN;
                            setArtQtyQExp = 0;
                        } else {
                            setArtQtyQExp = setArtQty.normalize(0).quantexp();
                            condValue = Util.multiply(ValueKind.GroupValueResidue, condValue, setArtQty);
                            if (setArtQtyQExp < 0 &&
                                getCalculationRule() != CalculationRule.Rounding) {
                                condValue = round(condValue);
                            }
                        }
                        value_remainder = Util.subtract(ValueKind.GroupValueResidue, value_remainder, condValue);
                        if (tracking)
                            itemData.add(new ItemData(cond, setArtQty, setArtQtyQExp, condBase, rndDiff));
                    }
                }
            } catch (final ValidationException ex) {
                // An active member's failure fails the whole group. An inactive member's failure
                // is only recorded.
                if (isActive)
                    throw ex;
                
                // Inactive members do not fail the group; the exception is kept for
                // rethrowValidationException.
                m_inactiveValidationExceptions.put(cond.getCalculation().getIdentifier(), ex);
            }
        }
        
        // Compensate any rounding differences.
        if (tracking && value_remainder.isNonZero()) {
            // Members are visited by descending absolute condition base. Members with equal bases
            // keep HashSet iteration order, which is not specified.
            itemData.sort((x, y) -> y.absCondBase.compareTo(x.absCondBase));
            switch (compMode) {
                case LargestValue: value_remainder = assignRoundingDifference(itemData, value_remainder); break;
                case Distribute: value_remainder = adjustItemRoundingDirection(itemData, value_remainder); break;
                default: throw new AssertionError(compMode);
            }
            assert value_remainder != null;
        }
        
        // The condition value is what was actually placed on members. For example, 10.00 split
        // over three equal members gives 3.33 each, leaving a residue of 0.01. LargestValue places
        // it on the member with the largest base, so the residue becomes zero and the condition
        // value is 10.00.
        return Util.subtract(ValueKind.GroupValue, groupValue, value_remainder);
    }
    
    /** Apportioned values of a member condition. */
    private static final class ApportionedCondValue {
        /** May be {@code null} if the group value is zero. */
        final Money condBase;
        /**
         * The member's share of the group value, rounded when the type rounds item condition
         * values.
         */
        final Money condValue;
        /**
         * Rounded minus unrounded share, or zero when unrounded. Under the Rounding rule with
         * rounded item values it is the whole share.
         */
        final Money rndDiff;
        
        ApportionedCondValue(final Money condBase, final Money condValue, final Money rndDiff)
        {
            this.condBase = condBase;
            this.condValue = condValue;
            this.rndDiff = rndDiff;
        }
    }
    
    /** Data of an active member condition used for rounding difference compensation. */
    private static final class ItemData {
        final ItemCondition cond;
        final Decimal64 setArtQty;
        final int setArtQtyQExp;
        /**
         * Only members added while tracking get an ItemData. Tracking excludes a zero group value
         * except under the Rounding rule, whose branch always sets the base, so condBase is
         * non-null here.
         */
        final Money absCondBase;
        /**
         * Distribute updates this as it moves a member's value by one step, so a member is not
         * pushed past its original rounding.
         */
        Money rndDiff;
        
        ItemData(final ItemCondition cond, final Decimal64 setArtQty, final int setArtQtyQExp, final Money condBase, final Money rndDiff) {
            assert cond != null;
            assert setArtQty != null;
            assert rndDiff != null;
            
            this.cond = cond;
            this.setArtQty = setArtQty;
            this.setArtQtyQExp = setArtQtyQExp;
            this.absCondBase = condBase.abs();
            this.rndDiff = rndDiff;
        }
    }
    
    /**
     * Computes the share of the group value apportioned to a member condition,
     * together with its condition base and rounding difference.
     */
    private ApportionedCondValue apportionedConditionValue(final Money groupValue, final ItemCondition cond, final boolean isActive) throws ValidationException {
        Money condBase, condValue, rndDiff;
        final CalculationRule calcRule = getCalculationRule();
        // With the Rounding rule and rounded item values, each member applies Util.remainder to
        // its own base and the group amount, independently of the group value.
        if (calcRule == CalculationRule.Rounding && m_condType.isItemConditionValueRounded()) {
            condBase = Util.checkMonetaryBase(ValueKind.CondValue, cond.getConditionBase(false), ValueKind.CondBase);
            final Money condTarget = getMonetaryGroupAmount(ValueKind.CondValue);
            condValue = Util.remainder(cond, ValueKind.CondValue, condBase, condTarget);
            rndDiff = condValue;
        } else if (groupValue.isZero()) {
            condBase = null;
            condValue = groupValue;
            rndDiff = groupValue;   // zero
        } else {
            condBase = Util.checkMonetaryBase(ValueKind.CondBaseRatio, cond.getConditionBase(false), ValueKind.CondBase);
            // An active member gets groupValue × (member base ÷ accumulated base). For example,
            // base 50 of 200 and group value 20.00 give 25%, so 5.00. An inactive member under
            // FixedAmount is measured against the accumulated base plus its own base: 50 of 250
            // gives 4.00.
            if (isActive || calcRule != CalculationRule.Rounding) {
                Money accBase = m_accCondBase;
                Money base = groupValue;
                if (!isActive && calcRule == CalculationRule.FixedAmount) {
                    accBase = Util.add(ValueKind.AltGroupCondBase, accBase, condBase);
                }
                
                Percentage cond_ratio;
                if (isActive || calcRule == CalculationRule.FixedAmount) {
                    cond_ratio = Util.divide(ValueKind.CondBaseRatio, condBase, accBase);
                } else {
                    // An inactive member under Percent gets the group percentage of its own base,
                    // since it is not part of the accumulated base.
                    assert !isActive && calcRule == CalculationRule.Percent;
                    cond_ratio = getPercentageGroupAmount(ValueKind.GroupValue);
                    base = condBase;
                }
                condValue = Util.multiply(ValueKind.CondValue, base, cond_ratio);
                if (m_condType.isItemConditionValueRounded()) {
                    final Money condValueRounded = round(condValue);
                    rndDiff = condValueRounded.subtract(condValue);
                    condValue = condValueRounded;
                } else {
                    rndDiff = Money.zero(condValue.getCurrency());
                }
            } else {
                // An inactive member under the Rounding rule, when item values are not rounded,
                // gets zero.
                rndDiff = condValue = Money.zero(condBase.getCurrency());
            }
        }
        return new ApportionedCondValue(condBase, condValue, rndDiff);
    }
    
    /** Assigns the rounding difference to the member conditions in order of descending condition base. */
    private Money assignRoundingDifference(final List<ItemData> itemData, Money remainder) throws ValidationException {
        for (final ItemData item: itemData) {
            // Members with a fractional set quantity are skipped here, because their scaled values
            // were rounded again and cannot absorb an exact increment.
            if (item.setArtQtyQExp < 0)
                continue;
            final Decimal64 setArtQty = item.setArtQty;
            // A member without scaling takes the whole residue and ends the loop. Under the
            // Rounding rule the residue is first rounded to the nearest multiple of the group
            // amount.
            if (setArtQty.isNaN()) {
                if (getCalculationRule() == CalculationRule.Rounding)
                    remainder = round(remainder, getMonetaryGroupAmount(ValueKind.GroupValueResidue), RoundingRule.RoundToNearest);
                item.cond.adjustGroupConditionValue(remainder);
                break;
            }
            // The per-unit increment is rounded toward zero so the scaled increment never exceeds
            // the residue. If the rounding keeps cents, a residue of 0.05 with set quantity 2
            // gives 0.02, and 0.01 is left for the following members.
            final Money condValueInc = Util.divide(ValueKind.GroupValueResidue, remainder, setArtQty).round(RoundingMode.DOWN);
            if (condValueInc.isZero())
                continue;
            item.cond.adjustGroupConditionValue(condValueInc);
            final Money condValueIncRemainderOfRemainder = Util.multiply(ValueKind.GroupValueResidue, condValueInc, setArtQty);
            remainder = Util.subtract(ValueKind.GroupValueResidue, remainder, condValueIncRemainderOfRemainder);
            if (remainder.isZero())
                break;
        }
        return remainder;
    }
    
    /**
     * Distributes the rounding difference to matching member conditions by
     * adjusting their condition values one minimum step at a time.
     * 
     * The adjustments are limited to what fits into {@code remainder}.
     */
    private Money adjustItemRoundingDirection(final List<ItemData> itemData, Money remainder) throws ValidationException {
        // The step is the group amount under the Rounding rule; otherwise it is the document's
        // unit of least precision.
        final Money minStep;
        final boolean roundingCalcRule = getCalculationRule() == CalculationRule.Rounding;
        if (roundingCalcRule) {
            minStep = getMonetaryGroupAmount(ValueKind.CondValue);
        } else {
            // Our minStep is the minimum step to be added in a single item.
            minStep = getDocumentCalculation().getUnitOfLeastPrecision();
        }
        
        // Number of minimum steps still to be distributed.
        Decimal64 dif_qty_abs = remainder.divide(minStep).getValue().scaleB(-2).roundHalfEven();
        if (!dif_qty_abs.isNormal())
            return remainder;
        Money step = minStep;
        if (dif_qty_abs.isSignMinus()) {
            step = step.negate();
            dif_qty_abs = dif_qty_abs.negate();
        }
        for (final ItemData item : itemData) {
            Money delta = step;
            final Decimal64 setArtQty = item.setArtQty;
            // A negative set quantity reverses the effect of a member's change on the residue, so
            // its delta is negated.
            if (setArtQty.isLess(Decimal64.ZERO))
                delta = delta.negate();
            final Money currRndDiff = item.rndDiff;
            // Only members whose rounding difference has the opposite sign to the delta are moved,
            // so a member is pushed back toward its unrounded share. Members with zero rounding
            // difference are never touched.
            if (-currRndDiff.signum() != delta.signum())
                continue;
            Decimal64 newQty_abs;
            Money remainderDelta;
            // For a fractional set quantity, the steps consumed are the change in the rounded
            // scaled value. If rounding hides the change, the member is skipped.
            if (item.setArtQtyQExp < 0 &&
                !roundingCalcRule) {
                // For fractional set article quantities, compare the rounded values
                // before and after the adjustment.
                final Money oldCondValue = item.cond.getGroupConditionValue();
                final Money newCondValue = oldCondValue.add(delta);
                final Money oldCondValueRemainder = round(oldCondValue.multiply(setArtQty));
                final Money newCondValueRemainder = round(newCondValue.multiply(setArtQty));
                final Money remainderCondValueRemainder = newCondValueRemainder.subtract(oldCondValueRemainder);
                final Decimal64 dif_qty = remainderCondValueRemainder.divide(minStep).getValue().scaleB(-2).roundHalfEven();
                if (dif_qty.isNormal()) {
                    newQty_abs = dif_qty.abs();
                } else {
                    continue;   // no price difference
                }
                remainderDelta = remainderCondValueRemainder;
            } else {
                // Otherwise one change costs |set quantity| steps, with the quantity rounded down
                // under the Rounding rule, or one step when there is no scaling.
                newQty_abs = setArtQty.isNaN() ? Decimal64.ONE :
                    (roundingCalcRule ? setArtQty.roundDown() : setArtQty).abs();
                remainderDelta = null;
            }
            // A member is only adjusted when the remaining count covers its cost, so the residue
            // never overshoots. Subtracting step × cost matches the scaled change even for a
            // negative set quantity, where the delta was negated.
            if (dif_qty_abs.isGreaterEqual(newQty_abs)) {
                item.cond.adjustGroupConditionValue(delta);
                item.rndDiff = currRndDiff.add(delta);
                if (remainderDelta == null)
                    remainderDelta = step.multiply(newQty_abs);
                remainder = remainder.subtract(remainderDelta);
                dif_qty_abs = dif_qty_abs.subtract(newQty_abs);
                if (dif_qty_abs.isZero())
                    break;
            }
        }
        return remainder;
    }
    
    private Value selectConditionAmount() throws InvalidValueException {
        // The condition type picks between the manual amount and the record. A failure here is
        // reported as a group-amount problem.
        return m_condType.selectConditionAmount(m_manualAmount, m_condRec, ValueKind.GroupAmount);
    }
    
    private Value getZeroAmount(final CalculationRule calcRule) {
        // A Percentage zero for the Percent rule, and the document's monetary zero for any other
        // rule.
        return calcRule == CalculationRule.Percent ? Percentage.ZERO : getDocumentCalculation().getMonetaryZero();
    }
    
    private Money getMonetaryBase(final ValueKind scope) throws ValidationException {
        // These checks raise a ValidationException naming both the scope being computed and the
        // kind of value that was unusable.
        return Util.checkMonetaryBase(scope, m_grpCondBase, ValueKind.GroupCondBase);
    }
    
    private Money getMonetaryGroupAmount(final ValueKind scope) throws ValidationException {
        return Util.checkMonetaryAmount(scope, m_condAmount, ValueKind.GroupAmount);
    }
    
    private Percentage getPercentageGroupAmount(final ValueKind scope) throws ValidationException {
        return Util.checkPercentage(scope, m_condAmount, ValueKind.GroupAmount);
    }
    
    private Money round(final Money value) {
        return round(getDocumentCalculation(), value);
    }
    
    private Money round(final DocumentCalculation documentCalculation, final Money value) {
        // Uses the condition type's rounding rule with the document calculation's rounding.
        return documentCalculation.roundValue(value, m_condType.getRoundingRule());
    }
    
    private Money round(final Money money, final Money minMoney, final RoundingRule roundingRule) {
        // Rounds against an explicit minimum amount. The Rounding rule uses this to round a
        // residue to the group amount.
        return getDocumentCalculation().roundValue(money, minMoney, roundingRule);
    }
}
