/*
 * Base for calculations above item level that belong to a document calculation. It narrows the
 * generic line lookup and navigation methods so they return aggregate line types, and it exposes
 * the item calculations it covers. Subclasses supply the line storage and ordering.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.IAggregateCalculation;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;

import java.util.Collection;

/**
 * Abstract representation of an aggregate level calculation.
 */
abstract class AggregateCalculation extends Calculation implements IAggregateCalculation {
   /**
    * Initializes a newly created AggregateCalculation object with the
    * specified parent calculation and level.
    * @param calc
    *        Calculation object.
    * @param level
    *        Calculation level.
    */
   AggregateCalculation(DocumentCalculation calc, CalculationLevel level) {
      super(calc, level);
   }

   @Override
   abstract AggregateCalculationLine _getLine(LineKey lineKey) throws IllegalArgumentException;

   public abstract Collection<ItemCalculation> getItemCalculations();

   @Override
   abstract AggregateCalculationLine getPreviousLine(LineKey lineKey) throws IllegalArgumentException, IllegalStateException;

   @Override
   abstract AggregateCalculationLine getNextLine(LineKey lineKey) throws IllegalArgumentException, IllegalStateException;

   @Override
   abstract AggregateCalculationLine getFirstLineOnLevel(int levelNumber);

   @Override
   abstract AggregateCalculationLine getLastLineOnLevel(int levelNumber);

   @Override
   abstract Iterable<AggregateCalculationLine> getLineRangeIterable(LevelRange range);

   /**
    * Hook used by aggregate lines when reading a set-article quantity; returning true makes them
    * use a quantity of one. The default keeps the item's own quantity.
    */
   boolean ignoreSetArticleQuantity(ItemCalculation icalc) throws ItemDataAccessException {
      return false;
   }
}
