/*
 * Removes one item condition when a recorded change is applied to an item calculation. The line
 * key comes from the base class, and the line it names is removed only if it is an item condition
 * that is not a header condition and whose type allows deletion. Each rejection is logged at info
 * level and ends the call quietly. Both constructors leave all parsing and state to the base
 * class.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class RemovedCondition extends ConditionChange {

   RemovedCondition(final PricingProcedureLine ppLine) {
      super(ppLine);
   }

   RemovedCondition(final XMLStreamReader reader)
   throws XMLStreamException, XMLSchemaException {
      super(reader);
   }

   @Override void apply(final ILogger log, final IItemCalculation itemCalc) {
      final LineKey key = getLineKey(log, itemCalc);

      // A null key ends the change with no effect.
      if( key == null )
         return;

      // (4) Try to obtain item line corresponding to line key:
      final Object line = itemCalc.getLine(key);

      // A line that is not an item condition, or a null line, is skipped without logging.
      if( line instanceof IItemCondition ) {
         final IItemCondition cond = (IItemCondition)line;
         final IConditionType condType = cond.getConditionType();

         // (4.1) Filter header conditions at item level:
         if( condType.isHeaderCondition() ) {
            log.info("header condition %s (line %s) cannot be removed "+
               "at item level", getConditionTypeName(), key);
            return;
         }

         // (5) Check whether condition is deletable:
         if( !condType.isConditionDeletable() ) {
            log.info("condition %s (line %s) cannot be removed",
               getConditionTypeName(), key);
            return;
         }

         // (6) Remove condition:
         try {
            itemCalc.removeCondition(key);
         } catch( final ArgumentException ex ) {
            // A failed removal is logged rather than rethrown, so apply never propagates it.
            log.errp("failed to remove condition %s (line %s): %s",
               getConditionTypeName(), key, ex.getMessage());
         }
      }
   }

   /**
    * Implementation of {@link #getElementTag()}.
    * @return "removedCondition".
    */
   @Override protected String getElementTag() { return "removedCondition"; }
}
