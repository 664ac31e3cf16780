/*
 * Stores characters in an array that append grows by doubling, and exposes them through three
 * views that share one position and limit. The CharSequence view covers position to limit. The
 * CharacterIterator view always starts at index 0 and ends at the limit. Buffer-style get and put
 * calls read and overwrite in place. Moving through the iterator therefore changes what length,
 * charAt and toString return. subSequence and clone share the backing array with the original, so
 * writes made through put show in both until one of them grows.
 */
package egr.generic.gdr.json;

import java.math.BigDecimal;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.text.CharacterIterator;
import java.util.Arrays;

/**
 * A growable character buffer that implements {@link CharSequence}, {@link
 * Appendable} and {@link CharacterIterator}.  Like a {@link
 * java.nio.CharBuffer}, it keeps a position and a limit index; appending
 * characters writes at the limit and enlarges the backing array as needed.
 */
final class TokenBuffer implements CharSequence, Appendable, CharacterIterator {
    /**
     * Backing store; growth replaces it with a larger copy, after which buffers that shared the
     * old array no longer see this one's changes.
     */
    private char[] m_data;
    
    /**
     * Next index to read or write; kept between 0 and m_limit.
     */
    private int m_position;
    
    /**
     * End of the valid characters and the spot where append writes; never above m_data.length.
     */
    private int m_limit;
    
    
    /**
     * Constructs a new {@code TokenBuffer} containing no characters, specifying
     * an initial capacity for the buffer.
     * 
     * @param capacity the initial capacity for the new buffer
     * @exception IllegalArgumentException
     *                    if {@code capacity} isn't positive
     */
    TokenBuffer(int capacity) {
        // A zero capacity could never grow, because doubling zero stays zero.
        if (capacity <= 0)
            throw new IllegalArgumentException();
        m_data = new char[capacity];
    }
    
    /**
     * Constructs a new {@code TokenBuffer} wrapping the parameters.
     * 
     * @param chars the character array that is used as data for the new buffer
     * @param position the current position index
     * @param limit the current limit index
     */
    private TokenBuffer(char[] chars, int position, int limit) {
        // Used by subSequence; the array is shared, not copied.
        m_data = chars;
        m_position = position;
        m_limit = limit;
    }
    
    /**
     * {@inheritDoc CharSequence}
     * <p>
     * This method returns the characters between {@linkplain #position()} and
     * {@linkplain #limit()} as a new {@code String} object.
     */
    @Override
    public String toString() {
        return new String(m_data, m_position, remaining());
    }
    
    @Override
    public TokenBuffer clone() {
        try {
            // Object.clone copies only the fields, so the clone shares m_data with this buffer.
            return (TokenBuffer)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    
    @Override
    public int length() {
        return remaining();
    }
    
    @Override
    public char charAt(int index) {
        // The index is relative to the position: with position 3 and limit 8, charAt(2) reads
        // m_data[5], and charAt(5) fails because 8 is not below 8; a negative index ends up below
        // cursor and fails too.
        int cursor = m_position;
        index += cursor;
        if (index < cursor || index >= m_limit)
            throw new IndexOutOfBoundsException();
        return m_data[index];
    }
    
    @Override
    public TokenBuffer subSequence(int start, int end) {
        int cursor = m_position;
        start += cursor;
        end   += cursor;
        if (start < cursor || end > m_limit || start > end)
            throw new IndexOutOfBoundsException();
        // With position 3, subSequence(1, 4) returns a buffer over absolute indices 4 to 7 of the
        // same array.
        return new TokenBuffer(m_data, start, end);
    }
    
    @Override
    public TokenBuffer append(char c) {
        char[] data = m_data;
        int index = m_limit;
        int cap   = data.length;
        // When the array is full, its capacity doubles, so 16 becomes 32. From 2^30 the doubling
        // overflows to a negative number and is capped at Integer.MAX_VALUE, so the buffer only
        // refuses to grow once it is already that large.
        if (index == cap) {
            if (cap == Integer.MAX_VALUE)
                throw new BufferOverflowException();
            int nCap = cap << 1;
            if (nCap < 0) 
                nCap = Integer.MAX_VALUE;
            m_data = data = Arrays.copyOf(data, nCap);
        }
        data[index] = c;
        m_limit = index + 1;
        return this;
    }
    
    @Override
    public TokenBuffer append(CharSequence csq) {
        // Following the Appendable contract, a null sequence appends the four characters of
        // "null".
        if (csq == null)
            csq = "null";
        return appendImpl(csq, 0, csq.length());
    }
    
    @Override
    public TokenBuffer append(CharSequence csq, int start, int end) {
        if (csq == null)
            csq = "null";
        int length = csq.length();
        if (start < 0 || end > length || start > end)
            throw new IndexOutOfBoundsException();
        // appendImpl takes a count, not an end index.
        return appendImpl(csq, start, end - start);
    }
    
    @Override
    public char first() {
        // The iteration range starts at 0 rather than at the position, so after first() the
        // CharSequence view covers every character.
        m_position = 0;
        return m_limit != 0 ? m_data[0] : CharacterIterator.DONE;
    }
    
    @Override
    public char last() {
        int limit = m_limit;
        if (limit == 0) {
            m_position = 0;
            return CharacterIterator.DONE;
        } else {
            int index = limit - 1;
            m_position = index;
            return m_data[index];
        }
    }
    
    @Override
    public char current() {
        int cur = m_position;
        // A position equal to the limit means past the end.
        return cur != m_limit ? m_data[cur] : CharacterIterator.DONE;
    }
    
    @Override
    public char next() {
        int cur   = m_position;
        int limit = m_limit;
        // Stepping past the last character leaves the position at the limit, where current() also
        // returns DONE.
        if (++cur >= limit) {
            m_position = limit;
            return CharacterIterator.DONE;
        } else {
            m_position = cur;
            return m_data[cur];
        }
    }
    
    @Override
    public char previous() {
        int cur = m_position;
        // At index 0 the position stays where it is.
        if (cur == 0)
            return CharacterIterator.DONE;
        m_position = --cur;
        return m_data[cur];
    }
    
    @Override
    public char setIndex(int position) {
        int limit = m_limit;
        // The limit itself is accepted and returns DONE.
        if (position < 0 || position > limit) 
            throw new IllegalArgumentException();
        m_position = position;
        return position != limit ? m_data[position] : CharacterIterator.DONE;
    }
    
    @Override
    public int getBeginIndex() {
        return 0;
    }
    
    @Override
    public int getEndIndex() {
        return m_limit;
    }
    
    @Override
    public int getIndex() {
        return m_position;
    }
    
    /**
     * Indices are absolute and ignore the position; the caller gets a copy.
     */
    char[] getChars(int start, int end) {
        if (start < 0 || end > m_limit || start > end)
            throw new IndexOutOfBoundsException();
        return Arrays.copyOfRange(m_data, start, end);
    }
    
    int capacity() {
        return m_data.length;
    }
    
    int position() {
        return m_position;
    }
    
    TokenBuffer position(int position) {
        if (position < 0 || position > m_limit) 
            throw new IllegalArgumentException();
        m_position = position;
        return this;
    }
    
    int limit() {
        return m_limit;
    }
    
    TokenBuffer limit(int limit) {
        // The limit may be raised up to the capacity, over slots never appended to; the position
        // is clamped so that position never exceeds limit.
        if (limit < 0 || limit > capacity())
            throw new IllegalArgumentException();
        m_limit = limit;
        if (m_position > limit)
            m_position = limit;
        return this;
    }
    
    TokenBuffer clear() {
        m_position = 0;
        // Exposes the whole array, including slots that were never written.
        m_limit = capacity();
        return this;
    }
    
    TokenBuffer reset() {
        m_position = 0;
        m_limit = 0;
        return this;
    }
    
    TokenBuffer flip() {
        // After writing with put from index 0, this makes the range from 0 up to the old position
        // readable.
        m_limit = m_position;
        m_position = 0;
        return this;
    }
    
    TokenBuffer rewind() {
        m_position = 0;
        return this;
    }
    
    int remaining() {
        return m_limit - m_position;
    }
    
    boolean hasRemaining() {
        return m_position != m_limit;
    }
    
    char get() {
        int cur = m_position;
        // Reads relative to the position and advances it, stopping at the limit.
        if (cur >= m_limit)
            throw new BufferUnderflowException();
        char c = m_data[cur];
        m_position = cur + 1;
        return c;
    }
    
    char get(int index) {
        if (index < 0 || index >= m_limit)
            throw new IndexOutOfBoundsException();
        return m_data[index];
    }
    
    TokenBuffer put(char c) {
        int cur = m_position;
        // put only overwrites between position and limit; it never grows the array or moves the
        // limit, unlike append.
        if (cur == m_limit)
            throw new BufferOverflowException();
        m_data[cur] = c;
        m_position = cur + 1;
        return this;
    }
    
    TokenBuffer put(int index, char c) {
        // Absolute index, bounded by the limit and ignoring the position.
        if (index < 0 || index >= m_limit)
            throw new IndexOutOfBoundsException();
        m_data[index] = c;
        return this;
    }
    
    BigDecimal toBigDecimal() throws NumberFormatException {
        // Parses only the characters from position to limit, so a remaining "-12.50" gives
        // unscaled value -1250 with scale 2; malformed text throws NumberFormatException.
        return new BigDecimal(m_data, m_position, remaining());
    }
    
    private TokenBuffer appendImpl(CharSequence src, int off, int len) {
        assert src != null;
        char[] data = m_data;
        int index = m_limit;
        int cap   = data.length;
        if (len > cap - index) {
            // A negative min means index plus len overflowed int.
            int min = index + len;
            if (min < 0)
                throw new BufferOverflowException();
            // double the capacity until it fits, saturating at Integer.MAX_VALUE
            do {
                int nCap = cap << 1;
                if (nCap < 0)
                    nCap = Integer.MAX_VALUE;
                cap = nCap;
            } while (cap < min);
            // Example: capacity 16, limit 10 and len 40 give min 50; capacity goes to 32 and then
            // 64, and the array is copied once. The loop always ends, because capacity is capped
            // at Integer.MAX_VALUE, which is at least min.
            m_data = data = Arrays.copyOf(data, cap);
        }
        // Strings are copied in bulk with getChars; other sequences are copied one character at a
        // time.
        if (src instanceof String) {
            String s = (String)src;
            s.getChars(off, off + len, data, index);
            index += len;
        } else {
            // From here len is reused as the exclusive end index in the source.
            len = off + len;
            while (off < len){
                data[index++] = src.charAt(off++);
            }
        }
        m_limit = index;
        return this;
    }
}
