/*
 * Base for flag sets that expose only read operations; subclasses keep m_size current. Because
 * equals compares sizes before delegating, equalsImpl is only called with a set of equal size.
 * EMPTY is a shared empty instance whose encoding, equality and hash match those of an empty
 * MutableFlagSet.
 */
package egr.hunspell;

import egr.hunspell.trie.BitStreamBuffer;

import java.util.NoSuchElementException;

abstract class FlagSet
{
    @Override
    public final boolean equals(Object obj)
    {
        return obj instanceof FlagSet &&
               m_size == ((FlagSet)obj).m_size && equalsImpl((FlagSet)obj);
    }

    @Override
    public final int hashCode()
    {
        return hashCodeImpl();
    }

    final boolean isEmpty()
    {
        return m_size == 0;
    }

    final int size()
    {
        return m_size;
    }

    abstract boolean contains(int flg);

    abstract IntIterator iterator();

    abstract void encode(BitStreamBuffer buffer);

    protected abstract boolean equalsImpl(FlagSet set);

    protected abstract int hashCodeImpl();

    protected FlagSet()
    {
        // Should only be created internally.
    }

    protected int m_size;

    static final FlagSet EMPTY = new EmptyFlagSet();

    private static final class EmptyFlagSet extends FlagSet
    {
        @Override
        boolean contains(int flg)
        {
            return false;
        }

        @Override
        IntIterator iterator()
        {
            return new IntIterator() {
                @Override
                boolean hasNext()
                {
                    return false;
                }

                @Override
                int next()
                {
                    throw new NoSuchElementException();
                }
            };
        }

        @Override
        void encode(BitStreamBuffer buffer)
        {
            // Encoding through an empty MutableFlagSet writes the same data any empty mutable set
            // writes, so decoding it with the MutableFlagSet stream constructor yields an empty
            // set.
            EMPTY_MUTABLE.encode(buffer);
        }

        @Override
        protected boolean equalsImpl(FlagSet set)
        {
            assert set.m_size == 0;
            return true;
        }

        @Override
        protected int hashCodeImpl()
        {
            // Zero matches the hash of an empty MutableFlagSet, which starts from zero standard
            // bits and adds no other flags.
            return 0;
        }

        private EmptyFlagSet()
        {
            // Cannot be created externally.
        }

        private static final FlagSet EMPTY_MUTABLE = new MutableFlagSet();
    }
}
