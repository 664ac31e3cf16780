/*
 * Presents a caller-supplied byte array as an unmodifiable List<Byte>. size and get read the array
 * directly and box each element, while at, copy, copyOf and copyOfRange give unboxed access and
 * copies. Mutating List methods are inherited from AbstractList, which throws
 * UnsupportedOperationException for them.
 */
package egr.generic;

/**
 * A lightweight wrapper class which provides list-based access to a read-only array of bytes.
 */
public final class ReadOnlyByteArray extends java.util.AbstractList<Byte>
{

    // Instance fields
    private final byte m_array[];


    /**
     * Creates a new instace of this class with the specified array.
     */
    public ReadOnlyByteArray (
        byte array[]
    )
    {
        if (array == null)
            throw new NullArgumentException ("array");

        // The array is kept by reference, not copied, so later writes by whoever holds it show
        // through this view.
        m_array = array;
    }


    @Override
    public String toString ()
    {
        return java.util.Arrays.toString(m_array);
    }

    @Override
    public boolean equals (
        Object obj
    )
    {
        if (obj instanceof ReadOnlyByteArray == false)
            return false;

        // Only another ReadOnlyByteArray can be equal; the two arrays are then compared element by
        // element.
        return java.util.Arrays.equals(m_array, ((ReadOnlyByteArray) obj).m_array);
    }

    @Override
    public int hashCode ()
    {
        // Arrays.hashCode gives the same value List.hashCode would give for the boxed elements,
        // e.g. {1, 2} gives 31 * (31 + 1) + 2 = 994.
        return java.util.Arrays.hashCode(m_array);
    }



    // List implementation
    @Override
    public int size ()
    {
        return m_array.length;
    }

    @Override
    public Byte get (
        int index
    )
    {
        // An out-of-range index throws ArrayIndexOutOfBoundsException, which is the
        // IndexOutOfBoundsException that List expects.
        return m_array[index];
    }



    /**
     * Returns the byte at the specifed index the underlying array.
     * @param index The index of the byte to return.
     * @return The requested byte.
     */
    public byte at (
        int index
    )
    {
        // Same lookup as get, but without boxing the result.
        return m_array[index];
    }

    /**
     * Copies the data from the underlying array to a destination array.
     * @param srcPos The starting position of the source data.
     * @param dest The destination array.
     * @param destPos The starting position in the destination data.
     * @param length The number of bytes to copy.
     * @see System#arraycopy(java.lang.Object, int, java.lang.Object, int, int)
     */
    public void copy (
        int srcPos,
        byte dest[],
        int destPos,
        int length
    )
    {
        // System.arraycopy checks the bounds and throws IndexOutOfBoundsException if either range
        // overruns its array.
        System.arraycopy(m_array, srcPos, dest, destPos, length);
    }


    /**
     * Copies the underlying array, truncating or padding with zero (if necessary) so the resulting copy has the specified length.
     * @param newLength The length of the new array which will be returned.
     * @return The array containing the new data.
     */
    public byte[] copyOf (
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
    public byte[] copyOfRange (
        int from,
        int to
    )
    {
        // The range end may pass the array length, and the missing places become zero: {1, 2, 3}
        // with from 1 and to 5 gives {2, 3, 0, 0}. A from greater than to throws
        // IllegalArgumentException.
        return java.util.Arrays.copyOfRange(m_array, from, to);
    }


}
