/*
 * Stores elements as Entry objects in two structures that share the same instances. m_array holds
 * them by position, and m_htab chains them by cached hash code. m_htab's length always equals
 * m_array's and is a power of two, so a bucket is hashCode & (length - 1). Each Entry records its
 * own position, so every shift, insertion and removal rewrites the index of each moved Entry, and
 * searches read indexes straight off the hash chain. Growth doubles the array and rebuilds the
 * chains; an empty list may have a null m_htab, so searches return before touching it.
 */
package egr.generic;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * <code>HashedArrayList</code> is a <code>List</code> implementation 
 * that provides efficient indexed random access and efficient 
 * <code>contains</code>, <code>indexOf</code> and <code>lastIndexOf</code> 
 * operations.  Unlike <code>ArrayList</code>, these operations use a hash 
 * table rather than a linear scan.  Null elements are not permitted.
 * <p>  
 * The iterator returned by <code>iterator</code> is not a 
 * <code>ListIterator</code>.
 * 
 * @param <E> the type of data elements contained in the list
 */

public final class HashedArrayList <E> extends AbstractList<E> 
                                       implements RandomAccess
{
    /**
     * m_array starts as the shared empty array and m_htab as null; the first add goes through
     * grow, which allocates both.
     */
    private Entry<E>[] m_array = newEntryArray(0), m_htab;
    private int m_size;

    /**
     * Size of the first allocation. Doubling from it keeps every table length a power of two,
     * which the bucket masking depends on.
     */
    private static final int DEFAULT_CAPACITY = 8;
    /**
     * Shared zero-length array that newEntryArray returns for every empty request.
     */
    private static final Entry<?>[] EMPTY = new Entry<?>[0];
    
    
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof List))
            return false;
        
        List<?> other = (List<?>)o;
        
        int size = m_size;
        if (size != other.size())
            return false;
        
        Entry<E>[] array = m_array;
        
        // Another HashedArrayList is compared entry by entry through its array, without an
        // iterator.
        if (other instanceof HashedArrayList)
        {
            Entry<?>[] array2 = ((HashedArrayList<?>)other).m_array;
            
            for (int i = 0; i < size; i++)
            {
                if (!array[i].equals(array2[i]))
                    return false;
            }
        }
        else
        {
            // The sizes already match, so the iterator yields exactly size elements.
            Iterator<?> iter = other.iterator();
            
            for (int i = 0; i < size; i++)
            {
                if (!array[i].element.equals(iter.next()))
                    return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode()
    {
        Entry<?>[] array = m_array;
        int size = m_size;
        
        int hash = 1;
        // Same formula as List.hashCode but using each entry's cached hash, so the result equals
        // the hash of any equal List.
        for (int i = 0; i < size; i++)
            hash = 31 * hash + array[i].hashCode;
        return hash;
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="View operations">
    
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
    public boolean contains(Object obj)
    {
        if (obj == null)
            throw new NullArgumentException("obj");
        
        int size = m_size;
        // An empty list can have a null m_htab (new or cleared), so the lookup must not run.
        if (size == 0)
            return false;
        
        int hashCode = obj.hashCode();
        Entry<?>[] htab = m_htab;
        
        // The cached hash is compared first, so equals runs only on likely matches.
        for (Entry<?> e = htab[hashCode & (htab.length - 1)]; e != null; e = e.next)
        {
            if (e.hashCode == hashCode && e.element.equals(obj))
                return true;
        }
        return false;
    }
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Modification operations">
    
    @Override
    public boolean add(E obj)
    {
        if (obj == null)
            throw new NullArgumentException("obj");
        
        Entry<E>[] array = m_array;
        int size = m_size;
        // A full array, including the initial zero-length one, goes through grow, which allocates
        // or doubles it and rebuilds the hash table.
        if (size == array.length)
            array = grow();
        
        Entry<E> e = new Entry<>(obj, size);
        array[size++] = e;
        m_size = size;
        // The table shares the array's length, so it has room whenever the array does and chaining
        // never needs to resize.
        addHashTableEntry(e);
        
        modCount++;
        
        return true;
    }
    
    @Override
    public void add(int index, E obj)
    {
        int size = m_size;
        
        // Appending takes the plain add path, which also covers inserting into an empty list whose
        // arrays are still unallocated.
        if (index == size)
        {
            add(obj);
            return;
        }
        
        if (index > size || index < 0)
            throw new IndexOutOfBoundsException();
        
        if (obj == null)
            throw new NullArgumentException("obj");
        
        Entry<E> e = new Entry<>(obj, index);
        Entry<E>[] array = m_array;
        
        // With spare room, the tail shifts up one slot in place and only the new entry is chained.
        // Otherwise a doubled array is built around the gap and the whole table is rehashed.
        if (size < array.length)
        {
            // Example: with size 4 and index 1, moveUp shifts entries at 1..3 to 2..4 and updates
            // their indexes; the new entry fills slot 1 and size becomes 5.
            moveUp(array, index, index + 1, size++ - index);
            array[index] = e;
            m_size = size;
            addHashTableEntry(e);
        }
        else
        {
            Entry<E>[] newArray = newEntryArray(size + size);
            System.arraycopy(array, 0, newArray, 0, index);
            newArray[index] = e;
            copy(array, index, newArray, index + 1, size++ - index);
            array = newArray;
            m_array = array;
            m_size = size;
            m_htab = rehash(array, size);
        }
        modCount++;
    }
    
    @Override
    public boolean remove(Object obj)
    {
        if (obj == null)
            throw new NullArgumentException("obj");
        
        // The hash lookup finds the first occurrence, which is the one List.remove(Object)
        // removes.
        int index = indexOf(obj);
        if (index == -1)
            return false;

        _remove(index);

        return true;
    }

    @Override
    public E remove(int index)
    {
        if (index < 0 || index >= m_size)
            throw new IndexOutOfBoundsException();

        return _remove(index);
    }
    
    @Override
    public void clear()
    {
        // Drops both arrays; m_htab becomes null, which the size checks in the search methods
        // guard against.
        m_array = newEntryArray(0);
        m_size = 0;
        m_htab = null;
        modCount++;
    }
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Positional access operations">
    
    @Override
    public E get(int index)
    {
        if (index >= m_size)
            throw new IndexOutOfBoundsException();
        
        return m_array[index].element;
    }
    
    @Override
    public E set(int index, E obj)
    {
        if (index < 0 || index >= m_size)
            throw new IndexOutOfBoundsException();
        
        if (obj == null)
            throw new NullArgumentException("obj");
        
        Entry<E>[] array = m_array;
        Entry<E> old = array[index];
        // An Entry's element and cached hash are final, so replacing an element takes a new entry.
        // The old one leaves its hash chain, and the new one, at the same index, is chained by its
        // own hash.
        Entry<E> e = new Entry<>(obj, index);
        array[index] = e;
        
        removeHashTableEntry(old);
        addHashTableEntry(e);

        return old.element;
    }
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Search operations">
    
    @Override
    public int indexOf(Object obj)
    {
        if (obj == null)
            throw new NullArgumentException("obj");
        
        int size = m_size;
        if (size == 0)
            return -1;
        
        int hashCode = obj.hashCode();
        Entry<?>[] htab = m_htab;
        
        // Duplicates share a chain, so the whole chain is walked and the smallest index kept.
        // Example: if "x" sits at 5 and at 2 and the chain yields 5 first, 2 then replaces it and
        // 2 is returned.
        int index = -1;

        for (Entry<?> e = htab[hashCode & (htab.length - 1)]; e != null; e = e.next)
        {
            if (e.hashCode == hashCode && e.element.equals(obj))
            {
                if (index < 0 || index > e.index)
                    index = e.index;
            }
        }
        return index;
    }
    
    @Override
    public int lastIndexOf(Object obj)
    {
        if (obj == null)
            throw new NullArgumentException("obj");
        
        int size = m_size;
        if (size == 0)
            return -1;
        
        int hashCode = obj.hashCode();
        Entry<?>[] htab = m_htab;
        
        // Same walk as indexOf but keeping the largest index; the result stays -1 when nothing
        // matches.
        int index = -1;

        for (Entry<?> e = htab[hashCode & (htab.length - 1)]; e != null; e = e.next)
        {
            if (e.hashCode == hashCode && e.element.equals(obj))
            {
                if (index < e.index)
                    index = e.index;
            }
        }
        return index;
    }
    
    //</editor-fold>

    @Override
    protected void removeRange(int fromIndex, int toIndex)
    {
        // The hash entries go first, while the removed entries are still in the array to be found.
        Entry<E>[] array = m_array;
        
        for (int i = fromIndex; i < toIndex; i++)
            removeHashTableEntry(array[i]);
        
        int i = toIndex;
        // Survivors from toIndex on slide down to fromIndex, each getting its new index, so
        // fromIndex ends one past the last survivor.
        for (int size = m_size; i < size; i++)
        {
            Entry<E> elem = array[i];
            elem.index = fromIndex;
            array[fromIndex++] = elem;
        }
        
        // i - fromIndex is the count removed. Example: with size 10 and range [2,5), survivors
        // 5..9 move to 2..6, fromIndex ends at 7 and i at 10, so size drops by 3 to 7.
        m_size -= i - fromIndex;
        modCount++;
    }
    
    //<editor-fold defaultstate="collapsed" desc="Private">

    private Entry<E>[] grow()
    {
        Entry<E>[] array;
        
        int size = m_size;
        
        // An empty list may still hold the shared empty array, so fresh arrays of the default
        // capacity are allocated instead of doubling zero.
        if (size == 0)
        {
            array = newEntryArray(DEFAULT_CAPACITY);
            m_array = array;
            m_htab = newEntryArray(DEFAULT_CAPACITY);
        }
        else
        {
            // Doubling keeps the length a power of two. The table is rebuilt at the new length
            // because bucket positions change with the mask.
            Entry<E>[] newArray = newEntryArray(size + size);
            System.arraycopy(array = m_array, 0, newArray, 0, size);
            array = newArray;
            m_array = array;
            m_htab = rehash(array, size);
        }
        return array;
    }
    
    private E _remove(int index)
    {
        Entry<E>[] array = m_array;
        int size = m_size;
        Entry<E> elem = array[index];
        --size;
        // Example: with size 5 and index 2, the entries at 3 and 4 move to 2 and 3 with new
        // indexes, slot 4 is cleared and size becomes 4.
        moveDown(array, index + 1, index, size - index);
        array[size] = null;
        m_size = size;
        
        removeHashTableEntry(elem);
        
        modCount++;
        
        return elem.element;
    }

    /**
     * Pushes the entry at the head of its bucket chain; the mask picks a valid bucket only because
     * the table length is a power of two.
     */
    private void addHashTableEntry(Entry<E> entry)
    {
        Entry<E>[] htab = m_htab;
        int index = entry.hashCode & (htab.length - 1);
        entry.next = htab[index];
        htab[index] = entry;
    }
    
    /**
     * The entry must be in the table, because the loop relies on reaching it. The search compares
     * by identity, so among equal duplicates only this exact entry is unlinked.
     */
    private void removeHashTableEntry(Entry<E> entry)
    {
        Entry<E>[] htab = m_htab;
        int index = entry.hashCode & (htab.length - 1);

        Entry<E> e = htab[index];
        if (e == entry)
        {
            htab[index] = entry.next;
        }
        else
        {
            while (true)
            {
                Entry<E> next = e.next;
                if (next == entry)
                    break;
                e = next;
            }
            e.next = entry.next;
        }
    }
    
    /**
     * Moves entries into a different array and renumbers each to its destination slot; insertion
     * uses it when a larger array is needed.
     */
    private static <E> void copy(Entry<E>[] srcArray, int srcIndex, Entry<E>[] destArray, int destIndex, int count)
    {
        while (count-- != 0)
        {
            Entry<E> elem = srcArray[srcIndex];
            elem.index = destIndex;
            destArray[destIndex++] = elem;
            srcIndex++;
        }
    }
    
    /**
     * Copies from the top down so that, with dest above src in the same array, no entry is
     * overwritten before it moves. Example: moveUp(array, 2, 3, 3) moves 4→5, then 3→4, then 2→3.
     */
    private static <E> void moveUp(Entry<E>[] array, int src, int dest, int count)
    {
        src += count;
        dest += count;
        while (count != 0)
        {
            count--;
            Entry<E> elem = array[--src];
            elem.index = --dest;
            array[dest] = elem;
        }
    }
    
    /**
     * Copies from the bottom up, which is the safe order when dest is below src in the same array.
     */
    private static <E> void moveDown(Entry<E>[] array, int src, int dest, int count)
    {
        while (count != 0)
        {
            Entry<E> elem = array[src];
            elem.index = dest;
            array[dest++] = elem;
            count--;
            src++;
        }
    }
    
    /**
     * Builds a new table the length of the array and chains only the first size entries, since the
     * slots beyond hold nothing.
     */
    private static <E> Entry<E>[] rehash(Entry<E>[] array, int size)
    {
        Entry<E>[] htab = newEntryArray(array.length);
        int mask = htab.length - 1;
        for (int i = 0; i < size; i++)
        {
            Entry<E> entry = array[i];
            int index = entry.hashCode & mask;
            entry.next = htab[index];
            htab[index] = entry;
        }
        return htab;
    }
    
    @SuppressWarnings("unchecked")
    private static <E> Entry<E>[] newEntryArray(int size)
    {
        // A zero length returns the shared EMPTY array; a generic array cannot be created
        // directly, hence the raw array and the unchecked cast.
        return size != 0 ? new Entry[size] : (Entry<E>[])EMPTY;
    }
    
    //</editor-fold>

    private static final class Entry <E>
    {
        final E element;
        /**
         * Cached at construction so rehashing and chain comparisons never call the element's
         * hashCode again; it stays valid because element is final.
         */
        final int hashCode;
        /**
         * Current position in the list's array, kept in step by every move.
         */
        int index;
        /**
         * Next entry in the same hash bucket.
         */
        Entry<E> next;
        
        Entry(E elem, int index)
        {
            this.element = elem;
            this.hashCode = elem.hashCode();
            this.index = index;
        }
        
        /**
         * An overload, not an override of Object.equals; it compares only the elements and serves
         * the list's equals.
         */
        boolean equals(Entry<?> entry)
        {
            return element.equals(entry.element);
        }
    }
}
