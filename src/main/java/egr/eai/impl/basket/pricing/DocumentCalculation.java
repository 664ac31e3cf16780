/*
 * Implements the document-level (header) pricing calculation of a basket. It owns three kinds of
 * state: the item calculations, the set-article and group calculations (all keyed by UUID), and
 * the document's own ordered aggregate lines together with condition groups keyed by GroupKey.
 * Item conditions are rolled up into DocumentCondition lines through addToDocumentCondition and
 * removeFromDocumentCondition. Each header condition gets one ConditionGroup per allowed
 * occurrence, and headerConditionAdded and headerConditionRemoved pass header conditions on to
 * every item and aggregate calculation. Invalidation and validation walk a DependencyStack and may
 * not nest. State-change notifications go through the replaceable m_notifyCtx, which delivers them
 * immediately, batches them until the outermost deferral closes, or drops them while loading from
 * XML.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.INotificationContext;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.basket.pricing.ArithmeticOperationException;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CurrencyException;
import egr.eai.basket.pricing.DocumentCalculationFactory;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.GroupKey;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCallbacks;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.basket.pricing.IGroupCallbacks;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.ILoadDocumentCalculationCallbacks;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.ISetArticleCalculation;
import egr.eai.basket.pricing.ISetArticleCallbacks;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.OperationKind;
import egr.eai.basket.pricing.ParameterAccessException;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.Funcs;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.IdentityHashSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.MultiValueTypeHashMap;
import egr.generic.NullArgumentException;
import egr.generic.UnmodifiableIterator;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Sits at CalculationLevel.Document with no parent calculation. Instances are only built inside
 * this class: by Factory for a fresh document, followed by addDefaultSetOfLines, or by read while
 * loading XML, followed by readCalculation.
 */
final class DocumentCalculation
    extends AggregateCalculation
    implements IDocumentCalculation
{
  /**
   * Used for the group-calculation feature check and handed out through getSession.
   */
  private final ISession m_session;

  /**
   * The procedure whose lines, keys and occurrence limits define every line key used in this
   * document; removeCondition compares keys against it by identity.
   */
  private final PricingProcedure m_prProc;

  /**
   * Source of the currency converter, the languages and any access-method parameter not answered
   * here.
   */
  private final IDocumentCallbacks m_docCBs;

  /**
   * Fetched once from the callbacks at construction; when rates change, currencyConversionChanged
   * is the hook that forces recomputation.
   */
  private final ICurrencyConverter m_cyCvt;

  /**
   * The document currency.
   */
  private Currency m_currency;

  /**
   * Zero amount in the document currency; setCurrency recomputes it together with m_currency and
   * m_unitOfLeastPrecision so the three stay consistent.
   */
  private Money m_monetaryZero;

  /**
   * Money.unitOfLeastPrecision of the document currency, recomputed on every currency change.
   */
  private Money m_unitOfLeastPrecision;

  /**
   * Item calculations keyed by the identifier their callbacks report. newItemCalculation and
   * readItemCalculation reject a second entry for the same id, and removeItemCalculation drops
   * entries.
   */
  private final HashMap<UUID, ItemCalculation> m_itemCalcMap;

  /**
   * Holds both SetArticleCalculation and GroupCalculation entries keyed by UUID plus class, so a
   * set article and a group may share a UUID; values() yields both kinds when header conditions
   * are propagated.
   */
  private final MultiValueTypeHashMap<UUID, ItemGroupCalculation> m_aggrCalcMap;

  /**
   * Condition groups keyed by line key and access key. Header-condition groups are created per
   * occurrence for the document's lifetime, while item-condition groups are found or created from
   * condition records in getConditionGroup.
   */
  private final HashMap<GroupKey, ConditionGroup> m_condGroups;

  /**
   * The document's own lines, ordered by LineKey; the navigation methods (previous, next, first or
   * last on a level, level ranges) all delegate here.
   */
  private final CalculationLineSet<AggregateCalculationLine> m_lines;

  /**
   * Keys of the header conditions currently present, sorted by level. Every change replaces the
   * whole list rather than editing it, so a list already returned by getHeaderConditionLineKeys
   * never changes under its holder.
   */
  private ImmutableList<LineKey> m_hdrCondLineKeys = Immutable.emptyList();

  /**
   * Tells whether the condition records of the item calculations have been validated.
   * <p>
   * While {@code false}, {@link #validateSetOfLines()} makes the item calculations validate their condition records.
   */
  private boolean m_lineSetValid;

  /**
   * Re-entrancy guards: invalidate and validate each throw IllegalStateException if either flag is
   * set, so neither pass can start while another runs.
   */
  private boolean m_inInvalidate;
  /**
   * Set only inside validate's try block and cleared in its finally block.
   */
  private boolean m_inValidate;

  //
  // Notification and update framework
  //

  private NotificationContext m_notifyCtx;

  /**
   * Checks arguments and initialises state, but adds no lines or condition groups; the caller must
   * follow with addDefaultSetOfLines or readCalculation.
   */
  private DocumentCalculation(ISession session, PricingProcedure pp, IDocumentCallbacks docCBs, Currency currency)
  {
    super(null, CalculationLevel.Document);

    if(session == null)
      throw new NullArgumentException("session");
    if(pp == null)
      throw new NullArgumentException("pp");
    if(docCBs == null)
      throw new NullArgumentException("docCBs");
    if(currency == null)
      throw new NullArgumentException("currency");
    // Currency.getDefaultFractionDigits returns -1 for pseudo-currencies; rounding and conversion
    // below use this digit count, so such currencies are refused here and in setCurrency.
    if(currency.getDefaultFractionDigits() < 0)
      throw new IllegalArgumentException("currency: must not be a pseudo-currency");

    // Significant fields
    m_session = session;
    m_prProc = pp;
    m_docCBs = docCBs;
    m_cyCvt = docCBs.getCurrencyConverter();
    m_currency = currency;
    m_monetaryZero = Money.zero(currency);
    m_unitOfLeastPrecision = Money.unitOfLeastPrecision(currency);
    m_itemCalcMap = new HashMap<>();
    m_aggrCalcMap = new MultiValueTypeHashMap<>();
    m_condGroups = new HashMap<>();
    m_lines = new CalculationLineSet<>(AggregateCalculationLine.class, this);

    // Notifications start out immediate; deferNotifications and suppressNotifications replace this
    // field for the length of a scope.
    m_notifyCtx = new DefaultNotificationContext();
  }

  @Override
  public PricingProcedure getPricingProcedure()
  {
    return m_prProc;
  }

  @Override
  public Currency getDocumentCurrency()
  {
    return m_currency;
  }

  @Override
  public Collection<ItemCalculation> getItemCalculations()
  {
    // Read-only view backed by the map, so it reflects items added or removed later.
    return Collections.unmodifiableCollection(m_itemCalcMap.values());
  }

  @Override
  public ItemCalculation getItemCalculation(UUID id)
  {
    // Returns null for an id that has no item calculation.
    return m_itemCalcMap.get(id);
  }

  @Override
  public NestedNotificationContext deferNotifications()
  {
    // Installs a new nested context as the current one and returns it. The caller must close it,
    // as the try-with-resources blocks below do, to restore the previous context. Under immediate
    // delivery it batches notifications; under suppression it keeps suppressing.
    return m_notifyCtx.deferNotifications();
  }

  @Override
  public DispRef<IItemCalculation> newItemCalculation(IItemCallbacks itemCBs)
  {
    final ItemCalculation itemCalc;

    // Batches the notifications raised while the new item's default lines are built, so they are
    // delivered once when this block closes.
    try(@SuppressWarnings("unused") INotificationContext notifyCtx = deferNotifications())
    {
      final UUID id = itemCBs.getItemIdentifier();
      // The duplicate check comes before anything is constructed, so a rejected id leaves the
      // document untouched.
      if(m_itemCalcMap.containsKey(id))
        throw new IllegalStateException("itemCB: item already registered");

      itemCalc = new ItemCalculation(this, itemCBs);
      itemCalc.addDefaultSetOfLines();

      // Registered only after its default lines exist.
      m_itemCalcMap.put(id, itemCalc);
      // Clearing the flag makes the next validateSetOfLines run validate the condition records of
      // every item, including this new one.
      m_lineSetValid = false;
    }

    // The returned handle runs ItemCalculation.dispose when it is disposed.
    return DispRef.wrap(itemCalc, ItemCalculation::dispose);
  }

  @Override
  public DispRef<ISetArticleCalculation> newSetArticleCalculation(ISetArticleCallbacks calcCBs)
  {
    final SetArticleCalculation setCalc;

    try(@SuppressWarnings("unused") INotificationContext notifyCtx = deferNotifications())
    {
      final UUID id = calcCBs.getSetArticleIdentifier();
      // Only set-article entries count here; a group calculation with the same UUID is no
      // conflict.
      if(m_aggrCalcMap.containsKey(id, SetArticleCalculation.class))
        throw new IllegalStateException("set article claculation already registered");

      setCalc = new SetArticleCalculation(this, calcCBs);
      setCalc.addDefaultSetOfLines();

      m_aggrCalcMap.put(id, SetArticleCalculation.class, setCalc);
    }

    return DispRef.wrap(setCalc, ItemGroupCalculation::dispose);
  }

  @Override
  public DispRef<IGroupCalculation> newGroupCalculation(IGroupCallbacks grpCBs)
    throws FeatureNotEnabledException, InconsistentStateException
  {
    // The feature check runs before any state is touched and throws FeatureNotEnabledException
    // when the feature is off.
    Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.GroupCalculation");

    final GroupCalculation grpCalc;

    try(@SuppressWarnings("unused") INotificationContext notifyCtx = deferNotifications())
    {
      final UUID id = grpCBs.getGroupIdentifier();
      // Only group entries count here; a set article with the same UUID is no conflict.
      if(m_aggrCalcMap.containsKey(id, GroupCalculation.class))
        throw new IllegalStateException("group calculation already registered");

      grpCalc = new GroupCalculation(this, grpCBs);
      grpCalc.addDefaultSetOfLines();

      m_aggrCalcMap.put(id, GroupCalculation.class, grpCalc);
    }

    return DispRef.wrap(grpCalc, ItemGroupCalculation::dispose);
  }

  @Override
  public Iterator<AggregateCalculationLine> getLineIterator()
  {
    // Brings the set of lines up to date by validating the item condition records before the lines
    // are exposed.
    validateSetOfLines();
    // Wrapping blocks removal through the iterator, so m_lines can only change through this class.
    return new UnmodifiableIterator<>(m_lines.iterator());
  }

  @Override
  public AggregateCalculationLine getLine(LineKey key)
    throws IllegalArgumentException
  {
    validateSetOfLines();
    // Returns null when no line exists for the key.
    return _getLine(key);
  }

  /**
   * Lists each manual header condition type that can still be added. A type is listed once if any
   * of its maxOccurs key slots is free. Example: with maxOccurs 3, slots K and K.next() taken and
   * the third free, the type appears once; with all three taken it is left out.
   */
  public List<IConditionType> getAddableConditionTypes()
  {
    final List<IConditionType> condTypes = new ArrayList<>();

    for(final PricingProcedureLine line : getPricingProcedure().getLines())
    {
      final ConditionType condType = line.getConditionType();
      // Lines with no condition type, automatic lines and item conditions are never offered.
      if(condType == null || !line.isManualCondition() || !condType.isHeaderCondition())
        continue;

      LineKey key = line.getKey();
      int maxOccurs = line.getMaxOccurs();
      while(maxOccurs != 0)
      {
        if(!m_lines.containsKey(key))
        {
          condTypes.add(condType);
          // Stops at the first free slot so a type is listed at most once per procedure line.
          break;
        }

        key = key.next();

        --maxOccurs;
      }
    }

    return condTypes;
  }

  /**
   * Adds a manual header condition. Returns the key it was stored under, or null when the
   * requested slot, or every slot if no key was given, is already occupied.
   */
  public LineKey addManualCondition(String condType, LineKey key)
    throws InvalidUnicodeIdentifierException, ArgumentException, NameNotFoundException
  {
    // Unknown names fail before any level or counter checks.
    final PricingProcedureLine prProcLine = m_prProc.getLine(condType);
    if(prProcLine == null)
      throw new NameNotFoundException("unknown condition type: %s", condType);
    if(!prProcLine.isManualCondition())
      throw new ArgumentException("condType", "not a manual condition: %s", condType);

    if(!prProcLine.getConditionType().isHeaderCondition())
      throw new ArgumentException("condType", "not a header condition: %s", condType);

    final LineKey prProcLineKey = prProcLine.getKey();

    if(key != null)
    {
      // An explicit key must be on the procedure line's level, and its counter must fall within
      // the allowed occurrences. Example: base counter 5 and maxOccurs 3 allow 5, 6 and 7; 4 and 8
      // are rejected.
      if(key.getLevel() != prProcLineKey.getLevel())
        throw new ArgumentException("lineKey", "wrong level");

      final int counter = key.getCounter();
      final int minCounter = prProcLineKey.getCounter();
      if(counter < minCounter || counter >= minCounter + prProcLine.getMaxOccurs())
        throw new ArgumentException("lineKey", "wrong counter");

      // An occupied slot is reported as null, not as an error.
      if(m_lines.containsKey(key))
        return null;
    }
    else
    {
      key = prProcLine.getKey();
      {
        // Walks the slots from the base key until one is free. Example with maxOccurs 2: K taken
        // leaves 1 remaining and moves to K.next(); if that is taken too, the count hits 0 and
        // null is returned.
        int maxOccurs = prProcLine.getMaxOccurs();
        while(m_lines.containsKey(key))
        {
          if(--maxOccurs == 0)
            return null;

          key = key.next();
        }
      }
    }

    final DocumentCondition docCond = new DocumentCondition(this, prProcLine, key);
    assert docCond.getLineKey().equals(key);

    m_lines.add(docCond);

    return key;
  }

  /**
   * Removes a deletable header condition. Returns false when no line exists for the key, and
   * throws for keys of another procedure, non-conditions, item conditions or undeletable types.
   */
  public boolean removeCondition(LineKey key)
    throws IllegalArgumentException, ArgumentException
  {
    // Compares the procedure by identity; keys from another PricingProcedure object are refused
    // even if that procedure looks alike.
    if(key.getPricingProcedure() != m_prProc)
      throw new IllegalArgumentException("key: does not pertain to pricing procedure");

    final PricingProcedureLine prProcLine = m_prProc.getLine(key);

    final ConditionType condType = prProcLine.getConditionType();
    if(condType == null)
      throw new ArgumentException("key", "key %s does not identify a condition", key);

    if(!condType.isHeaderCondition())
      throw new ArgumentException("key", "item condition (key %s) can not be deleted", key);

    if(!condType.isConditionDeletable())
      throw new ArgumentException("key", "condition (key %s) can not be deleted", key);

    /*
     * Deletable header conditions are never auto-inserted lines.
     */
    assert prProcLine.getInsertMode() != LineInsertMode.Auto;

    // A missing line is not an error and yields false.
    if(!m_lines.containsKey(key))
      return false;

    /*
     * Removing a header condition record is just a matter of removing the header document condition.
     */
    final AggregateCalculationLine line = m_lines.get(key);
    // Guards against a null line even though the key was just found in the set.
    if(line != null)
    {
      assert line.getPricingProcedureLine() == prProcLine : "line key ends up in different pricing procedure line";

      m_lines.remove(line);
    }

    return true;
  }

  @Override
  public Decimal64 getQuantity()
  {
    // A document has no quantity of its own, so NaN is reported.
    return Decimal64.NaN;
  }

  @Override
  public Quantity getSalesUnitSize()
  {
    // A document has no sales unit size, so Quantity.INVALID is reported.
    return Quantity.INVALID;
  }

  @Override
  public Object getAccessMethodParameter(String name)
    throws ParameterAccessException
  {
    // Only the document currency is answered here; every other name goes to the document
    // callbacks, which may throw ParameterAccessException.
    switch(name)
    {
    case "document.currency":
      return getDocumentCurrency();
    default:
      return m_docCBs.getAccessMethodParameter(name);
    }
  }

  @Override
  public ConditionGroup getConditionGroup(GroupKey key)
  {
    // Returns null for an unknown key.
    return m_condGroups.get(key);
  }

  public List<LineKey> getHeaderConditionLineKeys()
  {
    // Sorted by level; the list object is never changed afterwards.
    return m_hdrCondLineKeys;
  }

  /**
   * Changes the document currency after checking that the converter can convert to it from its
   * reference currency. A NaN rate or an unknown currency raises ArgumentException before any
   * field changes, so a failure leaves the old currency in place. On success, every item
   * calculation and document line is invalidated so amounts are recomputed in the new currency.
   */
  @Override
  public void setCurrency(Currency currency)
    throws ArgumentException
  {
    if(currency == null)
      throw new NullArgumentException("currency");
    if(currency.getDefaultFractionDigits() < 0)
      throw new IllegalArgumentException("currency: must not be a pseudo-currency");

    {
      final Currency refCurrency = m_cyCvt.getCurrencies().getReferenceCurrency();

      try
      {
        if(m_cyCvt.getConversionRate(refCurrency, currency).isNaN())
        {
          throw new ArgumentException("currency",
                                      "don't known how to convert between %s and %s",
                                      refCurrency,
                                      currency);
        }
      }
      catch(final UnknownCurrencyException x)
      {
        // Keeps the converter's exception as the cause while reporting the argument that failed.
        throw new ArgumentException("currency", x, "unknown currency: %s", currency);
      }
    }

    /*
     * Actually change the currency of this document.
     */
    m_currency = currency;
    // Recomputed together with m_currency; monetary defaults and rounding here depend on all three
    // fields matching.
    m_monetaryZero = Money.zero(currency);
    m_unitOfLeastPrecision = Money.unitOfLeastPrecision(currency);

    /*
     * Invalidate all item calculations.
     */
    for(final ItemCalculation itemCalc : m_itemCalcMap.values())
      itemCalc.invalidate();

    /*
     * Invalidate all document lines.
     */
    for(final AggregateCalculationLine line : m_lines)
      line.invalidate();
  }

  @Override
  public void currencyConversionChanged()
  {
    // Same invalidation as a currency change, for when conversion rates change but the document
    // currency does not.
    for(final ItemCalculation itemCalc : m_itemCalcMap.values())
      itemCalc.invalidate();

    for(final AggregateCalculationLine line : m_lines)
      line.invalidate();
  }

  @Override
  public void write(IXMLWriter writer)
    throws IOException
  {
    // Validated first so the written line set includes everything the item condition records
    // imply; CalculationWriter does the serialising.
    validateSetOfLines();

    new CalculationWriter(writer, this).write();
  }

  @Override
  public DocumentCalculationChanges getCalculationChanges(Predicate<IItemCalculation> filter)
  {
    validateSetOfLines();

    // The result is labelled with the pricing procedure's name.
    final DocumentCalculationChanges docCalcChanges = new DocumentCalculationChanges(m_prProc.getName());

    for(final ItemCalculation itemCalc : m_itemCalcMap.values())
    {
      // A null filter selects every item calculation.
      if(filter == null || filter.test(itemCalc))
        docCalcChanges.add(itemCalc.getCalculationChanges());
    }

    return docCalcChanges;
  }

  /**
   * Rounds a valid non-null amount to the default fraction digits of the amount's own currency,
   * not the document's. NoRounding maps to UNNECESSARY, which leaves the value as it is. Example
   * with 2 digits: 12.345 under RoundUp becomes 12.35, under RoundDown 12.34; UP and DOWN round
   * away from and towards zero, so -12.345 under RoundUp becomes -12.35.
   */
  @Override
  public Money roundValue(Money value, RoundingRule roundingRule)
  {
    if(value.isValidNonNull())
    {
      final RoundingMode roundingMode = getRoundingMode(roundingRule);
      if(roundingMode != RoundingMode.UNNECESSARY)
        value = value.round(value.getCurrency().getDefaultFractionDigits(), roundingMode);
    }

    return value;
  }

  /**
   * Like the two-argument form, but the rounding is taken from refValue through Money.round
   * instead of from the currency's digit count.
   */
  public Money roundValue(Money value, Money refValue, RoundingRule roundingRule)
  {
    if(value.isValidNonNull())
    {
      final RoundingMode roundingMode = getRoundingMode(roundingRule);
      if(roundingMode != RoundingMode.UNNECESSARY)
        value = value.round(refValue, roundingMode);
    }

    return value;
  }

  /**
   * Percentages round to 3 decimal places. Example: 12.3456 under RoundDown becomes 12.345;
   * RoundToNearest uses the procedure's half-way mode.
   */
  public Percentage roundValue(Percentage value, RoundingRule roundingRule)
  {
    if(value.isValid())
    {
      final RoundingMode roundingMode = getRoundingMode(roundingRule);
      if(roundingMode != RoundingMode.UNNECESSARY)
        value = value.round(3, roundingMode);
    }

    return value;
  }

  @Override
  ISession getSession()
  {
    return m_session;
  }

  @Override
  LanguageList getLanguages()
  {
    // Languages come from the document callbacks.
    return m_docCBs.getLanguages();
  }

  /**
   * Hands out a script engine for exclusive use. It takes the single pooled engine out of the
   * static reference so no two callers hold it at once, and builds a new one when the pool is
   * empty. Callers must return it through releaseScriptEngine.
   */
  ScriptEngine getScriptEngine()
  {
    ScriptEngine scriptEngine = s_scriptEngine.getAndSet(null);
    if(scriptEngine == null)
    {
      NashornScriptEngineFactory nashornFactory = s_nashornFactory;
      if(nashornFactory == null)
      {
        // Picks the first factory registered under the name "nashorn"; without one the engine
        // cannot be built and an AssertionError is thrown.
        for(final ScriptEngineFactory engineFactory : s_scriptEngineManager.getEngineFactories())
        {
          if(engineFactory.getNames().contains("nashorn"))
          {
            nashornFactory = (NashornScriptEngineFactory)engineFactory;
            break;
          }
        }

        if(nashornFactory == null)
          throw new AssertionError("no Nashorn JavaScript engine");
      }

      // Scripts resolve Java classes through the class loader of the Value type.
      scriptEngine = nashornFactory.getScriptEngine(Value.class.getClassLoader());
      // The engine is expected not to support multi-threaded use, which is why it is never shared
      // but taken from and returned to the pool.
      assert !isMultiThreadSafe(scriptEngine);
    }

    return scriptEngine;
  }

  void releaseScriptEngine(ScriptEngine scriptEngine)
  {
    // Overwrites the pool slot; if another engine was returned in the meantime, only the most
    // recently released one is kept.
    s_scriptEngine.set(scriptEngine);
  }

  @Override
  AggregateCalculationLine _getLine(LineKey key)
    throws IllegalArgumentException
  {
    // Returns null when no line has this key.
    return m_lines.get(key);
  }

  @Override
  AggregateCalculationLine getPreviousLine(LineKey key)
    throws IllegalArgumentException, IllegalStateException
  {
    // Navigation is delegated to the ordered line set, which may throw the declared exceptions for
    // keys it cannot place.
    return m_lines.getPrevious(key);
  }

  @Override
  AggregateCalculationLine getNextLine(LineKey key)
    throws IllegalArgumentException, IllegalStateException
  {
    return m_lines.getNext(key);
  }

  @Override
  AggregateCalculationLine getFirstLineOnLevel(int level)
  {
    return m_lines.getFirstOnLevel(level);
  }

  @Override
  AggregateCalculationLine getLastLineOnLevel(int level)
  {
    return m_lines.getLastOnLevel(level);
  }

  @Override
  Iterable<AggregateCalculationLine> getLineRangeIterable(LevelRange lvlRge)
  {
    return m_lines.iterable(lvlRge);
  }

  Money getMonetaryZero()
  {
    return m_monetaryZero;
  }

  Money getUnitOfLeastPrecision()
  {
    return m_unitOfLeastPrecision;
  }

  /**
   * Installs a context that drops all notifications; it must be closed to restore the previous
   * context, as readCalculation does with try-with-resources.
   */
  SuppressedNotificationContext suppressNotifications()
  {
    return m_notifyCtx.suppressNotifications();
  }

  boolean triggerNotifyStateChanged(ItemCalculation itemCalc)
  {
    // Returns true when the notification was queued for later delivery, and false when it was
    // delivered at once or dropped.
    return m_notifyCtx.triggerNotifyStateChanged(itemCalc);
  }

  boolean triggerNotifyStateChanged(ItemCondition itemCond)
  {
    return m_notifyCtx.triggerNotifyStateChanged(itemCond);
  }

  boolean triggerNotifyStateChanged(ConditionGroup condGrp)
  {
    return m_notifyCtx.triggerNotifyStateChanged(condGrp);
  }

  SetArticleCalculation getSetArticleCalculation(UUID setArtNo)
  {
    // Returns null when no set article has this id; group entries with the same UUID are ignored.
    return m_aggrCalcMap.get(setArtNo, SetArticleCalculation.class);
  }

  GroupCalculation getGroupCalculation(UUID grpID)
  {
    return m_aggrCalcMap.get(grpID, GroupCalculation.class);
  }

  /**
   * Removes only the map entry; a missing id is silently ignored.
   */
  void removeItemCalculation(UUID itemNo)
  {
    m_itemCalcMap.remove(itemNo);
  }

  void removeSetArticleCalculation(UUID setArtNo)
  {
    m_aggrCalcMap.remove(setArtNo, SetArticleCalculation.class);
  }

  void removeGroupCalculation(UUID grpID)
  {
    m_aggrCalcMap.remove(grpID, GroupCalculation.class);
  }

  /**
   * Converts a condition amount to the document currency unless the condition type defers
   * conversion. A null amount is converted even when conversion is deferred.
   */
  Money convertAmountToDocumentCurrency(ConditionType condType, Money amount, ValueKind valueKind)
    throws ValidationException
  {
    if(!condType.isDeferredCurrencyConversionEnabled() || amount.isNull())
      amount = convertToDocumentCurrency(condType, amount, valueKind);

    return amount;
  }

  /**
   * Only condition and group values come here; without a condition type the conversion applies no
   * fraction-digit rounding.
   */
  Money convertValueToDocumentCurrency(Money value, ValueKind valueKind)
    throws ValidationException
  {
    assert valueKind == ValueKind.CondValue || valueKind == ValueKind.GroupValue;
    return convertToDocumentCurrency(null, value, valueKind);
  }

  /**
   * Rejects amounts whose sign contradicts the condition type, then checks them against the
   * record's bounds. Example: with a Negative sign, an amount of 5 is refused; a bound is only
   * checked when it is valid and of exactly the amount's class.
   */
  void checkRangeOfConditionAmount(ConditionType condType, IConditionRecord condRec, Value amount)
    throws ArgumentOutOfRangeException
  {
    switch(condType.getConditionSign())
    {
    case Negative:
      if(amount.isPositive())
        throw new ArgumentOutOfRangeException("amount", amount, "amount must not be positive");
      break;
    case Positive:
      if(amount.isNegative())
        throw new ArgumentOutOfRangeException("amount", amount, "amount must not be negative");
      break;
    default:
      break;
    }

    if(condRec != null)
    {
      try
      {
        final Value lowValue = condRec.getLowerBound();
        // The exact-class test keeps a Percentage bound from being compared with a Money amount,
        // since compare throws AssertionError on mixed types.
        if(lowValue != null && lowValue.getClass() == amount.getClass() && lowValue.isValid())
        {
          if(compare(condType, amount, lowValue) < 0)
            throw new ArgumentOutOfRangeException("amount", amount, "amount must not be less than %s", lowValue);
        }

        final Value upValue = condRec.getUpperBound();
        if(upValue != null && upValue.getClass() == amount.getClass() && upValue.isValid())
        {
          if(compare(condType, amount, upValue) > 0)
            throw new ArgumentOutOfRangeException("amount", amount, "amount must not be greater than %s", upValue);
        }
      }
      catch(final UnknownCurrencyException x)
      {
        throw new ArgumentOutOfRangeException("amount", amount, "amount may be out of range (unable to compare with upper or lower bound due to"
                                                                + "failed currency conversion)");
      }
    }
  }

  /**
   * Marks the line set stale; the next validateSetOfLines revalidates every item's condition
   * records.
   */
  void lineSetInvalid()
  {
    m_lineSetValid = false;
  }

  /**
   * Validates every item's condition records lazily, at most once until the set is marked stale
   * again. The flag is set only after the loop, so if a validation throws, the next call retries.
   */
  void validateSetOfLines()
  {
    if(!m_lineSetValid)
    {
      for(final ItemCalculation itemCalc : m_itemCalcMap.values())
        itemCalc.validateConditionRecords();

      m_lineSetValid = true;
    }
  }

  /**
   * Invalidates starting at node through a worklist. Each node's invalidate(stack) handles the
   * stack entries, and the loop runs until the stack is empty. The finally block resets the guard
   * even when a node throws.
   */
  void invalidate(CalculationNode node)
  {
    if(m_inInvalidate || m_inValidate)
      throw new IllegalStateException();

    m_inInvalidate = true;
    try
    {
      final DependencyStack stack = new DependencyStack();
      stack.offer(node);

      CalculationNode n;
      while((n = (CalculationNode)stack.peek()) != null)
        n.invalidate(stack);
    }
    finally
    {
      m_inInvalidate = false;
    }
  }

  void validate(CalculationNode node)
  {
    if(m_inValidate || m_inInvalidate)
      throw new IllegalStateException();

    // Done before the guard is set, so record validation runs outside the validation pass.
    validateSetOfLines();

    m_inValidate = true;
    try
    {
      final DependencyStack stack = new DependencyStack();

      stack.offer(node);

      CalculationNode n;
      // Same worklist scheme as invalidate, with each node's validate(stack) driving the
      // traversal.
      while((n = (CalculationNode)stack.peek()) != null)
        n.validate(stack);
    }
    finally
    {
      m_inValidate = false;
    }
  }

  /**
   * Attaches an item condition to the document condition under its aggregate key, creating that
   * document line on first use. Header conditions are expected to have their document line
   * already, as the assertion states.
   */
  void addToDocumentCondition(ItemCondition itemCond)
  {
    assert itemCond.getDocumentCalculation() == this;

    final LineKey itemLineKey = itemCond.getLineKey();

    final PricingProcedureLine itemPrProcLine = m_prProc.getLine(itemLineKey);
    assert itemPrProcLine.getConditionType() != null;

    final LineKey docCondLineKey = itemLineKey.getAggregateCalculationKey();

    AggregateCalculationLine aggrCalcLine = m_lines.get(docCondLineKey);

    if(aggrCalcLine == null)
    {
      assert !itemPrProcLine.getConditionType().isHeaderCondition();

      aggrCalcLine = new DocumentCondition(this, itemPrProcLine, docCondLineKey);
      m_lines.add(aggrCalcLine);
    }

    ((DocumentCondition)aggrCalcLine)._addItemCondition(itemCond);
  }

  /**
   * Detaches an item condition from its document condition. For header conditions the line may be
   * absent, which is simply ignored.
   */
  void removeFromDocumentCondition(ItemCondition itemCond)
  {
    final LineKey itemLineKey = itemCond.getLineKey();
    final LineKey docCondLineKey = itemLineKey.getAggregateCalculationKey();

    final DocumentCondition docCond = (DocumentCondition)m_lines.get(docCondLineKey);
    if(docCond == null)
    {
      assert itemCond.getConditionType().isHeaderCondition();
      return;
    }

    // The document line is dropped only when _removeItemCondition reports true and the line is
    // neither a header condition nor one that must always exist.
    if(docCond._removeItemCondition(itemCond)
       && !docCond.getConditionType().isHeaderCondition()
       && !isAlwaysExisting(docCond.getPricingProcedureLine()))
    {
      final boolean flag = m_lines.remove(docCond);
      assert flag;
    }
  }

  Collection<ConditionGroup> getConditionGroups()
  {
    return m_condGroups.values();
  }

  /**
   * Finds or creates the group for the item condition's line key plus the record's access key. An
   * existing group is given this record, so the most recent record is the one it keeps.
   */
  ConditionGroup getConditionGroup(ItemCondition itemCond, IConditionRecord condRec)
  {
    final ConditionGroup condGrp;
    final LineKey itemLineKey = itemCond.getLineKey();
    final String accessKey = condRec.getAccessKey();

    final GroupKeyImpl grpKey = new GroupKeyImpl(itemLineKey, accessKey);
    {
      final ConditionGroup _condGrp = m_condGroups.get(grpKey);
      if(_condGrp != null)
      {
        condGrp = _condGrp;
        condGrp.setConditionRecord(condRec);
      }
      else
      {
        condGrp = new ConditionGroup(this, grpKey, itemCond.getConditionType(), condRec);
        m_condGroups.put(grpKey, condGrp);
      }
    }

    return condGrp;
  }

  /**
   * Header groups are created up front by addDefaultSetOfLines or checked by readConditionGroups,
   * so the lookup is expected to succeed.
   */
  ConditionGroup getHeaderConditionGroup(LineKey hdrCondLineKey)
  {
    assert isHeaderConditionLineKey(hdrCondLineKey);

    final GroupKeyImpl grpKey = new GroupKeyImpl(hdrCondLineKey, "");
    {
      final ConditionGroup condGrp = m_condGroups.get(grpKey);
      assert condGrp != null;
      return condGrp;
    }
  }

  /**
   * Used while loading. A duplicate group key is a schema error, and by then put has already
   * replaced the earlier group.
   */
  void addConditionGroup(XMLStreamReader reader, ConditionGroup condGrp)
    throws XMLSchemaException
  {
    if(m_condGroups.put(condGrp.getGroupKey(), condGrp) != null)
      throw XML.newSchemaException(reader, "duplicate group key");
  }

  /**
   * Expects only item-condition groups to be removed; header groups stay for the document's
   * lifetime.
   */
  void removeConditionGroup(GroupKey grpKey)
  {
    final ConditionGroup condGrp = m_condGroups.remove(grpKey);
    assert condGrp != null;

    assert !condGrp.getConditionType().isHeaderCondition();
  }

  /**
   * Registers a newly present header condition: takes its pre-created, still empty group, adds the
   * key to the level-sorted list, then tells every set-article, group and item calculation, in
   * that order.
   */
  ConditionGroup headerConditionAdded(DocumentCondition docCond)
  {
    final LineKey hdrCondLineKey = docCond.getLineKey();

    final ConditionGroup condGrp;
    final GroupKeyImpl grpKey = new GroupKeyImpl(hdrCondLineKey, "");
    {
      final ConditionGroup _condGrp = m_condGroups.get(grpKey);
      assert _condGrp != null;
      assert _condGrp.getConditions().isEmpty();

      condGrp = _condGrp;
    }

    {
      final int size = m_hdrCondLineKeys.size();
      if(size == 0)
      {
        m_hdrCondLineKeys = Immutable.singletonList(hdrCondLineKey);
      }
      else
      {
        // Appends, then sorts by level. Example: [L2, L5] plus L3 gives [L2, L5, L3], sorted to
        // [L2, L3, L5]; the object sort is stable, so keys on the same level keep their insertion
        // order.
        final LineKey[] keys = new LineKey[size + 1];
        m_hdrCondLineKeys.toArray(keys);
        keys[size] = hdrCondLineKey;

        Arrays.sort(keys, (k1, k2) -> k1.getLevel() - k2.getLevel());

        m_hdrCondLineKeys = Immutable.wrap(keys);
      }
    }

    for(final ItemGroupCalculation calc : m_aggrCalcMap.values())
      calc.addHeaderCondition(hdrCondLineKey);

    for(final ItemCalculation itemCalc : m_itemCalcMap.values())
      itemCalc.addHeaderCondition(hdrCondLineKey);

    return condGrp;
  }

  /**
   * Reverses headerConditionAdded: items are told first, then set-article and group calculations,
   * then the key leaves the list. The key must be in the list.
   */
  void headerConditionRemoved(ConditionGroup condGrp)
  {
    final LineKey hdrCondLineKey = condGrp.getGroupKey().getLineKey();

    for(final ItemCalculation itemCalc : m_itemCalcMap.values())
      itemCalc.removeHeaderCondition(hdrCondLineKey);

    for(final ItemGroupCalculation calc : m_aggrCalcMap.values())
      calc.removeHeaderCondition(hdrCondLineKey);

    assert condGrp.getConditions().isEmpty();

    final int idx = m_hdrCondLineKeys.indexOf(hdrCondLineKey);
    final int size = m_hdrCondLineKeys.size();
    if(size == 1)
    {
      assert idx == 0;
      m_hdrCondLineKeys = Immutable.emptyList();
      return;
    }

    if(size == 2)
    {
      // With two keys, the survivor is at the other index. Example: removing index 0 keeps get(1),
      // removing index 1 keeps get(0).
      m_hdrCondLineKeys = Immutable.singletonList(m_hdrCondLineKeys.get(1 - idx));
      return;
    }

    // Copies around the removed index. Example: size 4 with idx 1 gives [k0, k2, k3].
    final LineKey[] keys = new LineKey[size - 1];

    for(int i = 0; i < idx; ++i)
      keys[i] = m_hdrCondLineKeys.get(i);

    for(int i = idx + 1; i < size; ++i)
      keys[i - 1] = m_hdrCondLineKeys.get(i);

    m_hdrCondLineKeys = Immutable.wrap(keys);
  }

  /**
   * Compares two values of the same kind: percentages by numeric value, and money by numeric value
   * once amounts in different currencies are both brought to the document currency. Invalid or
   * null amounts are compared unconverted. Any other pairing throws AssertionError.
   */
  int compare(ConditionType condType, Value value1, Value value2)
    throws UnknownCurrencyException
  {
    if(value1 instanceof Percentage && value2 instanceof Percentage)
    {
      final Percentage p1 = (Percentage)value1;
      final Percentage p2 = (Percentage)value2;

      return p1.getValue().compareTo(p2.getValue());
    }

    if(value1 instanceof Money && value2 instanceof Money)
    {
      Money money1 = (Money)value1;
      Money money2 = (Money)value2;

      // Currency instances are compared by identity, which works because Currency.getInstance
      // returns one shared instance per currency code.
      if(money1.getCurrency() != money2.getCurrency())
      {
        if(money1.isValidNonNull())
          money1 = convertToDocumentCurrency(condType, money1);

        if(money2.isValidNonNull())
          money2 = convertToDocumentCurrency(condType, money2);
      }

      return money1.getValue().compareTo(money2.getValue());
    }

    throw new AssertionError("value type mismatch");
  }

  /**
   * Loads a document from its docCalculation element. If the element declares features this
   * software does not support, the whole element is skipped and null is returned. The priceProc
   * element must come before any data section; the calculation is built from it and the remaining
   * sections are read by readCalculation.
   */
  static DocumentCalculation read(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    assert reader.isStartElement() && reader.getLocalName().startsWith("docCalculation");

    final Flags<Feature> usedFeatures = XML.getAttribute(reader, "usedFeatures", Feature.parser(), Flags.empty());
    final Currency docCurrency = XML.getAttribute(reader, "currency", XML.currencyParser());

    if(!usedFeatures.andNot(Feature.SUPPORTED).isEmpty())
    {
      // the document was created with features not supported by this software version.

      XML.skipElement(reader);

      return null;
    }

    DocumentCalculation docCalc = null;

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      switch(tag)
      {
      case "priceProc":
      {
        final PricingProcedure pp = PricingProcedure.read(calcRdr);

        // The procedure may not use features the enclosing element did not declare.
        if(!pp.getUsedFeatures().andNot(usedFeatures).isEmpty())
        {
          throw XML.newSchemaException(reader,
                                       "used feature mismatch (declared '%s', actual '%s')",
                                       Feature.formatFeatureSet(usedFeatures),
                                       Feature.formatFeatureSet(pp.getUsedFeatures()));
        }

        final ISession session = calcRdr.getSession();
        final IDocumentCallbacks docCBs = calcRdr.getDocumentCallbacks();

        docCalc = new DocumentCalculation(session, pp, docCBs, docCurrency);
        // Registered with the reader before the remaining sections are parsed.
        calcRdr.setDocumentCalculation(docCalc);
      }
        break;
      case "condRecords":
      case "condGroups":
      case "calcLines":
      case "itemCalculations":
        // Reaching a data section ends the scan; if the procedure was not read by then, the
        // missing-element error below is raised.
        break;
      default:
        XML.skipElement(reader);
        // Unknown elements ahead of the procedure are skipped and the scan goes on.
        continue;
      }

      break;
    }

    if(docCalc == null)
      throw XML.newSchemaException(reader, "<priceProc/> element missing");

    docCalc.readCalculation(calcRdr);

    return docCalc;
  }

  /**
   * Builds the lines a fresh document always has. First one header condition group is made per
   * allowed occurrence of every header condition, then a line is created for each procedure line
   * that isAlwaysExisting accepts, with its type choosing the line class.
   */
  private void addDefaultSetOfLines()
  {
    // Header condition groups are created before the lines.

    for(final PricingProcedureLine prProcLine : m_prProc.getLines())
    {
      final ConditionType condType = prProcLine.getConditionType();
      if(condType != null && condType.isHeaderCondition())
        addHeaderConditionGroup(prProcLine.getKey(), prProcLine.getMaxOccurs(), condType);
    }

    for(final PricingProcedureLine prProcLine : m_prProc.getLines())
    {
      // Item-condition lines are skipped here; they appear when items add conditions through
      // addToDocumentCondition.
      if(!isAlwaysExisting(prProcLine))
        continue;

      final AggregateCalculationLine line;
      switch(prProcLine.getLineType())
      {
      case Condition:
        line = new DocumentCondition(this, prProcLine, prProcLine.getKey());
        break;
      case Subtotal:
        line = new DocumentSubtotal(this, prProcLine);
        break;
      case Text:
        line = new DocumentTextLine(this, prProcLine);
        break;
      case CalculationBreak:
        line = new DocumentBreakLine(this, prProcLine);
        break;
      default:
        throw new AssertionError();
      }

      m_lines.add(line);
    }
  }

  /**
   * Creates one group per occurrence at K, K.next(), and so on. Example: maxOccurs 3 gives groups
   * at K, K+1 and K+2; zero or less gives none.
   */
  private void addHeaderConditionGroup(LineKey prProcLineKey, int maxOccurs, ConditionType condType)
  {
    while(maxOccurs-- > 0)
    {
      final GroupKeyImpl grpKey = new GroupKeyImpl(prProcLineKey, "");
      final ConditionGroup condGrp = new ConditionGroup(this, grpKey, condType, null);
      assert !m_condGroups.containsKey(grpKey);

      m_condGroups.put(grpKey, condGrp);

      prProcLineKey = prProcLineKey.next();
    }
  }

  private boolean isHeaderConditionLineKey(LineKey key)
  {
    final PricingProcedureLine prProcLine = m_prProc.getLine(key);
    final ConditionType condType = prProcLine.getConditionType();

    return condType != null && condType.isHeaderCondition();
  }

  /**
   * Converts to the document currency and turns every failure into a ValidationException tagged
   * with valueKind: an unknown currency becomes UnknownCurrency, an infinite result becomes
   * Overflow, and any other non-finite result becomes CurrencyConversionFailed.
   */
  private Money convertToDocumentCurrency(ConditionType condType, Money value, ValueKind valueKind)
    throws ValidationException
  {
    assert value.isValid();

    try
    {
      value = convertToDocumentCurrency(condType, value);
    }
    catch(final UnknownCurrencyException x)
    {
      throw new CurrencyException(valueKind,
                                  ErrorCode.UnknownCurrency,
                                  OperationKind.CurrencyConversion,
                                  value.getCurrency(),
                                  getDocumentCurrency());
    }

    if(!value.isFinite())
    {
      if(value.isInfinite())
        throw new ArithmeticOperationException(valueKind, ErrorCode.Overflow, OperationKind.CurrencyConversion);

      assert value.isInvalid();

      throw new CurrencyException(valueKind,
                                  ErrorCode.CurrencyConversionFailed,
                                  OperationKind.CurrencyConversion,
                                  value.getCurrency(),
                                  getDocumentCurrency());
    }

    return value;
  }

  private Money convertToDocumentCurrency(ConditionType condType, Money value)
    throws UnknownCurrencyException
  {
    assert value.isValid();

    final Currency docCondCurrency = getDocumentCurrency();
    final int fractionDigits;

    // Fraction digits are applied only for a condition type that rounds; with no condition type or
    // NoRounding, -1 is passed to the converter.
    if(condType != null && condType.getRoundingRule() != RoundingRule.NoRounding)
      fractionDigits = docCondCurrency.getDefaultFractionDigits();
    else
      fractionDigits = -1;

    // The procedure's half-way mode is passed along with the digit count for the converter to
    // round with.
    final RoundingMode roundingMode = getPricingProcedure().getHalfWayRoundingMode();

    return m_cyCvt.convert(value, docCondCurrency, fractionDigits, roundingMode);
  }

  /**
   * Maps a RoundingRule to a RoundingMode; RoundToNearest defers to the procedure's half-way mode,
   * and NoRounding becomes UNNECESSARY, which the roundValue methods treat as leave-as-is.
   */
  private RoundingMode getRoundingMode(RoundingRule roundingRule)
  {
    final RoundingMode roundingMode;
    switch(roundingRule)
    {
    case NoRounding:
      roundingMode = RoundingMode.UNNECESSARY;
      break;
    case RoundToNearest:
      roundingMode = getPricingProcedure().getHalfWayRoundingMode();
      break;
    case RoundUp:
      roundingMode = RoundingMode.UP;
      break;
    case RoundDown:
      roundingMode = RoundingMode.DOWN;
      break;
    default:
      throw new AssertionError();
    }
    return roundingMode;
  }

  /**
   * Reads the data sections with notifications suppressed. Sections must appear in the order
   * condRecords, condGroups, calcLines, itemCalculations; trailing ones may be left out, but a
   * later section needs every earlier one (condGroups first gives 0 != 1, an error). Unknown
   * elements are skipped without advancing the order.
   */
  private void readCalculation(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    int state = 0;

    try(SuppressedNotificationContext suppression = suppressNotifications())
    {
      for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
        switch(tag)
        {
        case "condRecords":
          if(state++ != 0)
            throw XML.newSchemaException(reader, "illegal element order");

          readConditionRecords(calcRdr);
          break;
        case "condGroups":
          if(state++ != 1)
            throw XML.newSchemaException(reader, "illegal element order");

          readConditionGroups(calcRdr);
          break;
        case "calcLines":
          if(state++ != 2)
            throw XML.newSchemaException(reader, "illegal element order");

          readCalculationLines(calcRdr);
          break;
        case "itemCalculations":
          if(state++ != 3)
            throw XML.newSchemaException(reader, "illegal element order");

          readItemCalculations(calcRdr);
          break;
        default:
          XML.skipElement(reader);
          break;
        }
      }
    }

    // The loaded state counts as already validated; this is skipped if reading throws.
    m_lineSetValid = true;
  }

  /**
   * Hands each condRecord element to ConditionRecord.read and skips all other children.
   */
  private void readConditionRecords(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    assert reader.isStartElement() && reader.getLocalName().equals("condRecords");

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      switch(tag)
      {
      case "condRecord":
        ConditionRecord.read(calcRdr);
        break;
      default:
        XML.skipElement(reader);
        break;
      }
    }
  }

  /**
   * Hands each condGroup element to ConditionGroup.read, then requires a group at the base key of
   * every header condition; later occurrences are not checked.
   */
  private void readConditionGroups(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    assert reader.isStartElement() && reader.getLocalName().equals("condGroups");

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      switch(tag)
      {
      case "condGroup":
        ConditionGroup.read(calcRdr);
        break;
      default:
        XML.skipElement(reader);
        break;
      }
    }

    for(final PricingProcedureLine prProcLine : m_prProc.getLines())
    {
      final ConditionType condType = prProcLine.getConditionType();
      if(condType != null && condType.isHeaderCondition())
      {
        final GroupKeyImpl grpKey = new GroupKeyImpl(prProcLine.getKey(), "");
        if(!m_condGroups.containsKey(grpKey))
          throw XML.newSchemaException(reader, "header condition group %s missing", grpKey);
      }
    }
  }

  /**
   * Reads document lines by element name into their LineType, skipping unknown elements. A line
   * that the set refuses to add is a duplicate and a schema error, and afterwards every line that
   * must always exist has to be present.
   */
  private void readCalculationLines(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    assert reader.isStartElement() && reader.getLocalName().equals("calcLines");

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      final LineType lineType;
      switch(tag)
      {
      case "docBreakLine":
        lineType = LineType.CalculationBreak;
        break;
      case "docCondition":
        lineType = LineType.Condition;
        break;
      case "docSubtotal":
        lineType = LineType.Subtotal;
        break;
      case "docTextLine":
        lineType = LineType.Text;
        break;
      default:
        XML.skipElement(reader);
        lineType = null;
        break;
      }

      if(lineType == null)
        continue;

      final AggregateCalculationLine line = AggregateCalculationLine.read(calcRdr, lineType);
      assert line.getCalculationLevel() == CalculationLevel.Document;

      final boolean flag = m_lines.add(line);
      if(!flag)
        throw XML.newSchemaException(reader, "duplicate line");
    }

    for(final PricingProcedureLine prProcLine : m_prProc.getLines())
    {
      if(isAlwaysExisting(prProcLine) && !m_lines.containsKey(prProcLine.getKey()))
      {
        throw XML.newSchemaException(reader,
                                     "line %s missing in document calculation (should"
                                     + "always exist)",
                                     prProcLine.getKey());
      }
    }
  }

  /**
   * Reads each itemCalculation element and skips anything else.
   */
  private void readItemCalculations(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      switch(tag)
      {
      case "itemCalculation":
        readItemCalculation(calcRdr);
        break;
      default:
        XML.skipElement(reader);
        break;
      }
    }
  }

  /**
   * Rebuilds one item calculation. Its id must be new and known to the reader's callbacks. The
   * item is registered only after its lines have been read, then handed to the reader wrapped with
   * ItemCalculation.dispose.
   */
  private void readItemCalculation(CalculationReader calcRdr)
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader reader = calcRdr.getStreamReader();
    final UUID id = XML.getAttribute(reader, "id", XML.uuidParser());

    if(m_itemCalcMap.containsKey(id))
      throw XML.newSchemaException(reader, "duplicate item id");

    final IItemCallbacks itemCBs = calcRdr.getItemCallbacks(id);
    if(itemCBs == null)
      throw XML.newSchemaException(reader, "not an article item id");

    final ItemCalculation item = new ItemCalculation(this, itemCBs);

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
    {
      switch(tag)
      {
      case "calcLines":
        item.readCalculationLines(calcRdr);
        break;
      default:
        XML.skipElement(reader);
        break;
      }
    }

    m_itemCalcMap.put(id, item);

    calcRdr.newItemCalculation(DispRef.wrap(item, ItemCalculation::dispose));
  }

  /**
   * Base of the notification state chain. The two factory methods install the new context as
   * current at once, so later triggers reach it until it is closed.
   */
  private abstract class NotificationContext
  {
    final NestedNotificationContext deferNotifications()
    {
      final NestedNotificationContext notifyCtx = newDeferredNotificationContext();

      m_notifyCtx = notifyCtx;

      return notifyCtx;
    }

    final SuppressedNotificationContext suppressNotifications()
    {
      final SuppressedNotificationContext notifyCtx = new SuppressedNotificationContext(this);

      m_notifyCtx = notifyCtx;

      return notifyCtx;
    }

    abstract boolean triggerNotifyStateChanged(ItemCalculation itemCalc);

    abstract boolean triggerNotifyStateChanged(ItemCondition itemCond);

    abstract boolean triggerNotifyStateChanged(ConditionGroup condGrp);

    protected abstract NestedNotificationContext newDeferredNotificationContext();
  }

  /**
   * Delivers each notification at once and returns false because nothing is queued.
   */
  private final class DefaultNotificationContext
      extends NotificationContext
  {
    @Override
    boolean triggerNotifyStateChanged(ItemCalculation itemCalc)
    {
      itemCalc.doNotifyStateChanged();
      return false;
    }

    @Override
    boolean triggerNotifyStateChanged(ItemCondition itemCond)
    {
      itemCond.doNotifyStateChanged();
      return false;
    }

    @Override
    boolean triggerNotifyStateChanged(ConditionGroup condGrp)
    {
      condGrp.doNotifyStateChanged();
      return false;
    }

    @Override
    protected NestedNotificationContext newDeferredNotificationContext()
    {
      // A deferral opened directly under immediate delivery is the outermost one and owns the
      // queues.
      return new DeferredNotificationContext(this);
    }
  }

  /**
   * Adds the link back to the context that was current when this one was opened.
   */
  private abstract class NestedNotificationContext
      extends NotificationContext
      implements INotificationContext
  {
    private final NotificationContext m_outer;

    protected NestedNotificationContext(NotificationContext outer)
    {
      m_outer = outer;
    }

    @Override
    public void close()
    {
      // Restores the outer context whether or not this one is still current, so nested contexts
      // must be closed in reverse order of opening.
      m_notifyCtx = m_outer;
    }

    void discardNotifications(UUID itemID)
    {
    }
  }

  /**
   * Queues notifications instead of delivering them. Inner deferrals share the outermost context's
   * lists, so everything queued under nested deferrals is delivered once, when the outermost one
   * closes.
   */
  private class DeferredNotificationContext
      extends NestedNotificationContext
  {
    private final boolean m_outermost;

    private final List<ItemCalculation> m_changedItemCalcs;

    private final List<ItemCondition> m_changedItemConds;

    private final List<ConditionGroup> m_changedCondGroups;

    DeferredNotificationContext(DefaultNotificationContext outer)
    {
      super(outer);

      m_outermost = true;
      m_changedItemCalcs = new ArrayList<>();
      m_changedItemConds = new ArrayList<>();
      m_changedCondGroups = new ArrayList<>();
    }

    private DeferredNotificationContext(DeferredNotificationContext outer)
    {
      super(outer);

      m_outermost = false;
      m_changedItemCalcs = outer.m_changedItemCalcs;
      m_changedItemConds = outer.m_changedItemConds;
      m_changedCondGroups = outer.m_changedCondGroups;
    }

    @Override
    public void close()
    {
      try
      {
        // Inner contexts deliver nothing. The outermost delivers groups first, then item
        // conditions, then item calculations, each in the order they were queued; the assertions
        // expect each object to be queued only once.
        if(m_outermost)
        {
          assert noDuplicateObjects(m_changedCondGroups);

          for(final ConditionGroup condGrp : m_changedCondGroups)
            condGrp.doNotifyStateChanged();

          assert noDuplicateObjects(m_changedItemConds);

          for(final ItemCondition itemCond : m_changedItemConds)
            itemCond.doNotifyStateChanged();

          assert noDuplicateObjects(m_changedItemCalcs);

          for(final ItemCalculation itemCalc : m_changedItemCalcs)
            itemCalc.doNotifyStateChanged();
        }
      }
      finally
      {
        // The finally block restores the outer context even if a notification throws; entries
        // after the failing one are then not delivered.
        super.close();
      }
    }

    @Override
    boolean triggerNotifyStateChanged(ItemCalculation itemCalc)
    {
      m_changedItemCalcs.add(itemCalc);
      // True tells the caller the notification was queued for later.
      return true;
    }

    @Override
    boolean triggerNotifyStateChanged(ItemCondition itemCond)
    {
      m_changedItemConds.add(itemCond);
      return true;
    }

    @Override
    boolean triggerNotifyStateChanged(ConditionGroup condGrp)
    {
      m_changedCondGroups.add(condGrp);
      return true;
    }

    @Override
    protected NestedNotificationContext newDeferredNotificationContext()
    {
      return new DeferredNotificationContext(this);
    }

    /**
     * Uses identity, so objects that are equal but distinct do not count as duplicates.
     */
    private boolean noDuplicateObjects(Collection<?> objects)
    {
      final IdentityHashSet hashSet = new IdentityHashSet(objects.size());

      for(final Object object : objects)
      {
        if(!hashSet.add(object))
          return false;
      }

      return true;
    }
  }

  /**
   * Drops every notification. A deferral opened inside yields another suppressed context, so
   * nesting cannot bring delivery back.
   */
  private final class SuppressedNotificationContext
      extends NestedNotificationContext
  {
    SuppressedNotificationContext(NotificationContext outer)
    {
      super(outer);
    }

    @Override
    boolean triggerNotifyStateChanged(ItemCalculation itemCalc)
    {
      return false;
    }

    @Override
    boolean triggerNotifyStateChanged(ItemCondition itemCond)
    {
      return false;
    }

    @Override
    boolean triggerNotifyStateChanged(ConditionGroup condGrp)
    {
      return false;
    }

    @Override
    protected NestedNotificationContext newDeferredNotificationContext()
    {
      return new SuppressedNotificationContext(this);
    }
  }

  /**
   * Reads the factory's THREADING parameter. No value means not multithread-safe; MULTITHREADED
   * and THREAD-ISOLATED mean safe; STATELESS and any other value raise AssertionError.
   */
  private static boolean isMultiThreadSafe(ScriptEngine scriptEngine)
  {
    {
      final ScriptEngineFactory engineFactory = scriptEngine.getFactory();
      final Object threadingParam = engineFactory.getParameter("THREADING");
      if(threadingParam != null)
      {
        switch((String)threadingParam)
        {
        case "MULTITHREADED":
        case "THREAD-ISOLATED":
          return true;
        case "STATELESS":
          throw new AssertionError("cannot use STATELESS JavaScript engine");
        default:
          throw new AssertionError(threadingParam);
        }
      }
    }

    return false;
  }

  /**
   * Tells whether a line should always be present in the document.
   *
   * @param ppLine The pricing procedure line.
   * @return Flag indicating whether the line is default or whether it should be added dynamically.
   */
  private static boolean isAlwaysExisting(PricingProcedureLine ppLine)
  {
    // A line must always exist only with Always insert mode and when it is not a condition or is a
    // header condition. Example: an Always item-condition line gives false, so its document line
    // is created on demand.
    if(ppLine.getInsertMode() != LineInsertMode.Always)
      return false;

    final ConditionType condType = ppLine.getConditionType();
    return condType == null || condType.isHeaderCondition();
  }

  /**
   * Built with Nashorn's own class loader so the Nashorn factory is among the factories it
   * discovers.
   */
  private static final ScriptEngineManager s_scriptEngineManager =
      new ScriptEngineManager(NashornScriptEngineFactory.class.getClassLoader());

  /**
   * When null, getScriptEngine finds the factory by scanning the manager's factories.
   */
  private static NashornScriptEngineFactory s_nashornFactory;

  /**
   * Static pool holding at most one idle engine, shared by every document calculation.
   */
  private static final AtomicReference<ScriptEngine> s_scriptEngine = new AtomicReference<>();

  /**
   * Concrete factory class creating and loading {@link IDocumentCalculation} instances.
   */
  public static final class Factory
      extends DocumentCalculationFactory
  {
    /**
     * The procedure must be this package's PricingProcedure; the new calculation receives its
     * default lines and header groups before being returned.
     */
    protected IDocumentCalculation _newCalculation(ISession session,
                                                   IPricingProcedure pricingProcedure,
                                                   IDocumentCallbacks docCBs,
                                                   Currency docCurrency)
    {
      final PricingProcedure pp = (PricingProcedure)pricingProcedure;
      final DocumentCalculation docCalc = new DocumentCalculation(session, pp, docCBs, docCurrency);

      docCalc.addDefaultSetOfLines();

      return docCalc;
    }

    protected IDocumentCalculation _loadCalculation(ISession session,
                                                    ILoadDocumentCalculationCallbacks docLoadCBs,
                                                    XMLStreamReader reader)
      throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
      // Loading is left to CalculationReader, which reaches read through this class.
      return new CalculationReader(session, docLoadCBs, reader).read();
    }
  }
}
