/*
 * Records a manual condition added to an item calculation so that it can be replayed on a
 * calculation later. Replaying resolves the line key, asks the calculation to add the named manual
 * condition on that line, and then sets the manual condition data. Data is set only when the
 * returned key is the same object as the requested one; otherwise the outcome is logged and the
 * change is dropped.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class AddedManualCondition extends ConditionChange {
   AddedManualCondition(ItemCondition condition) {
      super(condition);
   }

   /**
    * Rebuilds the change from an addedManualCondition element through the base class.
    */
   AddedManualCondition(XMLStreamReader XMLStreamReader) throws XMLStreamException, XMLSchemaException {
      super(XMLStreamReader);
   }

   @Override
   void apply(ILogger log, IItemCalculation calc) {
      LineKey lineKey = getLineKey(log, calc);
      if (lineKey == null)
         return; // Error already reported.

      final String name = getConditionTypeName();

      try {
         LineKey lk = calc.addManualCondition(name, lineKey);

         if (lk == null) {
            log.debug("cannot add condition %s (line %s) (already there?)", name, lineKey);
            return;
         }

         // This compares references, so an equal but distinct key object also counts as a mismatch
         // and the condition data is not set.
         if (lk != lineKey) {
            log.debug("added condition %s has different line key (%s) than specified (%s)", name, lk, lineKey);
            return;
         }
      } catch (InvalidUnicodeIdentifierException | NameNotFoundException exc) {
         // This must never happen.
         throw new AssertionError(exc);
      } catch (ArgumentException exc) {
         // Argument errors are logged and the change is skipped instead of the exception being
         // passed on.
         log.errp(exc, "failed to add condition %s (line %s)", name, lineKey);
         return;
      }

      setManualConditionData(log, calc, lineKey);
   }

   @Override
   protected String getElementTag() {
      return "addedManualCondition";
   }
}
