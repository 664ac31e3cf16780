package egr.generic;

/**
 * {@link CharIterator} implementation that iterates over a {@code String}.
 * 
 * Internally this class keeps two indices: the global begin/end indices
 * and the current index. All public methods restrict the access to these 
 * segments, similar to {@link String#substring(int, int)}.
 * 
 */
public class StringCharIterator implements CharIterator {
    
    /** Underlying string being iterated over. */
    private final String m_str;
    /** Begin index. */
    private final int m_begin;
    /** End index. */
    private final int m_end;
    /** Current index. */
    private int m_idx;
    /** Current character, cached. */
    private char m_curr;
    
    
    /** 
     * Creates a new {@code StringCharIterator} with begin/end index set
     * for the entire string.
     * @param str The string
     */
    public StringCharIterator(String str) {
        // m_idx keeps its default of 0, so an empty string starts already done.
        m_str = str;
        m_begin = 0;
        m_end = str.length();
        m_curr = (m_end != 0 ? str.charAt(0) : '\uffff');
    }

    /** 
     * Creates a new {@code StringCharIterator} with the specified
     * current index and begin/end indices set for entire string.
     * @param str The string
     * @param index The current index
     */
    public StringCharIterator(String str, int index) {
        final int length = str.length();
        if (index < 0 || index > length) {
            throw new IndexOutOfBoundsException();
        }
        m_str = str;
        m_begin = 0;
        m_end = length;
        m_idx = index;
        m_curr = (index < length ? str.charAt(index) : '\uffff');
    }

    /**
     * Creates a new {@code StringCharIterator} with the specified
     * current index and begin/end indices.
     * @param str The string
     * @param begin The begin index
     * @param end The end index
     * @param index The current index
     */
    public StringCharIterator(String str, int begin, int end, int index) {
        if (begin < 0 || begin > end || end > str.length() || index < begin || index > end) {
            throw new IndexOutOfBoundsException();
        }
        m_str = str;
        m_begin = begin;
        m_end = end;
        m_idx = index;
        m_curr = (index < end ? str.charAt(index) : '\uffff');
    }
    
    /**
     * Creates a new {@code StringCharIterator} with the specified
     * current index and begin/end indices.
     * @param iter The string iterator
     * @param begin The begin index
     * @param end The end index
     * @param index The current index
     */
    private StringCharIterator(StringCharIterator iter, int begin, int end, int index) {
        // Callers have already checked that begin <= index <= end within this iterator's range, so
        // no bounds check is repeated here.
        final String str = iter.m_str;
        m_str = str;
        m_begin = begin;
        m_end = end;
        m_idx = index;
        m_curr = (index < end ? str.charAt(index) : '\uffff');
    }


    @Override
    public StringCharIterator clone() {
        try {
            // The copy shares the same string and bounds and keeps m_curr, so current() agrees
            // with the original right away.
            return (StringCharIterator)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }


    @Override
    public char first() {
        final int begin = m_begin;
        final char ch = (begin < m_end ? m_str.charAt(begin) : '\uffff');
        m_idx = begin;
        return (m_curr = ch);
    }
    
    
    @Override
    public char last() {
        int idx = m_end;
        // On an empty range idx stays at m_end (== m_begin) and the sentinel is returned.
        final char ch = (idx > m_begin ? m_str.charAt(--idx) : '\uffff');
        m_idx = idx;
        return (m_curr = ch);
    }


    @Override
    public char current() {
        return m_curr;
    }


    @Override
    public char next() {
        int idx = m_idx;
        final int end = m_end;
        final char ch;
        if (idx < end - 1) {
            ch = m_str.charAt(++idx);
        } else {
            idx = end;
            ch = '\uffff';
        }
        m_idx = idx;
        return (m_curr = ch);
    }


    @Override
    public char previous() {
        int idx = m_idx;
        // At m_begin the index does not move and the sentinel is returned.
        final char ch = (idx > m_begin ? m_str.charAt(--idx) : '\uffff');
        m_idx = idx;
        return (m_curr = ch);
    }


    @Override
    public char setIndex(int index) {
        if (index < m_begin || index > m_end) {
            throw new IllegalArgumentException();
        }
        final char ch = (index < m_end ? m_str.charAt(index) : '\uffff');
        m_idx = index;
        return (m_curr = ch);
    }


    @Override
    public int getBeginIndex() {
        return m_begin;
    }


    @Override
    public int getEndIndex() {
        return m_end;
    }


    @Override
    public int getIndex() {
        return m_idx;
    }


    @Override
    public boolean done() {
        return m_idx >= m_end;
    }


    @Override
    public char peek() {
        final int idx = m_idx + 1;
        return (idx < m_end ? m_str.charAt(idx) : '\uffff');
    }


    @Override
    public char peek(int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        final int idx = m_idx;
        // Subtracting offset from m_end keeps a large offset from overflowing idx + offset.
        return (idx < m_end - offset ? m_str.charAt(idx + offset) : '\uffff');
    }


    @Override
    public char advance(int nchars) {
        if (nchars < 0) {
            throw new IllegalArgumentException();
        }
        int idx = m_idx;
        final int end = m_end;
        final char ch;
        // Same overflow guard as peek(int). With end 5 at idx 2, nchars 2 gives idx 4, while
        // nchars 3 or more clamps to 5.
        if (idx < end - nchars) {
            ch = m_str.charAt(idx += nchars);
        } else {
            idx = end;
            ch = '\uffff';
        }
        m_idx = idx;
        return (m_curr = ch);
    }


    @Override
    public CharIterator headIterator() {
        return new StringCharIterator(this, m_begin, m_idx, m_begin);
    }


    @Override
    public CharIterator headIterator(int begin) {
        // The head range must end at the current index, so begin cannot go past it.
        if (begin < m_begin || begin > m_idx) {
            throw new IndexOutOfBoundsException();
        }
        return new StringCharIterator(this, begin, m_idx, begin);
    }


    @Override
    public CharIterator tailIterator() {
        return new StringCharIterator(this, m_idx, m_end, m_idx);
    }


    @Override
    public String headString(int begin) {
        if (begin < m_begin) {
            throw new IndexOutOfBoundsException();
        }
        // A begin past m_idx is left to String.substring to reject.
        return m_str.substring(begin, m_idx);
    }


    @Override
    public String substring(int begin, int end) {
        if (begin < m_begin || end > m_end) {
            throw new IndexOutOfBoundsException();
        }
        return m_str.substring(begin, end);
    }


    @Override
    public boolean endsWith(String suffix) {
        final int idx = m_idx;
        final int len = suffix.length();
        // The length check keeps a match from starting before m_begin.
        return (len <= idx - m_begin) && m_str.startsWith(suffix, idx - len); 
    }


    @Override
    public boolean startsWith(String prefix) {
        final int idx = m_idx;
        // The length check keeps the match from running past m_end.
        return (prefix.length() <= m_end - idx) && m_str.startsWith(prefix, idx); 
    }
    
    
    @Override
    public int currentCodePoint() {
        final int idx = m_idx;
        final int end = m_end;
        return (idx < end ? codePointAt(idx, m_curr, end) : -1);
    }


    @Override
    public int nextCodePoint() {
        int idx = m_idx;
        final int end = m_end;
        // At the end, -1 is returned and neither the index nor m_curr changes.
        if (idx >= end) {
            return -1;
        }
        idx = skipCurrentCodePoint(idx, end);
        m_idx = idx;
        if (idx >= end) {
            m_curr = '\uffff';
            return -1;
        }
        m_curr = m_str.charAt(idx);
        return codePointAt(idx, m_curr, end);
    }
    
    
    @Override
    public int peekCodePoint() {
        final int idx = m_idx;
        final int end = m_end;
        if (idx >= end) {
            return -1;
        }
        final int next = skipCurrentCodePoint(idx, end);
        return (next < end ? codePointAt(next, m_str.charAt(next), end) : -1);
    }
    
    
    /**
     * Returns the full code point at the specified {@code index} in 
     * the underlying string. This method differs from 
     * {@link Character#codePointAt(char[], int)} in that it takes 
     * the current character as a hint.
     * @param index The index of the code point in the string.
     * @param ch The character at {@code index}.
     * @param end The end index.
     * @return Code point at {@code index}.
     */
    private int codePointAt(int index, char ch, int end) {
        assert index < end && ch == m_str.charAt(index);
        // A high surrogate at end - 1, or one not followed by a low surrogate, is returned alone
        // as a char value.
        if (Character.isHighSurrogate(ch) && ++index < end) {
            char low = m_str.charAt(index);
            if (Character.isLowSurrogate(low)) {
                return Character.toCodePoint(ch, low);
            }
        }
        return ch;
    }
    
    
    /**
     * Returns the index that skips the current code point.
     * This method takes the current character into account.
     * @param index The current index in the string.
     * @param end The end index.
     * @return Index to the next code point.
     */
    private int skipCurrentCodePoint(int index, int end) {
        assert index < end && m_curr == m_str.charAt(index);
        // This reads m_curr rather than the string, so it is correct only for index == m_idx. A
        // lone high surrogate advances by one.
        if (++index < end && Character.isHighSurrogate(m_curr)) {
            char low = m_str.charAt(index);
            if (Character.isLowSurrogate(low)) {
                ++index;
            }
        }
        return index;
    }
}
