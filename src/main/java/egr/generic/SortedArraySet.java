package egr.generic;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

/**
 * Sorted set backed by one array kept strictly ascending by the comparator, or by natural ordering
 * when it is null. Lookups are binary searches; inserts and removals shift the tail, so they cost
 * time in proportion to the entries after the position. Null is never stored. Every structural
 * change increments m_setModCnt, and iterators and SubSet views compare against it to notice
 * changes. No locking is done.
 */
public class SortedArraySet <E> extends AbstractSortedSet<E> implements NavigableSet<E> {
    private final
    Comparator<? super E> m_comparator;
    /**
     * @invar According to comparator, array m_entries is strict ascending, i.e. no
     * duplicates.
     *
     * @invar The length of m_entries is greater or equal to the size.
     */
    private E[]     m_entries;
    private int     m_size;
    private int     m_setModCnt;
    private boolean m_addedAtEnd;

    /**
     * OpenBound holds no state, so one shared instance serves every element type through the
     * unchecked cast in openBound().
     */
    private
    static final OpenBound<?>   s_openBound = new OpenBound<>();
    @SuppressWarnings("unchecked")
    private
    OpenBound<E>    openBound() { return (OpenBound<E>)s_openBound; }
    /**
     * Create an empty set of entries. 
     */
 
    public SortedArraySet()
    {
        this((Comparator<? super E>)null);
    }

    /**
     * Create an empty set of entries.
     * 
     * @param comparator ordering criteria of entries
     */
    public SortedArraySet(Comparator<? super E> comparator)
    {
        m_comparator = comparator;
        m_entries = emptyEntryArray();
    }

    /**
     * Always uses natural ordering, whatever ordering the source collection has. The array
     * returned by toArray becomes the storage, and entries that compare equal are collapsed to
     * one.
     */
    public SortedArraySet(Collection<? extends E> collection)
    {
        @SuppressWarnings("unchecked")
        E[] entries = (E[]) collection.toArray();
        m_comparator = null;
        m_entries = entries;
        m_size = sort(entries, entries.length);
    }

    /**
     * The source order is trusted without re-sorting, because a SortedSet iterates ascending by
     * its own comparator. With a comparator, nulls are rejected here. With natural ordering, a
     * null would fail on its first comparison.
     */
    @SuppressWarnings("unchecked")
    public SortedArraySet(SortedSet<E> set)
    {
        E[] entries = (E[])set.toArray();
        Comparator<? super E> comparator = set.comparator();
        if (comparator != null)
            for (E element : entries)
                Objects.requireNonNull(element);
        m_comparator = comparator; 
        m_entries = entries;
        m_size = entries.length;
    }
    /**
     * Create an empty array.
     * @param initialCapacity  the initial capacity of the array.
     */
    public SortedArraySet(int initialCapacity)
    {
    	this((Comparator<? super E>)null, initialCapacity);
    }
    /**
     * Create an empty array.
     * 
     * @param comparator ordering criteria of entries
     * @param initialCapacity  the initial capacity of the array.
     */
    public SortedArraySet(Comparator<? super E> comparator, int initialCapacity)
    {
    	// A capacity of zero shares the empty array. The first add then grows it to 4.
    	if (initialCapacity < 0)
    		throw new IllegalArgumentException("initialCapacity: must not be negative");
    	m_comparator = comparator;    	
        m_entries = initialCapacity == 0 ? emptyEntryArray() : newEntryArray(initialCapacity);
    }

    /**
     * Compares the specified object with this set for equality.
     *
     * If given object is a SortedArraySet of a different size, returns false. If it has
     * the same comparator, the entries are compared pairwise. Otherwise, equality is
     * implemented by the super class.
     */
    @Override // AbstractSet
    public boolean      equals(Object obj)
    {
        if (this == obj)
            return true;
        // Another SortedArraySet with the same comparator can be compared entry by entry.
        // Otherwise delegate to the superclass.
        if (obj instanceof SortedArraySet<?>) {
            // Both arrays are strictly ascending by the same ordering, so the sets are equal
            // exactly when entries at the same position compare as zero.
            SortedArraySet<?> that = (SortedArraySet<?>)obj;
            int size = m_size;
            if (size != that.size())
                return false;
            if (Objects.equals(this.comparator(), that.comparator())) {
                try {
                    Object[] entries1 = m_entries;
                    Object[] entries2 = that.m_entries;
                    for (int i=0; i < size; i++)
                        if (compare(entries1[i], entries2[i]) != 0)
                            return false;
                    return true;
                } catch (ClassCastException ex) {
                    return false;
                }
            }
        }
        return super.equals(obj);
    }

    @Override // AbstractSet
    public int     hashCode()
    {
        int hashCode = 0;
        int size = m_size;
        Object[] entries = m_entries;
        for (int i = 0; i < size; i++)
            hashCode += entries[i].hashCode();
        return hashCode;
    }

    /**
     * Returns the number of entries in this set.
     */
    @Override // Set
    public int      size() { return m_size; }

    /**
     * Returns true if entry array is empty.
     */
    @Override
    public boolean  isEmpty() { return m_size == 0; }

    /**
     * Returns true if this set contains the given object.
     * @param obj object to check for membership
     */
    @Override // Set<E>
    public boolean  contains(Object obj) { return indexOf(0, m_size, obj) >= 0; }

    /**
     * Returns an iterator over the values of all entries in this set.
     *
     * The iterator will return the entries in the ascending order according to the
     * comparator. The iterator throws a ConcurrentModificationException if the set is
     * modified other than through the iterator itself.
     *
     * @return An iterator over the entries of this set.
     */
    @Override
    public Iterator<E> iterator()
    {
        return new SetIterator();
    }

    /**
     * Returns a copy of all entries of this array.
     */
    @Override
    public Object[] toArray()
    {
        // Returns a new array of exactly m_size entries. The backing array is never exposed.
        return Arrays.copyOfRange(m_entries, 0, m_size);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] array)
    {
        int size = m_size;
        if (array.length < size) {
            array = (T[])Array.newInstance(array.getClass().getComponentType(), size);
        }
        System.arraycopy(m_entries, 0, array, 0, size);
        // Following the Collection contract, the slot after the last copied entry is nulled when
        // the caller's array is longer.
        if (array.length > size)
            array[size] = null;
        return array;
    }

    /**
     * Adds an entry to this set.
     *
     * @param entry Entry to be added.
     * @return true if set changed as a result of this operation.
     */
    @Override
    public boolean  add(E entry)
    {
        int size = m_size;
        if (size == 0)
            checkArgumentType(entry);
        else {
            checkArgumentNonNull(entry);
            // m_addedAtEnd is only a hint for sequential inserts. Comparing with the last entry is
            // correct whatever its value, so a stale flag costs only one extra comparison.
            if (!m_addedAtEnd)
                return addInRange(0, m_size, entry);
            int cmp = compare(entry, m_entries[size-1]);
            if (cmp == 0)
                return false;
            if (cmp < 0)
                return addInRange(0, m_size, entry);
        }
        // The fast path appends without a search. ensureCapacityInternal has already incremented
        // the modification counter.
        ensureCapacityInternal(1)[size++] = entry;
        m_size = size;
        return true;
    }

    /**
     * Adds all of the entries in the specified collection to this set, if they're not
     * already present.
     *
     * @param collection collection containing entries to be added to this set.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean  addAll(Collection<? extends E> collection)
    {
        int len = collection.size();
        if (len == 0)
            return false;
        // Capacity for the whole collection is reserved before merging, because merge writes in
        // place. Duplicates may leave part of it unused.
        E[] entries = ensureCapacityInternal(len);
        if (m_size == 0) {
            // Move entries from given collection into this set's array of entries.
            Object[] array = collection.toArray(entries);
            assert array == entries;
            // Usually, no sorting is required.
            m_size = identicallySortedSet(collection) ? len : sort(entries, len);
            return true;
        }
        else {
            // Merge the sorted entries of the given collection into this set's entries.
            E[] entries2 = (E[])collection.toArray();
            // len becomes the length after duplicates are removed, which may be less than
            // collection.size().
            len = identicallySortedSet(collection) ? entries2.length : sort(entries2, entries2.length);
            int newSize = merge(entries, m_size, entries2, len);
            // An unchanged size means every element was already present.
            if (m_size == newSize)
                return false;
            m_size = newSize;
            return true;
        }
    }

    /**
     * Removes an entry from this set.
     */
    @Override
    public boolean  remove(Object obj)
    {
        int index = indexOf(0, m_size, obj);
        if (index < 0)
            return false;
        removeEntry(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> collection)
    {
        // When this set is larger than a collection that is not a Set, the superclass removes by
        // walking the collection. Otherwise every entry is tested with collection.contains.
        if (size() > collection.size() && !(collection instanceof Set))
            return super.removeAll(collection);
        return removeIf((e) -> collection.contains(e));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean removeIf(Predicate<? super E> filter)
    {
        int size = m_size;
        Object[] entries = m_entries;
        int i;
        // Finds the first match without changing anything. If nothing matches, the counter is left
        // alone and open iterators stay valid.
        for (i = 0; i < size && !filter.test((E)entries[i]); i++);
        if (i == size)
            return false;
        m_setModCnt++;
        int j = i;
        while (++i < size) {
            Object elem = entries[i];
            if (!filter.test((E)elem))
                entries[j++] = elem;
        }
        m_size = j;
        // At least one entry was removed, so j < size holds and the first pass writes a real slot.
        do {
            entries[j] = null;
        } while (++j < size);
        return true;
    }

    @Override
    public boolean retainAll(Collection<?> collection)
    {
        // Removes every entry that the collection does not contain. An empty collection clears the
        // set.
        return removeIf((e) -> !collection.contains(e));
    }

    @Override
    public void clear()
    {
        removeEntries(0, m_size);
    }

    /**
     * Returns the comparator used to order this set, or null if this set
     * uses the natural ordering of its elements.
     *
     * @return the comparator used to order this set, or
     *         <tt>null</tt> if this set uses the natural ordering
     *         of its elements
     */
    public Comparator<? super E> comparator()
    {
        return m_comparator;
    }

    /**
     * Returns a view of the portion of this set whose elements range
     * from <tt>fromElement</tt>, inclusive, to <tt>toElement</tt>, exclusive.  (If
     * <tt>fromElement</tt> and <tt>toElement</tt> are equal, the returned sorted set
     * is empty.)  The returned sorted set is backed by this set, so
     * changes in the returned sorted set are reflected in this set, and
     * vice-versa.  The returned sorted set supports all optional set operations
     * that this set supports.
     *
     * @param fromElement low endpoint (inclusive) of the subSet
     * @param toElement high endpoint (exclusive) of the subSet
     * @return a view of the portion of this set whose elements range from
     *         <tt>fromElement</tt>, inclusive, to <tt>toElement</tt>, exclusive
     * @throws ClassCastException if <tt>fromElement</tt> and
     *         <tt>toElement</tt> cannot be compared to one another using this
     *         set's comparator (or, if the set has no comparator, using
     *         natural ordering).  Implementations may, but are not required
     *         to, throw this exception if <tt>fromElement</tt> or
     *         <tt>toElement</tt> cannot be compared to elements currently in
     *         the set.
     * @throws NullPointerException if <tt>fromElement</tt> or
     *         <tt>toElement</tt> is null and this set does not tolerate
     *         null elements
     * @throws IllegalArgumentException if <tt>fromElement</tt> is greater than
     *         <tt>toElement</tt>; or if this set itself has a restricted
     *         range, and <tt>fromElement</tt> or <tt>toElement</tt> lies
     *         outside the bounds of the range
     */
    public SortedSet<E> subSet(E fromElement, E toElement)
    {
        return subSet(fromElement, true, toElement, false);
    }

    /**
     * Returns a view of the portion of this set whose elements are
     * less than <tt>toElement</tt>.
     * The returned sorted set is backed by this set, so changes in the
     * returned sorted set are reflected in this set, and vice-versa.
     * The returned sorted set supports all optional set operations
     * that this set supports.
     *
     * @param toElement high endpoint (exclusive) of the headSet
     * @return a view of the portion of this set whose elements are less than
     *         <tt>toElement</tt>
     * @throws ClassCastException if <tt>toElement</tt> is not compatible
     *         with this set's comparator (or, if the set has no comparator,
     *         if <tt>toElement</tt> does not implement <tt>Comparable</tt>).
     *         Implementations may, but are not required to, throw this
     *         exception if <tt>toElement</tt> cannot be compared to elements
     *         currently in the set.
     * @throws NullPointerException if <tt>toElement</tt> is null and
     *         this set does not tolerate null elements
     * @throws IllegalArgumentException if this set itself has a
     *         restricted range, and <tt>toElement</tt> lies outside the
     *         bounds of the range
     */
    public SortedSet<E> headSet(E toElement)
    {
        return headSet(toElement, false);
    }

    /**
     * Returns a view of the portion of this set whose elements are
     * greater than or equal to <tt>fromElement</tt>.
     * The returned sorted set is backed by this set, so changes in the
     * returned sorted set are reflected in this set, and vice-versa.
     * The returned sorted set supports all optional set operations
     * that this set supports.
     *
     * @param fromElement low endpoint (inclusive) of the tailSet
     * @return a view of the portion of this sorted set whose elements are
     *         greater than or equal to <tt>fromElement</tt>
     * @throws ClassCastException if <tt>fromElement</tt> is not compatible
     *         with this set's comparator (or, if the set has no comparator,
     *         if <tt>fromElement</tt> does not implement <tt>Comparable</tt>).
     *         Implementations may, but are not required to, throw this
     *         exception if <tt>fromElement</tt> cannot be compared to elements
     *         currently in the set.
     * @throws NullPointerException if <tt>fromElement</tt> is null
     *         and this set does not tolerate null elements
     * @throws IllegalArgumentException if this set itself has a
     *         restricted range, and <tt>fromElement</tt> lies outside the
     *         bounds of the range
     */
    public SortedSet<E> tailSet(E fromElement)
    {
        return tailSet(fromElement, true);
    }

    /**
     * Returns the first (lowest) element currently in this set.
     *
     * @return the first (lowest) element currently in this set
     * @throws NoSuchElementException if this set is empty
     */
    @Override
    public E first()
    {
        if (m_size == 0) 
            throw new NoSuchElementException();
        return m_entries[0];
    }

    /**
     * Returns the last (highest) element currently in this set.
     *
     * @return the last (highest) element currently in this set
     * @throws NoSuchElementException if this set is empty
     */
    @Override
    public E last()
    {
        if (m_size == 0) 
            throw new NoSuchElementException();
        return m_entries[m_size-1];
    }

    /**
     * Returns the greatest element in this set list that is less than the
     * specified element, or <tt>null</tt> if there is no such element.
     *
     * @param element the value to match
     * @return the greatest element less than <tt>e</tt>,
     *         or <tt>null</tt> if there is no such element
     * @throws ClassCastException if the specified element cannot be compared
     *         with the elements currently in the set
     * @throws NullPointerException if the specified element is null
     *         and this set does not tolerate null elements
     */
    @Override
    public E lower(E element)
    {
        checkArgumentNonNull(element);
        int index = lastLessThan(0, m_size, element, false);
        return index >= 0 ? m_entries[index] : null;
    }

    /**
     * Returns the greatest element in this set list that is less than or equal to the
     * specified element, or <tt>null</tt> if there is no such element.
     *
     * @param element the value to match
     * @return the greatest element less than or equal to <tt>e</tt>,
     *         or <tt>null</tt> if there is no such element
     * @throws ClassCastException if the specified element cannot be compared
     *         with the elements currently in the set
     * @throws NullPointerException if the specified element is null
     *         and this set does not tolerate null elements
     */
    @Override
    public E floor(E element)
    {
        checkArgumentNonNull(element);
        int index = lastLessThan(0, m_size, element, true);
        return index >= 0 ? m_entries[index] : null;
    }

    /**
     * Returns the least element in this set list that is greater or equal than the
     * specified element, or <tt>null</tt> if there is no such element.
     *
     * @param element the value to match
     * @return the least element greater than or equal to <tt>e</tt>,
     *         or <tt>null</tt> if there is no such element
     * @throws ClassCastException if the specified element cannot be compared
     *         with the elements currently in the set
     * @throws NullPointerException if the specified element is null
     *         and this set does not tolerate null elements
     */
    @Override
    public E ceiling(E element)
    {
        checkArgumentNonNull(element);
        int index = firstGreaterThan(0, m_size, element, true);
        // An index equal to m_size either lies past the array end or points at a slot nulled by
        // the removal code, so null comes back either way. This relies on every slot past m_size
        // being null.
        return index < m_entries.length ? m_entries[index] : null;
    }

    /**
     * Returns the least element in this set list that is strictly greater than
     * the specified element, or <tt>null</tt> if there is no such element.
     *
     * @param element the value to match
     * @return the least element greater than <tt>e</tt>,
     *         or <tt>null</tt> if there is no such element
     * @throws ClassCastException if the specified element cannot be compared
     *         with the elements currently in the set
     * @throws NullPointerException if the specified element is null
     *         and this set does not tolerate null elements
     */
    @Override
    public E higher(E element)
    {
        checkArgumentNonNull(element);
        int index = firstGreaterThan(0, m_size, element, false);
        return index < m_entries.length ? m_entries[index] : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E pollFirst()
    {
        E result = null;
        int size = m_size;
        if (size != 0) {
            m_setModCnt++;
            E[] entries = m_entries;
            result = entries[0];
            size--;
            // Shifts every remaining entry left by one, so this costs time in proportion to the
            // size. pollLast needs no shift.
            System.arraycopy(entries, 1, entries, 0, size);
            entries[size] = null;
            m_size = size;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E pollLast()
    {
        E result = null;
        int size = m_size;
        if (size != 0) {
            m_setModCnt++;
            E[] entries = m_entries;
            size--;
            result = entries[size];
            entries[size] = null;
            m_size = size;
        }
        return result;
    }

    /**
     * Returns a reverse order view of the elements contained in this set.
     * The descending set is backed by this set, so changes to the set are
     * reflected in the descending set, and vice-versa. If either set is
     * modified while an iteration over either set is in progress (except
     * through the iterator's own <tt>remove</tt> operation), the results of
     * the iteration are undefined.
     * <p>
     * <p>The returned set has an ordering equivalent to
     * <tt>Collections.reverseOrder(comparator())</tt>.  The expression
     * <tt>s.descendingSet().descendingSet()</tt> returns a view of
     * <tt>s</tt> essentially equivalent to <tt>s</tt>.
     *
     * @return a reverse order view of this set
     */
    @Override
    public NavigableSet<E> descendingSet()
    {
        return new DescendingNavigableSet<E>(this);
    }

    /**
     * Returns a reverse order iterator over the elements contained in this set.
     *
     * @return an iterator over the elements in this set, in descending order
     */
    @Override
    public Iterator<E> descendingIterator()
    {
        return new DescendingIterator();
    }

    /**
     * Returns a view of the portion of this set whose elements range from
     * <tt>fromElement</tt> to <tt>toElement</tt>.  If <tt>fromElement</tt> and
     * <tt>toElement</tt> are equal, the returned set is empty unless
     * <tt>fromInclusive</tt> and <tt>toInclusive</tt> are both true.  The
     * returned set is backed by this set, so changes in the returned set are
     * reflected in this set, and vice-versa.  The returned set supports all
     * optional set operations that this set supports.
     *
     * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
     * on an attempt to insert an element outside its range.
     *
     * @param fromElement   low endpoint of the returned set
     * @param fromInclusive <tt>true</tt> if the low endpoint
     *                      is to be included in the returned view
     * @param toElement     high endpoint of the returned set
     * @param toInclusive   <tt>true</tt> if the high endpoint
     *                      is to be included in the returned view
     * @return a view of the portion of this set whose elements range from
     *         <tt>fromElement</tt> to <tt>toElement</tt>
     * @throws ClassCastException       if <tt>fromElement</tt> and
     *                                  <tt>toElement</tt> cannot be compared to one another using this
     *                                  set's comparator (or, if the set has no comparator, using
     *                                  natural ordering).  Implementations may, but are not required
     *                                  to, throw this exception if <tt>fromElement</tt> or
     *                                  <tt>toElement</tt> cannot be compared to elements currently in
     *                                  the set.
     * @throws NullPointerException     if <tt>fromElement</tt> or
     *                                  <tt>toElement</tt> is null and this set does
     *                                  not permit null elements
     * @throws IllegalArgumentException if <tt>fromElement</tt> is
     *                                  greater than <tt>toElement</tt>; or if this set itself
     *                                  has a restricted range, and <tt>fromElement</tt> or
     *                                  <tt>toElement</tt> lies outside the bounds of the range.
     */
    @Override
    public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive)
    {
        // Rejects an inverted range. Null endpoints are rejected as well.
        if (compareNonNull(fromElement, toElement) > 0)
            throw new IllegalArgumentException();
        return new SubSet(new LowerBound(fromElement, fromInclusive),
                          new UpperBound(toElement, toInclusive));
    }

    /**
     * Returns a view of the portion of this set whose elements are less than
     * (or equal to, if <tt>inclusive</tt> is true) <tt>toElement</tt>.  The
     * returned set is backed by this set, so changes in the returned set are
     * reflected in this set, and vice-versa.  The returned set supports all
     * optional set operations that this set supports.
     *
     * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
     * on an attempt to insert an element outside its range.
     *
     * @param toElement high endpoint of the returned set
     * @param toInclusive <tt>true</tt> if the high endpoint
     *        is to be included in the returned view
     * @return a view of the portion of this set whose elements are less than
     *         (or equal to, if <tt>inclusive</tt> is true) <tt>toElement</tt>
     * @throws ClassCastException if <tt>toElement</tt> is not compatible
     *         with this set's comparator (or, if the set has no comparator,
     *         if <tt>toElement</tt> does not implement <tt>Comparable</tt>).
     *         Implementations may, but are not required to, throw this
     *         exception if <tt>toElement</tt> cannot be compared to elements
     *         currently in the set.
     * @throws NullPointerException if <tt>toElement</tt> is null and
     *         this set does not permit null elements
     * @throws IllegalArgumentException if this set itself has a
     *         restricted range, and <tt>toElement</tt> lies outside the
     *         bounds of the range
     */
    @Override
    public NavigableSet<E> headSet(E toElement, boolean toInclusive)
    {
        // The endpoint is checked before the view is built, so a bad argument fails here and not
        // on first use of the view.
        checkArgumentType(toElement);
        return new SubSet(openBound(), new UpperBound(toElement, toInclusive));
    }

    /**
     * Returns a view of the portion of this set whose elements are greater
     * than (or equal to, if <tt>inclusive</tt> is true) <tt>fromElement</tt>.
     * The returned set is backed by this set, so changes in the returned set
     * are reflected in this set, and vice-versa.  The returned set supports
     * all optional set operations that this set supports.
     *
     * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
     * on an attempt to insert an element outside its range.
     *
     * @param fromElement low endpoint of the returned set
     * @param fromInclusive <tt>true</tt> if the low endpoint
     *        is to be included in the returned view
     * @return a view of the portion of this set whose elements are greater
     *         than or equal to <tt>fromElement</tt>
     * @throws ClassCastException if <tt>fromElement</tt> is not compatible
     *         with this set's comparator (or, if the set has no comparator,
     *         if <tt>fromElement</tt> does not implement <tt>Comparable</tt>).
     *         Implementations may, but are not required to, throw this
     *         exception if <tt>fromElement</tt> cannot be compared to elements
     *         currently in the set.
     * @throws NullPointerException if <tt>fromElement</tt> is null
     *         and this set does not permit null elements
     * @throws IllegalArgumentException if this set itself has a
     *         restricted range, and <tt>fromElement</tt> lies outside the
     *         bounds of the range
     */
    @Override
    public NavigableSet<E> tailSet(E fromElement, boolean fromInclusive)
    {
        checkArgumentType(fromElement);
        return new SubSet(new LowerBound(fromElement, fromInclusive), openBound());
    }

    @Override // AbstractSet
    protected boolean contains(Comparator<? super E> comparator, Iterator<E> iter, Object e)
    {
        // Null is rejected here before the superclass lookup.
        return super.contains(comparator, iter, Objects.requireNonNull(e));
    }

    private boolean identicallySortedSet(Collection<?> collection)
    {
        // Two null comparators both mean natural ordering and count as identical.
        if (collection instanceof SortedSet<?> && Objects.equals(m_comparator, ((SortedSet<?>)collection).comparator()))
            return true;
        return false;
    }

    private int indexOf(int from, int to, Object key)
    {
        checkArgumentNonNull(key);
        @SuppressWarnings("unchecked")
        E[] entries = m_entries;
        @SuppressWarnings("unchecked")
        Comparator<? super E> comparator = m_comparator;
        if (comparator == null)
            return indexOf(entries, from, to, key);
        else
            return indexOf(entries, comparator, from, to, key);
    }

    /**
     * Returns the index of the greatest entry below element, or equal to it when inclusive, or
     * from-1 if there is none. Example: [2,4,6] with element 5 gives 1, and element 1 gives -1. An
     * equal hit is unique because entries hold no duplicates.
     */
    private int lastLessThan(int from, int to, E element, boolean inclusive)
    {
        E[] entries = m_entries;
        for (;;) {
            if (from == to)
                return from-1;

            int index = (from+to) >>> 1;
            int cmp = compare(element, entries[index]);
            if (cmp == 0)
                return inclusive ? index : index-1;
            else if (cmp < 0)
                to = index;
            else
                from = index+1;
        }
    }

    /**
     * Returns the index of the least entry above element, or equal to it when inclusive, or to if
     * there is none. Example: [2,4,6] with element 4 gives 2, or 1 when inclusive. The result
     * always lies in [from, to].
     */
    private int firstGreaterThan(int from, int to, E element, boolean inclusive)
    {
        E[] entries = m_entries;
        for (;;) {
            if (from == to)
                return to;

            int index = (from+to) >>> 1;
            int cmp = compare(element, entries[index]);
            if (cmp == 0)
                return inclusive ? index : index+1;
            else if (cmp < 0)
                to = index;
            else
                from = index+1;
        }
    }

    private boolean  addInRange(int fromIdx, int toIdx, E element)
    {
        int index = indexOf(fromIdx, toIdx, element);
        if (index >= 0)
            return false;
        // Decodes the insertion point. Example: indexOf returning -3 gives index 2.
        index = -(index+1);
        E[] entries = ensureCapacityInternal(1);
        int size = m_size;
        int rest = size-index;
        // Records whether this insert was an append. If so, the next add first tries the cheap
        // comparison with the last entry.
        m_addedAtEnd = rest == 0;
        System.arraycopy(entries, index, entries, index+1, size-index);
        entries[index] = element;
        m_size = size+1;
        return true;
    }

    private void removeEntry(int index)
    {
        int size = --m_size;
        int rest = size-index;
        // Removing the last entry needs no shift.
        if (rest != 0)
            System.arraycopy(m_entries, index+1, m_entries, index, rest);
        m_entries[size] = null;    // no longer needed
        m_setModCnt++;
    }

    private void removeEntries(int fromIdx, int toIdx)
    {
        int offset = toIdx-fromIdx;
        int oldSize = m_size;
        int newSize = oldSize-offset;
        // Example: size 6, removing [1,3) copies entries 3 to 5 down to index 1 and nulls slots 4
        // and 5.
        System.arraycopy(m_entries, fromIdx+offset, m_entries, fromIdx, newSize-fromIdx);
        // Set null to elements which are no longer used to avoid memory leaks of those objects.
        Arrays.fill(m_entries, newSize, oldSize, null);
        m_size = newSize;
        m_setModCnt++;
    }

    /**
     * Zero-length and never written, so all empty sets can share it.
     */
    private static final Object[] s_emptyEntryArray = {};

    @SuppressWarnings("unchecked")
    private E[]     emptyEntryArray()
    {
        return (E[])s_emptyEntryArray;
    }

    @SuppressWarnings("unchecked")
    private E[]     newEntryArray(int capacity)
    {
        // The runtime type is Object[], so this array must only be handed out as Object[] or
        // copied into an array of the caller's type.
        return (E[]) new Object[capacity];
    }

    @SuppressWarnings("unchecked")
    private E[]     ensureCapacityInternal(int incr)
    {
        int newSize = m_size+incr;
        // m_size+incr turns negative only when the sum passes Integer.MAX_VALUE.
        if (newSize < 0)  // overflow
            throw new OutOfMemoryError("new size out of range");
        Object[] entries = m_entries;
        int oldCapacity = entries.length;
        if (oldCapacity < newSize) {
            // Grows by half, but by at least 4. Example: capacities go 0, 4, 8, 12, 18, 27. A
            // larger request, as from addAll, gets exactly the size needed.
            int newCapacity = oldCapacity + Math.max(oldCapacity >> 1, 4);
            if (newCapacity < newSize)
                newCapacity = newSize;
            m_entries = (E[]) (entries = Arrays.copyOf(entries, newCapacity));
        }
        // The counter is incremented even when no growth happens, because every caller is about to
        // change the array. That alone invalidates open iterators and makes SubSet views recompute
        // their range.
        m_setModCnt++;
        return (E[])entries;
    }

    private int     sort(E[] entries, int len)
    {
        int newLen = len;
        // Arrays.sort never compares a lone element, so its type is checked explicitly.
        if (len == 1)
            checkArgumentType(entries[0]);
        else if (len > 1) {
            @SuppressWarnings("unchecked")
            Comparator<? super E> comparator = m_comparator; 
            if (comparator == null) {
                Arrays.sort(entries, 0, len);
                newLen = removeDuplicates(entries, len);
            }
            else {
                Arrays.sort(entries, 0, len, comparator);
                newLen = removeDuplicates(entries, len, comparator);
            }
            // Slots freed by duplicate removal are nulled. This keeps every slot past the returned
            // length null.
            Arrays.fill(entries, newLen, len, null);
        }
        return newLen;
    }

    @SuppressWarnings("unchecked")
    private int     merge(E[] entries, int size1, E[] entries2, int size2)
    {
        // Merges from the back so it can work in place. The write index never falls below index1,
        // so no unread entry of this set is overwritten. The caller must have reserved capacity
        // for size1+size2 slots, and both sizes must be at least one. Example: entries
        // [1,3,5,_,_,_] and entries2 [2,3,6] write 6,5,3,2,1 into slots 5 down to 1. The duplicate
        // 3 is written once, which leaves a gap of one at the front.
        int          index = size1 + size2;            // current index in destination area
        int          index1 = size1;             // current index in entries
        int          index2 = size2;             // current index in entries2
        Object       elem1 = entries[--index1];  // temp variable
        Object       elem2 = entries2[--index2]; // temp variable


        for (;;) {
            int cmp = compare(elem1, elem2);
            if (cmp < 0) {
                entries[--index] = (E)elem2;
                if (index2 != 0)
                    elem2 = entries2[--index2];
                else {
                    entries[--index] = (E)elem1;
                    break;
                }
            }
            else if (cmp > 0) {
                entries[--index] = (E)elem1;
                if (index1 != 0)
                    elem1 = entries[--index1];
                else {
                    entries[--index] = (E)elem2;
                    break;
                }
            }
            else {
                entries[--index] = (E)elem1;
                if (index1 != 0 && index2 != 0) {
                    elem1 = entries[--index1];
                    elem2 = entries2[--index2];
                }
                else
                    break;
            }
        }
        if (index1 != 0) {
            do {
                entries[--index] =  entries[--index1];
            } while (index1 != 0);
        }
        else if (index2 != 0) {
            do {
                entries[--index] =  entries2[--index2];
            } while (index2 != 0);
        }
        int len = size1+size2;
        // Example: after the merge above, index is 1, so [_,1,2,3,5,6] is shifted to [1,2,3,5,6]
        // and slot 5 is nulled. The returned length is 5.
        if (index != 0) {
            // Duplicates left a gap at the front.
            // Move elements in entries to front and zap elements after for GC.
            len -= index;
            System.arraycopy(entries, index, entries, 0, len);
            Arrays.fill(entries, len, len+index, null);
        }
        return len;
    }

    @SuppressWarnings("unchecked")
    private int     compare(Object obj1, Object obj2)
    {
        Comparator<? super E> comparator = m_comparator;
        // With natural ordering, an element that is not Comparable fails here with
        // ClassCastException.
        return comparator == null ? ((Comparable<Object>)obj1).compareTo(obj2) : comparator.compare((E)obj1, (E)obj2);
    }

    private int     compareNonNull(E e1, E e2)
    {
        Comparator<? super E> comparator = m_comparator;
        // The comparator branch rejects nulls explicitly, because a comparator might accept them.
        return comparator == null ? comparable(e1).compareTo(e2) : comparator.compare(Objects.requireNonNull(e1), Objects.requireNonNull(e2));
    }

    @SuppressWarnings("unchecked")
    private void    checkArgumentType(Object obj)
    {
        Comparator<? super E> comparator = m_comparator;
        if (comparator == null)
            ((Comparable<Object>)obj).compareTo(obj);
        else {
            Objects.requireNonNull(obj);
            comparator.compare((E)obj, (E)obj);
        }
    }

    private
    static void     checkArgumentNonNull(Object obj)
    {
        Objects.requireNonNull(obj);
    }

    private
    static <E> int  indexOf(E[] array, int from, int to, Object key)
    {
        // 0 <= from <= to <= array.length
        // key.compareTo(array[i]) must be defined for all i in [from, to[
        @SuppressWarnings("unchecked")
        Comparable<? super E> key_ = (Comparable<? super E>)key;
        for (;;) {
            // On a miss, returns -(insertion point + 1), which is always negative. Example:
            // [2,4,6] with key 5 gives -3.
            if (from == to)
                return -(from+1);

            // The unsigned shift keeps the midpoint correct even if from+to overflows int.
            int index = (from+to) >>> 1;
            int cmp = key_.compareTo(array[index]);
            if (cmp == 0)
                return index;
            else if (cmp < 0)
                to = index;
            else
                from = index+1;
        }
    }

    private static
    <E> int  indexOf(E[] array, Comparator<? super E> comparator, int from, int to, Object key)
    {
        // 0 <= from <= to <= array.length
        // comparator.compare((E)key, array[i]) must be defined for all i in [from, to[
        @SuppressWarnings("unchecked")
        E key_ = (E)key;
        for (;;) {
            if (from == to)
                return -(from+1);

            int index = (from+to) >>> 1;
            int cmp = comparator.compare(key_, array[index]);
            if (cmp == 0)
                return index;
            else if (cmp < 0)
                to = index;
            else
                from = index+1;
        }
    }

    private static <E> int removeDuplicates(E[] array, int len)
    {
        assert (len > 1);
        // Sort order '<' defined, but '==' not defined for array elements.
        E lastElem = array[0];
        int j = 1;
        for (int i = 1; i < len; i++) {
            E e = array[i];
            // Keeps the first element of each run of equal elements. Example: [1,1,2,3,3] becomes
            // [1,2,3] and 3 is returned. The array must already be sorted.
            if (comparable(lastElem).compareTo(e) != 0) {
                array[j++] = e;
                lastElem = e;
            }
        }
        return j;
    }

    private static <E> int removeDuplicates(E[] array, int len, Comparator<? super E> keyComparator)
    {
        assert (len > 1);
        // Sort order '<' defined, but '==' not defined for array elements.
        E lastElem = array[0];
        // A comparator might accept null, so nulls are rejected explicitly before any is kept.
        Objects.requireNonNull(lastElem);
        int j = 1;
        for (int i = 1; i < len; i++) {
            E e = array[i];
            Objects.requireNonNull(e);
            if (keyComparator.compare(lastElem, e) != 0) {
                array[j++] = e;
                lastElem = e;
            }
        }
        return j;
    }

    @SuppressWarnings("unchecked")
    private static <E> Comparable<? super E>    comparable(E obj)
    {
        // Unchecked cast. A non-Comparable object fails only when compareTo is called on it.
        return (Comparable<? super E>)obj;
    }

    private
    final class SetIterator implements Iterator<E> {
        /**
         * @invar Index of the next element to be returned.
         */
        private int m_next;

        /**
         * @invar true if #next has been called and #remove has not been called since.
         */
        private boolean m_mayRemove;

        /**
         * @invar Last element of this range (exclusive).
         */
        private int m_to;

        private int m_iterModCnt;

        SetIterator()
        {
            m_next = 0;
            // The end index is captured once. Any change not made through this iterator bumps the
            // counter and is reported, so a stale end is never read.
            m_to = m_size;
            m_iterModCnt = m_setModCnt;
        }

        SetIterator(int fromIdx, int toIdx)
        {
            m_next = fromIdx;
            m_to = toIdx;
            m_iterModCnt = m_setModCnt;
        }

        @Override
        public boolean  hasNext()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            return m_next < m_to;
        }

        @Override
        public E next()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            int next = m_next;
            if (next >= m_to)
                throw new NoSuchElementException();
            m_next = next+1;
            m_mayRemove = true;
            return m_entries[next];
        }

        /**
         * Removes the element most recently returned by a call to #next.
         *
         * @pre The method #next has been called at least once.
         * @pre The method remove has not already been called after the last call to the #next method.
         *
         * @throws IllegalStateException If #pre2 is broken.
         */
        @Override
        public void     remove()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            if (!m_mayRemove)
                throw new IllegalStateException();
            int elemIdx = m_next-1;
            removeEntry(elemIdx);
            // removeEntry shifted the later entries left by one, so the next entry to return now
            // sits at the removed index.
            m_next = elemIdx;
            m_mayRemove = false;
            m_to --; // size = size-1, so last index must also decrement
            // #removeEntry changes m_setModCnt, so resynchronize
            // to avoid a ConcurrentModificationException.
            m_iterModCnt = m_setModCnt;
        }
    }
    private
    final class DescendingIterator implements Iterator<E> {
        private int m_prev;
        private boolean m_mayRemove;
        private final int m_first;
        private int m_iterModCnt;

        DescendingIterator()
        {
            m_prev = m_size;
            m_first = 0;
            m_iterModCnt = m_setModCnt;
        }

        DescendingIterator(int fromIdx, int toIdx)
        {
            m_prev = toIdx;
            m_first = fromIdx;
            m_iterModCnt = m_setModCnt;
        }

        @Override
        public boolean  hasNext()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            return m_prev > m_first;
        }

        @Override
        public E next()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            int next = m_prev-1;
            if (next < m_first)
                throw new NoSuchElementException();
            m_prev = next;
            m_mayRemove = true;
            return m_entries[next];
        }

        @Override
        public void     remove()
        {
            if (m_iterModCnt != m_setModCnt)
                throw new ConcurrentModificationException();
            if (!m_mayRemove)
                throw new IllegalStateException();
            // m_prev already points at the removed slot. The next lower entry stays at m_prev-1,
            // so only the counter needs resynchronizing.
            removeEntry(m_prev);
            m_mayRemove = false;
            // #removeEntry changes m_setModCnt, so resynchronize
            // to avoid a ConcurrentModificationException.
            m_iterModCnt = m_setModCnt;
        }
    }
    /**
     * A bound answers two questions: whether one element lies inside it (test), and where the
     * in-range entries start or stop within an index range (firstWithin, firstNotWithin).
     */
    private
    static abstract class Bound<E> {
        abstract boolean test(E entry);
        abstract int    firstWithin(int fromIdx, int toIdx);
        abstract int  firstNotWithin(int fromIdx, int toIdx);
    }
    private
    final static class OpenBound<E> extends Bound<E> {
        /**
         * Stands for a missing bound. Every element passes, and its index search returns the edge
         * it is given.
         */
        boolean test(E entry) { return true; }
        int     firstWithin(int fromIdx, int toIdx) { return fromIdx; }
        int     firstNotWithin(int fromIdx, int toIdx) { return toIdx; }
    }
    private
    final class UpperBound extends Bound<E> {
        private final E         m_to;
        /**
         * Entries must be less than or equal to m_to (m_cmp == 0) or strictly less than m_to (m_cmp == -1).
         */
        private final int       m_cmp;

        UpperBound(E to, boolean inclusive) {
            assert (to != null);
            m_to = to;
            // compare may return any negative value for "less". Testing <= -1 is the same as
            // testing < 0, so a result of -5 still passes.
            m_cmp = inclusive ? 0 : -1;
        }

        @Override
        boolean test(E entry)
        {
            return compare(entry, m_to) <= m_cmp;
        }

        @Override
        int     firstWithin(int fromIdx, int toIdx)
        {
            // An UpperBound is only ever passed as a view's upper bound, so update() never asks it
            // for a start index.
            throw new AssertionError();
        }

        @Override
        int     firstNotWithin(int fromIdx, int toIdx)
        {
            return firstGreaterThan(fromIdx, toIdx, m_to, m_cmp != 0);
        }
    }
    private
    final class LowerBound extends Bound<E> {
        private final E         m_from;
        /**
         * Entries must be greater than or equal to m_from (m_cmp == 0) or strictly greater than m_from (m_cmp == 1).
         */
        private final int       m_cmp;

        LowerBound(E from, boolean inclusive) {
            assert (from != null);
            m_from = from;
            // Mirrors UpperBound: any positive comparison result is >= 1, so the exclusive case
            // means strictly greater.
            m_cmp = inclusive ? 0 : 1;
        }

        @Override
        boolean test(E entry)
        {
            return compare(entry, m_from) >= m_cmp;
        }

        @Override
        int     firstWithin(int fromIdx, int toIdx)
        {
            return firstGreaterThan(fromIdx, toIdx, m_from, m_cmp == 0);
        }

        @Override
        int     firstNotWithin(int fromIdx, int toIdx)
        {
            // A LowerBound is only ever passed as a view's lower bound, so update() never asks it
            // for an end index.
            throw new AssertionError();
        }
    }
    /**
     * Live range view over the enclosing set. It stores only its bounds, and its array indices are
     * cached and refreshed by update() before each use. Mutations go straight to the backing
     * array.
     */
    private
    final class SubSet extends AbstractSortedSet<E> implements NavigableSet<E> {
        private final Bound<E>  m_lowerBound;
        private final Bound<E>  m_upperBound;

        private int         m_modCnt;
        private int         m_fromIdx;
        private int         m_toIdx;

        SubSet(Bound<E> lowerBound, Bound<E> upperBound)
        {
            assert (lowerBound != null && upperBound != null);
            m_lowerBound = lowerBound;
            m_upperBound = upperBound;
            // The counter is compared with != only, so wrapping around on overflow does not break
            // the check.
            m_modCnt = m_setModCnt-1;   // forces update() on first use
        }

        /**
         * Returns the number of entries in this set.
         */
        @Override // Set
        public int      size()
        {
            update();
            return m_toIdx-m_fromIdx;
        }

        /**
         * Returns true if this set contains the given object.
         * @param obj object to check for membership
         */
        @Override // Set<E>
        public boolean  contains(Object obj)
        {
            update();
            // #indexOf may throw ClassCastException.
            return SortedArraySet.this.indexOf(m_fromIdx, m_toIdx, obj) >= 0;
        }

        /**
         * Returns an iterator over the values of all entries in this set.
         *
         * The iterator will return the entries in the ascending order according to the
         * comparator. The iterator throws a ConcurrentModificationException if the set is
         * modified other than through the iterator itself.
         *
         * @return An iterator over the entries of this set.
         */
        @Override // Set<E>
        public Iterator<E> iterator()
        {
            update();
            return new SetIterator(m_fromIdx, m_toIdx);
        }

        /**
         * Returns a copy of all entries of this array.
         */
        @Override
        public Object[] toArray()
        {
            update();
            return Arrays.copyOfRange(m_entries, m_fromIdx, m_toIdx);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T[] toArray(T[] array)
        {
            update();
            int len = m_toIdx-m_fromIdx;
            if (array.length < len) {
                array = (T[])Array.newInstance(array.getClass().getComponentType(), len);
            }
            System.arraycopy(m_entries, m_fromIdx, array, 0, len);
            if (array.length > len)
                array[len] = null;
            return array;
        }

        /**
         * Adds an entry to this set.
         *
         * @param entry Entry to be added.
         * @return true if set changed as a result of this operation.
         * @throws IllegalArgumentException If element out of range.
         */
        @Override
        public boolean  add(E entry)
        {
            update();
            checkArgumentWithinRange(entry);
            // Searching only [m_fromIdx, m_toIdx) still finds the right slot in the whole array,
            // because the range check has placed the element inside this view.
            return addInRange(m_fromIdx, m_toIdx, entry);
        }

        /**
         * Removes an entry from this set.
         */
        @Override
        public boolean  remove(Object obj)
        {
            update();
            int index = SortedArraySet.this.indexOf(m_fromIdx, m_toIdx, obj);
            if (index < 0)
                return false;
            removeEntry(index);
            return true;
        }

        @Override
        public void clear()
        {
            update();
            removeEntries(m_fromIdx, m_toIdx);
        }

        /**
         * Returns the comparator used to order this set, or null if this set
         * uses the natural ordering of its elements.
         *
         * @return the comparator used to order this set, or
         *         <tt>null</tt> if this set uses the natural ordering
         *         of its elements
         */
        public Comparator<? super E> comparator()
        {
            return SortedArraySet.this.comparator();
        }

        /**
         * Returns a view of the portion of this set whose elements range
         * from <tt>fromElement</tt>, inclusive, to <tt>toElement</tt>, exclusive.  (If
         * <tt>fromElement</tt> and <tt>toElement</tt> are equal, the returned sorted set
         * is empty.)  The returned sorted set is backed by this set, so
         * changes in the returned sorted set are reflected in this set, and
         * vice-versa.  The returned sorted set supports all optional set operations
         * that this set supports.
         *
         * @param fromElement low endpoint (inclusive) of the subSet
         * @param toElement high endpoint (exclusive) of the subSet
         * @return a view of the portion of this set whose elements range from
         *         <tt>fromElement</tt>, inclusive, to <tt>toElement</tt>, exclusive
         * @throws ClassCastException if <tt>fromElement</tt> and
         *         <tt>toElement</tt> cannot be compared to one another using this
         *         set's comparator (or, if the set has no comparator, using
         *         natural ordering).  Implementations may, but are not required
         *         to, throw this exception if <tt>fromElement</tt> or
         *         <tt>toElement</tt> cannot be compared to elements currently in
         *         the set.
         * @throws NullPointerException if <tt>fromElement</tt> or
         *         <tt>toElement</tt> is null and this set does not tolerate
         *         null elements
         * @throws IllegalArgumentException if <tt>fromElement</tt> is greater than
         *         <tt>toElement</tt>; or if this set itself has a restricted
         *         range, and <tt>fromElement</tt> or <tt>toElement</tt> lies
         *         outside the bounds of the range
         */
        public SortedSet<E> subSet(E fromElement, E toElement)
        {
            return subSet(fromElement, true, toElement, false);
        }

        /**
         * Returns a view of the portion of this set whose elements are
         * less than <tt>toElement</tt>.
         * The returned sorted set is backed by this set, so changes in the
         * returned sorted set are reflected in this set, and vice-versa.
         * The returned sorted set supports all optional set operations
         * that this set supports.
         *
         * @param toElement high endpoint (exclusive) of the headSet
         * @return a view of the portion of this set whose elements are less than
         *         <tt>toElement</tt>
         * @throws ClassCastException if <tt>toElement</tt> is not compatible
         *         with this set's comparator (or, if the set has no comparator,
         *         if <tt>toElement</tt> does not implement <tt>Comparable</tt>).
         *         Implementations may, but are not required to, throw this
         *         exception if <tt>toElement</tt> cannot be compared to elements
         *         currently in the set.
         * @throws NullPointerException if <tt>toElement</tt> is null and
         *         this set does not tolerate null elements
         * @throws IllegalArgumentException if this set itself has a
         *         restricted range, and <tt>toElement</tt> lies outside the
         *         bounds of the range
         */
        public SortedSet<E> headSet(E toElement)
        {
            return headSet(toElement, false);
        }

        /**
         * Returns a view of the portion of this set whose elements are
         * greater than or equal to <tt>fromElement</tt>.
         * The returned sorted set is backed by this set, so changes in the
         * returned sorted set are reflected in this set, and vice-versa.
         * The returned sorted set supports all optional set operations
         * that this set supports.
         *
         * @param fromElement low endpoint (inclusive) of the tailSet
         * @return a view of the portion of this sorted set whose elements are
         *         greater than or equal to <tt>fromElement</tt>
         * @throws ClassCastException if <tt>fromElement</tt> is not compatible
         *         with this set's comparator (or, if the set has no comparator,
         *         if <tt>fromElement</tt> does not implement <tt>Comparable</tt>).
         *         Implementations may, but are not required to, throw this
         *         exception if <tt>fromElement</tt> cannot be compared to elements
         *         currently in the set.
         * @throws NullPointerException if <tt>fromElement</tt> is null
         *         and this set does not tolerate null elements
         * @throws IllegalArgumentException if this set itself has a
         *         restricted range, and <tt>fromElement</tt> lies outside the
         *         bounds of the range
         */
        public SortedSet<E> tailSet(E fromElement)
        {
            return tailSet(fromElement, true);
        }

        /**
         * Returns the first (lowest) element currently in this set.
         *
         * @return the first (lowest) element currently in this set
         * @throws NoSuchElementException if this set is empty
         */
        @Override
        public E first()
        {
            update();
            if (m_fromIdx == m_toIdx)
                throw new NoSuchElementException();
            return m_entries[m_fromIdx];
        }

        /**
         * Returns the last (highest) element currently in this set.
         *
         * @return the last (highest) element currently in this set
         * @throws NoSuchElementException if this set is empty
         */
        @Override
        public E last()
        {
            update();
            if (m_fromIdx == m_toIdx)
                throw new NoSuchElementException();
            return m_entries[m_toIdx-1];
        }

        /**
         * Returns the greatest element in this set list that is less than the
         * specified element, or <tt>null</tt> if there is no such element.
         *
         * @param element the value to match
         * @return the greatest element less than <tt>e</tt>,
         *         or <tt>null</tt> if there is no such element
         * @throws ClassCastException if the specified element cannot be compared
         *         with the elements currently in the set
         * @throws NullPointerException if the specified element is null
         *         and this set does not tolerate null elements
         */
        @Override
        public E lower(E element)
        {
            update();
            checkArgumentNonNull(element);
            int fromIdx = m_fromIdx;
            int index = lastLessThan(fromIdx, m_toIdx, element, false);
            // lastLessThan returns fromIdx-1 on a miss, which this check turns into null.
            return index >= fromIdx ? m_entries[index] : null;
        }

        /**
         * Returns the greatest element in this set list that is less than or equal to the
         * specified element, or <tt>null</tt> if there is no such element.
         *
         * @param element the value to match
         * @return the greatest element less than or equal to <tt>e</tt>,
         *         or <tt>null</tt> if there is no such element
         * @throws ClassCastException if the specified element cannot be compared
         *         with the elements currently in the set
         * @throws NullPointerException if the specified element is null
         *         and this set does not tolerate null elements
         */
        @Override
        public E floor(E element)
        {
            update();
            checkArgumentNonNull(element);
            int fromIdx = m_fromIdx;
            int index = lastLessThan(fromIdx, m_toIdx, element, true);
            return index >= fromIdx ? m_entries[index] : null;
        }

        /**
         * Returns the least element in this set list that is greater or equal than the
         * specified element, or <tt>null</tt> if there is no such element.
         *
         * @param element the value to match
         * @return the least element greater than or equal to <tt>e</tt>,
         *         or <tt>null</tt> if there is no such element
         * @throws ClassCastException if the specified element cannot be compared
         *         with the elements currently in the set
         * @throws NullPointerException if the specified element is null
         *         and this set does not tolerate null elements
         */
        @Override
        public E ceiling(E element)
        {
            update();
            checkArgumentNonNull(element);
            int toIdx = m_toIdx;
            int index = firstGreaterThan(m_fromIdx, toIdx, element, true);
            // Comparing with the view's end, not the array length, keeps entries beyond the upper
            // bound out.
            return index < toIdx ? m_entries[index] : null;
        }

        /**
         * Returns the least element in this set list that is strictly greater than
         * the specified element, or <tt>null</tt> if there is no such element.
         *
         * @param element the value to match
         * @return the least element greater than <tt>e</tt>,
         *         or <tt>null</tt> if there is no such element
         * @throws ClassCastException if the specified element cannot be compared
         *         with the elements currently in the set
         * @throws NullPointerException if the specified element is null
         *         and this set does not tolerate null elements
         */
        @Override
        public E higher(E element)
        {
            update();
            checkArgumentNonNull(element);
            int toIdx = m_toIdx;
            int index = firstGreaterThan(m_fromIdx, toIdx, element, false);
            return index < toIdx ? m_entries[index] : null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public E pollFirst()
        {
            update();
            int fromIdx = m_fromIdx;
            if (fromIdx == m_toIdx)
                return null;
            E result = m_entries[fromIdx];
            // removeEntry increments the counter, so the next call on this view recomputes its
            // range.
            removeEntry(fromIdx);
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public E pollLast()
        {
            update();
            int toIdx = m_toIdx;
            if (m_fromIdx == toIdx)
                return null;
            int index = toIdx-1;
            E result = m_entries[index];
            removeEntry(index);
            return result;
        }

        /**
         * Returns a reverse order view of the elements contained in this set.
         * The descending set is backed by this set, so changes to the set are
         * reflected in the descending set, and vice-versa. If either set is
         * modified while an iteration over either set is in progress (except
         * through the iterator's own <tt>remove</tt> operation), the results of
         * the iteration are undefined.
         * <p>
         * <p>The returned set has an ordering equivalent to
         * <tt>Collections.reverseOrder(comparator())</tt>.  The expression
         * <tt>s.descendingSet().descendingSet()</tt> returns a view of
         * <tt>s</tt> essentially equivalent to <tt>s</tt>.
         *
         * @return a reverse order view of this set
         */
        @Override
        public NavigableSet<E> descendingSet()
        {
            return new DescendingNavigableSet<E>(this);
        }

        /**
         * Returns a reverse order iterator over the elements contained in this set.
         *
         * @return an iterator over the elements in this set, in descending order
         */
        @Override
        public Iterator<E> descendingIterator()
        {
            update();
            return new DescendingIterator(m_fromIdx, m_toIdx);
        }

        /**
         * Returns a view of the portion of this set whose elements range from
         * <tt>fromElement</tt> to <tt>toElement</tt>.  If <tt>fromElement</tt> and
         * <tt>toElement</tt> are equal, the returned set is empty unless
         * <tt>fromInclusive</tt> and <tt>toInclusive</tt> are both true.  The
         * returned set is backed by this set, so changes in the returned set are
         * reflected in this set, and vice-versa.  The returned set supports all
         * optional set operations that this set supports.
         *
         * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
         * on an attempt to insert an element outside its range.
         *
         * @param fromElement   low endpoint of the returned set
         * @param fromInclusive <tt>true</tt> if the low endpoint
         *                      is to be included in the returned view
         * @param toElement     high endpoint of the returned set
         * @param toInclusive   <tt>true</tt> if the high endpoint
         *                      is to be included in the returned view
         * @return a view of the portion of this set whose elements range from
         *         <tt>fromElement</tt> to <tt>toElement</tt>
         * @throws ClassCastException       if <tt>fromElement</tt> and
         *                                  <tt>toElement</tt> cannot be compared to one another using this
         *                                  set's comparator (or, if the set has no comparator, using
         *                                  natural ordering).  Implementations may, but are not required
         *                                  to, throw this exception if <tt>fromElement</tt> or
         *                                  <tt>toElement</tt> cannot be compared to elements currently in
         *                                  the set.
         * @throws NullPointerException     if <tt>fromElement</tt> or
         *                                  <tt>toElement</tt> is null and this set does
         *                                  not permit null elements
         * @throws IllegalArgumentException if <tt>fromElement</tt> is
         *                                  greater than <tt>toElement</tt>; or if this set itself
         *                                  has a restricted range, and <tt>fromElement</tt> or
         *                                  <tt>toElement</tt> lies outside the bounds of the range.
         */
        @Override
        public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive)
        {
            // A nested range must lie inside this view. fromElement is checked against the lower
            // bound and toElement against the upper bound, and an inverted range is rejected
            // first.
            if (SortedArraySet.this.compareNonNull(fromElement, toElement) > 0 ||
                    !m_lowerBound.test(fromElement) || !m_upperBound.test(toElement)) {
                throw new IllegalArgumentException();
            }
            return new SubSet(new LowerBound(fromElement, fromInclusive), new UpperBound(toElement, toInclusive));
        }

        /**
         * Returns a view of the portion of this set whose elements are less than
         * (or equal to, if <tt>inclusive</tt> is true) <tt>toElement</tt>.  The
         * returned set is backed by this set, so changes in the returned set are
         * reflected in this set, and vice-versa.  The returned set supports all
         * optional set operations that this set supports.
         *
         * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
         * on an attempt to insert an element outside its range.
         *
         * @param toElement high endpoint of the returned set
         * @param toInclusive <tt>true</tt> if the high endpoint
         *        is to be included in the returned view
         * @return a view of the portion of this set whose elements are less than
         *         (or equal to, if <tt>inclusive</tt> is true) <tt>toElement</tt>
         * @throws ClassCastException if <tt>toElement</tt> is not compatible
         *         with this set's comparator (or, if the set has no comparator,
         *         if <tt>toElement</tt> does not implement <tt>Comparable</tt>).
         *         Implementations may, but are not required to, throw this
         *         exception if <tt>toElement</tt> cannot be compared to elements
         *         currently in the set.
         * @throws NullPointerException if <tt>toElement</tt> is null and
         *         this set does not permit null elements
         * @throws IllegalArgumentException if this set itself has a
         *         restricted range, and <tt>toElement</tt> lies outside the
         *         bounds of the range
         */
        @Override
        public NavigableSet<E> headSet(E toElement, boolean toInclusive)
        {
            // The new view keeps this view's lower bound and only narrows the upper one.
            checkArgumentWithinRange(toElement);
            return new SubSet(m_lowerBound, new UpperBound(toElement, toInclusive));
        }

        /**
         * Returns a view of the portion of this set whose elements are greater
         * than (or equal to, if <tt>inclusive</tt> is true) <tt>fromElement</tt>.
         * The returned set is backed by this set, so changes in the returned set
         * are reflected in this set, and vice-versa.  The returned set supports
         * all optional set operations that this set supports.
         *
         * <p>The returned set will throw an <tt>IllegalArgumentException</tt>
         * on an attempt to insert an element outside its range.
         *
         * @param fromElement low endpoint of the returned set
         * @param fromInclusive <tt>true</tt> if the low endpoint
         *        is to be included in the returned view
         * @return a view of the portion of this set whose elements are greater
         *         than or equal to <tt>fromElement</tt>
         * @throws ClassCastException if <tt>fromElement</tt> is not compatible
         *         with this set's comparator (or, if the set has no comparator,
         *         if <tt>fromElement</tt> does not implement <tt>Comparable</tt>).
         *         Implementations may, but are not required to, throw this
         *         exception if <tt>fromElement</tt> cannot be compared to elements
         *         currently in the set.
         * @throws NullPointerException if <tt>fromElement</tt> is null
         *         and this set does not permit null elements
         * @throws IllegalArgumentException if this set itself has a
         *         restricted range, and <tt>fromElement</tt> lies outside the
         *         bounds of the range
         */
        @Override
        public NavigableSet<E> tailSet(E fromElement, boolean fromInclusive)
        {
            checkArgumentWithinRange(fromElement);
            // The new view keeps this view's upper bound and only narrows the lower one.
            return new SubSet(new LowerBound(fromElement, fromInclusive), m_upperBound);
        }

        @Override // AbstractSet
        protected boolean contains(Comparator<? super E> comparator, Iterator<E> iter, Object e)
        {
            return super.contains(comparator, iter, Objects.requireNonNull(e));
        }

        private void    checkArgumentWithinRange(E element)
        {
            checkArgumentNonNull(element);
            if (!m_lowerBound.test(element) || !m_upperBound.test(element))
                throw new IllegalArgumentException("element out of range");
        }
        /**
         * Recomputes the cached index range only when the backing set's counter has moved, so a
         * view stays valid across any mutation of the backing set. m_toIdx is searched starting at
         * m_fromIdx, so it is never below m_fromIdx and size() is never negative.
         */
        private void    update()
        {
            if (m_modCnt != m_setModCnt) {
                int toIdx = m_size;
                m_fromIdx = m_lowerBound.firstWithin(0, toIdx);
                m_toIdx = m_upperBound.firstNotWithin(m_fromIdx, toIdx);
                m_modCnt = m_setModCnt;
            }
        }
    }
}
