/*
 * Represents the calculation of one item, identified by UUID. It carries quantity, sales-unit
 * size, weights and volume, plus per-level inactivity, a set-article identifier, discountability
 * and access-method parameters. Line access is narrowed to IItemCalculationLine, and the line and
 * condition methods drop InconsistentStateException and ReadOnlyException. It also reports
 * inconsistencies with reasons, extracts its changes, resets manual condition data and yields a
 * Digest.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public interface IItemCalculation extends ICalculation {
  void invalidate();

  UUID getIdentifier();

  @Override Decimal64 getQuantity();

  @Override Quantity getSalesUnitSize();

  Quantity getSalesUnitGrossWeight();

  Quantity getSalesUnitNetWeight();

  Quantity getSalesUnitVolume();

  /**
   * This method and getSetArticleIdentifier may both throw ItemDataAccessException.
   */
  boolean isInactiveItem(final CalculationLevel level) throws ItemDataAccessException;

  UUID getSetArticleIdentifier() throws ItemDataAccessException;

  boolean isDiscountable();

  Object getAccessMethodParameter(final String parameterName) throws ParameterAccessException;

  @Override Iterator<? extends IItemCalculationLine> getLineIterator();

  @Override IItemCalculationLine getLine(final LineKey lineKey) throws IllegalArgumentException;

  @Override LineKey addManualCondition(final String condType, final LineKey insertAfter)
                                                      throws InvalidUnicodeIdentifierException, ArgumentException, NameNotFoundException;

  @Override boolean removeCondition(final LineKey lineKey) throws IllegalArgumentException, ArgumentException;

  boolean hasInconsistency();

  List<String> getInconsistencyReason();

  IItemCalculationChanges getCalculationChanges();

  /**
   * The EnumSet of ConditionClass is passed as a filter.
   */
  void resetManualConditionData(final EnumSet<ConditionClass> condClassFilter);

  Digest getDigest();
}
