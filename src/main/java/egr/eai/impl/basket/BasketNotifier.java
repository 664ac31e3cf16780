/*
 * Reports basket item changes in two ways: each change goes straight to the basket's view
 * callbacks, and is also recorded in four sets so that change listeners get one summary per
 * doNotify call. The record is kept minimal: an item added and then removed in the same batch is
 * never reported, and an added item is reported only as added even if it was later moved or
 * updated. Nothing is forwarded or recorded until enable is called, and disable drops whatever has
 * been recorded so far.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.IBasketChangeListener;
import egr.eai.basket.IBasketViewCallbacks;
import egr.eai.basket.UpdateFlag;
import egr.eai.fw.ILogger;
import egr.eai.util.ListenerSet;
import egr.generic.Flags;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Sends change notifications of a basket to its view callbacks immediately
 * and to its change listeners in accumulated form.
 */
final class BasketNotifier {
    
    private final Basket m_basket;
    /**
     * False until enable is called, so every item event is ignored by default, view callbacks
     * included.
     */
    private boolean m_enabled;
    private final ListenerSet<IBasketChangeListener> m_listenerSet = new ListenerSet<>();
    
    // accumulate changes
    private final HashSet<BItemId> m_added = new HashSet<>();
    // never contains an item of m_added
    private final HashSet<BItemId> m_removed = new HashSet<>();
    // never contains an item of m_added
    private final HashSet<BItemId> m_moved = new HashSet<>();
    // never contains an item of m_added
    private final HashMap<BItemId, Flags<UpdateFlag>> m_updated = new HashMap<>();
    
    BasketNotifier(Basket basket) {
        assert basket != null;
        m_basket = basket;
    }

    void itemAdded(BItemId itemId) {
        assert itemId != null;
        assert m_basket._getItem(itemId) != null;
        if (!m_enabled) return;
        // View callbacks are told at once; a callback that throws is logged and skipped, so the
        // others still run and the change is still recorded.
        runListeners(m_basket.getViewCallbacks(), callbacks -> callbacks.addItem(itemId));
        assert !m_removed.contains(itemId);
        assert !m_moved.contains(itemId);
        assert !m_updated.containsKey(itemId);
        m_added.add(itemId);
    }
    
    void itemRemoved(BItemId itemId) {
        assert itemId != null;
        assert m_basket._getItem(itemId) == null;
        if (!m_enabled) return;
        runListeners(m_basket.getViewCallbacks(), callbacks -> callbacks.removeItem(itemId));
        // An item added in this batch is simply forgotten, so listeners never hear of it;
        // otherwise its pending move and update entries are dropped and only the removal is kept.
        if (!m_added.remove(itemId)) {
            m_moved.remove(itemId);
            m_updated.remove(itemId);
            m_removed.add(itemId);
        }
    }
    
    void itemMoved(BItemId itemId, boolean recursive) {
        assert itemId != null;
        assert m_basket._getItem(itemId) != null;
        if (!m_enabled) return;
        runListeners(m_basket.getViewCallbacks(), callbacks -> callbacks.moveItem(itemId, recursive));
        assert !m_removed.contains(itemId);
        // An item added in this batch is reported as added anyway, so its move would be redundant.
        if (!m_added.contains(itemId)) {
            m_moved.add(itemId);
        }
    }
    
    void itemUpdated(BItemId itemId, Flags<UpdateFlag> changes) {
        assert itemId != null;
        assert changes != null;
        assert m_basket._getItem(itemId) != null;
        if (!m_enabled) return;
        runListeners(m_basket.getViewCallbacks(), callbacks -> callbacks.updateItem(itemId, changes));
        assert !m_removed.contains(itemId);
        if (!m_added.contains(itemId)) {
            // Repeated updates of one item are combined with Flags.or, so the listener gets one
            // call carrying the union of all change flags.
            m_updated.merge(itemId, changes, Flags::or);
        }
    }
    
    void enable() {
        m_enabled = true;
    }
    
    /**
     * Clears the record, so changes made while disabled, or recorded before disabling, never reach
     * listeners.
     */
    void disable() {
        m_enabled = false;
        m_added.clear();
        m_removed.clear();
        m_moved.clear();
        m_updated.clear();
    }
    
    void addListener(IBasketChangeListener listener) {
        m_listenerSet.add(listener);
    }

    void removeListener(IBasketChangeListener listener) {
        m_listenerSet.remove(listener);
    }
    
    /**
     * Sends the summary in a fixed order (view update, removals, additions, moves, updates) and
     * then empties all four sets, whether or not the notifier is enabled.
     */
    void doNotify() {
        runListeners(m_basket.getViewCallbacks(), callbacks -> callbacks.update());
        for (BItemId itemId : m_removed) {
            m_listenerSet.invoke(log(), listener -> listener.removeItem(itemId));
        }
        // added items are reported after their fathers where possible
        ArrayDeque<BItemId> deque = new ArrayDeque<>(m_added);
        // Counts items requeued in a row without any being reported; it is reset to zero after
        // each report.
        int counter = 0;
        while (true) {
            BItemId itemId = deque.poll();
            if (itemId == null) break;
            BasketItem item = m_basket._getItem(itemId);
            if (item == null) { log().debug("added item not found"); continue; }
            BasketItem parent = item.getFather();
            // An item whose father is still waiting to be reported goes to the back of the queue.
            // Once k remaining items have all been requeued in a row, ++counter reaches k, which
            // equals deque.size() + 1, and the item is reported anyway. For example, with child C
            // queued before its added father P, C is requeued once, P is reported, and then C is
            // reported.
            if (parent != null && m_added.contains(parent.getItemId()) && ++counter < deque.size() + 1) {
                deque.add(itemId);
                continue;
            }
            m_listenerSet.invoke(log(), listener -> listener.addItem(itemId));
            // Removing the reported item lets its children stop waiting on it.
            m_added.remove(itemId);
            counter = 0;
        }
        for (BItemId itemId : m_moved) {
            m_listenerSet.invoke(log(), listener -> listener.moveItem(itemId));
        }
        for (Map.Entry<BItemId, Flags<UpdateFlag>> updated : m_updated.entrySet()) {
            m_listenerSet.invoke(log(), listener -> listener.updateItem(updated.getKey(), updated.getValue()));
        }
        m_added.clear();
        m_removed.clear();
        m_moved.clear();
        m_updated.clear();
    }
    
    private <T> void runListeners(Collection<T> list, Consumer<T> action) {
        for (T item : list) {
            try {
                action.accept(item);
            } catch (RuntimeException | AssertionError exc) {
                log().debug(exc);
            }
        }
    }

    private ILogger log() { return m_basket.log(); }
}
