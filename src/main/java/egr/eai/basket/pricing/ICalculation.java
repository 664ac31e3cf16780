/*
 * Sets out the contract shared by calculations at every level. It covers identity (document,
 * pricing procedure, currency and level), line lookup, manual condition editing, quantities and
 * price info. Lines can be looked up by LineKey, by pricing procedure line, by condition counter
 * or by access-key tag. Single-result lookups are paired with list variants, and most accessors
 * may throw InconsistentStateException. Subinterfaces redeclare several of these methods with
 * narrower throws clauses.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface ICalculation {
  IDocumentCalculation getDocumentCalculation();

  IPricingProcedure getPricingProcedure();

  Currency getDocumentCurrency();

  CalculationLevel getCalculationLevel();

  Iterator<? extends ICalculationLine> getLineIterator() throws InconsistentStateException;

  ICalculationLine getLine(final LineKey lineKey) throws IllegalArgumentException, InconsistentStateException;

  List<? extends ICalculationLine> getLines(final IPricingProcedureLine prProcLine) throws InconsistentStateException;

  /**
   * getConditionLines is the list form of this counter lookup.
   */
  ICondition getConditionLine(final String counter) throws InvalidUnicodeIdentifierException, InconsistentStateException;

  List<? extends ICondition> getConditionLines(final String counter) throws InvalidUnicodeIdentifierException, InconsistentStateException;

  ICalculationLine getLineByTag(final String accessKey) throws InconsistentStateException;

  List<? extends ICalculationLine> getLinesByTag(final String accessKey) throws InconsistentStateException;

  List<IConditionType> getAddableConditionTypes();

  /**
   * Returns a LineKey for the added condition. Like removeCondition, it declares
   * ReadOnlyException, which IDocumentCalculation and IItemCalculation drop.
   */
  LineKey addManualCondition(final String condType, final LineKey insertAfter) throws InvalidUnicodeIdentifierException, ArgumentException, NameNotFoundException, ReadOnlyException;

  boolean removeCondition(final LineKey lineKey) throws IllegalArgumentException, ArgumentException, ReadOnlyException;

  Decimal64 getQuantity();

  Quantity getSalesUnitSize();

  /**
   * This bulk form takes a collection of selectors and returns one IPriceInfo. The other overload
   * takes a single selector and returns a PriceInfoElement. Both take the quantity as an Optional,
   * which may be empty.
   */
  IPriceInfo getPriceInfo(final boolean withValuesForZeroComp, final Optional<Decimal64> quantity, final Collection<PriceInfoSelector> selectors) throws InconsistentStateException;

  PriceInfoElement getPriceInfo(final Optional<Decimal64> quantity, final PriceInfoSelector selector) throws InconsistentStateException;
}
