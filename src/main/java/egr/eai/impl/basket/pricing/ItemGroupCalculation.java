/*
 * Keeps the aggregated pricing lines for a group of item calculations and rejects manual condition
 * changes. Members join and leave through updateItemCalculationMap, which compares the current map
 * with a new id list. Aggregate condition lines are created when an item condition is first added
 * for their key. They are dropped when removal reports true, unless the procedure line always
 * exists. Public line access first runs validateSetOfLines, which re-validates each member's
 * condition records once after lineSetInvalid clears the flag. dispose detaches every member under
 * deferred notifications, after which invalidate throws.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.INotificationContext;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemGroupCalculation;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.ReadOnlyException;
import egr.generic.Immutable;
import egr.generic.ObjectDisposedException;
import egr.generic.UnmodifiableIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class ItemGroupCalculation extends AggregateCalculation
                                    implements IItemGroupCalculation {

  /**
   * Set by dispose in a finally block; once true, checkDisposed throws ObjectDisposedException.
   */
  private boolean m_disposed;
  /**
   * Members keyed by item id; entries are paired with addToItemGroupCalculation and
   * removeFromItemGroupCalculation calls on the item itself.
   */
  private final HashMap<UUID, ItemCalculation> m_itemCalcMap = new HashMap<>();
  private final CalculationLineSet<AggregateCalculationLine> m_lines =
        new CalculationLineSet<>(AggregateCalculationLine.class, this);
  /**
   * Starts false, so the first public line access validates every member's condition records.
   */
  private boolean m_lineSetValid;

  protected ItemGroupCalculation(DocumentCalculation calculation, CalculationLevel level) {
    super(calculation, level);
  }

  @Override
  public final Iterator<AggregateCalculationLine> getLineIterator()
                                      throws InconsistentStateException {
    // Validation runs before the iterator is built, because validating condition records may add
    // or remove aggregate lines.
    validateSetOfLines();
    return new UnmodifiableIterator<>(m_lines.iterator());
  }

  @Override
  public final AggregateCalculationLine getLine(LineKey key)
            throws IllegalArgumentException, InconsistentStateException {
    validateSetOfLines();
    return _getLine(key);
  }

  public List<IConditionType> getAddableConditionTypes() {
    return Immutable.emptyList();
  }

  public LineKey addManualCondition(String conditionType, LineKey afterLineKey)
                 throws ReadOnlyException {
    // No manual conditions are supported here: the addable types are empty and both mutators
    // always throw.
    throw new ReadOnlyException("calculation is read-only");
  }

  public boolean removeCondition(LineKey lineKey)
             throws ReadOnlyException {
    throw new ReadOnlyException("calculation is read-only");
  }

  @Override
  public final Collection<ItemCalculation> getItemCalculations() {
    return Collections.unmodifiableCollection(m_itemCalcMap.values());
  }

  @Override
  public final ItemCalculation getItemCalculation(UUID id) {
    return m_itemCalcMap.get(id);
  }

  /**
   * Repeated calls do nothing; the object is marked disposed even if disposeImpl throws part-way.
   */
  final void dispose() {
    if (!m_disposed) {
      // Notifications raised while members detach are held until the context closes at the end of
      // the try.
      try (INotificationContext notifyContext = getDocumentCalculation().deferNotifications()) {
        disposeImpl();
      } finally {
        m_disposed = true;
      }
    }
  }

  protected void disposeImpl() {
    Iterator<Map.Entry<UUID, ItemCalculation>> itr =
        m_itemCalcMap.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<UUID, ItemCalculation> e = itr.next();
      ItemCalculation ic = e.getValue();
      ic.removeFromItemGroupCalculation(this);
      // The entry is removed through the iterator, so the map is not changed around the live
      // iteration.
      itr.remove();
    }
    m_lines.clear();
  }

  /**
   * Adds the procedure's always-existing lines in procedure order, then each document header
   * condition not yet present; the assert expects an empty line set.
   */
  void addDefaultSetOfLines() {
    PricingProcedure pricProc = getPricingProcedure();
    for (PricingProcedureLine procLine : pricProc.getLines()) {
      if (!isAlwaysExisting(procLine)) {
        continue;
      }
      LineKey lk = procLine.getKey();

      assert(m_lines.get(lk) == null);
      m_lines.add(newLine(procLine, lk));
    }
    for (LineKey hcKey : getDocumentCalculation().getHeaderConditionLineKeys()) {
      PricingProcedureLine procLine = pricProc.getLine(hcKey);

      assert(procLine.getConditionType().isHeaderCondition());
      // Header conditions with insert mode Always were already added by the first loop, so this
      // check keeps them from being added twice.
      if (!m_lines.containsKey(hcKey)) {
        m_lines.add(newLine(procLine, hcKey));
      }
    }
  }

  @Override
  final AggregateCalculationLine _getLine(LineKey key)
                                   throws IllegalArgumentException {
    return m_lines.get(key);
  }

  @Override
  final AggregateCalculationLine getPreviousLine(LineKey key)
               throws IllegalArgumentException, IllegalStateException {
    return m_lines.getPrevious(key);
  }

  @Override
  final AggregateCalculationLine getNextLine(LineKey key)
               throws IllegalArgumentException, IllegalStateException {
    return m_lines.getNext(key);
  }

  @Override
  final AggregateCalculationLine getFirstLineOnLevel(int level) {
    return m_lines.getFirstOnLevel(level);
  }

  @Override
  final AggregateCalculationLine getLastLineOnLevel(int level) {
    return m_lines.getLastOnLevel(level);
  }

  @Override
  final Iterable<AggregateCalculationLine> getLineRangeIterable(LevelRange lvlRg) {
    return m_lines.iterable(lvlRg);
  }

  void removeItemCalculation(UUID id) {
    m_itemCalcMap.remove(id);
  }

  void lineSetInvalid() {
    m_lineSetValid = false;
  }

  void validateSetOfLines()
    throws InconsistentStateException {
    // If a member's validateConditionRecords throws, the flag stays false and the next access
    // validates all members again.
    if (!m_lineSetValid) {
      for (ItemCalculation ic : m_itemCalcMap.values()) {
        ic.validateConditionRecords();
      }
      m_lineSetValid = true;
    }
  }

  void addHeaderCondition(LineKey lineKey) {
    // Header condition lines belong only to group calculations, never to the document calculation
    // itself.
    assert((AggregateCalculation) getDocumentCalculation() != this);

    PricingProcedureLine procLine = getPricingProcedure().getLine(lineKey);

    assert(procLine.getConditionType().isHeaderCondition());
    assert(m_lines.get(lineKey) == null);
    m_lines.add(newLine(procLine, lineKey));
  }

  void removeHeaderCondition(LineKey lineKey) {
    assert((AggregateCalculation) getDocumentCalculation() != this);

    AggregateCalculationLine line = _getLine(lineKey);
    ItemGroupCondition condition = (ItemGroupCondition) line;

    assert(condition.getConditionType().isHeaderCondition());
    m_lines.remove(line);
  }

  ItemGroupCondition addToAggregateCondition(ItemCondition cond) {
    LineKey condKey = cond.getLineKey();
    PricingProcedureLine procLine = getPricingProcedure().getLine(condKey);

    assert(procLine.getConditionType() != null);
    // Several item conditions can share one aggregate key: the first creates the aggregate line
    // here, and later ones join that existing line.
    LineKey aggrLineKey = condKey.getAggregateCalculationKey();
    AggregateCalculationLine line = m_lines.get(aggrLineKey);

    if (line == null) {
      assert(!procLine.getConditionType().isHeaderCondition());
      line = newLine(procLine, aggrLineKey);
      m_lines.add(line);
    }
    ItemGroupCondition aggregateCondition = (ItemGroupCondition) line;

    aggregateCondition._addItemCondition(cond);
    return aggregateCondition;
  }

  void removeFromAggregateCondition(ItemCondition cond) {
    LineKey aggrLineKey = cond.getLineKey().getAggregateCalculationKey();
    ItemGroupCondition aggregateCondition = (ItemGroupCondition) m_lines.get(aggrLineKey);

    // On a true result the line is removed, except header conditions and always-existing lines,
    // which stay even with no contributing items.
    if (aggregateCondition._removeItemCondition(cond)) {
      if (!aggregateCondition.getConditionType().isHeaderCondition()) {
        if (!isAlwaysExisting(aggregateCondition.getPricingProcedureLine())) {
          boolean d = m_lines.remove(aggregateCondition);

          assert(d);
        }
      }
    }
  }

  protected final boolean isDisposed() {
    return m_disposed;
  }

  protected final void checkDisposed() {
    if (m_disposed) {
      throw new ObjectDisposedException(this);
    }
  }

  protected void invalidate() {
    checkDisposed();
    for (AggregateCalculationLine line : m_lines) {
      line.invalidate();
    }
  }

  protected abstract ItemGroupCondition newAggregateCondition(
      PricingProcedureLine procLine,
      LineKey condLineKey);

  /**
   * Example: map {A,B} and ids [B,C] leaves B untouched, detaches and removes A, then attaches and
   * adds C. An id that is neither an item nor a set article throws before the map changes.
   */
  protected final void updateItemCalculationMap(Collection<UUID> itemIds)
              throws InconsistentStateException {
    DocumentCalculation calc = getDocumentCalculation();
    HashMap<UUID, ItemCalculation> newItems = new HashMap<>();
    HashMap<UUID, ItemCalculation> staleItems =
          new HashMap<>(m_itemCalcMap);

    for (UUID id : itemIds) {
      // Removing from the copy both tests membership and leaves in staleItems only the members
      // missing from itemIds.
      if (staleItems.remove(id) == null) {
        ItemCalculation itemCalc = calc.getItemCalculation(id);

        if (itemCalc != null) {
          newItems.put(id, itemCalc);
        } else {
          // A set article id is accepted as a valid member but gets no map entry.
          if (calc.getSetArticleCalculation(id) == null) {
            throw new InconsistentStateException(
                "item identifier references neither item calculation "
                + "nor set article calculation");
          }
        }
      }
    }

    for (Map.Entry<UUID, ItemCalculation> e : staleItems.entrySet()) {
      UUID elementId = e.getKey();
      ItemCalculation element = e.getValue();

      element.removeFromItemGroupCalculation(this);
      m_itemCalcMap.remove(elementId);
    }

    for (Map.Entry<UUID, ItemCalculation> e : newItems.entrySet()) {
      UUID elementId = e.getKey();
      ItemCalculation e1 = e.getValue();

      e1.addToItemGroupCalculation(this);
      m_itemCalcMap.put(elementId, e1);
    }
  }

  private AggregateCalculationLine newLine(
      PricingProcedureLine procLine,
      LineKey lineKey) {
    AggregateCalculationLine line;
    // Condition lines come from the subclass through newAggregateCondition; the other line types
    // map to fixed group line classes.
    switch (procLine.getLineType()) {
    case Condition:
      line = newAggregateCondition(procLine, lineKey);
      break;
    case Subtotal:
      line = new ItemGroupSubtotal(this, procLine);
      break;
    case Text:
      line = new ItemGroupTextLine(this, procLine);
      break;
    case CalculationBreak:
      line = new ItemGroupBreakLine(this, procLine);
      break;
    default:
      throw new AssertionError();
    }
    return line;
  }

  /**
   * True only for insert mode Always with either no condition type or a header condition type;
   * ordinary conditions in Always mode exist only while items contribute to them.
   */
  private static boolean isAlwaysExisting(PricingProcedureLine procLine) {
    if (procLine.getInsertMode() != LineInsertMode.Always) {
      return false;
    }
    ConditionType cndType = procLine.getConditionType();

    if (cndType == null) {
      return true;  // non-condition - always exists
    } else if (cndType.isHeaderCondition()) {
      return true;
    } else {
      return false;
    }
  }

}
