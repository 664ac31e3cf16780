package egr.generic;

/**
 * Wraps a {@code CharSequence} in a {@link CharIterator} (and {@code CharacterIterator}) implementation.
 */
public final class CharSequenceIterator implements CharIterator {

    /**
     * The entire text.
     */
    private final CharSequence m_text;

    /**
     * The beginning index, inclusive.
     */
    private final int m_begin;

    /**
     * The end index, exclusive.
     */
    private final int m_end;

    /**
     * The current index.
     */
    private int m_idx;

    /**
     * The current character.
     * This field exists to reduce bounds checks.
     */
    private char m_curr;

    /**
     * Constructs an iterator with the specified character sequence and the index set to the beginning.
     *
     * @throws NullArgumentException  if {@code text} is {@code null}
     */
    public CharSequenceIterator(CharSequence text) {
        if (text == null) {
            throw new NullArgumentException("text");
        }
        // The sequence is shared, not copied. m_end is fixed now, so the sequence must not shrink
        // below it.
        m_text = text;
        m_begin = 0;
        m_end = text.length();
        m_idx = 0;
        m_curr = (m_end != 0)? text.charAt(0) : DONE;
    }

    /**
     * Constructs an iterator with the specified character sequence and position.
     *
     * @param text  the underlying character sequence
     * @param idx  the index
     * @throws java.lang.IllegalArgumentException  if {@code idx} is out of bounds
     * @throws java.lang.NullPointerException  if {@code text} is {@code null}
     */
    public CharSequenceIterator(CharSequence text, int idx) {
        // A null text throws NullPointerException here.
        int n = text.length();
        // idx == n is allowed and makes current() return DONE.
        if (idx < 0 || idx > n) {
            throw new IllegalArgumentException();
        }
        m_text = text;
        m_begin = 0;
        m_end = n;
        m_idx = idx;
        m_curr = (idx < n)? text.charAt(idx) : DONE;
    }

    /**
     * Constructs an iterator with the specified character sequence in a given slice, and a given position.
     *
     * @param text  the underlying character sequence
     * @param begin  the beginning index of a slice of {@code text}, inclusive
     * @param end  the ending index of a slice of {@code text}, exclusive
     * @param idx  the initial index
     * @throws java.lang.IndexOutOfBoundsException  if {@code begin > idx || idx > end || end > text.length() || begin < 0}
     * @throws java.lang.NullPointerException  if {@code text} is {@code null}
     */
    public CharSequenceIterator(CharSequence text, int begin, int end, int idx) {
        // Because of short-circuiting, a null text with a bad begin throws
        // IndexOutOfBoundsException before text.length() is reached.
        if (begin < 0 || begin > end || end > text.length() || idx < begin || idx > end) {
            throw new IndexOutOfBoundsException();
        }
        m_text = text;
        m_begin = begin;
        m_end = end;
        m_idx = idx;
        m_curr = (idx < end)? text.charAt(idx) : DONE;
    }

    /* Constructor helper. */
    private CharSequenceIterator(final CharSequenceIterator parent, int beginIndex, int endIndex, int initialIndex) {
        // The parent's sequence is shared. Callers must pass begin <= initial <= end, inside the
        // parent's range, because nothing is checked here.
        var text = parent.m_text;
        m_text = text;
        m_begin = beginIndex;
        m_end = endIndex;
        m_idx = initialIndex;
        m_curr = (initialIndex < endIndex)? text.charAt(initialIndex) : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequenceIterator clone() {
        try {
            // The copy is shallow: it shares m_text, and its index and cached char then move
            // independently.
            return (CharSequenceIterator) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // This cannot be reached, because CharacterIterator extends Cloneable.
            throw new AssertionError(ex);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Sets the current index to the start, and subsequent calls to {@link #next} or {@link #first} following
     * this method will yield the same result.
     */
    @Override
    public char first() {
        int i = m_begin;
        // For an empty range the index is set to m_begin (equal to m_end) and DONE is returned.
        char c = (i < m_end)? m_text.charAt(i) : DONE;
        m_idx = i;
        m_curr = c;
        return c;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Sets the current index to the character <em>before</em> the end, and subsequent calls to {@link #previous}
     * following this method will yield the same result.
     */
    @Override
    public char last() {
        int i = m_end;
        // For an empty range the index stays at m_end and DONE is returned.
        char c = (i > m_begin)? m_text.charAt(--i) : DONE;
        m_idx = i;
        m_curr = c;
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char current() {
        return m_curr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char next() {
        char c;
        int i = m_idx, end = m_end;
        // Writing end - 1 cannot overflow even when end is 0. At or past the last char, the index
        // is clamped to end.
        if (i < end - 1) {
            c = m_text.charAt(++i);
        }
        else
        {
            i = end;
            c = DONE;
        }
        m_idx = i;
        m_curr = c;
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char previous() {
        char c;
        int i = m_idx;
        // At m_begin the index is not moved and DONE is returned.
        if (i > m_begin) {
            c = m_text.charAt(--i);
        }
        else {
            c = DONE;
        }
        m_idx = i;
        m_curr = c;
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char setIndex(int index) {
        // index == m_end is accepted and makes current() DONE. Any other out-of-range index throws
        // without changing state.
        if (index >= m_begin && index <= m_end) {
            char c = (index < m_end)? m_text.charAt(index) : DONE;
            m_idx = index;
            m_curr = c;
            return c;
        }
        throw new IllegalArgumentException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBeginIndex() {
        return m_begin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndIndex() {
        return m_end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndex() {
        return m_idx;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean done() {
        return m_idx >= m_end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char peek() {
        /* This expression should be safe as long as m_idx isn't near the max value. */
        int i = m_idx + 1;
        return (i < m_end)? m_text.charAt(i) : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char peek(int offset) {
        /* Comparing against m_end - offset cannot overflow, because both m_end and offset are non-negative. */
        if (offset < 0) {throw new IllegalArgumentException();}

        int i = m_idx;
        // offset 0 returns the current char. An offset reaching m_end or beyond returns DONE.
        return (i < m_end - offset)? m_text.charAt(i + offset) : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char advance(int offset) {
        // See {@code #peek(int)}:
        /* Comparing against m_end - offset cannot overflow, because both m_end and offset are non-negative. */
        if (offset < 0) {throw new IllegalArgumentException();}

        char c;
        int i = m_idx, end = m_end;
        // An offset reaching m_end or beyond moves the index to m_end, never past it.
        if (i < end - offset) {
            c = m_text.charAt(i += offset);
        }
        else {
            i = end;
            c = DONE;
        }
        m_idx = i;
        m_curr = c;
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator headIterator() {
        // The result covers [m_begin, m_idx) from its start over the same sequence. This
        // iterator's position is unaffected.
        return new CharSequenceIterator(this, m_begin, m_idx, m_begin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator headIterator(int beginIndex) {
        // beginIndex == m_idx is allowed and yields an empty iterator.
        if (beginIndex < m_begin || beginIndex > m_idx) {
            throw new IndexOutOfBoundsException();
        }
        return new CharSequenceIterator(this, beginIndex, m_idx, beginIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator tailIterator() {
        return new CharSequenceIterator(this, m_idx, m_end, m_idx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String headString(int beginIndex) {
        int end = m_idx;
        if (beginIndex < m_begin || beginIndex > end) {
            throw new IndexOutOfBoundsException();
        }
        return substring(m_text, beginIndex, end);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String substring(int beginIndex, int endIndex) {
        // Bounds are checked against this slice, not the whole sequence.
        if (beginIndex < m_begin || endIndex > m_end) {
            throw new IndexOutOfBoundsException();
        }
        return substring(m_text, beginIndex, endIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean endsWith(String str) {
        // The length test runs first, so the start index is never below m_begin. For example, with
        // begin 0, idx 3 and a 4-char string, the result is false without reading.
        return str.length() <= m_idx - m_begin && regionMatches(m_text, m_idx - str.length(), str);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startsWith(String str) {
        // The length test ensures the match ends within m_end before any char is read.
        return str.length() <= m_end - m_idx && regionMatches(m_text, m_idx, str);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int currentCodePoint() {
        int i = m_idx, end = m_end;
        // This reads without moving the index.
        return (i < end)? codePointAt(i, m_curr, end) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int nextCodePoint() {
        int i = m_idx, end = m_end;
        if (i >= end) {
            return -1;
        }

        // A valid pair is skipped as one unit. An unpaired high surrogate advances by one char
        // only.
        i = skipCurrentCodePoint(i, end);
        m_idx = i;
        if (i < end) {
            // m_curr must track m_idx, because skipCurrentCodePoint asserts on it in the next
            // call.
            m_curr = m_text.charAt(i);
            return codePointAt(i, m_curr, end);
        }
        m_curr = DONE;
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int peekCodePoint() {
        int i = m_idx, end = m_end;
        if (i >= end) {
            return -1;
        }

        i = skipCurrentCodePoint(i, end);
        return (i < end)? codePointAt(i, m_text.charAt(i), end) : -1;
    }

    /**
     * Checks for unpaired surrogate issues and returns the code point.
     *
     * @param from the index of the high surrogate
     * @param ch the char at index {@code from}
     * @param to the upper bound (exclusive)
     * @return the code point at index {@code from}
     */
    private int codePointAt(int from, char ch, int to) {
        assert from < to && ch == m_text.charAt(from);
        // A high surrogate in the last slot, or one not followed by a low surrogate, is returned
        // alone.
        if (Character.isHighSurrogate(ch) && ++from < to) {
            char low = m_text.charAt(from);
            if (Character.isLowSurrogate(low)) {
                return Character.toCodePoint(ch, low);
            }
        }
        return ch;
    }

    /**
     * Returns the index of the next code point, similar to {@link #codePointAt(int, char, int)}.
     *
     * @param i the index of the current character
     * @param end the upper bound
     * @return the index of the character after the current code point
     */
    private int skipCurrentCodePoint(int i, int end) {
        assert i < end && m_curr == m_text.charAt(i);
        // The bound test comes first, so charAt is never called at or past end.
        if (++i < end && Character.isHighSurrogate(m_curr) && Character.isLowSurrogate(m_text.charAt(i))) {
            ++i;
        }
        return i;
    }

    /**
     * Converts a sequence of characters to a string, in a given sub-range.
     *
     * @param from the index of the first character of this sequence
     * @param to the index of the end of this sequence (exclusive)
     * @return the string containing the range of {@code seq}
     */
    private static String substring(CharSequence seq, int from, int to) {
        assert from >= 0 && from <= to && to <= seq.length();
        // The copy goes through charAt, so it works for any CharSequence. An empty range gives an
        // empty string.
        char[] cs = new char[to - from];
        for (int i = from; i < to; ++i) {
            cs[i - from] = seq.charAt(i);
        }
        return new String(cs);
    }

    /**
     * Returns whether the given character sequence matches the given string.
     *
     * @param seq the character sequence to compare
     * @param idx the start index
     * @param match the string with which to compare the subsequence {@code [idx, idx + match.length)}
     * @return {@code true} if the given character sequence matches the specified string; {@code false} otherwise
     */
    private static boolean regionMatches(CharSequence seq, int idx, String match) {
        int n = match.length();
        assert idx >= 0 && n <= seq.length() - idx;
        for (int i = 0; i < n; ++i) {
            if (seq.charAt(idx + i) != match.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
