/*
 * Stores values keyed by LanguageTag in one array kept sorted by key, and exposes it through the
 * NavigableMap interface plus lookups that fall back along a tag's parent chain. Point queries use
 * binary search over that array. Inserts and removes shift the array's tail with System.arraycopy,
 * and a full array grows by doubling. One counter, m_modCount, is shared by the map and all its
 * views: zero marks the map as frozen so mutators throw, otherwise it is odd and rises by two on
 * each structural change. Iterators use that counter to detect concurrent changes, and Range
 * objects use it to cache their slot bounds; key sets, descending views and sub-maps are live
 * windows over the same array.
 */
package egr.generic;

import egr.epr.LanguageTag;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Entries are immutable LMEntry objects, so changing a value means storing a new entry in the
 * slot; because entries never change, copies of the array can share the entry objects.
 */
public class
LanguageMap<T>
	implements NavigableMap<LanguageTag,T>, Cloneable
{
	/**
	 * Starts on the shared zero-length array; the first insert makes insertAt copy it into a
	 * length-1 array. A counter of 1 marks the map as mutable.
	 */
	public
	LanguageMap()
	{
		m_entries = emptyEntryArray();
		m_modCount = 1;
	}

	/**
	 * Copies the entries in one pass and sorts them once by natural key order. A Map has distinct
	 * keys, so the result holds no duplicates. Values are not checked against nullValuesProhibited
	 * here. The array may be larger than the entry count because its capacity is rounded by
	 * capacityForSize.
	 */
	public
	LanguageMap(Map<LanguageTag,? extends T> map)
	{
		LMEntry<T>[] entries = newEntryArray(capacityForSize(map.size()));
		int size = 0;

		for (Map.Entry<LanguageTag,? extends T> entry : map.entrySet())
			entries[size++] = new LMEntry<T>(entry.getKey(), entry.getValue());

		Arrays.sort(entries, 0, size, (lhs, rhs) -> lhs.getKey().compareTo(rhs.getKey()));
		m_entries = entries;
		m_size = size;
		m_modCount = 1;
	}

	/**
	 * Copies the array but shares the immutable entry objects. The result is always mutable, even
	 * when the source is frozen, and asMutableMap relies on this.
	 */
	public
	LanguageMap(LanguageMap<T> map)
	{
		m_entries = clone(map.m_entries);
		m_size = map.m_size;
		m_modCount = 1;
	}

	/**
	 * A non-positive size gives the shared empty array, and a size that is not already a power of
	 * two is rounded by capacityForSize. The argument sets only the array capacity; the map itself
	 * starts empty.
	 */
	public
	LanguageMap(int initialSize)
	{
		if (initialSize <= 0)
			initialSize = 0;
		else if (!Algorithm.gIsPowerOf2(initialSize))
			initialSize = capacityForSize(initialSize);

		m_entries = newEntryArray(initialSize);
		m_modCount = 1;
	}

	@Override
	public final boolean
	equals(Object object)
	{
		if (this == object)
			return true;

		if (!(object instanceof Map))
			return false;

		final int size = m_size;

		if (size != ((Map<?,?>) object).size())
			return false;

		LMEntry<T>[] entries = m_entries;

		// For a map of another type, each key is looked up in it. A null value must be told apart
		// from an absent key, hence the extra containsKey. A ClassCastException or
		// NullPointerException thrown by the other map for a key it cannot take makes the two maps
		// unequal.
		if (!(object instanceof LanguageMap<?>))
		{
			try
			{
				for (int i = 0; i < size; ++i)
				{
					LMEntry<T> entry = entries[i];
					LanguageTag key = entry.getKey();
					T value = entry.getValue();
					Object x = ((Map<?,?>) object).get(key);

					if (value == null)
					{
						if (x != null || !((Map<?,?>) object).containsKey(key))
							return false;
					}
					else
					{
						if (!value.equals(x))
							return false;
					}
				}

				return true;
			}
			catch (ClassCastException | NullPointerException e)
			{
				// fall through
			}

			return false;
		}

		// Two LanguageMaps of equal size keep their entries in the same sorted order, so comparing
		// slot by slot is enough. The call resolves to the more specific overload
		// LMEntry.equals(LMEntry).
		@SuppressWarnings("unchecked")

		LMEntry<T>[] otherEntries = ((LanguageMap<T>) object).m_entries;

		for (int i = 0; i < size; ++i)
		{
			if (!entries[i].equals(otherEntries[i]))
				return false;
		}

		return true;
	}

	/**
	 * Sums the entry hashes, each being key hash XOR value hash, over the live slots. This is the
	 * formula Map.hashCode prescribes, so an equal map of another Map type gets the same hash.
	 */
	public final int
	hashCode()
	{
		int hash = 0;
		LMEntry<T>[] entries = m_entries;
		int end = m_size;

		for (int i = 0; i < end; ++i)
			hash += entries[i].hashCode();

		return hash;
	}

	/**
	 * A frozen map is cloned by sharing its array and staying frozen, since neither copy can
	 * change it. A mutable map gets its own copy of the array and stays mutable.
	 */
	@SuppressWarnings("unchecked")
	public LanguageMap<T>
	clone()
	{
		boolean preserveMutState = isImmutable();
		return new LanguageMap<>(this, !preserveMutState, preserveMutState);
	}


	//-- interface java.util.Map --------------------------------------------


	public final int
	size()
	{
		return m_size;
	}


	public final boolean
	isEmpty()
	{
		return m_size == 0;
	}


	/**
	 * The cast means a key that is not a LanguageTag throws ClassCastException instead of giving
	 * false.
	 */
	public final boolean
	containsKey(Object key)
	{
		return lookupEntry(0, m_size, (LanguageTag) key) != null;
	}


	public final boolean
	containsValue(Object value)
	{
		// Linear scan over all live slots, since values are not ordered.
		return containsValue(0, m_size, value);
	}


	public final T
	get(Object key)
	{
		// Returns null both for a missing key and for a key stored with null; containsKey tells
		// the two apart.
		LMEntry<T> entry = lookupEntry(0, m_size, (LanguageTag) key);
		return entry != null ? entry.getValue() : null;
	}


	/**
	 * Replacing the value of an existing key stores a new entry in the same slot and does not bump
	 * m_modCount, because no slot moves; open iterators and cached Range bounds stay valid. Only a
	 * new key goes through insertAt. Example: with keys [a, c, e], put(d) gets ~2 from lookupIndex
	 * and inserts at slot 2.
	 */
	public final T
	put(LanguageTag key, T value)
	{
		checkImmutable();
		validateArgumentValue(value, "value");

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		if (index < 0)
		{
			insertAt(~index, key, value);
			return null;
		}
		else
		{
			T prevValue = entries[index].getValue();
			entries[index] = new LMEntry<T>(key, value);
			return prevValue;
		}
	}


	/**
	 * Unlike put, this treats an existing key whose value is null as absent and gives it the new
	 * value. The previous value, null or not, is returned.
	 */
	public final T
	putIfAbsent(LanguageTag key, T value)
	{
		checkImmutable();
		validateArgumentValue(value, "value");

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		if (index < 0)
		{
			insertAt(~index, key, value);
			return null;
		}
		else
		{
			T prevValue = entries[index].getValue();

			if (prevValue == null)
				entries[index] = new LMEntry<T>(key, value);

			return prevValue;
		}
	}


	public final T
	remove(Object key)
	{
		checkImmutable();

		LanguageTag tag = (LanguageTag) key;
		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, tag);

		if (index < 0)
			return null;

		T prevValue = entries[index].getValue();
		removeAt(index);
		return prevValue;
	}


	/**
	 * Objects.equals lets a null argument match a stored null value.
	 */
	public final boolean
	remove(Object key, Object value)
	{
		checkImmutable();

		LanguageTag tag = (LanguageTag) key;
		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, tag);

		if (index < 0)
			return false;

		if (!Objects.equals(entries[index].getValue(), value))
			return false;

		removeAt(index);
		return true;
	}


	public final void
	putAll(Map<? extends LanguageTag,? extends T> map)
	{
		assert map != null;
		checkImmutable();

		// Putting a map into itself changes nothing, so this returns before doing any work.
		if (this == map)
			return;
		if (map == null)
			throw new NullArgumentException("m");
		// A map of another type is inserted one entry at a time, each with its own binary search
		// and possible array shift.
		if (!(map instanceof LanguageMap<?>))
		{
			for (Map.Entry<? extends LanguageTag,? extends T> entry : map.entrySet())
				put(entry.getKey(), entry.getValue());

			return;
		}

		@SuppressWarnings("unchecked")

		LanguageMap<? extends T> lmap = (LanguageMap<? extends T>) map;
		LMEntry<T>[] entries = m_entries;
		LMEntry<? extends T>[] xentries = lmap.m_entries;
		int j = 0;
		int end = m_size;
		int otherSize = lmap.m_size;

		// Runs before the walk, so a forbidden null value is rejected before this map changes.
		validateArgumentMap(lmap);

		// Walks both sorted arrays together. When the two keys are equal, this map's entry is
		// replaced in place; when this map's key is greater, the other entry is inserted before
		// it; in both cases j advances, while a smaller key here advances only i. Example: this
		// [a, d], other [b, d]: a < b skips, d > b inserts b to give [a, b, d], then d == d
		// replaces.
		for (int i = 0; i < end && j < otherSize; ++i)
		{
			LMEntry<? extends T> entry = xentries[j];
			int rc = entries[i].getKey().compareTo(entry.getKey());

			if (rc >= 0)
			{
				if (rc == 0)
				{
					entries[i] = new LMEntry<T>(xentries[j]);
				}
				else
				{
					insertAt(i, entry.getKey(), entry.getValue());
					// insertAt may have replaced the array and has raised the size, so both locals
					// are reloaded.
					entries = m_entries;
					end = m_size;
				}

				++j;
			}
		}

		// Keys of the other map that are greater than this map's last key are appended in order.
		while (j < otherSize)
		{
			LMEntry<? extends T> entry = xentries[j++];
			insertAt(m_size, entry.getKey(), entry.getValue());
		}
	}


	public final void
	clear()
	{
		// Drops the old array instead of nulling its slots, so a large backing array is released;
		// the shared empty array regrows on the next insert.
		checkImmutable();

		m_entries = emptyEntryArray();
		m_size = 0;
		incrModCount();
	}


	//-- interface java.util.SortedMap ----------------------------------------


	public final Set<LanguageTag>
	keySet()
	{
		// Each call builds a new live view over this map's array; nothing is copied.
		return new KeySet();
	}


	public final Collection<T>
	values()
	{
		return new ValueCollection();
	}


	public final Set<Map.Entry<LanguageTag,T>>
	entrySet()
	{
		return new EntrySet();
	}


	public final Iterator<Map.Entry<LanguageTag,T>>
	entrySetIterator()
	{
		return new EntrySetIterator();
	}


	public final Iterator<Map.Entry<LanguageTag,T>>
	reverseEntrySetIterator()
	{
		// Iterates from the last entry to the first through a Range with no bounds.
		DescendingRange range = new DescendingRange();
		return range.iterator(entry -> entry);
	}


	//-- interface java.util.Map ---------------------------------------------


	public final T
	getOrDefault(Object key, T defaultValue)
	{
		// Returns defaultValue only when the key is absent; a stored null comes back as null.
		LanguageTag tag = (LanguageTag) key;
		LMEntry<T> entry = lookupEntry(0, m_size, tag);
		return entry != null ? entry.getValue() : defaultValue;
	}


	public final void
	forEach(BiConsumer<? super LanguageTag,? super T> action)
	{
		Objects.requireNonNull(action);

		LMEntry<T>[] entries = m_entries;
		int end = m_size;

		for (int i = 0; i < end; ++i)
		{
			LMEntry<T> entry = entries[i];
			action.accept(entry.getKey(), entry.getValue());
		}
	}


	/**
	 * Values are replaced slot by slot with new entries. Keys and positions stay the same, so
	 * m_modCount is not bumped.
	 */
	public final void
	replaceAll(BiFunction<? super LanguageTag,? super T,? extends T> function)
	{
		checkImmutable();
		Objects.requireNonNull(function);

		LMEntry<T>[] entries = m_entries;
		int end = m_size;

		for (int i = 0; i < end; ++i)
		{
			LMEntry<T> entry = entries[i];
			LanguageTag key = entry.getKey();
			T result = function.apply(key, entry.getValue());

			validateComputedValue(result);
			entries[i] = new LMEntry<T>(key, result);
		}
	}


	/**
	 * Matches oldValue with Objects.equals, so passing null replaces a stored null.
	 */
	public final boolean
	replace(LanguageTag key, T oldValue, T newValue)
	{
		checkImmutable();
		validateArgumentValue(newValue, "newValue");

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		if (index >= 0 && Objects.equals(entries[index].getValue(), oldValue))
		{
			entries[index] = new LMEntry<T>(key, newValue);
			return true;
		}

		return false;
	}


	public final T
	replace(LanguageTag key, T value)
	{
		checkImmutable();
		validateArgumentValue(value, "value");

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		if (index < 0)
			return null;

		T prevValue = entries[index].getValue();
		entries[index] = new LMEntry<T>(key, value);
		return prevValue;
	}


	/**
	 * A stored null counts as absent, as in putIfAbsent. A null result from the mapping function
	 * leaves the map unchanged and is returned.
	 */
	public final T
	computeIfAbsent(LanguageTag key, Function<? super LanguageTag,? extends T> mapping)
	{
		checkImmutable();
		Objects.requireNonNull(mapping);

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		T result;

		if (index < 0 || (result = entries[index].getValue()) == null)
		{
			result = mapping.apply(key);

			if (result != null)
			{
				if (index < 0)
					insertAt(~index, key, result);
				else
					entries[index] = new LMEntry<T>(key, result);
			}
		}

		return result;
	}


	/**
	 * Only a non-null stored value is remapped, and a null result removes the key. Null is
	 * returned when nothing was remapped.
	 */
	public final T
	computeIfPresent(
		LanguageTag key,
		BiFunction<? super LanguageTag,? super T,? extends T> remappingFunction)
	{
		checkImmutable();
		Objects.requireNonNull(remappingFunction);

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);
		T result = null;

		if (index >= 0 && (result = entries[index].getValue()) != null)
		{
			result = remappingFunction.apply(key, result);

			if (result == null)
				removeAt(index);
			else
				entries[index] = new LMEntry<T>(key, result);
		}

		return result;
	}


	/**
	 * The function receives null both for a missing key and for a stored null. A null result
	 * removes an existing key, or adds nothing when the key was missing.
	 */
	public final T
	compute(
		LanguageTag key,
		BiFunction<? super LanguageTag,? super T,? extends T> remappingFunction)
	{
		checkImmutable();
		Objects.requireNonNull(remappingFunction);

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);
		T oldValue = index >= 0 ? entries[index].getValue() : null;
		T result = remappingFunction.apply(key, oldValue);

		if (result == null)
		{
			if (index >= 0)
				removeAt(index);
		}
		else
		{
			if (index < 0)
				insertAt(~index, key, result);
			else
				entries[index] = new LMEntry<T>(key, result);
		}

		return result;
	}


	/**
	 * An absent key or a stored null takes newValue without calling the function. The returned
	 * value is what is now stored, or null when the function removed the key.
	 */
	public final T
	merge(
		LanguageTag key,
		T newValue,
		BiFunction<? super T,? super T,? extends T> remappingFunction)
	{
		checkImmutable();
		Objects.requireNonNull(newValue);
		Objects.requireNonNull(remappingFunction);

		LMEntry<T>[] entries = m_entries;
		int index = lookupIndex(entries, 0, m_size, key);

		if (index < 0)
		{
			insertAt(~index, key, newValue);
		}
		else
		{
			T oldValue = entries[index].getValue();

			if (oldValue == null)
				entries[index] = new LMEntry<T>(key, newValue);
			else
			{
				newValue = remappingFunction.apply(oldValue, newValue);

				if (newValue == null)
					removeAt(index);
				else
					entries[index] = new LMEntry<T>(key, newValue);
			}
		}

		return newValue;
	}


	//-- interface java.util.SortedMap ----------------------------------------


	public final Comparator<LanguageTag>
	comparator()
	{
		// Null means natural ordering, which is the LanguageTag.compareTo order that the array is
		// kept in.
		return null;
	}


	/**
	 * As SortedMap requires, fromKey is inclusive and toKey exclusive, through the two-key Range
	 * constructor. The view is live and follows later changes through Range.update.
	 */
	public final NavigableMap<LanguageTag,T>
	subMap(LanguageTag fromKey, LanguageTag toKey)
	{
		if (fromKey.compareTo(toKey) > 0)
			throw new IllegalArgumentException();

		Range range = new AscendingRange(fromKey, toKey);
		return new SubMap(range);
	}


	/**
	 * requireNonNull is needed because a null bound inside a Range means unbounded; without it,
	 * headMap(null) would silently cover the whole map.
	 */
	public final NavigableMap<LanguageTag,T>
	headMap(LanguageTag toKey)
	{
		Range range = new AscendingRange(null, Objects.requireNonNull(toKey));
		return new SubMap(range);
	}


	public final NavigableMap<LanguageTag,T>
	tailMap(LanguageTag fromKey)
	{
		Range range = new AscendingRange(Objects.requireNonNull(fromKey), null);
		return new SubMap(range);
	}


	//-- interface java.util.NavigableMap ---------------------------------


	public final LanguageTag
	firstKey()
	{
		// Returns null on an empty map.
		return m_size != 0 ? m_entries[0].getKey() : null;
	}


	public final LanguageTag
	lastKey()
	{
		int size = m_size;
		return size != 0 ? m_entries[size - 1].getKey() : null;
	}


	public final Map.Entry<LanguageTag,T>
	lowerEntry(LanguageTag key)
	{
		// The navigation methods delegate to private helpers over the whole slice [0, m_size),
		// which the sub-map ranges reuse with narrower bounds.
		return lowerEntry(0, m_size, key);
	}


	public final LanguageTag
	lowerKey(LanguageTag key)
	{
		return keyOfEntry(lowerEntry(0, m_size, key));
	}


	public final Map.Entry<LanguageTag,T>
	floorEntry(LanguageTag key)
	{
		return floorEntry(0, m_size, key);
	}


	public final LanguageTag
	floorKey(LanguageTag key)
	{
		return keyOfEntry(floorEntry(0, m_size, key));
	}


	public final Map.Entry<LanguageTag,T>
	ceilingEntry(LanguageTag key)
	{
		return ceilingEntry(0, m_size, key);
	}


	public final LanguageTag
	ceilingKey(LanguageTag key)
	{
		return keyOfEntry(ceilingEntry(0, m_size, key));
	}


	public final Map.Entry<LanguageTag,T>
	higherEntry(LanguageTag key)
	{
		return higherEntry(0, m_size, key);
	}


	public final LanguageTag
	higherKey(LanguageTag key)
	{
		return keyOfEntry(higherEntry(0, m_size, key));
	}


	public final Map.Entry<LanguageTag,T>
	firstEntry()
	{
		// Returns the stored LMEntry itself; its setValue throws, so callers cannot write through
		// it.
		return m_size != 0 ? m_entries[0] : null;
	}


	public final Map.Entry<LanguageTag,T>
	lastEntry()
	{
		int size = m_size;
		return size != 0 ? m_entries[size - 1] : null;
	}


	public final Map.Entry<LanguageTag,T>
	pollFirstEntry()
	{
		return pollFirstEntryImpl();
	}


	public final Map.Entry<LanguageTag,T>
	pollLastEntry()
	{
		return pollLastEntryImpl();
	}


	public final NavigableMap<LanguageTag,T>
	descendingMap()
	{
		// A DescendingRange with no bounds reverses the whole map. That range maps first to last,
		// lower to higher and so on.
		Range range = new DescendingRange();
		return new SubMap(range);
	}


	public final NavigableSet<LanguageTag>
	navigableKeySet()
	{
		return new KeySet();
	}


	public final NavigableSet<LanguageTag>
	descendingKeySet()
	{
		Range range = new DescendingRange();
		return new KeySubSet(range);
	}


	public final NavigableMap<LanguageTag,T>
	subMap(
		LanguageTag fromKey,
		boolean fromInclusive,
		LanguageTag toKey,
		boolean toInclusive)
	{
		if (fromKey.compareTo(toKey) > 0)
			throw new IllegalArgumentException();

		Range range = new AscendingRange(fromKey, fromInclusive, toKey, toInclusive);
		return new SubMap(range);
	}


	public final NavigableMap<LanguageTag,T>
	headMap(LanguageTag toKey, boolean inclusive)
	{
		Range range = new AscendingRange(null, false, Objects.requireNonNull(toKey), inclusive);
		return new SubMap(range);
	}


	public final NavigableMap<LanguageTag,T>
	tailMap(LanguageTag fromKey, boolean inclusive)
	{
		Range range = new AscendingRange(Objects.requireNonNull(fromKey), inclusive, null, false);
		return new SubMap(range);
	}


	//-- LanguageMap specific methods ---------------------------------------


	public final boolean
	isMutable()
	{
		return m_modCount != 0;
	}


	public final boolean
	isImmutable()
	{
		return m_modCount == 0;
	}


	public LanguageMap<T>
	asImmutableMap()
	{
		// Copies the array before freezing the copy, so later changes to this mutable map do not
		// show in the result.
		return isImmutable() ? this : new LanguageMap<T>(this, true, true);
	}


	public LanguageMap<T>
	asMutableMap()
	{
		// Returns this when already mutable, so a caller that changes the result changes the
		// original.
		return isImmutable() ? new LanguageMap<T>(this) : this;
	}


	public LanguageMap<T>
	freeze()
	{
		// Sets the counter to 0 in place, so every mutator then fails in checkImmutable. Iterators
		// created earlier throw ConcurrentModificationException on their next step because the
		// counter no longer matches.
		m_modCount = 0;
		return this;
	}


	public final Map.Entry<LanguageTag,T>
	lookupEntry(LanguageTag tag)
	{
		// Tries the tag, then each ancestor from getParent until that returns null, and returns
		// the first stored entry. The key of the returned entry shows which level matched.
		do
		{
			LMEntry<T> entry = lookupEntry(0, m_size, tag);

			if (entry != null)
				return entry;
		}
		while ((tag = tag.getParent()) != null);

		return null;
	}


	public final T
	lookup(LanguageTag tag)
	{
		return lookup(tag, null);
	}


	public final T
	lookup(LanguageTag tag, T defaultValue)
	{
		// Same parent walk as lookupEntry(LanguageTag). defaultValue is returned only when no
		// level matches; a matching key with a null value gives null.
		do
		{
			LMEntry<T> entry = lookupEntry(0, m_size, tag);

			if (entry != null)
				return entry.getValue();
		}
		while ((tag = tag.getParent()) != null);

		return defaultValue;
	}


	public final Map.Entry<LanguageTag,T>
	lookupEntry(List<LanguageTag> tags)
	{
		// Each tag's whole parent chain, stopped at the undetermined tag, is tried before the next
		// tag in the list. Only when nothing matches does it fall back to the entry for
		// LanguageTag.UNDETERMINED.
		for (LanguageTag tag : tags)
		{
			while (!tag.isUndetermined())
			{
				LMEntry<T> entry = lookupEntry(0, m_size, tag);

				if (entry != null)
					return entry;

				tag = tag.getParent();
			}
		}

		return lookupEntry(LanguageTag.UNDETERMINED);
	}


	public final T
	lookup(List<LanguageTag> tags)
	{
		for (LanguageTag tag : tags)
		{
			while (!tag.isUndetermined())
			{
				LMEntry<T> entry = lookupEntry(0, m_size, tag);

				if (entry != null)
					return entry.getValue();

				tag = tag.getParent();
			}
		}

		return lookup(LanguageTag.UNDETERMINED);
	}


	public final Map.Entry<LanguageTag,T>
	lookupEntry(LanguageList langList)
	{
		// The early return keeps entries[0] from being read on an empty map.
		if (m_size == 0)
			return null;

		LMEntry<T>[] entries = m_entries;

		for (String lang : langList)
		{
			// An empty string matches only when the key of the first entry is undetermined; no
			// other slot is checked.
			if (lang.isEmpty())
			{
				LMEntry<T> entry = entries[0];

				if (entry.getKey().isUndetermined())
					return entry;
			}
			else
			{
				// Linear scan in sorted order. Entries whose language subtag compares lower are
				// skipped, and the scan for this string stops at the first entry that does not
				// compare lower. It succeeds only if that entry has the same subtag and its key is
				// a language-only tag.
				for (int i = 0, n = m_size; i < n; ++i)
				{
					LMEntry<T> entry = entries[i];
					LanguageTag key = entry.getKey();
					int rc = key.compareLanguageSubtag(lang);

					if (rc < 0)
						continue;
					else if (rc == 0 && key.isLanguageOnlyTag())
						return entry;
					else
						break;
				}
			}
		}

		return null;
	}


	public final T
	lookup(LanguageList langList, T defaultValue)
	{
		// Returns defaultValue only when no entry matched; a matched null value is returned as
		// null.
		Map.Entry<LanguageTag,T> entry = lookupEntry(langList);
		return entry != null ? entry.getValue() : defaultValue;
	}


	public final void
	merge(LanguageMap<T> map, BiFunction<? super T, ? super T, ? extends T> function)
	{
		// Chooses a walk by null policy: when both maps forbid nulls, the simpler walk runs;
		// otherwise the walk that skips the other map's null values runs. An empty other map
		// returns without touching m_modCount.
		checkImmutable();

		if (this == map)
			throw new UnsupportedOperationException("same map");

		int otherSize = map.m_size;

		if (otherSize == 0)
			return;

		LMEntry<T>[] otherEntries = map.m_entries;

		if (nullValuesProhibited() && map.nullValuesProhibited())
			mergeNoNullValues(otherEntries, otherSize, function);
		else
			mergeMaybeNullValues(otherEntries, otherSize, function);
	}


	public static <T> LanguageMap<T>
	emptyMap()
	{
		// Every caller shares one instance built through the array constructor, which leaves it
		// frozen, so any mutator on it throws UnsupportedOperationException.
		@SuppressWarnings("unchecked") // the cast is safe here
		LanguageMap<T> map = (LanguageMap<T>) EMPTY;
		return map;
	}


	public static <T> LanguageMap<T>
	singletonMap(T value)
	{
		// Keys the value under LanguageTag.UNDETERMINED; the map is frozen from the start.
		return new LanguageMap<T>(LanguageTag.UNDETERMINED, value);
	}


	public static <T> LanguageMap<T>
	singletonMap(LanguageTag tag, T value)
	{
		// The explicit check fails at creation instead of on a later lookup.
		if (tag == null)
			throw new NullPointerException();

		return new LanguageMap<T>(tag, value);
	}


	public static LanguageMap<String>
	wrap(String s)
	{
		// A null string gives null, an empty string gives the shared empty map, and any other
		// string gives a frozen one-entry map under the undetermined tag.
		if (s == null)
			return null;
		if (s.isEmpty())
			return emptyMap();

		return singletonMap(s);
	}


	//-- protected ----------------------------------------------------------


	protected
	LanguageMap(LanguageMap<T> map, boolean cloneEntries, boolean keepMutState)
	{
		// With cloneEntries false, both maps share one array; clone passes false only for a frozen
		// source. With keepMutState true, the new map is frozen.
		LMEntry<T>[] entries = map.m_entries;

		m_entries = cloneEntries ? clone(entries) : entries;
		m_size = map.m_size;
		m_modCount = keepMutState ? 0 : 1;
	}


	protected
	LanguageMap(LanguageTag tag, T value)
	{
		// Builds a frozen one-entry map; the tag is not checked for null here.
		LMEntry<T>[] entries = newEntryArray(1);
		entries[0] = new LMEntry<T>(tag, value);

		m_entries = entries;
		m_size = 1;
		m_modCount = 0;
	}


	protected
	LanguageMap(LMEntry<T>[] entries)
	{
		// Takes the array as it is, without copying or sorting, and uses its whole length as the
		// size. The caller must therefore pass a fully filled array sorted by key. The map is
		// frozen.
		m_entries = entries;
		m_size = entries.length;
		m_modCount = 0;
	}


	/**
	 * Returns whether the map allows null values. This method can be overwritten
	 * in the derived class.
	 *
	 * @return Return <code>true</code> if the map allows no null values.
	 */
	protected boolean
	nullValuesProhibited()
	{
		return false;
	}


	/**
	 * Ensures that the passed value is not null if null values have been prohibited.
	 *
	 * @param value This is the value which has to be validated.
	 * @param methodName This is the name of the argument holding this value (used
	 *   for a Java exception only).
	 * @exception NullArgumentException Raised if null values have been prohibited
	 *   and <var>value</var> is null.
	 */
	protected void
	validateArgumentValue(T value, String methodName)
	{
		if (value == null && nullValuesProhibited())
			throw new NullArgumentException(methodName);
	}


	/**
	 * Ensures that the passed map does not contain null values if null values
	 * have been prohibited.
	 *
	 * @param map The map to validate.
	 * @exception NullArgumentException Raised if null values have been prohibited
	 *   and <var>map</var> contains null values.
	 */
	@SuppressWarnings("unchecked")

	protected void
	validateArgumentMap(LanguageMap<? extends T> map)
	{
		// If null values aren't prohibited then any input value is allowed.
		// But if null values are prohibited and the other map prohibits null
		// values, then we know that the other map doesn't contain null values.
		// So, we have to validate the argument only if null values are prohibited,
		// but not in the argument map.

		if (nullValuesProhibited() && !map.nullValuesProhibited())
		{
			int otherSize = map.m_size;
			LMEntry<T>[] otherEntries = (LMEntry<T>[]) map.m_entries;

			for (int i = 0; i < otherSize; ++i)
			{
				if (((LMEntry<? extends T>) otherEntries[i]).m_value == null)
					throw new NullArgumentException("map has null value");
			}
		}
	}


	/**
	 * Validates a value computed by a remapping function.
	 *
	 * @param value The value to validate.
	 * @exception NullPointerException Raised if null values have not been
	 * 	prohibited and <var>value</var> is null.
	 */
	protected void
	validateComputedValue(T value)
	{
		if (value == null && !nullValuesProhibited())
			throw new NullPointerException();
	}


	/**
	 * Merge this map with <var>other</var>. The function combines the values of
	 * keys contained in both maps; if it returns null, the mapping is removed.
	 * The function will not be called if and only if all mappings are contained
	 * in only one of the maps (i.e. only one of the maps has a mapping for the key).
	 * <p>
	 * <b>Attention:</b> Both maps must prohibit null values.
	 *
	 * @param other The map to merge into this map.
	 * @param function The function for merging duplicates of signature
	 * 	<code>(T, T) -> T</code>.
	 */
	protected final void
	mergeNoNullValues(LanguageMap<T> other, BiFunction<? super T, ? super T, ? extends T> function)
	{
		assert nullValuesProhibited() && other.nullValuesProhibited();

		checkImmutable();

		if (this == other)
			throw new UnsupportedOperationException("same map");

		int otherSize = other.m_size;

		if (otherSize != 0)
			mergeNoNullValues(other.m_entries, otherSize, function);
	}


	// -- protected (static) -----------------------------------------------


	protected static <T> LMEntry<T>[]
	emptyEntryArray()
	{
		@SuppressWarnings("unchecked") // the cast is safe here
		LMEntry<T>[] entry = (LMEntry<T>[]) EMPTY_ENTRIES;
		return entry;
	}


	protected static <T> LMEntry<T>[]
	newEntryArray(int capacity)
	{
		// Capacity 0 reuses the shared empty array instead of allocating one.
		if (capacity == 0)
			return emptyEntryArray();

		@SuppressWarnings("unchecked")
		LMEntry<T>[] entries = new LMEntry[capacity];
		return entries;
	}


	// -- protected final (inner classes) ----------------------------------


	protected static final class
	LMEntry<T> implements Map.Entry<LanguageTag,T>
	{
		/**
		 * Key and value are final and setValue throws, so an entry never changes after creation;
		 * this is what lets several arrays hold the same entry.
		 */
		LMEntry(LanguageTag key, T value)
			{ m_key = key; m_value = value; }
		/**
		 * Copies from an entry whose value type is a subtype, so entries of a LanguageMap<?
		 * extends T> can be stored in this map.
		 */
		LMEntry(LMEntry<? extends T> entry)
			{ m_key = entry.m_key; m_value = entry.m_value; }

		public boolean
		equals(Object object)
		{
			// Accepts any Map.Entry. Keys are compared with equals, and values with Objects.equals
			// so a null value is allowed.
			if (!(object instanceof Map.Entry))
				return false;

			Map.Entry<?,?> entry = (Map.Entry<?,?>) object;
			return m_key.equals(entry.getKey()) && Objects.equals(m_value, entry.getValue());
		}

		public int
		hashCode()
		{
			// Key hash XOR value hash, as the Map.Entry contract requires, with 0 for a null
			// value.
			return m_key.hashCode() ^ Objects.hashCode(m_value);
		}

		public LanguageTag getKey() { return m_key; }
		public T getValue() { return m_value; }
		public T setValue(T value) { throw new UnsupportedOperationException(); }

		/**
		 * This overload is chosen when the argument's static type is LMEntry, as in
		 * LanguageMap.equals; it gives the same result as the Object version.
		 */
		boolean
		equals(LMEntry<?> entry)
		{
			return m_key.equals(entry.m_key) && Objects.equals(m_value, entry.m_value);
		}

		int
		compareByKey(LMEntry<T> entry)
			{ return m_key.compareTo(entry.m_key); }

		private final LanguageTag m_key;
		private final T m_value;
	}


	//-- private ------------------------------------------------------------


	private int
	incrModCount()
	{
		// Steps by two, so a mutable counter that starts at 1 stays odd and never reaches the
		// frozen marker 0, even when it wraps: Integer.MAX_VALUE + 2 gives Integer.MIN_VALUE + 1.
		// Returns the new value so an iterator can adopt it after its own removal.
		assert m_modCount != 0;
		m_modCount += 2;
		return m_modCount;
	}


	private void
	checkImmutable()
	{
		if (isImmutable())
			throw new UnsupportedOperationException("map is immutable");
	}


	private boolean containsValue(int start, int end, Object value)
	{
		// Linear scan of [start, end), used for the whole map and for sub-map windows.
		LMEntry<T>[] entries = m_entries;

		for (int i = start; i < end; ++i)
		{
			if (Objects.equals(entries[i].getValue(), value))
				return true;
		}

		return false;
	}


	private LMEntry<T>
	lookupEntry(int start, int end, LanguageTag tag)
	{
		// Searches the slice [start, end) by binary search while more than 16 entries remain, then
		// by a linear scan with equals. This relies on equals agreeing with compareTo for
		// LanguageTag.
		int n = end - start;

		// On an empty slice, requireNonNull makes a null tag throw NullPointerException even
		// though there is nothing to search.
		if (n <= 0)
			{ assert n == 0; Objects.requireNonNull(tag); }
		else
		{
			LMEntry<T>[] entries = m_entries;

			while (n > 16)
			{
				// The unsigned shift keeps the midpoint non-negative even if start + end overflows
				// int.
				int mid = (start + end) >>> 1;
				LMEntry<T> entry = entries[mid];
				int rc = entry.getKey().compareTo(tag);

				if (rc == 0)
					return entry;
				else if (rc < 0)
					start = mid + 1;
				else
					end = mid;

				n = end - start;
			}

			// linear scan
			do
			{
				LMEntry<T> entry = entries[start];

				if (tag.equals(entry.getKey()))
					return entry;
			}
			while (++start < end);
		}

		return null;
	}


	/**
	 * @return Return immediate predecessor of <code>tag</code>, or null if no such
	 * 	element exists.
	 */
	private LMEntry<T>
	lowerEntry(int start, int end, LanguageTag tag)
	{
		LMEntry<T>[] entries = m_entries;

		// lookupIndex gives the slot of an equal key or ~insertionPoint; either way the
		// predecessor is one slot lower. Example: with keys [a, c, e], lower(d) gets ~2, so 2 - 1
		// = 1 gives c; lower(a) gets 0 - 1 = -1, below start, so null.
		int index = lookupIndex(entries, start, end, tag);
		index = index >= 0 ? index - 1 : ~index - 1;
		return index >= start ? entries[index] : null;
	}


	/**
	 * @return Return immediate predecessor or self of <code>tag</code>, or null if no
	 * 	such element exists.
	 */
	private LMEntry<T>
	floorEntry(int start, int end, LanguageTag tag)
	{
		LMEntry<T>[] entries = m_entries;

		// An exact match is returned as is; otherwise the answer is the slot just below the
		// insertion point.
		int index = lookupIndex(entries, start, end, tag);

		if (index >= 0)
			return entries[index];

		index = ~index - 1;
		return index >= start ? entries[index] : null;
	}


	/**
	 * @return Return immediate successor or self of <code>tag</code>, or null if no
	 * 	such element exists.
	 */
	private LMEntry<T>
	ceilingEntry(int start, int end, LanguageTag tag)
	{
		LMEntry<T>[] entries = m_entries;

		// Without an exact match, the answer is the insertion point itself, unless that is at or
		// past end.
		int index = lookupIndex(entries, start, end, tag);

		if (index >= 0)
			return entries[index];

		index = ~index;
		return index < end ? entries[index] : null;
	}


	/**
	 * @return Return immediate successor of <code>tag</code>, or null if no such
	 * 	element exists.
	 */
	private LMEntry<T>
	higherEntry(int start, int end, LanguageTag tag)
	{
		LMEntry<T>[] entries = m_entries;

		// Example: with keys [a, c, e], higher(c) finds slot 1 and returns slot 2, entry e;
		// higher(e) gets slot 3, which equals end, so null.
		int index = lookupIndex(entries, start, end, tag);
		index = index >= 0 ? index + 1 : ~index;
		return index < end ? entries[index] : null;
	}


	private LMEntry<T>
	pollFirstEntryImpl()
	{
		checkImmutable();

		int size = m_size;

		if (size == 0)
			return null;

		LMEntry<T>[] entries = m_entries;
		LMEntry<T> polledEntry = entries[0];

		size -= 1;
		// Removing the head shifts every remaining entry one slot left, so it takes O(n) time. The
		// vacated last slot is nulled so the array keeps no stale reference.
		System.arraycopy(entries, 1, entries, 0, size);
		entries[size] = null;
		m_size = size;
		incrModCount();
		return polledEntry;
	}


	private LMEntry<T>
	pollLastEntryImpl()
	{
		checkImmutable();

		int size = m_size;

		if (size == 0)
			return null;

		// Only the last slot is cleared; nothing moves.
		LMEntry<T>[] entries = m_entries;
		size -= 1;
		LMEntry<T> polledEntry = entries[size];
		entries[size] = null;
		m_size = size;
		incrModCount();
		return polledEntry;
	}


	/**
	 * Merge this map with <var>otherEntries</var>.
	 *
	 * @param otherEntries The array of entries to merge into our entries.
	 * @param otherSize The number of entries in <var>otherEntries</var>.
	 * @param function The function for merging duplicates of signature
	 * 	<code>(T, T) -> T</code>.
	 * 	<i>Note:</i>Non-mergable duplicates can be simply finally overwritten by
	 * 	the value from <i>other</i>. A null result removes the mapping.
	 */
	private void
	mergeNoNullValues(
		LMEntry<T>[] otherEntries,
		int otherSize,
		BiFunction<? super T, ? super T, ? extends T> function)
	{
		assert(otherSize != 0);

		// Bumps the counter once at the start; the array forms of insertAt and removeAt used below
		// do not bump it.
		incrModCount();

		int size = m_size;
		int i = 0;
		int j = 0;

		// An empty map takes a copy of the other array as it is, spare capacity included.
		if (size == 0)
		{
			m_entries = otherEntries.clone();
			m_size = otherSize;
		}
		else
		{
			LMEntry<T>[] entries = m_entries;

			// Two-pointer walk over both sorted arrays. Example: this [a:1, c:3], other [b:2,
			// c:4], with a summing function: a < b gives i=1; c > b inserts b at slot 1 to make
			// [a, b, c], with i=2 and j=1; c == c stores 3+4=7, giving i=3 and j=2, and the walk
			// ends.
			while (i < size && j < otherSize)
			{
				LMEntry<T> entry = entries[i];
				LMEntry<T> otherEntry = otherEntries[j];
				int rc = entry.compareByKey(otherEntry);

				if (rc < 0)
				{
					++i;
				}
				else if (rc > 0)
				{
					// insertAt may return a larger array, so the local must be replaced. After the
					// insert, i moves past the new entry to the entry it pushed right.
					entries = insertAt(entries, size, i, otherEntry);
					++size;
					++i;
					++j;
				}
				else
				{
					T newValue = function.apply(entry.getValue(), otherEntry.getValue());

					if (newValue == null)
					{
						// i does not advance because the next entry has shifted into slot i.
						removeAt(entries, size, i);
						--size;
					}
					else
					{
						validateComputedValue(newValue);
						entries[i] = new LMEntry<T>(entry.getKey(), newValue);
						++i;
					}

					++j;
				}
			}

			// The remaining other entries are greater than every key here, so they are appended in
			// order.
			while (j < otherSize)
				entries = insertAt(entries, size++, i++, otherEntries[j++]);
		}
	}


	/**
	 * Merge this map with <var>otherEntries</var>. Entries with null values in
	 * <var>otherEntries</var> are skipped.
	 *
	 * @param otherEntries The array of entries to merge into our entries.
	 * @param otherSize The number of entries in <var>otherEntries</var>.
	 * @param function The function for merging duplicates of signature
	 * 	<code>(T, T) -> T</code>.
	 * 	<i>Note:</i>Non-mergable duplicates can be simply finally overwritten by
	 * 	the value from <i>other</i>. A null result removes the mapping.
	 */
	private void
	mergeMaybeNullValues(
		LMEntry<T>[] otherEntries,
		int otherSize,
		BiFunction<? super T, ? super T, ? extends T> function)
	{
		assert(otherSize != 0);

		// As in the other walk, the counter is bumped once, even if nothing ends up changing.
		incrModCount();

		LMEntry<T>[] entries = m_entries;
		int size = m_size;
		int i = 0;
		int j = 0;

		while (i < size && j < otherSize)
		{
			LMEntry<T> entry = entries[i];
			LMEntry<T> otherEntry = otherEntries[j];
			int rc = entry.compareByKey(otherEntry);

			if (rc < 0)				// this map contains a value of key 'entry.getKey' which
				++i;					// is not present in the other map
			else if (rc > 0)
			{
				// Null values from the other map are never copied in; only j moves on.
				if (otherEntry.getValue() != null)
				{
					entries = insertAt(entries, size, i, otherEntry);
					++size;
					++i;
				}
				++j;
			}
			else
			{
				T otherValue = otherEntry.getValue();

				if (otherValue == null)
				{
					// other map contains a value of key 'entry.getKey' which is null
					++i;
				}
				else
				{
					// The function runs only when both values are non-null. A null here is
					// overwritten by the other map's entry object itself, which both maps can hold
					// because entries never change.
					T myValue = entry.getValue();

					if (myValue == null)
					{
						// only the other map contains a real value for this key
						entries[i] = otherEntry;
						++i;
					}
					else
					{
						T newValue = function.apply(myValue, otherValue);

						if (newValue == null)
						{
							removeAt(entries, size, i);
							--size;
						}
						else
						{
							validateComputedValue(newValue);
							entries[i] = new LMEntry<T>(entry.getKey(), newValue);
							++i;
						}
					}
				}

				++j;
			}
		}

		// Leftover other entries are appended in order, again skipping null values.
		while (j < otherSize)
		{
			LMEntry<T> entry = otherEntries[j++];

			if (entry.getValue() != null)
				entries = insertAt(entries, size++, i++, entry);
		}
	}


	/**
	 * Binary search over [start, end) that returns the slot of an equal key, or ~insertionPoint
	 * (always negative) when the key is absent, so one int carries both cases. Example: with keys
	 * [a, c, e] and tag d, mid 1 (c < d) sets start=2, mid 2 (e > d) sets end=2, and the result is
	 * ~2 = -3; ~(-3) = 2 is where d belongs.
	 */
	private static int
	lookupIndex(LMEntry<?>[] entries, int start, int end, LanguageTag tag)
	{
		if (start >= end)
		{
			assert start == end;
			// A null tag throws NullPointerException even when there is nothing to compare.
			Objects.requireNonNull(tag);
		}
		else
		{
			do
			{
				int mid = (start + end) / 2;
				int rc = entries[mid].getKey().compareTo(tag);

				if (rc == 0)
					return mid;
				if (rc < 0)
					start = mid + 1;
				else
					end = mid;
			}
			while (start < end);
		}

		return ~start;
	}


	private void
	insertAt(int index, LanguageTag key, T value)
	{
		// Bumps the counter and then delegates; the array form stores the possibly grown array
		// back in m_entries.
		incrModCount();
		insertAt(m_entries, m_size, index, new LMEntry<T>(key, value));
	}


	private LMEntry<T>[]
	insertAt(LMEntry<T>[] entries, int size, int index, LMEntry<T> entry)
	{
		// Callers must pass the current array and size; the assertion checks that neither is
		// stale.
		assert entries == m_entries && size == m_size;

		// Grows by doubling, with a minimum of 1 so the shared empty array becomes a length-1
		// array; Arrays.copyOf fills the new slots with null.
		if (entries.length == size)
			entries = Arrays.copyOf(entries, Math.max(size << 1, 1));

		// Shifts [index, size) one slot right to free slot index.
		System.arraycopy(entries, index, entries, index + 1, size++ - index);
		entries[index] = entry;
		m_entries = entries;
		m_size = size;
		return entries;
	}


	private LMEntry<T>
	removeAt(int index)
	{
		// Bumps the counter and removes the entry; the removed entry is returned so callers can
		// read its value.
		incrModCount();
		return removeAt(m_entries, m_size, index);
	}


	private LMEntry<T>
	removeAt(LMEntry<T>[] entries, int size, int index)
	{
		assert entries == m_entries && size == m_size;

		LMEntry<T> entry = entries[index];
		size -= 1;
		// Shifts the tail left over the removed slot and nulls the now unused last slot. The array
		// form leaves the counter to its caller.
		System.arraycopy(entries, index + 1, entries, index, size - index);
		entries[size] = null;
		m_size = size;
		return entry;
	}


	private void
	clearRange(int start, int end)
	{
		// Removes the slice [start, end) with one arraycopy, and Arrays.fill nulls the slots freed
		// at the top. Example: with size 6, clearing [1, 3) moves slots 3..5 to 1..3, the size
		// becomes 4, and slots 4 and 5 are nulled.
		int length = end - start;

		// An empty slice changes nothing and leaves the counter alone, so views do not recompute
		// their bounds.
		if (length != 0)
		{
			LMEntry<T>[] entries = m_entries;
			int size = m_size;

			System.arraycopy(entries, end, entries, start, size - end);
			size -= length;
			Arrays.fill(entries, size, m_size, null);
			m_size = size;
			incrModCount();
		}
	}


	// -- private (static) -------------------------------------------------


	private static <T> LMEntry<T>[]
	clone(LMEntry<T>[] entries)
	{
		// A zero-length array is returned as is, so the shared empty array stays shared.
		return entries.length != 0 ? entries.clone() : entries;
	}


	private static int
	capacityForSize(int size)
	{
		assert size >= 0;

		int capacity = Algorithm.gRoundUpToPowerOf2(size);
		// A negative result from the rounding helper is replaced by Integer.MAX_VALUE so the
		// capacity stays a valid array length.
		return capacity >= 0 ? capacity : Integer.MAX_VALUE;
	}


	private static LanguageTag
	keyOfEntry(LMEntry<?> entry)
	{
		// Accepts null so every navigation method can return null when there is no neighbour.
		return entry != null ? entry.getKey() : null;
	}


	// -- private (inner classes) ------------------------------------------


	private abstract class
	IteratorBase<S> implements Iterator<S>
	{
		/**
		 * Records the counter at creation; a later structural change not made through this
		 * iterator makes nextEntry and remove throw ConcurrentModificationException. hasNext only
		 * compares the cursor with the current size.
		 */
		private IteratorBase()
			{ m_expModCount = m_modCount; }

		public final boolean
		hasNext() { return m_next < m_size; }

		public final void
		remove()
		{
			checkImmutable();

			if (m_expModCount != m_modCount)
				throw new ConcurrentModificationException();

			int index = m_last;
			int size = m_size;

			// m_last is -1 before the first next and after a remove, so a second remove without a
			// next between them throws IllegalStateException.
			if (index < 0 || index >= size)
				throw new IllegalStateException();

			LMEntry<T>[] entries = m_entries;
			size -= 1;
			System.arraycopy(entries, index + 1, entries, index, size - index);
			entries[size] = null;
			m_size = size;
			// Adopts the bumped counter so this iterator's own removal is not taken as a
			// concurrent change. m_next steps back to index because the following entry has
			// shifted into that slot.
			m_expModCount = incrModCount();
			m_next = index;
			m_last = -1;
		}

		protected final LMEntry<T>
		nextEntry()
		{
			if (m_expModCount != m_modCount)
				throw new ConcurrentModificationException();

			int currentIndex = m_next;

			if (currentIndex >= m_size)
				throw new NoSuchElementException();

			m_last = currentIndex;
			m_next = currentIndex + 1;
			return m_entries[currentIndex];
		}

		/**
		 * m_next is the slot the next call returns; m_last is the slot last returned, or -1.
		 */
		private int m_next = 0;
		private int m_last = -1;
		private int m_expModCount;
	}


	/**
	 * The three iterators differ only in which part of the entry next returns.
	 */
	private final class
	KeySetIterator extends IteratorBase<LanguageTag>
	{
		public LanguageTag
		next() { return nextEntry().getKey(); }
	}


	private final class
	ValuesIterator extends IteratorBase<T>
	{
		public T
		next() { return nextEntry().getValue(); }
	}


	private final class
	EntrySetIterator extends IteratorBase<Map.Entry<LanguageTag,T>>
	{
		public LMEntry<T>
		next() { return nextEntry(); }
	}


	/**
	 * Live key view of the whole map. Navigation reuses the map's private helpers over [0,
	 * m_size), and the sub-set methods build KeySubSet views over a Range.
	 */
	private final class
	KeySet extends AbstractSet<LanguageTag> implements NavigableSet<LanguageTag>
	{
		public KeySetIterator
		iterator()
			{ return new KeySetIterator(); }

		public int size()
			{ return m_size; }
		public boolean isEmpty()
			{ return m_size == 0; }
		public void clear()
			{ LanguageMap.this.clear(); }

		public boolean contains(Object object)
			{ return lookupEntry(0, m_size, (LanguageTag) object) != null; }

		public Comparator<? super LanguageTag> comparator()
			{ return null; }
		/**
		 * The default SortedSet bounds apply: the lower bound is inclusive and the upper bound
		 * exclusive.
		 */
		public NavigableSet<LanguageTag> subSet(LanguageTag a, LanguageTag b)
			{ return subSet(a, true, b, false); }
		public NavigableSet<LanguageTag> headSet(LanguageTag a)
			{ return headSet(a, false); }
		public NavigableSet<LanguageTag> tailSet(LanguageTag a)
			{ return tailSet(a, true); }
		public LanguageTag first()
			{ return m_size != 0 ? m_entries[0].getKey() : null; }
		public LanguageTag last()
			{ return m_size != 0 ? m_entries[m_size - 1].getKey() : null; }
		public LanguageTag lower(LanguageTag element)
			{ return keyOfEntry(lowerEntry(0, m_size, element)); }
		public LanguageTag floor(LanguageTag element)
			{ return keyOfEntry(floorEntry(0, m_size, element)); }
		public LanguageTag ceiling(LanguageTag element)
			{ return keyOfEntry(ceilingEntry(0, m_size, element)); }
		public LanguageTag higher(LanguageTag element)
			{ return keyOfEntry(higherEntry(0, m_size, element)); }
		public LanguageTag pollFirst()
			{ return keyOfEntry(pollFirstEntryImpl()); }
		public LanguageTag pollLast()
			{ return keyOfEntry(pollLastEntryImpl()); }
		public NavigableSet<LanguageTag> descendingSet()
			{ return new KeySubSet(new DescendingRange()); }
		public Iterator<LanguageTag> descendingIterator()
			{ DescendingRange range = new DescendingRange(); return range.iterator(LMEntry::getKey); }
		public NavigableSet<LanguageTag> subSet(LanguageTag fromElement, boolean fromInclusive, LanguageTag toElement, boolean toInclusive)
			{
				if (fromElement.compareTo(toElement) > 0)
					throw new IllegalArgumentException("fromElement greater than toElement");

				AscendingRange range = new AscendingRange(fromElement, fromInclusive, toElement, toInclusive);
				return new KeySubSet(range);
			}
		public NavigableSet<LanguageTag> headSet(LanguageTag toElement, boolean inclusive)
			{
				AscendingRange range = new AscendingRange(null, false, toElement, inclusive);
				return new KeySubSet(range);
			}
		public NavigableSet<LanguageTag> tailSet(LanguageTag fromElement, boolean inclusive)
			{
				AscendingRange range = new AscendingRange(fromElement, inclusive, null, false);
				return new KeySubSet(range);
			}
	}


	/**
	 * Values in key order; contains scans linearly because values are unsorted.
	 */
	private final class
	ValueCollection extends AbstractCollection<T>
	{
		public Iterator<T>
		iterator()
			{ return new ValuesIterator(); }

		public int size()
			{ return LanguageMap.this.size(); }
		public boolean isEmpty()
			{ return LanguageMap.this.isEmpty(); }
		public void clear()
			{ LanguageMap.this.clear(); }

		public boolean contains(Object object)
			{ return LanguageMap.this.containsValue(0, m_size, object); }
	}


	/**
	 * AbstractSet supplies contains and remove by iterating, and removal goes through the
	 * iterator's remove.
	 */
	private final class
	EntrySet extends AbstractSet<Map.Entry<LanguageTag,T>>
	{
		public EntrySetIterator
		iterator()
			{ return new EntrySetIterator(); }

		public int size()
			{ return LanguageMap.this.size(); }
		public boolean isEmpty()
			{ return LanguageMap.this.isEmpty(); }
		public void clear()
			{ LanguageMap.this.clear(); }
	}


	/**
	 * Describes a key window by its bound keys, where null means unbounded, and by offsets that
	 * turn a found bound into a slot index. update converts this into the slot slice [fromIdx,
	 * toIdx) and caches it against m_modCount.
	 */
	private abstract class
	Range
	{
		/**
		 * Two-key form: the lower bound is inclusive and the upper bound exclusive.
		 */
		protected Range(LanguageTag fromKey, LanguageTag toKey)
			{ this(fromKey, 0, toKey, 0); }
		/**
		 * An inclusive lower bound gives offset 0 and an exclusive one gives 1; an inclusive upper
		 * bound gives 1 and an exclusive one gives 0. A found bound's slot plus its offset is then
		 * the slice edge. Example: with keys [a, b, c, d], from b exclusive to d inclusive gives
		 * fromIdx = 1 + 1 = 2 and toIdx = 3 + 1 = 4, the slice c..d.
		 */
		protected Range(LanguageTag fromKey, boolean isFromKeyIncluded, LanguageTag toKey, boolean isToKeyIncluded)
			{ this(fromKey, isFromKeyIncluded ? 0 : 1, toKey, isToKeyIncluded ? 1 : 0); }
		protected Range(LanguageTag fromKey, int fromOffs, LanguageTag toKey, int toOffs)
			{ m_fromKey = fromKey; m_fromOffs = fromOffs; m_toKey = toKey; m_toOffs = toOffs; }

		final void
		clear()
		{
			checkImmutable();

			// Removes only the entries inside the window, with one clearRange.
			if (update())
				clearRange(fromIdx, toIdx);
		}

		final boolean
		contains(Object object)
			{ return update() && lookupEntry(fromIdx, toIdx, (LanguageTag) object) != null; }

		final boolean
		update()
		{
			int currModCount = m_modCount;

			// Recomputes only when the map's counter has moved. Value replacements leave both the
			// counter and every slot unchanged, so the cached slice stays right.
			if (m_currModCount != currModCount)
			{
				m_currModCount = currModCount;

				LMEntry<T>[] entries = m_entries;
				int end = m_size;

				if (m_fromKey == null)
					fromIdx = 0;
				else
				{
					int index = lookupIndex(entries, 0, end, m_fromKey);
					// A bound key that is not in the map uses its insertion point for either edge,
					// since that slot already separates the keys below it from those above.
					fromIdx = index >= 0 ? index + m_fromOffs : ~index;
				}

				if (m_toKey == null)
					toIdx = end;
				else
				{
					int index = lookupIndex(entries, 0, end, m_toKey);
					toIdx = index >= 0 ? index + m_toOffs : ~index;
				}
			}

			// True when the window holds at least one entry. This also covers an inverted slice,
			// as with keys [a, b, c] and from b exclusive to b exclusive, where fromIdx = 2
			// exceeds toIdx = 1.
			return fromIdx < toIdx;
		}

		/**
		 * Checks a key against the bound keys rather than the cached slots, so it also works for
		 * keys that are not in the map.
		 */
		final boolean
		inRange(LanguageTag key) { return !tooSmall(key) && !tooLarge(key); }

		final boolean
		inRange(LanguageTag key, boolean inclusive) {
			return inclusive ? inRange(key) : inClosedRange(key);
		}

		/**
		 * Direction-specific operations: AscendingRange maps each one onto the abs helper of the
		 * same name, and DescendingRange maps each to its mirror.
		 */
		abstract Comparator<LanguageTag>
		comparator();

		abstract LMEntry<T>
		first();

		abstract LMEntry<T>
		last();

		abstract LMEntry<T>
		lower(LanguageTag element);

		abstract LMEntry<T>
		floor(LanguageTag element);

		abstract LMEntry<T>
		ceiling(LanguageTag element);

		abstract LMEntry<T>
		higher(LanguageTag element);

		abstract LMEntry<T>
		pollFirst();

		abstract LMEntry<T>
		pollLast();

		abstract Range
		subRange(LanguageTag fromKey, boolean isFromKeyIncluded, LanguageTag toKey, boolean isToKeyIncluded);

		abstract Range
		headRange(LanguageTag toKey, boolean inclusive);

		abstract Range
		tailRange(LanguageTag fromKey, boolean inclusive);

		abstract <S> RangeIterator<S>
		iterator(Function<LMEntry<T>,S> access);

		abstract Range inverseRange();

		/**
		 * The abs helpers work in ascending slot order on the cached slice, calling update first
		 * so the slice is current.
		 */
		protected final LMEntry<T>
		absFirst()
			{ return update() && fromIdx != toIdx ? m_entries[fromIdx] : null; }

		protected final LMEntry<T>
		absLast()
			{ return update() && toIdx != fromIdx ? m_entries[toIdx - 1] : null; }

		protected final LMEntry<T>
		absLower(LanguageTag element)
			{ return update() ? lowerEntry(fromIdx, toIdx, element) : null; }

		protected final LMEntry<T>
		absFloor(LanguageTag element)
			{ return update() ? floorEntry(fromIdx, toIdx, element) : null; }

		protected final LMEntry<T>
		absCeiling(LanguageTag element)
			{ return update() ? ceilingEntry(fromIdx, toIdx, element) : null; }

		protected final LMEntry<T>
		absHigher(LanguageTag element)
			{ return update() ? higherEntry(fromIdx, toIdx, element) : null; }

		protected final LMEntry<T>
		absPollFirst()
		{
			checkImmutable();
			// removeAt bumps the counter, so the next update recomputes the slice.
			return update() && fromIdx != toIdx ? removeAt(fromIdx) : null;
		}

		protected final LMEntry<T>
		absPollLast()
		{
			checkImmutable();
			return update() && toIdx != fromIdx ? removeAt(toIdx - 1) : null;
		}

		private boolean
		inClosedRange(LanguageTag key)
		{
			return m_fromKey == null || key.compareTo(m_fromKey) >= 0 ||
				m_toKey == null || key.compareTo(m_toKey) <= 0;
		}

		private boolean
		tooSmall(LanguageTag key)
		{
			// rc < m_fromOffs: with an inclusive bound (offset 0), only keys below fromKey are too
			// small; with an exclusive bound (offset 1), fromKey itself is too small as well.
			if (m_fromKey != null)
			{
				int rc = key.compareTo(m_fromKey);
				return rc < m_fromOffs;
			}
			return false;
		}

		private boolean
		tooLarge(LanguageTag key)
		{
			// rc >= m_toOffs: an inclusive bound (offset 1) rejects only keys above toKey, while
			// an exclusive bound (offset 0) rejects toKey as well.
			if (m_toKey != null)
			{
				int rc = key.compareTo(m_toKey);
				return rc >= m_toOffs;
			}
			return false;
		}

		/**
		 * The cached slice bounds are valid only after update has run.
		 */
		int fromIdx, toIdx;
		/**
		 * Starts at 2, a value the map counter never takes because it is 0 or odd, so the first
		 * update always computes the slice.
		 */
		private int m_currModCount = 2;
		protected final LanguageTag m_fromKey, m_toKey;
		protected final int m_fromOffs, m_toOffs;
	}

	private final class
	AscendingRange extends Range
	{
		AscendingRange(LanguageTag fromKey, LanguageTag toKey) { super(fromKey, toKey); }
		AscendingRange(LanguageTag fromKey, boolean isFromKeyIncluded, LanguageTag toKey, boolean isToKeyIncluded)
			{ super(fromKey, isFromKeyIncluded, toKey, isToKeyIncluded); }
		AscendingRange(LanguageTag fromKey, int fromOffs, LanguageTag toKey, int toOffs)
			{ super(fromKey, fromOffs, toKey, toOffs); }

		Comparator<LanguageTag> comparator() { return null; }
		LMEntry<T> first() { return absFirst(); }
		LMEntry<T> last() { return absLast(); }
		LMEntry<T> lower(LanguageTag element) { return absLower(element); }
		LMEntry<T> floor(LanguageTag element) { return absFloor(element); }
		LMEntry<T> ceiling(LanguageTag element) { return absCeiling(element); }
		LMEntry<T> higher(LanguageTag element) { return absHigher(element); }
		LMEntry<T> pollFirst() { return absPollFirst(); }
		LMEntry<T> pollLast() { return absPollLast(); }

		Range
		subRange(
			LanguageTag fromKey, boolean isFromKeyIncluded, LanguageTag toKey, boolean isToKeyIncluded)
		{
			// New bounds must lie inside this window; inRange checks them against the current
			// bound keys.
			if (fromKey.compareTo(toKey) > 0)
				throw new IllegalArgumentException("fromKey greater than toKey");
			if (!inRange(fromKey, isFromKeyIncluded))
				throw new IllegalArgumentException("fromKey out of range");
			if (!inRange(toKey, isToKeyIncluded))
				throw new IllegalArgumentException("toKey out of range");

			return new AscendingRange(fromKey, isFromKeyIncluded, toKey, isToKeyIncluded);
		}

		Range headRange(LanguageTag toKey, boolean inclusive)
		{
			if (!inRange(toKey, inclusive))
				throw new IllegalArgumentException("toKey out of range");

			return new AscendingRange(null, false, toKey, inclusive);
		}

		Range tailRange(LanguageTag fromKey, boolean inclusive)
		{
			if (!inRange(fromKey, inclusive))
				throw new IllegalArgumentException("fromKey out of range");

			return new AscendingRange(fromKey, inclusive, null, false);
		}

		<S> RangeIterator<S>
		iterator(Function<LMEntry<T>,S> access)
			{ return new AscendingRangeIterator<S>(this, access); }

		/**
		 * Same bounds and offsets, opposite direction; descending views are built this way.
		 */
		Range inverseRange()
			{ return new DescendingRange(m_fromKey, m_fromOffs, m_toKey, m_toOffs); }
	}

	private final class
	DescendingRange extends Range
	{
		/**
		 * No bounds: the whole map, walked from the last entry.
		 */
		DescendingRange() { super(null, null); }
		DescendingRange(LanguageTag fromKey, boolean isFromKeyIncluded, LanguageTag toKey, boolean isToKeyIncluded)
			{ super(fromKey, isFromKeyIncluded, toKey, isToKeyIncluded); }
		DescendingRange(LanguageTag fromKey, int fromOffs, LanguageTag toKey, int toOffs)
			{ super(fromKey, fromOffs, toKey, toOffs); }

		/**
		 * Reverse natural order is what descending views report as their comparator.
		 */
		Comparator<LanguageTag> comparator() { return Collections.reverseOrder(); }
		LMEntry<T> first() { return absLast(); }
		LMEntry<T> last() { return absFirst(); }
		LMEntry<T> lower(LanguageTag element) { return absHigher(element); }
		LMEntry<T> floor(LanguageTag element) { return absCeiling(element); }
		LMEntry<T> ceiling(LanguageTag element) { return absFloor(element); }
		LMEntry<T> higher(LanguageTag element) { return absLower(element); }
		LMEntry<T> pollFirst() { return absPollLast(); }
		LMEntry<T> pollLast() { return absPollFirst(); }

		Range
		subRange(
			LanguageTag fromKey,
			boolean isFromKeyIncluded,
			LanguageTag toKey,
			boolean isToKeyIncluded)
		{
			// In descending order fromKey is the larger key, so the bounds are swapped into
			// ascending form when the range is built.
			if (fromKey.compareTo(toKey) < 0)
				throw new IllegalArgumentException("fromKey less than toKey");
			if (!inRange(fromKey, isFromKeyIncluded))
				throw new IllegalArgumentException("fromKey out of range");
			if (!inRange(toKey, isToKeyIncluded))
				throw new IllegalArgumentException("toKey out of range");

			return new DescendingRange(toKey, isToKeyIncluded, fromKey, isFromKeyIncluded);
		}

		Range headRange(LanguageTag toKey, boolean inclusive)
		{
			if (!inRange(toKey, inclusive))
				throw new IllegalArgumentException("toKey out of range");

			// A descending head covers the keys above toKey, so toKey becomes the ascending lower
			// bound.
			return new DescendingRange(toKey, inclusive, null, false);
		}

		Range tailRange(LanguageTag fromKey, boolean inclusive)
		{
			if (!inRange(fromKey, inclusive))
				throw new IllegalArgumentException("fromKey out of range");

			// A descending tail covers the keys below fromKey, so fromKey becomes the ascending
			// upper bound.
			return new DescendingRange(null, false, fromKey, inclusive);
		}

		<S> RangeIterator<S>
		iterator(Function<LMEntry<T>,S> access)
			{ return new DescendingRangeIterator<S>(this, access); }

		Range inverseRange()
			{ return new AscendingRange(m_fromKey, m_fromOffs, m_toKey, m_toOffs); }
	}

	private abstract class
	RangeIterator<S> implements Iterator<S>
	{
		private RangeIterator(Range range, Function<LMEntry<T>,S> access)
		{
			// Refreshes the slice once at creation and starts at its first slot in iteration
			// order; later checks read the bounds from the Range each time.
			m_range = range;
			m_access = access;
			range.update();
			m_next = first(range);
			m_last = -1;
			m_expModCount = m_modCount;
		}

		public final boolean
		hasNext()
		{
			if (m_expModCount != m_modCount)
				throw new ConcurrentModificationException();

			return inRange(m_next);
		}

		public final S
		next()
		{
			if (m_expModCount != m_modCount)
				throw new ConcurrentModificationException();

			int next = m_next;

			if (!inRange(next))
				throw new NoSuchElementException();

			m_last = next;
			m_next = advance(next);
			return m_access.apply(m_entries[next]);
		}

		public abstract void remove();

		/**
		 * Ascending iterators pass true: after a removal the next entry has shifted into the
		 * removed slot, so m_next moves back to it. Descending iterators pass false: m_next
		 * already points below the removed slot, and that part of the array did not move.
		 */
		protected final void
		remove(boolean decrementNext)
		{
			checkImmutable();

			if (m_expModCount != m_modCount)
				throw new ConcurrentModificationException();

			int last = m_last;

			if (last < 0 || !inRange(last))
				throw new IllegalStateException();

			removeAt(last);

			if (decrementNext)
				m_next = last;

			m_last = -1;
			// The range is refreshed so its toIdx shrinks with the removal and inRange stays
			// correct; the counter is then adopted so this iterator's own change is not seen as
			// concurrent.
			m_range.update();
			m_expModCount = m_modCount;
		}

		protected abstract int first(Range range);
		protected abstract boolean inRange(int index);
		protected abstract int advance(int index);

		protected final Range m_range;

		private final Function<LMEntry<T>,S> m_access;
		private int m_expModCount, m_next, m_last;
	}

	private final class
	AscendingRangeIterator<S> extends RangeIterator<S>
	{
		/**
		 * Walks slots upward from fromIdx while they stay below toIdx.
		 */
		AscendingRangeIterator(AscendingRange range, Function<LMEntry<T>,S> access) { super(range, access); }
		public void remove() { remove(true); }
		protected int first(Range range) { return range.fromIdx; }
		protected boolean inRange(int index) { return index < m_range.toIdx; }
		protected int advance(int index) { return index + 1; }
	}

	private final class
	DescendingRangeIterator<S> extends RangeIterator<S>
	{
		/**
		 * Walks slots downward from toIdx - 1 while they stay at or above fromIdx.
		 */
		DescendingRangeIterator(DescendingRange range, Function<LMEntry<T>,S> access) { super(range, access); }
		public void remove() { remove(false); }
		protected int first(Range range) { return range.toIdx - 1; }
		protected boolean inRange(int index) { return index >= m_range.fromIdx; }
		protected int advance(int index) { return index - 1; }
	}

	private final class
	KeySubSet extends AbstractSet<LanguageTag> implements NavigableSet<LanguageTag>
	{
		/**
		 * Every query refreshes the range first, so the set follows later changes to the map.
		 */
		KeySubSet(Range range)
			{ assert range != null; m_range = range; }

		public Iterator<LanguageTag>
		iterator()
			{ return m_range.iterator(LMEntry::getKey); }

		public int
		size()
		{
			// The size is the width of the cached slice, or 0 when update reports an empty window.
			Range range = update();
			return range != null ? range.toIdx - range.fromIdx  : 0;
		}

		public boolean
		isEmpty()
			{ return size() == 0; }

		public void
		clear()
			{ m_range.clear(); }

		public boolean
		contains(Object key)
			{ return m_range.contains(key); }


		public Comparator<? super LanguageTag>
		comparator()
			{ return m_range.comparator(); }

		public NavigableSet<LanguageTag>
		subSet(LanguageTag fromElement, LanguageTag toElement)
			{ return subSet(fromElement, true, toElement, false); }

		public NavigableSet<LanguageTag>
		headSet(LanguageTag toElement)
			{ return headSet(toElement, false); }

		public NavigableSet<LanguageTag>
		tailSet(LanguageTag fromElement)
			{ return tailSet(fromElement, true); }

		public LanguageTag
		first()
			{ return keyOfEntry(m_range.first()); }

		public LanguageTag
		last()
			{ return keyOfEntry(m_range.last()); }

		public LanguageTag
		lower(LanguageTag element)
			{ return keyOfEntry(m_range.lower(element)); }

		public LanguageTag
		floor(LanguageTag element)
			{ return keyOfEntry(m_range.floor(element)); }

		public LanguageTag
		ceiling(LanguageTag element)
			{ return keyOfEntry(m_range.ceiling(element)); }

		public LanguageTag
		higher(LanguageTag element)
			{ return keyOfEntry(m_range.higher(element)); }

		public LanguageTag
		pollFirst()
			{ return keyOfEntry(m_range.pollFirst()); }

		public LanguageTag
		pollLast()
			{ return keyOfEntry(m_range.pollLast()); }

		public NavigableSet<LanguageTag>
		descendingSet()
			{ return new KeySubSet(m_range.inverseRange()); }

		public Iterator<LanguageTag>
		descendingIterator()
			{ return m_range.inverseRange().iterator(LMEntry::getKey); }

		public NavigableSet<LanguageTag>
		subSet(
			LanguageTag fromKey,
			boolean isFromKeyIncluded,
			LanguageTag toKey,
			boolean isToKeyIncluded)
		{
			Range range = m_range.subRange(fromKey, isFromKeyIncluded, toKey, isToKeyIncluded);
			return new KeySubSet(range);
		}

		public NavigableSet<LanguageTag>
		headSet(LanguageTag toKey, boolean inclusive)
		{
			Range range = m_range.headRange(toKey, inclusive);
			return new KeySubSet(range);
		}

		public NavigableSet<LanguageTag>
		tailSet(LanguageTag fromKey, boolean inclusive)
		{
			Range range = m_range.tailRange(fromKey, inclusive);
			return new KeySubSet(range);
		}

		private Range
		update()
		{
			Range range = m_range;
			return range.update() ? range : null;
		}

		private final Range m_range;
	}

	/**
	 * Reads are confined to the window's slots; writes go to the whole map after a bound check.
	 */
	private final class
	SubMap
		extends AbstractMap<LanguageTag,T>
		implements NavigableMap<LanguageTag,T>
	{
		SubMap(Range range)
			{ assert range != null; m_range = range; }

		public int
		size()
		{
			Range range = update();
			return range != null ? range.toIdx - range.fromIdx : 0;
		}

		public boolean
		isEmpty() { return size() == 0; }

		public boolean
		containsKey(Object key)
		{
			Range range = update();
			return range != null && LanguageMap.this.lookupEntry(range.fromIdx, range.toIdx, (LanguageTag) key) != null;
		}

		public boolean
		containsValue(Object value)
		{
			Range range = update();
			return range != null && LanguageMap.this.containsValue(range.fromIdx, range.toIdx, value);
		}

		public T get(Object key)
		{
			Range range = update();

			if (range == null)
				return null;

			LMEntry<T> entry = LanguageMap.this.lookupEntry(range.fromIdx, range.toIdx, (LanguageTag) key);
			return entry != null ? entry.getValue() : null;
		}

		public T put(LanguageTag key, T value)
		{
			checkImmutable();

			// Keys outside the window are refused, so the view never gains an entry it cannot see;
			// the insertion itself is the map's own put.
			if (!m_range.inRange(key))
				throw new IllegalArgumentException("key out of range");

			return LanguageMap.this.put(key, value);
		}

		public T remove(Object key)
		{
			checkImmutable();

			Range range = update();

			if (range == null)
				return null;

			// The search is limited to the window, so a key outside it is reported as absent and
			// stays in the map.
			int index = lookupIndex(m_entries, range.fromIdx, range.toIdx, (LanguageTag) key);
			return index >= 0 ? removeAt(index).getValue() : null;
		}

		public void
		clear() { m_range.clear(); }

		public Set<LanguageTag>
		keySet() { return new KeySubSet(m_range); }

		/**
		 * This resolves to SubMap's own ValueCollection, which shadows the outer class of the same
		 * name and iterates only the window; entrySet resolves to SubMap's EntrySet in the same
		 * way.
		 */
		public Collection<T>
		values() { return new ValueCollection(); }

		public Set<Map.Entry<LanguageTag,T>>
		entrySet() { return new EntrySet(); }

		public Comparator<LanguageTag>
		comparator() { return m_range.comparator(); }

		public NavigableMap<LanguageTag,T>
		subMap(LanguageTag fromKey, LanguageTag toKey) { return subMap(fromKey, true, toKey, false); }

		public NavigableMap<LanguageTag,T>
		headMap(LanguageTag toKey) { return headMap(toKey, false); }

		public NavigableMap<LanguageTag,T>
		tailMap(LanguageTag fromKey) { return tailMap(fromKey, true); }

		public LanguageTag
		firstKey() { return keyOfEntry(m_range.first()); }

		public LanguageTag
		lastKey() { return keyOfEntry(m_range.last()); }

		public Map.Entry<LanguageTag,T>
		lowerEntry(LanguageTag key) { return m_range.lower(key); }

		public LanguageTag
		lowerKey(LanguageTag key) { return keyOfEntry(m_range.lower(key)); }

		public Map.Entry<LanguageTag,T>
		floorEntry(LanguageTag key) { return m_range.floor(key); }

		public LanguageTag
		floorKey(LanguageTag key) { return keyOfEntry(m_range.floor(key)); }

		public Map.Entry<LanguageTag,T>
		ceilingEntry(LanguageTag key) { return m_range.ceiling(key); }

		public LanguageTag
		ceilingKey(LanguageTag key) { return keyOfEntry(m_range.ceiling(key)); }

		public Map.Entry<LanguageTag,T>
		higherEntry(LanguageTag key) { return m_range.higher(key); }

		public LanguageTag
		higherKey(LanguageTag key) { return keyOfEntry(m_range.higher(key)); }

		public Map.Entry<LanguageTag,T>
		firstEntry() { return m_range.first(); }

		public Map.Entry<LanguageTag,T>
		lastEntry() { return m_range.last(); }

		public Map.Entry<LanguageTag,T>
		pollFirstEntry() { return m_range.pollFirst(); }

		public Map.Entry<LanguageTag,T>
		pollLastEntry() { return m_range.pollLast(); }

		public NavigableMap<LanguageTag,T>
		descendingMap() { return new SubMap(m_range.inverseRange()); }

		public NavigableSet<LanguageTag>
		navigableKeySet() { return new KeySubSet(m_range); }

		public NavigableSet<LanguageTag>
		descendingKeySet() { return new KeySubSet(m_range.inverseRange()); }

		public NavigableMap<LanguageTag,T>
		subMap(
			LanguageTag fromKey, boolean isFromKeyIncluded,
			LanguageTag toKey, boolean isToKeyIncluded)
		{
			Range range = m_range.subRange(fromKey, isFromKeyIncluded, toKey, isToKeyIncluded);
			return new SubMap(range);
		}

		public NavigableMap<LanguageTag,T>
		headMap(LanguageTag toKey, boolean inclusive)
		{
			Range range = m_range.headRange(toKey, inclusive);
			return new SubMap(range);
		}

		public NavigableMap<LanguageTag,T>
		tailMap(LanguageTag fromKey, boolean inclusive)
		{
			Range range = m_range.tailRange(fromKey, inclusive);
			return new SubMap(range);
		}

		private Range
		update()
		{
			Range range = m_range;
			return range.update() ? range : null;
		}

		private final class
		ValueCollection extends AbstractCollection<T>
		{
			public Iterator<T>
			iterator() { return m_range.iterator(LMEntry::getValue); }
			public int size() { return SubMap.this.size(); }
			public boolean isEmpty() { return SubMap.this.isEmpty(); }
			public void clear() { SubMap.this.clear(); }
		}

		private final class
		EntrySet extends AbstractSet<Map.Entry<LanguageTag,T>>
		{
			public Iterator<Map.Entry<LanguageTag,T>>
			iterator() { return m_range.iterator(entry -> entry); }
			public int size() { return SubMap.this.size(); }
			public boolean isEmpty() { return SubMap.this.isEmpty(); }
			public void clear() { SubMap.this.clear(); }
		}

		private final Range m_range;
	}


	/**
	 * Sorted ascending by key over [0, m_size) with no duplicate keys; slots from m_size upward
	 * hold null.
	 */
	private LMEntry<T>[] m_entries;
	/**
	 * Number of live entries, which may be less than the array length.
	 */
	private int m_size;
	/**
	 * 0 means frozen; otherwise the value is odd, starts at 1 and rises by 2 on each structural
	 * change.
	 */
	private int m_modCount;

	/**
	 * Declared before EMPTY because static fields are initialized in textual order, and EMPTY's
	 * initializer calls emptyEntryArray, which reads this field.
	 */
	@SuppressWarnings("unchecked")
	private static final LMEntry[] EMPTY_ENTRIES = new LMEntry[0];
	@SuppressWarnings("unchecked")
	private static final LanguageMap<Object> EMPTY = new LanguageMap<Object>(LanguageMap.emptyEntryArray());
}
