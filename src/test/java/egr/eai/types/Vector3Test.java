/*
 * Checks Vector3 arithmetic, the centre and size of a Bounds3, and the parsing and formatting of
 * vectors against values worked out by hand.
 */
package egr.eai.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

class Vector3Test {

    @Test
    void arithmeticWorkedByHand() {
        Vector3 a = new Vector3(1, 2, 3);
        Vector3 b = new Vector3(4, 5, 6);
        // (2*6 - 3*5, 3*4 - 1*6, 1*5 - 2*4)
        assertEquals(new Vector3(-3, 6, -3), a.cross(b));
        // 1·4 + 2·5 + 3·6 = 4 + 10 + 18 = 32.
        assertEquals(32.0, a.dot(b));
        // mul multiplies component by component: 1·4, 2·5, 3·6.
        assertEquals(new Vector3(4, 10, 18), a.mul(b));
        assertEquals(5.0, new Vector3(3, 4, 0).length());
        // Compared with eq rather than equals, because 3/5 and 4/5 are not exact in binary
        // floating point.
        assertTrue(new Vector3(0.6, 0.8, 0).eq(new Vector3(3, 4, 0).normalize()));
        // The XZ pair becomes x and z, and y is 0.
        assertEquals(new Vector3(5, 0, 7), new Vector3(new VectorXZ(5, 7)));
    }

    @Test
    void boundsCenterAndSize() {
        Bounds3 box = new Bounds3(new Vector3(-1, 0, 2), new Vector3(3, 4, 6));
        // The centre is the midpoint of the corners: (−1+3)/2, (0+4)/2, (2+6)/2 = (1, 2, 4). The
        // size is max minus min, 4 on every axis.
        assertEquals(new Vector3(1, 2, 4), box.getCenter());
        assertEquals(new Vector3(4, 4, 4), box.getSize());
    }

    @Test
    void parseAndFormat() throws ParseException {
        // Spaces around the brackets and the commas are accepted.
        assertEquals(new Vector3(1.5, -2, 0), Vector3.parse(" [1.5 , -2, 0] "));
        assertEquals(List.of(Vector3.ZERO, Vector3.ONE), Vector3.parseVector3List("[[0, 0, 0], [1, 1, 1]]"));
        assertEquals(List.of(), Vector3.parseVector3List("[ ]"));
        // Two components are too few, and text after the closing bracket is rejected as well.
        assertThrows(ParseException.class, () -> Vector3.parse("[1, 2]"));
        assertThrows(ParseException.class, () -> Vector3.parse("[1, 2, 3] x"));
        StringBuilder sb = new StringBuilder();
        new Vector3(1, 2.5, -3).format(sb);
        // Whatever format writes, parse reads back to an equal vector.
        assertEquals(new Vector3(1, 2.5, -3), Vector3.parse(sb.toString()));
        // toString takes the separator to use, and each component is written in Java's double
        // form, so 1 becomes "1.0".
        assertEquals("1.0,2.5,-3.0", new Vector3(1, 2.5, -3).toString(','));
    }
}
