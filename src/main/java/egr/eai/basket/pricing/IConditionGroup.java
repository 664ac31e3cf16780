/*
 * Represents a condition group keyed by a GroupKey. It holds its conditions alongside the
 * condition type and record, plus scale base, condition base, amount, group and condition values,
 * and a quantity relation. The rule, the amount and the quantity relation each have a check, a
 * setter, a reset and a has-manual query. The value has only a check and an adjust method.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Value;

import java.util.Collection;

public interface IConditionGroup {
  GroupKey getGroupKey();

  IConditionType getConditionType();

  IConditionRecord getConditionRecord();

  Collection<? extends ICondition> getConditions();

  ScaleBaseType getScaleBaseType();

  /**
   * This method and getConditionBase both declare OperationNotSupportedException.
   */
  Value getScaleBase() throws OperationNotSupportedException;

  Money getConditionBase() throws OperationNotSupportedException;

  Value getConditionAmount();

  Money getGroupValue();

  Money getConditionValue();

  Quantity getQuantityRelation();

  boolean isEditable();

  boolean isCalculationRuleEditable();

  void setManualCalculationRule(CalculationRule calcRule) throws ReadOnlyPropertyException, ArgumentException;

  void resetManualCalculationRule();

  boolean hasManualCalculationRule();

  boolean isAmountEditable();

  /**
   * Unlike the ICondition setter, this one declares no ArgumentOutOfRangeException.
   */
  void setManualConditionAmount(Value amount) throws ReadOnlyPropertyException, ArgumentException;

  void resetManualConditionAmount();

  boolean hasManualConditionAmount();

  boolean isValueEditable();

  void adjustManualConditionValue(Money value) throws ReadOnlyPropertyException, ArgumentException, ValidationException;

  boolean isQuantityRelationEditable();

  void setManualQuantityRelation(Quantity quantityRelation) throws ReadOnlyPropertyException;

  void resetManualQuantityRelation();

  boolean hasManualQuantityRelation();

  ValidationException getValidationException();
}
