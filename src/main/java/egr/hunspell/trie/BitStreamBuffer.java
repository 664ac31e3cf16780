package egr.hunspell.trie;

import java.util.Arrays;

/**
 * Mutable BitStream that can be written to and read back.
 */
public class BitStreamBuffer extends BitStream {

    /**
     * isReverse selects whether rewind() puts an encoded bit length in front of the data.
     */
    public BitStreamBuffer(boolean isReverse) {
        m_withBitLengthPrefix = isReverse;
    }

    public final void clear() {
        // putBits() ORs into the words, so stale bits must be zeroed before reuse.
        Arrays.fill(m_data, 0);
        m_position = m_limit = 0;
        setBits(0, 0);
    }

    public final BitStreamBuffer flip() {
        m_limit = m_position;
        return rewind();
    }

    public final BitStreamBuffer rewind() {
        // Plain mode preloads the first word; m_position becomes 32 or the limit, keeping
        // fetchImpl() on word boundaries.
        if (!m_withBitLengthPrefix) {
            int endOffset = m_limit;
            int firstWordLim = Math.min(32, endOffset);
            setBits(Integer.toUnsignedLong(m_data[0]), firstWordLim);
            m_position = firstWordLim;
        } else {
            // Encode the bit length as prefix using the int encoding
            int lenLen = intEncodingLength(m_limit);
            // The prefix counts itself: for m_limit 20 both lengths encode in 10 bits, so the
            // stream starts with the value 30.
            int lenPrefixedLen = m_limit + intEncodingLength(lenLen + m_limit);
            int words[] = new int[2];
            int endOffset = encodeInt0(words, 0, lenPrefixedLen);
            setBits(((long)words[1] << 32) | Integer.toUnsignedLong(words[0]), endOffset);
            m_position = 0;
        }
        return this;
    }

    /**
     * The exact size is computed first so the array grows at most once.
     */
    public final void encodeChars(char[] seq) {
        int size = intEncodingLength(seq.length);
        for (char c : seq) {
            size += charEncodingLength(c);
        }
        int words[] = ensureCapacity(m_position, size);
        int bitOffset = m_position;
        bitOffset = encodeInt0(words, bitOffset, seq.length);
        for (char c : seq) {
            bitOffset = encodeChar0(words, bitOffset, c);
        }
        assert bitOffset == m_position + size;
        m_position = bitOffset;
    }

    public final void encodeChar(char c) {
        int words[] = ensureCapacity(m_position, 18);
        m_position = encodeChar0(words, m_position, c);
    }

    /**
     * Get length in bits of a char when encoded with encodeChar() or encodeChars().
     */
    public static final int charEncodingLength(char c) {
        // E.g. 0x41 takes 8 bits, 0xe9 takes 13 and 0x20ac takes 18.
        return c <= 0x7f ? 8 : c <= 0x7ff ? 13 : 18;
    }

    /**
     * Encode an integer: this can later be decoded using {@link BitStreamBuffer#decodeInt()} or
     * {@link BitStreamBuffer#decodeInt(BitStream)}.
     */
    public final void encodeInt(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        // 36 = maximum encoded length: 5 bit prefix + 31 bit data
        int words[] = ensureCapacity(m_position, 36);
        m_position = encodeInt0(words, m_position, value);
    }

    /**
     * Get length in bits of an integer when encoded with encodeInt() or encodeChars().
     */
    public static int intEncodingLength(int value) {
        // The bit length is rounded up to 3, 7, 11, ..., 31, plus a 1, 3 or 5 bit prefix: 5 takes
        // 4 bits, 100 takes 10, 70000 takes 24.
        int msb = 32 - Integer.numberOfLeadingZeros(value) | 3;
        return msb + (msb <= 3 ? 1 : msb <= 15 ? 3 : 5);
    }

    public final void transfer(BitStream buf, int bitCnt) {
        int dstOffset = m_position;
        int words[] = ensureCapacity(dstOffset, bitCnt);
        while (bitCnt != 0) {
            int numBits = Math.min(bitCnt, 32);
            int bits = (int)buf.next(numBits);
            dstOffset = putBits(words, dstOffset, bits, numBits);
            bitCnt -= numBits;
        }
        m_position = dstOffset;
    }

    /**
     * Decode an integer: this can be used to decode a value written with {@link #encodeInt} if the
     * same buffer instance is used to encode and decode.
     */
    public int decodeInt() {
        return decodeInt(this);
    }

    /**
     * Decode an integer written with {@link #encodeInt} from the given stream.
     */
    public static int decodeInt(BitStream buf) {
        int exp0 = 0;
        int exp1 = 0;
        if (buf.next()) {
            exp0 = (int)buf.next(2) + 1;
            exp1 = exp0 == 4 ? (int)buf.next(2) : 0;
        }
        // A 0 flag means 3 data bits; otherwise each size-class step adds 4 bits, giving 7, 11, 15
        // or, after the 11 marker, 19, 23, 27 and 31.
        int numBits = 3 + (exp0 << 2) + (exp1 << 2);
        return (int)buf.next(numBits);
    }

    /**
     * Decode an integer from its encoded bits that have just been read from a different buffer;
     * returns -1 for the 5 bit escape prefix of full 31 bit values.
     */
    public static int decodeInt(int bits) {
        // The encoded bits must start at bit 0; a 5 bit prefixed value fits an int with at most 27
        // data bits.
        if ((bits & 1) == 0) {
            return (bits >>> 1) & 7;
        }
        bits >>>= 1;
        switch (bits & 3) {
        case 0:
            return (bits >>> 2) & 127;
        case 1:
            return (bits >>> 2) & 2047;
        case 2:
            return (bits >>> 2) & 32767;
        default:
            bits >>>= 2;
            switch (bits & 3) {
            case 0:
                return (bits >>> 2) & 524287;
            case 1:
                return (bits >>> 2) & 8388607;
            case 2:
                return bits >>> 2;
            default:
                return -1;
            }
        }
    }

    /**
     * Decode an integer: this can be used to decode a 32 bit or less value from a pair of ints that
     * has just been read from a different buffer.
     */
    public static int decodeInt(int lo16Bits, int hiBits) {
        assert (lo16Bits & 31) == 31;
        // The first int gives 27 value bits above the prefix, and the low 4 bits of the second int
        // give the top 4 of the 31.
        return (lo16Bits >>> 5) | ((hiBits & 15) << 27);
    }

    protected final int remainingImpl() {
        return m_limit - m_position;
    }

    @Override
    protected final long fetchImpl() {
        assert (m_position & 31) == 0 || m_position == m_limit;
        int offset = m_position;
        int numAvail = m_limit - offset;
        if (numAvail == 0) {
            return 0;
        }
        long bits = Integer.toUnsignedLong(m_data[offset >>> 5]);
        numAvail = Math.min(numAvail, 32);
        m_position = offset + numAvail;
        return makeFetchResult(bits, numAvail);
    }

    private int[] ensureCapacity(int bitOffset, int bitCnt) {
        int data[] = m_data;
        int oldLen = data.length;
        // Array lengths grow as 2^k - 1, e.g. 3, 7, 15; callers must use the returned array.
        int newLen = bitOffset + bitCnt + 31 >>> 5;
        if (oldLen < newLen) {
            while ((oldLen = (oldLen << 1) | 1) < newLen) {
            }
            m_data = data = Arrays.copyOf(data, oldLen);
        }
        return data;
    }

    private int encodeChar0(int[] data, int bitOffset, char c) {
        int bits;
        int numBits;
        // A first bit 0 marks 7 data bits; a first bit 1 with second bit 0 marks 11, and with
        // second bit 1 marks 16.
        if (c <= 0x7f) {
            bits = c << 1;
            // 8 = 1 + 7 bit data
            numBits = 8;
        } else if (c <= 0x7ff) {
            bits = (c << 2) | 1;
            // 13 = 2 + 11 bit data
            numBits = 13;
        } else {
            bits = (c << 2) | 3;
            // 18 = 2 + 16 bit data
            numBits = 18;
        }
        return putBits(data, bitOffset, bits, numBits);
    }

    private int encodeInt0(int[] data, int bitOffset, int value) {
        assert value >= 0;
        int bits;
        int numBits = 32 - Integer.numberOfLeadingZeros(value) | 3;
        int exp = numBits >> 2;
        if (exp == 0) {
            // 1 + 3 bit data
            bits = value << 1;
            ++numBits;
        } else if (--exp < 3) {
            // 3 bit prefix: flag + 2 bit size class
            bits = (value << 3) | (exp << 1) | 1;
            numBits += 3;
        } else if ((exp -= 3) < 3) {
            // 5 bit prefix: flag + 2 marker bits + 2 bit size class
            bits = (value << 5) | (exp << 3) | 7;
            numBits += 5;
        } else {
            assert data == m_data;
            // 5 bit escape prefix, then the 31 bit value as a separate write.
            bitOffset = putBits(data, bitOffset, 31, 5);
            data = m_data;
            bits = value;
        }
        return putBits(data, bitOffset, bits, numBits);
    }

    /**
     * Target bits must be zero and bits must hold nothing above bitCnt (at most 32); e.g. offset
     * 28 with 8 bits puts 4 bits in one word and 4 in the next.
     */
    private int putBits(int[] data, int bitOffset, int bits, int bitCnt) {
        assert bitOffset + bitCnt <= (data.length << 5);
        int wordOffset = bitOffset >>> 5;
        bitOffset &= 31;
        data[wordOffset] |= bits << bitOffset;
        bitOffset += bitCnt;
        if (bitOffset > 32) {
            data[++wordOffset] |= bits >>> (bitCnt - (bitOffset -= 32));
        }
        return (wordOffset << 5) + bitOffset;
    }

    private final boolean m_withBitLengthPrefix;
    private int[] m_data = new int[3];
    private int m_position, m_limit;
}
