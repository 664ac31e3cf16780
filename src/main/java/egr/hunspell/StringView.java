package egr.hunspell;

import egr.generic.CharArrayIterator;
import egr.generic.CharIterator;
import egr.generic.CharPredicate;
import egr.generic.CharSupplier;
import egr.hunspell.trie.BitStream;
import egr.hunspell.trie.UnorderedCharArrayBitStream;

import java.util.Arrays;

/**
 * A view of the range [m_start, m_end) of a char array that is shared, not copied. removePrefix,
 * removeSuffix and setChars change the view in place, which also changes hashCode, so do not call
 * them while the view is a key in a hash collection.
 */
class StringView implements CharSequence, Comparable<StringView> {
    StringView() {
        m_data = s_emptyData;
    }

    StringView(char[] data) {
        m_data = data;
        m_end = data.length;
    }

    StringView(char[] data, int start, int end) {
        assert start >= 0 && start <= end && end <= data.length;
        m_data = data;
        m_start = start;
        m_end = end;
    }

    StringView(StringView view) {
        m_data = view.m_data;
        m_start = view.m_start;
        m_end = view.m_end;
    }

    /**
     * Compares only the chars inside each view's range. Two views over different arrays or offsets
     * are equal when their chars are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof StringView)) {
            return false;
        }
        var view = (StringView)obj;
        int pos = m_start;
        int b = m_end;
        int i = view.m_start;
        if (b - pos != view.m_end - i) {
            return false;
        }
        char[] data1 = m_data;
        char[] data2 = view.m_data;
        while (pos < b) {
            if (data1[pos] != data2[i]) {
                return false;
            }
            pos += 1;
            i += 1;
        }
        return true;
    }

    /**
     * Only this overload matches a String argument; equals(Object) returns false for any String
     * because it accepts only StringView instances.
     */
    final boolean equals(String str) {
        int start = m_start;
        int len = m_end - start;
        if (len != str.length()) {
            return false;
        }
        if (len > 0) {
            char[] data = m_data;
            int i = 0;
            do {
                if (data[start] != str.charAt(i)) {
                    return false;
                }
                i += 1;
                start += 1;
            } while (i < len);
        }
        return true;
    }

    /**
     * Uses the same formula as String.hashCode, so a view of "ab" hashes to 31 * 97 + 98 = 3105,
     * the same as "ab".hashCode().
     */
    @Override
    public final int hashCode() {
        int h = 0;
        char[] data = m_data;
        int i = m_start;
        int end = m_end;
        while (i < end) {
            h = 31 * h + data[i];
            i += 1;
        }
        return h;
    }

    /** Returns the string. */
    @Override
    public String toString() {
        int len = m_end - m_start;
        return len != 0 ? new String(m_data, m_start, len) : "";
    }

    /** Compares this string with the other string in lexicographical order. */
    @Override
    public final int compareTo(StringView view) {
        char[] data1 = m_data;
        char[] data2 = view.m_data;
        int i1 = m_start;
        int i2 = view.m_start;
        int len1 = m_end - i1;
        int len2 = view.m_end - i2;
        int end1 = i1 + Math.min(len1, len2);
        while (i1 < end1) {
            // Chars are unsigned 16-bit values, so their difference always fits in an int.
            int result = data1[i1] - data2[i2];
            if (result != 0) {
                return result;
            }
            i1 += 1;
            i2 += 1;
        }
        return len1 == len2 ? 0 : len1 < len2 ? -1 : 1;
    }

    /** CharSequence implementation. */
    @Override
    public final int length() {
        return m_end - m_start;
    }

    /** CharSequence implementation. */
    @Override
    public final char charAt(int index) {
        return get(index);
    }

    /** CharSequence implementation. */
    @Override
    public final CharSequence subSequence(int start, int end) {
        return substring(start, end);
    }

    @Override
    public final boolean isEmpty() {
        return m_end == m_start;
    }

    /**
     * The index is relative to the view and must satisfy 0 <= i < length(). Only the assertion
     * checks this.
     */
    final char get(int i) {
        assert i >= 0 && i < length();
        return m_data[m_start + i];
    }

    /** Returns an iterator over the string. */
    final CharIterator iterator() {
        return new CharArrayIterator(m_data, m_start, m_end - m_start);
    }

    /** Returns an iterator over the string. */
    final CharArrayIterator iterator(int offset) {
        assert 0 <= offset && offset <= length();
        return new CharArrayIterator(m_data, m_start + offset, m_end - m_start - offset);
    }

    /** Returns a CharSupplier. */
    final CharSupplier charSupplier() {
        return new ArrayCharSupplier(m_data, m_start, m_end - m_start);
    }

    /** Returns a CharSupplier. */
    final CharSupplier charSupplier(int startOffset, int endOffset) {
        assert 0 <= startOffset && startOffset <= endOffset && endOffset <= length();
        return new ArrayCharSupplier(m_data, m_start + startOffset, endOffset - startOffset);
    }

    /** Returns a reverse CharSupplier. */
    final CharSupplier reverseCharSupplier() {
        return new ReverseArrayCharSupplier(m_data, m_start, m_end - m_start);
    }

    /** Returns a reverse CharSupplier. */
    final CharSupplier reverseCharSupplier(int startOffset, int endOffset) {
        assert 0 <= startOffset && startOffset <= endOffset && endOffset <= length();
        return new ReverseArrayCharSupplier(m_data, m_start + startOffset, endOffset - startOffset);
    }

    /**
     * Repoints this view. Unlike substring, start and end here are absolute indices into data.
     */
    void setChars(char[] data, int start, int end) {
        assert start >= 0 && start <= end && end <= data.length;
        m_data = data;
        m_start = start;
        m_end = end;
    }

    /** Copies characters from this string into the destination character array. */
    final void getChars(int srcOffset, int srcEnd, char[] dst, int dstOffset) {
        assert 0 <= srcOffset && srcOffset <= srcEnd && srcEnd <= length();
        System.arraycopy(m_data, m_start + srcOffset, dst, dstOffset, srcEnd - srcOffset);
    }

    /** Returns the characters of the string. */
    final char[] toCharArray() {
        return toCharArray(0);
    }

    /** Returns a suffix as a char array. */
    final char[] toCharArray(int offset) {
        return toCharArray(offset, m_end - m_start);
    }

    /**
     * Returns a substring as a char array.
     *
     * <p>The substring is defined by [offset, end).
     */
    final char[] toCharArray(int offset, int end) {
        assert 0 <= offset && offset <= end && end <= length();
        // end is reused as the result length. For example, offset 2 and end 5 give 3 chars.
        char[] result = new char[end -= offset];
        System.arraycopy(m_data, m_start + offset, result, 0, end);
        return result;
    }

    final StringView substring(int offset) {
        return substring(offset, length());
    }

    /**
     * Returns a substring.
     *
     * <p>The substring is defined by [start, end).
     */
    StringView substring(int start, int end) {
        assert start >= 0 && start <= end && end <= length();
        return new StringView(m_data, m_start + start, m_start + end);
    }

    /** Returns true if the given character is contained in this string. */
    final boolean contains(char ch) {
        char[] data = m_data;
        int start = m_start;
        int end = m_end;
        while (start < end) {
            if (data[start] == ch) {
                return true;
            }
            start += 1;
        }
        return false;
    }

    /**
     * Returns the index of the first occurrence of the character, or -1 if no
     * such occurrence exists.
     */
    final int indexOf(char ch) {
        return indexOf0(ch, 0);
    }

    /**
     * Finds the first occurrence of the character at or after offset, or -1 if
     * no such occurrence exists.
     */
    final int indexOf(char ch, int offset) {
        // A negative offset is treated as 0. An offset past the end finds nothing and returns -1.
        int i = Math.max(offset, 0);
        return indexOf0(ch, i);
    }

    /**
     * Returns the index of the first occurrence of the substring, or -1 if no
     * such occurrence exists.
     */
    final int indexOf(StringView str) {
        return indexOf0(str, 0);
    }

    /**
     * Finds the first occurrence of the substring at or after offset, or -1 if
     * no such occurrence exists.
     */
    final int indexOf(StringView str, int offset) {
        int i = Math.max(offset, 0);
        return indexOf0(str, i);
    }

    /**
     * Returns the index of the first occurrence of the substring, or -1 if no
     * such occurrence exists.
     */
    final int indexOf(String str) {
        return indexOf0(str, 0);
    }

    /**
     * Finds the first occurrence of the substring at or after offset, or -1 if
     * no such occurrence exists.
     */
    final int indexOf(String str, int offset) {
        int i = Math.max(offset, 0);
        return indexOf0(str, i);
    }

    /** Returns true if the given character matches the first character of this string. */
    final boolean startsWith(char ch) {
        int start = m_start;
        return start < m_end && m_data[start] == ch;
    }

    /** Returns true if the given substring matches the prefix of this string. */
    final boolean startsWith(StringView str) {
        // The length check comes first so the loop never reads past this view's end.
        int pos = m_start;
        int i = str.m_start;
        int end2 = str.m_end;
        if (end2 - i > m_end - pos) {
            return false;
        }
        char[] data1 = m_data;
        char[] data2 = str.m_data;
        while (i < end2) {
            if (data1[pos] != data2[i]) {
                return false;
            }
            pos += 1;
            i += 1;
        }
        return true;
    }

    /** Returns true if the given substring matches the prefix of this string. */
    final boolean startsWith(String str) {
        int start = m_start;
        int len = str.length();
        if (len > m_end - start) {
            return false;
        }
        char[] data = m_data;
        for (int i = 0; i < len; i++) {
            if (data[start + i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Returns true if the given character matches the last character of this string. */
    final boolean endsWith(char ch) {
        int end = m_end;
        return end > m_start && m_data[end - 1] == ch;
    }

    /** Returns true if the given substring matches the suffix of this string. */
    final boolean endsWith(StringView str) {
        int end1 = m_end;
        int i = str.m_end;
        int start2 = str.m_start;
        if (i - start2 > end1 - m_start) {
            return false;
        }
        char[] data1 = m_data;
        char[] data2 = str.m_data;
        while (i > start2) {
            end1 -= 1;
            char ch = data1[end1];
            i -= 1;
            if (ch != data2[i]) {
                return false;
            }
        }
        return true;
    }

    /** Returns true if the given substring matches the suffix of this string. */
    final boolean endsWith(String str) {
        int len = str.length();
        // start falls below m_start, and may even be negative, when str is longer than the view.
        // The check rejects both cases.
        int start = m_end - len;
        if (start < m_start) {
            return false;
        }
        char[] data = m_data;
        for (int i = 0; i < len; i++) {
            if (data[start + i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A count of 0 always matches.
     */
    final boolean regionMatches(int offset, StringView str, int offset2, int count) {
        assert 0 <= offset && offset <= length();
        assert 0 <= offset2 && offset2 <= str.length();
        assert 0 <= count && count <= Math.min(length() - offset, str.length() - offset2);
        if (count > 0) {
            int pos = m_start + offset;
            int end1 = pos + count;
            int i = str.m_start + offset2;
            char[] data1 = m_data;
            char[] data2 = str.m_data;
            do {
                if (data1[pos++] != data2[i++]) {
                    return false;
                }
            } while (pos < end1);
        }
        return true;
    }

    final int findIf(CharPredicate pred) {
        return findIf0(pred, 0);
    }

    final int findIf(CharPredicate pred, int offset) {
        int i = Math.max(offset, 0);
        return findIf0(pred, i);
    }

    /** Removes prefix. */
    StringView removePrefix(int offset) {
        assert offset >= 0 && offset <= length();
        m_start += offset;
        return this;
    }

    /** Removes suffix. */
    StringView removeSuffix(int offset) {
        assert offset >= 0 && offset <= length();
        m_end -= offset;
        return this;
    }

    /** Converts this string to an ImmutableStringView. */
    ImmutableStringView asImmutableView() {
        return new ImmutableStringView(Arrays.copyOfRange(m_data, m_start, m_end));
    }

    /** Appends the char, creating a new object to contain the result. */
    final StringView concat(char ch) {
        int start = m_start;
        char[] newData = new char[m_end - start + 1];
        System.arraycopy(m_data, start, newData, 0, newData.length - 1);
        newData[newData.length - 1] = ch;
        return new ImmutableStringView(newData);
    }

    /** Creates a bit stream. */
    final BitStream bits() {
        return new UnorderedCharArrayBitStream(m_data, m_start, m_end - m_start);
    }

    private int indexOf0(char ch, int offset) {
        int i = m_start + offset;
        // An offset near Integer.MAX_VALUE can make m_start + offset overflow to a negative value.
        // In that case this returns -1 instead of indexing.
        if (i >= 0) {
            char[] data = m_data;
            int end = m_end;
            while (i < end) {
                if (data[i] == ch) {
                    return i - m_start;
                }
                i += 1;
            }
        }
        return -1;
    }

    private int indexOf0(StringView str, int offset) {
        int start = m_start;
        int end = m_end;
        // offset may equal the length, so an empty pattern is still found at the very end.
        if (offset > end - start) {
            return -1;
        }
        int i2 = str.m_start;
        int patternEnd = str.m_end - i2;
        // An empty pattern matches at offset. For example, indexOf("", 3) on a view of length 5
        // returns 3.
        if (patternEnd == 0) {
            return offset;
        }
        char[] data1 = m_data;
        char[] data2 = str.m_data;
        char ch = data2[i2];
        // end becomes the last start position at which the whole pattern still fits. With a view
        // of length 5 starting at 0 and a pattern of length 2, the last i checked is 3.
        end -= patternEnd;
        int i = start + offset;
        while (i <= end) {
            if (data1[i] == ch) {
                // The first char was already compared against ch, so the inner comparison starts
                // at 1.
                int j = 1;
                while (j < patternEnd) {
                    if (data1[i + j] != data2[i2 + j]) {
                        break;
                    }
                    j += 1;
                }
                if (j == patternEnd) {
                    return i - m_start;
                }
            }
            i += 1;
        }
        return -1;
    }

    private int indexOf0(String str, int offset) {
        int start = m_start;
        int end = m_end;
        if (offset > end - start) {
            return -1;
        }
        int patternEnd = str.length();
        // An empty pattern matches at offset.
        if (patternEnd == 0) {
            return offset;
        }
        char[] data = m_data;
        char ch = str.charAt(0);
        // end becomes the last start position at which the pattern still fits.
        end -= patternEnd;
        int i = start + offset;
        while (i <= end) {
            if (data[i] == ch) {
                int j = 1;
                while (j < patternEnd) {
                    if (data[i + j] != str.charAt(j)) {
                        break;
                    }
                    j += 1;
                }
                if (j == patternEnd) {
                    return i - m_start;
                }
            }
            i += 1;
        }
        return -1;
    }

    private int findIf0(CharPredicate pred, int offset) {
        int i = m_start + offset;
        // Guards against m_start + offset overflowing to a negative value.
        if (i >= 0) {
            char[] data = m_data;
            int end = m_end;
            while (i < end) {
                if (pred.test(data[i])) {
                    return i - m_start;
                }
                i += 1;
            }
        }
        return -1;
    }

    protected char[] m_data;
    protected int m_start;
    protected int m_end;

    /**
     * One zero-length array shared by every empty view. It is never written because it has no
     * elements.
     */
    private static final char[] s_emptyData = new char[0];
}
