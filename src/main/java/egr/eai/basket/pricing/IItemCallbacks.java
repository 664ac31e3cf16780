/*
 * Defines the host hooks passed to IDocumentCalculation.newItemCalculation, mirroring many
 * IItemCalculation getters. Condition records and inactivity are requested by access-method name
 * as a String. notifyCalculationChanged is the only method returning nothing. isInactiveItem and
 * getSetArticleIdentifier may throw ItemDataAccessException.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;

import java.util.List;
import java.util.UUID;

public interface IItemCallbacks {
  UUID getItemIdentifier();

  Decimal64 getQuantity();

  Quantity getSalesUnitSize();

  Quantity getSalesUnitGrossWeight();

  Quantity getSalesUnitNetWeight();

  Quantity getSalesUnitVolume();

  List<? extends IConditionRecord> fetchConditionRecords(final String accessMethod, final LanguageList langList);

  boolean isInactiveItem(final String accessMethod, final CalculationLevel hdrQuotLvl) throws ItemDataAccessException;

  UUID getSetArticleIdentifier() throws ItemDataAccessException;

  boolean isDiscountable();

  void notifyCalculationChanged();

  Object getAccessMethodParameter(final String parameterName) throws ParameterAccessException;
}
