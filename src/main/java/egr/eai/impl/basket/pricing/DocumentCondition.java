/*
 * Document-level aggregate condition line. When its condition type is a header condition,
 * initialization registers a ConditionGroup with the DocumentCalculation and disposal unregisters
 * it. The editing, manual-value and query methods delegate to that group and treat a missing group
 * as read-only. The group also feeds the calculation: its value may replace the aggregated value,
 * its amount becomes the line amount after validation, and removal invalidates its item
 * conditions. DocumentSubtotal combines the results of prepareAdjustDocumentSubtotal when it
 * prepares a subtotal adjustment.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.generic.Flags;
import egr.generic.Pair;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;

final class DocumentCondition extends AggregateCondition {

    /**
     * Set in doInitialize only for header condition types and null otherwise. Every accessor
     * treats null as a non-header condition: queries give false or Invalid, resets do nothing and
     * setters throw ReadOnlyPropertyException.
     */
    private ConditionGroup m_hdrCondGroup;

    
    DocumentCondition (DocumentCalculation calculation, PricingProcedureLine pl, LineKey key) {
        super(calculation, pl, key);
    }

 
    @Override
    public DocumentCalculation getCalculation () {
        return getDocumentCalculation();
    }

    @Override
    public ConditionGroup getConditionGroup () {
        return m_hdrCondGroup;
    }

    public CalculationRule getCalculationRule () {
        return m_hdrCondGroup != null ? m_hdrCondGroup.getCalculationRule()
                                      : CalculationRule.Invalid;
    }

    /**
     * Removable only when the type is a header condition whose conditions may be deleted. The
     * assertion requires such lines never to have been inserted automatically.
     */
    public boolean isRemovable () {
        final PricingProcedureLine pl = getPricingProcedureLine();
        final ConditionType ctype = pl.getConditionType();
        final boolean removable = ctype.isHeaderCondition() && ctype.isConditionDeletable();
        assert !removable || pl.getInsertMode() != LineInsertMode.Auto;
        return removable;
    }

    public boolean isEditable () {
        return m_hdrCondGroup != null ? m_hdrCondGroup.isEditable() : false;
    }

    public boolean isCalculationRuleEditable () {
        return m_hdrCondGroup != null && m_hdrCondGroup.isCalculationRuleEditable();
    }

    public void setManualCalculationRule (CalculationRule calcRule)
    throws ReadOnlyPropertyException, ArgumentException {
        if (m_hdrCondGroup == null) throw new ReadOnlyPropertyException("not a header condition");
        m_hdrCondGroup.setManualCalculationRule(calcRule);
    }

    public void resetManualCalculationRule () {
        if (m_hdrCondGroup != null) m_hdrCondGroup.resetManualCalculationRule();
    }

    public boolean hasManualCalculationRule () {
        return m_hdrCondGroup != null && m_hdrCondGroup.hasManualCalculationRule();
    }

    public boolean isAmountEditable () {
        return m_hdrCondGroup != null && m_hdrCondGroup.isAmountEditable();
    }

    public void setManualConditionAmount (Value amount)
    throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException {
        if (m_hdrCondGroup == null) throw new ReadOnlyPropertyException("not a header condition");
        m_hdrCondGroup.setManualConditionAmount(amount);
    }

    public void resetManualConditionAmount () {
        if (m_hdrCondGroup != null) m_hdrCondGroup.resetManualConditionAmount();
    }

    public boolean hasManualConditionAmount () {
        return m_hdrCondGroup != null && m_hdrCondGroup.hasManualConditionAmount();
    }

    public boolean isValueEditable () {
        return m_hdrCondGroup != null && m_hdrCondGroup.isValueEditable();
    }

    public void adjustManualConditionValue (Money value)
    throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException,
    ValidationException {
        if (m_hdrCondGroup == null) throw new ReadOnlyPropertyException("not a header condition");
        m_hdrCondGroup.adjustManualConditionValue(value);
    }

    /**
     * Only a header condition whose group lacks valid data is flagged NoData. Non-header
     * conditions, and groups with valid data, report no flags.
     */
    public Flags<InactiveFlag> getInactiveFlags () {
        if (m_hdrCondGroup != null && !m_hdrCondGroup.hasValidData()) {
            return InactiveFlag.NoData.flags();
        }

        return Flags.empty();
    }

    @Override
    protected void doInitialize () {
        // The base initialization runs first; the group is requested from the document calculation
        // only afterwards.
        super.doInitialize();

        if (getConditionType().isHeaderCondition()) {
            m_hdrCondGroup = getCalculation().headerConditionAdded(this);
        }
    }

    @Override
    protected String getElementTag () { return "docCondition"; }

    @Override
    protected ConditionGroup getHeaderConditionGroup () { return m_hdrCondGroup; }

    @Override
    void dispose () {
        // The try/finally keeps the base disposal running even if unregistering the group from the
        // document calculation throws.
        try {
            if (m_hdrCondGroup != null) getCalculation().headerConditionRemoved(m_hdrCondGroup);
        } finally {
            super.dispose();
        }
    }

    @Override
    void aboutToBeRemoved () {
        // Each item condition collected in the group is invalidated before removal. The assertion
        // expects the group to hold exactly one item condition per item calculation of the
        // document.
        if (m_hdrCondGroup != null) {
            final DocumentCalculation dcalc = getDocumentCalculation();
            final Set<ItemCondition> icalcs = m_hdrCondGroup.getConditions();
            assert dcalc.getItemCalculations().size() == icalcs.size();

            for (ItemCondition ic : icalcs) { ic.invalidate(); }
        }

        super.aboutToBeRemoved();
    }

    boolean prepareAdjustDocumentSubtotal (TransactionLog log, PricingProcedureLine adjPl,
                                           int adjLvl) {
        // Returns true when there is no header group, when the group's own preparation succeeds,
        // or when this line's level is below adjLvl. For example, level 20 with adjLvl 30 gives
        // true even if the group preparation returns false. Because || evaluates left to right,
        // the group is always called when it exists, and the level test only matters when it
        // returns false.
        if (m_hdrCondGroup == null) return true;
        final LineKey ourKey = getLineKey();
        return m_hdrCondGroup.prepareAdjustDocumentSubtotal(log, adjPl, ourKey)
               || ourKey.getLevel() < adjLvl;
    }

    @Override
    protected Pair<Money, SortedMap<Percentage, DetailedData>> computeValue ()
    throws ValidationException {
        // use condition group value as main value if using it is enabled, and
        // don't need any details
        if (getConditionType().isUseOfHeaderConditionGroupValueEnabled() && !needDetailedData()) {
            // The group value is used as is, with no detail map (null second element).
            return new Pair<>(m_hdrCondGroup.getGroupValue(), null);
        }

        return super.computeValue();
    }

    /**
     * The lines and value arguments are ignored here; a header condition takes its amount from its
     * group, while a non-header condition's amount is left untouched by this method.
     */
    @Override
    protected void postValidate (List<? extends ICalculationLineData> lines, Money value)
    throws ValidationException {
        // take the amount from the header condition group
        if (m_hdrCondGroup != null) setAmount(m_hdrCondGroup.getConditionAmount());
    }

    @Override
    protected Money roundAggregatedConditionValue (Money value) {
        final ConditionType ctype = getConditionType();
        // Rounding-condition types must never reach this path.
        assert !ctype.isRoundingCondition();

        // Header conditions whose group value is rounded are rounded to nearest by the document
        // calculation; every other case uses the base rounding.
        if (ctype.isHeaderCondition() && ctype.isGroupValueRounded()) {
            final DocumentCalculation dcalc = getDocumentCalculation();
            return dcalc.roundValue(value, RoundingRule.RoundToNearest);
        }

        return super.roundAggregatedConditionValue(value);
    }

}
