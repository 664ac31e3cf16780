/*
 * Describes a calculation made of item calculations, which can be listed together or looked up one
 * at a time by UUID.
 */
package egr.eai.basket.pricing;

import java.util.Collection;
import java.util.UUID;

public interface IAggregateCalculation extends ICalculation {
  Collection<? extends IItemCalculation> getItemCalculations();

  IItemCalculation getItemCalculation(final UUID itemId);
}
