/*
 * Builds a read-only, XML-mapped snapshot of one pricing calculation line for the basket web
 * service. The constructor switches on the line's procedure line type. Text lines and calculation
 * breaks get no values and no edit flags. Subtotals and conditions copy their editability, amount,
 * value and an optional quantity relation. The line's own validation exception is then dropped if
 * it is ignorable or a follow-up error, and it is converted together with a condition's group
 * exception. The static helpers decide which lines carry a quantity relation and which
 * invalid-value errors count as follow-ups of a missing input.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IConditionGroup;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder lists only element-mapped fields and fixes their XML order; attribute-mapped
 * fields such as level or counter are not part of it.
 */
@XmlType(name = "CalculationLine", propOrder = {
  "inactive",
  "description",
  "amount",
  "qtyRelation",
  "value",
  "groupError",
  "error"
})
public final class WSCalculationLine {
  @XmlElement
  public final List<InactiveFlag> inactive;

  @XmlAttribute
  public final int level;

  @XmlAttribute
  public final int counter;

  @XmlAttribute
  public final String conditionType;

  @XmlElement(required = true)
  public final String description;

  @XmlAttribute
  public final CalculationRule calcRule;

  @XmlElement
  public final WSValue amount;

  @XmlElement
  public final WSQuantity qtyRelation;

  @XmlElement
  public final WSMoney value;

  @XmlAttribute
  public final boolean conditionRemovable;

  // Boxed so that non-condition lines can leave it null, which makes JAXB omit the attribute.
  @XmlAttribute
  public final Boolean calcRuleEditable;

  @XmlAttribute
  public final boolean amountEditable;

  // Only ever Boolean.TRUE or null, so the attribute appears only for conditions with a manual
  // amount.
  @XmlAttribute
  public final Boolean amountEdited;

  @XmlAttribute
  public final boolean qtyRelationEditable;

  @XmlAttribute
  public final boolean valueEditable;

  @XmlElement
  public final WSValidationError groupError;

  @XmlElement
  public final WSValidationError error;

  // The line supplies structure, type and flags, while data supplies description, amount and
  // value; data may be the line itself or one of its detailed data entries. Every final field is
  // assigned in each branch, and an unknown line type fails with an AssertionError.
  WSCalculationLine(BasicWebService<BasketServiceFault>.CallContext ctxt, LanguageList langs, ICalculationLine line, ICalculationLineData data) {
    level = line.getLevel();
    counter = line.getCounter();

    description = data.getDescription(langs);

    // Stays null unless the line is a condition that belongs to a condition group.
    ValidationException groupException = null;
    IPricingProcedureLine procLine = line.getPricingProcedureLine();
    switch (procLine.getLineType()) {
      default:
        throw new AssertionError(procLine.getLineType());

      case Text:
      case CalculationBreak:
        inactive = Immutable.emptyList();
        amount = null;
        qtyRelation = null;
        value = null;
        conditionType = null;
        conditionRemovable = false;
        calcRule = null;
        calcRuleEditable = null;
        amountEditable = false;
        amountEdited = null;
        qtyRelationEditable = false;
        valueEditable = false;
        break;

      case Subtotal:
      case Condition:
        if (procLine.getLineType() == LineType.Subtotal) {
          // Relies on each line of type Subtotal implementing ISubtotal; any other implementation
          // would fail with a ClassCastException here.
          ISubtotal subtotal = (ISubtotal) line;
          inactive = Immutable.emptyList();
          conditionType = null;
          calcRule = null;
          conditionRemovable = false;
          calcRuleEditable = null;
          amountEditable = subtotal.isAmountEditable();
          amountEdited = null;
          qtyRelationEditable = false;
          valueEditable = subtotal.isValueEditable();
        }
        else {
          ICondition condition = (ICondition) line;
          inactive = getInactiveList(condition);
          conditionType = line.getPricingProcedureLine().getConditionType().getName();
          calcRule = condition.getCalculationRule();
          conditionRemovable = condition.isRemovable();
          calcRuleEditable = condition.isCalculationRuleEditable();
          amountEditable = condition.isAmountEditable();
          // A condition without a manual amount yields null, not FALSE, so the attribute is left
          // out.
          amountEdited = condition.hasManualConditionAmount() ? Boolean.TRUE : null;

          // Only item conditions can report an editable quantity relation; all other conditions
          // keep it false.
          IItemCondition asItemCondition = (condition instanceof IItemCondition) ? (IItemCondition) condition : null;

          qtyRelationEditable = (asItemCondition == null) ? false : asItemCondition.isQuantityRelationEditable();
          valueEditable = condition.isValueEditable();

          // Evaluate group exception.
          IConditionGroup group = condition.getConditionGroup();
          groupException = (group == null) ? null : group.getValidationException();
        }

        // Amount and value are read from data, so each detailed data entry gets its own figures,
        // while the quantity relation below is always taken from the shared line.
        amount = WSValue.convert(data.getAmount());

        qtyRelation = lineHasQuantityRelation(line) ? WSQuantity.convert(line.getQuantityRelation()) : null;

        value = WSMoney.convert(data.getValue());
        break;

    }
    // Evaluate exceptions.
    ValidationException effectiveException = line.getValidationException();
    // A suppressed error is set to null so that no error element is produced for it, while the
    // group error is still converted.
    if (effectiveException != null && isErrorIgnorable(line, effectiveException)) {
      effectiveException = null;
    }
    groupError = WSValidationError.convert(ctxt, groupException);
    error = WSValidationError.convert(ctxt, effectiveException);
  }

  // Compacts the set flags into the front of the array returned by values(), which is a new copy
  // on each call, keeping enum order. The write index never passes the read index. For example,
  // with flags A, B, C, D and only A and C set, the array becomes [A, C, C, D] with i = 2, so [A,
  // C] is wrapped.
  private static List<InactiveFlag> getInactiveList(ICondition condition) {
    Flags flags = condition.getInactiveFlags();
    InactiveFlag[] inactiveFlags = InactiveFlag.values();
    int i = 0;
    for (InactiveFlag flag: inactiveFlags) {
      if (flags.isSet(flag)) {
        inactiveFlags[i++] = flag;
      }
    }
    return Immutable.wrap(inactiveFlags, i);
  }

  /**
   * Checks, if the quantity relation shall be set for the specified line. Text lines and calculation breaks never have
   * one; item conditions have one if their calculation rule needs it; other lines have one if it is valid.
   *
   * @param line the line to check.
   *
   * @return <code>true</code>, if the quantity relation shall be set for the specified line; <code>false</code>, if not.
   */
  private static boolean lineHasQuantityRelation(ICalculationLine line) {
    switch (line.getPricingProcedureLine().getLineType()) {
      default:
        throw new AssertionError(line.getPricingProcedureLine().getLineType());

      case Text:
      case CalculationBreak:
        return false;

      case Subtotal:
        return line.getQuantityRelation().isValid();

      case Condition:
        if (line instanceof IItemCondition) {
          return ((IItemCondition) line).getCalculationRule().needsQuantityRelation();
        }
        else {
          return line.getQuantityRelation().isValid();
        }
    }
  }

  // An error is hidden if it declares itself ignorable or if it only follows from a missing input
  // value.
  private static boolean isErrorIgnorable(ICalculationLine line, ValidationException exc) {
    return (exc.isIgnorable() || isFollowUpError(line, exc));
  }

  // An InvalidValueException is a follow-up when its parameter kind is the kind mapped from its
  // result kind. For example, an Incoming result whose missing parameter is Outgoing returns true,
  // while an Incoming result with any other parameter kind returns false. Reference kinds depend
  // on the procedure line, and all unlisted result kinds and all other exception types return
  // false.
  private static boolean isFollowUpError(ICalculationLine line, ValidationException exc) {
    if (!(exc instanceof InvalidValueException)) {
      return false;
    }
    ValueKind excKind = exc.getResultKind();

    ValueKind missingParamKind;
    switch (excKind) {
      case Incoming:
        missingParamKind = ValueKind.Outgoing;
        break;

      case AggrIncoming:
        missingParamKind = ValueKind.AggrOutgoing;
        break;

      case Reference:
        missingParamKind = getReferenceKind(line, false);
        break;

      case AggrReference:
        missingParamKind = getReferenceKind(line, true);
        break;

      case SubtotalValue:
        missingParamKind = ValueKind.Incoming;
        break;

      case AggrSubtotalValue:
        missingParamKind = ValueKind.AggrIncoming;
        break;

      default:
        return false;
    }

    if (((InvalidValueException) exc).getParameterKind() != missingParamKind) {
      return false;
    }

    // On a line without a parent line, a missing incoming value behind a subtotal value is still
    // reported instead of being treated as a follow-up.
    if (excKind == ValueKind.SubtotalValue && missingParamKind == ValueKind.Incoming && line.getParentLine() == null) {
      return false;
    }

    return true;
  }

  // A set reference level (not -1) maps to the outgoing kind, a reference range with a condition
  // maps to the condition value kind, and any other reference maps to the subtotal value kind;
  // aggrGroup selects the aggregated variant of each.
  private static ValueKind getReferenceKind(ICalculationLine line, boolean aggrGroup) {
    IPricingProcedureLine procLine = line.getPricingProcedureLine();
    if (procLine.getReferenceLevel() != -1) {
      return aggrGroup ? ValueKind.AggrOutgoing : ValueKind.Outgoing;
    }
    else if (procLine.getReferenceRange().hasCondition()) {
      return aggrGroup ? ValueKind.AggrCondValue : ValueKind.CondValue;
    }
    else {
      return aggrGroup ? ValueKind.AggrSubtotalValue : ValueKind.SubtotalValue;
    }
  }
}
