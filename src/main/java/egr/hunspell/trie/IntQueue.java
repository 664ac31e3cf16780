package egr.hunspell.trie;

/**
 * Simple LIFO or FIFO int queue using a bitwise circular buffer. The buffer grows when overflown by rebuilding a
 * properly sized array.
 *
 * <p>
 * This is a utility class local to this package.
 */
final class IntQueue {

    IntQueue() {
        // Capacity must stay a power of 2 so that & m_mask wraps the indices.
        int n = 1 << 4; // Initial capacity, must be a power of 2
        m_data = new int[n];
        m_mask = n - 1;
    }

    /**
     * Get number of stored elements.
     */
    int size() {
        // Wrapped difference: with 16 slots, begin 14 and end 2 hold 4 elements.
        return (m_end - m_begin) & m_mask;
    }

    boolean isEmpty() {
        return m_begin == m_end;
    }

    IntQueue prepend(int value) {
        int begin = (m_begin - 1) & m_mask;
        m_data[begin] = value;
        // begin == end means empty, so a full buffer is grown at once and never left in that
        // state.
        if ((m_begin = begin) == m_end) {
            overflow();
        }
        return this;
    }

    IntQueue append(int value) {
        int end = m_end;
        m_data[end] = value;
        if ((m_end = (end + 1) & m_mask) == m_begin) {
            overflow();
        }
        return this;
    }

    /**
     * Remove first.
     */
    int remove() {
        // The caller must check isEmpty() first; this takes from the front.
        assert m_begin != m_end;
        int begin = m_begin;
        int last = m_data[begin];
        m_begin = ++begin & m_mask;
        return last;
    }

    /**
     * push() with pop() gives LIFO; append() with remove() gives FIFO.
     */
    IntQueue push(int value) {
        return prepend(value);
    }

    int pop() {
        return remove();
    }

    private void overflow() {
        int oldData[] = m_data;
        int arrSize = oldData.length;
        int newData[] = new int[arrSize << 1];
        int begin = m_begin;
        assert begin == m_end;
        // Buffer is full: copy as is when it starts at 0, otherwise unwrap it to start at 0.
        if (begin == 0) {
            System.arraycopy(oldData, 0, newData, 0, arrSize);
        } else {
            System.arraycopy(oldData, begin, newData, 0, arrSize - begin);
            System.arraycopy(oldData, 0, newData, arrSize - begin, begin);
            begin = 0;
        }
        m_begin = begin;
        // Elements now sit in order at 0..arrSize-1, e.g. a full 16 slot buffer starting at 5
        // moves slots 5..15 to 0..10.
        m_end = arrSize;
        m_data = newData;
        m_mask = newData.length - 1;
    }

    /**
     * Underlying data buffer.
     */
    private int[] m_data;
    /**
     * (m_data.length - 1), also used to determine logical size when combined with begin/end.
     */
    private int m_mask;
    /**
     * Index of the begin of data in this circular buffer, inclusive.
     */
    private int m_begin;
    /**
     * Index of the end of data in this circular buffer, exclusive.
     */
    private int m_end;
}
