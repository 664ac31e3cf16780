/*
 * Keeps a one-to-one mapping between non-null keys and non-null values as a pair of HashMaps. One
 * lives here (key to value) and one in the inverse object (value to key), so a lookup in either
 * direction is a single hash probe. Every mutating path updates both maps, including removals
 * through the key, value and entry views and their iterators. That keeps each pair present in both
 * maps and the two sizes equal, which the asserts check after each change. The public constructor
 * creates both objects together, and each reaches directly into the other's m_map.
 */
package egr.generic;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class HashBiMap <K,V> implements BiMap<K,V>
{
    // the inverse map shares its state with this map
    private final HashBiMap<V,K> m_inverse;
    /**
     * Forward direction, key to value; the inverse holds the same pairs reversed in its own m_map.
     */
    private final HashMap<K,V> m_map = new HashMap<>();

    
    /**
     * Builds the mirror through the private constructor and hands it this object, so the two point
     * at each other and inverse().inverse() is this map.
     */
    public HashBiMap()
    {
        m_inverse = new HashBiMap<>(this);
    }
    
    /**
     * Only the public constructor calls this; it creates no further inverse, which would recurse
     * without end.
     */
    private HashBiMap(HashBiMap<V,K> inverse)
    {
        m_inverse = inverse;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Delegates to the forward HashMap, so this compares equal to any Map holding the same
        // key-value pairs, and hashCode below stays consistent with it.
        return m_map.equals(obj);
    }
    
    @Override
    public int hashCode()
    {
        return m_map.hashCode();
    }

    
    //<editor-fold defaultstate="collapsed" desc="View operations">
    
    @Override
    public int size()
    {
        return m_map.size();
    }

    @Override
    public boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return m_map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        // Values are the inverse's keys, so this is a hash lookup rather than a scan of the
        // values.
        return m_inverse.m_map.containsKey(value);
    }

    @Override
    public V get(Object key)
    {
        return m_map.get(key);
    }

    @Override
    public V getOrDefault(Object key, V defaultValue)
    {
        return m_map.getOrDefault(key, defaultValue);
    }

    @Override
    public void forEach(BiConsumer<? super K,? super V> action)
    {
        m_map.forEach(action);
    }
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Modification operations">
    
    @Override
    public V put(K key, V value) throws IllegalArgumentException
    {
        // Nulls are rejected so that a null returned by putIfAbsent, put or remove on either map
        // can only mean there was no previous mapping.
        if (key == null)
            throw new NullArgumentException("key");
        if (value == null)
            throw new NullArgumentException("value");
        
        // Claims the value in the inverse first. If another key already holds it, the call throws
        // before anything changes; if this same key holds it, the pair is already present and its
        // current value is returned. Example: with a→1, put(b, 1) throws and put(a, 1) returns 1.
        K oldKey = m_inverse.m_map.putIfAbsent(value, key);
        if (oldKey != null)
        {
            if (!oldKey.equals(key))
                throw new IllegalArgumentException("value already contained in map");

            return m_map.get(oldKey);
        }
        // The value was free and is now bound to key; if key had an old value, that value's
        // reverse entry is dropped. Example: with a→1, put(a, 2) leaves a→2 forward and 2→a in the
        // inverse, and returns 1.
        V old = m_map.put(key, value);
        if (old != null)
            m_inverse.m_map.remove(old);
        assert m_map.size() == m_inverse.m_map.size();
        return old;
    }
    
    @Override
    public V putIfAbsent(K key, V value) 
    {
        if (key == null)
            throw new NullArgumentException("key");
        if (value == null)
            throw new NullArgumentException("value");
        
        // The size before the call tells whether computeIfAbsent added the key, since in that case
        // it returns the new value rather than null.
        int size = m_map.size();
        V old = m_map.computeIfAbsent(key, k -> 
        {
            // Runs only when key is absent, so the claim fails only if some other key holds value.
            // The exception propagates out of computeIfAbsent and leaves the forward map without
            // the key.
            K existing = m_inverse.m_map.putIfAbsent(value, key);
            if (existing != null)
            {
                assert !existing.equals(key);
                throw new IllegalArgumentException("value already contained in map");
            }
            return value;
        });
        assert m_map.size() == m_inverse.m_map.size();
        
        // Returns the existing value when the key was already there (size unchanged), otherwise
        // null as Map.putIfAbsent requires.
        return size == m_map.size() ? old : null;
    }
    
    @Override
    public V forcePut(K key, V value) 
    {
        if (key == null)
            throw new NullArgumentException("key");
        if (value == null)
            throw new NullArgumentException("value");
        
        // Unlike put, a value bound to another key is taken over and that other key is removed.
        // Example: with a→1 and b→2, forcePut(a, 2) drops 1 from the inverse, rebinds 2→a there
        // and removes b, leaving only a→2.
        V old = m_map.putIfAbsent(key, value);
        if (old != null)
        {
            // The same pair is already present, so nothing changes.
            if (old.equals(value))
                return old;

            m_map.put(key, value);
            m_inverse.m_map.remove(old);
        }
        // The value now points at key either way. oldKey is the other key that held this value
        // before, and removing its forward entry keeps the pairs one-to-one.
        K oldKey = m_inverse.m_map.put(value, key);
        if (oldKey != null)
            m_map.remove(oldKey);
        assert m_map.size() == m_inverse.m_map.size();
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) throws IllegalArgumentException
    {
        // Goes through put one entry at a time, so a conflicting value throws partway and the
        // entries added before it stay.
        for (Entry<? extends K,? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }
    
    @Override
    public void clear()
    {
        m_map.clear();
        m_inverse.m_map.clear();
    }

    @Override
    public V remove(Object key)
    {
        // A non-null returned value locates the reverse entry to drop; a missing key returns null
        // and changes nothing.
        V value = m_map.remove(key);
        if (value != null)
        {
            Object k = m_inverse.m_map.remove(value);
            assert key.equals(k);
        }
        assert m_map.size() == m_inverse.m_map.size();
        return value;
    }
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Key+Value Set operations">

    @Override
    public Set<K> keySet()
    {
        // Returns a fresh view on each call, backed by the live map.
        return new KeySet();
    }
    
    @Override
    public Set<V> values()
    {
        // Values are the inverse's keys, so removing through this view removes whole pairs via the
        // inverse's remove.
        return m_inverse.keySet();
    }

    @Override
    public Set<Entry<K,V>> entrySet()
    {
        // Also a live view; its iterator hands out entries whose setValue updates both maps.
        return new EntrySet();
    }

    //</editor-fold>

    @Override
    public BiMap<V,K> inverse()
    {
        // Returns the same object on every call, and changes made through it show here and the
        // other way round.
        return m_inverse;
    }

    /**
     * Live key view whose removals go through the bimap so the inverse stays in step. Adding is
     * unsupported because a key alone carries no value.
     */
    private final class KeySet implements Set<K>
    {
        /**
         * Cached keySet of the forward map, fetched lazily by getSet.
         */
        private Set<K> m_set;
        
        public KeySet() { }

        @Override
        public boolean equals(Object obj)
        {
            return getSet().equals(obj);
        }
        
        @Override
        public int hashCode()
        {
            return getSet().hashCode();
        }

        @Override
        public int size()
        {
            return m_map.size();
        }

        @Override
        public boolean isEmpty()
        {
            return m_map.isEmpty();
        }

        @Override
        public boolean contains(Object o)
        {
            return m_map.containsKey(o);
        }

        @Override
        public Iterator<K> iterator()
        {
            return new KeySetIterator(getSet().iterator());
        }

        @Override
        public Object[] toArray()
        {
            return getSet().toArray();
        }

        @Override
        public <T> T[] toArray(T[] a)
        {
            return getSet().toArray(a);
        }

        @Override
        public boolean add(K e)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o)
        {
            // Removing a key drops its pair from both maps. The result is true exactly when a
            // mapping existed, because values are never null.
            return HashBiMap.this.remove(o) != null;
        }

        @Override
        public boolean containsAll(Collection<?> c)
        {
            return getSet().containsAll(c);
        }

        @Override
        public boolean addAll(Collection<? extends K> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c)
        {
            boolean mod = false;
            // Removes through this view's iterator so each removal also clears the reverse entry;
            // removing straight from the backing key set would leave the inverse out of step.
            for (Iterator<K> iter = iterator(); iter.hasNext();)
            {
                K key = iter.next();
                if (!c.contains(key))
                {
                    iter.remove();
                    mod = true;
                }
            }
            return mod;
        }

        @Override
        public boolean removeAll(Collection<?> c)
        {
            boolean mod = false;
            // Each element goes through remove, so absent elements are skipped and mod ends true
            // if any pair was removed.
            for (Object obj : c)
                mod |= remove(obj);
            return mod;
        }

        @Override
        public void clear()
        {
            HashBiMap.this.clear();
        }
        
        private Set<K> getSet()
        {
            Set<K> set = m_set;
            if (set == null)
            {
                set = m_map.keySet();
                m_set = set;
            }
            return set;
        }
    }
    
    /**
     * Wraps the backing key iterator only to add remove, which must also clear the reverse entry.
     */
    private final class KeySetIterator implements Iterator<K>
    {
        private final Iterator<K> m_iter;
        /**
         * Last key returned by next; it is null until next is first called, which is how remove
         * detects a call made too early.
         */
        private K m_last;
        
        KeySetIterator(Iterator<K> iter)
        {
            m_iter = iter;
        }

        @Override
        public boolean hasNext()
        {
            return m_iter.hasNext();
        }

        @Override
        public K next()
        {
            K key = m_iter.next();
            m_last = key;
            return key;
        }

        @Override
        public void remove()
        {
            K key = m_last;
            if (key == null)
                throw new IllegalStateException();
            
            // The value is fetched before the backing remove, because afterwards the key no longer
            // leads to the value whose reverse entry must go.
            V value = m_map.get(key);
            assert value != null;

            m_iter.remove();
            m_inverse.m_map.remove(value);

            assert m_map.size() == m_inverse.m_map.size();
        }
    }
    

    /**
     * Live entry view; like KeySet, its removals go through both maps and adds are unsupported.
     */
    private final class EntrySet implements Set<Entry<K,V>>
    {
        private Set<Entry<K,V>> m_set;
        
        public EntrySet() { }

        @Override
        public int size()
        {
            return m_map.size();
        }

        @Override
        public boolean isEmpty()
        {
            return m_map.isEmpty();
        }

        @Override
        public boolean contains(Object o)
        {
            return getSet().contains(o);
        }

        @Override
        public Iterator<Entry<K,V>> iterator()
        {
            return new EntrySetIterator(getSet().iterator());
        }

        @Override
        public Object[] toArray()
        {
            return getSet().toArray();
        }

        @Override
        public <T> T[] toArray(T[] a)
        {
            return getSet().toArray(a);
        }

        @Override
        public boolean add(Entry<K,V> e)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o)
        {
            // Removes only when the key currently maps to an equal value; a mismatched or absent
            // pair returns false. Example: with a→1, remove of entry a=2 returns false and leaves
            // a→1.
            if (!(o instanceof Entry))
                return false;
            
            Entry<?,?> e = (Entry<?,?>)o;
            V value = m_map.get(e.getKey());
            if (value == null || !value.equals(e.getValue()))
                return false;

            // The reverse entry gives back the key, and removing that key from the forward map
            // drops the pair from both sides.
            Object k = m_inverse.m_map.remove(value);
            V v = m_map.remove(k);
            assert k != null && v == value;

            assert m_map.size() == m_inverse.m_map.size();
            return true;
        }

        @Override
        public boolean containsAll(Collection<?> c)
        {
            return getSet().containsAll(c);
        }

        @Override
        public boolean addAll(Collection<? extends Entry<K,V>> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c)
        {
            boolean mod = false;
            for (Iterator<Entry<K,V>> iter = iterator(); iter.hasNext();)
            {
                Entry<K,V> entry = iter.next();
                // Entries are compared as whole key-value pairs, so an entry is kept only when c
                // holds the same key with an equal value.
                if (!c.contains(entry))
                {
                    iter.remove();
                    mod = true;
                }
            }
            return mod;
        }

        @Override
        public boolean removeAll(Collection<?> c)
        {
            boolean mod = false;
            for (Object obj : c)
                mod |= remove(obj);
            return mod;
        }

        @Override
        public void clear()
        {
            HashBiMap.this.clear();
        }
        
        private Set<Entry<K,V>> getSet()
        {
            Set<Entry<K,V>> set = m_set;
            if (set == null)
            {
                set = m_map.entrySet();
                m_set = set;
            }
            return set;
        }
    }
    
    /**
     * Wraps the backing entry iterator to keep the inverse in step on remove and on setValue.
     */
    private final class EntrySetIterator implements Iterator<Entry<K,V>>
    {
        private final Iterator<Entry<K,V>> m_iter;
        private Entry<K,V> m_last;
        
        EntrySetIterator(Iterator<Entry<K,V>> iter)
        {
            m_iter = iter;
        }

        @Override
        public boolean hasNext()
        {
            return m_iter.hasNext();
        }

        @Override
        public Entry<K,V> next()
        {
            Entry<K,V> entry = m_iter.next();
            m_last = entry;
            // setValue goes through put, so the inverse map follows and a value bound to another
            // key throws before either map changes.
            return new AbstractMap.SimpleEntry<>(entry)
            {
                @Override
                public V setValue(V value)
                {
                    put(getKey(), value);
                    return super.setValue(value);
                }
            };
        }

        @Override
        public void remove()
        {
            Entry<K,V> last = m_last;
            if (last == null)
                throw new IllegalStateException();
            
            // The value comes from the backing entry returned by next and is read before the
            // backing remove invalidates it.
            m_inverse.m_map.remove(last.getValue());
            m_iter.remove();
            
            assert m_map.size() == m_inverse.m_map.size();
        }
    }
}
