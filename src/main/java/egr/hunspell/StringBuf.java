/*
 * Growable character buffer whose content is m_data[m_start, m_end), using fields inherited from
 * StringView. Every write first calls ensureCapacity, which may slide the content to index 0 or
 * move it into a larger array, so methods read m_end, m_start and the array only after that call.
 * The assign methods zero both indices first, so any growth copies no old content.
 */
package egr.hunspell;

import egr.generic.CharPredicate;

final class StringBuf
    extends StringView
    implements Appendable
{
    StringBuf() {
        this(16);
    }

    StringBuf(char[] data) {
        super(data);
    }

    StringBuf(int capacity) {
        super(new char[capacity], 0, 0);
    }

    /**
     * Copies other, leaving two spare chars of room.
     */
    StringBuf(StringView other) {
        final var size = other.length();
        final var data = new char[size + 2];
        other.getChars(0, size, data, 0);
        m_data = data;
        m_end  = size;
    }

    /**
     * Each char of other is passed through transformer, and the array holds at least minCapacity
     * chars.
     */
    StringBuf(StringView other, int minCapacity, CharUnaryOperator transformer) {
        final var size = other.length();
        final var data = new char[Math.max(size, minCapacity)];
        for (var i = 0; i != size; ++i)
            data[i] = transformer.applyAsChar(other.get(i));
        m_data = data;
        m_end  = size;
    }

    // Appendable

    @Override
    public StringBuf append(CharSequence csq) {
        return append(csq, 0, csq.length());
    }

    /**
     * String and StringView sources are copied in bulk with getChars; other sequences are copied
     * one char at a time.
     */
    @Override
    public StringBuf append(CharSequence csq, int start, int end) {
        final var     size = end - start;
        final var     data = ensureCapacity(size);
        final var origSize = m_end;
        var        newSize = origSize;

        if (csq instanceof StringView) {
            ((StringView)csq).getChars(start, end, data, newSize);
            newSize += size;
        } else if (csq instanceof String) {
            ((String)csq).getChars(start, end, data, newSize);
            newSize += size;
        } else
            for (var i = start; i < end; ++i)
                data[newSize++] = csq.charAt(i);
        m_end = newSize;
        return this;
    }

    @Override
    public StringBuf append(char c) {
        final var data = ensureCapacity(1);
        data[m_end++] = c;
        return this;
    }

    /**
     * Keeps the array, so later writes reuse its capacity.
     */
    void clear() {
        m_start = 0;
        m_end   = 0;
    }

    /**
     * Shrinks by moving m_end back, or grows by padding with '\0'; e.g. going from length 5 to 7
     * appends two '\0', and going from 5 to 3 drops the last two chars.
     */
    void setLength(int size) {
        var       end     = m_end;
        final var len     = end - m_start;
        final var offs    = size - len;
        if (offs > 0) {
            final var data = ensureCapacity(size - len);
            // growing may have moved the contents to the start of the buffer
            end = m_end;
            for (var i = 0; i != offs; ++i)
                data[end + i] = '\0';
        }
        m_end = end + offs;
    }

    void set(int i, char c) {
        assert i >= 0 && i < length();
        m_data[m_start + i] = c;
    }

    StringBuf assign(StringView other) {
        final var size = other.length();
        // Zeroing the indices before ensureCapacity makes the whole array count as free and means
        // any reallocation copies nothing.
        m_start = 0;
        m_end   = 0;
        other.getChars(0, size, ensureCapacity(size), 0);
        m_end = size;
        return this;
    }
    
    StringBuf assign(String str) {
        final var size = str.length();
        m_start = 0;
        m_end   = 0;
        str.getChars(0, size, ensureCapacity(size), 0);
        m_end = size;
        return this;
    }

    StringBuf assign(StringView chars, int start, int end) {
        assert 0 <= start && start <= end && end <= chars.length();
        final var size = end - start;
        m_start = 0;
        m_end   = 0;
        chars.getChars(start, end, ensureCapacity(size), 0);
        m_end = size;
        return this;
    }

    StringBuf assign(String str, int start, int end) {
        assert 0 <= start && start <= end && end <= str.length();
        final var size = end - start;
        m_start = 0;
        m_end   = 0;
        str.getChars(start, end, ensureCapacity(size), 0);
        m_end = size;
        return this;
    }

    StringBuf append(StringView other) {
        final var size = other.length();
        final var data = ensureCapacity(size);
        final var end  = m_end;
        other.getChars(0, size, data, end);
        m_end = end + size;
        return this;
    }

    StringBuf append(StringView chars, int start, int end) {
        assert 0 <= start && start <= end && end <= chars.length();
        final var     size = end - start;
        final var     data = ensureCapacity(size);
        final var origSize = m_end;
        chars.getChars(start, end, data, m_end);
        m_end = origSize + size;
        return this;
    }

    /**
     * Moves the tail after end to its new place, then copies the new chars in; arraycopy handles
     * the overlap. E.g. "abcdef" with replace(1, 3, "XYZW") has delta 2, so "def" moves from index
     * 3 to 5, giving "aXYZWdef". Capacity grows only when delta is positive.
     */
    void replace(int start, int end, StringView chars) {
        assert 0 <= start && start <= end && end <= length();
        assert m_data != chars.m_data; // not implemented
        final var removed = end - start;
        final var inserted = chars.length();
        final var delta = inserted - removed;
        final var data = ensureCapacity(Math.max(delta, 0));
        System.arraycopy(data, m_start + end, data, m_start + start + inserted, length() - end);
        System.arraycopy(chars.m_data, chars.m_start, data, m_start + start, inserted);
        m_end += delta;
    }

    /**
     * Same steps as the StringView overload, taking the new chars from a String.
     */
    void replace(int start, int end, String str) {
        assert 0 <= start && start <= end && end <= length();
        final var removed = end - start;
        final var inserted = str.length();
        final var delta = inserted - removed;
        final var data = ensureCapacity(Math.max(delta, 0));
        System.arraycopy(data, m_start + end, data, m_start + start + inserted, length() - end);
        str.getChars(0, inserted, data, m_start + start);
        m_end += delta;
    }

    /**
     * m_end becomes the index returned by Util.removeChars over the current content.
     */
    void removeChars(StringView chars) {
        m_end = Util.removeChars(m_data, m_start, m_end, chars);
    }

    void transform(CharUnaryOperator transformer) {
        final var data = m_data;
        var i = m_start;
        final var end = m_end;
        while (i < end) {
            data[i] = transformer.applyAsChar(data[i]);
            ++i;
        }
    }

    void transform(int start, int end, CharUnaryOperator transformer) {
        assert 0 <= start && start <= end && end <= length();
        final var data = m_data;
        var i = m_start + start;
        final var e = m_start + end;
        while (i < e) {
            data[i] = transformer.applyAsChar(data[i]);
            ++i;
        }
    }

    void transform(int i, CharUnaryOperator transformer) {
        assert i >= 0 && i < length();
        final var data = m_data;
        data[m_start + i] = transformer.applyAsChar(data[m_start + i]);
    }

    /**
     * Drops trailing chars that charSet accepts, stopping at m_start, and leaves an empty buffer
     * as it is; e.g. "ab  " with a space test becomes "ab".
     */
    void trimRight(CharPredicate charSet) {
        final var start = m_start;
        var       end   = m_end;
        if (end <= start)
            return;
        final var data = m_data;
        if (charSet.test(data[end - 1])) {
            while (--end > start && charSet.test(data[end - 1]));
            m_end = end;
        }
    }

    /**
     * growth is how many chars the free tail lacks; e.g. capacity 16, m_end 14 and minSize 5 give
     * growth 3. When growth <= 0 the array is returned unchanged.
     */
    private char[] ensureCapacity(int minSize) {
        final var data = m_data;
        final var capacity = data.length;
        final var growth = minSize - (capacity - m_end);
        return growth <= 0 ? data :expand(data, capacity, growth);
    }

    // Moves the contents to the start of the buffer, reallocating if the free space before them is not enough.
    private char[] expand(char[] data, int capacity, int growth) {
        var       result = data;
        final var start  = m_start;
        final var size   = m_end - start;
        // Free space before m_start that is at least growth is enough: the content slides down
        // within the same array, e.g. m_start 4 covers growth 3. Otherwise a new array is
        // allocated.
        if (growth > start)
            m_data = result = allocate(capacity, growth - start);
        System.arraycopy(data, start, result, 0, size);
        m_start = 0;
        m_end   = size;
        return result;
    }

    /**
     * Doubles capacity, raises it to at least capacity + growth, and caps it at MAX_DATA_LENGTH; a
     * sum that overflows or is too large throws OutOfMemoryError. E.g. capacity 16 with growth 3
     * gives 32, and capacity 0 gives exactly growth.
     */
    static private char[] allocate(int capacity, int growth) {
        final int minCapacity;
        if ((minCapacity = growth + capacity) < 0 || minCapacity > MAX_DATA_LENGTH)
            throw new OutOfMemoryError();
        var newCapacity = capacity << 1;
        if (newCapacity < minCapacity)
            newCapacity = minCapacity;
        else if (newCapacity > MAX_DATA_LENGTH)
            newCapacity = MAX_DATA_LENGTH;
        return new char[newCapacity];
    }

    private static final int MAX_DATA_LENGTH = Integer.MAX_VALUE - 8;
}
