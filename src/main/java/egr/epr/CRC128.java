/*
 * Computes a 128-bit reflected CRC one byte at a time from a precomputed table, keeping the
 * 128-bit register as two longs that always shift together. Every update path ends in update(int).
 * The register starts and resets to all ones and is inverted on output, and clone copies the
 * register so that a running checksum can be forked.
 */
package egr.epr;

import java.nio.ByteBuffer;

/**
 * CRC-128 with the polynomial x^128 + x^7 + x^2 + x + 1, reflected, initial value and final xor
 * all ones. The value is held in two longs; {@link #getValueBits} gives its 16 bytes, most
 * significant first.
 */
public final class CRC128 extends Checksum {
    private static final long[] s_tableHi = new long[256];
    private static final long[] s_tableLo = new long[256];

    static {
        for (int n = 0; n < 256; ++n) {
            // Each table entry is byte n run through eight reflected shift steps: the bit shifted
            // out of the low word decides whether the reflected polynomial, whose terms all lie in
            // the top byte of the high word, is xored back in.
            long hi = 0, lo = n;
            for (int k = 0; k < 8; ++k) {
                boolean carry = (lo & 1) != 0;
                lo = (lo >>> 1) | (hi << 63);
                hi >>>= 1;
                if (carry)
                    hi ^= 0xE100000000000000L;
            }
            s_tableHi[n] = hi;
            s_tableLo[n] = lo;
        }
    }

    /** The register, held inverted. */
    private long m_hi = -1L, m_lo = -1L;

    @Override
    public CRC128 clone() {
        var c = new CRC128();
        c.m_hi = m_hi;
        c.m_lo = m_lo;
        return c;
    }

    @Override
    public boolean isCloneSupported() {
        return true;
    }

    @Override
    public void update(int b) {
        // Only the low byte of b counts, so a sign-extended byte such as (byte) 0x80, passed as
        // -128, still picks the entry for 0x80 xored with the register's low byte.
        int i = (int) (m_lo ^ b) & 0xff;
        // The low word takes the high word's bottom byte as its new top byte, so the pair shifts
        // right by 8 as one 128-bit value before the table entry is xored in.
        m_lo = ((m_lo >>> 8) | (m_hi << 56)) ^ s_tableLo[i];
        m_hi = (m_hi >>> 8) ^ s_tableHi[i];
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off, e = off + len; i < e; ++i)
            update(b[i]);
    }

    @Override
    public void update(ByteBuffer bb) {
        while (bb.hasRemaining())
            update(bb.get());
    }

    /**
     * Returns the low 64 bits of the value, bytes 8 to 15 of {@link #getValueBits}.
     */
    @Override
    public long getValue() {
        return ~m_lo;
    }

    @Override
    public byte[] getValueBits() {
        byte[] bits = new byte[16];
        storeBE(~m_hi, bits, 0);
        storeBE(~m_lo, bits, 8);
        return bits;
    }

    @Override
    public void reset() {
        m_hi = m_lo = -1L;
    }
}
