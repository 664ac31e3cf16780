/*
 * Computes a 64-bit reflected CRC byte by byte from a table built at class load. The register is
 * kept inverted, so it starts and resets to all ones, and the complement in getValue applies the
 * final xor. The array overload runs the same step on a local copy of the register, and clone
 * copies the register so that a running checksum can be forked.
 */
package egr.epr;

import java.nio.ByteBuffer;

/**
 * CRC-64 with the ECMA-182 polynomial 0x42F0E1EBA9EA3693, reflected, initial value and final xor
 * all ones (the variant of the xz format). The check value of "123456789" is 0x995DC9BBDF1939FA.
 */
public final class CRC64 extends Checksum {
    private static final long[] s_table = new long[256];

    static {
        for (int n = 0; n < 256; ++n) {
            long c = n;
            for (int k = 0; k < 8; ++k)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            s_table[n] = c;
        }
    }

    /** The register, held inverted. */
    private long m_crc = -1L;

    @Override
    public CRC64 clone() {
        var c = new CRC64();
        c.m_crc = m_crc;
        return c;
    }

    @Override
    public boolean isCloneSupported() {
        return true;
    }

    @Override
    public void update(int b) {
        // Only the low 8 bits of the register xored with b choose the entry, so a sign-extended
        // byte gives the same result as its unsigned value.
        m_crc = (m_crc >>> 8) ^ s_table[(int) (m_crc ^ b) & 0xff];
    }

    @Override
    public void update(byte[] b, int off, int len) {
        long crc = m_crc;
        for (int i = off, e = off + len; i < e; ++i)
            crc = (crc >>> 8) ^ s_table[(int) (crc ^ b[i]) & 0xff];
        m_crc = crc;
    }

    @Override
    public void update(ByteBuffer bb) {
        while (bb.hasRemaining())
            update(bb.get());
    }

    @Override
    public long getValue() {
        return ~m_crc;
    }

    @Override
    public byte[] getValueBits() {
        byte[] bits = new byte[Long.BYTES];
        storeBE(getValue(), bits, 0);
        return bits;
    }

    @Override
    public void reset() {
        m_crc = -1L;
    }
}
