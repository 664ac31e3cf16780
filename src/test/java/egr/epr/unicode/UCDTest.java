/*
 * Reads the generated Unicode tables that come with the build through UCD and CaseConverter. It
 * checks general categories, binary properties, combining classes and full case mappings.
 */
package egr.epr.unicode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The generated Unicode data, read back through UCD and the case converter; the expected values
 * are those of the Unicode Character Database.
 */
class UCDTest {
    @Test
    void properties() {
        // Masking with UCC_MASK drops the property bits that getCharClass ORs in, leaving only the
        // general category.
        assertEquals(UCDConstants.UCC_LETTER_UPPERCASE, UCD.getCharClass('A') & UCDConstants.UCC_MASK);
        assertEquals(UCDConstants.UCC_NUMBER_DECIMAL_DIGIT, UCD.getCharClass(0x0663) & UCDConstants.UCC_MASK);
        // a code point past the directly mapped part, in a paged table
        assertEquals(UCDConstants.UCC_LETTER_OTHER, UCD.getCharClass(0x4E2D) & UCDConstants.UCC_MASK);
        assertEquals(UCDConstants.UCC_OTHER_NOT_ASSIGNED, UCD.getCharClass(0x10FFFF) & UCDConstants.UCC_MASK);
        assertTrue(UCD.isWhiteSpace(0x3000));
        // Zero width space is not White_Space.
        assertFalse(UCD.isWhiteSpace(0x200B));
        assertTrue(UCD.isIDStart('x'));
        assertFalse(UCD.isIDStart('1'));
        assertTrue(UCD.isIDContinue('1'));
        assertTrue(UCD.isPunctuation(0x00BF));
        assertEquals(230, UCD.COMBINING_CLASS(0x0301));
        assertEquals(0, UCD.COMBINING_CLASS('a'));
    }

    @Test
    void caseConversion() {
        assertEquals("STRASSE", CaseConverter.toUpper("straße"));
        // Final sigma: the last Σ lowers to ς, and the first to σ.
        assertEquals("σοφός", CaseConverter.toLower("ΣΟΦΌΣ"));
        // Folding, unlike lowering, maps ß to ss.
        assertEquals("strasse", CaseConverter.caseFold("Straße"));
    }
}
