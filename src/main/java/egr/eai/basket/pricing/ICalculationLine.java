/*
 * Represents one line of a calculation, placed by level, counter and LineKey. It offers navigation
 * to the previous, next and parent lines, each of which may throw IllegalStateException. It also
 * exposes four money stages (incoming, reference, base and outgoing), detail entries in the
 * ICalculationLineData shape, and a ValidationException.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Quantity;

import java.util.List;

public interface ICalculationLine extends ICalculationLineData {
  ICalculation getCalculation();

  IPricingProcedureLine getPricingProcedureLine();

  int getLevel();

  int getCounter();

  LineKey getLineKey();

  ICalculationLine getPreviousLine() throws IllegalStateException;

  ICalculationLine getNextLine() throws IllegalStateException;

  ICalculationLine getParentLine() throws IllegalStateException;

  Money getIncomingValue();

  Money getReferenceValue();

  Money getBaseValue();

  Money getOutgoingValue();

  List<? extends ICalculationLineData> getDetailedData();

  ValidationException getValidationException();

  Quantity getQuantityRelation();
}
