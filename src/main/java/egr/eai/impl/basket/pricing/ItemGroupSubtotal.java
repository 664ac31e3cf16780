/*
 * Subtotal row for an item group, tied to the group's ItemGroupCalculation. Before an adjustment,
 * prepareAdjustSubtotal walks up the parent lines to the adjustment condition's level and refuses
 * if a header condition there already carries a non-zero amount. validateQuantityRelation turns
 * the actual value into a per-unit amount based on the group quantity and sales unit size.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;

final class ItemGroupSubtotal extends AggregateSubtotal {

    private final ItemGroupCalculation m_groupCalc;

    ItemGroupSubtotal(ItemGroupCalculation groupCalc, PricingProcedureLine procLine) {
        super(groupCalc.getDocumentCalculation(), procLine, procLine.getKey());
        m_groupCalc = groupCalc;
    }

    @Override
    public ItemGroupCalculation getCalculation() {
        return m_groupCalc;
    }

    @Override
    protected String getElementTag() {
        throw new AssertionError();
    }

    @Override
    protected boolean isDocumentSubtotal() {
        return false;
    }

    @Override
    protected boolean prepareAdjustSubtotal(TransactionLog txLog) {

        DocumentCalculation docCalc = getDocumentCalculation();

        // The adjustment condition's pricing procedure line gives the level where the upward walk
        // stops.
        String condType = getSubtotalType().getAdjustmentConditionType();
        PricingProcedureLine procCond = getPricingProcedure().getConditionLines().get(condType);
        int condTargetLevel = procCond.getLevelNumber();

        // Adjustment is not possible if a parent header condition, up to the level of the
        // adjustment condition, has valid data with a non-zero amount.

        CalculationLine parent = this;
        // Each step moves to the next parent; the walk ends at the root or once a parent at or
        // above the target level has been checked.
        while ((parent = parent.getParentLine()) != null) {

            ConditionType parentCondType = parent.getPricingProcedureLine().getConditionType();

            if (parentCondType != null && parentCondType.isHeaderCondition()) {
                DocumentCondition docCond = (DocumentCondition) docCalc._getLine(parent.getLineKey());

                ConditionGroup condGroup = docCond.getConditionGroup();

                // A header group with valid data and a finite non-zero amount blocks the
                // adjustment.
                if (condGroup.hasValidData() && condGroup.getConditionAmount().isFiniteNonZero()) {
                    return false;
                }
            }

            if (parent.getLevel() <= condTargetLevel) {
                break;
            }
        }

        return true;
    }

    @Override
    protected void validateQuantityRelation(Money amount, SubtotalType subtType, Money actualValue) {

        ItemGroupCalculation groupCalc = getCalculation();

        final Decimal64 procGroupQty = groupCalc.getQuantity();

        // Only a normal group quantity is used; zero, NaN or infinite quantities leave the amount
        // unchanged.
        if (procGroupQty.isNormal()) {

            Quantity salesUnitSize = groupCalc.getSalesUnitSize();

            if (!salesUnitSize.isInvalid()) {
                // Example: actual value 12 with group quantity 4 gives 3 per unit before rounding;
                // the amount and relation are stored only when the rounded result is finite and
                // non-zero.
                amount = round(subtType, actualValue.divide(procGroupQty));

                if (amount.isFiniteNonZero()) {
                    setAmount(amount);
                    setQuantityRelation(salesUnitSize);
                }
            }
        }
    }
}
