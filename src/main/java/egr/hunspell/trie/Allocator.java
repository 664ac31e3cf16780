package egr.hunspell.trie;

import egr.epr.Checksum;

import java.io.PrintWriter;

/**
 * Base class for int heap allocators: freed blocks are kept in free-lists by size, new blocks are
 * taken from a free-list or by moving the break.
 */
public abstract class Allocator {

    /**
     * With isMonotonic the free-lists stay null, so a subclass built this way must override
     * allocate() and deallocate(), which use them.
     */
    protected Allocator(boolean isMonotonic) {
        if (isMonotonic) {
            // Allocate only (as MonotonicAllocator), don't track free heap entries.
            m_smallFree = null;
            m_largeFree = null;
        } else {
            // Indexed directly by block size 1..31; a freed block's first int holds the address of
            // the next free block.
            m_smallFree = new int[MAX_SMALL_BLOCK_SIZE + 1];
            m_largeFree = new int[104];
        }
    }

    public abstract int get(int addr);

    public abstract void set(int addr, int value);

    /**
     * Sizes below 32 reuse a freed block of exactly that size; larger sizes go through the
     * size-class lists.
     */
    public int allocate(int size) {
        assert size > 0;
        if (size < MIN_LARGE_BLOCK_SIZE) {
            int addr = removeFromFreelist(m_smallFree, size);
            return addr != EOL ? addr : sbrk(size);
        } else {
            return allocLargeBlock(size);
        }
    }

    public abstract int allocateCopy(Allocator src, int addr, int size);

    /**
     * size must be the one passed to allocate(), since it selects the free-list; the block's first
     * int is overwritten with the list link.
     */
    public void deallocate(int addr, int size) {
        if (size < MIN_LARGE_BLOCK_SIZE) {
            putIntoFreelist(m_smallFree, size, addr);
        } else {
            deallocLargeBlock(addr, size);
        }
    }

    public abstract Allocator newAllocator(boolean isMonotonic);

    public abstract void updateChecksum(Checksum checksum, int addr, int size);

    public void dumpStats(PrintWriter writer) {
        writer.printf("Allocator:\n");
        writer.printf("    break = %#x (%,d bytes)\n", getbrk(), 4 * getbrk());
        // Decompose small free blocks
        writer.printf("    free blocks by size:\n");
        int sumFree = 0;
        // Each list is walked through the link in the first int of each block; 3 free blocks of
        // size 5 count as 60 bytes.
        for (int i = 0; i < m_smallFree.length; ++i) {
            int fl = 0;
            int offset = m_smallFree[i];
            while (offset != EOL) {
                ++fl;
                offset = get(offset);
            }
            if (fl != 0) {
                int sz = i * fl * 4;
                writer.printf("    %d: %d (%,d bytes)\n", i, fl, sz);
                sumFree += sz;
            }
        }
        writer.printf("    total: %,d bytes\n", sumFree);
    }

    /*
     * Shrink to minimum size for current content; the new limit is provided by shrinkImpl().
     */
    final void shrink() {
        m_limit = shrinkImpl();
    }

    /**
     * Get current break value. This is the lowest unallocated int position; when no free block
     * fits, new blocks are taken from the break.
     */
    protected final int getbrk() {
        return m_break;
    }

    protected final int sbrk(int minBlockSize) {
        int current = m_break;
        int newBreak = current + minBlockSize;
        // m_limit starts at 0, so the first allocation always calls expand().
        if (newBreak > m_limit) {
            m_limit = expand(newBreak);
        }
        m_break = newBreak;
        return current;
    }

    protected abstract int expand(int minSize);

    protected abstract int shrinkImpl();

    private int allocLargeBlock(int size) {
        assert size > MAX_SMALL_BLOCK_SIZE;
        int msb = 1 + (31 - Integer.numberOfLeadingZeros(size));
        int freeListIdx = ((msb - MIN_LARGE_BLOCK_SIZE_BLEN) << 2) + ((size >>> (msb - 3)) & 3);
        int addr = removeFromFreelist(m_largeFree, freeListIdx);
        // On a miss the break moves by size with its low (msb - 2) bits set, e.g. 32 becomes 47,
        // so the block is never smaller than requested.
        if (addr != EOL) {
            return addr;
        }
        // No suitable fragments, extend the heap
        return sbrk(size | ((1 << (msb - 2)) - 1));
    }

    private void deallocLargeBlock(int addr, int size) {
        int msb = 1 + (31 - Integer.numberOfLeadingZeros(size));
        int freeListIdx = ((msb - MIN_LARGE_BLOCK_SIZE_BLEN) << 2) + ((size >>> (msb - 3)) & 3);
        putIntoFreelist(m_largeFree, freeListIdx, addr);
    }

    private int removeFromFreelist(int freeList[], int freeListIdx) {
        int head = freeList[freeListIdx];
        if (head != EOL) {
            freeList[freeListIdx] = get(head);
        }
        return head;
    }

    private void putIntoFreelist(int freeList[], int freeListIdx, int addr) {
        set(addr, freeList[freeListIdx]);
        freeList[freeListIdx] = addr;
    }

    // End of a free-list; address 0 is never handed out since the break starts at 1.
    private static final int EOL = 0;

    private static final int MIN_LARGE_BLOCK_SIZE_BLEN = 6;
    private static final int MIN_LARGE_BLOCK_SIZE = 1 << (MIN_LARGE_BLOCK_SIZE_BLEN - 1);
    private static final int MAX_SMALL_BLOCK_SIZE = MIN_LARGE_BLOCK_SIZE - 1;

    private final int[] m_smallFree;
    private final int[] m_largeFree;

    private int m_break = 1;
    private int m_limit;
}
