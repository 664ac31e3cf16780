/*
 * Stores entries in a ConcurrentHashMap whose keys are wrapper objects that hash by
 * System.identityHashCode and compare the wrapped objects with ==, so two distinct but equal keys
 * stay separate entries. Stored keys are wrapped in a StrongKey, or in a WeakKey registered with
 * the shared CleanableReferenceQueue when keys are held weakly. Lookups and removals wrap the
 * argument in a short-lived LookupKey instead. Each method that stores a new wrapper fences the
 * caller's key until the backing call returns, and views and bulk operations unwrap keys through
 * getReferent, skipping wrappers whose referent is gone.
 */
package egr.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * A thread-safe {@link Map} comparing keys by identity rather than by
 * {@link Object#equals(Object) equals}. Keys are held either strongly or
 * weakly; weakly held keys are removed from the map once they have been
 * garbage collected. Null keys and values are not supported.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public final class ConcurrentIdentityHashMap<K,V> extends AbstractMap<K,V> {

	/**
	 * Shared contract of the three wrappers: hashCode is the identity hash of the wrapped object,
	 * and equals holds when another Key wraps the same object, which is how a LookupKey finds a
	 * stored StrongKey or WeakKey. getObject serves equality, while getReferent yields the typed
	 * key for views and callbacks.
	 */
	private interface Key<K> {

		boolean equals(Object obj);

		int hashCode();

		Object getObject();

		K getReferent();
	}

	/**
	 * Wraps a caller's argument for one query or removal and is never stored in the map, so
	 * getReferent, which is only reached when iterating stored keys, throws.
	 */
	private static final class LookupKey<K> implements Key<K> {

		private final Object m_object;
		private final int    m_hashCode;

		LookupKey(Object obj) {
			assert obj != null;
			m_object = obj;
			m_hashCode = System.identityHashCode(m_object);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key<?> oKey && m_object == oKey.getObject();
		}

		@Override
		public int hashCode() {
			return m_hashCode;
		}

		@Override
		public Object getObject() {
			return m_object;
		}

		@Override
		public K getReferent() {
			throw new AssertionError();
		}
	}

	/**
	 * The identity hash is captured at construction because the referent may be cleared later, and
	 * the wrapper must keep the hash it was filed under in the backing map.
	 */
	private static final class WeakKey<K> extends WeakReference<K> implements Key<K>, CleanableRef {

		private final ConcurrentHashMap<Key<K>,?> m_map;
		private final int                         m_hashCode;

		WeakKey(ConcurrentIdentityHashMap<K,?> baseMap, K key) {
			super(key, baseMap.m_refQueue);
			m_map = baseMap.m_map;
			m_hashCode = System.identityHashCode(key);
		}

		@Override
		public boolean equals(Object other) {
			Object tmp = get();
			// While the referent is alive, equality is identity of the wrapped objects. Once the
			// referent is cleared, the wrapper equals only itself, so it can no longer match any
			// lookup and can still be removed by cleanup.
			return tmp != null && other instanceof Key<?> oKey ? tmp == oKey.getObject() : this == other;
		}

		@Override
		public int hashCode() {
			return m_hashCode;
		}

		@Override
		public Object getObject() {
			return get();
		}

		@Override
		public K getReferent() {
			return get();
		}

		/**
		 * Remove the wrapped key from the host map.
		 */
		@Override
		public void cleanup() {
			// After the referent is cleared, remove(this) still finds this wrapper through the
			// cached hash and the this == other branch of equals.
			m_map.remove(this);
		}
	}

	/**
	 * Holds the key strongly and is used by every storing method when the map was created without
	 * weak keys.
	 */
	private static final class StrongKey<K> implements Key<K> {

		private final K   m_object;
		private final int m_hashCode;

		StrongKey(K obj) {
			assert obj != null;
			m_object = obj;
			m_hashCode = System.identityHashCode(m_object);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key<?> oKey && m_object == oKey.getObject();
		}

		@Override
		public int hashCode() {
			return m_hashCode;
		}

		@Override
		public Object getObject() {
			return getReferent();
		}

		@Override
		public K getReferent() {
			return m_object;
		}
	}

	/**
	 * m_useWeakKeys decides which wrapper every storing method builds; m_refQueue is read only by
	 * the WeakKey constructor.
	 */
	private final boolean                   m_useWeakKeys;
	private final ConcurrentHashMap<Key<K>,V> m_map;
	private final CleanableReferenceQueue   m_refQueue;

	/**
	 * Create new {@code ConcurrentIdentityHashMap} using a {@link StrongKey}
	 * for storing keys internally.
	 */
	public ConcurrentIdentityHashMap() {
		this(false);
	}

	/**
	 * Create new {@code ConcurrentIdentityHashMap} using a {@link WeakKey}
	 * or {@link StrongKey}, depending on the value of the passed parameter,
	 * for storing keys internally.
	 * 
	 * @param useWeakKeys Hold keys weakly instead of strongly.
	 */
	public ConcurrentIdentityHashMap(boolean useWeakKeys) {
		m_useWeakKeys = useWeakKeys;

		m_map = new ConcurrentHashMap<>();
		// Strong-key maps never build a WeakKey, so the null queue is never read.
		m_refQueue = useWeakKeys ? CleanableReferenceQueue.getInstance() : null;
	}

	@Override
	public int size() {
		return m_map.size();
	}

	@Override
	public boolean isEmpty() {
		return m_map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// A null key returns false before reaching LookupKey, whose constructor asserts a non-null
		// object.
		return key != null && m_map.containsKey(new LookupKey<>(key));
	}

	@Override
	public boolean containsValue(Object value) {
		// A null value returns false instead of reaching ConcurrentHashMap, which rejects null
		// arguments.
		return value != null && m_map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return key == null ? null : m_map.get(new LookupKey<>(key));
	}

	@Override
	public V put(K key, V value) {
		if (key == null)
			throw new NullArgumentException("key");

		if (value == null)
			throw new NullArgumentException("value");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		V old = m_map.put(rKey, value);
		// Keeps the key strongly reachable until the put has returned, so a weak referent cannot
		// be collected, and its WeakKey cleared, before the wrapper is in the map.
		Reference.reachabilityFence(key);
		return old;
	}

	@Override
	public V remove(Object key) {
		return key == null ? null : m_map.remove(new LookupKey<>(key));
	}

	@Override
	public void putAll(Map<? extends K,? extends V> map) {
		// Each entry goes through put, so it gets the same null checks and key wrapping; if a
		// later entry throws, the earlier ones stay stored.
		for (Entry<? extends K,? extends V> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public void clear() {
		m_map.clear();
	}

	@Override
	public Set<K> keySet() {
		return new AbstractSet<>() {

			@Override
			public Iterator<K> iterator() {

				return new Iterator<>() {

					// Field initializers run in order, so m_iter exists before the m_next
					// initializer calls fetchNext. The iterator stays one key ahead, so hasNext
					// answers without consuming, and the held referent cannot be collected before
					// next returns it.
					private final Iterator<Key<K>> m_iter = m_map.keySet().iterator();
					private K                      m_next = fetchNext();
					private K                      m_last;

					@Override
					public boolean hasNext() {
						// Null marks the end, which cannot be mistaken for a key because null keys
						// are rejected.
						return m_next != null;
					}

					@Override
					public K next() {
						K next = m_next;

						if (next == null)
							throw new NoSuchElementException();

						m_last = next;
						m_next = fetchNext();
						return next;
					}

					@Override
					public void remove() {
						if (m_last == null)
							throw new IllegalStateException();

						// Removes by identity through the outer map. m_last is then cleared, so a
						// second remove without an intervening next throws.
						ConcurrentIdentityHashMap.this.remove(m_last);
						m_last = null;
					}

					private K fetchNext() {
						Iterator<Key<K>> iter = m_iter;

						while (iter.hasNext()) {
							// Weak wrappers whose referent was collected but not yet removed
							// return null here and are skipped.
							K key = iter.next().getReferent();

							if (key != null)
								return key;
						}

						return null;
					}
				};
			}

			@Override
			public boolean contains(Object o) {
				return containsKey(o);
			}

			@Override
			public boolean remove(Object o) {
				return ConcurrentIdentityHashMap.this.remove(o) != null;
			}

			@Override
			public int size() {
				// Counts every backing entry, including collected weak keys not yet removed, so
				// iteration can yield fewer elements than this.
				return m_map.size();
			}

			@Override
			public <T> T[] toArray(IntFunction<T[]> generator) {
				Set<Key<K>>                set    = m_map.keySet();
				// Sizes the array from the current count, grows it while more live keys appear,
				// and trims it to the number copied. For example, a length-2 array meeting three
				// live keys grows to 5 (2*2+1) and is trimmed back to 3. Storing through an
				// Object[] cast means a generator of the wrong component type fails with
				// ArrayStoreException.
				T[]                        array  = generator.apply(set.size());
				int                        idx    = 0;

				for (Key<K> key : set) {
					@SuppressWarnings("unlikely-arg-type")
					K tmp = key.getReferent();

					if (tmp != null) {
						if (idx == array.length)
							array = Arrays.copyOf(array, idx * 2 + 1);
						((Object[])array)[idx++] = tmp;
					}
				}

				if (idx < array.length)
					array = Arrays.copyOf(array, idx);

				return array;
			}

			@Override
			public boolean removeIf(Predicate<? super K> filter) {

				// Removal is done by the backing key set, and wrappers whose referent was
				// collected are never passed to the filter.
				return m_map.keySet().removeIf(rKey -> {
					K value = rKey.getReferent();
					return value != null && filter.test(value);
				});
			}

			@Override
			public void forEach(Consumer<? super K> action) {

				m_map.keySet().forEach(rKey -> {
					K value = rKey.getReferent();

					if (value != null)
						action.accept(value);
				});
			}
		};
	}

	@Override
	public Collection<V> values() {
		// The backing values view is returned directly, since values need no unwrapping.
		return m_map.values();
	}

	@Override
	public Set<Map.Entry<K,V>> entrySet() {
		return new AbstractSet<>() {
	
			@Override
			public Iterator<Map.Entry<K,V>> iterator() {
	
				return new Iterator<>() {

					// Works like the key iterator but wraps each live key and its backing entry
					// through makeEntry.
					private final Iterator<Map.Entry<Key<K>,V>> m_iter = m_map.entrySet().iterator();
					private Map.Entry<K,V>                      m_next = fetchNext();
					private Map.Entry<K,V>                      m_last;

					@Override
					public boolean hasNext() {
						return m_next != null;
					}

					@Override
					public Map.Entry<K,V> next() {
						Map.Entry<K,V> next = m_next;

						if (next == null)
							throw new NoSuchElementException();

						m_last = next;
						m_next = fetchNext();
						return next;
					}

					@Override
					public void remove() {
						if (m_last == null)
							throw new IllegalStateException();

						// Removes by the entry's key identity, whatever value the entry holds now.
						ConcurrentIdentityHashMap.this.remove(m_last.getKey());
						m_last = null;
					}

					private Map.Entry<K,V> fetchNext() {
						Iterator<Map.Entry<Key<K>,V>> iter = m_iter;

						while (iter.hasNext()) {
							Map.Entry<Key<K>,V> entry = iter.next();
							K key = entry.getKey().getReferent();
	
							if (key != null)
								return makeEntry(key, entry);
						}

						return null;
					}
				};
			}
	
			@Override
			public int size() {
				return m_map.size();
			}

			@Override
			public <T> T[] toArray(IntFunction<T[]> generator) {
				Set<Map.Entry<Key<K>,V>>       set       = m_map.entrySet();
				T[]                            array     = generator.apply(set.size());
				int                            idx       = 0;

				for (Map.Entry<Key<K>,V> orig : set) {
					K key = orig.getKey().getReferent();

					if (key != null) {
						Map.Entry<K,V> copy = makeEntry(key, orig);
						if (idx == array.length)
							array = Arrays.copyOf(array, idx * 2 + 1);
						((Object[])array)[idx++] = copy;
					}
				}

				if (idx < array.length)
					array = Arrays.copyOf(array, idx);

				return array;
			}

			@Override
			public boolean removeIf(Predicate<? super Map.Entry<K,V>> filter) {

				return m_map.entrySet().removeIf(entry -> {
					K key = entry.getKey().getReferent();

					if (key != null) {
						Map.Entry<K,V> copy = makeEntry(key, entry);
						return filter.test(copy);
					}

					return false;
				});
			}

			@Override
			public void forEach(Consumer<? super Map.Entry<K,V>> action) {

				m_map.entrySet().forEach(entry -> {
					K key = entry.getKey().getReferent();

					if (key != null)
						action.accept(makeEntry(key, entry));
				});
			}

			// The view entry holds the unwrapped key strongly and delegates value access to the
			// backing entry, so setValue acts exactly as the backing entry's setValue does.
			private <K,V> Map.Entry<K,V> makeEntry(final K key, final Map.Entry<Key<K>,V> entry) {

				return new Map.Entry<>() {

					@Override
					public K getKey() {
						return key;
					}

					@Override
					public V getValue() {
						return entry.getValue();
					}

					@Override
					public V setValue(V value) {
						return entry.setValue(value);
					}

					@Override
					public boolean equals(Object other) {
						// Keys compare by identity to match the map and values by equals; hashCode
						// combines the two as identity hash XOR value hash.
						return other instanceof Map.Entry<?,?> oEntry && key == oEntry.getKey()
								&& getValue().equals(oEntry.getValue());
					}

					@Override
					public int hashCode() {
						return System.identityHashCode(key) ^ getValue().hashCode();
					}
				};
			}
		};
	}

	@Override
	public V getOrDefault(Object key, V defaultValue) {
		// A null key yields defaultValue without building a LookupKey.
		return key == null ? defaultValue : m_map.getOrDefault(new LookupKey<>(key), defaultValue);
	}

	@Override
	public void forEach(BiConsumer<? super K,? super V> action) {

		m_map.forEach((key, value) -> {
			@SuppressWarnings("unlikely-arg-type")
			K tmp = key.getReferent();
			if (tmp != null)
				action.accept(tmp, value);
		});
	}

	@Override
	public void replaceAll(BiFunction<? super K,? super V,? extends V> function) {

		// Entries whose weak key has been collected keep their value rather than passing a null
		// key to the function.
		m_map.replaceAll((key, value) -> {
			@SuppressWarnings("unlikely-arg-type")
			K tmp = key.getReferent();
			return tmp == null ? value : function.apply(tmp, value);
		});
	}

	@Override
	public V putIfAbsent(K key, V value) {
		if (key == null)
			throw new NullArgumentException("key");

		if (value == null)
			throw new NullArgumentException("value");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		V old = m_map.putIfAbsent(rKey, value);
		Reference.reachabilityFence(key);
		return old;
	}

	@Override
	public boolean remove(Object key, Object value) {
		return key != null && value != null && m_map.remove(new LookupKey<>(key), value);
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		if (key == null)
			throw new NullArgumentException("key");

		if (oldValue == null)
			throw new NullArgumentException("oldValue");

		if (newValue == null)
			throw new NullArgumentException("newValue");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		boolean replaced = m_map.replace(rKey, oldValue, newValue);
		Reference.reachabilityFence(key);
		return replaced;
	}

	@Override
	public V replace(K key, V value) {
		if (key == null)
			throw new NullArgumentException("key");

		if (value == null)
			throw new NullArgumentException("value");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		V old = m_map.replace(rKey, value);
		Reference.reachabilityFence(key);
		return old;
	}

	@Override
	public V computeIfAbsent(K key, Function<? super K,? extends V> mapFunc) {
		if (key == null)
			throw new NullArgumentException("key");

		if (mapFunc == null)
			throw new NullArgumentException("mapFunc");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		// The function receives the key through the wrapper; the fence below keeps it reachable,
		// so getReferent returns the caller's key.
		V computed = m_map.computeIfAbsent(rKey, k -> mapFunc.apply(k.getReferent()));
		Reference.reachabilityFence(key);
		return computed;
	}

	@Override
	public V computeIfPresent(K key, BiFunction<? super K,? super V,? extends V> remapFunc) {
		if (key == null)
			throw new NullArgumentException("key");

		if (remapFunc == null)
			throw new NullArgumentException("remapFunc");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		V computed = m_map.computeIfPresent(rKey, (k, v) -> remapFunc.apply(k.getReferent(), v));
		Reference.reachabilityFence(key);
		return computed;
	}

	@Override
	public V compute(K key, BiFunction<? super K,? super V,? extends V> remapFunc) {
		if (key == null)
			throw new NullArgumentException("key");

		if (remapFunc == null)
			throw new NullArgumentException("remapFunc");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		// As with ConcurrentHashMap.compute, a null result from remapFunc removes the entry or
		// adds none.
		V computed = m_map.compute(rKey, (k, v) -> remapFunc.apply(k.getReferent(), v));
		Reference.reachabilityFence(key);
		return computed;
	}

	@Override
	public V merge(K key, V value, BiFunction<? super V,? super V,? extends V> remapFunc) {
		if (key == null)
			throw new NullArgumentException("key");

		if (value == null)
			throw new NullArgumentException("value");

		if (remapFunc == null)
			throw new NullArgumentException("remapFunc");

		Key<K> rKey;
		if (m_useWeakKeys)
			rKey = new WeakKey<>(this, key);
		else
			rKey = new StrongKey<>(key);

		// The merge function takes only values, so it is passed through without unwrapping.
		V merged = m_map.merge(rKey, value, remapFunc);
		Reference.reachabilityFence(key);
		return merged;
	}
}
