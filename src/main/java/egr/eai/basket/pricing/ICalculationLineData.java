/*
 * Holds the description, amount and money value common to calculation lines and their detail
 * entries.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Value;
import egr.generic.LanguageList;

public interface ICalculationLineData {
  String getDescription(final LanguageList langList);

  Value getAmount();

  Money getValue();
}
