/*
 * Exposes a caller-supplied char array both as an unmodifiable List<Character> and as a
 * CharSequence, so it can be passed where text is expected. Both views read the same array, so
 * size and length always agree, and get, charAt and at return the same element. Mutating List
 * methods are inherited from AbstractList, which throws UnsupportedOperationException for them.
 */
package egr.generic;

/**
 * A wrapper class which provides list-based access to a read-only array of characters.
 */
public final class ReadOnlyCharArray extends java.util.AbstractList<Character> implements CharSequence
{

    // Instance fields
    private final char m_array[];


    /**
     * Creates a new instance of this class with the specified array.
     */
    public ReadOnlyCharArray (
        char array[]
    )
    {
        if (array == null)
            throw new NullArgumentException ("array");

        // Stored by reference, so changes the caller makes to the array later are visible here and
        // in any String built by toString afterwards.
        m_array = array;
    }


    @Override
    public String toString ()
    {
        // Builds text from the characters, so {'a', 'b'} prints as ab rather than the [a, b] form
        // the other read-only arrays produce.
        return new String(m_array);
    }

    @Override
    public boolean equals (
        Object obj
    )
    {
        if (obj instanceof ReadOnlyCharArray == false)
            return false;

        // Equality holds only against another ReadOnlyCharArray with the same characters in the
        // same order.
        return java.util.Arrays.equals(m_array, ((ReadOnlyCharArray) obj).m_array);
    }

    @Override
    public int hashCode ()
    {
        // For {'a'} this gives 31 + 97 = 128, the same value List.hashCode yields for the boxed
        // characters.
        return java.util.Arrays.hashCode(m_array);
    }



    // List implementation
    @Override
    public int size ()
    {
        return m_array.length;
    }

    @Override
    public Character get (
        int index
    )
    {
        return m_array[index];
    }



    // CharSequence implementation
    @Override
    public int length ()
    {
        return m_array.length;
    }

    @Override
    public char charAt (
        int index
    )
    {
        return m_array[index];
    }

    @Override
    public CharSequence subSequence (
        int start,
        int end
    )
    {
        // The range is copied, so the returned sequence shares no storage with this array.
        return new ReadOnlyCharArray(copyOfRange(start, end));
    }


    /**
     * Returns the character at the specifed index of the underlying array.
     * @param pos The index of the character to return.
     * @return The requested character.
     */
    public char at (
        int pos
    )
    {
        return m_array[pos];
    }

    /**
     * Copies the data from the underlying array to a destination array.
     * @param srcPos The starting position of the source data.
     * @param dest The destination array.
     * @param destPos The starting position in the destination data.
     * @param length The number of characters to copy.
     * @see System#arraycopy(java.lang.Object, int, java.lang.Object, int, int)
     */
    public void copy (
        int srcPos,
        char dest[],
        int destPos,
        int length
    )
    {
        System.arraycopy(m_array, srcPos, dest, destPos, length);
    }


    /**
     * Copies the underlying array, truncating or padding with zero (if necessary) so the resulting copy has the specified length.
     * @param newLength The length of the new array which will be returned.
     * @return The array containing the new data.
     */
    public char[] copyOf (
        int newLength
    )
    {
        return java.util.Arrays.copyOf(m_array, newLength);
    }

    /**
     * Copies the specified range of the underlying array into a new array.
     * @param from The index of the first element to be copied (inclusive).
     * @param to The index after the last element to be copied (exclusive).
     * @return The array containing the copied data.
     */
    public char[] copyOfRange (
        int from,
        int to
    )
    {
        // An end beyond the array length pads the copy with zero characters; a start past the end
        // throws IllegalArgumentException.
        return java.util.Arrays.copyOfRange(m_array, from, to);
    }


}
