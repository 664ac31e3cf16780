/*
 * Loads a few hyphenation patterns from bytes, then checks the points found in a word given by
 * offset and length inside a larger array, under several minimum lengths at the word's two ends.
 */
package egr.eai.impl.fw.dictionary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HyphenationTreeTest {

    /**
     * Liang's patterns for "hyphenation" give the inter-letter values
     * h0y3p0h0e2n5a4t2i0o2n, so the odd gaps are after "hy" and "hyphen"; the points are given
     * with the word's start and end, as the compound word filter reads them.
     */
    @Test
    void hyphenatesByLiangsPatterns() throws Exception {
        // The first line names the charset, and one pattern follows per line.
        String file = "US-ASCII\nhy3ph\nhe2n\nhena4\nhen5at\n1na\nn2at\n1tio\n2io\no2n\n";
        HyphenationTree tree = new HyphenationTree();
        tree.loadPatterns(new ByteArrayInputStream(file.getBytes(StandardCharsets.US_ASCII)));

        // The x at both ends lie outside the range passed: offset 1 and length 11 cover the
        // letters of Hyphenation. Its capital H still matches the lower-case patterns.
        char[] word = "xHyphenationx".toCharArray();
        // 0 and 11 mark the word's start and end; 2 and 6 split it as Hy-phen-ation.
        assertArrayEquals(new int[] { 0, 2, 6, 11 }, tree.hyphenate(word, 1, 11, 2, 2));
        // leftMin 3 drops the point after "hy"; rightMin 6 drops the one before "ation".
        assertArrayEquals(new int[] { 0, 6, 11 }, tree.hyphenate(word, 1, 11, 3, 2));
        // In the null case, leftMin 7 admits only points at 7 or later and rightMin 6 only points
        // at 5 or earlier, which no position in 11 letters meets.
        assertArrayEquals(new int[] { 0, 2, 11 }, tree.hyphenate(word, 1, 11, 2, 6));
        // Without any point the word is left whole.
        assertNull(tree.hyphenate(word, 1, 11, 7, 6));
    }
}
