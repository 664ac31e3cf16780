package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.ws.BasicWebService;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Strings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

@WebService(
    name = "Basket",
    serviceName = "BasketService",
    targetNamespace = "http://basket.ws.eai.egr/"
)
public class BasketWebService extends BasicWebService<BasketServiceFault> {

  /**
   * Fixed group-calculation flags for operations that take ItemSelectionOptions, which carry no
   * flags. Operations that take CondGroupSelectionOptions pass the flags from their validated
   * options instead.
   */
  private static final Flags<GroupCalculationFlag> EXCL_INACTIVE_ITEMS;

  /**
   * Builds one calculation sheet per selected basket item for pricing procedure ppName, in
   * selection order. Items are left out only when they need a group calculation and group
   * calculations are unavailable.
   */
  private List<ItemCalculationSheet> getPriceCalculationSheets(CallContext context, IBasket basket,
                                                               List<String> itemIds, String ppName,
                                                               GetPriceCalculationSheetOptions options)
      throws BasketServiceFault, InconsistentStateException {
    Collection<IBasketItem> items =
        selectItems(basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), options);
    List<ItemCalculationSheet> sheets = new ArrayList<>(items.size());
    Flags<GroupCalculationFlag> flags = options.getFlags();
    // Cleared by the first FeatureNotEnabledException from newGroupCalculation. After that, items
    // that need a group calculation are skipped without another attempt, so the result can hold
    // fewer sheets than selected items and the message is logged only once.
    boolean gcAvail = true;
    for (IBasketItem item : items) {
      assert item != null;
      IArticleItem artItem = item instanceof IArticleItem ? (IArticleItem) item : null;
      DispRef<? extends ICalculation> disp_calculation;
      // An article item uses its own item calculation unless the flags force a group calculation.
      // Every other item is priced through a group calculation over all of its item ids.
      if (artItem != null && !forceUseOfGroupCalc(flags, artItem)) {
        disp_calculation = getItemCalculation(artItem, ppName);
      } else if (!gcAvail) {
        continue;
      } else {
        try {
          disp_calculation = newGroupCalculation(basket, getAllItemIds(item), ppName, flags);
        } catch (FeatureNotEnabledException e) {
          log(context).info(e, "getPriceCalculationSheets: support for group calculations is not available");
          gcAvail = false;
          continue;
        }
      }
      try {
        // The sheet is built while the calculation is still held. The finally releases each
        // calculation, including when building the sheet throws.
        WSCalculationSheet calculationSheet = WSCalculationSheet.newInstance(context, disp_calculation.get());
        sheets.add(new ItemCalculationSheet(item.getItemId().toString(), calculationSheet));
      } finally {
        disp_calculation.dispose();
      }
    }
    return sheets;
  }

  /**
   * View counterpart of the basket overload. It follows the same selection and group-calculation
   * rules for view items.
   */
  private List<ItemCalculationSheet> getPriceCalculationSheets(CallContext context, IBasketView view,
                                                               List<String> itemIds, String ppName,
                                                               GetPriceCalculationSheetOptions options)
      throws BasketServiceFault, InconsistentStateException {
    Collection<IBasketViewItem> items =
        selectItems(view, parseIdList(itemIds, VItemId::fromString, "itemIds"), options);
    List<ItemCalculationSheet> sheets = new ArrayList<>(items.size());
    Flags<GroupCalculationFlag> flags = options.getFlags();
    boolean gcAvail = true;
    for (IBasketViewItem item : items) {
      assert item != null;
      DispRef<? extends ICalculation> disp_calculation;
      // Unlike the basket overload, this try also covers the item-calculation branch. A
      // FeatureNotEnabledException from getItemCalculation therefore skips that item too, and no
      // group calculation is attempted for any later item.
      try {
        IArticleViewItem artItem = item instanceof IArticleViewItem ? (IArticleViewItem) item : null;
        if (artItem != null && !forceUseOfGroupCalc(flags, artItem)) {
          disp_calculation = getItemCalculation(artItem, ppName);
        } else if (!gcAvail) {
          continue;
        } else {
          disp_calculation = newGroupCalculation(view, getAllItemIds(item), ppName, flags);
        }
      } catch (FeatureNotEnabledException e) {
        // Keeps repeated failures down to a single log message.
        if (gcAvail) {
          log(context).info(e, "getPriceCalculationSheets: support for group calculations is not available");
          gcAvail = false;
        }
        continue;
      }
      try {
        WSCalculationSheet calculationSheet = WSCalculationSheet.newInstance(context, disp_calculation.get());
        sheets.add(new ItemCalculationSheet(item.getItemId().toString(), calculationSheet));
      } finally {
        disp_calculation.dispose();
      }
    }
    return sheets;
  }

  @WebMethod(operationName = "addManualCondition")
  public int addManualCondition(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    // The calculation obtained in this block is disposed in the inner finally, before the call
    // context closes at the end of the block.
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        LineKey key = disp_calculation.get().addManualCondition(condType, null);
        // Returns -1 when adding the condition yields no line key.
        return key != null ? key.getCounter() : -1;
      } catch (InvalidUnicodeIdentifierException e) {
        throw new BasketServiceFault(e, "invalid pricing procedure identifier: %s", ppName);
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "condition type can not be manually added");
      } catch (NameNotFoundException e) {
        throw new BasketServiceFault(e, "pricing procedure does not list condition type");
      } catch (ReadOnlyException e) {
        throw new BasketServiceFault(e, "manual condition can not be added to read-only calculation");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "removeCondition")
  public boolean removeCondition(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        // A missing condition is reported as false rather than as a fault, unlike the set and
        // reset operations.
        if (cond == null) {
          return false;
        } else {
          disp_calculation.get().removeCondition(cond.getLineKey());
          return true;
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "condition can not be deleted");
      } catch (ReadOnlyException e) {
        throw new BasketServiceFault(e, "condition can not be removed from read-only calculation");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "setCalculationRule")
  public void setCalculationRule(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "calcRule") @XmlElement(required = true) CalculationRule calcRule,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        // The result of validate replaces options and must come before getCalculation, because
        // both the item selection and the flags are read from it. An ArgumentException here
        // reaches the outer catch as "invalid argument".
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          cond.setManualCalculationRule(calcRule);
        } catch (ArgumentException e) {
          throw new BasketServiceFault(e, "calculation rule is invalid for condition");
        } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
          throw new BasketServiceFault(e, "modification of calculation rule is prohibited");
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "resetCalculationRule")
  public void resetCalculationRule(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        // As in setCalculationRule, options are validated before their flags are read. An
        // ArgumentException from the reset also ends up as "invalid argument".
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond != null) {
            cond.resetManualCalculationRule();
          } else {
            throw new BasketServiceFault("condition not found in calculation");
          }
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setConditionAmount")
  public void setConditionAmount(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "amount") @XmlElement(required = true) BigDecimal amount,
      @WebParam(name = "currency") @XmlElement(required = true) String currency,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          setConditionAmount(cond, amount, currency);
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "resetConditionAmount")
  public void resetConditionAmount(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond != null) {
            cond.resetManualConditionAmount();
          } else {
            throw new BasketServiceFault("condition not found in item calculation");
          }
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setConditionDescription")
  public void setConditionDescription(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "lang") String lang,
      @WebParam(name = "description") @XmlElement(required = true) String description)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      IBasket basket = context.getBasket();
      try {
        // With no language given, the first language of the basket's pricing procedures is used.
        if (lang == null) {
          lang = getPricingProcedureLanguages(basket).get(0);
        }
        // Renames the pricing-procedure line itself, not individual item conditions.
        // setItemConditionDescription changes those. A null ppName is passed through
        // Strings.gEnsureNonNull before the lookup.
        IPricingProcedureLine line = basket.getPriceCalculation(Strings.gEnsureNonNull(ppName)).getPricingProcedure().getLine(condType);
        if (line == null) {
          throw new BasketServiceFault("condition not found in pricing procedure");
        }
        line.setDisplayName(lang, description);
      } catch (NameNotFoundException | ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setItemConditionDescription")
  public void setItemConditionDescription(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "lang") String lang,
      @WebParam(name = "description") @XmlElement(required = true) String description,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      IBasket basket = context.getBasket();
      try {
        // Item ids are parsed before the language is resolved, so a malformed id list fails first.
        List<BItemId> req = parseIdList(itemIds, BItemId::fromString, "itemIds");
        lang = lang != null ? lang : getPricingProcedureLanguages(basket).get(0);
        Collection<IBasketItem> items = selectItems(basket, req, options);
        ArrayList<IItemCalculation> calculations = new ArrayList<>(items.size());
        for (IBasketItem item : items) {
          // Non-article items, and calculations that are not item calculations, are skipped
          // without a fault. Only an empty result is rejected.
          if (item instanceof IArticleItem) {
            IArticleItem artItem = (IArticleItem) item;
            try {
              ICalculation calc = artItem.getCalculation(ppName);
              if (calc instanceof IItemCalculation) {
                calculations.add((IItemCalculation) calc);
              }
            } catch (InvalidUnicodeIdentifierException e) {
              throw new BasketServiceFault(e, "invalid pricing procedure name: %s", ppName);
            }
          }
        }
        if (calculations.isEmpty()) {
          throw new BasketServiceFault("no item calculation found");
        }
        // Looked up only after at least one item calculation exists, so an empty selection is
        // reported before an unknown pricing procedure.
        IPricingProcedureLine line = getPricingProcedure(context, basket, ppName).getLine(condType);
        if (line == null) {
          throw new BasketServiceFault("condition type '%s' not found", condType);
        }
        // All matching conditions are gathered before any is renamed, so a missing line or an
        // unmatched counter changes nothing. A ReadOnlyPropertyException inside the renaming loop
        // can still leave earlier conditions renamed.
        ArrayList<IItemCondition> conditions = new ArrayList<>(calculations.size());
        for (IItemCalculation calculation : calculations) {
          conditions.addAll(getItemConditions(context, calculation, line, counter));
        }
        // Only a non-negative counter must match a condition. With a negative counter and no
        // matches, the call returns without a fault.
        if (counter >= 0 && conditions.isEmpty()) {
          throw new BasketServiceFault("no condition found");
        }
        for (IItemCondition cond : conditions) {
          cond.setDisplayName(lang, description);
        }
      } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
        throw new BasketServiceFault(e, "item condition description is read-only");
      } catch (InvalidUnicodeIdentifierException e) {
        throw new BasketServiceFault(e, "invalid condition type name: %s", condType);
      } catch (NameNotFoundException e) {
        throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      } catch (InconsistentStateException e) {
        log(context).debug(e);
        throw new BasketServiceFault(e, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "setQuantityRelation")
  public void setQuantityRelation(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "quantity") @XmlElement(required = true) BigDecimal quantity,
      @WebParam(name = "unit") @XmlElement(required = true) String unit,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      // Uses the fixed flags. The ItemSelectionOptions are passed on as given, without a validate
      // step.
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        if (cond == null) {
          throw new BasketServiceFault("condition not found in calculation");
        } else if (!(cond instanceof IItemCondition)) {
          throw new BasketServiceFault("item IDs do not specify an item calculation");
        }
        // An empty unit keeps the unit of the condition's current quantity relation, so only the
        // amount changes. For example, quantity 5 with unit "" on a relation of 1 in some unit
        // becomes 5 in that same unit. The BigDecimal is converted to Decimal64 before it is
        // stored.
        UnitOfMeasure uom;
        if (unit.isEmpty()) {
          uom = ((IItemCondition) cond).getQuantityRelation().getUnit();
        } else {
          try {
            // An unknown unit code surfaces as IllegalArgumentException, which is mapped to a
            // fault here instead of escaping the web method.
            uom = UnitOfMeasure.getInstance(unit);
          } catch (IllegalArgumentException e) {
            throw new BasketServiceFault(e, "invalid or unknown UNECE unit of measure");
          }
        }
        ((IItemCondition) cond).setManualQuantityRelation(new Quantity(Decimal64.valueOf(quantity), uom));
      } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
        throw new BasketServiceFault(e, "modification of quantity relation prohibited");
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "quantity and/or unit invalid for condition");
      } catch (OperationNotSupportedException e) {
        // The current calculation rule of the condition can forbid a manual quantity relation.
        throw new BasketServiceFault(e, "quantity relation can not be set with current calculation rule");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "resetQuantityRelation")
  public void resetQuantityRelation(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        // As in setQuantityRelation, only item conditions accept the reset. A missing or non-item
        // condition is a fault rather than a no-op.
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        if (cond == null) {
          throw new BasketServiceFault("condition not found in calculation");
        } else if (!(cond instanceof IItemCondition)) {
          throw new BasketServiceFault("item IDs do not specify an item calculation");
        }
        ((IItemCondition) cond).resetManualQuantityRelation();
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "adjustConditionValue")
  public void adjustConditionValue(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "value") @XmlElement(required = true) BigDecimal value,
      @WebParam(name = "currency") @XmlElement(required = true) String currency,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          // Follows the same validate, lookup and dispose sequence as setConditionAmount. A
          // missing condition is a fault.
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          adjustConditionValue(cond, value, currency);
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }
}
