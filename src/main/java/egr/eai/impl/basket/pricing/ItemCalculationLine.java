package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.IItemCalculationLine;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineNotFoundException;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.ReferenceRange;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.xml.XML;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract base class for all line items in item calculations.
 */
abstract class ItemCalculationLine extends CalculationLine implements IItemCalculationLine
{
  //=========================================================================//
  // INSTANCE DATA                                                           //
  //=========================================================================//

  private final ItemCalculation m_calc;
  private Value m_amount;
  private Quantity m_qtyRel;
  private Money m_value;

  /**
   * Set once by dispose and never cleared. Every accessor except getCalculation then throws
   * ObjectDisposedException, directly or through validate.
   */
  private boolean m_disposed;

  //=========================================================================//
  // CONSTRUCTORS                                                            //
  //=========================================================================//

  ItemCalculationLine(ItemCalculation calc, PricingProcedureLine procLine, LineKey lineKey)
  {
    // The base class is bound to the document calculation. Navigation between lines goes through
    // the item calculation kept in m_calc.
    super(calc.getDocumentCalculation(), procLine, lineKey);
    m_calc = calc;

    // Start in the same state that doInvalidate restores: m_amount is null, and the other two
    // results are INVALID.
    m_amount = null;
    m_qtyRel = Quantity.INVALID;
    m_value = Money.INVALID;
  }

  //=========================================================================//
  // CONDITION PROPERTIES                                                    //
  //=========================================================================//

  //--- General information ---

  @Override
  public final ItemCalculation getCalculation()
  {
    // This is not checked against disposal, so it stays usable after dispose.
    return m_calc;
  }

  @Override
  public final ItemCalculationLine getPreviousLine() throws IllegalStateException
  {
    checkDisposed();
    // Neighbours are looked up by line key in the item calculation rather than stored in the line.
    return m_calc.getPreviousLine(getLineKey());
  }

  @Override
  public final ItemCalculationLine getNextLine() throws IllegalStateException
  {
    checkDisposed();
    return m_calc.getNextLine(getLineKey());
  }

  //--- Calculated result (overrides) ---

  @Override
  public final Money getIncomingValue()
  {
    checkDisposed();
    return super.getIncomingValue();
  }

  @Override
  public final Money getBaseValue()
  {
    checkDisposed();
    return super.getBaseValue();
  }

  //--- Calculated results ---

  @Override
  public final Quantity getQuantityRelation()
  {
    // validate runs before the field is read, and it also rejects a disposed line.
    validate();
    return m_qtyRel;
  }

  @Override
  public final Value getAmount()
  {
    validate();
    return m_amount;
  }

  @Override
  public final Money getValue()
  {
    validate();
    return m_value;
  }

  //=========================================================================//
  // IMPLEMENTATION - disposal                                               //
  //=========================================================================//

  @Override
  void dispose()
  {
    // This only marks the line. The stored results are kept but can no longer be read.
    m_disposed = true;
  }

  //=========================================================================//
  // IMPLEMENTATION - overrides                                              //
  //=========================================================================//

  @Override
  final void validate()
  {
    // Disposal is checked first, so the base validation is never entered for a disposed line.
    checkDisposed();
    super.validate();
  }

  boolean update(Checksum checksum)
  {
    // The base adds only the line type ordinal, so reordering the LineType constants changes every
    // checksum.
    checksum.update(getPricingProcedureLine().getLineType().ordinal());
    return false;
  }

  /**
   * Empty by default; subclasses override it to reset their own state.
   */
  void resetConditionRecord() { }

  //=========================================================================//
  // IMPLEMENTATION - helpers                                                //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /**
   * Helper method: returns the base quantity for the given calculation rule,
   * i.e. the matching sales unit size multiplied by the item quantity.
   * @param amountUnit
   *   calculation rule for which the base quantity is to be computed
   * @param skipChecks
   *   if <code>true</code>, skip validation checks
   * @return
   *   the base quantity corresponding to <code>amountUnit</code>
   * @throws ValidationException
   *   one of the appropriate standard exceptions
   */

  final Quantity getBaseQuantity(CalculationRule amountUnit, boolean skipChecks) throws ValidationException
  {
    // get the sales unit size (validate this)

    ItemCalculation itemCalc = getCalculation();
    // The rule chooses which sales unit measure scales the item quantity. For example, a unit
    // gross weight of 2.5 kg and a quantity of 4 give a base of 10 kg.
    Quantity salesUnitSize;
    switch (amountUnit)
    {
      case Quantity:
        salesUnitSize = itemCalc.getSalesUnitSize();
        if (!skipChecks)
          Util.checkQuantity(ValueKind.CondBase, salesUnitSize, ValueKind.SalesUnitSize);
        break;
      case GrossWeight:
        salesUnitSize = itemCalc.getSalesUnitGrossWeight();
        if (!skipChecks)
          Util.checkQuantity(ValueKind.CondBase, salesUnitSize, ValueKind.SalesUnitGrossWeight);
        break;
      case NetWeight:
        salesUnitSize = itemCalc.getSalesUnitNetWeight();
        if (!skipChecks)
          Util.checkQuantity(ValueKind.CondBase, salesUnitSize, ValueKind.SalesUnitNetWeight);
        break;
      case Volume:
        salesUnitSize = itemCalc.getSalesUnitVolume();
        if (!skipChecks)
          Util.checkQuantity(ValueKind.CondBase, salesUnitSize, ValueKind.SalesUnitVolume);
        break;
      default:
        // Any rule without a matching sales unit measure is a programming error, and this throws
        // even with assertions disabled.
        throw new AssertionError(amountUnit);
    }

    // get the item quantity (validate this)

    Decimal64 itemQty = itemCalc.getQuantity();

    // The unit size is checked before the item quantity, so a bad unit size is the error reported.
    if (!skipChecks)
      Util.check(ValueKind.CondBase, (Decimal)itemQty, ValueKind.ItemQuantity);

    // return the required result

    Quantity baseQty;
    // Both paths compute the same product. The checked path uses Util.multiply under
    // ValueKind.CondBase, the same kind as the checks above.
    if (skipChecks)
      baseQty = salesUnitSize.multiply(itemQty);
    else
      baseQty = Util.multiply(ValueKind.CondBase, salesUnitSize, itemQty);

    return baseQty;
  }

  //-------------------------------------------------------------------------
  /**
   * Checks if the base value of this line is provided by an active line,
   * depending on the reference level, reference range or incoming value
   * configured for this line.
   * @return
   *   <code>true</code> if this line has an active base value
   */

  final boolean hasActiveBaseValue()
  {
    PricingProcedureLine templateLine = getPricingProcedureLine();
    int refLevel;

    // A value of -1 means there is no reference level. A reference level takes precedence over a
    // reference range, and a reference range takes precedence over the incoming value.
    if ((refLevel = templateLine.getReferenceLevel()) != -1)
    {
      // specific reference level: check the lines on that level

      return hasActiveLevelReferenceValue(refLevel);
    }
    else
    {
      // reference range: check the condition value sum or the subtotal sum,
      // depending on whether the range has a condition

      ReferenceRange range;

      if ((range = templateLine.getReferenceRange()) != null)
      {
        // A range with a condition is active if any condition in it is active. Otherwise it is
        // active if any subtotal in it has an active base value.
        return range.hasCondition() ? hasActiveConditionValueSum(range) : hasActiveSubtotalSum(range);
      }
      else
      {
        // no reference: check the incoming value

        return hasActiveIncomingValue();
      }
    }
  }

  //-------------------------------------------------------------------------
  /**
   * Returns the incoming value that results in the given value for this
   * line. By default, the given value is returned unchanged.
   * @param value
   *   new value
   * @return
   *   the corresponding incoming value
   * @throws ValidationException
   *   one of the appropriate standard exceptions
   */

  Money inverseCompute(Money value) throws ValidationException
  {
    // Subclasses that transform the incoming value override this to undo that transformation.
    return value;     // default: incoming = new value
  }

  //=========================================================================//
  // IMPLEMENTATION - XML interface; for CalculationReader                   //
  //=========================================================================//

  static ItemCalculationLine read(CalculationReader reader, ItemCalculation calc, LineType lineType) throws XMLStreamException, XMLSchemaException
  {
    XMLStreamReader in = reader.getStreamReader();
    assert in.isStartElement();

    // The key is read first because its procedure line decides which concrete class is created
    // below.
    Pair<PricingProcedureLine, LineKey> lines = readLineKey(reader, lineType);
    ItemCalculationLine line;

    PricingProcedureLine procLine;
    switch (lineType)
    {
      case Condition:
        LineKey lineKey;

        procLine = lines.getFirst();
        lineKey = lines.getSecond();

        // Only condition lines receive the parsed LineKey. The other line types are built from the
        // procedure line alone.
        switch (procLine.getConditionType().getConditionClass())
        {
          case Price:
            line = new PriceCondition(calc, procLine, lineKey);
            break;
          case PriceModifier:
            line = new PriceModifierCondition(calc, procLine, lineKey);
            break;
          case Tax:
            line = new TaxCondition(calc, procLine, lineKey);
            break;
          default:
            throw new AssertionError();
        }

        break;
      case Subtotal:
        procLine = lines.getFirst();
        line = new ItemSubtotal(calc, procLine);
        break;
      case Text:
        procLine = lines.getFirst();
        line = new ItemTextLine(calc, procLine);
        break;
      case CalculationBreak:
        procLine = lines.getFirst();
        line = new ItemBreakLine(calc, procLine);
        break;
      default:
        throw new AssertionError();
    }

    // Attributes must be read while the stream is still on the start element, before readElements
    // moves past it.
    assert in.getLocalName().equals(line.getElementTag());
    line.readAttributes(reader);
    line.readElements(reader);

    return line;
  }

  //=========================================================================//
  // IMPLEMENTATION                                                          //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /**
   * Adds all valid dependent nodes to dependents.
   * @param dependents
   *   stack of dependents
   */

  /*override*/ protected void addValidDependents(DependencyStack<CalculationNode> dependents)
  {
    // Add all valid child nodes to the dependent nodes

    super.addValidDependents(dependents);

    ConditionGroup group;

    // For a condition child, its group is offered before the child when the group is valid and
    // depends on member reference values.
    for (CalculationLine child : getChildLines())
    {
      assert child != null;
      if (child instanceof ItemCondition)
      {
        ItemCondition lineCond = (ItemCondition)child;
        if ((group = lineCond.getConditionGroup()) != null            // has a group
         && group.isValid()                                           // group is valid
         && group.dependsOnMemberReferenceValue())                    // active member reference values in group
        {
          dependents.offer(group);
        }
      }

      if (child.isValid())
        dependents.offer(child);
    }

    // Add all valid lines that reference this line to the dependent nodes

    ItemCalculation calc = getCalculation();

    // Lines referencing this line's level depend on its result and must be offered as well.
    for (LineKey key : getPricingProcedureLine().getLevel().getReferencingLines())
    {
      if (!key.isMultiResult())
      {
        ItemCalculationLine line;
        // A single-result key may name a line that does not exist in this calculation. Such a key
        // is skipped.
        if ((line = calc._getLine(key)) != null && line.isValid())
          dependents.offer(line);
      }
      else
      {
        // all valid lines on referencing level

        int l = key.getLevel();
        // A multi-result key stands for every line on its level. The walk stops at the first line
        // of another level or at the end.
        for (ItemCalculationLine ix = calc.getFirstLineOnLevel(l); ix != null && ix.getLevel() == l; ix = ix.getNextLine())
        {
          if (ix.isValid())
            dependents.offer(ix);
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  /**
   * Resets the calculated result (amount, quantity relation, value) for the line.
   * (Overridable.)
   */

  /*override*/ protected void doInvalidate()
  {
    // Reset the condition result...

    m_amount = null;
    m_qtyRel = Quantity.INVALID;
    m_value = Money.INVALID;

    super.doInvalidate();
  }

  //-------------------------------------------------------------------------
  /**
   * Returns the incoming value for the first line in the calculation, which
   * has no previous line: throws an exception or returns INVALID.
   * (Overridable)
   * @param noThrow
   *   if <code>false</code>, throws an exception; if <code>true</code>
   *   returns <code>INVALID</code> instead
   * @return
   *   <code>INVALID</code> if <code>noThrow</code> is <code>true</code>
   * @throws ValidationException
   *   <code>noThrow</code> is <code>false</code>
   */

  /*override*/ protected Money getFirstLineIncomingValue(boolean noThrow) throws ValidationException
  {
    // With noThrow set, the caller gets Money.INVALID instead of the exception.
    if (!noThrow)
      throw new LineNotFoundException(ValueKind.Incoming, ErrorCode.NoPreviousLine);
    else
      return Money.INVALID;
  }

  //-------------------------------------------------------------------------
  /**
   * Returns the condition value sum for the specified range of lines in
   * {@link #getCalculation}. Only conditions with valid data are included.
   * @param range
   *   value range for reference
   * @param plainValue
   *   if <code>true</code>, includes the plain condition value; otherwise
   *   includes the condition reference value
   * @return
   *   <i>&#931;</i> <code>getValue()</code> for all matching lines in {@link #getCalculation}
   */

  @Override
  /*override*/ protected Money getConditionValueSum(LevelRange range, boolean plainValue) throws ValidationException
  {
    // initialize return value to 0 in the document currency

    Money result = getDocumentCalculation().getMonetaryZero();

    // (1) add the values of all matching condition lines in the calculation

    Money value;

    // Conditions without valid data are skipped rather than failing the sum. An empty range yields
    // zero in the document currency.
    for (ItemCalculationLine calcLine : getCalculation().<ItemCalculationLine>getLineRangeIterable(range))
    {
      if ((calcLine instanceof ItemCondition) && ((ItemCondition)calcLine).hasValidData())
      {
        value = plainValue ? ((ItemCondition)calcLine).getValue() : ((ItemCondition)calcLine).getValue(ValueKind.Reference);
        result = Util.add(ValueKind.Reference, result, value);
      }
    }

    return result;
  }

  //-------------------------------------------------------------------------
  /**
   * Returns the sum of all subtotal line results for the specified range of
   * lines in {@link #getCalculation}. If any subtotal in the range has an
   * active base value, only such subtotals are included.
   * @param range
   *   value range for reference
   * @param plainValue
   *   if <code>true</code>, includes the plain subtotal value; otherwise
   *   includes the reference value
   * @return
   *   <i>&#931;</i> of all matching <code>Value</code> fields in
   *   <code>ItemSubtotal</code> rows in {@link #getCalculation}; if no subtotal
   *   lines were found, returns zero
   */

  @Override
  /*override*/ protected Money getSubtotalSum(LevelRange range, boolean plainValue) throws ValidationException
  {
    // initialize return value to 0 in the document currency

    Money result = getDocumentCalculation().getMonetaryZero();

    // (1) add all matching subtotal values (plain or reference) in the calculation

    boolean testBaseValue = hasActiveSubtotalSum(range);
    Money value;

    // If any subtotal in the range has an active base value, subtotals without one are left out.
    // Otherwise all subtotals count. Either way the range is walked twice, once by
    // hasActiveSubtotalSum.
    for (ItemCalculationLine calcLine : getCalculation().<ItemCalculationLine>getLineRangeIterable(range))
    {
      if ((calcLine instanceof ItemSubtotal) && (!testBaseValue || ((ItemSubtotal)calcLine).hasActiveBaseValue()))
      {
        value = plainValue ? ((ItemSubtotal)calcLine).getValue() : ((ItemSubtotal)calcLine).getValue(ValueKind.Reference);
        result = Util.add(ValueKind.Reference, result, value);
      }
    }

    return result;
  }

  //=========================================================================//
  // INTERNALS                                                               //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /**
   * Checks if this line was disposed and throws an exception if so.
   * @throws ObjectDisposedException
   *   this line was disposed
   */

  protected final void checkDisposed()
  {
    if (m_disposed)
      throw new ObjectDisposedException(this);
  }

  //-------------------------------------------------------------------------
  /**
   * Sets the calculated amount; the line must not be valid.
   * @param amount
   *   the amount, must not be <code>null</code>
   */

  protected final void setAmount(Value amount)
  {
    assert amount != null;
    // Results may be stored only while the line is invalid, which is during its computation.
    assert !isValid();
    m_amount = amount;
  }

  //-------------------------------------------------------------------------
  /**
   * Sets the calculated quantity relation; the line must not be valid.
   * @param qtyRel
   *   the quantity relation, must not be <code>null</code>
   */

  protected final void setQuantityRelation(Quantity qtyRel)
  {
    assert qtyRel != null;
    assert !isValid();
    m_qtyRel = qtyRel;
  }

  //-------------------------------------------------------------------------
  /**
   * Sets the calculated value; the line must not be valid.
   * @param value
   *   the value, must not be <code>null</code>
   */

  protected final void setValue(Money value)
  {
    assert value != null;
    assert !isValid();
    m_value = value;
  }

  //-------------------------------------------------------------------------
  /**
   * Checks the parent lines of this line for an active incoming value: the
   * nearest condition with valid data yields <code>true</code>, a condition
   * with a subsequent price or a break line yields <code>false</code>.
   * @return
   *   <code>true</code> if the incoming value is provided by an active condition
   */

  private boolean hasActiveIncomingValue()
  {
    CalculationLine calcLine = this;

    // The walk starts at the parent, not at this line. The first condition with a subsequent price
    // yields false, and the first with valid data yields true. Other conditions are passed over,
    // and a break line ends the walk.
    while ((calcLine = calcLine.getParentLine()) != null)
    {
      assert calcLine != null;
      if (calcLine instanceof ItemCondition)
      {
        ItemCondition cond = (ItemCondition)calcLine;
        if (cond.hasSubsequentPrice())
          return false;
        else if (cond.hasValidData())
          return true;
        // else nothing to do
      }
      else if (calcLine instanceof ItemBreakLine)
        break;
    }

    return false;
  }

  //-------------------------------------------------------------------------
  /**
   * Checks the last line on a specific level and its parent lines for an
   * active condition.
   * @param level
   *   the reference level
   * @return
   *   <code>true</code> if a condition with valid data is found before any
   *   condition with a subsequent price
   */

  private boolean hasActiveLevelReferenceValue(int level)
  {
    CalculationLine lastLine = getCalculation().getLastLineOnLevel(level);
    // A null line is unexpected. With assertions disabled the result is then false.
    if (lastLine == null)
    {
      // a referenced level is expected to have lines
      assert false;
    }
    else
    {
      // Unlike hasActiveIncomingValue, the last line itself is tested before its parents, and
      // break lines do not stop the walk.
      do
      {
        assert lastLine != null;
        if (lastLine instanceof ItemCondition)
        {
          ItemCondition calcLine;

          calcLine = (ItemCondition)lastLine;
          if (calcLine.hasSubsequentPrice())
            return false;
          else if (calcLine.hasValidData())
            return true;
          // else nothing to do
        }
      } while((lastLine = lastLine.getParentLine()) != null);
    }

    return false;
  }

  //-------------------------------------------------------------------------
  /**
   * Checks if at least one condition line in the range is active.
   * @param range
   *   the line range to check
   * @return
   *   <code>true</code> if an active condition line is found
   */

  private boolean hasActiveConditionValueSum(LevelRange range)
  {
    for (ItemCalculationLine calcLine : getCalculation().<ItemCalculationLine>getLineRangeIterable(range))
    {
      // This uses isActive, whereas the value sum filters on hasValidData.
      if ((calcLine instanceof ItemCondition) && ((ItemCondition)calcLine).isActive())
        return true;
    }

    return false;
  }

  //-------------------------------------------------------------------------
  /**
   * Checks if at least one subtotal line in the range has an active base value.
   * @param range
   *   the line range to check
   * @return
   *   <code>true</code> if such a subtotal line is found
   */

  private boolean hasActiveSubtotalSum(LevelRange range)
  {
    for (ItemCalculationLine calcLine : getCalculation().<ItemCalculationLine>getLineRangeIterable(range))
    {
      if ((calcLine instanceof ItemSubtotal) && ((ItemSubtotal)calcLine).hasActiveBaseValue())
        return true;
    }

    return false;
  }

  //-------------------------------------------------------------------------
  /**
   * Applies the value formula at item level, if any, to this line.
   * @return
   *   the resulting <code>m_value</code>
   * @throws ValidationException
   *   one of the appropriate exceptions
   */

  protected final Money applyValueFormula() throws ValidationException
  {
    Formula formula = getPricingProcedureLine().getValueFormula(CalculationLevel.Item);
    // Without an item-level formula, the current m_value is returned unchanged.
    if (formula != null)
    {
      // values provided to the formula

      final ItemCalculation calc = getCalculation();
      final Decimal64 qty = calc.getQuantity();
      final Quantity unitSz = calc.getSalesUnitSize();

      // initialize the value formula parameters

      ValueFormulaEvaluator formulaState = new ValueFormulaEvaluator(this, formula)
      {
        @Override
        /*override*/ protected Object getInitialValue(String fieldName)
        {
          // Unlisted field names yield null. The fields amount, qtyrel and value are read directly
          // because the getters would call validate.
          switch (fieldName)
          {
            case "inval":
              return ItemCalculationLine.this.getIncomingValue();
            case "base":
              return ItemCalculationLine.this.getBaseValue();
            case "amount":
              return ItemCalculationLine.this.m_amount;
            case "qtyrel":
              return ItemCalculationLine.this.m_qtyRel;
            case "value":
              return ItemCalculationLine.this.m_value;
            case "qty":
              return qty;
            case "unitsz":
              return unitSz;
            case "netval":
              return ItemCalculationLine.this.getNetValue();
          }

          return null;
        }
      };

      // compute the result

      formulaState.evaluate();

      // The results are assigned directly, not through the setters, so their !isValid assertions
      // are not applied here.
      m_amount = formulaState.getAmountResult();
      m_qtyRel = formulaState.getQuantityRelationResult();
      m_value = formulaState.getValueResult();
    }

    return m_value;
  }

  //-------------------------------------------------------------------------
  /**
   * <em>Helper method for {@link #read};<br>
   * Reads a child element in an <code>ItemCalculationLine</code> descriptor.
   * (Overridable.)</em>
   * @param reader
   *   the calculation reader
   * @param tag
   *   the child element tag
   * @return
   *   <code>true</code> if the child element <code>tag</code> was recognized and
   *   successfully read by this level, or <code>false</code> if not
   * @throws XMLStreamException
   *   input XML undecodable
   * @throws XMLSchemaException
   *   an XML schema exception occurred
   */

  /*override*/ protected boolean readElement(CalculationReader reader, String tag) throws XMLStreamException, XMLSchemaException
  {
    // By default no child element is recognized, so readElements skips all of them.
    return false;
  }

  //-------------------------------------------------------------------------
  /**
   * <em>Helper method for {@link #read};<br>
   * Reads all attributes in an <code>ItemCalculationLine</code> descriptor.
   * (Overridable.)</em>
   * @param reader
   *   the calculation reader
   * @throws XMLStreamException
   *   input XML undecodable
   * @throws XMLSchemaException
   *   an XML schema exception occurred
   */

  /*override*/ protected void readAttributes(CalculationReader reader) throws XMLStreamException, XMLSchemaException { }

  //-------------------------------------------------------------------------
  /**
   * <em>Helper method for {@link #read};<br>
   * Reads all child elements in an <code>ItemCalculationLine</code> descriptor.</em>
   * @param reader
   *   the calculation reader
   * @throws XMLStreamException
   *   input XML undecodable
   * @throws XMLSchemaException
   *   an XML schema exception occurred
   */

  private void readElements(CalculationReader reader) throws XMLStreamException, XMLSchemaException
  {
    XMLStreamReader in = reader.getStreamReader();

    // The loop ends when no further start element is found. Subclasses claim tags by overriding
    // readElement.
    for (String tagName; (tagName = XML.readNextStartElementTag(in)) != null; )
    {
      // skip any unknown child element

      if (!readElement(reader, tagName))
        XML.skipElement(in);
    }
  }
}
