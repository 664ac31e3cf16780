/*
 * Subtotal line at document level. It skips quantity-relation checks, and when a subtotal is
 * adjusted it asks every document condition along its inverse calculation chain to prepare,
 * succeeding only if all of them do.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.types.Money;

final class DocumentSubtotal extends AggregateSubtotal {

    DocumentSubtotal (DocumentCalculation calc, PricingProcedureLine pl) {
        super(calc, pl, pl.getKey());
    }

    
    @Override
    public DocumentCalculation getCalculation () {
        return getDocumentCalculation();
    }

    
    @Override
    protected String getElementTag () { return "docSubtotal"; }

    @Override
    protected boolean isDocumentSubtotal () { return true; }

    @Override
    protected void validateQuantityRelation (Money value, SubtotalType type, Money quantity) {
        // no checks on document level
    }

    @Override
    protected boolean prepareAdjustSubtotal (TransactionLog log) {
        final PricingProcedureLine subPl = getPricingProcedureLine();

        final String adjCondTypeId = getSubtotalType().getAdjustmentConditionType();
        // The adjustment level is the level number of the pricing procedure's condition line
        // registered for the subtotal type's adjustment condition type.
        final int adjLevel = getPricingProcedure().getConditionLines()
                                                  .get(adjCondTypeId)
                             .getLevelNumber();

        boolean caid = true;

        for (CalculationLine calc = getFirstInverseCalculationLine();
             calc != null; calc = calc.getParentLine()) {
            if ((calc instanceof DocumentCondition)) {
                final DocumentCondition docCond = (DocumentCondition) calc;
                // Because &= does not short-circuit, every document condition on the chain is
                // still prepared after one has returned false. The result is true only if all
                // returned true.
                caid &= docCond.prepareAdjustDocumentSubtotal(log, subPl, adjLevel);
            }
        }

        return caid;
    }

}
