package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.types.Money;
import egr.eai.types.Quantity;

final class SetArticleCondition extends ItemGroupCondition {

   private final SetArticleCalculation m_setArtCalc;

   SetArticleCondition(final SetArticleCalculation setArtCalc,
      final PricingProcedureLine ppLine, final LineKey key) {
      // The superclass only receives the document calculation. The set article calculation is kept
      // here so getCalculation() can return it with its specific type.
      super(setArtCalc.getDocumentCalculation(), ppLine, key);
      m_setArtCalc = setArtCalc;
   }

   //==================================================================================================================
   // implementation/overridden of abstract Calculation methods & functions
   //==================================================================================================================

   /**
    * {@inheritDoc}
    */
   @Override public SetArticleCalculation getCalculation() {
      return m_setArtCalc;
   }

   //==================================================================================================================
   // other implementation/overridden of protected ItemGroupCondition methods &
   // functions
   //==================================================================================================================

   /**
    * {@inheritDoc}<br>
    * The method override is in place to define the relative quantity value to
    * be <i>invalid</i> in any situation.
    */
   @Override protected AggrCondData computeAggrCondData(final Money totalNetValue)
   throws ItemDataAccessException {
      final AggrCondData data = super.computeAggrCondData(totalNetValue);

      // Whatever the superclass computed for the relative quantity is overwritten. All other
      // aggregated values are kept.
      data.qtyRel = Quantity.INVALID;
      return data;
   }
}
