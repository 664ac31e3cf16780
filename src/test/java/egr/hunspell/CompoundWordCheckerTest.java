/*
 * Loads small Hunspell dictionaries from affix and dic text in memory and checks which compound
 * words are accepted. One test compounds by COMPOUNDFLAG, with a minimum part length and a check
 * for repeated words. The other two compound by COMPOUNDRULE, with letter flags and with numeric
 * flags. spell returns null for a rejected word; otherwise it returns a result whose compound
 * field tells whether the word was accepted as a compound.
 */
package egr.hunspell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class CompoundWordCheckerTest {

    /**
     * Each dic text begins with its entry count, as Hunspell dic files do.
     */
    private static Dictionary load(String aff, String dic) throws Exception {
        InputStream dicStream = new ByteArrayInputStream(dic.getBytes(StandardCharsets.UTF_8));
        return new Dictionary(new ByteArrayInputStream(aff.getBytes(StandardCharsets.UTF_8)),
                List.of(dicStream), false, true);
    }

    @Test
    void compoundsByFlag() throws Exception {
        // COMPOUNDMIN 3 lets the three-letter words count as parts, and CHECKCOMPOUNDDUP forbids
        // the same word twice in a row.
        Dictionary dict = load("SET UTF-8\nCOMPOUNDFLAG X\nCOMPOUNDMIN 3\nCHECKCOMPOUNDDUP\n",
                "4\nfoo/X\nbar/X\nqux/X\nbaz\n");
        SpellResult r = dict.spell("foobar");
        assertNotNull(r);
        assertTrue(r.compound);
        assertNotNull(dict.spell("foobarqux"));
        // baz has no compound flag, and "foofoo" repeats a word
        assertNull(dict.spell("foobaz"));
        assertNull(dict.spell("foofoo"));
        // A word found as a whole is not marked as a compound.
        assertFalse(dict.spell("foo").compound);
    }

    @Test
    void compoundsByRule() throws Exception {
        // "COMPOUNDRULE 1" announces one rule. AB*C needs one A part, any number of B parts, then
        // one C part: abef is ab+ef and abcdcdef is ab+cd+cd+ef. cdef lacks the A part and abcd
        // lacks the C part.
        Dictionary dict = load("SET UTF-8\nCOMPOUNDMIN 1\nCOMPOUNDRULE 1\nCOMPOUNDRULE AB*C\n",
                "3\nab/A\ncd/B\nef/C\n");
        assertNotNull(dict.spell("abef"));
        assertNotNull(dict.spell("abcdcdef"));
        assertNull(dict.spell("cdef"));
        assertNull(dict.spell("abcd"));
    }

    @Test
    void compoundsByRuleWithNumericFlags() throws Exception {
        // With FLAG num, flags are decimal numbers.
        Dictionary dict = load("SET UTF-8\nFLAG num\nCOMPOUNDMIN 1\nCOMPOUNDRULE 1\nCOMPOUNDRULE (1,2)\n",
                "2\nab/1\ncd/2\n");
        assertNotNull(dict.spell("abcd"));
        // The same two parts in reverse order fail, so the rule's flags must match in order.
        assertNull(dict.spell("cdab"));
    }
}
