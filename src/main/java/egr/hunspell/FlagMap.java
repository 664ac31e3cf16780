package egr.hunspell;

import java.util.Arrays;

/**
 * Simple ordered map based on binary search.
 */
final class FlagMap<V>
{
    /**
     * The number of flags in this map.
     */
    int size()
    {
        return m_size;
    }

    /**
     * Determines whether this map is empty.
     */
    boolean isEmpty()
    {
        return m_size == 0;
    }

    /**
     * Determine whether this map contains an entry for the given flag.
     */
    boolean containsKey(int flg)
    {
        return Arrays.binarySearch(m_keys, 0, m_size, narrow(flg)) >= 0;
    }

    /**
     * Get the value associated with the given flag.
     */
    V get(int flg)
    {
        final int k = Arrays.binarySearch(m_keys, 0, m_size, narrow(flg));
        // Null both when the key is absent and when null was stored for it.
        return k >= 0 ? m_values[k] : null;
    }

    /**
     * Set an entry of this map.
     * @param flg The flag to set the entry for.
     * @param value The value to set.
     * @return If a previous value existed, it is returned; null otherwise.
     */
    @SuppressWarnings("unchecked")
    V put(int flg, V value)
    {
        final char[] keys = m_keys;
        final int size = m_size;
        final int k = Arrays.binarySearch(keys, 0, size, narrow(flg));
        final Object[] values = m_values;

        if (k < 0)
            return insertAt(keys, (V[])values, size, ~k, flg, value);

        final Object oldValue = values[k];
        values[k] = value;
        return (V)oldValue;
    }

    /**
     * Set an entry in this map, if it doesn't exist yet.
     * @param flg The flag to set the entry for.
     * @param value The value to set.
     * @return If a previous value existed it is returned; otherwise,
     * <c>null</c> is returned to indicate that the entry has been set.
     */
    @SuppressWarnings("unchecked")
    V putIfAbsent(int flg, V value)
    {
        final char[] keys = m_keys;
        final int size = m_size;
        final int k = Arrays.binarySearch(keys, 0, size, narrow(flg));
        final Object[] values = m_values;

        if (k < 0)
            return insertAt(keys, (V[])values, size, ~k, flg, value);

        return (V)values[k];
    }

    /**
     * Removes an entry from this map.
     * @param flg The flag value whose entry shall be removed.
     * @return If the entry existed, its value is returned;
     * otherwise, <c>null</c> is returned.
     */
    @SuppressWarnings("unchecked")
    V remove(int flg)
    {
        final char[] keys = m_keys;
        int size = m_size;

        final int k = Arrays.binarySearch(keys, 0, size, narrow(flg));

        if (k < 0)
            return null;

        final Object[] values = m_values;
        final Object oldValue = values[k];

        // After the decrement, k == size means the last entry was removed and nothing needs
        // shifting.
        if (k < --size)
        {
            // Shift entries to remove this one from list.
            System.arraycopy(keys, k + 1, keys, k, size - k);
            System.arraycopy(values, k + 1, values, k, size - k);
        }

        m_size = size;
        return (V)oldValue;
    }

    /**
     * Clears this instance.
     */
    void clear()
    {
        m_keys = EMPTY_KEYS;
        m_values = emptyValueArray();
        m_size = 0;
    }

    /**
     * Always returns null, matching put's "no previous value" result.
     */
    private V insertAt(char[] keys, V[] values, int size, int index, int flg, V value)
    {
        // Check if we have to allocate more memory.
        if (size == values.length)
        {
            // Capacity grows 0 -> 1 -> 3 -> 7; keys and values grow together, so checking
            // values.length covers both.
            final int newSize = (size << 1) | 1;
            m_keys = keys = Arrays.copyOf(keys, newSize);
            m_values = values = Arrays.copyOf(values, newSize);
        }

        // Insert new entry at correct position.
        if (index < size)
        {
            System.arraycopy(keys, index, keys, index + 1, size - index);
            System.arraycopy(values, index, values, index + 1, size - index);
        }

        keys[index] = narrow(flg);
        values[index] = value;
        m_size = size + 1;

        return null;
    }

    @SuppressWarnings("unchecked")
    private V[] emptyValueArray()
    {
        // The shared empty array is never written, because any insert into it first grows a fresh
        // array.
        return (V[])EMPTY_VALUES;
    }

    private static char narrow(int flg)
    {
        return StdFlags.narrowFlag(flg);
    }

    private char[] m_keys = EMPTY_KEYS;
    private V[] m_values = emptyValueArray();
    private int m_size;

    private static final char[] EMPTY_KEYS = new char[0];
    private static final Object[] EMPTY_VALUES = new Object[0];
}
