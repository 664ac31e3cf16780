package egr.hunspell.trie;

/**
 * Simple BitStream implementation that reads sequentially from an {@link Allocator} source on the
 * backing.
 */
public final class IntBitStream extends BitStream {

    /**
     * Create an IntBitStream for a range of ints in a backing Allocator.
     *
     * @param srcAlloc the source Allocator where data blocks are read from
     * @param srcAddr the allocator index of the first int word in Allocator index space
     * @param srcBitOffset bit offset into the first word and following words; if 0 <= srcBitOffset
     *        < 32 the first bit in the stream will be the bit at srcBitOffset in the word at
     *        srcAddr, otherwise the first bit in the stream will be the bit at (srcBitOffset & 31)
     *        in the word at (srcAddr + (srcBitOffset >>> 5))
     * @param bitCnt number of bits in the stream, must be non-negative; all words the stream will
     *        read from in the backing Allocator are required to be initialized.
     */
    public IntBitStream(Allocator srcAlloc, int srcAddr, int srcBitOffset, int bitCnt) {
        // Preloads the first word, and the second one too when both fit in 63 bits: at bit offset
        // 5 with 100 bits, 27 + 32 = 59 bits are buffered and 41 left pending; at offset 0 only 32
        // are.
        int addr = srcAddr + (srcBitOffset >>> 5);
        int shift = srcBitOffset & 31;
        long bits = srcAlloc.get(addr++) >>> shift;
        int numAvail = 32 - shift;
        int totalRem = bitCnt - numAvail;
        if (totalRem < 0) {
            numAvail = bitCnt;
            totalRem = 0;
        } else if (totalRem > 0) {
            numAvail = Math.min(totalRem, 32);
            if (bitCnt - totalRem + numAvail <= 63) {
                bits = bits & ~(~0L << (bitCnt - totalRem)) |
                        ((long)srcAlloc.get(addr++) << (bitCnt - totalRem));
                totalRem -= numAvail;
            }
        }
        setBits(bits, bitCnt - totalRem);
        m_alloc = srcAlloc;
        m_addr = addr;
        m_bitsPending = totalRem;
    }

    private IntBitStream() {
        m_alloc = null;
    }

    public static BitStream newBitStream(Allocator srcAlloc, int srcAddr, int srcBitOffset,
            int bitCnt) {
        // A zero-length stream gets the shared EMPTY, so no word is read.
        return bitCnt != 0 ? new IntBitStream(srcAlloc, srcAddr, srcBitOffset, bitCnt) : EMPTY;
    }

    @Override
    protected int remainingImpl() {
        return m_bitsPending;
    }

    @Override
    protected long fetchImpl() {
        // The last word may supply fewer than 32 valid bits; the returned count marks them.
        int numAvail = m_bitsPending;
        if (numAvail == 0) {
            return 0;
        }
        numAvail = Math.min(numAvail, 32);
        long bits = Integer.toUnsignedLong(m_alloc.get(m_addr++));
        m_bitsPending -= numAvail;
        return makeFetchResult(bits, numAvail);
    }

    /**
     * Holds no bits and nothing pending, so it never reads its null m_alloc.
     */
    private static final BitStream EMPTY = new IntBitStream();

    private final Allocator m_alloc;
    private int m_addr;
    private int m_bitsPending;
}
