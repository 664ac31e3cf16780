/*
 * Represents a condition line with its type, group and calculation rule. The calculation rule and
 * the amount each have an editability check, a setter, a reset and a has-manual query. The value
 * has only an editability check and adjustManualConditionValue, which may also throw
 * ValidationException.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Value;
import egr.generic.Flags;

public interface ICondition extends ICalculationLine {
  IConditionType getConditionType();

  IConditionGroup getConditionGroup();

  CalculationRule getCalculationRule();

  /**
   * Redeclared here with the same return types as in ICalculationLineData.
   */
  @Override Value getAmount();

  @Override Money getValue();

  boolean isRemovable();

  boolean isEditable();

  boolean isCalculationRuleEditable();

  void setManualCalculationRule(final CalculationRule calcRule) throws ReadOnlyPropertyException, ArgumentException;

  void resetManualCalculationRule();

  boolean hasManualCalculationRule();

  boolean isAmountEditable();

  void setManualConditionAmount(final Value amount) throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException;

  void resetManualConditionAmount();

  boolean hasManualConditionAmount();

  boolean isValueEditable();

  void adjustManualConditionValue(final Money value) throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException, ValidationException;

  Flags<InactiveFlag> getInactiveFlags();
}
