/*
 * Checks the CRC classes against fixed check values: whole-array and offset/length computation, an
 * update split across a clone, byte-by-byte updates, reset, and the value as a byte array.
 */
package egr.epr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * Check values of "123456789": CRC-16/ARC, CRC-32/ISO-HDLC and CRC-64/XZ as the CRC catalogues
 * publish them; CRC-128 from a bit-at-a-time computation of the same parameters.
 */
class CRCTest {
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    void checkValues() {
        assertEquals(0xBB3D, CRC16.compute(CHECK));
        // Offset 1 and length 9 skip the framing x on each side, so the result equals the plain
        // check value.
        assertEquals(0xBB3D, CRC16.compute("x123456789x".getBytes(StandardCharsets.US_ASCII), 1, 9));
        assertEquals(0xCBF43926, CRC32.compute(CHECK));

        var crc64 = new CRC64();
        crc64.update(CHECK, 0, 4);
        // The clone taken after four bytes carries the partial state, so finishing it byte by byte
        // must match the bulk update.
        var copy = crc64.clone();
        crc64.update(CHECK, 4, 5);
        assertEquals(0x995DC9BBDF1939FAL, crc64.getValue());
        for (int i = 4; i < 9; ++i)
            copy.update(CHECK[i]);
        assertEquals(0x995DC9BBDF1939FAL, copy.getValue());

        var crc128 = new CRC128();
        crc128.update(CHECK);
        assertArrayEquals(HexFormat.of().parseHex("6a67aef13176b1fe3e1c000000000000"), crc128.getValueBits());
        // After reset the same input is hashed again, and getValue is compared with the trailing
        // eight bytes of the array above.
        crc128.reset();
        crc128.update(CHECK);
        assertEquals(0x3e1c000000000000L, crc128.getValue());
    }

    @Test
    void zipCrc32AsChecksum() {
        var crc = new CRC32();
        crc.update(CHECK, 0, CHECK.length);
        assertEquals(0xCBF43926L, crc.getValue());
        // getValueBits gives the 32-bit value as four bytes, most significant first.
        assertArrayEquals(new byte[] { (byte) 0xCB, (byte) 0xF4, 0x39, 0x26 }, crc.getValueBits());
    }
}
