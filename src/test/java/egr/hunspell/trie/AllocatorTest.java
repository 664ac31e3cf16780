/*
 * Checks that FlatHeapAllocator does not give a freed 40-unit block to a 64-unit request; if it
 * did, clearing 64 units would overwrite the block allocated after it.
 */
package egr.hunspell.trie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AllocatorTest {

    @Test
    void freedBlockIsReusedOnlyForItsSizeClass() {
        Allocator alloc = new FlatHeapAllocator();
        int small = alloc.allocate(40);
        int next = alloc.allocate(1);
        alloc.set(next, 7);
        alloc.deallocate(small, 40);
        int large = alloc.allocate(64);
        for (int i = 0; i < 64; ++i)
            alloc.set(large + i, 0);
        assertEquals(7, alloc.get(next));
    }
}
