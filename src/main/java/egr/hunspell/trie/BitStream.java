/*
 * Reads bits least significant first from a source that subclasses hand over in chunks of up to 58
 * bits through fetchImpl. A 64-bit register holds the current chunk and its bit count, and each
 * reader refills it through fetch only when it is empty. next(int) and consume accept up to 63
 * bits and fall back to next0 or consume0 when a request spans more than the buffered bits.
 * remaining adds the buffered count to the count the subclass still holds.
 */
package egr.hunspell.trie;

import java.util.NoSuchElementException;

public abstract class BitStream {

    public final boolean end() {
        // True only when nothing is buffered and a refill yields no bits; a successful check loads
        // the next chunk into the register.
        return bitCount() == 0 && fetch() == 0;
    }

    public final int remaining() {
        return m_bitCnt + remainingImpl();
    }

    /**
     * Reports only the bits of the current chunk, refilling first when the register is empty, so
     * it can be less than remaining().
     */
    public final int available() {
        int bitCnt = m_bitCnt;
        return bitCnt != 0 ? bitCnt : fetch();
    }

    public final boolean peek() {
        if (m_bitCnt == 0 && fetch() == 0) {
            throw new NoSuchElementException();
        }
        return (m_bits & 1) != 0;
    }

    public final boolean next() {
        if (m_bitCnt == 0 && fetch() == 0) {
            throw new NoSuchElementException();
        }
        long bits = m_bits;
        m_bits = bits >>> 1;
        --m_bitCnt;
        return (bits & 1) != 0;
    }

    public final long next(int bitCnt) {
        if (bitCnt < 0 || bitCnt > 63) {
            throw new IllegalArgumentException("bitCnt: out of range");
        }
        if (bitCnt > m_bitCnt) {
            return next0(bitCnt);
        }
        long ls = m_bits;
        // The mask keeps the low bitCnt bits, e.g. bitCnt 3 gives 0b111; bitCnt 0 gives mask 0 and
        // returns 0 without consuming anything.
        long rs = ls & ~(~0L << bitCnt);
        m_bits = ls >>> bitCnt;
        m_bitCnt -= bitCnt;
        return rs;
    }

    public final BitStream skip() {
        if (m_bitCnt == 0 && fetch() == 0) {
            throw new NoSuchElementException();
        }
        m_bits >>>= 1;
        --m_bitCnt;
        return this;
    }

    public final boolean consume(long pattern, int bitCnt) {
        if (bitCnt < 0 || bitCnt > 63) {
            throw new IllegalArgumentException("bitCnt: out of range");
        }
        if (bitCnt > m_bitCnt) {
            return consume0(pattern, bitCnt);
        }
        // XOR leaves ones where pattern and stream differ, and only the low bitCnt bits are
        // compared; on a mismatch nothing is consumed.
        if (((pattern ^ m_bits) & ~(~0L << bitCnt)) != 0) {
            return false;
        }
        m_bits >>>= bitCnt;
        m_bitCnt -= bitCnt;
        return true;
    }

    /**
     * Consumes the longest run of leading bits that match pattern, up to maxBitCnt, across chunk
     * boundaries, and returns its length. E.g. pattern 0b0111 against stream bits 0b0011 gives XOR
     * 0b0100, so 2 bits are consumed and the result is 2.
     */
    public final int consumeSome(long pattern, int maxBitCnt) {
        if (maxBitCnt < 0 || maxBitCnt >= 64) {
            throw new IllegalArgumentException("bitCnt: out of range");
        }
        int result = 0;
        while (maxBitCnt != 0) {
            int maxMatch = Math.min(maxBitCnt, m_bitCnt);
            if (maxMatch == 0 && (maxMatch = Math.min(maxBitCnt, fetch())) == 0) {
                break;
            }
            // The trailing zero count of the XOR is the length of the matching run, but it can
            // reach past the buffered bits because both values have zeros above them, hence the
            // limit by maxMatch.
            int numMatch = Math.min(Long.numberOfTrailingZeros(pattern ^ m_bits), maxMatch);
            if (numMatch == 0) {
                break;
            }
            m_bits >>>= numMatch;
            m_bitCnt -= numMatch;
            result += numMatch;
            // A full match of the buffered bits goes on with the next chunk and with the pattern
            // shifted past the bits already matched.
            if (numMatch < maxMatch) {
                break;
            }
            maxBitCnt -= numMatch;
            pattern >>>= numMatch;
        }
        return result;
    }

    protected final int bitCount() {
        return m_bitCnt;
    }

    protected final void setBits(long bits, int bitCnt) {
        assert bitCnt >= 0 && bitCnt < 64;
        m_bits = bits;
        m_bitCnt = bitCnt;
    }

    protected abstract int remainingImpl();

    /**
     * Fetch the next bits: the result holds the bit count above bit 58 and the bits in the lower
     * 58 bits, see makeFetchResult(). A count of 0 means the stream is exhausted.
     */
    protected abstract long fetchImpl();

    /**
     * Packs the bit count into the top 6 bits above 58 data bits; e.g. size 32 becomes 32 << 58
     * ORed with the bits.
     */
    protected static long makeFetchResult(long bits, int size) {
        assert (bits & 0xfc00000000000000L) == 0;
        return ((long)size << 58) | bits;
    }

    /**
     * Keeps the buffered bits as the low part of the result and ORs each fetched chunk in above
     * them at the running offset.
     */
    private long next0(int bitCnt) {
        int prefixBitCnt = m_bitCnt;
        long prefixBits = m_bits;
        prefixBits = prefixBits & ~(~0L << prefixBitCnt);
        m_bitCnt = 0;
        int offset = prefixBitCnt;
        do {
            int numAvail = fetch();
            if (numAvail == 0) {
                throw new NoSuchElementException();
            }
            int numExtract = Math.min(numAvail, bitCnt - offset);
            long extractBits = m_bits;
            extractBits = extractBits & ~(~0L << numExtract);
            prefixBits |= extractBits << offset;
            m_bits >>>= numExtract;
            m_bitCnt -= numExtract;
            offset += numExtract;
        } while (offset < bitCnt);
        return prefixBits;
    }

    /**
     * Assembles bits the same way as next0 but returns false on exhaustion; here the bits read
     * stay consumed even when they do not match.
     */
    private boolean consume0(long pattern, int bitCnt) {
        int prefixBitCnt = m_bitCnt;
        long prefixBits = m_bits;
        prefixBits = prefixBits & ~(~0L << prefixBitCnt);
        m_bitCnt = 0;
        int offset = prefixBitCnt;
        do {
            int numAvail = fetch();
            if (numAvail == 0) {
                return false;
            }
            int numExtract = Math.min(numAvail, bitCnt - offset);
            long extractBits = m_bits;
            extractBits = extractBits & ~(~0L << numExtract);
            prefixBits |= extractBits << offset;
            m_bits >>>= numExtract;
            m_bitCnt -= numExtract;
            offset += numExtract;
        } while (offset < bitCnt);
        pattern &= ~(~0L << bitCnt);
        return pattern == prefixBits;
    }

    private int fetch() {
        assert m_bitCnt == 0;
        long bits = fetchImpl();
        // The count comes from the top 6 bits and the data is masked to the low 58.
        int bitCnt = (int)(bits >>> 58);
        assert bitCnt <= 58;
        bits &= 0x3ffffffffffffffL;
        m_bits = bits;
        m_bitCnt = bitCnt;
        return bitCnt;
    }

    private long m_bits;
    private int m_bitCnt;
}
