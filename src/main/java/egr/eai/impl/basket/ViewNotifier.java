/*
 * Collects the changes reported for the items of one BasketView and delivers them as a single
 * batch to three sets of listeners: plain view callbacks, tree callbacks and table callbacks. Add,
 * remove, reparent, move, sort and renumber reports are merged per item into bit flags, and item
 * updates are OR-ed per item. Later reports about the same item can cancel or absorb earlier ones.
 * doNotify then sorts, renumbers, sends structural changes in an order their reference items
 * allow, sends updates, and finally posts a state-changed event. A reload request replaces all
 * pending item changes with one reload call.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ITableViewCallbacks;
import egr.eai.basket.ITreeViewCallbacks;
import egr.eai.basket.IViewCallbacks;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.VItemId;
import egr.eai.basket.events.BasketViewStateChangedEvent;
import egr.eai.fw.ILogger;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class ViewNotifier {
    /**
     * Kinds of pending structural or ordering change for one item, each held as one bit so several
     * can be merged into one Flags value per item.
     */
    private enum Change implements Flag<Change> {
        AddItem, RemoveItem, ReparentItem, MoveItem, SortChildren, NumberChildren;

        final private int m_value;
        final private Flags<Change> m_flags;

        Change() {
            // One bit per constant, so AddItem is 1, RemoveItem is 2 and NumberChildren is 32.
            m_value = 1 << ordinal();
            // Built here, after m_value is set, so each constant carries its own one-element set
            // that flags() hands out.
            m_flags = new Flags<>(this);
        }

        @Override
        public int value() {
            return m_value;
        }

        @Override
        public Flags<Change> flags() {
            return m_flags;
        }

        /**
         * Groups used as masks: STRUCTURAL covers everything notifyStructuralChanges reports, and
         * ADD_REMOVE and REPARENT_MOVE pick out the two notification kinds it sends.
         */
        static final Flags<Change> STRUCTURAL = new Flags<>(AddItem, RemoveItem, ReparentItem, MoveItem);
        static final Flags<Change> ADD_REMOVE = new Flags<>(AddItem, RemoveItem);
        static final Flags<Change> REPARENT_MOVE = new Flags<>(ReparentItem, MoveItem);
        static final Flags<Change> SORT_NUMBER_CHILDREN = new Flags<>(SortChildren, NumberChildren);
    }

    private final BasketView m_view;

    /**
     * While false, every report method ignores its input; disable() requires an empty buffer
     * before turning this off.
     */
    private boolean m_enabled = true;

    private final ListenerSet<IViewCallbacks> m_viewCBs = new ListenerSet<>();
    private final ListenerSet<ITreeViewCallbacks> m_treeCBs = new ListenerSet<>();
    private final ListenerSet<ITableViewCallbacks> m_tableCBs = new ListenerSet<>();

    /**
     * Pending change bits per item, merged by the item* and trigger* methods and consumed by
     * doNotify.
     */
    private final HashMap<VItemId, Flags<Change>> m_changes = new HashMap<>();
    /**
     * Pending update flags per item, OR-ed together so several updates of one item yield one
     * updateItem call.
     */
    private final HashMap<VItemId, Flags<UpdateFlag>> m_updates = new HashMap<>();
    /**
     * Once set, item-level reports are ignored until discardNotifications, because the reload call
     * supersedes them.
     */
    private boolean m_reload;
    /**
     * Set by any accepted report; decides whether doNotify posts BasketViewStateChangedEvent and
     * tells the basket.
     */
    private boolean m_stateChanged;

    ViewNotifier(BasketView view) {
        assert view != null;

        m_view = view;
    }

    void dispose() {
        // View callbacks are told before the sets are cleared, so they still get beingDestroyed;
        // tree and table callbacks are not told.
        m_viewCBs.invoke(log(), IViewCallbacks::beingDestroyed);

        m_viewCBs.clear();
        m_treeCBs.clear();
        m_tableCBs.clear();

        discardNotifications();
    }

    void addView(IViewCallbacks cb) {
        m_viewCBs.add(cb);
    }

    void removeView(IViewCallbacks cb) {
        m_viewCBs.remove(cb);
    }

    void addTreeView(ITreeViewCallbacks cb) {
        m_treeCBs.add(cb);
    }

    void removeTreeView(ITreeViewCallbacks cb) {
        m_treeCBs.remove(cb);
    }

    void addTableView(ITableViewCallbacks cb) {
        m_tableCBs.add(cb);
    }

    void removeTableView(ITableViewCallbacks cb) {
        m_tableCBs.remove(cb);
    }

    void itemAdded(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.compute(itemId, (id, flags) -> {
                // No prior entry: the item is new within this batch.
                if (flags == null) {
                    flags = Change.AddItem.flags();
                } else {
                    // A second add is only expected after a remove, so the item already exists for
                    // the listeners and the pair is reported as a reparent.
                    assert flags.test(Change.RemoveItem);
                    flags = flags.update(Change.STRUCTURAL, Change.ReparentItem);
                }
                return flags;
            });

            m_stateChanged = true;
        }
    }

    void itemRemoved(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.compute(itemId, (id, flags) -> {

                if (flags == null) {
                    flags = Change.RemoveItem.flags();
                } else {
                    // Added and then removed within one batch: returning null drops the whole
                    // entry, so listeners hear nothing about the item, including any sort or
                    // number bits.
                    if (flags.test(Change.AddItem))
                        return null;

                    assert !flags.test(Change.RemoveItem);
                    // A removal replaces any pending reparent or move, since listeners only need
                    // to drop the item.
                    flags = flags.update(Change.STRUCTURAL, Change.RemoveItem);
                }

                return flags;
            });

            m_stateChanged = true;
        }
    }

    void itemReparented(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.compute(itemId, (id, flags) -> {

                if (flags == null) {
                    flags = Change.ReparentItem.flags();
                } else {
                    // A pending add already places the item at its current parent and position, so
                    // no reparent is needed.
                    if (flags.test(Change.AddItem))
                        return flags;

                    assert !flags.test(Change.RemoveItem);
                    flags = flags.update(Change.STRUCTURAL, Change.ReparentItem);
                }

                return flags;
            });

            m_stateChanged = true;
        }
    }

    void itemMoved(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.compute(itemId, (id, flags) -> {
                if (flags == null)
                    return Change.MoveItem.flags();

                // An add or a reparent already carries the item's final position, so a move adds
                // nothing.
                if (flags.test(Change.AddItem, Change.ReparentItem))
                    return flags;

                assert !flags.test(Change.RemoveItem);
                return flags.set(Change.MoveItem);
            });

            m_stateChanged = true;
        }
    }

    void itemUpdated(VItemId itemId, Flags<UpdateFlag> flags) {
        if (checkItemNotificationsEnabled()) {
            m_updates.merge(itemId, flags, Flags::or);
            m_stateChanged = true;
        }
    }

    /**
     * Only valid for sorted views; the sort itself runs later in sortChildren.
     */
    void triggerSortChildren(VItemId itemId) {
        assert m_view.isSortedView();

        if (checkItemNotificationsEnabled()) {
            m_changes.merge(itemId, Change.SortChildren.flags(), Flags::or);
            m_stateChanged = true;
        }
    }

    void triggerChildPositionNumberUpdate(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.merge(itemId, Change.NumberChildren.flags(), Flags::or);
            m_stateChanged = true;
        }
    }

    void triggerSortChildrenAndPositionNumberUpdate(VItemId itemId) {
        if (checkItemNotificationsEnabled()) {
            m_changes.merge(itemId, Change.SORT_NUMBER_CHILDREN, Flags::or);
            m_stateChanged = true;
        }
    }

    /**
     * Clearing both maps is safe because the reload call makes listeners rebuild everything;
     * repeated calls are no-ops.
     */
    void reload() {
        if (checkNotificationsEnabled() && !m_reload) {
            m_changes.clear();
            m_updates.clear();
            m_reload = true;
            m_stateChanged = true;
        }
    }

    void stateChanged() {
        if (checkNotificationsEnabled())
            m_stateChanged = true;
    }

    void enable() {
        m_enabled = true;
    }

    /**
     * Requires that no report is pending, so turning notifications off never drops buffered
     * changes.
     */
    void disable() {
        assert m_changes.isEmpty();
        assert m_updates.isEmpty();
        assert !m_reload;
        assert !m_stateChanged;

        m_enabled = false;
    }

    /**
     * Must be called while enabled; the finally block empties the buffer even if a listener
     * throws, so a failed batch is not delivered again.
     */
    void doNotify() {
        assert m_enabled;

        try {
            if (m_reload) {
                m_view.updatePositionNumbers();
                m_viewCBs.invoke(log(), IViewCallbacks::reload);
            } else {
                // Order matters: sorting can add NumberChildren bits and MoveItem entries,
                // renumbering reads those bits, and notifyStructuralChanges clears the AddItem and
                // RemoveItem bits that notifyUpdates tests.
                sortChildren();
                List<VItemId> renumbered = updatePositionNumbers();
                notifyStructuralChanges();
                notifyUpdates(renumbered);
            }

            if (m_stateChanged) {
                // A local copy shadows the field for the two calls below.
                BasketView m_view = this.m_view;
                m_view.postEvent(BasketViewStateChangedEvent::new);
                m_view.getBasket().viewChanged(m_view);
            }
        } finally {
            discardNotifications();
        }
    }

    void discardNotifications() {
        m_changes.clear();
        m_updates.clear();
        m_reload = false;
        m_stateChanged = false;
    }

    private ILogger log() {
        return Logger.get(m_view.getSession(), LOG_FACILITY.get());
    }

    /**
     * Item reports also stop after a reload request, while reload and stateChanged only need
     * notifications enabled.
     */
    private boolean checkItemNotificationsEnabled() {
        return checkNotificationsEnabled() && !m_reload;
    }

    private boolean checkNotificationsEnabled() {
        // While enabled, reports are expected only inside the view's deferred-notification phase.
        assert !m_enabled || m_view.inDeferNotifications();

        return m_enabled;
    }

    private void sortChildren() {
        BasketView view = m_view;
        if (!view.isSortedView()) {
            return;
        }

        // Moved descendants are collected only when tree or table listeners exist, since only they
        // receive move notifications.
        boolean hasStructuralListeners = !m_treeCBs.isEmpty() || !m_tableCBs.isEmpty();
        ArrayList<VItemId> moved = hasStructuralListeners ? new ArrayList<>() : null;
        Consumer<VItemId> addDesc = moved != null ? moved::add : null;

        for (Map.Entry<VItemId, Flags<Change>> entry : m_changes.entrySet()) {
            Flags<Change> flags = entry.getValue();

            // Items already removed are skipped, and items the view no longer finds are ignored.
            if (flags.test(Change.SortChildren) && !flags.test(Change.RemoveItem)) {
                BasketViewItem item = view._getItem(entry.getKey());

                if (item == null) {
                    continue;
                }

                // A true result means the order changed, so the children's position numbers must
                // be refreshed in the next step.
                if (item.sortChildren(addDesc)) {
                    entry.setValue(flags.set(Change.NumberChildren));
                }
            }
        }

        // The moves are recorded after the loop because itemMoved may insert new keys, which would
        // break the entrySet iteration above.
        if (moved != null) {
            moved.forEach(this::itemMoved);
        }
    }

    /**
     * Renumbers children of items flagged NumberChildren, starting at the top folder; renumbered
     * ids are collected only when view callbacks exist, since only notifyUpdates reads them.
     */
    private List<VItemId> updatePositionNumbers() {
        ArrayList<VItemId> list = new ArrayList<>();
        FolderViewItem topFolder = m_view.getTopFolder();

        if (topFolder != null) {
            Consumer<VItemId> addId = !m_viewCBs.isEmpty() ? list::add : id -> { };
            topFolder.updateChildPositionNumbers(this::mustNumberChildren, false, addId);
        }

        return list;
    }

    private boolean mustNumberChildren(BasketViewItem item) {
        Flags<Change> flags = m_changes.get(item.getItemId());
        return flags != null && flags.test(Change.NumberChildren);
    }

    /**
     * Removals go out at once in the first loop; adds, reparents and moves are queued with their
     * before ids taken now, and each is sent only after the parent and reference items it names
     * are known to the listeners.
     */
    private void notifyStructuralChanges() {
        boolean treeEnabled = !m_treeCBs.isEmpty();
        boolean tableEnabled = !m_tableCBs.isEmpty();

        if (!treeEnabled && !tableEnabled)
            return;

        ILogger log = log();
        ArrayDeque<PendingStructuralChange> changes = new ArrayDeque<>(m_changes.size());

        for (Map.Entry<VItemId, Flags<Change>> entry : m_changes.entrySet()) {
            VItemId itemId = entry.getKey();
            Flags<Change> flags = entry.getValue();

            // A removed item gets no updateItem call, and clearing its structural bits lets queued
            // items that reference it proceed.
            if (flags.test(Change.RemoveItem)) {
                m_treeCBs.invoke(log, cb -> cb.removeTreeItem(itemId));
                m_tableCBs.invoke(log, cb -> cb.removeTableItem(itemId));
                m_updates.remove(itemId);
                entry.setValue(flags.andNot(Change.STRUCTURAL));
                continue;
            }

            if (flags.test(Change.STRUCTURAL)) {
                BasketViewItem item = m_view._getItem(itemId);
                Pair<VItemId, VItemId> ids = getBeforeIds(item);
                changes.add(new PendingStructuralChange(entry, item, ids));
            }
        }

        PendingStructuralChange change;
        // count holds the number of consecutive deferrals; with items A and B both blocked, A is
        // deferred (count 1), B is deferred (count 2), then A is polled with one item left and 2 >
        // 1 throws.
        for (int count = 0; (change = changes.poll()) != null;) {
            // every remaining change was deferred without progress: dependencies can never be satisfied
            if (count > changes.size())
                throw new AssertionError();
            Flags<Change> flags = change.entry.getValue();

            BasketViewItem item = change.item;
            VItemId parentId = item.getFather().getItemId();
            VItemId treeBeforeId = change.treeBeforeId;
            VItemId tableBeforeId = change.tableBeforeId;

            // A tree add needs its parent already added and its tree before item settled; a table
            // insert needs only its table before item settled.
            if ((treeEnabled && (hasPendingAddNotification(parentId) || hasPendingStructuralNotification(treeBeforeId)))
                    || (tableEnabled && hasPendingStructuralNotification(tableBeforeId))) {
                changes.add(change);
                ++count;
                continue;
            }

            // Progress was made, so the no-progress counter restarts.
            count = 0;
            VItemId itemId = item.getItemId();

            if (flags.test(Change.AddItem)) {
                m_treeCBs.invoke(log(), cb -> cb.addTreeItem(itemId, parentId, treeBeforeId));
                m_tableCBs.invoke(log(), cb -> cb.addTableItem(itemId, tableBeforeId));
            } else {
                if (!flags.test(Change.REPARENT_MOVE))
                    throw new AssertionError();

                if (!m_treeCBs.isEmpty())
                    m_treeCBs.invoke(log(), cb -> cb.moveTreeItem(itemId, parentId, treeBeforeId));

                if (!m_tableCBs.isEmpty()) {
                    // The table gets the item and all ids returned by getAllItemIds in one move,
                    // leaving out ids still awaiting their own add notification, since those are
                    // inserted later.
                    List<VItemId> ids = removeItemsPendingAddNotification(item.getAllItemIds());
                    m_tableCBs.invoke(log(), cb -> cb.moveTableItems(ids, tableBeforeId));
                }
            }

            // Clearing the bits through the map entry marks the item as notified, which unblocks
            // queued items that use it as parent or before item.
            change.entry.setValue(flags.andNot(Change.STRUCTURAL));
        }
    }

    /**
     * The NULL id means append at the end, so it never blocks.
     */
    private boolean hasPendingAddNotification(VItemId itemId) {
        return !itemId.isNull() && m_changes.getOrDefault(itemId, Flags.empty()).test(Change.AddItem);
    }

    private boolean hasPendingStructuralNotification(VItemId itemId) {
        return !itemId.isNull() && m_changes.getOrDefault(itemId, Flags.empty()).test(Change.STRUCTURAL);
    }

    private List<VItemId> removeItemsPendingAddNotification(List<VItemId> list) {
        VItemId[] ids = new VItemId[list.size()];
        int count = 0;

        for (VItemId id : list) {
            if (!m_changes.getOrDefault(id, Flags.empty()).test(Change.AddItem)) {
                ids[count++] = id;
            }
        }

        // Only the first count slots hold kept ids, so just those are wrapped.
        return Immutable.wrap(ids, count);
    }

    /**
     * Entries still flagged AddItem or RemoveItem are skipped; those bits survive only when
     * notifyStructuralChanges returned early because no tree or table listener exists.
     */
    private void notifyUpdates(List<VItemId> renumbered) {
        if (m_viewCBs.isEmpty())
            return;

        for (Map.Entry<VItemId, Flags<UpdateFlag>> entry : m_updates.entrySet()) {
            VItemId itemId = entry.getKey();

            Flags<Change> flags = m_changes.get(itemId);
            if (flags == null || !flags.test(Change.ADD_REMOVE)) {
                m_viewCBs.invoke(log(), cb -> cb.updateItem(itemId, entry.getValue()));
            }
        }

        if (!renumbered.isEmpty()) {
            // Callbacks get a read-only view of the renumbered ids.
            List<VItemId> ids = Collections.unmodifiableList(renumbered);
            m_viewCBs.invoke(log(), cb -> cb.updatePositionNumbers(ids));
        }
    }

    /**
     * Returns the tree before id first and the table before id second: the next sibling serves
     * both; without one, the tree appends to the parent, while the table inserts before the next
     * sibling of the nearest ancestor that has one.
     */
    private Pair<VItemId, VItemId> getBeforeIds(BasketViewItem item) {
        try {
            BasketViewItem sibling = item.getNextSibling();

            if (sibling != null) {
                VItemId id = sibling.getItemId();
                return new Pair<>(id, id);
            }

            BasketViewItem father = item.getFather();

            while (father != null) {
                if ((sibling = father.getNextSibling()) != null)
                    return new Pair<>(VItemId.NULL, sibling.getItemId());

                father = father.getFather();
            }
        } catch (InconsistentStateException e) {
            log().debug(e);
        }

        return new Pair<>(VItemId.NULL, VItemId.NULL);
    }

    /**
     * One queued structural notification; holding the live map entry lets flag changes write
     * straight back into m_changes.
     */
    private static final class PendingStructuralChange {
        final Map.Entry<VItemId, Flags<Change>> entry;
        final BasketViewItem item;
        final VItemId treeBeforeId;
        final VItemId tableBeforeId;

        PendingStructuralChange(Map.Entry<VItemId, Flags<Change>> entry, BasketViewItem item,
                Pair<VItemId, VItemId> ids) {
            this.entry = entry;
            this.item = item;
            this.treeBeforeId = ids.getFirst();
            this.tableBeforeId = ids.getSecond();
        }
    }
}
