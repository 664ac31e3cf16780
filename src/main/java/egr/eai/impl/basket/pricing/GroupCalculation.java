/*
 * Item-group level calculation driven by an IGroupCallbacks object. The group id, grouping mode,
 * quantity, sales unit size and flags are copied once in the constructor. Member item ids are
 * fetched lazily and cached until invalidate. validateSetOfLines compares the current ids with
 * those last applied and rebuilds the item calculation map only when they differ. Disposal
 * unregisters the group from its document calculation, and its aggregate lines are GroupCondition
 * objects.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.GroupingMode;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.basket.pricing.IGroupCallbacks;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.LineKey;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;

final class GroupCalculation extends ItemGroupCalculation implements IGroupCalculation {

    GroupCalculation (DocumentCalculation dcalc, IGroupCallbacks groupCB)
    throws InconsistentStateException {
        super(dcalc, CalculationLevel.ItemGroup);

        assert groupCB != null;
        m_groupCB = groupCB;
        // These values are snapshots held in final fields; later changes reported by the callbacks
        // are not seen by this object.
        m_groupId = groupCB.getGroupIdentifier();
        m_groupingMode = groupCB.getGroupingMode();
        m_groupQuantity = groupCB.getGroupQuantity();
        m_salesUnitSize = groupCB.getSalesUnitSize();
        m_groupCalcFlags = groupCB.getFlags();

    }

    
    @Override
    public Decimal64 getQuantity () { return m_groupQuantity; }

    @Override
    public Quantity getSalesUnitSize () { return m_salesUnitSize; }

    @Override
    public void invalidate () {
        super.invalidate();

        m_itemIds = null;
    }

    
    public UUID getGroupIdentifier () { return m_groupId; }

    @Override
    public Set<UUID> getItemIdentifiers () throws InconsistentStateException {
        checkDisposed();
        Set<UUID> ids = m_itemIds;

        if (ids == null) {
            ids = m_groupCB.getItemIdentifiers();
            if (ids == null) throw new NullPointerException();
            // The callback's set is copied into an immutable set sorted by UUID.compareTo, and the
            // intersection cast also makes the comparator Serializable. A null from the callback
            // raises NullPointerException, and nothing is cached in that case.
            ids = Immutable.asSortedSet(ids, (Comparator<UUID> & Serializable) UUID::compareTo);
            m_itemIds = ids;
        }

        return ids;
    }

    public GroupingMode getGroupingMode () { return m_groupingMode; }

    Flags<GroupCalculationFlag> getFlags () { return m_groupCalcFlags; }

    UUID getMainItemId (UUID lineId) throws InconsistentStateException {
        return m_groupCB.getMainItemId(lineId);
    }

    @Override
    protected void disposeImpl () {
        // The try/finally keeps the base disposal running even if removal from the document
        // calculation throws.
        try {
            getDocumentCalculation().removeGroupCalculation(m_groupId);
        } finally {
            super.disposeImpl();
        }
    }


    @Override
    void validateSetOfLines () throws InconsistentStateException {
        final Set<UUID> itemIds = getItemIdentifiers();
        // Set equality ignores order, so only a change of membership triggers the map update. The
        // initial empty set makes the first call update unless the group has no items.
        if (!m_lastUpdatedItemIds.equals(itemIds)) {
            updateItemCalculationMap(itemIds);
            // remember mapping for next update
            m_lastUpdatedItemIds = itemIds;
        }
        super.validateSetOfLines();
    }

    /**
     * Example: without UseSetArticleQuantity and with the set article absent from the cached item
     * ids, the result is true. If either condition fails, it is false.
     */
    @Override
    boolean ignoreSetArticleQuantity (ItemCalculation itemCalc) throws ItemDataAccessException {
        /*
         * The set article quantity is ignored unless the group uses set article
         * quantities or the set article item is part of the group.
         */
        return !m_groupCalcFlags.test(GroupCalculationFlag.UseSetArticleQuantity)
               && !m_itemIds.contains(itemCalc.getSetArticleIdentifier());

    }

    Flags<GroupCalculationFlag> getGroupCalculationFlags () {
        return m_groupCalcFlags;
    }


    @Override
    protected ItemGroupCondition newAggregateCondition (PricingProcedureLine pl, LineKey key) {
        return new GroupCondition(this, pl, key);
    }



    // ids of items within the group, sorted ascending, null until fetched
    private Set<UUID> m_itemIds;

    // item ids the item calculation map was last updated for
    private Set<UUID> m_lastUpdatedItemIds = Collections.emptySet();

    private final IGroupCallbacks m_groupCB;

    private final UUID m_groupId;
    private final GroupingMode m_groupingMode;
    private final Decimal64 m_groupQuantity;
    private final Quantity m_salesUnitSize;
    private final Flags<GroupCalculationFlag> m_groupCalcFlags;

}
