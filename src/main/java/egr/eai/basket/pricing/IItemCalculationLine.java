/*
 * Represents a line of an item calculation, narrowing the owner, previous and next line to item
 * types; getParentLine is not narrowed.
 */
package egr.eai.basket.pricing;

public interface IItemCalculationLine extends ICalculationLine {
  @Override IItemCalculation getCalculation();

  @Override IItemCalculationLine getPreviousLine() throws IllegalStateException;

  @Override IItemCalculationLine getNextLine() throws IllegalStateException;
}
