package egr.eai.impl.basket.pricing;

import egr.eai.basket.INotificationContext;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.NonDiscountableMode;
import egr.eai.basket.pricing.ParameterAccessException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.types.Quantity;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.UnmodifiableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of {@code IItemCalculation}.
 */
final class ItemCalculation extends Calculation implements IItemCalculation {
    /** Reference to {@code IItemCallbacks} implementation. */
    private final IItemCallbacks m_itemCB;
    /** The identifier of this item. */
    private final UUID m_id;
    /** Set of {@code ItemGroupCalculation} objects this item is assoziated with. */
    private ImmutableList<ItemGroupCalculation> m_groupCalcs;
    /** List of set of lines. */
    private final ItemCalculationLineSet m_lines;
    /** Dispose flag. */
    private boolean m_disposed;
    /** Cache for the item quantity, invalidated on {@code invalidate()}. */
    private Decimal64 m_quantity;
    /** Cache for the sales unit size, invalidated on {@code invalidate()}. */
    private Quantity m_salesUnit;
    /** Cache for the sales unit gross weight, invalidated on {@code invalidate()}. */
    private Quantity m_unitGrossWeight;
    /** Cache for the sales unit net weight, invalidated on {@code invalidate()}. */
    private Quantity m_unitNetWeight;
    /** Cache for the sales unit volume, invalidated on {@code invalidate()}. */
    private Quantity m_unitVolume;
    /** Cache for the in-active marker, invalidated on {@code invalidate()}. */
    private final EnumMap<CalculationLevel,Boolean> m_itemInactive;
    /** Cache for the set article identifier, invalidated on {@code invalidate()}. */
    private UUID m_setArtId;
    /** Cache for the discountable flag, invalidated on {@code invalidate()}. */
    private Boolean m_discountable;
    /** Set when the set of lines is valid, i.e. does not need to be (re-)validated. */
    private boolean m_conditionRecordsValid;
    /** Cache. */
    private Digest m_digest;
    /** Set while in method {@code invalidate()}; used to detect re-entrancy. */
    private boolean m_inInvalidate;
    /** Set while in method {@code validateConditionRecords()}; used to detect re-entrancy. */
    private boolean m_inValidateConditionRecords;
    /** Set while a state-changed notification is pending. */
    private boolean m_stateChangedNotificationPending;
    
    /**
     * Constructor.
     * 
     * @param calculation The document calculation.
     * @param itemCB      The item callbacks to use.
     */
    ItemCalculation(final DocumentCalculation calculation, final IItemCallbacks itemCB) {
        super(calculation, CalculationLevel.Item);
        // The callbacks must supply an identifier. It is fixed for the life of the item and used
        // for unlinking and serialization.
        final UUID id = Objects.requireNonNull(itemCB.getItemIdentifier());
        m_groupCalcs = Immutable.emptyList();
        m_itemCB = itemCB;
        m_id = id;
        m_lines = new ItemCalculationLineSet(this);
        m_itemInactive = new EnumMap<>(CalculationLevel.class);
    }
    
    @Override
    public void invalidate() {
        checkDisposed();
        // Re-entrancy guard: invalidating while the line set is being invalidated or rebuilt would
        // change m_lines under a running iteration.
        if (m_inInvalidate | m_inValidateConditionRecords)
            throw new IllegalStateException();
        // Notifications are suppressed while the line set is torn down. stateChanged() runs after
        // the try block so the single notification goes out once suppression has ended.
        try (INotificationContext ctx = getDocumentCalculation().suppressNotifications()) {
            m_inInvalidate = true;
            
            // step 1: invalidate lines
            for (ItemCalculationLine line : m_lines)
                line.invalidate();
            
            // step 2: reset item cached state
            m_quantity = null;
            m_salesUnit = null;
            m_unitGrossWeight = null;
            m_unitNetWeight = null;
            m_unitVolume = null;
            m_itemInactive.clear();
            m_setArtId = null;
            m_discountable = null;
            m_conditionRecordsValid = false;
            m_digest = null;
            
            // step 3: flag the document calculation & all item group calculations
            getDocumentCalculation().lineSetInvalid();
            for (ItemGroupCalculation groupCalc : m_groupCalcs)
                groupCalc.lineSetInvalid();
            
            // step 4: remove items with insert mode 'Auto', reset all condition records
            for (Iterator<ItemCalculationLine> iter = m_lines.iterator(); iter.hasNext(); ) {
                ItemCalculationLine line = iter.next();
                line.resetConditionRecord();
                if (line.getPricingProcedureLine().getInsertMode() == LineInsertMode.Auto)
                    iter.remove();
            }
        } finally {
            // Cleared in finally so a failing line or group calculation does not block every later
            // invalidate() or rebuild.
            m_inInvalidate = false;
        }
        
        // step 5: adjust digest, notify
        stateChanged();
    }
    
    @Override
    public UUID getIdentifier() { return m_id; }

    @Override
    public Decimal64 getQuantity() {
        checkDisposed();
        Decimal64 quantity = m_quantity;
        if (quantity == null) {
            // A null answer from the callbacks throws NullPointerException, and nothing is cached,
            // so the next call asks again. The same holds for the other cached getters.
            quantity = m_itemCB.getQuantity();
            m_quantity = Objects.requireNonNull(quantity);
        }
        return quantity;
    }
    
    @Override
    public Quantity getSalesUnitSize() {
        checkDisposed();
        Quantity salesUnit = m_salesUnit;
        if (salesUnit == null) {
            salesUnit = m_itemCB.getSalesUnitSize();
            m_salesUnit = Objects.requireNonNull(salesUnit);
        }
        return salesUnit;
    }
    
    public Quantity getSalesUnitGrossWeight() {
        checkDisposed();
        Quantity unitGrossWeight = m_unitGrossWeight;
        if (unitGrossWeight == null) {
            unitGrossWeight = m_itemCB.getSalesUnitGrossWeight();
            m_unitGrossWeight = Objects.requireNonNull(unitGrossWeight);
        }
        return unitGrossWeight;
    }
    
    public Quantity getSalesUnitNetWeight() {
        checkDisposed();
        Quantity unitNetWeight = m_unitNetWeight;
        if (unitNetWeight == null) {
            unitNetWeight = m_itemCB.getSalesUnitNetWeight();
            m_unitNetWeight = Objects.requireNonNull(unitNetWeight);
        }
        return unitNetWeight;
    }
    
    public Quantity getSalesUnitVolume() {
        checkDisposed();
        Quantity unitVolume = m_unitVolume;
        if (unitVolume == null) {
            unitVolume = m_itemCB.getSalesUnitVolume();
            m_unitVolume = Objects.requireNonNull(unitVolume);
        }
        return unitVolume;
    }
    
    public boolean isInactiveItem(final CalculationLevel level) throws ItemDataAccessException {
        checkDisposed();
        if (level == null)
            throw new NullArgumentException("level");
        // The inactive marker is cached per level. 'Aggregate' is rejected before the cache or
        // callbacks are consulted.
        if (level == CalculationLevel.Aggregate)
            throw new IllegalArgumentException("level: must not be 'Aggregate'");
        Boolean flag = m_itemInactive.get(level);
        if (flag == null) {
            // The answer depends on the pricing procedure name as well as the level.
            flag = m_itemCB.isInactiveItem(getPricingProcedure().getName(), level);
            m_itemInactive.put(level, flag);
        }
        return flag;
    }
    
    public UUID getSetArticleIdentifier() throws ItemDataAccessException {
        checkDisposed();
        UUID setArtId = m_setArtId;
        if (setArtId == null) {
            setArtId = m_itemCB.getSetArticleIdentifier();
            m_setArtId = Objects.requireNonNull(setArtId);
        }
        return setArtId;
    }
    
    public boolean isDiscountable() {
        checkDisposed();
        Boolean discountable = m_discountable;
        if (discountable == null) {
            discountable = m_itemCB.isDiscountable();
            m_discountable = discountable;
        }
        return discountable;
    }
    
    @Override
    public Object getAccessMethodParameter(final String parameterName)
                                         throws ParameterAccessException {
        // Not cached and not checked for disposal; every call goes to the callbacks.
        return m_itemCB.getAccessMethodParameter(parameterName);
    }

    @Override
    public Iterator<ItemCalculationLine> getLineIterator() {
        checkDisposed();
        // Records are fetched first so the iteration includes lines created from them. The wrapper
        // keeps callers from removing lines.
        validateConditionRecords();
        return new UnmodifiableIterator<>(m_lines.iterator());
    }
    
    @Override
    public ItemCalculationLine getLine(final LineKey lineKey) throws IllegalArgumentException {
        checkDisposed();
        validateConditionRecords();
        return _getLine(lineKey);
    }
    
    public List<IConditionType> getAddableConditionTypes() {
        checkDisposed();
        List<IConditionType> result = new ArrayList<>();
        PricingProcedure proc = getPricingProcedure();
        for (PricingProcedureLine pcproLine : proc.getLines()) {
            // only manual item conditions qualify
            ConditionType condType = pcproLine.getConditionType();
            if (condType == null || !pcproLine.isManualCondition()
                                           || condType.isGroupCondition())
                continue;
            if (!isDiscountable()
                        && pcproLine.getNonDiscountableMode() == NonDiscountableMode.Hide)
                continue;
            
            // check occurrences
            LineKey nextLineKey = pcproLine.getKey();
            // Each free slot among the maxOccurs successive keys is enough, and the condition type
            // is then listed once. A maxOccurs of 0 never lists it.
            for (int nOccurs = pcproLine.getMaxOccurs(); nOccurs != 0; nOccurs--) {
                if (!m_lines.containsKey(nextLineKey)) {
                    result.add(condType);
                    break;
                }
                nextLineKey = nextLineKey.next();
            }
        }
        return result;
    }
    
    @Override
    public LineKey addManualCondition(final String condType, LineKey lineKey)
                                          throws InvalidUnicodeIdentifierException,
                                                 ArgumentException, NameNotFoundException {
        checkDisposed();
        
        // check condition type
        PricingProcedure proc = getPricingProcedure();
        PricingProcedureLine pcproLine = proc.getLine(condType);
        if (pcproLine == null)
            throw new NameNotFoundException("unknown condition type (%s)", condType);
        // 'Auto' lines exist only as results of condition records. They are created by
        // validateConditionRecords() and dropped by invalidate().
        if (pcproLine.getInsertMode() == LineInsertMode.Auto)
            throw new ArgumentException("condType", 
                            "condition lines (%s) with insert mode 'Auto' can not be manually added", 
                            condType);
        ConditionType condTypeObj = pcproLine.getConditionType();
        if (condTypeObj.isGroupCondition())
            throw new ArgumentException("condType", 
                            "group condition %s can not be manually added to item", 
                            condType);
        // Lines hidden for non-discountable items are refused with null, not with an exception.
        if (!isDiscountable()
                      && pcproLine.getNonDiscountableMode() == NonDiscountableMode.Hide)
            return null;
        
        // check lineKey
        LineKey nextLineKey = pcproLine.getKey();
        // No key given: the first free slot among the maxOccurs keys starting at the procedure
        // line key is taken. Example: maxOccurs 3 with k and k.next() taken gives k.next().next().
        // With all three taken the result is null.
        if (lineKey == null) {
            lineKey = nextLineKey;
            int nOccurs = pcproLine.getMaxOccurs();
            while (m_lines.containsKey(lineKey))
                if (--nOccurs == 0)
                    return null;
                else
                    lineKey = lineKey.next();
        } else {
            if (lineKey.getLevel() != nextLineKey.getLevel())
                throw new ArgumentException("lineKey", "wrong level");
            int counter = lineKey.getCounter();
            int firstCounter = nextLineKey.getCounter();
            // The counter must lie in [first, first + maxOccurs). Example: first counter 10 and
            // maxOccurs 3 accept 10, 11 and 12.
            if (counter < firstCounter 
                         || counter >= firstCounter + pcproLine.getMaxOccurs())
                throw new ArgumentException("lineKey", "wrong counter");
            // An occupied slot is reported as null rather than as an exception, as in the
            // automatic case.
            if (m_lines.containsKey(lineKey))
                return null;
        }
        
        // create line, insert it
        ItemCondition line = (ItemCondition) newLine(pcproLine, lineKey);
        assert line.getLineKey().equals(lineKey);
        m_lines.add(line);
        
        // if the access method was set, mark the set of lines as invalid
        if (condTypeObj.getAccessMethod() == null)
            stateChanged();
        else
            invalidate();
        // Returns the key actually used, which may differ from the argument when none was given.
        return lineKey;
    }
    
    @Override
    public boolean removeCondition(final LineKey lineKey)
            throws IllegalArgumentException, ArgumentException {
        checkDisposed();
        
        PricingProcedure proc = getPricingProcedure();
        // Compared by identity: a key from another procedure instance is rejected even if it looks
        // equal.
        if (lineKey.getPricingProcedure() != proc)
            throw new IllegalArgumentException(
                            "key: does not pertain to pricing procedure");
        PricingProcedureLine pcproLine = proc.getLine(lineKey);
        ConditionType condType = pcproLine.getConditionType();
        if (condType == null)
            throw new ArgumentException("key", 
                            "key %s does not identify a condition", lineKey);
        if (condType.isHeaderCondition())
            throw new ArgumentException("key", 
                            "header condition (key %s) can not be deleted", lineKey);
        if (!condType.isConditionDeletable())
            throw new ArgumentException("key", 
                            "condition (key %s) can not be deleted", lineKey);
        assert pcproLine.getInsertMode() != LineInsertMode.Auto;
        
        // remove line
        if (!m_lines.remove(m_lines.get(lineKey)))
            return false;
        // Only a successful removal drops the digest and notifies.
        stateChanged();
        return true;
    }
    
    @Override
    public boolean hasInconsistency() {
        validateConditionRecords();
        for (ItemCalculationLine line : m_lines) {
            if (!(line instanceof ItemCondition))
                continue;
            ItemCondition cond = (ItemCondition)line;
            if (cond.hasValidData() && cond.hasInconsistency())
                return true;
        }
        return false;
    }

    @Override
    public List<String> getInconsistencyReason() {
        validateConditionRecords();
        // apply default rule: return empty list
        List<String> reasons = Immutable.emptyList();
        // true means a reason may be reported. After one condition reported, later conditions are
        // skipped until the next calculation break line. All reasons of that one condition are
        // still added.
        boolean anyGroupCondition = true;
        for (ItemCalculationLine line : m_lines) {
            
            // a 'calculation break' line enables reporting again
            if (line instanceof ItemBreakLine) {
                anyGroupCondition = true;
                continue;
            }
            if (!anyGroupCondition
                    || !(line instanceof ItemCondition))
                continue;
            ItemCondition cond = (ItemCondition)line;
            
            // get reasons
            List<String> condReason = Immutable.emptyList();
            // Conditions without valid data are never asked for reasons, which matches
            // hasInconsistency().
            if (cond.hasValidData() && cond.hasInconsistency())
                condReason = cond.getInconsistencyReason();
            if (!condReason.isEmpty()) {
                String condName = line.getPricingProcedureLine().getConditionType().getName();
                for (String reason : condReason) {
                    if (reasons.isEmpty())
                        reasons = new ArrayList<>(2);
                    reasons.add(i18n("condition %1: %2").arg(condName, reason).toString());
                    // only one condition reported up to the next 'calculation break'
                    anyGroupCondition = false;
                }
            }
        }
        return reasons;
    }
    
    @Override
    public ItemCalculationChanges getCalculationChanges() {
        ItemCalculationChanges changes
            = new ItemCalculationChanges(m_id);
        PricingProcedure pcproDef = getPricingProcedure();
        for (PricingProcedureLevel level : pcproDef.getLevels()) {
            // Every non-header line on a manual level counts as added. The cast assumes such
            // levels hold conditions only.
            if (level.isManualConditionLevel()) {
                int lvlNo = level.getLevelNumber();
                for (Iterator<ItemCalculationLine> iter
                            = m_lines.iterator(lvlNo); iter.hasNext(); ) {
                    ItemCondition cond = (ItemCondition) iter.next();
                    if (cond.getConditionType().isHeaderCondition())
                        continue;
                    changes.add(new AddedManualCondition(cond));
                }
            } else {
                for (PricingProcedureLine pcproLine : level.getLines()) {
                    ConditionType condType  = pcproLine.getConditionType();
                    if (condType == null || condType.isHeaderCondition())
                        // skip line
                        continue;
                    if (pcproLine.getInsertMode() != LineInsertMode.Always)
                        // only lines with insert mode 'Always'
                        continue;
                    // Uses the public getLine(), which checks disposal and fetches records before
                    // looking up the line.
                    ItemCalculationLine line = getLine(pcproLine.getKey());
                    if (line == null) {
                        // An 'Always' line that is absent was removed by the user and is reported
                        // as such.
                        changes.add(new RemovedCondition(pcproLine));
                    } else {
                        ItemCondition cond = (ItemCondition) line;
                        if (cond.hasManualConditionData() 
                                                || cond.hasItemDisplayName())
                            changes.add(new ChangedCondition(cond));
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Resets the manual condition data of all conditions whose condition class
     * is contained in the given set.
     * 
     * @param condClasses The condition classes to reset.
     */
    @Override
    public void resetManualConditionData(EnumSet<ConditionClass> condClasses) {
        for (ItemCalculationLine line : m_lines) {
            if (line instanceof ItemCondition) {
                ItemCondition cond = (ItemCondition) line;
                ConditionClass condClass
                    = cond.getConditionType().getConditionClass();
                // Conditions whose class is not in the set are untouched. An empty set changes
                // nothing.
                if (condClasses.contains(condClass))
                    cond.resetManualConditionData();
            }
        }
    }
    
    @Override
    public Digest getDigest() {
        checkDisposed();
        // The digest depends on the line set, so it cannot be given out while the set is being
        // invalidated or rebuilt.
        if (m_inInvalidate | m_inValidateConditionRecords)
            throw new IllegalStateException();
        
        // compute digest from cached item state, condition records
        validateConditionRecords();
        validateCachedState();
        return m_digest;
    }

    // package-protected functions
    // ---------------------------------------------------------------------
    /**
     * Disposes this item. 
     */
    void dispose() {
        // Idempotent; a second call does nothing.
        if (m_disposed)
            return;
        DocumentCalculation docCalc = getDocumentCalculation();
        // Notifications are deferred rather than suppressed during the unlinking below.
        try (INotificationContext ctx = docCalc.deferNotifications()) {
            
            // invalidate & discard all lines of this item
            for (ItemCalculationLine line : m_lines)
                line.invalidate();
            m_lines.clear();
            
            // unlink this item calculation from the document calculation
            docCalc.removeItemCalculation(m_id);
            
            // unlink this item calculation from all item group calculations
            for (ItemGroupCalculation itemGroupCalculation : m_groupCalcs)
                itemGroupCalculation.removeItemCalculation(m_id);
        } finally {
            // Set in finally so the item counts as disposed even if unlinking fails, and later
            // public calls throw ObjectDisposedException.
            m_disposed = true;
        }
    }
    
    /**
     * Returns the item callbacks.
     * 
     * @return The item callbacks.
     */
    IItemCallbacks getItemCallbacks() { return m_itemCB; }
    
    /**
     * Returns the item group calculations this item calculation is associated with.
     * 
     * @return The item group calculations this item calculation is member of.
     */
    ImmutableList<ItemGroupCalculation> getItemGroupCalculations() { return m_groupCalcs; }
    
    /**
     * Called when this item is added to an item group calculation.
     * 
     * @param groupCalc the item group calculation.
     */
    void addToItemGroupCalculation(ItemGroupCalculation groupCalc) {
        assert groupCalc != null && !m_groupCalcs.contains(groupCalc);
        // The list is replaced rather than changed, so a list already returned by
        // getItemGroupCalculations() keeps its old content.
        m_groupCalcs = Immutable.addTo(m_groupCalcs, groupCalc);
        for (ItemCalculationLine line : m_lines)
            if (line instanceof ItemCondition)
                groupCalc.addToAggregateCondition((ItemCondition)line);
    }
    
    /**
     * Called when this item is removed from an item group calculation.
     * 
     * @param groupCalc the item group calculation.
     */
    void removeFromItemGroupCalculation(final ItemGroupCalculation groupCalc) {
        assert m_groupCalcs.contains(groupCalc);
        // Conditions leave the group's aggregates before the group is unlinked, the reverse of the
        // order in addToItemGroupCalculation().
        for (ItemCalculationLine line : m_lines)
            if (line instanceof ItemCondition)
                groupCalc.removeFromAggregateCondition((ItemCondition)line);
        m_groupCalcs = Immutable.removeFrom(m_groupCalcs, groupCalc);
    }
    
    /**
     * Returns the calculation line identified by the line key.
     * 
     * @param  lineKey The key of the line.
     * @return The line, or null if there is no such line in the item calculation.
     * @throws IllegalArgumentException The key is invalid or does not pertain to the 
     *                                  pricing procedure.
     */
    @Override
    ItemCalculationLine _getLine(final LineKey lineKey) throws IllegalArgumentException {
        return m_lines.get(lineKey);
    }
    
    /**
     * Returns the calculation line from the item having the line key identifying
     * the previous line.
     * 
     * @throws IllegalArgumentException if the line key is invalid or does not 
     *           pertain to the pricing procedure.
     * @throws IllegalStateException if the line identified by the key does not 
     *         exist in the calculation, or if there is no previous line.
     */
    @Override
    ItemCalculationLine getPreviousLine(final LineKey lineKey) 
                             throws IllegalArgumentException, IllegalStateException {
        return m_lines.getPrevious(lineKey);
    }
    
    /**
     * Returns the calculation line from the item having the line key identifying
     * the next line.
     * 
     * @throws IllegalArgumentException if the line key is invalid or does not 
     *           pertain to the pricing procedure.
     * @throws IllegalStateException if the line identified by the key does not 
     *         exist in the calculation, or if there is no next line.
     */
    @Override
    ItemCalculationLine getNextLine(final LineKey lineKey) 
                             throws IllegalArgumentException, IllegalStateException {
        return m_lines.getNext(lineKey);
    }
    
    @Override
    ItemCalculationLine getFirstLineOnLevel(final int level) {
        return m_lines.getFirstOnLevel(level);
    }

    @Override
    ItemCalculationLine getLastLineOnLevel(final int level) {
        return m_lines.getLastOnLevel(level);
    }

    @Override
    Iterable<ItemCalculationLine> getLineRangeIterable(final LevelRange range) {
        return m_lines.iterable(range);
    }
    
    /**
     * Adds the default set of lines to this item calculation.
     */
    void addDefaultSetOfLines() {
        // add all conditions defined in the pricing procedure & insert mode 'Always'
        PricingProcedure pcdef = getPricingProcedure();
        for (PricingProcedureLine pcproLine : pcdef.getLines()) {
            if (pcproLine.getInsertMode() == LineInsertMode.Always) {
                LineKey lineKey = pcproLine.getKey();
                // Expects an empty line set, since each 'Always' line is created exactly once.
                assert m_lines.get(lineKey) == null;
                ItemCalculationLine line = newLine(pcproLine, lineKey);
                m_lines.add(line);
            }
        }
        
        // add header conditions
        List<LineKey> headerCondLineKeys
                                = getDocumentCalculation().getHeaderConditionLineKeys();
        for (LineKey lineKey : headerCondLineKeys) {
            PricingProcedureLine pcproLine = pcdef.getLine(lineKey);
            assert pcproLine.getConditionType().isHeaderCondition();
            // A header condition may coincide with an 'Always' line added above, so it is only
            // added when its key is still free.
            if (!m_lines.containsKey(lineKey)) {
                ItemCalculationLine line = newLine(pcproLine, lineKey);
                m_lines.add(line);
            }
        }
    }

    /**
     * Validates the set of condition records of this item calculation.
     * If the set of condition records is already valid, the function does nothing.
     */
    void validateConditionRecords() {
        // The early return comes before the re-entrancy check, so callers may ask for a set that
        // is already valid at any time. Only an actual rebuild from inside invalidate() or a
        // nested rebuild throws IllegalStateException.
        if (m_conditionRecordsValid)
            return;
        if (m_inInvalidate | m_inValidateConditionRecords)
            throw new IllegalStateException();
        
        try (INotificationContext ctx = getDocumentCalculation().suppressNotifications()) {
            m_inValidateConditionRecords = true;
            // get condition records of all condition types hitting this item;
            // insert lines into the item calculation
            PricingProcedure pcdef = getPricingProcedure();
            ISession session = getSession();
            LanguageList languages = getLanguages();
            // Read once per rebuild. Every line of this pass sees the same discountable state even
            // if the callback would answer differently midway.
            boolean discountable = isDiscountable();
            for (PricingProcedureLine pcproLine : pcdef.getLines()) {
                
                // skip lines that are no conditions
                ConditionType condType = pcproLine.getConditionType();
                if (condType == null)
                    continue;
                
                // handle the non-discountable mode of the line
                if (discountable) {
                    // re-add lines that are hidden for non-discountable items
                    if (pcproLine.getNonDiscountableMode() == NonDiscountableMode.Hide
                            && pcproLine.getInsertMode() == LineInsertMode.Always) {
                        // A discountable item gets back 'Always' lines that an earlier pass
                        // removed while the item was non-discountable.
                        LineKey key = pcproLine.getKey();
                        if (m_lines.get(key) == null)
                            m_lines.add(newLine(pcproLine, key));
                    }
                } else {
                    switch (pcproLine.getNonDiscountableMode()) {
                    case Hide: {
                        // Non-discountable items lose 'Hide' lines entirely. 'NoAmount' lines stay
                        // in the set but fetch no condition records.
                        ItemCalculationLine hiddenLine = m_lines.get(pcproLine.getKey());
                        if (hiddenLine != null)
                            m_lines.remove(hiddenLine);
                        continue;
                    }
                    case NoAmount:
                        continue;
                    default:
                    }
                }
                
                // get the access method; if none is set, or if there are no condition records,
                // skip; otherwise get the condition records
                AccessMethod accessMethod = condType.getAccessMethod();
                if (accessMethod == null)
                    continue;
                ItemCondition line
                    = (ItemCondition) m_lines.get(pcproLine.getKey());
                // Manual conditions fetch records only for lines the user already added. No line
                // is ever created for them here.
                if (pcproLine.isManualCondition() && line == null)
                    continue;
                List<? extends IConditionRecord> list
                    = accessMethod.fetchConditionRecords(session, this, languages);
                int nCondRecords = list.size();
                if (nCondRecords == 0)
                    continue;
                
                // check the number of condition records, in case more than allowed have been
                // delivered ...
                if (nCondRecords > pcproLine.getMaxOccurs())
                    list = tooManyCondRecords(condType);
                else 
                    // always check calculation rules if condition records are not defective:
                    list = checkCondRecordCalcRules(condType, list);
                
                
                // update the condition record of this entry 
                // or insert lines (only one if the max. # of occurrences is 1)
                if (line != null) {
                    assert pcproLine.getInsertMode() != LineInsertMode.Auto;
                    // An existing line only takes the first record. Such a line is never 'Auto',
                    // and in this branch the list holds one record (maxOccurs 1) or the error
                    // record.
                    line.setConditionRecord(list.get(0));
                } else {
                    // insert lines
                    assert pcproLine.getInsertMode() == LineInsertMode.Auto
                        || (pcproLine.getInsertMode() == LineInsertMode.Always
                                    && pcproLine.getConditionType().isConditionDeletable());
                    LineKey lineKey = pcproLine.getKey();
                    // One new line per record on successive keys. Example: three records on head
                    // key k give lines k, k.next() and k.next().next().
                    for (IConditionRecord rec : list) {
                        line = (ItemCondition) newLine(pcproLine, lineKey);
                        line.initConditionRecord(rec);
                        m_lines.add(line);
                        lineKey = lineKey.next();
                    }
                }
            }
            
            // condition line set now valid
            m_conditionRecordsValid = true;
        } finally {
            // Reset in finally so that an exception does not leave the item refusing every later
            // invalidate() or rebuild with IllegalStateException.
            m_inValidateConditionRecords = false;
        }
    }
    
    /**
     * Returns the flag which indicates whether the set of condition records is valid.
     * 
     * @return The flag which indicates whether the set of condition records is valid.
     */
    boolean hasValidSetOfLines() { 
        return m_conditionRecordsValid;
    }
    
    /**
     * Adds a header condition to this item calculation.
     * 
     * @param lineKey The key of the line that identifies the header condition
     */
    void addHeaderCondition(final LineKey lineKey) {
        // first of all: add condition to lines
        PricingProcedure pcdef = getPricingProcedure();
        PricingProcedureLine pcproLine = pcdef.getLine(lineKey);
        ConditionType condType = pcproLine.getConditionType();
        assert condType.isHeaderCondition();
        ItemCalculationLine newLine = newLine(pcproLine, lineKey);
        m_lines.add(newLine);
        
        // invalidate all lines following the new line
        Iterator<ItemCalculationLine> iter = m_lines.iterator(lineKey);
        // The iterator starts at the new line itself. This first next() skips it, so only the
        // lines after it are invalidated.
        iter.next();
        while (iter.hasNext())
            iter.next().invalidate();
        
        // .. update digest, notify
        stateChanged();
    }
    
    /**
     * Removes a header condition from this item calculation.
     * 
     * @param lineKey The key of the line that identifies the header condition.
     */
    void removeHeaderCondition(final LineKey lineKey) {
        // remove header condition line from lines
        ItemCalculationLine line = m_lines.get(lineKey);
        assert ((ItemCondition)line).getConditionType().isHeaderCondition();
        // invalidate all lines following the header condition line
        if (line != null) {
            Iterator<ItemCalculationLine> iter = m_lines.iterator(lineKey);
            iter.next();
            while (iter.hasNext())
                iter.next().invalidate();
        }
        // Only an actual removal changes state and notifies.
        if (m_lines.remove(line))
            stateChanged();
    }
    
    /**
     * Returns whether the cached state of this item is currently valid.
     * 
     * @return True if the cached state is valid.
     */
    boolean isCachedStateValid() { return m_digest != null; }
    
    /**
     * Invalidates the cached state of this item.
     */
    void invalidateCachedState() { m_digest = null; }

    /**
     * Validates the cached condition state of the item.
     */
    void validateCachedConditionState() {
        // Only called while no digest is cached, because the digest is built from this state.
        assert m_digest == null;
        // loop from last to first pcpro line, reverse order
        ItemCondition lastCondition = null;
        // Walking levels and lines backwards hands each condition the condition that follows it in
        // forward order. A calculation break, or a level with an explicit parent level, ends that
        // chain.
        for (PricingProcedureLevel level : getPricingProcedure().getReverseLevels()) {
            
            // loop over lines on the level, reverse order
            int levelNo = level.getLevelNumber();
            Iterator<ItemCalculationLine> iter = m_lines.reverseIterator(levelNo);
            while (iter.hasNext()) {
                ItemCalculationLine line = iter.next();
                PricingProcedureLine pcproLine = line.getPricingProcedureLine();
                switch (pcproLine.getLineType()) {
                case Condition:
                    ItemCondition condLine = (ItemCondition) line;
                    condLine.validateCachedState(lastCondition);
                    lastCondition = condLine;
                    break;
                case CalculationBreak:
                    lastCondition = null;
                    break;
                default:
                }
            }
            // 'parent level' explicitely defined?
            if (level.isParentLevelExplicit())
                lastCondition = null;
        }
    }
    
    /** 
     * Requests a state-changed notification from the document calculation,
     * unless one is already pending.
     */
    void triggerNotifyStateChanged() {
        if (!m_stateChangedNotificationPending) { 
            boolean triggered = getDocumentCalculation().triggerNotifyStateChanged(this);
            // Pending is set only when the document calculation accepted the trigger. A refused
            // trigger is requested again on the next change.
            m_stateChangedNotificationPending = triggered;
        }
    }
    
    /** 
     * Delivers the pending state-changed notification to the item callbacks.
     */
    void doNotifyStateChanged() {
        // Cleared before the callback, so a change made during the callback can request a fresh
        // notification.
        m_stateChangedNotificationPending = false;
        getItemCallbacks().notifyCalculationChanged();
    }

    /**
     * Writes the XML data of the item calculation.
     * 
     * @param writer The calculation writer.
     * @throws IOException in case of I/O error. 
     */
    void write(final CalculationWriter writer) throws IOException {
        // start serialization
        writer.startElement("itemCalculation", ElementFormat.MultiLine);
        // The attribute is written right after the start tag, before any child element.
        writer.attribute("id", m_id.toString());
        
        // write calculation lines
        writer.startElement("calcLines", ElementFormat.MultiLine);
        for (ItemCalculationLine line : m_lines)
            line.write(writer);
        writer.endElement();
        
        writer.endElement();
    }
    
    /**
     * Reads and validates the calculation lines from XML input.
     * 
     * @param reader          The calculation reader.
     * 
     * @throws XMLSchemaException  in case of data error.
     * @throws XMLStreamException  in case of I/O error.
     */
    void readCalculationLines(final CalculationReader reader)
                throws XMLStreamException, XMLSchemaException {
        XMLStreamReader in = reader.getStreamReader();
        PricingProcedure pcdef = reader.getPricingProcedure();
        
        // read the lines
        String name;
        Elements: while ((name = XML.readNextStartElementTag(in)) != null) {
            LineType lineType = null;
            switch (name) {
            case "itemCondition":   lineType = LineType.Condition; break;
            case "itemBreakLine":   lineType = LineType.CalculationBreak; break;
            case "itemTextLine":    lineType = LineType.Text; break;
            case "itemSubtotal":    lineType = LineType.Subtotal; break;
            default:
                // skip unknown element
                XML.skipElement(in);
                continue Elements;
            }
            ItemCalculationLine line = ItemCalculationLine.read(reader, this, lineType);
            // Each key may occur only once. A second line with the same key is rejected instead of
            // overwriting the first.
            if (m_lines.containsKey(line.getLineKey()))
                throw XML.newSchemaException(in, "duplicate line");
            m_lines.add(line);
        }
        
        // validate the set of lines
        // (1) all header conditions must have been read
        List<LineKey> headerCondLineKeys
            = getDocumentCalculation().getHeaderConditionLineKeys();
        // (2) automatic lines: mapping of first line key -> highest line key read
        Map<LineKey,LineKey> autoLineMap = new HashMap<>();
        
        for (ItemCalculationLine line : m_lines) {
            PricingProcedureLine pcproLine = line.getPricingProcedureLine();
            ConditionType condType = pcproLine.getConditionType();
            if (condType == null)
                continue;
            
            // (1) assert the header condition line keys are source lines in the document
            //     calculation
            LineKey key = line.getLineKey();
            if (condType.isHeaderCondition()) 
                if (!headerCondLineKeys.contains(key))
                    throw XML.newSchemaException(in, 
                                    "header condition line %s not found in document calculation", key);
            // (2) AUTO:  collect mapping 
            if (pcproLine.getInsertMode() == LineInsertMode.Auto) {
                LineKey headLineKey = pcproLine.getKey();
                // Keeps the highest key read for each 'Auto' head key, whatever order the lines
                // arrived in.
                autoLineMap.merge(headLineKey, key, (k1,k2) -> k1.compareTo(k2) > 0 ? k1 : k2);
            }
        }
        // (2) all AUTO lines below the highest one must be present
        for (Map.Entry<LineKey,LineKey> entry : autoLineMap.entrySet()) {
            LineKey headLineKey = entry.getKey();
            LineKey lineKey = entry.getValue();
            // Checks every key from the head up to, but not including, the highest key. The
            // highest key itself is present because it was read.
            for (LineKey currKey = headLineKey;
                         !currKey.equals(lineKey); 
              currKey = currKey.next())
                if (!m_lines.containsKey(currKey))
                    throw XML.newSchemaException(in, 
                                "line %s missing (required by line %s)", currKey, lineKey);
        }
        // and now for the others
        for (PricingProcedureLine pcproLine : pcdef.getLines()) {
            // (3) if "Always"-condition is missing in dataset: not allowed
            if (pcproLine.getInsertMode() != LineInsertMode.Always)
                continue;
            if (m_lines.containsKey(pcproLine.getKey()))
                continue;
            ConditionType condType = pcproLine.getConditionType();
            // A deletable 'Always' condition may be absent because the user removed it. Any other
            // missing 'Always' line is a data error.
            if (condType != null && condType.isConditionDeletable())
                continue;
            throw XML.newSchemaException(in, 
                            "line %s missing in item calculation (should always exist)", 
                                                        pcproLine.getKey());
        }
        // (1) ensure if all header condition lines have been read
        for (LineKey headerCondLineKey : headerCondLineKeys)
            if (!m_lines.containsKey(headerCondLineKey))
                throw XML.newSchemaException(in, 
                                    "header condition line %s missing in item calculation", 
                                                        headerCondLineKey);
        
        // consider the item's line set valid
        m_conditionRecordsValid = true;
    }
    
    // =====================================================================

    /**
     * Throws {@code ObjectDisposedException} if this item has been disposed.
     */
    private void checkDisposed() {
        if (m_disposed)
            throw new ObjectDisposedException(this);
    }
    
    /**
     * Helper: creates a new line of this item calculation based on a pricing procedure
     * line.
     * 
     * @param pcproLine The pricing procedure line.
     * @param lineKey   The line key to assign to the new line.
     */
    private ItemCalculationLine newLine(final PricingProcedureLine pcproLine,
                                                   final LineKey lineKey) {
        ItemCalculationLine line;
        ConditionType condType = pcproLine.getConditionType();
        // Non-condition lines exist once per procedure line, so their key must be the procedure
        // line key. Condition lines only need the same level.
        if (condType == null) {
            assert pcproLine.getKey().equals(lineKey);
            switch (pcproLine.getLineType()) {
            case CalculationBreak: line = new ItemBreakLine(this, pcproLine); break;
            case Subtotal:         line = new ItemSubtotal(this, pcproLine);  break;
            case Text:             line = new ItemTextLine(this, pcproLine);  break;
            default:
                throw new AssertionError();
            }
        } else {
            assert pcproLine.getLineType() == LineType.Condition;
            assert pcproLine.getKey().getLevel() == lineKey.getLevel();
            switch (condType.getConditionClass()) {
            case Price:         line = new PriceCondition(this, pcproLine, lineKey);         break;
            case PriceModifier: line = new PriceModifierCondition(this, pcproLine, lineKey); break;
            case Tax:           line = new TaxCondition(this, pcproLine, lineKey);           break;
            default:
                throw new AssertionError();
            }
        }
        return line;
    }
    
    /**
     * Returns a list with a condition record that represents a too-many-condition-records error.
     * 
     * @param  condType The condition type.
     * @return The list containing the error condition record.
     */
    private List<IConditionRecord> tooManyCondRecords(final ConditionType condType) {
        MsgStr msg = i18n("Access method %1 returned more condition records than allowed by " 
                        + "pricing procedure for condition type %2");
        msg.arg(condType.getAccessMethod()).arg(condType.getName());
        // A single error record. validateConditionRecords() then fills one line, or the existing
        // line, with it.
        return Immutable.singletonList(ConditionRecord.newErrorRecord(msg.toString()));
    }
    
    /**
     * Replaces invalid condition records in the list given as argument.
     * 
     * In theory, calculation rules of retrieved condition records could be invalid.
     * In this case, a condition record that represents this error is returned instead of this one.
     * 
     * @param  condType The condition type.
     * @param  list     The list of condition records.
     * @return A similar list where invalid condition records have been replaced.
     *         If the input list contains only valid condition records, the list itself is returned.
     */
    private List<? extends IConditionRecord> checkCondRecordCalcRules(final ConditionType condType,
                                                                 final List<? extends IConditionRecord> list) {
        // search for the suspect condition record ... exit if none was found
        Flags allowedCalcRules = condType.getAllowedCalculationRules();
        ListIterator<? extends IConditionRecord> iter = list.listIterator();
        CalculationRule calcRule;
        // A first pass without allocation. A record with a null calculation rule counts as
        // allowed, and if no record fails, the caller gets the original list back.
        do {
            if (!iter.hasNext())
                return list;
            calcRule = iter.next().getCalculationRule();
        } while (calcRule == null || allowedCalcRules.test(calcRule));
        
        // create a new list, complete it with the records from the original list
        // that precede the current index
        iter.previous();
        List<IConditionRecord> newList = new ArrayList<>();
        newList.addAll(list.subList(0, iter.nextIndex()));
        // loop over the rest of the list, check calculation rules
        do {
            IConditionRecord currRec = iter.next();
            calcRule = currRec.getCalculationRule();
            // A failing record is replaced in place by an error record, so list order and size
            // stay the same as delivered.
            if (calcRule != null && !allowedCalcRules.test(calcRule)) {
                // calc rule is invalid: replace condition record with error record
                MsgStr msg = i18n("Access method %1 of condition type %2 returned condition record " 
                                                    + "with invalid calculation rule %3");
                msg.arg(condType.getAccessMethod()).arg(condType.getName()).arg(calcRule);
                currRec = ConditionRecord.newErrorRecord(msg.toString());
            }
            newList.add(currRec);
        } while (iter.hasNext());
        
        return newList;
    }
    
    /**
     * Invalidates the cached state and triggers a state-changed notification.
     */
    private void stateChanged() {
        // The digest is dropped before the notification is requested, so anyone notified
        // recomputes it instead of reading the old one.
        invalidateCachedState();
        triggerNotifyStateChanged();
    }

    /**
     * Validates the cached condition state and computes the digest if it is not cached.
     */
    private void validateCachedState() {
        if (m_digest == null) {
            // ensure cached condition state is valid
            validateCachedConditionState();

            // compute digest
            m_digest = computeDigest();
        }
    }

    /**
     * Computes the digest that represents the item state.
     * 
     * @return The digest of the instance.
     */
    private Digest computeDigest() {
        Checksum ck = new MDChecksum(egr.generic.Util.gNewMD5MessageDigest());
        boolean calculated = false;
        // LINES
        ck.updateInt16((short)m_lines.size());
        for (ItemCalculationLine line : m_lines)
            calculated |= line.update(ck);
        
        // QUANTITY
        if (!calculated)
            ck.update(0);
        else {
            ck.update(1);
            getQuantity().update(ck);
        }
        
        // SALES UNIT
        getSalesUnitSize().update(ck);
        getSalesUnitGrossWeight().update(ck);
        getSalesUnitNetWeight().update(ck);
        getSalesUnitVolume().update(ck);
        
        return new Digest(ck);
    }
    
    private static MsgStr i18n(String msg) {
        return Translator.i18n(ItemCalculation.class, msg); }

}
