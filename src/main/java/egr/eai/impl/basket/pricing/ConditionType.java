/*
 * Holds one pricing condition type and the rules that decide how its amounts are picked, rounded
 * and reset. The constructor fills in defaults for rounding level and rounding difference
 * compensation and precomputes two rounding booleans; the helper methods return modified copies
 * instead of changing fields. selectConditionAmount and selectValue choose between a manually
 * entered value and a condition record value according to the edit mode. validate checks the
 * combination of attributes and returns the first violated rule as text. read parses a condType
 * element, migrates older format versions, validates the result and registers it with the reader,
 * and write emits the matching element.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.CompositeConditionMode;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.ConditionEditMode;
import egr.eai.basket.pricing.ConditionSign;
import egr.eai.basket.pricing.ConditionTypeFlag;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.RndDiffCompMode;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ScaleBaseType;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class ConditionType implements IConditionType
  {
  private final         String          m_name;
  private final         TrStrSet        m_displName;
  /**
   * Null when the type has no access method; read, validate and write all treat null as "none".
   */
  private final         AccessMethod    m_accessMethod;
  private final         ConditionClass  m_condClass;
  private final         ConditionSign   m_condSign;
  private final         CalculationRule m_calcRule;
  private final         Flags<CalculationRule>         m_allowedCalcRules;
  private final         RoundingRule    m_rndRule;
  private final         CalculationLevel m_rndLevel;
  /**
   * Never null after construction, since the constructor derives it when none is given.
   */
  private final         RndDiffCompMode m_rndDiffComp;
  private final         ConditionEditMode           m_editMode;
  private final         Flags<ConditionTypeFlag>    m_flags;
  private final         ScaleBaseType   m_scaleBaseType;
  private final         UnitOfMeasure   m_scaleBaseQtyUnit;
  private final         AdjustmentMode  m_adjMode;
  /**
   * Derived once in the constructor from the final rounding level and rule, so callers need not
   * repeat the level checks.
   */
  private final         boolean         m_itemCondValueRounded;
  private final         boolean         m_groupValueRounded;

/**
 * The parameters reuse the field names, so the two null defaults are written back into the
 * parameters before the fields are set. The rounding level is defaulted first because the
 * compensation default reads it. Example: a Tax condition with rule Percent and no level gets
 * Aggregate; any other class or rule gets Item.
 */
ConditionType (String m_name, TrStrSet m_displName, AccessMethod m_accessMethod, ConditionClass m_condClass, ConditionSign m_condSign, CalculationRule m_calcRule, Flags<CalculationRule> m_allowedCalcRules, RoundingRule m_rndRule, CalculationLevel m_rndLevel, RndDiffCompMode m_rndDiffComp, ConditionEditMode m_editMode, Flags<ConditionTypeFlag> m_flags, ScaleBaseType m_scaleBaseType, UnitOfMeasure m_scaleBaseQtyUnit, AdjustmentMode m_adjMode)
  {
  assert Strings.gIsUnicodeIdentifier (m_name);
  assert m_displName != null;
  assert m_condClass != null;
  assert m_condSign != null;
  assert m_calcRule != null && m_calcRule != CalculationRule.Invalid;
  assert m_allowedCalcRules != null && !m_allowedCalcRules.test (CalculationRule.Invalid) && m_allowedCalcRules.test (m_calcRule);
  assert m_rndRule != null;
  assert m_editMode != null;
  assert m_flags != null;
  assert m_scaleBaseType != null;
  assert m_scaleBaseQtyUnit != null;
  assert m_adjMode != null;

  if (m_rndLevel == null)
    m_rndLevel = m_condClass == ConditionClass.Tax && m_calcRule == CalculationRule.Percent ? CalculationLevel.Aggregate : CalculationLevel.Item;

  // The default compensation is LargestValue only for a group condition rounded per item with a
  // rounding rule and a monetary-based calculation rule.
  // Otherwise it is None, which keeps the default consistent with the compensation rules in
  // validate.
  if (m_rndDiffComp == null)
    m_rndDiffComp = m_flags.test (ConditionTypeFlag.GroupCondition) && m_rndLevel == CalculationLevel.Item && m_rndRule != RoundingRule.NoRounding && m_allowedCalcRules.test (CalculationRule.WITH_MONETARY_BASE) ? RndDiffCompMode.LargestValue : RndDiffCompMode.None;

  this.m_name                  = m_name;
  this.m_displName             = m_displName;
  this.m_accessMethod          = m_accessMethod;
  this.m_condClass             = m_condClass;
  this.m_condSign              = m_condSign;
  this.m_calcRule              = m_calcRule;
  this.m_allowedCalcRules      = m_allowedCalcRules;
  this.m_rndRule               = m_rndRule;
  this.m_rndLevel              = m_rndLevel;
  this.m_rndDiffComp           = m_rndDiffComp;
  this.m_editMode              = m_editMode;
  this.m_flags                 = m_flags;
  this.m_scaleBaseType         = m_scaleBaseType;
  this.m_scaleBaseQtyUnit      = m_scaleBaseQtyUnit;
  this.m_adjMode               = m_adjMode;
  // True only for level Item with a real rounding rule; for example, level Aggregate with rounding
  // gives false here and in the next flag.
  this.m_itemCondValueRounded  = m_rndLevel == CalculationLevel.Item && m_rndRule != RoundingRule.NoRounding;
  // Also true for level ConditionGroup, so group values are rounded whenever item values are, and
  // also when rounding happens per condition group.
  this.m_groupValueRounded     = (m_rndLevel == CalculationLevel.Item || m_rndLevel == CalculationLevel.ConditionGroup) && m_rndRule != RoundingRule.NoRounding;
  }

public String toString()
  {
  return super.toString() + " " + m_name;
  }

public String getName()
  {
  return m_name;
  }

public String getDisplayName (LanguageList languageList)
  {
  return m_displName.get (languageList);
  }

public AccessMethod getAccessMethod()
  {
  return m_accessMethod;
  }

public boolean isMultiResult()
  {
  return m_flags.isSet (ConditionTypeFlag.MultiResult);
  }

public ConditionClass getConditionClass()
  {
  return m_condClass;
  }

public ConditionSign getConditionSign()
  {
  return m_condSign;
  }

public CalculationRule getCalculationRule()
  {
  return m_calcRule;
  }

public Flags<CalculationRule> getAllowedCalculationRules()
  {
  return m_allowedCalcRules;
  }

public RoundingRule getRoundingRule()
  {
  return m_rndRule;
  }

public CalculationLevel getRoundingLevel()
  {
  return m_rndLevel;
  }

public CompositeConditionMode getCompositeConditionMode()
  {
  throw new UnsupportedOperationException();     // not implemented
  }

public boolean isGroupCondition()
  {
  return m_flags.isSet (ConditionTypeFlag.GroupCondition);
  }

public RndDiffCompMode getRoundingDifferenceCompensationMode()
  {
  return m_rndDiffComp;
  }

public ConditionEditMode getEditMode()
  {
  return m_editMode;
  }

public boolean isHeaderCondition()
  {
  return m_flags.isSet (ConditionTypeFlag.HeaderCondition);
  }

public boolean isUseOfHeaderConditionDocumentBaseEnabled()
  {
  return m_flags.isSet (ConditionTypeFlag.HeaderCondBase);
  }

public boolean isUseOfHeaderConditionGroupValueEnabled()
  {
  return m_flags.isSet (ConditionTypeFlag.HeaderGroupValue);
  }

public boolean isAmountEditable()
  {
  return m_flags.isSet (ConditionTypeFlag.AmountEditable);
  }

public boolean isQuantityRelationEditable()
  {
  return m_flags.isSet (ConditionTypeFlag.QtyRelEditable);
  }

public boolean isValueEditable()
  {
  return m_flags.isSet (ConditionTypeFlag.ValueEditable);
  }

public boolean isCalculationRuleEditable()
  {
  return m_flags.isSet (ConditionTypeFlag.CalcRuleEditable);
  }

public boolean isCalculationRuleImmutable()
  {
  // The allowed rules form a bit set, so a power of two means exactly one rule is allowed. Since
  // the constructor requires the current rule to be among them, that single rule is the current
  // one. Example: one bit set gives immutable; two bits set leave a choice.
  return Algorithm.gIsPowerOf2 (m_allowedCalcRules.value());
  }

public boolean isConditionDeletable()
  {
  return m_flags.isSet (ConditionTypeFlag.CondDeletable);
  }

public ScaleBaseType getScaleBaseType()
  {
  return m_scaleBaseType;
  }

public UnitOfMeasure getScaleBaseQuantityUnit()
  {
  return m_scaleBaseQtyUnit;
  }

public boolean isDeferredCurrencyConversionEnabled()
  {
  return m_flags.isSet (ConditionTypeFlag.DeferredCyConv);
  }

public AdjustmentMode getAdjustmentMode()
  {
  return m_adjMode;
  }

/**
 * This is a per-line override. A condition named in the line's set of conditions not to reset is
 * never adjusted on that line, whatever its configured mode. DoNothing skips the lookup.
 */
AdjustmentMode getAdjustmentMode (PricingProcedureLine line)
  {
  AdjustmentMode adjMode = m_adjMode;
  if (adjMode != AdjustmentMode.DoNothing && line.getConditionsNotToResetBySubtotalAdjustment().contains (m_name))
    adjMode = AdjustmentMode.DoNothing;
  return adjMode;
  }

/**
 * Returns this when the mode is already Never, otherwise a copy that differs only in edit mode.
 * Rounding level and compensation are passed through as stored, so the constructor's defaults are
 * not recomputed.
 */
ConditionType resetEditability()
  {
  if (m_editMode == ConditionEditMode.Never)
    return this;
  else
    return new ConditionType (m_name, m_displName, m_accessMethod, m_condClass, m_condSign, m_calcRule, m_allowedCalcRules, m_rndRule, m_rndLevel, m_rndDiffComp, ConditionEditMode.Never, m_flags, m_scaleBaseType, m_scaleBaseQtyUnit, m_adjMode);
  }

/**
 * Returns this if MultiResult is already set. Otherwise a new instance gets the flag set with
 * MultiResult added, and all other attributes, including the edit mode, carry over unchanged.
 */
ConditionType setMultiResult()
  {
  Flags<ConditionTypeFlag> flags = m_flags;
  if (flags.test (ConditionTypeFlag.MultiResult))
    return this;
  else
    {
    flags = flags.set (ConditionTypeFlag.MultiResult);
    return new ConditionType (m_name, m_displName, m_accessMethod, m_condClass, m_condSign, m_calcRule, m_allowedCalcRules, m_rndRule, m_rndLevel, m_rndDiffComp, m_editMode, flags, m_scaleBaseType, m_scaleBaseQtyUnit, m_adjMode);
    }
  }

/**
 * With no condition record, only the manual amount can be chosen. With a record, its amount is
 * checked first, so an unusable record amount throws before the edit mode is consulted.
 */
Value selectConditionAmount (Value manualAmount, IConditionRecord condRec, ValueKind kind) throws InvalidValueException
  {
  Value recAmount = condRec != null ? getConditionRecordAmount (condRec, kind) : null;
  return selectValue (manualAmount, recAmount);
  }

/**
 * Returns the record amount only when it is present, valid and finite. Each failing case maps to
 * its own error code, and the exception carries the requested kind, the source kind
 * CondRecordAmount and the record's own message.
 */
private Value getConditionRecordAmount (IConditionRecord condRec, ValueKind kind) throws InvalidValueException
  {
  ErrorCode code;

  Value amount = condRec.getAmount();
  if (amount == null)
    code = ErrorCode.UndefinedValue;
  else if (amount.isInvalid())
    code = ErrorCode.InvalidValue;
  else if (amount.isInfinite())
    code = ErrorCode.InfiniteValue;
  else
    return amount;

  throw new InvalidValueException (kind, code, ValueKind.CondRecordAmount, condRec.getErrorMessage());
  }

<V extends Value> V selectValue (V manualValue, V recordValue)
  {
  Value result;

  // Either argument may be null, and so may the result. IfCondRecFound with both a record and a
  // manual value gives the manual value, but with no record it gives null even if a manual value
  // exists. IfCondRecNotFound prefers the record, and ManualWithDefault prefers the manual value
  // and falls back to the record.
  switch (getEditMode())
    {
    case Never:
      result = recordValue;
      break;

    case IfCondRecFound:
      result = recordValue != null && manualValue != null ? manualValue : recordValue;
      break;

    case IfCondRecNotFound:
      result = recordValue != null ? recordValue : manualValue;
      break;

    case ManualWithDefault:
      result = manualValue != null ? manualValue : recordValue;
      break;

    case Manual:
      result = manualValue;
      break;

    default:
      throw new AssertionError();
      }

  // The unchecked cast holds because result is one of the two V arguments or null.
  @SuppressWarnings ("unchecked")
  V value = (V) result;
  return value;
  }

// returns an error message, or an empty string if the condition type is consistent
String validate (ILogger log, boolean canAccessTablesAtRuntime)
  {
  // Checks run in a fixed order and the first failing rule returns its message, so a type that
  // breaks several rules reports only the earliest one. Warnings go to the log only when one is
  // given; read passes null and so gets errors only. canAccessTablesAtRuntime only relaxes the
  // access method requirement for non-group conditions in edit modes Never and IfCondRecFound.
  if (isMultiResult())
    {
    if (m_accessMethod == null)
      return "a condition type supporting multiple results must have an access method";
    else if (m_editMode != ConditionEditMode.Never)
      return "a condition type supporting multiple results can not be editable";
    else if (isConditionDeletable())
      return "a condition type supporting multiple results can not be deletable";
    }

  // A header condition must be a group condition without an access method, entered manually, and
  // its allowed rules may not include the quantity-based group. The else-if below therefore covers
  // only non-header group conditions.
  if (isHeaderCondition())
    {
    if (!isGroupCondition())
      return "header conditions must be group conditions";
    else if (m_accessMethod != null)
      return "header conditions must not have an access method";
    else if (m_editMode != ConditionEditMode.Manual)
      return "header conditions must have manual edit mode";
    else if (m_allowedCalcRules.test (CalculationRule.WITH_QUANTITY_BASE))
      return "calculation rule(s) of header condition must be 'percent', 'fixed amount' or 'rounding'";
    }
  else if (isGroupCondition())
    {
    if (m_accessMethod == null)
      return "a group condition must have an access method unless it is a header condition";
    else if (isCalculationRuleEditable())
      return "calculation rule of non-header group conditions must not be editable";
    else if (isQuantityRelationEditable())
      return "quantity relation of group conditons must not be editable";
    else if (m_editMode == ConditionEditMode.Manual)
      return "edit mode of a group condition must not be 'manual' unless it is a header condition";
    else if (m_adjMode != AdjustmentMode.DoNothing)
      return "group conditions cannot be modified or deleted by subtotal or margin adjustments";
    }
  else if (m_accessMethod == null && (m_editMode == ConditionEditMode.Never || m_editMode == ConditionEditMode.IfCondRecFound) && !canAccessTablesAtRuntime)
    return "condition edit modes 'never' and 'if condition record found' require an access method";

  if (!isHeaderCondition())
    {
    if      (isUseOfHeaderConditionDocumentBaseEnabled())  return "flag 'HeaderCondBase' only allowed for header conditions";
    else if (isUseOfHeaderConditionGroupValueEnabled())    return "flag 'HeaderGroupValue' only allowed for header conditions";
    }

  // With exactly one allowed rule, the rule may not be editable. With two or more, Rounding may
  // not be among them, and the choice must come either from an editable rule, which then needs an
  // editable amount, or from an access method.
  if (isCalculationRuleImmutable())
    {
    if (isCalculationRuleEditable())
      return "conditions with only one allowed calculation rule must not have an editable calculation rule";
    }
  else
    {
    assert Integer.bitCount (m_allowedCalcRules.value()) >= 2;

    if (m_allowedCalcRules.test (CalculationRule.Rounding))
      return "calculation rule 'rounding' must be the only allowed calculation rule";
    else if (isCalculationRuleEditable())
      {
      if (!isAmountEditable())
        return "an editable calculation rule requires an editable amount";
      }
    else if (m_accessMethod == null)
      return "conditions with multiple allowed calculation rules must have an access method or an editable calculation rule";
    }

  // These rounding checks are the ones read prepares older formats for: before version 7, rounding
  // types get a Positive sign and lose ValueEditable before they are validated.
  if (m_calcRule == CalculationRule.Rounding)
    {
    if (m_condSign != ConditionSign.Positive)
      return "condition types with calculation rule 'rounding' must be configured to enforce non-negative amount";
    else if (m_rndRule == RoundingRule.NoRounding)
      return "calculation rule 'rounding' and rounding rule 'no rounding' can not be used together";
    else if (isValueEditable())
      return "value of condition types with calculation rule 'rounding' must not be editable";
    }

  if (isCalculationRuleEditable() && m_condClass == ConditionClass.Tax)
    return "calculation rule of tax conditions must not be editable";

  if (isQuantityRelationEditable() && !m_allowedCalcRules.test (CalculationRule.WITH_QUANTITY_BASE))
    return "quantity relation can not be editable if no allowed calculation rule depends on the quantity relation";

  // A mismatch between edit mode Never and the editable-attribute flags only produces a config log
  // entry, never an error.
  if (log != null)
    {
    String warning = null;

    if (m_editMode == ConditionEditMode.Never)
      {
      if (m_flags.test (ConditionTypeFlag.EditableMask))
        warning = "condition with edit mode 'Never' should not have editable attribute (amount/qty rel/value/calc rule)";
      }
    else
      {
      if (!m_flags.test (ConditionTypeFlag.EditableMask))
        warning = "conditon with edit mode other than 'Never' should have at least one editable attribute (amount/qty rel/value/calc rule)";
      }

    if (warning != null)
      log.config ("condition type %s: %s", m_name, warning);
    }

  // UnitOfMeasure.ZZ serves as "no scale base unit", the default that read assigns and write
  // omits. Without a unit, group conditions whose scale base type needs one are rejected. With a
  // unit, the condition must be a group condition and the unit must fit the type.
  if      (m_scaleBaseType != ScaleBaseType.None && m_accessMethod == null)
    return "use of a scale base type requires an access method";

  if (m_scaleBaseQtyUnit == UnitOfMeasure.ZZ)
    {
    if (isGroupCondition())
      switch (m_scaleBaseType)
        {
        case Quantity:
        case GrossWeight:
        case NetWeight:
        case Volume:
          return "group condition with given scale base type requires scale base quantity unit";
        }
    }
  else if (!isGroupCondition())
    return "scale base quantity unit must be used with group conditions only";
  else
    switch (m_scaleBaseType)
      {
      case Quantity:
        break;

      case GrossWeight:
      case NetWeight:
        // A unit counts as a weight unit when converting one of it to KGM gives a valid quantity;
        // the volume check below does the same against MTQ.
        if (new Quantity (Decimal64.ONE, m_scaleBaseQtyUnit).convertTo (UnitOfMeasure.KGM).isInvalid())
          return "scale base quantity unit is not a supported weight unit";
        break;

      case Volume:
        if (new Quantity (Decimal64.ONE, m_scaleBaseQtyUnit).convertTo (UnitOfMeasure.MTQ).isInvalid())
          return "scale base quantity unit is not a supported volume unit";
        break;

      default:
        return "scale base quantity unit can not be used with given scale base type";
      }

  // Delete needs a deletable condition. SetToZero needs an editable amount and an edit mode in
  // which a given manual amount takes precedence over a found record, as selectValue shows for
  // those three modes.
  if (m_adjMode == AdjustmentMode.Delete)
    {
    if (!isConditionDeletable())
      return "adjustment mode 'Delete' requires condition to be deletable";
    }
  else if (m_adjMode == AdjustmentMode.SetToZero)
    { 
    if (!isAmountEditable())
      return "adjustment mode 'SetToZero' requires cond. amount to be editable";

    if (m_editMode != ConditionEditMode.Manual && m_editMode != ConditionEditMode.ManualWithDefault && m_editMode != ConditionEditMode.IfCondRecFound)
      return "adjustment mode 'SetToZero' cannot be used with edit mode '" + m_editMode + "'";
    }

  // Rounding at condition group level needs a group condition, and Aggregate conflicts with the
  // Rounding calculation rule. Any other level value is reported as invalid rather than asserted.
  switch (m_rndLevel)
    {
    case Item:
      break;

    case ConditionGroup:
      if (!isGroupCondition())
        return "rounding level 'condition group' may only be used with group conditions";
      break;

    case Aggregate:
      if (m_calcRule == CalculationRule.Rounding)
        return "rounding level 'aggregate' may not be used with calculation rule 'rounding'";
      break;

    default:
      return "invalid rounding level '" + m_rndLevel + "'";
    }

  // These rules mirror the conditions under which the constructor defaults to LargestValue: a
  // group condition, item level, a rounding rule other than NoRounding, and an allowed rule from
  // the monetary-based group.
  if (m_rndDiffComp != RndDiffCompMode.None)
    {
    if (m_rndRule == RoundingRule.NoRounding)
      return "rounding difference compensation requires a rounding rule other than 'no rounding'";
    else if (!isGroupCondition())
      return "rounding difference compensation mode of non-group condition must be 'none'";
    else if (m_rndLevel != CalculationLevel.Item)
      return "rounding difference compensation modes other than 'none' require item condition values to be rounded (i.e. rounding level must be 'item')";
    else if (!m_allowedCalcRules.test (CalculationRule.WITH_MONETARY_BASE))
      return "rounding difference compensation can only be used with group conditions which allow calculation rule 'percent' and/or 'fixed amount', or 'rounding'";
    }

  return "";
  }

boolean isRoundingCondition()
  {
  return m_calcRule == CalculationRule.Rounding;
  }

boolean isRelativeTaxCondition()
  {
  return m_condClass == ConditionClass.Tax && m_calcRule == CalculationRule.Percent;
  }

boolean isItemConditionValueRounded()
  {
  return m_itemCondValueRounded;
  }

boolean isGroupValueRounded()
  {
  return m_groupValueRounded;
  }

/**
 * Tells whether a subtotal adjustment clears this condition. Delete always does; SetToZero does
 * except for Price conditions; ClearManualData does only when there is no access method; DoNothing
 * never does. An unknown mode fails with an AssertionError.
 */
boolean isResetBySubtotalAdjustment()
  {
  switch (m_adjMode)
    {
    case Delete:
      return true;

    case SetToZero:
      return m_condClass != ConditionClass.Price;

    case ClearManualData:
      return m_accessMethod == null;

    case DoNothing:
      return false;

    default:
      throw new AssertionError (m_adjMode);
      }
  }

/**
 * Attributes at their read defaults are omitted: no access method, sign NoRestriction, scale base
 * type None, unit ZZ and adjustment DoNothing. Rounding level and compensation are always written,
 * so the constructor does not re-derive them when the element is read back.
 */
void write (IXMLWriter out) throws IOException
  {
  out.startElement ("condType", ElementFormat.MultiLine);

  out.attribute ("name",         m_name);
  if (m_accessMethod != null)
    out.attribute ("accMethod", m_accessMethod.getName());
  out.attribute ("condClass",    m_condClass.toOBXString());
  if (m_condSign != ConditionSign.NoRestriction)
    out.attribute ("condSign",   m_condSign.toOBXString());
  out.attribute ("calcRule",     m_calcRule.toOBXString());
  out.attribute ("rndRule",      m_rndRule.toOBXString());
  out.attribute ("rndLevel",     m_rndLevel.toOBXString());
  out.attribute ("rndDiffComp",  m_rndDiffComp.toOBXString());
  out.attribute ("editMode",     m_editMode.toOBXString());
  if (m_scaleBaseType != ScaleBaseType.None)
    out.attribute ("scaleBaseType",m_scaleBaseType.toOBXString());
  if (m_scaleBaseQtyUnit != UnitOfMeasure.ZZ)
    out.attribute ("scaleBaseQtyUnit", m_scaleBaseQtyUnit.toString());
  if (m_adjMode != AdjustmentMode.DoNothing)
    {
    // read takes the mode from adjMode from format version 6 on and from marginAdjMode before
    // that, so writing both lets either kind of reader find it.
    out.attribute ("adjMode",      m_adjMode.toOBXString());
    out.attribute ("marginAdjMode",m_adjMode.toOBXString());       // for compatibility with older versions
    }
  m_displName.write (out, "name");
  // Each set flag becomes its own child element, in enum order, tagged with the flag's OBX element
  // tag.
  for (ConditionTypeFlag flag : ConditionTypeFlag.values())
    if (m_flags.isSet (flag))
      {
      out.startElement (flag.getOBXElementTag(), ElementFormat.SingleLine);
      out.attribute ("value", flag.toOBXString());
      out.endElement();
      }

  // The current rule is left out because read seeds the allowed set from calcRule. With two
  // allowed rules, for example, one alternativeCalcRule is written, for the rule that is not
  // current.
  Flags<CalculationRule> alternAllowedCalcRules = m_allowedCalcRules.reset (m_calcRule);
  if (!alternAllowedCalcRules.isEmpty())
    for (CalculationRule calcRule : CalculationRule.values())
      if (alternAllowedCalcRules.test (calcRule))
        {
        out.startElement ("alternativeCalcRule", ElementFormat.SingleLine);
        out.attribute ("value", calcRule.toOBXString());
        out.endElement();
        }

  out.endElement();
  }

/**
 * Expects the reader positioned on a condType start element. Access methods referenced by name
 * must already be registered with the reader. A repeated name is rejected before any other
 * attribute is read, and the new type is added only after it passes validate.
 */
static void read (CalculationReader in) throws XMLStreamException, XMLSchemaException
  {
  XMLStreamReader xr = in.getStreamReader();
  assert xr.isStartElement() && xr.getLocalName().equals ("condType");

  AttributeParser idParser = XML.unicodeIdentifierParser();
  int formatVersion = in.getFormatVersion();
  String name = (String) XML.getAttribute (xr, "name", idParser);

  ConditionType condType = in.getConditionType (name);
  if (condType != null)
    throw XML.newSchemaException (xr, "duplicate conditon type '%s'", name);

  // From format version 6 the adjustment mode is read from adjMode, and before that from
  // marginAdjMode; an absent attribute means DoNothing.
  String adjModeAttrName = formatVersion >= 6 ? "adjMode" : "marginAdjMode";

  String accMethodName = (String) XML.getAttribute (xr, "accMethod", idParser, "");
  ConditionClass condClass = XML.getAttribute (xr, "condClass", ConditionClass.parser());
  ConditionSign condSign = XML.getAttribute (xr, "condSign", ConditionSign.parser(), ConditionSign.NoRestriction);
  CalculationRule calcRule = XML.getAttribute (xr, "calcRule", CalculationRule.parser());
  RoundingRule rndRule = XML.getAttribute (xr, "rndRule", RoundingRule.parser());
  CalculationLevel rndLevel = XML.getAttribute (xr, "rndLevel", CalculationLevel.parser(), null);
  RndDiffCompMode rndDiffComp = XML.getAttribute (xr, "rndDiffComp", RndDiffCompMode.parser(), null);
  ConditionEditMode editMode = XML.getAttribute (xr, "editMode", ConditionEditMode.parser());
  ScaleBaseType scaleBaseType = XML.getAttribute (xr, "scaleBaseType", ScaleBaseType.parser(), ScaleBaseType.None);
  UnitOfMeasure scaleBaseQtyUnit = XML.getAttribute (xr, "scaleBaseQtyUnit", UnitOfMeasure.parser(), UnitOfMeasure.ZZ);
  AdjustmentMode adjMode = XML.getAttribute (xr, adjModeAttrName, AdjustmentMode.parser(), AdjustmentMode.DoNothing);
  TrStrSet displName = new TrStrSet();
  Flags<ConditionTypeFlag> flags = Flags.empty();
  // The allowed rules start with the primary rule, so alternativeCalcRule elements only add to it
  // and the constructor's assertion that the current rule is allowed holds.
  Flags<CalculationRule> allowedCalcRules = calcRule.flags();

  String tag;
  // Child elements may come in any order. Both flag tag spellings set a flag, and unrecognized
  // children are skipped whole so the stream stays in step.
  while ((tag = XML.readNextStartElementTag (xr)) != null)
    switch (tag)
      {
      case "name":
        displName.read (xr);
        break;

      case "condTypeFlag.2":
      case "condTypeFlag":
        flags = flags.set (XML.getAttribute (xr, "value", ConditionTypeFlag.parser()));
        XML.skipElement (xr);
        break;

      case "alternativeCalcRule":
        allowedCalcRules = allowedCalcRules.set (XML.getAttribute (xr, "value", CalculationRule.parser()));
        XML.skipElement (xr);
        break;

      default:
        XML.skipElement (xr);
        }

  // MultiResult types are forced to edit mode Never regardless of the attribute, since validate
  // requires that for them.
  if (flags.isSet (ConditionTypeFlag.MultiResult))
    editMode = ConditionEditMode.Never;

  AccessMethod accMethod;
  // An empty accMethod attribute, which is also the default when the attribute is absent, means no
  // access method.
  if (accMethodName.isEmpty())
    accMethod = null;
  else
    {
    accMethod = in.getAccessMethod (accMethodName);
    // An unknown name is a schema error. Built-in methods are refused when GroupCondition or
    // HeaderCondition is flagged.
    if (accMethod == null)
      throw XML.newSchemaException (xr, "unknown access method '%s'", accMethodName);
    else if (accMethod.isBuiltin() && flags.test (ConditionTypeFlag.GroupCondition, ConditionTypeFlag.HeaderCondition))
      throw XML.newSchemaException (xr, "built-in access method '%s' not allowed for group or header conditions", accMethodName);
    }

  // Files before format version 7 are brought in line with the rounding rules in validate: an
  // unrestricted sign becomes Positive and ValueEditable is dropped, so old rounding types still
  // load.
  if (formatVersion < 7 && calcRule == CalculationRule.Rounding)
    {
    if (condSign == ConditionSign.NoRestriction)
      condSign = ConditionSign.Positive;

    if (flags.test (ConditionTypeFlag.ValueEditable)) flags = flags.reset (ConditionTypeFlag.ValueEditable);
    }

  // Before format version 9, an editable calculation rule is cleared for every type, and an
  // editable quantity relation is cleared for group and header types. This keeps flags from those
  // files from tripping the editability checks in validate.
  if (formatVersion < 9)
    {
    if (flags.isSet (ConditionTypeFlag.CalcRuleEditable )) flags = flags.reset (ConditionTypeFlag.CalcRuleEditable );
    if (flags.isSet (ConditionTypeFlag.QtyRelEditable) && flags.test (ConditionTypeFlag.GroupCondition, ConditionTypeFlag.HeaderCondition))
      flags = flags.reset (ConditionTypeFlag.QtyRelEditable);
    }

  condType = new ConditionType (name, displName, accMethod, condClass, condSign, calcRule, allowedCalcRules, rndRule, rndLevel, rndDiffComp, editMode, flags, scaleBaseType, scaleBaseQtyUnit, adjMode);

  // Validation runs without a logger and assumes table access at runtime, so only hard errors stop
  // loading; the first one becomes a schema exception naming the type.
  String errMsg = condType.validate (null, true);
  if (!errMsg.isEmpty())
    throw XML.newSchemaException (xr, "condition type %s: %s", name, errMsg);

  in.addConditionType (condType);
  }
  
}
