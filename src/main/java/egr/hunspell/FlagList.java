/*
 * Holds a growable list of flags in which duplicates are allowed, storing each flag narrowed to a
 * char and widening it back through StdFlags on every read. contains, indexOf and removeFirst scan
 * linearly. Positional inserts and removals shift the tail of the array with System.arraycopy.
 * Only the first m_size entries of m_data are meaningful; the rest is spare capacity.
 */
package egr.hunspell;

import egr.generic.Algorithm;

import java.util.Arrays;

final class FlagList
{
    int size()
    {
        return m_size;
    }

    boolean isEmpty()
    {
        return m_size == 0;
    }

    boolean contains(int flg)
    {
        final char narrowFlg = narrow(flg);
        final char[] data = m_data;
        final int size = m_size;

        for (int i = 0; i < size; ++i)
        {
            if (data[i] == narrowFlg)
                return true;
        }
        return false;
    }

    /**
     * The iterator keeps the array reference and size it saw at creation. Flags added later are
     * not seen, and after a growth in add it still reads the old array.
     */
    IntIterator iterator()
    {
        return new IntIterator() {
            private final char[] data = m_data;
            private final int size = m_size;
            private int idx;

            @Override
            boolean hasNext()
            {
                return idx < size;
            }

            @Override
            int next()
            {
                assert hasNext();
                return widen(data[idx++]);
            }
        };
    }

    int[] toArray()
    {
        final char[] data = m_data;
        final int size = m_size;
        final int[] array = new int[size];

        for (int i = 0; i < size; ++i)
        {
            array[i] = widen(data[i]);
        }

        return array;
    }

    void add(int flg)
    {
        char[] data = m_data;
        int size = m_size;

        // Capacity grows to twice plus one, so an empty list goes through 0, 1, 3, 7, 15; the plus
        // one lets a zero-length array grow at all.
        if (size == data.length)
            m_data = data = Arrays.copyOf(data, (size << 1) | 1);

        data[size++] = narrow(flg);
        m_size = size;
    }

    /**
     * Only the first equal entry is removed and later duplicates stay. When the flag is absent it
     * returns false and leaves the list unchanged.
     */
    boolean removeFirst(int flg)
    {
        final char narrowFlg = narrow(flg);
        final char[] data = m_data;
        int size = m_size;

        for (int i = 0; i < size; ++i)
        {
            if (data[i] == narrowFlg)
            {
                --size;
                System.arraycopy(data, i + 1, data, i, size - i);
                m_size = size;
                return true;
            }
        }
        return false;
    }

    void clear()
    {
        // Returning to the shared empty array releases the old storage, so the next add starts
        // again from capacity 1.
        m_data = EMPTY;
        m_size = 0;
    }

    int get(int index)
    {
        assert index >= 0 && index < m_size;
        return widen(m_data[index]);
    }

    int set(int index, int flg)
    {
        assert index >= 0 && index < m_size;

        final char[] data = m_data;
        final int oldFlg = widen(data[index]);

        data[index] = narrow(flg);

        return oldFlg;
    }

    void add(int index, int flg)
    {
        assert index >= 0 && index <= m_size;

        char[] data = m_data;
        int size = m_size;

        if (size == data.length)
            m_data = data = Arrays.copyOf(data, (size << 1) | 1);

        // When index equals size the copy moves nothing and the flag is appended.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = narrow(flg);
        m_size = size + 1;
    }

    void removeAt(int index)
    {
        assert index >= 0 && index < m_size;

        final char[] data = m_data;
        int size = m_size - 1;
        System.arraycopy(data, index + 1, data, index, size - index);
        m_size = size;
    }

    int indexOf(int flg)
    {
        final char narrowFlg = narrow(flg);
        final char[] data = m_data;
        final int size = m_size;

        for (int i = 0; i < size; ++i)
        {
            if (data[i] == narrowFlg)
                return i;
        }

        return -1;
    }

    void sort()
    {
        // Only the live range from 0 to m_size is sorted, compared by widened flag value.
        Algorithm.gQuickSort(m_data, 0, m_size, (a, b) -> widen((char) a) - widen((char) b));
    }

    private static int widen(char flg)
    {
        return StdFlags.widenFlag(flg);
    }

    private static char narrow(int flg)
    {
        return StdFlags.narrowFlag(flg);
    }

    //================================================================================
    // Members
    //================================================================================

    private char[] m_data = EMPTY;
    private int m_size;

    private static final char[] EMPTY = new char[0];
}
