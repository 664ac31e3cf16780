/*
 * Computes the 16-bit reflected CRC of a byte range from a 256-entry table built once at class
 * load; the register starts at 0 and is returned as it is.
 */
package egr.epr;

/**
 * CRC-16 (the "ARC" variant: polynomial 0x8005, reflected, initial value 0, no final xor). The
 * check value of "123456789" is 0xBB3D.
 */
public final class CRC16 {
    private static final int[] s_table = new int[256];

    static {
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            s_table[n] = c;
        }
    }

    private CRC16() { }

    /**
     * Computes the CRC-16 of the given bytes.
     *
     * @param bytes input bytes
     * @return CRC-16 as an unsigned 16-bit value
     */
    public static int compute(byte[] bytes) {
        return compute(bytes, 0, bytes.length);
    }

    /**
     * Computes the CRC-16 of a range of the given bytes.
     *
     * @param bytes input bytes
     * @param off   offset of the first byte
     * @param len   number of bytes
     * @return CRC-16 as an unsigned 16-bit value
     */
    public static int compute(byte[] bytes, int off, int len) {
        int crc = 0;
        for (int i = off, e = off + len; i < e; ++i)
            crc = (crc >>> 8) ^ s_table[(crc ^ bytes[i]) & 0xff];
        return crc;
    }
}
