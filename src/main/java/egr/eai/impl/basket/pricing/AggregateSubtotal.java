/*
 * Implements a document-level subtotal line. Its value either sums the matching item subtotals of
 * the active items or is derived from the line's base value. For adjustable subtotal types it also
 * lets a caller set the value, or a percentage, and spreads that target over the items. doValidate
 * passes the incoming value through, computes and stores the value, derives the percentage or
 * quantity relation, and caches whether the value and the amount may be edited. An adjustment
 * builds an ItemData for each adjustable item and prepares every adjustment line inside one
 * TransactionLog. It writes proportional values, then nudges single items with a
 * doubling-then-halving search until the re-read total is within one unit of least precision of
 * the target.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineNotFoundException;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.function.Function;

abstract class AggregateSubtotal extends AggregateCalculationLine implements ISubtotal {
    /**
     * Fixed at construction from the subtotal type; when false, both editability queries return
     * false without validating, so no adjustment is ever accepted.
     */
    private final boolean m_adjustable;
    /**
     * This flag and m_valueEditable are results of the last doValidate and are reset to false by
     * doInvalidate, so they are meaningful only right after validate().
     */
    private boolean m_amountEditable;
    private boolean m_valueEditable;
    
    AggregateSubtotal(DocumentCalculation calc, PricingProcedureLine line, LineKey key) {
        super(calc, line, key);
        
        m_adjustable = line.getSubtotalType().isAdjustable();
    }

    @Override
    public final SubtotalType getSubtotalType() {
        return getPricingProcedureLine().getSubtotalType();
    }

    public final boolean isMargin() {
        return getSubtotalType().isMargin();
    }

    /**
     * Validates first because the cached flag is only set by doValidate; amount editing
     * additionally requires the Percent calculation rule.
     */
    public final boolean isAmountEditable() {
        if (!m_adjustable) {
            return false;
        }
        else {
            validate();
            return m_amountEditable;
        }
    }
    
    /**
     * Only a Percentage is accepted. For a plain subtotal the target is incoming × percentage, so
     * 10 percent of an incoming 500 gives 50. For a margin the percentage p becomes p/(100 − p) of
     * the adjustable items' base total: 20 percent on a base total of 400 gives a target of 100,
     * and 100 out of 500 is again 20 percent.
     */
    public final void adjustAmount(Value amount) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        if (!isAmountEditable()) {
            throw new ReadOnlyPropertyException("amount can not be adjusted");
        }
        
        assert isValid();

        final ImmutableList<ItemSubtotal> items = getActiveItemSubtotals();

        // Checked after the editability test, so a read-only subtotal reports
        // ReadOnlyPropertyException even for a non-finite amount.
        if (!amount.isFinite()) {
            throw new ArgumentException("amount", "invalid value");
        }
        
        final SubtotalType spt_line = getSubtotalType();
        assert spt_line.getCalculationRule() == CalculationRule.Percent;
        
        if (amount instanceof Percentage) {
            final Percentage pct_amount = (Percentage) amount;
            
            final ArrayList<ItemData> adj_items = getAdjustableItems(items);
            
            final Money distr_base_total;
            final Money target;
            
            if (!spt_line.isMargin()) {
                final Money base = getIncomingValue(false);
                target = Util.multiply(ValueKind.AggrSubtotalTargetValue, base, pct_amount);
                
                distr_base_total = accumulateBase(adj_items);
            }
            else {
                final Percentage unround = pct_amount.divide(Percentage.ONE_HUNDRED.subtract(pct_amount));
                
                // Rejects the margin ratio whenever it is not finite, for example when 100 − p
                // leaves nothing to divide by.
                if (!unround.isFinite()) {
                    throw new ArgumentException("amount", "invalid or out-of-range value");
                }
                
                distr_base_total = accumulateBase(adj_items);
                target = Util.multiply(ValueKind.AggrSubtotalTargetValue, distr_base_total, unround);
            }
            
            // Same distribution path as adjustValue(Money), with the derived monetary target.
            adjustValue(getDocumentCalculation(), adj_items, distr_base_total, target);
        }
        else {
            throw new ArgumentException("amount", "percentage expected");
        }
    }
    
    public final boolean isValueEditable() {
        if (!m_adjustable) {
            return false;
        }
        else {
            validate();
            return m_valueEditable;
        }
    }
    
    /**
     * The target must be finite, non-null and in the document currency; the base total is summed
     * from the same adjustable items that are then adjusted.
     */
    public final void adjustValue(Money value) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        if (!isValueEditable()) {
            throw new ReadOnlyPropertyException("value can not be adjusted");
        }
        assert isValid();
        
        final ImmutableList<ItemSubtotal> items = getActiveItemSubtotals();
        final DocumentCalculation document_calc = getDocumentCalculation();
        
        if (!value.isFiniteNonNull()) {
            throw new ArgumentException("value", "invalid value");
        }
        else if (value.getCurrency() != document_calc.getDocumentCurrency()) {
            throw new ArgumentException("value", "currency does not match document currency");
        }
        
        final ArrayList<ItemData> adj_items = getAdjustableItems(items);
        final Money distr_base_total = accumulateBase(adj_items);

        adjustValue(document_calc, adj_items, distr_base_total, value);
    }

    /**
     * Runs Util.checkMonetaryValue on the current value with result_kind as context, so errors
     * raised while re-reading the total during an adjustment are tagged AggrSubtotalAdjError.
     */
    final Money getValue(ValueKind result_kind) throws InvalidValueException {
        final Money spt_value = getValue();
        Util.checkMonetaryValue(result_kind, spt_value, ValueKind.AggrSubtotalValue);
        return spt_value;
    }
    
    /**
     * Asks the pricing procedure line whether item subtotals must be summed at this line's
     * calculation level; this choice drives both the value computation and the dependency set.
     */
    final boolean valueDependsOnItemSubtotals() {
        final PricingProcedureLine ppline = getPricingProcedureLine();
        final CalculationLevel spt_level = getCalculationLevel();
        return ppline.mustAccumulateItemSubtotals(spt_level);
    }

    @Override
    protected void addInvalidDependees(DependencyStack<CalculationNode> line_stack) {
        super.addInvalidDependees(line_stack);
        addParentLineIfInvalid(line_stack);

        if (valueDependsOnItemSubtotals()) {
            addInvalidItemSubtotals(line_stack);
        }
        else {
            addInvalidReferenceDependees(line_stack);

            if (m_adjustable) {
                addInvalidItemSubtotals(line_stack);
            }
        }
        
        addInvalidValueFormulaDependees(line_stack);
    }
    
    @Override
    protected void doInvalidate() {
        m_amountEditable = false;
        m_valueEditable = false;
        super.doInvalidate();
    }
    
    @Override
    protected void doValidate() throws ValidationException {
        Money spt_value;
        
        final Money incoming = getIncomingValue(true);
        setOutgoingValue(incoming);

        ImmutableList<ItemSubtotal> item_subtotals = null;
        final SubtotalType spt_line = getSubtotalType();

        if (valueDependsOnItemSubtotals()) {
            item_subtotals = getActiveItemSubtotals();
            try {
                spt_value = computeAggregatedValue(item_subtotals);
            }
            catch(InvalidValueException ex) {
                // The plain InvalidValue case of an item subtotal value met during aggregation is
                // marked ignorable; the exception is still rethrown.
                if (ex.getParameterKind() == ValueKind.SubtotalValue
                        && ex.getResultKind() == ValueKind.AggrSubtotalValue
                        && ex.getErrorCode() == ErrorCode.InvalidValue) {
                    ex.setIgnorable(true);
                }
                
                throw ex;
            }
        }
        else {
            final Money base = getBaseValue(false);
            if (!spt_line.isMargin()) {
                spt_value = base;
            }
            else {
                Util.check(ValueKind.AggrSubtotalValue, incoming, ValueKind.AggrIncoming);
                // A margin value is incoming − base rounded by the subtotal's rule, so incoming
                // 500 and base 400 give 100.
                spt_value = round(spt_line, Util.subtract(ValueKind.AggrSubtotalValue, incoming, base));
            }
        }
        setValue(spt_value);

        // The percentage or quantity relation is derived only from a finite value; other
        // calculation rules get no check.
        if (spt_value.isFinite()) {
            switch (spt_line.getCalculationRule()) {
            case Percent:
                validatePercentage(incoming, spt_line, spt_value);
                break;

            case Quantity:
                validateQuantityRelation(incoming, spt_line, spt_value);
                break;
                
            default:
                // no validation
            }
        }
        
        if (m_adjustable) {
            if (item_subtotals == null) {
                item_subtotals = getActiveItemSubtotals();
            }
            
            // A ValidationException while building item data, such as a missing line to take a
            // base from, makes the subtotal non-editable instead of failing validation.
            try {
                final List<ItemData> adj_items = getAdjustableItems(item_subtotals);
                m_valueEditable = isEditable(adj_items);
                m_amountEditable = m_valueEditable && spt_line.getCalculationRule() == CalculationRule.Percent;
            }
            catch(ValidationException ex) {
                m_valueEditable = false;
                m_amountEditable = false;
            }
        }
        
        applyValueFormula();
    }
    
    // AggregateSubtotal
    
    protected abstract boolean isDocumentSubtotal();
    /**
     * Called with the open log at the start of an adjustment, before any item line is prepared;
     * its result is not used here.
     */
    protected abstract boolean prepareAdjustSubtotal(TransactionLog tlog);

    /**
     * Sets the amount to value / incoming rounded by the subtotal's rule, for example 30 of 200
     * gives 15 percent. It is skipped when incoming is zero or not finite, and the amount stays
     * unchanged when the ratio is not finite.
     */
    protected void validatePercentage(final Money incoming, final SubtotalType spt_line, final Money spt_value) {
        if (incoming.isFiniteNonZero()) {
            final Percentage pct = round(spt_line, spt_value.divide(incoming));
            if (pct.isFinite()) {
                setAmount(pct);
            }
        }
    }

    protected abstract void validateQuantityRelation(final Money incoming, final SubtotalType spt_line, final Money spt_value);

    /**
     * Both round overloads apply the subtotal type's own rounding rule through the document
     * calculation.
     */
    protected final Money round(final SubtotalType spt, Money amount) {
        final DocumentCalculation doc_calc = getDocumentCalculation();
        return doc_calc.roundValue(amount, spt.getRoundingRule());
    }

    protected final Percentage round(final SubtotalType spt, Percentage pct) {
        final DocumentCalculation doc_calc = getDocumentCalculation();
        return doc_calc.roundValue(pct, spt.getRoundingRule());
    }

    /**
     * For each item calculation, takes the item line with this procedure line's key and keeps it
     * if it is active at this level. The array is sized for all items and then wrapped to the
     * first index entries, so inactive items leave no gaps. The cast requires that line to be an
     * ItemSubtotal.
     */
    private ImmutableList<ItemSubtotal> getActiveItemSubtotals() throws ItemDataAccessException {
        final LineKey key = getPricingProcedureLine().getKey();
        final CalculationLevel level = getCalculationLevel();
        
        final Collection<ItemCalculation> item_calculations = getCalculation().getItemCalculations();
        final ItemSubtotal[] item_subtotals = new ItemSubtotal[item_calculations.size()];
        
        int index = 0;
        for (ItemCalculation calc : item_calculations) {
            final ItemSubtotal subtotal = (ItemSubtotal) calc.getLine(key);
            if (subtotal.isActive(level)) {
                item_subtotals[index++] = subtotal;
            }
        }
        
        return Immutable.wrap(item_subtotals, index);
    }
    
    /**
     * Offers every invalid item line with this key to the stack, whether active or not.
     */
    private void addInvalidItemSubtotals(DependencyStack<CalculationNode> line_stack) {
        final LineKey key = getLineKey();
        
        final AggregateCalculation cur_calc = getCalculation();
        for (ItemCalculation calc : cur_calc.getItemCalculations()) {
            final ItemCalculationLine ilin = calc.getLine(key);
            if (!ilin.isValid()) {
                line_stack.offer(ilin);
            }
        }
    }
    
    private Money computeAggregatedValue(List<ItemSubtotal> item_subtotals) throws ValidationException {
        return aggregate(item_subtotals, ItemSubtotal::getValue, ValueKind.AggrSubtotalValue, ValueKind.SubtotalValue);
    }

    /**
     * Starts from the document's monetary zero and checks each item value first. When the item has
     * a set article quantity (not NaN), the value is multiplied by it and rounded by the
     * subtotal's rule before being added; for example 12.345 × 3 = 37.035 is rounded, then summed.
     */
    private Money aggregate(List<ItemSubtotal> item_subtotals, Function<ItemSubtotal, Money> getter_func, final ValueKind aggr_kind, ValueKind param_kind) throws ValidationException {
        final SubtotalType spt_line = getPricingProcedureLine().getSubtotalType();
        
        Money accum_value = getDocumentCalculation().getMonetaryZero();
        
        for (ItemSubtotal item_spt : item_subtotals) {
            Money spt_value = getter_func.apply(item_spt);
            
            Util.checkMonetaryValue(aggr_kind, spt_value, param_kind);
            
            final Decimal64 art_qty = getSetArticleQuantity(item_spt.getCalculation(), aggr_kind);
            if (!art_qty.isNaN()) {
                spt_value = round(spt_line, Util.multiply(aggr_kind, spt_value, art_qty));
            }
            
            accum_value = Util.add(aggr_kind, accum_value, spt_value);
        }
        
        return accum_value;
    }

    /**
     * Builds ItemData for each given subtotal and drops items whose set article quantity is zero;
     * NaN quantities are kept. ItemData construction can throw when no base line is found.
     */
    private ArrayList<ItemData> getAdjustableItems(List<ItemSubtotal> item_subtotals) throws ValidationException {
        final ArrayList<ItemData> item_data = new ArrayList<>(item_subtotals.size());
        
        for (ItemSubtotal subtotal : item_subtotals) {
            final ItemData subtotal_data = new ItemData(subtotal);
            if (!subtotal_data.setArtQty.isZero()) {
                item_data.add(subtotal_data);
            }
        }
        
        return item_data;
    }

    /**
     * The base value for distributing the subtotal.<br>
     * Is the subtotal base for margins and above the adjustment position otherwise. 
     */
    private Money getDistributionBase(ItemSubtotal item_spt) throws ValidationException {
        // A non-margin starts at the level of the condition line named by the adjustment condition
        // type and walks up the parent levels. It returns the outgoing value of the item's last
        // line on the first level that has one; if none does, LineNotFoundException follows.
        assert item_spt.getSubtotalType() == getSubtotalType();
        
        if (isMargin()) {
            return item_spt.getBaseValue(false);
        }
        else {
            final PricingProcedure pp = getPricingProcedure();
            
            final String base_cond_type = getSubtotalType().getAdjustmentConditionType();
            final PricingProcedureLine ppline_cond = pp.getConditionLines().get(base_cond_type);
            
            final ItemCalculation item_calc = item_spt.getCalculation();
            
            PricingProcedureLevel level = ppline_cond.getLevel();
            
            // The condition's own level is never examined: the first iteration already moves to
            // its parent.
            while ((level = level.getParentLevel()) != null) {
                ItemCalculationLine adj_pos = item_calc.getLastLineOnLevel(level.getLevelNumber());
                if (adj_pos != null) {
                    final Money base = adj_pos.getOutgoingValue();
                    Util.checkMonetaryValue(ValueKind.SubtotalBase, base, ValueKind.Outgoing);
                    return base;
                }
            }
        }
        
        throw new LineNotFoundException(ValueKind.SubtotalBase, ErrorCode.NoPreviousLine);
    }

    /**
     * Becomes false on the first condition that is not a group condition, is listed as affecting
     * the adjustable subtotal, is not flagged NoData, and is either FixedAmount or has a nonzero
     * base. A zero-amount condition is passed over unless its adjustment mode is ClearManualData
     * and it has an access method.
     */
    private boolean isItemCalculationIgnorable(ItemCalculation item_calc, ItemSubtotal item_spt) {
        boolean ignorable = true;
        
        final PricingProcedureLine ppline = item_spt.getPricingProcedureLine();
        final Set<String> conds_affect_subtotal = ppline.getConditionsAffectingAdjustableSubtotal();

        for (final Iterator<ItemCalculationLine> it_ilin = item_calc.getLineIterator(); it_ilin.hasNext(); ) {
            final ItemCalculationLine cur_ilin = it_ilin.next();
            
            if (cur_ilin instanceof ItemCondition) {
                final ItemCondition item_cond = (ItemCondition) cur_ilin;
                final ConditionType cond_type = item_cond.getConditionType();

                if (!cond_type.isGroupCondition() &&
                        conds_affect_subtotal.contains(cond_type.getName()) &&
                        !item_cond.getInactiveFlags().test(InactiveFlag.NoData)) {
                    if (item_cond.getAmount().isZero() &&
                            !(cond_type.getAdjustmentMode(ppline) == AdjustmentMode.ClearManualData &&
                            cond_type.getAccessMethod() != null)) {
                        // irrelevant because amount is supposed to be zero
                    }
                    else if (item_cond.getCalculationRule() == CalculationRule.FixedAmount) {
                        ignorable = false;
                        break;
                    }
                    else if (!item_cond.getConditionBase().isZero()) {
                        ignorable = false;
                        break;
                    }
                }
            }
        }
        
        return ignorable;
    }
    
    /**
     * Requires a finite nonzero base total. It then refuses editing when any non-ignorable item
     * subtotal is Never editable, or is Header-editable while this is not the document subtotal
     * (&& binds before ||).
     */
    private boolean isEditable(List<ItemData> adj_items) throws ValidationException {
        final Money item_total_base = accumulateBase(adj_items);
        if (!item_total_base.isFiniteNonZero()) {
            return false;
        }

        for (final ItemData iadj : adj_items) {
            if (!iadj.ignorable) {
                final ItemSubtotal.Editability editability = iadj.subtotal.getValueEditability();
                if (editability == ItemSubtotal.Editability.Never || editability == ItemSubtotal.Editability.Header && !isDocumentSubtotal()) {
                    return false;
                }
            }
        }
        
        return true;
    }

    private Money accumulateBase(List<ItemData> adj_items) throws ValidationException {
        return accumulateBase(adj_items, false);
    }
    
    /**
     * Adds each item's base, times its set article quantity when that is not NaN, made absolute
     * first when abs is set. Bases 100 and −40 with NaN quantities give 60, or 140 with abs.
     */
    private Money accumulateBase(List<ItemData> adj_items, boolean abs) throws ValidationException {
        final DocumentCalculation doc_calc = getDocumentCalculation();
        Money distr_base_total = doc_calc.getMonetaryZero();
        
        for (ItemData accum : adj_items) {
            Money incr = accum.base;
            
            if (!accum.setArtQty.isNaN()) {
                incr = Util.multiply(ValueKind.SubtotalBase, incr, accum.setArtQty);
            }
            
            if (abs) {
                incr = incr.abs();
            }

            distr_base_total = Util.add(ValueKind.AggregatedSubtotalBase, distr_base_total, incr);
        }
        
        return distr_base_total;
    }
    
    /**
     * Rounds the target to nearest and computes the ratio target / base total. Within one
     * TransactionLog it prepares the header and every item's adjustment line, removes ignorable
     * items only after they were prepared, then distributes. commit is reached only when no step
     * throws.
     */
    private void adjustValue(DocumentCalculation doc_calc, ArrayList<ItemData> adj_items, Money distr_base_total, Money target) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        if (!target.isFiniteNonNull()) {
            throw new IllegalArgumentException();
        }
        assert isValid();
        
        target = round(doc_calc, target);
        final Percentage unround = Util.divide(ValueKind.SubtotalBaseRatio, target, distr_base_total);

        try (TransactionLog tlog = new TransactionLog()) {
            prepareAdjustSubtotal(tlog);

            for (ItemData adj_item : adj_items) {
                adj_item.adjLine = adj_item.subtotal.prepareAdjustSubtotal(tlog);
            }
            
            adj_items.removeIf(ItemData::isIgnorable);

            adjustSubtotal(doc_calc, adj_items, target, unround);

            tlog.commit();
        }
    }

    /**
     * The first pass computes each item's adjustment toward base × ratio before any is applied;
     * with target 100 and base total 400, an item with base 120 aims at 30. The second pass
     * applies them, and adjValue1 keeps them for undoing a failed correction round.
     */
    private void adjustSubtotal(final DocumentCalculation doc_calc, ArrayList<ItemData> adj_items, final Money target, final Percentage unround) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        for (ItemData adj : adj_items) {
            final Money spt_target = Util.multiply(ValueKind.SubtotalTargetValue, adj.base, unround);
            
            final ItemCondition adj_line = adj.adjLine;
            final Money adj_value = adj.subtotal.computeSubtotalAdjustment(doc_calc, spt_target, adj_line);
            Util.check(ValueKind.ItemSubtotalAdjustment, adj_value, ValueKind.SubtotalTargetValue);

            adj.adjValue1 = adj_value;
        }
        
        for (ItemData adj : adj_items) {
            adj.adjLine.adjustManualConditionValue(adj.adjValue1);
        }
        
        // With a zero unit of least precision no error can be measured, so only the proportional
        // values remain.
        final Money uolp = doc_calc.getUnitOfLeastPrecision();
        if (uolp.isZero()) {
            assert false : "document calculation uses pseudo currency";
            return;
        }
        
        // Per-item rounding can leave the re-read total off the target; correction runs only when
        // the error is at least one unit of least precision.
        final Money rv_adj_item_total = getValue(ValueKind.AggrSubtotalAdjError);
        Money difference = Util.subtract(ValueKind.AggrSubtotalAdjError, rv_adj_item_total, target);
        if (difference.abs().isGreaterEqual(uolp)) {
            // Sorts by descending absolute base so each round offers the items with the most
            // weight first; the shares below use the sum of absolute bases.
            adj_items.sort((a0, a1) -> a1.base.abs().compareTo(a0.base.abs()));

            final Money distr_base_total = accumulateBase(adj_items, true);
            if (!distr_base_total.isZero()) {
                final ListIterator<ItemData> it_adj = adj_items.listIterator();

                // counts optimization rounds without improvement of the difference
                int non_adj_trials = 0;
                
                // Rounds share one iterator. A round that changes lines counts as a trial; a round
                // that shrinks the error resets the count. A round whose changes altered the error
                // without reducing it is undone by restoring adjValue1. The loop stops below one
                // unit of error, when items run out, or after 10 trials without improvement.
                do {
                    final List<ItemData> item_data_list = optimizeAdjustment(it_adj, distr_base_total, difference);

                    if (!item_data_list.isEmpty()) {
                        ++non_adj_trials;
                    }
                    
                    Money diff = difference;
                    difference = Util.subtract(ValueKind.AggrSubtotalAdjError, getValue(ValueKind.AggrSubtotalAdjError), target);
                    if (difference.abs().isLess(diff.abs())) {
                        non_adj_trials = 0;
                    }
                    else if (!difference.equals(diff)) {
                        for (ItemData idata : item_data_list) {
                            idata.adjLine.adjustManualConditionValue(idata.adjValue1);
                        }
                        
                        difference = Util.subtract(ValueKind.AggrSubtotalAdjError, getValue(ValueKind.AggrSubtotalAdjError), target);
                    }
                }
                while (difference.abs().isGreaterEqual(uolp) && it_adj.hasNext() && non_adj_trials < 10);
            }
        }
    }
    
    /**
     * Each item is asked for its share of the negated error by absolute base: an error of 0.03
     * over a base total of 300 asks an item of base 200 for −0.02. An item is accepted while its
     * found increment, scaled by a finite set article quantity, reduces the error. The first
     * non-improving item ends the round and is stepped back so the next round starts with it.
     * Items whose search fails are skipped, and accepted values are applied only after the loop.
     */
    private List<ItemData> optimizeAdjustment(ListIterator<ItemData> it_adj, Money distr_base_total, Money diff) throws ReadOnlyPropertyException, ArgumentException, ValidationException {
        final ArrayList<ItemData> adj_line_list = new ArrayList<>();
        
        final Percentage pct = diff.divide(distr_base_total).negate();
        
        do {
            final ItemData adj = it_adj.next();
            
            Money adj_base = adj.base.abs();
            Money target_incr = adj_base.multiply(pct);
            
            Pair<Money, Money> result = adjustItemSubtotal(adj, target_incr);
            if (result != null) {
                Money incr = result.getSecond();

                final Decimal64 art_qty = adj.setArtQty;
                if (art_qty.isFinite()) {
                    incr = incr.multiply(art_qty);
                }
                
                final Money new_diff = diff.add(incr);
                
                if (new_diff.abs().isLess(diff.abs())) {
                    diff = new_diff;

                    adj.adjValue2 = result.getFirst();
                    adj_line_list.add(adj);
                }
                else {
                    if (!adj_line_list.isEmpty()) {
                        it_adj.previous();
                    }
                    break;
                }
            }
        }
        while (it_adj.hasNext() && !diff.isZero());
        
        for (ItemData adj : adj_line_list) {
            adj.adjLine.adjustManualConditionValue(adj.adjValue2);
        }
        
        return adj_line_list;
    }
    
    /**
     * Searches for the adjustment condition value whose simulated subtotal reaches current +
     * target_incr. It steps in the increment's direction from one unit of least precision, finer
     * for unrounded lines, and doubles the step while the simulation falls short. After the first
     * overshoot it halves, moving back or forth, and keeps the last overshooting value. It returns
     * that value with the resulting change, or null on a non-finite simulation or when no
     * overshoot occurs before the mask is exhausted.
     */
    private Pair<Money, Money> adjustItemSubtotal(ItemData adj, Money target_incr) {
        final ItemCondition adj_line = adj.adjLine;
        final ItemSubtotal adj_item = adj.subtotal;
        
        Money adj_value = adj_line.getValue();
        Money orig_value = adj_item.simulateValueComputationBasedOnAdjustmentValue(adj_value);
        
        final Money orig_adj = orig_value;
        final Money target_value = orig_adj.add(target_incr);
        
        boolean positive_incr = target_incr.isPositive();

        Money diff;
        Money best_value = adj_value;
        Money best_adj = orig_adj;
        long bit_mask = 1L;
        Money step = Money.unitOfLeastPrecision(adj_value.getCurrency());
        if (!adj_line.isRounded()) {
            final int adj_precis_incr = getPricingProcedure().getUnroundedAdjustmentPrecisionIncrement();
            step = step.scaleB(-adj_precis_incr);
        }
        if (!positive_incr) {
            step = step.negate();
        }
        
        boolean up = true;
        boolean down = false;
        
        // If the simulation followed the adjustment value one-for-one, a unit of 0.01 and a target
        // increment of 0.05 would try +0.01, +0.03 and +0.07, which overshoots and turns to
        // halving, then 0.05, an exact hit.
        do {
            if (down) {
                adj_value = adj_value.subtract(step);
            }
            else {
                adj_value = adj_value.add(step);
            }
            
            final Money sim_value = adj_item.simulateValueComputationBasedOnAdjustmentValue(adj_value);
            diff = sim_value.subtract(target_value);

            if (!diff.isFiniteNonZero()) {
                if (diff.isZero()) {
                    best_value = adj_value;
                    best_adj = sim_value;
                    break;
                }
                return null;
            }

            // same_sign means the simulation is still short of the target in the increment's
            // direction, so the next step moves forward again.
            boolean same_sign = diff.isNegative() == positive_incr;
            if (same_sign) {
                assert isBetween(orig_adj, target_value, sim_value);
                
                down = false;
            }
            else {
                assert isBeyond(orig_adj, target_value, sim_value);
                
                best_value = adj_value;
                best_adj = sim_value;
                
                up = false;
                down = true;
            }
                
            if (up) {
                // bit_mask counts the doublings; halving shifts it back, so the search ends after
                // a final step of the starting size.
                if ((bit_mask <<= 1) == 0L) {
                    return null;
                }
                
                step = step.multiply(Util.TWO);
            }
            else {
                if ((bit_mask >>>= 1) == 0L) {
                    break;
                }
                
                step = step.multiply(Util.ONE_HALF);
            }
        }
        while (true);
        
        final Money total_incr = best_adj.subtract(orig_adj);
        return new Pair<>(best_value, total_incr);
    }

    /**
     * Used only by assertions: true when v_cur lies from v_start inclusive up to v_end exclusive,
     * in either direction.
     */
    private static boolean isBetween(Money v_start, Money v_end, Money v_cur) {
        if (v_end.isGreater(v_start)) {
            return v_cur.isGreaterEqual(v_start) && v_cur.isLess(v_end);
        }
        else if (v_end.isLess(v_start)) {
            return v_cur.isLessEqual(v_start) && v_cur.isGreater(v_end);
        }
        else {
            return false;
        }
    }
    
    /**
     * Used only by assertions: true when v_cur lies past v_end as seen from v_start.
     */
    private static boolean isBeyond(Money v_start, Money v_end, Money v_cur) {
        if (v_end.isGreater(v_start)) {
            return v_cur.isGreater(v_end);
        }
        else if (v_end.isLess(v_start)) {
            return v_cur.isLess(v_end);
        }
        else {
            return false;
        }
    }
    
    /**
     * Rounds to nearest under the document's rules, independent of the subtotal type's rounding
     * rule.
     */
    private static Money round(DocumentCalculation doc_calc, Money money) {
        return doc_calc.roundValue(money, RoundingRule.RoundToNearest);
    }
    
    /**
     * Per-item working state for one adjustment; the final fields are fixed at construction, the
     * others are filled in as the adjustment proceeds.
     */
    private final class ItemData {
        final ItemSubtotal subtotal;
        final Money base;
        final Decimal64 setArtQty;
        final boolean ignorable;

        /**
         * Set from the item's prepareAdjustSubtotal. adjValue1 holds the proportional value, which
         * is also used to undo a failed round, and adjValue2 holds the value found by
         * optimizeAdjustment.
         */
        ItemCondition adjLine;
        Money adjValue1;
        Money adjValue2;
        
        ItemData(ItemSubtotal subtotal) throws ValidationException {
            final ItemCalculation item_calc = subtotal.getCalculation();
            
            this.subtotal = subtotal;
            this.base = getDistributionBase(subtotal);
            this.setArtQty = getSetArticleQuantity(item_calc, ValueKind.SubtotalBase);
            // Only a zero-base item can be ignorable, and only when no condition affecting the
            // subtotal is relevant.
            this.ignorable = this.base.isZero() && isItemCalculationIgnorable(item_calc, subtotal);
        }
        
        boolean isIgnorable() {
            return this.ignorable;
        }
    }
}
