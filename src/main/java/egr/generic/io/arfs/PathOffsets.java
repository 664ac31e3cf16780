/*
 * Records where each name of a path string starts, so names and runs of names can be read by index
 * without splitting or copying the string.
 */
package egr.generic.io.arfs;

/**
 * Offsets of the names of a path string. Element {@code i} is the offset of name {@code i}; the
 * last element is the offset a name after the last one would have, i.e. the path length plus
 * one, so name {@code i} ends one character (its separator) before the offset of name
 * {@code i + 1}.
 */
final class PathOffsets {

    private final int[] m_offsets;

    PathOffsets(final int[] offsets) {
        assert offsets.length != 0;
        m_offsets = offsets;
    }

    /**
     * Returns the number of names.
     */
    int ncount() {
        // An offsets array of length 1 means a path with no names.
        return m_offsets.length - 1;
    }

    /**
     * Returns the offset of name {@code index}; {@code get(0)} is 1 for an absolute path and 0
     * for a relative one.
     */
    int get(final int index) {
        return m_offsets[index];
    }

    /**
     * Returns the range of name {@code index}.
     */
    PathRange range(final int index) {
        return range(index, index + 1);
    }

    /**
     * Returns the range from the first character of name {@code beginIndex} to the last
     * character of name {@code endIndex - 1}.
     */
    PathRange range(final int beginIndex, final int endIndex) {
        // For "/a/bc" the offsets are {1, 3, 6}. ncount is 2, range(0) runs from 1 to 2 ("a"),
        // range(1) from 3 to 5 ("bc"), and range(0, 2) from 1 to 5 ("a/bc").
        return new PathRange(m_offsets[beginIndex], m_offsets[endIndex] - 1);
    }

    /**
     * Returns name {@code index} of {@code path}.
     */
    SubString subString(final String path, final int index) {
        return new SubString(path, m_offsets[index], m_offsets[index + 1] - 1);
    }
}
