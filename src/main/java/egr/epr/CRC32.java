/*
 * Adapts java.util.zip.CRC32 to the Checksum base: updates and reset go straight to the JDK
 * object, getValue gives the unsigned 32-bit value and getValueBits gives its four bytes, most
 * significant first. compute hashes a whole array in one call without keeping any state.
 */
package egr.epr;

import java.nio.ByteBuffer;

/**
 * The CRC-32 of ZIP (ISO-HDLC: polynomial 0x04C11DB7, reflected, initial value and final xor all
 * ones), computed by {@link java.util.zip.CRC32}. The check value of "123456789" is 0xCBF43926.
 */
public final class CRC32 extends Checksum {
    private final java.util.zip.CRC32 m_crc = new java.util.zip.CRC32();

    /**
     * Computes the CRC-32 of the given bytes.
     *
     * @param bytes input bytes
     * @return CRC-32 as the bits of an {@code int}
     */
    public static int compute(byte[] bytes) {
        var crc = new java.util.zip.CRC32();
        crc.update(bytes);
        // The cast keeps the 32 bits, so a CRC of 0xCBF43926 comes back as a negative int; mask it
        // with 0xFFFFFFFFL to get the unsigned value.
        return (int) crc.getValue();
    }

    /**
     * Not supported: the JDK's CRC-32 can't be copied.
     */
    @Override
    public CRC32 clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public boolean isCloneSupported() {
        return false;
    }

    @Override
    public void update(int b) {
        m_crc.update(b);
    }

    @Override
    public void update(byte[] b, int off, int len) {
        m_crc.update(b, off, len);
    }

    @Override
    public void update(ByteBuffer bb) {
        m_crc.update(bb);
    }

    @Override
    public long getValue() {
        return m_crc.getValue();
    }

    @Override
    public byte[] getValueBits() {
        int v = (int) m_crc.getValue();
        // Big-endian: 0xCBF43926 gives the bytes CB, F4, 39, 26.
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    @Override
    public void reset() {
        m_crc.reset();
    }
}
