/*
 * Checks that RpnEval decodes the \t escape in a string literal when the escape comes after the
 * first character.
 */
package egr.generic.rpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RpnEvalTest {

    @Test
    void stringLiteralWithAnEscapeAfterItsFirstCharacter() throws Exception {
        assertEquals("ab\tcd", new RpnEval().evalValue("\"ab\\tcd\"").getString());
    }
}
