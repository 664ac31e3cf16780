/*
 * Represents the top-level calculation of a document. It creates item, set-article and group
 * calculations, each returned in a DispRef. It also gives document-wide access to condition
 * groups, header condition keys, parameters, currency changes, XML writing, change extraction and
 * rounding. Several ICalculation methods are redeclared without InconsistentStateException or
 * ReadOnlyException, so callers holding this type need not catch them.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.INotificationContext;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;

import java.io.IOException;
import java.util.Currency;
import java.util.List;
import java.util.function.Predicate;

public interface IDocumentCalculation extends IAggregateCalculation {
  INotificationContext deferNotifications();

  DispRef<IItemCalculation> newItemCalculation(final IItemCallbacks callbacks);

  DispRef<ISetArticleCalculation> newSetArticleCalculation(final ISetArticleCallbacks callbacks);

  /**
   * Only group creation declares checked exceptions: FeatureNotEnabledException and
   * InconsistentStateException.
   */
  DispRef<IGroupCalculation> newGroupCalculation(final IGroupCallbacks callbacks) throws FeatureNotEnabledException, InconsistentStateException;

  @Override ICalculationLine getLine(final LineKey lineKey) throws IllegalArgumentException;

  @Override LineKey addManualCondition(final String condType, final LineKey insertAfter)
                                                      throws InvalidUnicodeIdentifierException, ArgumentException, NameNotFoundException;

  @Override boolean removeCondition(final LineKey lineKey) throws IllegalArgumentException, ArgumentException;

  @Override Decimal64 getQuantity();

  @Override Quantity getSalesUnitSize();

  Object getAccessMethodParameter(final String parameterName) throws ParameterAccessException;

  IConditionGroup getConditionGroup(final GroupKey groupKey);

  List<LineKey> getHeaderConditionLineKeys();

  void setCurrency(final Currency currency) throws ArgumentException;

  void currencyConversionChanged();

  void write(final IXMLWriter xmlWriter) throws IOException;

  /**
   * The filter is tested against item calculations when collecting the returned changes.
   */
  IDocumentCalculationChanges getCalculationChanges(final Predicate<IItemCalculation> filter);

  /**
   * There are three rounding overloads: a Money value, a Money value with a Money quantity, and a
   * Percentage, each taking a RoundingRule.
   */
  Money roundValue(final Money value, final RoundingRule rounding);

  Money roundValue(final Money value, final Money quantity, final RoundingRule rounding);

  Percentage roundValue(final Percentage percentage, final RoundingRule rounding);
}
