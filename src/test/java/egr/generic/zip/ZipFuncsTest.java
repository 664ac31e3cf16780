/*
 * Checks ZipFuncs: its CRC-32 in block and single-byte form, and its little-endian store and fetch
 * of 16-, 32- and 64-bit fields.
 */
package egr.generic.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ZipFuncsTest {

    /** The CRC-32 check value: "123456789" gives 0xCBF43926; bytewise and blockwise agree. */
    @Test
    void crc32CheckValueAndLittleEndianFields() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The caller starts from all ones and applies the final XOR itself; crc32 does neither
        // step.
        assertEquals(0xCBF43926, ZipFuncs.crc32(0xFFFFFFFF, data, 0, data.length) ^ 0xFFFFFFFF);
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc = ZipFuncs.crc32(crc, b);
        }
        assertEquals(0xCBF43926, crc ^ 0xFFFFFFFF);

        byte[] rec = new byte[8];
        ZipFuncs.store64(rec, 0, 0x0102030405060708L);
        // The lowest byte is stored first, so bytes 2 and 3 hold 06 05, which fetch16 reads back
        // as 0x0506.
        assertEquals(0x08, rec[0]);
        assertEquals(0x0506, ZipFuncs.fetch16(rec, 2));
        assertEquals(0x01020304L, ZipFuncs.fetch32l(rec, 4));
        assertEquals(0x0102030405060708L, ZipFuncs.fetch64(rec, 0));
    }
}
