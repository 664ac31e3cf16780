package egr.generic;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/// Cache that holds its values through weak or soft references.
public class WeakReferenceCache<K, V> extends ReferenceCache<K, V> {
	private final boolean m_useSoftRefs;
	/**
	 * Values are held only through references, so an entry can lose its value at any time. Cleared
	 * entries are removed lazily by a reference's get or cleanup.
	 */
	private final ConcurrentHashMap<K, Reference<V>> m_map = new ConcurrentHashMap<>();
	private final CleanableReferenceQueue m_queue;

	/// Create a reference cache using weak references.
	public WeakReferenceCache() {
		this(false);
	}

	/// <param name="useSoftRefs">If false, weak references are used,
	/// else soft references are used.</param>
	public WeakReferenceCache(boolean useSoftRefs) {
		m_useSoftRefs = useSoftRefs;
		// Every reference is registered with this shared queue. Its cleanup removes the map entry
		// only while that entry still holds the same reference.
		m_queue = CleanableReferenceQueue.getInstance();
	}

	@Override
	public V get(K key) {
		// If create returns null, nothing is inserted and null is returned. When threads race,
		// insert returns the value that won.
		V value = _get(key);
		if (value == null) {
			// Try to create a new object
			value = create(key);
			if (value != null) {
				// A new value was created successfully.
				// Insert it into the map.
				value = insert(key, value);
			}
		}
		return value;
	}

	@Override
	public V insert(K key, V value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		// Try to add the key/value pair to the cache.
		// If the key is not already in the map, the new reference is stored
		// and null is returned.
		// If the key is already in the map, the map is left unchanged and
		// oldRef is the existing reference.
		// If oldRef is still bound to an object, then replace 'value' to
		// point to that existing object; if oldRef has been cleared, try
		// again.
		for (;;) {
			// A fresh reference is built on each attempt. A losing attempt leaves the map
			// unchanged.
			Reference<V> oldRef = m_map.putIfAbsent(key, newRef(key, value));
			if (oldRef != null) {
				V oldVal = oldRef.get();
				if (oldVal != null) {
					// Another object is being used beyond this insert
					// operation, return that object instead.
					value = oldVal;
					break;
				}
				// oldRef has been cleared (so another thread is literally
				// cleaning up the object that oldRef references after
				// releasing the last strong reference to that object), try
				// again
			} else {
				// Key is new in this map
				break;
			}
		}
		return value;
	}

	@Override
	public V acquire(K key) {
		// Look up existing value
		V value = _get(key);
		if (value == null) {
			// Try to create a new object
			value = create(key);
			Reference<V> ref = newRef(key, value);
			// Try to add the key/value pair to the cache
			for (;;) {
				Reference<V> oldRef = m_map.putIfAbsent(key, ref);
				if (oldRef == null) {
					// Key is new in this map
					break;
				}
				// Key was already in map; return value from existing
				// entry, if its value is not gone; otherwise, try to
				// add again.
				V oldVal = oldRef.get();
				if (oldVal != null) {
					// Another object is being used beyond this insert
					// operation, return that object instead.
					value = oldVal;
					// The unused reference is discarded
					ref.clear();
					break;
				}
				// oldRef has been cleared (so another thread is literally
				// cleaning up the object that oldRef references after
				// releasing the last strong reference to that object), try
				// again
			}
		}
		return value;
	}

	@Override
	public void release(V value) {
		// A no-op
	}

	@Override
	public V remove(K key) {
		// Returns null both when the key is absent and when its value has already been collected.
		Reference<V> ref = m_map.remove(key);
		return ref != null ? ref.get() : null;
	}

	public boolean remove(K key, V value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		Reference<V> ref = m_map.get(key);
		// Matches the value by identity, not equals. The conditional map removal leaves a
		// reference stored concurrently for the same key in place.
		return ref != null && ref.get() == value && m_map.remove(key, ref);
	}

	@Override
	public void clear() {
		// References dropped here may still be cleaned up later. Their conditional removal cannot
		// touch entries inserted after the clear.
		m_map.clear();
	}

	public void forEachValue(Consumer<? super V> consumer) {
		m_map.forEach((key, ref) -> {
			V value = ref.get();
			// If value is null, the reference is cleared
			if (value != null) {
				consumer.accept(value);
			}
		});
	}

	private V _get(K key) {
		Reference<V> ref = m_map.get(key);
		return ref != null ? ref.get() : null;
	}

	/**
	 * Soft referents are kept until the collector needs memory, while weak referents can go as
	 * soon as no strong reference remains.
	 */
	private Reference<V> newRef(K key, V value) {
		return m_useSoftRefs ? new SoftRef(key, value) : new WeakRef(key, value);
	}

	private final class WeakRef extends WeakReference<V> implements CleanableRef {
		private final K m_key;
		/**
		 * Set after the first removal, so later get calls on a cleared reference skip the map
		 * operation.
		 */
		private volatile boolean m_removed;

		WeakRef(K key, V value) {
			super(value, m_queue);
			m_key = key;
		}

		@Override
		public V get() {
			V value = super.get();
			if (value == null && !m_removed) {
				// This method may be called by multiple threads, so check the
				// boolean before attempting to remove from the map.
				// Note that this assumes atomicity of reading/writing the
				// boolean, which is guaranteed by 'volatile'.
				// ConcurrentHashMap handles other multithreading issues.
				m_map.remove(m_key, this);
				m_removed = true;
			}
			return value;
		}

		@Override
		public void cleanup() {
			// Removes by key and this reference, so a newer reference for the same key is kept.
			if (!m_removed) {
				m_map.remove(m_key, this);
			}
		}
	}

	/**
	 * Same removal rules as WeakRef, differing only in the reference strength.
	 */
	private final class SoftRef extends SoftReference<V> implements CleanableRef {
		private final K m_key;
		private volatile boolean m_removed;

		SoftRef(K key, V value) {
			super(value, m_queue);
			m_key = key;
		}

		@Override
		public V get() {
			V value = super.get();
			if (value == null && !m_removed) {
				// This method may be called by multiple threads, so check the
				// boolean before attempting to remove from the map.
				// Note that this assumes atomicity of reading/writing the
				// boolean, which is guaranteed by 'volatile'.
				// ConcurrentHashMap handles other multithreading issues.
				m_map.remove(m_key, this);
				m_removed = true;
			}
			return value;
		}

		@Override
		public void cleanup() {
			if (!m_removed) {
				m_map.remove(m_key, this);
			}
		}
	}
}
