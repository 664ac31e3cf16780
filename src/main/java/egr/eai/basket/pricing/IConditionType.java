/*
 * Describes a condition type as read by the calculation. It covers the name and localized display
 * name, access method, class and sign, and the calculation and rounding rules. It also covers
 * group, header and composite behaviour, edit permissions, deletability, scale base settings,
 * currency conversion deferral and adjustment mode.
 */
package egr.eai.basket.pricing;

import egr.eai.types.UnitOfMeasure;
import egr.generic.Flags;
import egr.generic.LanguageList;

public interface IConditionType {
  String getName();

  String getDisplayName(final LanguageList langList);

  IAccessMethod getAccessMethod();

  boolean isMultiResult();

  ConditionClass getConditionClass();

  ConditionSign getConditionSign();

  CalculationRule getCalculationRule();

  /**
   * Returns the permitted rules as a Flags set, alongside the single rule from getCalculationRule.
   */
  Flags<CalculationRule> getAllowedCalculationRules();

  RoundingRule getRoundingRule();

  CalculationLevel getRoundingLevel();

  CompositeConditionMode getCompositeConditionMode();

  boolean isGroupCondition();

  RndDiffCompMode getRoundingDifferenceCompensationMode();

  ConditionEditMode getEditMode();

  boolean isHeaderCondition();

  boolean isUseOfHeaderConditionDocumentBaseEnabled();

  boolean isUseOfHeaderConditionGroupValueEnabled();

  boolean isAmountEditable();

  boolean isQuantityRelationEditable();

  boolean isValueEditable();

  boolean isCalculationRuleEditable();

  boolean isCalculationRuleImmutable();

  boolean isConditionDeletable();

  ScaleBaseType getScaleBaseType();

  UnitOfMeasure getScaleBaseQuantityUnit();

  boolean isDeferredCurrencyConversionEnabled();

  AdjustmentMode getAdjustmentMode();
}
