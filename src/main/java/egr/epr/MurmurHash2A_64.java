/*
 * Computes a streaming 64-bit MurmurHash-style value. Input bytes are packed little-endian into
 * 8-byte words, and each word is folded into m_hash by mmix. A partial word waits in m_tail and
 * m_count across update calls, so splitting the input differently gives the same result. getValue
 * mixes in the leftover bytes and the total length, then scrambles once.
 */
package egr.epr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MurmurHash2A_64 extends Checksum
{
    // 'm' and 'r' are mixing constants.
    private static final long M = 0xC6A4A7935BD1E995L;
    private static final int R = 47;

    private long m_hash; // for seed 0, m_hash == 0

    // store the last bytes

    private long m_tail; // little-endian
    /**
     * Number of bytes held in m_tail, 0 to 7 between calls; byte n of the word occupies bits 8n to
     * 8n+7.
     */
    private int m_count;

    // additional info

    private long m_size;
    /**
     * Set by getValue, which finalizes m_hash only once; later calls return the stored value.
     */
    private boolean m_finalized;

    public MurmurHash2A_64()
    {
        this(0);
    }

    public MurmurHash2A_64(long seed)
    {
        m_hash = seed;
    }

    /**
     * Copies every field, so a clone continues from the same partial word and length.
     */
    private MurmurHash2A_64(MurmurHash2A_64 that)
    {
        m_hash = that.m_hash;
        m_tail = that.m_tail;
        m_count = that.m_count;
        m_size = that.m_size;
        m_finalized = that.m_finalized;
    }

    @Override
    public MurmurHash2A_64 clone()
    {
        return new MurmurHash2A_64(this);
    }

    @Override
    public boolean isCloneSupported()
    {
        return true;
    }

    @Override
    public void update(ByteBuffer buffer)
    {
        // The length is counted before any bytes are consumed. The first mixTail closes any open
        // partial word so the loops below start on a word boundary.
        m_size += buffer.remaining();
        mixTail(buffer);

        // Both branches build each word little-endian. getLong is used only when the buffer order
        // already matches, so the hash does not depend on the buffer's byte order.
        if (buffer.order() == ByteOrder.LITTLE_ENDIAN) {
            while (buffer.remaining() >= Long.BYTES) {
                long k = buffer.getLong();
                m_hash = mmix(m_hash, k);
            }
        }
        else {
            while (buffer.remaining() >= Long.BYTES) {
                long k = (buffer.get() & 0xffL) |
                        (buffer.get() & 0xffL) << 8 |
                        (buffer.get() & 0xffL) << 16 |
                        (buffer.get() & 0xffL) << 24 |
                        (buffer.get() & 0xffL) << 32 |
                        (buffer.get() & 0xffL) << 40 |
                        (buffer.get() & 0xffL) << 48 |
                        (buffer.get() & 0xffL) << 56;
                m_hash = mmix(m_hash, k);
            }
        }

        // Fewer than 8 bytes remain here, and they all go into m_tail.
        mixTail(buffer);
    }

    @Override
    public byte[] getValueBits()
    {
        byte[] value = new byte[Long.BYTES];
        storeBE(getValue(), value, 0);
        return value;
    }

    @Override
    public void update(int b)
    {
        // Example: with m_count 2, byte 0xAB is shifted by 16 into bits 16-23. The eighth byte
        // completes the word, which is mixed and cleared.
        m_tail |= (b & 0xffL) << (m_count << 3);
        if (++m_count == Long.BYTES) {
            m_hash = mmix(m_hash, m_tail);
            m_tail = 0;
            m_count = 0;
        }

        ++m_size;
    }

    @Override
    public void update(byte[] data, int i, int len)
    {
        m_size += len;
        // mixTail reports how many bytes it took: those closing an open word, or all of them when
        // fewer than 8 are given.
        int n = mixTail(data, i, len);
        i += n;
        len -= n;
        while (len >= Long.BYTES) {
            long k = (data[i++] & 0xffL) |
                    (data[i++] & 0xffL) << 8 |
                    (data[i++] & 0xffL) << 16 |
                    (data[i++] & 0xffL) << 24 |
                    (data[i++] & 0xffL) << 32 |
                    (data[i++] & 0xffL) << 40 |
                    (data[i++] & 0xffL) << 48 |
                    (data[i++] & 0xffL) << 56;
            m_hash = mmix(m_hash, k);
            len -= Long.BYTES;
        }

        n = mixTail(data, i, len);
        // After the loop len is below 8 and no word is open, so this call takes every remaining
        // byte.
        assert n == len;
    }

    @Override
    public long getValue()
    {
        if (!m_finalized) {
            m_finalized = true;

            // The partial word is mixed in even when empty (as zero), then the total byte count,
            // then a shift-multiply-shift scramble.
            m_hash = mmix(m_hash, m_tail);
            m_hash = mmix(m_hash, m_size);
            m_hash ^= m_hash >>> R;
            m_hash *= M;
            m_hash ^= m_hash >>> R;
        }

        return m_hash;
    }

    @Override
    public void reset()
    {
        // Restarts with seed 0 whatever seed the constructor got; reset(long) keeps a different
        // seed.
        reset(0L);
    }

    public void reset(long seed)
    {
        m_hash = seed;
        m_tail = 0;
        m_count = 0;
        m_size = 0;
        m_finalized = false;
    }

    private void mixTail(ByteBuffer buffer)
    {
        // Takes bytes one at a time while a word is open or while fewer than 8 remain. Example:
        // m_count 5 with 20 bytes left takes 3 to close the word, the word loop mixes 2 words, and
        // the last byte goes to the final call.
        while (buffer.hasRemaining() && (m_count != 0 || buffer.remaining() < Long.BYTES)) {
            m_tail |= (buffer.get() & 0xffL) << (m_count << 3);
            if (++m_count == Long.BYTES) {
                m_hash = mmix(m_hash, m_tail);
                m_tail = 0;
                m_count = 0;
            }
        }
    }

    private int mixTail(byte[] data, int i, int len)
    {
        int start = i;
        int end = start + len;

        // Same rule as the ByteBuffer form, with len counting the bytes still unread.
        while (i != end && (len < Long.BYTES || m_count != 0)) {
            m_tail |= (data[i++] & 0xffL) << (m_count << 3);
            if (++m_count == Long.BYTES) {
                m_hash = mmix(m_hash, m_tail);
                m_tail = 0;
                m_count = 0;
            }
            --len;
        }

        return i - start;
    }

    private static long mmix(long m_hash, long k)
    {
        // Scrambles the word k with M and R, then multiplies the running hash by M and XORs k in.
        // The parameter shares the field's name, but the method is static, so only the returned
        // value updates the state.
        k *= M;
        k ^= k >>> R;
        k *= M;
        m_hash *= M;
        m_hash ^= k;

        return m_hash;
    }
}
