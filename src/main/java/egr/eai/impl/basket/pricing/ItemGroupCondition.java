/*
 * Presents a set of per-item conditions as one aggregate condition. During validation the item
 * conditions' calculation rules, quantity relations, amounts and edit flags are merged, so the
 * aggregate shows a common value only when every item agrees and an invalid marker otherwise.
 * Edits to the rule or amount are passed on to each item condition, and a failure on one item is
 * logged rather than aborting the loop. A value edit is split across items in proportion to their
 * base values inside a transaction log, with an extra residue pass when values are rounded. The
 * cached fields are reset by doInvalidate and refilled by postValidate, and the accessors that
 * read them call validate() first.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

abstract class ItemGroupCondition extends AggregateCondition {

    /**
     * Set article quantity keyed by item calculation identifier. It is cleared in preValidate and
     * filled at the start of postValidate, so getSetArticleQuantity sees NaN for any item not
     * filled in the current pass.
     */
    private final HashMap<UUID, Decimal64> m_setArtQtys;

    /**
     * Merged state cached from the last validation; doInvalidate resets it to Invalid and false.
     */
    private CalculationRule m_calcRule;
    private boolean m_calcRuleEditable;
    private boolean m_hasManualCalcRule;
    private boolean m_amountEditable;
    private boolean m_hasManualAmount;
    private boolean m_valueEditable;

    ItemGroupCondition(DocumentCalculation docCalc, PricingProcedureLine procLine, LineKey lineKey) {
        super(docCalc, procLine, lineKey);
        m_setArtQtys = new HashMap<>();
    }

    @Override
    public abstract ItemGroupCalculation getCalculation();

    @Override
    public ConditionGroup getConditionGroup() {
        // The aggregate has no condition group of its own; header grouping is resolved through
        // getHeaderConditionGroup instead.
        return null;
    }

    public CalculationRule getCalculationRule() {
        validate();
        return m_calcRule;
    }

    public boolean isRemovable() {
        return false;
    }

    public boolean isEditable() {
        validate();
        // True if any one of the three aspects is editable; checkEditable builds on this.
        return m_calcRuleEditable || m_amountEditable || m_valueEditable;
    }

    public boolean isCalculationRuleEditable() {
        validate();
        return m_calcRuleEditable;
    }

    /**
     * Checks run once at aggregate level, then the rule is pushed to each item condition. An item
     * that rejects it is only logged, so items can end up with differing rules, which
     * mergeCalcRule then reports as Invalid on the next merge.
     */
    public void setManualCalculationRule(CalculationRule calcRule)
        throws ReadOnlyPropertyException, ArgumentException {

        validate();
        checkEditable();

        if (!isCalculationRuleEditable()) {
            throw new ReadOnlyPropertyException("calculation rule can not be edited");
        }

        // Checking the allowed rules here makes an illegal rule fail before any item condition is
        // touched.
        if (!getConditionType().getAllowedCalculationRules().test(calcRule)) {
            throw new ArgumentException(
                "calcRule", "calculation rule is not allowed for conditions of this type");
        }

        for (ItemCondition itemCond : getItemConditions()) {
            try {
                itemCond.setManualCalculationRule(calcRule);
            }
            catch (ReadOnlyPropertyException | ArgumentException e) {
                log().errp("failed to manually set calculation rule of aggregate condition %s to %s (%s)",
                    getConditionType().getName(), calcRule, e.toString());
            }
        }
    }

    /**
     * Does nothing unless both the aggregate and its rule are editable; unlike the setter, it
     * never throws.
     */
    public void resetManualCalculationRule() {
        if (isEditable() && isCalculationRuleEditable()) {
            for (ItemCondition itemCond : getItemConditions()) {
                itemCond.resetManualCalculationRule();
            }
        }
    }

    public boolean hasManualCalculationRule() {
        validate();
        return m_hasManualCalcRule;
    }

    public boolean isAmountEditable() {
        validate();
        return m_amountEditable;
    }

    /**
     * Same pattern as the rule setter: the aggregate checks throw, while per-item rejections are
     * logged and skipped.
     */
    public void setManualConditionAmount(Value amount)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException {

        validate();
        checkEditable();

        if (!isAmountEditable()) {
            throw new ReadOnlyPropertyException("amount/percentage can not be edited");
        }

        for (ItemCondition itemCond : getItemConditions()) {
            try {
                itemCond.setManualConditionAmount(amount);
            }
            catch (ReadOnlyPropertyException | ArgumentException e) {
                log().errp("failed to manually set amount of aggregate condition %s to %s (%s)",
                    getConditionType().getName(), amount, e.toString());
            }
        }
    }

    public void resetManualConditionAmount() {
        if (isEditable() && isAmountEditable()) {
            for (ItemCondition itemCond : getItemConditions()) {
                itemCond.resetManualConditionAmount();
            }
        }
    }

    public boolean hasManualConditionAmount() {
        validate();
        return m_hasManualAmount;
    }

    public boolean isValueEditable() {
        validate();
        return m_valueEditable;
    }

    /**
     * Splits newValue over the eligible item conditions by base value, then, with rounding on and
     * no fractional set article quantity, hands the rounding leftover out item by item. Example
     * without quantities and with rounding: 10.00 over three equal bases gives 3.33 each, leaving
     * a residue of 0.01 that goes to the first item in the largest-base order.
     */
    public void adjustManualConditionValue(Money newValue)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException, ValidationException {

        if (!isValueEditable()) {
            throw new ReadOnlyPropertyException("value can not be edited");
        }

        DocumentCalculation docCalc = getDocumentCalculation();

        // Non-finite or null values are rejected before any item is changed.
        if (!newValue.isFiniteNonNull()) {
            throw new ArgumentException("value", "invalid value");
        }

        if (newValue.getCurrency() != docCalc.getDocumentCurrency()) {
            throw new ArgumentException("value", "currency does not match document currency");
        }

        ConditionType condType = getConditionType();

        boolean condValueIsRounded = condType.isItemConditionValueRounded();
        if (condValueIsRounded) {
            newValue = round(docCalc, newValue);
        }

        ArrayList<ItemData> itemDataList = getValueAdjustmentConditions();

        // The total sums effective bases (base times set article quantity), while each ratio below
        // uses the plain base, because an item condition value is per set article. Example: one
        // item with base 5 and quantity 2 gives a total of 10 and a ratio of 0.5, so a new value
        // of 10 sets the item to 5, which counts as 10.
        Money total = docCalc.getMonetaryZero();
        for (ItemData itemData : itemDataList) {
            total = Util.add(ValueKind.AggrCondBase, total, itemData.effBase);
        }

        // Each item's previous manual data is registered with onUndo before the item changes, and
        // commit is reached only if every adjustment succeeds; any exception skips it.
        try (TransactionLog txLog = new TransactionLog()) {
            Money residue = newValue; // entire new value as initial residue

            // The residue is only distributed if item condition values are rounded and every
            // set article quantity is either unknown (NaN) or integer-valued.
            final boolean doResidueAdjustment = condValueIsRounded && itemDataList.stream().allMatch(id -> {
                // NaN means no known quantity for the item. Any fractional quantity turns off the
                // whole residue pass.
                Decimal64 qty = id.setArtQty;
                return qty.isNaN() || qty.roundDown().isEqual(qty);
            });

            // Distribute new value among item conditions in proportion to their base value
            for (ItemData itemData : itemDataList) {
                ItemCondition itemCond = itemData.cond;

                ItemCondition.ManualData prevManualData = itemCond.getManualConditionData();
                txLog.onUndo(() -> itemCond.setManualConditionData(prevManualData));

                // ratio is base/total, so with no quantities the item targets add up to newValue
                // before rounding.
                Percentage ratio = Util.divide(ValueKind.CondBaseRatio, itemData.base, total);
                Money itemCondNewVal = Util.multiply(ValueKind.CondTargetValue, newValue, ratio);
                if (condValueIsRounded) {
                    itemCondNewVal = round(docCalc, itemCondNewVal);
                }
                // This may throw, which leaves the block without commit.
                itemCond.adjustManualConditionValue(itemCondNewVal);

                if (doResidueAdjustment) {
                    // Residue is reduced by the effective value of the item condition
                    Money newCondValue = itemCond.getValue(ValueKind.AggrValueResidue);
                    // The residue is reduced by the value read back from the item after it is
                    // adjusted, not by the computed target, so any rounding the item applies is
                    // taken into account.
                    Money actualValue = computeEffectiveValue(
                        newCondValue, itemData.setArtQty, ValueKind.AggrValueResidue);
                    residue = Util.subtract(ValueKind.AggrValueResidue, residue, actualValue);
                }
            }

            // The second pass runs only while something is left. Sorting by descending absolute
            // base gives the largest items the leftover first; the list sort keeps the original
            // order for equal bases.
            if (doResidueAdjustment && residue.isFiniteNonZero()) {

                // Distribute the remaining residue, starting with the item condition that has the
                // largest absolute base value, until nothing is left.

                itemDataList.sort((id1, id2) -> id2.absBase.compareTo(id1.absBase));

                for (ItemData itemData : itemDataList) {
                    ItemCondition itemCond = itemData.cond;

                    Decimal64 setArtQty = itemData.setArtQty;
                    Money share = residue;
                    // With a known quantity, the share is per set article and rounded toward zero,
                    // so multiplying it back never exceeds the residue. A zero share means the
                    // residue is too small to spread over this item's articles, and the next item
                    // is tried.
                    if (!setArtQty.isNaN()) {
                        // Share per set article, rounded down
                        share = Util.divide(ValueKind.CondTargetValue, share, setArtQty).round(RoundingMode.DOWN);
                        if (share.isZero()) {
                            continue;
                        }
                    }

                    // Current value of item condition before adding its share
                    Money condValue = itemCond.getValue(ValueKind.CondTargetValue);

                    itemCond.adjustManualConditionValue(
                        Util.add(ValueKind.CondTargetValue, condValue, share));

                    // Actual added value is the difference of new value and previous value,
                    // multiplied with set article quantity as applicable.
                    Money newCondValue = itemCond.getValue(ValueKind.AggrValueResidue);
                    // The change is measured from the read-back value, so it reflects what the
                    // item actually stored; it is then scaled by the quantity to match the
                    // residue, which is an aggregate amount.
                    Money diff = Util.subtract(ValueKind.AggrValueResidue, newCondValue, condValue);
                    if (!setArtQty.isNaN()) {
                        diff = Util.multiply(ValueKind.AggrValueResidue, diff, setArtQty);
                    }

                    residue = Util.subtract(ValueKind.AggrValueResidue, residue, diff);
                    // Stops as soon as the residue is zero or no longer finite; any items not
                    // reached keep their first-pass values.
                    if (!residue.isFiniteNonZero()) {
                        break;
                    }
                }
            }

            // Commit is reached only after both passes complete.
            txLog.commit();
        }
    }

    public Flags<InactiveFlag> getInactiveFlags() {
        return Flags.empty(); // aggregate conditions are always active
    }

    @Override
    protected void doInvalidate() {
        // The rule becomes Invalid and every flag false until postValidate fills them again.
        m_calcRule = CalculationRule.Invalid;
        m_calcRuleEditable = false;
        m_hasManualCalcRule = false;
        m_amountEditable = false;
        m_hasManualAmount = false;
        m_valueEditable = false;
        super.doInvalidate();
    }

    @Override
    protected final String getElementTag() { throw new AssertionError(); }

    @Override
    protected void preValidate() throws ValidationException {
        super.preValidate();
        // Clearing here removes quantities of items that are gone, before postValidate collects
        // the current ones.
        m_setArtQtys.clear();
    }

    @Override
    protected ConditionGroup getHeaderConditionGroup() {
        // Only header-type conditions resolve a group, looked up by this line's key in the
        // document calculation.
        if (getConditionType().isHeaderCondition()) {

            return getDocumentCalculation().getHeaderConditionGroup(getLineKey());
        }

        return null;
    }

    @Override
    protected void postValidate(List<? extends ICalculationLineData> adjustments, Money actualValue)
        throws ValidationException {

        // Retrieve set article quantities of the item conditions
        for (ItemCondition itemCond : getItemConditions()) {
            // Quantities must be stored before computeAggrCondData runs, because its
            // value-editability check reads them through getValueAdjustmentConditions.
            ItemCalculation itemCalc = itemCond.getCalculation();

            Decimal64 setArticleQuantity = getSetArticleQuantity(itemCalc, ValueKind.AggrSetArticleQtys);
            m_setArtQtys.put(itemCalc.getIdentifier(), setArticleQuantity);
        }

        AggrCondData data;

        // With no adjustments, the data is merged from the item conditions. Otherwise the rule is
        // shown as Percent, an amount appears only for exactly one adjustment, and every other
        // field keeps the AggrCondData defaults (false, Quantity.INVALID).
        if (adjustments == null) {
            data = computeAggrCondData(actualValue);
        }
        else { // attempt to reflect adjustment data

            data = new AggrCondData();

            if (adjustments.size() == 1) { // exactly one adjustment
                data.amount = adjustments.get(0).getAmount();
            }

            data.calcRule = CalculationRule.Percent;
        }

        // The amount is set only when one is known, while the quantity relation is always written,
        // possibly as Quantity.INVALID.
        if (data.amount != null) {
            setAmount(data.amount);
        }

        setQuantityRelation(data.qtyRel);
        m_calcRule = data.calcRule;
        m_calcRuleEditable = data.calcRuleEditable;
        m_hasManualCalcRule = data.hasManualCalcRule;
        m_amountEditable = data.amountEditable;
        m_hasManualAmount = data.hasManualAmount;
        m_valueEditable = data.valueEditable;
    }

    @Override
    protected boolean needDetailedData() {
        // Detailed data is also required to depend on the condition type having an immutable
        // calculation rule.
        return super.needDetailedData() && getConditionType().isCalculationRuleImmutable();
    }

    /**
     * Non-strict form used by postValidate: mismatches yield invalid markers instead of null.
     */
    protected AggrCondData computeAggrCondData(Money actualValue) throws ItemDataAccessException {
        return computeAggrCondData(actualValue, false);
    }

    // 'strict' means: null is returned if there are no item conditions or their data does not match
    protected final AggrCondData computeAggrCondData(Money actualValue, boolean strict) {
        CalculationRule calcRule = null;
        boolean calcRuleEditable = false;
        boolean hasManualCalcRule = false;

        Collection<ItemCondition> itemConds = getItemConditions();

        // Non-strict with no items: the rule ends up Invalid and the rule and amount flags stay
        // false.
        if (itemConds.isEmpty()) {
            if (strict) {
                return null;
            }
        }
        else {
            // Starts as true, and any single non-editable item turns it off.
            calcRuleEditable = true;

            for (ItemCondition itemCond : itemConds) {
                calcRule = mergeCalcRule(calcRule, itemCond.getCalculationRule());

                if (strict && calcRule == CalculationRule.Invalid) {
                    return null;
                }

                if (calcRuleEditable && !itemCond.isCalculationRuleEditable()) {
                    calcRuleEditable = false;
                }

                if (!hasManualCalcRule && itemCond.hasManualCalculationRule()) {
                    hasManualCalcRule = true;
                }
            }

            // A manual rule is reported only when the rule can actually be edited.
            if (!calcRuleEditable) {
                hasManualCalcRule = false;
            }
        }

        if (calcRule == null) {
            calcRule = CalculationRule.Invalid;
        }

        Value amount = null;
        Quantity qtyRel = null;
        boolean amountEditable = false;
        boolean hasManualAmount = false;

        boolean hasAmount;
        if (calcRule == CalculationRule.Invalid) {
            hasAmount = false;
        }
        else if (!calcRule.needsQuantityRelation()) {
            hasAmount = true;
        }
        else {
            for (ItemCondition itemCond : itemConds) {
                qtyRel = mergeQuantityRelation(qtyRel, itemCond.getQuantityRelation());

                if (strict && qtyRel.isInvalid()) {
                    return null;
                }
            }

            // An amount is shown only if all items share one valid quantity relation.
            hasAmount = qtyRel != null && !qtyRel.isInvalid();
        }

        if (hasAmount) {
            amountEditable = true;

            for (ItemCondition itemCond : itemConds) {
                // On a mismatch, mergeAmount returns the rule's invalid amount, and later items
                // compare against that.
                amount = mergeAmount(amount, itemCond.getAmount(), calcRule);

                if (strict && (amount == null || amount.isInvalid())) {
                    return null;
                }

                if (amountEditable && !itemCond.isAmountEditable()) {
                    amountEditable = false;
                }

                if (!hasManualAmount && itemCond.hasManualConditionAmount()) {
                    hasManualAmount = true;
                }
            }

            if (!amountEditable) {
                hasManualAmount = false;
            }
        }

        boolean valueEditable = false;

        // Group conditions are never value-editable.
        if (!getConditionType().isGroupCondition()) {

            // The value is editable if all item conditions allow it and their
            // effective base values sum up to a finite non-zero total.

            try {
                // Effective bases of editable items are summed. A non-editable item sets INVALID,
                // which ends the loop. A zero total, for example bases 10 and -10, also disables
                // editing, since adjustManualConditionValue divides by that total.
                Money allowedRoot = Money.NULL;

                for (ItemData itemData : getValueAdjustmentConditions()) {
                    if (itemData.cond.isValueEditable()) {
                        allowedRoot = allowedRoot.add(itemData.effBase);
                    }
                    else {
                        allowedRoot = Money.INVALID;
                    }

                    if (!allowedRoot.isFinite()) {
                        break;
                    }
                }

                valueEditable = allowedRoot.isFiniteNonZero();
            }
            catch (ValidationException e) {
                valueEditable = false;
            }
        }

        AggrCondData data = new AggrCondData();
        data.calcRule = calcRule;
        data.calcRuleEditable = calcRuleEditable;
        data.hasManualCalcRule = hasManualCalcRule;
        data.amountEditable = amountEditable;
        data.hasManualAmount = hasManualAmount;
        data.valueEditable = valueEditable;
        data.amount = amount;
        // No relation was merged (no rule needing one), so it is reported as Quantity.INVALID.
        data.qtyRel = qtyRel != null ? qtyRel : Quantity.INVALID;

        return data;
    }

    /**
     * Collects the items that take part in a value adjustment. Items inactive at this calculation
     * level are skipped, as are items with any inactive flag other than NoData and items whose set
     * article quantity is zero; a NaN quantity is kept. Each entry holds the item's base and its
     * effective base.
     */
    private ArrayList<ItemData> getValueAdjustmentConditions() throws ItemDataAccessException, ValidationException {

        Collection<ItemCondition> itemConds = getItemConditions();

        CalculationLevel calcLevel = getCalculationLevel();

        ArrayList<ItemData> itemDataList = new ArrayList<>(itemConds.size());

        for (ItemCondition itemCond : itemConds) {
            if (itemCond.getCalculation().isInactiveItem(calcLevel)) {
                continue;
            }

            // A NoData flag alone does not exclude the item.
            if (itemCond.getInactiveFlags().reset(InactiveFlag.NoData).isEmpty()) {
                Decimal64 setArtQty = getSetArticleQuantity(itemCond);

                // A zero quantity would give a zero effective base and no share, so the item is
                // left out.
                if (!setArtQty.isZero()) {
                    Money base = itemCond.getBaseValue(false);
                    Money effBase = computeEffectiveValue(base, setArtQty, ValueKind.AggrCondBase);
                    itemDataList.add(new ItemData(itemCond, setArtQty, base, effBase));
                }
            }
        }

        return itemDataList;
    }

    /**
     * For a header condition whose header group is editable, the message says editing is not
     * possible at this position.
     */
    private void checkEditable() throws ReadOnlyPropertyException {
        if (!isEditable()) {
            String msg = isEditableHeaderCondition()
                ? "header condition can not be edited at position"
                : "condition can not be edited";
            throw new ReadOnlyPropertyException(msg);
        }
    }

    private boolean isEditableHeaderCondition() {

        if (getConditionType().isHeaderCondition()) {
            ConditionGroup condGroup = getDocumentCalculation().getHeaderConditionGroup(getLineKey());
            if (condGroup.isEditable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * With a known quantity, returns amount times quantity, rounded if the condition type rounds
     * item values, e.g. 3.33 × 2 = 6.66; with NaN, returns amount unchanged.
     */
    private Money computeEffectiveValue(Money amount, Decimal64 qty, ValueKind ctx)
        throws ValidationException {

        if (!qty.isNaN()) {
            amount = Util.multiply(ctx, amount, qty);
            if (getConditionType().isItemConditionValueRounded()) {
                amount = round(amount);
            }
        }

        return amount;
    }

    // NaN if no set article quantity is known for the item
    private Decimal64 getSetArticleQuantity(ItemCondition itemCond) {
        return m_setArtQtys.getOrDefault(itemCond.getCalculation().getIdentifier(), Decimal64.NaN);
    }

    /**
     * The first item's rule is taken as is; any later difference yields Invalid, and Invalid stays
     * Invalid after that.
     */
    private static CalculationRule mergeCalcRule(CalculationRule calcRule, CalculationRule itemCalcRule) {
        if (calcRule == null) {
            return itemCalcRule;
        }

        return calcRule == itemCalcRule ? calcRule : CalculationRule.Invalid;
    }

    private static Quantity mergeQuantityRelation(Quantity qtyRel, Quantity itemQtyRel) {
        if (qtyRel == null) {
            return itemQtyRel;
        }

        // Same scheme as mergeCalcRule, using equals and Quantity.INVALID.
        return qtyRel.equals(itemQtyRel) ? qtyRel : Quantity.INVALID;
    }

    private static Value mergeAmount(Value amount, Value itemAmount, CalculationRule calcRule) {
        if (amount == null) {
            return itemAmount;
        }

        // The cast makes the compiler pick equals(Object), not any more specific equals overload
        // that Value may declare.
        if (((Object) amount).equals(itemAmount)) {
            return amount;
        }

        return calcRule.getInvalidAmount();
    }

    /**
     * Per-item snapshot for a value adjustment. absBase is computed once so the residue sort does
     * not recompute it.
     */
    private static final class ItemData {

        final ItemCondition cond;
        final Decimal64 setArtQty;
        final Money base;
        final Money absBase;
        final Money effBase;

        ItemData(ItemCondition cond, Decimal64 setArtQty, Money base, Money effBase) {
            this.cond = cond;
            this.setArtQty = setArtQty;
            this.base = base;
            this.absBase = base.abs();
            this.effBase = effBase;
        }
    }

    /**
     * The defaults (Invalid rule, invalid relation, no amount, all flags false) are what
     * postValidate keeps when it reflects adjustment lines.
     */
    protected static final class AggrCondData {

        CalculationRule calcRule = CalculationRule.Invalid;
        boolean calcRuleEditable;
        boolean hasManualCalcRule;
        boolean amountEditable;
        boolean hasManualAmount;
        boolean valueEditable;
        Value amount;
        Quantity qtyRel = Quantity.INVALID;
    }
}
