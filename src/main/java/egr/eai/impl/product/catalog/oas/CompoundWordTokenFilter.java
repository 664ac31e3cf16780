/*
 * Splits compound words into extra subword tokens for a Lucene analysis chain. Each input token is
 * passed on unchanged; if its term reaches the minimum word length, decompose queues segments
 * between its hyphenation points, and the following calls to incrementToken emit them one per call
 * at the original token's position. These methods share the queue and the saved attribute state of
 * the original token, and reset clears both. A null dictionary accepts every segment within the
 * length limits.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.dictionary.IDictionary;
import egr.eai.fw.dictionary.IHyphenator;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

final class CompoundWordTokenFilter extends TokenFilter {

    static final int DEFAULT_MIN_WORD_SIZE = 5;
    static final int DEFAULT_MIN_SUBWORD_SIZE = 2;
    static final int DEFAULT_MAX_SUBWORD_SIZE = 15;

    private IHyphenator m_hyphenator;
    private final IDictionary m_dictionary;

    private final LinkedList<CompoundToken> m_tokens;
    private final int m_minWordSize;
    private final int m_minSubwordSize;
    private final int m_maxSubwordSize;
    private final boolean m_onlyLongestMatch;

    private final CharTermAttribute m_termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute m_offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute m_posIncAtt
        = addAttribute(PositionIncrementAttribute.class);

    /**
     * State of the token whose subwords are queued; it is restored before each subword so all
     * other attributes match the original, and then term, offsets and position increment are
     * overwritten.
     */
    private AttributeSource.State m_current;

    CompoundWordTokenFilter(TokenStream input, IHyphenator hyphenator, IDictionary dictionary) {
        this(input, hyphenator, dictionary,
            DEFAULT_MIN_WORD_SIZE, DEFAULT_MIN_SUBWORD_SIZE, DEFAULT_MAX_SUBWORD_SIZE, false);
    }

    CompoundWordTokenFilter(TokenStream input, IHyphenator hyphenator,
            IDictionary dictionary, int minWordSize, int minSubwordSize, int maxSubwordSize,
            boolean onlyLongestMatch) {

        super(input);

        // Only negative sizes are rejected, and the bounds are not checked against each other, so
        // a minimum subword size above the maximum simply yields no subwords.
        if (minWordSize < 0)
            throw new IllegalArgumentException("minWordSize cannot be negative");
        if (minSubwordSize < 0)
            throw new IllegalArgumentException("minSubwordSize cannot be negative");
        if (maxSubwordSize < 0)
            throw new IllegalArgumentException("maxSubwordSize cannot be negative");

        m_hyphenator = hyphenator;
        m_dictionary = dictionary;
        m_tokens = new LinkedList<>();
        m_minWordSize = minWordSize;
        m_minSubwordSize = minSubwordSize;
        m_maxSubwordSize = maxSubwordSize;
        m_onlyLongestMatch = onlyLongestMatch;
    }

    CompoundWordTokenFilter(TokenStream input, IHyphenator hyphenator, int minWordSize,
            int minSubwordSize, int maxSubwordSize) {

        this(input, hyphenator, null, minWordSize, minSubwordSize, maxSubwordSize, false);
    }

    CompoundWordTokenFilter(TokenStream input, IHyphenator hyphenator) {
        this(input, hyphenator, DEFAULT_MIN_WORD_SIZE, DEFAULT_MIN_SUBWORD_SIZE,
            DEFAULT_MAX_SUBWORD_SIZE);
    }

    @Override
    public boolean incrementToken() throws IOException {
        if (!m_tokens.isEmpty()) {
            assert m_current != null;
            CompoundToken token = m_tokens.removeFirst();
            restoreState(m_current);
            m_termAtt.setEmpty().append(token.txt);
            m_offsetAtt.setOffset(token.start_offset, token.end_offset);
            // An increment of 0 puts each subword at the original token's position instead of
            // after it.
            m_posIncAtt.setPositionIncrement(0);
            return true;
        }
        m_current = null;
        if (input.incrementToken()) {
            if (m_termAtt.length() >= m_minWordSize) {
                decompose();
                if (!m_tokens.isEmpty()) {
                    // Captured after decompose and before any subword overwrites the attributes,
                    // so the snapshot holds the original term.
                    m_current = captureState();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        m_tokens.clear();
        m_current = null;
    }

    /**
     * Candidates run from each hyphenation point to every later point, and max_word_len keeps a
     * subword at least one character shorter than the span between the first and last points.
     * Example: points {0, 3, 7, 10}, default sizes, no dictionary: max_word_len = min(9, 15) = 9;
     * start 0 gives lengths 3 and 7, then 10 breaks; start 3 gives 4 and 7; start 7 gives 3, so
     * five subwords are queued.
     */
    private void decompose() {
        char[] buffer = m_termAtt.buffer();
        int[] hyph_points = m_hyphenator.hyphenate(buffer, 0, m_termAtt.length(), 1, 1);
        if (hyph_points == null) {
            return;
        }

        int m = hyph_points.length;
        int maxSubwordSize = m_maxSubwordSize;
        int max_word_len = Math.min(hyph_points[m - 1] - hyph_points[0] - 1, maxSubwordSize);

        for (int j = 1; j < m; j++) {

            int offset = hyph_points[j - 1];
            CompoundToken best_token = null;

            for (int k = j; k < m; k++) {

                int len = hyph_points[k] - offset;

                if (len > max_word_len) {
                    break;
                }

                if (len < m_minSubwordSize) {
                    continue;
                }

                boolean is_subword = false;

                if (m_dictionary == null) {
                    is_subword = true;
                }
                else if (m_dictionary.contains(buffer, offset, len)) {
                    is_subword = true;
                }
                else if (((hyph_points[k] - hyph_points[k - 1]) > 1) && ((len -1) >= m_minSubwordSize) &&
                        m_dictionary.contains(buffer, offset, len - 1)) {
                    is_subword = true;
                    len--;
                }

                if (!is_subword) {
                    continue;
                }

                // Without longest-match mode every accepted segment is queued; with it only the
                // longest per start point is kept, and among equal lengths the first one found
                // wins because the comparison is strict.
                if (!m_onlyLongestMatch) {
                    m_tokens.add(new CompoundToken(offset, len));
                }
                else {
                    if (best_token == null) {
                        best_token = new CompoundToken(offset, len);
                    }
                    else {
                        if (best_token.txt.length() < len) {
                            best_token = new CompoundToken(offset, len);
                        }
                    }
                }
            }
            if (best_token != null) {
                m_tokens.add(best_token);
            }
        }
    }

    /**
     * Inner class because it reads the filter's term and offset attributes when built, so it must
     * be created inside decompose while they hold the original token; its offsets span the whole
     * original token.
     */
    private class CompoundToken {
        final CharSequence txt;
        final int start_offset;
        final int end_offset;

        CompoundToken(int offset, int length) {
            this.txt = m_termAtt.subSequence(offset, offset + length);
            start_offset = m_offsetAtt.startOffset();
            end_offset = m_offsetAtt.endOffset();
        }
    }
}
