package egr.generic;

/**
 * Wraps a {@code char[]} in a {@link CharIterator} (and {@code CharacterIterator}) implementation.
 */
public final class CharArrayIterator implements CharIterator {

    /**
     * The entire text.
     */
    private final char[] m_text;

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
    public CharArrayIterator(char[] text) {
        if (text == null) {
            throw new NullArgumentException("text");
        }
        m_text = text;
        m_begin = 0;
        m_end = text.length;
        // m_idx keeps its default of 0, which equals m_begin; an empty array starts out at the end
        // with current() returning DONE.
        m_curr = (m_end != 0)? text[0] : DONE;
    }

    /**
     * Constructs an iterator with the specified character sub-sequence.
     *
     * @param text  the underlying array
     * @param offset  the beginning index of a slice of {@code text}
     * @param count  the number of characters starting at {@code offset}
     * @throws java.lang.IllegalArgumentException  if {@code offset < 0 || count < 0 || count > (text.length - offset)}
     * @throws java.lang.NullPointerException  if {@code text} is {@code null}
     */
    public CharArrayIterator(char[] text, int offset, int count) {
        // Comparing against text.length - offset cannot overflow once offset >= 0, whereas offset
        // + count could. A null text throws NullPointerException here from text.length.
        if (offset < 0 || count < 0 || count > text.length - offset) {
            throw new IllegalArgumentException("invalid sub-sequence range");
        }
        m_text = text;
        m_begin = offset;
        m_end = offset + count;
        m_idx = offset;
        // When count is 0, offset may equal text.length, so the array is read only for a non-empty
        // slice.
        m_curr = (count != 0)? text[offset] : DONE;
    }

    /**
     * Constructor helper.
     */
    private CharArrayIterator(final CharArrayIterator parent, int beginIndex, int endIndex, int initialIndex) {
        // The parent's array is shared, not copied. Callers must pass begin <= initial <= end, all
        // inside the parent's range, because nothing is checked here.
        var text = parent.m_text;
        m_text = text;
        m_begin = beginIndex;
        m_end = endIndex;
        m_idx = initialIndex;
        m_curr = (initialIndex < endIndex)? text[initialIndex] : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator clone() {
        try {
            // The copy is shallow: it shares m_text, and its index and cached char then move
            // independently of this iterator.
            return (CharIterator) super.clone();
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
        // For an empty range the index is set to m_begin, which is also m_end, and DONE is
        // returned.
        char ch = (i < m_end)? m_text[i] : DONE;
        m_idx = i;
        m_curr = ch;
        return ch;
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
        // For an empty range the index stays at m_end and DONE is returned. Otherwise it is set to
        // m_end - 1.
        char ch = (i > m_begin)? m_text[--i] : DONE;
        m_idx = i;
        m_curr = ch;
        return ch;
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
        int i = m_idx, end = m_end;
        char ch;
        // Writing end - 1 keeps the bound form used elsewhere and cannot overflow even when end is
        // 0. For example, with end 3 and index 2, next() moves to 3 and returns DONE. A further
        // call stays at 3.
        if (i < end - 1) {
            ch = m_text[++i];
        }
        else
        {
            i = end;
            ch = DONE;
        }
        m_idx = i;
        m_curr = ch;
        return ch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char previous() {
        int i = m_idx;
        // At m_begin the index is not moved and DONE is returned.
        char ch = (i > m_begin)? m_text[--i] : DONE;
        m_idx = i;
        m_curr = ch;
        return ch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char setIndex(int index) {
        // index == m_end is accepted and makes current() DONE. Any other out-of-range index throws
        // without changing state.
        if (index >= m_begin && index <= m_end) {
            char ch = (index < m_end)? m_text[index] : DONE;
            m_idx = index;
            m_curr = ch;
            return ch;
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
        return (i < m_end)? m_text[i] : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char peek(int offset) {
        /* Comparing against m_end - offset cannot overflow, because both m_end and offset are non-negative. */
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        int i = m_idx;
        // offset 0 returns the current char. For example, with index 2, end 5 and offset 3, the
        // test 2 < 2 fails and DONE is returned.
        return (i < m_end - offset)? m_text[i + offset] : DONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char advance(int offset) {
        // See {@code #peek(int)}:
        /* Comparing against m_end - offset cannot overflow, because both m_end and offset are non-negative. */
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        char ch;
        int i = m_idx, end = m_end;
        // An offset reaching m_end or beyond moves the index to m_end, never past it. Offset 0
        // re-reads the current char.
        if (i < end - offset) {
            ch = m_text[i += offset];
        }
        else {
            i = end;
            ch = DONE;
        }
        m_idx = i;
        m_curr = ch;
        return ch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator headIterator() {
        // The result covers [m_begin, m_idx) from its start over the same array. This iterator's
        // position is unaffected.
        return new CharArrayIterator(this, m_begin, m_idx, m_begin);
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
        return new CharArrayIterator(this, beginIndex, m_idx, beginIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharIterator tailIterator() {
        return new CharArrayIterator(this, m_idx, m_end, m_idx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String headString(int beginIndex) {
        if (beginIndex < m_begin || beginIndex > m_idx) {
            throw new IndexOutOfBoundsException();
        }
        // The String copies the chars, so later writes to the array do not reach it.
        return new String(m_text, beginIndex, m_idx - beginIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String substring(int beginIndex, int endIndex) {
        if (beginIndex < m_begin || endIndex > m_end || beginIndex > endIndex) {
            throw new IndexOutOfBoundsException();
        }
        return new String(m_text, beginIndex, endIndex - beginIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean endsWith(String str) {
        // The start index is guaranteed to be <= m_end.
        return rangeMatch(m_idx - str.length(), m_idx, str);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startsWith(String str) {
        // The end index is guaranteed to be >= m_begin.
        return rangeMatch(m_idx, m_idx + str.length(), str);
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
            m_curr = m_text[i];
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
        // This peeks without changing m_idx or m_curr.
        return (i < end)? codePointAt(i, m_text[i], end) : -1;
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
        assert from < to && ch == m_text[from];
        // A high surrogate in the last slot, or one not followed by a low surrogate, is returned
        // alone as its char value.
        if (Character.isHighSurrogate(ch) && ++from < to) {
            char low = m_text[from];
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
        assert i < end && m_curr == m_text[i];
        // The bound test comes first, so m_text[i] is never read at or past end.
        if (++i < end && Character.isHighSurrogate(m_curr) && Character.isLowSurrogate(m_text[i])) {
            ++i;
        }
        return i;
    }

    /**
     * Returns whether the text in the range [{@code from}, {@code to}) matches {@code match}.
     *
     * @param from the index of the first character of this sequence
     * @param to the index of the end of this sequence (exclusive)
     * @param match the string with which to compare this range of characters
     * @return {@code true} if this iterator matches the specified string; {@code false} otherwise
     */
    private boolean rangeMatch(int from, int to, String match) {
        assert to - from == match.length();
        // from may be below m_begin, or to above m_end, for strings longer than the available
        // text. This check rejects them before any read.
        if (from < m_begin || to > m_end) {
            return false;
        }
        char[] cs = m_text;
        for (int i = 0, n = to - from; i < n; ++i) {
            if (cs[from + i] != match.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
