/*
 * Decodes one trie node in an allocator so callers can walk the trie. init splits a node id into
 * address and leaf flag via PatriciaTrie, then decodes the header word into a bit offset and a bit
 * length. The node's key bits start in that header word right after the length field and continue
 * into the following words. Twin nodes hold two child ids after the bits; descent follows one and
 * reinitialises the same reader, so one instance is reused along a path. valueSize is 0 here and
 * can be overridden.
 */
package egr.hunspell.trie;

public class NodeReader {

	private final Allocator m_alloc;
	private int m_addr;
	private boolean m_leaf;

	private int m_bits0;
	private int m_bitOffs;  // bit offset of the node's bits -- see initImpl(...)
	private int m_bitLength;  // number of node bits -- see initImpl(...)

	public NodeReader(Allocator alloc) {
		m_alloc = alloc;
	}

	public final int nodeId() {
		return PatriciaTrie.nodeId(m_leaf, m_addr);
	}

	public final boolean isLeaf() {
		return m_leaf;
	}

	public final boolean isTwin() {
		return !m_leaf;
	}

	public final int address() {
		return m_addr;
	}

	public final int size() {
		// Twins carry two child-id words after the bits, and leaves carry valueSize words.
		return bitsSize() + (m_leaf ? valueSize() : 2);
	}

	public final int bitLength() {
		return m_bitLength;
	}
	
	public final int bitsAddress() {
		return m_addr;
	}

	public final int bitsSize() {
		// This counts the words covering header plus key bits, rounded up: offset 5 with 40 bits
		// gives (5+40+31)>>>5 = 2 words.
		return m_bitOffs + m_bitLength + 31 >>> 5;
	}

	public final BitStream bits() {
		return IntBitStream.newBitStream(m_alloc, m_addr, m_bitOffs, m_bitLength);
	}
	
	public final BitStream prefix(int bitLength) {
		assert bitLength >= 0 && bitLength <= m_bitLength;
		return IntBitStream.newBitStream(m_alloc, m_addr, m_bitOffs, bitLength);
	}

	public final BitStream suffix(int bitOffs) {
		assert bitOffs >= 0 && bitOffs <= m_bitLength;
		return IntBitStream.newBitStream(m_alloc, m_addr, m_bitOffs + bitOffs, m_bitLength - bitOffs);
	}

	public final int valueAddress() {
		return m_addr + bitsSize();
	}
	
	public int valueSize() {
		return 0;
	}

	public BitStream valueBits() {
		return IntBitStream.newBitStream(m_alloc, valueAddress(), 0, valueSize() << 5);
	}
	
	final int leftChildOffs() {
		assert isTwin();
		return bitsSize();
	}

	final int rightChildOffs() {
		assert isTwin();
		return bitsSize() + 1;
	}

	final int left() {
		return m_alloc.get(m_addr + leftChildOffs());
	}

	final int right() {
		return m_alloc.get(m_addr + rightChildOffs());
	}

	final void init(final int nodeId) {
		initImpl(nodeId);
	}

	protected final Allocator allocator() {
		return m_alloc;
	}
	
	/**
	 * m_bits0 keeps the header word so the matching methods need not read it again.
	 */
	protected void initImpl(final int nodeId) {
		final int addr = PatriciaTrie.nodeAddress(nodeId);
		final boolean leaf = PatriciaTrie.isLeaf(nodeId);
		m_addr = addr;
		m_leaf = leaf;
		int bits0 = m_alloc.get(addr);
		m_bits0 = bits0;
		// the low 5 bits hold either a short length or a tag selecting a 7- or 27-bit extended length
		int bLen = bits0 & 0x1f;
		int bOffs;
		if (bLen < 28) {
			bOffs = 5;
		} else {
			// Only tags 28 and 29 are valid, and the tag's low bit picks the 7-bit or the 27-bit
			// form.
			assert (bLen & 2) == 0;
			bits0 >>>= bOffs = 5;
			if ((bLen & 1) == 0) {
				final int xLen = bits0 & 0x7f; 
				// Short lengths cover 0..27, so the 7-bit form starts at 28 and reaches 155, and
				// the 27-bit form starts at 156. For example, a 7-bit field of 10 means 38 bits
				// starting at bit 12.
				bLen = xLen + 28;
				bOffs += 7;
			} else {
				final int xLen = bits0 & 0x07ffffff; 
				bLen = xLen + 156;
				// With a 27-bit length the header word is full, so the key bits start at offset
				// 32, which is the next word.
				bOffs += 27;
			}
		}
		m_bitOffs = bOffs;
		m_bitLength = bLen;
	}
	
	/**
	 * Returns -1 when every node bit matches the input or there are no bits, and otherwise the
	 * number of node bits matched before the first mismatch.
	 */
	final int consumeMatchingPrefix(BitStream input) {
		final int bitLength = m_bitLength;
		if (bitLength == 0) {
			return -1;
		}
		int remaining = bitLength;
		final int initial = m_bitOffs;
		// Unsigned widening stops the header's high bit from sign-extending into the key bits.
		final long bits = Integer.toUnsignedLong(m_bits0) >>> initial; 
		int avail = 32 - initial;
		if (avail >= remaining) {
			int count = input.consumeSome(bits, remaining);
			if (count < remaining) {
				return count;
			}
			return -1;
		}
		final Allocator alloc = m_alloc;
		int addr = m_addr;
		++addr;
		// The first chunk joins the header's leftover bits with the whole next word, so up to 64
		// minus the offset bits are compared at once. stride is how many of unit's low bits take
		// part.
		long unit = bits | ((long)alloc.get(addr) << avail);
		avail += 32;
		int stride = Math.min(avail, remaining);
		for (;;) {
			int count = input.consumeSome(unit, stride);
			if (count < stride) {
				// This adds the bits matched in earlier chunks to those matched in this one.
				return bitLength - remaining + count;
			}
			remaining -= stride;
			if (remaining == 0) {
				return -1;
			}
			++addr;
			// After the first chunk, each following word supplies up to 32 bits.
			unit = alloc.get(addr);
			stride = Math.min(remaining, 32);
		}
	}

	/**
	 * Walks the words as consumeMatchingPrefix does, but only reports whether every node bit
	 * matched the input.
	 */
	final boolean checkPrefixMatch(BitStream input) {
		final int bitLength = m_bitLength;
		if (bitLength == 0) {  // no bits to match
			return true;
		}
		int remaining = bitLength;
		final int initial = m_bitOffs;
		final long bits = Integer.toUnsignedLong(m_bits0) >>> initial;
		int avail = 32 - initial;
		if (avail >= remaining) {
			return input.consume(bits, remaining);
		}
		final Allocator alloc = m_alloc;
		int addr = m_addr;
		++addr;
		long unit = bits | ((long)alloc.get(addr) << avail);
		avail += 32;
		int stride = Math.min(avail, remaining);
		for (;;) {
			if (!input.consume(unit, stride)) {
				return false;
			}
			remaining -= stride;
			if (remaining == 0) {
				return true;
			}
			++addr;
			unit = alloc.get(addr);
			stride = Math.min(remaining, 32);
		}
	}

	/**
	 * Moves this reader to the chosen child and returns the address of the slot that held the
	 * child's id.
	 */
	final int descent(boolean right) {
		final int offs = address() + (right ? rightChildOffs() : leftChildOffs());
		init(m_alloc.get(offs));
		return offs;
	}

}
