/*
 * Stores non-null references in one flat array with linear probing, and two elements count as
 * equal only when they are the same object. Each element's home slot comes from its identity hash
 * masked to a power-of-two capacity. Overflow slots past the capacity let probes run forward
 * without wrapping, and the last array slot is kept null so every probe ends. add() grows the
 * table through ensureCapacity() and rehash(), and removals close gaps with a backward shift in
 * remove(int). A modification counter shared with Iter makes iteration fail fast after outside
 * changes.
 */
package egr.generic;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Open-addressing hash set that compares elements by identity
 * and hashes them with System.identityHashCode().
 */
public final class IdentityHashSet<E> implements Set<E>
{
    /**
     * Indices 0..m_capacity-1 are home slots; the rest is overflow space for probe runs that pass
     * the last home slot.
     */
    private E[] m_data;
    /**
     * Kept a power of two, because slot() masks with capacity-1.
     */
    private int m_capacity;
    private int m_size;
    /**
     * Bumped by mutating calls; Iter compares it with its own copy to detect changes made outside
     * it.
     */
    private int m_modCnt;
    private static final int MINIMUM_CAPACITY = 1 << 3;
    private static final int MAXIMUM_CAPACITY = 1 << 30;

    public IdentityHashSet()
    {
        int capacity = MINIMUM_CAPACITY;
        m_data = allocate(capacity);
        m_capacity = capacity;
    }
    
    @SuppressWarnings("unchecked")
    public IdentityHashSet(int expectedMaxSize)
    {
        if (expectedMaxSize < 0)
            throw new IllegalArgumentException("expectedMaxSize: must not be negative");

        // Example: expectedMaxSize 5 gives 10, which is neither at most the minimum nor at the
        // maximum, so it goes to gRoundUpToPowerOf2; 3 gives 6 and is raised to 8.
        int minCapacity = expectedMaxSize << 1;  /* double for 50% max load factor */
        if (minCapacity < 0 || minCapacity >= MAXIMUM_CAPACITY)
        {   // also covers overflow of the doubling
            minCapacity = MAXIMUM_CAPACITY;
        }
        else if (minCapacity <= MINIMUM_CAPACITY)
        {
            minCapacity = MINIMUM_CAPACITY;
        }
        else
        {
            minCapacity = Algorithm.gRoundUpToPowerOf2(minCapacity);
        }

        m_data = allocate(minCapacity);
        m_capacity = minCapacity;
    }
    
    public IdentityHashSet(Collection<? extends E> collection)
    {
        // Sizes the table for the whole collection up front, so the adds below normally need no
        // rehash; add() still drops repeated references and rejects null.
        this(collection.size());

        for (E elem : collection)
        {
            add(elem);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Set<?>))
        {
            return false;
        }
        Set<?> c = (Set<?>)o;
        // Sizes must match first, since containsAll alone only checks that every element of c is
        // present here.
        if (m_size != c.size())
            return false;

        try
        {
            return containsAll(c);
        }
        catch (NullPointerException error)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        
        // Sums the elements' own hashCode() over occupied slots, skipping empty slots and overflow
        // nulls.
        for (Object elem : m_data)
        {
            if (elem != null)
                hash += elem.hashCode();
        }
        
        return hash;
    }

    @Override
    public int size()
    {
        return m_size;
    }
    
    @Override
    public boolean isEmpty()
    {
        return m_size == 0;
    }

    @Override
    public boolean contains(Object elem)
    {
        if (elem == null)
            throw new NullPointerException();

        @SuppressWarnings("SuspiciousMethodCalls")
        E[] data = m_data;
        // Probes forward from the home slot; an empty slot ends the run, and the null last slot
        // keeps idx in bounds.
        for (int idx = slot(elem);; ++idx)
        {
            //noinspection SuspiciousMethodCalls
            Object v = data[idx];
            if (v == null)
                return false;
            if (v == elem)
                return true;
        }
    }

    @Override
    public Iterator<E> iterator()
    {
        return new Iter();
    }

    @Override
    public Object[] toArray()
    {
        Object[] array = new Object[m_size];
        E[] data = m_data;
        // k counts copied elements, so occupied slots fill array[0..m_size-1] in table order.
        for (int i=0, k=0; i<data.length; ++i)
        {
            E v = data[i];
            if (v != null)
            {
                array[k++] = v;
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] array)
    {
        if (array.length < m_size)
        {
            // Too small: makes a new array of the same component type, sized exactly m_size.
            array =
                (T[])Array.newInstance(array.getClass().getComponentType(),
                                       m_size);
        }

        E[] data = m_data;
        for (int i=0, k=0; i<data.length; ++i)
        {
            E v = data[i];
            if (v != null)
            {
                array[k++] = (T)v;
            }
        }

        if (array.length > m_size)
        {
            array[m_size] = null;  // sentinel value required by spec
        }

        return array;
    }

    @Override
    public boolean add(E elem)
    {
        if (elem == null)
        {
            throw new NullPointerException();
        }

        ++m_modCnt;
        
        // Runs before the duplicate check, so it may rehash even when elem is already present;
        // m_data is read afresh on the next line for that reason.
        ensureCapacity(elem);
        
        E[] data = m_data;
        for (int idx = slot(elem);; ++idx)
        {
            E v = data[idx];
            if (v == null)
            {
                // Filling the last array slot would leave no null to stop later probes, so the
                // overflow range is doubled first and elem is written into the copy.
                if (idx + 1 == data.length)
                    m_data = data = growOverflowRange(data, m_capacity);
                data[idx] = elem;
                ++m_size;
                return true;
            }
            if (v == elem)
            {
                return false;
            }
        }
    }

    @Override
    public boolean remove(Object elem)
    {
        if (elem == null)
            throw new NullPointerException();

        ++m_modCnt;

        @SuppressWarnings("SuspiciousMethodCalls")
        E[] data = m_data;
        for (int idx = slot(elem);; ++idx)
        {
            //noinspection SuspiciousMethodCalls
            Object v = data[idx];
            if (v == null)
            {
                return false;
            }
            if (v == elem)
            {
                // Backward-shift removal keeps every remaining element reachable from its home
                // slot without leaving markers behind.
                remove(idx);
                return true;
            }
        }
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        for (Object elem : c)
        {
            if (!contains(elem))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean modified = false;
        for (E elem : c)
        {
            modified |= add(elem);
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean modified = false;

        ++m_modCnt;

        @SuppressWarnings("SuspiciousMethodCalls")
        E[] data = m_data;

        if (c instanceof Set<?> && c.size() > m_size)  // scan own slots when c is a larger set
        {
            // remove(i) never reallocates, so data stays the live table; i advances only when slot
            // i was kept, since a removal can shift a later element into it.
            for (int i=0; i<data.length; )
            {
                //noinspection SuspiciousMethodCalls
                Object v = data[i];
                if (v != null && c.contains(v))
                {
                    remove(i);
                    modified = true;
                }
                else
                {
                    ++i;
                }
            }
        }
        else
        {
            for (Object elem : c)
            {
                // Same probe as contains(), but on a hit it removes that slot and moves on to the
                // next element of c.
                for (int i = slot(elem); ; ++i)
                {
                    //noinspection SuspiciousMethodCalls
                    Object v = data[i];
                    if (v == null)
                    {
                        break;
                    }
                    if (v == elem)
                    {
                        remove(i);
                        modified = true;
                        break;
                    }
                }
            }
        }

        return modified;
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter)
    {
        boolean modified = false;

        E[] data = m_data;
        for (int i=0; i<data.length; )
        {
            E v = data[i];
            if (v != null && filter.test(v))
            {
                remove(i);
                modified = true;
            }
            else
            {
                ++i;  // slot i may have been refilled by remove(), so only advance otherwise
            }
        }

        return modified;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        boolean modified = false;

        ++m_modCnt;

        E[] data = m_data;
        for (int i=0; i<data.length; )
        {
            E v = data[i];
            if (v != null && !c.contains(v))
            {
                remove(i);
                modified = true;
            }
            else
            {
                ++i;  // slot i may have been refilled by remove(), so only advance otherwise
            }
        }

        return modified;
    }

    @Override
    public void clear()
    {
        ++m_modCnt;
        // Capacity and overflow range are kept; only the slots are emptied.
        Arrays.fill(m_data, null);
        m_size = 0;
    }

    /** Clear slot i, i.e. set to null, and shift back the following items of the probe run. */
    private void remove(int i)
    {
        E[] data = m_data;

        assert data[i] != null;

        // clear slot
        int hole = i;
        data[hole] = null;
        --m_size;

        // repair probing
        for (int j=i+1;; ++j)
        {
            E v = data[j];
            if (v == null)
            {
                // A null slot ends the probe run, so no later element can depend on the hole.
                break;
            }

            // An element may fill the hole only when its home slot is at or before the hole,
            // because probes start at the home slot and move only forward. Example: hole 5,
            // element at 6 with home 5 moves to 5 and slot 6 becomes the hole; an element at 7
            // with home 7 stays.
            int slot = slot(v);

            if (slot <= hole)
            {
                // move the item into the hole; its old slot becomes the new hole
                data[hole] = v;
                hole = j;
                data[j] = null;
            }
        }
    }
    
    private void ensureCapacity(E elem)
    {
        // Example: capacity 8 holding 4 elements rehashes to 16 before the fifth add, so size
        // never exceeds half the capacity below the maximum.
        int oCap = m_capacity;
        int size = m_size;

        assert(size <= (oCap != MAXIMUM_CAPACITY ? oCap>>>1 : oCap));

        // keep the load factor at or below 0.5
        if (size >= oCap >>> 1)
        {
            if (size != oCap >>> 1)
            {
                // only reachable at maximum capacity
                if (size != MAXIMUM_CAPACITY ||
                    contains(elem))
                    return;
                // Reached only when the table already holds MAXIMUM_CAPACITY elements and elem is
                // a new reference; re-adding a present one returns quietly.
                throw new IllegalStateException("maximum set size exceeded");
            }
            // double the capacity unless the maximum is reached
            if (MAXIMUM_CAPACITY - oCap >= oCap)
                rehash(oCap<<1);
        }
    }

    private void rehash(int newCapacity)
    {
        E[] oldData = m_data;
        E[] data = allocate(newCapacity);

        // Reinserts each element by probing from its home slot in the new capacity; no duplicate
        // check is needed because the old table held each reference once.
        for (E elem : oldData)
        {
            if (elem == null)
                continue;
            int idx = slot(elem, newCapacity);
            for (; ; ++idx)
            {
                Object v = data[idx];
                if (v == null)
                {
                    data[idx] = elem;
                    // Same rule as add(): once the last slot is filled the overflow range is
                    // doubled, so the copy again ends in nulls.
                    if (idx + 1 == data.length)
                        data = growOverflowRange(data, newCapacity);
                    break;
                }
            }
        }

        m_data = data;
        m_capacity = newCapacity;
    }
    
    private int slot(Object elem)
    {
        return slot(elem, m_capacity);
    }

    private static int slot(Object elem, int capacity)
    {
        // scramble the identity hash before masking it to the capacity
        int hash = System.identityHashCode(elem);
        // hash - (hash<<7) equals hash * -127 in int arithmetic; masking with capacity-1 keeps the
        // result in 0..capacity-1.
        return (hash - (hash<<7)) & (capacity-1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] allocate(int capacity)
    {
        assert Algorithm.gIsPowerOf2(capacity);
        // extra slots past the last home slot so linear probing needs no wrap-around
        final int linearProbeStepPow = 4;
        // Example: capacity 8 gives an array of 12, slots 8..11 being overflow only.
        return (T[])new Object[capacity + linearProbeStepPow];
    }

    /** {@code oCap} is the hash capacity of the set; doubles the overflow range past it */
    @SuppressWarnings("SameParameterValue")
    private static <T> T[] growOverflowRange(T[] data, int oCap)
    {
        // Example: capacity 8 with length 12 has overflow 4, which becomes 8 for a new length of
        // 16.
        int oldOverflow = data.length - oCap;

        assert Algorithm.gIsPowerOf2(oCap) && Algorithm.gIsPowerOf2(oldOverflow);

        int newOverflow;
        // Stopping one below MAXIMUM_CAPACITY keeps capacity plus overflow at most
        // Integer.MAX_VALUE.
        if ((newOverflow = oldOverflow<<1) == MAXIMUM_CAPACITY)
            --newOverflow;
        return Arrays.copyOf(data, oCap + newOverflow);
    }

    private static <T> int findNext(T[] data, int index)
    {
        // Returns the first occupied index at or after index, or data.length when none remain;
        // Iter uses data.length as its end marker.
        for (; index < data.length && data[index] == null ;)
            ++index;
        return index;
    }

    private final class Iter implements Iterator<E>
    {
        private int m_expModCnt;
        /**
         * Index of the next element to return: an occupied slot, or m_data.length when exhausted.
         */
        private int m_idx;
        /**
         * Slot of the element last returned, or -1 when remove() is not allowed.
         */
        private int m_lastIdx;
        
        Iter()
        {
            m_expModCnt = IdentityHashSet.this.m_modCnt;
            m_idx = findNext(m_data, 0);
            m_lastIdx = -1;
        }
        
        @Override
        public boolean hasNext()
        {
            checkConcurrentModification();
            return m_idx != m_data.length;
        }

        @Override
        public E next()
        {
            checkConcurrentModification();
            E[] data = m_data;
            int idx = m_idx;
            if (idx == data.length)
            {
                throw new NoSuchElementException();
            }
            assert data[idx] != null;
            m_idx = findNext(data, idx+1);
            m_lastIdx = idx;
            return data[idx];
        }

        @Override
        public void remove()
        {
            checkConcurrentModification();

            int idx = m_lastIdx;
            if (idx == -1)
                throw new IllegalStateException();

            IdentityHashSet.this.remove(idx);
            // Adopts the new count as its own, so this iterator stays valid while any other open
            // iterator fails.
            m_expModCnt = ++IdentityHashSet.this.m_modCnt;

            if (m_data[idx] != null)  /* an item was shifted into the removed slot */
                m_idx = idx;

            m_lastIdx = -1;
        }

        @Override
        public void forEachRemaining(Consumer<? super E> action)
        {
            // Reads the table once; an outside change is caught by the check at the top of each
            // step.
            E[] data = m_data;

            for (; ;)
            {
                checkConcurrentModification();

                int idx = m_idx;
                if (idx == data.length)
                    break;

                assert data[idx] != null;
                m_idx = findNext(data, idx + 1);
                m_lastIdx = idx;

                action.accept(data[idx]);
            }
        }

        private void checkConcurrentModification()
        {
            if(m_expModCnt != IdentityHashSet.this.m_modCnt)
                throw new ConcurrentModificationException();
        }
    }
}
