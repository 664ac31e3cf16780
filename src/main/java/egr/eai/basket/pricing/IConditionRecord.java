/*
 * Represents a condition record as returned by an access method. It carries an access key and
 * validity dates, plus descriptions and error messages both as raw maps and resolved for a
 * LanguageList. It also holds a calculation rule, an amount, a quantity relation, bounds, and a
 * scale of value pairs with its base and scale types.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public interface IConditionRecord {
  /**
   * These interface constants are implicitly public static final; year 0 is a valid ISO LocalDate
   * year.
   */
  LocalDate MIN_DATE = LocalDate.of(0, 1, 1);
  LocalDate MAX_DATE = LocalDate.of(9999, 12, 31);

  String getAccessKey();

  LocalDate getValidFrom();

  LocalDate getValidTo();

  String getDescription(final LanguageList langList);

  Map<String, String> getDescription();

  String getErrorMessage(final LanguageList langList);

  Map<String, String> getErrorMessage();

  boolean hasErrorMessage();

  CalculationRule getCalculationRule();

  Value getAmount();

  Quantity getQuantityRelation();

  Value getLowerBound();

  Value getUpperBound();

  ScaleBaseType getScaleBaseType();

  ScaleType getScaleType();

  List<Pair<? extends Value, Value>> getScale();
}
