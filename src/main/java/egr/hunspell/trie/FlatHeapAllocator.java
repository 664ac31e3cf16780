/*
 * Implements the int heap on one int array indexed directly by address, grown by expand when sbrk
 * passes the limit and trimmed to the break by shrinkImpl. Growth doubles the length and adds one,
 * starting from 63, so the length stays one less than a power of two. newAllocator returns either
 * another free-list allocator or a monotonic subclass that only moves the break and ignores
 * deallocate.
 */
package egr.hunspell.trie;

import egr.epr.Checksum;
import egr.generic.Algorithm;

import java.util.Arrays;

/**
 * Default Allocator implementation: heap index maps to int[] index.
 */
public class FlatHeapAllocator extends Allocator {

    static final int INITIAL_SIZE = (1 << 6) - 1; // see expand()

    public FlatHeapAllocator() {
        super(false);
    }

    @Override
    public final int get(int addr) {
        // Only addresses below the break are valid, even though the array may be longer.
        assert addr < getbrk();
        return m_data[addr];
    }

    @Override
    public final void set(int addr, int value) {
        assert addr < getbrk();
        m_data[addr] = value;
    }

    @Override
    public final int allocateCopy(Allocator src, int addr, int size) {
        int offset = allocate(size);
        int data[] = m_data;
        int i = offset;
        // Copies one int at a time through src.get, so src may be any Allocator implementation.
        for (int lim = i + size; i != lim; ++i) {
            data[i] = src.get(addr++);
        }
        return offset;
    }

    @Override
    public final Allocator newAllocator(boolean isMonotonic) {
        return isMonotonic ? new MonotonicAllocator() : new FlatHeapAllocator();
    }

    @Override
    public final void updateChecksum(Checksum csum, int addr, int size) {
        assert size > 0;
        int data[] = m_data;
        do {
            csum.updateInt32(data[addr++]);
        } while (--size != 0);
    }

    @Override
    protected final int expand(int minSize) {
        assert Algorithm.gIsPowerOf2(1 + m_data.length);
        int data[] = m_data;
        int newSize = data.length;
        if (newSize < minSize) {
            // E.g. length 63 and minSize 100: 63 becomes 127, which is returned as the new limit.
            while ((newSize = (newSize << 1) | 1) < minSize) {
            }
            m_data = data = Arrays.copyOf(data, newSize);
        }
        return newSize;
    }

    @Override
    protected final int shrinkImpl() {
        int length = getbrk();
        m_data = Arrays.copyOf(m_data, length);
        return length;
    }

    private FlatHeapAllocator(boolean isMonotonic) {
        super(isMonotonic);
    }

    private int[] m_data = new int[INITIAL_SIZE];

    private static class MonotonicAllocator extends FlatHeapAllocator {

        MonotonicAllocator() {
            super(true);
        }

        @Override
        public int allocate(int size) {
            // Note: sbrk() grows the heap through expand()
            return sbrk(size);
        }

        @Override
        public void deallocate(int addr, int size) {
            // No freeing
        }

    }

}
