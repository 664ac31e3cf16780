package egr.generic;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Cache that provides LRU (-ish) replacement behavior.
 * The replacement algorithm works as follows:
 * (1) if cache cost < max cost, a new item is simply inserted near the front of the queue.
 * (2) if cache cost >= max cost, on insert of a new item, least recently used items not in use
 *     are kicked out from the end of the queue until the cost is under the budget.
 * <p>
 * Two protocols are supported: "get()/insert()" or "acquire()/release()".
 * <p>
 * The "get()/insert()" protocol is for a simple use case where the
 * lifetime of cached objects is immaterial to the user.
 * <p>
 * The "acquire()/release()" protocol is more appropriate when
 * cached objects are used by the caller after calling acquire() until
 * release() is called, after which the user will not make further use of the object
 * obtained from acquire() - and once it's been release()'d it could
 * be evicted. If the object shouldn't ever be evicted just don't
 * call release().
 */
public class LRUCache<K,V>
    extends Cache<K,V>
{
    private final int m_maxCost;
    private int m_totalCost;
    /**
     * Holds only live keys. Entries marked deferredEvict are already gone from it but stay in
     * m_queue and m_totalCost until released.
     */
    private final HashMap<K,Entry<K,V>> m_map;
    /**
     * Sentinel of a circular doubly linked list; the next side is most recently used, and the prev
     * side is where eviction starts.
     */
    private final Entry<K,V> m_queue;
    private final boolean m_acquireReleaseMode;
    private final boolean m_blockInAcquire;
    /**
     * Used only in non-blocking acquire/release mode; it maps each value by identity back to its
     * entry for release().
     */
    private final IdentityHashMap<V,Entry<K,V>> m_vmap;
    /**
     * Used only in blocking mode; it holds the one entry the current thread owns.
     */
    private final ThreadLocal<Entry<K,V>> m_ownedEntry;

    /**
     * Constructor for cache that provides the "get()/insert()" protocol.
     * @param maxCost The max cost that this cache is allowed to reach
     *                before it will start purging the least recently
     *                used items.
     */
    public LRUCache(int maxCost)
    {
        // maxCost must be positive.
        if( maxCost <= 0 )
            throw new IllegalArgumentException("maxCost");

        m_maxCost = maxCost;
        m_map = new HashMap<>();
        m_queue = new Entry<>();
        m_acquireReleaseMode = false;
        m_blockInAcquire = false;
        m_vmap = null;
        m_ownedEntry = null;
    }

    /**
     * Constructor for cache that provides the "acquire()/release()" protocol.
     * @param maxCost The max cost that this cache is allowed to reach
     *                before it will start purging the least recently
     *                used items or block acquire() calls from
     *                returning a value.
     * @param blockInAcquire If true then block in acquire() until cost
     *                       of cache < maxCost, and each thread may own only one
     *                       cached object at a time. If false the cost may exceed maxCost.
     */
    public LRUCache(int maxCost, boolean blockInAcquire)
    {
        if( maxCost <= 0 )
            throw new IllegalArgumentException("maxCost");

        m_maxCost = maxCost;
        m_map = new HashMap<>();
        m_queue = new Entry<>();
        m_acquireReleaseMode = true;
        m_blockInAcquire = blockInAcquire;
        if( blockInAcquire )
        {
            m_vmap = null;
            m_ownedEntry = new ThreadLocal<>();
        }
        else
        {
            m_vmap = new IdentityHashMap<>();
            m_ownedEntry = null;
        }
    }

    @Override
    public final synchronized V get(
        K key)
    {
        if( m_acquireReleaseMode )
            throw new UnsupportedOperationException("get() not supported, use acquire() instead");

        // On a miss the value is created and inserted. A null from create() is returned without
        // caching anything.
        V ret = _get(key);

        if( ret == null )
        {
            ret = create(key);
            if( ret != null )
                ret = insert(key, ret);
        }

        return ret;
    }

    @Override
    public final synchronized V insert(
        K key,
        V value)
    {
        if( key == null )
            throw new NullArgumentException("key");

        if( value == null )
            throw new NullArgumentException("value");

        if( m_acquireReleaseMode )
            throw new UnsupportedOperationException("insert() not supported, use acquire() instead");

        V existing = _get(key);
        if( existing != null )
        {
            // The offered value is reported through entryRemoved as not kept, and the cached value
            // is returned instead.
            entryRemoved(EvictReason.InsertExisting, key, value);
            return existing;
        }

        // Evicts only before adding, so the total may exceed m_maxCost by the new entry's cost.
        if( m_totalCost >= m_maxCost )
            evict();

        Entry<K,V> nw = new Entry<>(key, value, costOf(key,value));
        m_map.put(key, nw);
        nw.insert(m_queue);
        m_totalCost += nw.cost;
        return value;
    }

    @Override
    public final synchronized V acquire(
        K key)
    {
        if( key == null )
            throw new NullArgumentException("key");

        if( !m_acquireReleaseMode )
            throw new UnsupportedOperationException("acquire() not supported, use get()/insert() instead");

        /*
         * In blocking mode a thread may own only one cached object at a time.
         */
        if( m_ownedEntry != null && m_ownedEntry.get() != null )
            throw new IllegalStateException("current thread already owns a cached object");

        Entry<K,V> entry = m_map.get(key);
        if( entry != null )
        {
            // A hit moves to the front.
            entry.remove()
                 .insert(m_queue);
            entry.useCount++;
            if( m_ownedEntry != null )
                m_ownedEntry.set(entry);
            return entry.value;
        }
        else if( m_totalCost >= m_maxCost )
        {
            evict();
            if( m_blockInAcquire )
            {
                while( m_totalCost >= m_maxCost )
                {
                    try
                    {
                        // wait() releases the monitor, so release() and clear() can run and
                        // notify.
                        wait();
                    }
                    catch( InterruptedException ex )
                    {
                        // On interrupt, nothing is created or counted, so the caller owes no
                        // release().
                        return null;
                    }
                }

                // Another thread may have cached the key while this one waited.
                entry = m_map.get(key);
                if( entry != null )
                {
                    entry.remove()
                         .insert(m_queue);
                    entry.useCount++;
                    m_ownedEntry.set(entry);
                    return entry.value;
                }
            }
        }

        // create() runs while holding this cache's lock.
        V value = create(key);
        if( value == null )
            return null;

        entry = new Entry<K,V>(key, value, costOf(key,value));
        m_map.put(key, entry);
        m_totalCost += entry.cost;
        if( m_vmap != null )
            m_vmap.put(value, entry);
        entry.insert(m_queue);
        entry.useCount++;
        if( m_ownedEntry != null )
            m_ownedEntry.set(entry);
        return value;
    }

    @Override
    public final synchronized void release(
        V value)
    {
        if( value == null )
            throw new NullArgumentException("value");

        if( !m_acquireReleaseMode )
            throw new UnsupportedOperationException("release() not supported");

        Entry<K,V> entry;
        if( !m_blockInAcquire )
        {
            // This is an identity lookup, so the exact instance returned by acquire() must be
            // passed.
            entry = m_vmap.get(value);

            if( entry == null )
                throw new IllegalArgumentException("value: not found in cache");

            // An entry reaching zero stays cached unless remove() or clear() deferred its
            // eviction.
            if( --entry.useCount == 0 )
            {
                if( entry.deferredEvict )
                    evict(entry, EvictReason.DeferredEviction);
            }
        }
        else
        {
            entry = m_ownedEntry.get();

            if( entry == null || entry.value != value )
                throw new IllegalStateException("current thread doesn't own released object");

            m_ownedEntry.set(null);

            if( --entry.useCount == 0 )
            {
                // Captured before evicting, so waiters are woken only when this release brings the
                // total back under budget.
                boolean notify = m_totalCost >= m_maxCost;

                EvictReason reason = entry.deferredEvict ? EvictReason.DeferredEviction
                    : notify /* overBudget */ ? EvictReason.Eviction
                    : null;

                if( reason != null )
                {
                    evict(entry, reason);
                    if( notify && m_totalCost < m_maxCost )
                        notifyAll();
                }
            }
        }
    }

    @Override
    public final synchronized V remove(
        K key)
    {
        if( key == null )
            throw new NullArgumentException("key");

        // The key is dropped at once, so acquire() can cache a fresh entry under it. An in-use
        // entry stays queued and costed until its last release().
        Entry<K,V> entry = m_map.remove(key);
        if( entry == null )
            return null;

        if( entry.useCount > 0 )
            entry.deferredEvict = true;
        else
            removeEntry(entry, EvictReason.Remove);

        return entry.value;
    }

    @Override
    public final synchronized void clear()
    {
        try
        {
            Entry<K, V> entry = m_queue;
            // Walks from the eviction end. Entry.remove() leaves prev intact, so the loop can step
            // on from an unlinked entry.
            for( entry = entry.prev; entry != m_queue; entry = entry.prev )
            {
                if( entry.useCount > 0 )
                {
                    m_map.remove(entry.key);
                    entry.deferredEvict = true;
                }
                else
                {
                    // A deferred entry's key was already removed and may now belong to a newer
                    // entry.
                    if( !entry.deferredEvict )
                        m_map.remove(entry.key);

                    removeEntry(entry, EvictReason.Clear);
                }
            }
        }
        finally
        {
            if( m_blockInAcquire )
                notifyAll();
        }
    }

    /**
     * Hook called after an entry leaves the cache, and for a value rejected by insert(); it does
     * nothing by default.
     */
    protected void entryRemoved(
        EvictReason reason,
        K key,
        V value)
    {
    }

    /**
     * The result is fixed per entry at creation and is subtracted again on removal.
     */
    protected int costOf(
        K key,
        V value)
    {
        return 1; // each entry costs one unit by default
    }

    private V _get(
        K key)
    {
        Entry<K,V> entry = m_map.get(key);
        if( entry == null )
            return null;

        entry.remove()
             .insert(m_queue);

        return entry.value;
    }

    private void evict()
    {
        try
        {
            Entry<K,V> entry = m_queue;
            // Stops once under budget. In-use entries are skipped, so the total may stay at or
            // over m_maxCost.
            for( entry = entry.prev;
                 entry != m_queue && m_totalCost >= m_maxCost;
                 entry = entry.prev )
            {
                if( entry.useCount == 0 )
                    evict(entry, EvictReason.Eviction);
            }
        }
        finally
        {
            // if we evicted below max cost, wake threads blocked in acquire()
            if( m_blockInAcquire && m_totalCost < m_maxCost )
                notifyAll();
        }
    }

    private void evict(
        Entry<K,V> entry,
        EvictReason reason)
    {
        // Deferred entries already left m_map; removing their key again could drop a newer entry
        // for the same key.
        if( !entry.deferredEvict )
            m_map.remove(entry.key);

        removeEntry(entry, reason);
    }

    private void removeEntry(
        Entry<K,V> entry,
        EvictReason reason)
    {
        entry.remove();
        if( m_vmap != null )
            m_vmap.remove(entry.value);
        m_totalCost -= entry.cost;
        entryRemoved(reason, entry.key, entry.value);
    }

    private final static class Entry<K,V>
    {
        final K key;
        final V value;
        final int cost;
        /**
         * Counts acquire() calls not yet matched by release(); an entry is evicted only at zero.
         */
        int useCount;
        Entry<K,V> prev;
        Entry<K,V> next;
        /**
         * Set when remove() or clear() reaches an in-use entry; the entry then leaves on its last
         * release().
         */
        boolean deferredEvict;

        /**
         * Sentinel that links to itself and costs 0.
         */
        Entry()
        {
            this.key = null;
            this.value = null;
            this.cost = 0;
            this.next = this;
            this.prev = this;
        }
        
        Entry(K k, V v, int c)
        {
            this.key = k;
            this.value = v;
            this.cost = c;
        }

        /**
         * Leaves this entry's own prev and next unchanged, which the walks in evict() and clear()
         * rely on.
         */
        Entry<K,V> remove()
        {
            prev.next = next;
            next.prev = prev;
            return this;
        }

        /**
         * Skips front entries until their summed cost reaches this entry's cost, then links before
         * that one. Example: with front costs 1, 1, 1, a cost-1 entry goes first and a cost-3
         * entry goes third.
         */
        void insert(Entry<K,V> head)
        {
            int cost = 0;
            Entry<K,V> cur = head.next;
            for( ; cur != head && (cost += cur.cost) < this.cost; cur = cur.next )
                ;

            prev = cur.prev;
            prev.next = this;
            next = cur;
            next.prev = this;
        }
    }

    public enum EvictReason
    {
        Eviction,         // in evict() and release()
        Remove,           // in remove()
        Clear,            // in clear()
        DeferredEviction, // in release()
        InsertExisting,   // in insert()
    }
}
