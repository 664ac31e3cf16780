package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.LineKey;

/**
 * Abstract representation of a break line of an aggregate calculation.
 */
abstract class AggregateBreakLine extends AggregateCalculationLine {
   /**
    * Initializes a newly created AggregateBreakLine object with the
    * specified parent calculation, pricing procedure line and level
    * line key.
    * @param calc
    *        Calculation object.
    * @param pline
    *        Pricing procedure line of this line.
    * @param lineKey
    *        Level line key.
    */
   AggregateBreakLine(DocumentCalculation calc, PricingProcedureLine pline, LineKey lineKey) {
      super(calc, pline, lineKey);
   }

   /**
    * This sets none of amount, value or quantity relation, so they keep the state doInvalidate
    * left them in.
    */
   @Override
   protected void doValidate() {
      // Break lines have nothing to compute.
   }
}
