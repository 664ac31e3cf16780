/*
 * Represents the changes of one item, applied to an IItemCalculation within a session.
 */
package egr.eai.basket.pricing;

import egr.eai.fw.ISession;

public interface IItemCalculationChanges extends ICalculationChanges {
  void apply(final ISession session, final IItemCalculation calculation);
}
