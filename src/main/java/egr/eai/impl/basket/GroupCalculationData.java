/*
 * Lazily works out the data that a group price calculation needs for a selection of basket items.
 * The constructor only stores its inputs. The first getter that needs results runs validate, which
 * builds an EffectiveItemSet, derives the grouping mode, quantity and sales unit from group
 * digests, then drops pseudo articles and stores the sorted item ids. A digest cache exists only
 * while validate runs. Results are kept once validate returns normally.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemDigestCacheFactory;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.GroupingMode;
import egr.eai.basket.pricing.IGroupCallbacks;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.Util;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class GroupCalculationData
    implements IGroupCallbacks
{
    /**
     * A fresh random id is made per instance, so two groups built from the same items still
     * differ.
     */
    private final UUID m_groupId = UUID.randomUUID();
    private final Basket m_basket;
    /**
     * Copies the selection so later changes to the caller's collection do not affect validation.
     */
    private final ArrayList<BasketItem> m_selItems;
    private final String m_ppName;
    /**
     * These are the flags as given. m_flags holds the result flags, which validate may extend.
     */
    private final Flags<GroupCalculationFlag> m_flags0;

    // --- result state ---
    private boolean m_validated;
    private ImmutableSet<UUID> m_items;
    private GroupingMode m_groupingMode;
    private Decimal64 m_groupQuantity;
    private Quantity m_salesUnitSize;
    private Flags<GroupCalculationFlag> m_flags;

    // --- cache ---
    private IItemDigestCache m_digestCache;

    GroupCalculationData(Basket basket, Collection<BasketItem> itemIds, String pPlanningName, Flags<GroupCalculationFlag> flags)
        throws InconsistentStateException
    {
        assert basket != null;
        assert pPlanningName != null;
        assert flags != null;

        m_basket = basket;
        m_selItems = new ArrayList<>(itemIds);
        m_ppName = pPlanningName;
        m_flags0 = flags;
    }

    @Override
    public UUID getGroupIdentifier()
    {
        return m_groupId;
    }

    @Override
    public Set<UUID> getItemIdentifiers()
        throws InconsistentStateException
    {
        ensureValidated();
        return m_items;
    }

    @Override
    public GroupingMode getGroupingMode()
        throws InconsistentStateException
    {
        ensureValidated();
        return m_groupingMode;
    }

    @Override
    public Decimal64 getGroupQuantity()
        throws InconsistentStateException
    {
        ensureValidated();
        return m_groupQuantity;
    }

    @Override
    public Quantity getSalesUnitSize()
        throws InconsistentStateException
    {
        ensureValidated();
        return m_salesUnitSize;
    }

    @Override
    public Flags<GroupCalculationFlag> getFlags()
        throws InconsistentStateException
    {
        ensureValidated();
        return m_flags;
    }

    /**
     * Returns the main article id only when itemId names a sub-article item whose main article is
     * itself in the group. Any other item, including one whose main article is outside the group,
     * gives NIL_UUID. An unknown id becomes an InconsistentStateException.
     */
    @Override
    public UUID getMainItemId(UUID itemId)
        throws InconsistentStateException
    {
        ensureValidated();
        try
        {
            if (!(m_basket.getItem(new BItemId(itemId)) instanceof BasketSubArticleItem sai))
            {
                return Util.NIL_UUID;
            }
            UUID mainArtId = sai.getMainArticleItemId().getId();
            return m_items.contains(mainArtId) ? mainArtId : Util.NIL_UUID;
        }
        catch (UnknownItemIdException ex)
        {
            throw new InconsistentStateException(ex, ex.getMessage());
        }
    }

    /**
     * m_validated is set only after validate returns normally. If validate throws, the next getter
     * call runs it again.
     */
    private void ensureValidated()
        throws InconsistentStateException
    {
        if (!m_validated)
        {
            validate();
            m_validated = true;
        }
    }

    /**
     * The steps must stay in this order. determineGrouping reads the live key view of the item set
     * while pseudo articles are still present, so they take part in the grouping.
     * excludePseudoArticles then removes them before the ids are stored.
     */
    private void validate()
        throws InconsistentStateException
    {
        Basket basket = m_basket;
        ArrayList<BasketItem> selItems = m_selItems;
        Flags<GroupCalculationFlag> flags = m_flags0;

        try
        {
            // The cache is created fresh per validation and cleared in the finally block, so
            // digests are shared only within one pass.
            m_digestCache = ItemDigestCacheFactory.newInstance(basket.getSession());

            EffectiveItemSet items = new EffectiveItemSet(basket, m_ppName, flags, selItems);
            GroupingInfo gi = determineGrouping(basket, selItems, flags, items.getItems());

            items.excludePseudoArticles();

            // Only EqualComposites grouping adds ItemCondAmountPerUnit to the result flags.
            if (gi.groupingMode == GroupingMode.EqualComposites)
            {
                // enable ItemCondAmountPerUnit flag hint
                flags = flags.set(GroupCalculationFlag.ItemCondAmountPerUnit);
            }

            // The comparator is cast to an intersection type with Serializable so that the sorted
            // set stays serializable.
            m_items = (ImmutableSet<UUID>)Immutable.asSortedSet(items.getItemIds(),
                    (Comparator<UUID> & Serializable)UUID::compareTo);
            m_groupingMode = gi.groupingMode;
            m_groupQuantity = gi.groupQuantity;
            m_salesUnitSize = gi.salesUnitSize;
            m_flags = flags;
        }
        finally
        {
            m_digestCache = null;
        }
    }

    /**
     * DEFAULT (Default mode, NaN quantity, INVALID size) is returned for every grouping case the
     * code does not support.
     */
    private static final class GroupingInfo
    {
        final GroupingMode groupingMode;
        final Decimal64 groupQuantity;
        final Quantity salesUnitSize;

        static final GroupingInfo DEFAULT;

        private GroupingInfo()
        {
            this(GroupingMode.Default, Decimal64.NaN, Quantity.INVALID);
        }

        GroupingInfo(GroupingMode groupingMode, Decimal64 groupQuantity,
                            Quantity salesUnitSize)
        {
            this.groupingMode = groupingMode;
            this.groupQuantity = groupQuantity;
            this.salesUnitSize = salesUnitSize;
        }

        static
        {
            DEFAULT = new GroupingInfo();
        }
    }

    /**
     * Buckets the plain article types by group digest. A lone set article gives EqualItems with
     * the set's quantity and one piece. A second set article, a mix of set and plain items, or any
     * other item type gives DEFAULT. Otherwise checkCompositeGrouping picks the elements to count.
     * All of them must share one sales unit size, and their quantities are summed.
     */
    private GroupingInfo determineGrouping(Basket basket, Collection<BasketItem> selItems,
            Flags<GroupCalculationFlag> flags, Collection<IArticleItem> items)
        throws InconsistentStateException
    {
        Map<Digest, List<IBasketArticleItem>> map = new HashMap<>();

        SetArticleItem setArticle = null;
        for (IArticleItem ai : items)
        {
            switch (ai.getItemType())
            {
            case BasketArticle:
            case BasketPartialPlanning:
            case BasketAggregate:
            case UserArticle:
            case OCDArticle:
                IBasketArticleItem bai = (IBasketArticleItem)ai;
                map.computeIfAbsent(getGroupDigest(bai), k -> new ArrayList<>()).add(bai);
                break;
            case SetArticle:
                // groups of more than one set-article position are not supported
                if (setArticle != null)
                {
                    return GroupingInfo.DEFAULT;
                }
                setArticle = (SetArticleItem)ai;
                break;
            default:
                // mixed groups of different position types are not supported at the moment
                return GroupingInfo.DEFAULT;
            }
        }

        if (setArticle != null)
        {
            if (!map.isEmpty())
            {
                // mixed groups of normal and set-article positions are not supported at the moment
                return GroupingInfo.DEFAULT;
            }

            return new GroupingInfo(GroupingMode.EqualItems, setArticle.getQuantity(), Quantity.ONE_PIECE);
        }

        // At this point every item is in a bucket, because the set-article and other-type cases
        // have already returned.
        assert map.values().stream().mapToInt(List::size).sum() == items.size();

        List<IBasketArticleItem> elements = checkCompositeGrouping(selItems, flags, map);

        Quantity sellingSize = null;
        Decimal64 sellingQty = Decimal64.POSITIVE_ZERO;

        for (IBasketArticleItem aitem : elements)
        {
            if (sellingSize == null)
            {
                sellingSize = aitem.getSalesUnitSize();
            }
            else if (!sellingSize.equals(aitem.getSalesUnitSize()))
            {
                return GroupingInfo.DEFAULT;
            }

            Decimal64 expQty = aitem.getQuantity();

            // With UseSetArticleQuantity, a set part's quantity is scaled by its set's quantity.
            // For example, a part quantity of 2 in a set of quantity 3 counts as 6.
            if (flags.test(GroupCalculationFlag.UseSetArticleQuantity)
                && aitem.isSetArticlePart())
            {
                SetArticleItem sai = basket._getItem(SetArticleItem.class, aitem.getSetArticleId());
                expQty = expQty.multiply(sai.getQuantity());
            }

            sellingQty = sellingQty.add(expQty);
        }

        // An empty element list leaves sellingSize null and gives DEFAULT. A single digest bucket
        // means EqualItems. Several buckets are accepted only as EqualComposites, and only when
        // the sales unit is C62.
        if (sellingQty.isFinite() && sellingSize != null)
        {
            if (map.size() == 1)
            {
                return new GroupingInfo(GroupingMode.EqualItems, sellingQty, sellingSize);
            }
            if (sellingSize.getUnit() == UnitOfMeasure.C62)
            {
                return new GroupingInfo(GroupingMode.EqualComposites, sellingQty, sellingSize);
            }
        }

        return GroupingInfo.DEFAULT;
    }

    /**
     * A single bucket returns all of its items. Several buckets need the SumUpComposite flag.
     * First the main article items among the grouped items are tried as composite roots. If that
     * fails, the caller's whole selection is tried, provided every selected item is a basket
     * article item.
     */
    private List<IBasketArticleItem> checkCompositeGrouping(Collection<BasketItem> items,
            Flags<GroupCalculationFlag> flags, Map<Digest, List<IBasketArticleItem>> map)
                throws InconsistentStateException
    {
        if (map.size() == 1)
        {
            return map.values().iterator().next();
        }
        if (map.isEmpty() || !flags.test(GroupCalculationFlag.SumUpComposite))
        {
            return Immutable.emptyList();
        }

        HashSet<BItemId> transIds = new HashSet<>();
        ArrayList<IBasketArticleItem> manuf = new ArrayList<>();
        for (List<IBasketArticleItem> list : map.values())
        {
            for (IBasketArticleItem aitem : list)
            {
                transIds.add(aitem.getItemId());
                if (aitem.isMainArticleItem())
                {
                    manuf.add(aitem);
                }
            }
        }

        if (checkCompositeGrouping(manuf, map, transIds))
        {
            return manuf;
        }

        // check, if user has selected all composites

        ArrayList<IBasketArticleItem> all = new ArrayList<>();
        for (BasketItem item : items)
        {
            if (item instanceof IBasketArticleItem aitem)
            {
                all.add(aitem);
            }
            else
            {
                return Immutable.emptyList();
            }
        }

        if (checkCompositeGrouping(all, map, transIds))
        {
            return all;
        }

        return Immutable.emptyList();
    }

    /**
     * articles are the candidate composite roots. Each is walked breadth-first through its
     * sub-articles, and every item reached is mapped to its root. The check fails if an item
     * reached is not among the grouped ids, or is reached twice. Every grouped id must be reached.
     * With several roots, each digest bucket must give every root the same total sub-article
     * quantity.
     */
    private boolean checkCompositeGrouping(Collection<IBasketArticleItem> articles,
            Map<Digest, List<IBasketArticleItem>> transArtMap, HashSet<BItemId> transIds)
        throws InconsistentStateException
    {
        // do not accept empty list
        if (articles.isEmpty())
        {
            return false;
        }

        // checks if merged digests of all articles are equal
        if (!itemsHaveSameMergeDigest(articles))
        {
            return false;
        }

        HashMap<BItemId, BItemId> mergeMap = new HashMap<>(transIds.size());
        for (IBasketArticleItem aitem: articles)
        {
            BItemId rootId = aitem.getItemId();
            ArrayDeque<IBasketArticleItem> queue = new ArrayDeque<>();
            queue.add(aitem);
            while ((aitem = queue.poll()) != null)
            {
                BItemId itemId = aitem.getItemId();
                // ensure transparent item is known
                if (!transIds.contains(itemId))
                {
                    return false;
                }
                // ensure no transparent item within composite twice
                if (mergeMap.putIfAbsent(itemId, rootId) != null)
                {
                    // Because a root is also checked here, the roots are distinct. countMap later
                    // therefore holds articles.size() entries, at least two, so the two next()
                    // calls in the comparison loop are safe.
                    return false;
                }
                queue.addAll(aitem.getSubArticleItems());
            }
        }

        // Every key in mergeMap passed the contains check, so a larger transIds means some grouped
        // item lies in none of the composites.
        if (transIds.size() > mergeMap.size())
        {
            // not all transparent items coming within articles
            return false;
        }
        assert transIds.size() == mergeMap.size();

        if (articles.size() > 1)
        {
            HashMap<BItemId, Decimal64> countMap = new HashMap<>();
            for (IBasketArticleItem aitem : articles)
            {
                countMap.put(aitem.getItemId(), Decimal64.POSITIVE_ZERO);
            }
            for (List<IBasketArticleItem> list : transArtMap.values())
            {
                for (IBasketArticleItem aitem : list)
                {
                    BItemId transId = aitem.getItemId();
                    BItemId rootId = mergeMap.get(transId);
                    // sub-article and composite: check quantity of sub-article against quantity of composite
                    if (!rootId.equals(transId))
                    {
                        countMap.merge(rootId, aitem.getItemQuantity(), Decimal64::add);
                    }
                }


                // This runs once per bucket. Each root's total for the bucket is compared with the
                // first root's total and then reset to zero for the next bucket. For example, if
                // composite A holds screws totalling 4 and composite B holds screws totalling 2,
                // the check fails.
                Iterator<Map.Entry<BItemId, Decimal64>> it = countMap.entrySet().iterator();
                Map.Entry<BItemId, Decimal64> e1 = it.next();
                Decimal64 qty = e1.getValue();
                e1.setValue(Decimal64.POSITIVE_ZERO);
                do
                {
                    Map.Entry<BItemId, Decimal64> e = it.next();
                    if (!qty.equals(e.getValue()))
                    {
                        return false;
                    }
                    e.setValue(Decimal64.POSITIVE_ZERO);
                }
                while (it.hasNext());
            }
        }

        return true;
    }

    /**
     * A nil digest on the first item rejects the whole set. A later item only has to equal the
     * first item's non-nil digest.
     */
    private boolean itemsHaveSameMergeDigest(Collection<IBasketArticleItem> items)
        throws InconsistentStateException
    {
        assert !items.isEmpty();
        Iterator<IBasketArticleItem> it = items.iterator();
        Digest md = getGroupDigest(it.next());
        if (md.isNil())
        {
            return false;
        }
        while (it.hasNext())
        {
            Digest md2 = getGroupDigest(it.next());
            if (!md.equals(md2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Digests are computed with GROUP_DIGEST_FLAGS through the per-validation cache. The two
     * checked exceptions are rethrown as AssertionError instead of being declared.
     */
    private Digest getGroupDigest(IBasketArticleItem aitem)
        throws InconsistentStateException
    {
        try
        {
            return aitem.getMD5Digest(m_digestCache, GROUP_DIGEST_FLAGS);
        }
        catch (OperationNotSupportedException | DigestMismatchException ex)
        {
            throw new AssertionError(ex);
        }
    }

    private static final Flags<DigestFlag> GROUP_DIGEST_FLAGS;

    /**
     * Main data structure to collect relevant items for group-price calculation.
     * This is a map-like data structure insofar as keys are identity-compared.
     */
    private static final class EffectiveItemSet
    {
        private final Basket m_basket;
        private final String m_ppName;
        private final Flags<GroupCalculationFlag> m_flags;
        private final boolean m_groupSubArticles;
        private final boolean m_groupPseudoArtParts;
        /**
         * The value records whether the item counts as inactive for the planning name. Keys are
         * compared by identity, so adding the same object again overwrites its flag.
         */
        private final IdentityHashMap<IArticleItem, Boolean> m_itemMap;

        EffectiveItemSet(Basket basket, String ppName, Flags<GroupCalculationFlag> flags,
                         Collection<BasketItem> items)
            throws InconsistentStateException
        {
            m_basket = basket;
            m_ppName = ppName;
            m_flags = flags;
            m_groupSubArticles = flags.test(GroupCalculationFlag.GroupSubArticles);
            m_groupPseudoArtParts = flags.test(GroupCalculationFlag.GroupPseudoArticleParts);
            m_itemMap = new IdentityHashMap<>();

            for (BasketItem item : items)
            {
                addItem(item);
            }

            // Removing through the values view deletes whole entries, which drops every item
            // marked inactive.
            if (excludeInactiveItems())
            {
                m_itemMap.values().removeIf(inactive -> inactive);
            }
        }

        /**
         * This is a live view. A later excludePseudoArticles call changes what the caller sees.
         */
        Collection<IArticleItem> getItems()
        {
            return m_itemMap.keySet();
        }

        Collection<UUID> getItemIds()
        {
            return Immutable.map(m_itemMap.keySet(), item -> item.getItemId().getId());
        }

        void excludePseudoArticles()
        {
            m_itemMap.keySet().removeIf(IArticleItem::isPseudoArticle);
        }

        /**
         * Setting both flags throws. With neither set, inactive items are dropped only if at least
         * one active item exists, so a selection that is entirely inactive is kept whole.
         */
        private boolean excludeInactiveItems()
        {
            boolean exclInact = m_flags.test(GroupCalculationFlag.ExcludeInactiveItems);
            boolean inclInact = m_flags.test(GroupCalculationFlag.IncludeInactiveItems);
            if (exclInact && inclInact)
            {
                throw new IllegalArgumentException("flags: can't exclude and include inactive items at the same time");
            }
            if (!exclInact && !inclInact)
            {
                exclInact = m_itemMap.values().contains(false);
            }
            return exclInact;
        }

        /**
         * Items that are not article items are ignored. A grouped composite is expanded
         * breadth-first, so all of its nested sub-articles are added along with it.
         */
        private void addItem(BasketItem item)
            throws InconsistentStateException
        {
            if (item instanceof IArticleItem ai)
            {
                IBasketArticleItem bai = checkGroupedComposite(ai);
                if (bai == null)
                {
                    addArticleItem(ai);
                }
                else
                {
                    ArrayDeque<IBasketArticleItem> saQueue = new ArrayDeque<>();
                    for (;;)
                    {
                        addArticleItem(bai);
                        saQueue.addAll(bai.getSubArticleItems());
                        bai = saQueue.poll();
                        if (bai == null)
                        {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * A basket article item is expanded when GroupSubArticles is set, or when it is a pseudo
         * article and GroupPseudoArticleParts is set.
         */
        private IBasketArticleItem checkGroupedComposite(IArticleItem ai)
        {
            if (ai instanceof IBasketArticleItem bai
                && (m_groupSubArticles
                    || m_groupPseudoArtParts && ai.isPseudoArticle()))
            {
                return bai;
            }
            return null;
        }

        /**
         * Adding a set article also adds all of its parts. A part counts as inactive if the set is
         * inactive or if the part itself is an inactive position.
         */
        private void addArticleItem(IArticleItem ai)
            throws InconsistentStateException
        {
            boolean inactiveItem = isInactiveItem(ai);

            m_itemMap.put(ai, inactiveItem);

            if (ai instanceof ISetArticleItem sai)
            {
                Set<BItemId> itemIds = (Set<BItemId>)(Set)sai.getAllSetArticlePartIds();

                // group parts if set-article is grouped
                for (BItemId siid : itemIds)
                {
                    try
                    {
                        if (m_basket.getItem(siid) instanceof IArticleItem sai2)
                        {
                            boolean inact = inactiveItem || isInactivePosition(sai2);
                            m_itemMap.put(sai2, inact);
                        }
                    }
                    catch (UnknownItemIdException ex)
                    {
                        throw new InconsistentStateException(ex, "set-article part not found");
                    }
                }
            }
        }

        private boolean isInactiveItem(IArticleItem ai)
            throws InconsistentStateException
        {
            return isInactivePosition(ai) || isPartOfInactiveSetArticle(ai);
        }

        /**
         * For a set-article part, the inactive state comes from the owning set article's position,
         * looked up in the basket.
         */
        private boolean isPartOfInactiveSetArticle(IArticleItem sap)
            throws InconsistentStateException
        {
            if (sap instanceof IBasketArticleItem bai && bai.isSetArticlePart())
            {
                BItemId saId = bai.getSetArticleId();
                SetArticleItem sai = m_basket._getItem(SetArticleItem.class, saId);
                return isInactivePosition(sai);
            }
            return false;
        }

        /**
         * Inactivity is judged per planning name, so the same item can be active under one name
         * and inactive under another.
         */
        private boolean isInactivePosition(IArticleItem item)
            throws InconsistentStateException
        {
            return item.getInactivePositionState().isInactivePosition(m_ppName);
        }
    }

    /**
     * Assigns the digest flags used by getGroupDigest, with sub-articles excluded.
     */
    static
    {
        GROUP_DIGEST_FLAGS = DigestFlag.ExclSubArticles.flags();
    }
}
