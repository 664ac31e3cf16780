/*
 * Defines bidirectional char iteration over a bounded range, adding lookahead, sub-iterators,
 * substrings, prefix tests and code-point stepping to CharacterIterator. The defaults build
 * navigation from setIndex, getIndex, the bounds, peek(int) and advance(int). Code-point methods
 * join a high surrogate with a following low one, return an unpaired surrogate alone, and give -1
 * at the end.
 */
package egr.generic;

import java.text.CharacterIterator;

/**
 * The {@code CharIterator} interface defines a protocol for bidirectional iteration over characters.
 */
public interface CharIterator extends CharacterIterator {

    @Override
    CharIterator clone();

    /**
     * {@inheritDoc}
     *
     * <p>Subsequent calls to {@link #current} or {@link #first} will return the same result.
     */
    @Override
    default char first() {
        return setIndex(getBeginIndex());
    }

    /**
     * {@inheritDoc}
     *
     * <p>Subsequent calls to {@link #current} or {@link #last} will return the same result.
     */
    @Override
    default char last() {
        int end = getEndIndex();
        // On an empty range this returns DONE without calling setIndex, since end - 1 would lie
        // below the begin index.
        return end > getBeginIndex()? setIndex(end - 1) : DONE;
    }

    @Override
    default char current() {
        return peek(0);
    }

    @Override
    default char next() {
        return advance(1);
    }

    @Override
    default char previous() {
        int idx = getIndex();
        return idx > getBeginIndex()? setIndex(idx - 1) : DONE;
    }

    default boolean done() {
        return getIndex() >= getEndIndex();
    }

    default char peek() {
        return peek(1);
    }

    char peek(int offset);

    char advance(int offset);

    CharIterator headIterator();

    CharIterator headIterator(int beginIndex);

    CharIterator tailIterator();

    String headString(int beginIndex);

    default String headString() {
        return headString(getBeginIndex());
    }

    default String tailString() {
        return substring(getIndex(), getEndIndex());
    }

    String substring(int beginIndex, int endIndex);

    boolean endsWith(String str);

    boolean startsWith(String str);

    default int currentCodePoint() {
        return peekCodePoint(current(), 1);
    }

    default int nextCodePoint() {
        char cur = current();
        char ch = next();
        // A pair is stepped over whole: from a high surrogate followed by a low one, a second next
        // lands after the low half.
        if (Character.isHighSurrogate(cur) && Character.isLowSurrogate(ch)) {
            ch = next();
        }
        return peekCodePoint(ch, 1);
    }

    default int previousCodePoint() {
        char ch = previous();
        if (!Character.isLowSurrogate(ch)) {
            return (ch != DONE)? (int) ch : -1;
        }
        // idx is the low surrogate's index, kept so an unpaired one can be restored.
        int idx = getIndex();
        if (idx > getBeginIndex()) {
            char ch2 = previous();
            if (Character.isHighSurrogate(ch2)) {
                return Character.toCodePoint(ch2, ch);
            }
        }
        // Unpaired low surrogate: restore the position and return it as is.
        return setIndex(idx);
    }

    default int peekCodePoint() {
        // If the current and next chars form a pair, the next code point starts at offset 2, and
        // off++ moves its low-half check to 3.
        int off = 2;
        char ch = peek();
        if (Character.isHighSurrogate(current()) && Character.isLowSurrogate(ch)) {
            ch = peek(off++);
        }
        return peekCodePoint(ch, off);
    }

    /**
     * ch is the char at offset off - 1 from the index; DONE maps to -1.
     */
    private int peekCodePoint(char ch, int off) {
        if (Character.isHighSurrogate(ch)) {
            char ch2 = peek(off);
            if (Character.isLowSurrogate(ch2)) {
                return Character.toCodePoint(ch, ch2);
            }
        }
        return (ch != DONE)? (int) ch : -1;
    }
}
