package egr.generic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PatternMatcherTest {

    private static PatternMatcher glob(String pattern) {
        PatternMatcher.Options options = new PatternMatcher.Options();
        options.delimiter = '/';
        options.period = '.';
        options.groups = true;
        return new PatternMatcher(pattern, options);
    }

    /** A '{' with no '}' after it is an ordinary character, and the rest of the pattern still counts. */
    @Test
    void unterminatedGroupIsLiteral() {
        assertTrue(glob("{a*").match("{abc"));
        assertFalse(glob("{a*").match("{xyz"));
    }

    /** A period right after a sub-pattern's literal start is not at the start of a name. */
    @Test
    void periodAfterGroupPrefix() {
        assertTrue(glob("{a*,b}").match("a.txt"));
        assertFalse(glob("{a/*,b}").match("a/.txt"));
    }
}
