package egr.generic;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A multi-level sparse array implementation for mapping non-negative integer
 * keys to objects.
 * 
 * @param <T> the type of values mapped keys to.
 */
public final class SparseIndexMap<T> extends AbstractMap<Integer, T> {

	/**
	 * The backing data structure for {@link SparseIndexMap}.
	 */
	private final class EntrySet extends AbstractSet<Map.Entry<Integer, T>> {

		/**
		 * Base of the tree levels. Each level owns a fixed bit range of the key, and m_maxKey is
		 * the largest key it can address. When a key exceeds the root's maximum, the root is
		 * wrapped in a deeper level.
		 */
		private abstract static class Node<T> {
			final int m_maxKey;

			Node(int max) {
				m_maxKey = max;
			}

			final int getMaxKey() {
				return m_maxKey;
			}

			/**
			 * getLeaf creates any missing children along the path, while tryGetLeaf returns null
			 * instead, so lookups and removals never grow the tree.
			 */
			abstract Leaf<T> getLeaf(int key);

			abstract Leaf<T> tryGetLeaf(int key);

			abstract Node<T> newLevel();

			/**
			 * Returns the first occupied key at or after the start within this level's own key
			 * range, or -1 if there is none. A parent ORs its child index back onto the result.
			 */
			abstract int skipEmpty(int key);
		}

		/**
		 * Bottom level with eight value slots addressed by the low three key bits. A null slot
		 * means no mapping, which is why put and replace refuse null values.
		 */
		private static final class Leaf<T> extends Node<T> {
			static final int SEG_SHIFT = 0;
			static final int SEG_MASK = 0x00007;
			static final int SEG_SIZE = SEG_MASK + 1;
			static final int MAX_KEY = SEG_MASK;

			private final T[] m_data;

			Leaf() {
				super(MAX_KEY);
				m_data = (T[])new Object[SEG_SIZE];
			}

			@Override
			Leaf<T> getLeaf(int key) {
				return this;
			}

			@Override
			Leaf<T> tryGetLeaf(int key) {
				return this;
			}

			/**
			 * The current root becomes child 0 of the new level, because every existing key is at
			 * most the old maximum and so has all higher index bits zero. For example, a root leaf
			 * holding keys 0..7 becomes leaf 0 of a Node1 covering 0..255.
			 */
			@Override
			Node<T> newLevel() {
				return new Node1<T>(this);
			}

			/**
			 * The loop runs only up to MAX_KEY, so a start of 8 (key 7 + 1 at the root) yields -1
			 * without indexing past the array.
			 */
			@Override
			int skipEmpty(int beg) {
				for (int i = beg; i <= MAX_KEY; i++) {
					if (m_data[i] != null) {
						return i;
					}
				}
				return -1;
			}

			/**
			 * The key is masked, so callers pass the full key and only its low three bits pick the
			 * slot.
			 */
			T get(int key) {
				return m_data[key & SEG_MASK];
			}

			T set(int key, T value) {
				int idx = key & SEG_MASK;
				T out = m_data[idx];
				m_data[idx] = value;
				return out;
			}

			/**
			 * Used by Entry.setValue. It refuses null values and empty slots because neither path
			 * updates m_size. Storing into an empty slot would add an uncounted mapping, and
			 * storing null would remove one.
			 */
			T replace(int key, T value) {
				if (value == null) {
					throw new NullPointerException();
				}
				int idx = key & SEG_MASK;
				T out = m_data[idx];
				if (out == null) {
					throw new IllegalStateException();
				}
				m_data[idx] = value;
				return out;
			}
		}

		/**
		 * Second level with 32 leaves selected by key bits 3..7, covering keys 0..255, since
		 * MAX_KEY = (31 << 3) | 7.
		 */
		private static final class Node1<T> extends Node<T> {
			static final int SEG_SHIFT = Leaf.SEG_SHIFT + 3;
			static final int SEG_MASK = 0x00001F;
			static final int SEG_SIZE = SEG_MASK + 1;
			static final int MAX_KEY = (SEG_MASK << SEG_SHIFT) | Leaf.MAX_KEY;

			private final Leaf<T>[] m_data;

			Node1() {
				super(MAX_KEY);
				m_data = new Leaf[SEG_SIZE];
			}

			Node1(Leaf<T> leaf) {
				this();
				m_data[0] = leaf;
			}

			@Override
			Leaf<T> getLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				Leaf<T> leaf = m_data[idx];
				if (leaf == null) {
					leaf = new Leaf<T>();
					m_data[idx] = leaf;
				}
				return leaf;
			}

			@Override
			Leaf<T> tryGetLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				return m_data[idx];
			}

			@Override
			Node<T> newLevel() {
				return new Node2<T>(this);
			}

			/**
			 * After this check idx needs no mask, since beg <= 255 gives idx <= 31. The first leaf
			 * is scanned from the start's offset and later ones from 0. For example, a start of 13
			 * scans leaf 1 from offset 5, then leaf 2 onward; a hit is rebuilt as (idx << 3) |
			 * pos.
			 */
			@Override
			int skipEmpty(int beg) {
				if (beg > MAX_KEY) {
					return -1;
				}
				int key = beg & Leaf.MAX_KEY;
				int idx = beg >> SEG_SHIFT;
				while (idx < SEG_SIZE) {
					Leaf<T> leaf = m_data[idx];
					if (leaf != null) {
						int pos = leaf.skipEmpty(key);
						if (pos >= 0) {
							return (idx << SEG_SHIFT) | pos;
						}
					}
					idx++;
					key = 0;
				}
				return -1;
			}
		}

		/**
		 * Third level with 256 Node1 children selected by key bits 8..15, covering keys 0..65535.
		 */
		private static final class Node2<T> extends Node<T> {
			static final int SEG_SHIFT = Node1.SEG_SHIFT + 5;
			static final int SEG_MASK = 0x0000FF;
			static final int SEG_SIZE = SEG_MASK + 1;
			static final int MAX_KEY = (SEG_MASK << SEG_SHIFT) | Node1.MAX_KEY;

			private final Node1<T>[] m_data;

			Node2() {
				super(MAX_KEY);
				m_data = new Node1[SEG_SIZE];
			}

			Node2(Node1<T> node) {
				this();
				m_data[0] = node;
			}

			@Override
			Leaf<T> getLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				Node1<T> node = m_data[idx];
				if (node == null) {
					node = new Node1<T>();
					m_data[idx] = node;
				}
				return node.getLeaf(key);
			}

			@Override
			Leaf<T> tryGetLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				Node1<T> node = m_data[idx];
				return node != null ? node.tryGetLeaf(key) : null;
			}

			@Override
			Node<T> newLevel() {
				return new Node3<T>(this);
			}

			@Override
			int skipEmpty(int beg) {
				if (beg > MAX_KEY) {
					return -1;
				}
				int key = beg & Node1.MAX_KEY;
				int idx = beg >> SEG_SHIFT;
				while (idx < SEG_SIZE) {
					Node1<T> node = m_data[idx];
					if (node != null) {
						int pos = node.skipEmpty(key);
						if (pos >= 0) {
							return (idx << SEG_SHIFT) | pos;
						}
					}
					idx++;
					key = 0;
				}
				return -1;
			}
		}

		/**
		 * Top level with 32768 Node2 children selected by key bits 16..30, so MAX_KEY equals
		 * Integer.MAX_VALUE and every non-negative int fits.
		 */
		private static final class Node3<T> extends Node<T> {
			static final int SEG_SHIFT = Node2.SEG_SHIFT + 8;
			static final int SEG_MASK = 0x007FFF;
			static final int SEG_SIZE = SEG_MASK + 1;
			static final int MAX_KEY = (SEG_MASK << SEG_SHIFT) | Node2.MAX_KEY;

			private final Node2<T>[] m_data;

			@SuppressWarnings("unchecked")
			Node3(Node2<T> node) {
				// Same value as MAX_KEY, which is (0x7FFF << 16) | 0xFFFF.
				super(Integer.MAX_VALUE);
				m_data = new Node2[SEG_SIZE];
				m_data[0] = node;
			}

			@Override
			Leaf<T> getLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				Node2<T> node = m_data[idx];
				if (node == null) {
					node = new Node2<T>();
					m_data[idx] = node;
				}
				return node.getLeaf(key);
			}

			@Override
			Leaf<T> tryGetLeaf(int key) {
				int idx = (key >> SEG_SHIFT) & SEG_MASK;
				Node2<T> node = m_data[idx];
				return node != null ? node.tryGetLeaf(key) : null;
			}

			/**
			 * Never reached through EntrySet.getLeaf, because no int key exceeds Integer.MAX_VALUE
			 * and so no deeper level is requested.
			 */
			@Override
			Node<T> newLevel() {
				throw new AssertionError();
			}

			@Override
			int skipEmpty(int beg) {
				int key = beg & Node2.MAX_KEY;
				int idx = beg >> SEG_SHIFT;
				while (idx < SEG_SIZE) {
					Node2<T> node = m_data[idx];
					if (node != null) {
						int pos = node.skipEmpty(key);
						if (pos >= 0) {
							return (idx << SEG_SHIFT) | pos;
						}
					}
					idx++;
					key = 0;
				}
				return -1;
			}
		}

		/**
		 * A live view of one slot. It keeps the leaf and key rather than the value, so getValue
		 * sees later puts and throws IllegalStateException once the mapping is gone.
		 */
		private final class Entry implements Map.Entry<Integer, T> {

			private final Leaf<T> m_leaf;
			private final int m_key;

			Entry(Leaf<T> leaf, int key) {
				m_leaf = leaf;
				m_key = key;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof Map.Entry<?, ?>)) {
					return false;
				}
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)o;
				return Objects.equals(getKey(), entry.getKey()) && Objects.equals(getValue(), entry.getValue());
			}

			/**
			 * Follows the Map.Entry contract, since Integer.hashCode of the key is the key itself.
			 * It throws if the mapping was removed.
			 */
			@Override
			public int hashCode() {
				return m_key ^ getValue().hashCode();
			}

			@Override
			public Integer getKey() {
				return m_key;
			}

			@Override
			public T getValue() {
				T value = m_leaf.get(m_key);
				if (value == null) {
					throw new IllegalStateException();
				}
				return value;
			}

			@Override
			public T setValue(T value) {
				return m_leaf.replace(m_key, value);
			}
		}

		/**
		 * Yields entries in ascending key order because skipEmpty walks each level's child indexes
		 * upward. The next key is found eagerly, so removing the last returned entry does not
		 * disturb it.
		 */
		private final class EntrySetIterator implements Iterator<Map.Entry<Integer, T>> {

			/**
			 * The key of the next entry, or -1 if there is none.
			 */
			private int m_next;

			/**
			 * The key of the last returned entry, or -1 if there is none.
			 */
			private int m_last;

			/**
			 * Constructor. Sets the next key to the first occupied key and
			 * the last key to -1.
			 */
			EntrySetIterator() {
				m_next = m_node.skipEmpty(0);
				m_last = -1;
			}

			/**
			 * Returns {@code true} if the iteration has more elements. (In
			 * other words, returns {@code true} if {@link #next} would
			 * return an element rather than throwing an exception.)
			 *
			 * @return {@code true} if the iteration has more elements.
			 */
			@Override
			public boolean hasNext() {
				return m_next >= 0;
			}

			/**
			 * Returns the next element in the iteration.
			 *
			 * @return the next element in the iteration.
			 * @throws NoSuchElementException if the iteration has no more
			 *         elements.
			 */
			@Override
			public Map.Entry<Integer, T> next() {
				int key = m_next;
				if (key < 0) {
					throw new NoSuchElementException();
				}
				// The prefetched key is looked up again because the map may have changed since. A
				// key removed in the meantime ends in IllegalStateException.
				Leaf<T> leaf = m_node.tryGetLeaf(key);
				if (leaf == null || leaf.get(key) == null) {
					throw new IllegalStateException();
				}
				Entry entry = new Entry(leaf, key);
				m_next = key == Integer.MAX_VALUE ? -1 : m_node.skipEmpty(key + 1);
				m_last = key;
				return entry;
			}

			/**
			 * Removes from the underlying collection the last element returned
			 * by this iterator (optional operation). This method can be called
			 * only once per call to {@link #next}.
			 *
			 * @throws IllegalStateException if neither {@link #next} has been
			 *         called, or {@code remove} has already been called after
			 *         the last call to {@code next}.
			 */
			@Override
			public void remove() {
				int key = m_last;
				if (key < 0) {
					throw new IllegalStateException();
				}
				Leaf<T> leaf = m_node.tryGetLeaf(key);
				if (leaf == null || leaf.set(key, null) == null) {
					throw new IllegalStateException();
				}
				// Decrements the set's counter directly, since the slot was cleared here rather
				// than through EntrySet.remove.
				m_size--;
				// Resetting to -1 makes a second remove() without an intervening next() throw.
				m_last = -1;
			}
		}

		private Node<T> m_node;
		private int m_size;

		EntrySet() {
			m_node = new Leaf<T>();
		}

		@Override
		public Iterator<Map.Entry<Integer, T>> iterator() {
			return new EntrySetIterator();
		}

		@Override
		public int size() {
			return m_size;
		}

		@Override
		public void clear() {
			// Dropping the whole tree also lets the depth shrink, because removals alone never
			// free nodes or lower the root.
			m_node = new Leaf<T>();
			m_size = 0;
		}

		boolean containsKey(int key) {
			Leaf<T> leaf = tryGetLeaf(key);
			return leaf != null && leaf.get(key) != null;
		}

		T get(int key) {
			Leaf<T> leaf = tryGetLeaf(key);
			return leaf != null ? leaf.get(key) : null;
		}

		/**
		 * Null values are rejected because a null slot means an absent key. m_size grows only when
		 * the slot was empty before.
		 */
		T put(int key, T value) {
			if (key < 0) {
				throw new IllegalArgumentException();
			}
			if (value == null) {
				throw new NullPointerException();
			}
			T out = getLeaf(key).set(key, value);
			if (out == null) {
				m_size++;
			}
			return out;
		}

		T remove(int key) {
			Leaf<T> leaf = tryGetLeaf(key);
			if (leaf == null) {
				return null;
			}
			T out = leaf.set(key, null);
			if (out == null) {
				return null;
			}
			m_size--;
			return out;
		}

		/**
		 * May add several levels at once. For example, with a root leaf, key 70000 grows the tree
		 * through Node1 (max 255) and Node2 (max 65535) to Node3.
		 */
		private Leaf<T> getLeaf(int key) {
			// Add levels until the key fits into the tree.
			while (key > m_node.getMaxKey()) {
				m_node = m_node.newLevel();
			}
			return m_node.getLeaf(key);
		}

		/**
		 * The range check must come first because levels mask their index bits, so a key above the
		 * root's maximum would alias a smaller key. With a leaf root, key 9 would read slot 1.
		 * Negative keys are never present.
		 */
		private Leaf<T> tryGetLeaf(int key) {
			return key < 0 || key > m_node.getMaxKey() ? null : m_node.tryGetLeaf(key);
		}
	}

	/**
	 * This instance's entries.
	 */
	private final EntrySet m_entries;

	/**
	 * Constructs an empty {@link SparseIndexMap}.
	 */
	public SparseIndexMap() {
		m_entries = new EntrySet();
	}

	/**
	 * Constructs a {@link SparseIndexMap} containing the elements of the
	 * specified collection (with the same indices).
	 * 
	 * @param values the collection whose elements are to be placed into
	 *        this instance. The values of the map must be non-null.
	 */
	public SparseIndexMap(Map<Integer, ? extends T> values) {
		m_entries = new EntrySet();
		// putAll calls put for each entry, so a negative key or null value throws after the
		// earlier entries have already been added.
		this.putAll(values);
	}

	/**
	 * Returns {@code true} if this map contains a mapping for the
	 * specified key. More formally, returns {@code true} if and only if
	 * this map contains a mapping for a key {@code k} such that
	 * {@code Objects.equals(key, k)}. (There can be at most one such
	 * mapping.)
	 *
	 * @param key the key whose associated value is to be returned.
	 * @return {@code true} if this map contains a mapping for the
	 *         specified key.
	 */
	@Override
	public boolean containsKey(Object key) {
		// The cast unboxes, so a non-Integer key throws ClassCastException and a null key throws
		// NullPointerException. A negative key reports false.
		return m_entries.containsKey((int)key);
	}

	/**
	 * Returns {@code true} if this map contains a mapping for the
	 * specified key. More formally, returns {@code true} if and only if
	 * this map contains a mapping for a key {@code k} such that
	 * {@code key == k}. (There can be at most one such mapping.)
	 *
	 * @param key the key whose associated value is to be returned.
	 * @return {@code true} if this map contains a mapping for the
	 *         specified key.
	 */
	public boolean containsKey(int key) {
		return m_entries.containsKey(key);
	}

	/**
	 * Returns the value to which the specified key is mapped, or
	 * {@code null} if this map contains no mapping for the key.
	 * 
	 * <p>
	 * More formally, if this map contains a mapping from a key {@code k}
	 * to a value {@code v} such that {@code Objects.equals(key, k)},
	 * then this method returns {@code v}; otherwise it returns
	 * {@code null}. (There can be at most one such mapping.)
	 * 
	 * @param key the key whose associated value is to be returned.
	 * @return the value to which the specified key is mapped, or.
	 *         {@code null} if this map contains no mapping for the key.
	 */
	@Override
	public T get(Object key) {
		return m_entries.get((int)key);
	}

	/**
	 * Returns the value to which the specified key is mapped, or
	 * {@code null} if this map contains no mapping for the key.
	 * 
	 * <p>
	 * More formally, if this map contains a mapping from a key {@code k}
	 * to a value {@code v} such that {@code key == k}, then this method
	 * returns {@code v}; otherwise it returns {@code null}. (There can
	 * be at most one such mapping.)
	 * 
	 * @param key the key whose associated value is to be returned.
	 * @return the value to which the specified key is mapped or.
	 *         {@code null} if this map contains no mapping for the key.
	 */
	public T get(int key) {
		return m_entries.get(key);
	}

	/**
	 * Associates the specified value with the specified key in this map.
	 * 
	 * @param key the key whose associated value is to be set.
	 * @param value the new value to be associated with the
	 *        specified key. This value must be non-null.
	 * @return the previous value associated with {@code key}, or
	 *         {@code null} if there was no mapping for {@code key}.
	 * @throws IllegalArgumentException if {@code key} is negative.
	 * @throws NullPointerException if {@code value} is {@code null}.
	 */
	@Override
	public T put(Integer key, T value) {
		// A null key fails on unboxing with NullPointerException.
		return m_entries.put(key, value);
	}

	/**
	 * Associates the specified value with the specified key in this map.
	 * 
	 * @param key the key whose associated value is to be set.
	 * @param value the new value to be associated with the
	 *        specified key. This value must be non-null.
	 * @return the previous value associated with {@code key}, or
	 *         {@code null} if there was no mapping for {@code key}.
	 * @throws IllegalArgumentException if {@code key} is negative.
	 * @throws NullPointerException if {@code value} is {@code null}.
	 */
	public T put(int key, T value) {
		return m_entries.put(key, value);
	}

	/**
	 * Removes the mapping for the specified key from this map if
	 * present. After this method returns, this map will contain no
	 * mapping for {@code key}.
	 * 
	 * @param key the key whose mapping is to be removed.
	 * @return the previous value associated with {@code key}, or null
	 *         if there was no mapping for {@code key}.
	 */
	@Override
	public T remove(Object key) {
		return m_entries.remove((int)key);
	}

	/**
	 * Removes the mapping for the specified key from this map if
	 * present. After this method returns, this map will contain no
	 * mapping for {@code key}.
	 * 
	 * @param key the key whose mapping is to be removed.
	 * @return the previous value associated with {@code key}, or null
	 *         if there was no mapping for {@code key}.
	 */
	public T remove(int key) {
		return m_entries.remove(key);
	}

	/**
	 * Removes all of the mappings from this map. The map will be empty
	 * after this call returns.
	 */
	@Override
	public void clear() {
		m_entries.clear();
	}

	/**
	 * Returns a {@link Set} view of the mappings contained in this
	 * map in ascending key order. The set is backed by the map, so
	 * changes to the map are reflected in the set, and vice-versa. If
	 * the map is modified while an iteration over the set is in
	 * progress, the results of the iteration are undefined.
	 * 
	 * @return a set view of the mappings contained in this map sorted
	 *         in ascending order of keys.
	 */
	@Override
	public Set<Map.Entry<Integer, T>> entrySet() {
		// The same set object backs the map. AbstractMap's size, keySet and values all go through
		// it, so size() reads m_size directly.
		return m_entries;
	}
}
