/*
 * Models one line of a document pricing calculation: each line is tied to a pricing procedure line
 * and a level/counter key, and caches an outgoing money value that invalidation resets and that
 * subclasses set again via setOutgoingValue. Parent and child lines are found from the previous
 * and next lines, or, when the level changes, by walking the PricingProcedureLevel tree up or
 * down. Incoming, reference and base values come from the parent line's outgoing value or from a
 * referenced level or line range, with range sums and the first line's value left to subclasses.
 * Dependency helpers push invalid lines onto a DependencyStack, and the key is written to and read
 * back from XML as level and counter attributes.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.ISubtotal;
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
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.generic.DependencyStack;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base class for the lines of a calculation.
 */
abstract class CalculationLine
        extends CalculationNode
        implements ICalculationLine {
  /**
   * Pricing procedure line this line was created from; the constructor's assertions tie its level
   * and counter range to m_lineKey.
   */
  private final PricingProcedureLine m_ppLine;
  private final LineKey m_lineKey;

  /**
   * Cached outgoing value; Money.INVALID after construction and after every doInvalidate until a
   * subclass stores a new value.
   */
  private Money m_outgoingValue;

  /**
   * Preconditions: the key's level equals the procedure line's level number and its counter lies
   * in [counter, counter + maxOccurs), e.g. counter 10 with maxOccurs 3 allows keys 10, 11 and 12.
   */
  CalculationLine(DocumentCalculation calculation, PricingProcedureLine ppLine, LineKey lineKey) {
    super(calculation);
    assert ppLine != null;
    assert lineKey.getLevel() == ppLine.getLevelNumber();
    assert lineKey.getCounter() >= ppLine.getCounter();
    assert lineKey.getCounter() < ppLine.getCounter() + ppLine.getMaxOccurs();
    m_ppLine = ppLine;
    m_lineKey = lineKey;
    m_outgoingValue = Money.INVALID;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append(' ').append(m_lineKey);
    // The condition type name is appended only when the procedure line has one.
    ConditionType condType = m_ppLine.getConditionType();
    if (condType != null) {
      sb.append(' ').append(condType.getName());
    }
    return sb.toString();
  }

  @Override
  public abstract Calculation getCalculation();

  @Override
  public final PricingProcedureLine getPricingProcedureLine() {
    return m_ppLine;
  }

  @Override
  public final int getLevel() {
    return m_lineKey.getLevel();
  }

  /**
   * Returns the counter of a line.
   *
   * @return Line counter.
   */
  public final int getCounter() {
    return m_lineKey.getCounter();
  }

  public final LineKey getLineKey() {
    return m_lineKey;
  }

  public String getDescription(LanguageList languages) {
    return m_ppLine.getDisplayName(languages);
  }

  @Override
  public abstract CalculationLine getPreviousLine();

  @Override
  public abstract CalculationLine getNextLine();

  @Override
  public final CalculationLine getParentLine() {
    /*
      Within a level, the parent is the previous line. On the first line of a level, the parent is
      the last line of the nearest ancestor level (in the PricingProcedureLevel hierarchy) that has lines.
    */
    CalculationLine prevLine = getPreviousLine();
    // No previous line, or one on the same level, means the previous line itself is the parent.
    if (prevLine == null || prevLine.getLevel() == getLevel()) {
      return prevLine;
    }

    Calculation calc = getCalculation();
    PricingProcedureLevel level = getPricingProcedureLine().getLevel();
    // Climbs ancestor levels, skipping those without lines; null when no ancestor level has a
    // line.
    while ((level = level.getParentLevel()) != null) {
      CalculationLine line = calc.getLastLineOnLevel(level.getLevelNumber());
      if (line != null) {
        return line;
      }
    }
    return null;
  }

  public Money getIncomingValue() {
    // Passing true skips this class's Util.checkMonetaryValue calls, so a ValidationException is
    // not expected here and is rethrown as AssertionError; the other two value getters follow the
    // same pattern.
    try {
      return getIncomingValue(true);
    }
    catch (ValidationException e) {
      throw new AssertionError(e);
    }
  }

  public final Money getReferenceValue() {
    try {
      return getReferenceValue(getPricingProcedureLine(), true);
    }
    catch (ValidationException e) {
      throw new AssertionError(e);
    }
  }

  public Money getBaseValue() {
    try {
      return getBaseValue(true);
    }
    catch (ValidationException e) {
      throw new AssertionError(e);
    }
  }

  public final Money getOutgoingValue() {
    // Brings the line up to date before the cached value is read.
    validate();
    return m_outgoingValue;
  }

  public List<? extends ICalculationLineData> getDetailedData() {
    // By default a line has no detailed data.
    return Immutable.emptyList();
  }

  @Override
  public ValidationException getValidationException() {
    return super.getValidationException();
  }

  public Quantity getQuantityRelation() {
    return Quantity.INVALID;
  }

  final void initialize() {
    // The subclass hook runs first, then the line is marked invalid so its value is computed on
    // the next read.
    doInitialize();
    invalidate();
  }

  abstract void dispose();

  void aboutToBeRemoved() {
    invalidate();
  }

  final Collection<CalculationLine> getChildLines() {
    CalculationLine nextLine = getNextLine();
    if (nextLine == null) {
      return Immutable.emptyList();
    }
    // A next line on the same level is the only child.
    if (nextLine.getLevel() == getLevel()) {
      return Immutable.singletonList(nextLine);
    }

    // descend the level hierarchy to the first lines of the nearest child levels that have lines
    Calculation calc = getCalculation();
    PricingProcedureLevel level = getPricingProcedureLine().getLevel();
    while (true) {
      // Descends level by level; a single child level without lines is skipped by continuing with
      // its own children.
      List<?> childLevels = level.getChildLevels();
      switch (childLevels.size()) {
        case 0:
          return Immutable.emptyList();
        case 1: {
          level = (PricingProcedureLevel) childLevels.get(0);
          CalculationLine firstLine = calc.getFirstLineOnLevel(level.getLevelNumber());
          if (firstLine != null) {
            return Immutable.singletonList(firstLine);
          }
          continue;
        }
        default: {
          // Several child levels are searched breadth-first: a level with a first line contributes
          // it, otherwise its child levels are queued, e.g. children A (has lines) and B (empty,
          // children C and D) give A's first line, then those of C and D where present.
          List<CalculationLine> lines = new ArrayList<CalculationLine>(childLevels.size());
          ArrayDeque<Object> deque = new ArrayDeque<Object>(childLevels);
          PricingProcedureLevel childLevel;
          while ((childLevel = (PricingProcedureLevel) deque.poll()) != null) {
            CalculationLine firstLine = calc.getFirstLineOnLevel(childLevel.getLevelNumber());
            if (firstLine != null) {
              lines.add(firstLine);
              continue;
            }
            deque.addAll(childLevel.getChildLevels());
          }
          return lines;
        }
      }
    }
  }

  final Money getIncomingValue(boolean throwOnError) throws ValidationException {
    // The incoming value is the parent line's outgoing value; a line without a parent gets it from
    // the subclass.
    CalculationLine prevLine = getParentLine();
    if (prevLine == null) {
      return getFirstLineIncomingValue(throwOnError);
    }
    Money value = prevLine.getOutgoingValue();
    // Only with throwOnError false is the parent's value checked through Util.checkMonetaryValue.
    if (!throwOnError) {
      Util.checkMonetaryValue(ValueKind.Incoming, value, ValueKind.Outgoing);
    }
    return value;
  }

  final Money getBaseValue(boolean throwOnError) throws ValidationException {
    Money value = getReferenceValue(getPricingProcedureLine(), throwOnError);
    // A null reference value means no reference is defined, so the incoming value is used instead.
    return (value != null) ? value : getIncomingValue(throwOnError);
  }

  final Money getReferenceValue(PricingProcedureLine ppLine, boolean throwOnError) throws ValidationException {
    int refLevelNumber;
    // A reference level (-1 means none) takes precedence over a reference range; a range sums
    // condition values when it has a condition and subtotals otherwise, and null results when
    // neither is set.
    if ((refLevelNumber = ppLine.getReferenceLevel()) != -1) {
      return getLevelReferenceValue(refLevelNumber, throwOnError);
    }

    ReferenceRange refRange;
    if ((refRange = ppLine.getReferenceRange()) != null) {
      return refRange.hasCondition() ?
             getConditionValueSum(refRange, throwOnError) :
             getSubtotalSum(refRange, throwOnError);
    }

    return null;
  }

  final void addInvalidBaseValueDependees(DependencyStack<CalculationNode> dstack) {
    // Mirrors getBaseValue: the parent line is a dependency only when no reference level or range
    // is defined.
    if (!addInvalidReferenceDependees(dstack)) {
      addParentLineIfInvalid(dstack);
    }
  }

  final void write(CalculationWriter writer) throws IOException {
    writer.startElement(getElementTag(), ElementFormat.MultiLine);
    writeAttributes(writer);
    writeElements(writer);
    writer.endElement();
  }

  @Override
  protected void doInvalidate() {
    // The cache is cleared before the superclass does its own invalidation.
    m_outgoingValue = Money.INVALID;
    super.doInvalidate();
  }

  protected void doInitialize() {
    // empty default implementation
  }

  protected abstract Money getFirstLineIncomingValue(boolean throwOnError) throws ValidationException;

  protected abstract Money getConditionValueSum(LevelRange range, boolean throwOnError) throws ValidationException;

  protected abstract Money getSubtotalSum(LevelRange range, boolean throwOnError) throws ValidationException;

  protected abstract String getElementTag();

  /**
   * May only be called while the line is not yet valid, i.e. during its recomputation, and never
   * with null.
   */
  protected final void setOutgoingValue(Money value) {
    assert value != null;
    assert !isValid();
    m_outgoingValue = value;
  }

  protected final void addParentLineIfInvalid(DependencyStack<CalculationNode> dstack) {
    CalculationLine prevLine = getParentLine();
    if (prevLine != null && !prevLine.isValid()) {
      dstack.offer(prevLine);
    }
  }

  /**
   * Returns true when a reference level or range is defined, even if no line was pushed, and false
   * otherwise.
   */
  protected final boolean addInvalidReferenceDependees(DependencyStack<CalculationNode> dstack) {
    return addInvalidReferenceDependees(dstack, getPricingProcedureLine());
  }

  protected final boolean addInvalidReferenceDependees(DependencyStack<CalculationNode> dstack,
                                                       PricingProcedureLine ppLine) {
    int refLevelNumber;
    if ((refLevelNumber = ppLine.getReferenceLevel()) != -1) {
      CalculationLine refLine = getCalculation().getLastLineOnLevel(refLevelNumber);
      if (refLine == null) {
        assert false;
      }
      else if (!refLine.isValid()) {
        dstack.offer(refLine);
      }
    }
    else {
      ReferenceRange refRange;
      if ((refRange = ppLine.getReferenceRange()) == null) {
        return false;
      }
      Calculation calculation = getCalculation();
      // Only lines of the kind the range sum reads are pushed: ItemCondition lines for ranges with
      // a condition, ItemSubtotal lines otherwise.
      Class<?> klass = refRange.hasCondition() ? ItemCondition.class : ItemSubtotal.class;
      for (CalculationLine line : calculation.getLineRangeIterable(refRange)) {
        if (!line.isValid() && klass.isInstance(line)) {
          dstack.offer(line);
        }
      }
    }
    return true;
  }

  protected final void addInvalidValueFormulaDependees(DependencyStack<CalculationNode> dstack) {
    // The NET_VALUE line becomes a dependency only when a value formula exists for this line.
    if (ValueFormulaEvaluator.hasFormula(this)) {
      CalculationLine netLine = getNetValueLine();
      if (netLine != null && !netLine.isValid()) {
        dstack.offer(netLine);
      }
    }
  }

  protected final Money getNetValue() {
    CalculationLine netLine = getNetValueLine();
    // Null when no NET_VALUE line exists on a lower level number than this line.
    return (netLine != null) ? netLine.getValue() : null;
  }

  protected final CalculationLine getFirstInverseCalculationLine() {
    assert (this instanceof ISubtotal);
    PricingProcedureLine ppLine = getPricingProcedureLine();
    // Margin subtotals always use the parent line; others use the last line of their reference
    // level if one is set, else the parent line.
    if (ppLine.getSubtotalType().isMargin()) {
      return getParentLine();
    }
    int refLevelNumber;
    if ((refLevelNumber = ppLine.getReferenceLevel()) != -1) {
      return getCalculation().getLastLineOnLevel(refLevelNumber);
    }
    return getParentLine();
  }

  protected void writeAttributes(CalculationWriter writer) throws IOException {
    // readLineKey reads these same two attributes back.
    writer.attribute("level", m_lineKey.getLevel());
    writer.attribute("counter", m_lineKey.getCounter());
  }

  protected void writeElements(CalculationWriter writer) throws IOException {
  }

  /**
   * Resolves the level and counter attributes to the first procedure line on that level whose
   * counter range contains the counter, e.g. with lines at counter 10 (maxOccurs 3) and 20
   * (maxOccurs 1), counter 11 yields the first line with key counter 11, while counter 15 raises
   * "invalid counter".
   */
  protected static Pair<PricingProcedureLine, LineKey> readLineKey(CalculationReader reader, LineType lineType)
          throws XMLStreamException, XMLSchemaException {
    XMLStreamReader xmlReader = reader.getStreamReader();
    assert xmlReader.isStartElement();

    int level = XML.getIntegerAttribute(xmlReader, "level");
    int counter = XML.getIntegerAttribute(xmlReader, "counter");
    PricingProcedure proc = reader.getPricingProcedure();

    PricingProcedureLevel ppLevel;
    ppLevel = proc.getLevel(level);
    if (ppLevel == null) {
      throw XML.newSchemaException(xmlReader, "invalid level number");
    }

    PricingProcedureLine foundPpLine = null;
    LineKey foundLineKey = null;
    for (PricingProcedureLine ppLine : ppLevel.getLines()) {
      int lowerBound = ppLine.getCounter();
      if (counter >= lowerBound && counter < lowerBound + ppLine.getMaxOccurs()) {
        foundPpLine = ppLine;
        foundLineKey = foundPpLine.getKey().withCounter(counter);
        break;
      }
    }

    if (foundPpLine == null) {
      throw XML.newSchemaException(xmlReader, "invalid counter");
    }

    // The matching procedure line must also have the line type the caller expects.
    if (foundPpLine.getLineType() != lineType) {
      throw XML.newSchemaException(xmlReader, "level/counter reference pricing procedure line of wrong type");
    }

    return new Pair<PricingProcedureLine, LineKey>(foundPpLine, foundLineKey);
  }

  private Money getLevelReferenceValue(int refLevelNumber, boolean throwOnError) throws ValidationException {
    Money value;
    // The reference value is the outgoing value of the last line on the referenced level; with no
    // such line, throwOnError false raises LineNotFoundException and true yields Money.INVALID.
    CalculationLine refLine = getCalculation().getLastLineOnLevel(refLevelNumber);
    if (refLine == null) {
      assert false;
      if (!throwOnError) {
        throw new LineNotFoundException(ValueKind.Reference, ErrorCode.ReferencedLineNotFound);
      }
      value = Money.INVALID;
    }
    else {
      value = refLine.getOutgoingValue();
      if (!throwOnError) {
        Util.checkMonetaryValue(ValueKind.Reference, value, ValueKind.Outgoing);
      }
    }
    return value;
  }

  private CalculationLine getNetValueLine() {
    Calculation calc = getCalculation();
    // The NET_VALUE line counts only if its level number is lower than this line's level.
    PricingProcedureLine ppLine = calc.getPricingProcedure().getLineByTag("NET_VALUE");
    return (ppLine != null && ppLine.getLevelNumber() < getLevel()) ? calc._getLine(ppLine.getKey()) : null;
  }
}
