/*
 * A view of part of a path string that compares and hashes by its characters, so a name can serve
 * as a map key without a substring copy.
 */
package egr.generic.io.arfs;

/**
 * A name within a path string, from {@code begin} (inclusive) to {@code end} (exclusive), read
 * without copying the characters.
 */
final class SubString {

    private final String m_string;
    private final int m_begin;
    private final int m_end;

    SubString(final String string, final int begin, final int end) {
        assert 0 <= begin && begin <= end && end <= string.length();
        m_string = string;
        m_begin = begin;
        m_end = end;
    }

    int length() {
        return m_end - m_begin;
    }

    boolean isEmpty() {
        return m_end == m_begin;
    }

    /**
     * Indexes count from the start of the name, not from the start of the whole string.
     */
    char charAt(final int index) {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException(index);
        }
        return m_string.charAt(m_begin + index);
    }

    /**
     * Copies the characters from {@code srcBegin} (inclusive) to {@code srcEnd} (exclusive) of
     * this name into {@code dst}, starting at {@code dstBegin}.
     */
    void getChars(final int srcBegin, final int srcEnd, final char[] dst, final int dstBegin) {
        if (srcBegin < 0 || srcBegin > srcEnd || srcEnd > length()) {
            throw new IndexOutOfBoundsException();
        }
        m_string.getChars(m_begin + srcBegin, m_begin + srcEnd, dst, dstBegin);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SubString o)) {
            return false;
        }
        final int length = length();
        // Only the characters are compared, so views into different strings are equal when their
        // text is. The length check keeps a name from equaling a longer name that it is a prefix
        // of.
        return length == o.length() && m_string.regionMatches(m_begin, o.m_string, o.m_begin, length);
    }

    @Override
    public int hashCode() {
        // Uses the same formula as String.hashCode, so a view hashes like the string of its
        // characters; an empty view hashes to 0.
        int hash = 0;
        for (int i = m_begin; i < m_end; i++) {
            hash = 31 * hash + m_string.charAt(i);
        }
        return hash;
    }
}
