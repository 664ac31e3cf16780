/*
 * Stores a set of flags in two parts. Standard flags appear as negative values and are kept as
 * bits of one int, where flag f uses bit ~f. Every other flag is narrowed to a char and kept in a
 * sorted array searched by binary search. Iteration and toArray walk one index space: negative
 * values are the standard flags themselves, and 0 up to m_numNonStdFlags index the array, so
 * standard flags come first. encode writes the standard bits, the count, then each other flag, and
 * the stream constructor reads them back in that order.
 */
package egr.hunspell;

import egr.hunspell.trie.BitStream;
import egr.hunspell.trie.BitStreamBuffer;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Implementation of a mutable flag set using a bit mask for standard flags
 * and an ordered array for the other flags.
 */
final class MutableFlagSet extends FlagSet
{
    MutableFlagSet()
    {
        m_nonStdFlags = EMPTY_CHARS;
    }

    MutableFlagSet(BitStream stream)
    {
        final int stdFlags = BitStreamBuffer.decodeInt(stream);
        final int numNonStdFlags = BitStreamBuffer.decodeInt(stream);
        final char[] nonStdFlags = numNonStdFlags != 0 ? new char[numNonStdFlags] : EMPTY_CHARS;

        for (int i = 0; i < numNonStdFlags; ++i)
            nonStdFlags[i] = (char)BitStreamBuffer.decodeInt(stream);

        // The size is derived rather than stored: bits 0 and 2 set plus two other flags gives 2 +
        // 2 = 4.
        m_size = Integer.bitCount(stdFlags) + numNonStdFlags;
        m_stdFlags = stdFlags;
        m_nonStdFlags = nonStdFlags;
        m_numNonStdFlags = numNonStdFlags;
    }

    @Override
    boolean contains(int flg)
    {
        // Java uses only the low five bits of a shift count; flag -1 tests bit 0 and flag -3 tests
        // bit 2.
        return StdFlags.isStdFlag(flg) ? (m_stdFlags & (1 << ~flg)) != 0 :
               Arrays.binarySearch(m_nonStdFlags, 0, m_numNonStdFlags, narrow(flg)) >= 0;
    }

    @Override
    IntIterator iterator()
    {
        return new Iterator();
    }

    int[] toArray()
    {
        final int size = m_size;
        final int[] array;

        if (size == 0)
        {
            array = EMPTY_INTS;
        }
        else
        {
            array = new int[size];

            int m, n = 0;
            int flgidx = firstFlagIndex();

            // Each negative index is stored as the flag itself. Once the walk moves past -1 it
            // yields 0, which is the first array index.
            while ((m = flgidx) < 0) // If negative, this _must_ be a standard flag.
            {
                array[n++] = m;
                flgidx = m + 1 < 0 ? advance(m + 1) : 0;
            }

            if ((m = m_numNonStdFlags) != 0)
            {
                final char[] nonStdFlags = m_nonStdFlags;
                // The body may run before testing only because the count was checked to be
                // non-zero, and flgidx is 0 here.
                do
                {
                    array[n++] = nonStdFlags[flgidx++];
                }
                while (flgidx < m);
            }

            assert n == array.length;
        }

        return array;
    }

    boolean add(int flg)
    {
        char[] nonStdFlags;

        if (StdFlags.isStdFlag(flg))
        {
            final int m = 1 << ~flg;
            int stdFlags = m_stdFlags;
            if ((stdFlags & m) != 0)
                return false;
            m_stdFlags = stdFlags | m;
        }
        else
        {
            final char narrowedFlg = narrow(flg);
            nonStdFlags = m_nonStdFlags;
            int size = m_numNonStdFlags;

            final int k = Arrays.binarySearch(nonStdFlags, 0, size, narrowedFlg);
            if (k >= 0)
                return false;

            // ~k is the insertion point that binarySearch encodes for a missing key, so the array
            // stays sorted for later searches.
            int index = ~k;

            // Growth is twice plus one, so capacity goes 0, 1, 3, 7.
            if (size == nonStdFlags.length)
                m_nonStdFlags = nonStdFlags = Arrays.copyOf(nonStdFlags, (size << 1) | 1);

            if (index < size)
                System.arraycopy(nonStdFlags, index, nonStdFlags, index + 1, size - index);

            nonStdFlags[index] = narrowedFlg;
            m_numNonStdFlags = size + 1;
        }

        ++m_size;

        return true;
    }

    boolean remove(int flg)
    {
        if (StdFlags.isStdFlag(flg))
        {
            final int m = 1 << ~flg;
            final int oldStdFlags = m_stdFlags;

            if ((oldStdFlags & m) == 0)
                return false;

            m_stdFlags = oldStdFlags & ~m;
        }
        else
        {
            final char[] nonStdFlags = m_nonStdFlags;
            int numNonStdFlags = m_numNonStdFlags;

            int k = Arrays.binarySearch(nonStdFlags, 0, numNonStdFlags, narrow(flg));
            if (k < 0)
                return false;

            if (k < --numNonStdFlags)
                System.arraycopy(nonStdFlags, k + 1, nonStdFlags, k, numNonStdFlags - k);

            m_numNonStdFlags = numNonStdFlags;
        }

        --m_size;

        return true;
    }

    void clear()
    {
        // The array is kept, so later adds reuse its capacity.
        m_size =  0;
        m_stdFlags = 0;
        m_numNonStdFlags = 0;
    }

    @Override
    void encode(BitStreamBuffer buffer)
    {
        buffer.encodeInt(m_stdFlags);

        final char[] nonStdFlags = m_nonStdFlags;
        final int numNonStdFlags = m_numNonStdFlags;

        buffer.encodeInt(numNonStdFlags);

        for (int i = 0; i < numNonStdFlags; ++i)
            buffer.encodeInt(nonStdFlags[i]);
    }

    @Override
    protected boolean equalsImpl(FlagSet set)
    {
        assert set.isEmpty() || set instanceof MutableFlagSet;
        assert m_size == set.m_size;

        if (m_size == 0)
            return true;

        // The cast is only reached with a non-empty set, which the assert requires to be a
        // MutableFlagSet.
        final MutableFlagSet mfs = (MutableFlagSet)set;

        if (m_stdFlags != mfs.m_stdFlags)
            return false;

        // Equal sizes and equal standard bits imply equal counts of other flags, so one count
        // serves both arrays.
        assert m_numNonStdFlags == mfs.m_numNonStdFlags;

        int i = m_numNonStdFlags;
        if (--i >= 0)
        {
            final char[] lhs = m_nonStdFlags;
            final char[] rhs = mfs.m_nonStdFlags;

            do
            {
                if (lhs[i] != rhs[i])
                    return false;
            }
            while (--i >= 0);
        }

        return true;
    }

    @Override
    protected int hashCodeImpl()
    {
        int hashCode = m_stdFlags;

        int i = m_numNonStdFlags;

        if (i > 0)
        {
            final char[] nonStdFlags = m_nonStdFlags;
            do
            {
                // Folding the sorted array from its last entry with factor 31 gives equal sets
                // equal hashes, since equal sets hold identical sorted arrays.
                hashCode = hashCode * 31 + nonStdFlags[--i];
            }
            while (i > 0);
        }

        return hashCode;
    }

    private int firstFlagIndex()
    {
        // When m_size exceeds the count of other flags, some standard bit is set, so the walk
        // starts from StdFlags.MIN_STD_FLAG; otherwise it starts at array index 0.
        return m_size > m_numNonStdFlags ? advance(StdFlags.MIN_STD_FLAG) : 0;
    }

    // Moves to the next set standard flag, starting at the given (negative) flag index.
    private int advance(int flgidx)
    {
        // Each step up by one moves the mask one bit down, since ~flgidx drops by one. With bits 0
        // and 2 set, advance(-2) returns -1. A result of 0 means no standard flag is left.
        int stdFlags = m_stdFlags;
        int mask = 1 << ~flgidx;

        while ((stdFlags & mask) == 0)
        {
            if (++flgidx >= 0)
                break;

            mask >>>= 1;
        }

        return flgidx;
    }

    private static char narrow(int flg)
    {
        return StdFlags.narrowFlag(flg);
    }

    private int m_stdFlags;
    private char[] m_nonStdFlags;
    private int m_numNonStdFlags;

    private static final char[] EMPTY_CHARS = new char[0];
    private static final int[] EMPTY_INTS = new int[0];

    private final class Iterator extends IntIterator
    {
        Iterator()
        {
            m_flgidx = firstFlagIndex();
        }

        @Override
        boolean hasNext()
        {
            // True while the index is a standard flag, meaning it is negative, or still lies
            // within the array of other flags.
            return m_flgidx < m_numNonStdFlags;
        }

        @Override
        int next()
        {
            int flgidx = m_flgidx;
            int flg;

            if (flgidx < 0) // Before first non-standard flag?
            {
                flg = flgidx;
                if (++flgidx < 0) // Still standard flags?
                    flgidx = advance(flgidx);
            }
            else if (flgidx < m_numNonStdFlags)
            {
                flg = m_nonStdFlags[flgidx++];
            }
            else
            {
                throw new NoSuchElementException();
            }

            m_flgidx = flgidx;

            return flg;
        }

        private int m_flgidx;
    }
}
