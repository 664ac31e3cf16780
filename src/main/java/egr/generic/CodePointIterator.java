package egr.generic;

import java.text.CharacterIterator;

/**
 * Iterates over the code points of a {@link CharacterIterator}.
 */
public class CodePointIterator {

    /**
     * Indicates end of text.
     */
    public static final int DONE = CharacterIterator.DONE;

    /**
     * The underlying iterator that provides the position in the text.
     */
    protected final CharacterIterator m_it;

    /**
     * The current code point.
     */
    private int m_currentCodePoint;

    /**
     * Constructs a new iterator from a character iterator.
     * 
     * @param it  the iterator
     */
    public CodePointIterator(final CharacterIterator it) {
        m_it = it;
        // If the current char is a paired high surrogate, the underlying iterator is advanced onto
        // its low half.
        m_currentCodePoint = getCodePoint(it, it.current());
    }

    /**
     * Returns the current code point.
     * 
     * @return the current code point
     */
    public final int current() {
        return current(m_it);
    }

    /**
     * Returns the next code point without affecting the iterator's index.
     * 
     * @return the next code point
     */
    public final int peek() {
        return peek(m_it);
    }

    /**
     * Returns the next code point.
     * 
     * @return the next code point
     */
    public final int next() {
        return next(m_it);
    }

    /**
     * Returns the current index.
     * 
     * @return the index
     */
    public final int getIndex() {
        int i = m_it.getIndex();
        // After a supplementary code point, the underlying index sits on the low half. For
        // example, with a pair at 4 and 5, the underlying index is 5 and this returns 4.
        return Character.isBmpCodePoint(m_currentCodePoint)? i : i - 1;
    }

    /**
     * Moves the underlying iterator back to the start of the current code point if it is a supplementary one.
     */
    public final void done() {
        // This moves the underlying index back from the low half to the high surrogate, so the
        // caller sees the start of the code point.
        if (Character.isSupplementaryCodePoint(m_currentCodePoint)) {
            m_it.previous();
        }
    }

    /**
     * Returns the current code point.
     * 
     * @param it  the iterator
     * @return the current code point
     */
    protected final int current(final CharacterIterator it) {
        // The argument is ignored, and the cached value is returned.
        return m_currentCodePoint;
    }

    /**
     * Returns the next code point without affecting the iterator's index.
     * 
     * @param it  the iterator
     * @return the next code point
     */
    protected final int peek(final CharacterIterator it) {
        int idx = it.getIndex();
        // From a low half, next() moves past the pair. setIndex restores the index even if
        // getCodePoint consumed one more char.
        int cp = getCodePoint(it, it.next());
        it.setIndex(idx);
        return cp;
    }

    /**
     * Returns the next code point in the specified iterator, advancing the index.
     * 
     * @param it  the iterator
     * @return the next code point in the specified iterator
     */
    protected int next(final CharacterIterator it) {
        return m_currentCodePoint = getCodePoint(it, it.next());
    }

    /**
     * Checks unpaired surrogates and returns a code point. If the specified character is a high-surrogate, then the
     * next character is consumed.
     * 
     * @param it  source iterator
     * @param ch  next character
     * @return next code point
     */
    private static int getCodePoint(final CharacterIterator it, char ch) {
        // DONE is not a surrogate, so the end of text returns DONE.
        if (! Character.isHighSurrogate(ch)) {
            return ch;
        }

        char ch2 = it.next();
        if (Character.isLowSurrogate(ch2)) {
            return Character.toCodePoint(ch, ch2);
        }

        // For an unpaired high surrogate this steps back, so the next read sees ch2 again.
        it.previous();
        return ch;
    }
}
