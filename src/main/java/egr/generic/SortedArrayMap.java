package egr.generic;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * <code>SortedArrayMap</code> is a <code>SortedMap</code> backed by an array of
 * entries kept in ascending key order. It allows for random insertions; lookups
 * use a binary search and insertions shift the entries after the insertion point.
 * 
 * <p>
 * <code>SortedArrayMap</code> is suitable for storing smaller maps 
 * assuming the use-cases that require more functionality, like sorted keys, 
 * do not have strict performance requirements. 
 *
 * @param <K> the type of keys for the map
 * @param <V> the type of values for the map
 */
public class SortedArrayMap<K extends Comparable<K>, V> extends AbstractMap<K, V> implements SortedMap<K, V>
{
  /**
   * Constructs a new, empty <code>SortedArrayMap</code> with a default capacity.
   */
	public SortedArrayMap() 
	{
    m_entries = newEntryArray(DEFAULT_CAPACITY);
	} // construct()
	
	
  /**
   * Constructs a new <code>SortedArrayMap</code> with entries copied from the
   * given map. 
   * 
   * @param map must be non-null and is copied shallowly
   * @throws NullPointerException if the given map is null, or if it holds more
   *     than one entry and contains null keys
   */
	public SortedArrayMap(Map<? extends K, ? extends V> map)
	{
		int size = map.size();
		int i = 0;
		
		// Copy the entries from map into a buffer array with a little extra 
		// space reserved for future insertions...
		int cap = size + Math.max(size >>> 2, 1);	// 25% (or at least 1) larger than size
		// Example: size 8 gives capacity 10, size 3 gives 4 and size 0 gives 1, so the array is
		// never zero-length and doubling always grows it. A negative sum means the int addition
		// overflowed, so the capacity is clamped.
		if(cap < 0) cap = Integer.MAX_VALUE;			// handle overflow 
		SimpleEntry<K, V>[] buf = newEntryArray(cap);

		for(Entry<? extends K, ? extends V> e : map.entrySet())
		{ 
			buf[i++] = new SimpleEntry<>(e);
		}
		
		// Sort by key, then drop entries whose keys compare equal to the previous one
		Arrays.sort(buf, 0, size, (a, b) -> a.getKey().compareTo(b.getKey()));
		
		// Arrays.sort is stable for objects, so among keys that compare equal, the one first in
		// the source map's iteration order is kept. Equal keys can only occur when the source
		// map's key equality differs from compareTo. With fewer than two entries there is nothing
		// to merge, and buf[0] may not exist.
		if(size > 1)
		{
			K prevK = buf[0].getKey();
			int write = 1;
			
			for(i = 1; i < size; i++)
			{
				SimpleEntry<K, V> e = buf[i];
				K currK = e.getKey();
				
				if(prevK.compareTo(currK) != 0)
				{
					buf[write++] = e;
					prevK = currK;
				}
			}
			
			size = write;
		}
		
		m_entries = buf;
		m_size = size;
	} // construct()
	
	
  /**
   * Constructs a new, empty <code>SortedArrayMap</code> having the given initial
   * capacity. 
   * 
	 * @param capacity is the desired capacity; values below 1 are treated as 1
	 */
	public SortedArrayMap(int capacity)
	{
		m_entries = newEntryArray(Math.max(capacity, 1));
	} // construct()
	
	
  /**
   * {@inheritDoc}
   */
	@Override
	public int size() 
	{
		return m_size;
	} // size()
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsValue(Object value) 
	{
		int i;
		SimpleEntry<K, V>[] entries = m_entries;
		int size = m_size;
		
		if(value == null)
		{
			for(i = 0; i < size; i++)
			{
				if(entries[i].getValue() == null)
				{
					return true;
				}
			} // for()
		}
		else
		{
			for(i = 0; i < size; i++)
			{
				if(value.equals(entries[i].getValue()))
				{
					return true;
				}
			} // for()
		} // else
		
		return false;
	} // containsValue()
	
	
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsKey(Object key) 
      throws ClassCastException, NullPointerException 
  {
    return lookup((K) key) >= 0;
  } // containsKey()


  /**
   * {@inheritDoc}
   * 
   * @throws NullPointerException if the given key is null
   */
  @Override
  public V get(Object key) 
      throws ClassCastException, NullPointerException 
  {
    int idx = lookup((K) key);
    return idx >= 0 ? m_entries[idx].getValue() : null; 
  } // get()
  
  
  /**
   * {@inheritDoc}
   * 
   * @throws NullPointerException if the given key is null
   */
  @Override
  public V put(K key, V value) 
  {
    int size = m_size;
    // On an empty map compareTo is never reached, so a null key has to be rejected explicitly;
    // otherwise the compareTo call on the key throws.
    if(size == 0) Objects.requireNonNull(key);
    // Keys arriving in ascending order take this path, with no search and no shifting.
    return size == 0 || key.compareTo(m_entries[size - 1].getKey()) > 0
             ? insertEntry(size, key, value)    // key is greater than the last key, so just insert at the end
             : putInRange(0, m_size, key, value);   // do a binary search over the range [0, size) and insert if necessary
  } // put()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public V remove(Object key) 
  {
    int idx = lookup((K) key);
    
    V old = null;
    if(idx >= 0)
    {
      old = m_entries[idx].getValue();
      removeEntry(idx);
    }
    
    return old;
  } // remove()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() 
  {
    // A small array is kept and its slots are nulled. A larger one is replaced with a
    // default-sized array, so the map no longer holds the large one.
    if(m_entries.length <= DEFAULT_CAPACITY)
    {
      removeEntries(0, m_size);
    }
    else
    {
      // This branch bumps the count itself because it bypasses removeEntries.
      m_mapModCnt++;
      m_entries = newEntryArray(DEFAULT_CAPACITY);
      m_size = 0;
    } // else
  } // clear()


  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Entry<K, V>> entrySet()
  {
    // The same view instance is returned on every call.
    return m_entrySet;
  } // entrySet()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public V putIfAbsent(K key, V value)
  {
    int idx = lookup(key);
    
    if(idx >= 0)
    {
      Object old = m_entries[idx].getValue();
      // A key mapped to null is treated as absent, so its value is replaced and null is returned.
      if(old != null) return (V) old;
    }
    
    insertOrReplace(idx, key, value);
    return null;
  } // putIfAbsent()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean remove(Object key, Object value)
  {
    int idx = lookup((K) key);
    if(idx >= 0 && Objects.equals(m_entries[idx].getValue(), value))
    {
      removeEntry(idx);
      return true;
    } // if
    
    return false;
  } // remove()
  
 
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean replace(K key, V oldValue, V newValue)
  {
    int idx = lookup(key);
    
    if(idx >= 0)
    {
      SimpleEntry<K, V> e = m_entries[idx];
      
      if(Objects.equals(e.getValue(), oldValue))
      {
        e.setValue(newValue);
        return true;
      } // if
    } // if
    
    return false;
  } // replace()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public V replace(K key, V value)
  {
    int idx = lookup(key);
    return idx >= 0 ? m_entries[idx].setValue(value) : null;
  } // replace()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void forEach(BiConsumer<? super K, ? super V> action)
  {
    Objects.requireNonNull(action);
  
    SimpleEntry<K, V>[] entries = m_entries;
    int size = m_size;
    // The array and size are read once; the check after each call stops the loop as soon as the
    // action has modified the map.
    int modCnt = m_mapModCnt;
    
    for(int i = 0; i < size; i++)
    {
      SimpleEntry<K, V> e = entries[i];
      action.accept(e.getKey(), e.getValue());
      if(m_mapModCnt != modCnt) throw new ConcurrentModificationException();
    } // for()
  } // forEach()
  
  
  /**
   * {@inheritDoc}
   * 
   * @throws ConcurrentModificationException 
   *     if <tt>CME</tt> is supported by the map and the given <tt>action</tt> 
   *     attempts to modify the underlying map
   */
  @Override
  public void replaceAll(BiFunction<? super K, ? super V, ? extends V> action)
  {
    Objects.requireNonNull(action);
    
    int size = m_size;
    if(size != 0)
    {
      // Bumping once before the loop invalidates iterators opened earlier. The check after each
      // apply detects changes made by the action, and the value is only written when there were
      // none.
      int modCnt = ++m_mapModCnt;
      SimpleEntry<K, V>[] entries = m_entries;
      for(int i = 0; i < size; i++)
      {
        V newV;
        SimpleEntry<K, V> e = entries[i];
        newV = action.apply(e.getKey(), e.getValue());
        if(m_mapModCnt != modCnt) throw new ConcurrentModificationException();
        e.setValue(newV);
      } // for()
    } // if
  } // replaceAll()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction)
  {
    Objects.requireNonNull(mappingFunction);
    
    V v;
    int idx = lookup(key);
    
    v = idx >= 0 ? m_entries[idx].getValue() : null; 
    // A present key with a null value is also computed, and insertOrReplace overwrites its value
    // in place.
    if(v == null)
    {
      v = mappingFunction.apply(key);
      if(v != null) insertOrReplace(idx, key, v);
    } // if
    
    return v;
  } // computeIfAbsent()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction)
  {
    Objects.requireNonNull(remappingFunction);
    
    int i = lookup(key);
    if(i >= 0)
    {
      SimpleEntry<K, V> e = m_entries[i];
      Object v = e.getValue();
      if(v != null)
      {
        v = remappingFunction.apply(key, (V) v);
        if(v != null)
        {
          e.setValue((V) v);
          return (V) v;
        } // if
        else 
        {
          // A null result removes the mapping, and the method then returns null.
          removeEntry(i);
        } // else
      } // if
    } // if
    
    return null;
  } // computeIfPresent()
  
  
  /**
   * {@inheritDoc}
   * 
   * @throws ConcurrentModificationException 
   *     if <tt>CME</tt> is supported by the map and the given <tt>remappingFunction</tt> 
   *     attempts to modify the underlying map
   *     
   * @throws NullPointerException if the specified <tt>remappingFunction</tt> is <tt>null</tt>
   */
  @Override
  public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) 
  {
    Objects.requireNonNull(remappingFunction);
    
    int i = lookup(key);
    Object v = remappingFunction.apply(key, i >= 0 ? m_entries[i].getValue() : null);
    
    // A null result removes an existing mapping and never inserts one.
    if(v == null)
    {
      if(i >= 0)
      {
        removeEntry(i);
      } // if
    }
    else 
    {
      insertOrReplace(i,  key,  (V) v);
    } // else
    
    return (V) v;
  } // compute()
  
  
  /**
   * {@inheritDoc}
   * 
   * @throws ConcurrentModificationException 
   *     if <tt>CME</tt> is supported by the map and the given <tt>remappingFunction</tt> 
   *     attempts to modify the underlying map
   *     
   * @throws NullPointerException if the specified <tt>remappingFunction</tt> or <tt>value</tt> is <tt>null</tt>
   */
  @Override
  public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction)
  {
    Objects.requireNonNull(value);
    Objects.requireNonNull(remappingFunction);
    
    V newV;
    int i = lookup(key);
    Object oldV = i >= 0 ? m_entries[i].getValue() : null;
    
    newV = oldV == null ? value : remappingFunction.apply((V) oldV, value);
    
    if(newV == null)
    {
      removeEntry(i);
    } // if
    else
    {
      insertOrReplace(i,  key,  newV);
    } // else
    
    return newV;
  } // merge()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Comparator<? super K> comparator() 
  {
    // Null denotes natural ordering, which is how every key here is compared through Comparable.
    return null;
  } // comparator()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public SortedMap<K, V> subMap(K fromKey, K toKey) 
  {
    if(fromKey.compareTo(toKey) > 0) throw new IllegalArgumentException();
    
    return new SubMap(fromKey, toKey);
  } // subMap()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public SortedMap<K, V> headMap(K toKey) 
  {
    if(toKey == null) throw new NullPointerException();
    
    // A null bound leaves that side of the SubMap unbounded.
    return new SubMap(null, toKey);
  } // headMap()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public SortedMap<K, V> tailMap(K fromKey) 
  {
    if(fromKey == null) throw new NullPointerException();
    
    return new SubMap(fromKey, null);
  } // tailMap()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public K firstKey() 
      throws NoSuchElementException 
  {
    if(m_size == 0) throw new NoSuchElementException("map is empty");
    
    return m_entries[0].getKey();
  } // firstKey()
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public K lastKey() 
  {
    if(m_size == 0) throw new NoSuchElementException("map is empty");
    
    return m_entries[m_size - 1].getKey();
  } // lastKey()
	
	
	/*
	 * Private Methods and Classes
	 */
  
  
  
  /**
   * Binary search for the given key over the entries in the range [start, end).
   * 
   * @param start first index of the range, inclusive
   * @param end last index of the range, exclusive
   * @param key must be non-null
   * @return the index of the entry with the given key, or -1 if there is none
   */
  private int indexOf(int start, int end, Comparable<? super K> key)
  {
    // Unlike lookup, a miss yields -1 with no insertion position, and the search is confined to
    // [start, end).
    int l, r, m;
    
    Objects.requireNonNull(key);
    
    l = start;
    r = end;
    
    while(l != r)
    {
      m = (l + r) >>> 1;
      
      int cmp = key.compareTo(m_entries[m].getKey());
      
      if(cmp == 0)
      {
        return m;
      } // if
      
      if(cmp < 0)
      {
        r = m;
      }
      else 
      {
        l = m + 1;
      }  // else
    } // while;
  
    return -1;
  } // indexOf()


  /**
   * Returns the index of the first entry in [start, end) whose key is not less
   * than the given key, or <code>end</code> if there is no such entry.
   */
  private int firstGreaterThanOrEqual(int start, int end, K key) 
  {
    // Example with keys 10, 20, 30: key 20 gives 1, key 15 gives 1, and key 40 gives 3, the end of
    // the range.
    int l, r, m;
    
    l = start;
    r = end;
    
    while(l != r)
    {
      m = (l + r) >>> 1;
      
      int cmp = key.compareTo(m_entries[m].getKey());
      
      if(cmp == 0)
      {
        return m;
      } // if
      
      if(cmp < 0)
      {
        r = m;
      }
      else 
      {
        l = m + 1;
      } // else
    } // while()
    
    return r;
  } // firstGreaterThanOrEqual()


  /**
   * Inserts key "in-core" if it is not present; otherwise, replaces the associated value.
   * 
   * The <code>start</code> and <code>end</code> parameters specifies a range of 
   * entries to search. Using ranges allows for supporting most of the 
   * functionality of <code>SortedMap</code>. 
   * 
   * @param key must be non-null  
   * @param value may be null
   * @return the previous value if the key was present; otherwise null
   */
  private V putInRange(int start, int end, K key, V value) 
  {
    // A miss inserts at l, which lies between start and end inclusive. The caller must ensure the
    // key belongs there, since insertEntry only asserts the ordering against the neighbours.
    int l, r;
    
    l = start;
    r = end;
    
    while(l != r)
    {
      SimpleEntry<K, V> e;
      int m = (l + r) >>> 1;
      
      e = m_entries[m];
      
      int cmp = key.compareTo(e.getKey());
      
      if(cmp == 0)
      {
        return e.setValue(value);
      } // if
      
      if(cmp < 0)
      {
        r = m;
      }
      else 
      {
        l = m + 1;
      }  // else
    } // while;
    
    return insertEntry(l, key, value);
  } // putInRange()
  
  
  /**
   * Looks up the index of a map entry in-core.
   * 
   * <p>The index returned specifies the insertion position for a key that is not 
   * currently present in the array. If the index is non-negative then the key was
   * found and specifies the index of the entry. Otherwise, {@link #insertOrReplace} 
   * can be used with the return value and the key and value to be inserted
   * or replaced in-core.
   * 
   * @param key must be non-null
   * @return if the key is mapped, then returns the non-negative index of the entry; otherwise, returns a
   *     negative index, which is the one's complement of the query's insertion position
   */
  private int lookup(Comparable<? super K> key) 
  {
    // Example with keys 10, 20, 30: key 20 returns 1. Key 25 ends with m_l at 2 and returns ~2,
    // which is -3. Key 5 returns ~0, which is -1, so a miss is always negative, even for position
    // 0.
    int m;
    int m_l = 0;
    int m_r = m_size;
    
    Objects.requireNonNull(key);
    
    while(m_l != m_r)
    {
      m = (m_l + m_r) >>> 1;
      
      int cmp = key.compareTo(m_entries[m].getKey());
      
      if(cmp == 0) 
      {
        return m;
      } // if
      
      if(cmp < 0) 
      {
        m_r = m;
      }
      else 
      {
        m_l = m + 1;
      }  // else
    } // while
    
    // m_l == m_r
    
    return ~m_l;
  } // lookup()
  
  
  /**
   * Used in conjunction with {@link #lookup} to insert or replace a key-value mapping in-core
   * 
   * @param i is the result of {@link #lookup}: the index of an existing entry, or the
   *     one's complement of the insertion position
   * @param key must be non-null
   * @param value may be null
   */
  private void insertOrReplace(int i, K key, V value)
  {
    // A negative i is the complemented insertion position; for example, -3 inserts at index 2.
    if(i < 0)
    {
      insertEntry(~i,  key,  value);
    } // if
    else
    {
      assert i < m_size;
      assert key.compareTo(m_entries[i].getKey()) == 0;
      m_entries[i].setValue(value);
    } // else
  } // insertOrReplace()
  
  
  /**
   * Inserts a new map entry at the given index in-core.
   * 
   * @param pos must be in the range 0 inclusive and m_size inclusive
   * @param key must be non-null and satisfy the ordering properties of the keys
   * @param value may be null
   * @return always null
   */
  private V insertEntry(int pos, K key, V value)
  {
    V old;
    SimpleEntry<K, V>[] entries;
    
    entries = m_entries;
    
    assert pos <= m_size; // pos == m_size for appending
    assert pos == 0 || key.compareTo(entries[pos - 1].getKey()) > 0;  
    assert pos == m_size || key.compareTo(entries[pos].getKey()) < 0;
  
    // Every insertion bumps the count, which invalidates open iterators and makes sub-map views
    // recompute their indices.
    m_mapModCnt++;
    if(entries.length == m_size)
    {
      // A full array doubles, e.g. length 10 becomes 20.
      entries = m_entries = Arrays.copyOf(entries, m_size << 1);
    } // if
    
    // Create the new key-value mapping
    SimpleEntry<K, V> e = new SimpleEntry<>(key, value);
    old = null;
    
    // Displace all entries past pos to the right...
    for(int i = m_size++; i > pos; i--)
    {
      // Copying from the right end leftward reads each slot before it is overwritten; the loop
      // header also increments m_size.
      entries[i] = entries[i - 1];
    } // for()
    
    // ...and insert the new entry
    entries[pos] = e;
    
    return old;
  } // insertEntry()
  
  
  private void removeEntry(int pos) 
  {
    assert pos >= 0 && pos < m_size;
    
    m_mapModCnt++;
    
    int last = --m_size;
    
    int right = last - pos;
    if(right != 0)
    {
      System.arraycopy(m_entries, pos + 1, m_entries, pos, right);
    } // if
    
    // Nulling the vacated slot keeps the array from holding the removed entry beyond m_size.
    m_entries[last] = null;
  } // removeEntry()
  
  
  private void removeEntries(int from, int to) 
  {
    assert from >= 0 && to <= m_size && from <= to;
    
    m_mapModCnt++;
    
    int len = to - from;
    int size = m_size;
    int newSize = size - len;
    // Example: with size 6, removing [1, 3) moves the 3 entries starting at index 3 down to index
    // 1, then nulls slots 4 and 5.
    System.arraycopy(m_entries, from + len, m_entries, from, newSize - from);

    Arrays.fill(m_entries, newSize, size, null);
    m_size = newSize;
  } // removeEntries()
  
  
  @SuppressWarnings("unchecked")
	private static <K, V> SimpleEntry<K, V>[] newEntryArray(int cap) 
	{
		// Generic arrays cannot be created directly, so the array is typed by the raw SimpleEntry
		// class and cast; the cast is unchecked.
		return (SimpleEntry<K, V>[]) Util.gNewReferenceArrayInstance(SimpleEntry.class, cap);
	} // newEntryArray()
  

	private final class SetIterator implements Iterator<Entry<K, V>>
	{
    /**
     * Represents the index of the next entry to return; the high bit is set once
     * next() has returned an entry that remove() may delete
     */
		private int /* pos | 10000000 00000000 00000000 00000000*/ m_next;
		
		/** The end of the iterated range, exclusive */
		private int m_to;
		
		/** The map's modification count this iterator is in sync with */
		private int m_iterModCnt;
	
		
		SetIterator()
		{
			m_next = 0; // pos = 0
			m_to = m_size;
			m_iterModCnt = m_mapModCnt;
		} // construct()
		
		
		SetIterator(int start, int end)
		{
			m_next = start; 
			m_to = end;
			m_iterModCnt = m_mapModCnt;
		} // construct()
		

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext() 
		{
			if(m_iterModCnt != m_mapModCnt) throw new ConcurrentModificationException();
			// The mask drops the removable bit before comparing with the exclusive end.
			return (m_next & 0x7fffffff) < m_to;
		} // hasNext()


		/**
		 * {@inheritDoc}
		 */
		@Override
		public SimpleEntry<K, V> next() 
		{
			if(m_iterModCnt != m_mapModCnt) throw new ConcurrentModificationException();
			
			SimpleEntry<K, V> e;
			int pos = m_next & 0x7fffffff;
			
			if(pos >= m_to) throw new NoSuchElementException();
			
			e = m_entries[pos];
			
			// Setting the high bit makes m_next negative, which is what remove() tests. For
			// example, after returning index 2, m_next holds 3 | 0x80000000.
			m_next = (pos + 1) | 0x80000000;	// pos + 1 and set the "removable" bit 
			
			return e;
		} // next()
	
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove() 
		{
			if(m_iterModCnt != m_mapModCnt) throw new ConcurrentModificationException();
			// A non-negative m_next means next() has not been called since construction or since
			// the last remove(), so there is no entry to delete.
			if(m_next >= 0) throw new IllegalStateException();
			
			// m_next = pos + 1, so pos = m_next - 1
			int pos = (m_next & 0x7fffffff) - 1;
			
			removeEntry(pos);
			
			// The entries after pos shifted left by one, so the next entry now sits at pos.
			// Clearing the high bit also blocks a second remove(), and the exclusive end shrinks
			// with the map. Example: over the range [0, 3), a remove after the first next() leaves
			// m_next at 0 and m_to at 2.
			m_next = pos;   // we removed the current element, so we want to reposition at the next one.
			m_to--;
			
			// Only this iterator resyncs; other iterators still see the new count and throw, and
			// sub-map views recompute their indices.
			m_iterModCnt = m_mapModCnt;	// synchronized
		} // remove()
	} // class SetIterator


	private final class SetView extends AbstractSet<Entry<K, V>>
	{

		@Override
		public int size() 
		{
			return SortedArrayMap.this.m_size;
		} // size()

		
		@SuppressWarnings("unchecked")
		@Override
		public boolean contains(Object o) 
		{
			Entry<K, V> e = (Entry<K, V>) o;
			Comparable<K> key = (Comparable<K>) e.getKey();
			
			int idx = SortedArrayMap.this.indexOf(0, m_size, key);
			// Both key and value must match; Objects.equals lets a null value match a null value.
			return idx != -1 && Objects.equals(e.getValue(), SortedArrayMap.this.m_entries[idx].getValue());
		} // contains()


		@Override
		public SetIterator iterator() 
		{
			return new SetIterator();
		} // iterator()
		
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean remove(Object o) 
		{
			Entry<K, V> e = (Entry<K, V>) o;
			Comparable<K> key = (Comparable<K>) e.getKey();
			
			int idx = SortedArrayMap.this.indexOf(0, m_size, key);
			// does key exist and is the associated value in sync too?
			if(idx != -1 && Objects.equals(e.getValue(), SortedArrayMap.this.m_entries[idx].getValue()))
			{
				SortedArrayMap.this.removeEntry(idx);
				return true;
			}
			
			return false;
		} // remove()		
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void clear() 
		{
			SortedArrayMap.this.clear();
		} // clear()	
	} // class SetView


	/**
	 * A view of the key range [fromKey, toKey) of the enclosing map.
	 */
	private final class SubMap extends AbstractMap<K, V> implements SortedMap<K, V>
	{
		
		private final K m_fromKey;
		private final K m_toKey;
		private final SubSetView m_entrySet = new SubSetView();
		
		private int m_modCnt;
		private int m_fromIdx;
		private int m_toIdx;
		
		
		/**
		 * 
		 * @param fromKey may be null only if toKey is non-null
		 * @param toKey may be null only if fromKey is non-null
		 */
		SubMap(K fromKey, K toKey)
		{
			assert fromKey != null || toKey != null; 
			m_fromKey = fromKey;
			m_toKey = toKey;
			// Offsetting by one guarantees a mismatch, so the first update() always computes the
			// index range; nothing is searched until the view is used.
			m_modCnt = m_mapModCnt - 1;	// the first invocation of update() should synchronize indices
		} // construct()


		/**
     * {@inheritDoc}
     */
		@SuppressWarnings("unchecked")
		@Override
		public boolean containsKey(Object key) 
		{
			Comparable<K> k = (Comparable<K>) key;
			update();
			return indexOf(m_fromIdx, m_toIdx, k) != -1; 
		} // containsKey()


    /**
     * {@inheritDoc}
     */
		@SuppressWarnings("unchecked")
		@Override
		public V get(Object key) 
		{
			Comparable<K> k = (Comparable<K>) key;
			update();
			int i = indexOf(m_fromIdx, m_toIdx, k);
			return i != -1 ? m_entries[i].getValue() : null; 
		} // get()


		/**
		 * {@inheritDoc}
		 */
		@Override
		public V put(K key, V value) 
		{
			if((m_fromKey != null && key.compareTo(m_fromKey) < 0) || 
			   (m_toKey != null && key.compareTo(m_toKey) >= 0))
			{
				throw new IllegalArgumentException("key out of range");
			} // if
			// The range check is done before update(), and a miss inserts between m_fromIdx and
			// m_toIdx. The insertion bumps the map's count, so the next update() recomputes the
			// indices.
			update();
			return putInRange(m_fromIdx, m_toIdx, key, value);
		} // put()


		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public V remove(Object key) 
		{
		  V old;
			Comparable<K> k = (Comparable<K>) key;
			update();
			int i = indexOf(m_fromIdx, m_toIdx, k);
			
			if(i != -1)
			{
			  old = m_entries[i].getValue();
			  removeEntry(i);
			} // if
			else 
			{
			  old = null;
			} // else
			
			return old;
		} // remove()


		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<Entry<K, V>> entrySet() 
		{
			return m_entrySet;
		} // entrySet()


		/**
		 * {@inheritDoc}
		 */
		@Override
		public Comparator<? super K> comparator() 
		{
			return SortedArrayMap.this.comparator();
		} // comparator()


		/**
		 * {@inheritDoc}
		 */
		@Override
		public SortedMap<K, V> subMap(K fromKey, K toKey) 
		{
			if(fromKey == null || toKey == null) throw new NullPointerException();
			
			// The new bounds must lie inside this view's bounds, and fromKey must not exceed
			// toKey.
			if(fromKey.compareTo(toKey) > 0 ||
			   (m_fromKey != null && m_fromKey.compareTo(fromKey) > 0) ||
			   (m_toKey != null && toKey.compareTo(m_toKey) > 0))
			{
				throw new IllegalArgumentException();
			} // if
			
			return new SubMap(fromKey, toKey);
		} // subMap()


    /**
     * {@inheritDoc}
     */
		@Override
		public SortedMap<K, V> headMap(K toKey) 
		{
			if(toKey == null) throw new NullPointerException();
			
			if((m_fromKey != null && m_fromKey.compareTo(toKey) > 0) ||
			   (m_toKey != null && toKey.compareTo(m_toKey) > 0))
			{
				throw new IllegalArgumentException();
			} // if
			
			return new SubMap(m_fromKey, toKey);
		} // headMap()


    /**
     * {@inheritDoc}
     */
		@Override
		public SortedMap<K, V> tailMap(K fromKey) 
		{
			if(fromKey == null) throw new NullPointerException();
			
			if((m_fromKey != null && m_fromKey.compareTo(fromKey) > 0) ||
			   (m_toKey != null && fromKey.compareTo(m_toKey) > 0))
			{
				throw new IllegalArgumentException();
			} // if
			
			return new SubMap(fromKey, m_toKey);
		} // tailMap()


    /**
     * {@inheritDoc}
     */
		@Override
		public K firstKey() 
		{
			update();
			if(m_fromIdx == m_toIdx) throw new NoSuchElementException("sub-map is empty");
			return m_entries[m_fromIdx].getKey();
		} // firstKey()


    /**
     * {@inheritDoc}
     */
		@Override
		public K lastKey() 
		{
			update();
			if(m_fromIdx == m_toIdx) throw new NoSuchElementException("sub-map is empty");
			return m_entries[m_toIdx - 1].getKey();
		} // lastKey()
		
		
		/**
		 * Recomputes the index range of this view if the map was modified since
		 * the last call.
		 */
		private void update()
		{
			if(m_modCnt != m_mapModCnt)
			{
				int size = m_size;
				
				// Both bounds are first-not-less positions, so fromKey is inclusive and toKey
				// exclusive. Example with keys 10, 20, 30, 40 and range [15, 30): m_fromIdx is 1
				// and m_toIdx is 2, covering only 20.
				m_fromIdx = m_fromKey != null ? SortedArrayMap.this.firstGreaterThanOrEqual(0, size, m_fromKey) : 0;
				// The search for toKey starts at m_fromIdx, since its result cannot lie before it
				// when toKey is not below fromKey.
				m_toIdx = m_toKey != null ? 
				    SortedArrayMap.this.firstGreaterThanOrEqual(m_fromIdx, size, m_toKey) :
				    size;

				
				m_modCnt = m_mapModCnt;
			} // if
		} // update()


		private final class SubSetView extends AbstractSet<Entry<K, V>>
		{

			@Override
			public int size() 
			{
				update();
				return m_toIdx - m_fromIdx;
			} // size()


			@SuppressWarnings("unchecked")
			@Override
			public boolean contains(Object o) 
			{
				Entry<K, V> e = (Entry<K, V>) o;
				Comparable<K> key = (Comparable<K>) e.getKey();
				
				update();
				
				int idx = SortedArrayMap.this.indexOf(m_fromIdx, m_toIdx, key);
				return idx != -1 && Objects.equals(e.getValue(), SortedArrayMap.this.m_entries[idx].getValue());
			} // contains()

			
			@Override
			public Iterator<Entry<K, V>> iterator() 
			{
				update();
				return new SetIterator(m_fromIdx, m_toIdx);
			} // iterator()

			
			/**
			 * {@inheritDoc}
			 */
			@SuppressWarnings("unchecked")
			@Override
			public boolean remove(Object o) 
			{
				Entry<K, V> e = (Entry<K, V>) o;
				Comparable<K> key = (Comparable<K>) e.getKey();
				
				update();
				
				int idx = SortedArrayMap.this.indexOf(m_fromIdx, m_toIdx, key);
	      // does key exist and is the associated value in sync too?				
				if(idx != -1 && Objects.equals(e.getValue(), SortedArrayMap.this.m_entries[idx].getValue()))
				{
					SortedArrayMap.this.removeEntry(idx);
					return true;
				}
				
				return false;
			} // remove()		
			
			
			/**
       * {@inheritDoc}
       */
			@Override
			public void clear() 
			{
				update();
				// Only the view's index range is removed; entries outside it stay.
				SortedArrayMap.this.removeEntries(m_fromIdx, m_toIdx);
			} // clear()	
		} // class SubSetView
	} // class SubMap

	
	/*
	 * Private Fields
	 */
	
	private static final int DEFAULT_CAPACITY = 10;
	
	/** 
	 * The array in which the map entries are stored, sorted by key. Only the
	 * first m_size slots are in use.
	 */
	private AbstractMap.SimpleEntry<K, V>[] m_entries;
	
  /**
   * The number of key-value mappings contained in the map.
   */
	private int m_size;
		
  /**
   * Modifications to map will be reflected in this variable. It allows
   * for the implementation of "CME in the face of concurrent modifications"
   * to iterators over the sorted array map.
   */
	private int m_mapModCnt;
	
	/** 
	 * The <tt>Set</tt> view of the map.
	 * 
   * Used to avoid allocating new view instances every time {@link #entrySet()}
   * is invoked.
	 */
	private final SetView m_entrySet = new SetView();
} // class SortedArrayMap
