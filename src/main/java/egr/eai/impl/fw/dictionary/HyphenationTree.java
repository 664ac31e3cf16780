/*
 * Keeps a map from pattern letters to per-gap digit values, filled by addPattern through the
 * pattern loader, along with the longest pattern length. hyphenate wraps the word in '.' markers,
 * looks up every substring up to that length, keeps each gap's highest value, then returns the odd
 * gaps inside the leftMin and rightMin margins.
 */
package egr.eai.impl.fw.dictionary;

import egr.eai.fw.dictionary.IHyphenator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hyphenates words by Liang's method with TeX-style patterns: a pattern such as "a1b" gives the
 * value 1 to the gap between "a" and "b" wherever "ab" stands in a word, a '.' in a pattern stands
 * for a word's start or end, the highest value of all matching patterns wins in each gap, and a
 * word may be hyphenated at the gaps with an odd value.
 */
final class HyphenationTree implements IHyphenator
{
    /**
     * The inter-letter values of each pattern, one per gap, by the pattern's letters.
     */
    private final Map<String, byte[]> m_patterns = new HashMap<>();
    /**
     * Bounds the substring lengths hyphenate looks up; while it is zero no substring is looked up
     * at all.
     */
    private int m_maxPatternLength;

    /**
     * Reads the patterns of a hyphenation pattern file: an encoding line, then one pattern a line.
     * The stream is not closed here.
     */
    void loadPatterns(InputStream inStream) throws IOException
    {
        new HyphenationPatternLoader(this).loadPatterns(inStream);
    }

    /**
     * @param pattern               the letters of the pattern
     * @param interLetterValues     one digit per gap, one more than there are letters
     */
    void addPattern(String pattern, String interLetterValues)
    {
        final byte[] values = new byte[interLetterValues.length()];
        for (int i = 0; i < values.length; ++i)
            values[i] = (byte) (interLetterValues.charAt(i) - '0');
        // A later pattern with the same letters replaces the earlier values.
        m_patterns.put(pattern, values);
        m_maxPatternLength = Math.max(m_maxPatternLength, pattern.length());
    }

    /**
     * Returns the offsets within the word at which it may be hyphenated, leaving at least leftMin
     * characters before and rightMin after each point, led by 0 and followed by len so that
     * each two neighbours bound one part; null if the word has no such point.
     */
    @Override
    public int[] hyphenate(char[] word, int off, int len, int leftMin, int rightMin)
    {
        // The word in lower case between the two '.' that mark its start and end.
        final StringBuilder sb = new StringBuilder(len + 2).append('.');
        for (int i = 0; i < len; ++i)
            sb.append(Character.toLowerCase(word[off + i]));
        final String text = sb.append('.').toString();

        // values[i] is the gap before text.charAt(i).
        final byte[] values = new byte[text.length() + 1];
        for (int start = 0; start < text.length(); ++start) {
            final int maxEnd = Math.min(text.length(), start + m_maxPatternLength);
            for (int end = start + 1; end <= maxEnd; ++end) {
                // Only the substring's letters are looked up; the pattern's values then start at
                // the gap before its first letter, values[start].
                final byte[] patValues = m_patterns.get(text.substring(start, end));
                if (patValues == null)
                    continue;
                for (int i = 0; i < patValues.length; ++i)
                    values[start + i] = (byte) Math.max(values[start + i], patValues[i]);
            }
        }

        // The gap before the word's character k is values[k + 1], because of the leading '.'.
        final int first = Math.max(1, leftMin);
        final int last = len - Math.max(1, rightMin);
        // Room for every candidate plus the leading 0 and trailing len; slot 0 stays 0 from array
        // initialisation, and Math.max covers words shorter than the margins.
        final int[] points = new int[Math.max(0, last - first + 1) + 2];
        int count = 1;
        for (int k = first; k <= last; ++k) {
            if ((values[k + 1] & 1) != 0)
                points[count++] = k;
        }
        if (count == 1)
            return null;
        points[count++] = len;
        // Trims the unused candidate slots.
        return Arrays.copyOf(points, count);
    }
}
