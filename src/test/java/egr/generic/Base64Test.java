/*
 * Checks Base64 encoding and parsing against the standard test vectors. It also checks how format
 * and parse flags change the alphabet, the padding and the acceptance of line breaks and bad
 * input.
 */
package egr.generic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class Base64Test {

    /** RFC 4648 section 10 test vectors, both ways. */
    @Test
    void rfc4648Vectors() throws ParseException {
        String[][] vectors = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"},
                {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};
        for (String[] v : vectors) {
            byte[] data = v[0].getBytes(StandardCharsets.US_ASCII);
            assertEquals(v[1], Base64.toString(data));
            assertArrayEquals(data, Base64.parse(v[1]));
        }
        // Without padding, as URL alphabet (RFC 4648 section 5): 0xFB 0xFF is "+/8=" in section 4.
        byte[] fbff = {(byte) 0xFB, (byte) 0xFF};
        assertEquals("+/8=", Base64.toString(fbff));
        // The URL alphabet swaps + for - and / for _, and also drops the padding.
        assertEquals("-_8", Base64.toString(fbff, Base64FormatFlag.URL));
        assertEquals("Zm9vYg", Base64.toString("foob".getBytes(StandardCharsets.US_ASCII), Base64FormatFlag.NoPadding.flags()));
    }

    @Test
    void parseFlags() throws ParseException {
        // OptionalPadding accepts the padding-free form, which fails under the default flags on
        // the next line.
        assertArrayEquals("fo".getBytes(StandardCharsets.US_ASCII), Base64.parse("Zm8", Base64ParseFlag.OptionalPadding.flags()));
        assertThrows(ParseException.class, () -> Base64.parse("Zm8"));             // padding required
        // NoPadding turns the padding from required to forbidden.
        assertThrows(ParseException.class, () -> Base64.parse("Zm8=", Base64ParseFlag.NoPadding));
        assertThrows(ParseException.class, () -> Base64.parse("Zm9v\nYmFy"));      // line feed
        // IgnoreLineFeed skips both CR and LF.
        assertArrayEquals("foobar".getBytes(StandardCharsets.US_ASCII),
                Base64.parse("Zm9v\r\nYmFy", Base64ParseFlag.IgnoreLineFeed.flags()));
        assertThrows(ParseException.class, () -> Base64.parse("Zm9v*"));
        // A lone symbol gives six bits, too few for one byte, so no padding can complete it.
        assertThrows(ParseException.class, () -> Base64.parse("Z==="));
    }
}
