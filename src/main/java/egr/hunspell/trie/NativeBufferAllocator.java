/*
 * Keeps allocator memory as 32-bit words in a direct buffer with native byte order. When the base
 * class asks for more room, it copies everything into a larger buffer, and on shrink it trims the
 * buffer to the break. get and set only assert that the address lies below the break, while
 * allocateCopy and updateChecksum walk words by index.
 */
package egr.hunspell.trie;

import egr.epr.Checksum;
import egr.generic.Algorithm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class NativeBufferAllocator extends Allocator {

	/**
	 * This is 63 words, because expand keeps the capacity one less than a power of two.
	 */
	static final int INITIAL_SIZE = (1 << 6) - 1;

	private IntBuffer m_data = allocateBuffer(INITIAL_SIZE);

	public NativeBufferAllocator() {
		super(false);
	}

	private NativeBufferAllocator(boolean monotonic) {
		super(monotonic);
	}
	
	@Override
	public final int get(int addr) {
		assert addr < getbrk();
		return m_data.get(addr);
	}

	@Override
	public final void set(int addr, int value) {
		assert addr < getbrk();
		m_data.put(addr, value);
	}
	
	@Override
	public final int allocateCopy(Allocator src, int srcAddr, int size) {
		final int dst = allocate(size);
		final IntBuffer data = m_data;
		// Copying reads through src.get one word at a time, so the source may be any allocator.
		int w = dst, limit = w + size;
		for (; w != limit; w++) {
			data.put(w, src.get(srcAddr++));
		}
		return dst;
	}

	@Override
	public final Allocator newAllocator(boolean monotonic) {
		return monotonic ? new MonotonicAllocator() : new FlatHeapAllocator();
	}
	
	@Override
	public final void updateChecksum(Checksum checksum, int addr, int size) {
		// The do-while reads a word before testing, so size must be at least 1.
		assert size > 0;
		final IntBuffer data = m_data;
		do {
			checksum.updateInt32(data.get(addr++));
		} while (--size != 0);
	}

	@Override
	protected final int expand(int minSize) {
		assert Algorithm.gIsPowerOf2(1 + m_data.limit());
		IntBuffer data = m_data;
		int newSize = data.limit();
		if (newSize < minSize) {
			// Doubles and sets the low bit until minSize is reached, keeping the 2^k - 1 form:
			// from 63 with minSize 200 it goes 127, then 255. If the buffer is already large
			// enough, the current capacity is returned unchanged.
			while ((newSize = newSize << 1 | 1) < minSize) {}
			IntBuffer next = allocateBuffer(newSize);
			next.put(data);
			// put leaves the position after the copied words, and the next expand or shrink copies
			// from position 0, so the position is rewound.
			next.rewind();
			m_data = next;
		}
		return newSize;
	}

	@Override
	protected final int shrinkImpl() {
		int size = getbrk();
		IntBuffer data = m_data;
		IntBuffer next = allocateBuffer(size);
		// Limiting the old buffer to the break makes put copy only the live words.
		data.limit(size);
		next.put(data);
		next.rewind();
		m_data = next;
		return size;
	}

	private static IntBuffer allocateBuffer(int length) {
		// Each int takes four bytes, hence the shift by 2.
		ByteBuffer bb = ByteBuffer.allocateDirect(length << 2);
		bb.order(ByteOrder.nativeOrder());
		return bb.asIntBuffer();
	}

	/**
	 * Allocation only moves the break forward through sbrk, and deallocate does nothing, so space
	 * is never reused.
	 */
	private static class MonotonicAllocator extends NativeBufferAllocator {
		MonotonicAllocator() {
			super(true);
		}
		@Override public int allocate(int units) {
			return sbrk(units);
		}
		@Override public void deallocate(int addr, int units) {}
	}
}
